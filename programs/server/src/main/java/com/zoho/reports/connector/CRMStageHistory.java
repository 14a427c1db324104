/*
 * Computes stage duration and stage velocity for CRM potential stage-history data during an
 * import. The constructor resolves the view's column ids and derives two temp table names from the
 * import temp table. It also checks whether the modified-time column has the date-as-date subtype.
 * doStageHistory then calls StageHistory steps in a fixed order: build the per-potential
 * minimum-date table, build the stage table from it, compute duration and velocity, and write the
 * results back.
 */
package com.zoho.reports.connector;

import java.util.Map;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.salesforce.SFConnector;

public class CRMStageHistory implements ZRStageHistory {

	long objId;
	ZDBRequest req = null;
	String importTempTable;
	String potentialIdCol = "potentialid";
	String modifiedTimeCol = "modified time";
	String potentialStagePKCol = "potentialstagehistoryid";
	String tempTableForStageHistory;
	String tempTableForPotentialMinDate;
	String duration = "stage duration";
	String velocity = "stage velocity";
	String potentialIDMinTable = "POTENTIALID";
	String modifiedTimeMinTable = "MODIFIEDTIME";
	String potIDDatatype = "BIGINT";
	String potentialId_CID;
	String duration_CID;
	String modifiedTime_CID;
	String potentialHistoryID_CID;
	String tableName;
	String velocity_CID;
	Long zuid = null;
	boolean dateAsDateFlow = false;
	
	public CRMStageHistory(long objId,ZDBRequest req,String importTempTable)throws Exception
	{
		this.objId = objId;	
		this.req = req;
		this.importTempTable = importTempTable;
		// Both helper tables are named from the import temp table; for example "imp" gives
		// "imp_st" and "imp_pmt".
		tempTableForStageHistory = importTempTable + "_st";
		tempTableForPotentialMinDate = importTempTable + "_pmt";
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		zuid = req.getZUID();
		potentialId_CID = SFConnector.getColIdFrmColName(vc, potentialIdCol);
		duration_CID = SFConnector.getColIdFrmColName(vc, duration);
		// The lookup is keyed by lower-case display name; if it misses, the exact-case name is
		// fetched and then lower-cased again to index the same map.
		Object[] modCol = vc.allViewColLCaseDispNameMap.get(modifiedTimeCol);
		if(modCol == null){
			// resolve the actual column name from its lower-case form
			Map colsLc = ConnectorUtil.getColsLowerCase(objId);
			String exactName = (String)colsLc.get(modifiedTimeCol);
			modifiedTimeCol = exactName;
			modifiedTime_CID = SFConnector.getColIdFrmColName(vc, modifiedTimeCol);
			Long subType = (Long)vc.allViewColLCaseDispNameMap.get(modifiedTimeCol.toLowerCase())[17];
			dateAsDateFlow = subType == ZDBMetaDataConstants.DATE_AS_DATE.longValue();
		} 
		else{
			// Index 1 is read as the column id and index 17 as the subtype, the same slot the
			// fallback path reads.
			modifiedTime_CID = (String)modCol[1];
			Long subType = (Long)modCol[17];
			// This flag picks the date-as-date calculations and makes the minimum-date column
			// DATETIME instead of BIGINT.
			dateAsDateFlow = subType == ZDBMetaDataConstants.DATE_AS_DATE.longValue();
		}
		potentialHistoryID_CID = SFConnector.getColIdFrmColName(vc, potentialStagePKCol);
		velocity_CID = SFConnector.getColIdFrmColName(vc, velocity);
		tableName = (String) vc.viewDet[0];
	}

	@Override
	public void doStageHistory() throws Exception {
		// This must run first, because the stage table and the velocity step both read the
		// minimum-date table.
		StageHistory.doCreateAndLoadPotentialMinDateTable(tempTableForPotentialMinDate, potIDDatatype, potentialIDMinTable, modifiedTimeMinTable, potentialId_CID, modifiedTime_CID,tableName, importTempTable,zuid, (dateAsDateFlow?"DATETIME":"BIGINT"));
		StageHistory.doCreateAndLoadSyncPotential(tempTableForStageHistory, tableName, tempTableForPotentialMinDate, potentialId_CID, potentialIDMinTable, duration_CID, modifiedTime_CID);
		if(dateAsDateFlow){
			// Without braces this condition covers only the duration call, so on-premise builds
			// skip duration but still compute velocity.
			if(!ZDBUtil.IS_ONPREMISE_BUILD)
			StageHistory.doDurationCalcDateAsDate(tempTableForStageHistory, modifiedTime_CID, potentialId_CID, duration_CID);
			StageHistory.doVelocityCalcDateAsDate(tempTableForStageHistory, tempTableForPotentialMinDate, potentialId_CID, potentialIDMinTable, velocity_CID, modifiedTime_CID, modifiedTimeMinTable);
		}
		else{
			if(!ZDBUtil.IS_ONPREMISE_BUILD)
			StageHistory.doDurationCalc(tempTableForStageHistory, modifiedTime_CID, potentialId_CID, duration_CID);
			StageHistory.doVelocityCalc(tempTableForStageHistory, tempTableForPotentialMinDate, potentialId_CID, potentialIDMinTable, velocity_CID, modifiedTime_CID, modifiedTimeMinTable);
		}
		// This runs last, after duration and velocity have been filled into the stage table.
		StageHistory.doUpdateInImportTemp(tableName, tempTableForStageHistory, duration_CID, velocity_CID);

	}

}
