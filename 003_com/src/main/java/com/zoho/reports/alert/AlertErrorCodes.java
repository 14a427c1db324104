package com.zoho.reports.alert;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of data alerts. */
public interface AlertErrorCodes
{
	/** A column that an alert uses cannot be removed from the view; {0} the columns, {1} the alerts. */
	ZDBErrorCode VIEWCOL_USED_IN_ALERT = new ZDBErrorCode(25201, "VIEWCOL_USED_IN_ALERT", "zrpt.javaerr.alert.viewcol_used_in_alert", 400);
}
