package com.zoho.reports.framework.template;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of copying reports between workspaces. */
public interface ZDBCopyReportErrorCode
{
	ZDBErrorCode COPYREPORT_NAME_DUPLICATION_ERROR = ZDBReportAPIErrorCodes.COPYREPORT_NAME_DUPLICATION_ERROR;
}
