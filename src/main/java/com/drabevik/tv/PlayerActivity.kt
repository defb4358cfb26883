package com.drabevik.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.drabevik.tv.databinding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen player for live channels, movies and episodes: ExoPlayer in a PlayerView, an EPG
 * (live) or position (movie / episode) overlay, and a top picker for audio and subtitle tracks.
 */
@OptIn(markerClass = [UnstableApi::class])
class PlayerActivity : AppCompatActivity() {
    companion object {
        /** Stream URL to play (String). */
        const val EXTRA_URL = "url"
        /** Channel name, movie title or episode title (String). */
        const val EXTRA_TITLE = "title"
        /** "live", "movie" or "episode" (String). */
        const val EXTRA_KIND = "kind"
        /** Xtream stream id of a live channel or movie (Int, 0 when unknown). */
        const val EXTRA_STREAM_ID = "stream_id"
        /** tvg-id / epg_channel_id of a live channel (String). */
        const val EXTRA_TVG_ID = "tvg_id"

        /** The intent that plays [url]; [kind] is "live", "movie" or "episode". */
        fun intent(ctx: Context, url: String, title: String, kind: String, streamId: Int = 0, tvgId: String = ""): Intent =
            Intent(ctx, PlayerActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_STREAM_ID, streamId).putExtra(EXTRA_TVG_ID, tvgId)
    }

