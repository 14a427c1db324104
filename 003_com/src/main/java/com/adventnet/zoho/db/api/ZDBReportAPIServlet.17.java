package com.adventnet.zoho.db.api;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.drilldown.ZRRelDrillDeleter;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import javax.servlet.http.HttpServlet;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes,
		ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants,
		ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

	/**
	 * Only when viewDet[8] is 0 is the zdb.system.table property read, and any other value of
	 * viewDet[8] means not a system table. The property matches "true" in any case, and the thrown
	 * error carries viewDet[1].
	 */
	public static boolean checkAndThrowIfSystemDBObj(ZDBRequest req, Long tblObjId, boolean isErrorThrow, ZDBErrorCode errCode) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		boolean isSystemTable = false;

		// A system table that does not throw still returns true, so callers passing isErrorThrow
		// false must test the result.
		if (((Number) vc.viewDet[8]).intValue() == 0) {
			String propVal = vc.getViewProp("zdb.system.table");
			isSystemTable = (propVal != null) && (propVal.equalsIgnoreCase("true"));
		}

		if (isSystemTable && isErrorThrow) {
			throw new ZDBException(errCode, new Object[] { vc.viewDet[1] }, null);
		}
		return isSystemTable;
	}

	/**
	 * Returns true whenever the query yields any row, even if every view was already in prObjIds.
	 * prObjIds removes duplicate views only across calls that share the same set.
	 */
	private static boolean checkReferenceInAnalysisView(String queryName, Long colId, ArrayList colRefList, StringBuilder innerHtml, boolean apiMode,
			HashSet prObjIds, ZDBRequest request) throws Exception {
		boolean referred = false;
		String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			String usedInMsg = "zrpt.metadata.api.usedin";
			referred = true;
			Object[] arr = (Object[]) list.get(i);

			// Type 3 gets a "View" suffix and type 2 is shown as "Chart". Type 8 rows are
			// collected as widget ids instead of list items.
			int type = (Integer) arr[2];
			String view = ZDBMetaDataConstants.TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			if (type == 2) {
				view = "Chart";
			}
			if (!prObjIds.contains(arr[3])) {
				prObjIds.add(arr[3]);
				Object[] colRef = new Object[] { "VIEW", ((apiMode) ? arr[3] : arr[1]), view };
				colRefList.add(colRef);

				// widgets are reported together after the loop
				if (type == 8) {
					widgetIds.add((Long) arr[3]);
				} else {
					innerHtml.append("<li>").append(
							I18NAPI.get(request).f(usedInMsg, view, EscapeUtil.escSplCharsAsHTML(arr[1])));
					innerHtml.append("</li>");
				}

			}
		}
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widgetusedin");

		return referred;
	}

	/**
	 * Returns an HTML list of everything that refers to the column, or null when nothing does.
	 * Each call replaces the refMap lists, except MULTITABLE_INTEG_JOIN, which is set only in
	 * apiMode and only when rows exist.
	 */
	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap, boolean apiMode) throws Exception {
		boolean referred = false;
		StringBuilder innerHtml = new StringBuilder();
		innerHtml.append("<ul>");
		String sql = SQLQueryAPI.getSQLString("ZDBGetRefColDetails", new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		refMap.put("LOOKUP", new ArrayList());

		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("LOOKUP");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "LOOKUP", ((apiMode) ? arr[2] : arr[1]), arr[0], arr[3], arr[2] };
			// Type 6 selects the query-table wording of the message, and every other type uses the
			// plain column wording.
			Integer tableType = (Integer) arr[4];
			Integer queryTable = new Integer(6);
			colRefList.add(colRef);

			if (queryTable.equals(tableType)) {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.referedByColQT", EscapeUtil.escSplCharsAsHTML(arr[0]),
								EscapeUtil.escSplCharsAsHTML(arr[1])));
			} else {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.referedByCol", EscapeUtil.escSplCharsAsHTML(arr[0]),
								EscapeUtil.escSplCharsAsHTML(arr[1])));
			}
			innerHtml.append("</li>");
		}
		sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_JOIN", new ArrayList());
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			String errorInMsg = "zrpt.metadata.api.used_in_multitable_join";
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_JOIN");
			Object[] arr = (Object[]) list.get(i);

			int type = (Integer) arr[2];
			String view = ZDBMetaDataConstants.TYPES[type];
			if (type == 3) {
				view = view + "View";
			}

			Object[] colRef = new Object[] { "MULTITABLE_JOIN", (apiMode) ? arr[0] : arr[1], view };
			colRefList.add(colRef);

			if (type == 8) {
				widgetIds.add((Long) arr[0]);
			} else {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f(errorInMsg, EscapeUtil.escSplCharsAsHTML(colRef[1]), EscapeUtil.escSplCharsAsHTML(colRef[2])));
				innerHtml.append("</li>");
			}
		}
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widget_used_in_multitable_join");

		sql = SQLQueryAPI.getSQLString("ZRRelFormulasByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_FORMULA_JOIN", new ArrayList());
		// FORMULA is created here and filled again by the derived-field loop below, so it must be
		// put before both loops and not re-put later.
		refMap.put("FORMULA", new ArrayList());

		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0, j = list.size(); i < j; i++) {
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_FORMULA_JOIN");
			ArrayList refFormulaList = refMap.get("FORMULA");
			Object[] arr = (Object[]) list.get(i);
			colRefList.add(arr);
			Object[] colRef = new Object[] { "FORMULA", null, arr[1], arr[0], "C_DUMMY" };
			refFormulaList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_in_multitableformula_join", EscapeUtil.escSplCharsAsHTML(arr[1])));
		}
		if (apiMode) {
			sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUpColIds", null, new Object[][] { { "COLID", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			if (list != null && list.size() > 0) {
				referred = true;
				refMap.put("MULTITABLE_INTEG_JOIN", list);
			}
		}
		sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][] { { "REFCOLS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		// VIEW must exist before the loop, because system-formula rows add their analysis views to
		// it.
		refMap.put("VIEW", new ArrayList());
		ArrayList<Long> sysFormulaColList = new ArrayList<Long>();
		refMap.put("SYS_FORMULA", sysFormulaColList);
		for (int i = 0; i < list.size(); i++) {
			Object[] arr = (Object[]) list.get(i);
			// system formulas are checked for their own usage in analysis views
			if (arr[6] != null) {
				Long formulaId = (Long) arr[0];
				ArrayList analColRefList = refMap.get("VIEW");
				// A fresh set per formula means one view used by two system formulas is listed
				// once for each. The column's own checks below also start a new set.
				HashSet analObjSet = new HashSet();
				// Each check call sits on the left of || so it runs even when referred is already
				// true; swapping the operands would skip collecting views once any earlier
				// reference was found.
				referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request)
						|| referred;
				referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet,
						request) || referred;
				referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request)
						|| referred;
				sysFormulaColList.add(formulaId);
			} else {
				ArrayList colRefList = refMap.get("FORMULA");
				referred = true;
				Object[] colRef = new Object[] { "FORMULA", ((apiMode) ? arr[4] : arr[3]), arr[2], arr[0], arr[7] };
				colRefList.add(colRef);
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.used_formula_clm", EscapeUtil.escSplCharsAsHTML(arr[2]),
								EscapeUtil.escSplCharsAsHTML(arr[5])));
				innerHtml.append("</li>");
			}
		}

		ArrayList analColRefList = refMap.get("VIEW");
		HashSet analObjSet = new HashSet();
		referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetRankingCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;

		refMap.put("SUMMARYFUNC", new ArrayList());
		sql = SQLQueryAPI.getSQLString("ZDBGetReportRefDetails", null, new Object[][] { { "COLIDS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("SUMMARYFUNC");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "SUMMARYFUNC", ((apiMode) ? arr[2] : arr[0]) };
			colRefList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.summary_fn_applied", EscapeUtil.escSplCharsAsHTML(arr[0])));
			innerHtml.append("</li>");
		}
		refMap.put("QUERY_TABLE_COL", new ArrayList());
		sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableRefDetails", null, new Object[][] { { "COLIDS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("QUERY_TABLE_COL");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "VIEW", ((apiMode) ? arr[2] : arr[0]), "Query Table" };
			colRefList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_qry_tbl", EscapeUtil.escSplCharsAsHTML(arr[0])));
			innerHtml.append("</li>");
		}
		innerHtml.append("</ul>");
		if (referred) {
			return innerHtml.toString();
		} else {
			return null;
		}
	}

	/**
	 * Index 7 holds the formula, and null, empty or whitespace-only text counts as no formula.
	 */
	public static boolean isPhysicalFormulaColumn(Row zdbColumnRow) throws Exception {
		String formula = (String) zdbColumnRow.get(7);
		return ((formula != null) && !formula.trim().equals(""));
	}

	/**
	 * The deleter is built from the graph model of the first table seen in this request. Later
	 * calls reuse it whatever tblObjId they pass, and the graph model is fetched each time but
	 * used only on that first call.
	 */
	private static ZRRelDrillDeleter getDrillDeleter(Long tblObjId, ZDBRequest req) throws Exception {
		// one drill deleter is cached per request
		final String key = "ZR_DESIGN_DRILL_CHECKER";
		ZRRelDrillDeleter drillChecker = (ZRRelDrillDeleter) req.getAttribute(key);
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		if (drillChecker == null) {
			drillChecker = new ZRRelDrillDeleter(graphModel, req);
			req.setAttribute(key, drillChecker);
		}
		return drillChecker;
	}

	private static ZRRelDrillDeleter deleteRelationOnDrill(Long colId, Long tblObjId, ZDBRequest req, boolean delDependViews) throws Exception {
		ZRRelDrillDeleter drillChecker = getDrillDeleter(tblObjId, req);
		// The deleter is shared across the request, so references from an earlier column are
		// cleared before this column's relations are checked.
		drillChecker.resetReference();
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		Long tableId = ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
		Collection<Long> relList = ZRRelationUtil.getRelations(graphModel, tableId, colId);
		if (relList != null) {
			// The second argument is the inverse of delDependViews. A null relation list skips the
			// check but still returns the reset deleter.
			drillChecker.checkRelDeletion(relList, !delDependViews);
		}
		return drillChecker;
	}

	/**
	 * Permission is decided for the owner of objId, not for the caller, and a refusal throws
	 * OEM_OPERATION_NOT_ALLOWED.
	 */
	private static void validOEMUser(Long objId, ZDBRequest req) throws Exception {
		long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, req);
		if (!ZDBSecurityAPI.isOEMAllowed(zuId, req)) {
			throw new ZDBException(OEM_OPERATION_NOT_ALLOWED, null, null);
		}
	}

	public static long getImportAPIId(String importType) throws Exception {
		String importAPIType = getImportRequestType(importType);
		return ZDBPaymentCache.getZDBAPIID(importAPIType);
	}

	/**
	 * Matching is case-insensitive, and any type other than TRUNCATEADD or UPDATEADD is billed as
	 * plain IMPORT. A null importType throws.
	 */
	private static String getImportRequestType(String importType) {
		String importAPIType = "IMPORT";
		if (importType.equalsIgnoreCase("TRUNCATEADD")) {
			importAPIType = "IMPORT_TRUNCATE_ADD";
		} else if (importType.equalsIgnoreCase("UPDATEADD")) {
			importAPIType = "IMPORT_UPDATE_ADD";
		}

		return importAPIType;
	}

	public static long getCopyDBAPIId(boolean isCopyWithData) throws Exception {
		String copyDBAPIType = isCopyWithData ? "COPYDB_WITH_DATA" : "COPYDB_WO_DATA";
		return ZDBPaymentCache.getZDBAPIID(copyDBAPIType);
	}

	/**
	 * When dbId is null it is taken from viewDet[6] of the view. The result order is zuId,
	 * exportAPIId, serviceId.
	 */
	private static Object[] isExportAPIAllowed(String whichView, String responseType, Long objId, Long dbId, ZDBRequest request) throws Exception {
		ViewConfig config = objId != null ? ZDBCacheAPI.getConfig(objId, request) : null;
		if (dbId == null && config != null) {
			dbId = (Long) config.viewDet[6];
		}
		long exportAPIId = getExportAPIId(whichView, responseType);
		long serviceId = ZDBPaymentAPI.getServiceId(dbId, request);
		long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
		Object[] exportReqDetails = { zuId, exportAPIId, serviceId };
		return exportReqDetails;
	}

	private static long getExportAPIId(String whichView, String responseType) throws Exception {
		String exportAPIType = getExportRequestType(whichView, responseType);
		return ZDBPaymentCache.getZDBAPIID(exportAPIType);
	}

	/**
	 * && binds tighter than ||, so IMAGE always maps to EXPORT_CHART, while PDF does so only for
	 * ANALYSIS. PDF for DASHBOARD gives EXPORT_PDF, because the case-sensitive DASHBOARD test is
	 * reached only when the response type is none of IMAGE, PDF or HTML.
	 */
	private static String getExportRequestType(String whichView, String responseType) {
		String exportAPIType = "EXPORT_DATA";
		if (responseType.equalsIgnoreCase("IMAGE")
				|| responseType.equalsIgnoreCase("PDF") && whichView.equalsIgnoreCase("ANALYSIS")) {
			exportAPIType = "EXPORT_CHART";
		} else if (responseType.equalsIgnoreCase("PDF")) {
			exportAPIType = "EXPORT_PDF";
		} else if (responseType.equalsIgnoreCase("HTML")) {
			exportAPIType = "EXPORT_HTML";
		} else if ("DASHBOARD".equals(whichView)) {
			exportAPIType = "EXPORT_DASHBOARD";
		}

		return exportAPIType;
	}

	/**
	 * Modify permission is checked before the column is resolved. The column name is matched
	 * against viewCols and yields the id at index 0, and an unknown name raises
	 * COLUMN_NOT_PRESENT.
	 */
	private static void changeFormat(ZDBRequestHttpImpl req) throws Exception {
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_format_clm"));
		String colName = req.getRequiredParam("ZOHO_COLUMNNAME");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long colId = (Long) ConnectorUtil.getZDBColumnDet(colName, vc.viewCols, 0);
		if (colId == null) {
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] { colName }, null);
		}
		ZDBSheetFormat.setFormatDetails_New(objId, req, colId, true);
	}

	/**
	 * Only the msp service is restricted. It needs the plan from getPlanId(6) and a row count
	 * strictly below the allowance, so 1000 allowed with 1000 used gives "false".
	 */
	private String getSyncDetailsForUser(String serviceName, long zuId, ZDBRequest req) throws Exception {
		if (serviceName.equalsIgnoreCase("msp")) {
			long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			if (userPlanId != ZDBPaymentCache.getPlanId(6)) {
				return "false";
			}

			long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
			long currentRowCount = (Long) ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
			if (allowedRowCount <= currentRowCount) {
				return "false";
			}
		}

		return "true";
	}

}
