/*
 * Plays a bundled intro video while asking M3UParser, in parallel, for the playlist credentials
 * tied to this device's Android ID, then passes those credentials to the next screen. Four flags
 * (introFinished, inForeground, initialCheckCompleted and navigating) and the cached foundPlaylist
 * decide what happens, whichever of intro end, fetch result, watcher result or onStart comes last:
 * navigate, show the waiting view, or start a watcher. openContent is the only place that calls
 * finish(), and it sets navigating so later callbacks return early. onStop stops any watcher, and
 * onStart may start one again.
 */
package com.melderix

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.melderix.base.BaseActivity
import com.melderix.utils.M3UParser
import kotlin.Triple

class MainActivity : BaseActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer

    private lateinit var deviceIdText: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var deviceId: String

    private var introFinished = false
    private var inForeground = false
    private var initialCheckCompleted = false
    /**
     * Once true, it stays true, and every callback and lifecycle path below skips its work.
     */
    private var navigating = false
    /**
     * Holds server, username and password in that order, so a result that arrives during the intro
     * or while stopped can still be used by finishIntroAndDetect or onStart.
     */
    private var foundPlaylist: Triple<String, String, String>? = null
    /**
     * Non-null means a watcher is active; startPlaylistDetection checks this so it never starts a
     * second one.
     */
    private var playlistWatcher: M3UParser.PlaylistWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        // On non-TV devices the root view blocks focus to its children; on TV, focus works as
        // usual.
        if (!isTelevision()) {
            window.decorView.rootView.let {
                (it as? ViewGroup)?.descendantFocusability =
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        }

        playerView = findViewById(R.id.playerView)
        deviceIdText = findViewById(R.id.mac_address)
        progressBar = findViewById(R.id.progressBar)

        deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        deviceIdText.text = "Cihaz ID: $deviceId"
        // The ID text and spinner stay hidden while the intro plays, so nothing covers the video.
        deviceIdText.visibility = View.GONE
        progressBar.visibility = View.GONE

        // İlk kontrolü intro bitmeden başlat; sonucu ekranda göstermeden önbelleğe al
        checkPlaylistDuringIntro()
        playIntro()
    }

    private fun checkPlaylistDuringIntro() {

        M3UParser.fetchM3ULink(this, deviceId) { success, server, username, password ->

            runOnUiThread {

                // Results that arrive after closing or after navigation has started are dropped,
                // and initialCheckCompleted stays false.
                if (isFinishing || isDestroyed || navigating) return@runOnUiThread

                initialCheckCompleted = true

                if (success) {
                    foundPlaylist = Triple(server, username, password)

                    // While the intro is still playing, the cached result waits for
                    // finishIntroAndDetect.
                    if (introFinished && inForeground) {
                        openContent(server, username, password)
                    }
                } else {
                    // Intro bittiyse kullanıcıya bekleme göster, sonra watcher devam etsin
                    if (introFinished && inForeground) {
                        showWaitingForPlaylist()
                    }

                    // If stopped now, onStart starts the watcher later, because
                    // initialCheckCompleted is true and foundPlaylist is still null.
                    if (inForeground) {
                        startPlaylistDetection()
                    }
                }
            }
        }
    }

    private fun playIntro() {

        val videoUri =
            Uri.parse("android.resource://$packageName/${R.raw.melderix_intro}")

        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        player.volume = 0.5f

        val mediaItem = MediaItem.fromUri(videoUri)

        player.setMediaItem(mediaItem)

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) finishIntroAndDetect()
            }

            // A playback error ends the intro just like reaching the end, so a broken video does
            // not block startup.
            override fun onPlayerError(error: PlaybackException) {
                finishIntroAndDetect()
            }
        })

        player.prepare()
        player.play()
    }

    private fun finishIntroAndDetect() {

        // Both listener callbacks can reach this; the introFinished check lets the body run only
        // once.
        if (introFinished || navigating || isFinishing || isDestroyed) return

        introFinished = true

        playerView.visibility = View.GONE
        // The player is only paused here and is released in onDestroy.
        player.pause()

        val playlist = foundPlaylist

        if (playlist != null) {
            if (inForeground) {
                openContent(playlist.first, playlist.second, playlist.third)
            }
        } else if (initialCheckCompleted) {
            showWaitingForPlaylist()
            startPlaylistDetection()
        } else {
            // The first fetch is still pending, so only the spinner shows; the fetch callback
            // later shows the waiting view or navigates.
            deviceIdText.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun showWaitingForPlaylist() {

        // The waiting view appears only after the intro and only while no playlist is known.
        if (!introFinished || navigating || foundPlaylist != null || isFinishing || isDestroyed) return

        deviceIdText.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }

    private fun startPlaylistDetection() {

        // The watcher starts only after the first fetch has completed with no playlist, and only
        // when none is already running.
        if (!initialCheckCompleted || foundPlaylist != null || navigating || isFinishing || isDestroyed || playlistWatcher != null) return

        playlistWatcher = M3UParser.startWaitingForPlaylist(this, deviceId) { server, username, password ->

            if (navigating || isFinishing || isDestroyed) return@startWaitingForPlaylist

            foundPlaylist = Triple(server, username, password)

            if (introFinished && inForeground) {
                openContent(server, username, password)
            }
        }
    }

    private fun openContent(server: String, username: String, password: String) {

        // This is reached from four paths; the guard makes navigation happen only once, with the
        // intro done and the screen in the foreground.
        if (!introFinished || !inForeground || navigating || isFinishing || isDestroyed) return

        navigating = true
        playlistWatcher?.stop()
        playlistWatcher = null
        progressBar.visibility = View.GONE
        deviceIdText.visibility = View.GONE

        val prefs = getSharedPreferences("MeldeRixPrefs", MODE_PRIVATE)
        val autoPlay = prefs.getBoolean("auto_play_enabled", false)

        // With auto_play_enabled true, ChannelListActivity opens with category "all" and auto_play
        // set; otherwise, including when the preference is absent, DashboardActivity gets just the
        // three credentials.
        val intent = if (autoPlay) {
            Intent(this, ChannelListActivity::class.java).apply {
                putExtra("username", username)
                putExtra("password", password)
                putExtra("base_url", server)
                putExtra("category_id", "all")
                putExtra("auto_play", true)
            }
        } else {
            Intent(this, DashboardActivity::class.java).apply {
                putExtra("username", username)
                putExtra("password", password)
                putExtra("base_url", server)
            }
        }

        startActivity(intent)

        // Finishing removes this screen, so Back from the next screen does not return to the
        // intro.
        finish()
    }

    override fun onStart() {
        super.onStart()
        inForeground = true
        // After the intro, this repeats the three cases of finishIntroAndDetect for a return to
        // the foreground.
        if (!navigating && introFinished) {
            val playlist = foundPlaylist
            if (playlist != null) {
                openContent(playlist.first, playlist.second, playlist.third)
            } else if (initialCheckCompleted) {
                showWaitingForPlaylist()
                startPlaylistDetection()
            } else {
                deviceIdText.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }
        } else if (!navigating && initialCheckCompleted && foundPlaylist == null) {
            // The intro is still playing and the first fetch failed, so the watcher that onStop
            // stopped is restarted; its result is cached until the intro ends.
            startPlaylistDetection()
        }
    }

    override fun onStop() {
        inForeground = false
        playlistWatcher?.stop()
        // Clearing the reference lets startPlaylistDetection create a new watcher later.
        playlistWatcher = null
        super.onStop()
    }

    override fun onDestroy() {
        playlistWatcher?.stop()
        playlistWatcher = null
        // player is lateinit, so it is released only if playIntro got as far as creating it.
        if (::player.isInitialized) {
            playerView.player = null
            player.release()
        }
        super.onDestroy()
    }

    private fun isTelevision(): Boolean {

        val uiModeManager =
            getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        return uiModeManager.currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION
    }
}
