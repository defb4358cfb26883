/*
 * Callback that disables the text track type in the player's selection parameters.
 */
package com.drabevik.tv

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

class TrackPickerDisableTracks(private val player: ExoPlayer) : () -> Unit {
    /**
     * Rebuilds from the current parameters, so every other selection setting stays as it was.
     */
    override fun invoke() {
        // This turns subtitles off.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }
}
