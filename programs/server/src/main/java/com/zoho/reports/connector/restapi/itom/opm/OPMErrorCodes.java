/*
 * Error codes for OPM failures; each has a numeric id, a name, an i18n message key and HTTP status
 * 400.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public class OPMErrorCodes {
	/**
	 * Three of the four codes are package-private; only OPM_CANT_PARSE can be used outside this
	 * package.
	 */
	static final ZDBErrorCode OPM_CANT_REACH = new ZDBErrorCode(30000001,"OPM_CANT_REACH","zrop.opm.cant.communicate",400);
	public static final ZDBErrorCode OPM_CANT_PARSE = new ZDBErrorCode(30000003,"OPM_CANT_PARSE","zrop.opm.cant.parse",400);
	static final ZDBErrorCode OPM_API_KEY_INVALID = new ZDBErrorCode(30000004,"OPM_API_KEY_INVALID","zrop.opm.apikey.incorrect",400);
	static final ZDBErrorCode OPM_INTEG_NOT_SUPPORTED = new ZDBErrorCode(30000005,"OPM_INTEG_NOT_SUPPORTED","zrop.opm.integ.not.supported",400);
}
