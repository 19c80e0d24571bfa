/*
 * Shows the user's reward points on a screen that this fragment inflates. onViewCreated marks the
 * reward screen visible in the host activity and builds a progress dialog. It then sends one
 * authenticated request and writes the first entry's "rp" value into the coins view. The isVisible
 * flag is set to true before the request and to false in onDestroy, so late replies are ignored.
 * onResume and onPause switch the host's reward flag back on and off.
 */
package com.melneza.realbond.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.utils.DbHelper
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RewardFragment : Fragment() {
    internal var coins: TextView? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * Null until onViewCreated runs; the callbacks test for == true, so null and false both cause
     * a reply to be ignored.
     */
    private var isVisible: Boolean? = null
    var mainActivity: MainActivity? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a MainActivity, because any other host makes this cast throw.
        mainActivity = activity as MainActivity?
        mainActivity?.setRewardVisible(true)

        restService = (mainActivity!!
            .application as MainApplication).client
        // The dialog is built once here and then only shown or dismissed through setDialog.
        val dialogBuilder = AlertDialog.Builder(mainActivity!!)
        val dialogView = layoutInflater.inflate(R.layout.progressdialog, null)

        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()
        // This is set before getData so that its callbacks are not dropped.
        isVisible = true
        coins = view.findViewById(R.id.tv_coins)

        getData()
    }

    // Loads the user's reward points and shows them in the coins view
    private fun getData() {
        try {
            setDialog(true)
            // A null profileData throws before the request is queued, and the outer catch below
            // handles it.
            val rewardsCall = restService!!.getReward(
                "Bearer " + (mainActivity!!.profileData)!!.auth,
                "",
                ""
            )
            rewardsCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>?,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson body is turned back into text and parsed again with
                                // org.json to read the "data" array.
                                val jsonData = JSONObject(response.body().toString())

                                if (jsonData.has("data")) {
                                    val data = jsonData.getJSONArray("data")
                                    if (data != null && data.length() > 0) {
                                        // If the "rp" key is missing, getString throws a
                                        // JSONException instead of returning null, so that case is
                                        // handled by the catch below.
                                        if (data.getJSONObject(0).getString("rp") != null)
                                            // For example, a data array of [{"rp":"120"}] shows
                                            // 120, and any later entries are not read.
                                            coins!!.text = data.getJSONObject(0).getString("rp")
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

                override fun onFailure(call: Call<JsonObject?>?, t: Throwable) {
                    if (isVisible == true) {
                        toast(t.message ?: "Something went wrong")
                        setDialog(false)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (e.message != null)
                    toast(e.message!!)
                setDialog(false)
            }
        }
    }

    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) dialog!!.show()
        } else {
            if (dialog != null) dialog!!.dismiss()
        }
    }

    private fun toast(mes: String) {
        var message = mes
        // An empty message is replaced by a fallback text, so the toast is never blank.
        if (message.isEmpty()) {
            message = "No Data found"
        }
        Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show()
    }

    // Replies that arrive from here on are dropped, so the dialog they would have closed is closed
    // here.
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // mainActivity stays null until onViewCreated has run, so this check skips that case.
        if(mainActivity != null)
            mainActivity!!.setRewardVisible(true)
    }

    override fun onPause() {
        if(mainActivity != null)
            // This clears the flag that onResume and onViewCreated set.
            mainActivity!!.setRewardVisible(false)
        super.onPause()
    }
}
