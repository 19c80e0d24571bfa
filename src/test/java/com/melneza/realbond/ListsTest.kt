/*
 * Checks the purchase, reward, news and product lists that the app fills from the stub server. It
 * also checks the From/To date rule, under which a refused pick leaves both dates on screen.
 * Another check makes sure a reply that arrives after its screen is gone changes nothing.
 */
package com.melneza.realbond

import android.app.DatePickerDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.fragments.PurchaseFragment
import com.melneza.realbond.fragments.RewardFragment
import com.melneza.realbond.fragments.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Purchases, rewards, news, products and reward points, and the From/To rule. */
class ListsTest : AppTest() {

    /**
     * Read once per test instance; every expected date is counted from it.
     */
    private val today = LocalDate.now()

    /**
     * The on-screen form, e.g. 5 March 2024 shows as "05-03-2024".
     */
    private fun shown(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))

    @Test
    fun purchaseListsOrdersOfTheLast30DaysAndReloadsOnPickedDates() {
        val main = signedInScreen(R.id.ll_purchase)
        val orders = main.findViewById<RecyclerView>(R.id.orders)
        val from = main.findViewById<TextView>(R.id.from)
        val to = main.findViewById<TextView>(R.id.to)
        waitForRows(orders, 2)
        // By default the range runs from 30 days ago to today.
        assertEquals(shown(today.minusDays(30)), from.text.toString())
        assertEquals(shown(today), to.text.toString())
        from.performClick()
        // Moving From to 60 days back reloads the list and brings in a third, older order.
        pickDate(today.minusDays(60))
        waitForRows(orders, 3)
        assertEquals("Cement Grade A", text(row(orders, 2), R.id.tv_title))
        to.performClick()
        // A range from 60 to 50 days back holds no orders, so the empty label shows and the list
        // is hidden.
        pickDate(today.minusDays(50))
        waitFor("the empty label") {
            main.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE && orders.visibility == View.GONE
        }
    }

    @Test
    fun rewardsListEntriesOfTheLast30DaysAndReloadOnPickedDates() {
        val main = signedInScreen(R.id.ll_rewar)
        val history = main.findViewById<RecyclerView>(R.id.history)
        waitForRows(history, 2)
        // A reward row shows points, remarks and the entry's timestamp.
        assertEquals(listOf("30", "Order reward", today.minusDays(2).toString() + " 10:30"), texts(row(history, 0)))
        main.findViewById<TextView>(R.id.from).performClick()
        pickDate(today.minusDays(60))
        waitForRows(history, 3)
    }

    /** A refused pick leaves the date on screen, and the next pick is checked against it. */
    private fun refusedPicksKeepTheDatesOnScreen(menuRow: Int) {
        val main = signedInScreen(menuRow)
        val from = main.findViewById<TextView>(R.id.from)
        val to = main.findViewById<TextView>(R.id.to)
        from.performClick()
        // A From date after To is refused with a toast.
        pickDate(today.plusDays(10))
        waitForToast("From date must Lower than To Date")
        assertEquals(shown(today.minusDays(30)), from.text.toString())
        from.performClick()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // The picker reopens at the date still on screen, not at the refused one.
        assertEquals(today.minusDays(30), LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth))
        ShadowDialog.getLatestDialog().dismiss()
        to.performClick()
        // To moved five days past today is accepted.
        pickDate(today.plusDays(5))
        assertEquals(shown(today.plusDays(5)), to.text.toString())

        to.performClick()
        // A To date before From (40 days back against 30) is refused, and To keeps its value.
        pickDate(today.minusDays(40))
        assertEquals(shown(today.plusDays(5)), to.text.toString())
        from.performClick()
        // From at 20 days back lies before To, so it is accepted.
        pickDate(today.minusDays(20))
        assertEquals(shown(today.minusDays(20)), from.text.toString())
    }

    @Test
    fun purchaseDateRule() = refusedPicksKeepTheDatesOnScreen(R.id.ll_purchase)

    @Test
    fun rewardsDateRule() = refusedPicksKeepTheDatesOnScreen(R.id.ll_rewar)

    @Test
    fun newsListsBulletinsAndOpensOneWithTitleAndDetails() {
        val main = signedInScreen(R.id.ll_news)
        val news = main.findViewById<RecyclerView>(R.id.news)
        waitForRows(news, 2)
        val first = row(news, 0)
        assertEquals(listOf("New price list", "Prices from the first of next month are in the price list."), texts(first))
        first.performClick()
        val popup = waitForDialog(R.id.tv_title3).window!!.decorView
        assertEquals("New price list", text(popup, R.id.tv_title))
        assertEquals("Prices from the first of next month are in the price list.", text(popup, R.id.tv_title3))
    }

    @Test
    fun productsGridOpensProductWithPriceAndDescription() {
        val main = signedInScreen(R.id.ll_product)
        val products = main.findViewById<RecyclerView>(R.id.rv_product)
        waitForRows(products, 3)
        val second = row(products, 1)
        assertEquals(listOf("Steel Rod 12mm"), texts(second))
        second.performClick()
        val popup = waitForDialog(R.id.tv_amount).window!!.decorView
        assertEquals("Steel Rod 12mm", text(popup, R.id.tv_title))
        assertEquals("₹ 720", text(popup, R.id.tv_amount))
        assertEquals("TMT bar, 12 m length", text(popup, R.id.tv_title3))
    }

    /** Opens the screen and leaves it before its reply is handled: the reply touches nothing. */
    private fun leftBeforeItsReply(main: MainActivity, screen: Fragment): View {
        // commitNow runs the transaction at once, so the screen's view and its requests exist
        // before the screen is replaced.
        main.supportFragmentManager.beginTransaction().replace(R.id.framelayout, screen).commitNow()
        val view = screen.requireView()
        main.supportFragmentManager.beginTransaction().replace(R.id.framelayout, Fragment()).commitNow()
        // With answerInPlace, the replies sit on the main looper, so this idle delivers them after
        // the view is gone.
        shadowOf(Looper.getMainLooper()).idle()
        // No dialog the screen opened is left showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        return view
    }

    @Test
    fun repliesAfterLeavingAScreenTouchNothingAndCloseNoDialogLate() {
        signIn()
        val main = startMain()
        // The dashboard's own requests go through the stub client and must finish before the
        // client is swapped.
        waitFor("the dashboard's dialogs to close") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        answerInPlace()
        // The orders list got no adapter, the points stayed empty and the name stayed empty.
        assertNull(leftBeforeItsReply(main, PurchaseFragment()).findViewById<RecyclerView>(R.id.orders).adapter)
        assertEquals("", text(leftBeforeItsReply(main, RewardFragment()), R.id.tv_coins))
        assertEquals("", text(leftBeforeItsReply(main, SettingFragment()), R.id.tv_name))
    }

    @Test
    fun rewardPointsShowTheNewestEntry() {
        signIn()
        val main = startMain()
        val reward = RewardFragment()
        main.supportFragmentManager.beginTransaction().replace(R.id.framelayout, reward).commitNow()
        // The newest reward entry, worth 30, sets the points.
        waitFor("the points") { text(reward.requireView(), R.id.tv_coins) == "30" }
    }
}
