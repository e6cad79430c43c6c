/*
 * Binds a mutable list of Video items to rows that show a cover image and a title, and passes the
 * Video of a clicked row to the callback. The four subclasses only turn each page fragment's
 * listener interface into that callback. The items list is the one passed in, and VideoActivity
 * reads videos through a page adapter's items.
 */
package com.prirono.yundong.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prirono.yundong.R
import com.prirono.yundong.data.Video
import com.prirono.yundong.fragment.DianjingPageFragment
import com.prirono.yundong.fragment.GaoxiaoPageFragment
import com.prirono.yundong.fragment.LanqiuPageFragment
import com.prirono.yundong.fragment.MeinvPageFragment
import com.prirono.yundong.view.GlideApp

/**
 * 视频列表的adapter：每行显示封面和标题，点击时把该视频交给 onClick
 */
open class VideoItemRecyclerViewAdapter(
    val items: MutableList<Video>,
    private val onClick: (Video) -> Unit
) : RecyclerView.Adapter<VideoItemRecyclerViewAdapter.ViewHolder>() {

    fun addItem(list: List<Video>) {
        // The old size is taken before appending, so the notification covers exactly the new
        // range; 10 items plus 5 notifies positions 10 to 14.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setItems(list: MutableList<Video>) {
        // Clearing and refilling keeps the same list object that callers reach through items;
        // notifyDataSetChanged then redraws every row.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // Glide swaps any earlier request on this recycled ImageView for the new cover.
        GlideApp.with(holder.cover.context).load(item.cover).into(holder.cover)
        // The listener captures item rather than position, so a click reports the video that was
        // bound.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Both child views are looked up once per holder, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
    }
}

/**
 * Each subclass wraps its fragment's listener in the click lambda; because of the null-safe call,
 * clicks do nothing when there is no listener.
 */
class MyLanqiuItemRecyclerViewAdapter(
    items: MutableList<Video>,
    listener: LanqiuPageFragment.OnListFragmentInteractionListener?
) : VideoItemRecyclerViewAdapter(items, { listener?.onListFragmentInteraction(it) })

class MyDianjingItemRecyclerViewAdapter(
    items: MutableList<Video>,
    listener: DianjingPageFragment.OnListFragmentInteractionListener?
) : VideoItemRecyclerViewAdapter(items, { listener?.onListFragmentInteraction(it) })

class MyGaoxiaoItemRecyclerViewAdapter(
    items: MutableList<Video>,
    listener: GaoxiaoPageFragment.OnListFragmentInteractionListener?
) : VideoItemRecyclerViewAdapter(items, { listener?.onListFragmentInteraction(it) })

class MyMeinvItemRecyclerViewAdapter(
    items: MutableList<Video>,
    listener: MeinvPageFragment.OnListFragmentInteractionListener?
) : VideoItemRecyclerViewAdapter(items, { listener?.onListFragmentInteraction(it) })
