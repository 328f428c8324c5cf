/*
 * Robolectric tests of the category screen in a landscape configuration, run against the stub that
 * StandInTest provides. They check the row order for live, vod and series and D-pad navigation
 * with the intent OK sends. They also cover retry with backoff after panel errors, the toast for
 * missing credentials and the PIN gate on an adult category.
 */
package com.melderix

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CategoryListTest : StandInTest() {

    /**
     * content_type chooses which category set loads. The intent can be replaced, as the
     * missing-credentials test does.
     */
    private fun openCategories(type: String, intent: Intent = credentials()): CategoryListActivity =
        open(CategoryListActivity::class.java, intent.putExtra("content_type", type))

    private fun names(screen: CategoryListActivity) =
        rowTexts(screen.findViewById(R.id.category_recycler), R.id.category_name)

    /**
     * Loaded means rows are shown and some view holds focus, so the key presses that follow land
     * on the list.
     */
    private fun loaded(screen: CategoryListActivity) =
        waitFor { names(screen).isNotEmpty() && screen.window.decorView.findFocus() != null }

    @Test
    fun fixedEntriesComeFirstThenThePanels() {
        // Each type starts with its two fixed entries, followed by the panel's categories in panel
        // order; adult categories are listed too.
        val expected = mapOf(
            "live" to listOf("ALL CHANNELS", "FAVORİ KANALLAR", "Ulusal", "Spor", "Adult 18+", "Belgesel"),
            "vod" to listOf("SON İZLENEN FİLMLER", "SON EKLENEN FİLMLER", "Aksiyon", "Komedi", "XXX Adult"),
            "series" to listOf("SON İZLENEN DİZİLER", "SON EKLENEN DİZİLER", "Dram", "Komedi Dizileri", "Adult 18+ Dizi"))
        for ((type, names) in expected) {
            val screen = openCategories(type)
            assertTrue(loaded(screen))
            assertEquals(names, names(screen))
        }
    }

    @Test
    fun dpadSelectsAndOkOpensTheCategory() {
        val screen = openCategories("live")
        assertTrue(loaded(screen))
        // From the first row, three downs and one up land on index 2, the first panel category,
        // which OK then opens.
        AppHost.pressKey(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        AppHost.pressKey(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        AppHost.pressKey(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        AppHost.pressKey(screen, KeyEvent.KEYCODE_DPAD_UP)
        AppHost.pressKey(screen, KeyEvent.KEYCODE_DPAD_CENTER)
        // The opened intent carries the category id and name, the content type and the credentials
        // onward.
        val next = nextScreen()!!
        assertEquals(ChannelListActivity::class.java.name, next.component!!.className)
        assertEquals("1", next.getStringExtra("category_id"))
        assertEquals("Ulusal", next.getStringExtra("category_name"))
        assertEquals("live", next.getStringExtra("content_type"))
        assertEquals("demo123", next.getStringExtra("password"))

        val films = openCategories("vod")
        assertTrue(loaded(films))
        // Focus is still on the first row, so OK opens the first fixed entry, whose category_id is
        // last_watched.
        AppHost.pressKey(films, KeyEvent.KEYCODE_DPAD_CENTER)
        val lastWatched = nextScreen()!!
        assertEquals(VodSeriesListActivity::class.java.name, lastWatched.component!!.className)
        assertEquals("last_watched", lastWatched.getStringExtra("category_id"))
    }

    @Test
    fun panelErrorIsRetriedWithBackoffUntilItAnswers() {
        // While the stub fails, three requests arrive and the retry toast shows. Once the stub is
        // restored, the fourth request loads the list.
        stub.panelDown = true
        val screen = openCategories("series")
        assertTrue(waitFor { stub.requests.size == 3 })
        assertTrue(waitFor { lastToast() == "Kategori alınamadı. Bağlantı yeniden deneniyor..." })
        stub.panelDown = false
        assertTrue(loaded(screen))
        // Exactly four requests, so no further retry is sent after loading.
        assertEquals(4, stub.requests.size)
        assertEquals("Dram", names(screen)[2])
    }

    @Test
    fun missingCredentialsShowTheToast() {
        // An intent with no credentials shows the toast, and no request reaches the stub.
        openCategories("vod", Intent())
        assertEquals("Kategori bağlantı bilgileri eksik", lastToast())
        assertTrue(stub.requests.isEmpty())
    }

    @Test
    fun adultCategoryOpensOnlyWithThePin() {
        val screen = openCategories("vod")
        assertTrue(loaded(screen))
        // A wrong PIN opens nothing within 500 ms. The right PIN opens the category with its own
        // id and name.
        press(screen, "XXX Adult")
        enterPin("1111")
        assertNull(nextScreen(timeoutMs = 500))
        enterPin("2580")
        val next = nextScreen()!!
        assertEquals(VodSeriesListActivity::class.java.name, next.component!!.className)
        assertEquals("12", next.getStringExtra("category_id"))
        assertEquals("XXX Adult", next.getStringExtra("category_name"))
    }
}
