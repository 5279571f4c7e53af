/*
 * Entry screen for sign-up offering Facebook login, mail registration and the legal text. Both
 * sign-up paths first log out of Facebook and reset preferences and the user model, so each
 * registration starts from an empty state; the legal button skips that reset. Each onResume sends
 * the register screen view and starts the background model, which the Facebook registration form
 * pauses.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.LoginManager;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.widgets.FontButton;

public class RegisterFragment extends ActionBarFragment implements View.OnClickListener {

    public static final String TAG = "RegisterFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FontButton facebookButton = (FontButton)v.findViewById(R.id.register_facebook_button);
        FontButton mailButton = (FontButton)v.findViewById(R.id.register_mail_button);
        FontButton legalsButton = (FontButton)v.findViewById(R.id.register_legals_button);

        // The strings are rendered as HTML so their markup shows as styled button text.
        facebookButton.setText(Html.fromHtml(getString(R.string.register_facebook_button)));
        mailButton.setText(Html.fromHtml(getString(R.string.register_mail_button)));
        legalsButton.setText(Html.fromHtml(getString(R.string.register_legals)));

        facebookButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
        legalsButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_REGISTER);
        BackgroundModel.getInstance().play();
    }

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(getString(R.string.register_title));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_facebook_button:
                resetUser();
                ((MainActivity)getActivity()).facebookLogin();
                break;

            case R.id.register_mail_button:
                resetUser();
                changeState(Constants.STATE_REGISTER_MAIL);
                break;

            case R.id.register_legals_button:
                changeState(Constants.STATE_LEGALS);
                break;
        }
    }

    private void resetUser() {
        // Runs before either sign-up path, so no previous session or stored preference leaks into
        // the new account.
        LoginManager.getInstance().logOut();
        PreferencesManager.getInstance().reset();
        UserModel.getInstance().reset();
    }
}
