/*
 * Suspend function that fetches a short guide for one stream and passes the fixed value 8 through
 * to Xtream.shortEpg.
 */
package com.drabevik.tv

class ShortEpgLookup(private val activity: PlayerActivity, private val creds: Xtream.Creds, private val streamId: Int) : suspend () -> List<Xtream.Programme> {
    override suspend fun invoke(): List<Xtream.Programme> {
        return Xtream.shortEpg(activity.applicationContext, creds, streamId, 8)
    }
}
