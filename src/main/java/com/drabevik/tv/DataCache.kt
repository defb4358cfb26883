/*
 * Stores Xtream live, VOD and series listings as JSON files in an app cache subdirectory and keeps
 * the time of the last refresh in shared preferences. Each save function turns categories and
 * items into one JSON object and writes it through atomicWrite. Each load function reads the same
 * file back and returns null when the file is missing or cannot be parsed. Saving does not change
 * the refresh timestamp; only setLastRefresh and clear do, and isFresh compares that timestamp
 * with MAX_AGE_MS.
 */
package com.drabevik.tv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DataCache {
    /** Cache max age forcing a refresh — 7 days. */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    private const val DIR_NAME = "oneapp_cache"

    /** Filter out provider "category header" entries that aren't actually playable,
     *  decorator rows such as "***** FAVORITES *****" / "### REMUXES ###".
     *
     *  Filter rules:
     *   * The lowercased name (after stripping everything that is not a letter,
     *     digit or whitespace, and collapsing whitespace) contains any of the
     *     blocklist substrings.
     *   * The name is "decorative": it is at least 4 characters long, its first and
     *     last characters are both from a known punctuation set, AND it starts with
     *     one of a few doubled punctuation prefixes (otherwise normal titles like
     *     "X-Files" would be filtered).  */
    private val BLOCKLIST = listOf(
        "prime raw 60fps",
    )
    /**
     * Examples: "### REMUXES ###" is 15 characters, starts and ends with '#', and begins with
     * "##", so it returns true. "X-Files" starts with 'X', so it returns false. A blank or
     * whitespace-only name returns true before any other check runs.
     */
    fun isDecoratorOrBlocked(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return true
        // Normalise: lowercase + strip anything non-alphanumeric and non-whitespace,
        // then collapse whitespace.  Catches "Prime Raw 60FPS" / "PRIME RAW 60fps" etc.
        val norm = trimmed.lowercase().filter { it.isLetterOrDigit() || it.isWhitespace() }
            .replace(Regex("\\s+"), " ").trim()
        // Matching uses the normalised string, so "PRIME RAW: 60FPS" becomes "prime raw 60fps" and
        // is blocked. A blocked name is rejected whatever its length.
        if (BLOCKLIST.any { bl -> norm.contains(bl) }) return true
        // Decorative-row check.
        val decoSet = setOf('#', '=', '-', '_', '*', '~', '>', '<', '★', '☆')
        // Short names that passed the blocklist are kept, so "-->" returns false even though it is
        // all punctuation.
        if (trimmed.length < 4) return false
        val deco = trimmed.first() in decoSet && trimmed.last() in decoSet
        val twoChar = trimmed.startsWith("##") || trimmed.startsWith("==") ||
                      trimmed.startsWith("--") || trimmed.startsWith("__") ||
                      trimmed.startsWith("**") || trimmed.startsWith("~~") ||
                      trimmed.startsWith(">>") || trimmed.startsWith("★★")
        // Both conditions must hold: "**New Movie" starts with "**" but ends in 'e', so it is
        // kept.
        return deco && twoChar
    }

    fun dir(ctx: Context): File {
        val d = File(ctx.applicationContext.cacheDir, DIR_NAME)
        // Every save and load builds its path from here, so the directory is created on first use.
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun stateFile(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("oneapp_state", Context.MODE_PRIVATE)

    fun lastRefreshMs(ctx: Context): Long =
        stateFile(ctx).getLong("data_last_refresh_ms", 0L)

    fun setLastRefresh(ctx: Context) {
        stateFile(ctx).edit().putLong("data_last_refresh_ms", System.currentTimeMillis()).apply()
    }

    fun isFresh(ctx: Context): Boolean {
        val ts = lastRefreshMs(ctx)
        // 0 is the default when the key is absent, meaning there has never been a refresh or clear
        // has run.
        if (ts <= 0L) return false
        // The comparison is strict, so data exactly 7 days old counts as stale. A timestamp later
        // than the current clock gives a negative difference and counts as fresh.
        return (System.currentTimeMillis() - ts) < MAX_AGE_MS
    }

    /**
     * Only live.json is checked; the VOD and series files may still be absent when this returns
     * true.
     */
    fun hasAnyData(ctx: Context): Boolean =
        File(dir(ctx), "live.json").exists()

    /** Atomic-ish write: write to a sibling .tmp then rename. */
    private fun atomicWrite(target: File, content: String) {
        // The temporary file sits in the same directory as the target, so the rename stays within
        // one directory.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(content)
        // If writeText throws, the exception reaches the caller and the previous target file is
        // left unchanged.
        if (target.exists()) target.delete()
        tmp.renameTo(target)
    }

    // ── LIVE ─────────────────────────────────────────────────────────────────

    fun saveLive(ctx: Context, categories: List<Xtream.Category>, streams: List<Xtream.Stream>) {
        val obj = JSONObject()
        val catArr = JSONArray()
        // The keys "id" and "name" must match what toCategories reads back.
        categories.forEach { catArr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        obj.put("categories", catArr)
        val sArr = JSONArray()
        streams.forEach { s ->
            sArr.put(JSONObject()
                .put("stream_id", s.streamId).put("name", s.name).put("icon", s.icon)
                .put("category_id", s.categoryId).put("epg_id", s.epgId))
        }
        obj.put("streams", sArr)
        // The stream keys written here must match the names that loadLive reads.
        atomicWrite(File(dir(ctx), "live.json"), obj.toString())
    }

    fun loadLive(ctx: Context): Pair<List<Xtream.Category>, List<Xtream.Stream>>? {
        val f = File(dir(ctx), "live.json")
        if (!f.exists()) return null
        // Any parse failure, such as truncated JSON or a non-object array element, makes the
        // result null, so callers treat a corrupt file the same as a missing one.
        return runCatching {
            val o = JSONObject(f.readText())
            // If "categories" is absent, toCategories receives null and returns an empty list.
            val cats = o.optJSONArray("categories").toCategories()
            val arr = o.optJSONArray("streams") ?: JSONArray()
            // Decorator filtering runs while reading, so the saved file still holds every row; VOD
            // and series loads do not filter.
            val streams = (0 until arr.length()).asSequence().map { i ->
                val s = arr.getJSONObject(i)
                // Missing fields fall back to the org.json opt defaults, for example stream_id
                // becomes 0.
                Xtream.Stream(s.optInt("stream_id"), s.optString("name"),
                              s.optString("icon"), s.optString("category_id"), s.optString("epg_id"))
            }
                // Also strip decorator and blocklisted rows on load.
                .filterNot { isDecoratorOrBlocked(it.name) }
                .toList()
            cats to streams
        }.getOrNull()
    }

    // ── VOD ──────────────────────────────────────────────────────────────────

    fun saveVod(ctx: Context, categories: List<Xtream.Category>,
                byCategory: Map<String, List<Xtream.VodItem>>) {
        val obj = JSONObject()
        val catArr = JSONArray()
        categories.forEach { catArr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        obj.put("categories", catArr)
        val byCat = JSONObject()
        byCategory.forEach { (cid, items) ->
            val arr = JSONArray()
            items.forEach { v ->
                arr.put(JSONObject()
                    .put("stream_id", v.streamId).put("name", v.name).put("cover", v.cover)
                    .put("rating", v.rating).put("year", v.year).put("ext", v.ext)
                    .put("added", v.addedTs))
            }
            // The category id becomes the JSON key, so each category appears once, as it does in
            // the source Map.
            byCat.put(cid, arr)
        }
        obj.put("by_category", byCat)
        atomicWrite(File(dir(ctx), "vod.json"), obj.toString())
    }

    fun loadVod(ctx: Context):
        Pair<List<Xtream.Category>, Map<String, List<Xtream.VodItem>>>? {
        val f = File(dir(ctx), "vod.json")
        if (!f.exists()) return null
        return runCatching {
            val o = JSONObject(f.readText())
            val cats = o.optJSONArray("categories").toCategories()
            val byCat = o.optJSONObject("by_category") ?: JSONObject()
            // A HashMap does not keep key order, so the display order of categories comes from the
            // cats list.
            val map = HashMap<String, List<Xtream.VodItem>>()
            for (cid in byCat.keys()) {
                val arr = byCat.optJSONArray(cid) ?: continue
                map[cid] = (0 until arr.length()).map { i ->
                    val x = arr.getJSONObject(i)
                    // ext defaults to "mp4" when absent, and added defaults to 0.
                    Xtream.VodItem(x.optInt("stream_id"), x.optString("name"),
                                   x.optString("cover"), x.optString("rating"),
                                   x.optString("year"), x.optString("ext", "mp4"),
                                   x.optLong("added"))
                }
            }
            cats to map
        }.getOrNull()
    }

    // ── SERIES ───────────────────────────────────────────────────────────────

    fun saveSeries(ctx: Context, categories: List<Xtream.Category>,
                   byCategory: Map<String, List<Xtream.SeriesItem>>) {
        val obj = JSONObject()
        val catArr = JSONArray()
        categories.forEach { catArr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        obj.put("categories", catArr)
        val byCat = JSONObject()
        byCategory.forEach { (cid, items) ->
            val arr = JSONArray()
            items.forEach { s ->
                arr.put(JSONObject()
                    .put("series_id", s.seriesId).put("name", s.name).put("cover", s.cover)
                    .put("plot", s.plot).put("rating", s.rating).put("year", s.year))
            }
            // This uses the same by_category layout as VOD, with series_id instead of stream_id.
            byCat.put(cid, arr)
        }
        obj.put("by_category", byCat)
        atomicWrite(File(dir(ctx), "series.json"), obj.toString())
    }

    fun loadSeries(ctx: Context):
        Pair<List<Xtream.Category>, Map<String, List<Xtream.SeriesItem>>>? {
        val f = File(dir(ctx), "series.json")
        if (!f.exists()) return null
        return runCatching {
            val o = JSONObject(f.readText())
            val cats = o.optJSONArray("categories").toCategories()
            val byCat = o.optJSONObject("by_category") ?: JSONObject()
            val map = HashMap<String, List<Xtream.SeriesItem>>()
            for (cid in byCat.keys()) {
                val arr = byCat.optJSONArray(cid) ?: continue
                map[cid] = (0 until arr.length()).map { i ->
                    val x = arr.getJSONObject(i)
                    // Unlike live streams, series rows are returned unfiltered.
                    Xtream.SeriesItem(x.optInt("series_id"), x.optString("name"),
                                      x.optString("cover"), x.optString("plot"),
                                      x.optString("rating"), x.optString("year"))
                }
            }
            cats to map
        }.getOrNull()
    }

    // ── util ─────────────────────────────────────────────────────────────────

    private fun JSONArray?.toCategories(): List<Xtream.Category> {
        // A null receiver lets callers pass optJSONArray results directly, without a null check.
        if (this == null) return emptyList()
        return (0 until length()).map { i ->
            val c = getJSONObject(i); Xtream.Category(c.optString("id"), c.optString("name"))
        }
    }

    fun clear(ctx: Context) {
        // listFiles returns null if the path is not a directory, in which case nothing is deleted.
        // Otherwise every file in it, including any leftover .tmp file, is removed.
        dir(ctx).listFiles()?.forEach { it.delete() }
        // After this call, isFresh returns false until setLastRefresh is called again.
        stateFile(ctx).edit().remove("data_last_refresh_ms").apply()
    }
}
