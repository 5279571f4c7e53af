/*
 * Acts as the single activity that swaps full-screen fragments in one container according to state
 * names, and routes the drawer, login and location callbacks. Fragments and services post a local
 * broadcast that carries a state name and optional arguments. The receiver passes it to showState,
 * which builds the fragment through createFragment and decides whether the back stack is cleared.
 * Facebook login runs through facebookLogin, then onActivityResult, onSuccess, onCompleted and
 * finally onResponse, which either starts UserDataService or opens the Facebook sign-up screen.
 * Between startLocationRequest and stopLocationRequest, each GPS fix is handed to SessionModel.
 */
package com.brirefen.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.brirefen.app.commands.DisconnectUser;
import com.brirefen.app.commands.UserDataService;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.fragments.*;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.User;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Host of every screen: shows the fragment of each state asked through a local broadcast, holds
 * the drawer menu, the background video, location updates for runs and the Facebook login.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationListener,
        FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback, Callback<User> {

    /**
     * The drawer that holds the menu entries handled by onClick; every menu click closes it, and
     * openDrawer opens it from outside.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate and registered with LoginManager; unless onActivityResult forwards
     * results to it, none of the login callbacks fire.
     */
    private CallbackManager mCallbackManager;
    /**
     * True while the Play Services error dialog is up, so repeated startLocationRequest calls
     * don't stack dialogs; only onDialogDismissed clears it.
     */
    private boolean mResolvingError;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded history always leads home, whatever extras the intent carries.
            if (Constants.ACTION_HISTORY_LOADED.equals(intent.getAction())) {
                showState(Constants.STATE_HOME, null);
            } else {
                // Other actions carry a state name and its arguments; a missing or unknown name
                // makes showState do nothing, because createFragment returns null for it.
                showState(intent.getStringExtra(Constants.EXTRA_STATE), intent.getBundleExtra(Constants.EXTRA_STATE_PARAMS));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AccessToken is read by the first screen, so the SDK is set up before any fragment exists.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        // All menu entries share onClick, which tells them apart by view id, so a new entry needs
        // both an id here and a case there.
        for (int id : new int[]{R.id.drawer_home, R.id.drawer_exercises, R.id.drawer_advices, R.id.drawer_encouragements, R.id.drawer_profile, R.id.drawer_logout}) {
            findViewById(id).setOnClickListener(this);
        }

        mCallbackManager = CallbackManager.Factory.create();
        // This activity is its own login callback, so onSuccess, onCancel and onError below
        // receive the result.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        IntentFilter filter = new IntentFilter(Constants.ACTION_CHANGE_STATE);
        filter.addAction(Constants.ACTION_HISTORY_LOADED);
        // UserDataService sends history loaded in the default category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, filter);

        // Only a fresh start adds the background video and the splash screen; after recreation the
        // fragment manager restores both, and adding them again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_background, new BackgroundVideoFragment(), BackgroundVideoFragment.TAG)
                    .commit();
            showState(Constants.STATE_SPLASHSCREEN, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the broadcast manager would keep a
        // reference to this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK recognises its own request codes here and dispatches to onSuccess, onCancel or
        // onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //================================================================================
    // Screens
    //================================================================================

    /**
     * Splash screen, carousel and home start a new history: back from them leaves the app.
     * Every other screen goes back to the one it was opened from.
     */
    private void showState(String state, Bundle params) {
        Fragment fragment = createFragment(state);
        if (fragment == null) {
            return;
        }
        fragment.setArguments(params);
        FragmentManager fm = getSupportFragmentManager();
        // Example: showing home after the exercise list and an exercise detail pops both entries,
        // so back from home leaves the app, while showing an exercise detail keeps the list below
        // it.
        boolean root = Constants.STATE_SPLASHSCREEN.equals(state) || Constants.STATE_DISPATCH.equals(state) || Constants.STATE_HOME.equals(state);
        // Popping after the state is saved would throw, so in that window the old entries stay and
        // the root screen is put on top without a back entry of its own.
        if (root && !fm.isStateSaved()) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The state name serves as the fragment tag and, for non-root screens, as the back-stack
        // entry name.
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction().replace(R.id.main_container, fragment, state);
        if (!root) {
            transaction.addToBackStack(state);
        }
        // Allowing state loss lets a broadcast that arrives while the activity is stopped still
        // switch screens; such a change can be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Maps a state name to a new fragment, or to null for a null or unrecognised name, which
     * showState treats as no change.
     */
    private Fragment createFragment(String state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case Constants.STATE_SPLASHSCREEN: return new SplashScreenFragment();
            case Constants.STATE_DISPATCH: return new DispatchFragment();
            case Constants.STATE_LOGIN: return new LoginFragment();
            case Constants.STATE_LOGIN_MAIL: return new LoginMailFragment();
            case Constants.STATE_REGISTER: return new RegisterFragment();
            case Constants.STATE_REGISTER_MAIL: return new RegisterMailFragment();
            case Constants.STATE_REGISTER_FACEBOOK: return new RegisterFacebookFragment();
            case Constants.STATE_PASSWORD_LOST: return new PasswordLostFragment();
            case Constants.STATE_LEGALS: return new LegalsFragment();
            case Constants.STATE_PROFILE_START: return new ProfileStartFragment();
            case Constants.STATE_PROFILE_NAME: return new ProfileNameFragment();
            case Constants.STATE_PROFILE_GENDER: return new ProfileGenderFragment();
            case Constants.STATE_PROFILE_AGE: return new ProfileAgeFragment();
            case Constants.STATE_PROFILE_SIZE: return new ProfileSizeFragment();
            case Constants.STATE_PROFILE_WEIGHT: return new ProfileWeightFragment();
            case Constants.STATE_PROFILE_MODE: return new ProfileModeFragment();
            case Constants.STATE_HOME: return new HomeFragment();
            case Constants.STATE_SESSION: return new SessionFragment();
            case Constants.STATE_SESSION_RUN: return new SessionRunFragment();
            case Constants.STATE_SESSION_EXERCISE: return new SessionExerciseFragment();
            case Constants.STATE_INTRO_SESSION: return new IntroSessionFragment();
            case Constants.STATE_RUN_RATING: return new RunRatingFragment();
            case Constants.STATE_LEVEL_UP: return new LevelUpFragment();
            case Constants.STATE_EXERCISE_LIST: return new ExerciseListFragment();
            case Constants.STATE_EXERCISE_DETAIL: return new ExerciseDetailFragment();
            case Constants.STATE_EXERCISE: return new ExerciseFragment();
            case Constants.STATE_ADVICE_CATEGORIES: return new AdviceCategoriesFragment();
            case Constants.STATE_ADVICE_LIST: return new AdviceListFragment();
            case Constants.STATE_ADVICE: return new AdviceFragment();
            case Constants.STATE_PROFILE: return new ProfileFragment();
            case Constants.STATE_ENCOURAGEMENT_START: return new EncouragementStartFragment();
            case Constants.STATE_ENCOURAGEMENT: return new EncouragementFragment();
        }
        return null;
    }

    //================================================================================
    // Drawer
    //================================================================================
    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onClick(View v) {
        // Closing first lets the drawer slide away while the new screen replaces the old one.
        mDrawerLayout.closeDrawers();
        switch (v.getId()) {
            case R.id.drawer_home:
                showState(Constants.STATE_HOME, null);
                break;
            case R.id.drawer_exercises:
                showState(Constants.STATE_EXERCISE_LIST, null);
                break;
            case R.id.drawer_advices:
                showState(Constants.STATE_ADVICE_CATEGORIES, null);
                break;
            case R.id.drawer_encouragements:
                // The encouragement entry opens the main encouragement screen once it has been
                // started, and its start screen before that.
                showState(PreferencesManager.getInstance().isEncouragementStarted() ? Constants.STATE_ENCOURAGEMENT : Constants.STATE_ENCOURAGEMENT_START, null);
                break;
            case R.id.drawer_profile:
                showState(Constants.STATE_PROFILE, null);
                break;
            case R.id.drawer_logout:
                // Logout ends on the dispatch screen whether disconnection succeeded or not;
                // dispatch is a root state, so the whole history is cleared.
                DisconnectUser disconnect = new DisconnectUser(getApplicationContext());
                disconnect.setOnDisconnectionListener(new DisconnectUser.OnDisconnectionListener() {
                    @Override
                    public void onDisconnect(boolean success) {
                        showState(Constants.STATE_DISPATCH, null);
                    }
                });
                disconnect.execute();
                break;
        }
    }

    //================================================================================
    // Location
    //================================================================================
    public void startLocationRequest() {
        // A recoverable Play Services error shows ErrorDialogFragment once, passing the code under
        // dialog_error, but the request below still goes on through the platform LocationManager.
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS && GooglePlayServicesUtil.isUserRecoverableError(code) && !mResolvingError) {
            mResolvingError = true;
            ErrorDialogFragment dialog = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt("dialog_error", code);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "errordialog");
        }
        // Without fine location permission the method asks for it and stops; once it is granted,
        // onRequestPermissionsResult calls back in and GPS updates start every 1000 ms with no
        // minimum distance.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_LOCATION_RESOLUTION);
            return;
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /**
     * Removes every update sent to this listener, so SessionModel stops receiving new positions.
     */
    public void stopLocationRequest() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for the location request restarts it; a denial leaves location off and
        // shows nothing.
        if (requestCode == Constants.REQUEST_LOCATION_RESOLUTION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationRequest();
        }
    }

    public void onDialogDismissed() {
        // Clears the flag set in startLocationRequest, so the next call can show the dialog again.
        mResolvingError = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the one SessionModel holds; no accuracy or age filtering happens here.
        SessionModel.getInstance().setLastLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //================================================================================
    // Facebook
    //================================================================================
    public void facebookLogin() {
        // The answer returns through onActivityResult to the CallbackManager and then to the
        // callbacks below.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(Constants.FACEBOOK_PERMISSIONS));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Asks the Graph for the logged-in profile, limited to id, email and names; the answer
        // arrives in onCompleted.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), this);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        // A cancelled login gets the same generic error toast as a failed one.
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(FacebookException error) {
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Graph "me" answer: its email identifies the user on the API.
     */
    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // A null object and a missing or empty email both end in the generic error toast, since
        // without an email the user can't be matched.
        String email = object != null ? object.optString("email", "") : "";
        if (email.isEmpty()) {
            onError(null);
            return;
        }
        // Saved before the API call, so it stays in the preferences whichever way onResponse goes.
        PreferencesManager.getInstance().setEmail(email);
        BrirefenApi.getService().getUser().enqueue(this);
    }

    /**
     * A known user is kept and its history loaded (home follows); an unknown one signs up.
     */
    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        // Any unsuccessful HTTP answer, not only an unknown user, leads to Facebook sign-up.
        if (response.isSuccess()) {
            UserModel.getInstance().setUserValues(response.body());
            PreferencesManager.getInstance().saveUser();
            // Home is not shown here; it appears when the service's history-loaded broadcast
            // reaches mStateReceiver.
            startService(new Intent(this, UserDataService.class));
        } else {
            showState(Constants.STATE_REGISTER_FACEBOOK, null);
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        // Network or parsing failures reuse onError for the toast and leave the stored email in
        // place.
        onError(null);
    }
}
