package com.zoho.reports.variable;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of a workspace's variables. */
public interface ZRVariableErrors
{
	ZDBErrorCode VARIABLE_NOT_FOUND = new ZDBErrorCode(25101, "VARIABLE_NOT_FOUND", "zrpt.javaerr.variable.not_found", 400);
	ZDBErrorCode VARIABLE_IN_AGG_DEFAULT_VALUE = new ZDBErrorCode(25102, "VARIABLE_IN_AGG_DEFAULT_VALUE", "zrpt.javaerr.variable.agg_default_value", 400);
	ZDBErrorCode UNAUTHORIZED_VAR_ACTION = new ZDBErrorCode(25103, "UNAUTHORIZED_VAR_ACTION", "zrpt.javaerr.variable.unauthorized_action", 403);
}
