/*
 * Lists channels with a favorite heart and a now-playing guide line, sending clicks to onPick and
 * long presses to the favorite toggle. Each bind first shows the cached guide line or the channel
 * group. For Xtream channels with credentials, it then launches a main-thread load whose result
 * replaces that line. The holder keeps the job so rebinding or recycling cancels it.
 */
package com.drabevik.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ChannelAdapter(
    private val items: List<M3uParser.Channel>,
    private val creds: Xtream.Creds?,
    private val onPick: (M3uParser.Channel) -> Unit,
    private val onFavToggle: ((M3uParser.Channel, Boolean) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.VH>() {
    /**
     * SupervisorJob keeps one failing guide load from cancelling the loads for other rows.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val fav: TextView = v.findViewById(R.id.rowFav)
        val title: TextView = v.findViewById(R.id.rowTitle)
        val epg: TextView = v.findViewById(R.id.rowEpg)
        // Guide load writing into this row, kept so it can be cancelled before it writes a stale
        // line.
        var epgJob: Job? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_row, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, p: Int) {
        val c = items[p]
        val ctx = h.itemView.context
        h.title.text = c.name

        h.itemView.setOnClickListener { onPick(c) }
        // The heart is display only, so remote focus and long presses stay on the row itself.
        h.fav.isClickable = false
        h.fav.isFocusable = false
        h.fav.text = when {
            // Stream id 0 means the channel has no Xtream id and no favorite state, so no heart is
            // shown.
            c.xtreamStreamId == 0 -> ""
            Storage.isFavorite(ctx, c.xtreamStreamId) -> "♥"
            else -> "♡"
        }
        h.itemView.setOnLongClickListener {
            if (c.xtreamStreamId == 0) {
                Toast.makeText(ctx, "Favorites need an Xtream subscription", Toast.LENGTH_SHORT).show()
                return@setOnLongClickListener true
            }
            val nowFav = Storage.toggleFavorite(ctx, c.xtreamStreamId)
            h.fav.text = if (nowFav) "♥" else "♡"
            Toast.makeText(
                ctx,
                if (nowFav) "Added to ❤ Favorites" else "Removed from Favorites",
                Toast.LENGTH_SHORT
            ).show()
            onFavToggle?.invoke(c, nowFav)
            true
        }

        // Cancel the previous channel's load first, or it could finish later and put that
        // channel's guide line on this row.
        h.epgJob?.cancel()
        h.epgJob = null

        // Show the cached now-playing line, falling back to the channel group
        val quick = EpgCache.nowLine(EpgCache.cached(c.xtreamStreamId))
        h.epg.text = quick.ifEmpty { c.group }
        if (c.xtreamStreamId != 0 && creds != null) h.epgJob = scope.launch {
            val line = EpgCache.nowLine(EpgCache.load(ctx, creds, c.xtreamStreamId, c.tvgId))
            // An empty result keeps the cached line or group rather than blanking the row.
            if (line.isNotEmpty()) h.epg.text = line
        }
    }

    /**
     * A recycled row gets no further guide updates until it is bound again.
     */
    override fun onViewRecycled(h: VH) {
        h.epgJob?.cancel()
        h.epgJob = null
    }

}
