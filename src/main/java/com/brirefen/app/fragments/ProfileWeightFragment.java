/*
 * Lets the user pick a weight on a round slider that maps onto 40 to 160, shown as a whole number.
 * onResume places the slider from the stored weight, or from 60 when none is set. The next button
 * writes the shown number into the user model and plays a layout animation; the profile-mode state
 * change waits until that animation ends.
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

public class ProfileWeightFragment extends ActionBarFragment implements RoundSlider.OnSliderChangeListener, View.OnClickListener, Animation.AnimationListener {

    public static final String TAG = "ProfileWeightFragment";

    public static final int MIN_WEIGHT = 40;
    public static final int MAX_WEIGHT = 160;

    private RoundSlider mSlider;
    private FontTextView mValue;
    private ViewGroup mContainer;

    @Override
    void initActionBar() {
        setMode(ActionBarFragment.ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_weight_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_weight, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSlider = (RoundSlider)view.findViewById(R.id.profile_weight_slider);
        mSlider.setOnChangeListener(this);
        mValue = (FontTextView)view.findViewById(R.id.profile_weight_value);

        // Shows the minimum, 40, until the slider reports its own position.
        onChange(0.0f);

        mContainer = (LinearLayout)view.findViewById(R.id.profile_weight_container);

        view.findViewById(R.id.profile_weight_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops the listener set by onClick, so only an animation started by the button leads to
        // changeState.
        mContainer.setLayoutAnimationListener(null);

        // get current weight
        if (UserModel.getInstance().getUser().weight != 0.0) {
            float value = (float)UserModel.getInstance().getUser().weight;
            // The fraction is inverted before it goes to the slider; for 70 it is (70-40)/120 =
            // 0.25, giving progress 0.75.
            float delta = ((value -MIN_WEIGHT)/(MAX_WEIGHT - MIN_WEIGHT));
            mSlider.setProgress(1.0f- delta);
        }
        else {
            // With no stored weight the slider starts at 60: (60-40)/120 is about 0.167, giving
            // progress about 0.833.
            float value = 60.0f;
            float delta = ((value -MIN_WEIGHT)/(MAX_WEIGHT - MIN_WEIGHT));
            mSlider.setProgress(1.0f- delta);
        }
    }

    @Override
    public void onChange(float percentage) {
        // Rounded onto the 40 to 160 range, e.g. 0.5 gives 40 + 60 = 100.
        int value = Math.round(MIN_WEIGHT+ (MAX_WEIGHT - MIN_WEIGHT)*percentage);
        mValue.setText(getString(R.string.profile_weight_value, value));
    }

    @Override
    public void onClick(View v) {
        // The weight is read back from the label, so this needs profile_weight_value to format as
        // a bare integer; any other text makes parseInt throw NumberFormatException.
        UserModel.getInstance().getUser().weight = Integer.parseInt(mValue.getText().toString());
        // play the layout animation, the state changes when it ends
        mContainer.setLayoutAnimationListener(this);
        mContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_alpha_slide_down));
        mContainer.startLayoutAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        changeState(Constants.STATE_PROFILE_MODE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
