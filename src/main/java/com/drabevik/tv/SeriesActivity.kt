/*
 * Shows the series catalog through showCatalog, loading from DataCache.loadSeries and labelling
 * each show with its name and a yearAndRating line built from its year and rating; a picked show
 * opens DetailsActivity with kind "series", its series id and its name.
 */
package com.drabevik.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Series — series categories on the left, the picked category's shows on the right. */
class SeriesActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCatalog(DataCache::loadSeries, { it.name to yearAndRating(it.year, it.rating) }) {
            Intent(this, DetailsActivity::class.java)
                .putExtra(DetailsActivity.EXTRA_KIND, "series")
                .putExtra(DetailsActivity.EXTRA_ID, it.seriesId)
                .putExtra(DetailsActivity.EXTRA_NAME, it.name)
        }
    }
}
