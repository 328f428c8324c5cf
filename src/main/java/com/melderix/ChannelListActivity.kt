/*
 * Shows a live-TV channel list next to a rounded preview player, and moves one ExoPlayer between
 * that preview and a fullscreen layout. Channels come either from the cached favorites or from two
 * chained player_api requests (categories, then streams). Remote keys, touch gestures, list clicks
 * and number entry all end in checkAndPlayChannel or focusListPosition. checkAndPlayChannel
 * applies the PIN gate, updates the playing, previous and list indexes, starts the .ts stream
 * through hardSwitchTo and requests EPG. A one-second watchdog and the player callbacks reconnect
 * the live stream after long buffering or errors, and switchToken makes pending retries from an
 * earlier switch give up. Lifecycle callbacks stop the stream on pause, restart the current
 * channel on resume and cancel the handlers on destroy.
 */
package com.melderix

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melderix.adapters.ChannelAdapter
import com.melderix.base.BaseActivity
import com.melderix.dialogs.PinLockDialog
import com.melderix.models.Channel
import com.melderix.utils.ApiClient
import com.melderix.views.RoundedClipFrameLayout
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all state for a single screen. Nearly every view and the player are lateinit and assigned
 * in onCreate, so no other method may run before onCreate has reached the matching step.
 */
@OptIn(UnstableApi::class)
class ChannelListActivity : BaseActivity() {

    /**
     * One player serves every channel. hardSwitchTo swaps its media item, and onDestroy releases
     * it. playerView is moved between containers but stays bound to this instance.
     */
    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    /**
     * Card that frames the preview. It is visible in list mode and hidden while fullscreen.
     */
    private lateinit var playerPreviewContainer: MaterialCardView
    /**
     * Parent that holds playerView in preview mode. enablePreviewClip and
     * disableAllClipForFullscreen turn its outline clipping on and off.
     */
    private lateinit var previewClipContainer: RoundedClipFrameLayout

    /**
     * Bar shown over fullscreen video for four seconds by showInfoBarTemporarily.
     * exitFullscreenMode hides it.
     */
    private lateinit var infoBarLayout: LinearLayout
    private lateinit var logoView: ImageView
    private lateinit var channelNameText: TextView
    private lateinit var epgTitleText: TextView
    private lateinit var epgNextText: TextView
    private lateinit var epgProgressBar: ProgressBar
    /**
     * Reset to "--%" on every channel switch, and filled in once an EPG reply for the playing
     * channel arrives.
     */
    private lateinit var epgPercentText: TextView

    private lateinit var timeText: TextView
    /**
     * Cleared on every switch and filled by onVideoSizeChanged when the new stream reports its
     * size.
     */
    private lateinit var resolutionLabel: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Index of the channel played before the current one, or -1 for none. The "0" key uses it to
     * go back. followRemovedRow keeps it aligned when favorite rows are removed.
     */
    private var previousPlayingIndex: Int = -1
    private lateinit var numberInputOverlay: LinearLayout
    private lateinit var overlayNumber: TextView
    private lateinit var overlayChannelName: TextView

    private lateinit var previewEpgLayout: LinearLayout
    private lateinit var previewEpgTitle: TextView
    private lateinit var previewEpgNext: TextView
    private lateinit var previewEpgProgress: ProgressBar

    /**
     * Decides how keys and touches are read, and whether EPG results also update the preview
     * panel.
     */
    private var isFullscreen = false
  /**
   * Taken from the "auto_play" extra. When set, the first channel played goes straight to
   * fullscreen, and Back returns to the dashboard instead of the previous screen.
   */
  private var autoPlay: Boolean = false
    /**
     * Digits typed so far. changeChannelByNumber empties it after 1.5 s with no new digit; for
     * example "1" then "2" within that time selects channel 12, which is index 11.
     */
    private var numberBuffer = ""
    private val numberHandler = Handler(Looper.getMainLooper())
    private val numberRunnable = Runnable { changeChannelByNumber() }

    /**
     * Each kind of delayed UI task gets its own handler, so removeCallbacksAndMessages(null) on
     * one handler leaves the others' tasks alone.
     */
    private val infoBarHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val overlayHandler = Handler(Looper.getMainLooper())

    // İlk preview'ı tek sefer başlatmak için
    private val initialPlayHandler = Handler(Looper.getMainLooper())
    /**
     * True while a first preview start is queued, so a second call to scheduleInitialPreview does
     * not queue another.
     */
    private var initialPlayScheduled = false
  /**
   * Limits the auto_play fullscreen jump to the first channel played.
   */
  private var didAutoPlayOnce = false

    /**
     * The same list object is handed to ChannelAdapter, so any change here must be followed by the
     * matching notify call, or the list view drifts out of step.
     */
    private val channelList = mutableListOf<Channel>()
    /**
     * Created in onCreate with channelList and two callbacks, one for row clicks and one for
     * favorite toggles.
     */
    private lateinit var adapter: ChannelAdapter
    /**
     * Filled only during an "all" fetch, with stream ids whose category name matches an adult
     * keyword. Those streams are skipped when the list is built, and checkAndPlayChannel checks
     * this set before playing.
     */
    private val adultStreamIds = mutableSetOf<Int>()

    // Liste hızlı atlama için sürekli scroll queue
    private val listSkipHandler = Handler(Looper.getMainLooper())
    /**
     * Target row of a queued list jump. A value outside the list means the next jump starts from
     * listIndex.
     */
    private var pendingListIndex: Int = -1

    /**
     * Applies pendingListIndex in one step. It pauses Glide, records listIndex, pins the target
     * row to the top, then focuses that row after layout and resumes Glide 220 ms later.
     */
    private val applyListSkipRunnable = Runnable {
        val target = pendingListIndex
        // The list may have shrunk or emptied between queueing and running, so a stale target is
        // dropped.
        if (target !in channelList.indices) return@Runnable

        // Kaydırma sırasında Glide yükleme işlerini geçici durdur (scroll bitince devam)
        try { Glide.with(this).pauseRequests() } catch (_: Exception) {}

        // Set before scrolling, so the next channel key or queued jump in list mode counts from
        // this row.
        listIndex = target

        val lm = recyclerView.layoutManager as? LinearLayoutManager
        // Stops any fling still running, which would otherwise carry the list past the position
        // set next.
        recyclerView.stopScroll()
        if (lm != null) {
            // Seçili öğeyi üstte tut
            lm.scrollToPositionWithOffset(target, 0)
        } else {
            recyclerView.scrollToPosition(target)
        }

        // Focus sadece ViewHolder bağlıysa istenir
        recyclerView.post {
            // Runs in a post so the scroll has been laid out. If the row is still not bound, the
            // holder is null and focus stays where it was.
            val holder = recyclerView.findViewHolderForAdapterPosition(target)
            holder?.itemView?.requestFocus()

            // Scroll oturunca Glide'ı devreye al
            recyclerView.postDelayed({
                // Resumes the image loads paused above, once the scroll has had time to settle.
                try { Glide.with(this).resumeRequests() } catch (_: Exception) {}
            }, 220)
        }
    }

    /**
     * Focused or targeted row in list mode. It is kept apart from playingIndex, so browsing does
     * not change what plays.
     */
    private var listIndex: Int = 0
    /**
     * Row of the channel the player is on. The watchdog, retries, the stale-EPG check, swipes and
     * fullscreen channel keys all read it.
     */
    private var playingIndex: Int = 0

    // MAIN state (Fragment yok)
    private lateinit var loadingOverlay: FrameLayout
    /**
     * Looked up but not otherwise touched here; the overlay's visibility is what shows or hides
     * loading.
     */
    private lateinit var loadingCircle: ProgressBar

    // API/credential
    private var baseUrl: String = ""
    /**
     * The credentials go into every request and stream URL, each passed through Uri.encode.
     */
    private var username: String = ""
    private var password: String = ""
    /**
     * "favorites" builds the list from the local cache with no request. "all" fetches every stream
     * and filters adult categories. Any other value is sent as category_id.
     */
    private var categoryId: String = ""

    // --- Ses: tuş basılı tutulunca tekrarlı seviye değişimi ---
    private var volumeRepeatDir: Int = 0 // +1 up, -1 down
    /**
     * Handler that drives the repeating volume change while a key is held.
     */
    private val volumeRepeatHandler = Handler(Looper.getMainLooper())
    /**
     * Runs at once, then every 120 ms while volumeRepeatDir is not zero. Holding a key for one
     * second therefore gives runs at 0, 120, …, 960 ms, which is nine steps.
     */
    private val volumeRepeatRunnable = object : Runnable {
        override fun run() {
            if (volumeRepeatDir == 0) return
            if (volumeRepeatDir > 0) adjustVolumeUp() else adjustVolumeDown()
            volumeRepeatHandler.postDelayed(this, 120) // tuş basılı kalırken
        }
    }

