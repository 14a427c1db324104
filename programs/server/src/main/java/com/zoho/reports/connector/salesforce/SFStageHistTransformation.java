package com.zoho.reports.connector.salesforce;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

/**
 * Salesforce keeps a history row for every change of a deal, a change of amount or close date as
 * well as of stage. Before the stage history table is replaced, the imported rows that do not
 * change the deal's stage (the same stage as the deal's row before) are removed.
 */
public class SFStageHistTransformation
{
	private static final String OPPORTUNITY_COL = "opportunityid";
	private static final String STAGE_COL = "stagename";
	private static final String CREATED_COL = "createddate";

	private final String importTempTable;
	private final String opportunityCol;
	private final String stageCol;
	private final String createdCol;

	public SFStageHistTransformation(long objId, ZDBRequest req, String importTempTable) throws Exception
	{
		this.importTempTable = importTempTable;
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		opportunityCol = SFConnector.getColIdFrmColName(vc, OPPORTUNITY_COL);
		stageCol = SFConnector.getColIdFrmColName(vc, STAGE_COL);
		createdCol = SFConnector.getColIdFrmColName(vc, CREATED_COL);
	}

	private static String q(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** Removes the imported rows that keep the stage; returns how many. */
	public int doStageTransformation() throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRSFRemoveUnchangedStages", new Object[][] {{"TABLE", q(importTempTable)}, {"OPPCOL", q(opportunityCol)}, {"STAGECOL", q(stageCol)}, {"CREATEDCOL", q(createdCol)}});
		return SQLQueryAPI.executeUpdate(sql, null);
	}
}
