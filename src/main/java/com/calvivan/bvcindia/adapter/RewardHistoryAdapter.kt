/*
 * Shows a list of reward history entries in a RecyclerView, one row per entry, with points,
 * remarks and a creation timestamp cut to 16 characters. Each view holder finds its views once,
 * and each binding fills them from the list entry at that position.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melneza.realbond.R
import com.melneza.realbond.model.OrderModel
import com.melneza.realbond.model.RewardHistoryModel

import java.util.ArrayList

/**
 * The list is kept as passed, so rows and their count follow later changes to it once the adapter
 * is notified.
 */
class RewardHistoryAdapter(
    private val context: Context,
    private val modelArrayList: ArrayList<RewardHistoryModel>,
    private val itemClick: OrderOnClickListener
)
    : RecyclerView.Adapter<RewardHistoryAdapter.MyViewHolder>()
{
    interface OrderOnClickListener
    {
        fun orderItemClick(operation: OrderModel, pos: Int)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        internal var cardView: LinearLayout
        internal var point: TextView
        internal var status: TextView
        internal var date: TextView

        /**
         * The views are looked up once per holder, so binding a recycled row needs no further view
         * searches.
         */
        init {
            cardView = view.findViewById(R.id.ll_layout)
            point = view.findViewById(R.id.tv_point)
            status = view.findViewById(R.id.tv_status)
            date = view.findViewById(R.id.tv_date)
        }
    }

    /* Create New Views */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder
    {
        // Passing parent without attaching lets the row's layout parameters apply, while
        // RecyclerView adds the view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.reward_history_item, parent, false)
        return MyViewHolder(itemView)
    }

    /* Replace the contents of a View */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int)
    {
        // Every bound row gets a click listener that does nothing, so itemClick is never
        // invoked from this adapter.
        holder.cardView.setOnClickListener {
        }

        // A null field is set to empty text so a recycled row doesn't keep the previous entry's
        // value.
        if(modelArrayList[position].rp != null)
        {
            holder.point.text = modelArrayList[position].rp
        }
        else holder.point.text = ""

        if(modelArrayList[position].remarks != null)
        {
            holder.status.text = modelArrayList[position].remarks
        }
        else holder.status.text = ""

        if(modelArrayList[position].created_at != null)
        {
            // A 19-character value shows only its first 16 characters, and a value of 16 or fewer
            // shows in full.
            if(modelArrayList[position].created_at!!.length > 16) holder.date.text = modelArrayList[position].created_at!!.substring(0, 16)
            else holder.date.text = modelArrayList[position].created_at
        }
        else holder.date.text = ""
    }

    /* Return the size arrayList */
    override fun getItemCount(): Int
    {
        return modelArrayList.size
    }
}
