package com.brirefen.app.models.session;

/**
 * A training program: id as in programmes.json, apiId as the web API knows it, display name.
 */
public class Program
{
	private String mId;
	private int mApiId;
	private String mName;

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public int getApiId()
	{
		return mApiId;
	}

	public void setApiId(int apiId)
	{
		mApiId = apiId;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}
}
