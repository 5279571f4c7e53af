/*
 * Holds the app's single current User, created empty on first access. setUserValues copies fields
 * into that same object instead of swapping it, so references taken earlier from getUser see the
 * new values. reset installs a fresh User, which leaves old references pointing at the previous
 * object.
 */
package com.brirefen.app.models;

import com.brirefen.app.models.user.User;

public class UserModel
{
	//================================================================================
	// Variables
	//================================================================================
	private static UserModel sInstance;
	private User mCurrentUser;
	
	
	//================================================================================
	// Constructor
	//================================================================================
	public static UserModel getInstance()
	{
		if(sInstance == null)
			sInstance = new UserModel();
		
		return sInstance;
	}
	
	private UserModel()
	{
		mCurrentUser = new User();
	}
	
	//================================================================================
	// Accessors
	//================================================================================
	public User getUser()
	{
		return mCurrentUser;
	}
	
	
	/**
	 * Requires user and user.profil to be non-null. The profile is rebuilt from programApiId
	 * alone, so other profile fields of the source are not carried over.
	 */
	public void setUserValues(User user)
	{
		mCurrentUser.profil = new User.UserProfil(user.profil.programApiId);
		mCurrentUser.age = user.age;
		mCurrentUser.firstname = user.firstname;
		mCurrentUser.gender = user.gender;
		mCurrentUser.lastname = user.lastname;
		mCurrentUser.weight = user.weight;
		mCurrentUser.height = user.height;
	}
	
	//================================================================================
	// Public methods
	//================================================================================
	public void reset()
	{
		mCurrentUser = null;
		mCurrentUser = new User();
	}
}
