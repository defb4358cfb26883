/*
 * File-private callback that disables the text track type and rebuilds from the current
 * parameters, so other settings stay.
 */
package com.drabevik.tv

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

private class VodInfoDisableTracks(private val player: ExoPlayer) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }
}
