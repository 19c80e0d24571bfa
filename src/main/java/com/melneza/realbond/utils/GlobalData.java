/*
 * Holds app-wide constants and small helpers that read and write SharedPreferences files. Each
 * save helper opens a named preferences file in private mode, puts its values and calls apply.
 * apply writes to disk in the background, but a read made right after still sees the new in-memory
 * value. Location data shares the "location" file: saveHomeScreenLocation and savePincodeId write
 * to it, and getPincodeId reads the "id" key back.
 */
package com.melneza.realbond.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalData {
    /**
     * These strings are public, static and not final, so code elsewhere can reassign them at
     * runtime.
     */
    public static String IMAGE_BASE_URL = "http://images.example/uploads/";
    public static String BASE_URL = "https://api.example/api/";
    public static String login = "login";
    public static String forgotPassword = "forgotPassword";
    public static String resetPassword = "resetPassword";
    public static String profile = "profile";
    public static String history = "history";
    public static String home = "home";
    public static String downloadStatus = "downloadStatus";
    public static String PlacesTag = "Google Places Auto Complete";
    public static String[] colorList = {"#d4c232","#a69442","#009688","#705e0a","#FF03DAC5","#0000ff","#936c6c","#7733ff","#ff8000","#448AFF","#fbe116","#007e3e"};

    public static void setSlideStatus(Context ctx) {
        SharedPreferences loginPreferences = ctx.getSharedPreferences("slider", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
        // set the SharedPreferences values
        loginPrefsEditor.putString("slider", "showed");
        // Calling this again only rewrites the same value, so repeated calls have no further
        // effect.
        loginPrefsEditor.apply();
    }

    public static void saveLogin(Context ctx, String username, String password) {
        SharedPreferences loginPreferences = ctx.getSharedPreferences("remember", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
        // set the SharedPreferences values
        loginPrefsEditor.putString("email", username);
        // The password is not kept: preferences hold it in plain text, so any stored copy is dropped.
        loginPrefsEditor.remove("password");
        loginPrefsEditor.apply();

    }
    /**
     * Works like saveLogin but uses separate keys with a _ven suffix in the same "remember" file,
     * so both usernames can be kept side by side.
     */
    public static void saveLoginVen(Context ctx, String username, String password) {
        SharedPreferences loginPreferences = ctx.getSharedPreferences("remember", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
        // set the SharedPreferences values
        loginPrefsEditor.putString("email_ven", username);
        // As in saveLogin, the password is not kept in plain text.
        loginPrefsEditor.remove("password_ven");
        loginPrefsEditor.apply();
    }

    /**
     * All four values are committed together by a single apply. A null argument removes that key,
     * because putString with null acts as a remove.
     */
    public static void saveHomeScreenLocation(Context ctx, String lat, String lan, String address, String pincode) {
        SharedPreferences loginPreferences = ctx.getSharedPreferences("location", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
        // set the SharedPreferences values
        loginPrefsEditor.putString("lat", lat);
        loginPrefsEditor.putString("lan", lan);
        loginPrefsEditor.putString("address", address);
        loginPrefsEditor.putString("pincode", pincode);
        loginPrefsEditor.apply();
    }

    public static void savePincodeId(Context ctx, String pincodeid) {
        SharedPreferences loginPreferences = ctx.getSharedPreferences("location", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = loginPreferences.edit();
        // set the SharedPreferences values
        loginPrefsEditor.putString("id", pincodeid);
        loginPrefsEditor.apply();
    }

    public static String getPincodeId(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("location", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no id has been saved.
        return sharedPreferences.getString("id","");
    }

    public static final String SOMETHING_WENT_WRONG = "OOPs!!! Something went wrong...";
    public static final String API_NOT_CONNECTED = "Google API not connected";
}
