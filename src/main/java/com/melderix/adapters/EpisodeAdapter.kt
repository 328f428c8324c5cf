/*
 * Renders a fixed list of episodes as item_episode cards that show each title. A click on a card
 * passes that card's episode to the callback the caller supplied.
 */
package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.melderix.R
import com.melderix.models.Episode

/**
 * One card per episode of a season, reporting the chosen episode through onClick.
 */
class EpisodeAdapter(
    private val episodes: List<Episode>,
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val episodeCard: CardView = itemView.findViewById(R.id.episodeCard)
        private val episodeTitle: TextView = itemView.findViewById(R.id.episode_title)

        fun bind(episode: Episode) {
            episodeTitle.text = episode.title
            // The listener goes on the CardView found inside the row, and it is replaced on each
            // bind so a recycled card reports its current episode.
            episodeCard.setOnClickListener { onClick(episode) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(episodes[position])
    }

    /**
     * The list is fixed at construction.
     */
    override fun getItemCount() = episodes.size
}
