/*
 * Exercises VodSeriesListActivity for ordinary, adult, recently added and last-watched categories
 * of films and series. openList adds content_type, category_id and category_name to the
 * credentials. items and count run the looper for 300 ms before reading, and overlayClosed waits
 * for the loading overlay to be gone with its percentage at 100%. search opens the field through
 * its icon if it is hidden, types the query and runs the looper for a second so the filter can
 * apply.
 */
package com.melderix

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class VodSeriesListTest : StandInTest() {

    private fun openList(type: String, categoryId: String, name: String, intent: Intent = credentials()) =
        open(VodSeriesListActivity::class.java, intent.putExtra("content_type", type)
            .putExtra("category_id", categoryId).putExtra("category_name", name))

    private fun items(screen: VodSeriesListActivity): List<String> {
        AppHost.runUntil(300) { false }
        // Reads only the rows currently attached, whereas count reads the adapter's full item
        // count.
        return rowTexts(screen.findViewById(R.id.recyclerViewChannels), R.id.txtMovieTitle)
    }

    private fun count(screen: VodSeriesListActivity): Int {
        AppHost.runUntil(300) { false }
        return screen.findViewById<RecyclerView>(R.id.recyclerViewChannels).adapter!!.itemCount
    }

    private fun overlayClosed(screen: VodSeriesListActivity) = waitFor {
        // Both conditions are required, so an overlay hidden before the percentage reached 100%
        // does not count as closed.
        screen.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE &&
            screen.findViewById<TextView>(R.id.loadingPercent).text.toString() == "100%"
    }

    private fun search(screen: VodSeriesListActivity, query: String) {
        val input = screen.findViewById<EditText>(R.id.searchInput)
        // The icon is clicked only when the field is hidden, so a second search replaces the text
        // in the open field instead of toggling it shut.
        if (input.visibility != View.VISIBLE) screen.findViewById<View>(R.id.searchIcon).performClick()
        assertEquals(View.VISIBLE, input.visibility)
        input.setText(query)
        // The condition never holds; this just runs the looper for one second and ignores the
        // result.
        waitFor(1_000) { false }
    }

    @Test
    fun categoryListsItsItemsAndClosesTheLoadingOverlay() {
        val films = openList("vod", "10", "Aksiyon")
        assertTrue(overlayClosed(films))
        assertEquals(12, count(films))
        assertEquals("Son Görev", items(films).first())

        val series = openList("series", "20", "Dram")
        assertTrue(overlayClosed(series))
        assertEquals(listOf("Kuzey Rüzgarı"), items(series))
    }

    @Test
    fun longPressInAnOrdinaryCategoryRemovesNothing() {
        val films = openList("vod", "10", "Aksiyon")
        assertTrue(overlayClosed(films))
        films.findViewById<RecyclerView>(R.id.recyclerViewChannels).getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        assertEquals("Son Görev", items(films).first())
        assertEquals(12, count(films))
    }

    @Test
    fun aCatalogueThatFailsToLoadIsNotAskedForAgainAndAgain() {
        // With the panel down, the search has nothing to load; after leaving the search, the
        // request count must stay the same for a further second, so the failure is not retried in
        // a loop.
        stub.panelDown = true
        val films = openList("vod", "last_watched", "SON İZLENEN FİLMLER")
        search(films, "gece")
        films.onBackPressed()
        waitFor(1_000) { false }
        val asked = stub.requests.size
        waitFor(1_000) { false }
        assertEquals(asked, stub.requests.size)
    }

    @Test
    fun aBodyThatIsNotAListShowsAnEmptyGrid() {
        // A wrong password is expected to get an answer that is not a JSON list, which must still
        // close the overlay and leave the grid empty.
        val films = openList("vod", "10", "Aksiyon", credentials(password = "wrong"))
        assertTrue(overlayClosed(films))
        assertEquals(0, count(films))
    }

    @Test
    fun adultCategoryAsksForThePinFirst() {
        val films = openList("vod", "12", "XXX Adult")
        waitFor(1_000) { false }
        // No request may go out before the PIN is entered.
        assertTrue(stub.requests.isEmpty())
        enterPin("2580")
        assertTrue(overlayClosed(films))
        assertEquals(listOf("Gece Yarısı Özel", "Gece Yarısı Özel 2"), items(films))
    }

    @Test
    fun searchFiltersByNameAndClosingRestoresTheList() {
        val films = openList("vod", "10", "Aksiyon")
        assertTrue(overlayClosed(films))
        search(films, "tatil")
        // The lower-case query matches a capitalised title, so matching ignores case.
        assertEquals(listOf("Tatil Macerası"), items(films))
        // The done action must hide the field and bring back all 12 items.
        films.findViewById<EditText>(R.id.searchInput).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.GONE, films.findViewById<View>(R.id.searchInput).visibility)
        assertEquals(12, count(films))

        search(films, "son")
        assertEquals(listOf("Son Görev", "Son Tren"), items(films))
        // Back while searching closes the search and does not finish the screen.
        films.onBackPressed()
        assertEquals(12, count(films))
        assertTrue(!films.isFinishing)
    }

    @Test
    fun recentlyAddedIsTheTwentyHighestIdsWithoutAdultOnesAndSearchesTheCatalogue() {
        val recent = openList("vod", "recent_added", "SON EKLENEN FİLMLER")
        assertTrue(overlayClosed(recent))
        assertEquals(20, count(recent))
        // The order of the first three titles is fixed, and no Gece Yarısı title may appear among
        // the 20.
        assertEquals(listOf("Büyük Oyun", "Altın Vuruş", "Sessiz Tanık"), items(recent).take(3))
        assertTrue(items(recent).none { it.startsWith("Gece Yarısı") })

        search(recent, "gece")
        // Gece Nöbeti is found here, so the search covers the catalogue and not just the 20 rows
        // shown.
        assertEquals(listOf("Gece Nöbeti"), items(recent))
        // The two-word query matches only Son Görev and not Son Tren, so the whole query is
        // matched as one piece.
        search(recent, "son görev")
        assertEquals(listOf("Son Görev"), items(recent))
    }

    @Test
    fun lastWatchedListsWhatThePlayerRecordedAndRemovesIt() {
        // Each play opens the player and finishes it at once, which is enough to record an entry.
        fun play(url: String, title: String, series: Boolean) = open(VodPlayerActivity::class.java,
            Intent().putExtra("stream_url", url).putExtra("title", title).putExtra("is_series", series)
                .putExtra("category_name", "Dram")).finish()
        play("http://panel.example/movie/demo/demo123/201.mkv", "Son Görev", false)
        play("http://panel.example/movie/demo/demo123/202.mp4", "Dostlar Sofrası", false)
        play("http://panel.example/series/demo/demo123/3011.mp4", "1. Sezon 1. Bölüm", true)

        val films = openList("vod", "last_watched", "SON İZLENEN FİLMLER")
        // The order is not fixed, so both sides are sorted; the episode entry must not appear in
        // the film list.
        assertEquals(listOf("Dostlar Sofrası", "Son Görev").sorted(), items(films).sorted())
        search(films, "gece")
        assertEquals(listOf("Gece Nöbeti"), items(films))
        films.onBackPressed()
        assertEquals(listOf("Dostlar Sofrası", "Son Görev").sorted(), items(films).sorted())

        val list = films.findViewById<RecyclerView>(R.id.recyclerViewChannels)
        val first = list.getChildAt(0).findViewById<TextView>(R.id.txtMovieTitle).text.toString()
        list.getChildAt(0).performClick()
        val play = nextScreen()!!
        assertEquals(VodPlayerActivity::class.java.name, play.component!!.className)
        // Only the prefix is checked because either film may be first; the title must match the
        // row that was clicked.
        assertTrue(play.getStringExtra("stream_url")!!.startsWith("http://panel.example/movie/demo/demo123/"))
        assertEquals(first, play.getStringExtra("title"))

        list.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(1, count(films))

        val series = openList("series", "last_watched", "SON İZLENEN DİZİLER")
        assertEquals(listOf("1. Sezon 1. Bölüm"), items(series))
        // The delete icon, once confirmed, must empty the series list.
        series.findViewById<View>(R.id.deleteIcon).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(0, count(series))
    }
}
