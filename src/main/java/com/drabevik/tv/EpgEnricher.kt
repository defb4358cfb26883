package com.drabevik.tv

import android.content.Context
import android.util.Log
import android.util.Xml
import java.io.File
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Fallback EPG source — pulls public XMLTV bundles on a background thread
 * and uses them to enrich EPG entries that the Xtream panel didn't cover.
 *
 * Design goals:
 *   - NEVER block the player at startup
 *   - Refresh the cache file at most every 72h
 *   - Skip refresh entirely while playback is active
 *   - Single background thread at minimum priority
 *   - Files cached in DataCache.dir(ctx)
 *
 * Programmes are keyed by the sources' channel ids and looked up either by
 * tvg-id or by normalised channel name.
 */
object EpgEnricher {

    private const val TAG = "OneApp.EPG.Enricher"
    private const val FILE_NAME = "epg_external_v5.json"
    private const val MAX_AGE_MS = 72L * 3600_000L   // 72h
    private const val WINDOW_DAYS = 3

    /** Snapshot cache — invalidated when the cache file's mtime changes. */
    @Volatile private var cachedSnapshot: Snapshot? = null
    @Volatile private var cachedSnapshotMtime: Long = 0L

    /** Set while playback is running; while true, refresh is deferred. */
    @Volatile private var playbackActive: Boolean = false

    /** Single-flight: prevents two refresh threads racing. */
    @Volatile private var inProgress: Boolean = false

    /** XMLTV feeds fetched on every refresh, in this order. */
    private val SOURCES: List<Source> = listOf(
        Source("fr-iptvorg",             "https://epgshare01.online/epgshare01/epg_ripper_FR1.xml.gz"),
        Source("",                       ""),
        Source("",                       ""),
        Source("uk-iptvorg",             "https://epgshare01.online/epgshare01/epg_ripper_UK1.xml.gz"),
        Source("",                       "https://i.mjh.nz/SamsungTVPlus/gb.xml.gz"),
        Source("",                       ""),
        Source("in-iptvorg",             "https://epgshare01.online/epgshare01/epg_ripper_IN1.xml.gz"),
        Source("in-mjh-pluto",           ""),
        Source("za-iptvorg",             "https://epgshare01.online/epgshare01/epg_ripper_ZA1.xml.gz"),
        Source("",                       ""),
        Source("intl-mjh-plex",          "https://i.mjh.nz/Plex/all.xml.gz"),
        Source("intl-mjh-stirr",         "https://i.mjh.nz/Stirr/all.xml.gz")
    )

    // ── public entry points ──────────────────────────────────────────────

    fun setPlaybackActive(active: Boolean) { playbackActive = active }

    /**
     * Returns true if the on-disk cache exists, is younger than [MAX_AGE_MS],
     * and is at least 100 000 bytes long.
     */
    fun isFresh(ctx: Context): Boolean {
        val cache = File(DataCache.dir(ctx), FILE_NAME)
        if (!cache.exists()) return false
        if (System.currentTimeMillis() - cache.lastModified() >= MAX_AGE_MS) return false
        // Defence: if file is suspiciously small, redo
        return cache.length() >= 100_000L
    }

    /**
     * Runs [refreshNow] on a background thread, unless a refresh is already
     * running, playback is active, or the cache is still fresh.
     */
    fun runBackgroundRefresh(ctx: Context) {
        if (inProgress) return
        if (playbackActive) {
            Log.i(TAG, "Skipping refresh — playback active. Will retry on next call after player exits.")
            return
        }
        if (isFresh(ctx)) return

        inProgress = true
        Thread({
            try {
                Thread.currentThread().priority = Thread.MIN_PRIORITY
                refreshNow(ctx.applicationContext)
            } catch (t: Throwable) {
                Log.e(TAG, "refresh failed: ${t.message}", t)
            } finally {
                inProgress = false
            }
        }, "EpgEnricher").start()
    }

