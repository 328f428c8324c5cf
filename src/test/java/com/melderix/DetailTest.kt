/*
 * Drives the film detail, season list and episode list screens against the stub panel and checks
 * what they show and which intents they start. Each test opens a screen with the credentials
 * extras, then uses waitFor to run the looper until the asynchronous load has filled the views. It
 * then taps a control and reads the intent that nextScreen takes from the queue of started
 * activities. The episode screen is launched from the intent the season list started, so the test
 * checks the extras that screen actually forwards.
 */
package com.melderix

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AppHost

/**
 * All tests here lay out in this 960 by 540 dp landscape configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DetailTest : StandInTest() {

    /**
     * The intent asks for an mp4 container, yet the play test expects a .mkv URL, so the extension
     * that is played follows the server's answer and not this extra.
     */
    private fun film(id: Int) = credentials().putExtra("stream_id", id).putExtra("container_extension", "mp4")
        .putExtra("category_name", "Aksiyon")

    /**
     * The condition never holds, so this only runs the looper for 300 ms to let pending layout and
     * binding finish before the attached rows are read.
     */
    private fun texts(list: RecyclerView, id: Int): List<String> {
        AppHost.runUntil(300) { false }
        return rowTexts(list, id)
    }

    @Test
    fun filmDetailShowsTheInfoAndPlaysTheServersContainer() {
        val detail = open(MovieDetailActivity::class.java, film(201))
        val play = detail.findViewById<View>(R.id.playButton)
        // The play button is expected to become visible only after the detail has loaded, so the
        // text checks that follow wait on it.
        assertTrue(waitFor { play.visibility == View.VISIBLE })
        assertEquals("Son Görev", detail.findViewById<TextView>(R.id.movieTitle).text.toString())
        // The info line is the release date and the category name joined by a spaced bar, and the
        // category is the same Aksiyon passed in the intent.
        assertEquals("2000-01-10 | Aksiyon", detail.findViewById<TextView>(R.id.movieInfo).text.toString())
        assertEquals("Oyuncular: Oyuncu 1, Oyuncu 2", detail.findViewById<TextView>(R.id.movieCast).text.toString())
        assertEquals("Son Görev filminin kısa özeti.", detail.findViewById<TextView>(R.id.moviePlot).text.toString())

        play.performClick()
        // nextScreen returns null after its 15 s timeout, so the !! fails the test when no player
        // was started.
        val player = nextScreen()!!
        assertEquals(VodPlayerActivity::class.java.name, player.component!!.className)
        // The URL is the base_url, then a movie segment, the username and password as path
        // segments, then the stream id with the container extension.
        assertEquals("http://panel.example/movie/demo/demo123/201.mkv", player.getStringExtra("stream_url"))
        assertEquals("Son Görev", player.getStringExtra("title"))
        assertEquals("5.0", player.getStringExtra("rating"))
        assertEquals("2000-01-10", player.getStringExtra("year"))
        assertEquals("Aksiyon", player.getStringExtra("category_name"))
    }

    @Test
    fun filmDetailErrorsShowTheirToasts() {
        open(MovieDetailActivity::class.java, film(999))
        assertTrue(waitFor { lastToast() == "Film bilgisi alınamadı" })
        // The flag is set only after the first screen has opened, so only the second open of the
        // valid film 201 meets the unreachable panel and must show the connection toast instead of
        // the missing-film one.
        stub.panelDown = true
        open(MovieDetailActivity::class.java, film(201))
        assertTrue(waitFor { lastToast() == "Sunucuya bağlanılamadı" })
    }

    @Test
    fun seriesSeasonsInOrderOpenTheirEpisodesWhichPlay() {
        val seasons = open(SeasonListActivity::class.java, credentials().putExtra("series_id", 301).putExtra("category_name", "Dram"))
        val seasonList = seasons.findViewById<RecyclerView>(R.id.recyclerViewSeasons)
        assertTrue(waitFor { seasonList.childCount == 2 })
        // Seasons are expected in ascending order, so child 1 clicked below is Season 2.
        assertEquals(listOf("Season 1", "Season 2"), texts(seasonList, R.id.seasonText))
        assertEquals("Kuzey Rüzgarı", seasons.findViewById<TextView>(R.id.titleText).text.toString())

        seasonList.getChildAt(1).performClick()
        val episodesIntent = nextScreen()!!
        assertEquals(EpisodeListActivity::class.java.name, episodesIntent.component!!.className)
        // Clicking the second row must forward season number 2 together with the series id.
        assertEquals(2, episodesIntent.getIntExtra("season_number", 0))
        assertEquals(301, episodesIntent.getIntExtra("series_id", 0))

        // Launching the started intent itself means the episode list sees exactly the extras the
        // season list sent.
        val episodes = AppHost.launch(episodesIntent)
        val episodeList = episodes.findViewById<RecyclerView>(R.id.recyclerViewEpisodes)
        assertTrue(waitFor { episodeList.childCount == 2 })
        // Episodes of season 2 are expected newest first, so child 1 is episode 1, whose stream id
        // is 3021.
        assertEquals(listOf("2. Sezon 2. Bölüm", "2. Sezon 1. Bölüm"), texts(episodeList, R.id.episode_title))
        episodeList.getChildAt(1).performClick()
        val player = nextScreen()!!
        assertEquals("http://panel.example/series/demo/demo123/3021.mp4", player.getStringExtra("stream_url"))
        assertTrue(player.getBooleanExtra("is_series", false))
        assertEquals(301, player.getIntExtra("series_id", 0))
        assertEquals(2, player.getIntExtra("season_number", 0))
        // The player receives the base_url and category along with the series id and season
        // number.
        assertEquals("http://panel.example", player.getStringExtra("base_url"))
        assertEquals("Dram", player.getStringExtra("category_name"))
    }

    @Test
    fun seriesWithoutEpisodesHasSeasonOne() {
        // No category_name is given here, and series 302 has no episodes, yet the list must still
        // show a single Season 1 row.
        val seasons = open(SeasonListActivity::class.java, credentials().putExtra("series_id", 302))
        val seasonList = seasons.findViewById<RecyclerView>(R.id.recyclerViewSeasons)
        assertTrue(waitFor { seasonList.childCount == 1 })
        assertEquals(listOf("Season 1"), texts(seasonList, R.id.seasonText))
    }
}
