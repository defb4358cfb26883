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
            if (live.second.isEmpty()) {
                stage.text = "Couldn't load the channel list from the IPTV server. Check the connection and try Refresh."
                return@launch
            }
            withContext(Dispatchers.IO) { DataCache.saveLive(ctx, live.first, live.second) }

            show("Loading movies…", 30)
            val vodCats = withContext(Dispatchers.IO) { Xtream.vodCategories(ctx, creds) }
            val movies = HashMap<String, List<Xtream.VodItem>>()
            for ((i, cat) in vodCats.withIndex()) {
                movies[cat.id] = withContext(Dispatchers.IO) { Xtream.vodStreams(ctx, creds, cat.id) }
                show("Loading movies… ${cat.name}", 30 + 30 * (i + 1) / vodCats.size)
            }
            withContext(Dispatchers.IO) { DataCache.saveVod(ctx, vodCats, movies) }

            show("Loading series…", 60)
            val seriesCats = withContext(Dispatchers.IO) { Xtream.seriesCategories(ctx, creds) }
            val series = HashMap<String, List<Xtream.SeriesItem>>()
            for ((i, cat) in seriesCats.withIndex()) {
                series[cat.id] = withContext(Dispatchers.IO) { Xtream.seriesList(ctx, creds, cat.id) }
                show("Loading series… ${cat.name}", 60 + 35 * (i + 1) / seriesCats.size)
            }
            withContext(Dispatchers.IO) { DataCache.saveSeries(ctx, seriesCats, series) }

            DataCache.setLastRefresh(ctx)
            LiveCatalog.invalidate()
            show("Done", 100)
            openHome()
        }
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
