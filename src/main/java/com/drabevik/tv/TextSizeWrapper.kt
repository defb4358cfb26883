package com.drabevik.tv

import android.content.Context
import android.content.res.Configuration

/**
 * Utility to apply the per-box text-scale setting (Storage.textScale).
 *
 * Each Activity wraps its base context once in attachBaseContext:
 *
 *     override fun attachBaseContext(base: Context) {
 *         super.attachBaseContext(TextSizeWrapper.wrap(base))
 *     }
 *
 * wrap() returns a new context whose resources have a modified
 * Configuration.fontScale derived from the application's current scale
 * multiplied by the user's persisted text_scale (default 1.0). All
 * `sp`-based dimen / text-size lookups resolve through that
 * Configuration.
 *
 * The resulting font scale is clamped to 0.5..2.5.
 */
object TextSizeWrapper {
    /**
     * The result is clamped to 0.5..2.5, e.g. a base of 1.3 times a stored 2.0 gives 2.6 and is
     * cut to 2.5.
     */
    fun wrap(ctx: Context): Context {
        val scale = Storage.textScale(ctx)
        val cfg = Configuration(ctx.resources.configuration)
        cfg.fontScale = (appFontScale(ctx) * scale).coerceIn(0.5f, 2.5f)
        return ctx.createConfigurationContext(cfg)
    }

    private fun appFontScale(ctx: Context): Float {
        // Use the application context's resources baseline so repeated
        // wrap() calls don't compound the multiplier. Falls back to 1.0
        // when the reported scale is not positive.
        val appCfg = ctx.applicationContext.resources.configuration
        // Reading the application context keeps the baseline independent of any earlier wrap, so
        // the stored multiplier is applied once.
        return appCfg.fontScale.takeIf { it > 0f } ?: 1f
    }
}
