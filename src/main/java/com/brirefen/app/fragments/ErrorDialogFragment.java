package com.brirefen.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirefen.app.MainActivity;
import com.brirefen.app.models.Constants;

/**
 * Shows the Google Play services error dialog for the code passed in the arguments.
 */
public class ErrorDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The "dialog_error" argument is required. getArguments() returns null if none were set,
        // and this line then throws.
        int errorCode = getArguments().getInt("dialog_error");
        // 1001 is the request code the host receives if the user starts the resolution flow.
        return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), Constants.REQUEST_RESOLVE_ERROR);

    }

    /**
     * The host activity must be MainActivity, or this cast fails on dismiss. A dismiss that comes
     * from the activity's recreation arrives once the fragment has left it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) ((MainActivity)getActivity()).onDialogDismissed();
    }

}
