/*
 * Holds one dashboard's configuration and answers layout, filter, theme and export requests from
 * data loaded once per object. initialize(req) loads the dashboard config rows and the layout
 * DataObject. fetchConfig() loads the view-model filter DataObjects for both models, the timeline
 * and share data, the column and formula lookup maps, and the theme and settings. The static fetch
 * queries are built once under the class lock and reused by every static fetcher. Most getters
 * derive and cache their values lazily, and the layout methods rely on layoutDO, so
 * initialize(req) must run before them.
 */
package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ContainerConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the dashboard's state in instance fields that later getters reuse, so one instance answers
 * many calls without reloading from the database.
 */
public class DashboardViewConfig extends ViewConfig implements ContainerConfig {

	/**
	 * Filled only through setConvDashConfig; initialize passes this object to
	 * ZDBDashboardUtil.convertDashConfig.
	 */
	private Object[][][][] convDashConfig;
	private Object[][][][] convDashConfigNew;
	private JSONObject themeConfig;

	private JSONObject dashSettingsConfig;
	private JSONObject paletteConfig;
	private ArrayList<JSONObject> ufConfig;

	private boolean configFetched = false;
	/**
	 * Guard for fetchConfig(): once true, fetchConfig returns at once and the loaded DataObjects
	 * are reused.
	 */
	private boolean configFetchedOld = false;
	private boolean initialized = false;

	/**
	 * Computed in fetchConfig and returned by isNewDashboardEdited() after that method has run
	 * fetchConfig.
	 */
	private boolean isNewDashboardEdited = false;

	/**
	 * Raw rows from ZDBDashboardUtil.getDashboardConfig; containsChild reads element 0 of each row
	 * as a view id.
	 */
	private List<Object[]> dashConfigRows;
	private List<Long> analysisObjList; // list of id of the views that are analysisView
	private List<Long> analysisObjList_new; // list of id of the views that are analysisView in the new model
	private final Object analysisObjList_new_lock = new Object();

	/**
	 * Written both by getGridViews_new and by setGridViews, so a list set first is returned by
	 * getGridViews_new unchanged.
	 */
	private List<Long> gridObjList; // list of id of the views that are gridViews
	private final Object gridObjList_lock = new Object();

	private JSONObject typeVSIdMap;
	/**
	 * Set only through setInnerViews; getAllInnerViews returns a copy of it for dashboards that
	 * are not in the new model.
	 */
	private List<Long> innerViewsList; // innerviews across all the combinations of layout.
	private List<Long> innerViewsList_new; // innerviews across all the combinations of layout in the new model
	private List<Row> innerViewRows; // all layout rows in the new model
	private final Object innerViewRows_lock = new Object();
	/**
	 * All static queries stay null until the static initialize() builds them; a null
	 * zdbBaseFetchQuery is the "not yet built" marker.
	 */
	private static SelectQuery zdbBaseFetchQuery = null; // base details for the view
	private static SelectQuery vmFilterCriteriaFetchQuery = null; // criteria for vm filters
	private static SelectQuery vmFilterMappingFetchQuery = null; // level mapping for the vm filters
	private static SelectQuery vmFilterRelCriteriaFetchQuery = null; // relcriteria for the vm filters
	private static SelectQuery timelineDetFetchQuery = null;
	private static SelectQuery themeQuery = null;
	private static SelectQuery dashsettingsQuery = null;
	private static SelectQuery shareHandlingDetFetchQuery = null;
	
	private static SelectQuery vmFilterEnabledUserFiltersFetchQuery = null; // enabledUF table for the vm filters old
	private static SelectQuery vmFilterReportLvlMapFetchQuery = null; //report level mapping of enabledUF table old
	private static SelectQuery vmFilterEnabledUserFiltersFetchQuery_new = null; // enabledUF table for the vm filters new
	private static SelectQuery vmFilterReportLvlMapFetchQuery_new = null; //report level mapping of enabledUF table new
	
	private JSONObject vmfLabelNameVSCCMap = null;
	/**
	 * Export config rows, loaded on the first getExportIterator call and reused for every later
	 * export type.
	 */
	private List<Object[]> export;

	/**
	 * Assigned only in initialize(req); containsChild_new, the inner-view and row getters and the
	 * layout config methods read it.
	 */
	private DataObject layoutDO;
	public DataObject baseDO;
	public DataObject vmfDo;
	DataObject vmfRelDo;
	DataObject tlDo; // Time line config DO
	DataObject vmfMapDo;
	DataObject themeDO;
	DataObject dashSettingsDO;

	DataObject shareHandlingDo; // contains the enabled user filters for share users at dashboard level

	DataObject vmfEnabledUserFiltersDo_old; //enabled user filters of the dashboard (old model)

	DataObject vmfReportLvlMapDo_old; //Report level mapping of vmfEnabledUserFiltersDo_old
	
	DataObject vmfEnabledUserFiltersDo_new; //enabled user filters of the dashboard (new model)
        
	DataObject vmfReportLvlMapDo_new; //Report level mapping of vmfEnabledUserFiltersDo_new


	/**
	 * Changes only through setUFPresent; nothing in this class derives it.
	 */
	private boolean isUFPresent = false;
	private boolean isFullWidthDashboard = false;

	public int noOfViews = 0;

	public DashboardViewConfig() {

		// isImmutable comes from ViewConfig and is set for every instance built here.
		isImmutable = true;
	}

