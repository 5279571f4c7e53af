/*
 * Hosts two encouragement pages, a stars page and the user's own page, as child fragments in a
 * pager, with a row of tab buttons and an on/off switch. Tapping a tab moves the pager. Selecting
 * a page marks the matching button selected and gives it the medium font. The switch writes the
 * enabled flag to PreferencesManager, and any pager scroll tells each child implementing Mutable
 * to mute.
 */
package com.brirefen.app.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.brirefen.app.R;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.utils.FontUtils;
import com.brirefen.app.widgets.FontButton;

import java.util.List;

public class EncouragementFragment extends ActionBarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    public static final String TAG = "EncouragementFragment";

    /**
     * Implemented by child pages that can be silenced when the pager scrolls.
     */
    public interface Mutable {
        public void mute();
    }

    private static class EncouragementPagerAdapter extends FragmentStatePagerAdapter {

        public EncouragementPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            // Position 0 is the stars page. Any other position, which is only 1 given the count of
            // 2, is the user's own page.
            if (position == 0) {
                frag = new StarsEncouragementFragment();
            } else {
                frag = new MyEncouragementFragment();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private ViewPager mPager;
    private EncouragementPagerAdapter mAdapter;

    private LinearLayout mContainer;
    private Switch mSwitch;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.DRAWER);
        setTitle(getString(R.string.encouragement_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encouragement, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.encouragement_pager);
        // The child fragment manager owns the pages, and onPageScrolled reads them back from this
        // same manager.
        mAdapter = new EncouragementPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        mContainer = (LinearLayout) view.findViewById(R.id.encouragement_button_container);
        int count = mContainer.getChildCount();
        // Every child of the container gets this listener. toggleButtons also casts each child to
        // FontButton and matches child index to page index, so the container must hold exactly the
        // tab buttons, in page order.
        for (int i = 0; i < count; i++) {
            mContainer.getChildAt(i).setOnClickListener(this);
        }
        mSwitch = (Switch) view.findViewById(R.id.encouragement_switch);
        // The switch is set from the stored flag before the listener is attached, so this initial
        // state is not written back.
        mSwitch.setChecked(PreferencesManager.getInstance().isEncouragementEnabled());
        mSwitch.setTypeface(FontUtils.getTypeFace(getActivity(), "fonts/GothamBook.otf"));
        mSwitch.setOnCheckedChangeListener(this);

        // The pager opens on page 0 without a selection callback, so the first button is
        // highlighted here by hand.
        toggleButtons(0);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d(TAG, "on request permission result : " + requestCode + " // " + grantResults);

        switch (requestCode) {

            case MyEncouragementFragment.PERMISSION_RECORD_AUDIO:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }

                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.encouragement_stars_button:
                mPager.setCurrentItem(0, true);
                break;
            case R.id.encouragement_mine_button:
                mPager.setCurrentItem(1, true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferencesManager.getInstance().setEncouragementEnabled(isChecked);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // This is called repeatedly during a scroll, so mute runs many times per swipe. Null
        // entries in the list fail the instanceof test and are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment frag : fragments) {
            if (frag instanceof EncouragementFragment.Mutable) {
                ((EncouragementFragment.Mutable) frag).mute();
            }
        }

    }

    @Override
    public void onPageSelected(int position) {
        toggleButtons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void toggleButtons(int position) {
        int count = mContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            mContainer.getChildAt(i).setSelected(i == position);
            ((FontButton) mContainer.getChildAt(i)).setTypeface(FontUtils.getTypeFace(getActivity(), i == position ? "fonts/GothamMedium.otf" : "fonts/GothamBook.otf"));
        }
    }
}
