/*
 * Shows the bundled terms page from the app's assets in a WebView. Any link tapped in it closes
 * the screen instead of loading.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirefen.app.R;
import com.brirefen.app.models.BackgroundModel;

public class LegalsFragment extends ActionBarFragment {
  public static final String TAG = "LegalsFragment";

  @Override void initActionBar() {
    setMode(ActionBarFragment.ACTIONBAR_MODE.BACK);
    // Reuses the register screen's title string.
    setTitle(R.string.register_title);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_legals, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    WebView mWebview = (WebView) view.findViewById(R.id.legals_webview);
    mWebview.getSettings().setAllowContentAccess(true);
    mWebview.getSettings().setAllowFileAccess(true);
    mWebview.getSettings().setDomStorageEnabled(true);
    mWebview.setWebViewClient(new WebViewClient() {
      // Returning true keeps the WebView from loading the link, and onBackPressed leaves this
      // screen.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        getActivity().onBackPressed();
        return true;
      }
    });
    mWebview.loadUrl("file:///android_asset/cgu/cgu.html");
  }

  @Override public void onResume() {
    super.onResume();
    // Pauses the background that LoginFragment starts in its onResume.
    BackgroundModel.getInstance().pause();
  }
}
