package com.brirefen.app.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.uis.RoundSlider;
import com.brirefen.app.uis.SlidingTabStrip;
import com.brirefen.app.uis.pager.LockableViewPager;
import com.brirefen.app.widgets.FontButton;
import com.brirefen.app.widgets.FontTextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile screen: a three-page pager (0 timeline, 1 user, 2 charts) with tab buttons, an edit
 * action that starts the flow at "profile_age", and a panel for posting a new weight to the API.
 */
public class ProfileFragment extends ActionBarFragment implements View.OnClickListener, RoundSlider.OnSliderChangeListener,ViewPager.OnPageChangeListener, Callback<Void>{

    public static final String TAG = "ProfileFragment";
    private LockableViewPager mPager;
    private LinearLayout mContainer;
    private RelativeLayout mAddContainer;
    private FontButton mCancelButton;
    private FontButton mAddButton;
    private RoundSlider mAddSlider;
    private FontTextView mAddValue;
    private float mMinWeight;
    private float mMaxWeight;
    private Call<Void> mAddWeight;
    private float mAddedWeight;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.DRAWER);
        setTitle(R.string.profile_title);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(android.os.Bundle)} and {@link #onViewCreated(View, android.os.Bundle)}.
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
        return inflater.inflate(R.layout.fragment_profile,container,false);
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
        mPager = (LockableViewPager) view.findViewById(R.id.profile_pager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        mPager.setOffscreenPageLimit(2);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(new ProfilePagerAdapter(getChildFragmentManager()));
        mContainer = (LinearLayout) view.findViewById(R.id.profile_button_container);
        int count = mContainer.getChildCount();
        // Every child of the button container gets this listener, and onClick dispatches by id.
        for (int i = 0; i < count; i++) {
            mContainer.getChildAt(i).setOnClickListener(this);
        }
        SlidingTabStrip mTabStrip = (SlidingTabStrip) view.findViewById(R.id.profile_tab_strip);
        mTabStrip.setViewPager(mPager);
        mTabStrip.setContainer(mContainer);
        // The screen opens on the user page.
        mPager.setCurrentItem(1);
        view.findViewById(R.id.actionbar_edit).setVisibility(View.VISIBLE);
        view.findViewById(R.id.actionbar_edit).setOnClickListener(this);

        mAddContainer = (RelativeLayout) view.findViewById(R.id.profile_add_container);
        mAddButton = (FontButton) view.findViewById(R.id.profile_add_button);
        mCancelButton = (FontButton) view.findViewById(R.id.profile_add_cancel);
        mAddButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAddSlider = (RoundSlider) view.findViewById(R.id.profile_add_slider);
        mAddValue = (FontTextView) view.findViewById(R.id.profile_add_value);
        mAddSlider.setOnChangeListener(this);
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link android.app.Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The add panel always starts hidden. Only showAddView opens it.
        mAddContainer.setVisibility(View.GONE);
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to {@link android.app.Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps onResponse, which uses getActivity() and the views, from running for
        // this call after the fragment pauses. A cancelled call reports to onFailure, which does
        // nothing.
        if (mAddWeight != null) {
            mAddWeight.cancel();
            mAddWeight = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_timeline_button:
                mPager.setCurrentItem(0,true);
                break;
            case R.id.profile_user_button:
                mPager.setCurrentItem(1,true);
                break;
            case R.id.profile_charts_button:
                mPager.setCurrentItem(2,true);
                break;
            case R.id.profile_add_cancel:
                mAddContainer.setVisibility(View.GONE);
                break;
            case R.id.profile_add_button:
                addWeight();
                break;
            case R.id.actionbar_edit:
                changeState(Constants.STATE_PROFILE_AGE);
                break;
        }
    }

    /**
     * Sends the slider value now. onResponse stores that same value.
     */
    private void addWeight() {
        mAddedWeight = getWeightValue();
        mAddWeight = BrirefenApi.getService().addWeight(mAddedWeight);
        mAddWeight.enqueue(this);
    }

    private float getWeightValue() {
        // The progress is complemented before mapping onto [mMinWeight, mMaxWeight], then rounded
        // to one decimal. With bounds 50..90, progress 0.26 gives 0.74 * 40 + 50 = 79.6. A raw
        // 79.63 becomes round(796.3) = 796, then 79.6.
        float value = (1 - mAddSlider.getProgress())  * (mMaxWeight - mMinWeight) + mMinWeight;
        return Math.round(value * 10) / 10f;
    }

    @Override
    public void onChange(float progress) {
        Log.d(TAG,"on change : " + (1 - mAddSlider.getProgress()));
        // The label uses the listener's progress directly and unrounded. The decimals shown depend
        // on R.string.profile_chart_add_value.
        float value = (mMaxWeight - mMinWeight)  * progress + mMinWeight;
        mAddValue.setText(getString(R.string.profile_chart_add_value,value));
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
        // Swiping is off on the charts page, so leaving it takes the tab buttons. Other pages
        // swipe normally.
        mPager.setPagingEnabled(position != 2);
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the user
     * begins dragging, when the pager is automatically settling to the current page,
     * or when it is fully stopped/idle.
     *
     * @param state The new scroll state.
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_IDLE
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_DRAGGING
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Invoked for a received HTTP response.
     * <p/>
     * <p>Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call {@link Response#isSuccess()} to determine if the response indicates success.
     *
     * @param call
     * @param response
     */
    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Only a successful response stores the weight. It goes, in order, to a type 3 history row
        // (charted as weight by ProfileChartsFragment), the user model, saved preferences and the
        // chart.
        if (response.isSuccess()) {
            double weight = mAddedWeight;
            ContentValues values = new ContentValues();
            // type 3: weight entry
            values.put("type", HistoryItems.TYPE_WEIGHT);
            values.put("weight",weight);
            getActivity().getContentResolver().insert(WorkoutProvider.HISTO_URI,values);
            UserModel.getInstance().getUser().weight = weight;
            PreferencesManager.getInstance().saveUser();

            mAddContainer.setVisibility(View.GONE);
            // getCurrentFragment returns the fragment most recently built by getItem, not
            // necessarily the page on screen. The instanceof check guards the cast, and when it
            // fails the chart is not updated here.
            Fragment fragment = ((ProfilePagerAdapter)mPager.getAdapter()).getCurrentFragment();
            if (fragment != null && fragment instanceof ProfileChartsFragment) {
                ((ProfileChartsFragment) fragment).updateWeight((float) weight);
            }

        } else {
            // Unsuccessful responses reach onFailure with null arguments, so onFailure must accept
            // nulls.
            onFailure(null, null);
        }
    }

    /**
     * Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     *
     * @param call
     * @param t
     */
    @Override
    public void onFailure(Call<Void> call, Throwable t) {

    }

    /**
     * Called from the charts page. The range is the current weight ± 20, floored at 0, and the
     * slider starts at the midpoint. A weight of 70 gives 50..90 with midpoint 70. A weight of 15
     * gives 0..35, so the midpoint is 17.5, not 15.
     */
    public void showAddView() {
        mMinWeight = (float) Math.max(0,UserModel.getInstance().getUser().weight -20);
        mMaxWeight = (float) (UserModel.getInstance().getUser().weight + 20);
        mAddSlider.setProgress(0.5f);
        mAddContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new page fragment for each position. The positions and the count of 3 must match
     * the indices used in onClick and onPageSelected.
     */
    private static class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private Fragment mCurrentFragment;

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Cleared first so a position outside 0..2 returns null rather than the previous
            // fragment.
            mCurrentFragment = null;
            switch (position) {
                case 0:
                    mCurrentFragment = new ProfileTimelineFragment();
                    break;
                case 1:
                    mCurrentFragment = new ProfileUserFragment();
                    break;
                case 2:
                    mCurrentFragment = new ProfileChartsFragment();
                    break;
            }
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }
}
