/*
 * Fetches news bulletins for the signed-in profile, lists them, and opens a full-screen popup for
 * a tapped item. onViewCreated sets up the activity reference, API client, progress dialog and
 * list, then calls getNews. getNews sends an authorized request and fills the list from the
 * reply's "data" array. A shared isVisible flag is set true on view creation and false in
 * onDestroy, and the callbacks check it before touching the dialog or views. onResume and onPause
 * keep the activity's isNewsVisible flag in step with this fragment.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.NewsModel
import com.melneza.realbond.utils.DbHelper
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.adapter.NewsVerticalAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : Fragment(), NewsVerticalAdapter.StoreOnClickListener {

    var mainActivity: MainActivity? = null
    private var dialog: AlertDialog? = null
    /**
     * Null until onViewCreated; checks use == true, so null counts as not visible.
     */
    private var isVisible: Boolean? = null
    /**
     * Replaced wholesale by each successful response; the adapter is handed this same list.
     */
    internal var newsList: ArrayList<NewsModel>? = null
    private var dbHelper: DbHelper? = null

    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null

    private var restService: ApiService? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host is not a MainActivity, so this fragment must be hosted by
        // one.
        mainActivity = activity as MainActivity?
        mainActivity?.isNewsVisible = true
        isVisible = true
        restService = (mainActivity!!.application as MainApplication).client
        dbHelper = DbHelper(mainActivity!!)

        // Built once per view creation from the progress layout and shown or hidden only through
        // setDialog.
        val builder = AlertDialog.Builder(mainActivity!!)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        isVisible = true

        recyclerView = view.findViewById(R.id.news)
        empty = view.findViewById(R.id.tv_empty)
        recyclerView!!.layoutManager = LinearLayoutManager(mainActivity!!, LinearLayoutManager.VERTICAL, false)

        getNews()
    }

    private fun getNews() {
        try {

            setDialog(true)
            // The header is "Bearer " plus the profile's auth value. A null profileData throws
            // here and is handled by the outer catch, which hides the dialog.
            val bulletinsCall = restService!!.getBulletins("Bearer " + mainActivity!!.profileData!!.auth)
            bulletinsCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    // Results arriving after the fragment is destroyed are ignored
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null){
                                // Gson's JsonObject text is re-parsed with org.json to read
                                // "data". getJSONArray throws JSONException if "data" is not an
                                // array, which is caught below.
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                if (jsonObject.has("data")) {
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    if (jsonArray != null) {
                                        var gson = Gson()
                                        // The TypeToken keeps the generic element type, so Gson
                                        // builds NewsModel items rather than maps.
                                        newsList = gson.fromJson<ArrayList<NewsModel>>(jsonArray.toString(), object : TypeToken<ArrayList<NewsModel>>() {}.type)

                                        // An empty array hides the list without showing a toast.
                                        if (newsList != null && newsList!!.size > 0){
                                            // Passing this fragment as the listener routes item
                                            // taps to newsItemClick.
                                            val adapter = mainActivity?.let { NewsVerticalAdapter(it, newsList!!, this@NewsFragment) }
                                            recyclerView!!.adapter = adapter
                                            recyclerView!!.visibility = View.VISIBLE
                                        }else{
                                            recyclerView!!.visibility = View.GONE
                                        }
                                    }else{
                                        recyclerView!!.visibility = View.GONE
                                        toast("No data found")
                                    }
                                }else{
                                    toast("No data found")
                                }
                            }else{
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Shows the parser's message, for example when "data" holds an object
                            // instead of an array.
                            toast(e.message!!)
                        }
                    }
                }

                // Runs for network or conversion failures and falls back to fixed text when the
                // throwable has no message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown while building or enqueueing the call land here, not those
            // raised inside the callbacks. An exception without a message hides the dialog but
            // shows no toast.
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if (e.message != null)
                    toast(e.message!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // mainActivity stays null until the first onViewCreated, so the flag is only set once the
        // view has been set up.
        if (mainActivity != null){
            mainActivity!!.isNewsVisible = true
        }
    }

    override fun onPause() {
        if (mainActivity != null){
            mainActivity!!.isNewsVisible = false
        }
        super.onPause()
    }

    /**
     * The null-safe calls make this a no-op before onViewCreated has built the dialog.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * Clearing isVisible here makes any in-flight callback skip its UI work and dialog handling, so
     * the dialog is closed here.
     */
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }

    private fun toast(mes: String) {
        var mes = mes
        // An empty message is swapped for fixed text, so a blank toast never appears.
        if (mes.length == 0) {
            mes = "No Data found"
        }
        Toast.makeText(mainActivity, mes, Toast.LENGTH_SHORT).show()
    }

    override fun newsItemClick(operation: NewsModel, pos: Int) {
        viewItem(operation)
    }

    /**
     * Builds a new full-screen Dialog on every tap. Null fields leave the layout's default text or
     * image in place, and Glide loads the image asynchronously.
     */
    fun viewItem(operation: NewsModel){
        val bottomsheet = Dialog(mainActivity!!, R.style.BottomDialogs)
        val dialogView = layoutInflater.inflate(R.layout.news_view_popup, null)
        val title = dialogView.findViewById<TextView>(R.id.tv_title)
        val close = dialogView.findViewById<ImageView>(R.id.iv_back)
        val image = dialogView.findViewById<ImageView>(R.id.iv_image)
        val title2 = dialogView.findViewById<TextView>(R.id.tv_title3)

        if (operation.image_url != null)
            Glide.with(mainActivity!!).load(operation.image_url).into(image)

        if (operation.title != null)
            title.text = operation.title

        if (operation.details != null)
            title2.text = operation.details

        close.setOnClickListener { bottomsheet.dismiss() }
        bottomsheet.setContentView(dialogView)
        // Runs after setContentView and stretches the dialog window to fill the screen in both
        // directions.
        bottomsheet.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        bottomsheet.show()
    }
}
