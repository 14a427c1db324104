package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors raised while saving a dashboard. */
public interface ZDBDashboardErrorCodes {
	public static final ZDBErrorCode NO_CONTENT = new ZDBErrorCode(8051, "DASHBOARD_NO_CONTENT", "zrpt.javaerr.dashboard.no_content", 400);
	public static final ZDBErrorCode INVALID_UF_FOUND = new ZDBErrorCode(8052, "DASHBOARD_INVALID_USER_FILTER", "zrpt.javaerr.dashboard.invalid_uf_found", 400);
	public static final ZDBErrorCode SAVE_FAIL_REUPLOAD = new ZDBErrorCode(8053, "DASHBOARD_SAVE_FAIL_REUPLOAD", "zrpt.javaerr.dashboard.save_fail_reupload", 400);
}
