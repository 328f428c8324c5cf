/*
 * Shows a fixed list of dashboard items as item_dashboard tiles. Each bind sets the drawable and
 * title and attaches a click listener carrying that tile's item to the screen's callback.
 */
package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melderix.R
import com.melderix.models.DashboardItem

/**
 * One tile (icon and title) per dashboard item. A click, or OK on the focused tile, calls onClick.
 */
class DashboardAdapter(
    private val items: List<DashboardItem>,
    private val onClick: (DashboardItem) -> Unit
) : RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder>() {

    inner class DashboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.dashboard_icon)
        private val title: TextView = itemView.findViewById(R.id.dashboard_title)

        fun bind(item: DashboardItem) {
            // iconResId is a drawable resource id and is set directly, with no image loading.
            icon.setImageResource(item.iconResId)
            title.text = item.title
            // Re-set on each bind so a recycled tile reports the item now bound to it.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard, parent, false)
        return DashboardViewHolder(view)
    }

    override fun onBindViewHolder(holder: DashboardViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * The list is fixed at construction.
     */
    override fun getItemCount() = items.size
}
