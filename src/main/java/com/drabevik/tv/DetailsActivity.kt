package com.drabevik.tv

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details of a movie (info + Watch) or a series (season tabs + episode list), loaded from the
 * Xtream server.
 */
class DetailsActivity : AppCompatActivity() {

    companion object {
        /** "movie" or "series" (String). */
        const val EXTRA_KIND = "kind"
        /** Xtream stream id of a movie or series id of a series (Int). */
        const val EXTRA_ID = "id"
        /** Movie or series name, shown until the details arrive (String). */
        const val EXTRA_NAME = "name"
        /** Container extension of a movie, e.g. "mkv" (String). */
        const val EXTRA_EXT = "ext"
    }

    private lateinit var episodeList: RecyclerView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // Without credentials nothing can be loaded, so the screen closes at once.
        val creds = currentCreds(this) ?: return finish()
        val id = intent.getIntExtra(EXTRA_ID, 0)
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val movie = intent.getStringExtra(EXTRA_KIND) == "movie"
        findViewById<TextView>(R.id.detailsTitle).text = name
        episodeList = findViewById(R.id.episodeList)
        episodeList.layoutManager = LinearLayoutManager(this)
        val watch = findViewById<View>(R.id.btnWatch)
        val episodes = findViewById<View>(R.id.btnEpisodes)
        if (movie) {
            for (v in listOf<View>(episodes, findViewById(R.id.seasonScroll), episodeList)) v.visibility = View.GONE
            // Built from the extras only to form the movie's URL. Fields the intent does not carry
            // stay empty or 0.
            val item = Xtream.VodItem(id, name, "", "", "", intent.getStringExtra(EXTRA_EXT).orEmpty(), 0L)
            watch.setOnClickListener { startActivity(PlayerActivity.intent(this, Xtream.vodUrl(creds, item), name, "movie", id)) }
        } else {
            watch.visibility = View.GONE
            episodes.setOnClickListener { episodeList.requestFocus() }
        }

        // The loading indicator hides once show returns. This includes when the details came back
        // null and nothing else changed.
        CoroutineScope(Dispatchers.Main).launch {
            if (movie) showMovie(creds, id) else showSeries(creds, id)
            findViewById<View>(R.id.detailsLoading).visibility = View.GONE
        }
    }

    private suspend fun showMovie(c: Xtream.Creds, id: Int) {
        val info = withContext(Dispatchers.IO) { Xtream.vodInfo(applicationContext, c, id) } ?: return
        if (info.name.isNotBlank()) findViewById<TextView>(R.id.detailsTitle).text = info.name
        val d = info.durationSec
        // 5400 s gives "1h 30m" and 2700 s gives "45m". Zero or less gives an empty part, which
        // the blank filter below drops.
        val duration = when { d <= 0 -> ""; d < 3600 -> "${d / 60}m"; else -> "${d / 3600}h ${d % 3600 / 60}m" }
        // The year is the first four characters of the release date. Blank parts are dropped
        // before joining.
        findViewById<TextView>(R.id.detailsMeta).text = listOf(yearAndRating(info.releaseDate.take(4), info.rating), duration, info.genre)
            .filter { it.isNotBlank() }.joinToString(" · ")
        findViewById<TextView>(R.id.detailsPlot).text = info.plot
        // Only non-blank fields appear, one "Label: value" per line. An empty result leaves the
        // view empty.
        findViewById<TextView>(R.id.detailsExtras).text =
            listOf("Cast" to info.cast, "Director" to info.director, "Country" to info.country, "Released" to info.releaseDate)
                .filter { it.second.isNotBlank() }.joinToString("\n") { "${it.first}: ${it.second}" }
    }

    private suspend fun showSeries(c: Xtream.Creds, id: Int) {
        val info = withContext(Dispatchers.IO) { Xtream.seriesInfo(applicationContext, c, id) } ?: return
        if (info.name.isNotBlank()) findViewById<TextView>(R.id.detailsTitle).text = info.name
        findViewById<TextView>(R.id.detailsPlot).text = info.plot
        val tabs = findViewById<LinearLayout>(R.id.seasonTabs)
        // One focusable tab per season. Moving D-pad focus onto a tab already switches the list,
        // and a click does the same.
        for (s in info.seasons) {
            tabs.addView(TextView(this).apply {
                text = "Season ${s.number}"
                isFocusable = true
                setBackgroundResource(R.drawable.season_tab_focus)
                // These padding values are raw pixels.
                setPadding(24, 12, 24, 12)
                setOnClickListener { showSeason(c, s) }
                setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showSeason(c, s) }
            })
        }
        // The first season shows at start. A series without seasons leaves the episode list empty.
        info.seasons.firstOrNull()?.let { showSeason(c, it) }
    }

    private fun showSeason(c: Xtream.Creds, s: Xtream.Season) {
        // A new adapter per season. The picked row index maps straight back into s.episodes, since
        // both lists share order.
        episodeList.adapter = ContentAdapter(s.episodes.map { it.title to "S${it.seasonNum} E${it.episodeNum}" }, simpleRow = true) {
            val e = s.episodes[it]
            startActivity(PlayerActivity.intent(this, Xtream.episodeUrl(c, e), e.title, "episode"))
        }
    }
}
