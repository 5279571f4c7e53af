/*
 * Runs the welcome screen: a pager of text pages built from a string array, an indicator that
 * follows the selected page, and sign-in and sign-up buttons that broadcast a state change. A
 * Handler advances the pager every 5000 ms and wraps to the first page. onResume restarts the
 * cycle from page 0 and onPause drops pending messages. Selecting a page, by hand or by the timer,
 * updates the indicator and restarts the delay.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.uis.pager.PagerIndicator;
import com.brirefen.app.widgets.FontTextView;

import java.lang.ref.WeakReference;

public class DispatchFragment extends ActionBarFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final String TAG = "DispatchFragment";

    private static class DispatchPagerAdapter extends PagerAdapter{

        private final LayoutInflater mInflater;
        private final String[] mLabels;

        private DispatchPagerAdapter(Context ctx){
            mInflater = LayoutInflater.from(ctx);
            mLabels = ctx.getResources().getStringArray(R.array.home_pager_labels);
        }

        @Override
        public int getCount() {
            // The page count equals the number of labels in the string array.
            return mLabels.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so a view matches
            // only itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = mInflater.inflate(R.layout.view_dispatch_pager_item, container, false);

            // Only the first page shows the title. INVISIBLE still reserves its space, so the
            // labels sit at the same height on every page.
            view.findViewById(R.id.home_pager_item_title).setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            ((FontTextView) view.findViewById(R.id.home_pager_item_label)).setText(mLabels[position]);

            container.addView(view);

            return view;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            container.removeView(view);
        }
    }

    private DispatchPagerAdapter mAdapter;
    private PagerIndicator mIndicator;
    private ViewPager mPager;
    private int mPageCount;

    @Override
    void initActionBar() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dispatch, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager)view.findViewById(R.id.dispatch_pager);
        mPager.addOnPageChangeListener(this);
        mAdapter = new DispatchPagerAdapter(getActivity());
        mPager.setAdapter(mAdapter);
        mIndicator = (PagerIndicator)view.findViewById(R.id.dispatch_pager_indicator);

        view.findViewById(R.id.dispatch_signin_button).setOnClickListener(this);
        view.findViewById(R.id.dispatch_signup_button).setOnClickListener(this);

        // The handler is created here, after the pager and adapter, because onResume calls
        // nextPage, which needs all three.
        mHandler = new DispatchHandler(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_DISPATCH);

        // Starting at -1 makes nextPage land on page 0 and start the timer.
        mPageCount = -1;
        nextPage();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The rotation stops with the screen; onResume starts it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    // PAGER
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Syncing the counter with the shown page makes the next automatic step continue from a
        // page the user swiped to.
        mPageCount = position;
        mIndicator.setItemSelected(position);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(DispatchHandler.MSG_SWITCH), 5000);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.dispatch_signup_button :
                changeState(Constants.STATE_REGISTER);
                break;
            case R.id.dispatch_signin_button :
                changeState(Constants.STATE_LOGIN);
                break;
            default:
                break;
        }
    }

    // HANDLER
    private void nextPage(){
        mPageCount++;
        // For example, with three labels the counter goes 0, 1, 2, then 3 exceeds 2 and wraps to
        // 0.
        if(mPageCount > mAdapter.getCount() - 1){
            mPageCount = 0;
        }
        // The jump back to page 0 is not animated, so the pager does not scroll backwards across
        // every page. All other steps animate.
        mPager.setCurrentItem(mPageCount, mPageCount == 0 ? false : true);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(DispatchHandler.MSG_SWITCH), 5000);
    }

    private DispatchHandler mHandler;
    private static class DispatchHandler extends Handler {

        public final static int MSG_SWITCH = 10;

        /**
         * A weak reference lets the fragment be collected while a delayed message is pending. In
         * that case the message is ignored.
         */
        private final WeakReference<DispatchFragment> mWeakFragment;

        public DispatchHandler(DispatchFragment frag){
            mWeakFragment = new WeakReference<DispatchFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SWITCH :
                    DispatchFragment frag = mWeakFragment.get();
                    if(frag != null){
                        frag.nextPage();
                    }
                    break;
            }
        }

    }


}
