package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.SQLQueryAPI;

/** A table that a connector fills, and the connector it belongs to. */
public class ConnTblObjects
{
	private final ZDBRequest req;
	private final Long tblObjId;
	private final Long connDBInfoId;

	public ConnTblObjects(ZDBRequest req, Long tblObjId) throws Exception
	{
		this.req = req;
		this.tblObjId = tblObjId;
		this.connDBInfoId = getConnector(tblObjId);
	}

	private static Long getConnector(Long tblObjId) throws Exception
	{
		Object id = tblObjId == null ? null : SQLQueryAPI.getFirstValue("ZRGetConnOfModuleTable", new Object[][] {{"OBJID", tblObjId}}, null);
		return id == null ? null : ((Number) id).longValue();
	}

	/** Whether the other table belongs to the same connector; when not, throwError refuses. */
	public boolean checkForSameConnector(Long otherTblObjId, boolean throwError) throws Exception
	{
		Long other = getConnector(otherTblObjId);
		boolean same = connDBInfoId != null && connDBInfoId.equals(other);
		if (!same && throwError)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_LOOKUP_ACROSS_CONNECTORS, new Object[] {tblObjId, otherTblObjId}, null);
		}
		return same;
	}
}
