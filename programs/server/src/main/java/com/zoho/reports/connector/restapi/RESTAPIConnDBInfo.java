package com.zoho.reports.connector.restapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/**
 * The stored settings of a connector that reads a server's REST API: after the common columns,
 * the server's host, port and protocol (columns 14 to 16).
 */
public abstract class RESTAPIConnDBInfo extends ConnectorDBInfo
{
	public static final int CONN_DB_HOST = 14;
	public static final int CONN_DB_PORT = 15;
	public static final int CONN_DB_PROTOCOL = 16;

	public RESTAPIConnDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	public String getHost()
	{
		return (String) connDBInfoDetails[CONN_DB_HOST];
	}

	/** The port, or "" when the protocol's default is used. */
	public String getPort()
	{
		Object port = connDBInfoDetails[CONN_DB_PORT];
		return port == null ? "" : String.valueOf(port);
	}

	public String getProtocol()
	{
		return (String) connDBInfoDetails[CONN_DB_PROTOCOL];
	}

	/** protocol//host[:port] (the protocol stored as the setup's request gives it, with its colon: "http:"), the root the API paths are added to. */
	public String getBaseURL()
	{
		String port = getPort();
		return getProtocol() + "//" + getHost() + (port.isEmpty() ? "" : ":" + port);
	}
}
