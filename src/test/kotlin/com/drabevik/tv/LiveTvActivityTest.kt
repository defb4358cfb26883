/*
 * Robolectric tests of LiveTvActivity. Before each test, the live catalog and the EPG cache are
 * cleared; openLive builds the screen and waits until the category list has an adapter. The tests
 * follow Home's first tile to a playing channel, toggle favourites by long press, and watch a
 * row's now-playing line update from the server. A last test checks a playlist-only account, whose
 * groups and stream URLs come from the M3U file.
 */
package com.drabevik.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class LiveTvActivityTest {

    @Before
    fun reset() {
        LiveCatalog.invalidate()
        EpgCache.clear()
    }

    private fun openLive(): LiveTvActivity {
        val live = Robolectric.buildActivity(LiveTvActivity::class.java).setup().get()
        TestEnv.waitFor(what = "categories") { categories(live).adapter != null }
        return live
    }

    private fun categories(a: LiveTvActivity) = a.findViewById<RecyclerView>(R.id.categoryList)
    private fun channels(a: LiveTvActivity) = rows(a.findViewById(R.id.contentGrid))
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun liveTileLeadsToAChannelThatPlays() {
        TestEnv.activate()
        loadCatalog()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<ViewGroup>(R.id.tilesGrid).getChildAt(0).performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(LiveTvActivity::class.java.name, open.component?.className)
        val live = Robolectric.buildActivity(LiveTvActivity::class.java, open).setup().get()
        TestEnv.waitFor(what = "categories") { categories(live).adapter != null }

        // Favorites comes first, ahead of the server's categories.
        assertEquals(listOf("❤ Favorites", "News", "Sports"), rows(categories(live)).map { (it as TextView).text.toString() })
        // Index 2 is Sports, after Favorites and News.
        rows(categories(live))[2].performClick()
        val row = channels(live).first { text(it, R.id.rowTitle) == "Sky Sports 1" }
        row.performClick()
        // Live URLs carry no file extension here; the intent also holds stream id 103 and the
        // channel's tvg id.
        assertPlays(shadowOf(live).nextStartedActivity, "${Stubs.iptvBase()}/live/demo/secret/103", "Sky Sports 1", "live", 103, "SkySports1.uk")
    }

    @Test
    fun longPressedChannelIsListedUnderFavorites() {
        TestEnv.activate()
        loadCatalog()
        val live = openLive()
        val empty = live.findViewById<View>(R.id.emptyMsg)
        // Favorites is picked first and is still empty.
        assertEquals(View.VISIBLE, empty.visibility)

        rows(categories(live))[1].performClick()
        // A long press toggles the channel in or out of favourites.
        channels(live).first { text(it, R.id.rowTitle) == "News 24" }.performLongClick()
        rows(categories(live))[0].performClick()
        assertEquals(listOf("News 24"), channels(live).map { text(it, R.id.rowTitle) })
        assertEquals(View.GONE, empty.visibility)

        // Un-favouriting it from the favourites list drops it from that list.
        channels(live)[0].performLongClick()
        assertEquals(emptyList<String>(), channels(live).map { text(it, R.id.rowTitle) })
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun channelRowShowsTheNowPlayingLineFromTheServer() {
        TestEnv.activate()
        loadCatalog()
        val live = openLive()
        rows(categories(live))[1].performClick()
        val row = channels(live).first { text(it, R.id.rowTitle) == "News 24" }
        // Until the server answers, the EPG line shows "News"; the now-playing title then replaces
        // it.
        assertEquals("News", text(row, R.id.rowEpg))
        TestEnv.waitFor(what = "the EPG line") { text(row, R.id.rowEpg) == "📺 Morning News" }
    }

    @Test
    fun m3uOnlyListsGroupsAndPlaysThePlaylistUrl() {
        // Only an M3U URL is stored, with no server credentials.
        TestEnv.activate(withIptv = false)
        Storage.saveIptv(TestEnv.ctx, JSONObject().put("iptv", JSONObject().put("m3u_url", Stubs.m3uUrl())), 1)
        val live = openLive()

        // No Favorites entry in this mode: only the playlist's groups are listed.
        assertEquals(listOf("News", "Sports"), rows(categories(live)).map { (it as TextView).text.toString() })
        // The first group is picked on start.
        val row = channels(live).first { text(it, R.id.rowTitle) == "News 24" }
        row.performClick()
        // The URL comes straight from the playlist, .ts included, with stream id 0 and the tvg id
        // the playlist gives.
        assertPlays(shadowOf(live).nextStartedActivity, "${Stubs.iptvBase()}/live/demo/secret/102.ts", "News 24", "live", 0, "News24.uk")
    }
}
