/*
 * Collects an email, a password typed twice and three checkboxes, checks them on the device, then
 * posts a mail registration through BrirefenApi with the password hashed by SecurityUtils.
 * onViewCreated binds the fields that validForm reads. Before the request goes out, validForm
 * stores the email and the encoded password in PreferencesManager. The Retrofit callbacks then
 * either move the app to the profile start state or wipe that stored data, the user model and the
 * Facebook login. The pending call is kept in mRegister so onPause can cancel it.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.utils.FontUtils;
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.utils.RegexUtils;
import com.brirefen.app.utils.SecurityUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RegisterMailFragment : fragment register by mail
 */

public class RegisterMailFragment extends ActionBarFragment implements View.OnClickListener, Callback<Void> {

    /**
     * tag for debug
     */
    public static final String TAG = RegisterMailFragment.class.getSimpleName();
    /**
     * email edittext
     */
    private EditText mEmail;
    /**
     * password edittext
     */
    private EditText mPassword;
    /**
     * password confirm edittext
     */
    private EditText mConfirm;
    /**
     * optin checkbox
     */
    private CheckBox mOptin;
    /**
     * legals checkbox
     */
    private CheckBox mLegals;
    /**
     * doctor checkbox
     */
    private CheckBox mDoctor;

    /**
     * register mail call
     */
    private Call<Void> mRegister;

    @Override
    void initActionBar() {
        // Uses the back mode so the user can leave registration from the action bar.
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.register_mail_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_mail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the submit button gets a click listener; the checkboxes toggle by themselves and
        // are read only when validForm runs.
        view.findViewById(R.id.register_mail_submit).setOnClickListener(this);
        mEmail = (EditText) view.findViewById(R.id.register_mail_email);
        // Every input and checkbox gets the same Gotham Book typeface, loaded by FontUtils from
        // the assets path.
        mEmail.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mPassword = (EditText) view.findViewById(R.id.register_mail_password);
        mPassword.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mConfirm = (EditText) view.findViewById(R.id.register_mail_password_confirm);
        mConfirm.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mOptin = (CheckBox) view.findViewById(R.id.register_mail_check_optin);
        mOptin.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mLegals = (CheckBox) view.findViewById(R.id.register_mail_check_legals);
        // The legals label is built from an HTML string resource, so its text can carry markup.
        mLegals.setText(Html.fromHtml(getString(R.string.register_mail_check_legals)));
        mLegals.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mDoctor = (CheckBox) view.findViewById(R.id.register_mail_check_doctor);
        mDoctor.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen comes to the front, the shared BackgroundModel is paused.
        BackgroundModel.getInstance().pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Retrofit call is reported to onFailure, so leaving the screen mid-request
        // also clears the saved email, password and user.
        if (mRegister != null) {
            mRegister.cancel();
            mRegister = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit id is handled; any other view routed here is ignored.
        switch (v.getId()) {
            case R.id.register_mail_submit:
                validForm();
                break;
            default:
                break;
        }
    }

    /**
     * valid registration form : create user in api
     */
    private void validForm() {
        // All values are read once, and every check below runs without returning early, so a bad
        // email plus an unchecked legals box shows the field error and the toast together.
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String confirm = mConfirm.getText().toString();
        boolean optin = mOptin.isChecked();
        boolean legals = mLegals.isChecked();
        boolean doctor = mDoctor.isChecked();
        //init valid form
        boolean valid = true;
        //init message error
        String strError = "";
        //check email
        if (email.isEmpty() || !RegexUtils.isValidEmail(email)) {
            mEmail.setError(getString(R.string.register_mail_email_error));
            valid = false;
        }
        //check password
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.register_mail_password_error));
            valid = false;
        }
        //check confirm password
        if (confirm.isEmpty() || !confirm.equals(password)) {
            mConfirm.setError(getString(R.string.register_mail_password_confirm_error));
            valid = false;
        }
        //check legals
        if (!legals) {
            // Each missing checkbox adds its message and a newline; with both unchecked, the toast
            // has two lines.
            strError += getString(R.string.register_mail_legals_error) + "\n";
            valid = false;
        }
        //check doctor
        if (!doctor) {
            strError += getString(R.string.register_mail_doctor_error) + "\n";
            valid = false;
        }
        //check valid form and validate password
        if (valid) {
            //check no connection
            if (!NetworkUtils.isConnected()) {
                // With no network, nothing is stored or sent and the form stays as typed.
                Toast.makeText(getActivity(), R.string.error_no_connection_signup, Toast.LENGTH_SHORT).show();
            }
            //connection
            else {
                //save login
                PreferencesManager.getInstance().setEmail(email);
                //hash password
                String strEncoded = SecurityUtils.hashPassword(password);
                //save encoded password
                PreferencesManager.getInstance().setEncodedPassword(strEncoded);
                //post login
                mRegister = BrirefenApi
                        .getService()
                        .registerMail(BrirefenApi.getInstance().getRegisterMailOptions(email, strEncoded, optin ? 1 : 0));
                // By now the email and the hashed password are already saved; optin is sent as 1
                // when checked and 0 otherwise, and the reply comes back to this fragment's
                // callbacks.
                mRegister.enqueue(this);
            }
        } else if (!strError.isEmpty()) {
            // Reached only for an invalid form; if only the text fields failed, strError is empty
            // and no toast appears, because the inline errors already show.
            Toast.makeText(getActivity(), strError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        //success : start app
        if (response.isSuccess()) {
            // The body is Void, so a successful status alone moves the app to the profile start
            // state.
            changeState(Constants.STATE_PROFILE_START);
        }
        //failure : reset facebook account
        else {
            // Any non-success status undoes the email and hash stored by validForm, along with the
            // user model and the Facebook session.
            PreferencesManager.getInstance().reset();
            UserModel.getInstance().reset();
            LoginManager.getInstance().logOut();
            //handle errors
            if (response.errorBody() != null) {
                try {
                    //errors object
                    String sJson = response.errorBody().string();
                    //get json
                    JSONObject root = new JSONObject(sJson);
                    // Messages are looked up at errors.children.email.errors; for
                    // {"errors":{"children":{"email":{"errors":["a","b"]}}}} the toast reads a and
                    // b on separate lines. A missing level or an empty array shows nothing.
                    JSONObject errors = root.optJSONObject("errors");
                    if (errors != null) {
                        JSONObject children = errors.optJSONObject("children");
                        if (children != null) {
                            JSONObject email = children.optJSONObject("email");
                            if (email != null) {
                                JSONArray aErrors = email.optJSONArray("errors");
                                if (aErrors != null && aErrors.length() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int count = aErrors.length();
                                    for (int i = 0; i < count; ++i) {
                                        // A null entry adds an empty line instead of failing.
                                        sb.append(aErrors.optString(i, ""));
                                        sb.append("\n");
                                    }
                                    Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or cannot be read, is only logged and no toast is
                    // shown.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // A network failure or a cancellation clears the same stored data as a failed status, but
        // shows no message.
        PreferencesManager.getInstance().reset();
        UserModel.getInstance().reset();
        LoginManager.getInstance().logOut();
    }
}
