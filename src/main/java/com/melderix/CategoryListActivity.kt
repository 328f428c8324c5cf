/*
 * Shows a focusable list of categories for one content type, fetched from the server described by
 * the launching intent's extras, and opens a child screen for the chosen category. onStart
 * triggers fetchCategories, which builds the URL, calls ApiClient.get and, on success, fills
 * categoryList with two fixed entries followed by the server's categories. Failures go to
 * handleFetchError, which schedules a delayed refetch on mainHandler. screenActive and
 * requestGeneration together make callbacks that arrive after onStop, or from a replaced request,
 * do nothing.
 */
package com.melderix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melderix.adapters.CategoryAdapter
import com.melderix.base.BaseActivity
import com.melderix.dialogs.PinLockDialog
import com.melderix.models.Category
import com.melderix.utils.ApiClient
import org.json.JSONArray

class CategoryListActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var categoryTitle: TextView
    private lateinit var adapter: CategoryAdapter

    /**
     * Index into categoryList moved by the D-pad keys; it is reset to 0 after every successful
     * load.
     */
    private var selectedPosition = 0

    /**
     * Copied from intent extras in onCreate, with an absent extra becoming an empty string; they
     * are forwarded unchanged to the next screen.
     */
    private var baseUrl = ""
    private var username = ""
    private var password = ""
    private var contentType = ""

    /**
     * The adapter holds this same list, so it is only cleared and refilled in place, never
     * reassigned.
     */
    private val categoryList = mutableListOf<Category>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The single pending retry, if any; cancelRetry removes it before a new one is posted.
     */
    private var retryRunnable: Runnable? = null
    private var retryCount = 0
    /**
     * True only between onStart and onStop; both fetching and the response callbacks check it.
     */
    private var screenActive = false
    private var fetchInProgress = false
    /**
     * Incremented per request and on onStop; a callback whose captured value no longer matches is
     * stale.
     */
    private var requestGeneration = 0

    private val tag = "MeldeRix-Category"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_category_list)

        recyclerView = findViewById(R.id.category_recycler)
        progressBar = findViewById(R.id.category_progress)
        categoryTitle = findViewById(R.id.categoryTitle)

        recyclerView.layoutManager = LinearLayoutManager(this)

        baseUrl = intent.getStringExtra("base_url").orEmpty()
        username = intent.getStringExtra("username").orEmpty()
        password = intent.getStringExtra("password").orEmpty()
        contentType = intent.getStringExtra("content_type").orEmpty()

        // Touch clicks go through the same adult-name check as the Enter key.
        adapter = CategoryAdapter(categoryList) { category ->
            onCategorySelected(category)
        }

        recyclerView.adapter = adapter

        // Handles only ACTION_DOWN, so each key press moves the selection once and key-up events
        // fall through.
        recyclerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (selectedPosition > 0) {
                            selectedPosition--
                            recyclerView.scrollToPosition(selectedPosition)
                            adapter.notifyDataSetChanged()
                        }
                        // The key is consumed even at the first row, so focus does not leave the
                        // list upward.
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (selectedPosition < categoryList.lastIndex) {
                            selectedPosition++
                            recyclerView.scrollToPosition(selectedPosition)
                            adapter.notifyDataSetChanged()
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // Guards against an empty list or an index left over from before a reload.
                        if (categoryList.isNotEmpty() && selectedPosition in categoryList.indices) {
                            onCategorySelected(categoryList[selectedPosition])
                        }
                        true
                    }

                    else -> false
                }
            } else {
                false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        screenActive = true
        // A new visit restarts the backoff at its shortest delay.
        retryCount = 0
        fetchCategories()
    }

    override fun onStop() {
        screenActive = false
        // Invalidates any in-flight request so its late response is ignored; clearing
        // fetchInProgress lets the next onStart fetch again.
        requestGeneration++
        fetchInProgress = false
        cancelRetry()
        super.onStop()
    }

    override fun onDestroy() {
        cancelRetry()
        super.onDestroy()
    }

    /**
     * Returns null for an unrecognised content type or any blank connection field. Credentials are
     * percent-encoded, so "a b&c" becomes "a%20b%26c" and cannot split the query string.
     */
    private fun buildCategoriesUrl(): String? {
        val action = when (contentType) {
            "series" -> "get_series_categories"
            "vod" -> "get_vod_categories"
            "live" -> "get_live_categories"
            else -> return null
        }

        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return null
        }

        val safeUser = Uri.encode(username)
        val safePass = Uri.encode(password)
        // A base ending in "/" loses it, so the path does not get a double slash.
        val cleanBaseUrl = baseUrl.trimEnd('/')

        return "$cleanBaseUrl/player_api.php?username=$safeUser&password=$safePass&action=$action"
    }

    private fun cancelRetry() {
        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        retryRunnable = null
    }

    private fun fetchCategories() {
        // Skips the call while a request is pending, which keeps requests from overlapping.
        if (!screenActive || fetchInProgress) return

        val url = buildCategoriesUrl()
        // A missing URL only shows a toast; no retry is scheduled, because retrying cannot change
        // the inputs.
        if (url == null) {
            progressBar.visibility = View.GONE
            Toast.makeText(
                this,
                "Kategori bağlantı bilgileri eksik",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        cancelRetry()
        fetchInProgress = true
        requestGeneration++
        val generation = requestGeneration
        progressBar.visibility = View.VISIBLE

        // Responses from an outdated request generation or a stopped screen are ignored
        ApiClient.get(
            this,
            url,
            { response ->
                if (!screenActive || generation != requestGeneration) return@get
                fetchInProgress = false

                try {
                    // Anything that is not a bracketed JSON array throws, and the catch block
                    // below routes it into the retry path.
                    val cleaned = response.trim()
                    if (!cleaned.startsWith("[") || !cleaned.endsWith("]")) {
                        throw IllegalArgumentException("Unexpected category response format")
                    }

                    val jsonArray = JSONArray(cleaned)
                    val newCategories = mutableListOf<Category>()

                    // The two fixed entries always come first. For example, five valid server
                    // categories give seven rows.
                    when (contentType) {
                        "series" -> {
                            newCategories.add(Category("last_watched", "SON İZLENEN DİZİLER"))
                            newCategories.add(Category("recent_added", "SON EKLENEN DİZİLER"))
                        }

                        "vod" -> {
                            newCategories.add(Category("last_watched", "SON İZLENEN FİLMLER"))
                            newCategories.add(Category("recent_added", "SON EKLENEN FİLMLER"))
                        }

                        "live" -> {
                            newCategories.add(Category("all", "ALL CHANNELS"))
                            newCategories.add(Category("favorites", "FAVORİ KANALLAR"))
                        }
                    }

                    // Entries with a blank or missing id or name are skipped rather than failing
                    // the whole load.
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        val id = obj.optString("category_id", "")
                        val name = obj.optString("category_name", "")

                        if (id.isNotBlank() && name.isNotBlank()) {
                            newCategories.add(Category(id, name))
                        }
                    }

                    categoryList.clear()
                    categoryList.addAll(newCategories)

                    selectedPosition = 0
                    adapter.notifyDataSetChanged()
                    recyclerView.scrollToPosition(0)
                    // The row view for position 0 exists only after layout, so focus is requested
                    // in a posted task, and only if the screen is still active.
                    recyclerView.post {
                        if (screenActive && categoryList.isNotEmpty()) {
                            recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }

                    // Success resets the backoff and drops any retry that was still queued.
                    retryCount = 0
                    cancelRetry()
                    progressBar.visibility = View.GONE
                } catch (e: Exception) {
                    Log.w(tag, "Kategori JSON isleme hatasi: ${e.javaClass.simpleName}")
                    handleFetchError("Kategori işlenemedi")
                }
            },
            {
                // An error from a stale or stopped request must not schedule a retry.
                if (!screenActive || generation != requestGeneration) return@get
                fetchInProgress = false

                Log.w(tag, "Kategori API istegi basarisiz ($contentType)")
                handleFetchError("Kategori alınamadı")
            }
        )
    }

    private fun handleFetchError(message: String) {
        if (!screenActive) return

        // Delays grow with consecutive failures: 1500 ms, then 3000, then 6000, then 15000 ms for
        // every later failure.
        retryCount++
        val delayMs = when (retryCount) {
            1 -> 1500L
            2 -> 3000L
            3 -> 6000L
            else -> 15000L
        }

        // The user is told only once per failure streak, on the third failure.
        if (retryCount == 3) {
            val friendlyToast = message + ". Bağlantı yeniden deneniyor..."
            Toast.makeText(this, friendlyToast, Toast.LENGTH_SHORT).show()
        }

        cancelRetry()
        // Clears its own reference before refetching, so cancelRetry does not try to remove a
        // runnable that has already run.
        retryRunnable = Runnable {
            retryRunnable = null
            fetchCategories()
        }
        mainHandler.postDelayed(retryRunnable!!, delayMs)
    }

    /**
     * The check is a case-insensitive substring match, so a name such as "Sussex News" also
     * matches "sex" and asks for the PIN.
     */
    private fun onCategorySelected(category: Category) {
        val isAdult =
            category.categoryName.contains("adult", true) ||
                    category.categoryName.contains("18+", true) ||
                    category.categoryName.contains("xxx", true) ||
                    category.categoryName.contains("sex", true)

        // Adult categories are gated behind the PIN dialog
        if (isAdult) {
            PinLockDialog(this, {
                openCategory(category)
            }).show()
        } else {
            openCategory(category)
        }
    }

    private fun openCategory(category: Category) {
        // Series and VOD share one list screen; any other type gets no intent.
        val intent: Intent? = when (contentType) {
            "series", "vod" -> Intent(this, VodSeriesListActivity::class.java)
            "live" -> Intent(this, ChannelListActivity::class.java)
            else -> null
        }

        if (intent != null) {
            intent.putExtra("base_url", baseUrl)
            intent.putExtra("username", username)
            intent.putExtra("password", password)
            intent.putExtra("category_id", category.categoryId)
            intent.putExtra("content_type", contentType)
            intent.putExtra("category_name", category.categoryName)
            // The child receives the same credentials and type plus the chosen category's id and
            // name.
            startActivity(intent)
        } else {
            Toast.makeText(this, "Geçersiz içerik", Toast.LENGTH_SHORT).show()
        }
    }
}
