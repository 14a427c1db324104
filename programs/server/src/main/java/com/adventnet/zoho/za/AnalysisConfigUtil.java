package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Json2DoConverter;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the stored configuration of an analysis view, table by table: the view's own rows by its
 * id (VIEWID), the rows that belong to its columns, criteria, widgets or property set by their ids.
 * Each read gives a DataObject of that table's rows alone, so that AnalysisViewConfigDOFetcher can
 * gather them into one.
 */
public class AnalysisConfigUtil implements ZAConstants
{
	private static final int EQUAL = 0;
	private static final int IN = 8;

	/** The Redis space that holds the configurations of views that are not saved yet. */
	static final String UNSAVED_CONFIG_SPACE = "ZAUnsavedConfig";

	/** The rows of a select, with the criteria in place of the select's own. */
	public static DataObject getDO(SelectQuery query, long objId, Criteria cr) throws Exception
	{
		SelectQuery sq = (SelectQuery) query.clone();
		sq.setCriteria(cr);
		return ZDBPersistenceUtil.getPersistence().get(sq);
	}

	private static DataObject fetch(String tableName, Criteria cr) throws Exception
	{
		return ZDBPersistenceUtil.getPersistence().get(QueryConstructor.get(tableName, cr));
	}

	private static DataObject byView(String tableName, Long viewId) throws Exception
	{
		return fetch(tableName, new Criteria(new Column(tableName, "VIEWID"), viewId, EQUAL));
	}

	/** The rows whose parent column holds one of ids; no rows for no ids. */
	private static DataObject byIds(String tableName, String parentColumn, List<Long> ids) throws Exception
	{
		if (ids == null || ids.isEmpty())
		{
			return new WritableDataObject();
		}
		return fetch(tableName, new Criteria(new Column(tableName, parentColumn), ids.toArray(), IN));
	}

	/** The rows of one table of a DataObject, as a DataObject of their own. */
	public static DataObject getRowsFromDO(DataObject dao, String tableName) throws Exception
	{
		DataObject result = new WritableDataObject();
		if (dao.containsTable(tableName))
		{
			Iterator<Row> rows = dao.getRows(tableName);
			while (rows.hasNext())
			{
				result.addRow(rows.next());
			}
		}
		return result;
	}

	/** The view's object row and its analysis view row. */
	public static DataObject getZDBBaseDO(Long viewId) throws Exception
	{
		DataObject dao = fetch("ZDBDBObject", new Criteria(new Column("ZDBDBObject", "ID"), viewId, EQUAL));
		if (dao.containsTable("ZDBDBObject"))
		{
			dao.append(byView("ZAAnalysisView", viewId));
		}
		return dao;
	}

	public static DataObject getZDBRelObjDO(Long viewId) throws Exception
	{
		return byView("ZDBRelatedDBObject", viewId);
	}

	public static DataObject getZDBRelLookupDO(Long viewId) throws Exception
	{
		return byView("ZDBRelatedLookup", viewId);
	}

	public static DataObject getZDBRelLookupJoinInfoDO(Long viewId) throws Exception
	{
		return byView("ZDBRelatedLookupJoinInfo", viewId);
	}

	public static DataObject getZAViewRelJoinInfoDO(Long viewId) throws Exception
	{
		return byView("ZAViewRelJoinTypeInfo", viewId);
	}

	/** The view's column instances and the multi-Y combinations of the columns. */
	public static DataObject getViewColInstDetails(Long viewId) throws Exception
	{
		DataObject dao = byView("ZAViewColInst", viewId);
		List<Long> vciIds = ZDBDoUtil.getValList(dao, "ZAViewColInst", 1);
		dao.append(byIds("ZAComboMultiY", "VCID", vciIds));
		return dao;
	}

	public static DataObject getStringCriteriaDetails(Long viewId) throws Exception
	{
		return byView("ZDBStringCriteria", viewId);
	}

