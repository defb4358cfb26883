/*
 * Suspend function that looks up guide programmes by title and turns a null lookup result into an
 * empty list.
 */
package com.drabevik.tv

class EpgNameLookup(private val activity: PlayerActivity, private val title: String) : suspend () -> List<Xtream.Programme> {
    override suspend fun invoke(): List<Xtream.Programme> {
        return EpgEnricher.lookupByName(activity.applicationContext, title) ?: emptyList()
    }
}
