/*
 * Declares the backend HTTP endpoints as a Retrofit service, resolved against the base URL
 * configured in BrirefenApi. Each method returns a Call that the caller enqueues or executes.
 * Methods marked FormUrlEncoded send their fields as a form-encoded request body.
 */
package com.brirefen.app.commands.api;

import com.brirefen.app.models.advice.Advice;
import com.brirefen.app.models.advice.AdviceCategory;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.models.user.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface Brirefen {

    @GET("user/me")
    Call<User> getUser();

    @FormUrlEncoded
    @PUT("user/me")
    Call<Void> updateUser(@FieldMap Map<String, String> updateUserOptions);

    @FormUrlEncoded
    @POST("users")
    Call<Void> registerMail(@FieldMap Map<String, String> registerMailOptions);

    @FormUrlEncoded
    @POST("users/facebooks")
    Call<Void> registerFacebook(@FieldMap Map<String, String> registerFacebookOptions);

    /**
     * The email argument fills the path segment and is URL-encoded by Retrofit.
     */
    @POST("resets/{email}/passwords")
    Call<Void> resetPassword(@Path("email") String email);

    /**
     * The profil query value is fixed in the URL, so this always requests the same profile's
     * advice.
     */
    @GET("advices?profil=1")
    Call<List<Advice>> getAdvices();

    @GET("advices/category")
    Call<List<AdviceCategory>> getAdviceCategories();

    @GET("user/histo/session")
    Call<List<HistoryItem>> getHistoSession();

    @GET("user/histo/level")
    Call<List<HistoryItem>> getHistoLevel();

    @GET("user/histo/weight")
    Call<List<HistoryItem>> getHistoWeight();

    /**
     * Each Field becomes a name=value pair in the form body, for example level=3.
     */
    @FormUrlEncoded
    @POST("users/histos/levels")
    Call<Void> updateLevel(@Field("level") int level);

    @FormUrlEncoded
    @POST("users/histos/weights")
    Call<Void> addWeight(@Field("weight") float weight);

    @FormUrlEncoded
    @POST("users/histos/sessions")
    Call<Void> addSession(@Field("distance") int distance, @Field("duration") int duration, @Field("calorie") int calorie);
}
