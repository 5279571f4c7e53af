/*
 * Completes a sign-up after Facebook login by collecting first and last name, prefilled from the
 * current Facebook profile, plus opt-in, legal and doctor checkboxes. validForm requires both
 * names and the legal and doctor boxes, and marks fields or shows a toast when any check fails.
 * When the device is online it writes the names into the user model and starts the register call;
 * a successful response moves to the profile start state, and other outcomes are only logged.
 * onPause cancels a pending call, and onResume pauses the background model.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Profile;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.utils.FontUtils;
import com.brirefen.app.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFacebookFragment extends ActionBarFragment implements View.OnClickListener, Callback<Void> {

    public static final String TAG = "RegisterFacebookFrag";

    /**
     * Held so onPause can cancel the request still in flight and drop it.
     */
    private Call<Void> mRegister;

    private EditText mFirstname;
    private EditText mLastname;
    private CheckBox mOptin;
    private CheckBox mLegals;
    private CheckBox mDoctor;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.register_facebook_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_facebook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.register_facebook_submit).setOnClickListener(this);

        mFirstname = (EditText)view.findViewById(R.id.register_facebook_firstname);
        mFirstname.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mLastname = (EditText)view.findViewById(R.id.register_facebook_lastname);
        mLastname.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        // The profile can be null, for example before the SDK has loaded it, so the name fields
        // then stay empty.
        if (Profile.getCurrentProfile() != null) {
            mFirstname.setText(Profile.getCurrentProfile().getFirstName());
            mLastname.setText(Profile.getCurrentProfile().getLastName());
        }
        mOptin = (CheckBox)view.findViewById(R.id.register_facebook_check_optin);
        mOptin.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mLegals = (CheckBox)view.findViewById(R.id.register_facebook_check_legals);
        mLegals.setText(Html.fromHtml(getString(R.string.register_mail_check_legals)));
        mLegals.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mDoctor = (CheckBox)view.findViewById(R.id.register_facebook_check_doctor);
        mDoctor.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
    }

    @Override
    public void onResume() {
        super.onResume();
        BackgroundModel.getInstance().pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRegister != null) {
            mRegister.cancel();
            mRegister = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.register_facebook_submit: validForm(); break;
        }
    }

    private void validForm() {
        String firstname = mFirstname.getText().toString();
        String lastname = mLastname.getText().toString();
        boolean optin = mOptin.isChecked();
        boolean legals = mLegals.isChecked();
        boolean doctor = mDoctor.isChecked();

        boolean result = true;
        // Only checkbox failures are collected here; name failures appear as field errors, so the
        // toast shows only when a box is unchecked.
        String errors = "";

        if (firstname.isEmpty()) {
            mFirstname.setError(getString(R.string.register_facebook_firstname_error));
            result = false;
        }

        if (lastname.isEmpty()) {
            mLastname.setError(getString(R.string.register_facebook_lastname_error));
            result = false;
        }

        // The opt-in box is optional and only changes the flag sent with the request.
        if (!legals) {
            errors += getString(R.string.register_mail_legals_error) + "\n";
            result = false;
        }

        if (!doctor) {
            errors += getString(R.string.register_mail_doctor_error) + "\n";
            result = false;
        }


        if (result) {
            if (!NetworkUtils.isConnected()) {
                Toast.makeText(getActivity(), R.string.error_no_connection_signup, Toast.LENGTH_SHORT).show();
            }
            else {
                // The names are stored in the user model before the call, so they are kept even
                // when registration fails.
                UserModel.getInstance().getUser().firstname = firstname;
                UserModel.getInstance().getUser().lastname = lastname;
                // The opt-in goes to the API as 1 or 0.
                mRegister = BrirefenApi.getService().registerFacebook(BrirefenApi.getInstance().getRegisterFacebookOptions(optin ? 1:0));
                mRegister.enqueue(this);
            }
        }
        else {
            if (!errors.isEmpty()) {
                Toast.makeText(getActivity(), errors, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (response.isSuccess()) {
            changeState(Constants.STATE_PROFILE_START);
        }
        else {
            // Non-success responses take the same logging path as transport failures; t is null
            // here, so the log line ends with null.
            onFailure(null, null);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        Log.e(TAG, "register facebook fail : " + t);
    }
}
