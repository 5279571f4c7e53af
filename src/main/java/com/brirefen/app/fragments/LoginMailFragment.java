/*
 * Signs a user in with email and password. A submit tap reaches validForm, which checks both
 * fields, stores the email and a hash of the password in PreferencesManager, swaps the button for
 * a spinner and enqueues a getUser request with this fragment as its callback. On success,
 * onResponse fills UserModel, saves it and starts UserDataService. Every failure goes through
 * onFailure, which clears the stored user again. mLogin holds the pending request so onPause can
 * cancel it, and onResume logs out of any LoginManager session and restores the button each time
 * the screen returns.
 */
package com.brirefen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.brirefen.app.R;
import com.brirefen.app.commands.UserDataService;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.user.User;
import com.brirefen.app.utils.FontUtils;
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.utils.RegexUtils;
import com.brirefen.app.utils.SecurityUtils;
import com.brirefen.app.widgets.FontButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginMailFragment extends ActionBarFragment implements View.OnClickListener, Callback<User> {

    public final static String TAG = "LoginMailFragment";

    private EditText mEmail, mPassword;
    private FontButton mSubmit;
    private ProgressBar mProgress;
    /**
     * The request in flight, or null. It is set in validForm and cleared only by onPause, which
     * also cancels it.
     */
    private Call<User> mLogin;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.login_mail_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_mail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmail = (EditText) view.findViewById(R.id.login_mail_email);
        mEmail.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mPassword = (EditText) view.findViewById(R.id.login_mail_password);
        mPassword.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        view.findViewById(R.id.login_mail_password_lost).setOnClickListener(this);
        mSubmit = (FontButton) view.findViewById(R.id.login_mail_submit);
        mSubmit.setOnClickListener(this);
        mProgress = (ProgressBar) view.findViewById(R.id.login_mail_progress);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Any LoginManager session is closed each time the screen is shown. The button and spinner
        // are reset here because onFailure returns early for a cancelled call and leaves the
        // spinner showing.
        LoginManager.getInstance().logOut();
        mSubmit.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        BackgroundModel.getInstance().pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mLogin != null){
            // Cancelling makes Retrofit report the call to onFailure as cancelled, which wipes the
            // stored email and hash without a toast.
            mLogin.cancel();
            mLogin = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_mail_password_lost:
                changeState(Constants.STATE_PASSWORD_LOST);
                break;
            case R.id.login_mail_submit:
                validForm();
                break;
        }
    }

    private void validForm(){
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        // Both checks run even when the first one fails, so both fields can show their error at
        // once; result only decides whether the request is sent.
        boolean result = true;

        if(email.isEmpty() || !RegexUtils.isValidEmail(email)){
            result = false;
            mEmail.setError(getString(R.string.register_mail_email_error));
        }

        if(password.isEmpty()){
            result = false;
            mPassword.setError(getString(R.string.register_mail_password_error));
        }

        if(result){
            if(!NetworkUtils.isConnected()){
                Toast.makeText(getActivity(), R.string.error_no_connection_login, Toast.LENGTH_SHORT).show();
            }else {
                // Only the hash of the password is stored, not the typed text. The stored pair is
                // wiped by resetUser if the request fails or is cancelled.
                String hashPassword = SecurityUtils.hashPassword(password);
                PreferencesManager.getInstance().setEmail(email);
                PreferencesManager.getInstance().setEncodedPassword(hashPassword);
                mSubmit.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mLogin = BrirefenApi.getService().getUser();
                mLogin.enqueue(this);
            }

        }
    }

    /**
     * Undoes a sign-in attempt: it closes the LoginManager session and resets both
     * PreferencesManager and UserModel, dropping the email and hash stored by validForm.
     */
    private void resetUser(){
        LoginManager.getInstance().logOut();
        PreferencesManager.getInstance().reset();
        UserModel.getInstance().reset();
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        Log.d(TAG, response.isSuccess() + " // " + response.code() + " // " + response.body() + " // " + response.errorBody());
        // isSuccess holds only for 2xx codes. Any other status, such as 401, is handed to
        // onFailure with null arguments, so the null check there passes and the error toast shows.
        if(response.isSuccess()){
            // On success the spinner stays shown. The user is kept in UserModel, saved through
            // PreferencesManager, and UserDataService is started.
            UserModel.getInstance().setUserValues(response.body());
            PreferencesManager.getInstance().saveUser();
            Intent histoServiceIntent = new Intent(getActivity(), UserDataService.class);
            getActivity().startService(histoServiceIntent);
        }else{
            onFailure(null, null);
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        resetUser();
        // A sign-in cancelled by leaving the screen keeps nothing either, but shows no error.
        if(call != null && call.isCanceled()) return;
        mProgress.setVisibility(View.GONE);
        mSubmit.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }
}
