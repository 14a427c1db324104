package com.adventnet.zoho.db.onpremise.distributedserver.common.error;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Lets callers get the ZDBErrorCode from any error-code enum without knowing which enum it is.
 */
public interface OPErrorCodes
{
	/**
	 * Method to get the error details for the error code
	 * @return ZDBErrorCode - Error details
	 */
	ZDBErrorCode getErrorCode();
}
