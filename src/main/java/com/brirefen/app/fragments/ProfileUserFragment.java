/*
 * Shows the user's profile header (name, level, level bar, picture) and a four-page pager of
 * totals built from workout history rows where type=1. onViewCreated binds the views and creates
 * the adapter but does not attach it, so the pager stays empty until the first load. Each onResume
 * refreshes the header, redraws the picture and starts the loader. onLoadFinished sums the cursor
 * columns into the adapter and only then attaches it. The picture is the Facebook one when an
 * access token exists; otherwise it is a local file path picked from the gallery in
 * onActivityResult and stored in preferences.
 */
package com.brirefen.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.uis.GradientProgressBar;
import com.brirefen.app.uis.RoundImageButton;
import com.brirefen.app.uis.RoundProfilePictureView;
import com.brirefen.app.uis.pager.PagerIndicator;
import com.brirefen.app.utils.BitmapUtils;
import com.brirefen.app.widgets.FontTextView;

public class ProfileUserFragment extends Fragment implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = "ProfileUser";

    private GradientProgressBar mLevelProgress;

    private FontTextView mName;
    private FontTextView mLevel;

    private RoundImageButton mProfilePicture;

    private ProfileUserPagerAdapter mAdapter;
    private PagerIndicator mIndicator;
    private RoundProfilePictureView mFacebookPicture;
    private ViewPager mPager;

    /**
     * Column order matters: onLoadFinished reads distance, duration and calorie by fixed indexes
     * 1, 2 and 3.
     */
    private static String[] PROJECTION = { "_id", "distance", "duration", "calorie" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfilePicture = (RoundImageButton)view.findViewById(R.id.profile_user_picture);
        mProfilePicture.setOnClickListener(this);

        mFacebookPicture = (RoundProfilePictureView)view.findViewById(R.id.profile_user_facebook_picture);
        mName = (FontTextView)view.findViewById(R.id.profile_user_name);
        mLevel = (FontTextView)view.findViewById(R.id.profile_user_level);
        mLevelProgress = (GradientProgressBar)view.findViewById(R.id.profile_user_level_progress);
        mPager = (ViewPager)view.findViewById(R.id.profile_user_pager);
        // The adapter is kept but not set on the pager here; onLoadFinished attaches it once it
        // holds totals.
        mAdapter = new ProfileUserPagerAdapter(getActivity());
        mPager.setOnPageChangeListener(this);
        mIndicator = (PagerIndicator)view.findViewById(R.id.profile_user_pager_indicator);

        displayProfilePicture();
    }

    private void displayProfilePicture() {
        // A token's presence alone picks the source, so a logged-in user never sees the locally
        // stored picture.
        if (AccessToken.getCurrentAccessToken() != null) { // use facebook picture
            mFacebookPicture.setVisibility(View.VISIBLE);
            mProfilePicture.setVisibility(View.GONE);
            // The token names the user before the SDK has fetched the profile.
            mFacebookPicture.setProfileId(AccessToken.getCurrentAccessToken().getUserId());
        }
        else { // use local picture
            mFacebookPicture.setVisibility(View.GONE);
            mProfilePicture.setVisibility(View.VISIBLE);

            Log.d(TAG, "profile picture : " + PreferencesManager.getInstance().getProfilePicture());
            // Scaling is skipped when no path is stored, leaving the button's current image; the
            // target is a square one sixth of the screen width, e.g. 1080 px wide gives 180 x 180.
            if ((PreferencesManager.getInstance().getProfilePicture() != null) && !PreferencesManager.getInstance().getProfilePicture().isEmpty()) {
                mProfilePicture.setImageBitmap(
                        BitmapUtils.getScaledBitmap(
                                PreferencesManager.getInstance().getProfilePicture(),
                                new Point(
                                        getResources().getDisplayMetrics().widthPixels/6,
                                        getResources().getDisplayMetrics().widthPixels/6
                                )
                        )
                );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_PROFILE_DASHBOARD);

        mName.setText(getString(R.string.profile_user_name, UserModel.getInstance().getUser().firstname, UserModel.getInstance().getUser().lastname));
        mLevel.setText(getString(R.string.profile_user_level, UserModel.getInstance().getUser().getLevel()));
        // Each level adds a tenth of the bar, e.g. level 3 sets 0.3.
        mLevelProgress.setProgress(UserModel.getInstance().getUser().getLevel()*0.10f);

        // Called again here so a change made while away, such as a new gallery pick or a login,
        // shows on return.
        displayProfilePicture();

        // With an existing loader for this id, LoaderManager reuses it and delivers its current
        // data again instead of querying anew.
        getLoaderManager().initLoader(Constants.LOADER_PROFILE_USER, null, this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator dot in step with the visible page.
        mIndicator.setItemSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows with type=1 are loaded, so the totals cover that workout type alone.
        return new CursorLoader(
                getActivity(),
                WorkoutProvider.HISTO_URI,
                PROJECTION,
                "type=1",
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int sessions = 0;
        int distance = 0;
        int duration = 0;
        int calories = 0;

        // An empty cursor makes moveToFirst false and leaves all four totals at zero.
        if (data.moveToFirst()) {
            // Sessions is the row count, not a summed column.
            sessions = data.getCount();
            while (!data.isAfterLast()) {
                distance += data.getInt(1);
                duration += data.getInt(2);
                calories += data.getInt(3);
                data.moveToNext();
            }
        }

        // Values must be set before setAdapter, since attaching the adapter is what builds the
        // pages from them; setting it again on a later load rebuilds the pages with fresh totals.
        mAdapter.setValues(sessions, distance, duration, calories);
        mPager.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_user_picture:
                Intent gallery = new Intent(Intent.ACTION_PICK);
                gallery.setType("image/*");
                // Calling the fragment's own startActivityForResult routes the result back to this
                // fragment's onActivityResult.
                startActivityForResult(gallery, Constants.REQUEST_PICK_GALLERY);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "activity result : " + data);
        // Other request codes and cancelled picks are ignored, leaving the stored picture as it
        // was.
        if ((requestCode == Constants.REQUEST_PICK_GALLERY) && (resultCode == Activity.RESULT_OK)) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // The picked content URI is turned into a file path by reading the MediaStore DATA
            // column of its row.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String path = cursor.getString(columnIndex);
            cursor.close();

            Log.d(TAG, "path : " + path);
            // Only the path is stored; displayProfilePicture reads it back and scales the file
            // each time it runs.
            PreferencesManager.getInstance().setProfilePicture(path);
            displayProfilePicture();
        }
    }

    /**
     * Builds one page per total, reading the values set by setValues at the moment each page is
     * created.
     */
    private static class ProfileUserPagerAdapter extends PagerAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;

        private int mSessions;
        private int mDistance;
        private int mDuration;
        private int mCalories;

        public ProfileUserPagerAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);

            // default values
            mCalories = 0;
            mDuration = 0;
            mDistance = 0;
        }

        @Override
        public int getCount() { return 4; }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key object.
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = mInflater.inflate(R.layout.view_profile_user_pager_item, container, false);

            FontTextView already = (FontTextView)v.findViewById(R.id.profile_user_pager_item_already);
            already.setText(mContext.getString(R.string.profile_user_already));

            FontTextView value = (FontTextView)v.findViewById(R.id.profile_user_pager_item_value);
            FontTextView unit = (FontTextView)v.findViewById(R.id.profile_user_pager_item_unit);

            switch(position) {
                case 0: // calories
                    value.setText(mContext.getString(R.string.profile_user_integer, mCalories));
                    unit.setText(mContext.getResources().getQuantityString(R.plurals.profile_user_calories, mCalories));
                    break;

                case 1: // distance
                    // Shown with decimals while the plural picks from the integer part, e.g. 12500
                    // shows 12.5 and uses quantity 12.
                    value.setText(mContext.getString(R.string.profile_user_double, mDistance/1000.0));
                    unit.setText(mContext.getResources().getQuantityString(R.plurals.profile_user_distance, mDistance/1000));
                    break;

                case 2: // duration
                    // Integer division drops the remainder, e.g. 5400 shows 1 and 3599 shows 0.
                    value.setText(mContext.getString(R.string.profile_user_integer, mDuration/3600));
                    unit.setText(mContext.getResources().getQuantityString(R.plurals.profile_user_duration, mDuration/3600));
                    break;

                case 3: // sessions
                    value.setText(mContext.getString(R.string.profile_user_integer, mSessions));
                    unit.setText(mContext.getResources().getQuantityString(R.plurals.profile_user_sessions, mSessions));
                    break;
            }

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View)object;
            container.removeView(v);
        }


        /**
         * Does not refresh pages already created; the fragment reattaches the adapter afterwards
         * to redraw them.
         */
        public void setValues(int sessions, int distance, int duration, int calories) {
            mSessions = sessions;
            mDistance = distance;
            mDuration = duration;
            mCalories = calories;
        }
    }

}