    // --- TS Reconnect helpers ---
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime at which the current buffering stretch began, as seen by the watchdog; 0
     * means not buffering. hardSwitchTo and onPause reset it.
     */
    private var bufferingSinceMs: Long = 0L
    /**
     * Start of the current run of uninterrupted playback. After 30 s of it, the retry backoff goes
     * back to its first step.
     */
    private var stablePlaybackSinceMs: Long = 0L
    /**
     * Becomes true once playback starts after a switch. Only then does a long buffering stretch
     * trigger a jump back to the live point.
     */
    private var hasPlayedSinceSwitch: Boolean = false
    /**
     * Time of the last reconnect. reconnectToCurrentLive refuses to run again within 20 s of it.
     */
    private var lastReconnectAtMs: Long = 0L
    /**
     * The single retry currently queued on reconnectHandler, kept so it can be cancelled.
     */
    private var pendingErrorRetry: Runnable? = null
    /**
     * Number of errors in a row, capped at 5, which picks the retry delay. It is reset by a manual
     * channel change or by 30 s of stable playback.
     */
    private var playerErrorRetryCount: Int = 0
    /**
     * Incremented by every hardSwitchTo. Delayed retries and posted reconnects capture it and do
     * nothing if it has changed since.
     */
    private var switchToken: Int = 0
    /**
     * True between onPause and onResume. It stops the watchdog, retries and reconnects.
     */
    private var activityPaused: Boolean = false
    /**
     * pausedByLifecycle and resumeAfterLifecyclePause are both set only when onPause actually
     * stops a playing stream, so onResume restarts playback only in that case.
     */
    private var pausedByLifecycle: Boolean = false
    private var resumeAfterLifecyclePause: Boolean = false

    /**
     * Checks player state once per second. The finally block re-posts it even after an exception,
     * so only onDestroy clearing reconnectHandler stops it. Example: buffering first seen at 100 s
     * leads to a reconnect at 125 s.
     */
    private val bufferingWatchdog = object : Runnable {
        override fun run() {
            try {
                // When the player is not meant to be playing, both timers are cleared, so a pause
                // or an empty list never counts as buffering time.
                if (!::player.isInitialized || activityPaused || !player.playWhenReady || channelList.isEmpty() || playingIndex !in channelList.indices) {
                    bufferingSinceMs = 0L
                    stablePlaybackSinceMs = 0L
                    return
                }
                val now = SystemClock.elapsedRealtime()
                when (player.playbackState) {
                    Player.STATE_BUFFERING -> {
                        stablePlaybackSinceMs = 0L
                        if (bufferingSinceMs == 0L) bufferingSinceMs = now
                        // After the reconnect, hardSwitchTo zeroes bufferingSinceMs, so a further
                        // 25 s of buffering is needed before the next attempt. The 20 s throttle
                        // in reconnectToCurrentLive also applies.
                        if (now - bufferingSinceMs >= 25_000L) {
                            reconnectToCurrentLive("25 saniye kesintisiz buffering")
                        }
                    }
                    Player.STATE_READY -> {
                        if (player.isPlaying) {
                            if (stablePlaybackSinceMs == 0L) stablePlaybackSinceMs = now
                            // 30 s of continuous playback counts as recovered, so the next error
                            // starts again at the 3 s delay.
                            if (now - stablePlaybackSinceMs >= 30_000L) {
                                playerErrorRetryCount = 0
                            }
                        } else {
                            stablePlaybackSinceMs = 0L
                        }
                        // Reaching READY ends any buffering stretch, paused or not.
                        bufferingSinceMs = 0L
                    }
                    else -> {
                        bufferingSinceMs = 0L
                        stablePlaybackSinceMs = 0L
                    }
                }
            } catch (e: Exception) {
                Log.w("MeldeRixPlayer", "Canli yayin kontrol hatasi", e)
            } finally {
                // Removing before posting keeps a single copy queued, even if the watchdog was
                // posted twice.
                reconnectHandler.removeCallbacks(this)
                reconnectHandler.postDelayed(this, 1_000L)
            }
        }
    }

    // --- TV Kumanda: OK kısa/uzun (uzun basınca favori) ---
    private val tvOkHandler = Handler(Looper.getMainLooper())
    /**
     * tvOkDown is true from OK press to release. tvOkLongTriggered records that the long-press
     * action already ran, so the release skips the short-press action.
     */
    private var tvOkDown = false
    private var tvOkLongTriggered = false
    /**
     * Fires 450 ms after OK goes down in list mode, if OK is still held. It toggles the focused
     * row's favorite and marks the press as long.
     */
    private val tvOkLongRunnable = Runnable {
        if (!tvOkDown) return@Runnable
        tvOkLongTriggered = true

        // Yalnızca kanal listesinde iken favori toggle
        if (!isFullscreen) {
            // With no focused row, nothing is toggled, but tvOkLongTriggered stays set, so the
            // release still does nothing.
            val focusedPos = recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: return@Runnable
            if (focusedPos !in channelList.indices) return@Runnable
            val ch = channelList[focusedPos]
            val nowFav = toggleFavoriteCached(ch)
            Toast.makeText(this, if (nowFav) "Favoriye eklendi" else "Favoriden çıkarıldı", Toast.LENGTH_SHORT).show()

            // Favoriler kategorisinde aktifken uzun OK ile çıkarma = listeden anında kaldır
            if (categoryId == "favorites" && !nowFav) {
                // The notify call follows directly so the adapter never binds against a list it
                // has not been told about.
                channelList.removeAt(focusedPos)
                adapter.notifyItemRemoved(focusedPos)

                if (channelList.isEmpty()) {
                    Toast.makeText(this, "Favori kanal kalmadı", Toast.LENGTH_SHORT).show()
                } else {
                    // Focus stays on the same slot, or on the new last row. Example: with 5 rows,
                    // removing index 4 leaves 4 rows and focuses index 3.
                    val newPos = focusedPos.coerceAtMost(channelList.lastIndex)
                    followRemovedRow(focusedPos)
                    // Covers the case where the playing row was the last one and was removed,
                    // which would leave playingIndex one past the end.
                    if (playingIndex >= channelList.size) playingIndex = channelList.lastIndex
                    focusListPosition(newPos)
                }
            } else {
                // Outside the favorites category the row stays and only its favorite mark is
                // redrawn.
                adapter.notifyItemChanged(focusedPos)
            }
        }
    }

    /**
     * Rows below a removed one move up, so the playing and previous indexes follow them. A
     * previous channel whose own row went is forgotten.
     */
    private fun followRemovedRow(removed: Int) {
        // Example: removing row 2 while row 5 plays makes playingIndex 4. A playingIndex equal to
        // the removed row is left as is, so it then names the row that moved into that slot.
        if (playingIndex > removed) playingIndex--
        if (previousPlayingIndex == removed) previousPlayingIndex = -1
        else if (previousPlayingIndex > removed) previousPlayingIndex--
    }

    // --- Favoriler: bellekte cache, SharedPreferences/JSON kaydetme gecikmeli ---
    private val favPrefsName = "favorite_channels_live"
    private val favKey = "fav_list_json"
    /**
     * Ordered favorites as persisted. favoriteIds holds the same stream ids for quick lookup, and
     * toggleFavoriteCached keeps the two in step.
     */
    private val favoriteCache = mutableListOf<Channel>()
    private val favoriteIds = HashSet<Int>()
    private val favSaveHandler = Handler(Looper.getMainLooper())
    private var favSaveRunnable: Runnable? = null

