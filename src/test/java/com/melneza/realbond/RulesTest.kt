/*
 * Checks the rules the screens rest on. Adapter rows fall back to "-" or empty text for missing
 * fields. DbHelper keeps at most one stored user, and saved logins keep only the names. An empty
 * toast text becomes "No Data found", and a token the server does not know leaves the header empty
 * after a failure toast.
 */
package com.melneza.realbond

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.adapter.OrderAdapter
import com.calvivan.bvcindia.adapter.RewardHistoryAdapter
import com.melneza.realbond.activity.LoginActivity
import com.melneza.realbond.model.OrderModel
import com.melneza.realbond.model.RewardHistoryModel
import com.melneza.realbond.utils.DbHelper
import com.melneza.realbond.utils.GlobalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The rules the screens rest on: row fallbacks, the stored user, toasts and a refused token. */
class RulesTest : AppTest() {

    /**
     * Read through a getter, so each use gets the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Wraps the adapter in a RecyclerView that has a layout manager and returns the texts of its
     * bound first row.
     */
    private fun bound(adapter: RecyclerView.Adapter<*>): List<String> {
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        return texts(row(list, 0))
    }

    @Test
    fun rowsShowFallbacksForMissingFieldsAndShortDatesWhole() {
        val noProduct = OrderModel().apply { created_at = "2024-01-05" }
        // One object serves both adapters' listener types; its click does nothing.
        val listener = object : OrderAdapter.OrderOnClickListener, RewardHistoryAdapter.OrderOnClickListener {
            override fun orderItemClick(operation: OrderModel, pos: Int) {}
        }
        // With no product, the code shows "-", the other fields are empty and the ten-character
        // date shows whole.
        assertEquals(listOf("-", "", "", "", "", "2024-01-05"), bound(OrderAdapter(context, arrayListOf(noProduct), listener)))
        val reward = RewardHistoryModel().apply { remarks = "Redeemed"; created_at = "2024-01-05 10:30" }
        // A missing rp shows as empty text.
        assertEquals(listOf("", "Redeemed", "2024-01-05 10:30"), bound(RewardHistoryAdapter(context, arrayListOf(reward), listener)))
    }

    @Test
    fun storedUserIsReplacedThenDeleted() {
        val db = DbHelper(context)
        db.insertUserData("{\"auth\":\"first\"}")
        // A second insert replaces the first, so one row remains and delete removes exactly that
        // one.
        db.insertUserData("{\"auth\":\"second\"}")
        assertEquals("{\"auth\":\"second\"}", db.getuserData())
        assertEquals(1, db.deleteUserData())
        assertNull(db.getuserData())
    }

    @Test
    fun rememberedLoginsKeepNoPassword() {
        GlobalData.saveLogin(context, "asha", "secret")
        GlobalData.saveLoginVen(context, "vendor", "secret")
        val kept = context.getSharedPreferences("remember", Context.MODE_PRIVATE).all
        // Only the names are kept, under "email" and "email_ven"; the password passed in is not
        // saved.
        assertEquals(mapOf("email" to "asha", "email_ven" to "vendor"), kept)
    }

    @Test
    fun emptyToastTextFallsBackToNoDataFound() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // toast is private, so it is called through reflection with an empty string.
        LoginActivity::class.java.getDeclaredMethod("toast", String::class.java)
            .apply { isAccessible = true }.invoke(login, "")
        assertEquals("No Data found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownTokenIsRefusedAndTheHeaderStaysEmpty() {
        store("not-a-token")
        val main = startMain()
        // The server refuses the unknown token, the app shows the failure toast and the name stays
        // empty.
        waitForToast("Something went wrong")
        assertEquals("", text(main.window.decorView, R.id.tv_name))
    }
}
