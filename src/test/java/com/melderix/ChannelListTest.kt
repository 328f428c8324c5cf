/*
 * Robolectric tests of the live channel screen: list filtering, the preview and its EPG panel,
 * fullscreen toggling, number keys, channel up and down, and favourites. They run against the stub
 * and stubs/panel-data.json. openChannels waits for rows, a playing channel name and focus before
 * the test goes on. Tests of OK and long OK first put the UiModeManager shadow into television
 * mode.
 */
package com.melderix

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AppHost
import java.io.File
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ChannelListTest : StandInTest() {

    /**
     * The wait's result is not asserted here, so each test asserts the state it relies on.
     */
    private fun openChannels(categoryId: String, intent: Intent = credentials()): ChannelListActivity {
        val tv = open(ChannelListActivity::class.java, intent.putExtra("category_id", categoryId))
        val list = tv.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && playing(tv).isNotEmpty() && tv.window.decorView.findFocus() != null }
        return tv
    }

    /**
     * The playing label reads "position. name", such as "1. TRT 1" for the first row.
     */
    private fun playing(tv: ChannelListActivity) = tv.findViewById<TextView>(R.id.channelName).text.toString()

    private fun listed(tv: ChannelListActivity) = rowTexts(tv.findViewById(R.id.recyclerView), R.id.channel_name)

    private fun television(tv: ChannelListActivity) =
        shadowOf(tv.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * Fullscreen is recognised by the channel list being GONE.
     */
    private fun isFullscreen(tv: ChannelListActivity) = tv.findViewById<View>(R.id.recyclerView).visibility == View.GONE

    @Test
    fun allChannelsLeaveOutAdultOnesAndPreviewTheFirst() {
        // The "all" category lists five non-adult channels and previews the first, whose stream
        // request ends in /live/<user>/<password>/1.ts.
        val tv = openChannels("all")
        assertEquals(listOf("TRT 1", "Show TV", "Kanal D", "Spor Max", "Spor Plus"), listed(tv))
        assertEquals("1. TRT 1", playing(tv))
        assertTrue(waitFor { stub.requests.contains("panel.example /live/demo/demo123/1.ts") })
    }

    @Test
    fun epgShowsNowAndNextWithProgressOrItsAbsence() {
        val tv = openChannels("1")
        // Expected values come from stubs/panel-data.json; each slot of channel 1 is an array of
        // start time and title.
        val schedule = JSONObject(File("stubs/panel-data.json").readText()).getJSONObject("epg").getJSONArray("1")
        val slots = (0 until schedule.length()).map { schedule.getJSONArray(it) }
        // The current slot is the last one starting at or before now. For example, with slots at
        // 06:00, 12:00 and 18:00, the time 13:30 gives index 1.
        val now = slots.indexOfLast { LocalTime.parse(it.getString(0)) <= LocalTime.now() }
        val title = tv.findViewById<TextView>(R.id.previewEpgTitle)
        assertTrue(waitFor { title.text.isNotEmpty() })
        assertEquals("${slots[now].getString(0)}  ${slots[now].getString(1)}", title.text.toString())
        val next = tv.findViewById<TextView>(R.id.previewEpgNext).text.toString()
        // The next line shows the following slot, or the no-info text when the current slot is the
        // last.
        assertEquals(slots.getOrNull(now + 1)?.let { "${it.getString(0)}  ${it.getString(1)}" } ?: "Bilgi yok", next)
        // The percentage is one to three digits plus %, and the bar works in thousandths, from 0
        // to 1000.
        assertTrue(tv.findViewById<TextView>(R.id.epgPercentText).text.matches(Regex("\\d{1,3}%")))
        val bar = tv.findViewById<ProgressBar>(R.id.previewEpgProgress)
        assertEquals(1000, bar.max)
        assertTrue(bar.progress in 0..1000)

        press(tv, "Show TV")
        // Selecting Show TV switches the preview and replaces the EPG title with the no-EPG text.
        assertTrue(waitFor { playing(tv) == "2. Show TV" && title.text.toString() == "EPG bilgisi yok" })
    }

    @Test
    fun okOnThePlayingChannelGoesFullscreenAndOkComesBack() {
        val tv = openChannels("all")
        television(tv)
        // OK on the focused row that is already playing enters fullscreen with the info bar, and a
        // second OK leaves it. OK on another row then switches channel and stays in the list view.
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(isFullscreen(tv))
        assertEquals(View.VISIBLE, tv.findViewById<View>(R.id.infoBar).visibility)
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(isFullscreen(tv))
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("2. Show TV", playing(tv))
        assertFalse(isFullscreen(tv))
    }

    @Test
    fun numberKeysPickAChannelAndZeroReturnsToThePreviousOne() {
        val tv = openChannels("all")
        // A digit shows in the overlay at once but switches only after a delay that ends within 2
        // s. 0 returns to the previous channel, and 9, past the five channels, changes nothing.
        AppHost.pressKey(tv, KeyEvent.KEYCODE_3)
        assertEquals("3", tv.findViewById<TextView>(R.id.overlayNumber).text.toString())
        assertEquals("1. TRT 1", playing(tv))
        AppHost.runUntil(2_000) { playing(tv) == "3. Kanal D" }
        assertEquals("3. Kanal D", playing(tv))
        AppHost.pressKey(tv, KeyEvent.KEYCODE_0)
        assertEquals("1. TRT 1", playing(tv))
        AppHost.pressKey(tv, KeyEvent.KEYCODE_9)
        AppHost.runUntil(2_000) { false }
        assertEquals("1. TRT 1", playing(tv))
    }

    @Test
    fun channelUpAndDownInFullscreenWrapAround() {
        val tv = openChannels("all")
        // Pressing the row that is already playing enters fullscreen. Up from 1 gives 2; down
        // twice from 2 gives 1 and then wraps to 5.
        press(tv, "TRT 1")
        assertTrue(isFullscreen(tv))
        AppHost.pressKey(tv, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("2. Show TV", playing(tv))
        AppHost.pressKey(tv, KeyEvent.KEYCODE_CHANNEL_DOWN)
        AppHost.pressKey(tv, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("5. Spor Plus", playing(tv))
    }

    @Test
    fun favouritesAreStoredReadBackAndRemovedFromTheirList() {
        val tv = openChannels("all")
        television(tv)
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        // A 600 ms hold on OK counts as long OK: it adds the focused Show TV as a favourite and
        // leaves TRT 1 playing.
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 600)
        assertEquals("Favoriye eklendi", lastToast())
        assertEquals("1. TRT 1", playing(tv))
        AppHost.runUntil(500) { false }
        // Favourites are stored as a JSON array under fav_list_json, each entry with its streamId.
        val stored = JSONArray(app.getSharedPreferences("favorite_channels_live", 0).getString("fav_list_json", "[]"))
        assertEquals(2, stored.getJSONObject(0).getInt("streamId"))

        val favourites = openChannels("favorites")
        assertEquals(listOf("Show TV"), listed(favourites))
        // In the favourites list numbering starts again, so Show TV is 1.
        assertEquals("1. Show TV", playing(favourites))
        // A long press on the touch path removes the favourite, which empties both the list and
        // the stored array.
        favourites.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performLongClick()
        assertEquals("Favoriden çıkarıldı", lastToast())
        assertEquals(0, favourites.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        AppHost.runUntil(500) { false }
        assertEquals("[]", app.getSharedPreferences("favorite_channels_live", 0).getString("fav_list_json", null))
    }

    @Test
    fun removingFavouritesAboveThePlayingOneKeepsPlayingAndPreviousOnTheirChannels() {
        val names = listOf("TRT 1", "Show TV", "Kanal D", "Spor Max", "Spor Plus")
        // Seeds all five channels as favourites, with stream ids 1 to 5.
        val stored = JSONArray(names.mapIndexed { i, name -> JSONObject().put("streamId", i + 1).put("name", name) })
        app.getSharedPreferences("favorite_channels_live", 0).edit().putString("fav_list_json", stored.toString()).commit()
        val tv = openChannels("favorites")
        // After these presses Show TV is the previous channel and Kanal D is playing. Removing TRT
        // 1 above them shifts both up by one, and 0 then returns to Show TV, now numbered 1.
        press(tv, "Show TV")
        press(tv, "Kanal D")
        val list = tv.findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).performLongClick()
        AppHost.pressKey(tv, KeyEvent.KEYCODE_0)
        assertEquals("1. Show TV", playing(tv))

        // 0 goes back to Kanal D. A long OK on the first row, now Show TV, removes it. Pressing
        // Kanal D, still playing, goes fullscreen.
        AppHost.pressKey(tv, KeyEvent.KEYCODE_0)
        television(tv)
        list.getChildAt(0).requestFocus()
        AppHost.pressKey(tv, KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 600)
        assertEquals(listOf("Kanal D", "Spor Max", "Spor Plus"), listed(tv))
        press(tv, "Kanal D")
        assertTrue(isFullscreen(tv))
    }

    @Test
    fun emptyCategoryShowsItsToast() {
        // Category 4 has no channels, so only the toast is awaited; openChannels is not used
        // because its wait needs rows.
        open(ChannelListActivity::class.java, credentials().putExtra("category_id", "4"))
        assertTrue(waitFor { lastToast() == "Bu kategoride kanal yok" })
    }

    @Test
    fun autoPlayGoesFullscreenAndBackOpensTheDashboard() {
        // auto_play goes straight to fullscreen. Back then opens the dashboard with the
        // credentials and CLEAR_TOP, and this screen finishes.
        val tv = openChannels("all", credentials().putExtra("auto_play", true))
        assertTrue(waitFor { isFullscreen(tv) })
        tv.onBackPressed()
        val next = AppHost.nextStartedIntent()!!
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertEquals("demo", next.getStringExtra("username"))
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(tv.isFinishing)
    }

    @Test
    fun panelErrorsAreRetriedTwiceThenReported() {
        // With the wrong password, get_live_streams is requested three times, the first try and
        // two retries, before the invalid-answer toast.
        open(ChannelListActivity::class.java, credentials(password = "wrong").putExtra("category_id", "all"))
        assertTrue(waitFor { lastToast() == "Kanal listesi alınamadı (geçersiz cevap)" })
        assertEquals(3, stub.requests.count { it.endsWith("action=get_live_streams") })
    }
}
