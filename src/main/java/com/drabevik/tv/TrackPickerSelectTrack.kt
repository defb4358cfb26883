/*
 * Callback that selects the track at index within a group by overriding the player's selection for
 * that track type.
 */
package com.drabevik.tv

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class TrackPickerSelectTrack(private val player: ExoPlayer, private val group: Tracks.Group, private val index: Int) : () -> Unit {
    override fun invoke() {
        // setOverrideForType replaces any existing override for the same track type, and it leaves
        // the disabled-type flags unchanged.
        val params = player.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
        player.trackSelectionParameters = params
    }
}
