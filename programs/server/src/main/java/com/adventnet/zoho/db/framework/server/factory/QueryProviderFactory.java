package com.adventnet.zoho.db.framework.server.factory;

import com.adventnet.zoho.db.metadata.column.QueryProvider;
import com.adventnet.zoho.db.metadata.column.QueryProviderMYSQL;
import com.adventnet.zoho.db.metadata.column.QueryProviderPGSQL;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

/**
 * Hands out the column change queries for the database the server runs on.
 */
public class QueryProviderFactory
{
	public static QueryProvider getQueryProviderForDb()
	{
		return ZDBGeneralUtil.isPGBuild() ? new QueryProviderPGSQL() : new QueryProviderMYSQL();
	}
}
