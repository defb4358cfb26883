/*
 * Walks the movie and series paths from Home's tiles to playback. Before each test, LiveCatalog is
 * cleared, the device activated and DataCache filled by running LoadingActivity. Robolectric
 * records started intents without opening them, so each step builds the next activity from the
 * intent the previous one started. It then waits for that screen's asynchronous content and checks
 * the shown text and the player intent.
 */
package com.drabevik.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Before
    fun setUp() {
        LiveCatalog.invalidate()
        TestEnv.activate()
        loadCatalog()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Clicks Home's tile [index] and returns the intent it starts. */
    private fun homeTile(index: Int): Intent {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Tile 1 opens movies and tile 2 opens series, as HomeActivityTest also checks.
        home.findViewById<ViewGroup>(R.id.tilesGrid).getChildAt(index).performClick()
        return shadowOf(home).nextStartedActivity
    }

    /** The browser's item rows once the first category is listed. */
    private fun items(a: Activity): List<View> {
        val grid = a.findViewById<RecyclerView>(R.id.contentGrid)
        // The adapter is set only once the first category's items are ready, so rows can lay them
        // out after this.
        TestEnv.waitFor(what = "items") { grid.adapter != null }
        return rows(grid)
    }

    @Test
    fun movieTileLeadsThroughDetailsToPlayback() {
        val open = homeTile(1)
        assertEquals(VodActivity::class.java.name, open.component?.className)
        val vod = Robolectric.buildActivity(VodActivity::class.java, open).setup().get()
        val row = items(vod).first { text(it, R.id.contentTitle) == "Night Train" }
        assertEquals("2021 · ★ 6.4", text(row, R.id.contentMeta))
        row.performClick()

        val details = Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(vod).nextStartedActivity).setup().get()
        // The plot arrives after the screen opens, so the test waits for it before checking the
        // rest.
        TestEnv.waitFor(what = "the plot") { text(details, R.id.detailsPlot) == "A heist goes wrong on the last train to the coast." }
        assertEquals("2021 · ★ 6.4 · 1h 45m · Action", text(details, R.id.detailsMeta))
        assertEquals(View.GONE, details.findViewById<View>(R.id.detailsLoading).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnEpisodes).visibility)
        details.findViewById<View>(R.id.btnWatch).performClick()
        // assertPlays reads the stream id with -1 as fallback and expects an empty tvg id by
        // default, so the intent must carry stream id 202 and an empty tvg id extra rather than
        // leave them out.
        assertPlays(shadowOf(details).nextStartedActivity, "${Stubs.iptvBase()}/movie/demo/secret/202.mkv", "Night Train", "movie", 202)
    }

    @Test
    fun seriesSeasonTabListsEpisodesThatPlay() {
        val open = homeTile(2)
        assertEquals(SeriesActivity::class.java.name, open.component?.className)
        val series = Robolectric.buildActivity(SeriesActivity::class.java, open).setup().get()
        items(series).first { text(it, R.id.contentTitle) == "Office Hours" }.performClick()

        val details = Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(series).nextStartedActivity).setup().get()
        val tabs = details.findViewById<ViewGroup>(R.id.seasonTabs)
        // The tabs appear once the series info arrives; this show has two seasons.
        TestEnv.waitFor(what = "season tabs") { tabs.childCount == 2 }
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnWatch).visibility)
        tabs.getChildAt(1).performClick()
        val episodes = rows(details.findViewById(R.id.episodeList))
        assertEquals(listOf("S2 E1", "S2 E2"), episodes.map { text(it, R.id.rowMeta) })
        episodes[1].performClick()
        // The title joins the show name, SxxEyy and the episode title; the stream id extra is
        // expected to be 0 here.
        assertPlays(shadowOf(details).nextStartedActivity, "${Stubs.iptvBase()}/series/demo/secret/4004.mkv", "Office Hours - S02E02 - Away Day", "episode")
    }
}
