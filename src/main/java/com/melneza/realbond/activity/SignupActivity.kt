/*
 * Runs the sign-up screen, which collects a username, a mobile number, a date of birth, a referral
 * ID and an address, and checks that each is non-empty before going on. If the previous screen
 * passed an OTP id and code, the OTP popup opens at once; otherwise verifyPhone asks the server
 * for an OTP and opens the popup from the reply. In the popup the user types the code, and
 * postData sends it with the form fields to the signup call. A returned token is stored as User
 * JSON through DbHelper, and MainActivity then starts as a fresh task. All network calls show the
 * shared progress dialog, and their callbacks change the UI only while isVisible is true, which
 * onDestroy clears.
 */
package com.melneza.realbond.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.User
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.NetworkUtil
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

class SignupActivity : AppCompatActivity() {
    internal var close: ImageView? = null
    internal var signup: TextView? = null
    internal var mobile: EditText? = null
    internal var dob: TextView? = null
    /**
     * Holds the date of birth in yyyy-MM-dd form for the signup call, while the dob view shows
     * dd-MM-yyyy; only the date picker listener sets it.
     */
    private var dobS: String? = null
    private var toS: String? = null
    private var mobileS: String? = null
    internal var adhaarNo: EditText? = null
    internal var referralId: EditText? = null
    internal var address: EditText? = null
    internal var username: EditText? = null
    private var restService: ApiService? = null
    private var userid: String? = null
    private var dialog: AlertDialog? = null
    /**
     * Set true in onCreate and false in onDestroy; every Retrofit callback checks it before
     * touching dialogs or showing toasts.
     */
    private var isVisible: Boolean? = null
    private var progressBarOtp: ProgressBar? = null
    private var dbHelper: DbHelper? = null
    private var bottomsheet: Dialog? = null
    private var countDown: CountDownTimer? = null
    /**
     * Taken from the launching intent's "code" extra; when both this and otpId are non-null, the
     * signup button opens the OTP popup without calling getOtp.
     */
    var otp: String? = null
    var otpId: String? = null

    val myFormat = "yyyy-MM-dd"
    val myFormat2 = "dd-MM-yyyy"
    /**
     * The two formatters turn the same picked date into two strings: 5 March 2004 becomes
     * "2004-03-05" here and "05-03-2004" in sdf2.
     */
    val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
    val sdf2 = SimpleDateFormat(myFormat2, Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        isVisible = true
        // Every request in this screen goes through this ApiService; the `!!` uses later assume
        // onCreate has already set it.
        restService = (application as MainApplication).getClient()
        dbHelper = DbHelper(applicationContext)
        // dialog
        val mydialog = android.app.AlertDialog.Builder(this)
        mydialog.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        // Built once and reused; setDialog shows and hides this single instance, so overlapping
        // requests share one progress dialog.
        dialog = mydialog.create()

        close = findViewById(R.id.iv_close)
        signup = findViewById(R.id.btn_signup)
        username = findViewById(R.id.et_username)
        mobile = findViewById(R.id.et_mobile)
        dob = findViewById(R.id.et_dob)
        adhaarNo = findViewById(R.id.et_adhaar)
        referralId = findViewById(R.id.et_referral)
        address = findViewById(R.id.et_address)

        val bundle = intent.extras
        //getting mobile value from the previous activity intent
        if (bundle != null && bundle.containsKey("phone")) {
            mobile!!.setText(bundle.getString("phone"))
            mobile!!.setEnabled(false)
            if (bundle.containsKey("id")) {
                otpId = bundle.getString("id")
                otp = bundle.getString("code")
            }

        } else {
            mobile!!.setEnabled(true)

        }
        // date picker starts 20 years back
        val cal = Calendar.getInstance()
        // Moves the picker's starting point 20 years back on today's month and day. cal is shared
        // with the listener below, so reopening the picker starts on the last date chosen.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 20)
        val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Both strings come from the same Calendar time, so the shown text and dobS always
            // describe the same day.
            dob!!.text = sdf2.format(cal.time)
            dobS = sdf.format(cal.time)
        }

