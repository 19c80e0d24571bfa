/*
 * These tests drive the sign-in screens under Robolectric: each builds an activity, types into its
 * fields, clicks its buttons and advances the main looper so posted work and replies can arrive.
 * Each test then checks a toast, a dialog or the next activity that was started. The OTP is read
 * from the server helper's record of the code texted to that phone, so the test enters the same
 * code a user would. A successful sign-in is checked through the stored user, whose token must get
 * a 200 from the profile call.
 */
package com.melneza.realbond

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.melneza.realbond.activity.LoginActivity
import com.melneza.realbond.activity.MainActivity
import com.melneza.realbond.activity.SignupActivity
import com.melneza.realbond.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.time.Duration
import java.time.LocalDate

/** The start, signing in, a new number and signing up. */
class SignInTest : AppTest() {

    /**
     * Idles 1900 ms and asserts nothing has started yet, then idles 200 ms more. The splash must
     * therefore hand over after 1.9 s but by 2.1 s. The peek leaves the started intent in place,
     * and the final read takes it; the result is null if that intent names no component.
     */
    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun splashOpensLoginWithoutUserAndMainWithStoredToken() {
        assertEquals(LoginActivity::class.java.name, splashOpens())
        // After signIn stores a user, the same splash check must now pick MainActivity. This shows
        // the splash's choice depends on the stored sign-in.
        signIn()
        assertEquals(MainActivity::class.java.name, splashOpens())
    }

    private fun askOtp(login: LoginActivity, phone: String) {
        login.findViewById<EditText>(R.id.et_username).setText(phone)
        login.findViewById<TextView>(R.id.btn_login).performClick()
    }

    /** The OTP popup is left empty; the code texted to the phone is typed in. */
    private fun typeTextedCode(phone: String) {
        val popup = waitForDialog(R.id.et_otp)
        val otp = popup.findViewById<EditText>(R.id.et_otp)
        // The popup must open with an empty field, so the code is never filled in for the user.
        assertEquals("", otp.text.toString())
        otp.setText(server.sentCode(phone))
        popup.findViewById<TextView>(R.id.btn_submit).performClick()
    }

    @Test
    fun knownPhoneSignsInWithTextedOtpAndStoresToken() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        askOtp(login, PHONE)
        typeTextedCode(PHONE)
        waitForStart(login, MainActivity::class.java)
        assertEquals(200, api("profile", storedUser()!!.auth).first)
    }

    @Test
    fun resendAfterTheCountdownTextsACodeThatSignsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        askOtp(login, PHONE)
        val popup = waitForDialog(R.id.et_otp)
        // Idling 31 s lets the resend countdown run out before Resend is clicked. The code read
        // after the toast is therefore the newly texted one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        popup.findViewById<TextView>(R.id.tv_resend).performClick()
        waitForToast("OTP sent to $PHONE")
        popup.findViewById<EditText>(R.id.et_otp).setText(server.sentCode(PHONE))
        popup.findViewById<TextView>(R.id.btn_submit).performClick()
        waitForStart(login, MainActivity::class.java)
    }

    @Test
    fun emptyPhoneEmptyOtpAndWrongOtpAreRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A lone space must count as no number, so the phone is trimmed before the emptiness
        // check.
        askOtp(login, " ")
        waitForToast("Enter Mobile")
        askOtp(login, PHONE)
        val otp = waitForDialog(R.id.et_otp).findViewById<EditText>(R.id.et_otp)
        otp.setText("")
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_submit).performClick()
        waitForToast("Enter OTP")
        // A wrong code must give the generic toast and must neither store a user nor start an
        // activity, as the two asserts below check.
        otp.setText("99999")
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_submit).performClick()
        waitForToast("Something went wrong")
        assertNull(storedUser())
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun failureWithoutMessageIsTold() {
        // The injected IOException has no message, so the app must fall back to its generic text.
        answerInPlace(IOException())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        askOtp(login, PHONE)
        waitForToast("Something went wrong")
    }

    @Test
    fun unknownPhoneOpensSignupWithPhoneLocked() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This number is not a known account, so the login flow starts SignupActivity. The phone
        // arrives through the started intent, which is passed on to the new activity.
        askOtp(login, "9000000001")
        val intent = waitForStart(login, SignupActivity::class.java)
        val signup = Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()
        val mobile = signup.findViewById<EditText>(R.id.et_mobile)
        assertEquals("9000000001", mobile.text.toString())
        assertFalse(mobile.isEnabled)
    }

    @Test
    fun signupFromLinkNamesMissingFieldsThenAsksOtpAndRegisters() {
        // Built without an intent, so the mobile field stays editable. The first empty submit
        // names the username first, and the next names the date of birth, which shows the order of
        // the checks.
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val submit = signup.findViewById<TextView>(R.id.btn_signup)
        submit.performClick()
        waitForToast("Enter username")
        signup.findViewById<EditText>(R.id.et_username).setText("Ravi Kumar")
        signup.findViewById<EditText>(R.id.et_mobile).setText("9000000002")
        submit.performClick()
        waitForToast("Enter Date of birth")
        signup.findViewById<TextView>(R.id.et_dob).performClick()
        pickDate(LocalDate.of(1991, 5, 17))
        // The picked date is shown day first with two digits each: 17 May 1991 becomes
        // "17-05-1991".
        assertEquals("17-05-1991", signup.findViewById<TextView>(R.id.et_dob).text.toString())
        signup.findViewById<EditText>(R.id.et_referral).setText("REF42")
        signup.findViewById<EditText>(R.id.et_address).setText("4 Lake View, Nagpur")
        submit.performClick()
        typeTextedCode("9000000002")
        waitForStart(signup, MainActivity::class.java)
        // The registered name and address must come back as typed from the profile call made with
        // the new token.
        val profile = api("profile", storedUser()!!.auth).second
        assertEquals("Ravi Kumar", profile["name"].asString)
        assertEquals("4 Lake View, Nagpur", profile["address"].asString)
    }
}
