/*
 * Asks the server to reset the password for an entered email. A submit tap checks the address with
 * RegexUtils, then either marks the field with an error or enqueues resetPassword with this
 * fragment as its callback. The pending call is kept in mReset so onPause can cancel it. Success
 * and failure are only logged, and nothing on screen changes after a request.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.utils.FontUtils;
import com.brirefen.app.utils.RegexUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordLostFragment extends ActionBarFragment implements View.OnClickListener, Callback<Void> {

    public final static String TAG = "PasswordLostFragment";

    private EditText mEmail;
    private Call<Void> mReset;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.password_lost_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_lost, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmail = (EditText) view.findViewById(R.id.password_lost_email);
        mEmail.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        view.findViewById(R.id.password_lost_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.password_lost_submit:
                String email = mEmail.getText().toString();
                // An empty or malformed address sets the field error and sends nothing.
                if(email.isEmpty() || !RegexUtils.isValidEmail(email)){
                    mEmail.setError(getString(R.string.register_mail_email_error));
                }else{
                    // Each valid tap enqueues a new request and replaces mReset, so onPause
                    // cancels only the latest call.
                    mReset = BrirefenApi.getService().resetPassword(email);
                    mReset.enqueue(this);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mReset != null){
            mReset.cancel();
            mReset = null;
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Any HTTP status arrives here, error codes included, and the result is only logged.
        Log.d(TAG, "reset password response : " + response.isSuccess() + " // " + response.raw());
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // Also reached when onPause cancels the call.
        Log.e(TAG, "reset password failure : " + t);
    }

}
