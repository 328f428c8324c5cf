/*
 * Loads one season of a series from the server's get_series_info action. It fills a header with
 * the show's details and lists that season's episodes horizontally. onCreate reads the server,
 * credentials, series id and season from the intent. It then builds the adapter over the same
 * episodeList that fetchEpisodes later fills and signals. Tapping an episode builds its stream URL
 * and opens VodPlayerActivity with the series context.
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
import com.melderix.adapters.EpisodeAdapter
import com.melderix.base.BaseActivity
import com.melderix.models.Episode
import com.melderix.utils.ApiClient
import org.json.JSONObject

class EpisodeListActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var titleText: TextView
    private lateinit var plotText: TextView
    private lateinit var castText: TextView
    private lateinit var infoText: TextView
    private lateinit var posterImage: ImageView
    private lateinit var backdropImage: ImageView

    /**
     * The adapter holds this exact list instance, and fetchEpisodes only appends to it, so
     * reassigning it would detach the adapter.
     */
    private val episodeList = mutableListOf<Episode>()
    private lateinit var baseUrl: String
    private lateinit var username: String
    private lateinit var password: String
    /**
     * A missing series_id extra leaves 0, which is still sent in the request.
     */
    private var seriesId: Int = 0
    private var seasonNumber: Int = 1
    /**
     * This stays empty until the response arrives, so a tap before then forwards an empty poster.
     */
    private var seriesPosterUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_episode_list)

        recyclerView = findViewById(R.id.recyclerViewEpisodes)
        progressBar = findViewById(R.id.progressBar)
        titleText = findViewById(R.id.titleText)
        plotText = findViewById(R.id.plotText)
        castText = findViewById(R.id.castText)
        infoText = findViewById(R.id.infoText)
        posterImage = findViewById(R.id.posterImage)
        backdropImage = findViewById(R.id.backdropImage)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        // intent'ten gelen parametreleri al
        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        seriesId = intent.getIntExtra("series_id", 0)
        // Without the extra the season defaults to 1, which is also the key later looked up in the
        // episodes object.
        seasonNumber = intent.getIntExtra("season_number", 1)

        // The stream URL has the form base/series/user/password/id.extension. For example, stream
        // id 42 with extension mkv ends in /42.mkv.
        val episodeAdapter = EpisodeAdapter(episodeList) { episode ->
            val streamUrl = "$baseUrl/series/${Uri.encode(username)}/${Uri.encode(password)}/${episode.streamId}.${episode.containerExtension}"

            val intent = Intent(this, VodPlayerActivity::class.java).apply {
                putExtra("stream_url", streamUrl)
                putExtra("title", episode.title)
                putExtra("series_id", seriesId)
                putExtra("season_number", seasonNumber)
                putExtra("base_url", baseUrl)
                putExtra("username", username)
                putExtra("password", password)
                putExtra("is_series", true)
                putExtra("movie_poster", seriesPosterUrl)
                // The label points at the activity's own launching intent, not at the Intent being
                // built inside apply. A missing category name becomes an empty string.
                putExtra("category_name", this@EpisodeListActivity.intent.getStringExtra("category_name") ?: "")
            }
            startActivity(intent)
        }

        recyclerView.adapter = episodeAdapter
        fetchEpisodes(episodeAdapter)
    }

    private fun fetchEpisodes(episodeAdapter: EpisodeAdapter) {
        // The series id goes in unencoded, because it is an Int.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series_info&series_id=$seriesId"

        // The bar is hidden again at the start of both callbacks, before any parsing.
        progressBar.visibility = View.VISIBLE

        ApiClient.get(
            context = this,
            url = url,
            onSuccess = { json ->
                progressBar.visibility = View.GONE
                try {
                    // A strict JSONObject is used here, not a lenient parser. Malformed text
                    // throws into the catch, which shows a toast, and the list stays empty.
                    val data = JSONObject(json)

                    val showInfo = data.optJSONObject("info")
                    titleText.text = showInfo?.optString("name", "")
                    plotText.text = showInfo?.optString("plot", "")
                    castText.text = showInfo?.optString("cast", "")
                    infoText.text = "${showInfo?.optString("releaseDate", "")} - ${showInfo?.optString("genre", "")}"

                    val posterUrl = showInfo?.optString("cover", "") ?: ""
                    // The cover is stored before the episodes are parsed, so later taps can
                    // forward it.
                    seriesPosterUrl = posterUrl
                    Glide.with(this).load(posterUrl).into(posterImage)

                    val backdropArray = showInfo?.optJSONArray("backdrop_path")
                    // Only the first backdrop_path entry is used. A missing or empty array gives
                    // an empty string to Glide.
                    val backdropUrl = if (backdropArray != null && backdropArray.length() > 0) {
                        backdropArray.getString(0)
                    } else ""
                    Glide.with(this).load(backdropUrl).into(backdropImage)

                    val episodesObject = data.optJSONObject("episodes")
                    // Episodes are grouped under the season number as a string key, so season 2
                    // reads key "2". A missing key gives null, the loop runs zero times, and an
                    // empty list shows with no message.
                    val episodesArray = episodesObject?.optJSONArray(seasonNumber.toString())

                    for (i in 0 until (episodesArray?.length() ?: 0)) {
                        // The !! is reached only when episodesArray is non-null, because the loop
                        // bound is 0 otherwise.
                        val episodeJson = episodesArray!!.getJSONObject(i)
                        val title = episodeJson.optString("title")
                        val streamId = episodeJson.optInt("id")
                        val episodeNum = episodeJson.optInt("episode_num")
                        // A missing id or episode_num becomes 0, and a missing container_extension
                        // becomes "mp4".
                        val extension = episodeJson.optString("container_extension", "mp4")
                        episodeList.add(Episode(title, episodeNum, streamId, extension))
                    }

                    // The whole data set is signalled as changed, because items were added
                    // straight to the shared list.
                    episodeAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Toast.makeText(this, "Bölümler yüklenemedi", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            },
            onError = {
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Sunucu hatası", Toast.LENGTH_SHORT).show()
            }
        )
    }
}
