/*
 * Shows NewsModel entries as news_vertical_item cards, each with an image, a title and a details
 * text. onCreateViewHolder inflates a card and MyViewHolder caches its four views.
 * onBindViewHolder fills them from the entry at the given position and forwards card taps, with
 * entry and index, to the StoreOnClickListener given at construction. The list is kept by
 * reference, and getItemCount reports its current size.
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

class NewsVerticalAdapter(private val context: Context, private val modelArrayList: ArrayList<NewsModel>, private val itemClick: StoreOnClickListener) : RecyclerView.Adapter<NewsVerticalAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_vertical_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is reset on every bind, so a recycled card reports the entry it now shows.
        holder.cardView.setOnClickListener {
            itemClick.newsItemClick(modelArrayList[position], position)
        }

        // Glide fetches image_url off the main thread and sets it into the card's image.
        Glide.with(context).load(modelArrayList.get(position).image_url).into(holder.image)

        // Null title and details are each cleared to empty text, so reused views do not show stale
        // text from an earlier row.
        if (modelArrayList[position].title != null) {

            holder.title.setText(modelArrayList[position].title!!)
        } else {
            holder.title.setText("")
        }

        // details feeds the second text line, which NewsAdapter does not have.
        if (modelArrayList[position].details != null) {

            holder.desc.setText(modelArrayList[position].details!!)
        } else {
            holder.desc.setText("")
        }

    }

    override fun getItemCount(): Int {
        return modelArrayList.size
    }

    interface StoreOnClickListener {
        fun newsItemClick(operation: NewsModel, pos: Int)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_coupon)
        /**
         * Extra description view that the horizontal news card lacks.
         */
        internal var desc: TextView = view.findViewById(R.id.tv_desc)

    }


}
