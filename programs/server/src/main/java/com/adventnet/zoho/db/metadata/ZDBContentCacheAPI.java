package com.adventnet.zoho.db.metadata;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.zoho.db.api.ZDBReportAPICriteria;
import com.adventnet.zoho.db.cache.appserver.AppServerCacheUtil;
import com.adventnet.zoho.db.cache.appserver.ParamMapUtil;
import com.adventnet.zoho.db.cache.appserver.PregenDOBJ;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisCacheUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisHistogram;
import com.adventnet.zoho.db.redis.RedisQAUtil;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.security.ZDBFilterCriteria;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaWrapper;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.sqltable.QueryTableUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.pipeline.RedisPipeAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.columnardb.ColDBAdapter;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.CacheGenerationUtil;
import com.zoho.reports.pregen.DataCacheStats;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;
import com.zoho.reports.variable.ZRVariableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ZDBContentCacheAPI implements ZDBMetaDataConstants,SQLQueryColConstants,ZDBMetaDataErrorCodes,CacheConstants,RedisConstants
{
	/**
	 * Miss and hit counters for the in-memory mode, indexed in parallel with CACHESTATSSTRING; the
	 * Redis mode records its stats through RedisStats instead.
	 */
	private static long[] cacheStatsCounter = new long[CACHESTATSSTRING.length];
	/**
	 * Maps a cache key (a JSON string) to the serialized cached entry and is used when the cache
	 * mode is 1; loadCacheIntoJVM fills it from the database, and printInfo and
	 * getDataCacheDetails report on it.
	 */
	protected static final Map<String, String> CACHEDRESPONSE = new ConcurrentHashMap<String,String>();
	/**
	 * Maps a parent view id to its latest PregenDOBJ. A newer modification for the same parent
	 * replaces the older entry, and getModifiedParentIds drains entries that have been quiet for
	 * two minutes.
	 */
	private static final Map<Long, PregenDOBJ> MODIFIED_PARENT_ID_QUEUE = new ConcurrentHashMap<Long, PregenDOBJ>();
	private static final Logger LOGGER = Logger.getLogger( ZDBContentCacheAPI.class.getName() );
	/** Folder of the cache difference log files that the admin page reads. */
	public static final String CACHEDIFF_FILE_DIR = System.getProperty("server.home", ".") + "/logs/cachediff"; //No I18N


	/**
	 * Reads zdb.cache.mode, default 2. Callers treat 0 as caching off, 1 as the in-memory map and
	 * 2 as Redis; getCachedResponse sends every value other than 0 and 1 to Redis. A non-numeric
	 * setting makes parseInt throw.
	 */
	public static int getCacheMode(){
		int defaultMode = 2;
		return Integer.parseInt(ZDBGlobalSettings.get("zdb.cache.mode", defaultMode+""));
	}

	/**
	 * Returns -1 when the request may use the cache, or else an index into CACHESTATSSTRING naming
	 * why it may not. As a side effect it sets IS_TEMP, and USERFILTER_REQ for filtered temp
	 * requests, so it must run before anything that calls isTempCacheReq for this request.
	 */
	public static int getDontCacheValue(Long objId, ZDBRequest req){
		boolean isNewView = ViewConfig.isNew(objId);
		boolean viewMod = req.getBooleanParam("VMOD", false);
		boolean isEditMode = req.getBooleanParam("EDITMODE", false) || req.getBooleanParam("DASHEDITMODE", false);
		boolean isVMFilter = Boolean.TRUE.equals(req.getAttribute("ZADFILTER_APPLIED"));
		boolean isDrillDown = Boolean.TRUE.equals(req.getAttribute("ZADRILL_APPLIED"));
		boolean isFilterApplied = Boolean.TRUE.equals(req.getAttribute("ISSHEETFILTER"));
		String search = req.getParameter("ZDBFILTERVALUE");
		boolean isSheetFilter = (search != null) || isFilterApplied ;
		boolean isRelDatefilterApplied = false;
		// Locale use only blocks caching when the zdb.cache.locale.disable switch is on and the
		// request actually used locale data.
		boolean isLocaleUsed = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.cache.locale.disable", "false")) && Boolean.TRUE.equals(req.getAttribute("ISLOCALEUSED"));
		boolean isVud = Boolean.TRUE.equals(req.getAttribute("ISVUD"));
		boolean isOverLap = req.getBooleanParam("OVERLAP", false);
		boolean isGridRefresh=  "true".equals(req.getParam("REFRESHDATAONLY"));
		if(req.getAttribute("DATAOBJECT") != null){
			try {
				// The flag is saved on the request for later steps. A relative date filter only
				// blocks caching when zdb.cache.rel.date is set to false; otherwise such filters
				// are expanded into today's dates when the key is built.
				boolean isRelDate =  AnalysisConfigUtil.isRelDateFilterApp((DataObject)req.getAttribute("DATAOBJECT"));
				req.setAttribute("RELATIVEDATEFILTER_", isRelDate);
				isRelDatefilterApplied = isRelDate && !Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.cache.rel.date", "true"));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"ZDBContentCache Error while retrieving RelDate info",e);
			}
		}
		boolean isTemp = Boolean.FALSE;

		// isTempCacheReq reads IS_TEMP before this method sets it at the end, so the view-filter
		// case only counts when an earlier step already marked the request as temp.
		if(isDDLChange(req) || isGridRefresh || viewMod || isSheetFilter || isEditMode || isVud || (isVMFilter && isTempCacheReq(req))) {
			isTemp = Boolean.TRUE;
		}
		if(isVMFilter && isTemp){
			req.setAttribute("USERFILTER_REQ", true);
		}
		req.setAttribute("IS_TEMP", isTemp);
		int dontCacheVal = -1;
		// With temp caching on, which is the default, edit mode, sheet filters, view modification
		// and view filters are passed as false, so those requests are cached under a short-lived
		// temp key instead of being refused. With it off they can yield miss codes 1, 2, 3 and 6.
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.cache.temp.enable", "true"))){
			dontCacheVal = getDontCacheVal(isNewView, false, false, false, isRelDatefilterApplied, isLocaleUsed, false, isDrillDown, isOverLap);
		}else{
			dontCacheVal = getDontCacheVal(isNewView, isEditMode, isSheetFilter, viewMod, isRelDatefilterApplied, isLocaleUsed, isVMFilter, isDrillDown, isOverLap);
		}
		return dontCacheVal;
	}

	public static boolean isDDLChange(ZDBRequest req)
	{
		// Any one of the CACHE_DDL_PARAMS being present, whatever its value, marks the request as
		// a structure change.
		for(String param : CACHE_DDL_PARAMS){
			if(req.getParam(param) != null){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the cached response body, or null on any miss. A key is built only after the
	 * don't-cache check passes. Once built, the key is stored with OBJID and ISCACHEABLE on the
	 * request so that putResponseInCache, writeResponse and constructKeyAndParamMap can find it
	 * after rendering.
	 */
	public static JSONObject checkAndGetCachedResponse(Long objId, ZDBRequest req,String additionalParams)
	{
		int mode = getCacheMode();
		if(mode == 0){//Cache is disabled for APPSERVERCACHEMODE=0
			return null;
		}
		int dontCache = getDontCacheValue(objId,req);
		if (dontCache != -1) {
			// Mode 2 records the refusal reason in Redis; the in-memory mode bumps the matching
			// local counter.
			if(mode == 2){
                                RedisStats.storeCacheMissStats(req,CACHESTATSSTRING[dontCache]);
                        }
			else{
				cacheStatsCounter[dontCache]++;
			}
			return null; 
		}		
		long startTime = System.currentTimeMillis();
		// isTempCacheReq gives the right answer here because getDontCacheValue has just set
		// IS_TEMP.
		String key = getKeyForCacheResponse( req,objId, isTempCacheReq(req) ); 
		if(key != null){
		    // The caller's extra text is appended after the serialized JSON, so the final key is
		    // the JSON string followed by that suffix.
		    key = key.concat(additionalParams);
		    req.setAttribute("ISCACHEABLE",true);
		    req.setAttribute("CACHEKEY",key);
		    req.setAttribute("OBJID", objId);
		    long timeTaken = System.currentTimeMillis()-startTime;
		    // Only a masked form of the key is logged, because the key carries request parameters
		    // and filter values.
		    String maskedKey = ZDBGeneralUtil.getMaskedStringForParamMap(key.toString());
		    LOGGER.log(Level.INFO, "Redis Time taken for ZDBContentCacheAPI.getKeyForCacheResponse : {0} Key : {1}", new Object[]{timeTaken , maskedKey});
			return ZDBContentCacheAPI.getCachedResponse(key, objId, req);
		}
		return null;
	}

	/**
	 * Caching can be switched off per owner, per view type and per database through settings;
	 * remote databases also need their own caching switch. Each refusal records its own miss
	 * reason in Redis.
	 */
	public static boolean isCacheEnabled(Long ownerzuId, Long dbId, int viewType, ZDBRequest req) throws Exception
	{
		if( !enableCacheForUser(ownerzuId) || !enableCacheForView(viewType) || !enableCacheForDB(dbId) ){
			RedisStats.storeCacheMissStats(req, CACHESTATSSTRING[18]);
			return false;
		}
       		if (RemoteDBAPI.isRemoteDB(dbId, req) && !RemoteDBAPI.isCachingEnabled(dbId, req)) {
            		RedisStats.storeCacheMissStats(req, CACHESTATSSTRING[22]);
           	 return false;
       		}
		return true;
	}
	
	/**
	 * View-filter content caching requests are reported as type 11, so the per-type settings read
	 * the .vmf property instead of the view's own type.
	 */
	public static int getViewType(ViewConfig vc, ZDBRequest req)
	{
		if(isVMFReq(req)){
			return 11;
		}
		return vc.getViewType();
	}

	/**
	 * Builds the part of the key shared by every lookup for this request: temp flag, owner,
	 * database, object, action, optional locale, the allowed request parameters, permission,
	 * language and share criteria. Returns null when caching is disabled, when the view cannot be
	 * cached because of relative dates, when a share filter uses a relative date, or when any
	 * exception occurs.
	 */
	public static JSONObject getBaseKeyForCacheResponse(ZDBRequest req,Long objId, Boolean isTemp)
	{
		try {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			Long dbId = vc.getDBID();
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
			Long ownerzuId = dbConfig.getDBOwnerZuId();
			int viewType = getViewType(vc, req);
			if(!isCacheEnabled(ownerzuId, dbId, viewType, req)){
				return null;
			}
			
			if(!canContentCache(req, vc)){
				return null;
			}

			String action = req.getParameter("ZDBACTION");
			JSONObject key = new JSONObject(); 		
			key.put("IS_TEMP",isTemp);
			key.put("OWNER_ZUID", String.valueOf(ownerzuId));
			key.put("DBID", String.valueOf(dbId));
			key.put("OBJID", String.valueOf(objId));
			key.put( "ACTION_", action);
			if(Boolean.TRUE.equals(req.getAttribute("ISLOCALEUSED"))){
				key.put("LOCALESTRING", ZDBSheetFormat.getLocaleInfoString());
			}
			appendReqParamsToKey(req,key,objId);
			// A false return means a share criterion uses a current-time function, so no key is
			// made and the request is not cached.
			if(appendNCheckShareFilter(req, key,objId)){
				return key;
			}else{
				return null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ZDBContentCache Error in creating key for cache",e);
		}
		return null;	
	}

	/**
	 * Extends the base key with user filters, the custom sort time, shared columns, the request
	 * XML for temp requests and the current day range when relative dates are involved, and
	 * returns it serialized. A null return means the request must not use the cache.
	 */
	public static String getKeyForCacheResponse( ZDBRequest req,Long objId, Boolean isTemp)
	{
		try {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			JSONObject key = getBaseKeyForCacheResponse(req,objId,isTemp);
			if(key == null ){
				return null;
			}
			appendFilterValues(vc,req,key,objId);	   
			appendSharedCols(vc,req,key,objId);
			// Temp keys include the whole request XML, since the request parameters alone may not
			// capture its settings.
			if(Boolean.TRUE.equals(req.getAttribute("IS_TEMP")) && req.getAttribute("__ZDB__REQUEST_XML") != null){
				key.put("ADDITIONALPARAMS",ZDBGeneralUtil.getDocAsString((Document)req.getAttribute("__ZDB__REQUEST_XML")));
			}
			if(isRelDateNeededInCacheKey(req)){
				key.put("RELDATE_FULLDATE_INVOVLVED", getRelDateStringForToday());
			}
			return key.toString();
		} catch (Exception e) {
			String msg = e.getMessage();
			// The refusal for hour-based relative filters throws with this message on purpose, so
			// it is not logged as an error.
			if(!CACHESTATSSTRING[16].equals(msg)){
				LOGGER.log(Level.SEVERE,"ZDBContentCache Error in creating key for cache",e);
			}
		} 
		return null;	
	}
	
	/**
	 * Returns the epoch-aligned (UTC) day that contains now, as "start:end" in milliseconds, so a
	 * key holding it changes at each day boundary. With now = 259205000, the start is 259200000,
	 * the next day's time is 345605000 and the end is 345600000 - 1 = 345599999.
	 */
	static String getRelDateStringForToday() {
		long curTime = System.currentTimeMillis();
		long nextDayTime = curTime + 24 * 60 * 60 * 1000;
		long startTime = curTime - (curTime % (24 * 60 * 60 * 1000));
		long endTime = nextDayTime - (nextDayTime % (24 * 60 * 60 * 1000)) - 1;
		return startTime + ":" + endTime;
	}
	
	/**
	 * Marks the request so that getKeyForCacheResponse adds the day range to the key instead of
	 * refusing to cache.
	 */
	static void setNeedsRelDateAloneInCacheKey(ZDBRequest req) {
		req.setAttribute("NEEDS_RELDATE_ALONE_IN_CACHE_KEY", true);
	}
	
	static boolean isRelDateNeededInCacheKey(ZDBRequest req) {
		return Boolean.TRUE.equals(req.getAttribute("NEEDS_RELDATE_ALONE_IN_CACHE_KEY"));
	}

	/**
	 * Checks the view's own relative date type first. When slot 9 of the view details is set, it
	 * then checks the relative date type of every formula and view column against each parent
	 * view. It may set the day-range marker as a side effect.
	 */
	public static boolean canContentCache(ZDBRequest req, ViewConfig vc) throws Exception {
		int relDateType = vc.relDateTypeForView;
		if(!isCacheableByRelDateType(relDateType,req)) {
			return false;
		}
		if(vc.viewDet[9] != null) {
			return checkIfAggOrDynamicContainsRelDate(req, vc);
		}
		return true;
	}
	
	/**
	 * Type 2 refuses caching and records the miss. Type 1 allows caching with the day range in the
	 * key. Any other value allows it without one.
	 */
	static boolean isCacheableByRelDateType(int relDateType, ZDBRequest req) {
		if(relDateType == 2) {
                       RedisStats.storeCacheMissStats(req,CACHESTATSSTRING[16]);
                       return false;
                }
		else if(relDateType == 1) {
			setNeedsRelDateAloneInCacheKey(req);
		}
		return true;
	}

	/**
	 * Returns false as soon as any column, checked against any parent, has type 2. Every parent is
	 * checked for every column, so the cost grows with columns times parents. When the request has
	 * no DATAOBJECT, nothing is checked and true is returned.
	 */
	private static boolean checkIfAggOrDynamicContainsRelDate(ZDBRequest req, ViewConfig vc) throws Exception {
		Long[] parentIds = vc.getCompleteParentViewIds(req);
		DataObject dao = (DataObject)req.getAttribute("DATAOBJECT");
		if(dao != null) {
			Iterator<Row> itr =(Iterator<Row>) dao.getRows("ZDBFormulaColumn");
			while(itr.hasNext()) {
				Row criRow = itr.next();
				// Slot 1 of a formula row is read as the column id; a null there fails on
				// unboxing, and the exception reaches the caller.
				long columnId = (Long) criRow.get(1);
				for(long parentId : parentIds) {
					ViewConfig parentVc = ZDBCacheAPI.getConfig(parentId, req);
					int relDateType = parentVc.getRelativeDateTypeForColumn(columnId);
					if(!isCacheableByRelDateType(relDateType, req)) {
						return false;
					}
				}
			}
			itr = (Iterator<Row>) dao.getRows("ZAViewColInst");
			while(itr.hasNext()) {
				Row criRow = itr.next();
				// View column rows may have no column id; those rows are skipped.
				Object columnIdString = criRow.get(3);
				if(columnIdString != null) {
					long columnId = (Long)columnIdString;
					for(long parentId : parentIds) {
						ViewConfig parentVc = ZDBCacheAPI.getConfig(parentId, req);
						int relDateType = parentVc.getRelativeDateTypeForColumn(columnId);
						if(!isCacheableByRelDateType(relDateType, req)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Adds to the key every share filter criterion that applies to the object and, when CONOBJID
	 * is sent, to that container too, so users with different share filters never share an entry.
	 * When a criterion includes its parents, their criteria are added as separate PARENT_CRITERIA
	 * objects. Returns false only for the relative-date refusal; other exceptions are rethrown.
	 */
	public static boolean appendNCheckShareFilter(ZDBRequest req,JSONObject key, long objId) throws Exception{
		Set<Long> objIds = new HashSet<Long>();
		objIds.add(objId);
		Long conObjID = req.getOptionalLongParam("CONOBJID");
		if(conObjID != null){
			objIds.add(conObjID);
		}
		try 
		{
			JSONArray filter = new JSONArray();
			for(Long id : objIds)
			{
				ViewConfig vc = ZDBCacheAPI.getConfig(id, req);
				ZDBFilterCriteriaWrapper filterCritWrapper = ZDBFilterCriteriaUtil.getFilterCriteriaForView(id,req);
				if(filterCritWrapper != null){
					Set<ZDBFilterCriteria> filterCriteriaSet = filterCritWrapper.getAllFilterCriteria();
					Iterator<ZDBFilterCriteria> ite = filterCriteriaSet.iterator();
					while(ite.hasNext())
					{
						ZDBFilterCriteria filterCriteria = ite.next();
						if(filterCriteria != null)
						{
							if(filterCriteria.isIncludeParentCriteria())
							{
								Long[] parentIds = vc.getCompleteParentViewIds( req );
								for( Long parentId : parentIds)
								{
									ZDBFilterCriteriaWrapper parentFilterWrapper = ZDBFilterCriteriaUtil.getFilterCriteriaForView(parentId,req,vc.viewId);
									if(parentFilterWrapper != null)
									{
										Set<ZDBFilterCriteria> parentSet = parentFilterWrapper.getAllFilterCriteria();
										if(parentSet != null && parentSet.size() > 0)
										{
											JSONObject parentJsonObj = new JSONObject();
											JSONArray parentCriterias = new JSONArray();
											for(ZDBFilterCriteria parentCriteria: parentSet)
											{
												parentCriterias.put(getFilterCriteriaString(parentCriteria,req,vc,id));
											}
											parentJsonObj.put("PARENT_CRITERIA", parentCriterias);
											filter.put(parentJsonObj);
										}
									}
								}
							}
							String filterStr = getFilterCriteriaString(filterCriteria, req, vc, id);
							if(filterStr != null){
								filter.put(filterStr);
							}
						}
					}
				}
			}
			// SHARECRITERIA is left out when no criterion applies, so keys for unfiltered users
			// stay unchanged.
			if(filter.length() > 0){
				key.put("SHARECRITERIA",filter);
			}
			return true;
		} 
		catch (Exception e) 
		{
			String msg = e.getMessage();
			// getFilterCriteriaString throws with this exact message for a criterion that uses a
			// current-time function.
			if(CACHESTATSSTRING[13].equals(msg)){
				return false;
			}
			throw e;
		}

	}

	/**
	 * Returns the criterion with any variables resolved, or null when there is no criterion text.
	 * When the text uses a current-time function, it records a miss and throws, since its result
	 * would change over time.
	 */
	static String getFilterCriteriaString(ZDBFilterCriteria filterCriteria, ZDBRequest req, ViewConfig vc, Long objId) throws Exception
	{

		String criteria = filterCriteria.getCriteria();
		if(criteria == null) {
			LOGGER.log(Level.INFO, "Criteria is null for objid {0}", new Object[] {objId});
			return null;
		}
		if(containsRelDate(criteria)) {
                	RedisStats.storeCacheMissStats(req,CACHESTATSSTRING[13]);
			throw new Exception(CACHESTATSSTRING[13]);
		}
		String filterStr = filterCriteria.getCriteria();
		return unmaskVariableInFC(filterStr,req,vc);
	}

	/**
	 * Text without "${" is returned unchanged. Otherwise the text is wrapped in a multi-table
	 * criteria query over the view's tables and parsed, and the four login variables are resolved
	 * for the current user. The key then carries resolved values rather than placeholders, so
	 * different users get different keys.
	 */
	private static String unmaskVariableInFC(String filterStr, ZDBRequest req, ViewConfig vc) throws Exception {
		if(filterStr != null && filterStr.contains("${")){
			filterStr = ZRVariableUtil.maskVariableInParseCriteria(filterStr);
			String sql = "";
			ZohoDBConversion conv = new ZohoDBConversion(req);
			ZRGraphModel graphModel = vc.getGraphModel(req);
			List tableNameList = new ArrayList(ZRGraphUtil.getTableDetByTableDispName(graphModel).keySet());
			conv.acceptQTVisitor(new ZohoDBConversion.CriteriaVisitor());
			sql = SQLQueryAPI.getSQLString("ZDBMultiTableZohoCriteria", new Object[][] {{"TABLENAMELIST",tableNameList},{"CRITERIA",filterStr}});
			SwisSQLStatement origSwisStmt=new ZohoDBConversion().queryParseTimeOutCheck(sql);
			SelectQueryStatement sqlStmtForVar =(SelectQueryStatement)origSwisStmt;
			WhereExpression compoundWhereExpr=sqlStmtForVar.getWhereExpression();
			List<String> systemVar = new ArrayList<String>();
			systemVar.add("system.login.email");
			systemVar.add("system.login.fullname");
			systemVar.add("system.login.firstname");
			systemVar.add("system.login.lastname");
			ZDBReportAPICriteria.parseVariables(compoundWhereExpr, systemVar, null, null, vc.getDBID(),req,req.getZUID(),req.getZAID());
			filterStr = compoundWhereExpr.toString();
		}
		return filterStr;
	}

	/**
	 * Compares case-insensitively by uppercasing the criteria before looking for each entry of the
	 * current-timestamp function list; a null criteria throws here.
	 */
	public static boolean containsRelDate(String criteria) {
		for( Object toCheck : QueryTableUtil.curTimeStampFnList){
			if (criteria.toUpperCase().contains((CharSequence) toCheck)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Only table and query-table views add the user's visible column ids, so users who see
	 * different columns get different entries.
	 */
	private static void appendSharedCols(ViewConfig vc,ZDBRequest req,JSONObject key,long objId) throws Exception
	{
		if(vc.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE ) 
		{
			Set<Long> sharedCols = vc.getUserViewColIds(req,false);
			if(sharedCols != null && sharedCols.size() > 0)
			{
				JSONArray jColsArr = new JSONArray();	
				for ( Long col : sharedCols)
				{
					jColsArr.put(col);
				}
				key.put("SHAREDCOLS",jColsArr);
			}
		}
	}

	/**
	 * Adds filter state that the request parameters alone do not carry. It must run after
	 * appendReqParamsToKey, because it replaces the ZOHO_CRITERIA value that step may have put in
	 * the key.
	 */
	private static void appendFilterValues(ViewConfig vc,ZDBRequest req,JSONObject key,long objId) throws Exception
	{
		// When the criteria was also sent inside the request XML, the key takes the decrypted form
		// for RSCONFIG requests or the raw parameter otherwise, and then its variables are
		// resolved.
		if (req.getParam("ZOHO_CRITERIA") != null && req.getAttribute("ZOHOCRITERIA_SENTINXML") != null) {
			key.remove("ZOHO_CRITERIA");
			if(req.getParam("RSCONFIG") != null) {
				key.put("ZOHO_CRITERIA",ZDBSecurityAPI.getDecryptedCriteria(req));
			}else {
				key.put("ZOHO_CRITERIA",req.getParam("ZOHO_CRITERIA"));
			}
			key.put("ZOHO_CRITERIA",unmaskVariableInFC(key.get("ZOHO_CRITERIA").toString(),req,ZDBCacheAPI.getConfig(objId, req)));	
		}
		// dbId stays 0 when the view details lack slot 6; getCriteriaRowAsJSONForCacheKey then
		// throws for relative date filters.
		long dbId = 0;
		if ( vc.viewDet[6] != null)
		{
			dbId = (long) vc.viewDet[6];
		}
		DataObject dao = (DataObject) req.getAttribute("DATAOBJECT");
		if ( dao != null )
		{
			Iterator<Row> itr = (Iterator<Row>) dao.getRows("ZACriteria");
			if (itr.hasNext()) {
				List<String> filterList = new ArrayList<String>();
				while (itr.hasNext()) {
					Row criRow = itr.next();
					JSONObject filter = getCriteriaRowAsJSONForCacheKey(criRow, dbId, req);
					if (filter != null){
						filterList.add(filter.toString());
					}
				}
				// Sorting the serialized filters keeps the key the same whatever order the rows
				// come in.
				Collections.sort(filterList);
				key.put("USERFILTER", filterList.toString());
			}
			itr = (Iterator<Row>) dao.getRows("ZACSToView");
			if (itr.hasNext()) {
				Row criRow = itr.next();
				// Only the first custom sort row is used. Its config modification time goes into
				// the key, so editing the sort order yields a new key.
				Long configId = (Long) criRow.get(1);
				Long configModTime = ZACustomSortCacheAPI.getLastModTime(configId, req);
				key.put("CUSTOMSORTCONFIGMODTIME", configModTime);
			}
			// Records data cache statistics for this request; it does not change the key.
			setDataCacheable(req,dao);
		} 
	}

	/**
	 * Converts one filter row to key JSON, or returns null when its criteria is null or empty.
	 * Rows whose slot 5 is "PF" are turned into concrete date ranges for today, which needs a
	 * database id. Hour-based relative filters are refused by throwing with the miss message that
	 * getKeyForCacheResponse does not log.
	 */
	public static JSONObject getCriteriaRowAsJSONForCacheKey( Row criRow,Long dbId,ZDBRequest req) throws Exception
	{
		if(criRow.get("CRITERIA") != null && !"".equals(criRow.get("CRITERIA")) ) {
			JSONObject filter = new JSONObject();
			String colName = String.valueOf(criRow.get("COLUMN_ID"));
			String criteria = String.valueOf(criRow.get("CRITERIA"));
			Boolean exclude = (Boolean)criRow.get("EXCLUDE");
			if (criRow.get(5).equals("PF")) {
				if (dbId == 0) { 
					throw new Exception("Could not be cached due to Rel Date Filter Dbid is not present");
				}
				if(criteria.contains("HOURS")) {
					RedisStats.storeCacheMissStats(req,CACHESTATSSTRING[16]);
					DataCacheStats.setDCPreCheckFailed(req,CACHESTATSSTRING[16]);
					LOGGER.log(Level.INFO, "Relative date filter in hours couldn't cache ", criteria);
					throw new Exception(CACHESTATSSTRING[16]);
				}
				String computedCriteria = getComputedCriteria(colName, criteria, exclude,req, dbId);
				filter.put("COLUMNID",colName);
				filter.put("CRITERIA",computedCriteria);
				filter.put("EXCLUDE",exclude);
			}
			else {
				filter.put("COLUMNID",colName);
				filter.put("CRITERIA",criteria);
				filter.put("EXCLUDE",exclude);
				// The request may carry an ExclMap that maps slot 1 of the row to an exclusion id.
				// When an id is present it is added, so rows that differ only in exclusion
				// grouping get different keys.
				HashMap<String,Integer> excGrpVsZac = (HashMap<String,Integer>) req.getAttribute("ExclMap");
				Integer exclId = (excGrpVsZac == null) ? null : excGrpVsZac.get(criRow.get(1).toString());
				if(exclId != null) {
					filter.put("EXCLUDEID",exclId.toString());
				}
			}
			return filter;
		}
		return null;
	}

	/**
	 * Expands a comma-separated list of relative date items into one bracketed expression, using
	 * the database's fiscal year, week start day and week mode; both week values default to 1 when
	 * unset. Items are joined with " and " for excluded filters and " or " otherwise, so two items
	 * give "(A or B)" or "(A and B)".
	 */
	private static String getComputedCriteria( String colName,String criteria,Boolean exclude,ZDBRequest req,long dbId) throws Exception {
		StringBuilder computedCriteria = new StringBuilder();
		String weekStartDayProperty = ZDBCacheAPI.getDBConfig(dbId, req).getDBProp("USE_WEEK_MODE");
		String weekModeProp = ZDBCacheAPI.getDBConfig(dbId, req).getDBProp("WEEK_MODE");
		int weekMode = weekModeProp==null?1:Integer.parseInt(weekModeProp);
		int weekStartDay = weekStartDayProperty==null?1:Integer.parseInt(weekStartDayProperty);
		int startPos = 0;
		boolean first = true;
		computedCriteria.append('(');
		do
		{
			if(!first){
				String operator = exclude ? " and " : " or ";
				computedCriteria.append(operator);
			}
			first = false;
			// Skipping starts one past the current position, so the first character of the
			// criteria and each separator are passed over before the next item is read.
			startPos = ZAFilterUtil.skipWhiteSpace(criteria,startPos+1);
			startPos = ZAFilterUtil.getRelDateCriteria(colName, criteria, startPos, computedCriteria, exclude, dbId,req,ZDBCacheAPI.getDBConfig(dbId, req).getFiscalYear(),weekStartDay,weekMode);
			// getRelDateCriteria returns the position where an item ends. After the increment, the
			// loop continues only when that character was a comma and more text follows.
			startPos++;
		}while( startPos < criteria.length() && criteria.charAt(startPos-1) == ',' );
		computedCriteria.append(')');
		return computedCriteria.toString();
	}
	@SuppressWarnings("unchecked")
	private static void appendReqParamsToKey(ZDBRequest request,JSONObject cacheKey,Long objId) throws Exception
	{
		Map paramMap1;
		if(request instanceof ZDBGridRequest) {
			paramMap1 = ((ZDBGridRequest) request).getFullParameterMap();
		}else {
			paramMap1 = request.getParameterMap();
		}
		// With zdb.cache.leverage on, heights and widths are rounded down to a multiple of
		// zdb.cache.leverage.level, so close sizes share an entry: with level 5, 537 becomes 535.
		boolean leverageCache = "true".equals(ZDBGlobalSettings.get("zdb.cache.leverage","false"));
        	Map paramMap= new TreeMap<String,Object>(paramMap1);
        	JSONObject paramJson= new JSONObject();
        	ViewConfig vc=ZDBCacheAPI.getConfig( objId, request );
        	String typeOfView=TYPES[(Integer)vc.viewDet[8]];
        	for (Object param : paramMap.keySet())
        	{
			if( isParamAllowedForPregen( param ) )
			{
				Object paramVal=paramMap.get(param);
				String res;
				if(leverageCache && (param.equals("height") || param.equals("width"))){
					String[] parameterVals = (String[])paramVal;
					Integer val = Integer.parseInt(parameterVals[0]);
					int cacheLevergLevel = Integer.parseInt(ZDBGlobalSettings.get("zdb.cache.leverage.level","5"));
					val = val - (val%cacheLevergLevel);
					res= String.valueOf(val);
				}
				else if(paramVal instanceof String[])
				{
					// Multi-valued parameters are joined with commas in their given order.
					String[] parameterVals=(String[]) paramVal;
					StringBuilder strBuf=new StringBuilder(500);
					for(int i=0;i<parameterVals.length;i++)
					{
						if(i!=0)
						{
							strBuf.append(',');
						}
						strBuf.append(parameterVals[i]);
					}
					res=strBuf.toString();
				}
				else
				{
					res=String.valueOf(paramVal);
				}
				// PARAMJSON keeps the raw value, taken before the RSCONFIG and criteria rewrites
				// below, and constructKeyAndParamMap later records it for pregeneration.
				paramJson.put(String.valueOf(param),res);
				if(param.equals("RSCONFIG")){
					// For the key only, RSCONFIG is replaced by its decoded details when the FS
					// service is known, so the key depends on the decoded content.
					res = getRSConfigDetForCacheKey(request);
				}
				if(param.equals("ZOHO_CRITERIA")){
					res = unmaskVariableInFC(res,request,vc);
				}
				if( isParamAllowedForCacheKey( request, param,typeOfView) )
				{
					cacheKey.put(String.valueOf(param),res);
				}
			}
		}
		request.setAttribute("PARAMJSON",paramJson.toString());
		String permKey = ZDBPermissionsHandler.getPermissionForUser(objId,request);
		cacheKey.put("VIEWPERM",permKey) ;

		//setting app language to the request key
		User userObj = IAMUtil.getCurrentUser();
		Locale lc = request.getRequestLocale();
		// The logged-in user's language wins over the request locale; when neither exists, no
		// language goes into the key.
		String lang = userObj != null ? userObj.getLanguage() : (lc != null ? lc.getLanguage() : null);
		if(lang != null) {
			cacheKey.put("zdb.cache.lang", lang);
		}

	}

	public static boolean isParamAllowedForPregen( Object param )
	{
		return !PREGEN_EXCLUDE_KEYS.contains( param ); 
	}

	/**
	 * Besides the check, when zdb.cache.params.log is on it adds the parameter name to a Redis set
	 * per view type, skipping temp and pregeneration requests.
	 */
	public static  boolean isParamAllowedForCacheKey( ZDBRequest req,Object param, String typeOfView )
	{
		if( !CACHE_EXCLUDE_KEYS.contains( param ) )
		{
			if ( Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.cache.params.log", "false")) && !isTempCacheReq(req) && !PregenUtil.isPregenRequest(req)) 
			{
				RedisPipeAPI.sadd(RedisConstants.STATS, "COMPLETE_PARAMS_OF_CACHE_" + typeOfView, param.toString());
			}
	     		return true;
		}
		return false;
	}

	/**
	 * Mode 1 uses the in-memory map, mode 0 returns null and any other mode uses Redis; the time
	 * taken is logged in every case.
	 */
	public static JSONObject getCachedResponse(String key, Long objId, ZDBRequest req)
	{
		long startTime = System.currentTimeMillis();
		try {
			int cacheMode = getCacheMode(); 
			if(cacheMode == 1)
			{
				return appServerCache( key, objId, req);
			}
			if(cacheMode == 0 )
			{
				return null;
			}
			else 
			{
				return redisCache(key,objId, req);
			}
		}finally{
			long timeTaken = System.currentTimeMillis()-startTime;
			LOGGER.log(Level.INFO, "Redis Time taken for ZDBContentCacheAPI.getCachedResponse : {0}", new Object[]{timeTaken});
		}
	}
	
	
	/**
	 * Serves an entry from the in-memory map after checking that the view is saved, that caching
	 * is enabled, and that the entry is newer than the view's config, its dashboard's config and
	 * any data change in the view or its parents. A stale entry is removed before returning null,
	 * and each outcome bumps its counter.
	 */
	public static JSONObject appServerCache(String key, Long objId, ZDBRequest req)
	{
		String cacheMiss = null;
		try 
		{
			ViewConfig vc = ZDBCacheAPI.getConfig( objId, req);
			if(ViewConfig.isNew(objId))
			{
				cacheMiss = CACHESTATSSTRING[0];
				cacheStatsCounter[0]++;
				return null;        	
			}

			// The owner and database ids come from slots 11 and 6 of the view details, not from
			// the database config that isCacheEnabled uses.
			if ( !enableCacheForUser( (Long)vc.viewDet[11] ) || !enableCacheForView( getViewType(vc, req) ) || !enableCacheForDB( (Long)vc.viewDet[6] ) )
			{
				cacheMiss = CACHESTATSSTRING[18];
				cacheStatsCounter[18]++;
				return null;
			}		
			String value =CACHEDRESPONSE.get( key );
			if ( value == null )
			{
				cacheMiss = CACHESTATSSTRING[9];
				cacheStatsCounter[9]++;
				return null;
			}
			JSONObject cachedResp = new JSONObject( value );
			Long modTime = (Long)vc.viewDet[15];//ViewCustomization modifiedtime while caching
			// A missing config modification time also counts as stale.
			if( modTime == null || modTime > (cachedResp.getLong("GENTIME"))) {
				cacheMiss = CACHESTATSSTRING[11];
				cacheStatsCounter[11]++;
				CACHEDRESPONSE.remove( key );
				return null;
			}

			Long dashBoardObjId = ZDBPermissionsHandler.getContainerIdIfPresent(ZDBCacheAPI.getConfig(objId,req),req) ;
			if(dashBoardObjId != null) {
				ViewConfig dasbBoardBVC = ZDBCacheAPI.getConfig(dashBoardObjId, req);
				modTime = (Long) dasbBoardBVC.viewDet[15];
				if (modTime == null || modTime > (cachedResp.getLong("GENTIME"))) {
					cacheMiss = CACHESTATSSTRING[11];
					cacheStatsCounter[11]++;
					CACHEDRESPONSE.remove(key);
					return null;
				}
			}
			List modViews = getModViews(vc, req, objId, cachedResp.getLong("GENTIME"));
			if (modViews.size() > 0) {
				cacheMiss = CACHESTATSSTRING[10];
				cacheStatsCounter[10]++;
				CACHEDRESPONSE.remove(key);
				return null;
			}
			// Rewriting the entry records its last access time in the map.
			cachedResp.put("LASTACCESSTIME", System.currentTimeMillis());
			CACHEDRESPONSE.put( key,cachedResp.toString());
			cacheStatsCounter[34]++;
			req.setAttribute("ALREADYCACHED", cachedResp);
			RequestLogUtil.addToAddtnlLogParams(req,"RESPONSE_FROM_APP_SERVER_CACHE");
			LOGGER.log( Level.FINE, "APPSERVER CACHE response for key {0} ", key);
			return cachedResp.getJSONObject("RESPSTR");
		} catch (Exception e) {
			ZDBException ex = new ZDBException(ZDBCommonErrorCodes.CHECK_AND_GET_CACHED_RESPONSE,null,e);
			LOGGER.log( Level.SEVERE,"APPSERVER CACHE RESPONSE FAILED",e);
			RequestLogUtil.logException(req, ex,false);
			return null;
		}
		finally
		{
			// On any miss of a normal request, the parameters are recorded so that a pregenerator
			// can build the entry later.
			Boolean isTemp=false;
			if(!PregenUtil.isPregenRequest(req) && !isTemp  && cacheMiss  != null)
			{
				constructKeyAndParamMap(req, ZDBGeneralUtil.getOwnerZuid(req));
			}
		}
	}

	/**
	 * Serves an entry from Redis with the same staleness checks as appServerCache, except that
	 * data changes and remote databases may still allow an older entry when RedisCacheUtil permits
	 * it. Stale entries are deleted, and config staleness also sets ISCONFIGMOD so that old data
	 * is not served for this request. The finally block records the hit or miss reason together
	 * with the temp flag read from the key.
	 */
	public static JSONObject redisCache(String key, Long objId, ZDBRequest req)
	{
		String cacheMiss = null;
		long ownerzuId = ZDBGeneralUtil.getOwnerZuid(req);
		try {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			boolean isPregen = PregenUtil.isPregenRequest(req);
			if (ViewConfig.isNew(objId)) {
				cacheMiss = CACHESTATSSTRING[0];
				return null;
			}
			Long modTime = (Long) vc.viewDet[15]; // ViewCustomization modifiedtime while caching
			// For a view user-data request, the newest config time among the view and its direct
			// parents is used.
			if(Boolean.TRUE.equals(req.getAttribute("ISVUD"))){
				modTime = getConfigModTimeForVUD(req,vc,modTime);
			}
			JSONObject cacheObj = retrieve(req,objId,key,ownerzuId,vc.getDBID(),modTime);
			// retrieve may have switched to the height-and-width variant of the key and stored it
			// on the request, so the deletes and stores that follow use that key.
			key = (String) req.getAttribute("CACHEKEY");
			if (cacheObj == null) {
				// RedisCacheUtil can leave a more specific miss reason on the request; otherwise
				// the plain miss reason at index 9 is used.
				cacheMiss = (String) req.getAttribute("CACHEMISS_TYPE");
				cacheMiss = cacheMiss != null ? cacheMiss : CACHESTATSSTRING[9];
				return null;
			}
			long cacheGenTime = cacheObj.getLong("GENTIME");
			if (modTime == null || modTime > (cacheGenTime)) {
				cacheMiss = CACHESTATSSTRING[11];
				RedisCacheUtil.delete(objId,0,key);
				setConfigModReq(req);
				return null;
			}

			Long dashBoardObjId = ZDBPermissionsHandler.getContainerIdIfPresent(ZDBCacheAPI.getConfig(objId,req),req) ;
			if(dashBoardObjId != null) {
				ViewConfig dasbBoardBVC = ZDBCacheAPI.getConfig(dashBoardObjId, req);
				modTime = (Long) dasbBoardBVC.viewDet[15];
				if (modTime == null || modTime > (cacheGenTime)) {
					cacheMiss = CACHESTATSSTRING[11];
					RedisCacheUtil.delete(objId,0,key);
					setConfigModReq(req);
					return null;
				}
			}

			boolean isRemoteDB = RemoteDBAPI.isRemoteDB(vc.getDBID(), req);
			List modViews = getModViews(vc, req, objId, cacheGenTime);
			// Remote databases always go through canServeOldCache, even when no modified views are
			// found.
			if( (modViews.size() > 0 || isRemoteDB) && !RedisCacheUtil.canServeOldCache(req,objId,cacheGenTime)) {
				cacheMiss = CACHESTATSSTRING[10];
				RedisCacheUtil.delete(objId,0,key);
				return null;
			}
			String str = "RESPONSE_FROM_REDIS_CACHE";
			// The first hit on a pregenerated entry rewrites it as a normal entry and counts a
			// pregeneration hit. The first hit on a newly stored entry drops FIRST_TIME and counts
			// a distinct hit. Hits on temp entries push back their expiry, 600 seconds by default.
			if (!isPregen && !("false".equals(cacheObj.optString("PREGENERATED_CACHE","false")))) {
				changePregeneratedResponse(req,cacheObj,vc,key,ownerzuId);
				str = "RESPONSE_FROM_PREGENERATED_REDIS_CACHE";
			}
			else if(cacheObj.optBoolean("FIRST_TIME")) {
				cacheObj.remove("FIRST_TIME");
				RedisCacheUtil.store(req, vc.viewId , 0, key, cacheObj, cacheObj.getLong("GENTIME"));
				RedisStats.storeDistinctCacheStats(req, "CACHE_HIT", ownerzuId);
				str = "RESPONSE_FROM_FIRST_TIME_CACHE";
			}
			else if(new JSONObject(key).optBoolean("IS_TEMP"))
			{
				RedisCacheUtil.extendExpiry(req,objId, 0, key, Integer.parseInt(ZDBGlobalSettings.get("zdb.redis.cache.tmp.expireTime", "600")));
			}
			if(isRemoteDB){
				RedisCacheUtil.setServingOldCache(req,cacheObj.getLong("GENTIME"),0);
				LOGGER.log( Level.INFO,"Serving content cache for Remote DB : " , vc.getDBID());
			}
			RequestLogUtil.addToAddtnlLogParams(req,str);
			LOGGER.log( Level.INFO, str);
			// In QA mode the cached body is stored for comparison, and null is returned so the
			// view is rendered again.
			if(RedisQAUtil.isRedisQAEnabled(req))
		    {
		      RedisQAUtil.storeCachedResponseForQa(req,cacheObj);
		      return null;
		    }
			// Exposes the time the original render took and the data modification time, which
			// writeResponse reads later.
			req.setAttribute("_TIME_SAVED", cacheObj.optLong("TIME_TAKEN"));
			req.setAttribute("CACHE_DATA_MODTIME", cacheObj.optLong("CACHE_DATA_MODTIME"));
			return cacheObj.getJSONObject("RESPSTR");
		} catch (Exception e) {
		      	e.printStackTrace();
			ZDBException ex = new ZDBException(ZDBCommonErrorCodes.CHECK_AND_GET_CACHED_RESPONSE,null,e);
			RequestLogUtil.logException(req, ex,false);
			LOGGER.log( Level.SEVERE,"REDIS CACHE RESPONSE FAILED",e);
			return null;
		}
		finally
		{
			Boolean isTemp=false;
			try
			{
				JSONObject jsonKey = new JSONObject( key );
				isTemp = jsonKey.optBoolean("IS_TEMP");
			}catch( Exception e )
			{
				LOGGER.log(Level.INFO,"json exception at get redis cache",e);
			}
			RedisStats.storeCompleteCacheStats( req, key, ""+ZDBGeneralUtil.getOwnerZuid(req), objId, cacheMiss, isTemp );
			LOGGER.log( Level.INFO, "Redis Cache Status : {0}", new Object[] {cacheMiss});
		}
	}

	/**
	 * Returns the stored key with the height and width suffix only when the overlap attribute is
	 * true; otherwise it returns the key as stored.
	 */
	public static String checkNappendHeightAndWidth(ZDBRequest req)
	{
		String key = (String)req.getAttribute("CACHEKEY");
		if((key != null) && Boolean.TRUE.equals(req.getAttribute("overlap")) )
		{
			return appendHeightAndWidth(req,key);
		}
		return key;
	}

	/**
	 * Adds the size to the key: key K with height 400 and width 600 gives "K:height:400width:600".
	 */
	public static String appendHeightAndWidth(ZDBRequest req, String key)
	{
		return key + ":height:"+req.getParam("height")+"width:"+req.getParam("width");
	}

	/**
	 * Tries the key as given, then, for JS charts, the height-and-width variant. The finally block
	 * writes whichever key matched, or the original on a miss or error, to CACHEKEY; this is how
	 * redisCache learns which key is in use. Exceptions are logged and give null.
	 */
	public static JSONObject retrieve(ZDBRequest req,Long objId,String key,long ownerzuId,Long dbId,Long modTime)
	{
		try {
			JSONObject cacheObj = RedisCacheUtil.retrieve(req,objId, 0, key, modTime);
			if( cacheObj != null ){
				return cacheObj;
			}
			String newKey = appendHeightAndWidth(req,key);   
			cacheObj = Boolean.TRUE.equals(req.getAttribute("ISJSCHART")) ? RedisCacheUtil.retrieve(req,objId, 0, newKey, modTime) : null;
			if( cacheObj != null ){
				key = newKey;
			}
			return cacheObj;
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE, "Exception in retrieving cache from redis ",e);
		}
		finally
		{
			req.setAttribute("CACHEKEY",key);
		}
		return null;
	}

	/**
	 * Builds the pregeneration job for this object from PARAMJSON, OBJID and CACHEKEY on the
	 * request, so it only works after a key has been built. In mode 2 the job goes to Redis with
	 * the object info; otherwise it goes into the in-memory recent items. Nothing is recorded when
	 * PARAMJSON is missing or RedisStats declines the owner, and errors are only logged.
	 */
	public static void constructKeyAndParamMap(ZDBRequest req,Long ownerzuId)
	{
		try 
		{
			String paramJson = (String)req.getAttribute("PARAMJSON");
			Long objId = ((Long)req.getAttribute("OBJID"));
			Long zuId = ZDBSecurityAPI.getZUID();
			String cacheKey = (String)req.getAttribute("CACHEKEY");
			ViewConfig vc=ZDBCacheAPI.getConfig( objId, req );
			Long dbId = vc.getDBID();
			if(paramJson != null && RedisStats.canAddToRecentItems(ownerzuId,req))
			{	
				JSONObject input = new JSONObject();
				Long parentId = RedisStats.getParentId(objId,vc);
				String clusterId  = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
				boolean isVW = ColDBAdminUtil.isVWUser(dbId, req);
				input.put("ACTUAL_ZUID",zuId);
				input.put("OBJID",objId);
				input.put("OWNER_ZUID",ownerzuId);
				input.put("PARENT_ID", parentId);
				input.put("PARAMJSON",paramJson);
				input.put("DOCUMENT",(String)req.getAttribute("PREGEN_DOCUMENT_STRING"));
				input.put("CLUSTERID",clusterId);
				input.put("IS_VW",isVW);
				input.put("ISJSCHART", Boolean.TRUE.equals(req.getAttribute("ISJSCHART")));
				input.put("GENTIME",System.currentTimeMillis());
				input.put("DOMAIN_NAME",req.getDomainName());
				boolean status = isVMFReq(req);
				input.put("ISVMF_JOB", status);
				String job =  PregenUtil.constructJob(clusterId, ownerzuId, objId, cacheKey, isVW);
				int cacheMode = getCacheMode();
				if(cacheMode == 2 )
				{
					RedisStats.addObjectInfoForPregen(req, ownerzuId, parentId,zuId,dbId,job,input.toString(),vc);
				}else
				{
					ParamMapUtil.addToRecentItems(parentId, objId, job, input.toString());
				}
			}
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE, "Exception in constructing param map ",e);
		}
	}

	/**
	 * Records the parent only when app-server pregeneration is possible; a later modification of
	 * the same parent replaces the earlier entry.
	 */
	public static void parentIdModified(Long parentId,Long modTime)throws Exception
	{
		if(CacheGenerationUtil.canPregenForAppServer())
		{
			MODIFIED_PARENT_ID_QUEUE.put(parentId,new PregenDOBJ(parentId,modTime));
		}
	}

	/**
	 * Returns a comma-separated list of parent ids, in the queue's sort order, whose last
	 * modification is at least two minutes old, and removes them from the queue. The loop stops at
	 * the first entry modified within the last two minutes, so that entry and the ones after it
	 * wait for a later call. An empty queue gives an empty string.
	 */
	public static String getModifiedParentIds() 
	{
		StringBuilder qtids = new StringBuilder("");
		if(MODIFIED_PARENT_ID_QUEUE.isEmpty())
		{
			LOGGER.log( Level.INFO, "No entries to process : PregenDOBJ empty");
			return qtids.toString();
		}
		ArrayList<PregenDOBJ> currentQueue = new ArrayList<PregenDOBJ>( MODIFIED_PARENT_ID_QUEUE.values());
		Collections.sort(currentQueue);
		Long frequentModTimeLimit=System.currentTimeMillis()-120000L;
		Iterator<PregenDOBJ> itr = currentQueue.iterator();
		while (itr.hasNext())
		{
			PregenDOBJ data = itr.next();
			if (data.getModtime() >= frequentModTimeLimit)
			{
				break;
			}
			qtids.append(data.getObjid());
			qtids.append(",");
			// The two-argument remove only deletes when the map still holds this exact object, so
			// a modification recorded after the snapshot is kept.
			MODIFIED_PARENT_ID_QUEUE.remove(data.getObjid(), data);
		}
		if (qtids.length() > 0)
		{
			// Drops the trailing comma, so "12,15," becomes "12,15".
			qtids.setLength( qtids.length() - 1 );
		}
		return qtids.toString();
	}

	/**
	 * Checks the object together with all its parent views, with the object placed last in the id
	 * array.
	 */
	public static List getModViews(ViewConfig vc,ZDBRequest req,Long objId,Long time) throws Exception 
	{
		Long[] parObjIds = vc.getCompleteParentViewIds( req );
		Long[] objIds = new Long[ parObjIds.length + 1 ];
		Long dbId = vc.getDBID();
		System.arraycopy( parObjIds, 0, objIds, 0, parObjIds.length );
		objIds[objIds.length - 1] = objId;
		return getModViews(dbId,req,objIds,time);        
	}

	/**
	 * Returns the first column of the rows from the data-modification query for the given ids
	 * after the given time; a non-empty list means data changed since the entry was made. VW users
	 * use a separate query.
	 */
	public static List getModViews( Long dbId, ZDBRequest req,Long[] objIds, Long time ) throws Exception
	{
		String sql;
		if (ColDBAdminUtil.isVWUser(dbId, req)) {
			sql = SQLQueryAPI.getSQLString("ZDBDataModTables_VW", new Object[][] {{ "OBJIDS", objIds },{ "TIME", time}});    	
		}
		else {
			sql = SQLQueryAPI.getSQLString("ZDBDataModTables", new Object[][] {{ "OBJIDS", objIds },{ "TIME", time}},true);    		
		}
		List modViews = SQLQueryAPI.getAsList( sql, 1, new RptSQLAdapter(dbId) );
		return modViews;
	}
	
	/**
	 * Stores a freshly rendered response under the request's key. Mode 2 writes to Redis, but in
	 * QA mode it skips the write when a cached response was already put on the request. Other
	 * modes write to the map and, when persistent, to the database. Failures are logged and never
	 * reach the caller.
	 */
	public static void putResponseInCache(ZDBRequest req, Long objId, String key, long genTime, long processingTime, JSONObject respObj)
	{
		try {
			// Returns early only when the request was not marked cacheable and the QA check
			// reports cacheable.
			if (!iscacheableReq(req) && RedisQAUtil.isCacheable(req)) {
				LOGGER.log(Level.INFO, "Not cacheable {0}", new Object[] { objId });
				return;
			}
			long startTime = System.currentTimeMillis();
			LOGGER.log(Level.FINE, "FDDEBUG,CACHE_ADD,genTime,{0},CurrentTime,{1}", new Object[] { genTime, System.currentTimeMillis() });
			JSONObject cacheObj = createResponse(req, key, genTime, processingTime, respObj, objId);
			if (2 == getCacheMode())// REDIS
			{
                                if(!RedisQAUtil.isRedisQAEnabled(req) || req.getAttribute("CACHE_RESPONSE") == null)
                                {
                                     storeInRedis(req,objId,key,cacheObj,genTime);
                                }
			}else 
			{
				String cacheStr = cacheObj.toString();
				CACHEDRESPONSE.put( key, cacheStr);
				storeCacheInDataBase(key, cacheStr);
			}
			if(RedisQAUtil.isRedisQAEnabled(req))
                        {
                              RedisQAUtil.storeOriginalResponseForQa(req,respObj,objId);
			}
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.log(Level.INFO, "Time taken to do store Cache {0}", new Object[] { timeTaken });
			RedisHistogram.add(16, timeTaken);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in caching response ", e);
		}
	}

	/**
	 * Wraps the response with its timing metadata. FIRST_TIME marks a new entry so that its first
	 * hit rewrites it and counts a distinct hit, and PREGENERATED_CACHE holds the priority for
	 * pregeneration runs. Returns null on any exception.
	 */
	public static JSONObject createResponse(ZDBRequest req, String key, long genTime, long processingTime, JSONObject respObj, Long objId)
	{
		JSONObject CachedResponse = new JSONObject();
		try {
			ViewConfig vc = ZDBCacheAPI.getConfig( objId, req);
			// GENTIME takes the value from getGenTimeIfOldData rather than genTime directly, and
			// the staleness checks compare config and data times against it.
			Long cacheGenTime = RedisCacheUtil.getGenTimeIfOldData(req,genTime);
			Long lastDesModTime = (Long)vc.viewDet[15];
			// CACHE_DATA_MODTIME is -1 unless one of the old-cache paths served data, in which
			// case it equals the adjusted generation time.
			Long lastDataModTime = (RedisCacheUtil.isServingQTOldCache(req) || RedisCacheUtil.isServingColDBOldCache(req) || RedisCacheUtil.isServingDataCacheOldCache(req) ? cacheGenTime : -1L);
			if( PregenUtil.isPregenRequest(req) )
                	{
                        	CachedResponse.put("PREGENERATED_CACHE",req.getAttribute("PREGEN_PRIORITY"));
                	}
                	CachedResponse.put("RESPSTR", respObj);
			CachedResponse.put("GENTIME" ,cacheGenTime);
			CachedResponse.put("LASTACCESSTIME",-1);
			CachedResponse.put("APPSERVERNAME",ZDBGeneralUtil.appServerName);
			CachedResponse.put("APPSERVERCONSTANT",ZDBGeneralUtil.appServerConstant); //for appservercache
			CachedResponse.put("TIME_TAKEN",processingTime);
			CachedResponse.put("FIRST_TIME",true);
			CachedResponse.put("LASTCONFIGMODTIME",lastDesModTime);
			CachedResponse.put("CACHE_DATA_MODTIME", lastDataModTime);
			return CachedResponse;
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE,"Exception while constructing cacheResponse json String {0}",e);
			return null ;
		}
	}

	/**
	 * A "true" sync_old attribute skips storing. Temp keys get the temp expiry, 600 seconds by
	 * default. Permanent entries also record pregeneration parameters for normal requests. Except
	 * for view-filter requests, they also reset the data-modification marker for this key and
	 * start snapshot processing.
	 */
	public static void storeInRedis(ZDBRequest req,Long objId, String key, JSONObject cacheObj, long genTime) throws Exception {
              JSONObject jsonKey = new JSONObject(key);
              String syncOld = (String)req.getAttribute("sync_old");
              if(syncOld !=null && syncOld.equals("true")){
                  return;
              }
              if(jsonKey.optBoolean("IS_TEMP")) {
                      RedisCacheUtil.store(req,objId, 0, key, cacheObj, genTime,Integer.parseInt(ZDBGlobalSettings.get("zdb.redis.cache.tmp.expireTime", "600")));
              }
              else{
                      RedisCacheUtil.store(req,objId, 0, key, cacheObj, genTime);
                      if(!PregenUtil.isPregenRequest(req)){
                              constructKeyAndParamMap(req, ZDBGeneralUtil.getOwnerZuid(req));
	              }
	              if(!isVMFReq(req)){
		              ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		              Long dbId = vc.getDBID();
		              // The field is the makeSHA1Hash of the key under a per-object hash, and "-1"
		              // is stored, which getCacheDataModTime treats as unset. The hash expires
		              // after 7200 seconds by default.
		              RedisCacheAPI.hset(dbId, "CACHEKEYVSDATAMOD" + objId, ColDBAdapter.makeSHA1Hash(key), "-1");
		              RedisCacheAPI.expire(dbId, "CACHEKEYVSDATAMOD" + objId, Integer.parseInt(ZDBGlobalSettings.get("redis.datamod.entry.maxtime", "7200")));
		              Long zuId = ZDBSecurityAPI.getZUID();
	                      ZRSCardSnapshotUtil.triggerSnapshotGenerationAdditionProcess(req,zuId,dbId);
		      } 
	      }
        }
        
    /**
     * Removes the pregeneration marker and rewrites the entry so later hits count as normal. It
     * also puts the pregeneration type on the request, which makes isPregenHitReq true. Errors are
     * only logged.
     */
    public static void changePregeneratedResponse(ZDBRequest req,JSONObject cacheObj,ViewConfig vc,String key,long ownerZuId)
    {
	    try {
		    String pregenType = cacheObj.getString("PREGENERATED_CACHE");
		    req.setAttribute("PREGENERATED_CACHE",pregenType);
		    cacheObj.remove("PREGENERATED_CACHE");
		    RedisCacheUtil.store(req,vc.viewId, 0, key, cacheObj, cacheObj.getLong("GENTIME"));
		    RedisStats.storeCacheStats( req,"_PREGEN_HIT" + pregenType);
		    RedisStats.storeDistinctCacheStats(req, "_PREGEN_HIT",ownerZuId);
		    LOGGER.log( Level.INFO, "Pregen served for OBJID : {0}", vc.viewId);
	    } catch (Exception e) {
		    LOGGER.log( Level.SEVERE, "ZDBContentCache Error in changePregeneratedResponse",e);
	    }
    }

	/**
	 * Writes an HTML summary for the current mode: a notice for mode 0, entry counts, sizes and
	 * non-zero counters for mode 1, and Redis statistics for any other mode.
	 */
	public static void printInfo(Appendable out) throws java.lang.ClassNotFoundException, Exception
	{
		int cacheMode = getCacheMode();
		if( cacheMode == 0 )
		{
			out.append("Cache mode is set to NOCACHE. So, responses are not cached and served");
		}
		else if ( cacheMode == 1 )
		{	
			int maxSize = 0;
			int minSize = 0;
			int avgSize = 0;
			int avgKeySize = 0;
			int count = CACHEDRESPONSE.size();
			int totalSize = 0;
			int totalKeySize = 0;
			for ( String value :  CACHEDRESPONSE.values() )
			{
				JSONObject vals = new JSONObject( value );
				String respStr = vals.optString("RESPSTR", null);
				if (respStr != null )
				{
					int valSize = respStr.length();

					// A minimum of 0 means not yet set, so the first response length is taken.
					if(minSize > valSize || minSize == 0)
					{
						minSize = valSize;
					}

					if(maxSize < valSize) 
					{
						maxSize=valSize;
					}

					totalSize = totalSize + valSize;       	        	 	      	 	    
				}
			}
			// Integer division; with no entries, the totals (then 0) are shown as they are.
			avgSize = (count != 0 ? totalSize / count : totalSize );
			avgKeySize  =  (count != 0 ? totalKeySize / count : totalKeySize );
			String totalCacheSizeinKB = (totalSize/1024) + "KB"; 
			String totalKeySizeinKB = (totalKeySize/1024) + "KB";
			// Slot 33 is refreshed with the sum of the miss counters before printing.
			cacheStatsCounter[33] = getTotalMiss(null);

			out.append("<br>Normal Caching:<br><br>Cache Mode :").append(String.valueOf(cacheMode)).append("<br><br>Existing keys count in cache : <b>").append(String.valueOf( count )).append("</b><br><br>Max size of the cache : ").append( String.valueOf( maxSize ) ).append("<br><br>Min size of the cache : ").append( String.valueOf( minSize ) ).append("<br><br>Average size of the cache : ").append( String.valueOf( avgSize ) ).append("<br><br>Keys size in KB : ").append( String.valueOf( totalKeySizeinKB) ).append("<br><br>Cache size in KB : <b>").append(String.valueOf( totalCacheSizeinKB )).append("</b>");
			for(int i = 0; i < cacheStatsCounter.length ; i++) {
				if(cacheStatsCounter[i] != 0) {
					out.append( "<br><br>" ).append( CACHESTATSSTRING[i] ).append( " : " ).append( "" +  cacheStatsCounter[i] );
				}
			}
		}
		else
		{
			String buildVersion = ZDBGlobalSettings.get("zdb.qa.report.build.version", "");
			printInfoUsingRedis(out,buildVersion);
		}			
	}

	/**
	 * Builds a request through getDummyRequest only to supply the context name used in the admin
	 * links.
	 */
	public static void printInfoUsingRedis( Appendable out, String buildVersion ) throws java.lang.ClassNotFoundException, Exception
	{
		ZDBRequest req = ZDBRequest.getDummyRequest("CACHE_STATS", "cachingDummyMail@mail.example", "CACHE_STATS", -4L);
		printInfoUsingRedis(req, out, buildVersion);
	}

	/**
	 * When the build version is known, prints key counts per Redis pattern result for content
	 * cache and view config, then memory info and build statistics. The pregeneration analysis,
	 * view config stats and admin links are printed in either case.
	 */
	public static void printInfoUsingRedis( ZDBRequest req,Appendable out, String buildVersion ) throws java.lang.ClassNotFoundException, Exception
	{
		if( RedisStats.isBuildAvailable(buildVersion) )
		{
			JSONObject cacheCount = new JSONObject(RedisCacheAPI.patternCount("*" + CACHE_TYPE_ARRAY[0] + "*"));
			JSONObject vcCount = new JSONObject(RedisCacheAPI.patternCount("*" + CACHE_TYPE_ARRAY[1] + "*"));
			out.append("<center><h1> Cache Stats. Mode - Redis </h1></center>");
			out.append("<h3>Keys Count stats<h3>");
			out.append("<table border=1><tr><td>TYPE</td>");
			Iterator ite = cacheCount.keys();
			Set<String> keys = new HashSet<String>();
			while(ite.hasNext()){
				String key = (String)ite.next();
				out.append("<th>").append(key).append("</th>");
				keys.add(key);
			}
			out.append("</tr><tr><td>Content Cache</td>");
			// The header row and both data rows iterate the same set, so the cells line up with
			// their headings.
			for( String key: keys)
			{
				out.append("<td>").append(cacheCount.getString(key)).append("</td>");
			}

			out.append("</tr><tr><td>View Config</td>");
			for( String key: keys)
			{
				out.append("<td>").append(vcCount.getString(key)).append("</td>");
			}
			out.append("</tr></table><hr><h3>Memory Info<h3>");
			out.append(RedisCacheAPI.getMemInfo());
			out.append("<hr><h3> Overall Cache Stats </h3>");
			out.append(RedisStats.printBuildSpecificCacheStats(buildVersion));
		}
		else
		{
			out.append("Invalid Build Version ("+buildVersion+") , please enter a valid one" ) ;
		}
		out.append("</hr><table border=1><tr><td>");
		out.append(RedisStats.printPregenMissAnalysis()).append("</td><td>");
		out.append(RedisStats.printViewConfigStats());
		out.append("</td></tr></table>");
		out.append("<br>  <a href='").append(req.getReportsContextName()).append("/ZDBAdminActionMI.ma?ZDBACTION=PREGENEXCEPTIONS'>").append("Pregen Exceptions</a>");
		out.append("<br>  <a href='").append(req.getReportsContextName()).append("/ZDBAdminActionMI.ma?ZDBACTION=PREGENSPEEDSTATS&DATE=").append(RedisUtil.dateString).append("'>").append("Pregen Speed Stats</a>");
	}

	/**
	 * Sums every counter except the last two, taken from the local array when result is null or
	 * looked up by stat name in the given map otherwise; missing names count as zero.
	 */
	public static long getTotalMiss(Map<String,String> result)
	{
		long sum = 0;
		if(result == null)
		{
			for(int i =0 ; i < cacheStatsCounter.length - 2; i++) {
				sum = sum + cacheStatsCounter[i];
			}
		}
		else
		{
			for(int i =0 ; i < cacheStatsCounter.length - 2; i++) {
				String res = result.get(CACHESTATSSTRING[i]);
				if(res != null)
				{
					sum = sum + Long.parseLong(res);
				}
			}
		}
		return sum;
	}

	/**
	 * Returns the refusal index for the first true flag in the order edit, sheet filter, view
	 * modification, relative date, locale, view filter, drilldown, overlap. A new view gives 0
	 * only when none of those is true, because the chain after it overwrites the value.
	 */
	public static int getDontCacheVal(boolean isNewView, boolean isEditMode, boolean sheetFilter, boolean viewMod, boolean relDateFilter, boolean userLocale, boolean vmFilter, boolean drilldown, boolean overlap)
	{
		int dontCacheVal=-1;
		if (isNewView) {
			dontCacheVal = 0;
		}
		if (isEditMode) {
			dontCacheVal = 1;
		}
		else if (sheetFilter) {
			dontCacheVal = 2;
		}
		else if (viewMod) {
			dontCacheVal = 3;
		}
		else if(relDateFilter) {
			dontCacheVal = 4;
		}
		else if(userLocale){
			dontCacheVal = 5;
		}else if(vmFilter){
			dontCacheVal = 6;
		}else if(drilldown){
			dontCacheVal = 7;
		}
		else if(overlap)
		{
			dontCacheVal = 8;
		}
		return dontCacheVal;
	}

	/**
	 * Caching is disabled when isNewImplmn places the database id in the zdb.cache.disable.dbIds
	 * setting.
	 */
	private static boolean enableCacheForDB(Long dbId ) throws Exception
	{
		if ( ZDBGlobalSettings.isNewImplmn(dbId, "zdb.cache.disable.dbIds") ) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Caching is disabled when isNewImplmn places the owner in the zdb.cache.disable.users
	 * setting.
	 */
	private static boolean enableCacheForUser(Long zuId) throws Exception
	{
		if ( ZDBGlobalSettings.isNewImplmn(zuId, "zdb.cache.disable.users") ) 
		{
			return false;
		}
		return true;
	}

	private static boolean enableCacheForView(int viewType)
	{
		return enableForViewType(viewType,"zdb.cache", "true");
	}
	
	/**
	 * Reads propPrefix plus a per-type suffix, for example zdb.cache.pivot for type 3. Types
	 * without a case return true whatever defaultValue says.
	 */
	public static boolean enableForViewType(int viewType,String propPrefix ,String defaultValue)
	{
		boolean enableCache =  true;
	    	switch (viewType) 
		{
			case 0:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".table", defaultValue));
				break;
			case 1:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".report", defaultValue));
				break;
			case 2:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".analysisview", defaultValue));
				break;
			case 3:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".pivot", defaultValue));
				break;
			case 4:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".summary", defaultValue));
				break;
			case 5:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".tableview", defaultValue));
				break;
			case 6:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".querytable", defaultValue));
				break;
			case 7:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".dashboard", defaultValue));
				break;
			case 8:
				enableCache = Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".widget", defaultValue));
				break;
			case 11 :
				enableCache =  Boolean.parseBoolean(ZDBGlobalSettings.get(propPrefix + ".vmf", defaultValue));
				break;
	    	}
	    	return enableCache;
	}

	/**
	 * Loads persisted entries into the map only in mode 1, only when IS_SAS_BUILD is false, and
	 * only when the cache is persistent.
	 */
	public static void loadCacheIntoJVM()
	{
		int cacheMode = getCacheMode();
		if(ZDBUtil.IS_SAS_BUILD || cacheMode == 2 || cacheMode== 0 ){
			return;
		}
		if(!AppServerCacheUtil.isCachePersistent()){
			LOGGER.log( Level.INFO, "NON PERSISTENT CACHE MODE ENABLED");
			return;
		}
		CACHEDRESPONSE.putAll(AppServerCacheUtil.getDataCacheFromDB());
	}

	/**
	 * Also writes the entry to the database, but only when the cache is persistent.
	 */
	public static void storeCacheInDataBase(String key, String value){
		if(!AppServerCacheUtil.isCachePersistent()){
			LOGGER.log( Level.INFO, "NON PERSISTENT CACHE MODE ENABLED");
			return;
		}
		AppServerCacheUtil.putDataCacheIntoDB(key, value);
	}

	/**
	 * Groups in-memory entries by fields of their keys, checked in the order pivot, summary,
	 * chart, data view and others, and sums their response lengths. Others count toward the total
	 * but are not listed. Sizes are whole kilobytes, so 1500 characters shows as 1 KB. An
	 * exception is logged and the array is returned with whatever rows it already holds.
	 */
	public static JsonArray getDataCacheDetails() {
		/* view - DataView,ChartView,pivot,Summary
		 * total size
		 */
		JsonArray prop = new JsonArray();
		int totalSize = 0;
		int pivotSize = 0;
		int pivotCount = 0;
		int summarySize = 0;
		int summaryCount = 0;
		int dataViewSize = 0;
		int dataViewCount = 0;
		int chartSize = 0;
		int chartCount = 0;
		int othersSize = 0;
		int othersCount = 0;
		try{
			for(String value : CACHEDRESPONSE.keySet()) {
				JSONObject vals = new JSONObject(value);
				if(vals.has("PARENT_VIEW_TYPE") && vals.getString("PARENT_VIEW_TYPE").equalsIgnoreCase("pivot")) {
					pivotCount++;
					pivotSize += new JSONObject(CACHEDRESPONSE.get(value)).optString("RESPSTR").length();
				}else if(vals.has("PARENT_VIEW_TYPE") && vals.getString("PARENT_VIEW_TYPE").equalsIgnoreCase("summary")) {
					summaryCount++;
					summarySize += new JSONObject(CACHEDRESPONSE.get(value)).optString("RESPSTR").length();
				}else if(vals.has("CHARTVIEWACTION") && vals.getString("CHARTVIEWACTION").equalsIgnoreCase("chartview")){
					chartCount++;
					chartSize += new JSONObject(CACHEDRESPONSE.get(value)).optString("RESPSTR").length();
				} else if(vals.has("ZDBACTION") && (vals.getString("ZDBACTION").equalsIgnoreCase("DATAVIEW") || vals.getString("ZDBACTION").contains("DATAVIEW"))){
					dataViewCount++;
					dataViewSize += new JSONObject(CACHEDRESPONSE.get(value)).optString("RESPSTR").length();
				} else {
					othersCount++;
					othersSize += new JSONObject(CACHEDRESPONSE.get(value)).optString("RESPSTR").length();
				}
			}

			totalSize = pivotSize + summarySize + chartSize + dataViewSize + othersSize;

			JsonObject doj = new JsonObject();
			doj.addProperty("view_name","DataView");
			doj.addProperty("total_count",String.valueOf(dataViewCount));
			doj.addProperty("total_size",(dataViewSize/1024)+" KB");
			prop.add(doj);

			JsonObject co = new JsonObject();
			co.addProperty("view_name","ChartView");
			co.addProperty("total_count",String.valueOf(chartCount));
			co.addProperty("total_size",(chartSize/1024)+" KB");
			prop.add(co);

			

			JsonObject po = new JsonObject();
			po.addProperty("view_name","PivotView");
			po.addProperty("total_count",String.valueOf(pivotCount));
			po.addProperty("total_size", (pivotSize/1024) + " KB");
			prop.add(po);

			JsonObject so = new JsonObject();
			so.addProperty("view_name","SummaryView");
			so.addProperty("total_count", String.valueOf(summaryCount));
			so.addProperty("total_size", (summarySize/1024) + " KB");
			prop.add(so);
			
			JsonObject to = new JsonObject();
			to.addProperty("view_name","TotalViews");
			to.addProperty("total_count", String.valueOf(CACHEDRESPONSE.size()));
			to.addProperty("total_size", (totalSize/1024) + " KB");
			prop.add(to);
		} catch (Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception while computing cache size", e);
		}
		return prop;
	}
	/**
	 * Writes the response body. For cacheable, non-view-filter requests that were served from
	 * older data, it pregenerates a fresh entry for non-remote databases. When allowed, it also
	 * adds an oldCacheTime block telling the user how old the data is. The force-refresh counter
	 * is increased first, and the time taken is recorded under CACHE_HIT or CACHE_MISS.
	 */
	public static void writeResponse(ZDBRequest req, HttpServletResponse resp, JSONObject respObj) throws Exception {
               String status = "CACHE_MISS";
                long startTime = System.currentTimeMillis();
                if (RedisQAUtil.isRedisQAEnabled(req)) {
                        Object obj = req.getAttribute("CACHE_RESPONSE");
                        // In QA mode, a stored cached response replaces the rendered one.
                        respObj = obj != null ? new JSONObject(obj.toString()) : respObj;
                }
                Object oldCacheValue = req.getAttribute("SERVING_OLD_CACHE");
		boolean respWritten = false;
		incrIfForceRefReq(req);
                if (!isVMFReq(req) && oldCacheValue != null && iscacheableReq(req)) {
                        try {
                                Long objId = (Long)req.getAttribute("OBJID");
                                ViewConfig vc = ZDBCacheAPI.getConfig( objId, req);
				if(!RemoteDBAPI.isRemoteDB(vc.getDBID(),req)) {
                                	PregenUtil.pregenerateEntryForLiveObject(req);
				}
				Long dataModTime = getCacheDataModTime(req);
                                // Falls back to the old-cache time when no data modification time
                                // is known. The latency is in seconds, so data modified 90000 ms
                                // ago gives 90.
                                dataModTime = dataModTime > 0 ? dataModTime : ((Long) oldCacheValue);
                                long latency = (dataModTime > 0 ? (System.currentTimeMillis() - dataModTime) / 1000 : 0);
                                Long ownerzuId = ZDBGeneralUtil.getOwnerZuid(req);
                                int oldCacheType = (int) req.getAttribute("OLD_CACHE_TYPE");
                                String oldCacheTypeStr = OLD_CACHE_TYPES[oldCacheType];
				Long parentId = RedisStats.getParentId(objId,vc);
				// When the latency is beyond the maximum for this database, view type and owner,
				// the old data is only logged and not shown.
				if(latency > (RedisCacheUtil.getOldCacheMaxTime(req,vc.getDBID(),vc.getViewType(),ownerzuId) / 1000)){
                                        LOGGER.log(Level.SEVERE,"Alert - {0} greater than maxAllowed time. It's {1} mins. So not showing in UI",new Object[]{oldCacheTypeStr,latency/60});
                                }
                                else if((latency > 0) && (Boolean.parseBoolean(ZDBGlobalSettings.get("old.cache.ui.allusers.show", "false")) || ZDBSecurityAPI.isWriteAllowed(parentId,req)) && (Boolean.parseBoolean(ZDBGlobalSettings.get("old.cache.ui.customdomain.show", "true")) || !req.getDomainMap().isCustomDomain())){
                              		respObj.put("oldCacheTime", constructLatencyJson(dataModTime,req,(Long)oldCacheValue));
                                        LOGGER.log(Level.INFO,"Serving old cache and Showing in UI for type {0} for user {1}",new Object[]{oldCacheTypeStr, req.getZUID()});
					resp.getWriter().append(respObj.toString());  
					respWritten = true;                                   
				}else {
                                        LOGGER.log(Level.INFO,"Serving old cache but not Showing in UI for type {0} for user {1}",new Object[]{oldCacheTypeStr, ownerzuId});
                                }
				// Counted as a hit whether or not the notice was shown. Any exception leaves the
				// status as a miss, and the plain body is written.
				status = "CACHE_HIT";
                        } catch (Exception e) {
                                LOGGER.log(Level.SEVERE,"Exception in writing response ",e);
                        }
                }
		if(!respWritten) {
			resp.getWriter().append(respObj.toString());
		}
                RedisHistogram.add(13, status, (System.currentTimeMillis() - startTime));
	}

        public static void setVMFReq(ZDBRequest req){
                req.setAttribute("ISVMF_CONTENT_CACHING", true);
        }
        public static boolean isVMFReq(ZDBRequest req){
                return Boolean.TRUE.equals(req.getAttribute("ISVMF_CONTENT_CACHING"));
        }

        /**
         * checkAndGetCachedResponse sets ISCACHEABLE and CACHEKEY together once a key is built.
         */
        public static boolean iscacheableReq(ZDBRequest req) {
                return Boolean.TRUE.equals(req.getAttribute("ISCACHEABLE")) && req.getAttribute("CACHEKEY") != null;
        }

        public static boolean isConfigModReq(ZDBRequest req) {
                return Boolean.TRUE.equals(req.getAttribute("ISCONFIGMOD"));
        }

        public static void setConfigModReq(ZDBRequest req) {
                req.setAttribute("ISCONFIGMOD", true);
	}
	
	/**
	 * Returns false when no key was built or the config changed since the entry was made.
	 * Otherwise the zdb.oldcache per-type setting decides, defaulting to false for types 0, 1 and
	 * 11 and to true for the rest.
	 */
	public static boolean isOldCacheServable(ZDBRequest req){
		if(!iscacheableReq(req) || isConfigModReq(req)){
			return false;
		}
		Long objId = ((Long)req.getAttribute("OBJID"));
		try {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			int viewType = getViewType(vc,req);
			String defaultValue = ((viewType != 0) && (viewType != 1) && (viewType != 11)) ? "true" : "false";
			return ZDBContentCacheAPI.enableForViewType(viewType,"zdb.oldcache",defaultValue);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in old cache servable ",e);
		}
		return false;
	}
	
	public static boolean isTempCacheReq(ZDBRequest req){
		return Boolean.TRUE.equals(req.getAttribute("IS_TEMP"));
	}

		public static boolean isForceRefReq(ZDBRequest req) {
		return "true".equalsIgnoreCase(req.getParam("FORCEREFRESH"));
		}

	/**
	 * Refuses a force refresh once this object's counter for the current minute exceeds the limit
	 * (2 by default), so those requests see old data.
	 */
	public static boolean canAllowForceRefReq(ZDBRequest req) {
		if(!isForceRefReq(req)) {
			return false;
		}
		Long objId = (Long)req.getAttribute("OBJID");
		// Same key as incrIfForceRefReq: the date, the object id and the current minute string.
		String key = RedisUtil.dateString + "FORCE_REFRESH_COUNTER" + objId + ":" + RedisUtil.curMinString;
		int limit = Integer.parseInt(ZDBGlobalSettings.get("redis.force.refresh.limit.for1min","2"));
		String valueString = RedisAPI.get(STATS, key);
		int value = valueString == null ? 0 : Integer.parseInt(valueString);
		if(value > limit) {
			LOGGER.log(Level.SEVERE,"Force Refresh request for more number of times in a minute. So showing old data. For objID : {0} Count : {1}",new Object[]{objId,value});
			return false;
		}
		return true;
	}
        
	public static void setCacheQTRefTime(ZDBRequest req,long qtRefTime) {
		req.setAttribute("CACHE_QT_REF_TIME",qtRefTime);
	}

	/**
	 * Builds the notice: a fixed one-minute-ago text when the age is under a minute, otherwise the
	 * elapsed time, plus the exact time in the user's zone and the old-cache time.
	 */
	private static JSONObject constructLatencyJson(long dataModTime,ZDBRequest req,long oldCacheValue) throws Exception {
		JSONObject latencyObj = new JSONObject();
		Long diff = System.currentTimeMillis() - dataModTime;
		String relTime;
		if(diff < 60*1000) {//Less than a min
			 relTime = I18NAPI.get(req).f("zrpt.util.time.ago",1,I18NAPI.g(req,"zrpt.util.time.min")); 
		}
		else{
			relTime = ZDBGeneralUtil.getElapsedTime(dataModTime, System.currentTimeMillis(), req, false);
		}
                String actualTime = ZDBGeneralUtil.getTimeInUserTimeZone(req, dataModTime);
                latencyObj.put("RELATIVE_TIME", relTime);
                latencyObj.put("ACTUAL_TIME", actualTime);
		latencyObj.put("OLD_CACHE_TIME", oldCacheValue);
                return latencyObj;
        }

	/**
	 * Returns the earlier of the entry's data modification time and the external one stored in
	 * Redis under the key's hash, treating -1 as unset. For example, 5000 and 3000 give 3000; an
	 * external -1 gives the entry's value; an entry of -1 with an external 3000 gives 3000.
	 */
	private static Long getCacheDataModTime(ZDBRequest req) throws Exception {
                Long tempDataModTime = req.getAttribute("CACHE_DATA_MODTIME") != null ? (Long)req.getAttribute("CACHE_DATA_MODTIME") : -1L;
                Long objId = ((Long)req.getAttribute("OBJID"));
    		String externalDataModObj = RedisCacheAPI.hget(objId,"CACHEKEYVSDATAMOD"+objId,ColDBAdapter.makeSHA1Hash((String)req.getAttribute("CACHEKEY")));
		if(externalDataModObj != null) {
			Long externalDataModTime = Long.parseLong(externalDataModObj);
			return (externalDataModTime.longValue() != -1 && (tempDataModTime.longValue() == -1 || externalDataModTime.longValue() < tempDataModTime.longValue())) ? externalDataModTime : tempDataModTime;
		}
    		return tempDataModTime;
	}

	public static boolean isCacheHitReq(ZDBRequest req){
		return "true".equals(req.getAttribute("CACHE_HIT"));
	}

	public static boolean isPregenHitReq(ZDBRequest req){
		return req.getAttribute("PREGENERATED_CACHE") != null;
	}
	
	/**
	 * Raises modTime to the newest config time among the direct parents. If any time is null, the
	 * unboxing throws, the exception is logged, and the value reached so far is returned.
	 */
	private static Long getConfigModTimeForVUD(ZDBRequest req,ViewConfig vc,Long modTime) {
		try {
                        List parentIds = vc.getParentViewIds();
                        for(Object parentObj : parentIds) {
                                Long parentId = (Long)parentObj;
                                ViewConfig parentVC = ZDBCacheAPI.getConfig(parentId,req);
                                Long tempModTime = (Long) parentVC.viewDet[15];
                                modTime = tempModTime > modTime ? tempModTime : modTime;
                        }
                }catch(Exception e) {
                        LOGGER.log(Level.SEVERE,"Exception in getting config mod time for VUD ",e);
                }
		return modTime;
	}
        /**
         * Counts filter and operation usage for data cache statistics, and is skipped when stats
         * are off or for pregeneration. Requests without USERFILTER_REQ only count DF_COUNT when
         * filter rows exist. Other requests count each column's operation and each default filter
         * into the per-request map, which is then stored.
         */
        static void setDataCacheable(ZDBRequest req, DataObject dao){
                if(!isDataCacheStatsEnabled() || PregenUtil.isPregenRequest(req)){
                        return;
                }
                try{
                        Map<String,Integer> functionsMap = getDataCacheFunctionsMap(req);
                        if(req.getBooleanParam("FROMDASHBOARD",false)){
                                RedisStats.storeDataCacheStats(req,"DASHBOARD_COUNT");
                        }
                        if(!Boolean.TRUE.equals(req.getAttribute("USERFILTER_REQ"))){
                                Iterator<Row> itr = (Iterator<Row>) dao.getRows("ZACriteria");
                                if(itr.hasNext()){
                                        RedisStats.storeDataCacheStats(req,"DF_COUNT");
						  }
                                return;
                        }

                        Set<String> colIDs = new HashSet<>();
                        Iterator<Row> itr = (Iterator<Row>) dao.getRows("ZAViewColInst");
                        while (itr.hasNext()) {
                                Row criRow = itr.next();
                                Object columnIdString = criRow.get(3);
                                if(columnIdString != null){
                                        colIDs.add(String.valueOf(columnIdString));
                                }
                                String operation = (String)criRow.get(4);
                                // merge starts a new name at 1 and adds 1 to an existing one.
                                functionsMap.merge("SELECT_OPERATIONS:"+operation, 1, Integer::sum);
                                        }
                        itr = (Iterator<Row>) dao.getRows("ZACriteria");
                        while (itr.hasNext()) {
                                Row criRow = itr.next();
                                checkAndSetCritType(criRow, functionsMap);
                                }
                        RedisStats.storeDataCacheStats(req,functionsMap);
                }catch(Exception e){
                        LOGGER.log(Level.SEVERE,"Error in setting is data cacheable ",e);
                  }
        }

	/**
	 * Slot 12 being null or "0" means a default criterion; any other value must be numeric or
	 * parseInt throws.
	 */
	public static boolean isDefaultCriteria(Row zaCritRow){
		Object obj = zaCritRow.get(12);
                if(obj == null){
                        return true;
                  }
                int val = Integer.parseInt(obj.toString());
		return val == 0;
	}
	public static void checkAndSetCritType(Row zaCritRow, Map<String,Integer> functionsMap){
		if(isDefaultCriteria(zaCritRow)){
			setCritType(zaCritRow, functionsMap, 0);
		}
	}
	/**
	 * Adds a dynamic filter's operation to the same per-request map that setDataCacheable stores,
	 * so both are counted together.
	 */
	public static void setDynCritType(Row zaCritRow,int filterType,ZDBRequest req){
		Map<String,Integer> functionsMap = getDataCacheFunctionsMap(req);
		setCritType(zaCritRow, functionsMap, filterType);
	}
        /**
         * The name is the filter-type prefix from DYNAMIC_FILTER_ARRAY followed by the operation
         * in slot 5; filterType must be a valid index.
         */
        public static void setCritType(Row zaCritRow, Map<String,Integer> functionsMap, int filterType){
                if(!isDataCacheStatsEnabled()){
                        return ;
                  }
		String type = DYNAMIC_FILTER_ARRAY[filterType];
                String operation = (String) zaCritRow.get(5);
                functionsMap.merge(type+operation, 1, Integer::sum);
	}
	
	/**
	 * The map is created once per request and kept as an attribute, so every counting call adds to
	 * the same map.
	 */
	private static HashMap<String, Integer> getDataCacheFunctionsMap(ZDBRequest req){
		Object obj = req.getAttribute("DATACACHE_STATS_FUNCATIONS_MAP");
                if(obj != null){
                        return (HashMap<String, Integer>) obj;
                  }
                HashMap<String, Integer> functionMap = new HashMap<String, Integer>();
                req.setAttribute("DATACACHE_STATS_FUNCATIONS_MAP", functionMap);
                return functionMap;
        }
        public static boolean isDataCacheStatsEnabled(){
                return Boolean.parseBoolean(ZDBGlobalSettings.get("redis.stats.data.cache", "true"));
        }

	/**
	 * Returns the raw RSCONFIG unless FS names a service with a known secret. In that case it
	 * returns the decoded details, falling back to the raw value on error.
	 */
	private static String getRSConfigDetForCacheKey(ZDBRequest req) {
		String rsConfig = req.getRequiredParam("RSCONFIG");
		String serviceName = req.getParam("FS");
		if(serviceName == null) {
			return rsConfig;
		}
		if(!ZDBSecurityAPI.SECRET_KEY.containsKey(serviceName)) {
			return rsConfig;
		}
		try {
			return getRSConfigDet(rsConfig,serviceName, req);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getRSConfigDetForCacheKey ", e);
		}
		return rsConfig;
	}
	
	private static String getRSConfigDet(String rsConfig, String serviceName, ZDBRequest req) throws Exception
	{
		return getRSConfigDet(rsConfig, serviceName, System.currentTimeMillis(), (req.getBooleanParam("NEW_ENCRYPTION", Boolean.FALSE)));
	}
	
	/**
	 * Joins every detail except the first with ";" and strips the trailing separator:
	 * ["a","b","c"] gives "b;c;" and then "b;c". A single detail gives "".
	 */
	public static String getRSConfigDet(String rsConfig, String serviceName, long curTime, Boolean isNewEncryption)
			throws Exception {
		String secretKey = ZDBSecurityAPI.SECRET_KEY.get(serviceName);
		String[] det = ZDBSecurityAPI.getRSConfigDet(secretKey, rsConfig, curTime, isNewEncryption);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < det.length; i++) {
			if (i != 0) {
				sb.append(det[i]).append(";");
			}
		}
		String rsConfigString = sb.toString();
		if (rsConfigString.length() > 1) {
			return rsConfigString.substring(0, rsConfigString.length() - 1);
		}
		return rsConfigString;
	}

	/**
	 * Counts force refreshes per object per minute; the key expires after five minutes, so keys
	 * for old minutes clean up.
	 */
	public static void incrIfForceRefReq(ZDBRequest req) {	
		if(isForceRefReq(req)) {
			Long objId = (Long)req.getAttribute("OBJID");
        	        String key = RedisUtil.dateString + "FORCE_REFRESH_COUNTER" + objId + ":" + RedisUtil.curMinString;
              		RedisAPI.incr(STATS, key);
			// Expires after five minutes.
			RedisAPI.expire(STATS,key,5*60);
		}
	}

	/**
	 * Puts the entry into the in-memory map and, when the cache is persistent, into the database.
	 */
	public static void addToCache(String key, String value){
		CACHEDRESPONSE.put(key,value);
		storeCacheInDataBase(key, value);
	}

	public static String getFromCache(String key){
		return CACHEDRESPONSE.get(key);
	}
}
