// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.customconnector;

import com.zoho.bi.zacustomconnector.connector.CustomConnectorService;
import com.zoho.conf.Configuration;
import java.util.ArrayList;
import java.util.HashMap;

/** Helpers for the custom connectors a user may import from, and for connector credentials. */
public final class ZAConnConsumerUtil
{
	private ZAConnConsumerUtil()
	{
	}

	/** The custom connectors the user may import from, by version id; none. */
	public static HashMap<Long, CustomConnectorService> getAllCustomConnectorsForImport(Object request, long zuid, long zsoid)
	{
		return new HashMap<>();
	}

	/** The settings of a published connector; none. */
	public static ArrayList<Object[]> getPropsForConnectorPublish(Long publishId, Long zsoid)
	{
		return new ArrayList<>();
	}

	/**
	 * The OAuth client id and secret (encrypted, as stored) of a service on this installation:
	 * configuration entries conn.SERVICE.clientid and conn.SERVICE.clientsecret.
	 */
	public static Object[] getConnCredentialsForOP(String service, Long zsoid)
	{
		String id = Configuration.getString("conn." + service + ".clientid");
		String secret = Configuration.getString("conn." + service + ".clientsecret");
		if (id == null || secret == null)
		{
			throw new IllegalStateException("No client credentials are configured for " + service);
		}
		return new Object[] {id, secret};
	}
}
