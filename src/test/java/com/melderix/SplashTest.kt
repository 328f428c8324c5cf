package com.melderix

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AppHost
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var stub: StandInServer

    @Before fun setUp() { stub = StandInServer().start() }
    @After fun tearDown() { stub.close() }

    @Test
    fun knownDeviceOpensDashboardWithPortalCredentials() {
        AppHost.setDeviceId("tv-known-01")
        AppHost.launch(MainActivity::class.java)
        var next: android.content.Intent? = null
        assertTrue(AppHost.runUntil { next = AppHost.nextStartedIntent(); next != null })
        assertEquals(DashboardActivity::class.java.name, next!!.component!!.className)
        assertEquals("demo", next!!.getStringExtra("username"))
        assertEquals("demo123", next!!.getStringExtra("password"))
        assertEquals("http://panel.example", next!!.getStringExtra("base_url"))
    }

    @Test
    fun unknownDeviceShowsItsIdThenGetsThroughOnceRegistered() {
        AppHost.setDeviceId("tv-new-77")
        val activity = AppHost.launch(MainActivity::class.java)
        val idText = activity.findViewById<TextView>(R.id.mac_address)
        val t0 = System.currentTimeMillis()
        assertTrue(AppHost.runUntil { idText.visibility == View.VISIBLE })
        println("visible after ${System.currentTimeMillis()-t0}ms")
        assertEquals("Cihaz ID: tv-new-77", idText.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(AppHost.runUntil(timeoutMs = 1_000) { AppHost.nextStartedIntent() != null })

        stub.registerDevice("tv-new-77", "free", "free123")
        var next: android.content.Intent? = null
        val t1 = System.currentTimeMillis()
        assertTrue(AppHost.runUntil { next = AppHost.nextStartedIntent(); next != null })
        println("found after ${System.currentTimeMillis()-t1}ms ${stub.requests}")
        assertEquals("free", next!!.getStringExtra("username"))
    }

    @Test
    fun autoStartOpensAllChannels() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MeldeRixPrefs", 0).edit()
            .putBoolean("auto_play_enabled", true).commit()
        AppHost.setDeviceId("tv-known-01")
        AppHost.launch(MainActivity::class.java)
        var next: android.content.Intent? = null
        assertTrue(AppHost.runUntil { next = AppHost.nextStartedIntent(); next != null })
        assertEquals(ChannelListActivity::class.java.name, next!!.component!!.className)
        assertEquals("all", next!!.getStringExtra("category_id"))
        assertTrue(next!!.getBooleanExtra("auto_play", false))
    }
}