	private static synchronized void initialize() throws DataAccessException {

		// zdbBaseFetchQuery is assigned first, so once it is non-null later callers return at once
		// instead of rebuilding the queries.
		if (zdbBaseFetchQuery != null)
		{
			return;
		}
		// A null Criteria gives unfiltered table queries; each static fetcher passes its own
		// per-object criteria to AnalysisConfigUtil.getDO together with the query.
		Criteria cr = null;
		zdbBaseFetchQuery = QueryConstructor.get("ZDBDBObject", cr);

		vmFilterCriteriaFetchQuery = getVMFSelectQuery();
		vmFilterMappingFetchQuery = getVMFLevelMapSelectQuery();
		vmFilterRelCriteriaFetchQuery = QueryConstructor.get("ZAVMFiltersRelCriteria", cr);
		timelineDetFetchQuery = QueryConstructor.get("ZRTimelineDet", cr);
		themeQuery = QueryConstructor.get("ZDBDashboardCSS", cr);
		dashsettingsQuery = QueryConstructor.get("ZDBDBObjectProps", cr);
		shareHandlingDetFetchQuery = QueryConstructor.get("Shareuser_Dashboard_UF_OldModel", cr);
		vmFilterEnabledUserFiltersFetchQuery = QueryConstructor.get("ZAVMFiltersEnabledUserFilters_old", cr);
		vmFilterReportLvlMapFetchQuery = getVMFReportLevelMapSelectQuery();
		vmFilterEnabledUserFiltersFetchQuery_new = QueryConstructor.get("ZAVMFiltersEnabledUserFilters_new", cr);
		vmFilterReportLvlMapFetchQuery_new = getVMFReportLevelMapSelectQuery_new();
	}

	@Override
	public void initialize(ZDBRequest req) throws Exception {
		// When ViewConfig.isNew(viewId) is true nothing is loaded, so layoutDO and dashConfigRows
		// stay null and the layout getters have nothing to read.
		if (ViewConfig.isNew(viewId) || initialized) {
			return;
		}
		initViewPermissions(req);

		// dashConfigRows is set before convertDashConfig receives this object, and layoutDO before
		// isAllViewsFullWidth does.
		dashConfigRows = ZDBDashboardUtil.getDashboardConfig(viewId);
		ZDBDashboardUtil.convertDashConfig(this, req);
		layoutDO = ZDBDashboardUtils.getZRDashboardLayoutDO(viewId);
		isFullWidthDashboard = ZDBDashboardUtil.isAllViewsFullWidth(this, req);
		// The export conversion runs only when isAllViewsFullWidth returned true; the flag is also
		// kept for isFullWidthDashboard().
		if (isFullWidthDashboard) {
			ZDBDashboardUtil.convertDashConfigFromLayoutForExport(this, req);
		}
		initialized = true; // set only once every load above has succeeded
	}

	/**
	 * Loads the object's config, then copies the column list into the request at most once per
	 * request. Example: on a fresh request the attribute is null, so setColListToReq runs and the
	 * attribute becomes true; a second call on that request skips the copy.
	 */
	public void fetchConfig(ZDBRequest req) throws Exception {
		fetchConfig();
		Boolean configFetchForRequest = (Boolean) req.getAttribute("ZA_DASH_COLUMNID_VS_TABLEOBJID_FETCHED");
		// A missing attribute and an explicit false are treated the same, so only a true value
		// skips the copy.
		if (configFetchForRequest == null || configFetchForRequest == false) {
			configFetchForRequest = false;
		}
		if (!configFetchForRequest) {
			ViewConfigUtil.setColListToReq(req, this);
		}

		req.setAttribute("ZA_DASH_COLUMNID_VS_TABLEOBJID_FETCHED", true);
	}

	/**
	 * Order matters: the filter ids taken from vmfDo feed the relation, mapping and enabled-filter
	 * queries, and the enabled-filter ids feed the report-level queries. configFetchedOld is set
	 * last, so an exception leaves it false and the next call reloads everything.
	 */
	public void fetchConfig() throws Exception {

		if (configFetchedOld) {
			return;
		}
		isNewDashboardEdited = ZDBDashboardUtils.isNewDashboardEdited(this);
		baseDO = getZDBBaseDO(viewId);

		vmfDo = getVMFilterCriteriaDetails(viewId);
		// Ids come from column 1 of the ZAVMFilters rows; they narrow the next five fetches to
		// this dashboard's filters.
		List<Long> vmfIds = ZDBDoUtil.getValList(vmfDo, "ZAVMFilters", 1);
		vmfRelDo = getVMFilterRelCriteriaDetails(viewId, vmfIds);
		vmfMapDo = getVMFilterMappingDetails(viewId, vmfIds);

		vmfEnabledUserFiltersDo_old = getVMFilterEnabledUserFilterDo(viewId, vmfIds);
		List<Long> enabledUFIds = ZDBDoUtil.getValList(vmfEnabledUserFiltersDo_old, "ZAVMFiltersEnabledUserFilters_old", 1);
		vmfReportLvlMapDo_old = getVMFilterReportLvlMapDo(viewId, enabledUFIds);
		
		vmfEnabledUserFiltersDo_new = getVMFilterEnabledUserFilterDo_new(viewId, vmfIds);
		List<Long> enabledUFIds_new = ZDBDoUtil.getValList(vmfEnabledUserFiltersDo_new, "ZAVMFiltersEnabledUserFilters_new", 1);
		vmfReportLvlMapDo_new = getVMFilterReportLvlMapDo_new(viewId, enabledUFIds_new);

		tlDo = getTimelineFilterDetails(viewId);
		shareHandlingDo = getvmFShareModelDO(viewId);

		// Sets are used so that a column or formula referenced by several filters or mappings is
		// looked up only once.
		Set<Long> colIds = new HashSet<>();
		Set<Long> formulaIds = new HashSet<>();

		// Only the ZAVMFilters pass gives a formula column index (21); the other three DataObjects
		// add only column ids, taken from index 3.
		ViewConfigUtil.processForIds("ZAVMFilters", vmfDo, colIds, formulaIds, 3, 21); //No I18N
		ViewConfigUtil.processForIds("ZAVMFiltersMapping", vmfMapDo, colIds, formulaIds, 3, null); //No I18N
		ViewConfigUtil.processForIds("ZAVMFiltersReportLevelMapping_old", vmfReportLvlMapDo_old, colIds, formulaIds, 3, null); //No I18N
		ViewConfigUtil.processForIds("ZAVMFiltersReportLevelMapping_new", vmfReportLvlMapDo_new, colIds, formulaIds, 3, null); //No I18N

		Long[] colIdArr = new Long[colIds.size()];
		colIds.toArray(colIdArr);
		Long[] formulaIdArr = new Long[formulaIds.size()];
		formulaIds.toArray(formulaIdArr);

		// These inherited maps are what getUserFilterRelatedTableObjs uses to turn filter column
		// and formula ids into table object ids.
		colIdTabObjIdMap = ViewConfigUtil.getColDetailsData(colIdArr, this);
		formulaParObjIdMap = ViewConfigUtil.getFormulaDetailsData(formulaIdArr, this);

		// Theme and settings are reloaded here even if getThemeConfig or getdashSettingsConfig
		// already loaded them earlier.
		initTheme();
		initdashSettings();
		configFetchedOld = true;
	}

