/*
 * Renders OrderModel entries as order_item rows showing product title, customer_rp, quantity,
 * product code and a shortened created_at. onCreateViewHolder inflates a row, MyViewHolder caches
 * its text views, and onBindViewHolder copies values from the entry at the given position. Taps on
 * the row's container go to the OrderOnClickListener with the entry and its index. The product
 * field is nested, so both the product and its own fields are null-checked before use.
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
import java.util.ArrayList

class OrderAdapter(private val context: Context, private val modelArrayList: ArrayList<OrderModel>, private val itemClick: OrderOnClickListener) : RecyclerView.Adapter<OrderAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.order_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The container is a LinearLayout here, not a CardView as in the other adapters.
        holder.cardView.setOnClickListener {
            itemClick.orderItemClick(modelArrayList[position], position)
        }

        // Title comes from the nested product; empty text is shown if either the product or its
        // title is null.
        if (modelArrayList[position].product != null) {
            if (modelArrayList[position].product!!.title != null) {
                holder.title.setText(modelArrayList[position].product!!.title!!)
            } else {
                holder.title.setText("")
            }
        } else {
            holder.title.setText("")
        }


        if (modelArrayList[position].customer_rp != null) {

            // customer_rp is shown exactly as the server string, with no formatting.
            holder.point.setText(modelArrayList[position].customer_rp!!)

        } else {
            holder.point.setText("")
        }

        if (modelArrayList[position].qty != null) {

            // Quantity gets a prefix: a qty of "3" shows as "Qty. 3"; a null qty leaves the field
            // blank.
            holder.qty.setText("Qty. " + modelArrayList[position].qty!!)

        } else {
            holder.qty.setText("")
        }

        // Unlike the other fields, a missing product or code shows "-" rather than empty text.
        if (modelArrayList[position].product != null) {
            if (modelArrayList[position].product!!.code != null) {
                holder.id.setText(modelArrayList[position].product!!.code!!)
            } else {
                holder.id.setText("-")
            }
        } else {
            holder.id.setText("-")
        }


        if (modelArrayList[position].created_at != null) {

            // Only the first 10 characters of created_at are kept: a 19-character value is cut to
            // its first 10, while a value of 10 or fewer characters is shown whole.
            if (modelArrayList[position].created_at!!.length > 10) {

                val myDate = modelArrayList[position].created_at!!.substring(0, 10)
                holder.date.setText(myDate)
            } else {
                holder.date.setText(modelArrayList[position].created_at!!)
            }

        } else {
            holder.date.setText("")
        }

    }

    override fun getItemCount(): Int {
        return modelArrayList.size
    }

    interface OrderOnClickListener {
        fun orderItemClick(operation: OrderModel, pos: Int)
    }


    /**
     * Each field is looked up once per inflated row and reused across binds.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: LinearLayout = view.findViewById(R.id.ll_layout)
        internal var id: TextView = view.findViewById(R.id.tv_id)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var point: TextView = view.findViewById(R.id.tv_point)
        internal var qty: TextView = view.findViewById(R.id.tv_qty)
        internal var amount: TextView = view.findViewById(R.id.tv_amount)
        internal var date: TextView = view.findViewById(R.id.tv_date)

    }


}
