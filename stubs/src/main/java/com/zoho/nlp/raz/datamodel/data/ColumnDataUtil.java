// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import java.util.HashMap;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/** Helpers for column data: holders, cache keys and the standard form values are matched in. */
public final class ColumnDataUtil
{
	private ColumnDataUtil()
	{
	}

	/** The key of a cluster's column data in a cache: database and cluster ids, e.g. "42_7". */
	public static String getDBClusterKey(Long dbID, Long clusterID)
	{
		return dbID + "_" + clusterID;
	}

	/** A holder of the given column data, read at createdTime (null when unknown). */
	public static ColumnDataHolder getColumnDataHolder(HashMap<IDHolder, ColumnData> idHolderVSColumnData, Long createdTime, Boolean isSRLData, Long dbID, HttpServletRequest request)
	{
		ColumnDataHolder holder = new ColumnDataHolder(dbID, createdTime);
		holder.getIDHolderVSColumnData().putAll(idHolderVSColumnData);
		return holder;
	}

	/**
	 * The standard form of a value: lower case, with every run of characters other than letters and
	 * digits made one space, trimmed; null when no letter or digit is left. "New-York " gives "new york".
	 */
	public static String getStdData(String value)
	{
		if (value == null)
		{
			return null;
		}
		String std = value.toLowerCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
		return std.isEmpty() ? null : std;
	}

	/** The words of a standard form value. */
	public static String[] getStdDataTokens(String stdData)
	{
		return stdData.split(" ");
	}
}
