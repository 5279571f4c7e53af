/*
 * Process-wide holder for the loaded advice categories, created on the first getInstance call. It
 * does no loading itself. The list stays null until setCategories is called, and getCategories
 * hands back whatever reference was stored.
 */
package com.brirefen.app.models.advice;

import java.util.List;

public class AdviceModel
{
	//================================================================================
	// Variables
	//================================================================================
	private static AdviceModel sInstance;
	private List<AdviceCategory> mCategories;
	
	//================================================================================
	// Constructor
	//================================================================================
	public static AdviceModel getInstance()
	{
		if(sInstance == null)
			sInstance = new AdviceModel();
		
		return sInstance;
	}
	
	private AdviceModel()
	{
		
	}
	
	//================================================================================
	// Accessors
	//================================================================================
	public List<AdviceCategory> getCategories()
	{
		return mCategories;
	}
	
	/**
	 * Stores the given list as is, replacing any earlier one; passing null clears it.
	 */
	public void setCategories(List<AdviceCategory> categories)
	{
		mCategories = categories;
	}
}
