package com.drabevik.tv

import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric

/** Fills DataCache from the stand-in the way the app does: LoadingActivity fetches and saves it. */
fun loadCatalog() {
    Robolectric.buildActivity(LoadingActivity::class.java).setup()
    TestEnv.waitFor(what = "LoadingActivity to fill the cache") { DataCache.isFresh(TestEnv.ctx) }
}

/** Lays [rv] out on a 1920×1080 screen and returns its row views. */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1920, 1080)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}
