package com.zoho.reports.connector.zohopeople;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/** What the People connector asks of the People service: its scopes and where its API is (setting connector.zohopeople.api.url). */
public interface ZRZPeopleConstants
{
	/** The scopes of the connector's tokens (the service's name goes in front, see ConnectorUtil.getFullOAuthAPIScopes). */
	String[] ZPEOPLE_API_SCOPES = {"forms.READ"};

	String ZPEOPLE_API_URL = ZDBGlobalSettings.get("connector.zohopeople.api.url", "");

	/** Records read in one call. */
	int RECORDS_PER_CALL = 200;
}
