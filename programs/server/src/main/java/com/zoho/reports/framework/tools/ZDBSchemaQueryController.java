package com.zoho.reports.framework.tools;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/** Limits of the queries run on the server's own schemas. */
public class ZDBSchemaQueryController
{
	/** Milliseconds after which such a query is killed (setting zdbschema.query.kill.timeout). */
	public static final Long ZDBSCHEMA_KILL_TIMEOUT = Long.valueOf(ZDBGlobalSettings.get("zdbschema.query.kill.timeout", "60000"));
}
