/*
 * Shows one advice item whose image URL, title, summary and link all come from the arguments
 * bundle given to newInstance. onResume fills the views and sends a screen view built from the
 * title. The more button opens the link with an ACTION_VIEW intent. Without arguments, nothing is
 * filled and the button does nothing.
 */
package com.brirefen.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.widgets.FontTextView;
import com.brirefen.app.widgets.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;

public class AdviceFragment extends ActionBarFragment implements View.OnClickListener {

    public static final String TAG = "AdviceFragment";
    private PhotoView mImage;
    private FontTextView mTitle, mText;

    /**
     * args may hold EXTRA_ADVICE_IMAGE_URL, EXTRA_ADVICE_TITLE, EXTRA_ADVICE_SUMMARY and
     * EXTRA_ADVICE_URL. Missing keys fall back to empty strings when read.
     */
    public static AdviceFragment newInstance(Bundle args) {
        AdviceFragment fragment = new AdviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void initActionBar() {
        // A detail screen, so the toggle goes back instead of opening the drawer.
        setMode(ACTIONBAR_MODE.BACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advice, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImage = (PhotoView) view.findViewById(R.id.advice_image);
        mTitle = (FontTextView) view.findViewById(R.id.advice_title);
        mText = (FontTextView) view.findViewById(R.id.advice_text);

        // The fragment itself handles the more button; see onClick.
        view.findViewById(R.id.advice_more_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are refilled on every resume from the same arguments, not just once.
        if (getArguments() != null) {

            // Set Image
            try {
                // A missing image URL defaults to the empty string, which new URL rejects with
                // MalformedURLException for lacking a protocol. The error is logged, and the title
                // and text are still set below.
                mImage.setImageURL(new URL(getArguments().getString(Constants.EXTRA_ADVICE_IMAGE_URL, "")), false, null);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Add analytics
            StatsManager.getInstance().sendScreenView(
                    String.format(StatsManager.PAGE_ADVICE,
                            getArguments().getString(Constants.EXTRA_ADVICE_TITLE, "")));

            // Set Text
            mTitle.setText(getArguments().getString(Constants.EXTRA_ADVICE_TITLE, ""));
            mText.setText(getArguments().getString(Constants.EXTRA_ADVICE_SUMMARY, ""));
        }
    }

    @Override
    public void onClick(View v) {
        if (getArguments() != null) {
            // A missing link becomes an empty Uri. Otherwise the URL goes to whichever app handles
            // ACTION_VIEW, a browser for http links.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    getArguments().getString(Constants.EXTRA_ADVICE_URL, "")));
            startActivity(browse);
        }
    }
}
