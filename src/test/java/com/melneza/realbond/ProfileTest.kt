/*
 * Opens the profile through the menu and waits for its balance of 500, which shows that the
 * profile reply arrived. The redeem popup rejects empty or too-large amounts with toasts. A valid
 * amount goes to the server, and the success dialog is confirmed. The screen then shows the lower
 * balance and the popup is closed.
 */
package com.melneza.realbond

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile and redeeming points. */
class ProfileTest : AppTest() {

    /**
     * Returns the fragment container and waits until the balance reads 500.
     */
    private fun profile(): View = signedInScreen(R.id.ll_setting).findViewById<View>(R.id.framelayout)
        .also { screen -> waitFor("the profile") { text(screen, R.id.tv_coins) == "500" } }

    @Test
    fun profileShowsNamePointsPhoneAndAddress() {
        val screen = profile()
        assertEquals("Asha Rao", text(screen, R.id.tv_name))
        assertEquals(PHONE, text(screen, R.id.tv_phone))
        assertEquals("12 MG Road, Pune", text(screen, R.id.tv_address))
    }

    @Test
    fun redeemChecksTheAmountThenLowersTheBalance() {
        val screen = profile()
        screen.findViewById<Button>(R.id.tv_redeem_now).performClick()
        val popup = waitForDialog(R.id.btn_submit)
        val view = popup.window!!.decorView
        assertEquals("Available Redeem Point 500", text(view, R.id.tv_title3))
        val points = view.findViewById<EditText>(R.id.et_otp)
        val submit = view.findViewById<Button>(R.id.btn_submit)
        submit.performClick()
        // Submitting with no amount is refused.
        waitForToast("Enter Redeem Point")
        // 600 is more than the 500 available.
        points.setText("600")
        submit.performClick()
        waitForToast("Enter max 500")
        ShadowToast.reset()
        // Eleven digits exceed Int's maximum of 2147483647. The amount is still refused with the
        // same toast, at once, without waiting for the looper.
        points.setText("99999999999")
        submit.performClick()
        assertEquals("Enter max 500", ShadowToast.getTextOfLatestToast())
        points.setText("200")
        submit.performClick()
        waitFor("the server's answer") { dialogMessage() == "200 points redeemed successfully" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 500 minus the 200 redeemed leaves 300.
        waitFor("the lower balance") { text(screen, R.id.tv_coins) == "300" }
        assertFalse(popup.isShowing)
    }
}