	public static DataObject getMovingCalcDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZAMovingCalc", "VIEWCOLID", vciIds);
	}

	public static DataObject getViewColInstFuncDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZAViewColFunc", "VIEWCOLINSTID", vciIds);
	}

	public static DataObject getShowTotalsAsOpers(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZAShowTotalAsInst", "VIEWCOLINSTID", vciIds);
	}

	public static DataObject getExprFormulaDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZAViewColExpr", "VIEWCOLID", vciIds);
	}

	public static DataObject getViewColInstPropDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZAVCIProp", "ID", vciIds);
	}

	public static DataObject getViewColInstGeoDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZRVCGeoDetails", "VCID", vciIds);
	}

	public static DataObject getCriteriaColListDetails(Long viewId) throws Exception
	{
		return byView("ZACriteria", viewId);
	}

	public static DataObject getRankingCriteriaColListDetails(Long viewId, List<Long> cclIds) throws Exception
	{
		return byIds("ZACriteriaRankingDetails", "ZACRCOLUMN_ID", cclIds);
	}

	public static DataObject getLgndDetListDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZALegendDetails", "ID", vciIds);
	}

	public static DataObject getLegndRangeDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZALegendRange", "VCID", vciIds);
	}

	public static DataObject getChartPropDetails(Long viewId) throws Exception
	{
		return byView("ZAChartProperty", viewId);
	}

	/** The view's own properties (theme and others) kept as key and value. */
	public static DataObject getThemePropDetals(Long viewId) throws Exception
	{
		return fetch("ZDBDBObjectProps", new Criteria(new Column("ZDBDBObjectProps", "OBJID"), viewId, EQUAL));
	}

	public static DataObject getPivotViewPropsDetails(Long viewId) throws Exception
	{
		return fetch("ZAPivotViewProps", new Criteria(new Column("ZAPivotViewProps", "ID"), viewId, EQUAL));
	}

	public static DataObject getZAWidgetDetails(Long viewId) throws Exception
	{
		return byView("ZAWidgetConfig", viewId);
	}

	public static DataObject getZAWidgetPropDetails(Long viewId, List<Long> widgetIds) throws Exception
	{
		return byIds("ZAWidgetProperty", "ID", widgetIds);
	}

	public static DataObject getZAWidgetLayoutDetails(Long viewId) throws Exception
	{
		return byView("ZAWidgetLayout", viewId);
	}

	public static DataObject getZAWidgetKeyValueDetails(Long viewId) throws Exception
	{
		return byView("ZAWidgetKeyValue", viewId);
	}

	public static DataObject getVMFilterCriteriaDetails(Long viewId) throws Exception
	{
		return byView("ZAVMFilters", viewId);
	}

	/** The view's join paths with their relations, the relations' columns and their date operations. */
	public static DataObject getPathDetails(Long viewId) throws Exception
	{
		DataObject dao = byView("ZDBPath", viewId);
		List<Long> pathIds = ZDBDoUtil.getValList(dao, "ZDBPath", 1);
		DataObject relInPath = byIds("ZDBRelationsInPath", "PATHID", pathIds);
		dao.append(relInPath);
		dao.append(byIds("ZDBTableRelInfo", "CONSTRAINT_ID", ZDBDoUtil.getValList(relInPath, "ZDBRelationsInPath", 2)));
		dao.append(byIds("ZDBPathRelDateOperation", "PATHID", pathIds));
		return dao;
	}

	public static DataObject getVMFilterRelCriteriaDetails(Long viewId, List<Long> relIds) throws Exception
	{
		return byIds("ZAVMFiltersRelCriteria", "VMFILTERS_ID", relIds);
	}

	public static DataObject getCSToViewDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZACSToView", "VIEWCOLID", vciIds);
	}

	public static DataObject getRangeDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZARange", "ID", vciIds);
	}

	public static DataObject getZDBPropSetDetails(Long viewId) throws Exception
	{
		return byView("ZAPropertySet", viewId);
	}

	private static DataObject byPropSet(String tableName, Long propSetId) throws Exception
	{
		return fetch(tableName, new Criteria(new Column(tableName, "PROPSETID"), propSetId, EQUAL));
	}

	public static DataObject getZDBPropInstanceDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZAPropInstance", propSetId);
	}

	public static DataObject getZDBStringPropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZAStringProp", propSetId);
	}

	public static DataObject getZDBDoublePropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZADoubleProp", propSetId);
	}

	public static DataObject getZDBColorPropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZAColorProp", propSetId);
	}

	public static DataObject getZDBFontPropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZAFontProp", propSetId);
	}

	public static DataObject getZDBMultiValuePropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZAMultiValueProp", propSetId);
	}

	public static DataObject getZDBTholdPropDetails(Long propSetId) throws Exception
	{
		return byPropSet("ZATholdInst", propSetId);
	}

	public static DataObject getPivotCriteriaDetails(Long viewId) throws Exception
	{
		return byView("ZAPVCritProp", viewId);
	}

	public static DataObject getZACustomFormatDetails(Long viewId) throws Exception
	{
		return byView("ZACustomFormat", viewId);
	}

	public static DataObject getZACondFormatDetails(Long viewId, List<Long> vciIds) throws Exception
	{
		return byIds("ZACondFormat", "DATA_AXIS", vciIds);
	}

	public static DataObject getZACondListDetails(Long viewId, List<Long> condFormIds) throws Exception
	{
		return byIds("ZAConditionList", "COND_ID", condFormIds);
	}

	public static DataObject getZRAlertDetails(Long viewId) throws Exception
	{
		return byView("ZRAlert", viewId);
	}

	public static DataObject getZAWCToCFMapperDetails(Long viewId, List<Long> formatIds) throws Exception
	{
		return byIds("ZAWCToCFMapper", "FORMAT_ID", formatIds);
	}

	public static DataObject getZAVCToCFMapperDetails(Long viewId, List<Long> formatIds) throws Exception
	{
		return byIds("ZAVCToCFMapper", "FORMAT_ID", formatIds);
	}

	public static DataObject getZAVCMAToCFMapperDetails(Long viewId, List<Long> formatIds) throws Exception
	{
		return byIds("ZAVCMAToCFMapper", "FORMAT_ID", formatIds);
	}

	/** Writes the configuration of a saved view as the divs the client reads. */
	public static void getViewConfigDiv(Long objId, ZDBRequestHttpImpl request, StringBuilder strBuf) throws Exception
	{
		getViewConfigDiv((AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, request), request, strBuf);
	}

	/** Writes the configuration of a view, with the user's permissions on it. */
	public static void getViewConfigDiv(AnalysisViewConfig avc, ZDBRequestHttpImpl request, StringBuilder strBuf) throws Exception
	{
		ViewConfig parConfig = avc.parentViewId == null ? null : ZDBCacheAPI.getConfig(avc.parentViewId, request);
		Long permObjId = ViewConfig.isNew(avc.viewId) ? avc.parentViewId : avc.viewId;
		int[] perms = ZDBPermissionsHandler.getPermArrForUser(permObjId, request);
		strBuf.append(avc.getConfigAsDiv(parConfig, perms, request));
	}

	/** Writes the configuration of every analysis view that a dashboard's layout holds. */
	public static void getViewConfigDivs(JSONObject layout, ZDBRequestHttpImpl request, StringBuilder strBuf) throws Exception
	{
		Set<Long> viewIds = new LinkedHashSet<Long>();
		collectViewIds(layout, viewIds);
		for (Long viewId : viewIds)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
			if (vc instanceof AnalysisViewConfig)
			{
				getViewConfigDiv((AnalysisViewConfig) vc, request, strBuf);
			}
		}
	}

	private static void collectViewIds(Object node, Set<Long> viewIds)
	{
		if (node instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) node;
			for (String key : obj.keySet())
			{
				Object val = obj.get(key);
				if (("viewId".equalsIgnoreCase(key) || "objId".equalsIgnoreCase(key)) && val instanceof Number)
				{
					viewIds.add(((Number) val).longValue());
				}
				else
				{
					collectViewIds(val, viewIds);
				}
			}
		}
		else if (node instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) node;
			for (int i = 0; i < arr.length(); i++)
			{
				collectViewIds(arr.get(i), viewIds);
			}
		}
	}

	/**
	 * The configuration of a view that is not saved yet, kept in Redis under key as the JSON of its
	 * DataObject. objId is the id the unsaved view goes by.
	 */
	public static ViewConfig getConfigFromRedisDO(String key, ZDBRequest request, long objId) throws Exception
	{
		String json = RedisAPI.get(RedisNameSpace.getInstance(UNSAVED_CONFIG_SPACE), key);
		if (json == null)
		{
			throw new ZDBException(ZAErrorCodes.REFRESH_BROWSER, null, null);
		}
		DataObject fullDo = Json2DoConverter.transformJsonString(json, false);
		return AnalysisViewConfig.getConfigFromDO(fullDo, objId, request);
	}

	/** The geo hierarchy row of the chart's geo column: the one on the X axis, else on the Y axis. */
	public static Row getGeoHrchyRowForGeoCol(DataObject config, ZDBRequest request) throws Exception
	{
		if (!config.containsTable("ZRVCGeoDetails"))
		{
			return null;
		}
		for (int axis : new int[] { XAXIS, YAXIS })
		{
			Iterator<Row> vcis = config.getRows("ZAViewColInst");
			while (vcis.hasNext())
			{
				Row vci = vcis.next();
				if (vci.get(7) != null && vci.get(7).hashCode() == axis)
				{
					Iterator<Row> geoRows = config.getRows("ZRVCGeoDetails");
					while (geoRows.hasNext())
					{
						Row geoRow = geoRows.next();
						if (vci.get(1).equals(geoRow.get(1)))
						{
							return geoRow;
						}
					}
				}
			}
		}
		return null;
	}

	/** The tables related to the named table (itself included), by name. */
	public static Set<String> getRelatedTablesSet(String tableName, ZRGraphModel graphModel) throws Exception
	{
		Set<String> names = new LinkedHashSet<String>();
		names.add(tableName);
		for (Long tableId : ZRGraphUtil.getRelatedTablesId(graphModel, graphModel.getTableIdFromTblName(tableName)))
		{
			names.add((String) graphModel.getTabDetById(tableId)[0]);
		}
		return names;
	}

	/** The tables related to the table (itself included), by object id. */
	public static Set<Long> getRelatedTablesSet(Long tableObjId, ZRGraphModel graphModel) throws Exception
	{
		Set<Long> objIds = new LinkedHashSet<Long>();
		objIds.add(tableObjId);
		for (Long tableId : getRelatedTableIdsSet(tableObjId, graphModel))
		{
			objIds.add(graphModel.getTableObjectIdFromTableId(tableId));
		}
		return objIds;
	}

	/** The ids of the tables related to the table. */
	public static Set<Long> getRelatedTableIdsSet(Long tableObjId, ZRGraphModel graphModel) throws Exception
	{
		return ZRGraphUtil.getRelatedTablesId(graphModel, graphModel.getTableIdFromObjId(tableObjId));
	}

	/** The table and the tables on a parent or child path from it, by object id. */
	public static Set<Long> getParentChildPathTablesSet(Long tableObjId, ZRGraphModel graphModel) throws Exception
	{
		Set<Long> objIds = new LinkedHashSet<Long>();
		objIds.add(tableObjId);
		Long tableId = graphModel.getTableIdFromObjId(tableObjId);
		for (Long relId : ZRGraphUtil.getRelatedTablesId(graphModel, tableId))
		{
			if (ZRGraphUtil.isChild(graphModel, relId, tableId) || ZRGraphUtil.isChild(graphModel, tableId, relId))
			{
				objIds.add(graphModel.getTableObjectIdFromTableId(relId));
			}
		}
		return objIds;
	}

	/** The same through the relationship model. */
	public static Set<Long> getParentChildPathTablesSet(Long tableObjId, ZRRelationshipModel relModel) throws Exception
	{
		Set<Long> objIds = new LinkedHashSet<Long>();
		objIds.add(tableObjId);
		String tableName = (String) relModel.getTabDetByObjId(tableObjId)[0];
		for (String other : relModel.getAllTablesList())
		{
			if (relModel.isChild(other, tableName) || relModel.isChild(tableName, other))
			{
				objIds.add((Long) relModel.getTabDetByName(other)[3]);
			}
		}
		return objIds;
	}

	/** Whether a filter of the view (its criteria or its user filters) is a relative date filter. */
	public static boolean isRelDateFilterApp(DataObject dao) throws Exception
	{
		return hasRelDateFilter(dao, "ZACriteria") || hasRelDateFilter(dao, "ZAVMFilters");
	}

	/** Whether the view's own criteria hold a relative date filter, which a scheduled run works out anew. */
	public static boolean isRelDateFilterAppliedForAdminRunSch(DataObject dao) throws Exception
	{
		return hasRelDateFilter(dao, "ZACriteria");
	}

	/** Rows whose operation (column 5) is the relative date filter. */
	private static boolean hasRelDateFilter(DataObject dao, String tableName) throws Exception
	{
		if (dao == null || !dao.containsTable(tableName))
		{
			return false;
		}
		Iterator<Row> rows = dao.getRows(tableName);
		while (rows.hasNext())
		{
			Object operation = rows.next().get(5);
			if (operation != null && operation.hashCode() == ZAFilterConstants.FILTER_DT_REL_FUNC)
			{
				return true;
			}
		}
		return false;
	}
}
