/*
 * Holds the one ApiService the app uses, built lazily with Retrofit and Gson against
 * GlobalData.BASE_URL. Replies are handed to the main looper, so callers can update views from
 * their callbacks.
 */
package com.melneza.realbond;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.melneza.realbond.api.ApiService;
import com.melneza.realbond.utils.GlobalData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {

    /**
     * Stays null until the first getClient call. The tests set this field directly so that
     * getClient returns their client and never builds one.
     */
    private ApiService client;

    // Built on first use, so GlobalData.BASE_URL may be set before the first request.
    public ApiService getClient() {
        if (client == null) {
            // Retrofit runs callbacks through this executor, so each reply is posted to the main
            // thread's queue.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            client = new Retrofit.Builder()
                    .baseUrl(GlobalData.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiService.class);
        }
        return client;
    }
}