    /**
     * Entries with no positive streamId are skipped, and missing fields fall back to defaults. If
     * the JSON is malformed, the entries read before the error are still returned.
     */
    private fun loadFavoriteChannels(): List<Channel> {
        val prefs = getSharedPreferences(favPrefsName, Context.MODE_PRIVATE)
        val raw = prefs.getString(favKey, "[]") ?: "[]"
        val result = mutableListOf<Channel>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val sid = obj.optInt("streamId", -1)
                if (sid <= 0) continue
                val name = obj.optString("name", "Channel")
                val icon = obj.optString("icon", "")
                val ext = obj.optString("containerExtension", "")
                result.add(
                        Channel(
                                name = name,
                                streamId = sid,
                                icon = icon,
                                containerExtension = ext,
                                tvgId = "",
                                score = 0
                        )
                )
            }
        } catch (_: Exception) {}
        // Always returns a list, which is empty when nothing is stored.
        return result
    }

    /**
     * Rewrites the whole array each time. SharedPreferences apply() commits in memory at once and
     * writes to disk in the background.
     */
    private fun saveFavoriteChannels(list: List<Channel>) {
        val arr = JSONArray()
        list.forEach {
            val obj = JSONObject().apply {
                put("streamId", it.streamId)
                put("name", it.name)
                put("icon", it.icon)
                put("containerExtension", it.containerExtension)
            }
            arr.put(obj)
        }
        getSharedPreferences(favPrefsName, Context.MODE_PRIVATE)
                .edit()
                .putString(favKey, arr.toString())
                .apply()
    }

    /**
     * Debounces saves. Each call cancels the queued write and queues a new one for 250 ms later,
     * so three toggles within 250 ms lead to one write of the final cache.
     */
    private fun scheduleSaveFavorites() {
        favSaveRunnable?.let { favSaveHandler.removeCallbacks(it) }
        val r = Runnable {
            try {
                saveFavoriteChannels(favoriteCache)
            } catch (_: Exception) {}
        }
        // Kept so onDestroy can run a save that is still waiting instead of losing it.
        favSaveRunnable = r
        // art arda değişikliklerde tek sefer yaz
        favSaveHandler.postDelayed(r, 250)
    }

    /**
     * Returns the new favorite state. A channel with a non-positive stream id is never stored and
     * always reports false.
     */
    private fun toggleFavoriteCached(channel: Channel): Boolean {
        val sid = channel.streamId
        if (sid <= 0) return false
        return if (favoriteIds.contains(sid)) {
            favoriteIds.remove(sid)
            val idx = favoriteCache.indexOfFirst { it.streamId == sid }
            if (idx >= 0) favoriteCache.removeAt(idx)
            scheduleSaveFavorites()
            false
        } else {
            favoriteIds.add(sid)
            // Stored with tvgId and score cleared, which matches what loadFavoriteChannels
            // rebuilds after a restart.
            favoriteCache.add(channel.copy(tvgId = "", score = 0))
            scheduleSaveFavorites()
            true
        }
    }


    /**
     * Liste odağını delta kadar kaydırır; hızlı basışlar kuyruğa alınıp tek seferde uygulanır.
     */
    private fun queueListJump(delta: Int) {
        if (channelList.isEmpty()) return
        // Counting from the still-pending target lets rapid presses add up, instead of each one
        // starting over from listIndex.
        val base = if (pendingListIndex in channelList.indices) pendingListIndex else listIndex
        pendingListIndex = (base + delta).coerceIn(0, channelList.lastIndex)

        // Each new press pushes the scroll back, so during a burst only the last target is
        // applied.
        listSkipHandler.removeCallbacks(applyListSkipRunnable)
        // küçük bir gecikme: çok hızlı basışlarda tek sefer uygula
        listSkipHandler.postDelayed(applyListSkipRunnable, 35)
    }

    /**
     * Uses the same runnable as a jump but posts it with no delay, so it runs after the current
     * event and any pending adapter notify.
     */
    private fun focusListPosition(pos: Int) {
        if (pos !in channelList.indices) return
        pendingListIndex = pos
        listSkipHandler.removeCallbacks(applyListSkipRunnable)
        listSkipHandler.post(applyListSkipRunnable)
    }

    // --- Ses kısayolları (fullscreen) ---
    private fun startVolumeRepeat(dir: Int) {
        volumeRepeatDir = dir
        volumeRepeatHandler.removeCallbacks(volumeRepeatRunnable)
        // basılır basılmaz bir kez arttır/azalt + sürekli tetikle
        volumeRepeatHandler.post(volumeRepeatRunnable)
    }

    /**
     * Setting the direction to 0 also makes a tick that was already dequeued return without
     * adjusting.
     */
    private fun stopVolumeRepeat() {
        volumeRepeatDir = 0
        volumeRepeatHandler.removeCallbacks(volumeRepeatRunnable)
    }

    /**
     * Clears the field as well, so a later check treats no retry as pending.
     */
    private fun cancelPendingErrorRetry() {
        pendingErrorRetry?.let { reconnectHandler.removeCallbacks(it) }
        pendingErrorRetry = null
    }

    /**
     * Rebuilds the .ts URL for the playing channel and hard-switches to it. It is skipped while
     * paused or finishing, when the player is not set to play, and within 20 s of the last
     * reconnect. Example: a reconnect at 100 s blocks calls at 115 s and allows one at 120 s.
     */
    private fun reconnectToCurrentLive(reason: String) {
        if (activityPaused || isFinishing || isDestroyed) return
        if (!::player.isInitialized || !player.playWhenReady) return
        val channel = channelList.getOrNull(playingIndex) ?: return
        val now = SystemClock.elapsedRealtime()
        if (lastReconnectAtMs != 0L && now - lastReconnectAtMs < 20_000L) return

        lastReconnectAtMs = now
        Log.w("MeldeRixPlayer", "Canli TS yeni baglanti: $reason (streamId=${channel.streamId})")
        // Live stream URL form used throughout: base/live/user/password/streamId.ts.
        val newUrl = "$baseUrl/live/${Uri.encode(username)}/${Uri.encode(password)}/${channel.streamId}.ts"
        hardSwitchTo(MediaItem.fromUri(Uri.parse(newUrl)))
    }

    /**
     * Backs off 3, 6, 12, 20, then 30 s, with the count capped at 5. The third error in a row
     * waits 12 s, and every error after the fifth waits 30 s.
     */
    private fun schedulePlayerRetry(reason: String, error: PlaybackException? = null) {
        if (error != null) Log.e("MeldeRixPlayer", "$reason: ${error.errorCodeName}", error)
        else Log.w("MeldeRixPlayer", reason)

        if (activityPaused || !::player.isInitialized) return
        val channel = channelList.getOrNull(playingIndex) ?: return
        // At most one retry is ever queued, and a newer error replaces the older one.
        cancelPendingErrorRetry()

        val targetStreamId = channel.streamId
        // The token and stream id are captured now. If the user switches channel before the delay
        // ends, the retry finds them changed and does nothing.
        val targetToken = switchToken
        playerErrorRetryCount = (playerErrorRetryCount + 1).coerceAtMost(5)
        val delayMs = when (playerErrorRetryCount) {
            1 -> 3_000L
            2 -> 6_000L
            3 -> 12_000L
            4 -> 20_000L
            else -> 30_000L
        }

        val retry = Runnable {
            pendingErrorRetry = null
            if (activityPaused || isFinishing || isDestroyed || targetToken != switchToken) return@Runnable
            val current = channelList.getOrNull(playingIndex)
            // mediaItemCount 0 means onPause cleared the player, so onResume, not this retry,
            // restarts playback.
            if (current?.streamId != targetStreamId || !::player.isInitialized || player.mediaItemCount == 0) return@Runnable
            val newUrl = "$baseUrl/live/${Uri.encode(username)}/${Uri.encode(password)}/$targetStreamId.ts"
            Log.w("MeldeRixPlayer", "Canli TS yeniden deneme #$playerErrorRetryCount")
            // hardSwitchTo leaves playerErrorRetryCount alone, so repeated failures keep growing
            // the delay.
            hardSwitchTo(MediaItem.fromUri(Uri.parse(newUrl)))
        }
        pendingErrorRetry = retry
        reconnectHandler.postDelayed(retry, delayMs)
    }


/**
 * bringToFront keeps the overlay above the preview and the list. Both helpers ignore failures,
 * such as the overlay not yet being bound.
 */
private fun showLoading() {
    try {
        loadingOverlay.visibility = View.VISIBLE
        loadingOverlay.bringToFront()
    } catch (_: Exception) {}
}

private fun hideLoading() {
    try {
        loadingOverlay.visibility = View.GONE
    } catch (_: Exception) {}
}

// --- Fetch: hata olursa artan gecikmeyle yeniden dene ---
private var fetchRetryCount: Int = 0
private val fetchMaxRetry: Int = 2
private val fetchHandler = Handler(Looper.getMainLooper())

/**
 * Allows up to fetchMaxRetry extra attempts, waiting 700 ms and then 1400 ms. Each retry restarts
 * from the categories request. After that, a toast is shown and the count resets.
 */
