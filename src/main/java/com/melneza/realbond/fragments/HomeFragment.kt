/*
 * Drives the home screen: once the view exists it finds its lists, chart and progress views, then
 * enqueues three authenticated requests (sales graph, bulletins, and orders for the last 30 days)
 * whose callbacks fill those views. Each request sends "Bearer " plus the auth value from the
 * activity's profile data, reads the response's "data" array through Gson with a TypeToken
 * subclass, and then binds an adapter or builds the pie chart and legend. Every callback checks
 * the isVisible flag before touching views; onViewCreated sets it true and onDestroy sets it
 * false. restService, mainActivity and the date range must be set before the three fetches run,
 * and onViewCreated sets them in that order. Tapping a bulletin opens it in a full-screen dialog.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.Graph
import com.melneza.realbond.model.NewsModel
import com.melneza.realbond.model.OrderModel
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.GlobalData
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.adapter.NewsAdapter
import com.calvivan.bvcindia.adapter.OrderAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

import ir.mahozad.android.PieChart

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
 * Passes itself to NewsAdapter and OrderAdapter as their click listener.
 */
class HomeFragment : Fragment() ,NewsAdapter.StoreOnClickListener,OrderAdapter.OrderOnClickListener{
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    internal var newsList: ArrayList<NewsModel>? = null
    internal var ordersView: RecyclerView?=null
    internal var orderList: ArrayList<OrderModel>? = null
    internal var newsView: RecyclerView?=null
    internal var pieChart:PieChart?=null
    /**
     * Nullable and compared with == true, so the unset null state counts as not visible, and
     * callbacks that land after onDestroy has set it false skip all view work.
     */
    private var isVisible: Boolean? = null
    internal var newsProgress: ProgressBar? = null
    internal var graphProgress: ProgressBar? = null
    internal var graphLayout: LinearLayout? = null
    internal var graphList: ArrayList<Graph>? = null
    val myFormat = "yyyy-MM-dd"
    /**
     * Both bounds are filled in onViewCreated before getOrder reads them, and they are sent only
     * with the orders request.
     */
    private var fromS: String? = null
    private var toS: String? = null
    /**
     * Formats the order date range as year-month-day with US digits, whatever the device locale.
     */
    val sdf = SimpleDateFormat(myFormat, Locale.US)

    val myFormat2 = "dd-MM-yyyy"
    val sdf2 = SimpleDateFormat(myFormat2, Locale.US)

    var mainActivity: MainActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! uses below make a MainActivity host a precondition; a null activity passes this
        // cast but throws at the restService line.
        mainActivity = activity as MainActivity?
        if (mainActivity != null)
            // Tells the activity the home screen is showing; onResume and onPause keep this flag
            // in step afterwards.
            mainActivity!!.setHomeVisible(true)

        isVisible = true
        ordersView = view.findViewById(R.id.orders)
        ordersView!!.setNestedScrollingEnabled(false)
        newsView = view.findViewById(R.id.news)
        newsView!!.setNestedScrollingEnabled(false)
        graphLayout=view.findViewById(R.id.ll_graph)
        newsProgress=view.findViewById(R.id.progress_news)
        graphProgress=view.findViewById(R.id.progress_graph)
        pieChart=view.findViewById(R.id.pieChart)
        // restService must be set here, before getGraph, getNews and getOrder run, since each
        // dereferences it with !!.
        restService = (mainActivity!!.application as MainApplication).client
        dbHelper = DbHelper(mainActivity!!)
        // Built once and reused: getNews shows and hides it, and onDestroy dismisses it.
        val builder = AlertDialog.Builder(mainActivity!!)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        // Orders stack vertically, while bulletins scroll horizontally.
        ordersView!!.setLayoutManager(LinearLayoutManager(mainActivity!!, LinearLayoutManager.VERTICAL, false))
        newsView!!.setLayoutManager(LinearLayoutManager(mainActivity!!, LinearLayoutManager.HORIZONTAL, false))

        val calTo = Calendar.getInstance()
        val cal = Calendar.getInstance()
        // Calendar.add rolls over month and year boundaries, e.g. run on the 10th, cal lands 30
        // days back in the previous month.
        cal.add(Calendar.DATE, -30)

        fromS=sdf.format(cal.time)
        toS=sdf.format(calTo.time)