	public boolean isNewDashboardEdited() throws Exception {
		fetchConfig();
		return isNewDashboardEdited;
	}

	public List<Long> getAnalysisViews_new() throws Exception {

		// Double-checked lazy load: the list is built in a local variable and assigned only at the
		// end, so an exception leaves the field null and the next call rebuilds it.
		if (analysisObjList_new == null) // first check for lazy-load and create
		{
			synchronized (analysisObjList_new_lock) {
				if (analysisObjList_new == null) // double check for lazy-load and create
				{
					List<Long> analysisObjList_new = new ArrayList<>();
					// Walks a copy of the new-model inner view ids, so this needs layoutDO from
					// initialize(req).
					Iterator<Long> iterator = getAllInnerViews_new().iterator();
					while (iterator.hasNext()) {
						Long id = iterator.next();
						Object[] idVC = ZDBDataAPI.getViewDetailsForGridWOE(id);
						// Index 8 of the view details holds the view type; only the type codes 2,
						// 3, 4 and 8 are counted as analysis views.
						int type = (Integer) idVC[8];
						if (type == 2 || type == 3 || type == 4 || type == 8) {
							analysisObjList_new.add(id);
						}
					}
					this.analysisObjList_new = analysisObjList_new;
				}
			}
		}
		return analysisObjList_new;
	}

	public List<Long> getGridViews_new() throws Exception {
		// Follows the same lazy pattern as getAnalysisViews_new, but the field is shared with
		// setGridViews, so a list set there is never replaced here.
		if (gridObjList == null) {
			synchronized (gridObjList_lock) {
				if (gridObjList == null) {
					List<Long> gridObjList = new ArrayList<>();
					Iterator<Long> iterator = getAllInnerViews_new().iterator();
					while (iterator.hasNext()) {
						Long id = iterator.next();
						Object[] idVC = ZDBDataAPI.getViewDetailsForGridWOE(id);
						int type = (Integer) idVC[8];
						// The grid-type test is delegated to ZDBDashboardUtil.isGridView instead
						// of being a fixed list of codes.
						if (ZDBDashboardUtil.isGridView(type)) {
							gridObjList.add(id);
						}
					}
					this.gridObjList = gridObjList;
				}
			}
		}
		return gridObjList;
	}

	public List<Long> getAllInnerViews_new() throws Exception {
		// Computed once without a lock; layout rows are selected by column 4 against "VIEW", and
		// column 3 of each is kept as the view id.
		if (innerViewsList_new == null) {
			Criteria cr = new Criteria(new Column("ZRDashboardLayout", 4), "VIEW", 0); //No I18N
			innerViewsList_new = ZDBDoUtil.getValListFromIterator(layoutDO.getRows("ZRDashboardLayout", cr), 3);
		}
		// Returns a new list, so callers may change it without touching the cached ids.
		return new ArrayList<>(innerViewsList_new);
	}

	/**
	 * Caches every ZRDashboardLayout row under its own lock; unlike getAllInnerViews_new, it
	 * returns the cached list itself rather than a copy.
	 */
	public List<Row> getAllInnerRows() throws Exception {
		if (innerViewRows == null) {
			synchronized (innerViewRows_lock) {
				if (innerViewRows == null) {
					List<Row> innerViewRows = new ArrayList<>();

					for (Iterator<Row> rowIterator = layoutDO.getRows("ZRDashboardLayout"); rowIterator.hasNext();) { //No I18N
						Row rw = rowIterator.next();
						innerViewRows.add(rw);
					}

					this.innerViewRows = innerViewRows;
				}
			}
		}
		return innerViewRows;
	}

	/**
	 * Reads the enableAllUserFilters property of one layout entry: "1" gives true and any other
	 * stored string gives false. When no such property row exists the result defaults to true.
	 */
	public Boolean getEnableAllUserFilterForRow(Long configId) throws Exception {

		Criteria cr_viewProp = new Criteria(new Column("ZRDViewProp", 1), configId, 0);

		cr_viewProp = cr_viewProp.and(new Criteria(new Column("ZRDViewProp", "PROPNAME"), "enableAllUserFilters", 0));

		for (Iterator<Row> propsIterator = layoutDO.getRows("ZRDViewProp", cr_viewProp); propsIterator.hasNext();) {

			Row propRow = propsIterator.next();

			String propName = (String) propRow.get(2);

			if ("enableAllUserFilters".equals(propName)) {
				return ((String) propRow.get(3)).equals("1");
			}

		}

		return true;

	}

	/**
	 * Finds the showUF property of a layout entry. If the entry exists but has no such property,
	 * an unsaved ZRDViewProp row with value "0" is built and returned without being added to
	 * layoutDO. If no layout row matches configId, the result is null.
	 */
	public Row getUserFilterRow(Long configId) throws Exception {
		Row rw;
		Row ufPropRow;

		Criteria cr = new Criteria(new Column("ZRDashboardLayout", 1), configId, 0);

		Criteria cr_viewProp = new Criteria(new Column("ZRDViewProp", 1), configId, 0);

		// Only the first matching layout row matters, since every path through the loop body
		// returns.
		for (Iterator<Row> rowIterator = layoutDO.getRows("ZRDashboardLayout", cr); rowIterator.hasNext();) {
			rw = rowIterator.next();
			for (Iterator<Row> propsIterator = layoutDO.getRows("ZRDViewProp", cr_viewProp); propsIterator.hasNext();) {
				ufPropRow = propsIterator.next();
				if ("showUF".equals((String) ufPropRow.get(2))) {
					return ufPropRow;
				}
			}
			ufPropRow = new Row("ZRDViewProp");
			ufPropRow.set(1, configId);
			ufPropRow.set(2, "showUF");
			ufPropRow.set(3, "0");
			return ufPropRow;
		}
		return null;
	}

