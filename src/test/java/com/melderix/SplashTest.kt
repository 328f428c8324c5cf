/*
 * Launches MainActivity with a chosen ANDROID_ID and checks where the splash sends the device. A
 * known id is expected to reach the dashboard with the panel credentials after asking two portals
 * in turn. An unknown id is shown with a spinner, and no screen follows until the stub registers
 * it. With auto_play_enabled saved, the splash goes to the list of all channels instead.
 */
package com.melderix

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class SplashTest : StandInTest() {

    @Test
    fun knownDeviceOpensDashboardWithPortalCredentials() {
        // The id is written to Settings.Secure as ANDROID_ID before the launch, so the splash
        // reads it on creation.
        AppHost.setDeviceId("tv-known-01")
        AppHost.launch(MainActivity::class.java)
        val next = nextScreen()!!
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertEquals("demo", next.getStringExtra("username"))
        assertEquals("demo123", next.getStringExtra("password"))
        assertEquals("http://panel.example", next.getStringExtra("base_url"))
        // portal A does not know this device; portal B does
        assertEquals(listOf("portal-a.example", "portal-b.example"), stub.requests.map { it.substringBefore(' ') })
    }

    @Test
    fun unknownDeviceShowsItsIdThenGetsThroughOnceRegistered() {
        AppHost.setDeviceId("tv-new-77")
        val activity = AppHost.launch(MainActivity::class.java)
        val idText = activity.findViewById<TextView>(R.id.mac_address)
        assertTrue(waitFor { idText.visibility == View.VISIBLE })
        assertEquals("Cihaz ID: tv-new-77", idText.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        // A one-second timeout that yields null shows that an unregistered device stays on the
        // splash.
        assertNull(nextScreen(timeoutMs = 1_000))

        // The dashboard then starts without a relaunch, so the splash keeps checking after the
        // first refusal.
        stub.registerDevice("tv-new-77", "free", "free123")
        val next = nextScreen()!!
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertEquals("free", next.getStringExtra("username"))
    }

    @Test
    fun autoStartOpensAllChannels() {
        // commit writes synchronously, so the flag is saved before the splash reads it.
        app.getSharedPreferences("MeldeRixPrefs", 0).edit().putBoolean("auto_play_enabled", true).commit()
        AppHost.setDeviceId("tv-known-01")
        AppHost.launch(MainActivity::class.java)
        val next = nextScreen()!!
        assertEquals(ChannelListActivity::class.java.name, next.component!!.className)
        assertEquals("all", next.getStringExtra("category_id"))
        assertTrue(next.getBooleanExtra("auto_play", false))
    }
}
