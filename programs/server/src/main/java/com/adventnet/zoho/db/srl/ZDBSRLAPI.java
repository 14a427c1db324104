/*
 * Builds, caches and serves per-column value data for the NLP layer: distinct values for
 * dimension-type columns and min/max pairs for measure-type columns. Results live in Redis hashes
 * keyed by owner ZUID, database ID and table name. Each hash holds one field per column ID plus a
 * LASTDATAMODTIME field. A hash is reused while the view's last data modification time equals that
 * field, or exceeds it by less than zdb.srl.stale.data.threshold; otherwise the columns are
 * queried again and written back with a fresh expiry. getDatabaseInfo2, getRelatedTableInfo and
 * appendTableInfo fill IDHolder-to-StringColumnData maps, while getDatabaseInfo, getTableInfo and
 * getColumnInfo return JSON.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.nlp.ZRNLPDataModelAPIUtil;
import com.adventnet.zoho.db.nlp.ZRNLPUtil;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.columnvalueprocessor.StringColumnData;
import com.zoho.nlp.raz.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.raz.datamodelapi.DataModelAPI;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.raz.NLPTracer;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDBSRLAPI
{
	private static Logger logger = Logger.getLogger(ZDBSRLAPI.class.getName());
	/**
	 * 24*60*60 = 86400, the number of seconds in a day; passed to RedisCacheAPI.expire after every
	 * cache write in this class.
	 */
	public static final int SRL_DATA_TIMEOUT = 24*60*60;
	
	/**
	 * Keys of the JSON objects returned by getTableInfo, getColInfoDimension, getColInfoMeasure
	 * and getColumnInfo.
	 */
	public static final String MEASURE = "Measure";
	public static final String DIMENSION = "Dimension";
	public static final String COLUMN_ID = "column_id";
	public static final String DATA_TYPE = "datatype";
	public static final String DATATYPE_DISPLAYNAME = "datatype_displayname";
	public static final String VALUES = "values";
	public static final String VALUETYPE_MINMAX = "MinMax";
	
	/**
	 * Type codes, compared with colDet[7] of a column, that decide the path: dimension types get
	 * distinct value lists and measure types get min/max pairs. Both lists are filled once by the
	 * static block below, and dates count as measures. A type in neither list is left out of every
	 * result.
	 */
	public static ArrayList<Long> dimensionTypes = new ArrayList<Long>();
	public static ArrayList<Long> measureTypes = new ArrayList<Long>();
	
	static {
		
		dimensionTypes.add(ZDBUserDefinedTypeAPI.PLAIN);
		dimensionTypes.add(ZDBUserDefinedTypeAPI.GEO);

		measureTypes.add(ZDBUserDefinedTypeAPI.NUMBER);
		measureTypes.add(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER);
		measureTypes.add(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
		measureTypes.add(ZDBUserDefinedTypeAPI.CURRENCY);
		measureTypes.add(ZDBUserDefinedTypeAPI.DATE);
		measureTypes.add(ZDBUserDefinedTypeAPI.DATE_AS_DATE);
		
	}
	
	/**
	 * Runs the named query ZDBGetObjectInfo for the database; callers read row[0] as the view
	 * object ID (Long) and row[1] as its display name.
	 */
	public static ArrayList<Object[]> getTableInfoFromDB(Long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetObjectInfo",new Object[][]{{"DBID",dbId}});
		return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(dbId));
	}

	/**
	 * Returns {"ColIds": [...]} with every field name of every table's dimension hash whose stored
	 * text contains value as a case-sensitive substring. The match runs on the raw JSON text, and
	 * the LASTDATAMODTIME field is not skipped, so it can be matched like a column.
	 */
	public static JSONObject reverseValSearch(Long dbId, String value, ZDBRequest req) throws Exception
	{
		NLPTracer.startMethodAction("ZDBSRLAPI.reverseValSearch", new StringTrace(value));
		Long startTime = System.currentTimeMillis();
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		JSONObject response = new JSONObject();
		ArrayList<Object[]> objDet = getTableInfoFromDB(dbId);
		JSONArray arr = new JSONArray();
		for(int i=0;i<objDet.size();i++)
		{
			Object[] objArr = objDet.get(i);
			Long objId = (Long) objArr[0];
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			String tableName = vc.getTableName();
			// Same key format as appendTableInfo and getColInfoDimension, so this reads exactly
			// what they wrote for the table.
			String redisKey = "DB_TABLE_INFO_SRL_DIMENSION_"+ownerZuid+"_"+dbId+"_"+tableName;
			Map<String, String> colDisVals = RedisCacheAPI.hgetAll(ownerZuid, redisKey);	
			for (String key : colDisVals.keySet()) {
				if(colDisVals.get(key).contains(value))
				{
					arr.put(key);
				}
			}
		}
		response.put("ColIds", arr);
		NLPTracer.endMethodAction("ZDBSRLAPI.reverseValSearch", new StringTrace(value), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, false);
		return response;
	}

	/**
	 * Works in two phases. First it collects the view configs of the permitted tables while
	 * summing their column counts. Then it calls appendTableInfo for each collected table. If the
	 * database-wide column count, or the running sum, exceeds RAZ_MAX_COLUMNS (default 1000), an
	 * empty map is returned. Example: two permitted tables with 600 and 500 columns give a sum of
	 * 1100 > 1000, so nothing is returned even though the first table alone fits.
	 */
	public static HashMap<IDHolder, StringColumnData> getDatabaseInfo2(Long dbId, ZDBRequest req, HttpServletRequest request) throws Exception
	{
		Long startTime = System.currentTimeMillis();
		HashMap<IDHolder, StringColumnData> stringEnumDataMap = new HashMap<IDHolder, StringColumnData>();
		Integer razMaxColumns = ZRNLPUtil.getIntegerValue(ZDBGlobalSettings.get("RAZ_MAX_COLUMNS", "1000"));
		
		Set<IDHolder> allColumns = DataModelAPI.getAllColumnIDs(dbId,null, request);				
		Integer totalColumns = 0;
		Map<Long, ViewConfig> objIDVSViewConfig = new HashMap<>();
		// Exits before any cache or query work when the whole database is already over the limit.
		if(allColumns.size() > razMaxColumns) {
			return stringEnumDataMap;
		}
		// Milliseconds, compared against the difference between the database and cached
		// modification times; the default of 1800000 is 30 minutes.
		Long srlThresholdVal = Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")); //30 mins default
		Long startTableIDsTime = System.nanoTime();
		ArrayList<Object[]> objDet = getTableInfoFromDB(dbId);
		Long endTabledIDsTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("  getTableInfoFromDB", endTabledIDsTime - startTableIDsTime);
		
		//check last data mod time in database
		Long startDBLastModTime = System.nanoTime();
		// One query for all views; the map is passed down so appendTableInfo does not query per
		// table.
		Map<Long, Long> obIDVSLastModTimeFromDB = ZDBGeneralUtil.getLastDataModTimeForViews(dbId);
		Long endDBLastModTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("   Fetching last modified time from DB", endDBLastModTime - startDBLastModTime);
		
		/*Permission check*/
		Long startPermTime = System.nanoTime();
		Set<Long> permittedObjIDS = ZRNLPUtil.getPermittedObjIDS(dbId,req);
		Long endPermTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Getting Permitted ObjIDs", endPermTime - startPermTime);
		// Admins and owners skip the filter-criteria check in appendTableInfo.
		Boolean isDBAdminOrOwner = ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner(dbId, req);
		for(int i=0;i<objDet.size();i++){
			
			Object[] objArr = objDet.get(i);
			Long objId = (Long) objArr[0];
			try {
				if(!permittedObjIDS.contains(objId)){
					continue;
				}
				Long startVCTime= System.nanoTime();
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				Long endVCTime = System.nanoTime();
				NLPTracer.updatedModuleTimeLog("ViewConfig", endVCTime - startVCTime);
				Map<Long, Object[]> colDetails = vc.getColDetails();
				totalColumns = totalColumns + colDetails.size();
				objIDVSViewConfig.put(objId, vc);
				// The config is stored before this check, but the early return below discards
				// everything, because nothing has been appended to the result yet.
				if(totalColumns <= razMaxColumns) {
					continue;
				}
				return stringEnumDataMap;
				
			} catch (Exception e) {
				// A failing table is logged and left out of both the column count and the second
				// phase.
				logger.log(Level.SEVERE, "Error while get view config for objid :: "+objId, e);
			}
		}
		// Reached only when the sum stays within the limit. HashMap order is unspecified, so
		// tables are appended in no fixed order.
		Iterator iterator = objIDVSViewConfig.entrySet().iterator();

		while(iterator.hasNext()) {
		    Map.Entry<Long, ViewConfig> entry = (Map.Entry)iterator.next();
		    Long objID = entry.getKey();
		    ViewConfig vc = entry.getValue();
		    try {
			    // A failure on one table is logged at INFO and the remaining tables still run, so
			    // the result can be partial.
			    appendTableInfo(stringEnumDataMap, obIDVSLastModTimeFromDB, srlThresholdVal, isDBAdminOrOwner, vc, dbId, objID, req);
		    }
		    catch(Exception e) {
				logger.log(Level.INFO, "Exception occured while getting the distinct data for  objid :: "+objID, e);
		    }
		}
		return stringEnumDataMap;
	}
	
	/**
	 * Same two-phase flow and column cap as getDatabaseInfo2. It differs in two ways: it covers
	 * only the tables in the same graph cluster as tableID, and it has no up-front check of the
	 * database-wide column count.
	 */
	public static HashMap<IDHolder, StringColumnData> getRelatedTableInfo(Long tableID, ZDBRequest req, Long dbId, HttpServletRequest request) throws Exception
	{
		Long srlThresholdVal = Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")); //30 mins default
		HashMap<IDHolder, StringColumnData> stringEnumDataMap = new HashMap<IDHolder, StringColumnData>();
		Long startTableIDsTime = System.nanoTime();
		ZRGraphModel graphModel = ZRGraphUtil.getGraphModel(dbId, req);
		// Maps the table ID to its view object ID, which is the ID used for permissions, configs
		// and modification times.
		Long tableObjID = ZRGraphUtil.getTableObjIdByTableId(graphModel, tableID);
		Set<Long> objDet = ZRGraphUtil.getTableObjIdsInSameCluster(tableObjID, graphModel);
		Long endTableIDsTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ZRGraphUtil.getTableObjIdsInSameCluster", endTableIDsTime - startTableIDsTime);
		//check last data mod time in database
		Long startDBLastModTime = System.nanoTime();
		Map<Long, Long> obIDVSLastModTimeFromDB = ZDBGeneralUtil.getLastDataModTimeForViews(dbId);
		Long endDBLastModTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Fetching last modified time from DB", endDBLastModTime - startDBLastModTime);
		
		/*Permission check*/
		Long startPermTime = System.nanoTime();
		Set<Long> permittedObjIDS = ZRNLPUtil.getPermittedObjIDS(dbId,req);
		Long endPermTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Permitted ObjIDs", endPermTime - startPermTime);
		Boolean isDBAdminOrOwner = ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner(dbId, req);
		Integer razMaxCols = ZRNLPUtil.getIntegerValue(ZDBGlobalSettings.get("RAZ_MAX_COLUMNS", "1000"));
		Integer totalColumns = 0;
		Map<Long, ViewConfig> objIDVSViewConfig = new HashMap<>();
		for(Long objID : objDet){
			try {
				if(!permittedObjIDS.contains(objID)){
					continue;
				}
				Long startVCTime= System.nanoTime();
				ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
				Long endVCTime = System.nanoTime();
				NLPTracer.updatedModuleTimeLog("ViewConfig", endVCTime - startVCTime);
				Map<Long, Object[]> colDetails = vc.getColDetails();
				totalColumns = totalColumns + colDetails.size();
				objIDVSViewConfig.put(objID, vc);
				if(totalColumns <= razMaxCols) {
					continue;
				}
				return stringEnumDataMap;
				
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occured while getting the distinct data for  objid :: "+objID, e);
			}
		}
		
		Iterator iterator = objIDVSViewConfig.entrySet().iterator();

		while(iterator.hasNext()) {
		    Map.Entry<Long, ViewConfig> entry = (Map.Entry)iterator.next();
		    Long objID = entry.getKey();
		    ViewConfig vc = entry.getValue();
		    try {
			    appendTableInfo(stringEnumDataMap, obIDVSLastModTimeFromDB, srlThresholdVal, isDBAdminOrOwner, vc, dbId, objID, req);
		    }	catch(Exception e){
			    logger.log(Level.INFO, "ViewConfig is null for objid :: "+objID);
		    }
		}
		
		return stringEnumDataMap;
	}
	/**
	 * Sums the list, giving 0 for an empty list; a null element would throw on unboxing.
	 */
	private static Long getTotalTime(List<Long> timeList) {
		Long totalTime = 0L;
		for(Long time : timeList) {
			totalTime = totalTime+time;
		}
		return totalTime;
	}

	/**
	 * Rebuilds StringColumnData from a cached column field. Each element is either an object {"0":
	 * original, "1": standard form, "3": [tokens]} as written by getDistinctDataForDimCol, or a
	 * plain string as written by getColInfoDimension. For a plain string the standard form is
	 * computed here and no tokens exist. For null input the object is returned without calling its
	 * setters.
	 */
	private static StringColumnData getStringColumnData(String dataJSON) throws JSONException {
		StringColumnData stringColumnData = new StringColumnData();
		LinkedHashSet<String> columnValues = new LinkedHashSet<>();
		LinkedHashMap<String, LinkedHashSet<String>> stdVSOrgData = new LinkedHashMap<>();
		LinkedHashMap<String, LinkedHashSet<String>> partialVSOrgData = new LinkedHashMap<>();
		Long startTime =System.nanoTime();
		if(dataJSON!=null) {
			// Malformed text throws JSONException out of this method; appendTableInfo does not
			// catch it, so its caller logs and skips the whole table.
			JSONArray colValueJSONArray = new JSONArray(dataJSON);
			if(colValueJSONArray!=null) {
				for(int j=0;j<colValueJSONArray.length();j++) {
					String orgDatum = null,stdDatum = null;
					JSONArray partialData = new JSONArray();
					try {
						// A plain-string element fails this cast, and control moves to the catch,
						// which reads the element as a string.
						JSONObject jsonObject = (JSONObject) colValueJSONArray.get(j);
						orgDatum = jsonObject.getString("0");
						stdDatum = jsonObject.getString("1");
						if(jsonObject.has("3")) {
							partialData = jsonObject.getJSONArray("3");
						}
						columnValues.add(orgDatum);
					} catch (Exception e) {
						orgDatum =  (String) colValueJSONArray.get(j);
						stdDatum = ColumnDataUtil.getStdData(orgDatum);
						columnValues.add(orgDatum);
					}
					// A value with no standard form stays in the distinct set but gets no entry in
					// the standard-form map.
					if(orgDatum != null && stdDatum != null) {
						if(stdVSOrgData.containsKey(stdDatum)) {
							stdVSOrgData.get(stdDatum).add(orgDatum);
						}
						else {
							LinkedHashSet<String> orgDataSet = new LinkedHashSet<>();
							orgDataSet.add(orgDatum);
							stdVSOrgData.put(stdDatum, orgDataSet);
						}
					}
					// Each token maps to the set of standard forms containing it. Example: {"0":"A
					// B","1":"a b","3":["a","b"]} gives distinct {"A B"}, standard map {"a b"→{"A
					// B"}} and token map {"a"→{"a b"}, "b"→{"a b"}}.
					for(int i =0;i< partialData.length();i++) {
						String paritalDatum = partialData.getString(i);
						if(partialVSOrgData.containsKey(paritalDatum)) {
							partialVSOrgData.get(paritalDatum).add(stdDatum);
						}
						else {
							LinkedHashSet<String> stdData = new LinkedHashSet<>();
							stdData.add(stdDatum);
							partialVSOrgData.put(paritalDatum,stdData);
						}
					}
				}
				stringColumnData.setDistinctData(columnValues);
				stringColumnData.setStdVsDistinctData(stdVSOrgData);
				stringColumnData.setPartialVsDistinctData(partialVSOrgData);
			}
		}
	    Long endTime =System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Distinct data from json to custom object", endTime - startTime);

		return stringColumnData;
	}

	/**
	 * Appends one table's dimension columns to stringEnumDataMap. It reuses the cached dimension
	 * hash when it is fresh and otherwise queries each dimension column again, which also rewrites
	 * the cache. Callers must supply modification times from getLastDataModTimeForViews and the
	 * admin flag for the same request.
	 */
	public static void appendTableInfo(HashMap<IDHolder, StringColumnData> stringEnumDataMap, Map<Long, Long> obIDVSLastModTimeDB, Long srlThresholdVal, Boolean isDBAdminOrOwner, ViewConfig vc, Long dbId, Long objId, ZDBRequest req) throws Exception {
		
		//filter criteria check
		if(!isDBAdminOrOwner)
		{
			Long startFilterCriteriaTime = System.nanoTime();
			String filterCriteria = ZDBFilterCriteriaUtil.getFilterCriteriaStringForGridViews(objId, req);
			Long endFilterCriteriaTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("ZDBFilterCriteriaUtil.getFilterCriteriaStringForGridViews", endFilterCriteriaTime - startFilterCriteriaTime);
			// For non-admins, any non-null filter string, even an empty one, makes the whole table
			// be skipped, so filtered rows never feed the value lists.
			if(filterCriteria!=null)
			{
				return;
			}
		}
		
		Long startOwnerZUIDTime = System.nanoTime();
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		Long endOwnerZUIDTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ZDBZIDUtil.getZUIDFromDBId", endOwnerZUIDTime - startOwnerZUIDTime);
		String tableName = vc.getTableName();

		Long tableID = vc.getTableId();
		// The cluster ID is narrowed to int and widened back to Long, so only its low 32 bits are
		// kept in the IDHolder.
		Long clusterID =0l+ZRGraphUtil.getClusterIdByTableId(vc.getGraphModel(req), tableID).intValue();
		boolean cacheHit = false;
		// Null when the view is missing from the map; the comparison below then throws, and the
		// caller catches and logs it.
		Long lastDDLModTimeFromDB = obIDVSLastModTimeDB.get(objId);
		String redisKeyDim = "DB_TABLE_INFO_SRL_DIMENSION_"+ownerZuid+"_"+dbId+"_"+tableName;
		Long startRedisFetchTime = System.nanoTime();
		// The whole hash is read at once; the same map serves both the freshness check and, on a
		// hit, the column values.
		Map<String, String> redisKeyValue = RedisCacheAPI.hgetAll(ownerZuid,redisKeyDim);	
		Long endRedisFetchTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Redis Fetch Time", endRedisFetchTime - startRedisFetchTime);
		if(redisKeyValue.containsKey("LASTDATAMODTIME"))
		{
			// A stored value that is not numeric, such as the text "null", throws
			// NumberFormatException here.
			Long lastDDLModTimeFromRedis = Long.parseLong(redisKeyValue.get("LASTDATAMODTIME"));
			if(lastDDLModTimeFromRedis!=null)
			{
				// Hit when the database time is not newer than the cache by the threshold or more.
				// Example with the default 1800000: database 5000000 and cache 4000000 differ by
				// 1000000, a hit; database 5000000 and cache 3000000 differ by 2000000, a miss. A
				// cache newer than the database gives a negative difference and is always a hit.
				if(lastDDLModTimeFromDB.equals(lastDDLModTimeFromRedis) || (lastDDLModTimeFromDB - lastDDLModTimeFromRedis < srlThresholdVal ))
				{
					cacheHit = true;
					logger.log(Level.SEVERE,"Cache Hit NLP SRL API for table ObjID "+objId);
				}
			}	
		}
		// Every field except LASTDATAMODTIME is a column ID; its name is parsed as a long to build
		// the IDHolder key, so a non-numeric field name would throw.
		if(cacheHit)
		{
			Iterator it = redisKeyValue.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        String colId = (String)pair.getKey();
		        if(!colId.equals("LASTDATAMODTIME")) {
		        StringColumnData stringColumnData = getStringColumnData((String)pair.getValue());
		        if(stringColumnData!=null) {
		        	stringEnumDataMap.put(new IDHolder(clusterID,tableID,Long.parseLong(colId)), stringColumnData);
		        }
		    }
		    }
		}
		else
		{
			// Unlike getTableInfo, columns with colDet[4] set are not skipped here; only the type
			// decides.
			logger.log(Level.SEVERE,"Cache Miss NLP SRL API for table ObjID "+objId);
			Map<Long, Object[]> colDetMap = vc.getColDetails();
			Iterator it = colDetMap.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry pair = (Map.Entry)it.next();
				Long colId = (Long)pair.getKey();
				Object[] colDet = (Object[])pair.getValue();

				// colDet[7] holds the type code and colDet[1] the column name used in the value
				// query.
				Long type = (Long) colDet[7];
				String colName = (String) colDet[1];
				if(dimensionTypes.contains(type)) {
					StringColumnData stringColumnData = getDistinctDataForDimCol(dbId, colId, colName, tableName, type, objId, redisKeyDim, redisKeyValue, req);
					if(stringColumnData!=null) {
						stringEnumDataMap.put(new IDHolder(clusterID, tableID, colId), stringColumnData);
					}
				}
			}
		}
	}
	
	/**
	 * Returns one entry per table, keyed by display name, each holding getTableInfo's result.
	 * Tables that throw are logged and left out, and with duplicate display names the later table
	 * overwrites the earlier one.
	 */
	public static JSONObject getDatabaseInfo(Long dbId, ZDBRequest req) throws Exception
	{
		JSONObject response = new JSONObject();
		ArrayList<Object[]> objDet = getTableInfoFromDB(dbId);
		List<Long> sqlQueryTime = new ArrayList<Long>();
		for(int i=0;i<objDet.size();i++){
			Object[] objArr = objDet.get(i);
			Long objId = (Long) objArr[0];
			String displayName = (String) objArr[1];
			try {
				JSONObject tabResp = getTableInfo(dbId, objId, req, sqlQueryTime); 
				response.put(displayName, tabResp);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while fetching table info for objid :: "+objId, e);
			}
		}
		return response;
	}

	
	/**
	 * Convenience overload that supplies a fresh list for sqlQueryTime.
	 */
	public static JSONObject getTableInfo(Long dbID, Long objId, ZDBRequest req) throws Exception
	{
		return getTableInfo(dbID, objId, req, new ArrayList<Long>());
	}
	/**
	 * Checks the dimension and measure hashes for freshness separately, from one database time for
	 * the view. On a hit, the cached field text is returned as is. On a miss, columns are rebuilt
	 * through getColInfoDimension or getColInfoMeasure, which repeat the freshness check per
	 * column. The result has the shape {objId: {"Dimension": [...], "Measure": [...]}}.
	 */
	public static JSONObject getTableInfo(Long dbId, Long objId,  ZDBRequest req, List<Long> sqlQueryTime) throws Exception
	{
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		JSONObject respTable = new JSONObject();
		JSONArray arrDim = new JSONArray();
		JSONArray arrMeasure = new JSONArray();
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		String tableName = vc.getTableName();
		boolean cacheHitDim = false,cacheHitMea= false;
		Long lastDDLModTimeFromDB = ZDBGeneralUtil.getLastDataModTimeFromDB(objId);

		String redisKeyDim = "DB_TABLE_INFO_SRL_DIMENSION_"+ownerZuid+"_"+dbId+"_"+tableName;
		String redisKeyMea = "DB_TABLE_INFO_SRL_MEASURE_"+ownerZuid+"_"+dbId+"_"+tableName;
		String tempString = RedisCacheAPI.hget(ownerZuid,redisKeyDim,"LASTDATAMODTIME");
		// A missing LASTDATAMODTIME field gives null, which counts as a miss.
		Long lastDataModTimeFromRedisDim = (tempString!=null) ? Long.parseLong(tempString) : null;
		tempString = RedisCacheAPI.hget(ownerZuid,redisKeyMea,"LASTDATAMODTIME");
		Long lastDataModTimeFromRedisMea = (tempString!=null) ? Long.parseLong(tempString) : null;
		if(lastDataModTimeFromRedisDim!=null)
		{
			if(lastDDLModTimeFromDB.equals(lastDataModTimeFromRedisDim) || (lastDDLModTimeFromDB - lastDataModTimeFromRedisDim < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")))) //30 mins default
			{
				cacheHitDim = true;
			}
		}
		if(lastDataModTimeFromRedisMea!=null)
		{
			if(lastDDLModTimeFromDB.equals(lastDataModTimeFromRedisMea) || (lastDDLModTimeFromDB - lastDataModTimeFromRedisMea < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")))) //30 mins default
			{
				cacheHitMea = true;
			}	
		}
		if(cacheHitDim)
		{
			Map<String, String> colDisVals = RedisCacheAPI.hgetAll(ownerZuid,redisKeyDim);	
			Iterator it = colDisVals.entrySet().iterator();
		    while (it.hasNext()) {
		    	JSONObject resp = new JSONObject();
		        Map.Entry pair = (Map.Entry)it.next();
		        String colId = (String)pair.getKey();
		        if(!colId.equals("LASTDATAMODTIME")) {
		        	resp.put(COLUMN_ID, colId);
		        	// The cached value is put as a string of JSON text, whereas a miss path can
		        	// put a JSONArray under the same key.
		        	resp.put(VALUES, pair.getValue());
		        	arrDim.put(resp);
		        }
		    }
		}
		if(cacheHitMea)
		{
			Map<String, String> colMeaVals = RedisCacheAPI.hgetAll(ownerZuid,redisKeyMea);	
			Iterator it1 = colMeaVals.entrySet().iterator();
			while (it1.hasNext()) {
				JSONObject resp = new JSONObject();
				Map.Entry pair = (Map.Entry) it1.next();
				String colId = (String) pair.getKey();
				if (!colId.equals("LASTDATAMODTIME")) {
					resp.put(COLUMN_ID, colId);
					resp.put(VALUETYPE_MINMAX, pair.getValue());
					arrMeasure.put(resp);
				}
			}
		}
		// Runs when either side missed; only the side that missed is refilled, so a fresh side is
		// never queried again.
		if(!cacheHitDim || !cacheHitMea)
		{
			Map<Long, Object[]> colDetMap = vc.getColDetails();
			Iterator it = colDetMap.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry pair = (Map.Entry)it.next();
				Long colId = (Long)pair.getKey();
				Object[] colDet = (Object[])pair.getValue();

				Long type = (Long) colDet[7];
				String colName = (String) colDet[1];

				// Columns whose colDet[4] is set are skipped on both sides.
				if(colDet[4] != null && colDet[4] != "")
					continue;
				JSONObject resp = new JSONObject();
				if(!cacheHitDim && dimensionTypes.contains(type)) {

					// This may return a new empty JSONObject when the row or distinct count is too
					// large; that empty object is still added to the array.
					resp = getColInfoDimension(dbId, colId, colName, tableName, type,objId, resp, req);
					arrDim.put(resp);
				}
				else if(!cacheHitMea && measureTypes.contains(type)) {

					resp = getColInfoMeasure(dbId, colId, colName, tableName, type, objId, resp, req);
					arrMeasure.put(resp);
				} 
				
			}
		}
		
		JSONObject dimMea = new JSONObject();
		dimMea.put(DIMENSION, arrDim);
		dimMea.put(MEASURE, arrMeasure);
		respTable.put(objId.toString(), dimMea);
		return respTable;
	}
	
	/**
	 * Returns raw rows whose element [0] callers read as the value. When
	 * zdb.srl.data.fetch.from.srl.table is "true", it reads precomputed values for colId from the
	 * table SRL_<dbId>. Otherwise it runs a distinct-values query on the live table through
	 * ColDBQueryAPI, which is stopped after data.fetch.kill.time (default 150).
	 */
	public static ArrayList getDistinctDimVals(Long colId,String colName, String tableName,Long dbId,Long objId, ZDBRequest req) throws Exception
	{

		Long startTime = System.nanoTime();
		ArrayList distinctData = null;
		if(ZDBGlobalSettings.get("zdb.srl.data.fetch.from.srl.table", "false").equals("true")) {
			Adapter adpt = new RptSQLAdapter(dbId);
			boolean isAdvanvedEngineDB = ColDBAdminUtil.isVWUser(dbId, req);
			adpt = getAdvancedEngineAdapter(req, adpt, isAdvanvedEngineDB);
			String query = SQLQueryAPI.getSQLString("ZDBGetDistinctValsFromSRLTab",new Object[][]{{"TABNAME","SRL_"+dbId},{"COLID", colId}});
			distinctData = SQLQueryAPI.getAsList(query,1,adpt);
		} else {
			String distinctValsSQL = SQLQueryAPI.getSQLString("ZDBGetDistinctValuesInColumn",new Object[][]{{"COLUMN",colName},{"TABLE",tableName}});
			RptSQLAdapter dataFetchAdapter = SQLQueryAPI.getAdapter(dbId, true, "Processing time exceeded the allowed time limit.", Integer.parseInt(ZDBGlobalSettings.get("data.fetch.kill.time", "150")), ZDBSRLAPI.class.getName(),req);
			// The flag is set on the shared request before the query and stays set after this
			// method returns.
			req.setAttribute("__ISSRLREQ", true);
			ColDBResultObject cdbr = ColDBQueryAPI.getResultObject(new Object[] { distinctValsSQL }, new QueryDataFetcher(dbId,objId,8,req) {
				// The SQL passes through ZDBGeneralUtil.getConvertedPostgreSql before it runs on
				// the adapter the fetcher is given.
				public Object fetchData(Object[] args, Adapter adpt) throws Exception {
					String selQuery =(String)args[0];
					selQuery = ZDBGeneralUtil.getConvertedPostgreSql(selQuery, true);
					return SQLQueryAPI.getAsListOfFillableArray(selQuery,-1,adpt);
				}
			}, dataFetchAdapter);
			
			distinctData = (ArrayList)cdbr.getResultDataObject();

		}
		Long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("DB query to fetch the distinct data", endTime - startTime);

		return distinctData;
		
	}

	/**
	 * For advanced-engine databases, replaces the given adapter with one to the columnar node
	 * named in VW_DETAILS[1]; otherwise it returns the adapter unchanged. The request must carry
	 * VW_DETAILS in that case, or a NullPointerException follows.
	 */
	public static Adapter getAdvancedEngineAdapter(ZDBRequest req, Adapter adpt, boolean isAdvanvedEngineDB)
			throws Exception {
		if(isAdvanvedEngineDB) {
			Object[] vwDetails = (Object[]) req.getAttribute("VW_DETAILS");
			Integer nodeId = (Integer)vwDetails[1];
			String vwip = ColDBAdminUtil.getColDBIPfromNodeId(nodeId);
			adpt = ColDBAdminUtil.getColDBAdapter(vwip, null, true , "Processing time for fetching srl data query exceeded the allowed time limit.", Integer.parseInt(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150")));
		}
		return adpt;
	}
	
	/**
	 * Same two-source choice as getDistinctDimVals. The first row is read by getColInfoMeasure as
	 * [min, max], taken either from SRL_MEASURE_<dbId> or from a min/max query on the live table.
	 * The precomputed branch always uses the plain database adapter.
	 */
	public static ArrayList<Object[]> getMinMaxMeaVals(Long colId, String colName, String tableName, Long dbId, Long objId, ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> minMaxList = null;
		if (ZDBGlobalSettings.get("zdb.srl.data.fetch.from.srl.table", "false").equals("true")) {
			Adapter adpt = new RptSQLAdapter(dbId);
			String query = SQLQueryAPI.getSQLString("ZDBGetMeasureMinMaxVals",new Object[][]{{"TABNAME","SRL_MEASURE_"+dbId},{"COLID", colId}});
			minMaxList = SQLQueryAPI.getAsListOfArray(query,adpt);
		} else {
			String minMaxSQL = SQLQueryAPI.getSQLString("ZDBGetMinAndMaxValuesInColumn", new Object[][]{{"COLUMN", colName}, {"TABLE", tableName}});
			RptSQLAdapter dataFetchAdapter = SQLQueryAPI.getAdapter(dbId, true, "Processing time exceeded the allowed time limit.",  Integer.parseInt(ZDBGlobalSettings.get("data.fetch.kill.time", "150")), ZDBSRLAPI.class.getName(),req);
			req.setAttribute("__ISSRLREQ", true);
			ColDBResultObject cdbr = ColDBQueryAPI.getResultObject(new Object[]{minMaxSQL}, new QueryDataFetcher(dbId,objId,8,req) {
				public Object fetchData(Object[] args, Adapter adpt) throws Exception {
					String selQuery =(String)args[0];
					selQuery = ZDBGeneralUtil.getConvertedPostgreSql(selQuery, true);
					return SQLQueryAPI.getAsListOfFillableArray(selQuery,-1,adpt);
				}
		   }, dataFetchAdapter);
			minMaxList = (ArrayList<Object[]>)cdbr.getResultDataObject();
		}
		return minMaxList;
	}
	
	/**
	 * Copies the array in order; null gives an empty JSONArray.
	 */
	private static JSONArray convertStrArrToJSONArr(String[] data)
	{
		JSONArray jsonArr = new JSONArray();
		if(data!=null)
		{
			for(String datum : data)
			{
				jsonArr.put(datum);
			}
		}
		return jsonArr;
	}

	
	/**
	 * Builds a column's StringColumnData and writes its cache field in the object form that
	 * getStringColumnData reads. A null row count counts as 0. At or above
	 * zdb.srl.max_rowcount_for_distinct (default 1000000) no query runs; at or above
	 * zdb.srl.max.distinct.row.count (default 500) distinct values, nothing is kept. In both cases
	 * "[]" and a new LASTDATAMODTIME are still cached, so later hits within the threshold return
	 * an empty column without querying. The method never returns null.
	 */
	public static StringColumnData getDistinctDataForDimCol(Long dbId,Long colId,String colName, String tableName,Long type, Long objId, String redisKey, Map<String, String> redisKeyValues, ZDBRequest req) throws Exception
	{
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);

		LinkedHashSet<String> distinctValues = new LinkedHashSet<String>();
		LinkedHashMap<String, LinkedHashSet<String>> stdVSOrgData = new LinkedHashMap<>();
		LinkedHashMap<String, LinkedHashSet<String>> paritalVSOrgData = new LinkedHashMap<>();
		JSONArray valsArr = new JSONArray();
		Long startRowCountTime = System.nanoTime();
		Long rowCount = ZRResource.getTableRowCountbyObjId(objId);
		Long endRowCountTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("Fetching Row Count", endRowCountTime - startRowCountTime);

		if(rowCount == null) {
			rowCount=0L;
		}
		ArrayList<Object[]> distinctVals = new ArrayList<>();
		if(rowCount < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.max_rowcount_for_distinct", "1000000"))) {
			distinctVals = getDistinctDimVals(colId,colName, tableName, dbId, objId, req);
			Long startJSONCreaTime = System.nanoTime();
			if(distinctVals.size() < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.max.distinct.row.count", "500"))){
				try {
					// An exception partway through is logged, and the values gathered before it
					// are kept and cached.
					logger.log(Level.SEVERE,"Adding distinct values for "+objId+" size is "+distinctVals.size());
					int j = distinctVals.size();
					for(int i=0;i<j;i++) {

						Object[] arr = distinctVals.get(i);
						String val = arr[0].toString();
						distinctValues.add(val);
						String stdDatum = ColumnDataUtil.getStdData(val);
						// Values whose standard form is null stay in distinctValues but are not
						// written to the cached array.
						if(stdDatum != null) {
							if(stdVSOrgData.containsKey(stdDatum)) {
								stdVSOrgData.get(stdDatum).add(val);
							}
							else {
								LinkedHashSet<String> orgData = new LinkedHashSet<>();
								orgData.add(val);
								stdVSOrgData.put(stdDatum, orgData);
							}
							JSONObject dataJSONObj = new JSONObject();
							dataJSONObj.put("0", val);
							dataJSONObj.put("1", stdDatum);
							String[] stdDataTokens = ColumnDataUtil.getStdDataTokens(stdDatum);
							// Tokens are recorded only when there is more than one, so
							// single-token values have no "3" key.
							if(stdDataTokens.length > 1) {
								for(int k=0;k<stdDataTokens.length;k++) {
									String paritalDatum = stdDataTokens[k];
									if(paritalVSOrgData.containsKey(paritalDatum)) {
										paritalVSOrgData.get(paritalDatum).add(stdDatum);
									}
									else {
										LinkedHashSet<String> stdData = new LinkedHashSet<>();
										stdData.add(stdDatum);
										paritalVSOrgData.put(paritalDatum,stdData);
									}
								}
								dataJSONObj.put("3", convertStrArrToJSONArr(stdDataTokens));
							}
							
							valsArr.put(dataJSONObj);
						}
					}
				}
				catch(Exception e2) {
					logger.log(Level.INFO,"Error while iterating the distinct values fetched for colId :: "+colId,e2);
				}
			}
			Long endJSONCreaTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("Distinct data to json for Redis", endJSONCreaTime - startJSONCreaTime);
		}
		Long startRedisPutTime = System.nanoTime();
		// LASTDATAMODTIME is re-read from the database, not taken from the value used for the
		// freshness check, and it is written before the column field.
		updateLastDataModTimeInRedis(ownerZuid,redisKey,"LASTDATAMODTIME",objId);
		RedisCacheAPI.hset(ownerZuid, redisKey, colId.toString(), valsArr.toString());
		// Expiry applies to the whole hash and is reset on every column write, so all columns live
		// one day past the latest write.
		RedisCacheAPI.expire(ownerZuid, redisKey, SRL_DATA_TIMEOUT);
		StringColumnData stringColumnData = new StringColumnData(distinctValues, stdVSOrgData, paritalVSOrgData);
		Long endRedisPutTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("SRL Redis put operation", endRedisPutTime - startRedisPutTime);

		return stringColumnData;
	}
	/**
	 * Per-column cache lookup for a dimension. A non-empty field is checked against the database
	 * time; on a hit its text is put under "values". On a miss the column is queried and the
	 * values are cached as a plain string array. If the row count or distinct count reaches its
	 * limit, a new empty JSONObject is returned without column_id, and nothing is cached, so every
	 * later call queries again.
	 */
	public static JSONObject getColInfoDimension(Long dbId, Long colId,String colName, String tableName,Long type, Long objId, JSONObject resp, ZDBRequest req) throws Exception
	{
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);

		boolean cacheHit = false;
		String redisKey = "DB_TABLE_INFO_SRL_DIMENSION_"+ownerZuid+"_"+dbId+"_"+tableName;
		resp.put(COLUMN_ID, colId);
		String distinctValStr = RedisCacheAPI.hget(ownerZuid, redisKey, colId.toString());
		if(distinctValStr != null && !distinctValStr.isEmpty()){
			Long lastDDLModTimeFromDB = ZDBGeneralUtil.getLastDataModTimeFromDB(objId);
			// Reads LASTDATAMODTIME whenever the column field exists; a missing field passes null
			// to parseLong, which throws.
			Long lastDataModTimeFromRedis = Long.parseLong(RedisCacheAPI.hget(ownerZuid,redisKey,"LASTDATAMODTIME"));
			if(lastDDLModTimeFromDB.equals(lastDataModTimeFromRedis) || (lastDDLModTimeFromDB - lastDataModTimeFromRedis < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")))) //30 mins default
			{
				cacheHit = true;
			}
		}
		if( cacheHit){
			resp.put(VALUES, distinctValStr);
		}
		else {
			JSONArray valsArr = new JSONArray();
			Long startRowCountTime = System.nanoTime();
			Long rowCount = ZRResource.getTableRowCountbyObjId(objId);
			Long endRowCountTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("Fetching Row Count", endRowCountTime - startRowCountTime);
			ArrayList<Object[]> distinctVals = new ArrayList<Object[]>();
			if(rowCount >= Long.valueOf(ZDBGlobalSettings.get("zdb.srl.max_rowcount_for_distinct", "1000000"))){
				resp = new JSONObject();
				return resp;
			}
			else {
				distinctVals = getDistinctDimVals(colId,colName, tableName, dbId, objId, req);
			}
			Long startJSONCreaTime = System.nanoTime();
			if(distinctVals.size() >= Long.valueOf(ZDBGlobalSettings.get("zdb.srl.max.distinct.row.count", "500"))){
				resp = new JSONObject();
				return resp;
			}
			try {
				int j = distinctVals.size();
				for(int i=0;i<j;i++) {

					Object[] arr = distinctVals.get(i);
					String val = arr[0].toString();
					// Stored as plain strings without standard forms or tokens;
					// getStringColumnData handles this form on a later cache hit.
					valsArr.put(val);
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Error while iterating the distinct values fetched for colId :: "+colId,e);
			}
			Long endJSONCreaTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("Distinct data to json for Redis", endJSONCreaTime - startJSONCreaTime);

			Long startRedisPutTime = System.nanoTime();
			updateLastDataModTimeInRedis(ownerZuid,redisKey,"LASTDATAMODTIME",objId);
			RedisCacheAPI.hset(ownerZuid, redisKey, colId.toString(), valsArr.toString());
			RedisCacheAPI.expire(ownerZuid, redisKey, SRL_DATA_TIMEOUT);
			resp.put(VALUES, valsArr);
			Long endRedisPutTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("SRL Redis put operation", endRedisPutTime - startRedisPutTime);

		}
		return resp;

	}
	/**
	 * Per-column cache lookup for a measure, using the MEASURE hash. On a miss, the first row
	 * becomes [min, max]. Example: row [10, 250] gives "MinMax": [10,250] and caches "[10,250]".
	 * An empty result caches "[]" and sets no MinMax key, so later hits put the string "[]"...
	 * only if non-empty; the empty field fails the check above and queries again.
	 */
	public static JSONObject getColInfoMeasure(Long dbId, Long colId,String colName, String tableName,Long type, Long objId,  JSONObject resp, ZDBRequest req) throws Exception
	{
		Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		resp.put(COLUMN_ID, colId);
		boolean cacheHit = false;
		String redisKey = "DB_TABLE_INFO_SRL_MEASURE_"+ownerZuid+"_"+dbId+"_"+tableName;
		String distinctValStr = RedisCacheAPI.hget(ownerZuid, redisKey, colId.toString());
		if(distinctValStr != null && !distinctValStr.isEmpty()){
			Long lastDDLModTimeFromDB = ZDBGeneralUtil.getLastDataModTimeFromDB(objId);
			Long lastDataModTimeFromRedis = Long.parseLong(RedisCacheAPI.hget(ownerZuid,redisKey,"LASTDATAMODTIME"));
			if(lastDDLModTimeFromDB.equals(lastDataModTimeFromRedis) || (lastDDLModTimeFromDB - lastDataModTimeFromRedis < Long.valueOf(ZDBGlobalSettings.get("zdb.srl.stale.data.threshold", "1800000")))) //30 mins default
			{
				cacheHit = true;
			}
		}
		if(cacheHit)
		{
			resp.put(VALUETYPE_MINMAX, distinctValStr);
		}
		
		else {
			JSONArray valsArr = new JSONArray();
			ArrayList<Object[]> valsList = getMinMaxMeaVals(colId, colName, tableName, dbId, objId, req);
			if(!valsList.isEmpty()) {
				Object[] vals = valsList.get(0);
				valsArr.put(vals[0]);
				valsArr.put(vals[1]);
				resp.put(VALUETYPE_MINMAX, valsArr);
			}
			updateLastDataModTimeInRedis(ownerZuid,redisKey,"LASTDATAMODTIME",objId);
			RedisCacheAPI.hset(ownerZuid, redisKey, colId.toString(), valsArr.toString());
			RedisCacheAPI.expire(ownerZuid, redisKey, SRL_DATA_TIMEOUT);
		}
		return resp;
	}
	/**
	 * Looks up the column's view through ZDBGetTableObjIDFromColID, then returns its datatype plus
	 * dimension or measure data. A column with colDet[4] set returns an empty object without
	 * datatype, and a type in neither list returns only the datatype.
	 */
	public static JSONObject getColumnInfo(Long dbId, Long colId, ZDBRequest req) throws Exception
	{
		JSONObject resp = new JSONObject();
		String getTableIdSQL = SQLQueryAPI.getSQLString("ZDBGetTableObjIDFromColID",new Object[][]{{"COLID",colId}});
		Object val = SQLQueryAPI.getFirstValue(getTableIdSQL,new RptSQLAdapter(dbId));
		Long objId = (Long)val;
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		String tableName = vc.getTableName();
		Map<Long, Object[]> colDetMap = vc.getColDetails();
		Object[] colDet = colDetMap.get(colId);
		
		if(colDet[4] != null && colDet[4] != "")
			return resp;
		String colName = (String) colDet[1];
		Long type = (Long) colDet[7];
		resp.put(DATA_TYPE, type);
		// For formula columns, colName is replaced by the formula expression built from the
		// table's alias map, so the value query runs on that expression instead of a stored
		// column.
		CustomFormulaConfig cfc = vc.getCustomFormulaConfig(colId);
		if(cfc != null)
	    {
			HashMap als = cfc.getAliasMap(tableName);
			String newCol = ZDBFormulaParserUtil.getFormulaByAlias(cfc.getFormulaComponentList(),als);
			colName = newCol;
	    }
		
		if(dimensionTypes.contains(type)) {
			resp = getColInfoDimension(dbId, colId, colName, tableName, type,objId, resp, req);
		}
		else if(measureTypes.contains(type)) {
			resp = getColInfoMeasure(dbId, colId, colName, tableName, type, objId, resp, req);
		}
		return resp;
	}
	
	/**
	 * Stores the view's last data modification time, fetched by ZDBGetLastDataModTimeForView, as a
	 * string field. A null result is stored as the text "null", which later makes Long.parseLong
	 * throw.
	 */
	public static void updateLastDataModTimeInRedis(Long ownerZuid,String mapName, String key, Long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetLastDataModTimeForView",new Object[][]{{"ID",objId}});
		Object val = SQLQueryAPI.getFirstValue(sql,null);
		RedisCacheAPI.hset(ownerZuid,mapName,key,String.valueOf(val));
	}
}
