package com.zoho.reports.framework.query;

import java.util.Map;

/** The named SQL templates that SQLQueryAPI fills; they are the server framework's templates. */
public class TemplateAPI
{
	/** A value that stands for SQL NULL in a template. */
	public static final Object NULL_OBJECT = com.zoho.bi.serverframework.db.query.TemplateAPI.NULL_OBJECT;

	/** Every loaded template, by name. */
	public static Map<String, String> getQueryMap()
	{
		return com.zoho.bi.serverframework.db.query.TemplateAPI.getQueryMap();
	}

	public static String getTemplate(String name)
	{
		String sql = getQueryMap().get(name);
		if (sql == null)
		{
			throw new IllegalArgumentException("No SQL template named " + name);
		}
		return sql;
	}
}
