/*
 * Helpers for the parser's database lookup: formatQuery fills a query template with regex groups,
 * and getDataFromDBAsList runs it, returning null after logging any failure.
 */
package com.adventnet.zoho.db.onpremise.tools.serveroutparser;

import com.adventnet.zoho.db.onpremise.tools.serveroutparser.regex.PatternMatcher;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerOutParserUtil
{
	private static final Logger LOGGER = Logger.getLogger(ServerOutParserUtil.class.getName());

	public static List<Object[]> getDataFromDBAsList(String query)
	{
		try
		{
			return SQLQueryAPI.getAsListOfArray(query, AdapterUtil.getResourceMetaDataAdapter());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Query Execution failed (" + query + ")", e);
		}
		return null;
	}

	public static String formatQuery(String query, String[] paramList, PatternMatcher reg)
	{
		// Doubling quotes keeps them literal in MessageFormat, which otherwise treats a single
		// quote as quoting; {0} then takes the group named by the first parameter, e.g. "3".
		query = query.replace("'", "''");
		LinkedList<String> listParam = new LinkedList<>();
		for(String param : paramList)
		{
			try
			{
				listParam.add(reg.getMatchedGroupByIndex(Integer.parseInt(param)));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return new MessageFormat(query).format(listParam.toArray());
	}
}
