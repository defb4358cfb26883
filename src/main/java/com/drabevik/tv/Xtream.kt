/*
 * Talks to a player_api.php style server: it builds query URLs from credentials, fetches them
 * through Net.get and turns the JSON replies into data classes for live channels, movies, series
 * and programme guides. Every fetch goes through fetchArray or fetchObject, which turn a missing
 * response, a non-2xx code or any exception into null. The public methods then turn that null into
 * an empty list or a null result. Movie and series detail replies are stored in InfoCache under
 * their id and read from there before any network call. Playback URLs are built from the server,
 * user and password alone, with no request.
 */
package com.drabevik.tv

import android.content.Context
import android.util.Base64
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Xtream Codes client. */
object Xtream {

    data class Creds(val server: String, val user: String, val pass: String) {
        fun apiUrl(action: String, extra: Map<String, String> = emptyMap()): String {
            val sb = StringBuilder(server.trimEnd('/'))
                .append("/player_api.php?username=").append(URLEncoder.encode(user, "UTF-8"))
                .append("&password=").append(URLEncoder.encode(pass, "UTF-8"))
                .append("&action=").append(action)
            for ((k, v) in extra) sb.append('&').append(k).append('=')
                .append(URLEncoder.encode(v, "UTF-8"))
            return sb.toString()
        }
    }

    data class Category(val id: String, val name: String)

    data class Stream(val streamId: Int, val name: String, val icon: String, val categoryId: String, val epgId: String)

    /**
     * Accepts either a bare JSON array or an object whose "data" field holds one. An object
     * without "data" gives an empty array rather than null, so callers see no items instead of a
     * failure. An empty body, a non-2xx code or a parse exception gives null.
     */
    private fun fetchArray(ctx: Context, url: String, timeoutMs: Long = 8000): JSONArray? = try {
        val r = Net.get(ctx, url, timeoutMs)
        when {
            r == null -> null
            r.code !in 200..299 || r.body.isEmpty() -> null
            // Trimming first keeps leading whitespace or newlines from sending an array body into
            // the object branch.
            r.body.trim().startsWith("[") -> JSONArray(r.body.trim())
            else -> JSONObject(r.body.trim()).optJSONArray("data") ?: JSONArray()
        }
    } catch (_: Throwable) { null }

    /**
     * Unlike fetchArray, an empty 2xx body becomes an empty object, so the parsers fall back to
     * their defaults for every field. A body that is a JSON array makes JSONObject throw, which is
     * caught and gives null.
     */
    private fun fetchObject(ctx: Context, url: String, timeoutMs: Long = 8000): JSONObject? = try {
        val r = Net.get(ctx, url, timeoutMs)
        if (r == null || r.code !in 200..299) null else JSONObject(r.body.ifEmpty { "{}" })
    } catch (_: Throwable) { null }

    fun liveCategories(ctx: Context, c: Creds): List<Category> =
        parseCategories(fetchArray(ctx, c.apiUrl("get_live_categories")))

    /**
     * Without catId no category_id parameter is added to the query.
     */
    fun liveStreams(ctx: Context, c: Creds, catId: String? = null): List<Stream> {
        val extra = if (catId != null) mapOf("category_id" to catId) else emptyMap()
        return parseStreams(fetchArray(ctx, c.apiUrl("get_live_streams", extra)))
    }

    fun liveStreamUrl(c: Creds, streamId: Int): String =
        "${c.server.trimEnd('/')}/live/${c.user}/${c.pass}/$streamId"

    data class VodItem(
        val streamId: Int, val name: String, val cover: String,
        val rating: String, val year: String, val ext: String,
        val addedTs: Long,
    )

    fun vodCategories(ctx: Context, c: Creds): List<Category> =
        parseCategories(fetchArray(ctx, c.apiUrl("get_vod_categories")))

