/*
 * Wraps a fetch of the full programme guide for one stream as a suspend function, run against the
 * application context.
 */
package com.drabevik.tv

class EpgFullLookup(private val activity: PlayerActivity, private val creds: Xtream.Creds, private val streamId: Int) : suspend () -> List<Xtream.Programme> {
    override suspend fun invoke(): List<Xtream.Programme> {
        return Xtream.fullEpg(activity.applicationContext, creds, streamId)
    }
}