private fun handleFetchRetryOrFail(message: String) {
    if (fetchRetryCount < fetchMaxRetry) {
        fetchRetryCount++
        val delayMs = 700L * fetchRetryCount
        fetchHandler.postDelayed({ fetchChannels() }, delayMs)
    } else {
        fetchRetryCount = 0
        hideLoading()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}


    
    /**
     * Depth-first search for the first TextureView or SurfaceView inside v, which is where the
     * video is drawn.
     */
    private fun findVideoSurface(v: View): View? {
        if (v is TextureView) return v
        if (v is SurfaceView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findVideoSurface(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /**
     * Rounds the corners of the container, the PlayerView and the video surface inside it with an
     * 18 dp radius, which is 36 px at density 2.0. The outline is read from the view's current
     * size each time it is invalidated.
     */
    private fun enablePreviewClip() {
        // Köşe yuvarlatma: container + PlayerView + gerçek video surface (TextureView/SurfaceView)
        val radiusPx = 18f * resources.displayMetrics.density

        // Container clip (kendi outline'ını kullanır)
        try {
            previewClipContainer.clipToOutline = true
            previewClipContainer.invalidateOutline()
        } catch (_: Exception) {}

        playerView.clipToOutline = true
        playerView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        playerView.invalidateOutline()

        // Kırpma PlayerView'ın içindeki gerçek video Surface/TextureView üzerinde de uygulanır.
        findVideoSurface(playerView)?.let { v ->
            v.clipToOutline = true
            v.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                }
            }
            v.invalidateOutline()
        }
    }
    /**
     * Undoes all three clips so fullscreen video reaches the screen edges.
     */
    private fun disableAllClipForFullscreen() {
        try {
            previewClipContainer.clipToOutline = false
            previewClipContainer.invalidateOutline()
        } catch (_: Exception) {}

        playerView.clipToOutline = false
        playerView.outlineProvider = null

        findVideoSurface(playerView)?.let { v ->
            v.clipToOutline = false
            v.outlineProvider = null
        }
    }


    /**
     * The order of steps matters. The content view comes first, then the favorites cache (which
     * the favorites category renders from), then playerView is moved into its clip container
     * before the player is attached. The adapter is set before any loading, and the watchdog
     * starts two seconds after setup.
     */
    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All intent extras fall back to false or an empty string when missing.
        autoPlay = intent.getBooleanExtra("auto_play", false)
        // Action bar kapat
        supportActionBar?.hide()

        setContentView(R.layout.activity_channel_list)

        // Intent verileri
        baseUrl = intent.getStringExtra("base_url") ?: ""
        username = intent.getStringExtra("username") ?: ""
        password = intent.getStringExtra("password") ?: ""
        categoryId = intent.getStringExtra("category_id") ?: ""

        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingCircle = findViewById(R.id.loadingCircle)
        // Starts with the overlay hidden. The loading paths show it themselves.
        hideLoading()

        // 1) Favori cache
        favoriteCache.clear()
        favoriteCache.addAll(loadFavoriteChannels())
        favoriteIds.clear()
        favoriteCache.forEach { favoriteIds.add(it.streamId) }

        // 2) Player View
        playerView = findViewById(R.id.playerView)
        playerPreviewContainer = findViewById(R.id.playerPreviewContainer)
        previewClipContainer = findViewById(R.id.previewClipContainer)

        // Root'ta siyah görme ihtimaline karşı surface'ı şeffaf başlat
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.setBackgroundColor(Color.TRANSPARENT)

        // PlayerView'ı kırpma kabına taşı (layout değişmeden)
        (playerView.parent as? ViewGroup)?.removeView(playerView)
        previewClipContainer.addView(playerView)
        applyPreviewLayout()

        // Preview mode fills and crops the rounded frame. Fullscreen uses FIT on phones and FILL
        // on TV.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        // Exo gömülü kontrol kapalı
        playerView.setUseController(false)
        // Posted so the clip is applied after playerView has joined previewClipContainer.
        playerView.post { enablePreviewClip() }

        // 3) UI
        recyclerView = findViewById(R.id.recyclerView)
        infoBarLayout = findViewById(R.id.infoBar)
        logoView = findViewById(R.id.channelLogo)
        channelNameText = findViewById(R.id.channelName)
        epgTitleText = findViewById(R.id.epgTitle)
        epgNextText = findViewById(R.id.epgNext)
        epgProgressBar = findViewById(R.id.epgProgress)
        epgPercentText = findViewById(R.id.epgPercentText)

        timeText = findViewById(R.id.clockText)
        resolutionLabel = findViewById(R.id.resolutionText)
        numberInputOverlay = findViewById(R.id.numberInputOverlay)
        overlayNumber = findViewById(R.id.overlayNumber)
        overlayChannelName = findViewById(R.id.overlayChannelName)

        // Önizleme EPG paneli
        previewEpgLayout = findViewById(R.id.previewEpgLayout)
        previewEpgTitle = findViewById(R.id.previewEpgTitle)
        previewEpgNext = findViewById(R.id.previewEpgNext)
        previewEpgProgress = findViewById(R.id.previewEpgProgress)

        // 4) Player
        player = buildPlayer()
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val width = videoSize.width
                val height = videoSize.height
                // Only width picks the label. 1920x800 counts as FHD, 1280x720 as HD, and anything
                // under 1280 wide as SD.
                val qualityLabel = when {
                    width >= 3840 -> "4K"
                    width >= 1920 -> "FHD"
                    width >= 1280 -> "HD"
                    else -> "SD"
                }
                val qualityColor = when (qualityLabel) {
                    "4K" -> Color.GREEN
                    "HD" -> Color.CYAN
                    "FHD" -> Color.YELLOW
                    else -> Color.LTGRAY
                }
                val fullText = "${width}x$height | $qualityLabel"
                val spannable = SpannableStringBuilder(fullText)
                // The label always follows the "|" in the text, so indexOf finds it and only the
                // label gets colored.
                val qIndex = fullText.indexOf(qualityLabel)
                if (qIndex >= 0) {
                    spannable.setSpan(
                            ForegroundColorSpan(qualityColor),
                            qIndex,
                            qIndex + qualityLabel.length,
                            SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                runOnUiThread { resolutionLabel.text = spannable }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Marks the switch as having played, which allows the long-buffering reconnect
                // below.
                if (isPlaying) hasPlayedSinceSwitch = true
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Measures the buffering stretch that just ended, using the watchdog's
                        // timestamp, which has one-second steps. Example: buffering seen from 50
                        // s, ready at 62 s gives 12 s, which is at least 10 s and so asks for a
                        // reconnect.
                        val bufferedMs = if (bufferingSinceMs != 0L) {
                            SystemClock.elapsedRealtime() - bufferingSinceMs
                        } else {
                            0L
                        }
                        // Cleared here, so the watchdog does not count the stretch again.
                        bufferingSinceMs = 0L
                        if (hasPlayedSinceSwitch && bufferedMs >= 10_000L) {
                            val token = switchToken
                            // Posted with the current token. A channel switch or pause in between
                            // cancels the reconnect.
                            reconnectHandler.post {
                                if (token == switchToken && !activityPaused) {
                                    reconnectToCurrentLive("uzun buffering sonrasi canli noktaya gecis")
                                }
                            }
                        }
                    }
                    // A live stream that reports its end is treated like an error and retried.
                    Player.STATE_ENDED -> schedulePlayerRetry("Canli TS akisi sona erdi")
                    else -> Unit
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                schedulePlayerRetry("Canli TS oynatma hatasi", error)
            }
        })

        // 5) RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        // With no animator, removals and favorite redraws take effect at once, and focus moves
        // land on rows that are settled.
        recyclerView.itemAnimator = null
        recyclerView.isNestedScrollingEnabled = false

        // ViewHolder önbelleği (hızlı kaydırmada yeniden kullanım)
        recyclerView.setItemViewCacheSize(30)
        // Raises the pool for view type 0 to 60 holders, to cut inflation during fast scrolling.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 60)

        // Var olan tüm decoration'ları temizle
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        // A 1 dp gap under each row, never under 1 px.
        val spacePx = (1f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.bottom = spacePx
            }
        })

        adapter = ChannelAdapter(
            channelList,
            onChannelClick = { channel ->
                val idx = channelList.indexOf(channel)
                if (idx != -1) {
                    // Clicking the playing row opens fullscreen. Any other row starts that
                    // channel.
                    if (playingIndex == idx) enterFullscreenMode() else checkAndPlayChannel(idx)
                }
            },
            onFavoriteClick = { ch ->
                // TV'de uzun OK zaten toggle edebiliyor; dokunmatik için de destek
                val nowFav = toggleFavoriteCached(ch)
                Toast.makeText(
                    this,
                    if (nowFav) "Favoriye eklendi" else "Favoriden çıkarıldı",
                    Toast.LENGTH_SHORT
                ).show()

                if (categoryId == "favorites" && !nowFav) {
                    // Searched by stream id, since the clicked channel's row may not match a
                    // stored position.
                    val p = channelList.indexOfFirst { it.streamId == ch.streamId }
                    if (p >= 0) {
                        channelList.removeAt(p)
                        adapter.notifyItemRemoved(p)

                        // When the last favorite goes, no row is focused and the indexes are left
                        // as they are.
                        if (channelList.isNotEmpty()) {
                            val newPos = p.coerceAtMost(channelList.lastIndex)
                            followRemovedRow(p)
                            if (playingIndex >= channelList.size) playingIndex = channelList.lastIndex
                            focusListPosition(newPos)
                        }
                    }
                } else {
                    val p = channelList.indexOfFirst { it.streamId == ch.streamId }
                    if (p >= 0) adapter.notifyItemChanged(p)
                }
            }
        )
        recyclerView.adapter = adapter

