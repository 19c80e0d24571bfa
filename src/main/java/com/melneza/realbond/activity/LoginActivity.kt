/*
 * Runs phone-number login. The login button checks for a network connection and a non-empty
 * number, and then verifyPhone asks the server for an OTP. If the account exists and the reply
 * carries data, otpVerfication opens a full-screen sheet with a 30-second resend countdown. If the
 * account does not exist, the user is sent to SignupActivity with the phone and the returned id
 * and code. Submitting the typed code calls postData, which stores a User holding the returned
 * token through DbHelper and starts MainActivity as a new task. Every request shows the shared
 * progress dialog, and its callbacks touch the UI only while isVisible is true; onDestroy sets it
 * to false.
 */
package com.melneza.realbond.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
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
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    internal var getOtp: TextView? = null
    internal var mobile: EditText? = null
    private var restService: ApiService? = null
    /**
     * Shared progress dialog built once in onCreate; setDialog shows it before each request, and
     * each callback and catch block dismisses it.
     */
    private var dialog: AlertDialog? = null
    private var mobileS: String? = null
    private var userid:String? = null
    private var progressBarOtp: ProgressBar? = null
    internal var signup: TextView? = null
    private var dbHelper: DbHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Set before any request can start, so callbacks act; before this it is null, which also
        // fails their == true checks.
        isVisible = true

        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)

        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        val layoutView: View = layoutInflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(layoutView)
        // Created before any click can reach setDialog, which only calls show or dismiss on this
        // instance.
        dialog = dialogBuilder.create()

        //login
        mobile = findViewById(R.id.et_username)
        getOtp = findViewById(R.id.btn_login)

        //signup
        signup = findViewById(R.id.btn_signup)


        getOtp!!.setOnClickListener {
            // Connectivity is checked first, so with no network the user sees that toast even when
            // the field is empty.
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                // Only the emptiness check trims; the text stored in mobileS and sent to
                // verifyPhone keeps any surrounding spaces.
                if (mobile!!.text.toString().trim().isEmpty()) {
                    toast("Enter Mobile")
                }
                else {
                    mobileS = mobile!!.text.toString()
                    verifyPhone(mobile!!.text.toString())
                }

            }
            else {
                //if no internet
                toast("No internet connection")
            }
        }


        //navigate to signup
        signup!!.setOnClickListener {
            startActivity(Intent(baseContext, SignupActivity::class.java))
        }
    }



    //get Otp from given contact number
    private fun verifyPhone(username: String) {
        try {
          setDialog(true)
            val otpCall = restService!!.getOtp(username)
            // Retrofit on Android delivers these callbacks on the main thread, so they can show
            // dialogs and toasts directly.
            otpCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response1: Response<JsonObject?>
                ) {
                    // The reply can arrive after the activity is destroyed; skipping the UI work
                    // then avoids using a dismissed dialog.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response1.body() != null) {
                                val response: JsonObject = response1.body()!!
                                val jsonObject = JSONObject(response.toString())
                                // getBoolean throws JSONException when account_exists is missing
                                // or not a boolean; the catch below turns that into a toast.
                                val status = jsonObject.getBoolean("account_exists")
                                val message = jsonObject.optString("message")
                                if (status) {
                                    val dataObject = jsonObject.optJSONObject("data")
                                    if(dataObject!=null) {
                                        val id = dataObject.optString("id")
                                        val code = dataObject.optString("code")
                                        val phone = dataObject.optString("phone")
                                        // optString returns an empty string for a missing key and
                                        // never null, so these !! cannot throw; a reply without id
                                        // passes "" as the key.
                                        otpVerfication(id!!, code!!, phone!!)
                                    }
                                    else {
                                        toast(message)
                                    }
                                }
                                else {
                                    // Unlike the branch above, this uses getJSONObject, so a
                                    // missing data object throws and ends in the catch instead of
                                    // opening signup.
                                    val dataObject = jsonObject.getJSONObject("data")
                                    val id = dataObject.optString("id")
                                    val code = dataObject.optString("code")
                                    val phone = dataObject.optString("phone")
                                    val intent = Intent(baseContext, SignupActivity::class.java)
                                    intent.putExtra("phone", username)
                                    // optString never returns null, so this check always passes
                                    // and id and code are always added, possibly as empty strings.
                                    if(code!=null)
                                    {
                                        intent.putExtra("id",id)
                                        intent.putExtra("code",code)
                                    }
                                    startActivity(intent)
                                    toast("Signup now")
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

                override fun onFailure(
                    call: Call<JsonObject?>,
                    t: Throwable
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        // Reached on network or conversion failures; a null message falls back to
                        // the generic text.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        }
        catch(e:Exception)
        {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if(e.message!=null)
                toast(e.message!!)
            }
        }
    }


    /**
     * key is the id from the OTP reply. It is sent with the typed code on submit and with each
     * resend. mobile is the phone from that reply, not the field text. Each call builds a new
     * sheet and countdown and stores them in bottomsheet and countDown, which close and onDestroy
     * act on.
     */
    fun otpVerfication(key:String, otp:String, mobile:String)
    {

        bottomsheet = Dialog(this, R.style.BottomDialogs)
        var bottomDialogView: View = layoutInflater.inflate(R.layout.otp_popup, null)
        val otpEdittext = bottomDialogView.findViewById<EditText>(R.id.et_otp)
        val submit = bottomDialogView.findViewById<Button>(R.id.btn_submit)
        val timer = bottomDialogView.findViewById<TextView>(R.id.tv_timer)
        val close = bottomDialogView.findViewById<ImageView>(R.id.iv_back)



        var resend = bottomDialogView.findViewById<TextView>(R.id.tv_resend)
        // Hidden until the first countdown finishes, so a resend cannot be requested sooner than
        // 30 seconds.
        resend.visibility = View.GONE


        // The code is not filled in: typing the one sent to the phone is what proves the number.


        // Resend shows once the countdown, started with the sheet and again by each resend, ends.
        countDown = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                if(timer!=null) {

                    timer.visibility =View.VISIBLE
                    // Integer division truncates, so a tick at 29,980 ms shows "Resend in 29".
                    timer.setText("Resend in " + millisUntilFinished / 1000);
                }
            }

            override fun onFinish() {
                if(timer!=null) {
                    timer.setText("done!")
                    // Swapping the views here is the only place resend becomes visible again.
                    resend.visibility =View.VISIBLE
                    timer.visibility =View.GONE
                }
            }
        }.start()

        resend.setOnClickListener {
            resend.visibility =View.GONE
            timer.visibility =View.VISIBLE
            // Restarts the same timer from 30 seconds. Resend is hidden again, so it cannot be
            // pressed twice within one countdown.
            countDown!!.start()

            // Only the phone is sent with a resend; the key stays the one from the first reply.
            reSendOtp(key, mobile)
        }


        // The sheet is not cancelable, so this icon is the way out; choosing Yes closes the sheet
        // and leaves the user on the login screen.
        close.setOnClickListener{

            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this)
            alertDialog.setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton(
                    "Yes"
                ) { dialog, which ->
                    bottomsheet!!.dismiss()
                    dialog.dismiss()
                }.setNegativeButton(
                    "No"
                ) { dialog, which -> // Action for 'NO' Button
                    dialog.dismiss()
                }
            val alert: androidx.appcompat.app.AlertDialog = alertDialog.create()
            alert.show()
        }

        submit.setOnClickListener{
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (otpEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter OTP")
                }
                else {
                    // mobile here is the parameter from the server reply and shadows the EditText
                    // field of the same name.
                    postData(mobile, otpEdittext.text.toString(), key)
                }

            }
            else {
                //if no internet
                toast("No internet connection")
            }

        }


        bottomsheet!!.setContentView(bottomDialogView)
        // Back presses and outside touches do not close the sheet; only the close icon's
        // confirmation or onDestroy does.
        bottomsheet!!.setCancelable(false)
        if(bottomsheet?.window!=null)
        // The window is null-checked before resizing; the sheet is stretched to fill the screen.
        bottomsheet!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        bottomsheet!!.show()
    }

    /**
     * Sends the phone, the typed code and the key. On success it persists the token and replaces
     * the task with MainActivity.
     */
    private fun postData(
        mobile: String,
        otp: String,
        key: String
    ) {

        try {
            setDialog(true)
            // "Android" is sent as a fixed platform value alongside the phone, key and typed code.
            val loginCall = restService!!.login(mobile, "Android", key, otp)
            loginCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response1: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response1.body() != null) {
                                val response: JsonObject = response1.body()!!
                                val jsonObject = JSONObject(response.toString())
                                // The token must be inside data; if either is missing, a generic
                                // toast appears and the sheet stays open for another try.
                                if(jsonObject.has("data")) {
                                    val dataJson = jsonObject.getJSONObject("data")
                                    if(dataJson.has("token")) {
                                        val auth = dataJson.getString("token")

                                        // Only auth is set on this User; SplashActivity later
                                        // reads this record and checks auth to skip login.
                                        val user = User()
                                        user.auth = auth

                                        val gson = Gson()
                                        val userJson: JsonElement = gson.toJsonTree(
                                            user,
                                            object : TypeToken<User?>() {}.type
                                        )

                                        //store user details
                                        dbHelper!!.insertUserData(userJson.toString())

                                        // CLEAR_TASK with NEW_TASK empties the back stack, so
                                        // LoginActivity is destroyed and its onDestroy closes the
                                        // sheet and stops the timer.
                                        startActivity(
                                            Intent(baseContext, MainActivity::class.java).setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                        )

                                    }
                                    else
                                    toast("Something went wrong")
                                }
                                else
                                toast("Something went wrong")
                            }
                            else {
                                toast("Something went wrong")
                            }
                        }
                        catch (e:JSONException)
                        {
                            e.printStackTrace()
                            toast(e.message!!)

                        }
                    }
                }

                override fun onFailure(
                    call: Call<JsonObject?>,
                    t: Throwable
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        // Logs the failed request line to help diagnose network errors.
                        Log.e("dd", call.request().toString())
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        }
        catch(e:Exception)
        {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if(e.message!=null)
                toast(e.message!!)
            }
        }

    }



    //resend otp

    private fun reSendOtp(key:String, username: String) {

        try {
            setDialog(true)
            // Only the phone is sent; the server's status and message decide the toast.
            val resendCall = restService!!.reSend(username)
            resendCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response1: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response1.body() != null) {
                                val response: JsonObject = response1.body()!!
                                val jsonObject = JSONObject(response.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")

                                // Both branches show the server message; an empty message becomes
                                // "No Data found" inside toast.
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(message)
                                } else {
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

                override fun onFailure(
                    call: Call<JsonObject?>,
                    t: Throwable
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        }
        catch(e:Exception)
        {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if(e.message!=null)
                    toast(e.message!!)
            }
        }
    }


    /**
     * Null-safe on dialog, so it is harmless if called before onCreate builds it.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Three states: null before onCreate, true while alive, false after onDestroy. Callbacks test
     * == true, so both null and false skip UI work.
     */
    private var isVisible: Boolean? = null
    override fun onDestroy() {
        isVisible = false
        // Callbacks skip their UI work from here on, so the dialogs and the countdown end here.
        setDialog(false)
        bottomsheet?.dismiss()
        countDown?.cancel()
        super.onDestroy()
    }
    /**
     * Uses the application context, and replaces an empty message with a fallback so no blank
     * toast is shown.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Kept as fields so onDestroy and the close dialog can reach the sheet and timer created in
     * otpVerfication.
     */
    private var bottomsheet: Dialog? = null
    private var countDown: CountDownTimer? = null
}
