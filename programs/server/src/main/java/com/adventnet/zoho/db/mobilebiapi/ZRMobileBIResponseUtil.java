/*
 * Builds the JSON text that a mobile BI REST API sends back for dashboard, report, favourite,
 * recent-view, trash, app-config and user-property operations. Each builder starts from one
 * success envelope: status "success", a summary that is either localized for the request through
 * I18NAPI or a fixed English string, and a "data" object, then serializes it. Dashboard and view
 * rows arrive as Object[] database rows and are read by column position, with user ids shown as
 * "Me" for the caller or as an email address otherwise. Involved views of a dashboard go through
 * one shared helper that can also fetch each view's data, which writes attributes onto the shared
 * request before handing off to the sheet, widget or chart controllers.
 */
package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.zoho.db.api.ZDBReportAPIOutputProperties;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseProperties;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartViewController;
import com.adventnet.zoho.za.sheet.SheetViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so the one piece of state passed between calls is the
 * ZDBRequest and the attributes that getViewData sets on it.
 */
public class ZRMobileBIResponseUtil implements ZRAPIResponseProperties {

	/**
	 * Every builder in this class starts here and then adds its own "data" key, so changing this
	 * envelope changes the shape of every response.
	 */
	private static JSONObject getSuccessResponseTemplate(String summary) throws Exception {
		JSONObject respObj = new JSONObject();
		respObj.put("status", "success");
		respObj.put("summary", summary);
		return respObj;
	}

	/**
	 * Only wraps a string that has already been serialized in an HTTP 200 JAX-RS Response; no
	 * media type or headers are set here.
	 */
	public static Response writeSuccessResponseIntoRespObj(String response) {
		return Response.status(200).entity(response).build();
	}

