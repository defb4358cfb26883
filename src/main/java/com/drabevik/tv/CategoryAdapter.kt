/*
 * Shows category names as text rows and reports the chosen one through onPick, both on click and
 * when remote focus lands on a row.
 */
package com.drabevik.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
    /** Rows starting with 🔍 are action-only (never pick automatically). */
    private val actionOnly: (String) -> Boolean = { it.startsWith("🔍") }
) : RecyclerView.Adapter<CategoryAdapter.VH>() {
    private var selectedIndex = 0

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The item_category layout's root must itself be a TextView, or this cast throws when a
         * holder is created.
         */
        val tv: TextView = v as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = items[position]
        holder.tv.text = s

        holder.itemView.setOnClickListener {
            selectedIndex = position
            onPick(s)
        }

        // Focus alone picks a row, so moving through the list changes the pick; rows matched by
        // actionOnly are picked only on click.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !actionOnly(s)) {
                selectedIndex = position
                onPick(s)
            }
        }
    }

    // Skips action-only rows, so [🔍 Search, News] picks News; does nothing if the list is empty or
    // all rows are action-only.
    fun selectFirst() {
        val first = items.firstOrNull { !actionOnly(it) } ?: return
        onPick(first)
    }
}
