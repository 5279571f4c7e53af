/*
 * Keeps the state of the current training session and of its run. For the session that means the
 * open part, the item and the exercise index. For the run it means the GPS fixes, distance in
 * meters, elapsed time and the runner's feeling. The first getInstance call starts and binds
 * RunService, and pause, resume and reset are forwarded to it once the binding delivers it.
 * Registered listeners are told about run state and time changes and about every new location.
 */
package com.brirefen.app.models.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.brirefen.app.BrirefenApp;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.services.RunService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionModel
{	
	//================================================================================
	// Interface
	//================================================================================
	public interface OnRunChangedListener
	{
		/**
		 * onRunChange fires on pause, on resume and on each tick that changes the time.
		 * onLocationChange fires on every setLastLocation, whether the run is paused or not.
		 */
		public void onRunChange();
		public void onLocationChange(Location loc);
	}
	
	//================================================================================
	// Constants
	//================================================================================
	private static final String TAG = "SessionModel";
	
	public static final int SESSION_PART_WARMUP = 0;
	public static final int SESSION_PART_RUN = 1;
	public static final int SESSION_PART_STRETCH = 2;
	
	public static final int SECOND = 1000;
	public static final int MSG_RUN_UPDATE = 10;
	
	//================================================================================
	// Variables
	//================================================================================
	//// Session
	private static SessionModel sInstance;
	
	private int mSessionPart;
	private int mSessionItemId;
	
	//// Running Service
	private RunService mRunService;
	
	
	//// Run
	private Location mLastLocation;
	private ArrayList<OnRunChangedListener> mListeners;
	private ArrayList<Location> mLocations = new ArrayList<Location>();
	
	private boolean mRunStarted = false;
	private double mRunDistance = 0;
	private int mRunTime = 0;
	private float mRunFeeling;
	/**
	 * resetRun sets this to -1. resumeRun stamps it with the current epoch milliseconds only while
	 * it is -1, so pausing and resuming keeps the first start time.
	 */
	private long mRunStartTime;
	
	private int mPartDuration;
	private int mCurrentExercise;
	
	//================================================================================
	// Constructor
	//================================================================================
	public static SessionModel getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new SessionModel();
		}
		
		return sInstance;
	}
	
	private SessionModel()
	{
		// Starting the service as well as binding it keeps it alive after the binding is released.
		BrirefenApp.getAppContext().startService(new Intent(BrirefenApp.getAppContext(),RunService.class));
		// Binding is asynchronous. mRunService stays null until onServiceConnected, which starts
		// it when the run was resumed before.
		bindRunService();
	}
	
	//================================================================================
	// Accessors
	//================================================================================	
	//// Session
	public int getSessionPart()
	{
		return mSessionPart;
	}

	public void setSessionPart(int sessionPart)
	{
		mSessionPart = sessionPart;
		// Moving to another part restarts its exercise index at the first exercise.
		mCurrentExercise = 0;
	}

	public int getSessionItemId()
	{
		return mSessionItemId;
	}

	public void setSessionItemId(int sessionItemId)
	{
		// -1 is ignored and the previous id is kept.
		if(sessionItemId != -1)
		{
			mSessionItemId = sessionItemId;
		}
	}	
	
	
	//// Run
	public Location getLastLocation()
	{
		return mLastLocation;
	}
	
	public void setLastLocation(Location location)
	{
		// Fixes are recorded and measured only while the run is started, but mLastLocation updates
		// either way. After a resume, the first segment therefore starts from the last fix seen
		// while paused. Example: pause at A, fix B arrives while paused, resume, then fix C adds
		// only the B-to-C distance.
		if(mRunStarted)
		{
			mLocations.add(location);
			// A null fix is still appended and becomes mLastLocation, so neither it nor the next
			// fix adds any distance.
			if(mLastLocation != null && location != null)
			{
				mRunDistance += mLastLocation.distanceTo(location); //meters
			}
		}
		
		mLastLocation = location;
		
		notifyLocationChange();
	}
	
	/**
	 * Clears the stored preferences first, then the in-memory run, then the service if it is
	 * bound. Listeners are not notified.
	 */
	public void resetRun()
	{
		//Clean preferences
		PreferencesManager.getInstance().resetSessionRun();
		
		mLocations.clear();
		mRunStarted = false;
		mRunDistance = 0;
		mRunTime = 0;
		mRunFeeling = 0;
		mRunStartTime = -1;			
		Log.d(TAG,"run service : " + mRunService );
		if(mRunService != null)
			mRunService.reset();
	}
	
	public void pauseRun()
	{
		mRunStarted = false;
		if(mRunService != null)
			mRunService.pause();
		notifyRunChange();
	}
	
	public void resumeRun()
	{
		if(mRunStartTime == -1)
		{
			mRunStartTime = new Date().getTime();
		}
	
		mRunStarted = true;
		if(mRunService != null)
			mRunService.start();
		notifyRunChange();
	}
	
	public void toggleRun()
	{		
		if(mRunStarted)
		{
			pauseRun();
		}
		else
		{
			resumeRun();
		}
	}
	
	public boolean isRunStarted()
	{
		return mRunStarted;
	}
	
	public void setRunDistance(double distance)
	{
		// Distance only grows: with 1200 stored, setRunDistance(900) leaves 1200. setRunTime
		// behaves the same way, whereas tick accepts any value that differs.
		if(distance >= mRunDistance)
		{
			mRunDistance = distance;
		}
	}
	
	public double getRunDistance()
	{
		return mRunDistance;
	}
	
	public void setRunTime(int time)
	{
		
		if(time >= mRunTime)
		{
			mRunTime = time;
		}
	}
	
	public int getRunTime()
	{
		return mRunTime;
	}
	
	public float getRunFeeling()
	{
		return mRunFeeling;
	}
	
	public void setRunFeeling(float feeling)
	{
		mRunFeeling = feeling;
	}
	
	public int getRunCalories()
	{
		// Weight times kilometres, truncated: a weight of 70 over 5400 m gives 70 * 5400 / 1000 =
		// 378.
		return (int)(UserModel.getInstance().getUser().weight  * mRunDistance / 1000);
	}
	
	public long getRunStartTime()
	{
		return mRunStartTime;
	}

	
	//==============================================================================//
	// Listeners																	//
	//==============================================================================//
	public void tick(int time)
	{
		// Repeated ticks with the same time notify only once.
		if (time != mRunTime)
		{
			mRunTime = time;
			
			notifyRunChange();
		}
	}
	
	/**
	 * The list is created on the first add, and adding a listener twice registers it twice.
	 */
	public void addListener(OnRunChangedListener listener)
	{
		if(mListeners == null)
		{
			mListeners = new ArrayList<OnRunChangedListener>();
		}
		
		mListeners.add(listener);
	}
	
	public void removeListener(OnRunChangedListener listener)
	{
		if(mListeners != null)
		{
			int elementToRemove = -1;
			// Matches by identity and removes only the last matching entry, so a listener added
			// twice stays registered once.
			for(int i = 0 ; i < mListeners.size() ; i++)
			{
				if(mListeners.get(i) == listener)
				{
					elementToRemove = i;
				}
			}
			
			if(elementToRemove > -1)
			{
				mListeners.remove(elementToRemove);
			}
		}		
	}
	
	public void removeAllListeners()
	{
		if(mListeners != null)
			mListeners.clear();
	}
	
	private void notifyRunChange()
	{
		if(mListeners != null)
		{
			for(OnRunChangedListener listener : mListeners)
			{
				listener.onRunChange();
			}
		}
	}
	
	private void notifyLocationChange()
	{
		if(mListeners != null)
		{
			for(OnRunChangedListener listener : mListeners)
			{
				listener.onLocationChange(mLastLocation);
			}
		}
	}

	/**
	 * Returns the live list, which resetRun empties.
	 */
	public List<Location> getLocations()
	{
		return mLocations;
	}

	public void setPartDuration(int duration)
	{
		mPartDuration = duration;
	}
	
	public boolean isDurationGoalAchieved()
	{
		Log.d(TAG, mRunTime + " // " + mPartDuration*60);
		// The part duration is multiplied by 60, so it is read as minutes against a run time in
		// seconds. The check is strictly greater: with a 20-minute part, it returns true from 1201
		// on.
		return mRunTime > mPartDuration*60;
	}

	public int getCurrentExercise()
	{
		return mCurrentExercise;
	}

	public void setCurrentExercise(int exercise)
	{
		mCurrentExercise = exercise;
	}
	
	//================================================================================
	// Service 
	//================================================================================
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mRunService = ((RunService.LocalBinder)service).getService();
			if(mRunStarted)
				mRunService.start();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mRunService = null;
		}
	};
	
	private void bindRunService() 
	{
		BrirefenApp.getAppContext().bindService(new Intent(BrirefenApp.getAppContext(),RunService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindRunService()
	{
		// Only unbinds once the service reference has been delivered.
		if (mRunService != null)
		{
			BrirefenApp.getAppContext().unbindService(mServiceConnection);
		}
	}
}
