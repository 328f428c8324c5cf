/*
 * Shows one VOD title's details and starts its playback. onCreate binds the views and reads server
 * credentials, stream id, container extension and category from the launching Intent, then
 * getMovieInfo requests get_vod_info from the player API through ApiClient. The success callback
 * fills the text views, loads backdrop and poster with Glide, builds streamUrl and wires the play
 * button to start VodPlayerActivity with the stream and display metadata. dispatchKeyEvent sends
 * Enter and D-pad center releases to that button, so a remote can start playback wherever focus
 * is.
 */
package com.melderix

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melderix.base.BaseActivity
import com.melderix.utils.ApiClient
import org.json.JSONObject

class MovieDetailActivity : BaseActivity() {

    /**
     * Views are bound in onCreate; backgroundLayout takes the backdrop as its background drawable
     * rather than through an ImageView.
     */
    private lateinit var backgroundLayout: RelativeLayout
    private lateinit var posterImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var infoText: TextView
    private lateinit var castText: TextView
    private lateinit var plotText: TextView
    private lateinit var playButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Each comes from an Intent extra, and a missing extra becomes an empty string, so these
     * lateinit fields are always set once onCreate has run.
     */
    private lateinit var baseUrl: String
    private lateinit var username: String
    private lateinit var password: String
    /**
     * Stays empty until the info response is parsed; the play button listener reads it at click
     * time.
     */
    private var streamUrl: String = ""
    private var streamId: Int = 0
    /**
     * The "mp4" default is overwritten first from the Intent in onCreate and then from movie_data
     * in the response, and the response value is the one used in streamUrl.
     */
    private var containerExtension: String = "mp4"
    private var categoryName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_movie_detail)

        backgroundLayout = findViewById(R.id.backgroundLayout)
        posterImage = findViewById(R.id.posterImage)
        titleText = findViewById(R.id.movieTitle)
        infoText = findViewById(R.id.movieInfo)
        castText = findViewById(R.id.movieCast)
        plotText = findViewById(R.id.moviePlot)
        playButton = findViewById(R.id.playButton)
        progressBar = findViewById(R.id.movie_progress)

        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        streamId = intent.getIntExtra("stream_id", 0)
        containerExtension = intent.getStringExtra("container_extension") ?: "mp4"
        categoryName = intent.getStringExtra("category_name") ?: ""

        // TV ise butonu focus'lanabilir yap
        if (isTelevision()) {
            // On TV the button must accept focus so D-pad navigation can land on it, including
            // when the device reports touch mode.
            playButton.isFocusable = true
            playButton.isFocusableInTouchMode = true
        }

        // Called last so every view and extra is in place before the request URL is built.
        getMovieInfo()
    }

    /**
     * Username and password go through Uri.encode so characters such as & or = cannot break the
     * query; the id is an Int and needs no encoding.
     */
    private fun getMovieInfo() {
        val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_info&vod_id=$streamId"
        progressBar.visibility = View.VISIBLE

        ApiClient.get(this, url, { json ->
            try {
                val jsonObj = JSONObject(json)
                // optJSONObject gives null for a missing or non-object key, so the reads below
                // fall back to defaults instead of throwing.
                val info = jsonObj.optJSONObject("info")
                val movieData = jsonObj.optJSONObject("movie_data")

                // If info exists but has no name, optString yields an empty string, so the
                // placeholder title appears only when info itself is absent.
                val title = info?.optString("name") ?: "Başlık Yok"
                // Only the first backdrop is used; a missing array or element gives an empty
                // string.
                val backdrop = info?.optJSONArray("backdrop_path")?.optString(0) ?: ""
                val releaseDate = info?.optString("releasedate") ?: ""
                val genre = info?.optString("genre") ?: ""
                val actors = info?.optString("actors") ?: ""
                val plot = info?.optString("plot") ?: ""
                val cover = info?.optString("cover_big") ?: ""

                containerExtension = movieData?.optString("container_extension", "mp4") ?: "mp4"
                // With streamId 42 and extension mkv this becomes $baseUrl/movie/<encoded
                // user>/<encoded pass>/42.mkv, the credentials being encoded as path segments.
                streamUrl = "$baseUrl/movie/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.$containerExtension"

                titleText.text = title
                // For example 2014 and Drama give "2014 | Drama"; when both are empty only " | "
                // is shown.
                infoText.text = "$releaseDate | $genre"
                castText.text = "Oyuncular: $actors"
                plotText.text = plot

                // Arka plan görseli
                Glide.with(this).load(backdrop).into(object : CustomTarget<Drawable>() {
                    // A custom target is needed because the image becomes the RelativeLayout
                    // background, which Glide cannot fill as it does an ImageView.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        backgroundLayout.background = resource
                    }

                    // Nothing is held here to release, so the last background stays in place.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })

                Glide.with(this).load(cover).into(posterImage)

                // OYNAT BUTONU
                playButton.visibility = View.VISIBLE
                // Click handling is attached by this method only after the response is parsed, so
                // the button has no handler from this code before that.
                playButton.setOnClickListener {
                    // Rating is read at click time from the captured info object and is empty when
                    // info is null.
                    val rating = info?.optString("rating") ?: ""
                    val intent = Intent(this, VodPlayerActivity::class.java).apply {
                        putExtra("stream_url", streamUrl)
                        putExtra("title", title)
                        putExtra("category_name", categoryName)
                        putExtra("backdrop_url", backdrop)
                        putExtra("icon", cover)
                        putExtra("rating", rating)
                        putExtra("year", releaseDate)
                    }
                    startActivity(intent)
                }

            } catch (e: Exception) {
                // Any exception while parsing or filling the views ends here, and the steps after
                // the failing one are skipped.
                Toast.makeText(this, "Film bilgisi alınamadı", Toast.LENGTH_SHORT).show()
            }

            // Runs after both the try and catch paths, so the spinner is hidden whatever the parse
            // outcome.
            progressBar.visibility = View.GONE
        }, {
            // Error callback: the request failed, so no view is filled and the button keeps
            // whatever state the layout gives it.
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Sunucuya bağlanılamadı", Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Enter and D-pad center are consumed only on key release, giving one click per press; the
     * matching ACTION_DOWN and every other key fall through to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.action == KeyEvent.ACTION_UP) {
                playButton.performClick()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isTelevision(): Boolean {
        // Only the television mode type returns true; phones, tablets and every other mode return
        // false.
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
