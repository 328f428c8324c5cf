/*
 * Plays films and episodes in VodPlayerActivity and checks what the player fetches from the stub
 * and records in LastWatchedPrefs, which holds one JSON object per stream URL. streamsPlayed
 * reduces the request log to the distinct last path segments of movie and series requests, so the
 * order of fetched streams compares with a plain list. The series test expects playback to move on
 * episode by episode across seasons, with one get_series_info request per stream, and to stop
 * after the last. The adult test expects the entry to be flagged and left out of the last-watched
 * list.
 */
package com.melderix

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class VodPlayerTest : StandInTest() {

    private fun recorded(url: String) =
        JSONObject(app.getSharedPreferences("LastWatchedPrefs", 0).getString(url, null) ?: "{}")

    private fun streamsPlayed() = stub.requests.filter { it.contains("/series/") || it.contains("/movie/") }
        .map { it.substringAfterLast('/') }.distinct()

    @Test
    fun aFilmFromItsDetailPagePlaysAndIsRecorded() {
        val detail = open(MovieDetailActivity::class.java, credentials().putExtra("stream_id", 201)
            .putExtra("category_name", "Aksiyon"))
        val play = detail.findViewById<android.view.View>(R.id.playButton)
        // The click listener is expected only after the detail has loaded, so the test waits for
        // it rather than for visibility.
        assertTrue(waitFor { play.hasOnClickListeners() })
        play.performClick()
        // The intent started by the play button is opened as the player, so its extras are what
        // gets recorded.
        open(VodPlayerActivity::class.java, nextScreen()!!)
        val url = "http://panel.example/movie/demo/demo123/201.mkv"
        assertTrue(waitFor { streamsPlayed() == listOf("201.mkv") })
        val entry = recorded(url)
        assertEquals("Son Görev", entry.getString("title"))
        assertEquals(url, entry.getString("stream_url"))
        assertEquals("5.0", entry.getString("rating"))
        assertEquals("2000-01-10", entry.getString("year"))
        assertEquals("movie", entry.getString("type"))
        assertFalse(entry.getBoolean("is_adult"))
        // Two more seconds of running show that a film never makes the player ask for series info.
        AppHost.runUntil(2_000) { false }
        assertTrue(stub.requests.none { it.contains("get_series_info") })
    }

    @Test
    fun episodesPlayOnInSeasonAndEpisodeOrderAndStopAfterTheLast() {
        open(VodPlayerActivity::class.java, credentials()
            .putExtra("stream_url", "http://panel.example/series/demo/demo123/3011.mp4").putExtra("title", "1. Sezon 1. Bölüm")
            .putExtra("series_id", 301).putExtra("season_number", 1).putExtra("is_series", true)
            .putExtra("movie_poster", "http://panel.example/covers/301.jpg").putExtra("category_name", "Dram"))
        val order = listOf("3011.mp4", "3012.mp4", "3013.mp4", "3021.mp4", "3022.mp4")
        // Five streams and five get_series_info requests are required; the long timeout covers
        // playing through all episodes.
        assertTrue(waitFor(30_000) { streamsPlayed() == order && stub.requests.count { it.contains("get_series_info") } == 5 })
        // Running two more seconds with no new stream shows that playback stops after 3022.
        AppHost.runUntil(2_000) { false }
        assertEquals(order, streamsPlayed())

        val next = recorded("http://panel.example/series/demo/demo123/3021.mp4")
        assertEquals("2. Sezon 1. Bölüm", next.getString("title"))
        assertEquals("series", next.getString("type"))
        // The poster passed for the first episode is expected to carry over as the icon of the
        // next season's entry.
        assertEquals("http://panel.example/covers/301.jpg", next.getString("icon"))
        assertEquals(301, next.getInt("series_id"))
    }

    @Test
    fun anAdultFilmIsRecordedAsAdultAndLeftOutOfLastWatched() {
        val url = "http://panel.example/movie/demo/demo123/225.mp4"
        // No credentials are given; the XXX Adult category name alone must mark the entry as
        // adult.
        open(VodPlayerActivity::class.java, Intent().putExtra("stream_url", url)
            .putExtra("title", "Gece Yarısı Özel").putExtra("category_name", "XXX Adult"))
        assertTrue(recorded(url).getBoolean("is_adult"))

        val lastWatched = open(VodSeriesListActivity::class.java, credentials().putExtra("content_type", "vod")
            .putExtra("category_id", "last_watched").putExtra("category_name", "SON İZLENEN FİLMLER"))
        AppHost.runUntil(300) { false }
        // The adult film is the only entry recorded, so an empty adapter shows it was filtered
        // out.
        assertEquals(0, lastWatched.findViewById<RecyclerView>(R.id.recyclerViewChannels).adapter!!.itemCount)
    }
}
