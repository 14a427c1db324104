package com.zoho.reports.alert;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of data alerts. */
public interface AlertErrorCodes
{
	/** A column that an alert uses cannot be removed from the view; {0} the columns, {1} the alerts. */
	ZDBErrorCode VIEWCOL_USED_IN_ALERT = new ZDBErrorCode(25201, "VIEWCOL_USED_IN_ALERT", "zrpt.javaerr.alert.viewcol_used_in_alert", 400);

	/** No alert of the id {0}. */
	ZDBErrorCode ALERT_NOT_FOUND = new ZDBErrorCode(25202, "ALERT_NOT_FOUND", "zrpt.javaerr.alert.not_found", 404);

	/** A column that the alert {0} uses is no longer in its report. */
	ZDBErrorCode ALERT_COLUMN_NOT_FOUND = new ZDBErrorCode(25203, "ALERT_COLUMN_NOT_FOUND", "zrpt.javaerr.alert.column_not_found", 400);

	/** A condition of an alert is not understood; {0} what was given. */
	ZDBErrorCode INVALID_ALERT_CRITERIA = new ZDBErrorCode(25204, "INVALID_ALERT_CRITERIA", "zrpt.javaerr.alert.invalid_criteria", 400);
}
