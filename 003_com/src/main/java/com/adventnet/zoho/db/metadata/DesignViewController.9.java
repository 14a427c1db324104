package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes {

	/**
	 * Collects every object that depends on the column into refMap, one list per kind of
	 * reference, and builds an HTML list of messages. It returns the markup when any reference was
	 * found, otherwise null. It also fills request attributes and, during the date-as-date
	 * migration, recreates derived fields and query-table temp views.
	 */
	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews, boolean isReferredColCheckNeeded, ArrayList<Object[]> formulaAndQtList, Long dbid, List<Object> formulaandQtIdList) throws Exception {
		boolean referred = false;
		StringBuilder innerHtml = new StringBuilder();
		innerHtml.append("<ul>");
		// RELATED COLUMNS
		ArrayList dependencyViewList = (ArrayList) request.getAttribute("DEPENDENCY_VIEW_LIST");
		ArrayList dependentFormulaList = (ArrayList) request.getAttribute("DEPENDENCY_FORMULA_LIST");
		// Both lists live on the request, so repeated calls within one request keep adding to the
		// same lists.
		if (dependencyViewList == null) {
			dependencyViewList = new ArrayList();
			request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		}
		if (dependentFormulaList == null) {
			dependentFormulaList = new ArrayList();
			request.setAttribute("DEPENDENCY_FORMULA_LIST", dependentFormulaList);
		}
		String sql = SQLQueryAPI.getSQLString("ZDBGetRefColDetails", new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		// put() replaces any list from an earlier call, so refMap only describes this column.
		// LOOKUP is always present, even when the referred-column check is skipped.
		refMap.put("LOOKUP", new ArrayList());
		if (isReferredColCheckNeeded) {
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("LOOKUP");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				// In API mode, or when dependent views are deleted, the second slot holds the id
				// (arr[2]); otherwise it holds the text shown in the message (arr[1]).
				Object[] colRef = new Object[] { "LOOKUP", (apiMode || delDependViews) ? arr[2] : arr[1], arr[0], arr[3], arr[2] };
				Integer tableType = (Integer) arr[4];
				Integer queryTable = new Integer(6);
				colRefList.add(colRef);
				if (queryTable.equals(tableType)) {
					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.referedByColQT", EscapeUtil.escSplCharsAsHTML(arr[0]), EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
				} else {
					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.referedByCol", EscapeUtil.escSplCharsAsHTML(arr[0]), EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
				}
				dependencyViewList.add(arr[2]);
			}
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
			// TYPES is indexed directly by the type value, so a type outside its range throws.
			String view = TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			Object[] colRef = new Object[] {
					"MULTITABLE_JOIN",
					(apiMode || delDependViews) ? arr[0] : arr[1],
					view
			};
			colRefList.add(colRef);

			// for widget it goes to next block.
			if (type == 8) {
				widgetIds.add((Long) arr[0]);
			} else {
				innerHtml.append("<li>").append(I18NAPI.get(request).f(errorInMsg, EscapeUtil.escSplCharsAsHTML(colRef[1]), EscapeUtil.escSplCharsAsHTML(colRef[2]))).append("</li>");
				dependencyViewList.add(arr[0]);
			}
		}

		// Check whether the widget is depends on the column
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widget_used_in_multitable_join");

		sql = SQLQueryAPI.getSQLString("ZRRelFormulasByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_FORMULA_JOIN", new ArrayList());
		// FORMULA is created here and appended to again in the derived-field block, so join
		// formulas and derived-field formulas share one list. Join entries carry null as the
		// second slot and "C_DUMMY" as the last.
		refMap.put("FORMULA", new ArrayList());
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		int j = list.size();
		for (int i = 0; i < j; i++) {
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_FORMULA_JOIN");
			ArrayList refFormulaList = refMap.get("FORMULA");
			Object[] arr = (Object[]) list.get(i);
			colRefList.add(arr);
			Object[] colRef = new Object[] { "FORMULA", null, arr[1], arr[0], "C_DUMMY" };
			refFormulaList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_in_multitableformula_join", EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
			dependentFormulaList.add(arr[1]);
		}

		if (apiMode) {
			sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUpColIds", null, new Object[][] { { "COLID", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			// The key is only added when rows exist, so callers must treat a missing
			// MULTITABLE_INTEG_JOIN as no references.
			if ((list != null) && (list.size() > 0)) {
				referred = true;
				refMap.put("MULTITABLE_INTEG_JOIN", list);
			}
		}

		if (!logicalLookup) {
			sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][] { { "REFCOLS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			refMap.put("VIEW", new ArrayList());
			ArrayList<Long> sysFormulaColList = new ArrayList<Long>();
			refMap.put("SYS_FORMULA", sysFormulaColList);
			for (int i = 0; i < list.size(); i++) {
				Object[] arr = (Object[]) list.get(i);
				// Rows with arr[6] set are not listed as formulas themselves. Only that formula's
				// own use in charts, criteria and filters is reported, and its id goes into
				// SYS_FORMULA.
				if (arr[6] != null) {
					Long formulaId = (Long) arr[0];
					ArrayList analColRefList = refMap.get("VIEW");
					// A fresh set per formula means a view is reported once per formula, but it
					// may be reported again for the column below.
					HashSet analObjSet = new HashSet();
					referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					sysFormulaColList.add(formulaId);
				} else {
					ArrayList colRefList = refMap.get("FORMULA");
					referred = true;
					Object[] colRef = new Object[] { "FORMULA", (apiMode || delDependViews) ? arr[4] : arr[3], arr[2], arr[0], arr[7] };
					colRefList.add(colRef);
					if (formulaAndQtList != null) {
						Object[] dd = new Object[2];
						dd[0] = new Integer(5);
						dd[1] = arr[0];
						// When an id list is passed it removes duplicates across calls. Without
						// one, the same formula can be added repeatedly.
						if (formulaandQtIdList == null || !formulaandQtIdList.contains(arr[0])) {
							if (formulaandQtIdList != null) {
								formulaandQtIdList.add(arr[0]);
							}
							formulaAndQtList.add(dd);
							// during the date-as-date migration the derived field is added again
							if ((request.getAttribute("ISDATEASDATEMIG")) != null && ((request.getAttribute("ISDATEASDATEMIG")).equals("TRUE"))) {
								String dataQuery = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][] { { "REFCOLS", arr[0].toString() } });
								Object[] data = SQLQueryAPI.getFirstResultAsArray(dataQuery, null);
								// If no details row is found, re-adding the derived field is
								// skipped.
								if (data != null) {
									String name = data[1].toString();
									ZDBCustomFormula.addDerivedField((Long) data[0], name, data[2].toString(), (Long) arr[0], request, null, false, false, false, true);
								}

							}
						}
					}

					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_formula_clm", EscapeUtil.escSplCharsAsHTML(arr[2]), EscapeUtil.escSplCharsAsHTML(arr[5]))).append("</li>");
					dependentFormulaList.add(arr[2]);
				}
			}
			ArrayList analColRefList = refMap.get("VIEW");
			HashSet analObjSet = new HashSet();
			referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			// Ranking and threshold references are checked only for the column itself, not for the
			// formulas above.
			referred = checkReferenceInAnalysisView("ZDBGetRankingCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetTholdRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;

			refMap.put("SUMMARYFUNC", new ArrayList());
			sql = SQLQueryAPI.getSQLString("ZDBGetReportRefDetails", null, new Object[][] { { "COLIDS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("SUMMARYFUNC");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				Object[] colRef = new Object[] { "SUMMARYFUNC", (apiMode || delDependViews) ? arr[2] : arr[0] };
				colRefList.add(colRef);
				innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.summary_fn_applied", EscapeUtil.escSplCharsAsHTML(arr[0]))).append("</li>");
				dependencyViewList.add(arr[2]);
			}
		}
		if (!logicalLookup) {
			refMap.put("QUERY_TABLE_COL", new ArrayList());
			sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableRefDetails", null, new Object[][] { { "COLIDS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("QUERY_TABLE_COL");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				Object[] colRef = new Object[] { "VIEW", (apiMode || delDependViews) ? arr[2] : arr[0], "Query Table" };
				colRefList.add(colRef);
				if (formulaAndQtList != null) {
					Object[] dd = new Object[2];
					// Query tables are queued with tag 6, derived fields with tag 5.
					dd[0] = new Integer(6);
					dd[1] = arr[2];
					if (formulaandQtIdList == null || !formulaandQtIdList.contains(arr[2])) {
						if (formulaandQtIdList != null) {
							formulaandQtIdList.add(arr[2]);
						}
						if ((request.getAttribute("ISDATEASDATEMIG")) != null && ((request.getAttribute("ISDATEASDATEMIG")).equals("TRUE"))) {
							// This expects a row from ZDBGetQueryTableDet. Slot 0 is the query
							// text and slot 2 a Boolean passed to createTempView.
							String userSql = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", new Object[][] { { "OBJID", (Long) arr[2] } });
							Object[] userQuery = SQLQueryAPI.getFirstResultAsArray(userSql, new RptSQLAdapter((Long) arr[2]));
							ZohoDBConversion zDbConv = new ZohoDBConversion(userQuery[0].toString(), request);
							zDbConv.genViewCols = true;
							zDbConv.throwErrorIfDupColPresentMultiTable = false;
							String involvedColidsQry = SQLQueryAPI.getSQLString("GetZDBQueryTableInvolvedColids", new Object[][] { { "OBJID", (Long) arr[2] } });
							zDbConv.involvedColidsList = SQLQueryAPI.getAsList(involvedColidsQry, 1, null);
							zDbConv.objId = (Long) arr[2];
							zDbConv.createTempView(dbid, userQuery[0].toString(), ((Boolean) userQuery[2]).booleanValue());
						}
						formulaAndQtList.add(dd);
					}
				}
				innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_qry_tbl", EscapeUtil.escSplCharsAsHTML(arr[0]))).append("</li>");
				dependencyViewList.add(arr[2]);
			}
		}
		innerHtml.append("</ul>");
		// When nothing refers to the column, null is returned even though refMap already holds
		// empty lists.
		if (referred) {
			return innerHtml.toString();
		} else {
			return null;
		}
	}

	/**
	 * Runs the named query for one id and records each referring object once across all calls
	 * sharing prObjIds. Returns true if the query returned any rows, even if every object had
	 * already been reported.
	 */
	private static boolean checkReferenceInAnalysisView(String queryName, Long colId, ArrayList colRefList, StringBuilder innerHtml, boolean apiMode, HashSet prObjIds, ZDBRequest request, boolean delDependViews) throws Exception {
		boolean referred = false;
		String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		ArrayList dependencyViewList = (ArrayList) request.getAttribute("DEPENDENCY_VIEW_LIST");
		if (dependencyViewList == null) {
			dependencyViewList = new ArrayList();
			request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		}
		for (int i = 0; i < list.size(); i++) {
			String usedInMsg = "zrpt.metadata.api.usedin";
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			int type = (Integer) arr[2];
			String view = TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			if (type == 2) {
				view = "Chart";
			}
			// each referring object is reported only once
			if (!prObjIds.contains(arr[3])) {
				prObjIds.add(arr[3]);
				Object[] colRef = new Object[] { "VIEW", (apiMode || delDependViews) ? arr[3] : arr[1], view };
				colRefList.add(colRef);

				if (type == 8) {
					widgetIds.add((Long) arr[3]);
				} else {
					innerHtml.append("<li>").append(I18NAPI.get(request).f(usedInMsg, view, EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
					dependencyViewList.add(arr[3]);
				}
			}
		}

		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widgetusedin");
		return referred;
	}
	
	
	/**
	 * Delegates to the full overload with null as the last argument.
	 */
	public static Long updateDataTypeDetails(StringBuilder modifyQuery, Long subType, Integer geoRole, Row colRow, Row zdbColRow, Row zdbViewColRow, DataObject tableDet, boolean queryTableDatatypeChange, ZDBRequest req, HashMap<String,String> alterQuerySpecs_pgsql , String tableName) throws Exception
	{
		return updateDataTypeDetails(modifyQuery, subType, geoRole, colRow, zdbColRow, zdbViewColRow, tableDet, queryTableDatatypeChange, req, alterQuerySpecs_pgsql , tableName, null);
	}

}
