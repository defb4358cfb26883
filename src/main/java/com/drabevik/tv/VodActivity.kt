package com.drabevik.tv

import android.content.Context
import android.content.Intent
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
 * Adapt OneApp credentials stored in [Storage] to the [Xtream.Creds]
 * shape the network clients expect.
 */
fun currentCreds(ctx: Context): Xtream.Creds? {
    val server = Storage.get(ctx, "server")
    val user = Storage.get(ctx, "iptv_user")
    val pass = Storage.get(ctx, "iptv_pass")
    // All three values must be non-empty; any blank one yields null rather than partial
    // credentials.
    return if (server.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
        Xtream.Creds(server, user, pass)
    } else null
}

/** Movies — VOD categories on the left, the picked category's movies on the right. */
class VodActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCatalog(DataCache::loadVod, { it.name to yearAndRating(it.year, it.rating) }) {
            Intent(this, DetailsActivity::class.java)
                .putExtra(DetailsActivity.EXTRA_KIND, "movie")
                .putExtra(DetailsActivity.EXTRA_ID, it.streamId)
                .putExtra(DetailsActivity.EXTRA_NAME, it.name)
                .putExtra(DetailsActivity.EXTRA_EXT, it.ext)
        }
    }
}

/** "2021 · ★ 7.5"; blank parts are skipped. */
internal fun yearAndRating(year: String, rating: String): String =
    listOf(year, if (rating.isBlank()) "" else "★ $rating").filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Fills activity_browser for Movies and Series: [load] (run off the main thread) gives the
 * categories and their items by category id; the first category is picked, picking a category
 * lists its items and picking an item starts the intent [open] builds.
 */
internal fun <T> AppCompatActivity.showCatalog(
    load: (Context) -> Pair<List<Xtream.Category>, Map<String, List<T>>>?,
    row: (T) -> Pair<String, String>,
    open: (T) -> Intent
) {
    setContentView(R.layout.activity_browser)
    val categoryList = findViewById<RecyclerView>(R.id.categoryList)
    val contentGrid = findViewById<RecyclerView>(R.id.contentGrid)
    val emptyMsg = findViewById<TextView>(R.id.emptyMsg)
    categoryList.layoutManager = LinearLayoutManager(this)
    contentGrid.layoutManager = LinearLayoutManager(this)
    CoroutineScope(Dispatchers.Main).launch {
        val (cats, byCat) = withContext(Dispatchers.IO) { load(applicationContext) } ?: return@launch
        val adapter = CategoryAdapter(cats.map { it.name }, { name ->
            val items = byCat[cats.first { it.name == name }.id].orEmpty()
            contentGrid.adapter = ContentAdapter(items.map(row)) { startActivity(open(items[it])) }
            emptyMsg.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        })
        categoryList.adapter = adapter
        adapter.selectFirst()
    }
}
