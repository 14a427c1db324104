package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.database.ZRDBViews;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants {

	public static void updateColumnUIDetails(ViewConfig vc, ZDBRequest request) throws Exception {
		Long viewId = vc.viewId;
		String[] queryFields = {"COLUMNID", "WIDTH", "VIEWINDEX", "VISIBLE", "SORTORDER", "SORTINDEX", "GROUPED", "SECTION", "ALIGNMENT", "DECIMALPLACES", "DECIMALSEPSYMBOL",
								"THOUSANDSEPSYMBOL", "SHOWSYMBOL", "SHOWNEGATIVESIGN", "DATEFORMAT", "USERLOCALE", "UNITS"};
		ArrayList<Object[]> cols = vc.viewCols;
		int colLen = cols.size();
		// Each row has one extra leading slot, which holds the view id. Field j goes to slot j+1.
		// Fields without a colPropMap entry stay null.
		Object[][] values = new Object[colLen][queryFields.length + 1];
		for(int i=0; i<colLen; i++) {
			Object[] curColInfo = cols.get(i);
			for(int j=-1; j<queryFields.length; j++) {
				if( j == -1 ) {
					values[i][j+1] = viewId;
				} else {
					Object[] propMap = ViewConfig.colPropMap.get(queryFields[j]);
					if( propMap != null ) {
						int propIndex = (Integer)propMap[0];
						String type = (String)propMap[1];
						if( type.equals("BOOLEAN")) {
							// Boolean properties are normalised through the validator before
							// parsing, so the stored value is always a Boolean and never the raw
							// cell text.
							values[i][j+1] = Boolean.parseBoolean(ZDBDataValidator.getValueForValidation(curColInfo[propIndex].toString(), ZDBUserDefinedTypeAPI.BOOLEAN));
						} else {
							values[i][j+1] = curColInfo[propIndex];
						}
					}
				}
			}
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateViewColumn", new Object[][] { { "VALUEOBJS", values } }, null, true);
		ZDBCacheAPI.setConfigModified(viewId, request);
	}	

	public static void updateThemeProps(Long viewId, ZDBRequest request) throws Exception {
		// Old theme rows are deleted first and only parameters present in the request are
		// re-added. A request with none of them leaves the view with no theme properties.
		SQLQueryAPI.executeUpdate("ZDBDeleteThemeDetails", new Object[][] { { "OBJID", viewId } }, null);
		String[] queryFields = ZR_DEFAULT_THEME;
		List<Object[]> validProps = new ArrayList<>();
		for (int i = 0; i < queryFields.length; i++) {
			String value1 = request.getParameter(queryFields[i]);
			if (value1 != null) {
				// Row layout is [object id, property name, value], matching
				// ZDBDBObjPropsAddMultiple.
				Object[] tempValues = new Object[3];
				tempValues[2] = value1;
				tempValues[0] = viewId;
				tempValues[1] = queryFields[i];
				validProps.add(tempValues);
			}
		}

		Object[][] values = new Object[validProps.size()][3];

		for (int i = 0; i < validProps.size(); i++) {
			values[i] = validProps.get(i);
		}
		if (validProps.size() > 0) {
			SQLQueryAPI.executeUpdate("ZDBDBObjPropsAddMultiple", new Object[][] { { "VALUEOBJS", values } }, null, true);
		}
		ZDBCacheAPI.setConfigModified(viewId, request);
	}

	public static void deleteThemeProps(Long viewId, ZDBRequest request) throws Exception {
		SQLQueryAPI.executeUpdate("ZDBDeleteThemeDetails", new Object[][] { { "OBJID", viewId } }, null);
		ZDBCacheAPI.setConfigModified(viewId, request);
	}
	/**
	 * TYPE 1, 3 or 4 picks the tabular, pivot or summary theme. For example, TYPE 3 deletes DB
	 * properties matching "zr_pvt_theme%" before re-adding them.
	 */
	public static void updateDBThemeProps(Long dbId, ZDBRequest request) throws Exception {
		int type = request.getRequiredIntParam("TYPE");
		String[] queryFields = new String[0];
		String likeCriteria = "zr_";
		switch (type) {
			case 1:
				queryFields = ZR_TABULAR_THEME;
				likeCriteria = likeCriteria + "tabular_";
				break;
			case 3:
				queryFields = ZR_PVT_THEME;
				likeCriteria = likeCriteria + "pvt_";
				break;
			case 4:
				queryFields = ZR_SUM_THEME;
				likeCriteria = likeCriteria + "sum_";
		}
		likeCriteria = likeCriteria + "theme%" ;
		SQLQueryAPI.executeUpdate("ZDBDeleteDBThemeDetailsWithCriteria", new Object[][] { { "LIKE", likeCriteria }, { "DBID", dbId } }, null);
		List<Object[]> validProps = new ArrayList<>();
		for (int i = 0; i < queryFields.length; i++) {
			// Request parameters are read by their ZR_DEFAULT_THEME name but stored under the
			// type-specific name at the same index. The two arrays must line up position for
			// position.
			String value1 = request.getParameter(ZR_DEFAULT_THEME[i]);
			if (value1 != null) {
				Object[] tempValues = new Object[3];
				tempValues[2] = value1;
				tempValues[0] = dbId;
				tempValues[1] = queryFields[i];
				validProps.add(tempValues);
			}
		}

		Object[][] values = new Object[validProps.size()][3];

		for (int i = 0; i < validProps.size(); i++) {
			values[i] = validProps.get(i);
		}
		if (validProps.size() > 0) {
			SQLQueryAPI.executeUpdate("ZDBDBPropsAddMultiple", new Object[][] { { "VALUEOBJS", values } }, null, true);
		}
		ZDBCacheAPI.setDBConfigModified(dbId, request);
		// The cache is marked modified for the DB and for its objects of this TYPE, so grids of
		// that type pick up the new theme.
		ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbId, Long.valueOf(request.getZUID()), type);
	}

	public static void deleteThemePropOfAllGrid(Long dbId, ZDBRequest request) throws Exception {
		int type = request.getRequiredIntParam("TYPE");
		SQLQueryAPI.executeUpdate("ZDBResetAllThemeProp", new Object[][] { { "TYPE", Integer.toString(type) }, { "DBID", dbId } }, null, true);
	}
	
	public static JSONObject getDbThemeProps(Long dbId, ZDBRequest request) throws Exception{
		DBConfig dc = ZDBCacheAPI.getDBConfig(dbId, request);
		JSONObject dbThemeProps = new JSONObject();
		dbThemeProps.put("PIVOT", dc.getDBThemeProps(request, ZR_PVT_THEME));
		dbThemeProps.put("SUMMARY", dc.getDBThemeProps(request, ZR_SUM_THEME));
		dbThemeProps.put("TABULAR", dc.getDBThemeProps(request, ZR_TABULAR_THEME));
		return dbThemeProps;
	} 

	/**
	 * With isViewCols, slot 0 holds viewId and field j is at j+1. Without it, there is no id slot
	 * and field j is at slot j. The caller sizes values to match.
	 */
	public static void updateViewColInfo(ArrayList<Object[]> cols, String[] queryFields, Object[][] values, Long viewId, boolean isViewCols) {
		for(int i=0; i<cols.size(); i++) {
			Object[] curColInfo = cols.get(i);
			int len = isViewCols ? queryFields.length : queryFields.length - 1; 
			for(int j=-1; j<len; j++) {
				if( j == -1 && isViewCols) {
					values[i][j+1] = viewId;
				} else {
					int k = isViewCols ? j : j + 1;
					Object[] propMap = ViewConfig.colPropMap.get(queryFields[k]);
					if( propMap != null ) {
						int propIndex = (Integer)propMap[0];
						String type = (String)propMap[1];
						if( type.equals("BOOLEAN")) {
							values[i][j+1] = Boolean.parseBoolean(ZDBDataValidator.getValueForValidation(curColInfo[propIndex].toString(), ZDBUserDefinedTypeAPI.BOOLEAN));
						} else {
							values[i][j+1] = curColInfo[propIndex];
						}
					}
				}
			}
		}
	}

	/**
	 * Copies a view into a new report. The payment check runs first, so a refused copy stops
	 * before anything is persisted.
	 */
	public static ViewConfig saveAsNewView(ViewConfig vc, ZDBRequest request) throws Exception {
		Long dbId = (Long) vc.viewDet[6];
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
		String tableName = vc.viewDet[0].toString();
		ZDBPaymentAPI.isNewReportAllowed(zuId, dbId, 1, request, true);
		ViewConfig newVc = vc.createCopy();
		newVc.updateObjDetailsFromRequest(request);
		newVc.viewDet[8] = TYPES[1].equals(request.getParameter("OBJTYPE")) ? 1 : 5;
		DataObject viewDetails = new WritableDataObject();
		Long folderId = request.getOptionalLongParam("FOLDERID");
		newVc.copyConfig(viewDetails, request.getEmailId(),folderId, request);
		ZDBPersistenceUtil.add(viewDetails);		
		newVc.viewId = (Long) viewDetails.getFirstValue("ZDBDBObject", 1);
		WritableDataObject tableDetDAO = ZDBMetaDataFetchUtil.getCompleteDBObject(Long.valueOf(newVc.viewId), request);
		StringBuilder strBuf = new StringBuilder();
		int count = 0;
		HashMap<Object,Object> oldVsNewColIdMap = new HashMap<>();
		HashMap<String,String> oldVsNewColNameMap = new HashMap<>();
		// Columns are sorted by derived index. getNewDerivedRefColIdMap only sees columns already
		// copied into oldVsNewColIdMap, so referenced columns must be handled before the columns
		// that refer to them.
		newVc.viewCols = sortViewColsBasedOnDervIdx(newVc.viewCols);
		
		// The materialized lookup uses viewDet[5] of the source view, because the new view has no
		// columns yet.
		String sqlString = SQLQueryAPI.getSQLString("ZRIsColMaterializedForView", new Object[][] { { "VIEWID", (Long)vc.viewDet[5] } });
		HashMap<Long,Boolean> isColMaterializedMap = new HashMap<Long,Boolean>();
		SQLQueryAPI.getAsHashmap(sqlString, isColMaterializedMap, 1, 2, false, new RptSQLAdapter(dbId));
		
		for(int i=0,j=newVc.viewCols.size(); i<j; i++) {
			Object viewCol[] = newVc.viewCols.get(i);
			
			// Non-materialized columns are recreated for the new view; materialized ones only get their view settings copied
			if(!isColMaterializedMap.get(viewCol[0])){
				String oldColDisplayName = viewCol[2].toString();
				String newColDisplayName = getNewColDisplayName(oldColDisplayName, oldVsNewColNameMap, newVc.viewDet[4]);
				// Keys are lower-cased, so later display-name lookups through this map ignore
				// case.
				oldVsNewColNameMap.put(oldColDisplayName.toLowerCase(), newColDisplayName);
				
				Row colDet = ZDBMetaDataUtil.createColumnDetails( newVc.viewDet[4], newColDisplayName, ZDBUserDefinedTypeAPI.getDataTypeForSubType(Long.valueOf(viewCol[17].toString())), ZDBUserDefinedTypeAPI.getMaxSize(Long.valueOf(viewCol[17].toString())), Long.valueOf(viewCol[17].toString()));
				colDet.set(8, request.getParam("DESCRIPTION"));								
				colDet.set(5, viewCol[5]);
				colDet.set(9, viewCol[13]);				
				tableDetDAO.addRow(colDet);
				Object newColId = ((UniqueValueHolder) colDet.get(1)).getValue();				
				// The formula text is read now but rewritten only after the new reference ids for
				// this column are known.
				String formulaExpr = viewCol[49].toString();
				
				oldVsNewColIdMap.put(viewCol[0], newColId);
				Row zdbcol = ZDBMetaDataUtil.createZDBColumn(newVc.viewId, newColId, Long.valueOf(viewCol[17].toString()), null, Boolean.valueOf(viewCol[42].toString()), oldColDisplayName);
				zdbcol.set(10, viewCol[27]);
				zdbcol.set(5, null);
				zdbcol.set(6, ZDBCustomFormula.changeDispFormulaForTabularView(viewCol[19].toString(), oldVsNewColNameMap));				
				zdbcol.set(8, viewCol[20]);
				zdbcol.set(14, 0);
				zdbcol.set(9, viewCol[22]);
				zdbcol.set(10, viewCol[27]);
				zdbcol.set(13, 0);
				zdbcol.set(16, viewCol[60]);
				zdbcol.set(17, viewCol[62]);
				zdbcol.set(20, viewCol[35]);
				zdbcol.set(21, viewCol[64]);
				zdbcol.set(22, viewCol[65]);
				zdbcol.set(23, viewCol[66]);
				tableDetDAO.addRow(zdbcol);				
				Row zdbViewCol = new Row("ZDBViewColumn");
				zdbViewCol.set(2, newColId);
				zdbViewCol.set(1, Long.valueOf(newVc.viewId));
				zdbViewCol.set(3, viewCol[10]);
				zdbViewCol.set(4, viewCol[11]);
				zdbViewCol.set(5, viewCol[12]);
				zdbViewCol.set(6, viewCol[14]);
				zdbViewCol.set(7, viewCol[15]);
				zdbViewCol.set(8, viewCol[16]);
				zdbViewCol.set(9, viewCol[23]);
				zdbViewCol.set(12, viewCol[32]);
				ZDBSheetFormat.setFormatInViewColRow(viewCol, zdbViewCol, zdbcol);
				
				tableDetDAO.addRow(zdbViewCol);
				HashMap<Object, Object> newDerivedRefColIdMap = getNewDerivedRefColIdMap(viewCol[0], oldVsNewColIdMap, dbId);
				for(Map.Entry<Object, Object> entry : newDerivedRefColIdMap.entrySet()) {
					Row dervRefRow = new Row("ZDBDervRefColumns");
					dervRefRow.set(1, newColId);
					dervRefRow.set(2, entry.getValue());
					tableDetDAO.addRow(dervRefRow);
				}
				// zdbcol is already in tableDetDAO. Setting index 7 after addRow still changes
				// what DataAccess.update writes, because the same Row is updated.
				DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
				HashMap<String, String> varIdStringVsVarName = dbConf.getZRDBVarInfo().getVarIDStringVsVarName();
				formulaExpr = getNewFormulaExpr(formulaExpr, newDerivedRefColIdMap, tableName, vc.viewColNameMap, varIdStringVsVarName);				
				zdbcol.set(7, formulaExpr);
			} else {
				// Materialized columns are joined with commas into a single UPDATEINFO string and
				// written in one ZDBUpdateViewCols call.
				if(count>0) {
					strBuf.append(',');
				}
				getViewColDetailsForNewCopy(newVc.viewId, viewCol, strBuf, request);
				count++;
			}			
		}
		tableDetDAO = mapFunctionsToNewReport((ReportViewConfig) newVc, tableDetDAO, oldVsNewColIdMap);
		tableDetDAO = mapConditionalFormatToNewReport(newVc.viewId, vc, tableDetDAO, oldVsNewColIdMap, request);
		// The batched column update runs before DataAccess.update, and the cache is refreshed only
		// after both.
		SQLQueryAPI.executeUpdate("ZDBUpdateViewCols", new Object[][] { { "UPDATEINFO", strBuf.toString() } }, new RptSQLAdapter(dbId), true);
		DataAccess.update(tableDetDAO);
		ZDBCacheAPI.setDesignModifiedDMLAlone(newVc.viewId, request);
		// The config is reloaded so the caller gets the view as stored, not the in-memory copy.
		newVc = ZDBCacheAPI.getConfig(newVc.viewId, request);
		ZRCacheProvider.dropCache(dbId, ZRDBViews.class);
		return newVc;
	}

	/**
	 * Builds the design grid model. All matching rows are loaded as one page, from index 1 to the
	 * row count.
	 */
	public static void fetchDesignViewModel(ZDBDesignGrid grid) throws Exception {
		String filter = grid.request.getParam("ZDBSEARCHVALUE");
		String sql = SQLQueryAPI
				.getSQLString("ZDBTableDesign", new Object[][] { { "OBJID", grid.viewId }, { "AUTOTYPEID", ZDBUserDefinedTypeAPI.AUTO } }, true);
		if (filter != null && !filter.isEmpty()) {
			// The search terms are added as extra AND conditions, so they must be appended before
			// the GROUP BY clause.
			sql = sql + getSQL(filter);
		}
		sql = sql + getGroupByFn();
		ZDBDataSetModel tdm = new ZDBDataSetModel(grid.vc.viewCols);
		tdm.setZDBReq(grid.req);
		SQLQueryAPI.updateDataSetModel(tdm, sql, null, null);
		tdm.setStartIndex(1L);
		tdm.setEndIndex(tdm.getRowCount());
		tdm.setTotalRecordsCount(tdm.getRowCount());
		grid.setDataModel(tdm);
	}
	
	/**
	 * PG builds also group by dbc.SUBTYPE and order rows by ID. Other builds impose no order here.
	 */
	private static String getGroupByFn() {
		if (ZDBGeneralUtil.isPGBuild()) {
			return " group by zdc.ID,dbc.SUBTYPE ORDER BY zdc.ID";
		}
		return " group by zdc.ID ";
	}

	/**
	 * The filter is split on commas, with backslash passed as the escape character. Each term is
	 * matched with like '%term%' against eight columns, and any single match keeps the row.
	 */
	private static String getSQL(String filter) {
		String sql = "";
		sql = sql + " and (( "
				+ ZDBSheetFilter.getSql("cd.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("zdst.DISPLAYNAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("cd.DEFAULT_VALUE", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'",
						true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("rcd.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("dbobj.DISPLAYNAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("zdc.DISP_FORMULA", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("cd.COLUMN_DESC", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("ddc.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%",
						"%'", true) + "))";
		return sql;
	}		
	
	public static void saveNewTableWithData( HttpServletRequest request, HttpServletResponse response, Long dbId, HashMap hm, boolean enterDataBol) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		StringBuilder enterData = new StringBuilder();
		ArrayList<String> colNames = new ArrayList<String>();
		Document doc = ZDBGeneralUtil.parseDocFromXMLRequest(req, "ZDBMetaDataAPI.saveNewTableWithData");
		
		extractColsAndData(doc, colNames, enterData);
		ImportConfig ic = new ImportConfig();
		
		ic.initializeImportReqParams(req);
		// The schema is identified from the entered data before the column names from the XML are
		// applied over it.
		ic.identifyTableSchema(false,enterData,req);
		ic.typeUpgradable = true;
		ic.fieldNames = colNames;
		// Every column gets TRUE in fieldnullable, one entry per field name.
		ArrayList<Boolean> colMandatoryInfo = new ArrayList<Boolean>();
		for(int i=0; i<ic.fieldNames.size(); i++) {
			colMandatoryInfo.add(Boolean.TRUE);
		}
		ic.fieldnullable = colMandatoryInfo;
		
		ImportResult ir = ImportDataController.importCSVFile(req, ic, dbId, enterData, enterDataBol); 
		ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		Long tableId = (ZDBCacheAPI.getConfig(ir.objId, req).getTableId());
		// The stored row count is success rows plus warning rows. Rows that failed to import are
		// not counted.
		ZRResource.updateTableRowCount(Long.valueOf(ir.successRowCnt + ir.warnRowCnt), dbId, tableId, req);
		// The import outcome is returned to the caller through hm.
		ir.setInfoAsAttrs(hm);
	}	

}
