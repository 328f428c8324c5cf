package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melderix.R
import com.melderix.models.Movie

/**
 * Grid cells for films and series: poster and name, with rating and date where known. A click, or
 * OK on the focused cell, calls onClick; a long press calls onLongClick.
 */
class MovieAdapter(
    list: List<Movie>,
    private val onClick: (Movie) -> Unit,
    private val onLongClick: (Movie) -> Unit
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    /**
     * A copy, never the caller's list: the screen passes its own list to updateList too, and a
     * shared list would be emptied by clear() before addAll() reads it.
     */
    private val items = list.toMutableList()

    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.imgPoster)
        private val title: TextView = itemView.findViewById(R.id.txtMovieTitle)
        private val rating: TextView = itemView.findViewById(R.id.movieRating)
        private val date: TextView = itemView.findViewById(R.id.movieDate)

        fun bind(item: Movie) {
            title.text = item.name
            rating.text = item.rating
            rating.visibility = if (item.rating.isNotBlank()) View.VISIBLE else View.GONE
            date.text = item.releaseDate
            date.visibility = if (item.releaseDate.isNotBlank()) View.VISIBLE else View.GONE
            Glide.with(poster).load(item.iconUrl).into(poster)
            itemView.setOnClickListener { onClick(item) }
            itemView.setOnLongClickListener {
                onLongClick(item)
                true
            }
        }
    }

    fun updateList(list: List<Movie>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movie, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size
}
