/*
 * Offers two ways to log in, through the Facebook SDK or by email. Each choice first clears any
 * stored session by logging out of the SDK and resetting the preferences and user models. The
 * Facebook path is then handed to MainActivity, and the email path moves to the email login state.
 * Button labels are string resources rendered as HTML, and each resume logs a screen view and
 * restarts the background that LegalsFragment pauses.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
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

/**
 * LoginFragment
 */
public class LoginFragment extends ActionBarFragment implements View.OnClickListener {
  public static final String TAG = "LoginFragment";

  @Override void initActionBar() {
    setMode(ActionBarFragment.ACTIONBAR_MODE.BACK);
    setTitle(R.string.login_title);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    FontButton facebookButton = (FontButton) view.findViewById(R.id.login_facebook_button);
    FontButton mailButton = (FontButton) view.findViewById(R.id.login_mail_button);
    // Html.fromHtml lets the label strings carry inline markup.
    facebookButton.setText(Html.fromHtml(getString(R.string.login_facebook_button)));
    mailButton.setText(Html.fromHtml(getString(R.string.login_mail_button)));

    facebookButton.setOnClickListener(this);
    mailButton.setOnClickListener(this);
  }

  @Override public void onResume() {
    super.onResume();
    StatsManager.getInstance().sendScreenView(StatsManager.PAGE_LOGIN);
    BackgroundModel.getInstance().play();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_facebook_button:
        // The reset runs before the login flow, so no earlier user's data carries into the new
        // login.
        resetUser();
        ((MainActivity) getActivity()).facebookLogin();
        break;
      case R.id.login_mail_button:
        resetUser();
        changeState(Constants.STATE_LOGIN_MAIL);
        break;
    }
  }

  private void resetUser() {
    LoginManager.getInstance().logOut();
    // The stored preferences are cleared before the in-memory user model.
    PreferencesManager.getInstance().reset();
    UserModel.getInstance().reset();
  }
}
