/*
 * Handles a request to find and replace, or bulk update, the values of one table column by
 * building and running a single SQL UPDATE. executeInTxn checks modify permission and reads the
 * column's metadata row from the cached ViewConfig. URL columns with a non-null viewCol[48] go to
 * findAndReplaceURL, which rewrites ALTTEXT in ZDBViewColumn. Every other column goes to
 * findAndReplace, which folds row-level derived-column formulas into the same SET clause, picks
 * the date or general query builder, appends the grid's filter and executes. It then recomputes
 * stat and aggregate derived columns and marks dependent query tables for refresh.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Find and Replace UI Action class
 * 
 */
public class ZDBFindAndReplaceAction extends TxnAction implements SQLQueryColConstants, ZDBSecurityConstants, ZDBDataErrorCodes {

	public static final String DAY_SPECIFIER = "%d";
	public static final String MONTH_SPECIFIER = "%b";
	public static final String YEAR_SPECIFIER = "%Y";
	public static final String HOUR_SPECIFIER = "%H";
	public static final String MINUTE_SPECIFIER = "%i";
	public static final String SECOND_SPECIFIER = "%s";
	/**
	 * Composes "%d %b %Y %H:%i:%s.%f", the same day, month, year, hour, minute, second order that
	 * dateQueryConstruction uses in its CONCAT before STR_TO_DATE parses it.
	 */
	public static final String DATE_SPECIFIER = DAY_SPECIFIER + " "	+ MONTH_SPECIFIER + " " + YEAR_SPECIFIER + " " + HOUR_SPECIFIER	+ ":" + MINUTE_SPECIFIER + ":" + SECOND_SPECIFIER + ".%f";

	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);

		String action = req.getRequiredParam("ZDBACTION");

		Long objId = req.getRequiredLongParam("OBJID");
		Long colId = req.getRequiredLongParam("COLID");

		// The permission check runs before any metadata is read or SQL is built.
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANMODIFY", " "+I18NAPI.getValForRequest(req, "zrpt.data.throw_exception.to_modify_data"));

		int count = 0;
		boolean isBulkUpdate = false;

		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		
		// viewCol is the column's metadata row: index 2 is the display name, 17 the subtype and 48
		// decides the URL path.
		Object[] viewCol = vc.viewColsMap.get(colId);
		
		if (action.equals("FINDANDREPLACE")) {
			isBulkUpdate = false;
		} else if (action.equals("BULKUPDATE")) {
			isBulkUpdate = true;
		}

		request.setAttribute("__VWFORCEDSYNC", "true");

		// Both attributes are read together, so AUDITRULEOBJ is expected whenever
		// ACTIVITYLOGINFOOBJ is present.
		if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "COLUMNNAME", viewCol[2]);
		}
		if (((Long) viewCol[17]).equals(ZDBUserDefinedTypeAPI.URL) && (String) viewCol[48] != null) {
			// isBulkUpdate is passed as true whatever ZDBACTION was, so urlQueryConstruction
			// always builds the ALTTEXT assignment.
			findAndReplaceURL(req, objId, colId, true, vc);
			return new ActionForward(req.getReportsContextName()
					+ "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW&REFRESHDATAONLY=false&CLEARCACHEANDROWS=false&REPLACECOUNT=-1");
		}
		count = findAndReplace(req, objId, colId, isBulkUpdate, vc);

		return new ActionForward(req.getReportsContextName()
				+ "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW&REFRESHDATAONLY=true&CLEARCACHEANDROWS=true&REPLACECOUNT=" + count);

	}

	/**
	 * Convenience overload that loads the view config itself and always runs in find-and-replace
	 * mode.
	 */
	@SuppressWarnings("unused")
	private int findAndReplace(ZDBRequestHttpImpl req, Long objId, Long colId) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);

		return findAndReplace(req, objId, colId, false, vc);
	}

	/**
	 * Validates the column and table, collects derived-column formulas, builds the SET/WHERE text,
	 * appends the grid filter, runs the UPDATE and then refreshes dependent data. Returns the row
	 * count reported by the main UPDATE.
	 */
	private int findAndReplace(ZDBRequestHttpImpl req, Long objId, Long colId, boolean isBulkUpdate, ViewConfig vc) throws Exception {

		Object[] viewDet = vc.viewDet;
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(vc.getDBID(), req);

		String tableName = (String) viewDet[0];
		/* validations for view and column object */
		Object[] viewCol = vc.viewColsMap.get(colId);

		String displayName = (String) viewCol[2];

		// A non-null viewCol[3] makes the column ineligible, and the request fails with
		// INVALID_COLUMN_NAME before any SQL runs.
		if (viewCol[3] != null) {
			throw new ZDBException(INVALID_COLUMN_NAME, new Object[] { displayName },null);
		}
		if(vc.isSnapshotTable()) {
			throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD, new Object[]{vc.getDisplayName()},null);
		}
		DesignViewController.checkAndThrowIfSystemDBObj(req, (Long)viewDet[5], true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);

		// Starts with the edited column and gains each derived column id once. The full list is
		// later used to mark dependent query tables for refresh.
		ArrayList<Long> modifiedColIds = new ArrayList<Long>();
		modifiedColIds.add(colId);

		/* maps to hold formulas for update queries */
		LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap<String, String>();// formula of type row
		LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap<String, String>();// formula of type URDF
		LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap<String, String>(); // formula of type Aggregate
		LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap<String, String>(); // formula of type Stat

		/**** Handling all derived column formulas, to be updated************/

		ArrayList<Object[]> dervColsList = ZDBDataAPI.getDervColsForTable((Long) viewDet[4]);

		// Sorts each derived column by formula kind. Stat is checked before aggregate, so a
		// formula with both goes to statFormulaMap. Row-level formulas go to dynamicFormulaMap
		// when their view has a custom formula config, and to otherFormulaMap otherwise.
		for (int i = 0; i < dervColsList.size(); i++) {


			Object[] colDet = dervColsList.get(i);
			String colName = (String) colDet[0];
			String expr = (String) colDet[1];
			ViewConfig tvc = vc;
			long der_view_id =(Long) dervColsList.get(i)[4];
			// A derived column can belong to another view on the same table (viewDet[4]), so its
			// own config is loaded for the custom formula lookup.
			if(vc.viewId != der_view_id){
				tvc = ZDBCacheAPI.getConfig(der_view_id, req);
			}
			if (ZDBCustomFormula.isStatFuncPresent(expr,true)) 
				statFormulaMap.put(colName, expr);		
			else if (ZDBCustomFormula.isAggreateFuncPresent(expr,true)) 
				aggFormulaMap.put(colName, expr);
			else {
				if (tvc.getCustomFormulaConfig((Long) dervColsList.get(i)[2]) != null) {
					String convFormula = ZDBFormulaParserUtil.getFormulaByAlias(tvc.getCustomFormulaConfig((Long) dervColsList.get(i)[2]).getFormulaComponentList(), new HashMap<String, String>());
					dynamicFormulaMap.put(colName, convFormula);
				} else {
					otherFormulaMap.put(colName, expr);
				}
			}
			
			Long columnId = (Long) colDet[2];
			if (!modifiedColIds.contains(columnId)) {
				modifiedColIds.add(columnId);
			}
		}

		Iterator<String> itr = dynamicFormulaMap.keySet().iterator();
		while (itr.hasNext()) { // check for URDF formulas with same name (same view)
            String colName = itr.next();
            if (otherFormulaMap.containsKey(colName)) {
                otherFormulaMap.remove(colName); // URDF formula takes priority
            }
        }

		boolean isNullable = false;
		isNullable = (Boolean) viewCol[5];

		String queryString = null;
		long subType = (Long) viewCol[17];
		boolean dateAsDate = false;
		if (subType == ZDBUserDefinedTypeAPI.DATE_AS_DATE) {
			dateAsDate = true;
		}
		// Passed on to dateQueryConstruction, where it chooses the expression that reads the
		// stored value and the form of the SET expression.
		boolean dateIsNotMillisecond = dateAsDate || isRemoteDB;
		// Only DATE and DATE_AS_DATE subtypes use the date builder; all others, including boolean
		// and numeric, use queryConstruction.
		if (subType == ZDBUserDefinedTypeAPI.DATE || subType == ZDBUserDefinedTypeAPI.DATE_AS_DATE) {
			queryString = dateQueryConstruction(req ,isBulkUpdate, viewCol, otherFormulaMap, isNullable, dateIsNotMillisecond);
		}
		else
			queryString = queryConstruction(req, isBulkUpdate, viewCol, otherFormulaMap, isNullable);
		
		
		// The grid is rebuilt from the request so that the user's current filter limits which rows
		// the UPDATE touches.
		String gridId = req.getParameter("GRIDID");
		ZDBGridRequest gridReq = new ZDBGridRequest(req, null);
		ZDBTableGrid grid = new ZDBTableGrid("dg",gridId, vc, gridReq);
		ZDBGridAPI.setGeneralGridParams(grid,gridReq);
		String filterWhere = ZDBDataAPI.getFilterWhere(grid);
		Boolean ignoreNull = req.getOptionalBooleanParam("IGNORENULL");
		if(filterWhere!=null)
		{
			// Only a bulk update without IGNORENULL yields a builder result with no WHERE clause,
			// so the filter opens one. Every other path already has a WHERE clause and the filter
			// is ANDed onto it.
			if(isBulkUpdate && !ignoreNull)
			queryString = queryString + " where " + filterWhere;
			else
			queryString = queryString + " AND " + filterWhere;
		}
		String sqlQuery = ZDBDataAPI.getUpdateSQL(tableName, queryString);
		int count = 0;
		// On PG builds an adapter with convNeeded set is handed to executeUpdate; otherwise no
		// adapter is passed.
		if (ZDBGeneralUtil.isPGBuild()) {
			RptSQLAdapter adpt = new RptSQLAdapter(null);
			adpt.convNeeded = true;
			count = SQLQueryAPI.executeUpdate(sqlQuery, adpt);

		} else {
			count = SQLQueryAPI.executeUpdate(sqlQuery, null);
		}
		// Stat and aggregate formulas span many rows, so they are recomputed table-wide after the
		// row UPDATE instead of inside its SET clause.
		ZDBDataAPI.updateStatDerivedColumnValues(tableName, statFormulaMap);
		ZDBDataAPI.updateAggDerivedColumnValues(tableName, aggFormulaMap);
		ZDBDataAPI.setQueryTableAsNeedsRefresh(modifiedColIds, objId, req, (Long) viewDet[6]);
		// The table is copied only after the update and the refresh marks.
		CstoreONPremiseIntegUtil.copyTable(tableName, new RptSQLAdapter(null));
		
		return count;

	}

	/**
	 * Applies the same column, snapshot and system-table checks as findAndReplace, but writes
	 * column metadata (ALTTEXT) instead of table rows, with no grid filter or formulas.
	 */
	private void findAndReplaceURL(ZDBRequestHttpImpl req, Long objId, Long colId, boolean isBulkUpdate, ViewConfig vc)
			throws Exception {

		String sqlQuery = null;

		Object[] viewDet = vc.viewDet;

		/* validations for view and column object */
		Object[] viewCol = vc.viewColsMap.get(colId);

		String displayName = (String) viewCol[2];

		if (viewCol[3] != null) {
			throw new ZDBException(INVALID_COLUMN_NAME, new Object[] { displayName },null);
		}
		if(vc.isSnapshotTable()) {
			throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD, new Object[]{vc.getDisplayName()},null);
		}
		DesignViewController.checkAndThrowIfSystemDBObj(req, (Long)viewDet[5], true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);

		boolean isNullable = (Boolean) viewCol[5];

		sqlQuery = urlQueryConstruction(req, objId, colId, isBulkUpdate, viewCol, isNullable);

		// The updated count is discarded, and the cached config of objId is marked modified
		// afterwards.
		SQLQueryAPI.executeUpdate(sqlQuery, null);

		/* update cache information */
		ZDBCacheAPI.setConfigModified(objId, req);

		return;

	}

	/* query builder for String columns */
	private String queryConstruction(ZDBRequestHttpImpl req, boolean isBulkUpdate, Object[] viewCol, LinkedHashMap<String, String> formulaMap, boolean isNullable) throws Exception {
		// Returns "SET ... WHERE ..." text without the UPDATE keyword and table name. Formula
		// columns from formulaMap are appended to the SET part.
		String whereString = "";
		String setString = "";
		String replaceVal = req.getOptionalParameter("REPLACEVAL", 2000);

		// A missing replace value is allowed only on nullable columns; otherwise
		// MANDATORY_COLUMN_NOT_NULL is raised before any SQL is built.
		if (!isNullable && replaceVal == null) {
			String displayName = (String) viewCol[2];
			throw new ZDBException(MANDATORY_COLUMN_NOT_NULL, new Object[] { displayName }, null);
		}

		String colName = (String) viewCol[1];
		long subType = (Long) viewCol[17];
		String whereColName = colName;

		// Bulk mode assigns one value to every row. On non-PG builds a boolean value becomes "1"
		// for "true" in any case and "0" for anything else.
		if (isBulkUpdate) {
			Boolean ignoreNull = req.getOptionalBooleanParam("IGNORENULL");
			validateValue(replaceVal, viewCol);
			if (subType == ZDBUserDefinedTypeAPI.BOOLEAN && !ZDBGeneralUtil.isPGBuild() && replaceVal != null) {
				replaceVal = replaceVal.equalsIgnoreCase("true") ? "1" : "0";
			}
			setString = replaceVal != null ? colName + " = '" + EscapeUtil.escSplCharsAsSQL(replaceVal) + "'" : colName + " = NULL";
			// With IGNORENULL only rows holding a value are changed. PG numeric and boolean types
			// skip the != '' test, while text columns also exclude empty strings, e.g. " where
			// name IS NOT NULL AND name != ''".
			if (ignoreNull) {
				if (ZDBGeneralUtil.isPGBuild() && (subType == ZDBUserDefinedTypeAPI.BOOLEAN || subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER || subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.GEO_NUM || subType == ZDBUserDefinedTypeAPI.CURRENCY || subType == ZDBUserDefinedTypeAPI.PERCENT)) {
					whereString = " where " + colName + " IS NOT NULL";
				} else if (subType == ZDBUserDefinedTypeAPI.BOOLEAN) {
					whereString = " where " + colName + " IS NOT NULL ";
				} else {
					whereString = " where " + colName + " IS NOT NULL AND " + colName + " != ''";
				}
			}
		} else {

			String findVal = req.getOptionalParameter("FINDVAL", 2000);
			Boolean matchEntire = req.getRequiredBooleanParam("MATCHENTIRE");

			// Email columns are validated as a find/replace pair, and only when both are present.
			if (subType != ZDBUserDefinedTypeAPI.EMAIL) {
				validateValue(findVal, viewCol);
				validateValue(replaceVal, viewCol);
			} else {
				if (findVal != null && replaceVal != null)
					ZDBDataValidator.validateEmailValue(findVal, replaceVal);
			}
			// A missing value becomes the NULL literal for typed columns but '' for PLAIN,
			// MULTI_LINE, EMAIL and GEO, so in those types an absent find or replace means empty
			// text.
			String nullValue = (subType != ZDBUserDefinedTypeAPI.PLAIN && subType != ZDBUserDefinedTypeAPI.MULTI_LINE && subType != ZDBUserDefinedTypeAPI.EMAIL && subType != ZDBUserDefinedTypeAPI.GEO) ? "NULL" : "''";

			String replaceString = replaceVal == null ? nullValue : "'" + EscapeUtil.escSplCharsAsSQL(replaceVal) + "'";
			String findString = findVal == null ? nullValue : "'" + EscapeUtil.escSplCharsAsSQL(findVal) + "'";

			String whereFindNull = "";

			// Matches blank cells, meaning NULL or empty text. PG casts to text for the '' test,
			// and PG booleans test NULL only.
			if (ZDBGeneralUtil.isPGBuild()) {
				if (subType == ZDBUserDefinedTypeAPI.BOOLEAN)
					whereFindNull = " where (" + colName + " IS NULL)";
				else
					whereFindNull = " where (" + colName + " IS NULL OR " + colName + "::text" + " = '')";
			} else {
				whereFindNull = " where (" + colName + " IS NULL OR " + colName + " = '')";
			}

			int metaDataType = (Integer) viewCol[18];
			// When viewCol[18] is 2 the cell is always replaced whole. Decimal, geo number,
			// currency and percent find values go through ZAFilterUtil's number criteria, and
			// other subtypes use plain equality.
			if (metaDataType == 2) {
				setString = colName + " = " + replaceString;
				if (findVal != null) {
					if (subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.GEO_NUM || subType == ZDBUserDefinedTypeAPI.CURRENCY || subType == ZDBUserDefinedTypeAPI.PERCENT) {
						String numQuery = ZAFilterUtil.processNumberCriteria(7, colName, findVal);
						whereString = " where " + numQuery;
					} else
						whereString = " where " + colName + " = " + findString;
				} else {
					whereString = whereFindNull;
				}
			} else {
				// With no find value, blank cells are filled with the replace value; booleans
				// match only NULL, and on non-PG builds the replace value becomes 1 or 0.
				if (findVal == null) {
					if (subType == ZDBUserDefinedTypeAPI.BOOLEAN) {
						if (replaceVal != null && !ZDBGeneralUtil.isPGBuild())
							replaceString = replaceVal.equalsIgnoreCase("true") ? "1" : "0";
						whereFindNull = " where (" + colName + " IS NULL)";
					}
					setString = colName + " = " + replaceString;
					whereString = whereFindNull;
				} else if (subType == ZDBUserDefinedTypeAPI.BOOLEAN && !ZDBGeneralUtil.isPGBuild()) {
					replaceString = replaceVal == null ? replaceString : (replaceVal.equalsIgnoreCase("true") ? "1" : "0");
					findString = findVal.equalsIgnoreCase("true") ? "1" : "0";
					setString = colName + " = " + replaceString;
					whereString = " where " + colName + " = " + findString;
				} else if (!matchEntire && (!ZDBGeneralUtil.isPGBuild() || (subType != ZDBUserDefinedTypeAPI.BOOLEAN))) {
					if (replaceVal == null) {
						setString = colName + " = case when " + colName + " = " + findString + " then NULL else REPLACE(" + colName + "," + findString + "," + replaceString + ") end";
					} else
						setString = colName + " = REPLACE(" + colName + "," + findString + "," + replaceString + ")";

					// LIKE with % on both sides selects cells containing the find text. On MySQL
					// the CAST AS BINARY makes the match case-sensitive.
					if (ZDBGeneralUtil.isPGBuild()) {
						whereString = " where " + colName + "::text" + " LIKE ('%" + EscapeUtil.escSplCharsAsSQLForLike(findVal) + "%')";
					} else {
						whereString = " where " + colName + " LIKE CAST('%" + EscapeUtil.escSplCharsAsSQLForLike(findVal) + "%'" + " AS BINARY)";
					}

				} else {
					// Exact match covers MATCHENTIRE requests and every PG boolean. Non-boolean PG
					// columns compare as text, and MySQL uses a binary, case-sensitive comparison.
					setString = colName + " = " + replaceString;

					if (ZDBGeneralUtil.isPGBuild()) {
						if (subType == ZDBUserDefinedTypeAPI.BOOLEAN)
							whereString = " where " + colName + " = (" + findString + " )";
						else
							whereString = " where " + colName + "::text = (" + findString + " )";
					} else {
						whereString = " where " + colName + " = CAST(" + findString + " AS BINARY)";
					}

				}
			}
		}
		setString = setFormulaColumn(formulaMap, setString);

		String queryString = setString + whereString;

		return queryString;

	}

	/* query builder for url column */
	private String urlQueryConstruction(ZDBRequestHttpImpl req, Long objId, Long colId, boolean isBulkUpdate, Object[] viewCol, boolean isNullable) throws Exception {
		// Targets the metadata row keyed by VIEWID and COLUMNID. In bulk mode ALTTEXT is set to
		// the escaped replace value.
		String whereString = "";
		String setString = "";
		String queryString = "UPDATE ZDBViewColumn SET ";
		String replaceVal = req.getOptionalParameter("REPLACEVAL", 100);

		if (!isNullable && replaceVal == null) {
			String displayName = (String) viewCol[2];
			throw new ZDBException(MANDATORY_COLUMN_NOT_NULL, new Object[] { displayName }, null);
		}

		if (isBulkUpdate) {
			setString = "ALTTEXT = '" + EscapeUtil.escSplCharsAsSQL(replaceVal) + "'";
			whereString = " WHERE VIEWID = " + objId + " AND COLUMNID = " + colId;
		}

		queryString = queryString + setString + whereString;

		return queryString;

	}

	/* query builder for date columns */
	private String dateQueryConstruction(ZDBRequestHttpImpl req, boolean isBulkUpdate, Object[] viewCol, LinkedHashMap<String, String> formulaMap, boolean isNullable, boolean dateIsNotMillisecond) throws Exception {
		// Builds the SET/WHERE text for date columns from separate day, month, year, hour, minute
		// and second parts. Find parts are read only in find mode; replace parts are always read,
		// and any part left null keeps the stored value.
		String colName = (String) viewCol[1];
		String setString = "";
		String whereString = "";
		// SQL expression giving the stored value as a datetime, built by getFromUnixTimeSQL. Every
		// DATE_FORMAT in this method reads from it.
		String dateValue = ZDBGeneralUtil.getFromUnixTimeSQL(colName, dateIsNotMillisecond);

		/* User entered values */
		String fDay = null;
		String fMonth = null;
		String fYear = null;
		String fHour = null;
		String fMinute = null;
		String fSecond = null;

		String rDay = null;
		String rMonth = null;
		String rYear = null;
		String rHour = null;
		String rMinute = null;
		String rSecond = null;

		if (!isBulkUpdate) {
			fDay = req.getOptionalParameter("FDAY", 2);
			fMonth = req.getOptionalParameter("FMONTH", 3);
			fYear = req.getOptionalParameter("FYEAR", 4);
			fHour = req.getOptionalParameter("FHOUR", 2);
			fMinute = req.getOptionalParameter("FMINUTE", 2);
			fSecond = req.getOptionalParameter("FSECOND", 2);
			ZDBDataValidator.validateDateValue(fDay, fMonth, fYear, fHour, fMinute, fSecond, req);
		}
		rDay = req.getOptionalParameter("RDAY", 2);
		rMonth = req.getOptionalParameter("RMONTH", 3);
		rYear = req.getOptionalParameter("RYEAR", 4);
		rHour = req.getOptionalParameter("RHOUR", 2);
		rMinute = req.getOptionalParameter("RMINUTE", 2);
		rSecond = req.getOptionalParameter("RSECOND", 2);
		Boolean ignoreNull = req.getOptionalBooleanParam("IGNORENULL");

		ZDBDataValidator.validateDateValue(rDay, rMonth, rYear, rHour, rMinute, rSecond, req);

		boolean isFindValEmpty = (fDay == null && fMonth == null && fYear == null && fHour == null && fMinute == null && fSecond == null);
		boolean isRepValEmpty = (rDay == null && rMonth == null && rYear == null && rHour == null && rMinute == null && rSecond == null);

		boolean isAnyRepValEmpty = (rDay == null || rMonth == null || rYear == null);

		// Without find parts there is no stored date to copy from, so RDAY, RMONTH and RYEAR are
		// all required. For example, RDAY and RMONTH without RYEAR throws
		// INVALID_REPLACE_DATE_VALUE.
		if (isFindValEmpty && isAnyRepValEmpty) // find and replace are null conditions
		{
			throw new ZDBException(INVALID_REPLACE_DATE_VALUE, new Object[] {}, null);
		}

		if (!isNullable && isRepValEmpty) {
			String displayName = (String) viewCol[2];
			throw new ZDBException(MANDATORY_COLUMN_NOT_NULL, new Object[] { displayName }, null);
		}

		// Without find parts, missing time parts default to "00", so replacing with 05 Jan 2020
		// stores 05 Jan 2020 00:00:00.
		rHour = (isFindValEmpty && rHour == null) ? "00" : rHour;
		rMinute = (isFindValEmpty && rMinute == null) ? "00" : rMinute;
		rSecond = (isFindValEmpty && rSecond == null) ? "00" : rSecond;

		/* setString formation for date column */
		if (isRepValEmpty) {
			setString = colName + " = NULL";
		} else {
			// For find year "2019" and replace year "2020" the year piece is
			// REPLACE(DATE_FORMAT(d,'%Y'),'2019','2020'). Parts with no find and no replace keep
			// the stored part.
			String day = getOrReplaceValueFromDate(dateValue, DAY_SPECIFIER, fDay, rDay);
			String month = getOrReplaceValueFromDate(dateValue, MONTH_SPECIFIER, fMonth, rMonth);
			String year = getOrReplaceValueFromDate(dateValue, YEAR_SPECIFIER, fYear, rYear);
			String hour = getOrReplaceValueFromDate(dateValue, HOUR_SPECIFIER, fHour, rHour);
			String minute = getOrReplaceValueFromDate(dateValue, MINUTE_SPECIFIER, fMinute, rMinute);
			String second = getOrReplaceValueFromDate(dateValue, SECOND_SPECIFIER, fSecond, rSecond);

			String concDate = "CONCAT(" + day + ",' '," + month + ",' '," + year + ",' '," + hour + ",':'," + minute + ",':'," + second + ")";
			// In this mode the new value is the epoch plus the parsed datetime's seconds since the
			// epoch, times 1000 * 1000.0, as a microsecond interval. Otherwise
			// getUnixTimeStampMySQLFunction converts the parsed datetime for storage.
			if (dateIsNotMillisecond) {
				setString = colName + " = (FROM_UNIXTIME(0)+INTERVAL(TIMESTAMPDIFF(second,from_unixtime(0),STR_TO_DATE(" + concDate + ",'" + DATE_SPECIFIER + "' ))*1000 * 1000.0) microsecond) ";

			} else {
				setString = colName + " = " + ZDBGeneralUtil.getUnixTimeStampMySQLFunction("STR_TO_DATE(" + concDate + ",'" + DATE_SPECIFIER + "' )");
			}
		}

		/* whereString formation */

		String condition = "";

		// Find mode with no find parts targets NULL cells. Bulk with IGNORENULL targets non-null
		// cells. Otherwise each given find part adds an equality, and a bulk update without
		// IGNORENULL gets no WHERE clause at all.
		if (isFindValEmpty && !isBulkUpdate) {
			whereString = " where " + colName + " IS NULL";
		} else if (isBulkUpdate && ignoreNull) {
			whereString = " where " + colName + " IS NOT NULL";
		} else {
			condition = searchFromDate(dateValue, fDay, DAY_SPECIFIER, condition);
			condition = searchFromDate(dateValue, fMonth, MONTH_SPECIFIER, condition);
			condition = searchFromDate(dateValue, fYear, YEAR_SPECIFIER, condition);
			condition = searchFromDate(dateValue, fHour, HOUR_SPECIFIER, condition);
			condition = searchFromDate(dateValue, fMinute, MINUTE_SPECIFIER, condition);
			condition = searchFromDate(dateValue, fSecond, SECOND_SPECIFIER, condition);
			if (!condition.equals("")) {
				whereString = " where " + condition;
			}
		}

		/* setString formula columns */
		setString = setFormulaColumn(formulaMap, setString);

		String queryString = setString + whereString;

		return queryString;
	}

	/**
	 * Adds one equality for a non-null find part, joined to earlier ones with AND, e.g.
	 * DATE_FORMAT(d, '%Y') = '2019'. A null part returns condition unchanged.
	 */
	private String searchFromDate(String dateValue, String findVal,	String specifier, String condition) {
		if (findVal != null) {
			if (!condition.equals("")) {
				condition = condition + " AND ";
			}
			condition = condition + getValueFromDate(dateValue, specifier) + " = '" + EscapeUtil.escSplCharsAsSQL(findVal) + "'";
		}
		return condition;
	}

	/*
	 * returns value from date for a specified specifier
	 */
	private String getValueFromDate(String dateValue, String specifier) {
		return "DATE_FORMAT(" + dateValue + ", '" + specifier + "')";
	}

	/* Replaces specified specifier of date with given value */
	private String replaceValue(String dateValue, String specifier, String fromString, String toString) {
		// Rows reach this only when the WHERE clause matched the find part exactly, so the REPLACE
		// swaps the whole formatted part.
		return "REPLACE(" + getValueFromDate(dateValue, specifier) + ", '" + EscapeUtil.escSplCharsAsSQL(fromString) + "','" + EscapeUtil.escSplCharsAsSQL(toString) + "')";
	}

	/**
	 * Returns SQL statement fragments for get value from date or replace date
	 * values in a date column
	 * 
	 * @param date
	 * @param specifier       - refers to day, month, year, hour, min, sec
	 * @param findVal
	 * @param replaceVal
	 * @return SQL statement fragment
	 */
	private String getOrReplaceValueFromDate(String date, String specifier, String findVal, String replaceVal) {
		// Replace value without find value gives a quoted literal, both present give a REPLACE
		// over the formatted part, and otherwise the existing part comes from DATE_FORMAT.
		String dateValue = "";
		if (findVal == null && replaceVal != null) {
			dateValue = "'" + EscapeUtil.escSplCharsAsSQL(replaceVal) + "'";
		} else if (findVal != null && replaceVal != null) {
			dateValue = replaceValue(date, specifier, findVal, replaceVal);
		} else {
			dateValue = getValueFromDate(date, specifier);
		}
		return dateValue;
	}

	/**
	 * Return setString formula columns
	 * 
	 * @param formulaMap    formula columns with column name as key and formula
	 *                      as value
	 * @param setString
	 * @return setString formula columns appended to set string
	 */
	public static String setFormulaColumn(LinkedHashMap<String, String> formulaMap, String setString) {
		// Entries are added in the map's insertion order as ", name = expr". A null setString
		// starts the list without a leading comma, and an empty map returns setString unchanged.
		Set set = formulaMap.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String colName = (String) it.next();
			String value = formulaMap.get(colName);
			setString = setString == null ? colName + " = " + value : setString + "," + colName + " = " + value;
		}
		return setString;
	}

	private void validateValue(String value, Object[] viewCol) throws Exception {
		// Null values are allowed here; whether null is permitted is decided earlier by the
		// nullable checks.
		if (value != null) {
			ZDBDataValidator.validateData(value, viewCol);
		}
	}

	@SuppressWarnings("unused")
	private HashMap getRefColMap(ViewConfig vc) {

		HashMap<String, String> refColMap = new HashMap<String, String>();

		ArrayList<Object[]> viewCols = vc.viewCols;
		for (int i = 0; i < viewCols.size(); i++) {
			Object[] colRow = viewCols.get(i);
			if (colRow[7] != null) { // Lookup column
				String tableName = (String) vc.viewDet[0];
				String col = tableName + "." + (String) colRow[1];
				refColMap.put((String) colRow[1], col);
			}
		}
		return refColMap;
	}

}
