/*
 * Holds the texts and media references of one session exercise as plain fields with matching
 * getters and setters. Nothing is checked or defaulted, so a field that was never set stays null.
 * What the image and video strings point to is left to the code that fills and reads them.
 */
package com.brirefen.app.models.session;

/**
 * One warm-up or stretching exercise of a session part, as SessionExerciseFragment shows it.
 */
public class SessionExercise
{
	private String mId;
	private String mTitle;
	private String mIndications;
	private String mDescription;
	private String mImage;
	private String mVideo;

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getIndications()
	{
		return mIndications;
	}

	public void setIndications(String indications)
	{
		mIndications = indications;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getImage()
	{
		return mImage;
	}

	public void setImage(String image)
	{
		mImage = image;
	}

	public String getVideo()
	{
		return mVideo;
	}

	public void setVideo(String video)
	{
		mVideo = video;
	}
}