    fun vodStreams(ctx: Context, c: Creds, catId: String? = null): List<VodItem> {
        val extra = if (catId != null) mapOf("category_id" to catId) else emptyMap()
        val arr = fetchArray(ctx, c.apiUrl("get_vod_streams", extra)) ?: return emptyList()
        /**
         * Entries that are not objects are dropped. Missing fields become 0 or "" through the opt
         * defaults, and an empty ext leaves vodUrl with a trailing dot.
         */
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            VodItem(
                streamId = o.optInt("stream_id"),
                name = o.optString("name"),
                cover = o.optString("stream_icon"),
                rating = o.optString("rating"),
                year = o.optString("year"),
                ext = o.optString("container_extension", ""),
                addedTs = o.optLong("added"),
            )
        }
    }

    fun vodUrl(c: Creds, item: VodItem): String =
        "${c.server.trimEnd('/')}/movie/${c.user}/${c.pass}/${item.streamId}.${item.ext}"

    data class VodInfo(
        val name: String, val plot: String, val cast: String,
        val director: String, val genre: String,
        val releaseDate: String, val durationSec: Int,
        val rating: String, val country: String,
    )

    /**
     * A cache hit is parsed without any network call. Only successful fetches are written, so a
     * failed request is tried again on the next call. The plain "$streamId.json" key differs from
     * the "series_info_" prefix used by seriesInfo, so movie and series entries cannot share a
     * file.
     */
    fun vodInfo(ctx: Context, c: Creds, streamId: Int): VodInfo? {
        val cacheKey = "$streamId.json"
        // Cached responses stay valid for seven days.
        InfoCache.read(ctx, cacheKey, 604_800_000L)?.let {
            return parseVodInfo(JSONObject(it))
        }
        val obj = fetchObject(ctx, c.apiUrl("get_vod_info", mapOf("vod_id" to streamId.toString()))) ?: return null
        InfoCache.write(ctx, cacheKey, obj.toString())
        return parseVodInfo(obj)
    }

    /**
     * A missing "info" or "movie_data" is replaced by an empty object, so every field falls back
     * to "" or 0. The name prefers movie_data over info, the plot prefers "plot" over
     * "description", and the date prefers "releasedate" over "release_date".
     */
    private fun parseVodInfo(obj: JSONObject): VodInfo {
        val info = obj.optJSONObject("info") ?: JSONObject()
        val md = obj.optJSONObject("movie_data") ?: JSONObject()
        return VodInfo(
            name = md.optString("name").ifBlank { info.optString("name") },
            plot = info.optString("plot").ifBlank { info.optString("description") },
            cast = info.optString("cast"),
            director = info.optString("director"),
            genre = info.optString("genre"),
            releaseDate = info.optString("releasedate").ifBlank { info.optString("release_date") },
            durationSec = info.optInt("duration_secs", 0),
            rating = info.optString("rating"),
            country = info.optString("country"),
        )
    }

    data class SeriesItem(
        val seriesId: Int, val name: String, val cover: String,
        val plot: String, val rating: String, val year: String,
    )

    fun seriesCategories(ctx: Context, c: Creds): List<Category> =
        parseCategories(fetchArray(ctx, c.apiUrl("get_series_categories")))

    fun seriesList(ctx: Context, c: Creds, catId: String? = null): List<SeriesItem> {
        val extra = if (catId != null) mapOf("category_id" to catId) else emptyMap()
        /**
         * Same shape as vodStreams, but the cover is read from "cover" rather than "stream_icon".
         */
        val arr = fetchArray(ctx, c.apiUrl("get_series", extra)) ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            SeriesItem(
                seriesId = o.optInt("series_id"),
                name = o.optString("name"),
                cover = o.optString("cover"),
                plot = o.optString("plot"),
                rating = o.optString("rating"),
                year = o.optString("year"),
            )
        }
    }

    data class Episode(
        val id: String, val title: String, val episodeNum: Int,
        val seasonNum: Int, val ext: String, val plot: String,
        val cover: String,
    )

    data class Season(val number: Int, val episodes: List<Episode>)

    data class SeriesInfo(
        val name: String, val plot: String, val cover: String,
        val seasons: List<Season>,
    )

    fun seriesInfo(ctx: Context, c: Creds, seriesId: Int): SeriesInfo? {
        val key = "series_info_$seriesId.json"
        val obj = run {
            val cached = InfoCache.read(ctx, key, 604_800_000L)
            if (cached != null) JSONObject(cached)
            else {
                // This return is non-local: it leaves seriesInfo itself with null, not just the
                // run block.
                val fetched = fetchObject(ctx, c.apiUrl("get_series_info", mapOf("series_id" to seriesId.toString())))
                    ?: return null
                InfoCache.write(ctx, key, fetched.toString())
                fetched
            }
        }
        val info = obj.optJSONObject("info") ?: JSONObject()
        val eps = obj.optJSONObject("episodes") ?: JSONObject()
        val seasons = mutableListOf<Season>()
        /**
         * Each key of "episodes" is one season. A key that is not a number maps to season 1, so
         * keys "a" and "b" would both produce a Season numbered 1.
         */
        eps.keys().forEach { seasonKey ->
            val arr = eps.optJSONArray(seasonKey) ?: return@forEach
            val list = mutableListOf<Episode>()
            val seasonNum = seasonKey.toIntOrNull() ?: 1
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val epInfo = e.optJSONObject("info") ?: JSONObject()
                list += Episode(
                    id = e.optString("id"),
                    title = e.optString("title"),
                    episodeNum = e.optInt("episode_num"),
                    seasonNum = seasonNum,
                    ext = e.optString("container_extension", ""),
                    plot = epInfo.optString("plot"),
                    cover = epInfo.optString("movie_image"),
                )
            }
            // sortedBy is stable, so episodes with the same episode_num, or seasons with the same
            // number, keep the order in which the keys and arrays were read.
            seasons += Season(seasonNum, list.sortedBy { it.episodeNum })
        }
        return SeriesInfo(
            name = info.optString("name"),
            plot = info.optString("plot"),
            cover = info.optString("cover"),
            seasons = seasons.sortedBy { it.number },
        )
    }

    fun episodeUrl(c: Creds, episode: Episode): String =
        "${c.server.trimEnd('/')}/series/${c.user}/${c.pass}/${episode.id}.${episode.ext}"

    data class Programme(val title: String, val description: String, val startTs: Long, val stopTs: Long) {
        /**
         * The interval is half-open: at epoch equal to stopTs this programme is over, and one
         * starting then is live. epoch must be in the same unit as startTs and stopTs.
         */
        fun isLiveAt(epoch: Long): Boolean {
            return epoch < stopTs && startTs <= epoch
        }
    }

    /**
     * Uses a 20 second timeout instead of the 8 second default, and sends limit as a query
     * parameter.
     */
    fun shortEpg(ctx: Context, c: Creds, streamId: Int, limit: Int = 4): List<Programme> {
        val obj = fetchObject(
            ctx,
            c.apiUrl("get_short_epg", mapOf("stream_id" to streamId.toString(), "limit" to limit.toString())),
            20_000,
        ) ?: return emptyList()
        val arr = obj.optJSONArray("epg_listings") ?: return emptyList()
        return parseEpgListings(arr)
    }

    /**
     * Same reply shape as shortEpg but without a limit, and with a 30 second timeout.
     */
    fun fullEpg(ctx: Context, c: Creds, streamId: Int): List<Programme> {
        val obj = fetchObject(
            ctx,
            c.apiUrl("get_simple_data_table", mapOf("stream_id" to streamId.toString())),
            30_000,
        ) ?: return emptyList()
        val arr = obj.optJSONArray("epg_listings") ?: return emptyList()
        return parseEpgListings(arr)
    }

    /**
     * Title and description are Base64-decoded. The timestamps are read as strings, and a missing
     * or non-numeric value becomes 0, which sorts that entry first.
     */
    private fun parseEpgListings(arr: JSONArray): List<Programme> =
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            Programme(
                title = b64(o.optString("title")),
                description = b64(o.optString("description")),
                startTs = o.optString("start_timestamp").toLongOrNull() ?: 0L,
                stopTs = o.optString("stop_timestamp").toLongOrNull() ?: 0L,
            )
        }.sortedBy { it.startTs }

    /**
     * If decoding throws, the raw string is returned unchanged, so the caller always gets text.
     */
    private fun b64(s: String): String = try {
        if (s.isEmpty()) "" else String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Throwable) { s }

    /**
     * A null array gives an empty list and non-object entries are skipped. Ids stay strings, so
     * they can be passed back as category_id without conversion.
     */
    private fun parseCategories(arr: JSONArray?): List<Category> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Category>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += Category(o.optString("category_id"), o.optString("category_name"))
        }
        return out
    }

    /**
     * Missing fields default to 0 or "". epgId is taken from "epg_channel_id".
     */
    private fun parseStreams(arr: JSONArray?): List<Stream> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Stream>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += Stream(
                streamId = o.optInt("stream_id"),
                name = o.optString("name"),
                icon = o.optString("stream_icon"),
                categoryId = o.optString("category_id"),
                epgId = o.optString("epg_channel_id"),
            )
        }
        return out
    }
}