    /** Synchronous refresh — DO NOT CALL FROM UI. Use runBackgroundRefresh(). */
    fun refreshNow(ctx: Context) {
        val appCtx = ctx.applicationContext
        val okSources       = ArrayList<String>()
        val failedSources   = ArrayList<String>()
        // tvg-id → programmes
        val byChannel       = HashMap<String, MutableList<Xtream.Programme>>()
        // normalised channel name → channel id (first wins)
        val byNormName      = HashMap<String, String>()

        val now             = System.currentTimeMillis() / 1000L
        // Window starts 6h back and spans 4 days from there.
        val minTs           = now - 6 * 3600
        val maxTs           = minTs + (WINDOW_DAYS + 1) * 86400L

        for (src in SOURCES) {
            try {
                Log.i(TAG, "Downloading ${src.id} from ${src.url}")
                val resp = Net.getBytes(appCtx, src.url, timeoutMs = 30_000L)
                if (resp == null || resp.code !in 200..299 || resp.body.isEmpty()) {
                    failedSources += src.id; continue
                }
                val stream = if (src.url.endsWith("", ignoreCase = true))
                    GZIPInputStream(resp.body.inputStream())
                else
                    resp.body.inputStream()
                val parsed = parseXmlTv(stream, minTs, maxTs, byNormName)
                Log.i(TAG, "${src.id}: parsed ${parsed.size} channels")
                for ((cid, progs) in parsed) {
                    byChannel.getOrPut(cid) { ArrayList() }.addAll(progs)
                }
                okSources += src.id
            } catch (t: Throwable) {
                Log.w(TAG, "${src.id} failed: ${t.message}")
                failedSources += src.id
            }
        }

        // De-dup + sort within each channel
        for ((cid, list) in byChannel) {
            val deduped = list.distinctBy { it.startTs }.sortedBy { it.startTs }
            byChannel[cid] = deduped.toMutableList()
        }

        // Build the JSON snapshot
        val root = JSONObject()
        root.put("fetched_at", System.currentTimeMillis())
        root.put("sources_ok", JSONArray(okSources))
        root.put("sources_failed", JSONArray(failedSources))
        val byId = JSONObject()
        for ((cid, progs) in byChannel) {
            val arr = JSONArray()
            for (p in progs) {
                val o = JSONObject()
                o.put("title", p.title); o.put("desc", p.description)
                o.put("start", p.startTs); o.put("stop", p.stopTs)
                arr.put(o)
            }
            byId.put(cid, arr)
        }
        root.put("", byId)
        val byName = JSONObject()
        for ((nn, cid) in byNormName) byName.put(nn, cid)
        root.put("by_name", byName)

        val target = File(DataCache.dir(appCtx), FILE_NAME)
        // SAFETY: refuse to overwrite an existing good cache with a suspiciously small one.
        if (target.exists()) {
            try {
                val oldRoot = JSONObject(target.readText())
                val oldIdObj = oldRoot.optJSONObject("")
                val oldChCount = oldIdObj?.length() ?: 0
                val newChCount = byChannel.size
                if (oldChCount > 0 && newChCount < (oldChCount * 0.5).toInt()) {
                    Log.w(TAG, "Refusing to overwrite cache: new=$newChCount channels < 50% of old=$oldChCount. " +
                          "Keeping old cache.")
                    return
                }
            } catch (_: Throwable) { /* old cache unreadable — proceed */ }
        }
        val tmp = File(target.parentFile, "$FILE_NAME.tmp")
        tmp.writeText(root.toString())
        if (target.exists()) target.delete()
        tmp.renameTo(target)

        // Invalidate snapshot cache so the next lookup re-reads the file
        cachedSnapshot = null
        cachedSnapshotMtime = 0L

        Log.i(TAG, "Done. ok=${okSources.size} fail=${failedSources.size} channels_with_epg=${byChannel.size} names=${byNormName.size}")
    }

    // ── lookup ───────────────────────────────────────────────────────────