	/**
	 * Works like getUserFilterRow, but for the applyDashUF property, and the row built when the
	 * property is absent defaults to "1" instead of "0".
	 */
	public Row getApplyUFRow(Long configId) throws Exception {
		Row rw;
		Row applyUFPropRow;
		Criteria cr = new Criteria(new Column("ZRDashboardLayout", 1), configId, 0);

		Criteria cr_viewProp = new Criteria(new Column("ZRDViewProp", 1), configId, 0);

		for (Iterator<Row> rowIterator = layoutDO.getRows("ZRDashboardLayout", cr); rowIterator.hasNext();) {
			rw = rowIterator.next();
			for (Iterator<Row> propsIterator = layoutDO.getRows("ZRDViewProp", cr_viewProp); propsIterator.hasNext();) {
				applyUFPropRow = propsIterator.next();
				if ("applyDashUF".equals((String) applyUFPropRow.get(2))) {
					return applyUFPropRow;
				}
			}
			applyUFPropRow = new Row("ZRDViewProp");
			applyUFPropRow.set(1, configId);
			applyUFPropRow.set(2, "applyDashUF");
			applyUFPropRow.set(3, "1");
			return applyUFPropRow;
		}
		return null;
	}

	/**
	 * Checks new-model membership by looking for a layout row whose column 3 matches the child id;
	 * a DataAccessException is logged and reported as false.
	 */
	public boolean containsChild_new(Long childObjId) {
		try {
			Criteria cr = new Criteria(new Column("ZRDashboardLayout", 3), childObjId, 0);
			Row row = layoutDO.getRow("ZRDashboardLayout", cr);
			return row != null;
		} catch (DataAccessException ex) {
			Logger.getLogger(DashboardViewConfig.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}

	public DataObject getVMFDo_new(ZDBRequest req) throws Exception {
		// Unlike getVMFDo, this does not call fetchConfig and ignores req, so vmfDo must already
		// have been loaded or this throws.
		return (DataObject) vmfDo.clone();  // callers get a copy of the cached DO
	}

	/**
	 * Also skips fetchConfig; vmfRelDo is set only there.
	 */
	public DataObject getVmfRelDO_new() throws Exception {
		return (DataObject) vmfRelDo.clone(); // callers get a copy of the cached DO
	}

	public DataObject getTLDO_new() throws Exception {
		return (DataObject) tlDo.clone(); // callers get a copy of the cached DO
	}

	/**
	 * If no timeline row was stored for the dashboard, falls back to the database-level range from
	 * ZDBCacheAPI; otherwise it uses DEF_RANGE of the first ZRTimelineDet row. tlDo must already
	 * be loaded by fetchConfig.
	 */
	public String getTimelineRangeForDashboard_new(ZDBRequest req) throws Exception {
		return tlDo.isEmpty() ? ZDBCacheAPI.getDBConfig(getDBID(), req).getTimelineRangeForDB() : tlDo.getFirstRow("ZRTimelineDet").get("DEF_RANGE").toString();
	}

	/**
	 * The live layout uses export flag false and passes the caller's URL and id map;
	 * getConfigForExport passes true and no map.
	 */
	public JSONObject getConfig(ZDBRequest req, Map urlNdIds) throws Exception {
		return ZDBDashboardUtils.getLayoutConfig(req, layoutDO, viewId, false, urlNdIds);
	}

	public JSONObject getConfigForExport(ZDBRequest req) throws Exception {
		return ZDBDashboardUtils.getLayoutConfig(req, layoutDO, viewId, true, null);
	}

	public ZDBDLayoutIterator getLayoutIterator(JSONObject layoutConfig) throws Exception {
		return new ZDBDLayoutIterator(layoutDO, layoutConfig);
	}

	/**
	 * Hands the constructor a filtered row iterator, whereas getLayoutIterator gives it the whole
	 * layoutDO.
	 */
	public ZDBDLayoutIterator getLayoutIteratorForMobile(JSONObject layoutConfig) throws Exception {
		// excludes spacer and blank units
		Criteria cr = new Criteria(new Column("ZRDashboardLayout", 4), new Object[]{"SPACER", "BLANK"}, 9); //No I18N
		Iterator<Row> row_iterator = layoutDO.getRows("ZRDashboardLayout", cr); //No I18N
		return new ZDBDLayoutIterator(row_iterator, layoutDO, layoutConfig);
	}

	/**
	 * Loads the theme on demand; fetchConfig also fills it through initTheme.
	 */
	public JSONObject getThemeConfig() throws Exception {
		if (themeConfig == null) {
			initTheme();
		}
		return themeConfig;
	}

	public JSONObject getdashSettingsConfig() throws Exception {
		if (dashSettingsConfig == null) {
			initdashSettings();
		}
		return dashSettingsConfig;
	}

	public ArrayList<JSONObject> getUFConfig(ZDBRequest req) throws Exception {
		// Built once from the first request's data; the req argument of later calls is ignored.
		if (ufConfig == null) {
			ufConfig = ZDBDashboardUtils.getUFConfig(this, req);
		}
		return ufConfig;
	}

	public ZDBDashboardIterator getExportIterator(ZDBRequest req, int exportType) throws Exception {
		if (export == null) {
			export = ZDBDashboardUtils.getDashboardConfig(viewId); //No I18N
		}
		// Type 0 gives the PDF iterator and any other value the HTML one; the export layout config
		// is rebuilt on every call, while the rows are cached.
		switch (exportType) {
			case 0: {
				return new ZDBDLayoutPdfIterator(export, getConfigForExport(req));
			}
			default: {
				return new ZDBDLayoutHTMLIterator(export, getConfigForExport(req));
			}
		}
	}

	public boolean isEmpty() throws Exception {

		// True when the layout has no "VIEW" rows; needs layoutDO from initialize(req).
		return getAllInnerViews_new().isEmpty();
	}

	public JSONObject getLayoutResponse(ZDBRequest req, String imgURLPrefix, Long objId, Long dbId) throws Exception {
		// The raw map is echoed back under "imageFormats" by the three-argument overload; this
		// variant adds the object and database ids.
		HashMap urlNdIds = new HashMap();
		urlNdIds.put("imgURLPrefix", imgURLPrefix);
		urlNdIds.put("objId", objId);
		urlNdIds.put("dbId", dbId);
		return getLayoutResponse(req, urlNdIds, false);
	}

	public JSONObject getLayoutResponse(ZDBRequest req, String imgURLPrefix) throws Exception {
		HashMap urlNdIds = new HashMap();
		urlNdIds.put("imgURLPrefix", imgURLPrefix);
		return getLayoutResponse(req, urlNdIds, false);
	}

	/**
	 * Builds the full layout response. Most values are recomputed per call, while the view lists,
	 * theme and palette come from this object's caches.
	 */
	public JSONObject getLayoutResponse(ZDBRequest req, Map urlNdIds, boolean fromSlideShow) throws Exception {

		JSONObject resp = new JSONObject();
		resp.put("layout", getConfig(req, urlNdIds)); //No I18N
		// themes is put before palette so getThemeConfig has loaded themeConfig, which
		// getDashClrPalette reads without a null check.
		resp.put("themes", getThemeConfig()); //No I18N
		resp.put("settings", getdashSettingsConfig()); //No I18N
		resp.put("palette", getDashClrPalette(req)); //No I18N
		// A slideshow request takes its permission string from the slideshow handler; any other
		// request gets the user's permission on this view.
		resp.put("permLevel", fromSlideShow ? ZDBPermissionsHandler.getSlideshowPermissionsAsString(viewId, req) : ZDBPermissionsHandler.getPermissionForUser(viewId, req)); //No I18N
		resp.put("qLimit", ZDBDashboardUtils.getGlobalDashQSize()); //No I18N
		resp.put("preloadQLimit", ZDBDashboardUtils.getGlobalPreloadVMFQSize());
		resp.put("canPreLoad", req.getAttribute("CANPRELOAD"));
		// Both counts trigger the lazy analysis and grid list builds, which look up the details of
		// each inner view.
		resp.put("analysisViewCount", getAnalysisViews_new().size()); //No I18N
		resp.put("gridViewCount", getGridViews_new().size()); //No I18N
		// viewDet is inherited from ViewConfig; index 1 supplies the display name and index 10 the
		// description.
		resp.put("displayName", (String) viewDet[1]); //No I18N
		resp.put("description", (String) viewDet[10]); //No I18N
		resp.put("sliderBounds", ZDBDashboardUtils.getSliderbounds(req)); //No I18N
		resp.put("vmfReportLevelMap", ZDBDashBoardUFUtil.checkAndGetAllVMFilterReportLevelMap(this, req)); //No I18N
		resp.put("isPublic", ZDBCacheAPI.getConfig(viewId, req).isViewPublic());
		resp.put("imageFormats", new JSONObject(urlNdIds)); //No I18N
		return resp;
	}

	/**
	 * Export response: the export layout, theme, palette and names only, with no settings,
	 * permissions, queue limits or view counts.
	 */
	public JSONObject getLayoutResponseForExport(ZDBRequest req) throws Exception {

		JSONObject resp = new JSONObject();
		resp.put("layout", getConfigForExport(req)); //No I18N
		resp.put("themes", getThemeConfig()); //No I18N

		resp.put("palette", getDashClrPalette(req)); //No I18N

		resp.put("displayName", (String) viewDet[1]); //No I18N
		resp.put("description", (String) viewDet[10]); //No I18N
		return resp;
	}

	public static DataObject getZDBBaseDO(Long objId) throws Exception {
		// Every static fetcher first calls initialize() so its shared query exists before use.
		initialize();
		Criteria cr = new Criteria(new Column("ZDBDBObject", "ID"), objId, 0); //No I18N
		return AnalysisConfigUtil.getDO(zdbBaseFetchQuery, objId, cr);
	}

	/**
	 * Criteria: (object status 1 AND column status 1) OR formula column status 1, all ANDed with
	 * the dashboard's VIEWID. So a filter qualifies through either a live column on a live object
	 * or a live formula column.
	 */
	public static DataObject getVMFilterCriteriaDetails(long objId) throws Exception {
		initialize();
		Criteria colStatusCri = new Criteria(new Column("ZDBDBObject", "STATUS"), 1, 0); //No I18N
		colStatusCri = colStatusCri.and(new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0));
		Criteria formulaColStatusCri = new Criteria(new Column("ZDBFormulaColumn", "STATUS"), 1, 0);
		Criteria cri = new Criteria(new Column("ZAVMFilters", "VIEWID"), objId, 0); //No I18N
		colStatusCri = colStatusCri.or(formulaColStatusCri);
		colStatusCri = colStatusCri.and(cri);
		DataObject dao = AnalysisConfigUtil.getDO(vmFilterCriteriaFetchQuery, objId, colStatusCri);
		// The vmf.modify.exclude setting defaults to "true" and is compared case-insensitively;
		// when on, column 6 of every fetched ZAVMFilters row is set to false in the returned
		// DataObject.
		boolean modifyExclude = ZDBGlobalSettings.get("vmf.modify.exclude", "true").equalsIgnoreCase("true");
		if (modifyExclude) {
			Iterator<Row> ite = dao.getRows("ZAVMFilters");
			while (ite.hasNext()) {
				Row aRow = ite.next();
				aRow.set(6, false);
			}
		}
		return dao;
	}

	/**
	 * Restricts relation criteria to the given filter ids by passing the list as an array value.
	 */
	public static DataObject getVMFilterRelCriteriaDetails(long objId, List<Long> relIds) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZAVMFiltersRelCriteria", "VMFILTERS_ID"), relIds.toArray(), 8); // No I18N
		return AnalysisConfigUtil.getDO(vmFilterRelCriteriaFetchQuery, objId, cr);
	}

