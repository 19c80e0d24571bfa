/*
 * Shows the user's profile (name, redeem points, phone, address) fetched from the server, and lets
 * the user redeem points through a full-screen popup. onViewCreated wires the views, the REST
 * client and a progress dialog, then calls getProfile. The redeem button opens the popup, and its
 * submit checks the entered amount against the displayed balance before the private redeem(point)
 * posts it. Both requests share one progress dialog through setDialog, send a bearer token taken
 * from the activity's profile data, and are ignored once onDestroy clears isVisible. A successful
 * redeem reloads the profile so the shown balance refreshes.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.NetworkUtil
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingFragment : Fragment() {

    /**
     * Null until onViewCreated sets it to true, and false after onDestroy; the network callbacks
     * act only when it is exactly true.
     */
    private var isVisible: Boolean? = null
    /**
     * Built once in onViewCreated and shared by both requests, so whichever request finishes first
     * dismisses it, even if the other is still pending.
     */
    private var dialog: AlertDialog? = null
    /**
     * A new popup replaces this one on every click of the redeem button.
     */
    private var bottomsheet: Dialog? = null
    var mainActivity: MainActivity? = null
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    internal var name : TextView? = null
    /**
     * Filled by getProfile from "rp"; its text also serves as the redeem limit and the "Available"
     * label in the popup.
     */
    internal var coins : TextView? = null
    internal var phone : TextView? = null
    internal var address : TextView? = null
    internal var redeemNow : Button? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host is not a MainActivity; the popup code later dereferences
        // mainActivity with !!, so this fragment relies on that host.
        mainActivity = activity as MainActivity?
        mainActivity?.setSettingVisible(true)

        isVisible = true
        // requireActivity throws if the fragment is detached, which cannot happen during
        // onViewCreated.
        restService = (requireActivity().application as MainApplication).client
        dbHelper = DbHelper(requireActivity())

        // The progress dialog is created here but is only shown through setDialog.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        name = view.findViewById(R.id.tv_name)
        coins = view.findViewById(R.id.tv_coins)
        phone = view.findViewById(R.id.tv_phone)
        address = view.findViewById(R.id.tv_address)
        redeemNow = view.findViewById(R.id.tv_redeem_now)

        redeemNow!!.setOnClickListener {
            redeem()
        }


        // The profile loads once per view creation; after a redeem it reloads only when the user
        // taps Okay in the success dialog.
        getProfile()

    }


    /**
     * The balance is read from the coins view when the popup opens; if that text is empty, the
     * label keeps its layout text.
     */
    fun redeem() {
        bottomsheet = Dialog(mainActivity!!, R.style.BottomDialogs)
        val view: View = layoutInflater.inflate(R.layout.redeem_popup, null)
        val pointsEdittext: EditText = view.findViewById(R.id.et_otp)
        val submit: Button = view.findViewById(R.id.btn_submit)
        val close: ImageView = view.findViewById(R.id.iv_back)
        val available: TextView = view.findViewById(R.id.tv_title3)



        if (coins!!.text.toString().length>0)
        {
            available.text = "Available Redeem Point ${coins!!.text}"
        }



        close.setOnClickListener {
            bottomsheet!!.dismiss()
        }

        submit.setOnClickListener {

            if (NetworkUtil().isNetworkAvailable(mainActivity!!)) {
                // Checks run in this order: connectivity, empty input, empty balance, then the
                // amount limit. Each failure shows a toast and leaves the popup open.
                if (pointsEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter Redeem Point")
                } else {

                    if (coins!!.text.toString().isNotEmpty()) {
                        // The displayed points are the upper limit. With 500 shown, entering 200
                        // proceeds and entering 600 shows "Enter max 500". Compared as decimals,
                        // so points with a fraction or an amount past Int's range do not throw.
                        val most = coins!!.text.toString().toBigDecimalOrNull()
                        val wanted = pointsEdittext.text.toString().toBigDecimalOrNull()
                        // A non-numeric entry or balance parses to null and also ends in the
                        // "Enter max" toast. For example, "abc" with 500 shown gives "Enter max
                        // 500".
                        if (most != null && wanted != null && most >= wanted) {
                            // The text is sent as typed, not the parsed number. With "200.50"
                            // entered, the request carries that exact string.
                            redeem(
                                pointsEdittext.text.toString()
                            )
                        } else {
                            toast("Enter max ${coins!!.text}")
                        }
                    } else {
                        toast("Redeem Point Not Available")
                    }
                }
            } else {
                toast("No internet connection")
            }
        }


        bottomsheet!!.setContentView(view)
        // Not cancelable, so the back key does not dismiss it; only the close icon or the success
        // dialog's Okay does.
        bottomsheet!!.setCancelable(false)
        bottomsheet?.getWindow()?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        bottomsheet!!.show()
    }

    /**
     * Posts {"rp": point} with the bearer token. The try covers only building and enqueuing the
     * call. A missing profile or client throws here, and the catch hides the progress dialog and
     * toasts the message.
     */
    private fun redeem(point: String) {

        try {

            val jsonObject = JsonObject()
            jsonObject.addProperty("rp", point)
            setDialog(true)
            val user = mainActivity?.getProfileData()
            val redeemCall: Call<JsonObject> =
                restService!!.redeem("Bearer "+user!!.auth, jsonObject)


            redeemCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {


                            // Retrofit leaves body() null for non-2xx replies, so server errors
                            // end in the generic toast.
                            if (response.body() != null) {
                                val jsonObject: JSONObject = JSONObject(response.body()!!.toString())

                                if (jsonObject.has("message")) {
                                    val mes = jsonObject.getString("message")
                                    // Success is detected only by the substring "successfully" in
                                    // the message; any other message is toasted unchanged.
                                    if (mes.contains("successfully")) {

                                        androidx.appcompat.app.AlertDialog.Builder(
                                            mainActivity!!,
                                            R.style.AlertDialogTheme
                                        ).setCancelable(false)
                                            .setMessage(mes)
                                            .setPositiveButton("Okay") { dialog, _ ->
                                                dialog.dismiss()
                                                // Closing the popup and refreshing the balance wait
                                                // for the Okay tap, so the old balance stays visible
                                                // until then.
                                                bottomsheet?.dismiss()
                                                getProfile()
                                            }.show()
                                    } else {
                                        toast(mes)
                                    }
                                } else {
                                    toast("Failed to claim")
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
                        // A transport failure, such as no route or a timeout, lands here rather
                        // than in onResponse.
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
     * Fetches the profile and updates each view only if its key is present, so a missing key keeps
     * the earlier text.
     */
    private fun getProfile() {
        try {

            setDialog(true)
            val user = mainActivity?.getProfileData()
            val profileCall: Call<JsonObject> =
                restService!!.getProfile("Bearer "+user!!.auth)


            profileCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject: JSONObject = JSONObject(response.body()!!.toString())

                                if (jsonObject.has("name")) {
                                    name!!.text = jsonObject.optString("name")
                                }
                                if (jsonObject.has("rp")) {
                                    // optString turns a numeric rp such as 500 into "500", which
                                    // the popup later parses with toBigDecimalOrNull.
                                    coins!!.text = jsonObject.optString("rp")
                                }
                                if (jsonObject.has("phone")) {
                                    phone!!.text = jsonObject.optString("phone")
                                }
                                if (jsonObject.has("address")) {
                                    address!!.text = jsonObject.optString("address")
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Errors in parsing the reply body are caught here, inside the
                            // callback, because the outer try has already returned.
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

    override fun onResume() {
        super.onResume()
        // Tells the activity this screen is showing again after a pause; onViewCreated sends the
        // same signal for the first display.
        mainActivity?.setSettingVisible(true)
    }

    override fun onPause() {
        // Cleared before super.onPause, so the activity knows the screen is leaving before the
        // pause completes.
        mainActivity?.setSettingVisible(false)
        super.onPause()
    }

    private fun setDialog(show: Boolean) {
        // Both calls go through the shared dialog, so a show during a request that is already
        // running just keeps it showing.
        if (show) dialog?.show() else dialog?.dismiss()
    }


    override fun onDestroy() {
        isVisible = false
        // Late replies are dropped from here on, so the dialog they would close is closed here.
        setDialog(false)
        super.onDestroy()
    }

    private fun toast(msg : String){
        var mes = msg
        // An empty message, for example from a blank server "message", becomes "No Data found" so
        // the toast is never blank.
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(mainActivity, mes, Toast.LENGTH_SHORT).show()
    }


}
