/*
 * Shows a two-column grid of products fetched from the server, and opens a full-screen detail
 * popup when a product is tapped. onViewCreated sets up the API client, progress dialog and grid,
 * then calls getProducts. The asynchronous reply is parsed from its "data" array with Gson into
 * arrayList, which is handed to a ProductsAdapter that reports taps back through onItemClick. The
 * isVisible flag is set in onViewCreated and cleared in onDestroy, and replies that arrive after
 * that are ignored. onResume and onPause report the fragment's visibility to MainActivity.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.ProductModel
import com.melneza.realbond.utils.DbHelper
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.adapter.ProductsAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductsFragment : Fragment(), ProductsAdapter.ProductOnClickListener {
    private var dialog: AlertDialog? = null
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    /**
     * Nullable and compared with == true, so both null and false count as not visible.
     */
    private var isVisible: Boolean? = false
    var mainActivity: MainActivity? = null
    internal var arrayList: ArrayList<com.melneza.realbond.model.ProductModel>? = null
    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_products, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Later lines dereference mainActivity with !!, so this fragment must be hosted by a
        // MainActivity.
        mainActivity = activity as MainActivity?
        mainActivity?.setProductsVisible(true)

        isVisible = true
        restService = (mainActivity!!.application as MainApplication).client
        dbHelper = DbHelper(mainActivity!!)
        val builder = AlertDialog.Builder(mainActivity!!)
        // One progress dialog is built here and reused: setDialog shows it before each request and
        // dismisses it on every outcome.
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        this.dialog = builder.create()

        recyclerView = view.findViewById(R.id.rv_product)
        empty = view.findViewById(R.id.tv_empty)
        // Two columns, so items fill the grid in rows of two.
        recyclerView!!.layoutManager = GridLayoutManager(mainActivity!!, 2)
        // The first load passes an empty key.
        getProducts("")
    }
    private fun getProducts(key: String) {
        try {
            this.setDialog(true)
            // A null profileData throws here, before any request is sent, and is handled by the
            // outer catch.
            val productsCall = restService!!.getProducts("Bearer " + mainActivity!!.profileData!!.auth,key)
            // enqueue returns at once; one of the two callbacks below runs later on the main
            // thread.
            productsCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson tree is turned into text and re-parsed with org.json.
                                // getJSONArray throws JSONException when "data" is not an array,
                                // which the catch below turns into a toast.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                if (jsonObject.has("data")) {
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    if (jsonArray != null) {
                                        val gson = Gson()
                                        arrayList = gson.fromJson(jsonArray.toString(), object : TypeToken<java.util.ArrayList<com.melneza.realbond.model.ProductModel>?>() {}.type)

                                        // A reply such as {"data": []} hides the grid and shows no
                                        // toast.
                                        if (arrayList != null && arrayList!!.size > 0) {
                                            // A new adapter replaces the old one on each
                                            // successful load. It is only built while mainActivity
                                            // is set.
                                            recyclerView!!.adapter = mainActivity?.let { ProductsAdapter(it, arrayList!!, this@ProductsFragment) }
                                            recyclerView!!.visibility = View.VISIBLE
                                        } else {
                                            recyclerView!!.visibility = View.GONE
                                        }
                                    } else
                                        toast("No data found")
                                } else
                                    toast("No data found")
                            } else
                                toast("Something went wrong")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // Throwable messages can be null; such a failure is told as "Something
                        // went wrong".
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Only failures thrown before enqueue returns end up here, such as the null
            // profileData above.
            if (isVisible == true) {
                setDialog(false)
                if(e.message!=null)
                toast(e.message!!)
            }
        }

    }
    override fun onResume() {
        super.onResume()
        // Reported again on each resume because onPause reports the fragment as hidden.
        mainActivity?.setProductsVisible(true)
    }
    override  fun onPause() {
        mainActivity?.setProductsVisible(false)
        super.onPause()
    }
    /**
     * Null checks guard calls made before onViewCreated has built the dialog.
     */
    private fun setDialog(show : Boolean){
        if(show){
            if(dialog!=null)
            dialog!!.show()
        }else{
            if(dialog!=null)
            dialog!!.dismiss()
        }
    }


    override fun onDestroy() {
        isVisible = false
        // Late replies are dropped from here on, so the dialog they would close is closed here.
        setDialog(false)
        super.onDestroy()
    }
    private fun toast(mes : String){
        var message = mes
        // An empty message, for example from an exception with a blank text, is replaced so the
        // toast is never empty.
        if(message.length==0) message = "No Data found"
        Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The position is not used; only the tapped model is shown.
     */
    override fun onItemClick(operation: com.melneza.realbond.model.ProductModel, pos: Int) {
        viewItem(operation)
    }

    /**
     * Each tap builds a new Dialog. Fields that are null in the model keep whatever the layout
     * defines.
     */
    fun viewItem(operation: com.melneza.realbond.model.ProductModel) {
        val bottomsheet = Dialog(mainActivity!!, R.style.BottomDialogs)
        val dialogView: View = layoutInflater.inflate(R.layout.product_view_popup, null)
        val title: TextView = dialogView.findViewById(R.id.tv_title)
        val price: TextView = dialogView.findViewById(R.id.tv_amount)
        val close: ImageView = dialogView.findViewById(R.id.iv_back)
        val image: ImageView = dialogView.findViewById(R.id.iv_image)
        val title3: TextView = dialogView.findViewById(R.id.tv_title3)
        if(operation.image_url!=null)
        Glide.with(mainActivity!!).load(operation.image_url).into(image)
        if(operation.amount!=null)
            // The amount follows the rupees string and a space, so an amount of 250 is shown as
            // that symbol followed by " 250".
            price.text = resources.getString(R.string.rupees)+" "+operation.amount
        if(operation.title!=null)
            title.text =  operation.title
        if(operation.description!=null)
            title3.text = operation.description
        close.setOnClickListener { bottomsheet.dismiss() }
        bottomsheet.setContentView(dialogView)
        // The size is set after setContentView so that the window fills the whole screen rather
        // than wrapping its content.
        bottomsheet.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        bottomsheet.show()
    }

}
