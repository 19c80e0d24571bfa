/*
 * Shows a list of NewsModel entries in a RecyclerView, one inflated news_item card per entry.
 * onCreateViewHolder inflates the card, and MyViewHolder looks up its image, title and clickable
 * container once per view. onBindViewHolder then fills those cached views from the entry at the
 * given position and routes card taps to the StoreOnClickListener supplied by the owner. The list
 * is held by reference, so getItemCount reports its size at the time RecyclerView asks.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.R
import com.melneza.realbond.model.NewsModel
import com.bumptech.glide.Glide
import java.util.ArrayList

class NewsAdapter(private val context: Context, private val modelArrayList: ArrayList<NewsModel>, private val itemClick: StoreOnClickListener) : RecyclerView.Adapter<NewsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // A tap hands the listener both the entry and its index, so the caller need not look the
        // entry up again.
        holder.cardView.setOnClickListener {
            itemClick.newsItemClick(modelArrayList[position], position)
        }

        // Glide loads image_url asynchronously into the holder's ImageView, replacing whatever a
        // recycled view showed before.
        Glide.with(context).load(modelArrayList.get(position).image_url).into(holder.image)

        // A null title is written as empty text so a recycled row does not keep the previous
        // entry's title.
        if (modelArrayList[position].title != null) {

            holder.title.setText(modelArrayList[position].title!!)
        } else {
            holder.title.setText("")
        }

    }

    override fun getItemCount(): Int {
        return modelArrayList.size
    }

    interface StoreOnClickListener {
        fun newsItemClick(operation: NewsModel, pos: Int)
    }


    /**
     * Resolving the views here means each bind only sets values instead of searching the layout
     * again.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_coupon)

    }


}
