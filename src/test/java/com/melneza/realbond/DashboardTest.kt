/*
 * Checks that the dashboard fills its sales legend, last-30-days orders and news from the stub
 * server. It also checks the legend's colour and blank-row rules by rebuilding the legend from
 * twelve hand-made entries.
 */
package com.melneza.realbond

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.melneza.realbond.fragments.HomeFragment
import com.melneza.realbond.model.Graph
import com.melneza.realbond.utils.GlobalData
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** The dashboard, and the rules of its sales legend. */
class DashboardTest : AppTest() {

    /**
     * LocalDate.toString gives yyyy-MM-dd, the form the order rows show.
     */
    private fun day(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).toString()

    @Test
    fun dashboardShowsSalesNewsAndLast30DaysOrders() {
        signIn()
        val main = startMain()
        val legend = main.findViewById<LinearLayout>(R.id.ll_graph)
        // The stub server's sales data yields two legend rows.
        waitFor("the sales legend") { legend.childCount == 2 }
        assertEquals(listOf("Cement Grade A (78.48 %)", "Wall Putty (21.52 %)"),
            (0 until 2).map { text(legend.getChildAt(it), R.id.tv_point) })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pieChart).visibility)

        val orders = main.findViewById<RecyclerView>(R.id.orders)
        waitForRows(orders, 2)
        // Each order row holds the code, title, amount, "Qty." plus quantity, an empty text and
        // the date. The second row shows "-" for its missing code.
        assertEquals(listOf("CGA-01", "Cement Grade A", "30", "Qty. 3", "", day(2)), texts(row(orders, 0)))
        assertEquals(listOf("-", "Wall Putty", "10", "Qty. 1", "", day(12)), texts(row(orders, 1)))

        val news = main.findViewById<RecyclerView>(R.id.news)
        waitForRows(news, 2)
        row(news, 1).performClick()
        val popup = waitForDialog(R.id.tv_title3)
        assertEquals("Double points week", text(popup.window!!.decorView, R.id.tv_title))
        assertEquals("Every order this week earns twice the points.", text(popup.window!!.decorView, R.id.tv_title3))
    }

    @Test
    fun legendRowsPastTheTenthReuseColoursAndRowsWithoutShareStayBlank() {
        signIn()
        val main = startMain()
        val home = main.supportFragmentManager.findFragmentById(R.id.framelayout) as HomeFragment
        val legend = main.findViewById<LinearLayout>(R.id.ll_graph)
        waitFor("the sales legend") { legend.childCount == 2 }
        // Twelve entries, more than the ten colours the test checks first; entry 3 has no sales
        // share.
        home.graphList = ArrayList((0 until 12).map { i ->
            Graph().apply { title = "P$i"; sales_percentage = if (i == 3) null else "5" }
        })
        // inflateGraph is private, so it is called through reflection to rebuild the legend from
        // graphList.
        HomeFragment::class.java.getDeclaredMethod("inflateGraph").apply { isAccessible = true }.invoke(home)

        fun colour(i: Int) = (legend.getChildAt(i).findViewById<View>(R.id.iv_color).background as ColorDrawable).color
        assertEquals(12, legend.childCount)
        assertEquals("P10 (5 %)", text(legend.getChildAt(10), R.id.tv_point))
        assertEquals(Color.parseColor(GlobalData.colorList[9]), colour(9))
        // After ten rows the colours start again: row 10 takes colorList[0] and row 11 takes
        // colorList[1].
        assertEquals(Color.parseColor(GlobalData.colorList[0]), colour(10))
        assertEquals(Color.parseColor(GlobalData.colorList[1]), colour(11))
        // A null share leaves the label empty and the swatch grey.
        assertEquals("", text(legend.getChildAt(3), R.id.tv_point))
        assertEquals(Color.parseColor("#9E9E9E"), colour(3))
    }
}
