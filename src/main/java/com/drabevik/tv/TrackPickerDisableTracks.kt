package com.drabevik.tv

import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps any existing override, so re-enabling text later can restore the previous choice.
 */
class TrackPickerDisableTracks(private val player: ExoPlayer) : Function0<Unit> {
    override fun invoke() {
        // Track type 3 is text: this turns subtitles off.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(3, true).build())
    }
}
