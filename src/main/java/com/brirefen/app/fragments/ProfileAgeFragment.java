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

/**
 * Picks an age from MIN_AGE to MAX_AGE on a round slider. Next stores it on the shared user, then
 * moves to "profile_size" once the exit animation ends.
 */
public class ProfileAgeFragment extends ActionBarFragment implements RoundSlider.OnSliderChangeListener, View.OnClickListener, Animation.AnimationListener {

    public static final String TAG = "ProfileAgeFragment";

    /**
     * The range spans 85 steps, and a slider fraction f maps to round(14 + 85 * f).
     */
    public static final int MIN_AGE = 14;
    public static final int MAX_AGE = 99;

    private RoundSlider mSlider;
    private LinearLayout mContainer;
    private FontTextView mValue;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_age_title);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(android.os.Bundle)} and {@link #onViewCreated(android.view.View, android.os.Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_age, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSlider = (RoundSlider) view.findViewById(R.id.profile_age_slider);
        mSlider.setOnChangeListener(this);
        mValue = (FontTextView) view.findViewById(R.id.profile_age_value);
        // Runs after mValue is found, because onChange writes to it. The label shows MIN_AGE until
        // onResume positions the slider.
        onChange(0);
        mContainer = (LinearLayout) view.findViewById(R.id.profile_age_container);
        view.findViewById(R.id.profile_age_next).setOnClickListener(this);
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link android.app.Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Drops the listener onClick set, so a layout animation on returning here does not
        // navigate to "profile_size" again.
        mContainer.setLayoutAnimationListener(null);
        float progress;
        // An age of 0 counts as unset and places the slider at 25: (25 - 14) / 85 ≈ 0.129.
        if (UserModel.getInstance().getUser().age != 0) {
            progress = (1f * UserModel.getInstance().getUser().age -MIN_AGE)/(MAX_AGE - MIN_AGE);
        } else {
            progress = (25f -MIN_AGE)/(MAX_AGE - MIN_AGE);
        }
        // The slider is given the complement of the fraction, e.g. age 25 gives 1 - 0.129 ≈ 0.871.
        mSlider.setProgress(1 - progress);
    }

    @Override
    public void onChange(float progress) {
        // Progress 0 gives 14, 1 gives 99, and 0.5 gives round(56.5) = 57.
        int value = Math.round(MIN_AGE + (MAX_AGE - MIN_AGE) * progress);
        mValue.setText(getString(R.string.profile_age_value,value));
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The age is read back from the label, so R.string.profile_age_value must format to a bare
        // integer or parseInt throws NumberFormatException.
        UserModel.getInstance().getUser().age = Integer.parseInt(mValue.getText().toString());
        // Navigation waits for onAnimationEnd rather than happening on the tap.
        mContainer.setLayoutAnimationListener(this);
        mContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_alpha_slide_down));
        mContainer.startLayoutAnimation();
    }

    /**
     * Notifies the start of the original animation.
     *
     * @param animation The started animation.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Notifies the end of the original animation.
     *
     * @param animation The animation which reached its end.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        changeState(Constants.STATE_PROFILE_SIZE);
    }

    /**
     * Notifies the repetition of the original animation.
     *
     * @param animation The animation which was repeated.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
