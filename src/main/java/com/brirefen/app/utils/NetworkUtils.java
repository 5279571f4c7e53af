/*
 * Reports whether the device has a connected active network, using the application context from
 * BrirefenApp.
 */
package com.brirefen.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirefen.app.BrirefenApp;

public class NetworkUtils {
	
	public static boolean isConnected() {
		ConnectivityManager cMgr = (ConnectivityManager)BrirefenApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cMgr.getActiveNetworkInfo();
		// No active network gives null, which counts as disconnected.
		return (network != null && network.isConnected());
	}
	
}
