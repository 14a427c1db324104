package com.zoho.reports.connector.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A Salesforce connector's row: the common columns, then its refresh token, instance address and the state of its migration to the newer API. */
public class SFDBInfo extends ConnectorDBInfo
{
	public static final int SF_REFRESHTOKEN = 14;
	public static final int SF_INSTANCEURL = 15;
	public static final int SF_MIGRATIONSTATUS = 16;

	public SFDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetSFConnectionDetails";
	}

	public String getRefreshToken()
	{
		return (String) connDBInfoDetails[SF_REFRESHTOKEN];
	}

	public String getInstanceURL()
	{
		return (String) connDBInfoDetails[SF_INSTANCEURL];
	}

	/** 0 until the connector is migrated. */
	public int getConnMigrationStatus()
	{
		Object status = connDBInfoDetails[SF_MIGRATIONSTATUS];
		return status == null ? 0 : ((Number) status).intValue();
	}

	/** Stores the connector's migration state (1 once migrated). */
	public void updateConnectorMigration(int status) throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl("SFConnInfo");
		update.setUpdateColumn("MIGRATIONSTATUS", status);
		update.setCriteria(new Criteria(Column.getColumn("SFConnInfo", "CONNDBINFOID"), getConnectorDBInfoId(), QueryConstants.EQUAL));
		DataAccess.update(update);
		connDBInfoDetails[SF_MIGRATIONSTATUS] = status;
	}
}
