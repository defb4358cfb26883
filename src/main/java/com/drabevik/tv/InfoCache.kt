package com.drabevik.tv

import android.content.Context
import java.io.File

/**
 * File-backed cache for text payloads, keyed by file name.
 * Reads return null when the entry is missing, too old or unreadable.
 */
object InfoCache {
    private fun dir(ctx: Context): File =
        File(ctx.applicationContext.cacheDir, "info_cache").apply { mkdirs() }

    fun read(ctx: Context, key: String, ageMs: Long): String? {
        val f = File(dir(ctx), key)
        if (!f.exists()) return null
        // A missing file also has lastModified 0, so it would read as expired anyway.
        if (System.currentTimeMillis() - f.lastModified() > ageMs) return null
        return runCatching { f.readText() }.getOrNull()
    }

    fun write(ctx: Context, key: String, payload: String) {
        runCatching {
            val f = File(dir(ctx), key)
            // Writing to a sibling temp file then renaming keeps readers from seeing a
            // half-written payload.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(payload)
            // The old file is deleted first because renameTo may fail onto an existing target.
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        }
    }
}
