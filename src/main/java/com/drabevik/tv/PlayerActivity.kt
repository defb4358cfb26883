package com.drabevik.tv

class PlayerActivity : androidx.appcompat.app.AppCompatActivity() {
    companion object {
        /** Stream URL to play (String). */
        const val EXTRA_URL = "url"
        /** Channel name, movie title or episode title (String). */
        const val EXTRA_TITLE = "title"
        /** "live", "movie" or "episode" (String). */
        const val EXTRA_KIND = "kind"
        /** Xtream stream id of a live channel or movie (Int, 0 when unknown). */
        const val EXTRA_STREAM_ID = "stream_id"
        /** tvg-id / epg_channel_id of a live channel (String). */
        const val EXTRA_TVG_ID = "tvg_id"
    }
}
