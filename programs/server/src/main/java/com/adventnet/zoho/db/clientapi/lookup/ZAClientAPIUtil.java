/*
 * Serializes a workspace's tables, columns and relationships into JSON, applies an add or edit to
 * a lookup relationship, and fetches candidate values for a lookup column. getDBDetails loads the
 * workspace config once and passes its graph model to getTableDetails and getLookupDetails, which
 * each walk that model on their own. performLookupAction reads its required fields from the config
 * before opening the transaction, so a missing one fails before any change starts.
 * getLookupColData finds the column in the view config, picks the source table and columns by
 * lookup type, builds one SQL string and runs it through the columnar query layer with a
 * time-limited adapter.
 */
package com.adventnet.zoho.db.clientapi.lookup;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPICriteria;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the error-code interface gives unqualified access to PARAMETER_MISMATCH_COLUMN,
 * used in getLookupColData.
 */
public class ZAClientAPIUtil implements ZDBDataErrorCodes {
	
	@SuppressWarnings("unchecked")
	public static JSONObject getDBDetails(Long workSpaceId,ZDBRequest request) throws Exception{
		JSONObject workSpaceDetails = new JSONObject();
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(workSpaceId, request);
		workSpaceDetails.put("workspaceId", workSpaceId);
		workSpaceDetails.put("workspaceName", dbConfig.getDBName());
		ZRGraphModel graphModel = dbConfig.getGraphModel();
		workSpaceDetails.put("tableDetails",getTableDetails(graphModel,request));
		workSpaceDetails.put("lookupDetails",getLookupDetails(graphModel,request));
		return workSpaceDetails;
	}
	
	@SuppressWarnings("unchecked")
	public static JSONArray getTableDetails(ZRGraphModel graphModel,ZDBRequest request) throws Exception{
		JSONArray tableDetails = new JSONArray();
		Set<Long> tableIds = ZRGraphUtil.getTableIds(graphModel);
		for(Long tableId : tableIds) {
			JSONObject tableObj = new JSONObject();
			ViewConfig tableViewConfig = ZDBCacheAPI.getConfig(graphModel.getTableObjectIdFromTableId(tableId), request);
			tableObj.put("tableId", tableId);
			// Positions 5 and 1 of viewDet supply the object id and the name.
			tableObj.put("tableObjId", tableViewConfig.viewDet[5]);
			tableObj.put("tableName", tableViewConfig.viewDet[1]);
			tableObj.put("columnDetails", getColumnDetails(tableViewConfig.viewColsMap));
			tableDetails.put(tableObj);
		}
		return tableDetails;
	}
	
	@SuppressWarnings("unchecked")
	public static JSONArray getColumnDetails(Map<Long, Object[]>viewColMap)throws Exception{
		JSONArray columnDetails = new JSONArray();
		Iterator<Map.Entry<Long, Object[]>> viewColItr = viewColMap.entrySet().iterator();
		while(viewColItr.hasNext()) {
			JSONObject columnObj = new JSONObject();
			Map.Entry<Long,Object[]> viewCol = viewColItr.next();
			Object[] curColDetails = viewCol.getValue();
			columnObj.put("colId", curColDetails[0]);
			columnObj.put("colName", curColDetails[2]);
			columnObj.put("datatype", curColDetails[6]);
			columnDetails.put(columnObj);
		}
		return columnDetails;
	}
	
	@SuppressWarnings("unchecked")
	public static JSONArray getLookupDetails(ZRGraphModel graphModel,ZDBRequest request)throws Exception{
		JSONArray lookupDetails = new JSONArray();
		Map<Long, ZRRelation> relationDetails = ZRRelationUtil.getAllRelationshipData(graphModel);
		Iterator<Map.Entry<Long, ZRRelation>> relationItr = relationDetails.entrySet().iterator();
		while(relationItr.hasNext()) {
			Map.Entry<Long, ZRRelation> relation = relationItr.next();
			ZRRelation relDetails = relation.getValue();
			JSONObject relationObj = new JSONObject();
			relationObj.put("relId", relDetails.getRelId());
			relationObj.put("parentTableId", relDetails.getParentTableId());
			relationObj.put("parentColId", relDetails.getParentColId());
			relationObj.put("childTableId", relDetails.getChildTableId());
			relationObj.put("childColId", relDetails.getChildColId());
			relationObj.put("relType", relDetails.getRelType());
			lookupDetails.put(relationObj);
		}
		return lookupDetails;
	}
	
