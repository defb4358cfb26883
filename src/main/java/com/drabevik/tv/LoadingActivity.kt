package com.drabevik.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the live, movie and series catalogs from the IPTV server into
 * [DataCache], marks the refresh and returns to Home.
 */
class LoadingActivity : AppCompatActivity() {

    private lateinit var stage: TextView
    private lateinit var bar: ProgressBar
    private lateinit var percent: TextView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val creds = currentCreds(this)
        // There is no server to load from, so go straight home.
        if (creds == null) {
            openHome()
            return
        }
        setContentView(R.layout.activity_loading)
        stage = findViewById(R.id.loadingStage)
        bar = findViewById(R.id.loadingBar)
        percent = findViewById(R.id.loadingPercent)

        CoroutineScope(Dispatchers.Main).launch {
            val ctx = applicationContext
            show("Loading live channels…", 0)
            val live = withContext(Dispatchers.IO) {
                Xtream.liveCategories(ctx, creds) to Xtream.liveStreams(ctx, creds)
            }
            // An empty live list stops the refresh. Nothing is saved, the last refresh time stays,
            // and the message remains on screen.
            if (live.second.isEmpty()) {
                stage.text = "Couldn't load the channel list from the IPTV server. Check the connection and try Refresh."
                return@launch
            }
            withContext(Dispatchers.IO) { DataCache.saveLive(ctx, live.first, live.second) }

            show("Loading movies…", 30)
            val vodCats = withContext(Dispatchers.IO) { Xtream.vodCategories(ctx, creds) }
            val movies = perCategory(vodCats, "Loading movies…", 30, 30) { Xtream.vodStreams(ctx, creds, it) }
            withContext(Dispatchers.IO) { DataCache.saveVod(ctx, vodCats, movies) }

            show("Loading series…", 60)
            val seriesCats = withContext(Dispatchers.IO) { Xtream.seriesCategories(ctx, creds) }
            val series = perCategory(seriesCats, "Loading series…", 60, 35) { Xtream.seriesList(ctx, creds, it) }
            withContext(Dispatchers.IO) { DataCache.saveSeries(ctx, seriesCats, series) }

            // The refresh time is set and LiveCatalog invalidated only after all three catalogs
            // are saved.
            DataCache.setLastRefresh(ctx)
            LiveCatalog.invalidate()
            show("Done", 100)
            openHome()
        }
    }

    /** Fetches each category's items off the main thread, moving the percent from [from] by [span]. */
    private suspend fun <T> perCategory(
        cats: List<Xtream.Category>, label: String, from: Int, span: Int, fetch: (String) -> List<T>
    ): Map<String, List<T>> {
        val out = HashMap<String, List<T>>()
        // Categories are fetched one by one. An empty list skips the loop, so there is no division
        // by zero.
        for ((i, cat) in cats.withIndex()) {
            // A category id that appears twice keeps the later result.
            out[cat.id] = withContext(Dispatchers.IO) { fetch(cat.id) }
            // Example: from 30, span 30, three categories gives 40, 50, 60. The last category
            // always lands exactly on from + span.
            show("$label ${cat.name}", from + span * (i + 1) / cats.size)
        }
        return out
    }

    private fun show(text: String, pct: Int) {
        stage.text = text
        bar.progress = pct
        percent.text = "$pct%"
    }

    private fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
