/*
 * Base for the Robolectric tests. Each test gets a fresh stub server, and GlobalData.BASE_URL
 * points at it before the app builds its client. The app's replies arrive as tasks posted to the
 * main looper, so the helpers idle that looper in a loop until a screen, toast or dialog shows the
 * expected state. Other helpers call the server directly, sign in by OTP, store the token in
 * DbHelper as the app does, and then start MainActivity. The tests sign in before starting the
 * activity, so the screens find a token.
 */
package com.melneza.realbond

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.api.ApiService
import com.melneza.realbond.model.User
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.GlobalData
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stub.ApiServer
import java.io.IOException
import java.time.LocalDate

/** Runs each test against a fresh ApiServer on 127.0.0.1, with GlobalData.BASE_URL pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Set anew in startServer before each test and stopped after it.
     */
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer.start()
        // Robolectric gives each test a fresh Application whose client is still null, so the
        // lazily built client picks up this test's URL.
        GlobalData.BASE_URL = server.baseUrl()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Lets the main looper run the replies that arrive until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Ten-second deadline; for example, a condition that is still false after 10 000 ms throws
        // with the name of what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs every task queued on the main looper, including Retrofit callbacks posted
            // there. Replies arrive from other threads, so the loop sleeps briefly and tries
            // again.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Gives the app a client that makes each call at once and leaves its reply queued on the main
     * looper until the next idle; with a failure, every call fails with it.
     */
    fun answerInPlace(failure: IOException? = null) {
        // A direct executor makes OkHttp run each enqueued call on the calling thread. The reply's
        // callback then waits on the main looper until the next idle.
        val http = OkHttpClient.Builder().dispatcher(Dispatcher(MoreExecutors.newDirectExecutorService()))
        // An interceptor that throws makes every call fail with that IOException, which reaches
        // the app's failure callback.
        failure?.let { http.addInterceptor { _ -> throw it } }
        val client = Retrofit.Builder().baseUrl(server.baseUrl()).client(http.build())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(Handler(Looper.getMainLooper())::post).build().create(ApiService::class.java)
        // Overwrites the private client field, so getClient returns this client (non-null) and
        // skips building its own.
        MainApplication::class.java.getDeclaredField("client").apply { isAccessible = true }
            .set(RuntimeEnvironment.getApplication(), client)
    }

    fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    fun waitForStart(activity: Activity, type: Class<*>): Intent {
        // Peeking leaves the intent in place while waiting. The return line then takes it off the
        // queue.
        waitFor("${type.simpleName} to start") { shadowOf(activity).peekNextStartedActivity()?.component?.className == type.name }
        return shadowOf(activity).nextStartedActivity
    }

    /** The latest dialog once it holds a view of that id. */
    fun waitForDialog(id: Int): Dialog {
        waitFor("a dialog with ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}") {
            // The dialog must be showing and contain the view. The == true turns a null latest
            // dialog into false.
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true
        }
        return ShadowDialog.getLatestDialog()
    }

    /** Sets the open date picker to that day and confirms it. */
    fun pickDate(day: LocalDate) {
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, so a March date (monthValue 3) is set as 2.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the confirm posted to the main looper before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when there is no dialog or the latest one is closed.
     */
    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Talks to the stub server directly, outside the app. A token is sent as a Bearer header, and
     * a form turns the request into a POST. Returns the status code and the body, which must parse
     * as a JSON object.
     */
    fun api(path: String, token: String? = null, form: Map<String, String>? = null): Pair<Int, JsonObject> {
        val request = Request.Builder().url(server.baseUrl() + path)
        token?.let { request.header("Authorization", "Bearer $it") }
        form?.let { request.post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
        OkHttpClient().newCall(request.build()).execute().use {
            return it.code to JsonParser.parseString(it.body!!.string()).asJsonObject
        }
    }

    /** Signs the phone in on the server and stores the user as the app does. */
    fun signIn(phone: String = PHONE): String {
        // OTP sign-in takes two steps. The init reply carries an id and a code, and the login
        // posts them back with the phone.
        val otp = api("auth/otp/init", form = mapOf("phone" to phone)).second.getAsJsonObject("data")
        val login = api("auth/otp/${otp["id"].asString}/login",
            form = mapOf("phone" to phone, "otp" to otp["code"].asString, "device_name" to "test")).second
        // The token is stored before being returned, so a later startMain finds the user.
        return login.getAsJsonObject("data")["token"].asString.also { store(it) }
    }

    fun store(token: String) {
        val user = User()
        user.auth = token
        // Stored as the Gson form of User, {"auth": token}, the same shape storedUser reads back.
        DbHelper(RuntimeEnvironment.getApplication()).insertUserData(Gson().toJson(user))
    }

    /**
     * Null when DbHelper holds no user.
     */
    fun storedUser(): User? = DbHelper(RuntimeEnvironment.getApplication()).getuserData()
        ?.let { Gson().fromJson(it, User::class.java) }

    /**
     * setup takes the activity through create, start and resume.
     */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun openMenu(main: MainActivity, row: Int) {
        main.findViewById<View>(row).performClick()
        // Idles so the screen switch and work posted by the click run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun signedInScreen(menuRow: Int): MainActivity {
        signIn()
        return startMain().also { openMenu(it, menuRow) }
    }

    /**
     * Requires the list to be visible as well as to hold the count, so a hidden list with stale
     * rows does not pass.
     */
    fun waitForRows(list: RecyclerView, count: Int) =
        waitFor("$count rows") { list.visibility == View.VISIBLE && list.adapter?.itemCount == count }

    /** Binds the list's row at that position through its adapter, as the list does when it shows. */
    @Suppress("UNCHECKED_CAST")
    fun row(list: RecyclerView, position: Int): View {
        // The unchecked cast lets the holder created here be passed back to bindViewHolder.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Collects TextView texts depth-first in child order. Other views add nothing, and empty text
     * stays as an empty string.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    companion object {
        // Default phone for signIn; the profile test expects it on screen.
        const val PHONE = "9876543210"
    }
}
