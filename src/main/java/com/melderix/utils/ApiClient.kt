/*
 * Sends GET requests through one lazily created, shared Volley queue and gives callers either a
 * trimmed, non-blank body or a bare failure signal. get wraps the URL in a StringRequest whose
 * listeners log the endpoint and elapsed time, then call onSuccess or onError; cleanResponse
 * normalises the body before the blank check.
 */
package com.melderix.utils

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

object ApiClient {
    private const val TAG = "MeldeRix-API"

    @Volatile
    private var requestQueue: RequestQueue? = null

    /**
     * Uygulama ömrü boyunca tek, paylaşımlı Volley kuyruğu döndürür.
     */
    private fun queue(context: Context): RequestQueue {
        // Double-checked locking: the volatile read skips the lock once the queue is set, and the
        // second check inside synchronized stops two threads from each creating a queue.
        return requestQueue ?: synchronized(this) {
            requestQueue ?: Volley
                .newRequestQueue(context.applicationContext)
                .also { requestQueue = it }
        }
    }

    fun get(
        context: Context,
        url: String,
        onSuccess: (String) -> Unit,
        onError: () -> Unit
    ) {
        val start = SystemClock.elapsedRealtime()
        val endpoint = try {
            val uri = Uri.parse(url)
            "${uri.host ?: "unknown"}${uri.path ?: ""}"
        } catch (e: Exception) {
            "unknown-endpoint"
        }

        val request = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val cleaned = cleanResponse(response)
                // A successful response whose body is empty, whitespace or only a BOM is reported
                // as an error.
                if (cleaned.isBlank()) {
                    Log.w(TAG, "Empty response: $endpoint (${SystemClock.elapsedRealtime() - start} ms)")
                    onError()
                    return@Listener
                }
                Log.d(TAG, "OK: $endpoint (${SystemClock.elapsedRealtime() - start} ms)")
                onSuccess(cleaned)
            },
            Response.ErrorListener { error ->
                val code = error.networkResponse?.statusCode?.toString() ?: "no-http-response"
                Log.w(
                    TAG,
                    "Request failed: $endpoint HTTP=$code type=${error::class.java.simpleName} " +
                        "(${SystemClock.elapsedRealtime() - start} ms)"
                )
                onError()
            }
        ).apply {
            // Cache kapalı.
            setShouldCache(false)

            // 15 s timeout with one retry; Volley grows the retry's timeout by 1.2 × 15 s, giving
            // 33 s.
            retryPolicy = DefaultRetryPolicy(15_000, 1, 1.2f)
        }

        queue(context).add(request)
    }

    // Boşlukları ve baştaki BOM karakterini temizler.
    private fun cleanResponse(input: String?): String {
        if (input.isNullOrBlank()) return ""
        var data = input.trim()
        if (data.startsWith("\uFEFF")) {
            data = data.substring(1).trim()
        }
        return data
    }
}
