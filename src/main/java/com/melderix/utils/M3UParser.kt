/*
 * Looks up a playlist server base URL, username and password for a device by asking each portal in
 * list order. fetchM3ULink starts tryPortal at index 0. tryPortal moves on to the next portal
 * after a connection error, unparsable JSON, a non-success status or an incomplete link, and it
 * reports failure with empty strings only after the last portal. PlaylistWatcher repeats that
 * whole pass every POLL_INTERVAL_MS until a pass succeeds or stop is called, and it keeps its
 * state on the main-looper handler.
 */
package com.melderix.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import org.json.JSONObject

object M3UParser {

    private const val TAG = "MeldeRix-M3U"
    private const val POLL_INTERVAL_MS = 10_000L

    // Portallar sırayla denenir; biri başarısız olursa sonrakine geçilir.
    private val portals = listOf(
        "https://portal-a.example/m3u_request.php",
        "http://portal-b.example/m3u_request.php"
    )

    class PlaylistWatcher(
        private val context: Context,
        private val deviceId: String,
        private val onFound: (String, String, String) -> Unit
    ) {
        private val handler = Handler(Looper.getMainLooper())
        private var running = false
        private var stopped = false
        // stop increments this, so a fetch already in flight, whose callback captured the old
        // value, is ignored when it returns.
        private var generation = 0
        private val retryRunnable = Runnable { poll() }

        internal fun start() {
            // The first poll is posted rather than called directly, so it runs on the main thread
            // like every later one.
            handler.post {
                if (stopped) return@post
                poll()
            }
        }

        private fun poll() {
            // running prevents overlapping passes, such as a delayed retry firing while an earlier
            // fetch is still pending.
            if (stopped || running) return

            running = true
            val currentGeneration = generation

            fetchM3ULink(context, deviceId) { success, baseUrl, username, password ->
                handler.post {
                    if (stopped || generation != currentGeneration) return@post
                    running = false

                    if (success) {
                        stopped = true
                        handler.removeCallbacks(retryRunnable)
                        onFound(baseUrl, username, password)
                    } else {
                        // Removing first keeps at most one retry queued.
                        handler.removeCallbacks(retryRunnable)
                        handler.postDelayed(retryRunnable, POLL_INTERVAL_MS)
                    }
                }
            }
        }

        fun stop() {
            handler.post {
                stopped = true
                generation++
                handler.removeCallbacks(retryRunnable)
            }
        }
    }

    fun fetchM3ULink(
        context: Context,
        deviceId: String,
        callback: (Boolean, String, String, String) -> Unit
    ) {
        tryPortal(callback, deviceId, context, 0)
    }

    private fun tryPortal(
        callback: (Boolean, String, String, String) -> Unit,
        deviceId: String,
        context: Context,
        index: Int
    ) {
        // The index is past the last portal, so this is the single failure callback for the whole
        // pass.
        if (index >= portals.size) {
            callback(false, "", "", "")
            return
        }

        val url = Uri.parse(portals[index]).buildUpon()
            .appendQueryParameter("device_id", deviceId)
            .build()
            .toString()

        ApiClient.get(context.applicationContext, url, { response ->
            val parsedCredentials = try {
                val json = JSONObject(response)
                if (json.optString("status") == "success") {
                    val uri = Uri.parse(json.optString("m3u_url"))
                    val scheme = uri.scheme?.lowercase(Locale.ROOT)
                    val host = uri.host
                    val username = uri.getQueryParameter("username").orEmpty()
                    val password = uri.getQueryParameter("password").orEmpty()
                    val validScheme = scheme == "https" || scheme == "http"
                    if (validScheme && !host.isNullOrBlank() && username.isNotBlank() && password.isNotBlank()) {
                        val portSuffix = if (uri.port >= 0) ":${uri.port}" else ""
                        Triple("$scheme://$host$portSuffix", username, password)
                    } else null
                } else null
            } catch (error: Exception) {
                Log.w(TAG, "Portal ${index + 1} cevap hatasi: ${error::class.java.simpleName}")
                null
            }

            if (parsedCredentials != null) {
                callback(true, parsedCredentials.first, parsedCredentials.second, parsedCredentials.third)
            } else {
                // Parse failures and rejected payloads fall through to the next portal in the same
                // way as connection errors.
                tryPortal(callback, deviceId, context, index + 1)
            }
        }, {
            Log.w(TAG, "Portal ${index + 1} baglanti hatasi")
            tryPortal(callback, deviceId, context, index + 1)
        })
    }

    fun startWaitingForPlaylist(
        context: Context,
        deviceId: String,
        onFound: (String, String, String) -> Unit
    ): PlaylistWatcher {
        // applicationContext is used so that a watcher kept alive across retries does not hold the
        // caller's Activity.
        val watcher = PlaylistWatcher(context.applicationContext, deviceId, onFound)
        watcher.start()
        return watcher
    }
}