// İlk odak kanal listesinde (TV'de focus görünsün)
        recyclerView.requestFocus()

        // Telefon/Tablet: dokununca tam ekran, yatay kaydırma kanal, dikey kaydırma ses (tam ekranda), çift dokunma çıkış
        if (!isTelevision()) {
            playerView.setOnTouchListener(object : View.OnTouchListener {
                private var startX = 0f
                private var startY = 0f
                private var lastStepY = 0f
                // A 70 px vertical drag is one volume step. Dragging up 150 px gives two raises
                // and moves lastStepY 140 px, carrying the remaining 10 px.
                private val stepPx = 70f
                // Once set, mode holds until the finger lifts, so a gesture cannot switch between
                // channel swipe and volume.
                private var mode = 0 // 0=unknown, 1=horizontal, 2=vertical
                private var lastTapTime = 0L
                private var lastTapX = 0f
                private var lastTapY = 0f
                private var doubleTapCandidate = false

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = event.x
                            startY = event.y
                            lastStepY = event.y
                            mode = 0
                            val now = System.currentTimeMillis()
                            // A second press counts toward a double tap only in fullscreen, within
                            // 1–300 ms of the last recorded tap, and within 80 px of it on both
                            // axes.
                            doubleTapCandidate = isFullscreen && lastTapTime > 0L && (now - lastTapTime) in 1..300 &&
                                abs(startX - lastTapX) < 80f && abs(startY - lastTapY) < 80f
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.x - startX
                            val dy = event.y - startY
                            if (mode == 0) {
                                // 35 px of movement fixes the axis, and the larger offset wins.
                                // Any drag also cancels a pending double tap.
                                if (abs(dx) > 35f || abs(dy) > 35f) {
                                    mode = if (abs(dx) > abs(dy)) 1 else 2
                                    doubleTapCandidate = false
                                    lastTapTime = 0L
                                }
                            }
                            if (mode == 2 && isFullscreen) {
                                // The while loops apply several steps when one move event covers
                                // more than 70 px.
                                while (event.y - lastStepY <= -stepPx) { adjustVolumeUp(); lastStepY -= stepPx }
                                while (event.y - lastStepY >= stepPx) { adjustVolumeDown(); lastStepY += stepPx }
                            }
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            val dx = event.x - startX
                            val dy = event.y - startY
                            // A tap is a touch that never picked an axis and ended within 35 px of
                            // where it started.
                            val isTap = mode == 0 && abs(dx) < 35f && abs(dy) < 35f

                            // A horizontal swipe of more than 100 px changes channel without
                            // wrapping: right goes to the previous row, left to the next.
                            if (mode == 1 && abs(dx) > abs(dy) && abs(dx) > 100f) {
                                if (dx > 0) {
                                    if (playingIndex > 0) checkAndPlayChannel(playingIndex - 1)
                                } else {
                                    if (playingIndex < channelList.lastIndex) checkAndPlayChannel(playingIndex + 1)
                                }
                                lastTapTime = 0L
                            } else if (isTap) {
                                // In fullscreen, a first tap is only recorded and a quick second
                                // tap leaves fullscreen. In preview mode one tap enters
                                // fullscreen.
                                if (isFullscreen) {
                                    if (doubleTapCandidate) {
                                        lastTapTime = 0L
                                        exitFullscreenMode()
                                    } else {
                                        lastTapTime = System.currentTimeMillis()
                                        lastTapX = event.x
                                        lastTapY = event.y
                                    }
                                } else {
                                    lastTapTime = 0L
                                    enterFullscreenMode()
                                }
                            } else {
                                lastTapTime = 0L
                            }
                            doubleTapCandidate = false
                            mode = 0
                            return true
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            // A cancelled gesture clears all tap state, so the next touch starts
                            // fresh.
                            mode = 0
                            doubleTapCandidate = false
                            lastTapTime = 0L
                            return true
                        }
                    }
                    return true
                }
            })
        }

        // 6) Yükleme
        if (categoryId == "favorites") {
            // Favoriler doğrudan cache'ten basılır (hiç istek yok)
            showLoading()
            channelList.clear()
            channelList.addAll(favoriteCache)
            adapter.notifyDataSetChanged()
            hideLoading()
            if (channelList.isEmpty()) {
                Toast.makeText(this, "Henüz favori kanal yok", Toast.LENGTH_SHORT).show()
            } else {
                // İlk preview
                playingIndex = 0
                previousPlayingIndex = -1
                listIndex = 0
                focusListPosition(0)
                scheduleInitialPreview()
            }
        } else {
            // Every other category loads from the server, and the list fills in asynchronously.
            fetchChannels()
        }

        // Clock & watchdog
        startClock()
        // The first watchdog check comes two seconds after setup, and then one runs every second.
        reconnectHandler.postDelayed(bufferingWatchdog, 2000L)
    }



/**
 * Prefers extension decoders, falling back to another decoder if one fails to start. Playback
 * starts once 1.5 s is buffered, or 2.5 s after a rebuffer, and the buffer is kept between 8 and
 * 16 s.
 */
private fun buildPlayer(): ExoPlayer {
    // Extension decoderlarını tercih et (PREFER)
    val renderersFactory = DefaultRenderersFactory(this)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        // Codec init başarısız olursa başka decoder'a geç
        .setEnableDecoderFallback(true)

    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            8000,                 // minBufferMs
            16000,                // maxBufferMs
            1500,                 // bufferForPlaybackMs
            2500                  // bufferForPlaybackAfterRebufferMs
        )
        .build()

    return ExoPlayer.Builder(this, renderersFactory)
        .setLoadControl(loadControl)
        .build()
}

/**
 * Called on each key event and each entry to fullscreen, instead of being stored once.
 */
