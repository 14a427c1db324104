package com.zoho.reports.connector.salesforce;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.zoho.reports.connector.ConnectorErrorCodes;

import java.util.Locale;

/** The Salesforce connector's helpers for the tables it fills. */
public class SFConnector
{
	/** The column name of the table's column whose display name (in any case) is given. */
	public static String getColIdFrmColName(ViewConfig vc, String displayName)
	{
		Object[] col = vc.allViewColLCaseDispNameMap.get(displayName.toLowerCase(Locale.ENGLISH));
		if (col == null)
		{
			throw new ZDBException(ConnectorErrorCodes.INVALID_CONNECTOR_COLUMNNAME, new Object[] {displayName}, null);
		}
		return (String) col[1];
	}
}
