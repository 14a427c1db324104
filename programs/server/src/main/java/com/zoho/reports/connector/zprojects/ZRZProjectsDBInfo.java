package com.zoho.reports.connector.zprojects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A Projects connector's row: the common columns, then the portal and the refresh token of the user who set it up; and the projects it imports. */
public class ZRZProjectsDBInfo extends ConnectorDBInfo
{
	public static final int ZP_PORTALID = 14;
	public static final int ZP_REFRESHTOKEN = 15;

	public ZRZProjectsDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetZProjectsConnectionDetails";
	}

	public String getPortalId()
	{
		return (String) connDBInfoDetails[ZP_PORTALID];
	}

	public String getRefreshToken()
	{
		return (String) connDBInfoDetails[ZP_REFRESHTOKEN];
	}

	/** The ids of the projects chosen at setup; empty when all of the portal's projects are imported. */
	public List<String> getAllSelectedProjs() throws Exception
	{
		List<String> ids = new ArrayList<>();
		Iterator<Row> it = DataAccess.get("ZRZProjectsImportedProjIds", new Criteria(Column.getColumn("ZRZProjectsImportedProjIds", "CONNDBINFOID"), getConnectorDBInfoId(), QueryConstants.EQUAL)).getRows("ZRZProjectsImportedProjIds");
		while (it.hasNext())
		{
			ids.add(String.valueOf(it.next().get("PROJECTID")));
		}
		return ids;
	}
}
