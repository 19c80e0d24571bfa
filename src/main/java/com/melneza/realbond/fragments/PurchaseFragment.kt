/*
 * Shows the orders returned by the API for a date range picked with two date pickers, defaulting
 * to the last 30 days through today. Picking either date updates the yyyy-MM-dd strings fromS and
 * toS and calls getOrder. getOrder sends them with a bearer token to ApiService.getOrders and
 * shows a progress dialog while the call runs. On reply it parses the "data" array into OrderModel
 * rows for an OrderAdapter, or shows the empty view. The Calendars cal and calTo are shared by
 * both picker listeners, and onResume and onPause tell MainActivity whether this screen is
 * showing.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.OrderModel
import com.melneza.realbond.utils.DbHelper
import com.calvivan.bvcindia.adapter.OrderAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Passed to each OrderAdapter it builds as that adapter's OrderOnClickListener.
 */
class PurchaseFragment : Fragment(), OrderAdapter.OrderOnClickListener {

    /**
     * Range bounds in the yyyy-MM-dd form sent to getOrders; the labels show the same days as
     * dd-MM-yyyy. A rejected pick parses these back to reset its Calendar, so they must be set
     * before any picker can fire.
     */
    private var fromS: String? = null
    private var toS: String? = null
    /**
     * True from onViewCreated until onDestroy; network callbacks and the catch in getOrder check
     * it before touching views.
     */
    private var isVisible: Boolean? = null
    /**
     * Overwritten in onViewCreated with the host activity, so a value given to setActivity lasts
     * only until the view is created.
     */
    private var activity: MainActivity? = null
    /**
     * Progress dialog built from R.layout.progressdialog; shown at the start of getOrder and
     * dismissed by each outcome and in onDestroy.
     */
    private var dialog: AlertDialog? = null
    private var restService: ApiService? = null
    internal var empty: TextView? = null
    internal var orderList: ArrayList<OrderModel>? = null
    internal var ordersView: RecyclerView? = null
    private var from: TextView? = null
    private var to: TextView? = null
    /**
     * sdf formats the request strings; sdf2 formats the on-screen labels and the same-day test in
     * the pickers.
     */
    val myFormat = "yyyy-MM-dd"
    val myFormat2 = "dd-MM-yyyy"
    val sdf = SimpleDateFormat(myFormat, Locale.US)
    val sdf2 = SimpleDateFormat(myFormat2, Locale.US)
    private lateinit var dbHelper: DbHelper

    val currentActivity: MainActivity?
        get() = activity

