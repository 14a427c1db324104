package com.zoho.reports.framework.phantomjs;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of exports through the export server. */
public interface ExportErrorCodes
{
	ZDBErrorCode EXPORT_SERVER_FAILED = new ZDBErrorCode(7790, "EXPORT_SERVER_FAILED", "zrpt.javaerr.za.export.server.failed", 500);
}
