/*
 * Lets the user set a height between MIN_SIZE and MAX_SIZE with a round slider. The slider reports
 * a 0 to 1 value to onChange, which maps it linearly into the range and shows the number. onResume
 * positions the slider from the stored height, or from 160 when none is stored. onClick parses the
 * shown text back into the user's height and animates out to the weight state.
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
import com.brirefen.app.models.UserModel;
import com.brirefen.app.uis.RoundSlider;
import com.brirefen.app.widgets.FontTextView;

public class ProfileSizeFragment extends ActionBarFragment implements RoundSlider.OnSliderChangeListener, View.OnClickListener, Animation.AnimationListener {

    // Constants
    public static final String TAG = "ProfileSizeFragment";
    public static final int MIN_SIZE = 120;
    public static final int MAX_SIZE = 240;

    // Members
    private ViewGroup mContainer;
    private RoundSlider mSlider;
    private FontTextView mValue;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_size_title);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_size, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Init views
        mSlider = (RoundSlider) pView.findViewById(R.id.profile_size_slider);
        mSlider.setOnChangeListener(this);

        mValue = (FontTextView) pView.findViewById(R.id.profile_size_value);

        // Shows the minimum, 120, until onResume moves the slider.
        onChange(0);

        mContainer = (LinearLayout) pView.findViewById(R.id.profile_size_container);
        
        // Init listeners
        pView.findViewById(R.id.profile_size_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mContainer.setLayoutAnimationListener(null);

        if( UserModel.getInstance().getUser().height != 0 ) {
            float vValue = UserModel.getInstance().getUser().height;

            // Maps the height into 0 to 1, and the slider receives one minus that. For example,
            // 180 gives (180-120)/120 = 0.5, so progress is 0.5; the default 160 gives about
            // 0.333, so progress is about 0.667.
            float factor = (vValue - MIN_SIZE) / (MAX_SIZE - MIN_SIZE);

            mSlider.setProgress(1f - factor);
        } else {
            float vValue = 160;

            float factor = (vValue - MIN_SIZE) / (MAX_SIZE - MIN_SIZE);

            mSlider.setProgress(1f - factor);
        }
    }

    @Override
    public void onChange(float pValue) {
        // Linear map with rounding: 0 gives 120, 0.5 gives 180 and 1 gives 240.
        int vValue = Math.round(pValue * (MAX_SIZE - MIN_SIZE) + MIN_SIZE);
        mValue.setText(getString(R.string.profile_size_value, vValue));
    }

    @Override
    public void onClick(View pView) {
        // The height is read back from the displayed text. The profile_size_value format must
        // therefore render the bare number, or parseInt throws NumberFormatException.
        UserModel.getInstance().getUser().height = Integer.parseInt(mValue.getText().toString());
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
        // Change fragment
        changeState(Constants.STATE_PROFILE_WEIGHT);
    }

    @Override
    public void onAnimationStart(Animation pAnimation) {
    }

}
