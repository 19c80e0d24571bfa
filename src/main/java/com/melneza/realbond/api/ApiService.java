/*
 * Declares the HTTP endpoints the app calls through Retrofit. Every method returns an unexecuted
 * Call<JsonObject>, so the caller chooses whether to run it synchronously or asynchronously, and
 * reads the raw JSON itself. Relative paths are resolved against the base URL the Retrofit
 * instance is built with. Sign-in and registration take two steps: a phone number is posted to
 * auth/otp/init, then login or signup posts the received code with an otpid placed in the path.
 * Authenticated calls take the Authorization header value as a plain argument, so the caller must
 * supply the full value on each call.
 */
package com.melneza.realbond.api;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    //login
    @Headers({
            "Accept: application/json"
    })
    @FormUrlEncoded
    @POST("auth/otp/init")
    Call<JsonObject> getOtp(@Field("phone") String mobile);

    /**
     * The otpid goes into the path with encoded = true, so Retrofit does not percent-encode it,
     * and characters such as a slash pass through unchanged and change the path.
     */
    @FormUrlEncoded
    @Headers({
            "Accept: application/json"
    })
    @POST("auth/otp/{otpid}/login")
    Call<JsonObject> login(@Field("phone") String phone,
                           @Field("device_name") String device_name,
                           @Path(encoded = true, value = "otpid") String otpid,
                           @Field("otp") String otp);

    //profile
    @Headers({
            "Accept: application/json"
    })
    @GET("profile")
    Call<JsonObject> getProfile(@Header("Authorization") String ApiToken);

    /**
     * The path carries its own query string. Each text field is a RequestBody part named by its
     * annotation, while the image part has no name because a MultipartBody.Part carries its own
     * headers.
     */
    @Multipart
    @Headers({
            "Accept: application/json"
    })
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateProfile(@Header("Authorization") String ApiToken,
                                    @Part("name") RequestBody name,
                                   @Part("email") RequestBody email,
                                   @Part("phone") RequestBody phone,
                                   @Part("dob") RequestBody dob,
                                   @Part MultipartBody.Part image);

    @Headers({
            "Accept: application/json"
    })
    @GET("logout")
    Call<JsonObject> logout(@Header("Authorization") String ApiToken);


    /**
     * Retrofit drops a query parameter whose value is null, so a null start or end leaves that
     * bound out of the URL.
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("orders")
    Call<JsonObject> getOrders(
            @Header("Authorization") String ApiToken,
            @Query("start_date") String start,
            @Query("end_date") String end);

    @Headers("Accept: application/json")
    @GET("rewards")
    Call<JsonObject> getReward(@Header("Authorization") String ApiToken,
                               @Query("start_date") String start,
                               @Query("end_date") String end);

    @Headers({
            "Accept: application/json"
    })
    @GET("bulletins")
    Call<JsonObject> getBulletins(@Header("Authorization") String ApiToken);

    @Headers({
            "Accept: application/json"
    })
    @GET("graph/sales")
    Call<JsonObject> getGraph(@Header("Authorization") String ApiToken);

    @Headers({
            "Accept: application/json"
    })
    @GET("products?")
    Call<JsonObject> getProducts(@Header("Authorization") String ApiToken,
                                 @Query("search") String search);

    /**
     * Posts the same field to the same endpoint as getOtp, so resending a code is simply a new OTP
     * request.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("auth/otp/init")
    Call<JsonObject> reSend(@Field("phone") String mobile);

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("auth/otp/{otpid}/register")
    Call<JsonObject> signup(@Field("name")String name,
                            @Field("mobile") String phone,
                            @Field("dob") String dob,
                            @Field("referral") String referral,
                            @Field("address") String address,
                            @Path(encoded = true, value = "otpid") String otpid,
                            @Field("otp") String otp,
                            @Field("device_name") String device_name);


    /**
     * The JsonObject is serialized into the request body by the converter set on the Retrofit
     * instance.
     */
    @Headers("Accept: application/json")
    @POST("rewards/redeem")
    Call<JsonObject> redeem(@Header("Authorization") String ApiToken,
                            @Body JsonObject data);


}
