package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.TargetURL;

import java.util.TreeMap;

import org.json.JSONArray;

/**
 * A Twitter connector. Each module reads one resource of the account (setting
 * connector.twitter.module.MODULE.path, e.g. /1.1/statuses/user_timeline.json); the selected
 * fields of the module are read from each item of the answer and imported into the module's table.
 */
public class ZRTwitterConnector extends Connector
{
	public ZRTwitterConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.TWITTER.getGroup(), connDBInfoId, req);
	}

	private ZRTwitterDBInfo twitterInfo()
	{
		return (ZRTwitterDBInfo) dbInfo;
	}

	/** Only the user who set the connector up may sign in to Twitter for it again. */
	public void checkifReAuthAllowed() throws Exception
	{
		if (dbInfo.getConnAdminZUID() != com.adventnet.zoho.db.security.ZDBSecurityAPI.getZUID())
		{
			throw new ZDBException(ZRTwitterErrorCodes.TWITTER_REAUTH_NOT_ALLOWED, null, null);
		}
	}

	/** Whether Twitter still accepts the connector's tokens. */
	public boolean getTokenValidity(ZDBRequest req) throws Exception
	{
		try
		{
			ZRTwitterUtil.call(TargetURL.Method.GET, "/1.1/account/verify_credentials.json", new TreeMap<>(), twitterInfo().getAccessToken(), twitterInfo().getAccessTokenSecret(), dbInfo.getConnServiceName());
			return true;
		}
		catch (ZDBException e)
		{
			if (e.isInstanceOf(ZRTwitterErrorCodes.TWITTER_UNAUTHORISED_ACCESS))
			{
				return false;
			}
			throw e;
		}
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		String service = dbInfo.getConnServiceName();
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			String path = ZDBGlobalSettings.get("connector." + service + ".module." + module + ".path", "");
			if (path.isEmpty())
			{
				continue;
			}
			JSONArray items = new JSONArray(ZRTwitterUtil.call(TargetURL.Method.GET, path, new TreeMap<>(), twitterInfo().getAccessToken(), twitterInfo().getAccessTokenSecret(), service));
			importRows(req, mod, getFieldsOfModule(module), items, mode);
		}
	}
}