	/**
	 * Mapping rows are kept only when the mapped column and its parent object both have status 1
	 * and the row belongs to one of the given filters.
	 */
	public static DataObject getVMFilterMappingDetails(long objId, List<Long> vmfIds) throws Exception {
		initialize();
		Criteria colStatusCri = new Criteria(new Column("ZDBDBObject", "STATUS"), 1, 0); //No I18N
		colStatusCri = colStatusCri.and(new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0));
		Criteria cri = new Criteria(new Column("ZAVMFiltersMapping", "ZAVMFILTERS_ID"), vmfIds.toArray(), 8); //No I18N
		colStatusCri = colStatusCri.and(cri);
		return AnalysisConfigUtil.getDO(vmFilterMappingFetchQuery, objId, colStatusCri);
	}

	public static DataObject getTimelineFilterDetails(long objId) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZRTimelineDet", "DASHBOARDID"), objId, 0); //No I18N
		return AnalysisConfigUtil.getDO(timelineDetFetchQuery, objId, cr);
	}

	public static DataObject getThemeDO(long objId) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZDBDashboardCSS", "DASHBOARDID"), objId, 0); //No I18N
		return AnalysisConfigUtil.getDO(themeQuery, objId, cr);
	}

	/**
	 * Settings rows are narrowed to this object and then by PROPKEY against "dash.".
	 */
	public static DataObject getdashSettingsDO(long objId) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZDBDBObjectProps", "OBJID"), objId, 0); //No I18N
		cr = cr.and(new Criteria(new Column("ZDBDBObjectProps", "PROPKEY"), "dash.", 10)); //No I18N
		return AnalysisConfigUtil.getDO(dashsettingsQuery, objId, cr);
	}

	public static DataObject getvmFShareModelDO(long objId) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("Shareuser_Dashboard_UF_OldModel", "ID"), objId, 0); //No I18N
		return AnalysisConfigUtil.getDO(shareHandlingDetFetchQuery, objId, cr);
	}

	/**
	 * The old and new enabled-filter fetchers differ only in table and query; both are keyed by
	 * the filter ids from vmfDo.
	 */
	public static DataObject getVMFilterEnabledUserFilterDo(long objId, List<Long> vmfIds) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZAVMFiltersEnabledUserFilters_old", "ZAVMFILTERS_ID"), vmfIds.toArray(), 8); // No I18N
		return AnalysisConfigUtil.getDO(vmFilterEnabledUserFiltersFetchQuery, objId, cr);
	}
	
	public static DataObject getVMFilterEnabledUserFilterDo_new(long objId, List<Long> vmfIds) throws Exception {
		initialize();
		Criteria cr = new Criteria(new Column("ZAVMFiltersEnabledUserFilters_new", "ZAVMFILTERS_ID"), vmfIds.toArray(), 8); // No I18N
		return AnalysisConfigUtil.getDO(vmFilterEnabledUserFiltersFetchQuery_new, objId, cr);
	}

	/**
	 * Report-level mappings are kept when the mapped column and its parent object have status 1
	 * and the row belongs to one of the enabled-filter ids taken from the old-model DataObject.
	 */
	public static DataObject getVMFilterReportLvlMapDo(long objId, List<Long> enabledUserFilterIds) throws Exception {
		initialize();
		Criteria colStatusCri = new Criteria(new Column("ZDBDBObject", "STATUS"), 1, 0); //No I18N
		colStatusCri = colStatusCri.and(new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0));
		Criteria cri = new Criteria(new Column("ZAVMFiltersReportLevelMapping_old", "ZAVMFILTERSENABLED_ID"), enabledUserFilterIds.toArray(), 8); //No I18N
		colStatusCri = colStatusCri.and(cri);
		return AnalysisConfigUtil.getDO(vmFilterReportLvlMapFetchQuery, objId, colStatusCri);
	}
	
	public static DataObject getVMFilterReportLvlMapDo_new(long objId, List<Long> enabledUserFilterIds) throws Exception {
		initialize();
		Criteria colStatusCri = new Criteria(new Column("ZDBDBObject", "STATUS"), 1, 0); //No I18N
		colStatusCri = colStatusCri.and(new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0));
		Criteria cri = new Criteria(new Column("ZAVMFiltersReportLevelMapping_new", "ZAVMFILTERSENABLED_ID"), enabledUserFilterIds.toArray(), 8); //No I18N
		colStatusCri = colStatusCri.and(cri);
		return AnalysisConfigUtil.getDO(vmFilterReportLvlMapFetchQuery_new, objId, colStatusCri);
	}

	public Object[][][][] getConvDashboardConfig() {
		return convDashConfig;
	}

	public Object[][][][] getConvDashboardConfig_new() {

		return convDashConfigNew;
	}

	/**
	 * themeConfig must already be loaded by initTheme or getThemeConfig; the settings getter below
	 * has the same need.
	 */
	public String getThemeJSONString() {
		return themeConfig.toString();
	}

	public String getdashSettingsJSONString() {
		return dashSettingsConfig.toString();
	}

	/**
	 * Returns the palette named in the theme, cached after the first successful lookup. If the
	 * lookup throws, "palette" is removed from themeConfig and null is returned. Example: theme
	 * names an unknown palette, the first call fails and removes the key, and every later call
	 * returns null at once without retrying.
	 */
	public JSONObject getDashClrPalette(ZDBRequest req) throws Exception {
		if (themeConfig.has("palette")) //No I18N
		{
			if (paletteConfig == null) {
				String curPlt = themeConfig.getString("palette"); //No I18N
				try {
					paletteConfig = ZAColorModelUtil.getColorInfo(curPlt, getDBID(), req, null);
				} catch (Exception e) {
					themeConfig.remove("palette"); //No I18N
					Logger.getLogger(DashboardViewConfig.class.getName()).log(Level.SEVERE, "DashPalette Not fount:" + getDBID(), 3);
					return null;
				}				
			}
			return paletteConfig;
		} else {
			return null;
		}
	}

	/**
	 * Falls back to defaultValue when the theme lacks propKey; themeConfig must be non-null.
	 */
	public String getThemePropVal(String propKey, String defaultValue) throws Exception {
		if (themeConfig.has(propKey)) {
			return themeConfig.getString(propKey);
		} else {
			return defaultValue;
		}
	}

	public List<Object[]> getDashConfigRows() {
		return dashConfigRows;
	}

	public boolean isUFPresent() {
		return isUFPresent;
	}

	public boolean isFullWidthDashboard() {
		return isFullWidthDashboard;
	}

	/**
	 * Returns the value it stores, so callers can set and test in one expression.
	 */
	public boolean setUFPresent(boolean ufPresent) {
		isUFPresent = ufPresent;
		return ufPresent;
	}

	public List<Long> getAnalysisViews(ZDBRequest req) throws Exception {
		// For the old model this returns whatever setAnalysisViews stored, which is null if it was
		// never called.
		return ZDBDashboardUtils.isNewDashboard(this, req) ? getAnalysisViews_new() : analysisObjList;
	}

	public void setAnalysisViews(List<Long> analysisObjList) {
		this.analysisObjList = analysisObjList;
	}

	public void setGridViews(List<Long> gridObjList) {
		this.gridObjList = gridObjList;
	}

	public void setTypeVsIdMap(HashMap<Integer, ArrayList<Long>> typeVsIdMap) {
		// Stored as JSON so getTypeVsIdMap can return it as a string directly.
		this.typeVSIdMap = new JSONObject(typeVsIdMap);
	}

	public String getTypeVsIdMap() {
		return typeVSIdMap.toString();
	}

	/**
	 * New-model dashboards derive the ids from layoutDO. Otherwise initialize(req) runs (a no-op
	 * once done) and a copy of the list from setInnerViews is returned.
	 */
	public List<Long> getAllInnerViews(ZDBRequest req) throws Exception {
		
		if(ZDBDashboardUtils.isNewDashboard(this, req)){
			return getAllInnerViews_new();
		}

		initialize(req);

		return new ArrayList<>(innerViewsList);
	}

	public void setInnerViews(List<Long> objList) {
		innerViewsList = objList;
	}

	public void setConvDashConfig(Object[][][][] dashConfigRows) {
		this.convDashConfig = dashConfigRows;
	}

	public void setConvDashConfig_new(Object[][][][] dashConfigRows) {
		this.convDashConfigNew = dashConfigRows;
	}

	@Override
	public boolean containsChild(Long childObjId) {
		if (layoutDO != null) {
			try {
				for (Iterator<Row> iterator = layoutDO.getRows("ZRDashboardLayout"); iterator.hasNext();) {
					Row row = iterator.next();
					Long viewId = (Long) (row.get(3));

					if (viewId != null && childObjId.longValue() == viewId.longValue()) {
						return true;
					}
				}
			} catch (DataAccessException e) {
				return false;
			}

		}

		if (dashConfigRows != null) {
			for (int i = 0, j = dashConfigRows.size(); i < j; i++) {
				Object[] row = dashConfigRows.get(i);
				Long viewId = (Long) (row[0]);

				if (viewId != null && childObjId.longValue() == viewId.longValue()) {
					return true;
				}
			}
		}

		return false;
	}

	public DataObject getVMFDo(ZDBRequest req) throws Exception {
		// Uses the request overload, so the column list is also copied into req once per request.
		fetchConfig(req);
		return (DataObject) vmfDo.clone(); // callers get a copy of the cached DO
	}

	/**
	 * Unlike the clone-returning getters, this and getVMFShareHandlingDO_Old hand out the cached
	 * DataObject itself.
	 */
	public DataObject getTLDO() throws Exception {
		fetchConfig();
		return tlDo;
	}

	public DataObject getVMFShareHandlingDO_Old() throws Exception {
		fetchConfig();
		return shareHandlingDo;
	}

	public DataObject getVmfRelDO() throws Exception {
		fetchConfig();
		return (DataObject) vmfRelDo.clone(); // callers get a copy of the cached DO
	}

	public DataObject getvmfMapDO() throws Exception {
		fetchConfig();
		return (DataObject) vmfMapDo.clone(); // callers get a copy of the cached DO
	}

	public DataObject getvmfEnabledUserFiltersDO() throws Exception {
		fetchConfig();
		return (DataObject) vmfEnabledUserFiltersDo_old.clone(); // callers get a copy of the cached DO
	}

	public DataObject getvmfEnabledUserFiltersDO_new() throws Exception {
		fetchConfig();
		return (DataObject) vmfEnabledUserFiltersDo_new.clone(); // callers get a copy of the cached DO
	}

	public DataObject getVMFilterReportLvlMapDo() throws Exception{

		fetchConfig();
		return (DataObject) vmfReportLvlMapDo_old.clone(); // callers get a copy of the cached DO
	}
	
	public DataObject getVMFilterReportLvlMapDo_new() throws Exception{

		fetchConfig();
		return (DataObject) vmfReportLvlMapDo_new.clone(); // callers get a copy of the cached DO
	}
	
	/**
	 * Same fallback as getTimelineRangeForDashboard_new; tlDo must already be loaded by
	 * fetchConfig.
	 */
	public String getTimelineRangeForDashboard(ZDBRequest req) throws Exception {
		return tlDo.isEmpty() ? ZDBCacheAPI.getDBConfig(getDBID(), req).getTimelineRangeForDB() : tlDo.getFirstRow("ZRTimelineDet").get("DEF_RANGE").toString();
	}

	public JSONObject getVMFCCMap(ZDBRequest req) throws DataAccessException, Exception {
		// Computed once under the instance lock, which getUserFilterRelatedTableObjs also uses.
		if (this.vmfLabelNameVSCCMap == null) {
			synchronized (this) {
				this.vmfLabelNameVSCCMap = ZDBDashBoardUFUtil.getAllVMFCCMap(this, req);
			}
		}
		return this.vmfLabelNameVSCCMap;
	}

	public void initTheme() throws Exception {
		// Refetches the theme rows on every call; the true flag asks convertThemeorSettingsConfig
		// for theme conversion and false, in initdashSettings, for settings.
		themeDO = getThemeDO(viewId);
		themeConfig = ZDBDashboardUtil.convertThemeorSettingsConfig(themeDO, true);
	}

	public void initdashSettings() throws Exception {
		dashSettingsDO = getdashSettingsDO(viewId);
		dashSettingsConfig = ZDBDashboardUtil.convertThemeorSettingsConfig(dashSettingsDO, false);
	}

	/**
	 * Joins the filters to ZDBColumn through COLUMN_ID, ZDBDBObject through PARENTVIEWID and
	 * ZDBFormulaColumn through FORMULA_ID, giving getVMFilterCriteriaDetails the STATUS columns
	 * its criteria test; rows are sorted on ID.
	 */
	private static SelectQuery getVMFSelectQuery() {
		Table tab = new Table("ZAVMFilters"); // No I18N
		SelectQuery selQuery = new SelectQueryImpl(tab);
		Column vmfAllColumns = new Column("ZAVMFilters", "*"); // No I18N
		List<Column> selCols = new ArrayList<>();
		selCols.add(vmfAllColumns);
		selQuery.addSelectColumns(selCols);
		Join zdbColJoin = new Join("ZAVMFilters", "ZDBColumn", new String[]{"COLUMN_ID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbColJoin);
		Join zdbdbObjJoin = new Join("ZDBColumn", "ZDBDBObject", new String[]{"PARENTVIEWID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbdbObjJoin);
		Join zdbFormulaColJoin = new Join("ZAVMFilters", "ZDBFormulaColumn", new String[]{"FORMULA_ID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbFormulaColJoin);
		SortColumn sortCol = new SortColumn("ZAVMFilters", "ID", true); //No I18N
		selQuery.addSortColumn(sortCol);
		return selQuery;
	}

	/**
	 * Same joins as the filter query except the formula join, and no sort.
	 */
	private static SelectQuery getVMFLevelMapSelectQuery() {
		Table tab = new Table("ZAVMFiltersMapping"); // No I18N
		SelectQuery selQuery = new SelectQueryImpl(tab);
		Column vmfMapAllColumns = new Column("ZAVMFiltersMapping", "*"); // No I18N
		List<Column> selCols = new ArrayList<>();
		selCols.add(vmfMapAllColumns);
		selQuery.addSelectColumns(selCols);
		Join zdbColJoin = new Join("ZAVMFiltersMapping", "ZDBColumn", new String[]{"COLUMN_ID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbColJoin);
		Join zdbdbObjJoin = new Join("ZDBColumn", "ZDBDBObject", new String[]{"PARENTVIEWID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbdbObjJoin);
		return selQuery;
	}

	/**
	 * The report-level mapping joins ZDBColumn through MAPPEDCOLUMN_ID; the new-model builder
	 * below differs only in table name.
	 */
	private static SelectQuery getVMFReportLevelMapSelectQuery() {

		Table tab = new Table("ZAVMFiltersReportLevelMapping_old"); // No I18N
		SelectQuery selQuery = new SelectQueryImpl(tab);

		Column reportLevelMapColumns = new Column("ZAVMFiltersReportLevelMapping_old", "*"); // No I18N
		List<Column> selCols = new ArrayList<>();
		selCols.add(reportLevelMapColumns);
		selQuery.addSelectColumns(selCols);

		Join zdbColJoin = new Join("ZAVMFiltersReportLevelMapping_old", "ZDBColumn", new String[]{"MAPPEDCOLUMN_ID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbColJoin);
		Join zdbdbObjJoin = new Join("ZDBColumn", "ZDBDBObject", new String[]{"PARENTVIEWID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbdbObjJoin);
		return selQuery;

	}
	
	private static SelectQuery getVMFReportLevelMapSelectQuery_new() {

		Table tab = new Table("ZAVMFiltersReportLevelMapping_new"); // No I18N
		SelectQuery selQuery = new SelectQueryImpl(tab);

		Column reportLevelMapColumns = new Column("ZAVMFiltersReportLevelMapping_new", "*"); // No I18N
		List<Column> selCols = new ArrayList<>();
		selCols.add(reportLevelMapColumns);
		selQuery.addSelectColumns(selCols);

		Join zdbColJoin = new Join("ZAVMFiltersReportLevelMapping_new", "ZDBColumn", new String[]{"MAPPEDCOLUMN_ID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbColJoin);
		Join zdbdbObjJoin = new Join("ZDBColumn", "ZDBDBObject", new String[]{"PARENTVIEWID"}, new String[]{"ID"}, 1); // No I18N
		selQuery.addJoin(zdbdbObjJoin);
		return selQuery;

	}

	/**
	 * Cached result of getUserFilterRelatedTableObjs; the method returns copies of it.
	 */
	private Set<Long> uftableObjIds = null;

	/**
	 * Collects the table objects the dashboard filters depend on. A filter row uses its column id
	 * (index 3) through colIdTabObjIdMap, or, when that is null, its formula id (index 21) through
	 * formulaParObjIdMap; mapping rows use index 3. These are the indexes fetchConfig fed to
	 * processForIds to build the maps.
	 */
	public Set<Long> getUserFilterRelatedTableObjs() throws Exception {

		fetchConfig();

		if (uftableObjIds == null) {
			synchronized (this) {
				if (uftableObjIds == null) { // double check for lazy-load and create
					Set<Long> tableObjIds = new HashSet<>();

					for (Iterator<Row> vmfIter = vmfDo.getRows("ZAVMFilters"); vmfIter.hasNext();) {
						Row vmfRow = vmfIter.next();
						Long colId = (Long) vmfRow.get(3);

						// An id with no entry in its map adds null to the set, since HashSet
						// accepts null.
						if (colId == null) {
							tableObjIds.add(formulaParObjIdMap.get((Long) vmfRow.get(21)));
						} else {
							tableObjIds.add(colIdTabObjIdMap.get(colId));
						}
					}

					for (Iterator<Row> vmfMapIter = vmfMapDo.getRows("ZAVMFiltersMapping"); vmfMapIter.hasNext();) {
						Row vmfMapRow = vmfMapIter.next();
						tableObjIds.add(colIdTabObjIdMap.get((Long) vmfMapRow.get(3)));
					}
					uftableObjIds = tableObjIds;
				}

			}
		}
		// Returns a copy so callers cannot change the cached set.
		return new HashSet<>(uftableObjIds);
	}

}
