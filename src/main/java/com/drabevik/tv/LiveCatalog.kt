/*
 * Keeps the live-TV catalog in memory at two levels: the raw categories and streams from
 * DataCache, and a derived Built view with playable channels, sorted group names and a
 * category-name lookup. load reuses the raw pair only while live.json keeps the same nonzero
 * modification time. loadBuilt derives its view from load once and then returns it until
 * invalidate clears every cache. Both loaders are synchronized on the object.
 */
package com.drabevik.tv

import android.content.Context
import java.io.File
import java.util.Locale

object LiveCatalog {
    @Volatile
    private var cached: Pair<List<Xtream.Category>, List<Xtream.Stream>>? = null

    @Volatile
    private var cachedFileMtime: Long = 0L

    data class Built(
        val cats: List<Xtream.Category>,
        val streams: List<Xtream.Stream>,
        val channels: List<M3uParser.Channel>,
        val groupNames: List<String>,
        val catNameById: Map<String, String>
    )

    @Volatile
    private var built: Built? = null

    @Synchronized
    fun load(ctx: Context): Pair<List<Xtream.Category>, List<Xtream.Stream>>? {
        val appCtx = ctx.applicationContext
        val f = File(DataCache.dir(appCtx), "live.json")
        val mtime = if (f.exists()) f.lastModified() else 0L
        val c = cached
        // A missing file gives mtime 0, so the cache is not reused then and DataCache.loadLive is
        // asked again.
        if (c != null && mtime == cachedFileMtime && mtime > 0) return c
        // On a null result the previous cache and mtime stay as they were.
        val fresh = DataCache.loadLive(appCtx) ?: return null
        cached = fresh
        cachedFileMtime = mtime
        return fresh
    }

    @Synchronized
    fun loadBuilt(ctx: Context, c: Xtream.Creds): Built? {
        val existing = built
        if (existing != null) return existing
        val (cats, streams) = load(ctx) ?: return null
        val catNameById = cats.associate { it.id to it.name }
        // Streams whose category id has no match are grouped as "Uncategorised". Groups sort by
        // countryRank first, then alphabetically.
        val groupNames = streams.map { catNameById[it.categoryId] ?: "Uncategorised" }
            .distinct()
            .sortedWith(compareBy({ countryRank(it) }, { it }))
        // Decorator or blocked names are left out of channels but stay in streams, and their
        // groups still appear in groupNames.
        val channels = streams.filterNot { DataCache.isDecoratorOrBlocked(it.name) }.map { s ->
            M3uParser.Channel(
                name = s.name,
                streamUrl = Xtream.liveStreamUrl(c, s.streamId),
                logo = s.icon,
                group = catNameById[s.categoryId] ?: "Uncategorised",
                tvgId = s.epgId,
                xtreamStreamId = s.streamId
            )
        }
        val result = Built(cats, streams, channels, groupNames, catNameById)
        built = result
        return result
    }

    // Sort rank of a group name by its country prefix: France first, UK next, Africa last
    private fun countryRank(name: String): Int {
        // Only the text before the first "|" is ranked, so "fr | Sport" gives the tag "FR" and
        // rank 0, and "DE | Kino" gives rank 2.
        val tag = name.uppercase(Locale.ROOT)
            .substringBefore("|")
            .trim()
        return when {
            tag.startsWith("AFR") || tag.startsWith("AFRICA") -> 3
            tag.startsWith("FR") || tag.startsWith("FRANCE") -> 0
            tag.startsWith("UK") || tag.startsWith("UNITED KING") -> 1
            else -> 2
        }
    }

    /** Drops the cached catalog so the next call reloads it. */
    fun invalidate() { cached = null; cachedFileMtime = 0L; built = null }
}
