/*
 * Suspend function that looks up guide programmes by tvgId and turns a null lookup result into an
 * empty list.
 */
package com.drabevik.tv

class EpgTvgLookup(private val activity: PlayerActivity, private val tvgId: String) : suspend () -> List<Xtream.Programme> {
    override suspend fun invoke(): List<Xtream.Programme> {
        return EpgEnricher.lookup(activity.applicationContext, tvgId) ?: emptyList()
    }
}