    private lateinit var b: ActivityPlayerBinding
    internal lateinit var player: ExoPlayer
        private set
    /** Buffer needed before playback starts, from the connection profile. */
    internal var bufferMs = 0
        private set
    private var isLive = false
    /**
     * With SupervisorJob, one failed child (plot, EPG, poll) does not cancel the others. The whole
     * scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    // Live: the channel's programmes once loaded, sorted by start.
    private var programmes: List<Xtream.Programme>? = null
    // Picker positions: audio track index, subtitle 0 = off, else text track index + 1.
    private var audioPos = 0
    private var subsPos = 0

    /**
     * Redraws the overlay once a second. It is posted in onStart and removed in onStop, so it
     * never runs while stopped.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (isLive) renderEpg() else renderVod()
            handler.postDelayed(this, 1000)
        }
    }
    private val hideIndicator = Runnable { b.playPauseIndicator.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)

        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "live"
        val streamId = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        isLive = kind == "live"

        // Movies and episodes go through the shared disk cache; live streams are not cached.
        val http = DefaultHttpDataSource.Factory()
        val source: DataSource.Factory = if (isLive) http
            else CacheDataSource.Factory().setCache(MediaCache.get(this)).setUpstreamDataSourceFactory(http)
        // An unknown or unset profile uses 2 s.
        bufferMs = when (Storage.connectionProfile(this)) {
            "fast" -> 1_000
            "slow" -> 8_000
            "extreme" -> 15_000
            else -> 2_000
        }
        // bufferMs is used both to start playback and to resume after a rebuffer. Min and max
        // buffer keep the library defaults.
        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(
            DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, bufferMs, bufferMs
        ).build()
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .setLoadControl(loadControl)
            .build()
        val maxH = Storage.maxVideoHeight(this)
        // 0 means no limit. Otherwise only height is capped; e.g. 720 allows tracks up to 720
        // lines at any width.
        if (maxH != 0) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(Int.MAX_VALUE, maxH).build()
        }
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> showStatus("Buffering…")
                    // Other states leave the status as it is, so an error message stays visible
                    // after the player goes idle.
                    Player.STATE_READY -> b.playerStatus.visibility = View.GONE
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                showStatus("Playback error: ${error.message}")
            }
        })
        // The built-in controls are off. Keys go through onKeyDown and the app's own overlays.
        b.playerView.useController = false
        b.playerView.player = player
        player.setMediaItem(MediaItem.fromUri(url))
        // playWhenReady is set here, but nothing loads until prepare() in onStart.
        player.playWhenReady = true

        val creds = currentCreds(this)
        if (isLive) {
            b.epgOverlay.visibility = View.VISIBLE
            b.epgChannelName.text = title
            loadEpg(creds, streamId, intent.getStringExtra(EXTRA_TVG_ID) ?: "", title)
        } else {
            b.vodOverlay.visibility = View.VISIBLE
            b.vodTitle.text = title
            b.vodHints.text = "OK: play/pause · ▲: audio & subtitles · ◀ ▶: seek"
            b.vodPlot.visibility = View.GONE
            // Only a movie with a known stream id fetches its plot. Any failure or blank plot
            // keeps it hidden.
            if (kind == "movie" && creds != null && streamId > 0) {
                scope.launch {
                    val plot = withContext(Dispatchers.IO) {
                        runCatching { Xtream.vodInfo(applicationContext, creds, streamId) }.getOrNull()?.plot
                    }
                    if (!plot.isNullOrBlank()) {
                        b.vodPlot.text = plot
                        b.vodPlot.visibility = View.VISIBLE
                    }
                }
            }
        }

        b.topPickerAudioPrev.setOnClickListener { stepAudio(-1) }
        b.topPickerAudioNext.setOnClickListener { stepAudio(1) }
        b.topPickerSubsPrev.setOnClickListener { stepSubs(-1) }
        b.topPickerSubsNext.setOnClickListener { stepSubs(1) }

        // A failing poll is caught here, so it shows nothing and never reaches the scope.
        scope.launch { runCatching { NotificationsPoller.pollOnce(this@PlayerActivity, b.notifContainer) } }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the false in onStop, so the flag only holds while the player is started.
        EpgEnricher.setPlaybackActive(true)
        // stop() in onStop keeps the media item, so returning to the screen prepares the same
        // stream again.
        player.prepare()
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        player.stop()
        EpgEnricher.setPlaybackActive(false)
        super.onStop()
    }

    override fun onDestroy() {
        // null removes every pending callback, including tick and the indicator hide.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        player.release()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the picker is open it consumes D-pad and Back. Any other key goes to the default
        // handling.
        if (b.topPicker.visibility == View.VISIBLE) {
            val onSubs = b.topPickerSubsRow.hasFocus()
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> if (onSubs) stepSubs(-1) else stepAudio(-1)
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (onSubs) stepSubs(1) else stepAudio(1)
                KeyEvent.KEYCODE_DPAD_UP -> b.topPickerAudioRow.requestFocus()
                // Down moves from the audio row to the subtitle row, and from there closes.
                KeyEvent.KEYCODE_DPAD_DOWN -> if (onSubs || !b.topPickerSubsRow.requestFocus()) closePicker()
                KeyEvent.KEYCODE_BACK -> closePicker()
                else -> return super.onKeyDown(keyCode, event)
            }
            return true
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> openPicker()
            // On live, OK and left/right are passed on unhandled. Pause and seek apply only to
            // movies and episodes.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                if (isLive) return super.onKeyDown(keyCode, event) else togglePlayPause()
            KeyEvent.KEYCODE_DPAD_LEFT -> if (isLive) return super.onKeyDown(keyCode, event) else player.seekBack()
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (isLive) return super.onKeyDown(keyCode, event) else player.seekForward()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun showStatus(text: String) {
        b.playerStatus.text = text
        b.playerStatus.visibility = View.VISIBLE
    }

    private fun togglePlayPause() {
        player.playWhenReady = !player.playWhenReady
        // The indicator shows the new state and hides 1 s after the last press, since each press
        // resets the timer.
        b.playPauseIndicator.text = if (player.playWhenReady) "▶" else "⏸"
        b.playPauseIndicator.visibility = View.VISIBLE
        handler.removeCallbacks(hideIndicator)
        handler.postDelayed(hideIndicator, 1000)
    }

    // ── Live EPG ─────────────────────────────────────────────────────

    /** Takes the first non-empty answer of the lookups, off the main thread. */
    private fun loadEpg(creds: Xtream.Creds?, streamId: Int, tvgId: String, name: String) {
        // List order sets priority: short EPG, then full EPG (both need credentials and a stream
        // id), then tvg-id, then channel name.
        val lookups = ArrayList<suspend () -> List<Xtream.Programme>>()
        if (creds != null && streamId > 0) {
            lookups += ShortEpgLookup(this, creds, streamId)
            lookups += EpgFullLookup(this, creds, streamId)
        }
        if (tvgId.isNotEmpty()) lookups += EpgTvgLookup(this, tvgId)
        lookups += EpgNameLookup(this, name)
        scope.launch {
            val found = withContext(Dispatchers.IO) {
                // A lookup that throws or returns empty passes to the next. Lookups after the
                // first hit are never run.
                lookups.firstNotNullOfOrNull { lookup -> runCatching { lookup() }.getOrNull()?.takeIf { it.isNotEmpty() } }
            }
            // No answer becomes an empty list, not null, so the overlay shows "No programme
            // information" instead of staying blank.
            programmes = (found ?: emptyList()).sortedWith(ProgrammeStartOrder())
            renderEpg()
        }
    }

    private fun renderEpg() {
        b.epgClock.text = hhmm(System.currentTimeMillis())
        // Until the lookups finish, only the clock updates.
        val list = programmes ?: return
        // Programme times are in seconds, hence the * 1000 for hhmm.
        val now = System.currentTimeMillis() / 1000
        val i = list.indexOfFirst { it.isLiveAt(now) }
        val cur = list.getOrNull(i)
        // With nothing airing now, next is the first later start. Both branches rely on the list
        // being sorted by start.
        val next = if (i >= 0) list.getOrNull(i + 1) else list.firstOrNull { it.startTs > now }
        b.epgNow.text = cur?.title ?: "No programme information"
        b.epgNext.text = next?.let { "Next: ${hhmm(it.startTs * 1000)} ${it.title}" } ?: ""
        b.epgProgressRow.visibility = if (cur != null) View.VISIBLE else View.GONE
        if (cur != null) {
            // Example: start 1000, stop 4600, now 2800 gives 1800 × 100 / 3600 = 50%. A zero or
            // negative length counts as 1 s; the result is clamped to 0–100.
            val pct = ((now - cur.startTs) * 100 / (cur.stopTs - cur.startTs).coerceAtLeast(1)).toInt().coerceIn(0, 100)
            b.epgStart.text = hhmm(cur.startTs * 1000)
            b.epgEnd.text = hhmm(cur.stopTs * 1000)
            b.epgProgress.progress = pct
            b.epgPercent.text = "$pct%"
        }
    }

