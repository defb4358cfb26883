package com.drabevik.tv

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * In-memory cache for stream EPG. One instance per process. Thread-safe map
 * + suspend wrapper — caller chooses when to prefetch vs lazy-fetch.
 *
 * Cache TTL is 5 minutes.
 */
object EpgCache {
    /**
     * Keyed by stream id; entries are never evicted, only treated as stale by age in cached().
     */
    private val cache = ConcurrentHashMap<Int, Entry>()
    /** Stream ids currently being loaded — prevents duplicate fetches for the same id. */
    private val inflight = ConcurrentHashMap<Int, Deferred<List<Xtream.Programme>>>()
    private data class Entry(val programmes: List<Xtream.Programme>, val fetchedAt: Long)
    private const val TTL_MS = 5 * 60_000L

    /** Returns cached programmes if fresh, else a miss. */
    fun cached(streamId: Int): List<Xtream.Programme>? {
        val e = cache[streamId] ?: return null
        // Exactly TTL_MS old still counts as fresh; only strictly older entries miss.
        if (System.currentTimeMillis() - e.fetchedAt > TTL_MS) return null
        return e.programmes
    }

    /** Force-store a non-empty programme list for a stream. */
    fun store(streamId: Int, programmes: List<Xtream.Programme>) {
        // Empty lists are ignored here, so a manual store never overwrites an existing entry with
        // nothing.
        if (programmes.isEmpty()) return
        cache[streamId] = Entry(programmes, System.currentTimeMillis())
    }

    /**
     * Fetch EPG for [streamId], using the cache when fresh. If older than the
     * TTL (or missing), hit `Xtream.shortEpg` and store the result. Stores
     * even an empty result, so channels without EPG are not refetched until
     * the entry expires.
     */
    suspend fun load(ctx: Context, c: Xtream.Creds, streamId: Int, tvgId: String = ""): List<Xtream.Programme> {
        // An entry holding an empty list is returned as a hit, so channels without EPG skip the
        // network until expiry.
        cached(streamId)?.let { return it }
        // If another caller is already fetching this id, wait on that
        // deferred instead of launching a duplicate.
        inflight[streamId]?.let { return it.await() }
        val appCtx = ctx.applicationContext
        // GlobalScope keeps the fetch running if the first caller is cancelled, so waiters on the
        // same deferred still get a result. It starts lazily, at the await below.
        val deferred = GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            // Xtream short-EPG first, with tvg-id → XMLTV fallback.
            var rows = Xtream.shortEpg(appCtx, c, streamId, 4)
            // XMLTV is consulted only when short EPG returned nothing and a tvg-id was given.
            if (rows.isEmpty() && tvgId.isNotBlank()) {
                val tv = EpgEnricher.lookup(appCtx, tvgId)
                if (!tv.isNullOrEmpty()) {
                    Log.d("OneApp.EPG", "stream=$streamId enriched from XMLTV (${tv.size} programmes)")
                    rows = tv
                }
            }
            Log.d("OneApp.EPG", "stream=$streamId got ${rows.size} programmes" +
                (if (rows.isNotEmpty()) " first='${rows[0].title.take(40)}'" else ""))
            // The entry is stored before the inflight slot is removed, so a new caller finds the
            // cache rather than starting a fetch.
            cache[streamId] = Entry(rows, System.currentTimeMillis())
            inflight.remove(streamId)
            rows
        }
        // Registered before the fetch starts, so its removal of the slot always comes later; two
        // callers arriving together can both miss inflight and each start a fetch.
        inflight[streamId] = deferred
        return deferred.await()
    }

    /**
     * Extract "now playing" from a programme list for a compact label.
     * - Prefers the currently-live programme ("now")
     * - Falls back to the next-up programme ("next")
     * - Then to any programme with a title
     * - Returns "" if the list is null, empty or contains no valid title
     */
    fun nowLine(programmes: List<Xtream.Programme>?): String {
        if (programmes.isNullOrEmpty()) return ""
        // Seconds, matching startTs and isLiveAt.
        val now = System.currentTimeMillis() / 1000
        val live = programmes.firstOrNull { it.isLiveAt(now) }
        if (live != null && live.title.isNotBlank()) return "📺 ${live.title}"
        val next = programmes.firstOrNull { it.startTs > now && it.title.isNotBlank() }
        // Only the first future programme in list order is used, not the earliest start.
        if (next != null) return "Next: ${next.title}"
        // Last resort — any programme with non-blank title
        val any = programmes.firstOrNull { it.title.isNotBlank() }
        if (any != null) return "📺 ${any.title}"
        return ""
    }

    /**
     * In-flight fetches still finish and write their result into the cleared cache.
     */
    fun clear() { cache.clear(); inflight.clear() }
}
