package com.drabevik.tv

import android.content.Context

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
