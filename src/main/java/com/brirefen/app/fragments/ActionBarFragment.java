/*
 * Base for fragments whose layout contains a custom action bar with a title view and a toggle
 * button. After the host activity is created, the base calls the subclass's initActionBar, where
 * subclasses call setTitle and setMode. setMode chooses the toggle's icon and its click action:
 * going back, opening the drawer, or neither.
 */
package com.brirefen.app.fragments;

import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.widgets.FontTextView;

abstract class ActionBarFragment extends BasicFragment {

    /**
     * Each mode selects a level of the toggle's LevelListDrawable: EMPTY 0, DRAWER 1, BACK 2.
     */
    public enum ACTIONBAR_MODE {DRAWER, BACK, EMPTY}

    private static final String TAG = "ActionBarFragment";

    public ActionBarFragment() {
        super();
    }

    /**
     * Set the title on the action bar
     */
    protected void setTitle(final String title) {
        // Before the view exists or after it is destroyed, getView() is null and the title is
        // dropped without error. A layout without actionbar_title is ignored the same way.
        if (getView() != null) {
            FontTextView titleView = (FontTextView) getView().findViewById(R.id.actionbar_title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Resolves the string resource, e.g. R.string.advice_categories_title, through getString and
     * then uses the String overload.
     */
    protected void setTitle(final int id) {
        setTitle(getString(id));
    }

    protected void setMode(ACTIONBAR_MODE mode) {
        if (getView() != null) {
            ImageButton actionButton = (ImageButton) getView().findViewById(R.id.actionbar_toggle);
            // The layout must contain actionbar_toggle and its drawable must be a
            // LevelListDrawable. setLevel then picks which image that drawable shows.
            final LevelListDrawable drawable = (LevelListDrawable) actionButton.getDrawable();

            // EMPTY only changes the image level and installs no click listener of its own.
            if (mode == ACTIONBAR_MODE.EMPTY) {
                drawable.setLevel(0);

            } else if (mode == ACTIONBAR_MODE.BACK) {
                drawable.setLevel(2);
                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hands the click to the activity's back handling, so it behaves like the
                        // system back key.
                        getActivity().onBackPressed();
                    }
                });

            } else if (mode == ACTIONBAR_MODE.DRAWER) {
                drawable.setLevel(1);
                // The cast runs at click time and requires the hosting activity to be
                // MainActivity.
                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openDrawer();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super, when onCreateView and onViewCreated have already run. At that point
        // getView() is set, so initActionBar can reach the action bar views.
        initActionBar();
    }

    /**
     * Package-private and abstract, so each concrete subclass must live in this package and set up
     * its own bar here.
     */
    abstract void initActionBar();

}
