package com.zoho.reports.connector.zprojects;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/** What the Projects connector asks of the Projects service: its scopes and where its API is (setting connector.zp.api.url). */
public interface ZRZProjectsConstants
{
	String[] ZPROJECTS_API_SCOPES = {"portals.READ", "projects.READ", "tasks.READ", "milestones.READ", "bugs.READ", "timesheets.READ"};

	String ZPROJECTS_API_URL = ZDBGlobalSettings.get("connector.zp.api.url", "");

	/** Items read in one call. */
	int ITEMS_PER_CALL = 100;
}