private fun isTelevision(): Boolean {
    val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

    // Ekran yüksekliğine göre önizleme boşluğu (dp)
    private fun getPreviewInsetDp(): Float {
    // Up to 720 px tall gives 10 dp, up to 1080 gives 8, up to 1440 gives 9, and anything taller
    // 10. A 1200 px screen gets 9 dp.
    val h = resources.displayMetrics.heightPixels
    return when {
        h <= 720 -> 10f
        h <= 1080 -> 8f
        h <= 1440 -> 9f
        else -> 10f
    }
}

/**
 * Makes playerView fill previewClipContainer, centered, with no margins, and clears any vertical
 * offset.
 */
private fun applyPreviewLayout() {
    val lp = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    lp.gravity = Gravity.CENTER

    lp.setMargins(0, 0, 0, 0)

    playerView.layoutParams = lp

    playerView.translationY = 0f
}

/**
 * Starts channel 0 once the list has had a layout pass plus 300 ms. The flag is cleared when it
 * fires, so a later fetch can schedule again.
 */
private fun scheduleInitialPreview() {
    if (initialPlayScheduled) return
    initialPlayScheduled = true
    // Temizlik (önceki callback varsa)
    initialPlayHandler.removeCallbacksAndMessages(null)
    // UI hazır olduktan sonra 300ms bekleyip oynat
    recyclerView.post {
        initialPlayHandler.postDelayed({
            initialPlayScheduled = false
            if (channelList.isNotEmpty()) {
                checkAndPlayChannel(0)
            }
        }, 300)
    }
}

/**
 * Loads categories first, only to build an id-to-name map for adult filtering, then loads the
 * streams. A failed categories request goes to the retry path, while an unreadable categories body
 * just leaves the map empty.
 */
private fun fetchChannels() {
    showLoading()

    val categoryMap = mutableMapOf<String, String>()

    val catUrl = "${baseUrl}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_categories"
    ApiClient.get(
        this,
        catUrl,
        onSuccess = { catResponse ->
            try {
                val cleanCat = catResponse.trim()
                // Only an array-shaped body is parsed. Anything else leaves the map empty, and
                // then no adult category can match.
                if (cleanCat.startsWith("[") && cleanCat.endsWith("]")) {
                    val catArray = JSONArray(cleanCat)
                    for (i in 0 until catArray.length()) {
                        val catObj = catArray.getJSONObject(i)
                        categoryMap[catObj.optString("category_id", "")] = catObj.optString("category_name", "")
                    }
                }
            } catch (_: Exception) {
                // Kategori adları alınamazsa yetişkin tespiti yapılamaz
            }

            val streamUrl = if (categoryId == "all") {
                "${baseUrl}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams"
            } else {
                "${baseUrl}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams&category_id=$categoryId"
            }

            ApiClient.get(
                this,
                streamUrl,
                onSuccess = { response ->
                    try {
                        val cleanJson = response.trim()
                        // A body that is not a JSON array, such as an error object, counts as a
                        // failed fetch and is retried.
                        if (!(cleanJson.startsWith("[") && cleanJson.endsWith("]"))) {
                            handleFetchRetryOrFail("Kanal listesi alınamadı (geçersiz cevap)")
                            return@get
                        }

                        val array = JSONArray(cleanJson)
                        val channels = mutableListOf<Channel>()
                        // Rebuilt on every successful fetch, so the ids always match the current
                        // list.
                        adultStreamIds.clear()

                        // Matched case-insensitively as substrings of the category name, so "Adult
                        // Movies" matches and so does any name containing "18+".
                        val adultKeywords = listOf("adult", "18+", "xxx", "sex")

                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val sid = obj.optInt("stream_id", 0)
                            if (sid <= 0) continue

                            // Yetişkin kanal tespiti: category_id -> category_name eşleştir (eğer category_name varsa)
                            if (categoryId == "all") {
                                val catId = obj.optString("category_id", "")
                                val catName = categoryMap[catId] ?: ""
                                val isAdult = adultKeywords.any { kw -> catName.contains(kw, ignoreCase = true) }
                                if (isAdult) {
                                    adultStreamIds.add(sid)
                                    continue
                                }
                            }

                            val name = obj.optString("name", "Channel")
                            val icon = obj.optString("stream_icon", "")

                            channels.add(
                                Channel(
                                    name = name,
                                    streamId = sid,
                                    icon = icon
                                )
                            )
                        }

                        // The contents are replaced in place because the adapter holds this same
                        // list object.
                        channelList.clear()
                        channelList.addAll(channels)
                        adapter.notifyDataSetChanged()
                        hideLoading()
                        // A success resets the retry count, so a later fetch gets its full set of
                        // retries again.
                        fetchRetryCount = 0

                        if (channelList.isNotEmpty()) {
                            playingIndex = 0
                        previousPlayingIndex = -1
                            listIndex = 0
                            focusListPosition(0)
                            scheduleInitialPreview()
} else {
                            Toast.makeText(this, "Bu kategoride kanal yok", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        handleFetchRetryOrFail("Kanal listesi parse edilemedi")
                    }
                },
                onError = {
                    handleFetchRetryOrFail("Kanal listesi alınamadı")
                }
            )
        },
        onError = {
            handleFetchRetryOrFail("Kategori eşlemesi alınamadı")
        }
    )
}

/**
 * The one path for playing a listed channel, through list clicks, keys, swipes, numbers and
 * retries after the PIN. An index outside the list is ignored.
 */
private fun checkAndPlayChannel(index: Int) {
        if (index !in channelList.indices) return
        val prefs = getSharedPreferences("MeldeRixPrefs", Context.MODE_PRIVATE)
        // Once the PIN is accepted, the unlock is kept in preferences and is not asked for again
        // in this code.
        val isUnlocked = prefs.getBoolean("isAdultUnlocked", false)

val ch = channelList[index]
// Yetişkin kanal ise oynatmadan önce PIN doğrula
val isAdultChannel = adultStreamIds.contains(ch.streamId)

if (isAdultChannel && !isUnlocked) {
    // After a correct PIN, the callback calls this method again with the same index, and this time
    // the unlock flag lets it through.
    PinLockDialog(this, {
        prefs.edit().putBoolean("isAdultUnlocked", true).apply()
        checkAndPlayChannel(index)
    }).show()
    return
}

// PIN kontrolünden SONRA state güncelle (PIN iptalinde preview bozulmasın)
if (index != playingIndex && playingIndex in channelList.indices) {
    previousPlayingIndex = playingIndex
}
playingIndex = index

// Both list cursors follow the played row, so list-mode jumps and channel keys continue from it.
listIndex = index
pendingListIndex = index

        val finalUrl = "$baseUrl/live/${Uri.encode(username)}/${Uri.encode(password)}/${ch.streamId}.ts"
        // A user-chosen switch starts the error backoff again at 3 s.
        playerErrorRetryCount = 0
        hardSwitchTo(MediaItem.fromUri(Uri.parse(finalUrl)))

        if (!isFullscreen) playerPreviewContainer.visibility = View.VISIBLE
    else playerPreviewContainer.visibility = View.GONE

    // auto_play ile açıldıysa ilk kanalda bir kez tam ekrana geç
   if (autoPlay && !didAutoPlayOnce) {
         didAutoPlayOnce = true
         enterFullscreenMode()
     }
     // In list mode the played row is pinned to the top and focused after layout.
     if (!isFullscreen) {
        val lm = recyclerView.layoutManager as? LinearLayoutManager
        if (lm != null) lm.scrollToPositionWithOffset(index, 0) else recyclerView.scrollToPosition(index)
        recyclerView.post { recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
    }

        // The bar shows the 1-based position in the current list, which matches the number typed
        // to reach it.
        channelNameText.text = "${index + 1}. ${ch.name}"
        Glide.with(this).load(ch.icon).dontAnimate().into(logoView)
        // Cleared until the new stream reports its video size.
        resolutionLabel.text = ""

        epgPercentText.text = "--%"
        // EPG replies that arrive after another switch are dropped inside fetchEpgForChannel.
        fetchEpgForChannel(ch.streamId)

    // In fullscreen the info bar shows each switch for four seconds.
    if (isFullscreen) showInfoBarTemporarily()
}


/**
 * Returns false when there is no valid previous channel, or when it equals the current one. The
 * caller then shows a toast.
 */
private fun goToPreviousWatchedChannel(): Boolean {
    // Adapter verisine dokunmadan önceki indexe dönüp normal kanal oynatma akışını çağırır.
    if (channelList.isEmpty()) return false
    if (previousPlayingIndex !in channelList.indices) return false
    if (previousPlayingIndex == playingIndex) return false

    val target = previousPlayingIndex
    checkAndPlayChannel(target)

    // Checked again after the call, because the PIN path may return before playing.
    if (target in channelList.indices) {
        val ch = channelList[target]
        showNumberOverlay(target, ch.name)
    }
    return true
}

private fun handleNumberKey(keyCode: Int): Boolean {
    // KEYCODE_0 to KEYCODE_9 are consecutive, so the subtraction gives the digit 0–9.
    val digit = keyCode - KeyEvent.KEYCODE_0

    // Kullanıcı "0" tuşuna bastı ve numara girişi başlamamışsa -> bir önceki kanala dön
    if (digit == 0 && numberBuffer.isEmpty()) {
        if (goToPreviousWatchedChannel()) return true
        Toast.makeText(this, "Önceki kanal yok", Toast.LENGTH_SHORT).show()
        return true
    }

    numberBuffer += digit
    numberHandler.removeCallbacks(numberRunnable)
    // Every digit restarts the 1.5 s wait before the number is applied.
    numberHandler.postDelayed(numberRunnable, 1500)

    val typedNumber = numberBuffer.toIntOrNull()
    // The overlay previews a number only while it is in range. 250 on a 120-channel list shows
    // nothing, and changeChannelByNumber ignores it too.
    if (typedNumber != null && typedNumber in 1..channelList.size) {
        showNumberOverlay(typedNumber - 1, channelList[typedNumber - 1].name)
    }
    return true
}
/**
 * The only place media is loaded. Bumping switchToken makes any queued retry or posted reconnect
 * give up. The watchdog timers are zeroed so the new stream starts unmeasured. A failure here is
 * logged and not raised.
 */
private fun hardSwitchTo(mediaItem: MediaItem) {
    switchToken++
    cancelPendingErrorRetry()
    bufferingSinceMs = 0L
    stablePlaybackSinceMs = 0L
    hasPlayedSinceSwitch = false
    try {
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    } catch (e: Exception) {
        Log.e("MeldeRixPlayer", "Yayin acilamadi", e)
    }
}

/**
 * Each call restarts the four-second hide timer, so quick switches keep the bar visible.
 */
private fun showInfoBarTemporarily() {
        // Dinamik preview'in üstünde kalsın
        infoBarLayout.bringToFront()
        infoBarLayout.visibility = View.VISIBLE
        infoBarHandler.removeCallbacksAndMessages(null)
        infoBarHandler.postDelayed({ infoBarLayout.visibility = View.GONE }, 4000)
    }

    /**
     * Finds the listing whose start–end range contains now, decodes its Base64 title and the next
     * entry's title, and reports progress in thousandths. Example: 20:00–21:00 at 20:15 gives
     * 900000/3600000 = 0.25, so 250, shown as 25%.
     */
    private fun fetchEpgForChannel(streamId: Int) {
        val epgUrl = "${baseUrl}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_simple_data_table&stream_id=$streamId"
        ApiClient.get(this, epgUrl, { response ->
            // A reply for a channel that is no longer playing is dropped.
            if (channelList.getOrNull(playingIndex)?.streamId != streamId) return@get
            try {
                val root = JSONObject(response)
                val listings = root.optJSONArray("epg_listings")
                if (listings != null && listings.length() > 0) {
                    val now = System.currentTimeMillis()
                    // Times are parsed in the device's default time zone.
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

                    for (i in 0 until listings.length()) {
                        val item = listings.getJSONObject(i)
                        val s = df.parse(item.getString("start"))?.time ?: continue
                        val e = df.parse(item.getString("end"))?.time ?: continue
                        if (s <= now && now <= e) {
                            val curTitleRaw = item.getString("title")
                            val curTitle = String(
                                Base64.getDecoder().decode(curTitleRaw),
                                Charsets.UTF_8
                            )
                            // "Next" is taken from the entry that follows in the array.
                            val nextTitle = if (i + 1 < listings.length()) {
                                val nextTitleRaw = listings.getJSONObject(i + 1).getString("title")
                                String(Base64.getDecoder().decode(nextTitleRaw), Charsets.UTF_8)
                            } else null

                            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                            val curStart = fmt.format(Date(s))
                            val nextStart = if (i + 1 < listings.length()) {
                                try {
                                    val nextStartRaw = listings.getJSONObject(i + 1).optString("start")
                                    val nextStartDate = df.parse(nextStartRaw)
                                    if (nextStartDate != null) fmt.format(nextStartDate) else null
                                } catch (_: Exception) { null }
                            } else null

                            // A total of at least 1 ms avoids dividing by zero for zero-length or
                            // reversed entries.
                            val total = (e - s).coerceAtLeast(1)
                            val elapsed = (now - s).coerceAtLeast(0)
                            var progress = ((elapsed.toDouble() / total) * 1000).toInt()
                            if (progress < 0) progress = 0
                            if (progress > 1000) progress = 1000

                            runOnUiThread {
                                // Rounds to the nearest percent: 994 shows 99% and 996 shows 100%.
                                val percent = ((progress + 5) / 10) // 0..1000 -> %0..%100
                                val nextLine = nextTitle ?: "Bilgi yok"
                                epgTitleText.text = "$curStart  $curTitle"
                                epgNextText.text = if (nextStart != null) "$nextStart  $nextLine" else nextLine
                                epgProgressBar.progress = progress
                                epgPercentText.text = "$percent%"

                                // Önizleme (non-fullscreen) dinamik EPG alanı
                                if (!isFullscreen) {
                                    previewEpgLayout.visibility = View.VISIBLE
                                    previewEpgTitle.text = "$curStart  $curTitle"
                                    previewEpgNext.text = if (nextStart != null) "$nextStart  $nextLine" else nextLine
                                    previewEpgProgress.progress = progress
                                }
                            }
                            // Stops at the first listing that covers now.
                            return@get
                        }
                    }

                    // No listing covers the current time, so the fields are reset.
                    runOnUiThread {
                        setEpgEmpty()
                    }
                } else {
                    runOnUiThread {
                        setEpgEmpty()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    setEpgEmpty()
                }
            }
        }, {
            // A failed request changes the display only if this channel is still playing.
            if (channelList.getOrNull(playingIndex)?.streamId == streamId) runOnUiThread {
                setEpgError()
            }
        })
    }

    /**
     * Resets the fullscreen fields, and the preview panel too when not fullscreen.
     */
    private fun setEpgEmpty() {
        epgTitleText.text = "EPG bilgisi yok"
        epgNextText.text = ""
        epgProgressBar.progress = 0
        epgPercentText.text = "--%"

        // Önizleme EPG (dinamik alan)
        if (!isFullscreen) {
            previewEpgLayout.visibility = View.VISIBLE
            previewEpgTitle.text = "EPG bilgisi yok"
            previewEpgNext.text = ""
            previewEpgProgress.progress = 0
        }
    }

    /**
     * Same as setEpgEmpty except for the main title text. The preview panel shows the same text in
     * both cases.
     */
    private fun setEpgError() {
        epgTitleText.text = "EPG alınamadı"
        epgNextText.text = ""
        epgProgressBar.progress = 0
        epgPercentText.text = "--%"

        // Önizleme EPG (dinamik alan)
        if (!isFullscreen) {
            previewEpgLayout.visibility = View.VISIBLE
            previewEpgTitle.text = "EPG bilgisi yok"
            previewEpgNext.text = ""
            previewEpgProgress.progress = 0
        }
    }

    /**
     * Applies the typed number, 1-based, and always empties the buffer, even when the number is
     * out of range.
     */
    private fun changeChannelByNumber() {
        val n = numberBuffer.toIntOrNull()
        numberBuffer = ""
        if (n != null && n in 1..channelList.size) {
            val idx = n - 1
            checkAndPlayChannel(idx)
            showNumberOverlay(idx, channelList[idx].name)
        }
    }

    /**
     * Shows the time at once, then refreshes every 60 s counted from start, not on minute
     * boundaries.
     */
    private fun startClock() {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        clockHandler.postDelayed(object : Runnable {
            override fun run() {
                timeText.text = sdf.format(Date())
                clockHandler.postDelayed(this, 60000)
            }
        }, 0)
    }

    /**
     * Moves playerView out of the preview card into the root layout, full size. It hides the list
     * and preview parts, shows the info bar, and rebinds the player after layout.
     */
    private fun enterFullscreenMode() {
    disableAllClipForFullscreen()
        // TV: fill, mobil: fit
        playerView.resizeMode = if (isTelevision())
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        else
            AspectRatioFrameLayout.RESIZE_MODE_FIT

        previewEpgLayout.visibility = View.GONE
        recyclerView.visibility = View.GONE
        playerPreviewContainer.visibility = View.GONE

        // PlayerView'ı önizleme container'ından tam-ekran root'a taşı
        val root = findViewById<RelativeLayout>(R.id.rootLayout)
        (playerView.parent as? ViewGroup)?.removeView(playerView)
        // Index 0 puts the video under the root's other children, so the info bar and overlays
        // draw on top of it.
        root.addView(playerView, 0)

        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        lp.addRule(RelativeLayout.ALIGN_PARENT_START)
        lp.addRule(RelativeLayout.ALIGN_PARENT_END)
        playerView.layoutParams = lp

        isFullscreen = true
        showInfoBarTemporarily()

        // Surface'i yeniden bağla
        playerView.post {
            // Clearing and setting the player again makes PlayerView attach its surface in the new
            // parent.
            playerView.player = null
            playerView.player = player
            playerView.onResume()
        }

    }

    /**
     * Reverses enterFullscreenMode. playerView goes back into the clip container, the rounded clip
     * is restored and the player is rebound after layout.
     */
    private fun exitFullscreenMode() {
        recyclerView.visibility = View.VISIBLE
        // Önizleme: fill
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        (playerView.parent as? ViewGroup)?.removeView(playerView)
        previewClipContainer.addView(playerView)
        applyPreviewLayout()

        playerPreviewContainer.visibility = View.VISIBLE
        infoBarLayout.visibility = View.GONE
        isFullscreen = false

        playerView.post { enablePreviewClip() }
        playerView.post {
            playerView.player = null
            playerView.player = player
            playerView.onResume()
        }

        // Returns focus to the playing row, so the list shows what is playing.
        focusListPosition(playingIndex)
    }

    /**
     * Both volume helpers use ADJUST_RAISE or ADJUST_LOWER with the system volume UI shown.
     */
    private fun adjustVolumeUp() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
    }

    private fun adjustVolumeDown() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
    }

    // --- TV tuş akışı ---
    // OK/ENTER işlemleri dispatchKeyEvent seviyesinde (en üstte) yakalanır.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // --- OK/ENTER: kısa tık / uzun basma (favori) ---
        if (isTelevision() && (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Key repeats are swallowed, so holding OK does not restart the 450 ms
                    // long-press timer.
                    if (event.repeatCount > 0) return true
                    tvOkDown = true
                    tvOkLongTriggered = false
                    // The long-press favorite works only in list mode.
                    if (!isFullscreen) {
                        tvOkHandler.removeCallbacks(tvOkLongRunnable)
                        tvOkHandler.postDelayed(tvOkLongRunnable, 450)
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    tvOkDown = false
                    tvOkHandler.removeCallbacks(tvOkLongRunnable)

                    // Fullscreen'de kısa basış: kanal listesine dön
                    if (isFullscreen) {
                        exitFullscreenMode()
                        return true
                    }

                    // Uzun basış zaten favoriyi tetikledi; kısa tık yapma
                    if (tvOkLongTriggered) {
                        tvOkLongTriggered = false
                        return true
                    }

                    // Odak kanaldaysa oynat/fullscreen
                    val focusedPos = recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: -1
                    if (focusedPos >= 0 && focusedPos < channelList.size) {
                        listIndex = focusedPos
                        if (focusedPos == playingIndex) enterFullscreenMode() else checkAndPlayChannel(focusedPos)
                    } else {
                        // Kanal listesi açıkken odak başka yerdeyse yine de player'ı büyüt
                        enterFullscreenMode()
                    }
                    return true
                }
            }
        }

        // --- Ses: yukarı/aşağı ok (fullscreen, TV dışı) basılı tut = hızlı seviye ---
        if (isFullscreen && !isTelevision()) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> { startVolumeRepeat(+1); return true }
                        KeyEvent.ACTION_UP -> { stopVolumeRepeat(); return true }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> { startVolumeRepeat(-1); return true }
                        KeyEvent.ACTION_UP -> { stopVolumeRepeat(); return true }
                    }
                }
            }
        }

        // --- Kanal listesinde iken yukarı/aşağı: uçlarda başa/sona sar ---
        if (!isFullscreen && event.action == KeyEvent.ACTION_DOWN) {
            // pos is null when nothing in the list has focus, so neither wrap case matches.
            val pos = recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) }

            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up on the first row jumps to the last, and down on the last row jumps to the
                    // first.
                    if (pos == 0 && channelList.isNotEmpty()) {
                        focusListPosition(channelList.lastIndex)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (pos == channelList.lastIndex && channelList.isNotEmpty()) {
                        focusListPosition(0)
                        return true
                    }
                }
            }
        }

        // Any key not handled above goes through normal dispatch, which leads to onKeyDown.
        return super.dispatchKeyEvent(event)
    }

    /**
     * In fullscreen, up and channel-up go to the next row and down and channel-down to the
     * previous one, wrapping at the ends. Example: on the last of 50 rows, up plays row 0.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isFullscreen) {
            // Android TV: fullscreen'de DPAD yukarı/aşağı kanal değiştirsin
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (isTelevision() && channelList.isNotEmpty()) {
                    val target = if (playingIndex < channelList.lastIndex) playingIndex + 1 else 0
                    checkAndPlayChannel(target)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (isTelevision() && channelList.isNotEmpty()) {
                    val target = if (playingIndex > 0) playingIndex - 1 else channelList.lastIndex
                    checkAndPlayChannel(target)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                if (channelList.isNotEmpty()) {
                    checkAndPlayChannel(if (playingIndex < channelList.lastIndex) playingIndex + 1 else 0)
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (channelList.isNotEmpty()) {
                    val target: Int =
                            if (playingIndex > 0) playingIndex - 1 else channelList.lastIndex
                    checkAndPlayChannel(target)
                }
                return true
            }
            // Left and right change volume in fullscreen.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                adjustVolumeUp()
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                adjustVolumeDown()
                return true
            }
            // Sayılar: numara ile kanala atla
            if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                return handleNumberKey(keyCode)
            }
        } else {
            // In list mode, left and right move focus ten rows without changing what plays.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Basılı tutuldukça hızlı hareket için kuyruğa al
                queueListJump(-10)
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                queueListJump(10)
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                if (channelList.isNotEmpty()) {
                    // Channel keys in list mode only move focus, wrapping at the ends.
                    focusListPosition(if (listIndex < channelList.lastIndex) listIndex + 1 else 0)
                }
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (channelList.isNotEmpty()) {
                    val target: Int = if (listIndex > 0) listIndex - 1 else channelList.lastIndex
                    focusListPosition(target)
                }
                return true
            }
            // Sends Back through onBackPressed, so the auto_play return to the dashboard applies.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed(); return true
            }
            // Sayılar: kanal listesinde iken de numara ile kanala atla
            if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                return handleNumberKey(keyCode)
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows the 1-based number and channel name, for 4 s in fullscreen or 1.5 s in the list. Each
     * call cancels the earlier hide.
     */
    private fun showNumberOverlay(index: Int, channelName: String) {
        overlayHandler.removeCallbacksAndMessages(null)  // Önceki timer'ı iptal et

        overlayNumber.text = (index + 1).toString()
        overlayChannelName.text = channelName
        numberInputOverlay.visibility = View.VISIBLE
        numberInputOverlay.bringToFront()

        overlayHandler.postDelayed(
                { numberInputOverlay.visibility = View.GONE },
                if (isFullscreen) 4000L else 1500L
        )
    }

    /**
     * Stops and clears the live stream, instead of only pausing it, and notes that it did so for
     * onResume. Retries and watchdog timers are cleared too.
     */
    override fun onPause() {
        super.onPause()
        activityPaused = true
        cancelPendingErrorRetry()
        bufferingSinceMs = 0L
        stablePlaybackSinceMs = 0L
        hasPlayedSinceSwitch = false
        try {
            if (::player.isInitialized && player.playWhenReady && player.mediaItemCount > 0) {
                resumeAfterLifecyclePause = true
                pausedByLifecycle = true
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Restarts the channel that was playing, but only if onPause stopped it. A failure clears both
     * flags so the app does not try again.
     */
    override fun onResume() {
        super.onResume()
        activityPaused = false
        try {
            if (pausedByLifecycle && resumeAfterLifecyclePause && ::player.isInitialized &&
                            channelList.isNotEmpty() && playingIndex in channelList.indices
            ) {
                pausedByLifecycle = false
                resumeAfterLifecyclePause = false
                val channel = channelList[playingIndex]
                val url = "$baseUrl/live/${Uri.encode(username)}/${Uri.encode(password)}/${channel.streamId}.ts"
                hardSwitchTo(MediaItem.fromUri(Uri.parse(url)))
            }
        } catch (_: Exception) {
            pausedByLifecycle = false
            resumeAfterLifecyclePause = false
        }
    }

    /**
     * Cancels the queued work on every handler and releases the player. A favorites save still
     * waiting is run right away.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideLoading()
    initialPlayHandler.removeCallbacksAndMessages(null)

        stopVolumeRepeat()
        volumeRepeatHandler.removeCallbacksAndMessages(null)
        tvOkHandler.removeCallbacksAndMessages(null)
        // A save still waiting for its debounce is written now instead of being dropped.
        favSaveRunnable?.let { favSaveHandler.removeCallbacks(it); it.run() }
        listSkipHandler.removeCallbacksAndMessages(null)
        fetchHandler.removeCallbacksAndMessages(null)
        // The player is released while the later handlers still hold queued tasks; those are
        // removed on the lines that follow.
        player.release()
        infoBarHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
        numberHandler.removeCallbacksAndMessages(null)
        overlayHandler.removeCallbacksAndMessages(null)
        reconnectHandler.removeCallbacksAndMessages(null)
    }

    /**
     * When opened with auto_play, Back opens the dashboard with the same credentials and the "all"
     * category, then closes this task's activities.
     */
    override fun onBackPressed() {
        if (autoPlay) {
            val intent = Intent(this, DashboardActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("username", username)
            intent.putExtra("password", password)
            intent.putExtra("base_url", baseUrl)
            intent.putExtra("category_id", "all")
            startActivity(intent)
            finishAffinity()
        } else {
            super.onBackPressed()
        }
    }
}
