package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;

/**
 * The report API's checks of the request that end in its errors.
 */
public class ZDBReportExceptionAPI implements ZDBReportAPIErrorCodes
{
	/**
	 * Data changes answer in XML or JSON only.
	 */
	public static void checkAndThrowInvalidRespFormatForDML(String responseFormat, String action)
	{
		if(!"XML".equalsIgnoreCase(responseFormat) && !"JSON".equalsIgnoreCase(responseFormat))
		{
			throwInvalidRespFormat(responseFormat, action);
		}
	}

	public static void checkAndThrowInvalidResponseFormat(String allowedFormat, String responseFormat, String action)
	{
		if(!allowedFormat.equalsIgnoreCase(responseFormat))
		{
			throwInvalidRespFormat(responseFormat, action);
		}
	}

	public static void throwInvalidRespFormat(String responseFormat, String action)
	{
		throw new ZDBException(INVALID_OUTPUT_FORMAT, new Object[]{responseFormat, action}, null);
	}

	public static void throwInvalidAction(String action)
	{
		throw new ZDBException(INVALID_ACTION, new Object[]{action}, null);
	}

	/**
	 * A null id means the database named in the request (DBNAME) was not found.
	 */
	public static void throwDBNotPresent(Long dbId, ZDBRequest req)
	{
		if(dbId == null)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, new Object[]{req.getAttribute("DBNAME")}, null);
		}
	}
}
