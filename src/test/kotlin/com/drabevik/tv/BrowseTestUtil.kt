package com.drabevik.tv

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric

/** Fills DataCache from the stand-in the way the app does: LoadingActivity fetches and saves it. */
fun loadCatalog() {
    // setup alone starts the fetch. Freshness is awaited instead of a finish, so the cache is
    // known complete.
    Robolectric.buildActivity(LoadingActivity::class.java).setup()
    TestEnv.waitFor(what = "LoadingActivity to fill the cache") { DataCache.isFresh(TestEnv.ctx) }
}

/** Lays [rv] out on a 1920×1080 screen and returns its row views. */
fun rows(rv: RecyclerView): List<View> {
    // RecyclerView creates child views only during layout, and Robolectric runs none on its own.
    // Only rows fitting within 1080 px come back.
    rv.measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1920, 1080)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/** Checks that [play] starts the player on [url] with these extras. */
fun assertPlays(play: Intent, url: String, title: String, kind: String, streamId: Int = 0, tvgId: String = "") {
    assertEquals(PlayerActivity::class.java.name, play.component?.className)
    // Compared as one list, so a failure shows all five extras at once. A missing stream id reads
    // as -1.
    assertEquals(listOf(url, title, kind, streamId, tvgId), with(PlayerActivity) {
        listOf(play.getStringExtra(EXTRA_URL), play.getStringExtra(EXTRA_TITLE), play.getStringExtra(EXTRA_KIND),
            play.getIntExtra(EXTRA_STREAM_ID, -1), play.getStringExtra(EXTRA_TVG_ID))
    })
}
