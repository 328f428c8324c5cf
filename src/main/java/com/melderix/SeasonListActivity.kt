/*
 * Shows a series' artwork and description and lists its seasons in a horizontal row for selection.
 * onCreate sets up a RecyclerView with SeasonAdapter over seasonList, reads server credentials and
 * series id from the Intent, then fetchSeriesInfo asks the player API for get_series_info through
 * ApiClient. The response fills the header views and rebuilds seasonList from the keys of the
 * episodes object, or from a seasons array when episodes is absent, falling back to a single
 * season 1. Picking a season starts EpisodeListActivity with the same credentials, the series id,
 * the chosen season number and the incoming category name.
 */
package com.melderix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melderix.adapters.SeasonAdapter
import com.melderix.base.BaseActivity
import com.melderix.models.Season
import com.melderix.utils.ApiClient
import org.json.JSONObject

class SeasonListActivity : BaseActivity() {

    private lateinit var backdropImage: ImageView
    private lateinit var posterImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var infoText: TextView
    private lateinit var castText: TextView
    private lateinit var plotText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SeasonAdapter

    /**
     * Refilled in place on each response rather than replaced, so the instance passed to
     * SeasonAdapter is the one that changes before notifyDataSetChanged.
     */
    private val seasonList = mutableListOf<Season>()

    private lateinit var baseUrl: String
    private lateinit var username: String
    private lateinit var password: String
    /**
     * Stays 0 when the Intent carries no series_id extra.
     */
    private var seriesId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_season_list)

        backdropImage = findViewById(R.id.backdropImage)
        posterImage = findViewById(R.id.posterImage)
        titleText = findViewById(R.id.titleText)
        infoText = findViewById(R.id.infoText)
        castText = findViewById(R.id.castText)
        plotText = findViewById(R.id.plotText)
        progressBar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.recyclerViewSeasons)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The click lambda reads baseUrl, username, password and seriesId when a season is tapped,
        // not when it is created, so assigning them further down in onCreate is in time.
        adapter = SeasonAdapter(seasonList) { season ->
            val intent = Intent(this, EpisodeListActivity::class.java)
            intent.putExtra("base_url", baseUrl)
            intent.putExtra("username", username)
            intent.putExtra("password", password)
            intent.putExtra("series_id", seriesId)
            intent.putExtra("season_number", season.seasonNumber)
            // The qualified this@SeasonListActivity is needed because the local val intent shadows
            // the activity's own intent inside this lambda.
            intent.putExtra("category_name", this@SeasonListActivity.intent.getStringExtra("category_name") ?: "")
            startActivity(intent)
        }
        recyclerView.adapter = adapter

        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        seriesId = intent.getIntExtra("series_id", 0)

        fetchSeriesInfo()
    }

    private fun fetchSeriesInfo() {
        // Credentials are URL-encoded for the query string, as in the movie detail request.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series_info&series_id=$seriesId"
        progressBar.visibility = View.VISIBLE

        // The success callback hides the spinner first, so it is gone even if parsing throws
        // below.
        ApiClient.get(this, url, { json ->
            progressBar.visibility = View.GONE
            try {
                val obj = JSONObject(json)
                val infoObj = obj.optJSONObject("info")

                // Header views are filled only when an info object exists; otherwise they keep
                // their layout values and only the season list is built.
                if (infoObj != null) {
                    titleText.text = infoObj.optString("name", "")
                    // For example 2019 and Drama give "2019 | Drama"; missing fields leave empty
                    // sides around the separator.
                    infoText.text = infoObj.optString("releaseDate", "") + " | " + infoObj.optString("genre", "")
                    castText.text = "Cast: " + infoObj.optString("cast", "")
                    plotText.text = infoObj.optString("plot", "")


                    val backdropArray = infoObj.optJSONArray("backdrop_path")
                    // The length check keeps getString(0) from running on an empty array.
                    val backdropUrl = if (backdropArray != null && backdropArray.length() > 0) backdropArray.getString(0) else ""
                    val posterUrl = infoObj.optString("cover", "")

                    // Empty URLs are skipped, so the image views keep their current content
                    // instead of receiving a blank load.
                    if (backdropUrl.isNotEmpty()) {
                        Glide.with(this).load(backdropUrl).into(backdropImage)
                    }
                    if (posterUrl.isNotEmpty()) {
                        Glide.with(this).load(posterUrl).into(posterImage)
                    }
                }

                // Cleared before rebuilding so a repeated response does not append duplicate
                // seasons.
                seasonList.clear()


                // Keys of the episodes object are treated as season numbers; a key that is not an
                // integer, such as "extra", is ignored.
                val episodesObj = obj.optJSONObject("episodes")
                if (episodesObj != null) {


                    // The set drops repeats, and sorting orders numerically: keys "3", "1" and
                    // "extra" give seasons [1, 3].
                    val seasonSet = mutableSetOf<Int>() // tekrar etmesi önlenir
                    val iterator = episodesObj.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        key.toIntOrNull()?.let { seasonSet.add(it) }
                    }

                    val sortedSeasons = seasonSet.sorted() // sırala
                    for (seasonNumber in sortedSeasons) {
                        seasonList.add(Season(seasonNumber))
                    }

                } else {

                    // Used only when the response has no episodes object.
                    val seasonsArray = obj.optJSONArray("seasons")
                    if (seasonsArray != null) {
                        for (i in 0 until seasonsArray.length()) {
                            val seasonObj = seasonsArray.getJSONObject(i)
                            // Entries without season_number get -1, and both -1 and 0 fail the
                            // positive check, so only seasons 1 and up are added.
                            val seasonNumber = seasonObj.optInt("season_number", -1)
                            if (seasonNumber > 0) {
                                seasonList.add(Season(seasonNumber))
                            }
                        }
                    }
                }


                // Keeps at least one selectable season, so an empty or unusable response still
                // offers season 1.
                if (seasonList.isEmpty()) {
                    seasonList.add(Season(1))
                }

                // A full refresh fits because the whole list was rebuilt.
                adapter.notifyDataSetChanged()

            } catch (e: Exception) {
                // Any exception while parsing or filling the views is caught here, and later
                // steps, including notifyDataSetChanged, are skipped.
                Toast.makeText(this, "Veri parse edilemedi", Toast.LENGTH_SHORT).show()
            }

        }, {
            // Error callback: the request failed, so seasonList and the header views are left as
            // they were.
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Sunucu hatası", Toast.LENGTH_SHORT).show()
        })
    }
}
