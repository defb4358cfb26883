package com.drabevik.tv

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV — categories on the left (with Xtream: "❤ Favorites" first, then the groups; M3U only:
 * the groups), the picked category's channels on the right.
 */
class LiveTvActivity : AppCompatActivity() {

    private lateinit var contentGrid: RecyclerView
    private lateinit var emptyMsg: TextView
    private var creds: Xtream.Creds? = null
    private var channels: List<M3uParser.Channel> = emptyList()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        val categoryList = findViewById<RecyclerView>(R.id.categoryList)
        contentGrid = findViewById(R.id.contentGrid)
        emptyMsg = findViewById(R.id.emptyMsg)
        categoryList.layoutManager = LinearLayoutManager(this)
        contentGrid.layoutManager = LinearLayoutManager(this)
        // With Xtream credentials the channels come from LiveCatalog. Without them, they come from
        // the saved M3U URL, if streams were set up.
        val c = currentCreds(this)
        creds = c

        CoroutineScope(Dispatchers.Main).launch {
            val ctx = applicationContext
            val (list, groups) = withContext(Dispatchers.IO) {
                if (c != null) {
                    val built = LiveCatalog.loadBuilt(ctx, c)
                    // Favorites always comes first in Xtream mode, even when loadBuilt returned
                    // null and there are no groups.
                    built?.channels.orEmpty() to listOf(FAVORITES) + built?.groupNames.orEmpty()
                } else {
                    val parsed = if (Storage.hasStreams(ctx)) M3uParser.fetchAndParse(Storage.get(ctx, "m3u_url")) else emptyList()
                    // distinct keeps each group in the order of its first channel in the playlist.
                    parsed to parsed.map { it.group }.distinct()
                }
            }
            channels = list
            val cats = CategoryAdapter(groups, { showCategory(it) })
            categoryList.adapter = cats
            cats.selectFirst()
        }
    }

    private fun showCategory(name: String) {
        val favs = Storage.favorites(this)
        // Favorites match on xtreamStreamId against the stored set. Every other category matches
        // on the channel's group name.
        val list = if (name == FAVORITES) channels.filter { it.xtreamStreamId in favs } else channels.filter { it.group == name }
        // A toggle made in the favourites list refreshes it, so an un-favourited channel leaves it.
        contentGrid.adapter = ChannelAdapter(list, creds, ::play) { _, _ -> if (name == FAVORITES) showCategory(name) }
        // Visible only for an empty category, e.g. Favorites with nothing marked.
        emptyMsg.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun play(c: M3uParser.Channel) {
        startActivity(PlayerActivity.intent(this, c.streamUrl, c.name, "live", c.xtreamStreamId, c.tvgId))
    }

    private companion object {
        const val FAVORITES = "❤ Favorites"
    }
}
