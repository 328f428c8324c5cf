/*
 * Opens the settings screen as a known device and checks its account line, the update offer, the
 * language, PIN and auto-start rows, the info toasts and the update download. openSettings sets
 * the device id and waits for the alert that the update check raises on opening, so each test
 * starts after that round trip. Presses go through press, which finds a row by its text and clicks
 * its nearest clickable ancestor. The download tests read UpdateHelper's static updating flag by
 * reflection to wait until one download has released its guard before starting another.
 */
package com.melderix

import android.app.ProgressDialog
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.widget.Button
import com.melderix.helpers.UpdateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.AppHost
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StandInTest() {

    /** Settings, once its update check on opening has shown the update dialog. */
    private fun openSettings(): SettingsActivity {
        AppHost.setDeviceId("tv-known-01")
        return open(SettingsActivity::class.java).also {
            assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        }
    }

    @Test
    fun accountLineShowsTheExpiry() {
        val settings = openSettings()
        // The id and the expiry date are expected on one line pair, separated by a newline.
        assertTrue(waitFor { findText(settings.window.decorView, "ID: tv-known-01\nSüre: 2031-06-15") != null })
    }

    @Test
    fun updateCheckOnOpeningOffersTheChanges() {
        openSettings()
        // The latest alert dialog is still the update offer raised on opening.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Yeni Güncelleme (1.1.0)", dialog.title)
        assertEquals("Yapılan Değişiklikler:\n- Yeni kanal listesi\n- Hata düzeltmeleri\n", dialog.message)
    }

    @Test
    fun languageChoiceSwitchesTheLocale() {
        // The default Locale applies to the whole process, so it is restored in finally to keep
        // later tests from running in English.
        val before = Locale.getDefault()
        try {
            val settings = openSettings()
            press(settings, "Dil Seçimi")
            // Item 1 of the language list is expected to be English.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            assertEquals("en", Locale.getDefault().language)
            assertEquals("en", settings.resources.configuration.locales[0].language)
            assertEquals("Dil değiştirildi. Uygulama yeniden başlatılmalı.", lastToast())
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun changedPinReplacesTheOldOneAndOpensAnAdultCategory() {
        val settings = openSettings()
        press(settings, "PIN Değiştir")
        val dialog = pinDialog()
        val confirm = dialog.findViewById<Button>(R.id.btn_change_pin)
        // The first entry is checked against the current PIN, so 1111 is refused with a toast.
        enterPin("1111", dialog); confirm.performClick()
        assertEquals("Yanlış PIN!", lastToast())
        enterPin("2580", dialog); confirm.performClick()
        // Once 2580 has been accepted as the current PIN, the next entry, 4321, becomes the new
        // one.
        enterPin("4321", dialog); confirm.performClick()
        assertEquals("PIN değiştirildi", lastToast())
        assertFalse(dialog.isShowing)

        val categories = open(CategoryListActivity::class.java, credentials().putExtra("content_type", "live"))
        assertTrue(waitFor { findText(categories.window.decorView, "Adult 18+") != null })
        press(categories, "Adult 18+")
        // enterPin types into the PIN dialog shown last, here the adult category's gate, which
        // must now accept 4321.
        enterPin("4321")
        val next = nextScreen()!!
        assertEquals(ChannelListActivity::class.java.name, next.component!!.className)
        // The category id is passed as a string extra.
        assertEquals("3", next.getStringExtra("category_id"))
    }

    @Test
    fun autoStartTogglesThePreferenceAndItsRow() {
        val settings = openSettings()
        // Mode 0 is private mode; the same file and key are read by the splash screen in
        // SplashTest.
        val prefs = app.getSharedPreferences("MeldeRixPrefs", 0)
        press(settings, "Otomatik Başlat")
        assertTrue(prefs.getBoolean("auto_play_enabled", false))
        // scrollTo is used because the row showing the state may be off screen in a list.
        assertNotNull(scrollTo(settings, "Açık"))
        press(settings, "Otomatik Başlat")
        assertFalse(prefs.getBoolean("auto_play_enabled", true))
        assertNotNull(scrollTo(settings, "Kapalı"))
    }

    @Test
    fun appInfoAndInterfaceShowTheirToasts() {
        val settings = openSettings()
        press(settings, "Uygulama Bilgisi")
        assertEquals("MeldeRix Player v1.0.0", lastToast())
        press(settings, "Arayüz Ayarları")
        assertEquals("Tema değişimi yakında aktif olacak.", lastToast())
    }

    @Test
    fun updateDownloadsChecksAndHandsTheApkOn() {
        val settings = openSettings()
        press(settings, "Güncelleme")
        // Without permission to install packages, the first press is expected to open the
        // unknown-sources settings for this package.
        val permission = nextScreen()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:com.melderix", permission.dataString)
        // The progress dialog still reaches 100, so the download itself runs before the permission
        // matters.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().last()
        assertEquals(100, progress.progress)
        // The guard is waited out so that the second press starts a new download.
        waitForDownloadToEnd()

        // With the permission granted, the APK must be handed to the installer as a content URI
        // with read permission granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        press(settings, "Güncelleme")
        val install = nextScreen()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://com.melderix.provider/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun brokenDownloadEndsInTheErrorToastAndLeavesNoFile() {
        val settings = openSettings()
        val downloads = settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Each bad body, 5 bytes of text and 4096 bytes of 'x', must end in its own error toast
        // and leave no .apk file in the downloads folder.
        for ((body, message) in listOf(
            "short".toByteArray() to "Sunucudan gelen APK dosyası boş veya geçersiz.",
            ByteArray(4096) { 'x'.code.toByte() } to "İndirilen dosya geçerli bir APK değil."
        )) {
            stub.apkBytes = body
            press(settings, "Güncelleme")
            assertTrue(waitFor { lastToast() == "Güncelleme hatası: $message" })
            assertEquals(0, downloads.listFiles()!!.count { it.name.endsWith(".apk") })
            waitForDownloadToEnd()
        }
        // Neither failed download may start the installer or the permission screen.
        assertTrue(AppHost.nextStartedIntent() == null)
    }

    /** The download releases its one-at-a-time guard on the IO thread, after the screen has moved on. */
    private fun waitForDownloadToEnd() {
        // The field is static, so it is read with a null receiver.
        val updating = UpdateHelper::class.java.getDeclaredField("updating").apply { isAccessible = true }
        assertTrue(waitFor { !updating.getBoolean(null) })
    }
}
