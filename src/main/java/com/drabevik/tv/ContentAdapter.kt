package com.drabevik.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drabevik.tv.databinding.ItemContentBinding
import com.drabevik.tv.databinding.ItemSimpleRowBinding

/**
 * Title + meta rows: item_content for movies and series, item_simple_row (simpleRow) for
 * episodes. onPick gets the row's position.
 */
class ContentAdapter(
    private val items: List<Pair<String, String>>,
    private val simpleRow: Boolean = false,
    private val onPick: (Int) -> Unit
) : RecyclerView.Adapter<ContentAdapter.VH>() {

    inner class VH(v: View, val title: TextView, val meta: TextView) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        /**
         * simpleRow picks one layout for every row. Both bindings feed the same VH, so binding
         * never checks which layout it got.
         */
        if (simpleRow) return ItemSimpleRowBinding.inflate(inflater, parent, false).let { VH(it.root, it.rowTitle, it.rowMeta) }
        return ItemContentBinding.inflate(inflater, parent, false).let { VH(it.root, it.contentTitle, it.contentMeta) }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, p: Int) {
        h.title.text = items[p].first
        h.meta.text = items[p].second
        // p is the position at bind time. The adapter offers no way to change items, so it keeps
        // indexing the same row.
        h.itemView.setOnClickListener { onPick(p) }
    }
}
