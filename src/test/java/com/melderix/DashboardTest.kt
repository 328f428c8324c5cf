/*
 * Robolectric tests of the dashboard. The content tiles open the category screen with their
 * content type and the credentials, and the settings tile also passes the password and base URL.
 * The expiry text and update notice follow what the stub answers, and an intent without
 * credentials closes the screen with a toast.
 */
package com.melderix

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DashboardTest : StandInTest() {

    @Test
    fun tilesOpenTheirScreensWithTheCredentials() {
        val dashboard = open(DashboardActivity::class.java)
        // Each pair is a tile title and the content_type it must send.
        for ((tile, type) in listOf("Canlı TV" to "live", "Filmler" to "vod", "Diziler" to "series")) {
            press(dashboard, tile)
            val next = nextScreen()!!
            assertEquals(CategoryListActivity::class.java.name, next.component!!.className)
            assertEquals(type, next.getStringExtra("content_type"))
            assertEquals("demo", next.getStringExtra("username"))
        }
        press(dashboard, "Ayarlar")
        val settings = nextScreen()!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals("demo123", settings.getStringExtra("password"))
        assertEquals("http://panel.example", settings.getStringExtra("base_url"))
    }

    @Test
    fun expiryDateAndUpdateNotice() {
        val dashboard = open(DashboardActivity::class.java)
        val expire = dashboard.findViewById<TextView>(R.id.txtExpire)
        val update = dashboard.findViewById<TextView>(R.id.txtUpdate)
        // The demo account shows its expiry date, and an update is offered.
        assertTrue(waitFor { expire.text.endsWith("15.06.2031") && update.visibility == View.VISIBLE })

        // With updateVersion at 1.0.0 the notice must hide. It is made visible first, so GONE
        // proves the screen hid it, and the free account shows the unlimited text.
        stub.updateVersion = "1.0.0"
        val unlimited = open(DashboardActivity::class.java, credentials("free", "free123"))
        val unlimitedUpdate = unlimited.findViewById<TextView>(R.id.txtUpdate)
        unlimitedUpdate.visibility = View.VISIBLE
        val unlimitedExpire = unlimited.findViewById<TextView>(R.id.txtExpire)
        assertTrue(waitFor { unlimitedUpdate.visibility == View.GONE && unlimitedExpire.text.endsWith("Süresiz") })
    }

    @Test
    fun missingCredentialsCloseTheScreen() {
        // An empty intent finishes the dashboard while it is being created.
        val dashboard = open(DashboardActivity::class.java, Intent())
        assertTrue(dashboard.isFinishing)
        assertEquals("Kullanıcı bilgileri eksik", lastToast())
    }
}
