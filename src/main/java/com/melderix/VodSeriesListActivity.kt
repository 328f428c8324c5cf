/*
 * Shows a grid of VOD or series items read from a player_api.php endpoint, with the server address
 * and credentials taken from the launching intent. onCreate picks one of three paths. The
 * "last_watched" path builds the list from LastWatchedPrefs entries. The "recent_added" path
 * downloads the whole catalog and shows the 20 highest stream ids outside adult categories. Any
 * other category is fetched by category_id, behind a PIN when its name matches adult words and the
 * persisted "unlocked" flag is unset. Searching pushes filtered copies to the adapter and never
 * edits movieList, so closing search can restore the list. A timed loading overlay and an
 * auto-hiding scroll thumb run on the shared main-thread handler.
 */
package com.melderix

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melderix.adapters.MovieAdapter
import com.melderix.base.BaseActivity
import com.melderix.dialogs.PinLockDialog
import com.melderix.models.Movie
import com.melderix.utils.ApiClient

import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the VOD or series items of a category, including the "last watched"
 * and "recently added" pseudo-categories.
 */
class VodSeriesListActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var categoryTitle: TextView

    private lateinit var searchIcon: ImageView
    private lateinit var deleteIcon: ImageView
    private lateinit var searchInput: EditText

    private lateinit var scrollRail: View
    private lateinit var scrollThumb: View
    /**
     * Main-thread handler for the thumb hide, the loading ticker and the delayed overlay hide;
     * onStop removes the ticker and thumb-hide runnables from it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The single pending hide, kept so showThumbNow and scheduleThumbHide can cancel it before
     * another is queued.
     */
    private var thumbHideRunnable: Runnable? = null
    private val thumbHideDelayMs = 2000L

    private lateinit var loadingOverlay: FrameLayout
    private lateinit var loadingCircle: ProgressBar
    private lateinit var loadingPercent: TextView
    private lateinit var perfPrefs: SharedPreferences
    /**
     * Loading state shared by showCenterLoadingSmart, the ticker and hideCenterLoadingSmart.
     * startMs is elapsedRealtime at show time. After show resets percent to 0, each later write is
     * guarded so it only raises the value.
     */
    private var startMs = 0L
    private var percent = 0
    private var expectedTotalMs = 2500L
    /**
     * Clearing this makes the ticker return without reposting at its next tick.
     */
    private var loadingActive = false
    private var runner: Runnable? = null

    private var baseUrl = ""
    private var username = ""
    private var password = ""
    private var categoryId = ""
    private var categoryName = ""
    private var contentType = "vod"

    /**
     * The same list instance handed to MovieAdapter and refilled in place. Search results go to
     * the adapter as separate lists, so this one keeps the unfiltered category.
     */
    private val movieList = mutableListOf<Movie>()
    private lateinit var adapter: MovieAdapter

    /**
     * The whole catalog for the content type, with no category filter. It feeds recent_added and
     * searches in the two pseudo-categories. fullListLoaded turns true only from a success
     * callback.
     */
    private val fullList = mutableListOf<Movie>()
    private var fullListLoaded = false

    /**
     * The 20 items shown for recent_added, kept so that clearing the query or closing search
     * brings them back.
     */
    private val recentCache = mutableListOf<Movie>()
    private var isSearchMode = false

    /**
     * Ids of categories whose names match adult words, loaded once per activity. The loaded flag
     * is also set on failure, which leaves the set empty so nothing gets filtered.
     */
    private val adultCategoryIds = mutableSetOf<String>()
    private var adultCategoriesLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_vod_series_list)

        recyclerView = findViewById(R.id.recyclerViewChannels)
        progressBar = findViewById(R.id.progressBar)
        categoryTitle = findViewById(R.id.categoryTitle)

        searchIcon = findViewById(R.id.searchIcon)
        deleteIcon = findViewById(R.id.deleteIcon)
        searchInput = findViewById(R.id.searchInput)

        scrollRail = findViewById(R.id.rightScrollRail)
        scrollThumb = findViewById(R.id.rightScrollThumb)

        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingCircle = findViewById(R.id.loadingCircle)
        loadingPercent = findViewById(R.id.loadingPercent)

        perfPrefs = getSharedPreferences("VodSeriesPerf", MODE_PRIVATE)

        // Missing extras fall back to empty strings and content type falls back to "vod". Every
        // action choice below tests only for "series", so any other value behaves as VOD.
        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        categoryId = intent.getStringExtra("category_id") ?: ""
        categoryName = intent.getStringExtra("category_name") ?: ""
        contentType = intent.getStringExtra("content_type") ?: "vod"

        categoryTitle.text = categoryName
        searchInput.visibility = View.GONE

        // The span count is computed once here from the screen width and is not recomputed later.
        recyclerView.layoutManager = GridLayoutManager(this, getAutoSpanCount())
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // The second callback opens the remove dialog only in the last_watched list and does
        // nothing elsewhere.
        adapter = MovieAdapter(
            movieList,
            { item -> openItem(item) },
            { item -> if (categoryId == "last_watched") showRemoveDialog(item) }
        )
        recyclerView.adapter = adapter

        setupScrollThumb()

        searchIcon.setOnClickListener {
            if (isSearchMode) closeSearchMode() else openAndroidKeyboard()
        }

        // DONE leaves search mode, which also empties the field and restores the unfiltered list.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                closeSearchMode()
                true
            } else false
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit refilters, including the setText("") inside closeSearchMode, which runs
            // filterMovies("") before that method restores the list itself.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty()
                filterMovies(query)
            }
        })

        if (categoryId == "last_watched") {
            deleteIcon.visibility = View.VISIBLE
            deleteIcon.setOnClickListener { showDeleteAllDialog() }

            // Shown at once from local preferences, without waiting on the network.
            loadLastWatchedList()
            // Loaded up front, with the adult category ids that the search leaves out, so a search
            // can cover the whole catalog without waiting.
            fetchAdultCategoryIds { fetchFullList(force = true) }
            return
        }

        if (categoryId == "recent_added") {
            deleteIcon.visibility = View.GONE

            val key = perfKey("recent_added")
            // The overlay's expected duration is the one learned under this key, or 2200 ms on the
            // first load.
            showCenterLoadingSmart(key, defaultMs = 2200L)

            // Adult ids must be present before buildRecent20 runs, otherwise adult items would not
            // be excluded from the 20.
            fetchAdultCategoryIds {
                fetchFullList(force = true) {
                    buildRecent20()
                    showRecent20()
                    hideCenterLoadingSmart(key)
                }
            }
            return
        }

        deleteIcon.visibility = View.GONE

        // A case-insensitive substring match on the category name, using the same words as
        // fetchAdultCategoryIds.
        val isAdult =
            categoryName.contains("adult", true) ||
                categoryName.contains("sex", true) ||
                categoryName.contains("xxx", true) ||
                categoryName.contains("18+", true)

        val prefs = getSharedPreferences("AdultLock", MODE_PRIVATE)
        val unlocked = prefs.getBoolean("unlocked", false)

        // The unlocked flag persists in AdultLock prefs, so after one successful PIN no adult
        // category asks again. fetchItems runs only from the dialog's success callback.
        if (isAdult && !unlocked) {
            PinLockDialog(this, {
                prefs.edit().putBoolean("unlocked", true).apply()
                fetchItems()
            }).show()
            return
        }

        fetchItems()
    }

    override fun onStop() {
        super.onStop()

        // Stops the ticker so it does not keep reposting every 90 ms while the activity is not
        // visible.
        loadingActive = false
        stopRunner()

        thumbHideRunnable?.let { uiHandler.removeCallbacks(it) }
        thumbHideRunnable = null
    }

    override fun onBackPressed() {
        // Back leaves search mode first, and only a second press leaves the activity.
        if (isSearchMode) {
            closeSearchMode()
            return
        }
        super.onBackPressed()
    }

    // ---------------------------
    // Scroll rail thumb (auto-hide)
    // ---------------------------

    private fun setupScrollThumb() {
        // Posted so the rail height and scroll range are measured after the first layout.
        recyclerView.post {
            updateThumb()
            scheduleThumbHide()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                showThumbNow()
                updateThumb()
            }

            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Idle schedules the fade-out. Dragging or settling keeps the thumb visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) scheduleThumbHide()
                else showThumbNow()
            }
        })
    }

    private fun showThumbNow() {
        // Cancels any queued hide so the thumb stays up during scrolling.
        thumbHideRunnable?.let { uiHandler.removeCallbacks(it) }
        thumbHideRunnable = null
        scrollThumb.visibility = View.VISIBLE
        scrollThumb.alpha = 1f
    }

    /**
     * Replaces the previous hide so at most one is queued. After 2 s the thumb fades over 220 ms,
     * then becomes INVISIBLE with alpha reset to 1, so showThumbNow only has to switch visibility.
     */
    private fun scheduleThumbHide() {
        thumbHideRunnable?.let { uiHandler.removeCallbacks(it) }
        thumbHideRunnable = Runnable {
            scrollThumb.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction {
                    scrollThumb.visibility = View.INVISIBLE
                    scrollThumb.alpha = 1f
                }
                .start()
        }
        uiHandler.postDelayed(thumbHideRunnable!!, thumbHideDelayMs)
    }

    /**
     * Sizes the thumb by the visible fraction and places it by scroll progress. Example: rail 1000
     * px, range 4000, extent 1000, offset 1500 gives height 250, travel 750 and y = 750 × 1500 /
     * 3000 = 375.
     */
    private fun updateThumb() {
        val railH = scrollRail.height
        // Returns early until the rail has been laid out.
        if (railH <= 0) return

        val range = recyclerView.computeVerticalScrollRange()
        val extent = recyclerView.computeVerticalScrollExtent()
        val offset = recyclerView.computeVerticalScrollOffset()

        // When the content fits within a 5 px tolerance there is nothing to scroll, so the thumb
        // is hidden. This also keeps range − extent above zero for the division below.
        if (range <= extent + 5) {
            scrollThumb.visibility = View.INVISIBLE
            return
        }

        // Minimum thumb height of 44 dp, which is 88 px at density 2, so long lists still show a
        // grabbable thumb.
        val minThumb = (44f * resources.displayMetrics.density).toInt()
        val thumbH = (railH * (extent.toFloat() / range.toFloat()))
            .toInt()
            .coerceAtLeast(minThumb)

        val lp = scrollThumb.layoutParams
        // Reassigns layout params only when the height changed, which avoids a relayout on every
        // scroll event.
        if (lp.height != thumbH) {
            lp.height = thumbH
            scrollThumb.layoutParams = lp
        }

        val maxTravel = (railH - thumbH).coerceAtLeast(0)
        val y = (maxTravel * (offset.toFloat() / (range - extent).toFloat())).toInt()
        scrollThumb.translationY = y.toFloat()
    }

    // ---------------------------
    // Smart center loading
    // ---------------------------

    private fun perfKey(tag: String): String =
        "ct=$contentType|cid=$categoryId|$tag"

    /**
     * Clamps to 0..100 and mirrors the value in the label.
     */
    private fun setPercent(p: Int) {
        percent = p.coerceIn(0, 100)
        loadingPercent.text = "$percent%"
    }

    private fun showCenterLoadingSmart(key: String, defaultMs: Long = 2500L) {
        progressBar.visibility = View.GONE

        loadingOverlay.visibility = View.VISIBLE
        loadingOverlay.bringToFront()

        loadingActive = true
        stopRunner()

        setPercent(0)
        startMs = SystemClock.elapsedRealtime()

        // The stored average from earlier loads under this key, clamped to 700..25000 ms the same
        // way it is stored.
        expectedTotalMs = perfPrefs.getLong(key, defaultMs).coerceIn(700L, 25000L)
        // The timer alone never passes 70%. Parse progress in fetchItems and the final 100 cover
        // the rest.
        startSmartRunner(maxToEndOffset = 70)
    }

    /**
     * Writes an exponential moving average of load time. Example: a previous 2000 ms and this
     * load's 3000 ms store 2000 × 0.75 + 3000 × 0.25 = 2250.
     */
    private fun hideCenterLoadingSmart(key: String) {
        loadingActive = false
        stopRunner()

        setPercent(100)

        val totalMs = (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(1L)
        val prev = perfPrefs.getLong(key, 0L)
        val newAvg = if (prev <= 0L) totalMs else ((prev * 0.75) + (totalMs * 0.25)).toLong()
        perfPrefs.edit().putLong(key, newAvg.coerceIn(700L, 25000L)).apply()

        // The 160 ms delay leaves 100% on screen briefly before the overlay disappears.
        uiHandler.postDelayed({
            loadingOverlay.visibility = View.GONE
        }, 160L)
    }

    /**
     * A ticker running every 90 ms with ease-out progress. Example: expected 2000 ms and 1000 ms
     * elapsed give t = 0.5, eased = 1 − 0.25 = 0.75 and target = int(70 × 0.75) = 52.
     */
    private fun startSmartRunner(maxToEndOffset: Int) {
        stopRunner()
        runner = object : Runnable {
            override fun run() {
                if (!loadingActive) return

                val elapsed = SystemClock.elapsedRealtime() - startMs
                val t = (elapsed.toDouble() / expectedTotalMs.toDouble()).coerceIn(0.0, 2.0)

                val eased = 1.0 - (1.0 - t.coerceIn(0.0, 1.0)).pow(2.0)
                var target = (maxToEndOffset.toDouble() * eased).toInt()

                // Once the expected time has passed, the target jumps to the cap. The eased value
                // alone already reaches the cap there, because t is clamped to 1 before easing.
                if (elapsed > expectedTotalMs) target = maxToEndOffset

                // Never lowers the percentage, so values set by the parse loop are not
                // overwritten.
                if (target > percent) setPercent(target)

                uiHandler.postDelayed(this, 90L)
            }
        }
        uiHandler.post(runner!!)
    }

    private fun stopRunner() {
        runner?.let { uiHandler.removeCallbacks(it) }
        runner = null
    }

    // ---------------------------
    // Keyboard / Search
    // ---------------------------

    private fun openAndroidKeyboard() {
        // Search mode makes the field visible and focused. The grid is made non-focusable so focus
        // stays in the field.
        isSearchMode = true
        searchInput.visibility = View.VISIBLE
        searchInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        searchInput.imeOptions = EditorInfo.IME_ACTION_DONE
        searchInput.isFocusable = true
        searchInput.isFocusableInTouchMode = true
        searchInput.requestFocus()

        recyclerView.isFocusable = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.clearFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED asks for the soft keyboard even when the focus did not come from a touch.
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED)
    }

    private fun closeSearchMode() {
        isSearchMode = false

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)

        searchInput.clearFocus()
        // Clearing the text fires the watcher with an empty query before the when block below
        // restores the list for the category.
        searchInput.setText("")
        searchInput.visibility = View.GONE

        recyclerView.isFocusable = true
        recyclerView.isFocusableInTouchMode = true

        when {
            // last_watched rereads preferences, so removals made while searching show up.
            categoryId == "last_watched" -> loadLastWatchedList()
            categoryId == "recent_added" -> showRecent20()
            else -> adapter.updateList(movieList)
        }

        // Posted so focus and thumb metrics apply after the adapter change has been laid out.
        recyclerView.post {
            if (recyclerView.childCount > 0) {
                recyclerView.getChildAt(0)?.requestFocus()
            }
            updateThumb()
            scheduleThumbHide()
        }
    }

    // ---------------------------
    // Recent logic
    // ---------------------------

    private fun fetchAdultCategoryIds(onDone: () -> Unit) {
        // Cached after the first attempt, successful or not.
        if (adultCategoriesLoaded) {
            onDone()
            return
        }

        val action = if (contentType == "series") "get_series_categories" else "get_vod_categories"
        // Credentials are URL-encoded. The category list requested depends on the content type.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=$action"

        ApiClient.get(
            this,
            url,
            { body ->
                adultCategoryIds.clear()
                val cleaned = body.trim()

                // A body that is not a JSON array leaves the set empty but still marks it loaded.
                if (cleaned.startsWith("[")) {
                    val arr = JSONArray(cleaned)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val cid = obj.optString("category_id", "")
                        val cname = obj.optString("category_name", "")

                        val isAdult =
                            cname.contains("adult", true) ||
                                cname.contains("18+", true) ||
                                cname.contains("xxx", true) ||
                                cname.contains("sex", true)

                        if (isAdult && cid.isNotEmpty()) adultCategoryIds.add(cid)
                    }
                }

                adultCategoriesLoaded = true
                onDone()
            },
            {
                // The error path also marks the set loaded and continues, so callers chained on
                // onDone are not left waiting.
                adultCategoriesLoaded = true
                onDone()
            }
        )
    }


    /**
     * Keeps items with no category or a non-adult category, then the 20 highest streamId values.
     * Example: ids 5, 12 and 9 come out as 12, 9, 5. Nothing is built until fullList has loaded.
     */
    private fun buildRecent20() {
        recentCache.clear()
        if (!fullListLoaded) return

        val safe = fullList.filter { m ->
            val cid = m.categoryId
            cid.isEmpty() || !adultCategoryIds.contains(cid)
        }

        val latestByList = safe.sortedByDescending { it.streamId }.take(20)
        recentCache.addAll(latestByList)
    }

    /**
     * Copies the cache into the shared movieList, so closing search restores the same 20.
     */
    private fun showRecent20() {
        movieList.clear()
        movieList.addAll(recentCache)
        adapter.updateList(movieList)

        recyclerView.post {
            if (recyclerView.childCount > 0) {
                recyclerView.getChildAt(0)?.requestFocus()
            }
            updateThumb()
            scheduleThumbHide()
        }
    }

    // ---------------------------
    // Actions
    // ---------------------------

    private fun openItem(item: Movie) {
        // loadLastWatchedList sets this URL on the items it builds, and they go straight to the
        // player with that URL.
        val override = item.streamUrlOverride
        if (!override.isNullOrEmpty()) {
            val i = Intent(this, VodPlayerActivity::class.java)
            i.putExtra("stream_url", item.streamUrlOverride)
            i.putExtra("title", item.name)
            i.putExtra("icon", item.iconUrl)

            val prefs = getSharedPreferences("LastWatchedPrefs", MODE_PRIVATE)
            // Rereads the stored entry, keyed by that URL, to pass its series id and type.
            val jsonStr = prefs.getString(item.streamUrlOverride, null)
            val obj = try { jsonStr?.let { JSONObject(it) } } catch (e: Exception) { null }

            // A missing or unparsable entry passes -1 and false.
            i.putExtra("series_id", obj?.optInt("series_id", -1) ?: -1)
            i.putExtra("is_series", obj?.optString("type") == "series")

            startActivity(i)
            return
        }

        // A series opens its season list by series id. Otherwise the movie detail screen gets the
        // stream id and container extension.
        if (contentType == "series") {
            val i = Intent(this, SeasonListActivity::class.java)
            i.putExtra("base_url", baseUrl)
            i.putExtra("username", username)
            i.putExtra("password", password)
            i.putExtra("series_id", item.streamId)
            i.putExtra("category_name", categoryName)
            startActivity(i)
        } else {
            val i = Intent(this, MovieDetailActivity::class.java)
            i.putExtra("base_url", baseUrl)
            i.putExtra("username", username)
            i.putExtra("password", password)
            i.putExtra("stream_id", item.streamId)
            i.putExtra("container_extension", item.extension)
            i.putExtra("title", item.name)
            i.putExtra("icon", item.iconUrl)
            i.putExtra("category_name", categoryName)
            startActivity(i)
        }
    }

    // One column per ~130dp of screen width, between 2 and 12.
    private fun getAutoSpanCount(): Int {
        // Example: 1920 px wide at density 2 is 960 dp, and 960 / 130 = 7.38 gives 7 columns. A
        // 300 dp wide screen gives 2.3, which becomes 2.
        val dm = resources.displayMetrics
        return (dm.widthPixels / dm.density / 130f).toInt().coerceIn(2, 12)
    }

    /**
     * Fetches one category and drives the overlay from 0 to 100 across the request, the parse and
     * the layout.
     */
    private fun fetchItems() {
        val key = perfKey("items")
        showCenterLoadingSmart(key, defaultMs = 2800L)

        val action = if (contentType == "series") "get_series" else "get_vod_streams"
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=$action&category_id=$categoryId"

        ApiClient.get(
            this,
            url,
            { body ->
                movieList.clear()
                // A response arrived, so the bar jumps to at least 70%.
                if (percent < 70) setPercent(70)

                val cleaned = body.trim()
                // A non-array body, such as an error object, shows an empty list and still closes
                // the overlay.
                if (!cleaned.startsWith("[")) {
                    adapter.updateList(movieList)
                    recyclerView.post {
                        hideCenterLoadingSmart(key)
                        updateThumb()
                        scheduleThumbHide()
                    }
                    return@get
                }

                val arr = JSONArray(cleaned)
                // Total is at least 1 to avoid dividing by zero. Progress moves on every 10th item
                // and on the last. Example: 100 items give 70 + 51 × 25 / 100 = 82 at index 50 and
                // 95 at index 99.
                val total = arr.length().coerceAtLeast(1)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Series use series_id and cover, while VOD uses stream_id and stream_icon.
                    // The extension defaults to mp4.
                    val itemId = if (contentType == "series") obj.optInt("series_id") else obj.optInt("stream_id")
                    val img = if (contentType == "series") obj.optString("cover") else obj.optString("stream_icon")
                    val name = obj.optString("name")
                    val ext = obj.optString("container_extension", "mp4")

                    val itemModel = Movie(name, itemId, img, ext)
                    itemModel.categoryId = obj.optString("category_id", "")
                    itemModel.rating = obj.optString("rating", "")
                    // The release date tries "releasedate", then "releaseDate", then "year", then
                    // empty.
                    itemModel.releaseDate = obj.optString(
                        "releasedate",
                        obj.optString("releaseDate", obj.optString("year", ""))
                    )

                    movieList.add(itemModel)

                    if (i % 10 == 0 || i == total - 1) {
                        val p = 70 + ((i + 1) * 25 / total)
                        if (p > percent) setPercent(p)
                    }
                }

                adapter.updateList(movieList)

                // Runs after the adapter update. The bar goes to 99 first, then the hide sets 100.
                // The first cell takes focus unless the user is typing a search.
                recyclerView.post {
                    if (percent < 99) setPercent(99)
                    hideCenterLoadingSmart(key)

                    if (!isSearchMode && recyclerView.childCount > 0) {
                        recyclerView.getChildAt(0)?.requestFocus()
                    }

                    updateThumb()
                    scheduleThumbHide()
                }
            },
            {
                // On this callback only the overlay closes, and the list keeps what it had.
                hideCenterLoadingSmart(key)
            }
        )
    }

    /**
     * Every call site passes force = true, so each call downloads the catalog again.
     */
    private fun fetchFullList(force: Boolean = false, onDone: (() -> Unit)? = null) {
        if (fullListLoaded && !force) {
            onDone?.invoke()
            return
        }

        val action = if (contentType == "series") "get_series" else "get_vod_streams"
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=$action"

        ApiClient.get(
            this,
            url,
            { body ->
                fullList.clear()

                val cleaned = body.trim()
                // A non-array body still marks the list loaded, but leaves it empty.
                if (cleaned.startsWith("[")) {
                    val arr = JSONArray(cleaned)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)

                        val itemId = if (contentType == "series") obj.optInt("series_id") else obj.optInt("stream_id")
                        val img = if (contentType == "series") obj.optString("cover") else obj.optString("stream_icon")
                        val name = obj.optString("name")
                        val ext = obj.optString("container_extension", "mp4")

                        val itemModel = Movie(name, itemId, img, ext)
                        itemModel.categoryId = obj.optString("category_id", "")
                        itemModel.rating = obj.optString("rating", "")
                        itemModel.releaseDate = obj.optString(
                            "releasedate",
                            obj.optString("releaseDate", obj.optString("year", ""))
                        )

                        fullList.add(itemModel)
                    }
                }

                fullListLoaded = true
                onDone?.invoke()
            },
            {
                // This path leaves fullListLoaded unchanged, so filterMovies sees false and does
                // not loop.
                onDone?.invoke()
            }
        )
    }

    private fun loadLastWatchedList() {
        val prefs = getSharedPreferences("LastWatchedPrefs", MODE_PRIVATE)
        // Each preference value is a JSON string keyed by its stream URL, which is the key the
        // remove dialog deletes.
        val all = prefs.all

        movieList.clear()

        for (entry in all.values) {
            val jsonStr = entry.toString()
            val obj = JSONObject(jsonStr)

            // Skips adult entries, and entries whose type does not match the screen: "movie" for
            // vod and "series" for series.
            if (obj.optBoolean("is_adult", false)) continue
            if (contentType == "vod" && obj.optString("type") != "movie") continue
            if (contentType == "series" && obj.optString("type") != "series") continue

            // The stream id is 0 because playback from this list uses streamUrlOverride instead.
            val item = Movie(
                obj.optString("title"),
                0,
                obj.optString("icon"),
                "mp4"
            )
            item.streamUrlOverride = obj.optString("stream_url")
            item.rating = obj.optString("rating", "")
            item.releaseDate = obj.optString("year", "")

            movieList.add(item)
        }

        adapter.updateList(movieList)

        recyclerView.post {
            if (!isSearchMode && recyclerView.childCount > 0) {
                recyclerView.getChildAt(0)?.requestFocus()
            }
            updateThumb()
            scheduleThumbHide()
        }
    }

    private fun showRemoveDialog(item: Movie) {
        val prefs = getSharedPreferences("LastWatchedPrefs", MODE_PRIVATE)

        // Highlights the dialog button that has focus and clears the highlight when focus leaves.
        fun applyFocusColors(dialog: AlertDialog) {
            val focusColor = Color.parseColor("#00C853")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) focusColor else Color.TRANSPARENT)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) focusColor else Color.TRANSPARENT)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Kaldırılsın mı?")
            .setMessage("\"${item.name}\" listeden kaldırılsın mı?")
            .setPositiveButton("Sil") { _, _ ->
                val url = item.streamUrlOverride
                // Removes the entry by its URL key, then rebuilds the list from what remains.
                if (!url.isNullOrEmpty()) prefs.edit().remove(url).apply()
                loadLastWatchedList()
            }
            .setNegativeButton("İptal", null)
            .create()
            .apply { setOnShowListener { applyFocusColors(this) } }

        dialog.show()
    }

    private fun showDeleteAllDialog() {
        val prefs = getSharedPreferences("LastWatchedPrefs", MODE_PRIVATE)

        fun applyFocusColors(dialog: AlertDialog) {
            val focusColor = Color.parseColor("#00C853")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) focusColor else Color.TRANSPARENT)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) focusColor else Color.TRANSPARENT)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Tümünü Sil?")
            .setMessage("Son izlenen listesindeki tüm içerikler kaldırılacak.")
            .setPositiveButton("Sil") { _, _ ->
                prefs.edit().clear().apply()
                loadLastWatchedList()
            }
            .setNegativeButton("İptal", null)
            .create()
            .apply { setOnShowListener { applyFocusColors(this) } }

        dialog.show()
    }

    /**
     * The two pseudo-categories search the whole catalog. Other categories search only their own
     * movieList.
     */
    private fun filterMovies(query: String) {
        val q = query.trim()

        val canSearchFullList =
            categoryId == "last_watched" || categoryId == "recent_added"

        if (canSearchFullList && !fullListLoaded) {
            // A failed load leaves the flag false and is not retried until the next query.
            fetchAdultCategoryIds { fetchFullList(force = true) { if (fullListLoaded) filterMovies(query) } }
            return
        }

        val source = if (canSearchFullList) fullList else movieList

        // An empty or blank query restores the 20 recent items for recent_added, and the
        // unfiltered movieList otherwise.
        val filtered = if (q.isEmpty()) {
            if (categoryId == "recent_added") recentCache.toList() else movieList.toList()
        } else {
            var list = source.filter { it.name.contains(q, ignoreCase = true) }

            // Catalog search results drop adult categories, just as buildRecent20 does.
            if (canSearchFullList) {
                list = list.filter { m ->
                    val cid = m.categoryId
                    cid.isEmpty() || !adultCategoryIds.contains(cid)
                }
            }

            list
        }

        // The adapter gets a new list each time, while movieList, fullList and recentCache are
        // left unchanged.
        adapter.updateList(filtered)

        recyclerView.post {
            updateThumb()
            scheduleThumbHide()
        }
    }

    /**
     * Reports true only when the current UI mode type is television.
     */
    private fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
