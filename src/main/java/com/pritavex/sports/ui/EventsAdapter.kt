/*
 * Renders a flat list of section headers and events in a RecyclerView, with one of two row layouts
 * chosen for each position. Callers build ListItem values and pass them to submitList.
 * getItemViewType maps each item to a layout constant, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts the holder back by the same item type. Event rows show a
 * title, a category with the hour, a status badge and a logo loaded with Glide. Taps on a row go
 * to the onEventClick callback given to the constructor.
 */
package com.pritavex.sports.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritavex.sports.R
import com.pritavex.sports.model.Event
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class EventsAdapter(
    private val onEventClick: (Event) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * TYPE_CHANNEL marks event rows. The casts in onBindViewHolder rely on each item type always
     * producing the same constant.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CHANNEL = 1
    }

    private var items: List<ListItem> = emptyList()

    sealed class ListItem {
        data class Header(val title: String) : ListItem()
        data class EventItem(val event: Event) : ListItem()
    }

    /**
     * Replaces the list reference without diffing, so every visible row is rebound. An empty list
     * shows no rows.
     */
    fun submitList(newItems: List<ListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Because ListItem is sealed, this when is exhaustive. A new subtype needs a branch here and
     * matching handling in the two methods below.
     */
    override fun getItemViewType(position: Int): Int =
        when (items[position]) {
            is ListItem.Header -> TYPE_HEADER
            is ListItem.EventItem -> TYPE_CHANNEL
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_HEADER gets the event layout.
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_section_header, parent, false))
        } else {
            ChannelViewHolder(inflater.inflate(R.layout.item_channel, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // These casts hold because getItemViewType and onCreateViewHolder pair Header with
        // HeaderViewHolder and EventItem with ChannelViewHolder.
        when (item) {
            is ListItem.Header ->
                (holder as HeaderViewHolder).bind(item)
            is ListItem.EventItem ->
                (holder as ChannelViewHolder).bind(item)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvHeader: TextView = view.findViewById(R.id.tvSectionHeader)
        fun bind(item: ListItem.Header) {
            tvHeader.text = item.title
        }
    }

    inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        private val tvName: TextView = view.findViewById(R.id.tvChannelName)
        private val tvCategory: TextView = view.findViewById(R.id.tvCategory)
        private val tvLiveBadge: TextView = view.findViewById(R.id.tvLiveBadge)

        fun bind(item: ListItem.EventItem) {
            val event = item.event
            tvName.text = event.title

            // Show category + event hour in the subtitle
            val hourStr = if (!event.eventHour.isNullOrBlank() && event.eventHour != "LIVE")
                "• ${event.eventHour}" else ""
            // Example: category "Fútbol" with hour "20:00" gives "Fútbol • 20:00". A null category
            // with hour "LIVE" gives "Deportes " with a trailing space.
            tvCategory.text = "${event.categoryName ?: "Deportes"} $hourStr"

            // Status badge
            tvLiveBadge.visibility = View.VISIBLE
            // The badge is made visible on every bind because holders are reused. Any status other
            // than "live" or "finished", including null, is shown as scheduled.
            when (event.status) {
                "live" -> {
                    tvLiveBadge.text = "EN VIVO"
                    tvLiveBadge.setBackgroundResource(R.drawable.badge_live_bg)
                }
                "finished" -> {
                    tvLiveBadge.text = "FINALIZADO"
                    tvLiveBadge.setBackgroundResource(R.drawable.badge_finished_bg)
                }
                else -> {
                    tvLiveBadge.text = "PROGRAMADO"
                    tvLiveBadge.setBackgroundResource(R.drawable.badge_scheduled_bg)
                }
            }

            // Logo
            if (!event.logoUrl.isNullOrBlank()) {
                // The placeholder shows while loading and also replaces a failed load.
                // RoundedCorners(12) gives a corner radius of 12 pixels.
                Glide.with(itemView.context)
                    .load(event.logoUrl)
                    .placeholder(R.drawable.logo_placeholder)
                    .error(R.drawable.logo_placeholder)
                    .transform(RoundedCorners(12))
                    .into(ivLogo)
            } else {
                // Cancels a pending load and clears any image left on a recycled view before the
                // placeholder background is shown.
                Glide.with(itemView.context).clear(ivLogo)
                ivLogo.setImageResource(0)
                ivLogo.setBackgroundResource(R.drawable.logo_placeholder)
            }

            // The listener is replaced on each bind, so a tap reports the event now bound and not
            // one from an earlier use of the recycled view.
            itemView.setOnClickListener { onEventClick(event) }
        }
    }
}
