/*
 * Drives the main screen. It checks that the header shows the profile, that the drawer opens and
 * closes, and that each menu row swaps the fragment and title. It also covers asking before exit,
 * copying the price list to app storage and opening it as a PDF, and logout revoking the token on
 * the server and returning to the splash screen. Failures without a message must show "Something
 * went wrong" everywhere while logout still clears the stored user, and a device without a network
 * gets a retry-or-close dialog.
 */
package com.melneza.realbond

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.melneza.realbond.activity.LoginActivity
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.activity.SplashActivity
import com.melneza.realbond.fragments.HomeFragment
import com.melneza.realbond.fragments.NewsFragment
import com.melneza.realbond.fragments.ProductsFragment
import com.melneza.realbond.fragments.PurchaseFragment
import com.melneza.realbond.fragments.RewardFragment
import com.melneza.realbond.fragments.RewardHistoryFragment
import com.melneza.realbond.fragments.SettingFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.time.Duration

/** The main screen, the price list, logging out and going offline. */
class MainScreenTest : AppTest() {

    /**
     * The fragment currently in the main container, or null when none is shown.
     */
    private fun shown(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.framelayout)

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toggle(main: MainActivity) {
        main.findViewById<View>(R.id.iv_nav).performClick()
        settle(main)
    }

    /** The drawer slides as the window draws; Robolectric draws only when asked. */
    private fun settle(main: MainActivity) {
        val decor = main.window.decorView
        // An off-screen bitmap the size of the window, used only as a surface to draw on.
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        // Sixty frames of 16 ms, about 960 ms in all, with a draw after each so the drawer
        // animation advances.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            decor.draw(canvas)
        }
    }

    @Test
    fun headerShowsProfileDrawerTogglesAndMenuRowsOpenScreens() {
        signIn()
        val main = startMain()
        // The header is filled from the profile reply with the name and a balance of 500.
        waitFor("the profile in the header") { text(main.window.decorView, R.id.tv_name) == "Asha Rao" }
        assertEquals("500", text(main.window.decorView, R.id.tv_coins))

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        toggle(main)
        // The drawer opens from the end edge.
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        toggle(main)
        assertFalse(drawer.isDrawerOpen(Gravity.END))

        // Each menu row maps to the fragment class it shows and the title it sets.
        val rows = mapOf(
            R.id.ll_purchase to (PurchaseFragment::class.java to "Purchase"),
            R.id.ll_rewar to (RewardHistoryFragment::class.java to "Rewards"),
            R.id.ll_news to (NewsFragment::class.java to "New & Updates"),
            R.id.ll_product to (ProductsFragment::class.java to "Products"),
            R.id.ll_setting to (SettingFragment::class.java to "Profile"),
            R.id.ll_dashboard to (HomeFragment::class.java to "Dashboard"))
        for ((row, screen) in rows) {
            openMenu(main, row)
            assertEquals(screen.first, shown(main)!!.javaClass)
            assertEquals(screen.second, text(main.window.decorView, R.id.tv_title))
        }
    }

    @Test
    fun backClosesOpenDrawerElseAsksToExit() {
        signIn()
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        toggle(main)
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        // While the drawer is open, back only closes it.
        main.onBackPressed()
        settle(main)
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertFalse(main.isFinishing)
        // With the drawer closed, back asks before exiting, and yes finishes the activity.
        main.onBackPressed()
        assertEquals("Are you sure to Exit?", dialogMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun priceListIsCopiedAndOpenedAsPdfThroughTheProvider() {
        signIn()
        val main = startMain()
        openMenu(main, R.id.ll_price_list)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("content", intent.data!!.scheme)
        // A content URI under the app's provider authority, so the viewer reads the copy without
        // direct file access.
        assertEquals("com.melneza.realbond.provider", intent.data!!.authority)
        val copy = File(main.filesDir, "real.pdf")
        // The copy in filesDir matches the asset byte for byte.
        assertArrayEquals(main.assets.open("real.pdf").readBytes(), copy.readBytes())

        // With this on, Robolectric makes startActivity fail when no activity can take the intent.
        // The app answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        openMenu(main, R.id.ll_price_list)
        assertEquals("No app found to open the PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutEndsTokenDeletesUserAndReturnsToLogin() {
        // The token is kept so that the server's answer to it can be checked after logout.
        val token = signIn()
        val main = startMain()
        main.findViewById<TextView>(R.id.tn_logout).performClick()
        assertEquals("Are you sure to logout?", dialogMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        val intent = waitForStart(main, SplashActivity::class.java)
        assertNull(storedUser())
        // A 401 shows that the server revoked the token at logout.
        assertEquals(401, api("profile", token).first)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Advancing two seconds lets the splash screen's delayed step run. With no stored user, it
        // opens login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun failureWithoutMessageIsToldOnEveryScreenAndLogoutStillSignsOut() {
        signIn()
        // Every call fails with an IOException that has no message.
        answerInPlace(IOException())
        val main = startMain()
        waitForToast("Something went wrong")
        // Each menu row's screen shows the generic failure toast. The toast is reset first, so
        // only this row's toast counts.
        for (row in listOf(R.id.ll_purchase, R.id.ll_rewar, R.id.ll_news, R.id.ll_product, R.id.ll_setting)) {
            ShadowToast.reset()
            openMenu(main, row)
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        }
        ShadowToast.reset()
        main.supportFragmentManager.beginTransaction().replace(R.id.framelayout, RewardFragment()).commitNow()
        waitForToast("Something went wrong")
        // The logout call fails too, but the stored user is still deleted.
        main.findViewById<TextView>(R.id.tn_logout).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitForStart(main, SplashActivity::class.java)
        assertNull(storedUser())
    }

    @Test
    fun offlineStartOffersRetryAndCloseAndMenuRowsSayNoInternet() {
        signIn()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        // With no active network, the connectivity check reports offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        val main = startMain()
        // The offline dialog appears and no fragment loads.
        assertEquals("No internet connection", dialogMessage())
        assertNull(shown(main))
        // Menu rows only toast while offline.
        openMenu(main, R.id.ll_news)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shown(main))

        // The network comes back before Retry, so the retry loads the dashboard.
        shadowOf(manager).setActiveNetworkInfo(online)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(HomeFragment::class.java, shown(main)!!.javaClass)
        waitFor("the profile in the header") { text(main.window.decorView, R.id.tv_name) == "Asha Rao" }

        shadowOf(manager).setActiveNetworkInfo(null)
        // A second start while offline; its negative button closes the activity.
        val second = startMain()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(second.isFinishing)
    }
}
