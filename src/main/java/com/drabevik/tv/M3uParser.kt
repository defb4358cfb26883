/*
 * Downloads an M3U playlist with a shared OkHttp client and turns it into Channel records.
 * fetchAndParse passes the response text to parse, which pairs each #EXTINF line with the next
 * non-comment line as its stream URL. parseChannel then takes the display name after the last
 * comma and reads quoted key="value" attributes for logo, group and id. An empty URL, a non-2xx
 * response or a network error gives an empty list instead of an exception.
 */
package com.drabevik.tv

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object M3uParser {

    data class Channel(
        val name: String,
        val streamUrl: String,
        val logo: String,
        val group: String,
        val tvgId: String,
        val xtreamStreamId: Int = 0
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun fetchAndParse(url: String): List<Channel> {
        if (url.isEmpty()) return emptyList()
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                parse(r.body?.string() ?: "")
            }
        } catch (_: Throwable) { emptyList() }
    }

    fun parse(content: String): List<Channel> {
        val out = ArrayList<Channel>()
        var pendingExtinf: String? = null
        for (raw in content.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                // A later #EXTINF replaces an earlier one that never got a URL, so that earlier
                // entry is silently dropped.
                line.startsWith("#EXTINF") -> pendingExtinf = line
                line.startsWith("#") -> {}
                pendingExtinf != null -> {
                    parseChannel(pendingExtinf, line)?.let { out.add(it) }
                    pendingExtinf = null
                }
            }
        }
        return out
    }

    private fun parseChannel(extinf: String, url: String): Channel? {
        // With no comma the default is empty, so the entry is rejected below; for "#EXTINF:-1
        // tvg-id="a",News" the name is "News".
        val name = extinf.substringAfterLast(',', "").trim()
        if (name.isEmpty()) return null
        val attrs = parseAttributes(extinf)
        return Channel(
            name = name,
            streamUrl = url,
            logo = attrs["tvg-logo"] ?: "",
            group = attrs["group-title"] ?: "Other",
            tvgId = attrs["tvg-id"] ?: ""
        )
    }

    private fun parseAttributes(line: String): Map<String, String> {
        val map = HashMap<String, String>()
        val re = Regex("""([a-zA-Z0-9\-]+)="([^"]*)"""")
        for (m in re.findAll(line)) {
            map[m.groupValues[1]] = m.groupValues[2]
        }
        return map
    }
}
