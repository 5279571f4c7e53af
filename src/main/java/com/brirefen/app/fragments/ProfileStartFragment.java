/*
 * Entry screen of the profile flow. onResume records a screen view and clears any leftover
 * animation listener. "Next" plays a fade-out layout animation, and when it ends the flow goes to
 * the gender screen if the current user already has a non-empty first and last name, and to the
 * name screen otherwise.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.user.User;

public class ProfileStartFragment extends ActionBarFragment implements View.OnClickListener, Animation.AnimationListener {

    // Members
    private LinearLayout mContainer;
    
    // Constants
    public static final String TAG = "ProfileStartFragment";

    @Override
    void initActionBar() {
        // EMPTY mode, while the following profile screens use BACK.
        setMode(ACTIONBAR_MODE.EMPTY);
        setTitle(R.string.profile_start_title);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_start, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        mContainer = (LinearLayout) pView.findViewById(R.id.profile_start_container);
        
        // Init listeners
        pView.findViewById(R.id.profile_start_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_PROFILE);

        // Clearing the listener keeps an animation from an earlier visit from triggering
        // navigation.
        mContainer.setLayoutAnimationListener(null);
    }

    @Override
    public void onClick(View pView) {
        // Start animations
        mContainer.setLayoutAnimationListener(this);
        mContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_alpha_slide_down));
        mContainer.startLayoutAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation pAnimation) {
    }

    @Override
    public void onAnimationEnd(Animation pAnimation) {
        // Check current user
        User vUser = UserModel.getInstance().getUser();
        // A null user, or a null or empty first or last name, sends the flow to the name screen;
        // otherwise that screen is skipped.
        if( vUser != null && vUser.firstname != null && !vUser.firstname.isEmpty() 
            && vUser.lastname != null && !vUser.lastname.isEmpty() ) {
            changeState(Constants.STATE_PROFILE_GENDER);
        } else {
            changeState(Constants.STATE_PROFILE_NAME);
        }
    }

    @Override
    public void onAnimationStart(Animation pAnimation) {
    }

}
