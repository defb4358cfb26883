/*
 * File-private callback that selects the track at index within a group through a track selection
 * override.
 */
package com.drabevik.tv

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

private class VodInfoSelectTrack(private val player: ExoPlayer, private val group: Tracks.Group, private val index: Int) : () -> Unit {
    override fun invoke() {
        // This replaces any override already set for the same track type, and the text-disabled
        // flag stays as it was.
        val params = player.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
        player.trackSelectionParameters = params
    }
}
