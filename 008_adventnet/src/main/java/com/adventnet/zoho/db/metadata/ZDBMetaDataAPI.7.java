package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers that read table, view, filter and property metadata, and that copy table data
 * into a temporary table with a changed column type.
 */
public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants,
		ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants{

	/**
	 * Builds the temp table, applies the type change, optionally enables encryption and resets the
	 * Postgres sequence, then copies all rows. It returns true or throws.
	 */
	public static boolean createTmpTableAndLoadData (String tableName,  Long objId,String dataType, int maxSize,ArrayList<Long> subTypes, String dbColName, String tempTable, String columnNamesInOrigTable, String autoNumberColumn, Long subType, boolean isEsncryptTable) throws Exception {
		String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][] {{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
		// The temp table copies the original's structure and is created in a new transaction that
		// suspends any open one. The alter, sequence and load steps below all need it to exist
		// first.
		DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(objId,true,"DataTypeChange",MonitorSlowQueries.SQLTABLESAVE_MAXTIME.longValue(),"QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		ArrayList<String> alterQueries = new ArrayList<String>();
		// Only the temp copy's column gets the new type. The original table stays untouched until
		// the data has been loaded.
		alterQueries.add(ZDBMetaDataUtil.getAlterQuery(tempTable, dbColName, dataType, maxSize, true, null, subType));
		
		if(isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()) {
			alterQueries.add("engine = innodb ENCRYPTION='Y'");
		}
		ZDBMetaDataUtil.addNewColumns(alterQueries, tempTable);
		if(ZDBGeneralUtil.isPGBuild() && autoNumberColumn != null && !autoNumberColumn.equals("")){			
			// Lowercased, and the current time in milliseconds is added, so repeated conversions
			// of the same table and column get distinct sequence names.
			String tableSeqName = (tempTable + "_" + autoNumberColumn + "_seq_" + System.currentTimeMillis()).toLowerCase();
			dropDefaultCreateAndUpdatePostgresSequence(tempTable,autoNumberColumn,objId,tableSeqName,tableName);
		}
		// Passing true picks the "2" load query when no column list is given.
		loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, true);
		return true;
		
	}
	
	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable) throws Exception {
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, false);
	}
	
	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, boolean isAddNewCol) throws Exception {
		// Query choice: with a column list, the base query is used. Without one, the "1" query is
		// used, or the "2" query when new columns were added.
		String queryName = null;
		if(columnNamesInOrigTable != null) {
			queryName = "ZDBLoadDataFromOneTableToAnother";
		}
		else {
			queryName = "ZDBLoadDataFromOneTableToAnother1";
			if(isAddNewCol)
				queryName = "ZDBLoadDataFromOneTableToAnother2";
		}
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, queryName);

	}
	
	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, String queryName) throws Exception {
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, queryName, null, false);
	}
	
	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, String queryName, String selectColumnInOrigTableString, boolean ifSetStrictTables) throws Exception {
		
		String selectCountSql = SQLQueryAPI.getSQLString("ZDBSelectDeleteCount", new Object[][] { {"TABLENAME_JOIN_WHERE", tableName} });
		Object[] count = SQLQueryAPI.getFirstResultAsArray(selectCountSql, new RptSQLAdapter(null, true, "zrpt.javaerr.import.importconst.timeexceed", 300L, ZDBDataAPI.class.getName()));
		// The row count is taken once, before copying. Rows added to the source afterwards are not
		// copied. A count of zero runs no insert and still returns true.
		long selectCount = Long.parseLong(count[0].toString());
		long defaultLimit = Long.parseLong(ZDBGlobalSettings.get("zdb.defaultlimit.loaddatafromonetabletoanother", "200000"));
		long offset = 0L;
		// copy the rows in batches of at most defaultLimit
		while(selectCount > 0L) {
			// The last batch shrinks to the rows still left. With 450000 rows and the default
			// 200000, batches run at offsets 0, 200000 and 400000 with limits 200000, 200000 and
			// 50000.
			defaultLimit = selectCount > defaultLimit ? defaultLimit : selectCount;
			String sql = SQLQueryAPI.getSQLString(queryName, new Object[][]{{"TEMPTABLENAME", tempTable}, {"TABLENAME", tableName}, {"DEFAULTLIMIT", defaultLimit}, {"OFFSET", offset}, {"COLUMNNAMES", columnNamesInOrigTable},{ "SELCOLUMNNAMES", selectColumnInOrigTableString}});
			if(ifSetStrictTables) {
				// Each batch runs in its own new transaction, suspending any open one. If a later
				// batch fails, the earlier batches stay in the target table and the exception
				// propagates.
				SQLQueryAPI.setSQLModeAndExecuteUpdate("STRICT_ALL_TABLES", sql, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			} else {
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			}
			selectCount -= defaultLimit;
			offset += defaultLimit;
			
		}
		
		return true;
	}
	
	//to get the details of all the queries which depend on this table
	public static ArrayList<Object[]> getDependentQuerytbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", null, new Object[][]{{"OBJID", objid}},true);
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return list;
	}
	
	//to get the objid and view details of all views and analysis views related to this table obj id
	public static ArrayList<Object[]> getDependentViews(Long objid) throws Exception {
		ArrayList<Object[]> allViews = new ArrayList<Object[]>();
		
		String sql = SQLQueryAPI.getSQLString("ZDBRelReportIds", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> listViews = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		String queryName = "ZDBGetViewDetails";
		// The global setting switches every detail lookup below to the refined query.
		if (ZDBGlobalSettings.get("zr.zdbdbobject.cleanup", "false").equals("true")) {
			queryName = "ZDBGetViewDetails_refined";
		}
		for (Object[] o : listViews) {
			sql = SQLQueryAPI.getSQLString(queryName, null, new Object[][]{{"OBJID", Long.valueOf(o[0].toString())}});
			ArrayList<Object[]> viewDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(o[0]));
			Object[] viewObject =new Object[3];
			viewObject[0]=o[0];
			// Only the first detail row is read, keeping its fields 1 and 8. A view with no detail
			// row throws IndexOutOfBoundsException.
			viewObject[1]=viewDetails.get(0)[1];
			viewObject[2]=viewDetails.get(0)[8];
			allViews.add(viewObject);
		}
		
		sql = SQLQueryAPI.getSQLString("ZDBRelAnalysisViewIds", null, new Object[][]{{"OBJID", objid}});
		listViews = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		for (Object[] o : listViews) {
			sql = SQLQueryAPI.getSQLString(queryName, null, new Object[][]{{"OBJID", Long.valueOf(o[0].toString())}});
			ArrayList<Object[]> viewDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(o[0]));
			Object[] viewObject =new Object[3];
			viewObject[0]=o[0];
			viewObject[1]=viewDetails.get(0)[1];
			viewObject[2]=viewDetails.get(0)[8];
			allViews.add(viewObject);
		}
		return allViews;
	}
	//to get all the coumns in a view
	public static ArrayList<Object[]> getColumnList(Long objid) throws Exception {
		ArrayList<Object[]> TblColInfoList = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZAViewColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));

		for (Object[] obj : list) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
			ArrayList<Object[]> list1 = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
			
			// Each row has 18 slots. The view column's own fields come first, and slots 16 and 17
			// take the first two fields of its table lookup, overwriting anything copied there.
			Object[] o=new Object[18];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			o[16] = list1.get(0)[0];
			o[17] = list1.get(0)[1];
			TblColInfoList.add(o);
		}
		String sql1 = SQLQueryAPI.getSQLString("ZAFormulaViewColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> formulaColList = SQLQueryAPI.getAsListOfArray(sql1, new RptSQLAdapter(objid));
		
		for (Object[] obj : formulaColList) {
			Object[] o = new Object[18];
			// Formula rows carry their two table fields at positions 14 and 15. Those are moved
			// into slots 16 and 17 so both kinds of row share one layout.
			for (int i = 0; i < obj.length-2; i++) {
				o[i] = obj[i];
			}
			o[16] = obj[14];
			o[17] = obj[15];
			TblColInfoList.add(o);
		}
		return TblColInfoList;
	}
	//to return aggregate formulae
	public static ArrayList<Object[]> getFormulaColumnForView(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetAggColsForView", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return list;
	}

	//to get filters for a view
	public static ArrayList<Object[]> getFiltersForView(Long objid) throws Exception {
		ArrayList<Object[]> FilterInfoList = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZACriteriaColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		for (Object[] obj : list) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
			ArrayList<Object[]> list1 = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));

			// Criteria rows drop their last three fields. Slots 7 and 8 take the first two fields
			// of the column's table lookup.
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length-3; i++) {
				o[i] = obj[i];
			}
			o[7] = list1.get(0)[0];
			o[8] = list1.get(0)[1];
			FilterInfoList.add(o);
		}
		String AggFormulaInFilter = SQLQueryAPI.getSQLString("ZACriteriaFormulaColList", new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> AggFormulaInFilterList = SQLQueryAPI.getAsListOfArray(AggFormulaInFilter, new RptSQLAdapter(objid));
		for (Object[] obj : AggFormulaInFilterList) {
			// Aggregate-formula rows are copied as they are, so they must have at most 9 fields.
			// The same holds for the VM filter rows below.
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			FilterInfoList.add(o);
		}
		String VMFilterCriteria = SQLQueryAPI.getSQLString("ZAVMFilterColListAdminTool", new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> VMFilterCriteriaList = SQLQueryAPI.getAsListOfArray(VMFilterCriteria, new RptSQLAdapter(objid));
		for (Object[] obj : VMFilterCriteriaList) {
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			FilterInfoList.add(o);
		}

		return FilterInfoList;
	}
	
	//returns the tables that make up the query table
	public static ArrayList<Object[]> getTblsInvolvedInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetTblDepOnQTbl", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return list;
	}

	//columns in a view along with their tables are returned
	public static ArrayList<Object[]> getColsInView(Long objid) throws Exception {
		// An empty dynamic formula condition adds no extra filter clause.
		String sql = SQLQueryAPI.getSQLString("ZDBViewColumns", null, new Object[][]{{"OBJID", objid}, { "DYNAMICFORMULACONDITION", ""  } });
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return list;
	}

	public static ArrayList<Object[]> getDBsForUser(Long zuid) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
		String sql = SQLQueryAPI.getSQLString("ZDBListFromZUID", null, new Object[][]{{"OWNER_ZUID",zuid}});
		// The adapter is keyed by the service org id as a string.
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId+""));
		return list;
	}

	public static ArrayList<Object[]> getSharedDBsForUser(Long zuid, String emailId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBSharedDBlistFromZUID", null,  new Object[][]{{"ZUID",zuid},{"EMAILID",emailId}},true);
		// Shared databases are read through the share-info namespace, not the user's own.
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		return list;
	}

	public static ArrayList<Object[]> getTableAndViewForDB(Long dbid, Integer[] types) throws Exception {
		// Status defaults to 1.
		return getTableAndViewForDB(dbid, types, 1);
	}
	public static ArrayList<Object[]> getTableAndViewForDB(Long dbid, Integer[] types, int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewList", new Object[][]{{"DBID",dbid},{"TYPES",types},{"STATUS", status}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbid));
		return list;
	}

	public static ArrayList<Object[]> getQueriesInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> qList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return qList;
	}

	public static ArrayList<Object[]> getAggFormulaeInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableAggFormulaeDet", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> aggFList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		return aggFList;
	}

	// follows lookup columns transitively from the given table and renders them as an HTML table
	public static String getlookupsAsTable(Long objid, ZDBRequest req) throws Exception {
		Set<Object> originalSet = new HashSet<Object>();
		originalSet.add(objid);
		Set<Object> processed = new HashSet<Object>();
		Set<Object> toDo = new HashSet<Object>(originalSet);
		toDo.removeAll(processed);
		String table="<table border=1><th>Table Name<th>Column ID</th><th>Column Name</th><th>Referred Table Name</th><th>Column Referred";

		// This is a worklist over table ids. originalSet collects every table reached through a
		// lookup, and processed keeps each table from being queried twice, so lookup cycles still
		// end. Because HashSet order is not fixed, the order of table blocks in the output can
		// vary.
		while (!toDo.isEmpty()) {
			Object item = toDo.iterator().next();
			String sql = SQLQueryAPI.getSQLString("ZDBLookUpInfo", null, new Object[][]{{"OBJID", Long.valueOf(item.toString())}});
			ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
			ViewConfig tbl = ZDBCacheAPI.getConfig(Long.valueOf(item.toString()), req);
		    for (Object[] obj:list) {
		    	// Every database value is escaped before it is concatenated into the HTML.
		    	table += "<tr><td>"+escapeHtml(tbl.getDisplayName())+ "<td>"+ escapeHtml(obj[0]) + "</td><td>";
		    	table += escapeHtml(obj[1]) + "</td>";
		    	sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
		    	Object[] arr = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objid));
		    	originalSet.add(arr[0]);
		    	table += "<td>"+ escapeHtml(obj[2]) +"</td><td>"+escapeHtml(obj[3])+"</td></tr>";
		    }
		    processed.add(item);
			// The pending set is rebuilt from everything found so far, minus what is done. Tables
			// found in this pass are therefore picked up in later passes.
			toDo = new HashSet<Object>(originalSet);
			toDo.removeAll(processed);
		}
		table +="</table>";
		return table;
	}

	/**
	 * String.valueOf turns null into the text "null". Escaping these five characters stops a value
	 * from closing a tag or a quoted attribute.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static ArrayList<ArrayList<Object[]>> getViewProps(Long objId) throws Exception {
		ArrayList<ArrayList<Object[]>> properties = new ArrayList<ArrayList<Object[]>>();
		String strPropStr = SQLQueryAPI.getSQLString("ZDBGetPropSet", new Object[][]{{"OBJID", objId}});
		ArrayList<Object[]> propTdm = SQLQueryAPI.getAsListOfArray(strPropStr, new RptSQLAdapter(objId));
		Long propSetId = null;
		// With no property set, an empty list is returned. Otherwise callers get exactly five
		// lists, by position: string, double, color, font and multi-value.
		if (propTdm.size() != 0) {
			// Only the first property set row is used.
			propSetId = Long.valueOf(propTdm.get(0)[0].toString());
			String strPropSQLStr = SQLQueryAPI.getSQLString("ZDBGetStringProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> strPropTdm = SQLQueryAPI.getAsListOfArray(strPropSQLStr, new RptSQLAdapter(objId));
			String doublePropSQLStr= SQLQueryAPI.getSQLString("ZDBGetDoubleProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> doublePropTdm = SQLQueryAPI.getAsListOfArray(doublePropSQLStr, new RptSQLAdapter(objId));
			String clrPropSQLStr= SQLQueryAPI.getSQLString("ZDBGetColorProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> clrPropTdm = SQLQueryAPI.getAsListOfArray(clrPropSQLStr, new RptSQLAdapter(objId));
			String fontPropSQLStr= SQLQueryAPI.getSQLString("ZDBGetFontProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> fontPropTdm = SQLQueryAPI.getAsListOfArray(fontPropSQLStr, new RptSQLAdapter(objId));
			String mulValPropSQLStr=SQLQueryAPI.getSQLString("ZDBGetMultiValProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> mulValPropTdm = SQLQueryAPI.getAsListOfArray(mulValPropSQLStr, new RptSQLAdapter(objId));
			properties.add(strPropTdm);
			properties.add(doublePropTdm);
			properties.add(clrPropTdm);
			properties.add(fontPropTdm);
			properties.add(mulValPropTdm);
		}
		return properties;
	}
}
