/*
 * Builds the single Retrofit setup used for all backend calls: an OkHttp client that adds WSSE
 * authentication headers, a Gson converter with a custom date parser, and the generated Brirefen
 * service. init must run before getInstance or getService. getInstance throws until then, while
 * getService reads the instance directly. The helper methods assemble the form-field maps for the
 * register and profile-update endpoints from stored preferences, the current Facebook token and
 * the in-memory user.
 */
package com.brirefen.app.commands.api;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BrirefenApi {

    /**
     * Shared by JsonDateDeserializer and by UserDataService when writing created_at.
     * SimpleDateFormat is not thread-safe, so callers synchronize on this object.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static BrirefenApi sInstance;
    private Brirefen mBrirefen;

    public static BrirefenApi getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You must call the init method on BrirefenApp.onCreate");
        }
        return sInstance;
    }

    /**
     * Calling init again replaces the instance, and later getService calls return the new client's
     * service.
     */
    public static void init() {
        sInstance = new BrirefenApi();
    }

    private BrirefenApi() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the logging interceptor record nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // The WSSE interceptor is added first, so the logging interceptor sees requests that
        // already carry the authentication headers.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new WSSEInterceptor())
                .addInterceptor(logging)
                .build();

        // Date fields in responses are read by JsonDateDeserializer. The pattern has no zone, so
        // values are interpreted in the device's default time zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(Date.class, new JsonDateDeserializer())
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        mBrirefen = retrofit.create(Brirefen.class);
    }

    public static Brirefen getService() {
        return sInstance.mBrirefen;
    }

    /**
     * Reads the current Facebook access token and the in-memory user, so both must exist before
     * this is called. optin is sent as decimal text, for example 1 becomes "1".
     */
    public Map<String, String> getRegisterFacebookOptions(int optin) {
        Map<String, String> params = new HashMap<>();
        params.put("smile_run_api_registration_fb[email]", PreferencesManager.getInstance().getEmail());
        params.put("smile_run_api_registration_fb[facebook_uid]", AccessToken.getCurrentAccessToken().getUserId());
        params.put("smile_run_api_registration_fb[facebook_token]", AccessToken.getCurrentAccessToken().getToken());
        params.put("smile_run_api_registration_fb[firstname]", UserModel.getInstance().getUser().firstname);
        params.put("smile_run_api_registration_fb[lastname]", UserModel.getInstance().getUser().lastname);
        params.put("smile_run_api_registration_fb[partnerOptin]", Integer.toString(optin));

        return params;
    }

    public Map<String, String> getRegisterMailOptions(String email, String password, int optin) {
        Map<String, String> params = new HashMap<>();
        params.put("smile_run_api_registration[email]", email);
        params.put("smile_run_api_registration[password]", password);
        params.put("smile_run_api_registration[partnerOptin]", Integer.toString(optin));

        return params;
    }

    /**
     * Numeric profile values are sent as text through String.valueOf, and the profile is sent as
     * its programApiId.
     */
    public Map<String, String> getUpdateUserOptions() {
        Map<String, String> params = new HashMap<>();
        params.put("smile_run_api_profil[firstname]", UserModel.getInstance().getUser().firstname);
        params.put("smile_run_api_profil[lastname]", UserModel.getInstance().getUser().lastname);
        params.put("smile_run_api_profil[gender]", UserModel.getInstance().getUser().gender);
        params.put("smile_run_api_profil[age]", String.valueOf(UserModel.getInstance().getUser().age));
        params.put("smile_run_api_profil[height]", String.valueOf(UserModel.getInstance().getUser().height));
        params.put("smile_run_api_profil[weight]", String.valueOf(UserModel.getInstance().getUser().weight));
        params.put("smile_run_api_profil[profil]", Integer.toString(UserModel.getInstance().getUser().profil.programApiId));

        return params;
    }

    /**
     * A date string that fails to parse is logged and yields null, so the rest of the response
     * still deserializes.
     */
    public class JsonDateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String s = json.getAsString();
            Date d = null;
            try {
                synchronized (DATE_FORMAT) {
                    d = DATE_FORMAT.parse(s);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return d;
        }
    }
}
