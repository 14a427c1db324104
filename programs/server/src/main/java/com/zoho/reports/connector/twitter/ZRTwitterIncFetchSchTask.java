package com.zoho.reports.connector.twitter;

/** The sync of a Twitter connector that Twitter's rate limit stopped, run again later. */
public class ZRTwitterIncFetchSchTask extends ZRTwitterSyncSchTask
{
	@Override
	protected String[] getVarNames()
	{
		return new String[] {ZRTwitterCommonInfo.TWITTER_APILIMIT_SCH_DETAILS[2]};
	}
}
