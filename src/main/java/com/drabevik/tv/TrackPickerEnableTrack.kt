/*
 * Callback that picks one text track from a group and switches text tracks back on in a single
 * parameter update.
 */
package com.drabevik.tv

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class TrackPickerEnableTrack(private val player: ExoPlayer, private val group: Tracks.Group, private val index: Int) : () -> Unit {
    override fun invoke() {
        // A disabled track type wins over overrides, so the flag is cleared here; otherwise the
        // override would have no effect after a disable.
        val params = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
        player.trackSelectionParameters = params
    }
}
