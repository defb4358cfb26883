/*
 * Lazily creates one LRU-evicting SimpleCache in the app cache directory, with its index kept in a
 * standalone database. get uses double-checked locking on the volatile field, so the cache is
 * built only once even when threads race.
 */
package com.drabevik.tv

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

/**
 * Shared 256 MiB disk cache for media playback.
 *
 * Singleton — only one SimpleCache instance can exist per directory.
 */
@UnstableApi
object MediaCache {

    private const val DIR_NAME = "media_cache"
    private const val SIZE_BYTES = 256L * 1024 * 1024

    @Volatile private var cache: Cache? = null

    fun get(ctx: Context): Cache {
        cache?.let { return it }
        synchronized(this) {
            // Checked again under the lock, because a thread that waited here must reuse the
            // instance another thread has just built.
            cache?.let { return it }
            val dir = File(ctx.applicationContext.cacheDir, DIR_NAME).apply { mkdirs() }
            val evictor = LeastRecentlyUsedCacheEvictor(SIZE_BYTES)
            val db = StandaloneDatabaseProvider(ctx.applicationContext)
            val c = SimpleCache(dir, evictor, db)
            cache = c
            return c
        }
    }
}
