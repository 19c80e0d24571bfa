/*
 * Shows the user's reward history for a chosen date range as a list loaded from the server. On
 * view creation it sets a default range, wires a date picker to each of the From and To labels,
 * and loads once; every accepted date change loads again through getOrder. getOrder shows a
 * progress dialog and sends the auth token with both dates in year-month-day form. A reply's
 * "data" array becomes RewardHistoryModel rows, or the empty label takes the list's place. The
 * isVisible flag is set in onViewCreated and cleared in onDestroy, and it gates each callback's
 * view work.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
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
import com.melneza.realbond.model.RewardHistoryModel
import com.melneza.realbond.utils.DbHelper
import com.calvivan.bvcindia.adapter.OrderAdapter
import com.calvivan.bvcindia.adapter.RewardHistoryAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RewardHistoryFragment : Fragment(), OrderAdapter.OrderOnClickListener, RewardHistoryAdapter.OrderOnClickListener {
    var mainActivity: MainActivity? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    /**
     * Nullable on purpose: the callbacks read null as false, so a reply that comes before
     * onViewCreated or after onDestroy changes no views.
     */
    private var isVisible: Boolean? = null
    internal var historyView: RecyclerView? = null
    internal var empty: TextView? = null
    private var from: TextView? = null
    private var to: TextView? = null
    internal var historyList: ArrayList<RewardHistoryModel>? = null
    /**
     * sdf builds the strings kept in fromS and toS and sent to the server; sdf2 builds the label
     * text, so one day is sent as year-month-day and shown as day-month-year.
     */
    val myFormat = "yyyy-MM-dd"
    val myFormat2 = "dd-MM-yyyy"
    val sdf = SimpleDateFormat(myFormat, Locale.US)
    val sdf2 = SimpleDateFormat(myFormat2, Locale.US)
    /**
     * fromS and toS hold the last accepted range in sdf form; a refused pick restores its Calendar
     * by parsing them.
     */
    private var fromS: String? = null
    private var toS: String? = null
    private var dbHelper: DbHelper? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity?
        mainActivity?.setPurchaseVisible(true)
        restService = (mainActivity!!.application as MainApplication).client
        val dialogView =
            this.layoutInflater.inflate(R.layout.progressdialog, null)
        // Built once and reused by setDialog for every request.
        dialog =
            AlertDialog.Builder(mainActivity!!).setView(dialogView).create()

        isVisible = true
        this.historyView = view.findViewById(R.id.history)
        this.empty = view.findViewById(R.id.tv_empty)
        this.from = view.findViewById(R.id.from)
        this.to = view.findViewById(R.id.to)

        // Default range: the last 30 days up to today
        val calTo = Calendar.getInstance()
        // Both Calendars keep the current time of day, so the millisecond test in the listeners
        // compares that time as well as the date.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, -30)
        from!!.text = sdf2.format(cal.time)
        to!!.text = sdf2.format(calTo.time)

        fromS = sdf.format(cal.time)
        toS = sdf.format(calTo.time)

        // The pick is written into cal before the check, which is why a refusal has to restore it.
        val dateSetListener = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal[Calendar.YEAR] = year
            cal[Calendar.MONTH] = monthOfYear
            cal[Calendar.DAY_OF_MONTH] = dayOfMonth

            // Refuses a From later than To but lets it through when both fall on the same calendar
            // day. Example: From and To both on today, with From's time later, gives millis From
            // >= To, yet the two sdf2 strings match, so the pick is accepted.
            if (cal.timeInMillis >= calTo.timeInMillis && !sdf2.format(cal.time)
                    .equals(sdf2.format(calTo.time))
            ) {
                toast("From date must Lower than To Date")
                // The parsed string carries no time, so after a refusal cal holds midnight of the
                // last accepted From.
                cal.time = sdf.parse(fromS!!)!!
            } else {
                from!!.text = sdf2.format(cal.time)
                fromS = sdf.format(cal.time)
                getOrder()
            }
        }

        val dateSetListenerTo = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            calTo[Calendar.YEAR] = year
            calTo[Calendar.MONTH] = monthOfYear
            calTo[Calendar.DAY_OF_MONTH] = dayOfMonth

            // Same rule as the From picker, so moving To before From is refused and the old To
            // value stays on screen. The Calendar has already been changed above, so a refusal
            // sets it back to that To.
            if (cal.timeInMillis >= calTo.timeInMillis && !sdf2.format(cal.time)
                    .equals(sdf2.format(calTo.time))
            ) {
                toast("From date must Lower than To Date")
                calTo.time = sdf.parse(toS!!)!!
            } else {
                to!!.text = sdf2.format(calTo.time)
                toS = sdf.format(calTo.time)
                getOrder()
            }
        }
        from!!.setOnClickListener {
            // The picker opens on cal's current date, so it starts at the last accepted From or
            // the restored one.
            DatePickerDialog(
                mainActivity!!, dateSetListener, cal[Calendar.YEAR], cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            )
                .show()
        }

        to!!.setOnClickListener {
            DatePickerDialog(
                mainActivity!!,
                dateSetListenerTo,
                calTo[Calendar.YEAR],
                calTo[Calendar.MONTH],
                calTo[Calendar.DAY_OF_MONTH]
            )
                .show()
        }
        historyView!!.layoutManager =
            LinearLayoutManager(mainActivity!!, RecyclerView.VERTICAL, false)
        // First load, with the default range.
        getOrder()
    }
    private fun getOrder() {
        try {
            setDialog(true)

            // A null restService, profileData or date throws here, before anything is queued, and
            // the outer catch handles it.
            val rewardsCall = restService!!.getReward("Bearer " + mainActivity!!.profileData!!.auth, fromS!!, toS!!)


            // The reply comes back asynchronously, and Retrofit delivers these callbacks on the
            // Android main thread, so they may touch views directly.
            rewardsCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (this@RewardHistoryFragment.isVisible?:false) {
                        // The dialog is closed before parsing, so an exception below still leaves
                        // it closed.
                        setDialog(false)
                        try {
                            if (response != null && response.body() != null) {
                                // The Gson body is turned back into text and parsed again with
                                // org.json so that has and getJSONArray can be used; a "data"
                                // value that is not an array makes getJSONArray throw
                                // JSONException.
                                val mainObject = JSONObject(response.body().toString())
                                if (mainObject.has("data")) {
                                    val data = mainObject.getJSONArray("data")
                                    if (data != null) {

                                        val gson = Gson()
                                        val listType = object :
                                            TypeToken<ArrayList<RewardHistoryModel>?>() {}.type
                                        // Each element of the array is mapped onto
                                        // RewardHistoryModel by Gson, and the resulting list
                                        // replaces the one from any earlier range.
                                        historyList = gson.fromJson(data.toString(), listType)
                                        // An empty array shows the empty label with no toast,
                                        // while a missing "data" key also toasts "No data found".
                                        if (historyList != null && historyList!!.size > 0) {
                                            val adapter =
                                                mainActivity?.let {
                                                    RewardHistoryAdapter(
                                                        it,
                                                        historyList!!,
                                                        this@RewardHistoryFragment
                                                    )
                                                }
                                            historyView!!.adapter = adapter
                                            historyView!!.visibility = View.VISIBLE
                                            empty!!.visibility = View.GONE
                                        } else {
                                            historyView!!.visibility = View.GONE
                                            empty!!.visibility = View.VISIBLE
                                        }
                                    } else {
                                        historyView!!.visibility = View.GONE
                                        empty!!.visibility = View.VISIBLE
                                        toast("No data found")
                                    }
                                } else {
                                    historyView!!.visibility = View.GONE
                                    empty!!.visibility = View.VISIBLE
                                    toast("No data found")
                                }
                            } else {
                                historyView!!.visibility = View.GONE
                                empty!!.visibility = View.VISIBLE
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (this@RewardHistoryFragment.isVisible?:false) {
                        // Rows from an earlier range are hidden, so only the empty label shows.
                        historyView!!.visibility = View.GONE
                        empty!!.visibility = View.VISIBLE
                        toast(t.message ?: "Something went wrong")
                        setDialog(false)
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if (this@RewardHistoryFragment.isVisible?:false) {
                empty!!.visibility = View.VISIBLE
                if (ex.message != null)
                    toast(ex.message!!)
                setDialog(false)
            }
        }
    }

    override fun orderItemClick(operation: OrderModel, pos: Int) {

    }


    // Replies that arrive from here on are dropped, so the dialog they would have closed is closed
    // here.
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }

    /**
     * The purchase view is shown only while this fragment is resumed; onViewCreated also shows it
     * on first display.
     */
    override fun onResume() {
        super.onResume()
        mainActivity?.setPurchaseVisible(true)
    }

    override fun onPause() {
        mainActivity?.setPurchaseVisible(false)
        super.onPause()
    }
    /**
     * Null-safe, so it does nothing if called before onViewCreated has built the dialog.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * An empty message becomes "No Data found". The toast uses mainActivity as its context, so it
     * relies on the activity being attached.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(mainActivity, mes, Toast.LENGTH_SHORT).show()
    }
}
