/*
 * Reads the item, the series id and the series credentials from the launching intent. It builds
 * one ExoPlayer bound to the PlayerView and starts the stream through play, which also writes the
 * item to LastWatchedPrefs. When playback reaches the ended state, the listener calls
 * playNextEpisode. That fetches get_series_info, flattens and sorts the episodes through
 * parseEpisodes, finds the current episode from the number in streamUrl and calls play again with
 * the one after it. streamUrl and title are the shared state: play sets them before
 * saveLastWatched reads them. onDestroy detaches and releases the player.
 */
package com.melderix

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.melderix.base.BaseActivity
import com.melderix.utils.ApiClient
import org.json.JSONObject

/**
 * Plays a film or an episode from its stream_url and records it in "last watched". An episode
 * opened from the episode list goes on to the next episode of the series when it ends.
 */
class VodPlayerActivity : BaseActivity() {

    /**
     * One episode flattened out of the series response. season comes from the JSON key the episode
     * was listed under, not from the episode object itself.
     */
    data class SeriesEpisode(
        val season: Int,
        val episodeNumber: Int,
        val streamId: Int,
        val containerExtension: String,
        val title: String
    )

    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer

    private var streamUrl = ""
    private var title = ""
    private var isSeries = false
    /**
     * -1 when the extra is absent; playNextEpisode treats any value of 0 or less as no series.
     */
    private var seriesId = -1
    /**
     * These three are empty strings when their extras are missing, and an empty baseUrl turns off
     * the next-episode lookup.
     */
    private var baseUrl = ""
    private var username = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.exo_player_view)

        isSeries = intent.getBooleanExtra("is_series", false)
        seriesId = intent.getIntExtra("series_id", -1)
        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""

        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        // Registered once for the activity's lifetime. Every later play reuses this same player,
        // so the chain goes on from episode to episode.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the ended state advances; pausing or buffering changes do not.
                if (state == Player.STATE_ENDED) playNextEpisode()
            }
        })

        // Missing extras become empty strings, and an empty stream_url is still handed to play.
        play(intent.getStringExtra("stream_url") ?: "", intent.getStringExtra("title") ?: "")
    }

    private fun play(url: String, itemTitle: String) {
        streamUrl = url
        title = itemTitle
        // Written before prepare, so an entry is saved even if the stream then fails to load.
        saveLastWatched()
        // setMediaItem replaces whatever was loaded, so play serves both the first item and each
        // following episode on one player.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }

    /**
     * One LastWatchedPrefs entry per stream URL, in the shape VodSeriesListActivity reads back.
     */
    private fun saveLastWatched() {
        val categoryName = intent.getStringExtra("category_name") ?: ""
        // A case-insensitive substring match: a category named "Adult 18+" matches both "adult"
        // and "18+".
        val isAdult = listOf("adult", "18+", "xxx", "sex").any { categoryName.contains(it, true) }
        val entry = JSONObject().apply {
            put("title", title)
            // icon wins over movie_poster; with neither, the field is an empty string.
            put("icon", intent.getStringExtra("icon") ?: intent.getStringExtra("movie_poster") ?: "")
            put("stream_url", streamUrl)
            put("rating", intent.getStringExtra("rating") ?: "")
            put("year", intent.getStringExtra("year") ?: "")
            put("type", if (isSeries) "series" else "movie")
            put("is_adult", isAdult)
            put("series_id", seriesId)
        }
        // Keyed by stream URL, so replaying the same stream overwrites its entry instead of adding
        // a second one. apply writes to disk asynchronously.
        getSharedPreferences("LastWatchedPrefs", MODE_PRIVATE)
            .edit()
            .putString(streamUrl, entry.toString())
            .apply()
    }

    /**
     * Only an episode opened with the series credentials can look up what comes next. The current
     * episode is found by the stream id in its URL; after the last one nothing follows.
     */
    private fun playNextEpisode() {
        if (!isSeries || seriesId <= 0 || baseUrl.isEmpty()) return
        // Credentials are URI-encoded so that characters such as & or = in them cannot split the
        // query string.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series_info&series_id=$seriesId"
        // The error callback does nothing, so a failed request leaves the player ended on the
        // current episode.
        ApiClient.get(this, url, { json ->
            if (isFinishing || isDestroyed) return@get
            // A body that is not a JSON object, or an entry that fails to parse, ends the chain
            // silently.
            val episodes = try {
                parseEpisodes(JSONObject(json))
            } catch (e: Exception) {
                return@get
            }
            // Takes the last path segment up to its first dot: ".../4711.mkv" gives 4711. A
            // non-numeric segment gives null, which equals no episode's streamId.
            val currentId = streamUrl.substringAfterLast('/').substringBefore('.').toIntOrNull()
            val index = episodes.indexOfFirst { it.streamId == currentId }
            // An index of -1 (not found) gives null. For the last episode, index + 1 is out of
            // range and getOrNull also gives null.
            val next = if (index >= 0) episodes.getOrNull(index + 1) else null
            if (next != null) {
                // Builds the series path from the next episode's id and extension. For example, id
                // 4712 with mkv gives /series/<user>/<password>/4712.mkv.
                play("$baseUrl/series/${Uri.encode(username)}/${Uri.encode(password)}/${next.streamId}.${next.containerExtension}", next.title)
            }
        }, {})
    }

    private fun parseEpisodes(data: JSONObject): List<SeriesEpisode> {
        val result = mutableListOf<SeriesEpisode>()
        // A response without an episodes object yields an empty list, so there is nothing to play
        // next.
        val episodesObj = data.optJSONObject("episodes") ?: return result
        for (key in episodesObj.keys()) {
            // Keys are season numbers; a non-numeric key is skipped together with its episodes.
            val season = key.toIntOrNull() ?: continue
            val array = episodesObj.optJSONArray(key) ?: continue
            for (i in 0 until array.length()) {
                // getJSONObject throws for a non-object entry, and the exception reaches the catch
                // in playNextEpisode.
                val episode = array.getJSONObject(i)
                result.add(
                    SeriesEpisode(
                        season = season,
                        episodeNumber = episode.optInt("episode_num"),
                        streamId = episode.optInt("id"),
                        containerExtension = episode.optString("container_extension", "mp4"),
                        title = episode.optString("title")
                    )
                )
            }
        }
        // Sorted because JSONObject key order is not guaranteed. The successor in playNextEpisode
        // is whichever episode follows in this sorted order.
        return result.sortedWith(SeriesEpisodeThenByComparator(SeriesEpisodeSeasonComparator))
    }

    override fun onDestroy() {
        // The view is detached before release, so it never holds a released player.
        playerView.player = null
        player.release()
        super.onDestroy()
    }
}