        // All three are enqueued at once, so replies can arrive in any order; each callback
        // touches only its own views and indicator.
        getGraph()
        getNews()
        getOrder()

    }
    /**
     * Fetches orders between fromS and toS into ordersView; the list is hidden when the body is
     * null, "data" is missing, or the array parses to no items.
     */
    private fun getOrder() {
       try {
            newsProgress!!.setVisibility(View.VISIBLE)
            val ordersCall: Call<JsonObject> = restService!!.getOrders("Bearer "+mainActivity!!.getProfileData()!!.auth, fromS,toS)
            ordersCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    // Retrofit delivers this on the main thread; the isVisible check drops replies
                    // that arrive after onDestroy.
                    if (isVisible == true) {
                        // Hidden before parsing, so every branch below, including the
                        // JSONException path, leaves it hidden.
                        newsProgress!!.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is re-serialised and parsed with org.json;
                                // getJSONArray throws JSONException when "data" is not an array,
                                // and the catch below turns that into a toast.
                                val jsnobject = JSONObject(response.body().toString())
                                if (jsnobject.has("data")) {
                                    val jsnData = jsnobject.getJSONArray("data")
                                    if (jsnData != null) {
                                        val gson = Gson()
                                        // The TypeToken subclass carries the generic list type so
                                        // Gson builds typed items; a "data" of [] gives an empty
                                        // list, and the branch below then hides the view.
                                        orderList = gson.fromJson(jsnData.toString(), OrderListType().type)
                                        if (orderList != null && orderList!!.size > 0) {
                                            // With no activity the adapter is null, and
                                            // setAdapter(null) leaves the list empty.
                                            val itemsAdapter = mainActivity?.let { OrderAdapter(it, orderList!!,this@HomeFragment) }
                                            ordersView!!.setAdapter(itemsAdapter)
                                            ordersView!!.setVisibility(View.VISIBLE)
                                        } else {
                                            ordersView!!.setVisibility(View.GONE)
                                        }
                                    } else {
                                        ordersView!!.setVisibility(View.GONE)
                                        toast("No data found")
                                    }
                                } else {
                                    ordersView!!.setVisibility(View.GONE)
                                    toast("No data found")
                                }
                            } else {
                                ordersView!!.setVisibility(View.GONE)
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        newsProgress!!.setVisibility(View.GONE)
                        // A throwable without a message still yields a toast through the fallback
                        // text.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                newsProgress!!.setVisibility(View.GONE)

                // No toast appears when the exception carries no message.
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }
    /**
     * Fetches bulletins into the horizontal newsView, showing the progress dialog until a reply or
     * failure arrives.
     */
    private fun getNews() {
        try {
            setDialog(true)
            val bulletinsCall: Call<JsonObject> = restService!!.getBulletins("Bearer "+mainActivity!!.getProfileData()!!.auth)
            bulletinsCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        // Dismissed first so the dialog closes whatever the parse outcome.
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsnobject = JSONObject(response.body().toString())
                                val status = jsnobject.optString("status")
                                // optString returns an empty string when "message" is absent, and
                                // toast then swaps in its fallback, e.g. a body with neither
                                // "message" nor "data" shows "No Data found".
                                val message = jsnobject.optString("message")
                                if (jsnobject.has("data")) {
                                    val jsnData = jsnobject.getJSONArray("data")
                                    if (jsnData != null) {
                                        val gson = Gson()
                                        newsList = gson.fromJson(jsnData.toString(), NewsListType().type)
                                        if (newsList != null && newsList!!.size > 0) {
                                            val newsAdapter = mainActivity?.let { NewsAdapter(it, newsList!!,this@HomeFragment) }
                                            newsView!!.setAdapter(newsAdapter)
                                            newsView!!.setVisibility(View.VISIBLE)
                                        } else {
                                            newsView!!.setVisibility(View.GONE)
                                        }
                                    } else {
                                        newsView!!.setVisibility(View.GONE)
                                        toast("No data found")
                                    }
                                } else {
                                    // Unlike getOrder and getGraph, a missing "data" here shows
                                    // the server's message and leaves newsView as it was.
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    /**
     * Fetches sales shares and hands a non-empty list to inflateGraph; an empty list changes
     * nothing and shows no toast.
     */
    private fun getGraph() {
        try {
            graphProgress!!.setVisibility(View.VISIBLE)
            val graphCall: Call<JsonObject> = restService!!.getGraph("Bearer "+mainActivity!!.getProfileData()!!.auth)
            graphCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        graphProgress!!.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                val jsnobject = JSONObject(response.body().toString())
                                if (jsnobject.has("data")) {
                                    val jsnData = jsnobject.getJSONArray("data")
                                    if (jsnData != null) {
                                        val gson = Gson()
                                        graphList = gson.fromJson(jsnData.toString(), GraphListType().type)
                                        if (graphList != null && graphList!!.size > 0) {
                                            // inflateGraph reads graphList directly, so the field
                                            // must be assigned before this call.
                                            inflateGraph()
                                        }
                                    } else {
                                        toast("No data found")
                                    }
                                } else {
                                    toast("No data found")
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        graphProgress!!.setVisibility(View.GONE)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                graphProgress!!.setVisibility(View.GONE)
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (mainActivity != null)
            // Sets the home flag again on return, since onPause clears it.
            mainActivity!!.setHomeVisible(true)
    }
    override fun onPause() {
        if (mainActivity != null)
            // Cleared on pause so the activity no longer treats home as showing.
            mainActivity!!.setHomeVisible(false)
        super.onPause()
    }
    /**
     * Null-safe wrapper, so callers need not check whether onViewCreated has built the dialog yet.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) dialog!!.show()
        } else {
            if (dialog != null) dialog!!.dismiss()
        }
    }
    /**
     * Cleared in onDestroy, not onDestroyView, so callbacks arriving between those two events
     * still pass the check. The bulletins' dialog that a dropped reply would close is closed here.
     */
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }
    // HELPER METHODS
    private fun toast(mes: String) {
        var mes = mes
        if (mes.length == 0) {
            mes = "No Data found"
        }
        // Uses mainActivity as the Toast context, so onViewCreated must already have run.
        Toast.makeText(mainActivity, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the legend rows and pie slices from graphList, one row per item.
     */
    private fun inflateGraph(){
        // Clears earlier rows so a second call replaces the legend instead of appending
        // duplicates.
        if (graphLayout!!.childCount > 0)
            graphLayout!!.removeAllViews()
        // Hidden while slices are built and shown again after setSlices.
        pieChart!!.setVisibility(View.GONE)
        val pie= ArrayList<PieChart.Slice> ()
        for(i in graphList!!.indices) {
            // Inflating with a null root drops the item root's layout attributes, so addView gives
            // the row the LinearLayout's default params.
            val itemLayout = LayoutInflater.from(mainActivity).inflate(R.layout.graph_item, null)
            val tvs = itemLayout.findViewById<TextView>(R.id.tv_point)
            val iv = itemLayout.findViewById<ImageView>(R.id.iv_color)
            // Items without a percentage still get a row, but keep the layout's default text and
            // colour and add no slice.
            if(graphList!![i].sales_percentage!=null) {
                if(graphList!![i].title!=null)
                    // A title of Shares with 40 gives the label "Shares (40 %)".
                    tvs.setText(graphList!![i].title.toString() + " ("+graphList!![i].sales_percentage+" %)")
                // items past the tenth take their colour from the start of the list again
                if(i<10){
                    // The slice fraction is the percentage over 100, e.g. 25 becomes 0.25; swatch
                    // and slice share one colour so the legend matches the chart.
                    pie.add(PieChart.Slice(graphList!![i].sales_percentage!!.toFloat()/100, Color.parseColor(GlobalData.colorList[i])))
                    iv.setBackgroundColor(Color.parseColor(GlobalData.colorList[i]))
                } else {
                    // Index 12 takes colorList[2], the same colour as index 2.
                    iv.setBackgroundColor(Color.parseColor(GlobalData.colorList[i-10]))
                    pie.add(PieChart.Slice(graphList!![i].sales_percentage!!.toFloat()/100, Color.parseColor(GlobalData.colorList[i-10])))
                }
            }
            graphLayout!!.addView(itemLayout)

        }
        pieChart!!.setSlices(pie)
        pieChart!!.setVisibility(View.VISIBLE)
    }
    // END HELPER METHODS

    override fun newsItemClick(operation: NewsModel,pos : Int) {
        // The position is not used; the tapped model alone fills the detail dialog.
        viewItem(operation)
    }

    override fun orderItemClick(operation: OrderModel,pos : Int) {
    }
    /**
     * Shows a bulletin's image, title and details in a full-screen dialog; null fields leave the
     * layout's defaults in place.
     */
    fun viewItem(operation: NewsModel) {
        val bottomsheet = Dialog(mainActivity!!, R.style.BottomDialogs)
        val dialogView = layoutInflater.inflate(R.layout.news_view_popup, null)
        val tvtitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val tvtitle3 = dialogView.findViewById<TextView>(R.id.tv_title3)
        val ivback = dialogView.findViewById<ImageView>(R.id.iv_back)
        val ivimage = dialogView.findViewById<ImageView>(R.id.iv_image)

        if(operation.image_url!=null)
            // Glide ties this load to mainActivity's lifecycle.
            Glide.with(mainActivity!!).load(operation.image_url).into(ivimage)

        if(operation.title!=null)
            tvtitle.setText(operation.title)

        if(operation.details!=null)
            tvtitle3.setText(operation.details)

        // The back icon closes the dialog from inside its own layout.
        ivback.setOnClickListener { bottomsheet.dismiss() }
        bottomsheet.setContentView(dialogView)
        if (bottomsheet.window != null)
            // Sized after setContentView so the dialog window fills the screen both ways instead
            // of wrapping its content.
            bottomsheet.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        bottomsheet.show()
    }
}
