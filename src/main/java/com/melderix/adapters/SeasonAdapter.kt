/*
 * Shows one card per season in a list, labelled with its season number, and passes the tapped
 * season to the caller's callback. Each view holder binds a season, wires the card click, and
 * scales the row up with a border while it holds focus, which suits remote or keyboard navigation.
 */
package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.melderix.R
import com.melderix.models.Season

class SeasonAdapter(
    private val seasons: List<Season>,
    private val onItemClick: (Season) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    /**
     * Inner so that bind can call the adapter's onItemClick.
     */
    inner class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val seasonCard: CardView = itemView.findViewById(R.id.seasonCard)
        private val seasonText: TextView = itemView.findViewById(R.id.seasonText)

        fun bind(season: Season) {
            seasonText.text = "Season ${season.seasonNumber}"
            seasonCard.setOnClickListener { onItemClick(season) }

            // Focus animasyonu
            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Enlarges the row by 10% over 150 ms; the unfocused branch restores scale 1,
                    // and resource 0 clears the background.
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    v.setBackgroundResource(R.drawable.item_focus_border_solid)
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    v.setBackgroundResource(0)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        holder.bind(seasons[position])
        // Runs whenever the first row is bound, including rebinds after scrolling back, so focus
        // returns to the first season each time.
        if (position == 0) {
            holder.itemView.requestFocus()
        }
    }

    override fun getItemCount() = seasons.size
}
