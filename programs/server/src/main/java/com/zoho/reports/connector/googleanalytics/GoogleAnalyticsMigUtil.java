package com.zoho.reports.connector.googleanalytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorAddOn;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves connectors of the older Google Analytics service (ga) to the current one
 * (google_analytics), one connector or all of a workspace's; and takes a user's older connectors
 * out of service.
 */
public class GoogleAnalyticsMigUtil
{
	private static final Logger LOGGER = Logger.getLogger(GoogleAnalyticsMigUtil.class.getName());
	private static final String TABLE = "ConnectorDBInfo";

	/** Moves the connector to the current service; one already moved is left as it is. */
	public static void upgradeGAConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		int moved = moveToCurrentService(new Criteria(Column.getColumn(TABLE, "CONNDBINFOID"), connDBInfoId, QueryConstants.EQUAL));
		LOGGER.log(Level.INFO, "Google Analytics connector {0} migrated: {1}", new Object[] {connDBInfoId, moved == 1});
	}

	/** Moves every older connector of the workspace to the current service. */
	public static void upgradeAllGAConnectorsInDB(long dbId, ZDBRequest req) throws Exception
	{
		int moved = moveToCurrentService(new Criteria(Column.getColumn(TABLE, "DBID"), dbId, QueryConstants.EQUAL));
		LOGGER.log(Level.INFO, "Google Analytics connectors of workspace {0} migrated: {1}", new Object[] {dbId, moved});
	}

	/** Expires the user's connectors of the older service; says how many. */
	public static String downgradeGA(ZDBRequest req, long zuId) throws Exception
	{
		ArrayList<ConnectorUtil.ConnDetsHolder> expired = new ConnectorAddOn(zuId, req, ConnectorService.GA.getService()).handleDowngrade(null, null);
		return (expired == null ? 0 : expired.size()) + " Google Analytics connectors of user " + zuId + " expired";
	}

	private static int moveToCurrentService(Criteria which) throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl(TABLE);
		update.setUpdateColumn("SERVICENAME", ConnectorService.GOOGLE_ANALYTICS.getService());
		update.setCriteria(which.and(new Criteria(Column.getColumn(TABLE, "SERVICENAME"), ConnectorService.GA.getService(), QueryConstants.EQUAL)));
		return DataAccess.update(update);
	}
}
