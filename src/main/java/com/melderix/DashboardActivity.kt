/*
 * Shows a horizontal menu of four content entries and passes the server address and credentials on
 * to whichever screen is picked. onCreate reads those three values from the launching intent and
 * closes the screen at once if any is empty. Once the values are in place, it schedules two
 * lookups: the account expiry and the update check. Both go through ApiClient.get, and both run
 * the response through safeParseJsonObject before touching their text view. Any failure in either
 * lookup only changes what that view shows.
 */
package com.melderix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melderix.adapters.DashboardAdapter
import com.melderix.base.BaseActivity
import com.melderix.helpers.UpdateHelper
import com.melderix.models.DashboardItem
import com.melderix.utils.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class DashboardActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * These three are assigned only in onCreate, and every request URL and forwarded intent reuses
     * them.
     */
    private lateinit var baseUrl: String
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var txtExpire: TextView
    private lateinit var txtUpdate: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard)

        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        baseUrl = intent.getStringExtra("base_url") ?: ""

        // The screen finishes when any extra is missing or empty, and the return comes before the
        // delayed lookups are posted. So neither request ever sees an unset lateinit field.
        if (username.isEmpty() || password.isEmpty() || baseUrl.isEmpty()) {
            Toast.makeText(this, "Kullanıcı bilgileri eksik", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        txtExpire = findViewById(R.id.txtExpire)
        txtUpdate = findViewById(R.id.txtUpdate)

        // Hafif gecikmeli başlat
        txtExpire.postDelayed({ loadExpireDate() }, 100)
        // Both calls are posted on the views' own handlers, 100 and 200 ms later, so they run on
        // the main thread after onCreate has finished.
        txtUpdate.postDelayed({ checkForUpdate() }, 200)

        recyclerView = findViewById(R.id.dashboardRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        val items = listOf(
            DashboardItem("Canlı TV", R.drawable.ic_live_tv, "live"),
            DashboardItem("Filmler", R.drawable.ic_movies, "vod"),
            DashboardItem("Diziler", R.drawable.ic_series, "series"),
            DashboardItem("Ayarlar", R.drawable.ic_settings, "settings")
        )

        // "settings" opens SettingsActivity with the credentials, which it needs for the account
        // expiry. Every other item also passes its own content type to CategoryListActivity.
        recyclerView.adapter = DashboardAdapter(items) { selectedItem ->
            val intent = if (selectedItem.contentType == "settings") {
                Intent(this, SettingsActivity::class.java)
            } else {
                Intent(this, CategoryListActivity::class.java).apply {
                    putExtra("content_type", selectedItem.contentType)
                }
            }
            // All four entries get the same three credential extras, whichever screen the intent
            // targets.
            intent.putExtra("username", username)
            intent.putExtra("password", password)
            intent.putExtra("base_url", baseUrl)
            startActivity(intent)
        }
    }

    // JSON güvenli parse: ilk '{' öncesini atar, eksik kapanan parantezleri tamamlar
    private fun safeParseJsonObject(rawInput: String?): JSONObject? {
        // The result is null for null or blank input, for text with no '{', or when JSONObject
        // still rejects the repaired text.
        if (rawInput == null || rawInput.isBlank()) return null
        var json = rawInput.trim()
        val braceStart = json.indexOf('{')
        if (braceStart == -1) return null
        json = json.substring(braceStart).trim()

        // Braces are counted even inside string values. For example, the input x{"a":{"b":1} has
        // two '{' and one '}', so one '}' is appended to give {"a":{"b":1}}.
        val openBraces = json.count { it == '{' }
        val closeBraces = json.count { it == '}' }
        if (openBraces > closeBraces) {
            json += "}".repeat(openBraces - closeBraces)
        }

        // Anything after the final '}' is dropped, so {"k":1} trailing text becomes {"k":1}.
        val lastClose = json.lastIndexOf('}')
        if (lastClose != -1) {
            json = json.substring(0, lastClose + 1)
        }

        return try {
            JSONObject(json)
        } catch (e: Exception) {
            null
        }
    }

    private fun loadExpireDate() {
        // The credentials are URL-encoded into the query string, so reserved characters in them
        // cannot split the parameters.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"

        ApiClient.get(
            context = this,
            url = url,
            onSuccess = { response ->
                val parsed = safeParseJsonObject(response)
                if (parsed == null) {
                    txtExpire.text = "🌟 Bitiş Tarihi\n-"
                    return@get
                }

                val userInfo = parsed.optJSONObject("user_info")
                if (userInfo != null) {
                    // A missing, non-numeric, zero or negative exp_date falls to the open-ended
                    // label. Otherwise the value is treated as seconds and multiplied by 1000,
                    // because Date takes milliseconds.
                    val expString = userInfo.optString("exp_date", "0")
                    val timestamp = expString.toLongOrNull() ?: 0L
                    val formattedDate = if (timestamp > 0) {
                        val date = Date(timestamp * 1000)
                        // The date is formatted with the device's default locale, as
                        // day.month.year.
                        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)
                    } else {
                        "Süresiz"
                    }
                    txtExpire.text = "🌟 Bitiş Tarihi\n$formattedDate"
                } else {
                    // A response without user_info shows the same dash as a parse failure or a
                    // network error.
                    txtExpire.text = "🌟 Bitiş Tarihi\n-"
                }
            },
            onError = {
                txtExpire.text = "🌟 Bitiş Tarihi\n-"
            }
        )
    }

    private fun checkForUpdate() {
        // The update info comes from a fixed address, not from the user's server. So this check
        // runs even when the credentials are wrong.
        val updateUrl = "https://updates.example/update_info.json"

        ApiClient.get(
            context = this,
            url = updateUrl,
            onSuccess = { response ->
                val parsed = safeParseJsonObject(response)
                if (parsed == null) {
                    // The update notice stays hidden on a parse failure, a blank version, a
                    // version not judged newer, or a network error. Only the newer case shows it.
                    txtUpdate.visibility = View.GONE
                    return@get
                }

                val newVersion = parsed.optString("version")
                val currentVersion = getCurrentVersion()

                // Only a newer version is announced.
                if (newVersion.isNotBlank() && UpdateHelper.isNewer(newVersion, currentVersion)) {
                    txtUpdate.visibility = View.VISIBLE
                } else {
                    txtUpdate.visibility = View.GONE
                }
            },
            onError = {
                txtUpdate.visibility = View.GONE
            }
        )
    }

    private fun getCurrentVersion(): String {
        return try {
            // A null versionName and any lookup exception both fall back to "1.0.0" as the version
            // to compare against.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