        dob!!.setOnClickListener {

            DatePickerDialog(
                this@SignupActivity, R.style.DatePickerTheme, date,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )
                .show()
        }

        close?.setOnClickListener {
            onBackPressed()
        }
        signup!!.setOnClickListener {

            // The network check comes before validation. Fields are then checked in order, and
            // only the first empty one is reported.
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {

                if (username!!.text.toString().trim().length == 0) {
                    toast("Enter username")

                } else if (mobile!!.text.toString().trim().length == 0) {
                    toast("Enter Mobile")
                } else if (dob!!.text.toString().trim().length == 0) {
                    toast("Enter Date of birth")
                } else if (referralId!!.text.toString().trim().length == 0) {
                    toast("Enter Referral Id")
                } else if (address!!.text.toString().trim().length == 0) {
                    toast("Enter Address")
                } else {
                    mobileS = mobile!!.text.toString()
                    // Reuses the OTP data from the intent when it is there; otherwise a new OTP is
                    // requested for the typed number.
                    if (otp != null && otpId != null) {
                        otpVerfication(otpId!!, otp!!, mobileS!!)
                    } else {
                        verifyPhone(mobile!!.text.toString())
                    }

                }


            } else {
                toast("No internet connection")
            }
        }

    }

    /**
     * Sends the phone number to getOtp. A reply with a "data" object opens the OTP popup using the
     * server's id, code and phone. A reply without one shows the server's "message" as a toast,
     * which toast turns into "No Data found" if it is empty.
     */
    private fun verifyPhone(username: String) {
        try {
            setDialog(true)
            val otpCall = restService!!.getOtp(
                username
            )
            otpCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // A reply that arrives after onDestroy is dropped here without any UI work.
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val jsonResponse = response.body()!!.toString()
                                val jo = JSONObject(jsonResponse)
                                val is_account_exists = jo.optBoolean("account_exists")
                                val reason = jo.optString("message")
                                val data = jo.optJSONObject("data")
                                if (data != null) {
                                    val id = data.optString("id")
                                    val code = data.optString("code")
                                    val phone = data.optString("phone")
                                    otpVerfication(id, code, phone)
                                } else {
                                    toast(reason)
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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
     * Builds a full-screen OTP dialog and stores it in bottomsheet so onDestroy can close it. key
     * is the OTP id and is sent as the id in postData. mobile is the number used for resend and
     * signup, which in verifyPhone's path is the phone the server returned. Each call makes a new
     * dialog and a new countdown and replaces both fields.
     */
    fun otpVerfication(key: String, otp: String, mobile: String) {
        bottomsheet = Dialog(this@SignupActivity, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.otp_popup, null)
        val etOtp = view.findViewById<EditText>(R.id.et_otp)
        val btn_submit = view.findViewById<Button>(R.id.btn_submit)
        val timer = view.findViewById<TextView>(R.id.tv_timer)
        val iv_back = view.findViewById<ImageView>(R.id.iv_back)
        val resend = view.findViewById<TextView>(R.id.tv_resend)

        // The code is not filled in: typing the one sent to the phone is what proves the number.
        resend.visibility = View.GONE
        timer.visibility = View.GONE

        // Resend shows once the countdown, started with the popup and again by each resend, ends.
        countDown = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                if (timer != null) {
                    timer.visibility = View.VISIBLE
                    timer.text = "Resend in " + millisUntilFinished / 1000
                }

            }

            override fun onFinish() {

                if (timer != null) {
                    timer.text = "done!"
                    // Resend becomes clickable only once the timer has finished, and the timer
                    // label is hidden at the same moment.
                    resend.visibility = View.VISIBLE
                    timer.visibility = View.GONE
                }
            }
        }.start()

        resend.setOnClickListener {
            resend.visibility = View.GONE
            timer.visibility = View.VISIBLE
            // Restarts the same timer object from the full 30 s before sending the resend request.
            countDown!!.start()
            reSendOtp(key, mobile)

        }

        // The dialog is not cancelable, so this Yes/No prompt is the only way shown here to close
        // it without signing up.
        iv_back.setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this@SignupActivity)
            builder.setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton("Yes") { dialog, id ->
                    bottomsheet!!.dismiss()
                    dialog.dismiss()
                }
                .setNegativeButton("No") { dialog, id ->
                    dialog.dismiss()
                }
            builder.show()
        }

        btn_submit.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (etOtp.text.toString().trim().length == 0) {
                    toast("Enter OTP")
                } else {
                    // Sends the typed code as entered, untrimmed, together with the OTP id from
                    // the popup's key.
                    postData(mobile, etOtp.text.toString(), key)


                }

            } else {
                toast("No internet connection")
            }
        }


        bottomsheet!!.setContentView(view)
        // Stops the back key and outside taps from closing the popup.
        bottomsheet!!.setCancelable(false)
        if (bottomsheet?.window != null)
            // Stretches the dialog to fill the screen when a window is available.
            bottomsheet!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        bottomsheet!!.show()
    }

    /**
     * Only the mobile number is sent to reSend. The server's message is shown as a toast whatever
     * the status is, so success and failure look the same to the user.
     */
    private fun reSendOtp(id: String, username: String) {
        try {
            setDialog(true)
            val resendCall = restService!!.reSend(
                username
            )
            resendCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val jsonResponse = response.body()!!.toString()
                                val jo = JSONObject(jsonResponse)
                                val status = jo.optString("status")
                                val reason = jo.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(reason)
                                } else {
                                    toast(reason)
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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
     * Reads username, referral ID and address from the form at submit time, not when the popup
     * opened. dobS can be null if no date was picked through the listener. "Android" is sent as a
     * fixed value in the last argument.
     */
    private fun postData(mobile: String, otp: String, id: String?) {
        try {
            setDialog(true)
            val signupCall = restService!!.signup(
                username!!.text.toString(),
                mobile,
                dobS,
                referralId!!.text.toString(),
                address!!.text.toString(),
                id,
                otp,
                "Android"
            )
            signupCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val jsonResponse = response.body()!!.toString()
                                val jo = JSONObject(jsonResponse)


                                // Sign-up counts as successful only when the body has data.token.
                                // Any other shape shows "Something went wrong" and leaves the user
                                // on the popup.
                                if (jo.has("data")) {
                                    val data = jo.getJSONObject("data")
                                    if (data.has("token")) {
                                        var token = data.getString("token")

                                        // Stores a User whose only field set here is auth, the
                                        // token, turned into JSON by Gson before DbHelper saves
                                        // it.
                                        val item = User()

                                        item.auth = token

                                        val gson = Gson()
                                        val userAsElement = gson.toJsonTree(
                                            item,
                                            object : TypeToken<User>() {

                                            }.type
                                        )
                                        dbHelper!!.insertUserData(userAsElement.toString())

                                        val intent = Intent(
                                            baseContext,
                                            MainActivity::class.java
                                        )
                                        // Clearing the task means Back from MainActivity cannot
                                        // return to this screen or to the screens before it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    } else {
                                        toast("Something went wrong")
                                    }
                                } else {
                                    toast("Something went wrong")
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // Logs the failed request's description under the "dd" tag before showing
                        // the error.
                        Log.e("dd", call.request().toString())
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if (e.message != null)
                    toast(e.message!!)
            }
        }

    }

    /**
     * Hides the dialog when show is false; does nothing if the dialog was never built.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null)
                dialog!!.show()
        } else
            if (dialog != null)
                dialog!!.dismiss()
    }

    override fun onDestroy() {
        isVisible = false
        // Callbacks skip their UI work from here on, so the dialogs and the countdown end here.
        setDialog(false)
        bottomsheet?.dismiss()
        countDown?.cancel()
        super.onDestroy()
    }

    /**
     * Shows a short toast using the application context. An empty message becomes "No Data found",
     * so empty server messages still show some text.
     */
    private fun toast(mes: String) {

        var mes = mes

        if (mes.length == 0) {

            mes = "No Data found"

        }

        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()

    }
}
