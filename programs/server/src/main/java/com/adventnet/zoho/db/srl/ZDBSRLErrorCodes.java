/*
 * Defines the error code for an unsupported SRL action, along with its message key.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface ZDBSRLErrorCodes {

	public static final ZDBErrorCode UNSUPPORTED_ACTION=new ZDBErrorCode(11001, "UNSUPPORTED_ACTION", "zrpt.javaerr.metadata.srl_unsupported_action",400);

}
