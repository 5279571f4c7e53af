/*
 * Collects the first and last name for the profile flow. onClick requires both fields to be
 * non-empty, stores them on the local user and starts a layout animation on the container.
 * onAnimationEnd then hides the container and moves to the gender state. onResume clears the
 * listener and restores full alpha, so the fields show again when the user comes back to this
 * screen.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.utils.FontUtils;

public class ProfileNameFragment extends ActionBarFragment implements View.OnClickListener, Animation.AnimationListener {

    // Members
    private EditText mFirstname;
    private EditText mLastname;
    private LinearLayout mContainer;

    // Constants
    public static final String TAG = "ProfileNameFragment";

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_name_title);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_name, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Init views
        mFirstname = (EditText) pView.findViewById(R.id.profile_name_firstname);
        // Both fields use the same font file, loaded from assets through FontUtils.
        mFirstname.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mLastname = (EditText) pView.findViewById(R.id.profile_name_lastname);
        mLastname.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));

        mContainer = (LinearLayout) pView.findViewById(R.id.profile_name_container);
        
        // Init listeners
        pView.findViewById(R.id.profile_name_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Init animations
        mContainer.setLayoutAnimationListener(null);
        // onAnimationEnd leaves the container at alpha 0. Clearing the listener and resetting the
        // alpha here makes the form usable again after navigating back.
        mContainer.setAlpha(1f);
    }

    @Override
    public void onClick(View pView) {
        // Get text
        String vFirstname = mFirstname.getText().toString();
        String vLastname = mLastname.getText().toString();

        // Both fields are checked separately, so two empty fields show two errors and nothing is
        // stored. A value of only spaces is not empty and passes.
        boolean vResult = true;
        // Check values
        if( vFirstname.isEmpty() ) {
            vResult = false;
            mFirstname.setError(getString(R.string.register_facebook_firstname_error));
        }
        if( vLastname.isEmpty() ) {
            vResult = false;
            mLastname.setError(getString(R.string.register_facebook_lastname_error));
        }

        // If no error
        if( vResult ) {
            // Stored to local user
            UserModel.getInstance().getUser().firstname = vFirstname;
            UserModel.getInstance().getUser().lastname = vLastname;
            // Start animations
            mContainer.setLayoutAnimationListener(this);
            // The listener is attached only after valid input, so only a successful submit leads
            // to onAnimationEnd and the state change.
            mContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_alpha_slide_down));
            mContainer.startLayoutAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation pAnimation) {
    }

    @Override
    public void onAnimationEnd(Animation pAnimation) {
        // The listener is removed before leaving, so a later animation on this container does not
        // navigate again.
        mContainer.setLayoutAnimationListener(null);
        mContainer.setAlpha(0);
        // Change fragment
        changeState(Constants.STATE_PROFILE_GENDER);
    }

    @Override
    public void onAnimationStart(Animation pAnimation) {
    }

}
