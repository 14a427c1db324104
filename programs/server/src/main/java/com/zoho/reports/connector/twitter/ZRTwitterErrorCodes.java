package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of the Twitter connector. */
public interface ZRTwitterErrorCodes
{
	/** Twitter refused the application's keys or the user's tokens. */
	ZDBErrorCode TWITTER_UNAUTHORISED_ACCESS = new ZDBErrorCode(24301, "TWITTER_UNAUTHORISED_ACCESS", "zrpt.connector.twitter.unauthorised", 401);

	/** Only the user who set the connector up may sign in to it again. */
	ZDBErrorCode TWITTER_REAUTH_NOT_ALLOWED = new ZDBErrorCode(24302, "TWITTER_REAUTH_NOT_ALLOWED", "zrpt.connector.twitter.reauth_not_allowed", 403);
}