	/**
	 * Every field but dateOperation, and relId for EDIT, is required and read outside the
	 * transaction, so a missing or mistyped one throws before anything is written; dateOperation
	 * becomes null when absent.
	 */
	public static void performLookupAction(final JSONObject config, final ZDBRequest req) throws Exception{ 
		final String action = ZRAPICommonUtil.getRequiredStringValue(config, "action");
		final Long workspaceId = ZRAPICommonUtil.getRequiredLongValue(config, "workspaceId");
		final Long parentTableId = ZRAPICommonUtil.getRequiredLongValue(config, "parentTableId");
		final Long parentColId = ZRAPICommonUtil.getRequiredLongValue(config, "parentColId");
		final Long childTableId = ZRAPICommonUtil.getRequiredLongValue(config, "childTableId");
		final Long childColId = ZRAPICommonUtil.getRequiredLongValue(config, "childColId");
		final Integer dateOperation = ZRAPICommonUtil.getOptionalIntValue(config, "dateOperation", null);
		final Integer relType = ZRAPICommonUtil.getRequiredIntValue(config, "relType");
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object arg) throws Exception {
				 // Any action other than EDIT, in any letter case, is handled as an add. relId is
				 // needed only here and is read inside the transaction. Argument order differs
				 // between the two calls: editLookup takes dateOperation before relType,
				 // addNewLookup takes relType before dateOperation.
				 if(action.equalsIgnoreCase("EDIT")) {
					Long relId = ZRAPICommonUtil.getRequiredLongValue(config, "relId");
					ZRLookupAPI.editLookup(workspaceId,relId,childColId,parentColId,childTableId,parentTableId,dateOperation,true,relType,req);
				 }
				 else{
					 ZRLookupAPI.addNewLookup(workspaceId,childColId,parentColId,childTableId,parentTableId,relType,dateOperation,true,true,req);
				 }
				 return true; 
			}
		},null);		
	}
	
	/**
	 * Returns up to 200 rows of {zdbid, data} per call, with offset paging through them (offset
	 * 200 gives the second page). search defaults to empty, meaning no LIKE filter, and is escaped
	 * for LIKE before it is placed in the SQL.
	 */
	public static JSONArray getLookupColData(JSONObject config,ZDBRequest req)throws Exception{
		Long dbId = ZRAPICommonUtil.getRequiredLongValue(config, "workspaceId");
		Long tableObjId = ZRAPICommonUtil.getRequiredLongValue(config, "viewId");
		Long colId = ZRAPICommonUtil.getRequiredLongValue(config, "colId");
		Long offset = ZRAPICommonUtil.getOptionalLongValue(config, "offset", 0L);
		String search = EscapeUtil.escSplCharsAsSQLForLike(config.optString("search", ""));
        ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, req);
        JSONArray dataResponse = new JSONArray();
        ZRGraphModel grModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        Object[] viewCol = null;
        int j = vc.viewCols.size();
        // Linear scan of the view's columns, matching colId against position 0 of each column
        // array; the first match wins.
        for(int i=0;i<j;i++){
            if(colId.longValue() == ((Long)vc.viewCols.get(i)[0]).longValue()){
                viewCol=vc.viewCols.get(i);
                break;
            }
        }
        // An unknown colId raises PARAMETER_MISMATCH_COLUMN with the id as its argument instead of
        // returning an empty array.
        if(viewCol == null){
        	throw new ZDBException(PARAMETER_MISMATCH_COLUMN,new Object[] {String.valueOf(colId)},null);
        }
        else {
        	String lookupType = viewCol[61].toString();
        	String tableName;
        	String dispCol;
        	String valueCol;
        	StringBuilder searchCond = new StringBuilder("");
        	// For lookup type RELCOL the table and display column come from positions 53 and 54
        	// and the value column is fixed to __ZDBID; for any other type table, display and
        	// value columns come from positions 8, 9 and 7.
        	if(!lookupType.equals("RELCOL")) {
        		tableName = (String)viewCol[8];
	            dispCol = (String)viewCol[9];
	            valueCol = (String)viewCol[7];
        	}
        	else {
        		tableName = (String)viewCol[53];
	            dispCol = (String)viewCol[54];
	            valueCol = "__ZDBID";
        	}
        	// The display column may be replaced by the expression checkAndGetOnTheFlyFormula
        	// returns; the filter, grouping and ordering below all use that returned value.
        	dispCol = ZDBDataAPI.checkAndGetOnTheFlyFormula(dbId, tableName, dispCol, req);
         	searchCond.append(dispCol).append(" IS NOT NULL");
         	// Search is a prefix match: search "ab" appends "AND dispCol LIKE 'ab%'" after the IS
         	// NOT NULL test.
         	if(!search.isEmpty()) {
         		searchCond.append(" AND ").append(dispCol);
         		searchCond.append(" LIKE '").append(search).append("%'");
         	}
         	// The parent table is found in the graph model by the display name at position 37, and
         	// element 3 of its details is parsed as its object id; that table's API criteria is
         	// then parsed to SQL.
         	Long parObjId = Long.parseLong(grModel.getTabDetByDispName(viewCol[37].toString())[3].toString());
         	String criteria = ZDBReportAPIUtil.getAPICriteria(parObjId, req);
         	ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
    		String[] joinWhereSQL = crit.parseCriteria(criteria, ZDBCacheAPI.getConfig(parObjId, req),req);
    		// The criteria's SQL, the second element of the parsed result, is ANDed into the
    		// filter only when the criteria string is non-empty.
    		if(!criteria.isEmpty()) {
		    	searchCond.append(" AND ").append(joinWhereSQL[1]);
		    }
        	
        	StringBuilder sql = new StringBuilder();
	        sql.append("SELECT ").append(valueCol).append(" , ").append(dispCol).append(" FROM ").append(tableName);
	        // With search "ab" and offset 200 this gives "SELECT v , d FROM t WHERE d IS NOT NULL
	        // AND d LIKE 'ab%' GROUP BY d ORDER BY d LIMIT 200 OFFSET 200"; OFFSET is added only
	        // when offset is above zero.
	        sql.append(" WHERE ").append(searchCond).append(" GROUP BY ").append(dispCol).append(" ORDER BY ").append(dispCol).append(" LIMIT 200");
	        if(offset > 0) {
	        	sql.append(" OFFSET ").append(offset);
	        }
	        // The adapter's kill time is read from the setting data.fetch.kill.time with default
	        // "150"; a non-numeric setting makes parseInt throw NumberFormatException.
	        RptSQLAdapter dataFetchAdapter = SQLQueryAPI.getAdapter(dbId, true,  "Processing time for fetching distinct lookup popup data query exceeded the allowed time limit.", Integer.parseInt(ZDBGlobalSettings.get("data.fetch.kill.time", "150")), ZAClientAPIUtil.class.getName(),req);
	        // The SQL travels as the only element of args; fetchData reads it back from args[0]
	        // and runs it with the adapter passed in.
	        ColDBResultObject cdbr = ColDBQueryAPI.getResultObject(new Object[]{sql.toString()}, new QueryDataFetcher(dbId,tableObjId,8,req )
	        {
	            @Override
	            public Object fetchData(Object[] args,final Adapter adpt) throws Exception
	            {
	            	final String sqlQuery[] = {(String)args[0]};
	            	return SQLQueryAPI.getAsListOfFillableArray(sqlQuery[0], -1, adpt);
	            }
	        },dataFetchAdapter);
	        // Row position 0 is the value column and 1 the display column, matching the SELECT
	        // order.
	        ArrayList<Object[]> values = (ArrayList<Object[]>) cdbr.getResultDataObject();
	        JSONObject valueHolder;
	        int valuesSize = values.size();
	        for(int i = 0 ; i < valuesSize ; i++) {
	        	Object[] row = values.get(i);
	        	valueHolder = new JSONObject();
	        	valueHolder.put("zdbid",row[0]);
	        	valueHolder.put("data",row[1]);
	        	dataResponse.put(valueHolder);
	        }
        }
        return dataResponse;
	}
}
