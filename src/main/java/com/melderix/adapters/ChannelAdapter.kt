/*
 * Turns a fixed channel list into item_channel rows. Each bind writes the row number and name,
 * loads the logo with Glide and installs fresh click and long-click listeners that carry that
 * row's channel.
 */
package com.melderix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melderix.R
import com.melderix.models.Channel

/**
 * One row per channel: number, logo and name. A click plays the channel; a long press toggles it
 * as a favourite, the touch side of the long OK that ChannelListActivity handles on TV.
 */
class ChannelAdapter(
    private val channels: List<Channel>,
    private val onChannelClick: (Channel) -> Unit,
    private val onFavoriteClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val number: TextView = itemView.findViewById(R.id.channel_number)
        private val icon: ImageView = itemView.findViewById(R.id.channel_icon)
        private val name: TextView = itemView.findViewById(R.id.channel_name)

        fun bind(channel: Channel, position: Int) {
            // The number follows list position, not any channel id: row 0 shows 1. So in a
            // favourites list the numbering starts again at 1.
            number.text = (position + 1).toString()
            name.text = channel.name
            // dontAnimate lets a recycled row switch logo without a fade transition.
            Glide.with(icon).load(channel.icon).dontAnimate().into(icon)
            itemView.setOnClickListener { onChannelClick(channel) }
            itemView.setOnLongClickListener {
                onFavoriteClick(channel)
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(channels[position], position)
    }

    /**
     * The list is fixed at construction; the adapter has no method to replace it.
     */
    override fun getItemCount() = channels.size
}