	/**
	 * The caller's appConfig object is nested unchanged under data.appConfig, and only the summary
	 * is localized for the request.
	 */
	public static String getResponseForAppConfigInfo(ZDBRequest req, JSONObject appConfig) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.app_config_info_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("appConfig", appConfig);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Both the summary and the message are looked up through I18NAPI for this request, so the
	 * wording follows the request's locale and not a fixed string.
	 */
	public static String getResponseForAddOrUpdateAppConfig(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.app_config_updated_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.app_config_updated_successfully"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Built the same way as the update response; only the two localization keys differ.
	 */
	public static String getResponseForDeleteAppConfig(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.app_config_deleted_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.app_config_deleted_successfully"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * A null propValue becomes "" because org.json's put with a null value drops the key, and
	 * replacing it keeps propValue present in the JSON; a null propName has no such guard.
	 */
	public static String getResponseForGetUserProperty(ZDBRequest req, String propName, String propValue)
			throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.user_property_info_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("propName", propName);
		dataObj.put("propValue", propValue == null ? "" : propValue);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Same localized summary-plus-message pattern as the app-config responses, using user-property
	 * keys.
	 */
	public static String getResponseForAddOrUpdateUserProperty(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.user_property_updated_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.user_property_updated_successfully"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Localized delete confirmation; the response carries no property name or value.
	 */
	public static String getResponseForDeleteUserProperty(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.user_property_deleted_summary"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.user_property_deleted_successfully"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Both lists go through getDashboardInfoArray, so only summary fields appear, with no involved
	 * views and no layout. Neither list may be null because the for-each there throws on null,
	 * while an empty list gives [].
	 */
	public static String getResponseForAllDashboards(ZDBRequest req, ArrayList<Object[]> myDashboardsList,
			ArrayList<Object[]> sharedDashboardsList) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboards list");
		JSONObject dataObj = new JSONObject();
		JSONArray myDashboardsResult = getDashboardInfoArray(req, myDashboardsList);
		JSONArray sharedDashboardsResult = getDashboardInfoArray(req, sharedDashboardsList);
		dataObj.put("myDashboards", myDashboardsResult);
		dataObj.put("sharedDashboards", sharedDashboardsResult);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Only the first row is used. A null or empty viewInfo leaves dashboardInfo as {}, and
	 * otherwise getDashInfo_Old always adds involved views and layout, so involvedViewsInfo must
	 * then be non-null.
	 */
	public static String getResponseForDashboardInfoWithInvolvedViews(ZDBRequest req, ArrayList<Object[]> viewInfo,
			HashMap<Long, ArrayList<Object[]>> involvedViewsInfo) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboard info with involved views");
		JSONObject dataObj = new JSONObject();

		JSONObject dashInfo = new JSONObject();

		if ((viewInfo != null) && (viewInfo.size() > 0)) {
			dashInfo = getDashInfo_Old(req, viewInfo.get(0), involvedViewsInfo);
		}

		dataObj.put("dashboardInfo", dashInfo);

		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Passes false for both flags and a null map, so each element holds only the fixed dashboard
	 * fields.
	 */
	private static JSONArray getDashboardInfoArray(ZDBRequest req, ArrayList<Object[]> dashboardsList)
			throws Exception {
		JSONArray dashboardResult = new JSONArray();
		for (Object[] viewInfo : dashboardsList) {
			dashboardResult.put(getDashInfo(req, viewInfo, false, null, false));
		}
		return dashboardResult;
	}

	/**
	 * Reads columns by name through the GETVIEWSPROPS index lookup instead of by fixed position.
	 * Unlike getDashInfo, it always adds involvedViewsInfo and layoutJson, and it parses the
	 * favourite flag from text.
	 */
	private static JSONObject getDashInfo_Old(ZDBRequest req, Object[] viewInfo,
			HashMap<Long, ArrayList<Object[]>> involvedViewsInfoMap) throws Exception {
		Long zuId = req.getZUID();

		JSONObject dashInfo = new JSONObject();

		// The casts to primitive long unbox a Long: a null cell throws NullPointerException, and a
		// cell of another type throws ClassCastException.
		long dashId = (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("VIEW_ID").index];
		String dashName = (String) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("VIEW_NAME").index];
		// A null description is sent as "" so that the dashboardDesc key is not dropped.
		String dashDesc = viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("DISC").index] == null ? "" : (String) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("DISC").index];
		Long createdTime = (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("CREATED_TIME").index];
		long dataModifyByZuId = (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("MODIFIEDBY_ZUID").index];
		long designModifyByZuId = (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("DESIGNMODBY_ZUID").index];
		long ownerZuId = (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("OWNER_ZUID").index];
		// -1 marks a row with no sharer and is turned into "" when sharedBy is written below.
		long sharedByZuId = viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("SHAREDBY").index] != null
				? (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("SHAREDBY").index]
				: -1;

		dashInfo.put("dashboardId", dashId);
		dashInfo.put("dashboardName", dashName);
		dashInfo.put("dashboardDesc", dashDesc);
		dashInfo.put("createdTime", createdTime);
		// Comparing owner to caller decides between "Me" and an email lookup. One dashboard can
		// trigger up to four ZDBZIDUtil lookups: owner, sharer, data modifier and design modifier.
		dashInfo.put("createdBy", zuId.longValue() == ownerZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(ownerZuId));
		dashInfo.put("sharedBy", sharedByZuId == -1 ? "" : ZDBZIDUtil.getEmailIdFromZUID( sharedByZuId));
		dashInfo.put("dataModifiedTime", (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("LAST_DATA_MODTIME").index]);
		dashInfo.put("dataModifiedBy",
				zuId.longValue() == dataModifyByZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(dataModifyByZuId));
		dashInfo.put("dasignModifiedTime", (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("LASTDESIGNMODTIME").index]);
		dashInfo.put("designModifiedBy",
				zuId.longValue() == designModifyByZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(designModifyByZuId));
		dashInfo.put("modifiedTime", (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("LASTMODIFIED").index]);
		dashInfo.put("workspaceId", (long) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("DBID").index]);
		dashInfo.put("workspaceName", (String) viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("DB_NAME").index]);
		// Boolean.valueOf is true only for the text "true" in any case, so a cell holding "true"
		// gives true and a cell holding "1" gives false.
		dashInfo.put("isFavourite", Boolean.valueOf(viewInfo[ZDBReportAPIOutputProperties.GETVIEWSPROPS.get("ISFAV").index].toString()));

		// A dashboard id missing from the map gets an empty list, which yields {"viewList":[]};
		// the map itself must not be null here.
		ArrayList<Object[]> involvedViewsInfo = involvedViewsInfoMap.containsKey(dashId)
				? involvedViewsInfoMap.get(dashId)
				: new ArrayList<Object[]>();
		dashInfo.put("involvedViewsInfo", getInvolvedViewsInfoForDashboard(req, involvedViewsInfo, false));
		// The layout is fetched separately for each dashboard through
		// ZRMobileBIUtil.fetchDashboard.
		JSONObject layoutJSON = ZRMobileBIUtil.fetchDashboard(req, dashId);
		dashInfo.put("layoutJson", layoutJSON);

		return dashInfo;
	}

	/**
	 * Uses fixed column positions: 0 id, 1 name, 5 description, 7 created, 9 data-modified time,
	 * 10 data modifier, 11 design-modified time, 12 design modifier, 13 owner, 14 sharer, 16
	 * modified, 17 favourite, 19 workspace id, 20 workspace name. The two flags turn on the
	 * optional involvedViewsInfo and layoutJson keys.
	 */
	private static JSONObject getDashInfo(ZDBRequest req, Object[] viewInfo, boolean withInvolvedViewMetaInfo,
			HashMap<Long, ArrayList<Object[]>> involvedViewsInfoMap, boolean withDashLayout) throws Exception {
		Long zuId = req.getZUID();

		JSONObject dashInfo = new JSONObject();

		long dashId = (long) viewInfo[0];
		String dashName = (String) viewInfo[1];
		String dashDesc = viewInfo[5] == null ? "" : (String) viewInfo[5];
		Long createdTime = (long) viewInfo[7];
		long dataModifyByZuId = (long) viewInfo[10];
		long designModifyByZuId = (long) viewInfo[12];
		long ownerZuId = (long) viewInfo[13];
		// -1 stands for no sharer here, exactly as in getDashInfo_Old.
		long sharedByZuId = viewInfo[14] != null ? (long) viewInfo[14] : -1;

		dashInfo.put("dashboardId", dashId);
		dashInfo.put("dashboardName", dashName);
		dashInfo.put("dashboardDesc", dashDesc);
		dashInfo.put("createdTime", createdTime);
		dashInfo.put("createdBy", zuId.longValue() == ownerZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(ownerZuId));
		dashInfo.put("sharedBy", sharedByZuId == -1 ? "" :  ZDBZIDUtil.getEmailIdFromZUID( sharedByZuId));
		dashInfo.put("dataModifiedTime", (long) viewInfo[9]);
		dashInfo.put("dataModifiedBy",
				zuId.longValue() == dataModifyByZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(dataModifyByZuId));
		dashInfo.put("dasignModifiedTime", (long) viewInfo[11]);
		dashInfo.put("designModifiedBy",
				zuId.longValue() == designModifyByZuId ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(designModifyByZuId));
		dashInfo.put("modifiedTime", (long) viewInfo[16]);
		dashInfo.put("workspaceId", (long) viewInfo[19]);
		dashInfo.put("workspaceName", (String) viewInfo[20]);
		// Column 17 must hold an Integer; any non-zero value counts as favourite, so 1 gives true
		// and 0 gives false.
		dashInfo.put("isFavourite", (int) viewInfo[17] != 0);

		// Involved views are added only when the flag is set and a map is given; otherwise the key
		// is left out entirely rather than sent empty.
		if (withInvolvedViewMetaInfo && (involvedViewsInfoMap != null)) {
			ArrayList<Object[]> involvedViewsInfo = involvedViewsInfoMap.containsKey(dashId)
					? involvedViewsInfoMap.get(dashId)
					: new ArrayList<Object[]>();
			dashInfo.put("involvedViewsInfo", getInvolvedViewsInfoForDashboard(req, involvedViewsInfo, false));
		}
		// The layout is fetched only on request, because it costs one fetchDashboard call per
		// dashboard.
		if (withDashLayout) {
			JSONObject layoutJSON = ZRMobileBIUtil.fetchDashboard(req, dashId);
			dashInfo.put("layoutJson", layoutJSON);
		}

		return dashInfo;
	}

	/**
	 * Defaults isTemplateDB to false, so createdBy and modifiedBy are included.
	 */
	private static JSONObject getInvolvedViewsInfoForDashboard(ZDBRequest req, ArrayList<Object[]> viewsInfo,
			boolean withChartData) throws Exception {
		return getInvolvedViewsInfoForDashboard(req, viewsInfo, withChartData, false);
	}

	/**
	 * Expects view rows in this order: 0 id, 1 name, 2 type, 3 graph type, 4 subtype, 5 database
	 * id, 6 created, 7 creator, 8 modified, 9 modifier, 10 y-axis count, 11 color axis, 12 layout,
	 * 13 and 14 titles, 15 parent view id. It returns {"viewList":[...]} in row order.
	 */
	private static JSONObject getInvolvedViewsInfoForDashboard(ZDBRequest req, ArrayList<Object[]> viewsInfo,
			boolean withChartData, boolean isTemplateDB) throws Exception {
		long zuId = req.getZUID();
		JSONObject resultObj = new JSONObject();
		JSONArray viewsArray = new JSONArray();

		for (Object[] viewObj : viewsInfo) {
			Long viewId = (Long) viewObj[0];
			String viewName = (String) viewObj[1];
			String type = (String) viewObj[2];
			String graphType = (String) viewObj[3];
			String graphSubType = (String) viewObj[4];
			Long dbId = (Long) viewObj[5];
			Long createdTime = (Long) viewObj[6];
			// The creator and modifier ZUIDs are resolved for every row, even when template mode
			// later leaves them out of the output.
			String createdBy = zuId == (long) viewObj[7] ? "Me" : ZDBZIDUtil.getEmailIdFromZUID((long) viewObj[7]);
			Long modifiedTime = (Long) viewObj[8];
			String modifiedBy = zuId == (long) viewObj[9] ? "Me" : ZDBZIDUtil.getEmailIdFromZUID((long) viewObj[9]);
			// Parsing through toString accepts a numeric cell of any type or a numeric string; a
			// null cell throws NullPointerException and non-numeric text throws
			// NumberFormatException.
			int yCount = Integer.parseInt(viewObj[10].toString());
			int colorAxis = Integer.parseInt(viewObj[11].toString());
			Integer layout = (Integer) viewObj[12];
			// Analysis views take their title from column 14 and all other types from column 13,
			// matched case-insensitively; a null title falls back to the view name.
			String title = type.equalsIgnoreCase("AnalysisView") ? (String) viewObj[14] : (String) viewObj[13];
			if (title == null) {
				title = viewName;
			}

			Long parentViewId = (Long) viewObj[15];

			// Worked cases: colorAxis 1 with yCount 1 gives true, colorAxis 0 with yCount 2 gives
			// true, and colorAxis 0 with yCount 1 gives false.
			boolean multiSeries = colorAxis == 1 || yCount > 1;

			JSONObject view = new JSONObject();
			view.put("viewId", viewId);
			view.put("viewName", viewName);
			view.put("type", type);
			view.put("graphType", graphType);
			view.put("graphSubType", graphSubType);
			view.put("databaseId", dbId);
			view.put("createdTime", createdTime);
			// Template databases omit the creator and modifier keys.
			if (!isTemplateDB)
				view.put("createdBy", createdBy);
			view.put("modifiedTime", modifiedTime);
			if (!isTemplateDB)
				view.put("modifiedBy", modifiedBy);
			view.put("multiSeries", multiSeries);
			// org.json drops a key whose value is null, so a null layout, graph type or subtype
			// simply leaves that key out of the view object.
			view.put("layout", layout);
			view.put("title", title);

			// Fetching data for each view calls getViewData once per row, and each call overwrites
			// the request attributes set by the call before it.
			if (withChartData) {
				view.put("viewData", getViewData(req, dbId, viewId, parentViewId, type, graphType));
			}

			viewsArray.put(view);
		}

		resultObj.put("viewList", viewsArray);
		return resultObj;
	}

	/**
	 * Sets DBID, ISAPIREQUEST and PARENTVIEWID on the shared request before choosing a controller
	 * by the upper-cased view type. A type that matches no case returns the empty object created
	 * here.
	 */
	private static JSONObject getViewData(ZDBRequest req, Long dbId, Long viewId, Long parentViewId, String type,
			String graphType) throws Exception {
		JSONObject view = new JSONObject();
		req.setAttribute("DBID", dbId);
		req.setAttribute("ISAPIREQUEST", true);
		req.setAttribute("PARENTVIEWID", parentViewId);

		// A null type throws NullPointerException here, before any controller runs.
		switch (type.toUpperCase()) {
		case "TABLE": // No I18N
		case "QUERYTABLE": // No I18N
		case "REPORT": // No I18N
			req.setAttribute("GRIDVIEWTYPE", type); // No I18N
			JSONObject gridData = SheetViewController.getSheetDataAsJSON(req, viewId, type);
			return gridData;
		// Pivot and summary views are read in "AnalysisGrid" mode, while GRIDVIEWTYPE still
		// records the real type.
		case "PIVOT": // No I18N
		case "SUMMARYVIEW": // No I18N
			req.setAttribute("GRIDVIEWTYPE", type); // No I18N
			JSONObject pivotData = SheetViewController.getSheetDataAsJSON(req, viewId, "AnalysisGrid");
			return pivotData;
		case "WIDGET": // No I18N
			JSONObject widgetData = WidgetController.getWidgetJSONAlone(req, viewId);
			return widgetData;
		case "ANALYSISVIEW": // No I18N
			// graphType must be non-null for analysis views, or equals throws; only "TABLE_CHART"
			// takes the grid path, matched case-sensitively.
			if (!graphType.equals("TABLE_CHART")) {
				// The drillInfo query parameter takes precedence. Only when it is missing is the
				// request body parsed and its "drill_info" object serialized. If neither is
				// present, the attribute is set to null.
				String drillInfo = req.getParam("drillInfo");
				if (drillInfo == null) {
					JSONObject postBodyJSON = ZDBGeneralUtil.parseJSONFromStreamRequest(req);
					JSONObject drillInfoJSON = (postBodyJSON != null) && postBodyJSON.has("drill_info") ? postBodyJSON.getJSONObject("drill_info") : null;
					if (drillInfoJSON != null) {
						drillInfo = drillInfoJSON.toString();
					}
				}
				req.setAttribute("drillInfo", drillInfo);
				// The chart controller reads the drillInfo attribute set on the line before, so
				// the two steps must stay in this order.
				return ChartViewController.getChartDataAsJSON(req, viewId);
			}
			// Table charts are served as an analysis grid
			req.setAttribute("GRIDVIEWTYPE", type); // No I18N
			return SheetViewController.getSheetDataAsJSON(req, viewId, "AnalysisGrid");
		}
		return view;
	}

	/**
	 * Echoes the dashboard id beside a localized message, so the client can tell which dashboard
	 * changed.
	 */
	public static String getResponseForAddFavourite(ZDBRequest req, Long dashId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.add_favourite_dashboard_key"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.add_favourite_dashboard"));
		dataObj.put("dashboardId", dashId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Mirrors the add-favourite response, using the remove keys.
	 */
	public static String getResponseForRemoveFavourite(ZDBRequest req, Long dashId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.remove_favourite_dashboard_key"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.remove_favourite_dashboard"));
		dataObj.put("dashboardId", dashId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Defaults isTemplateDB to false, so the creator and modifier appear.
	 */
	public static String getResponseForInvolvedViewsListForDashboard(ZDBRequest req, ArrayList<Object[]> viewsInfo,
			boolean withChartData) throws Exception {
		return getResponseForInvolvedViewsListForDashboard(req, viewsInfo, withChartData, false);
	}

	/**
	 * The {"viewList":[...]} object becomes "data" directly, with no further nesting.
	 */
	public static String getResponseForInvolvedViewsListForDashboard(ZDBRequest req, ArrayList<Object[]> viewsInfo,
			boolean withChartData, boolean isTemplateDB) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Involved views info for dashboard");
		JSONObject involvedViews = getInvolvedViewsInfoForDashboard(req, viewsInfo, withChartData, isTemplateDB);
		respObj.put("data", involvedViews);
		return respObj.toString();
	}

	/**
	 * Template rows put the name in column 0 and the id in column 1, the reverse of the
	 * involved-view rows. The output adds parentViewId and leaves out creator, modifier and
	 * layout. A null withViewData throws on unboxing.
	 */
	public static String getResponseForTemplateReportsList(ZDBRequest req, ArrayList<Object[]> viewsInfo,
			Boolean withViewData) throws Exception {
		Long zuId = req.getZUID();
		JSONObject respObj = getSuccessResponseTemplate("Template views info");
		JSONObject dataObj = new JSONObject();
		JSONArray viewListArray = new JSONArray();
		for (int i = 0; i < viewsInfo.size(); i++) {

			Object[] viewObj = viewsInfo.get(i);
			String viewName = (String) viewObj[0];
			long viewId = (long) viewObj[1];
			String type = (String) viewObj[2];
			String graphType = (String) viewObj[3];
			String graphSubType = (String) viewObj[4];
			long dbId = (long) viewObj[5];
			Long createdTime = (Long) viewObj[6];
			// zuId is a Long and is unboxed for the comparison, so a request without a ZUID throws
			// here.
			String createdBy = zuId == (long) viewObj[7] ? "Me" : ZDBZIDUtil.getEmailIdFromZUID((long) viewObj[7]);
			Long modifiedTime = (Long) viewObj[8];
			String modifiedBy = zuId == (long) viewObj[9] ? "Me" : ZDBZIDUtil.getEmailIdFromZUID((long) viewObj[9]);
			int yCount = Integer.parseInt(viewObj[10].toString());
			int colorAxis = Integer.parseInt(viewObj[11].toString());
			Long parentViewId = (Long) viewObj[15];
			// The same multiSeries rule as the shared helper: colorAxis 1, or more than one
			// y-axis.
			boolean multiSeries = colorAxis == 1 ? true : yCount > 1;
			String title = type.equalsIgnoreCase("AnalysisView") ? (String) viewObj[14] : (String) viewObj[13];
			if (title == null) {
				title = viewName;
			}

			JSONObject view = new JSONObject();
			view.put("viewId", viewId);
			view.put("viewName", viewName);
			view.put("type", type);
			view.put("graphType", graphType);
			view.put("graphSubType", graphSubType);
			view.put("databaseId", dbId);
			view.put("createdTime", createdTime);
			view.put("modifiedTime", modifiedTime);
			view.put("multiSeries", multiSeries);
			view.put("title", title);
			view.put("parentViewId", parentViewId);

			if (withViewData) {
				// As in the shared helper, each fetch rewrites request attributes, and the loop
				// runs it once per view.
				view.put("viewData", getViewData(req, dbId, viewId, parentViewId, type, graphType));
			}
			viewListArray.put(view);

		}
		dataObj.put("viewList", viewListArray);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Reads only columns 0 id, 2 name and 5 access time from each row and keeps the input order;
	 * other columns are ignored.
	 */
	public static String getResponseForRecentlyAccessedDashboard(ArrayList<Object[]> recentViews) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Recent dashboards list");
		JSONObject dataObj = new JSONObject();
		JSONArray viewArray = new JSONArray();

		for (Object[] view : recentViews) {
			JSONObject viewInfo = new JSONObject();
			Long viewId = (Long) view[0];
			String viewName = (String) view[2];
			Long accessedTome = (Long) view[5];

			viewInfo.put("dashboardId", viewId);
			viewInfo.put("dashboardName", viewName);
			viewInfo.put("accessedTime", accessedTome);
			viewArray.put(viewInfo);
		}
		dataObj.put("dashboardList", viewArray);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Fixed English summary and message; no view id is echoed back.
	 */
	public static String getResponseForAddRecentView() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Add recentview");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "View added successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * The ids are copied in list order; a null list throws at the for-each.
	 */
	public static String getResponseForSharedDbs(List<Long> dbIds) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Shared database list");
		JSONArray dbList = new JSONArray();
		for (Long id : dbIds) {
			dbList.put(id);
		}
		JSONObject dataObj = new JSONObject();
		dataObj.put("dbList", dbList);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * The new dashboard id is echoed so the client can open it; the text is fixed English, not
	 * localized.
	 */
	public static String getResponseForCreateDashboard(Long dashId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboard creation");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard created successfully");
		dataObj.put("dashboardId", dashId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Same shape as the creation response with different wording.
	 */
	public static String getResponseForAddDashboard(Long dashId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Add dashboard");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard added successfully");
		dataObj.put("dashboardId", dashId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Carries no id; only a fixed confirmation message.
	 */
	public static String getResponseForUpdateDashboard() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboard updation");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard modified successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Localized variant of the dashboard delete response; the overload without a request below
	 * sends fixed English instead.
	 */
	public static String getResponseForDeleteDashboards(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.delete_dashboard_key"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",
				I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.delete_dashboard"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}
	
	/**
	 * Localized restore confirmation with no list of the restored items.
	 */
	public static String getResponseForRestoreDashboards(ZDBRequest req) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate(I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.restore_dashboard_key"));
		JSONObject dataObj = new JSONObject();
		dataObj.put("message",I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.restore_dashboard"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Reads columns 0 id, 1 name, 2 type, 4 deleted time and 7 deleted by, with the time and user
	 * expected as Strings.
	 */
	public static String getResponseForTrashDashboards(ZDBRequest req,ArrayList<Object[]> trashViews) throws Exception {
		
		JSONObject respObj = getSuccessResponseTemplate(I18NAPI.getValForRequest(req, "zrpt.java.mobilebiapi.trash_dashboard_list_key"));
		JSONObject dataObj = new JSONObject();
		JSONArray viewArray = new JSONArray();
		
		for(Object[] view : trashViews)
		{
			JSONObject viewInfo = new JSONObject();
			Long viewId = (Long)view[0];
			String viewName = (String) view[1];
            String type = (String) view[2];
			String deletedTime = (String) view[4];
			String deletedBy = (String) view[7];
			// Only rows whose type is exactly "Dashboard", case-sensitive, are kept; other trashed
			// items are skipped without error.
			if(type.equals("Dashboard"))
			   {
				viewInfo.put("dashboardId", viewId);
				viewInfo.put("dashboardName", viewName);
		        viewInfo.put("deletedTime", deletedTime);
		        viewInfo.put("deletedBy",deletedBy);
				viewArray.put(viewInfo);

			}
		}
		dataObj.put("dashboardList", viewArray);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Non-localized counterpart of the request-taking overload above.
	 */
	public static String getResponseForDeleteDashboards() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboard deletion");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard(s) deleted successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * The JSONArray constructor copies the ids in list order into deletedViews.
	 */
	public static String getResponseForDeleteViews(List<Long> viewIds) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("View deletion from dashboard");
		JSONArray viewsList = new JSONArray(viewIds);
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard modified successfully");
		dataObj.put("deletedViews", viewsList);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getResponseForCopyDashboard(Long newDashId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Copy dashboard");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard copied successfully");
		dataObj.put("newDashboardId", newDashId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getResponseForShareDashboards() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Dashboard sharing");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Dashboard(s) shared successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Both arrays follow the order of repIds, so index i of sourceRepIds and index i of
	 * copiedRepIds refer to the same report; for example, ids [5,7] with map {5:9,7:11} give [5,7]
	 * and [9,11].
	 */
	public static String getResponseForCopyReports(Long repIds[], Map<Long, Long> newRepIdsMap) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Copy reports");
		JSONObject dataObj = new JSONObject();
		JSONArray copiedRepIds = new JSONArray();
		JSONArray newRepIds = new JSONArray();
		for (Long id : repIds) {
			copiedRepIds.put(id);
			newRepIds.put(newRepIdsMap.get(id));
		}
		dataObj.put("message", "Report(s) copied successfully");
		dataObj.put("sourceRepIds", copiedRepIds);
		dataObj.put("copiedRepIds", newRepIds);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Echoes the added report id beside a fixed English message.
	 */
	public static String getResponseForAddReports(Long repId) throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Add report");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Report added successfully");
		dataObj.put("reportId", repId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getResponseForRenameView() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Rename view");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "View renamed successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getResponseForUpdateGraphNSubGraphType() throws Exception {
		JSONObject respObj = getSuccessResponseTemplate("Update Graph Type");
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", "Graph Type updated successfully");
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * With involved views on, only the first row is used and is returned as data.dashboardInfo;
	 * otherwise every row goes into data.dashboardList. An empty list with the flag on throws
	 * IndexOutOfBoundsException.
	 */
	public static String getResponseForTemplateDashboardsList(ZDBRequest req, ArrayList<Object[]> dashList,
			HashMap<Long, ArrayList<Object[]>> involvedViewsInfoMap, boolean withInvolvedViews,
			boolean isDashLayoutInfoRequired) throws Exception {
		long zuId = req.getZUID();
		JSONObject respObj = getSuccessResponseTemplate(withInvolvedViews ? "dashboardInfo" : "Dashboards list");
		JSONObject dataObj = new JSONObject();

		JSONArray dashboards = new JSONArray();
		if (withInvolvedViews) {
			Object[] views = dashList.get(0);
			JSONObject dashObj = getTemplateDashboards(req, views, involvedViewsInfoMap, withInvolvedViews,
					isDashLayoutInfoRequired);
			dataObj.put("dashboardInfo", dashObj);

		} else {
			for (int i = 0; i < dashList.size(); i++) {
				Object[] views = dashList.get(i);
				JSONObject dashObj = getTemplateDashboards(req, views, involvedViewsInfoMap, withInvolvedViews,
						isDashLayoutInfoRequired);
				dashboards.put(dashObj);
			}
			dataObj.put("dashboardList", dashboards);
		}

		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Template dashboard rows use columns 0 name, 1 id, 3 workspace id, 4 created, 6 modified and
	 * 8 workspace name. Involved views are built in template mode with no chart data.
	 */
	private static JSONObject getTemplateDashboards(ZDBRequest req, Object[] views,
			HashMap<Long, ArrayList<Object[]>> involvedViewsInfoMap, boolean withInvolvedViews, boolean isDashLayoutInfoRequired ) throws Exception {
		String dashName = (String) views[0];
		Long dashId = (Long) views[1];
		Long dbId = (Long) views[3];
		Long createdTime = (Long) views[4];
		Long modifiedTime = (Long) views[6];
		String workspaceName = (String) views[8];

		JSONObject dashObj = new JSONObject();

		dashObj.put("dashboardId", dashId);
		dashObj.put("dashboardName", dashName);
		dashObj.put("createdTime", createdTime);
		dashObj.put("modifiedTime", modifiedTime);
		dashObj.put("workspaceId", dbId);
		dashObj.put("workspaceName", workspaceName);

		if (withInvolvedViews) {

			ArrayList<Object[]> viewsInfo = involvedViewsInfoMap.containsKey(dashId)
					? involvedViewsInfoMap.get(dashId)
					: new ArrayList<Object[]>();
			// A key mapped to null gives {}, while a key that is absent gives {"viewList":[]}, so
			// the client can see either shape.
			JSONObject involvedViews = viewsInfo == null ? new JSONObject()
					: getInvolvedViewsInfoForDashboard(req, viewsInfo, false, true);
			dashObj.put("involvedViewsInfo", involvedViews);
		}
		 // The layout is independent of the involved-views flag and costs one fetchDashboard call
		 // per dashboard.
		 if (isDashLayoutInfoRequired) {
	            JSONObject layoutJSON = ZRMobileBIUtil.fetchDashboard(req, dashId);
	            dashObj.put("layoutJson", layoutJSON);
	        }

		return dashObj;
	}
}