    /**
     * Uses the device's default locale and time zone.
     */
    private fun hhmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    // ── Movie / episode position ────────────────────────────────────

    private fun renderVod() {
        b.vodClock.text = hhmm(System.currentTimeMillis())
        val pos = player.currentPosition.coerceAtLeast(0)
        val dur = player.duration
        b.vodPosition.text = DateUtils.formatElapsedTime(pos / 1000)
        // TIME_UNSET is negative, so until the duration is known the percent below stays 0.
        b.vodDuration.text = if (dur == C.TIME_UNSET) "--:--" else DateUtils.formatElapsedTime(dur / 1000)
        // Example: 30 min into 90 min gives 33%.
        val pct = if (dur > 0) (pos * 100 / dur).toInt().coerceIn(0, 100) else 0
        b.vodProgress.progress = pct
        b.vodPercent.text = "$pct%"
    }

    // ── Audio / subtitle picker ─────────────────────────────────────

    /** Every supported track of [type], as (group, index in group). */
    private fun tracksOf(type: Int): List<Pair<Tracks.Group, Int>> =
        player.currentTracks.groups.filter { it.type == type }
            .flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }

    private fun openPicker() {
        val audio = tracksOf(C.TRACK_TYPE_AUDIO)
        // With no selected audio track, the picker starts at 0. For subtitles, none selected gives
        // -1 + 1 = 0, which is Off.
        audioPos = audio.indexOfFirst { (g, i) -> g.isTrackSelected(i) }.coerceAtLeast(0)
        subsPos = tracksOf(C.TRACK_TYPE_TEXT).indexOfFirst { (g, i) -> g.isTrackSelected(i) } + 1
        renderPicker()
        b.topPicker.visibility = View.VISIBLE
        b.topPickerAudioRow.requestFocus()
    }

    private fun closePicker() {
        b.topPicker.visibility = View.GONE
    }

    private fun stepAudio(d: Int) {
        val audio = tracksOf(C.TRACK_TYPE_AUDIO)
        // With no tracks of the type, the position stays unchanged.
        val action: () -> Unit = if (audio.isEmpty()) TrackPickerNoOp else {
            // floorMod wraps both ways: with 3 tracks, stepping -1 from 0 gives 2.
            audioPos = Math.floorMod(audioPos + d, audio.size)
            TrackPickerSelectTrack(player, audio[audioPos].first, audio[audioPos].second)
        }
        action()
        renderPicker()
    }

    private fun stepSubs(d: Int) {
        val subs = tracksOf(C.TRACK_TYPE_TEXT)
        val action: () -> Unit = if (subs.isEmpty()) TrackPickerNoOp else {
            // There are subs.size + 1 slots, with Off at 0. With 2 tracks: 0 is Off, 1 and 2 are
            // tracks, and -1 from Off wraps to track 2.
            subsPos = Math.floorMod(subsPos + d, subs.size + 1)
            if (subsPos == 0) TrackPickerDisableTracks(player)
            else TrackPickerEnableTrack(player, subs[subsPos - 1].first, subs[subsPos - 1].second)
        }
        action()
        renderPicker()
    }

    private fun renderPicker() {
        val audio = tracksOf(C.TRACK_TYPE_AUDIO)
        // A position past the current list reads as no audio track.
        b.topPickerAudioValue.text = audio.getOrNull(audioPos)
            ?.let { (g, i) -> "Audio: " + labelOf(g.getTrackFormat(i), audioPos) } ?: "No audio tracks"
        val subs = tracksOf(C.TRACK_TYPE_TEXT)
        // subsPos 0 gives index -1, which getOrNull turns into "Off".
        b.topPickerSubsValue.text = if (subs.isEmpty()) "No subtitles"
            else subs.getOrNull(subsPos - 1)?.let { (g, i) -> "Subtitles: " + labelOf(g.getTrackFormat(i), subsPos - 1) } ?: "Subtitles: Off"
    }

    /** The track's label, else its language, else its number. */
    private fun labelOf(f: Format, index: Int): String =
        f.label ?: f.language?.let { Locale.forLanguageTag(it).displayLanguage }?.takeIf { it.isNotEmpty() } ?: "Track ${index + 1}"
}
