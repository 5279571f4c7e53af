/*
 * Gson-mapped advice category carrying its image link and the Advice items it contains. The media
 * url is read from the JSON key "absolute_url".
 */
package com.brirefen.app.models.advice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdviceCategory
{
	//================================================================================
	// Variables
	//================================================================================
	public int id;
	public String name;
	public AdviceCategoryMedia media;
	/**
	 * Left null when the JSON has no advices key.
	 */
	public List<Advice> advices;
	
	
	//================================================================================
	// public classes
	//================================================================================
	public static class AdviceCategoryMedia
	{
		@SerializedName("absolute_url")
		public String url;
	}	
}
