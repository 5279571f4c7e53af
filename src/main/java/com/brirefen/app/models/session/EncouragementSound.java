package com.brirefen.app.models.session;

/**
 * An active encouragement: path is a raw resource name or a recorded file, duration in seconds.
 */
public class EncouragementSound
{
	private int mId;
	private String mPath;
	private int mDuration;

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public String getPath()
	{
		return mPath;
	}

	public void setPath(String path)
	{
		mPath = path;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public void setDuration(int duration)
	{
		mDuration = duration;
	}
}
