package com.brirefen.app.models.session;

/**
 * A sound played during a run once the run time (in seconds) reaches its timecode; file is a raw resource name.
 */
public class RunSound
{
	private int mId;
	private int mTimecode;
	private String mFile;

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getTimecode()
	{
		return mTimecode;
	}

	public void setTimecode(int timecode)
	{
		mTimecode = timecode;
	}

	public String getFile()
	{
		return mFile;
	}

	public void setFile(String file)
	{
		mFile = file;
	}
}
