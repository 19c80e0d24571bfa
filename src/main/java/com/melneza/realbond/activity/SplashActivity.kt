/*
 * Decides the start screen. It reads the stored user JSON through DbHelper, decodes it with Gson,
 * and after a 2-second delay on the main thread opens MainActivity when the user has an auth
 * token, or LoginActivity otherwise. It finishes itself either way.
 */
package com.melneza.realbond.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.melneza.realbond.R
import com.melneza.realbond.model.User
import com.melneza.realbond.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SplashActivity : AppCompatActivity() {

    private var dbHelper: DbHelper? = null
    private var user: User? = null
    var handler: Handler? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        dbHelper = DbHelper(applicationContext)
        val userJson: String? = dbHelper!!.getuserData()
        // A null or empty record leaves user null, which leads to the login screen.
        if (userJson != null && !userJson.isEmpty()) {
            val gson = Gson()
            user = gson.fromJson(userJson, object : TypeToken<User?>() {}.type)
        }

        handler = Handler(Looper.getMainLooper())
        handler!!.postDelayed({
            if (user != null) {
                // Holds when postData stored a token, since that is the only field it sets.
                if (user!!.auth != null) {
                    startActivity(
                        Intent(
                            baseContext,
                            MainActivity::class.java
                        )
                    )
                    finish()
                    // Returning here skips the login start below, so only one screen opens.
                    return@postDelayed
                }
            }
            startActivity(
                Intent(
                    baseContext,
                    LoginActivity::class.java
                )
            )
            finish()
        }, 2000)
    }

    // Leaving during the delay drops the pending start, so a closed splash opens nothing.
    override fun onDestroy() {
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
