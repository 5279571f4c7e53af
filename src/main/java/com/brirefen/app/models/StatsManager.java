/*
 * Wraps one analytics tracker and sends screen-view and event hits through it. The tracker is
 * created on the first getInstance call and kept for the life of the process. The PAGE_ constants
 * are screen names. Those holding %d or %s are format patterns the caller fills in, because
 * sendScreenView sends the string as given. The ACTION_ and CATEGORY_ constants name events passed
 * to sendEvent.
 */
package com.brirefen.app.models;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirefen.app.R;
import com.brirefen.app.BrirefenApp;

public class StatsManager
{
	//================================================================================
	// Constants
	//================================================================================	
	private static final String TAG = "StatsManager";
	
	// Pages
	public static final String PAGE_HOME = "Accueil";
	public static final String PAGE_PROFILE = "Profiling";
	public static final String PAGE_PROFILE_DASHBOARD = "Profil / Tableau de bord";
	public static final String PAGE_PROFILE_CHARTS = "Profil / Dataviz";
	public static final String PAGE_PROFILE_FEED = "Profil / Historique";
	/**
	 * Format pattern: String.format(PAGE_SESSION_RUN, 2) gives "Seances / niveau 2 / Course /
	 * Sommaire". The other session pages take the same integer.
	 */
	public static final String PAGE_SESSION_RUN = "Seances / niveau %d / Course / Sommaire";
	public static final String PAGE_SESSION_RUN_END = "Seances / niveau %d / Course / Fin de course";
	public static final String PAGE_SESSION_RUNNING = "Seances / niveau %d / Course / Running";
	public static final String PAGE_SESSION_WARMUP = "Seances / niveau %d / Echauffement / Sommaire";
	public static final String PAGE_SESSION_WARMUP_EXERCISE = "Seances / niveau %d / Echauffement / Exercices";
	public static final String PAGE_SESSION_STRETCH = "Seances / niveau %d / Gainage / Sommaire";
	public static final String PAGE_SESSION_STRETCH_EXERCISE = "Seances / niveau %d / Gainage / Exercices";
	public static final String PAGE_SESSION_END = "Seances / niveau %d / Fin de séance";
	public static final String PAGE_EXERCISE_CATEGORIES = "Exercices";
	/**
	 * Takes a string argument, filled the same way as the %d session pages.
	 */
	public static final String PAGE_EXERCISE_CATEGORY = "Exercices / Liste / %s";
	public static final String PAGE_EXERCISE = "Exercices / Detail / %s";
	public static final String PAGE_ADVICE_CATEGORIES = "Conseils";
	public static final String PAGE_ADVICE_CATEGORY = "Conseils / Liste / %s";
	public static final String PAGE_ADVICE = "Conseils / Detail / %s";
	public static final String PAGE_DISPATCH = "Pre-inscription";
	public static final String PAGE_LOGIN = "Connexion";
	public static final String PAGE_REGISTER = "Inscription";
	
	// Events Actions
	public static final String ACTION_MAPS = "Gmaps";
	public static final String ACTION_MUSIC = "Playlist";
	public static final String ACTION_LOCK = "Verouiller ecran";
	
	// Events Category
	public static final String CATEGORY_SESSION = "Seances";
	
	//================================================================================
	// Variables
	//================================================================================
	private static StatsManager sInstance;
	/**
	 * Both are set once in the private constructor and never reassigned, so every hit goes through
	 * the same tracker.
	 */
	private GoogleAnalytics mAnalytics;
	private Tracker mTracker;
	
	
	//================================================================================
	// Constructor
	//================================================================================
	public static StatsManager getInstance()
	{
		// Lazy singleton. The first call builds and configures the tracker from the application
		// context, so that context must already be available.
		if(sInstance == null)
		{
			sInstance = new StatsManager();
		}
		
		return sInstance;
	}
	
	private StatsManager()
	{
		
		mAnalytics = GoogleAnalytics.getInstance(BrirefenApp.getAppContext());
		// Hits are queued on the device and dispatched in batches every 1800 seconds.
		mAnalytics.setLocalDispatchPeriod(1800);
		mTracker = mAnalytics.newTracker( BrirefenApp.getAppContext().getString(R.string.ga_id));
		mTracker.enableExceptionReporting( true);
		mTracker.enableAdvertisingIdCollection(true);
		// Automatic activity tracking sends its own screen views in addition to those sent by
		// sendScreenView.
		mTracker.enableAutoActivityTracking(true);
	}
	
	////
	public void sendScreenView(String page)
	{
		// The screen name is set on the tracker before the hit is built, and it stays set
		// afterwards. Later event hits from sendEvent therefore carry the last page sent here.
		Log.d(TAG, "screen : " + page);
		mTracker.setScreenName(page);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Sends one event hit, passing the category, action and label through unchanged.
	 */
	public void sendEvent(String categoryName, String actionName, String label)
	{
		mTracker.send(new HitBuilders.EventBuilder().setCategory(categoryName)
													.setAction(actionName)
													.setLabel(label)
													.build());
	}
}
