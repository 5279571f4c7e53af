/*
 * Gson-mapped advice article. @SerializedName binds JSON keys that differ from the field names,
 * including "abstract", a Java keyword, which lands in summary. The nested media and profil
 * objects are built from their own JSON objects.
 */
package com.brirefen.app.models.advice;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Advice
{
	//================================================================================
	// Variables
	//================================================================================	
	public int id;
	public String title;
	@SerializedName("abstract")
	public String summary;
	@SerializedName("absolute_url")
	public String adviceUrl;
	@SerializedName("date_publish")
	public Date publishDate;
	public AdviceMedia media;
	public AdviceProfil profil;
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	
	//================================================================================
	// Custom classes
	//================================================================================	
	public static class AdviceProfil
	{
		/**
		 * Stays 0 when the JSON omits it, since Gson uses the no-arg constructor and keeps the
		 * initializer.
		 */
		public int id = 0;
		
		public AdviceProfil(){}
	}
	
	
	public static class AdviceMedia
	{
		@SerializedName("absolute_url")
		public String url;
		
		public AdviceMedia(){}
	}
}
