package com.brirefen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.widgets.FontTextView;

/**
 * Picks a gender from a list. Next plays the exit animation, then stores the choice on the shared
 * user and moves to "profile_age".
 */
public class ProfileGenderFragment extends ActionBarFragment implements View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ProfileGenderFragment";
    private LinearLayout mContainer;
    /**
     * An empty string means nothing is chosen. The field is set only in onResume and onItemClick,
     * so it is null before the first resume.
     */
    private String mSelectedGender;

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.BACK);
        setTitle(R.string.profile_gender_title);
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
        return inflater.inflate(R.layout.fragment_profile_gender, container, false);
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
        mContainer = (LinearLayout) view.findViewById(R.id.profile_gender_container);
        ListView list = (ListView) view.findViewById(R.id.profile_gender_list);
        list.setOnItemClickListener(this);
        list.setAdapter(new ProfileGenderAdapter(getActivity()));
        view.findViewById(R.id.profile_gender_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen clears the choice, so Next does nothing until a row is
        // tapped again.
        mSelectedGender = "";
        // Drops a listener left from an earlier Next, so a layout animation on return does not
        // navigate.
        mContainer.setLayoutAnimationListener(null);
    }

    @Override
    public void onClick(View v) {
        // Next is ignored while nothing is chosen.
        if (!mSelectedGender.isEmpty()) {
            mContainer.setLayoutAnimationListener(this);
            mContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_alpha_slide_down));
            mContainer.startLayoutAnimation();
        }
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
        // Cleared before navigating, so a later layout animation on this container cannot run this
        // again.
        mContainer.setLayoutAnimationListener(null);
        // The gender is written only after the animation ends, not when Next is tapped.
        UserModel.getInstance().getUser().gender = mSelectedGender;
        changeState(Constants.STATE_PROFILE_AGE);
    }

    /**
     * Notifies the repetition of the original animation.
     *
     * @param animation The animation which was repeated.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 maps to "f" and every other row to "m", so the order of R.array.profile_genders
        // must match. A later tap overwrites an earlier one.
        mSelectedGender = (position == 0) ? "f" : "m";
    }

    /**
     * Shows one row per entry of R.array.profile_genders. getItem returns null, so
     * getItemAtPosition gives null, and ids are the positions.
     */
    private static class ProfileGenderAdapter extends BaseAdapter {
        private final Context mContext;
        private final String[] mLabels;

        public ProfileGenderAdapter(Context context) {
            mContext = context;
            mLabels = mContext.getResources().getStringArray(R.array.profile_genders);
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return mLabels.length;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
         * layout file to the View. Otherwise, the parent View will completely ignore the View, as if
         * it wasn't inflated.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only one view type is used, so any recycled view comes from view_profile_gender_item
            // and has the label view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_profile_gender_item,parent,false);
            }
            ((FontTextView)convertView.findViewById(R.id.profile_gender_item_label)).setText(mLabels[position]);

            return convertView;
        }
    }
}
