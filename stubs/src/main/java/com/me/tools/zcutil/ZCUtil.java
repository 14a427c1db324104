// Stand-in for the maker's usage tracking tools.
package com.me.tools.zcutil;

/** The link to the tracking server. None can be reached from here, so it never connects. */
public class ZCUtil
{
	public boolean getConnectStatus()
	{
		return false;
	}
}
