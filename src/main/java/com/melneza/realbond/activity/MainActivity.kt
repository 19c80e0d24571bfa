/*
 * Runs the app's main screen: a drawer on the end edge whose entries each swap one fragment into
 * R.id.framelayout and set the header title, but only after a network check passes. On creation it
 * reads the stored user JSON through DbHelper into profileData. That record's auth token is sent
 * as a Bearer header to fetch the profile name and points and to log out. Both calls share one
 * progress dialog and answer through Retrofit callbacks that touch the UI only while isVisible is
 * true, which onDestroy clears. Logging out deletes the stored user data and restarts the task at
 * SplashActivity.
 */
package com.melneza.realbond.activity

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import com.melneza.realbond.MainApplication
import com.melneza.realbond.R
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.fragments.HomeFragment
import com.melneza.realbond.fragments.NewsFragment
import com.melneza.realbond.fragments.ProductsFragment
import com.melneza.realbond.fragments.PurchaseFragment
import com.melneza.realbond.fragments.RewardHistoryFragment
import com.melneza.realbond.fragments.SettingFragment
import com.melneza.realbond.model.User
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.NetworkUtil
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the drawer views, the progress dialog and the logged-in user. The visibility flags are
 * public state that this class only initializes; other code changes them through the setters.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate; it loads the stored user JSON at startup and deletes it on logout.
     */
    private var dbHelper: DbHelper? = null
    internal var name: TextView? = null
    internal var  title: TextView? = null
    internal var logout:TextView? = null
    internal var coins: TextView? = null
    /**
     * Taken from MainApplication.client in onCreate; the !! uses in getProfile and callLogoutApi
     * rely on onCreate having set it first.
     */
    private var restService: ApiService? = null
    internal var prices: LinearLayoutCompat? = null
    internal var news:LinearLayoutCompat? = null
    internal var openNav: ImageView? = null
    internal var navigationView: NavigationView? = null
    internal var drawerlayout: DrawerLayout? = null
    internal var setting:LinearLayoutCompat? = null
    internal var products:LinearLayoutCompat? = null
    internal var purchase:LinearLayoutCompat? = null
    internal var home:LinearLayoutCompat? = null
    internal var search: ImageView? = null
    internal var rewards:LinearLayoutCompat? = null
    /**
     * Set true in onCreate and false in onDestroy; the callbacks test it with == true, so the
     * initial null also counts as not visible.
     */
    private var isVisible: Boolean? = null
    /**
     * Built once in onCreate from R.layout.progressdialog and shared by both network calls through
     * setDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * Stays null when no user JSON is stored; onCreate and the Retry button then skip getProfile
     * because auth is checked with ?. first.
     */
    @JvmField var profileData: User? = null
    /**
     * Starts true, matching the HomeFragment that onCreate loads first; all other flags start
     * false.
     */
    @JvmField var homeVisible:Boolean = true
    @JvmField var productsVisible:Boolean = false
    var isNewsVisible:Boolean = false
    @JvmField var settingVisible:Boolean = false
    @JvmField var purchaseVisible:Boolean = false
    @JvmField var rewardVisible:Boolean = false
    // The fragments call these in Java form; @JvmField above leaves the names free.
    fun getProfileData() = profileData
    fun setHomeVisible(visible: Boolean) { homeVisible = visible }
    fun setProductsVisible(visible: Boolean) { productsVisible = visible }
    fun setSettingVisible(visible: Boolean) { settingVisible = visible }
    fun setPurchaseVisible(visible: Boolean) { purchaseVisible = visible }
    fun setRewardVisible(visible: Boolean) { rewardVisible = visible }
    /**
     * The order of steps matters: restService and the progress dialog must exist before the
     * initial getProfile call, and every view must be found before the listeners that dereference
     * it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        isVisible = true
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // A null or empty string leaves profileData null, so no profile request is made.
        if (userData!=null&&userData.isNotEmpty()) {
            val gson = Gson()
            // Gson parses the stored JSON text into a User through a TypeToken of User?.
            profileData = gson.fromJson(userData, object : TypeToken<User?>() {}.type)
        }
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        title = findViewById(R.id.tv_title)
        search = findViewById(R.id.iv_search)
        coins = findViewById(R.id.tv_coins)
        name = findViewById(R.id.tv_name)
        logout = findViewById(R.id.tn_logout)
        drawerlayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        openNav = findViewById(R.id.iv_nav)
        home = findViewById(R.id.ll_dashboard)
        purchase = findViewById(R.id.ll_purchase)
        rewards = findViewById(R.id.ll_rewar)
        news = findViewById(R.id.ll_news)
        products = findViewById(R.id.ll_product)
        setting = findViewById(R.id.ll_setting)
        prices = findViewById(R.id.ll_price_list)
        // A transparent scrim means the content behind an open drawer is not dimmed.
        drawerlayout!!.setScrimColor(resources.getColor(android.R.color.transparent))
        // The price-list entry closes the drawer, then copies real.pdf out of the assets and opens
        // it, but only when the network check passes.
        prices?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                readFromAssets("real.pdf")
            } else {
                toast("No internet connection")
            }
        }
        // Every navigation entry follows the same steps: close the drawer if it is open at END,
        // check the network, replace the fragment and set the title. Offline, it shows a toast and
        // leaves the current screen unchanged.
        purchase?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    val fragment = PurchaseFragment()
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    // Each screen is committed under the same tag "HOME", so the tag does not tell
                    // the fragments apart. Nothing is added to the back stack, so Back never
                    // returns to an earlier fragment and goes to the exit prompt in onBackPressed
                    // instead.
                    fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                    fragmentTransaction.commit()
                    title!!.text="Purchase"
            } else {
                toast("No internet connection")
            }
        }
        home?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    val fragment = HomeFragment()
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                    fragmentTransaction.commit()
                    title!!.text=getString(R.string.dashboard)
            } else {
                toast("No internet connection")
            }
        }
        rewards?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val fragment = RewardHistoryFragment()
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                fragmentTransaction.commit()
                title!!.text="Rewards"
            } else {
                toast("No internet connection")
            }
        }

        news?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    val fragment = NewsFragment()
                    val fragmentManager = supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                    fragmentTransaction.commit()
                    title!!.text="New & Updates"
            } else {
                toast("No internet connection")
            }
        }

        products?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val fragment = ProductsFragment()
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                fragmentTransaction.commit()
                title!!.text="Products"
            } else {
                toast("No internet connection")
            }
        }

        setting?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val fragment = SettingFragment()
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                fragmentTransaction.commit()
                title!!.text="Profile"
            } else {
                toast("No internet connection")
            }
        }
        // Logout also needs the network; the confirmation and the server call happen in logout().
        logout?.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            }
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
               logout()
            } else {
                toast("No internet connection")
            }
        }
        // This is the first screen: HomeFragment when online, plus a profile refresh if a stored
        // token exists. Offline, it shows the blocking retry dialog instead.
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            val fragment = HomeFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
            fragmentTransaction.commit()
            if (profileData?.auth != null) {
                getProfile()
            }
        } else {
            noInternet()
        }

        // One icon toggles the drawer at the END edge, opening it if closed and closing it if
        // open.
        openNav!!.setOnClickListener {
            if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
                drawerlayout?.closeDrawer(Gravity.END)
            } else {
                drawerlayout?.openDrawer(Gravity.END)
            }
        }
    }


    /**
     * Copies an asset of the same name into internal storage, then asks another app to view it as
     * application/pdf. If the copy throws, the error is logged and the intent is still sent for
     * whatever file is already at that path.
     */
    fun readFromAssets(fileName: String) {
        val file = File(filesDir, fileName)
        try {
            val `is` = assets.open(fileName)
            val fos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                openFileOutput(file.name, Context.MODE_PRIVATE)
            } else {
                openFileOutput(file.name, Context.MODE_WORLD_READABLE)
            }
            copyFile(`is`, fos)
            `is`.close()
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            Log.e("tag", e.message!!)
        }
        val pdfIntent = Intent(Intent.ACTION_VIEW)
        val pdfFileURI: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //if SDK is greater or equal to 24 then url needs to be parsed as content:// and we need Provider
            // The authority string must match a FileProvider declared for this app.
            // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI.
            pdfFileURI = FileProvider.getUriForFile(applicationContext, "com.melneza.realbond.provider", file)
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else { //if lower then we can pass the url directly by parsing
            pdfFileURI = Uri.parse("file://" + filesDir + "/" + fileName)
        }
        pdfIntent.setDataAndType(pdfFileURI, "application/pdf")
        // With no installed app for application/pdf the user is told so instead of a crash.
        try {
            startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
            toast("No app found to open the PDF")
        }
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1. For example, a
     * 2500-byte asset is written as 1024, 1024 and then 452 bytes. The streams are left open for
     * the caller to close.
     */
    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while (`in`.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    /**
     * Shows a dialog that cannot be cancelled. Retry repeats the network check and either loads
     * HomeFragment (refreshing the profile when a token exists) or opens a new copy of this
     * dialog. Every press dismisses the current dialog, so at most one is shown. Close App
     * finishes the activity.
     */
    private fun noInternet() {
        androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage("No internet connection")
            .setCancelable(false)
            .setPositiveButton("Retry") { dialogInterface, i ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // run only groups the same start-up steps used in onCreate.
                    run {
                        val fragment = HomeFragment()
                        val fragmentManager = supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.framelayout, fragment, "HOME")
                        fragmentTransaction.commit()
                        if (profileData?.auth != null) {
                            getProfile()
                        }
                    }
                } else {
                    noInternet()
                }
                dialogInterface.dismiss()
            }
            .setNegativeButton("Close App") { dialogInterface, i ->
                dialogInterface.dismiss()
                finish()
            }.show()
    }

    /**
     * Shows the progress dialog and enqueues the profile request with the stored token. On a
     * response with a body, the "name" and "rp" fields fill the name and coins views, and any
     * missing key leaves that view unchanged. A null body, which Retrofit returns for unsuccessful
     * responses, shows "Something went wrong".
     */
    private fun getProfile(){
        try {
            setDialog(true)
            // profileData!! holds because every caller first checks that profileData?.auth is not
            // null.
            val profileCall: Call<JsonObject> = restService!!.getProfile("Bearer ${profileData!!.auth}")
            profileCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if(isVisible==true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned into its string form and re-parsed
                                // as an org.json object, which is then read with has and
                                // optString.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                if(jsonObject.has("name")){
                                    name!!.text = jsonObject.optString("name")
                                }
                                if(jsonObject.has("rp")){
                                    coins!!.text = jsonObject.optString("rp")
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
                    if(isVisible==true) {
                        setDialog(false)
                        // A failure may carry no message; it is then told as "Something went wrong".
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // This catch only sees exceptions raised while building or enqueueing the call; the
            // toast is skipped when the exception has no message.
            e.printStackTrace()
            if(isVisible==true) {
                setDialog(false)
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    /**
     * Sends the logout request with the stored token. Once a body arrives, the stored user data is
     * deleted before "status" is checked. On "success" (case-insensitive) the task restarts at
     * SplashActivity; otherwise the server's "message" is shown, and an empty one becomes "No Data
     * found". A null body keeps the stored data.
     */
    private fun callLogoutApi(){
        try {
            setDialog(true)
            val logoutCall: Call<JsonObject> = restService!!.logout("Bearer ${profileData!!.auth}")
            logoutCall.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if(isVisible==true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                dbHelper?.deleteUserData()
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if(status.equals("success",true)){
                                    val i = Intent(baseContext, SplashActivity::class.java)
                                    // CLEAR_TASK together with NEW_TASK removes this activity and
                                    // the rest of the task, so Back cannot return to the logged-in
                                    // screen.
                                    i.flags =Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(i)
                                }else{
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
                // A network failure also deletes the stored user data and restarts at
                // SplashActivity, so the local session ends even when the server was not reached.
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if(isVisible==true) {
                        dbHelper?.deleteUserData()
                        val i = Intent(baseContext, SplashActivity::class.java)
                        i.flags =Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible==true) {
                setDialog(false)
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    /**
     * Asks for confirmation; only Yes calls the server, and both buttons dismiss the dialog.
     */
    fun logout() {
        androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage("Are you sure to logout?")
            .setPositiveButton("Yes") { dialogInterface, i ->
                callLogoutApi()
                dialogInterface.dismiss()
            }
            .setNegativeButton("No") { dialogInterface, i ->
                dialogInterface.dismiss()
            }.show()
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it ask whether to
     * exit, and Yes finishes the activity.
     */
    override fun onBackPressed() {
        if (drawerlayout!!.isDrawerOpen(Gravity.END)) {
            drawerlayout?.closeDrawer(Gravity.END)
        } else {
            androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage("Are you sure to Exit?")
                .setPositiveButton("Yes") { dialogInterface, i ->
                    finish()
                    dialogInterface.dismiss()
                }
                .setNegativeButton("No") { dialogInterface, i ->
                    dialogInterface.dismiss()
                }.show()
        }
    }


    /**
     * Uses a null-safe call, so calling it before onCreate builds the dialog does nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }
    /**
     * Clears isVisible and closes the progress dialog before the activity is destroyed.
     */
    override fun onDestroy() {
        // Cleared before super.onDestroy so any network callback delivered afterwards skips its UI
        // work; the progress dialog that such a callback would have closed is closed here.
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }

    /**
     * Always uses the application context. An empty message is replaced by "No Data found", for
     * example when a failed logout returns "message": "".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }
    /**
     * Returns true only when both the write and the read external-storage permissions are granted.
     */
    private fun checkPermission(): Boolean {
        val write = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val read = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
        return write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Asks for the camera and both storage permissions in one request tagged with
     * PERMISSION_REQUEST_CODE.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            PERMISSION_REQUEST_CODE)
    }
    /**
     * The value 200 identifies this request when its result comes back to the activity.
     */
    private val PERMISSION_REQUEST_CODE = 200
}
