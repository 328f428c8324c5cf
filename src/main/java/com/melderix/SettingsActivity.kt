/*
 * Shows a fixed list of setting rows and later refreshes two of them in place. The account row is
 * updated once the player API returns an expiry timestamp, and the auto-start row is re-read from
 * shared preferences on every resume. onCreate also starts a background update check that shows a
 * dialog only for a newer remote version. Results are applied on the main thread, and any failure
 * is swallowed, so rows keep their initial text.
 */
package com.melderix

import android.app.AlertDialog
import android.os.Bundle
import android.provider.Settings
import androidx.recyclerview.widget.LinearLayoutManager
import com.melderix.adapters.SettingsAdapter
import com.melderix.base.BaseActivity
import com.melderix.databinding.ActivitySettingsBinding
import com.melderix.helpers.UpdateHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : BaseActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * This list is passed to SettingsAdapter at construction. Rows are later replaced by index,
     * and each replacement is followed by notifyItemChanged for that index.
     */
    private lateinit var settings: MutableList<SettingItem>
    private lateinit var adapter: SettingsAdapter
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Missing extras become empty strings. An empty base_url yields a relative URL that
        // Request.Builder rejects by throwing, so the account row keeps its placeholder.
        val username = intent.getStringExtra("username") ?: ""
        val password = intent.getStringExtra("password") ?: ""
        val baseUrl = intent.getStringExtra("base_url") ?: ""
        val prefs = getSharedPreferences("MeldeRixPrefs", MODE_PRIVATE)
        val autoPlayEnabled = prefs.getBoolean("auto_play_enabled", false)
        // Row order sets the adapter positions. The account and auto-start rows are found later by
        // exact title, so a title changed here must also change in those lookups.
        settings = mutableListOf(
            SettingItem("Hesap Bilgileri", "ID: $androidId\nSüre: Bilinmiyor"),
            SettingItem("Dil Seçimi", "Uygulama dilini değiştirin"),
            SettingItem("Arayüz Ayarları", "Tema ve görünüm ayarları"),
            SettingItem("PIN Değiştir", "Mevcut PIN'inizi güncelleyin"),
            SettingItem("Uygulama Bilgisi", "Sürüm: ${getCurrentVersion()}"),
            SettingItem("Güncelleme", "Yeni sürümü kontrol et"),
            SettingItem("Otomatik Başlat", if (autoPlayEnabled) "Açık" else "Kapalı")
        )
        adapter = SettingsAdapter(settings, this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Both calls return at once and do their network work on IO coroutines, so neither waits
        // for the other and their completion order is not fixed.
        getExpirationDate(baseUrl, username, password)
        checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("MeldeRixPrefs", MODE_PRIVATE)
        val autoPlayEnabled = prefs.getBoolean("auto_play_enabled", false)
        // Preferences may have changed while another screen was shown, so the row is rebuilt from
        // them. An index of -1 means the title was not found, and nothing is updated.
        val index = settings.indexOfFirst { it.title == "Otomatik Başlat" }
        if (index != -1) {
            settings[index] = SettingItem("Otomatik Başlat", if (autoPlayEnabled) "Açık" else "Kapalı")
            adapter.notifyItemChanged(index)
        }
    }

    private fun getExpirationDate(baseUrl: String, username: String, password: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val encodedUsername = URLEncoder.encode(username, "UTF-8")
                val encodedPassword = URLEncoder.encode(password, "UTF-8")
                // Credentials are encoded so that spaces or ampersands stay inside the query
                // value; for example "a b&c" becomes "a+b%26c".
                val url = "$baseUrl/player_api.php?username=$encodedUsername&password=$encodedPassword"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val json = JSONObject(responseBody)
                    val userInfo = json.getJSONObject("user_info")
                    // exp_date arrives as seconds in a string, and a non-numeric value throws in
                    // toLong and is swallowed below. Multiplying by 1000 gives the milliseconds
                    // that Date expects, so 1000 becomes 1000000.
                    val expDate = userInfo.getString("exp_date").toLong()
                    val formattedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        .format(Date(expDate * 1000))

                    // The list and adapter are touched only on the main thread, which is why the
                    // code switches to it here.
                    withContext(Dispatchers.Main) {
                        val index = settings.indexOfFirst { it.title == "Hesap Bilgileri" }
                        if (index != -1) {
                            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                            settings[index] = SettingItem("Hesap Bilgileri", "ID: $androidId\nSüre: $formattedDate")
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            } catch (e: Exception) { /* Sessiz hata */ }
        }
    }

    /**
     * Returns the installed versionName and falls back to "1.0.0" when it is null or the package
     * lookup throws. It is also called from the IO coroutine in checkForUpdate.
     */
    private fun getCurrentVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) { "1.0.0" }
    }

    /**
     * Expects JSON with version, apk_url and a changes array. A missing key throws JSONException,
     * which is caught below, so no dialog appears.
     */
    private fun checkForUpdate() {
        val updateInfoUrl = "https://updates.example/update_info.json"

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(updateInfoUrl).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                if (responseBody != null) {
                    val json = JSONObject(responseBody)
                    val remoteVersion = json.getString("version")
                    val remoteApkUrl = json.getString("apk_url")
                    val changesArray = json.getJSONArray("changes")

                    val currentVersion = getCurrentVersion()

                    // Only a newer version is offered.
                    if (UpdateHelper.isNewer(remoteVersion, currentVersion)) {
                        val changes = buildChangesList(changesArray)

                        withContext(Dispatchers.Main) {
                            // The positive button hands apk_url to UpdateHelper.startUpdate, and
                            // the negative button only dismisses the dialog.
                            AlertDialog.Builder(this@SettingsActivity)
                                .setTitle("Yeni Güncelleme ($remoteVersion)")
                                .setMessage("Yapılan Değişiklikler:\n$changes")
                                .setPositiveButton("İndir") { _, _ ->
                                    UpdateHelper(this@SettingsActivity).startUpdate(remoteApkUrl)
                                }
                                .setNegativeButton("Kapat", null)
                                .show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Hata olursa sessizce geç
            }
        }
    }

    /**
     * Prefixes each entry with "- " and ends it with a newline, so ["a","b"] gives "- a\n- b\n".
     * An empty array gives an empty string, leaving only the dialog's heading line.
     */
    @Throws(JSONException::class)
    private fun buildChangesList(array: JSONArray): String {
        val changesBuilder = StringBuilder()
        for (i in 0 until array.length()) {
            changesBuilder.append("- ").append(array.getString(i)).append("\n")
        }
        return changesBuilder.toString()
    }
}