    /**
     * Returns the fallback programmes for a given channel tvg-id, or null
     * if none are on file. Read-only against the on-disk cache; never
     * triggers a network call.
     *
     * Three-tier matching — first hit wins:
     *   1. Exact tvg-id match.
     *   2. Case-insensitive tvg-id match.
     *   3. Equal normalised names, with '.', '_', '+' and '-' treated as
     *      spaces on both sides.
     */
    fun lookup(ctx: Context, tvgId: String): List<Xtream.Programme>? {
        if (tvgId.isBlank()) return null
        val appCtx = ctx.applicationContext
        val cache = File(DataCache.dir(appCtx), FILE_NAME)
        if (!cache.exists()) return null
        return try {
            val root = JSONObject(cache.readText())
            val byId = root.optJSONObject("") ?: return null
            // 1) exact
            val arr = byId.optJSONArray(tvgId)
            if (arr != null && arr.length() > 0) return parseArray(arr)
            // 2) case-insensitive tvg-id match
            val tvgLower = tvgId.lowercase(Locale.US)
            val keys = byId.keys()
            while (keys.hasNext()) {
                val k = keys.next() ?: continue
                if (k.lowercase(Locale.US) == tvgLower) {
                    val a = byId.optJSONArray(k)
                    if (a != null && a.length() > 0) return parseArray(a)
                }
            }
            // 3) normalised-name match
            val norm = normaliseChannelName(tvgId.replace('.', ' ').replace('_', ' ').replace('+', ' ').replace('-', ' '))
            if (norm.isBlank()) return null
            val normKeys = byId.keys()
            while (normKeys.hasNext()) {
                val k = normKeys.next() ?: continue
                if (normaliseChannelName(k.replace('.', ' ').replace('_', ' ').replace('+', ' ').replace('-', ' ')) != norm) continue
                val a = byId.optJSONArray(k)
                if (a != null && a.length() > 0) return parseArray(a)
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * Name-based lookup: matches the channel's normalised name against the
     * normalised channel ids in the cache.
     *
     * A candidate scores 1.0 when it covers every source token: tokens of
     * 4+ chars may be contained in a candidate token, shorter ones must
     * match exactly. Otherwise the score is the token Jaccard index.
     * Candidates scoring at least 0.6 are kept.
     *
     * We first try the cached [snapshot]; the full file parse only runs
     * when no snapshot could be built.
     */
    fun lookupByName(ctx: Context, channelName: String): List<Xtream.Programme>? {
        if (channelName.isBlank()) return null
        val target = normaliseChannelName(channelName)
        Log.d(TAG, "lookupByName('$channelName') normalised='$target'")
        if (target.isBlank()) return null

        // Fast path — lightweight snapshot built from JSON object keys directly
        val snap = snapshot(ctx)
        if (snap != null) {
            val r = snap.pickBest(target)
            Log.d(TAG, "  snapshot result: ${r?.size ?: 0} programmes (cache has ${snap.size()} candidates)")
            if (r == null || r.isEmpty()) {
                // Diagnose: show a few near-miss candidate names so we can spot why
                // the channel is missed. Keeps log noisy only on misses.
                val targetToks = target.split(' ').filter { it.length >= 3 }.toSet()
                val near = snap.candidatesContainingAny(targetToks, max = 8)
                Log.d(TAG, "  near-misses: $near")
            }
            return r
        }

        // Fallback — full parse of the cache file
        val cache = File(DataCache.dir(ctx.applicationContext), FILE_NAME)
        if (!cache.exists()) return null
        data class Hit(val key: String, val arr: JSONArray, val score: Double, val tokenCount: Int)
        return try {
            val root = JSONObject(cache.readText())
            val byId = root.optJSONObject("") ?: return null
            val sourceToks = target.split(' ').filter { it.isNotBlank() }.toSet()
            val longSource = sourceToks.filter { it.length >= 3 }
            if (longSource.isEmpty()) return null

            val candidates = ArrayList<Hit>()
            val keys = byId.keys()
            while (keys.hasNext()) {
                val channelId = keys.next() ?: continue
                val arr = byId.optJSONArray(channelId) ?: continue
                if (arr.length() == 0) continue
                val norm = normaliseChannelName(channelId.replace('.', ' ').replace('_', ' ').replace('+', ' ').replace('-', ' '))
                if (norm.isBlank()) continue
                val candToks = norm.split(' ').filter { it.isNotBlank() }.toSet()
                val sourceCovered = sourceToks.all { src ->
                    candToks.any { c -> if (src.length >= 4) c == src || c.contains(src) else c == src }
                }
                val jac = if (sourceCovered) 1.0 else (sourceToks.intersect(candToks).size.toDouble() /
                                                       maxOf(sourceToks.union(candToks).size.toDouble(), 1.0))
                if (jac >= 0.6) candidates += Hit(channelId, arr, jac, candToks.size)
            }
            val top = candidates.sortedWith(
                compareByDescending<Hit> { it.score }
                    .thenBy { it.tokenCount }
                    .thenByDescending { it.arr.length() }
            )
            Log.d(TAG, "  hits[${candidates.size}] top: " +
                top.take(5).joinToString(" | ") { String.format("", it.score) + "=" + it.key + "(${it.arr.length()})" })
            if (top.isEmpty()) {
                Log.d(TAG, "  no by_tvg_id match >=0.6 for '$target'")
                return null
            }
            val bestScore = top.first().score
            val bestSpec  = top.first().tokenCount
            val winners = top.filter { it.score == bestScore && it.tokenCount == bestSpec }
            val mergedAll = ArrayList<Xtream.Programme>()
            for (hit in winners) mergedAll += parseArray(hit.arr)
            val deduped = mergedAll.distinctBy { it.startTs }.sortedBy { it.startTs }
            Log.d(TAG, "  merged ${deduped.size} programmes from ${winners.size} channel-ids")
            if (deduped.isEmpty()) null else deduped
        } catch (_: Throwable) { null }
    }

    private fun parseArray(arr: JSONArray): List<Xtream.Programme> {
        val out = ArrayList<Xtream.Programme>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out += Xtream.Programme(
                title       = o.optString("title"),
                description = o.optString("desc"),
                startTs     = o.optLong("start"),
                stopTs      = o.optLong("stop")
            )
        }
        return out
    }

    /** Normalises a channel name into lowercase, space-separated tokens. */
    fun normaliseChannelName(s: String): String {
        var t = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        t = t.replace(Regex("(\\p{Ll})(\\p{Lu})"), "$1 $2")
        t = t.replace(Regex("(\\p{L})(\\d)"), "$1 $2")
        t = t.replace(Regex("(\\d)(\\p{L})"), "$1 $2")
        t = t.lowercase(Locale.US)
        // Strip a leading "prefix:" when the colon sits within the first 16 chars.
        val colon = t.indexOf(':')
        if (colon in 0..15) t = t.substring(colon + 1)
        // Replace every listed token with a space.
        val junk = listOf(
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        )
        for (j in junk) {
            t = t.replace(Regex("\\b" + Regex.escape(j) + "\\b"), " ")
        }
        // Anything that is not a letter or digit becomes a separator.
        return t.map { if (it.isLetterOrDigit()) it else ' ' }
                .joinToString("")
                .split(' ')
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .trim()
    }

    /**
     * Public read — builds (or returns cached) lightweight snapshot of the
     * cache file. Used by [lookupByName]. Invalidated by refreshNow().
     */
    @Synchronized
    fun snapshot(ctx: Context): Snapshot? {
        val cache = File(DataCache.dir(ctx.applicationContext), FILE_NAME)
        if (!cache.exists()) return null
        val mtime = cache.lastModified()
        cachedSnapshot?.let { if (mtime == cachedSnapshotMtime) return it }
        return try {
            val root = JSONObject(cache.readText())
            val byId = root.optJSONObject("") ?: return null
            val candidates = ArrayList<Snapshot.Candidate>(byId.length())
            val keys = byId.keys()
            while (keys.hasNext()) {
                val cid = keys.next() ?: continue
                val arr = byId.optJSONArray(cid) ?: continue
                if (arr.length() == 0) continue
                val norm = normaliseChannelName(cid.replace('.', ' ').replace('_', ' ').replace('+', ' ').replace('-', ' '))
                if (norm.isBlank()) continue
                val toks = norm.split(' ').filter { it.isNotBlank() }.toSet()
                if (toks.isEmpty()) continue
                candidates += Snapshot.Candidate(cid, arr, toks)
            }
            Snapshot(candidates).also {
                cachedSnapshot = it
                cachedSnapshotMtime = mtime
            }
        } catch (t: Throwable) {
            Log.w(TAG, "snapshot build failed: ${t.message}")
            null
        }
    }

    /** Snapshot of cache contents — safe to read from any thread. */
    class Snapshot(private val candidates: List<Candidate>) {
        data class Candidate(val id: String, val arr: JSONArray, val tokens: Set<String>)

        /** True if [pickBest] finds programmes for the target. */
        fun matches(target: String): Boolean = pickBest(target) != null

        fun size(): Int = candidates.size

        /** Diagnostic: first N candidate ids whose tokens overlap with the given set. */
        fun candidatesContainingAny(tokens: Set<String>, max: Int = 5): List<String> {
            if (tokens.isEmpty()) return emptyList()
            val out = ArrayList<String>(max)
            outer@ for (c in candidates) {
                for (ct in c.tokens) for (q in tokens) {
                    if (ct == q || ct.contains(q)) { out += c.id; if (out.size >= max) break@outer; continue@outer }
                }
            }
            return out
        }

        /** Find ALL best-scored candidates and merge their programme lists. */
        fun pickBest(target: String): List<Xtream.Programme>? {
            val sourceToks = target.split(' ').filter { it.isNotBlank() }.toSet()
            if (sourceToks.isEmpty()) return null

            var bestScore = 0.0
            var bestSpec  = Int.MAX_VALUE
            var winners   = ArrayList<JSONArray>()
            outer@ for (c in candidates) {
                // Source must be COVERED in candidate: for each source token,
                // a candidate token must be equal to it OR (if it's longer
                // than 3 chars) contain it as substring. Short tokens (<=3)
                // require exact match. Otherwise fall back to Jaccard.
                val covered = sourceToks.all { s ->
                    c.tokens.any { ct ->
                        if (s.length >= 4) ct == s || ct.contains(s) else ct == s
                    }
                }
                val score = if (covered) 1.0
                    else (sourceToks.intersect(c.tokens).size.toDouble()
                          / maxOf(sourceToks.union(c.tokens).size.toDouble(), 1.0))
                if (score < 0.6) continue@outer
                if (score > bestScore || (score == bestScore && c.tokens.size < bestSpec)) {
                    bestScore = score; bestSpec = c.tokens.size
                    winners = ArrayList<JSONArray>().apply { add(c.arr) }
                } else if (score == bestScore && c.tokens.size == bestSpec) {
                    winners.add(c.arr)
                }
            }
            if (winners.isEmpty()) return null
            val all = ArrayList<Xtream.Programme>()
            for (a in winners) all += parseArray(a)
            return all.distinctBy { it.startTs }.sortedBy { it.startTs }.takeIf { it.isNotEmpty() }
        }
    }

    /** Human-readable summary of the cache status. */
    fun stats(ctx: Context): String {
        val cache = File(DataCache.dir(ctx.applicationContext), FILE_NAME)
        if (!cache.exists()) return "EPG enrichment: not yet downloaded"
        return try {
            val root = JSONObject(cache.readText())
            val ok   = root.optJSONArray("sources_ok")?.length() ?: 0
            val bad  = root.optJSONArray("sources_failed")?.length() ?: 0
            val byId = root.optJSONObject("")
            val n    = byId?.length() ?: 0
            val age  = ((System.currentTimeMillis() - root.optLong("fetched_at")) / 3_600_000).toInt()
            "EPG enrichment: $n channels, sources ok=$ok fail=$bad, $age h old"
        } catch (_: Throwable) { "EPG enrichment: corrupt cache" }
    }

    // ── XMLTV parser (streaming) ──────────────────────────────────────────

    /**
     * Streams an XMLTV document and returns a channel-id → programmes map.
     * Only programmes with start times in [minTs, maxTs] are kept to bound
     * memory. Parsing errors are logged and the data gathered so far is
     * returned.
     *
     * Side effect: also populates [nameToId] with normalised display-name →
     * channel-id mappings (first mapping for a name wins).
     */
    private fun parseXmlTv(
        stream: InputStream,
        minTs: Long,
        maxTs: Long,
        nameToId: HashMap<String, String>
    ): Map<String, MutableList<Xtream.Programme>> {
        val out = HashMap<String, MutableList<Xtream.Programme>>()
        try {
            val pp = Xml.newPullParser()
            pp.setInput(stream, null)
            var inProg = false
            var inChan = false
            var cur    = ""
            var chanId = ""        // active <channel> id
            var curStart= 0L
            var curStop = 0L
            var title   = StringBuilder()
            var desc    = StringBuilder()
            var inTitle = false; var inDesc = false
            // Text of the current <display-name> inside a <channel>.
            var chanFirstDn = ""
            var inDn        = false
            var ev = pp.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    XmlPullParser.START_TAG -> when (pp.name) {
                        "channel" -> {
                            chanId      = pp.getAttributeValue(null, "id") ?: ""
                            inChan      = true
                        }
                        "display-name" -> if (inChan) { chanFirstDn = ""; inDn = true }
                        "programme" -> {
                            cur     = pp.getAttributeValue(null, "channel") ?: ""
                            curStart = parseXmltvTime(pp.getAttributeValue(null, "start"))
                            curStop  = parseXmltvTime(pp.getAttributeValue(null, "stop"))
                            title   = StringBuilder(); desc = StringBuilder()
                            inProg  = true
                        }
                        "title"    -> if (inProg) inTitle = true
                        "desc"     -> if (inProg) inDesc  = true
                    }
                    XmlPullParser.TEXT -> {
                        if (inTitle) title.append(pp.text ?: "")
                        else if (inDesc) desc.append(pp.text ?: "")
                        else if (inDn) chanFirstDn += (pp.text ?: "")
                    }
                    XmlPullParser.END_TAG -> when (pp.name) {
                        "display-name" -> {
                            if (inChan && chanId.isNotBlank() && chanFirstDn.isNotBlank()) {
                                val norm = normaliseChannelName(chanFirstDn)
                                if (norm.isNotBlank()) nameToId.putIfAbsent(norm, chanId)
                            }
                            inDn = false
                            chanFirstDn = ""
                        }
                        "channel" -> { inChan = false; chanId = "" }
                        "title"   -> inTitle = false
                        "desc"    -> inDesc  = false
                        "programme" -> {
                            if (curStart in minTs..maxTs && cur.isNotBlank() && title.isNotBlank()) {
                                // Missing stop time: assume a 30-minute slot.
                                out.getOrPut(cur) { ArrayList<Xtream.Programme>() } += Xtream.Programme(
                                    title       = title.toString().trim(),
                                    description = desc.toString().trim(),
                                    startTs     = curStart,
                                    stopTs      = if (curStop > 0) curStop else curStart + 1800
                                )
                            }
                            inProg = false
                        }
                    }
                }
                ev = pp.next()
            }
        } catch (t: Throwable) { Log.w(TAG, "" + t.message) }
        return out
    }

    private val xmltvFmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun parseXmltvTime(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        // Append a UTC offset when the timestamp carries none.
        val norm = if (s.length >= 14 && ' ' !in s) "$s +0000" else s
        return try { (xmltvFmt.parse(norm)?.time ?: 0L) / 1000 } catch (_: Throwable) { 0L }
    }

    data class Source(val id: String, val url: String)
}