    fun setActivity(activity: MainActivity?) {
        this.activity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the host is not a MainActivity, and the !! uses below throw if it is
        // null.
        activity = this.getActivity() as MainActivity?
        activity?.setPurchaseVisible(true)
        // The API client comes from MainApplication and is reused by every getOrder request.
        restService = (activity!!.getApplication() as MainApplication).getClient()
        val builder = AlertDialog.Builder(this.activity!!)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        isVisible = true


        ordersView = view.findViewById(R.id.orders)

        empty = view.findViewById(R.id.tv_empty)

        from = view.findViewById(R.id.from)
        to = view.findViewById(R.id.to)
        // Both Calendars keep the current time of day; cal starts 30 days back, giving the default
        // range of the last 30 days through today.
        val calTo = Calendar.getInstance()
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, -30)

        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // A From day later than To is refused. The dd-MM-yyyy compare lets the same day
            // through: cal was made just after calTo, so picking the To day gives cal a slightly
            // later time, which the millis test alone would refuse. Example: with To on the 12th,
            // From on the 15th is refused and cal is reset from fromS, while the 12th is accepted.
            if (cal.getTimeInMillis() >= calTo.getTimeInMillis() && !sdf2.format(cal.getTime()).equals(sdf2.format(calTo.getTime()))) {
                toast("From date must Lower than To Date")
                // Parsing fromS resets cal to midnight of the day still shown on the label.
                cal.setTime(sdf.parse(fromS!!)!!)
            } else {
                from!!.setText(sdf2.format(cal.getTime()))
                fromS = sdf.format(cal.getTime())
                // Each accepted pick sends a new request at once.
                getOrder()
            }
        }
        val dateSetListenerTo = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            calTo.set(Calendar.YEAR, year)
            calTo.set(Calendar.MONTH, monthOfYear)
            calTo.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Same check as the From listener, run after calTo has already been changed. On
            // rejection calTo is set back to the date on screen, like the label and toS.
            if (cal.getTimeInMillis() >= calTo.getTimeInMillis() && !sdf2.format(cal.getTime()).equals(sdf2.format(calTo.getTime()))) {
                toast("From date must Lower than To Date")
                calTo.setTime(sdf.parse(toS!!)!!)
            } else {
                to!!.setText(sdf2.format(calTo.getTime()))
                toS = sdf.format(calTo.getTime())
                getOrder()
            }
        }


        from!!.setText(sdf2.format(cal.getTime()))
        to!!.setText(sdf2.format(calTo.getTime()))
        fromS = sdf.format(cal.getTime())
        toS = sdf.format(calTo.getTime())

        // Each picker opens on its own Calendar's current day.
        from!!.setOnClickListener { DatePickerDialog(activity!!, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show() }
        to!!.setOnClickListener { DatePickerDialog(activity!!, dateSetListenerTo, calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH)).show() }


        ordersView!!.setLayoutManager(LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false))
        getOrder()
    }


    private fun getOrder() {
        try {

            setDialog(true)
            // Sends the stored range with a Bearer header taken from the profile. A null client,
            // activity or profile makes a !! throw here, which the outer catch handles.
            val ordersCall = restService!!.getOrders("Bearer " + activity!!.getProfileData()!!.getAuth(),
                    fromS, toS)
            ordersCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // isVisible is set true in onViewCreated and cleared in onDestroy, so a reply
                    // that arrives after the screen is gone is skipped.
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                // The Gson JsonObject is turned into text and parsed again with
                                // org.json; getJSONArray throws JSONException when data is not an
                                // array, which is caught below.
                                val body = response.body()!!.toString()
                                val jsonObject = JSONObject(body)

                                if (jsonObject.has("data")) {
                                    val data = jsonObject.getJSONArray("data")

                                    if (data != null) {
                                        val gson = Gson()
                                        // The TypeToken keeps the element type, so Gson builds
                                        // OrderModel items rather than maps.
                                        orderList = gson.fromJson<ArrayList<OrderModel>>(data.toString(),
                                                object : TypeToken<ArrayList<OrderModel>>() {}.getType())
                                        if (orderList != null && orderList!!.size > 0) {
                                            // Without a current activity the adapter is null,
                                            // which clears the list even though it is then made
                                            // visible.
                                            val adapter = if (currentActivity == null) null else OrderAdapter(currentActivity!!, orderList!!, this@PurchaseFragment)
                                            ordersView!!.setAdapter(adapter)
                                            ordersView!!.setVisibility(View.VISIBLE)
                                            empty!!.setVisibility(View.GONE)
                                        } else {
                                            ordersView!!.setVisibility(View.GONE)
                                            empty!!.setVisibility(View.VISIBLE)
                                        }
                                    } else {
                                        ordersView!!.setVisibility(View.GONE)
                                        empty!!.setVisibility(View.VISIBLE)
                                        toast("No data found")
                                    }
                                } else {
                                    ordersView!!.setVisibility(View.GONE)
                                    empty!!.setVisibility(View.VISIBLE)
                                    toast("No data found")
                                }
                            } else {
                                // Retrofit gives a null body for a non-success status, so such
                                // replies end here.
                                ordersView!!.setVisibility(View.GONE)
                                empty!!.setVisibility(View.VISIBLE)
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // The exception message is passed on; toast turns an empty message
                            // into a default text.
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // On failure the empty view is shown and rows of an earlier range are hidden.
                    if (isVisible == true) {
                        ordersView!!.setVisibility(View.GONE)
                        empty!!.setVisibility(View.VISIBLE)
                        toast(t.message ?: "Something went wrong")
                        setDialog(false)
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike the reply paths, this path leaves the list's visibility as it was.
            if (isVisible == true) {
                empty!!.setVisibility(View.VISIBLE)
                if (e.message != null) toast(e.message!!)
                setDialog(false)
            }
        }

    }

    // Replies that arrive from here on are dropped, so the dialog they would have closed is closed
    // here.
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }

    /**
     * Paired with onPause, so MainActivity sees this screen as showing only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        if (activity != null) {
            activity!!.setPurchaseVisible(true)
        }

    }

    override fun orderItemClick(operation: OrderModel, pos: Int) {
    }

    /**
     * Clears the flag before the superclass pause runs.
     */
    override fun onPause() {
        if (activity != null) {
            activity!!.setPurchaseVisible(false)
        }
        super.onPause()
    }

    /**
     * Checks for null before each call, so it does nothing if called before onViewCreated builds
     * the dialog.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) dialog!!.show()
        } else {
            if (dialog != null) dialog!!.dismiss()
        }
    }

    /**
     * An empty message becomes a default text; the Toast uses the stored activity field as its
     * context.
     */
    private fun toast(mes: String) {
        var mes = mes
        mes = if (mes.length == 0) "No Data found" else mes
        Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show()
    }
}
