/*
 * Lists ProductModel entries as products_item cards, each showing an image and a title.
 * onCreateViewHolder inflates a card and MyViewHolder caches its container, image and title views.
 * onBindViewHolder loads the image with Glide, sets the title and routes card taps to the
 * ProductOnClickListener with the entry and its position. The adapter reads the list by reference,
 * so its count follows the caller's list.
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
import com.melneza.realbond.model.ProductModel
import com.bumptech.glide.Glide
import java.util.ArrayList

class ProductsAdapter(private val context: Context, private val modelArrayList: ArrayList<ProductModel>, private val itemClick: ProductOnClickListener) : RecyclerView.Adapter<ProductsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.products_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The click handler is set on each bind, so a recycled card reports the product it
        // currently displays.
        holder.cardView.setOnClickListener {
            itemClick.onItemClick(modelArrayList[position], position)
        }
        // Glide loads image_url asynchronously into the card image, tied to the adapter's context.
        Glide.with(context).load(modelArrayList.get(position).image_url).into(holder.image)

        // A null title becomes empty text so the reused card does not show a previous product's
        // name.
        if (modelArrayList[position].title != null) {

            holder.title.setText(modelArrayList[position].title!!)
        } else {
            holder.title.setText("")
        }
    }

    override fun getItemCount(): Int {
        return modelArrayList.size
    }

    interface ProductOnClickListener {
        fun onItemClick(operation: ProductModel, pos: Int)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_coupon)
    }


}
