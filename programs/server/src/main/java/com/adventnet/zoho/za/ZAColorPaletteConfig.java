package com.adventnet.zoho.za;

import org.json.JSONObject;

/** A database's custom colour palettes as cached: the palettes, when they were loaded and when last read. */
public class ZAColorPaletteConfig
{
	private final JSONObject custColorPalettes;
	private final long modifiedTime;
	private volatile long lastAccessTime;

	public ZAColorPaletteConfig(JSONObject custColorPalettes, long modifiedTime)
	{
		this.custColorPalettes = custColorPalettes;
		this.modifiedTime = modifiedTime;
		this.lastAccessTime = modifiedTime;
	}

	public JSONObject getCustColorPalettes()
	{
		return custColorPalettes;
	}

	public long getModifiedTime()
	{
		return modifiedTime;
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime)
	{
		this.lastAccessTime = lastAccessTime;
	}
}
