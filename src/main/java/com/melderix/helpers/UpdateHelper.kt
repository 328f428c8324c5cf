/*
 * Downloads an APK from a URL on a background coroutine, streams it into the app's external
 * downloads folder, and validates it. Validation checks that the file is a zip holding
 * AndroidManifest.xml, carries this app's package name, and has a version code no older than the
 * installed one. It then opens the system package installer through a FileProvider URI. A
 * companion flag, set under a class-wide lock, lets only one download run at a time across all
 * instances. A ProgressDialog is updated from the main thread. APKs older than a day are deleted
 * before the download and after the installer is opened.
 */
package com.melderix.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateHelper(private val context: Context) {

    companion object {
        private const val TAG = "MeldeRix-Update"
        private const val APK_PREFIX = "MeldeRix_Update_"
        private const val MIME_APK = "application/vnd.android.package-archive"
        /**
         * Retention window in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, so only update APKs
         * last modified more than a day ago are deleted.
         */
        private const val RETAIN_OLD_FILES_MS = 24L * 60L * 60L * 1000L

        /**
         * Lives in the companion, so it is shared by every UpdateHelper. It is set only inside the
         * synchronized block and cleared without the lock by whichever path ends the attempt.
         */
        @Volatile
        private var updating = false

        /**
         * Built on first use and reused for every update. The 90-second read timeout limits each
         * wait for data, not the whole download.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        /** Compares dotted versions part by part as numbers, so "1.10.0" is newer than "1.9.2". */
        fun isNewer(remoteVersion: String, currentVersion: String): Boolean {
            // Parts that are not plain integers count as 0, so "2.1-beta" becomes [2, 0].
            val remoteParts = remoteVersion.split(".").map { it.toIntOrNull() ?: 0 }
            val currentParts = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
            // The shorter list is padded with zeros and the first non-zero difference decides.
            // "1.10.0" vs "1.9.2" gives [0, 1, -2], so the result is 1 and true. "1.0" vs "1.0.0"
            // gives all zeros, so false.
            val difference = (0 until maxOf(remoteParts.size, currentParts.size))
                .map { remoteParts.getOrElse(it) { 0 } - currentParts.getOrElse(it) { 0 } }
                .firstOrNull { it != 0 } ?: 0
            return difference > 0
        }
    }

    /**
     * Downloads the APK to app-private storage, verifies it, and hands it to Android's
     * package installer.
     */
    fun startUpdate(apkUrl: String = "https://portal.example/apkapp/update.apk") {
        // Check and set happen under one lock, so two calls that race cannot both pass.
        synchronized(UpdateHelper::class.java) {
            if (updating) {
                Toast.makeText(context, "Guncelleme zaten indiriliyor.", Toast.LENGTH_SHORT).show()
                return
            }
            updating = true
        }

        // If building or showing the dialog throws, the flag must be cleared here, because the
        // coroutine whose finally block normally clears it never starts.
        val progressDialog = try {
            ProgressDialog(context).apply {
                setTitle("Güncelleme İndiriliyor")
                setMessage("Lütfen bekleyin...")
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                // Stays indeterminate until the response shows whether a content length is known.
                isIndeterminate = true
                setCancelable(false)
                max = 100
                show()
            }
        } catch (error: Exception) {
            updating = false
            Log.e(TAG, "Progress dialog acilamadi", error)
            Toast.makeText(context, "Güncelleme ekranı açılamadı.", Toast.LENGTH_LONG).show()
            return
        }

        // A fresh scope that is not tied to any lifecycle, so the download keeps running after the
        // caller is gone. Blocking network and file work runs on IO.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var downloadedApk: File? = null
            try {
                val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: throw IllegalStateException("Cihazın indirme depolamasına erişilemiyor.")
                if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                    throw IllegalStateException("Güncelleme klasörü oluşturulamadı.")
                }
                // The placeholder never names a real file, so this pass spares nothing and only
                // removes update APKs past the retention window.
                cleanupOldApks(downloadsDir, File(downloadsDir, "_current_update_placeholder_"))

                val apkFile = File(downloadsDir, APK_PREFIX + System.currentTimeMillis() + ".apk")
                // Recorded before any bytes are written, so the catch block can delete a partial
                // or rejected file.
                downloadedApk = apkFile

                val request = Request.Builder()
                    .url(apkUrl)
                    .header("Cache-Control", "no-cache, no-store")
                    .header("Pragma", "no-cache")
                    .build()

                // Runs a blocking call, which is acceptable on IO. The use block closes the
                // response and returns the byte count actually written.
                val expectedBytes = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Sunucu HTTP ${response.code} hatası verdi.")
                    }
                    val body = response.body
                        ?: throw IllegalStateException("Sunucudan APK verisi gelmedi.")
                    // The length is -1 when the server sends none; every percentage step below is
                    // then skipped.
                    val totalBytes = body.contentLength()
                    var downloadedBytes = 0L

                    withContext(Dispatchers.Main) {
                        progressDialog.isIndeterminate = totalBytes <= 0
                        if (totalBytes <= 0) {
                            progressDialog.setMessage("APK indiriliyor...")
                        }
                    }

                    body.byteStream().use { input ->
                        FileOutputStream(apkFile).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            // Tracks the last percentage shown, so the main thread is posted to
                            // only when the whole percent changes, not once per 64 KiB chunk.
                            var lastPercent = -1
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                output.write(buffer, 0, read)
                                downloadedBytes += read
                                if (totalBytes > 0) {
                                    // For example, 5,000,000 of 10,000,000 bytes gives 50. The cap
                                    // at 99 keeps 100 for after validation succeeds.
                                    val percent = ((downloadedBytes * 100L) / totalBytes)
                                        .coerceIn(0L, 99L)
                                        .toInt()
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        withContext(Dispatchers.Main) {
                                            progressDialog.progress = percent
                                            progressDialog.setMessage("İndiriliyor... %$percent")
                                        }
                                    }
                                }
                            }
                            output.flush()
                            // Forces the data to disk before the zip check and the installer read
                            // the file.
                            output.fd.sync()
                        }
                    }

                    // A known length that does not match what arrived means a truncated transfer.
                    // With an unknown length only the size floor below applies.
                    if (totalBytes > 0 && downloadedBytes != totalBytes) {
                        throw IllegalStateException("APK eksik indi: $downloadedBytes / $totalBytes bayt.")
                    }
                    // Anything under 1024 bytes is rejected, whether or not a length was
                    // announced.
                    if (downloadedBytes < 1024) {
                        throw IllegalStateException("Sunucudan gelen APK dosyası boş veya geçersiz.")
                    }
                    downloadedBytes
                }

                validateApk(apkFile)
                Log.i(TAG, "APK indirildi ve dogrulandi (bayt=$expectedBytes)")

                withContext(Dispatchers.Main) {
                    progressDialog.isIndeterminate = false
                    progressDialog.progress = 100
                    progressDialog.setMessage("İndirildi. Kurulum açılıyor...")
                    // The dialog is dismissed first. installApk runs on the main thread because it
                    // shows toasts and starts activities, and its exceptions reach the catch
                    // below.
                    progressDialog.dismiss()
                    installApk(apkFile)
                }
                // Runs again with the new APK spared, so the installer can still read it.
                cleanupOldApks(downloadsDir, apkFile)
            } catch (error: Exception) {
                // Covers download, validation and installer-launch failures alike. Each of them
                // deletes the downloaded file and reports the message in a toast.
                Log.e(TAG, "APK indirme veya kurulum baslatma hatasi", error)
                try {
                    downloadedApk?.delete()
                } catch (_: Exception) {
                }
                withContext(Dispatchers.Main) {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    Toast.makeText(
                        context,
                        "Güncelleme hatası: ${error.message ?: error.javaClass.simpleName}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Clears the flag on success and on failure, so a later call can start a new
                // update.
                updating = false
            }
        }
    }

    /**
     * Throws IllegalStateException on the first failed check, which startUpdate turns into a
     * toast.
     */
    private fun validateApk(apkFile: File) {
        try {
            ZipFile(apkFile).use { zip ->
                if (zip.getEntry("AndroidManifest.xml") == null) {
                    throw IllegalStateException("APK içinde AndroidManifest.xml yok.")
                }
            }
        } catch (error: IllegalStateException) {
            // Lets the missing-manifest error through unchanged; other errors, such as a zip that
            // cannot be opened, are wrapped with a generic message.
            throw error
        } catch (error: Exception) {
            throw IllegalStateException("İndirilen dosya geçerli bir APK değil.", error)
        }

        val downloadedPackage = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: throw IllegalStateException("Android APK paketini okuyamadı.")
        // Only a build of this same application is accepted.
        if (downloadedPackage.packageName != context.packageName) {
            throw IllegalStateException(
                "APK uygulama kimliği hatalı: ${downloadedPackage.packageName}"
            )
        }

        val installedPackage = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 and above expose the long version code; older releases only have the int field.
        val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedPackage.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            installedPackage.versionCode.toLong()
        }
        val downloadedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            downloadedPackage.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            downloadedPackage.versionCode.toLong()
        }
        // An equal version code passes, allowing a reinstall; only a strictly older build is
        // refused.
        if (downloadedVersion < installedVersion) {
            throw IllegalStateException(
                "Sunucudaki APK eski. Kurulu sürüm=$installedVersion, indirilen=$downloadedVersion."
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun installApk(file: File) {
        // On API 26 and above the user must first allow installs from this app. The settings
        // screen is opened and the method returns without installing, so the user has to start the
        // update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(
                context,
                "Güncelleme için 'Bilinmeyen uygulamaları yükle' iznini açın.",
                Toast.LENGTH_LONG
            ).show()
            try {
                val permissionIntent =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                        // Starting an activity from a non-Activity context requires NEW_TASK.
                        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                context.startActivity(permissionIntent)
            } catch (error: Exception) {
                throw IllegalStateException(
                    "TV kurulum izni ekranını açamadı. Ayarlardan izin verip tekrar deneyin.",
                    error
                )
            }
            return
        }

        // The authority is the package name plus ".provider", and the provider's path config must
        // cover the external files directory, or this throws.
        val apkUri = try {
            FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                file
            )
        } catch (error: Exception) {
            throw IllegalStateException(
                "APK paylaşımı başarısız. res/xml/file_paths.xml içinde external-files-path olmalı.",
                error
            )
        }

        try {
            // ACTION_VIEW is tried first; ACTION_INSTALL_PACKAGE is used only if no activity
            // accepts it.
            context.startActivity(createInstallIntent(apkUri, Intent.ACTION_VIEW))
            Log.i(TAG, "Android paket yukleyicisi acildi: ACTION_VIEW")
        } catch (error: Exception) {
            Log.w(TAG, "ACTION_VIEW desteklenmedi, ACTION_INSTALL_PACKAGE deneniyor", error)
            try {
                context.startActivity(createInstallIntent(apkUri, Intent.ACTION_INSTALL_PACKAGE))
            } catch (installerError: Exception) {
                throw IllegalStateException(
                    "Android APK kurulum ekranını açamadı.",
                    installerError
                )
            }
        }
    }

    private fun createInstallIntent(apkUri: Uri, action: String): Intent {
        return Intent(action).apply {
            setDataAndType(apkUri, MIME_APK)
            // Puts the URI in clipData as well as in data, so the read grant below reaches the
            // receiving installer.
            clipData = ClipData.newRawUri("MeldeRix Update", apkUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Failures are logged and swallowed, so cleanup can never abort an update. The prefix match
     * has no trailing underscore but still covers every name built from APK_PREFIX.
     */
    private fun cleanupOldApks(folder: File, current: File) {
        try {
            val threshold = System.currentTimeMillis() - RETAIN_OLD_FILES_MS
            folder.listFiles()?.forEach { file ->
                if (file != current &&
                    file.isFile &&
                    file.name.startsWith("MeldeRix_Update") &&
                    file.name.endsWith(".apk") &&
                    file.lastModified() < threshold
                ) {
                    file.delete()
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Eski APK temizleme basarisiz", error)
        }
    }
}
