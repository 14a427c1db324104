/*
 * Rewrites a stored SQL select query after base columns or tables are renamed, and reports which
 * output column names change. The query is parsed with SwisSQL once the user's table, column and
 * type metadata has been published to it. The parse tree is then walked clause by clause: FROM
 * clauses are read first to fill the alias maps that column references are resolved against, and
 * nested or set-operator queries go to child instances whose modified flag is merged back. isTable
 * picks table-rename or column-rename mode. When an object id is known, the MySQL output columns
 * before and after the rewrite are compared by position to fill changedColMap.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.IgnoreCaseString;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/*
Note : 
if there are no changes to the query then changedColMap
will not have any values. changedColMap and aliasTableMap
are public.
*/

public class UserQueryUpdater implements ZDBCommonErrorCodes, ZDBQueryTableErrorCodes , SQLQueryColConstants{
	/**
	 * When true, the rename map is read as old table name to new table name and only table names
	 * and qualifiers are rewritten. When false, it is read as old column name to a String[] of
	 * {table name, new column name}, and display-name collisions are checked.
	 */
	boolean isTable = false;
	/**
	 * Set by any rename actually applied here or in a child sub-query instance. If it stays false,
	 * the caller gets back the original SQL text unchanged instead of the regenerated one.
	 */
	boolean isQueryModified =false; 
	/**
	 * Upper-cased output names of the outermost select list, with star items expanded into their
	 * table's columns after renames are applied.
	 */
	HashSet dispColList = new HashSet();
	/**
	 * Filled when addToDispColList meets a name already in dispColList, so it holds each
	 * upper-cased name that appears two or more times.
	 */
	HashSet dupDispColList = new HashSet();    // to grab the invalid renamigs of columns used in a query
	/**
	 * Used in error messages and as the first element of every changedColMap value.
	 */
	private String qryTblDispName;
	/**
	 * True only for the child instances made by replaceTableColsInSubQry, which keeps their select
	 * lists out of dispColList.
	 */
	private boolean isSubQry;
	/**
	 * When null, colsNeedsToBeTruncated returns false and the before/after MySQL comparison in
	 * updateColumnNameInUserQuery is skipped.
	 */
	private Long objId;
	ZDBRequest request;
	
	/**
	 * These two ordered sets are compared by position in setChangedColMap, so columns must be
	 * added in select-list order. Which of the two sets is passed around (compared by reference)
	 * also picks the duplicate error thrown and whether renames are applied to star columns.
	 */
	private LinkedHashSet<IgnoreCaseString> mysqlDispColsSetBeforeQryMod = new LinkedHashSet<IgnoreCaseString>();
	private LinkedHashSet<IgnoreCaseString> mysqlDispColsSetAfterQryMod = new LinkedHashSet<IgnoreCaseString>();
	
	/**
	 * Stays empty whenever the before and after column counts differ.
	 */
	public HashMap<String,String[]> changedColMap = new HashMap<String,String[]>();  // key will be original displayed column name before the query modification and the value is query table 
	                                          // diplay name and the modified displayed column name.
	
	public HashMap<String,String> aliasTableMap=new HashMap<String,String>();
	
	/**
	 * Names from FROM items read while the sub-query flag is set. Child instances receive this
	 * same list object, so their inner FROM tables are appended here until modifyTableNames stores
	 * the list under a sub-query alias and starts a new one.
	 */
	private ArrayList<String> subQueryTableList=new ArrayList<String>();
	
	/**
	 * Maps a derived-table alias to the table names its sub-query's FROM clauses listed, so an
	 * outer alias.column reference can be matched to a renamed column of one of those tables.
	 */
	private HashMap<String, ArrayList<String>> subQueryAliasTablesMap=new HashMap<String, ArrayList<String>>();
	
	//Holds all subquery aliases and its column's alias
	private HashMap<String, ArrayList<String>> subQueryAliasColumnAliasMap=new HashMap<String, ArrayList<String>>();
	// table and column rows of the user's database
	public ArrayList<Object[]> userTableAndColumnList=null;
	
	/**
	 * Leaves objId and qryTblDispName null; the static helpers assign both fields directly right
	 * after construction.
	 */
	public UserQueryUpdater(boolean isTable,ArrayList<Object[]> userTableAndColumnList,ZDBRequest req) {
		this.isTable = isTable;
		this.userTableAndColumnList=userTableAndColumnList;
		request=req;
	}
	
	/**
	 * Used for the child instances that process sub-queries, carrying over the parent's mode, ids,
	 * request and metadata rows.
	 */
	public UserQueryUpdater(boolean isTable,boolean isSubQry,Long objId,String qtName,ZDBRequest req,ArrayList<Object[]> userTableAndColumnList) {
		this.isTable = isTable;
		this.isSubQry = isSubQry;
		this.objId = objId;
		qryTblDispName = qtName;
		request=req;
		this.userTableAndColumnList=userTableAndColumnList;
	}
	
	//Sets the subquery used in the query.
	public void setSubQueryTableList(ArrayList<String> subQueryTableList){
		// Stores the reference given, not a copy, so later additions by this instance land in the
		// caller's list too.
		this.subQueryTableList=subQueryTableList;
	}
	
	//Gets the "tableColumnListMetadata" HashTable having table and its column names and datatypesMetadata HashTable which consist of
	//table name and their column name's data type and passes to SwisSQLAPI's public static variables so that SwisSQL conversions can 
	//use those details.
	public void setMetadataToSwisSQLAPI() {
		// dbMetadata maps table name to a list of its non-aggregate column names; datatypeMetadata
		// maps table name to a Hashtable of column name to type name.
		Hashtable datatypeMetadata = new Hashtable();
		Hashtable dbMetadata = new Hashtable();
		String userTableName = null;
		ArrayList<String> userColumnNamesList = null;
		int userTablesAndColumnsListSize = userTableAndColumnList.size();
		for (int i = 0; i < userTablesAndColumnsListSize; i++) {
	
			Object[] row = userTableAndColumnList.get(i);
			// A non-numeric value at index 10 makes parseInt throw and ends the build; when called
			// from parseSQL that surfaces as INTERNAL_SERVER_ERROR.
			int columnStatus = Integer.parseInt(row[10].toString());
			//If column status is 1, then only SwisSQL is used to transfer.
			if (columnStatus == 1) {
				userTableName = row[1].toString().trim();
				String userColumnName = row[3].toString().trim();
				//In Aggregated column data, the table name is also a string like average(aggregated column)
				//To solve this, from the resultset flag is set, based on which we neglect the table name.
				Boolean isAggregateColumn = (Boolean) row[17];
				//This array lists holds all the column names of particular table name which are not aggregated.
				int subDataType = Integer.parseInt(row[5].toString()); 
				// When the value at index 5 is 14, the type name is taken from index 13, otherwise
				// from index 12.
				String orgTypename =  (subDataType==14)?(row[13].toString()):(row[12].toString());
				
				// Aggregate rows are left out of the column list only; the type entry below is
				// still recorded for them.
				if(!isAggregateColumn){
				if (dbMetadata.containsKey(userTableName)) {
					userColumnNamesList = (ArrayList) dbMetadata
					.get(userTableName);
					userColumnNamesList.add(userColumnName);
				} else {
					userColumnNamesList = new ArrayList<String>();
					userColumnNamesList.add(userColumnName);
					
					dbMetadata.put(userTableName, userColumnNamesList);
				}
				}
				//Currency and percent columns are handled as decimal numbers.
				Hashtable orgTemp = new Hashtable();
				if (orgTypename.equalsIgnoreCase("CURRENCY") || orgTypename.equalsIgnoreCase("PERCENT")) {
					orgTypename = "DECIMAL_NUMBER";
				}
				// The fresh orgTemp built above is dropped when the table already has a type
				// table, and the column is added to the existing one instead. A repeated column
				// name overwrites its earlier type.
				if (datatypeMetadata.containsKey(userTableName)) {
					orgTemp = (Hashtable)datatypeMetadata
					.get(userTableName);
					orgTemp.put(userColumnName, orgTypename);
				} else {
					orgTemp.put(userColumnName, orgTypename);
					datatypeMetadata.put(userTableName,orgTemp );
				}
				
				
				
				
			}
		}
		//Getting Metadata and Datatype of the Metadata to the TTHT so that SwisSQL can use it to get proper code. 
		SwisSQLAPI.tableColumnListMetadata = dbMetadata;
		// Both are static fields of SwisSQLAPI, so each call replaces whatever an earlier parse in
		// the process had published.
		SwisSQLAPI.dataTypesFromMetaDataHT = datatypeMetadata;
	}
	
	//Parses SQL and returns the SwisSQLStatement
	public SelectQueryStatement parseSQL(String sql) throws ZDBException {
		try{
			// Metadata is published before parsing because the SwisSQL conversions read these
			// static tables.
			setMetadataToSwisSQLAPI(); //Setting metadata and its datatype to SwisSQL
			// Only one trailing semicolon is removed, so text ending in ";;" still ends in one.
			if(sql.endsWith(";")){
				sql=sql.substring(0,sql.length()-1);
			}
			new SwisSQLAPI(sql);
			// Any failure here is rethrown as INTERNAL_SERVER_ERROR carrying the SQL text. That
			// includes a statement that parses but is not a select and so fails the cast.
			SwisSQLStatement origSwisStmt = new ZohoDBConversion().queryParseTimeOutCheck(sql);
			return (SelectQueryStatement)origSwisStmt;
		}catch (Exception e){
			throw new ZDBException(INTERNAL_SERVER_ERROR,null,e,sql);
		}
	}
	
	/**
	 * 
	 * @param sql - user SQL from the metadata DB
	 * @return - Mysql equivalent select query statement
	 * @throws Exception
	 */
	public SelectQueryStatement getMysqlEquivalentQuery(String sql) throws Exception{
		SelectQueryStatement selectQuery1 = parseSQL(sql);
		// Parses with the current metadata and converts the result into its MySQL form, whose
		// select items later get aliases set by setMysqlDispColsSet.
		return selectQuery1.toMySQLSelect();
	}
	
	
	/**
	 * 
	 * @param mysqlEqSelQry - mysql equivalent selectquery statement
	 * @param oldNewCols 
	 * @param mysqlDispColsSet - mysql displayname columns set. we can use either mysqlDispColsSetBeforeQryMod or mysqlDispColsSetAfterQryMod for this argument
	 * @throws ZDBException
	 * @throws Exception
	 */
	void setMysqlDispColsSet(SelectQueryStatement mysqlEqSelQry,HashMap oldNewCols,LinkedHashSet mysqlDispColsSet)throws ZDBException,Exception{
		// Derives the output name of each select item of a MySQL-form query and adds it to the
		// given set in order. An explicit alias is used with its enclosing quotes removed;
		// otherwise the item's text is used, with a trailing comma and all backticks stripped.
		// Items other than SelectColumn are ignored.
		SelectStatement zSelectStmt = mysqlEqSelQry.getSelectStatement();
		Vector zSelColList = zSelectStmt.getSelectItemList();
		int zSelColSize = zSelColList.size();
		for (int i = 0; i < zSelColSize; i++) {
			Object zObj = zSelColList.get(i);
			if (zObj instanceof SelectColumn) {
				SelectColumn zSelCol = (SelectColumn)zObj;
				String zAliasName = zSelCol.getAliasName();
				if(zAliasName == null){
					zAliasName = zSelCol.toString().trim();
					if(zAliasName.endsWith(",")){
						zAliasName = zAliasName.substring(0,zAliasName.length()-1).trim();
					}
					if(zAliasName.indexOf("`")!=-1){
						
                                             zAliasName = zAliasName.replaceAll("`","");
					}
					// Example: an unaliased expression of 45 characters becomes its first 30
					// characters when the view config asks for truncation. Without truncation it
					// is kept whole, and an error is raised only past 100 characters.
					if(zAliasName.length() > 30){
						if(colsNeedsToBeTruncated()){
							zAliasName = zAliasName.substring(0, 30); // MySQL alias name will be truncated in user query to 30 chars
						}else{
							if(zAliasName.length() > 100){
							throw new ZDBException(ZDB_ALIASNAME_SIZE_EXCEEDED_IN_RENAME,new Object[]{zAliasName,qryTblDispName},null,qryTblDispName);
							}
						}
					}
					// Covers both a bare "*" and a qualified "t.*", which expand to table columns
					// rather than adding the literal text.
					if(zAliasName.equalsIgnoreCase("*") || zAliasName.endsWith("*")){
						updateMysqlDispColsSetForStar(zSelCol,oldNewCols,mysqlDispColsSet);
					}else{
						// The derived name is written back as a backtick alias on the statement.
						// When the query was not modified, the same statement is scanned again for
						// the after set, and that second pass then takes the alias branch below,
						// where enclosing quotes are removed.
						zSelCol.setAliasName("`"+zAliasName+"`");
						addColToMysqlDispColsSet(zAliasName,mysqlDispColsSet);
					}
				}else{
					// The 100-character limit is checked after removing the enclosing quotes, so a
					// quoted alias may be 102 characters long in the text.
					int size = zAliasName.length();
					if(ZDBGeneralUtil.isItEnclosedString(zAliasName)){
						zAliasName = zAliasName.substring(1, size-1);
						size = size - 2; //subtracting 2 to remove the starting and ending quotations ` and "
					}
					if(size > 100){
						throw new ZDBException(ZDB_ALIASNAME_SIZE_EXCEEDED_IN_RENAME,new Object[]{zAliasName},null,qryTblDispName);
					}
					addColToMysqlDispColsSet(zAliasName,mysqlDispColsSet);
				}
			}
		}
	}
	
	boolean colsNeedsToBeTruncated()throws Exception{
		// With no object id there is no view config to consult, so names are never truncated.
		if(objId == null){
			return false;
		}
		ViewConfig viewConf = ZDBCacheAPI.getConfig(objId,request);
		return (Boolean)viewConf.viewDet[24]; // whether displaynames in the MySQL equivalent query need to be truncated
	}

	
	/**
	 * This method is to add all table cols to mysqlDispColsSet if it is a "*" or "<table name>.*"
	 * 
	 * @param zSelCol - selectColumn instance
	 * @param oldNewCols 
	 * @param mysqlDispColsSet - mysql displayname columns set. we can use either mysqlDispColsSetBeforeQryMod or mysqlDispColsSetAfterQryMod for this argument
	 * @throws Exception
	 */
	void updateMysqlDispColsSetForStar(SelectColumn zSelCol,HashMap oldNewCols,LinkedHashSet mysqlDispColsSet)throws Exception{
		// Recognises a star item as an expression of one or two elements whose last element is a
		// String ending in "*", that is ["*"] or [table, ".*"]; anything else adds nothing here.
		// The table part has one character stripped from each end when it starts with a quote.
		Vector zColExpr = zSelCol.getColumnExpression();
		int zColExprSize = zColExpr.size();
		Object lastEl = zColExpr.get(zColExprSize-1);
		if(zColExprSize<3 && (lastEl instanceof String) && (lastEl.toString().endsWith("*"))){
			String tabName = zColExpr.get(0).toString();
			String colName = zColExprSize == 2 ? zColExpr.get(1).toString() :"" ;
			if(tabName.startsWith("\"") || tabName.startsWith("`")){
				tabName = tabName.substring(1,tabName.length()-1);
			}
			ArrayList<String> tableList = new ArrayList<String>();
			// With the setting "alias.star.renamefix" at its default "true", "x.*" resolves x
			// through aliasTableMap to its table, and a bare "*" takes every table in
			// aliasTableMap. With the setting off, "x.*" is used only if x itself is a key of
			// aliasTableMap. For a derived-table alias the mapped value is the sub-query text,
			// which matches no table in userTableAndColumnList and so adds no columns.
			if(tabName.equalsIgnoreCase("*") || (colName.equals(".*")  && "true".equals(ZDBGlobalSettings.get("alias.star.renamefix","true"))) ){
				if (colName.equals(".*")  && "true".equals(ZDBGlobalSettings.get("alias.star.renamefix","true"))) {
					if(ZDBGeneralUtil.containsKeyIgnoreCase(aliasTableMap, tabName)){
						tableList.add(aliasTableMap.get(tabName));
					}
				} else {
					tableList.addAll(aliasTableMap.values()); // for all cols
				}
			}else{
				if(ZDBGeneralUtil.containsKeyIgnoreCase(aliasTableMap, tabName)){
					tableList.add(tabName); //a particular table cols only
				}
			}
			addTableColsToMySQLDispColSet(tableList, oldNewCols,mysqlDispColsSet);
		}
	}
	
	/**
	 * Adds each listed table's columns in metadata order. Renames from oldNewCols are applied only
	 * when filling the after set, chosen by reference comparison with that field, so the before
	 * set keeps the original names.
	 */
	public void addTableColsToMySQLDispColSet(ArrayList<String> tableList,HashMap oldNewCols,LinkedHashSet mysqlDispColsSet)throws Exception {
		if(tableList.isEmpty()){
			return;
		}
		for(String tabName : tableList){
			ArrayList<String> columnList = getColumnsListOfTable(tabName);
			for(String colName : columnList){
				if(mysqlDispColsSet == mysqlDispColsSetAfterQryMod)
					colName = getNewColumnForGivenColumn(colName, tabName, oldNewCols);
				addColToMysqlDispColsSet(colName,mysqlDispColsSet);
			}
		}
	}
	
	/**
	 * 
	 * @param colName
	 * @param mysqlDispColsSet
	 * @throws Exception
	 */
	void addColToMysqlDispColsSet(String colName,LinkedHashSet mysqlDispColsSet)throws Exception{
		// A new name returns at once. A duplicate, by IgnoreCaseString equality, throws one of two
		// errors depending on which of the two field sets is being filled, and is silently ignored
		// for any other set.
		if(mysqlDispColsSet.add(new IgnoreCaseString(colName))){
			return;
		}
		if(mysqlDispColsSet == mysqlDispColsSetBeforeQryMod){
			throw new ZDBException(ZDB_DUPL_MYSQL_DISP_COL_FOUND_BEFORE_RENAME,new Object[]{qryTblDispName,colName},null,qryTblDispName);
		}
		if(mysqlDispColsSet == mysqlDispColsSetAfterQryMod){
			throw new ZDBException(ZDB_DUPL_MYSQL_DISP_COL_FOUND_AFTER_RENAME,new Object[]{colName,qryTblDispName},null,qryTblDispName);
		}
	}
	
	/**
	 * this method checks for the changed columns in mysqlDispColsSetBeforeQryMod & mysqlDispColsSetAfterQryMod & updates in changedColMap
	 * 
	 * we should call this method only after setting mysqlDispColsSetBeforeQryMod & mysqlDispColsSetAfterQryMod 
	 * @throws Exception
	 */
	void setChangedColMap() throws Exception{
		// Columns are paired by position only when both sets have the same size; otherwise
		// changedColMap is left untouched. Example: before [Amt, Qty] and after [Amount, Qty] give
		// changedColMap {"Amt" -> [qryTblDispName, "Amount"]}; unchanged positions add nothing.
		int noOfColsForOrigQry = mysqlDispColsSetBeforeQryMod.size();
		int noOfColsForModQry  = mysqlDispColsSetAfterQryMod.size();
		
		if(noOfColsForOrigQry == noOfColsForModQry){
			IgnoreCaseString[] colListForOrigQry = new IgnoreCaseString[noOfColsForOrigQry];
			mysqlDispColsSetBeforeQryMod.toArray(colListForOrigQry);
			
			IgnoreCaseString[] colListForModQry = new IgnoreCaseString[noOfColsForModQry];
			mysqlDispColsSetAfterQryMod.toArray(colListForModQry);
			
			for(int i=0 ; i<noOfColsForOrigQry ; i++){
				if(!(colListForOrigQry[i].equals(colListForModQry[i]))){
					changedColMap.put(colListForOrigQry[i].toString(), new String[]{qryTblDispName, colListForModQry[i].toString()});  // key will be original displayed column name before the query modification and the value is query table 
					// diplay name and the modified displayed column name.
				}
			}
		}
	}
	
	//MAIN METHOD: returns the user query after updating the column name which has been changed.
	public String updateColumnNameInUserQuery(String sql,HashMap oldNewCols)  throws Exception {
		// Parsing also republishes metadata. The tree is rewritten in place, and validation runs
		// before any text is regenerated, so a colliding rename fails before anything else is
		// computed.
		SelectQueryStatement selectQuery = parseSQL(sql);
		updateColumnNameInUserQuery(selectQuery,oldNewCols);
		
		
		validateDispColNamesAndThrowEx(oldNewCols); // throws exceptios IF NEEDED
		
		// An unmodified query is returned as the exact original text rather than SwisSQL's
		// regenerated form.
		String modOrUnModSql = sql; 
		if(isQueryModified){
			modOrUnModSql = selectQuery.toString();
		}
		if(objId != null){ // display column sets are only tracked when the query table id is known
			// The before set always comes from the original SQL. The after set reuses that same
			// parsed statement when nothing changed, so the two sets match and changedColMap stays
			// empty.
			SelectQueryStatement mysqlEqSelQry = getMysqlEquivalentQuery(sql);
			setMysqlDispColsSet(mysqlEqSelQry,oldNewCols,mysqlDispColsSetBeforeQryMod);
		
			if(isQueryModified){
				mysqlEqSelQry = getMysqlEquivalentQuery(modOrUnModSql);
			}
			setMysqlDispColsSet(mysqlEqSelQry,oldNewCols,mysqlDispColsSetAfterQryMod);
			// setChangedColMap needs both sets filled first, which the two calls above do.
			setChangedColMap();
		}
		return modOrUnModSql;
	}
	
	/**
	 * @param oldNewCols
	 * @throws Exception
	 */
	public void validateDispColNamesAndThrowEx(HashMap oldNewCols)  throws Exception {
		// Table renames are not checked for output-name collisions, so only column mode goes on.
		if(isTable)
			return;
		// if dispToColList contains any of the invalid rename, then throw ZDBException 
		if(!dupDispColList.isEmpty()){
			// Example: select * over a table with columns A and B, where B is renamed to A,
			// records "A" twice, so A is a duplicate; the mapping B -> {table, A} then yields an
			// error entry. Every mapping whose upper-cased new name is a duplicate is reported,
			// all in one exception.
			ArrayList invalidRenameColList = new ArrayList();
			Set keySet = oldNewCols.keySet();
			for(Object key : keySet) {
				String[] val = (String[]) oldNewCols.get(key);
				// In column mode each value is {table name, new column name}; index 1 is the new
				// name.
				String colName = val[1]; // for new column name
				if(dupDispColList.contains(colName.toUpperCase())){
					// The message is built from three localized fragments placed around the old
					// and new names.
					String invRenameColStr = I18NAPI.getValForRequest(request, "zrpt.sqltable.renamingthecolumn.str")+" '"+key+"' "+I18NAPI.getValForRequest(request, "zrpt.sqltable.withthecolumnname.str")+" '"+colName+"' "+I18NAPI.getValForRequest(request, "zrpt.sqltable.notallowed.str");
					invalidRenameColList.add(invRenameColStr);
				}
			}
			if(!invalidRenameColList.isEmpty()){
				throw new ZDBException(ZDB_RENAMING_BASECOL_NOT_ALLOWED,new Object[]{invalidRenameColList.toString(),qryTblDispName},null,invalidRenameColList.toString());
			}
		}
	}
	
	//Adds the columns into the dispColList after updating the column if required. 
	public void addToDispColList(SelectColumn zSelCol,HashMap oldNewCols) throws Exception{
		// Runs after the select item was rewritten, so the names recorded here are the new ones.
		// Star items are expanded into their table's columns with renames applied; any other item
		// contributes its alias, or its expression text when it has none.
		SelectColumn sc = new SelectColumn();
		Vector zColExpr = zSelCol.getColumnExpression();
		int zColExprSize = zColExpr.size();
		Object lastEl = zColExpr.get(zColExprSize-1);
		// Same star recognition and table resolution as updateMysqlDispColsSetForStar.
		if(zColExprSize<3 && (lastEl instanceof String) && (lastEl.toString().endsWith("*"))){
			String tabName = zColExpr.get(0).toString();
			String colName = zColExprSize == 2 ? zColExpr.get(1).toString() :"" ;
			if(tabName.startsWith("\"") || tabName.startsWith("`")){
				tabName = tabName.substring(1,tabName.length()-1);
			}
			ArrayList<String> tableList = new ArrayList<String>();
			if(tabName.equalsIgnoreCase("*") || (colName.equals(".*")  && "true".equals(ZDBGlobalSettings.get("alias.star.renamefix","true"))) ){
				if (colName.equals(".*")  && "true".equals(ZDBGlobalSettings.get("alias.star.renamefix","true"))) {
					if(ZDBGeneralUtil.containsKeyIgnoreCase(aliasTableMap, tabName)){
						tableList.add(aliasTableMap.get(tabName));
					}
				} else {
					tableList.addAll(aliasTableMap.values()); // for all cols
				}
			}else{
				if(ZDBGeneralUtil.containsKeyIgnoreCase(aliasTableMap, tabName)){
					tableList.add(tabName); //a particular table cols only
				}
			}
			addTableColsToDispColList(tableList, oldNewCols);
		}else{
			// The fresh SelectColumn carries only the expression and alias, so its text is the
			// expression alone when the alias is null.
			sc.setColumnExpression(zColExpr);
			String dispColStr = zSelCol.getAliasName(); 
			sc.setAliasName(dispColStr);
			if (dispColStr == null)dispColStr = sc.toString();
			// we need to collect the columns of user query which are formed by the string concatination of other cols, dispColStr (string to store col name temperorily) 
			// won't contain " & ` symbols around this generated col
			dispColStr = ZDBGeneralUtil.removeFirstAndLastCharsIfStrIsEnclosed(dispColStr);
			addToDispColList(dispColStr);
		}
	}

	/**
	 * Unlike addTableColsToMySQLDispColSet, renames are always applied here, since dispColList
	 * must reflect the names after the rewrite.
	 */
	public void addTableColsToDispColList(ArrayList<String> tableList, HashMap oldNewCols)	throws Exception {
		if(tableList.isEmpty()){
			return;
		}
		for(String tabName : tableList){
			ArrayList<String> columnList = getColumnsListOfTable(tabName);
			for(String colName : columnList){
				colName = getNewColumnForGivenColumn(colName, tabName, oldNewCols);
				addToDispColList(colName);
			}
		}
	}
	
	/**
	 * this method is used to get renamed/original column name for the given column
	 * 
	 * @param colName
	 * @param tabName
	 * @param oldNewCols
	 * @return
	 * @throws Exception
	 */
	public String getNewColumnForGivenColumn(String colName,String tabName,HashMap oldNewCols) throws Exception{
		// Example: with oldNewCols {"Amt" -> ["Sales", "Amount"]}, column "amt" of table "sales"
		// gives "Amount", because both lookups ignore case. "Amt" of table "Orders" is returned
		// unchanged.
		if(isTable){
			return colName; // when table names are being changed, the column name is returned as it is
		}
		String[] tabAndNewColName=(String[])CastingUtil.getValueIgnoreCase(oldNewCols,colName);
		if(tabAndNewColName!=null && tabAndNewColName[0].equalsIgnoreCase(tabName)){
			colName = tabAndNewColName[1];			
			}
		return colName;
	}
	
	public void addToDispColList(String dispColStr) throws Exception{
		// Names are compared upper-cased, so "Amt" and "AMT" count as the same name. A third
		// occurrence adds the name to dupDispColList again, which as a set keeps one entry.
		if(!dispColList.add(dispColStr.toUpperCase())){
			dupDispColList.add(dispColStr.toUpperCase()); // adds the column to list if it is already found
		}
	}
	
	//If the query contains "*" then, this method retrieves all the columns of the queries' table and adds it in column list.
	public ArrayList<String> getColumnsListOfTable(String tableName) throws Exception{
		// Scans every metadata row, matching index 1 against the table name ignoring case and
		// collecting index 3 in row order. Unlike setMetadataToSwisSQLAPI, it does not filter on
		// the value at index 10. Returns an empty list when nothing matches.
		ArrayList<String> colList = new ArrayList<String>();
		for(Object[] ob : userTableAndColumnList){
			if(tableName.equalsIgnoreCase((ob[1].toString()))){
			colList.add(ob[3].toString());	
			}
		}
		return colList;
	}
	
	//Updates the column names in the given parsed query.
	public void updateColumnNameInUserQuery(SelectQueryStatement selectQuery,HashMap oldNewCols ) throws Exception{
		// Top-level entry: the query is not treated as a sub-query, so its own FROM tables are not
		// recorded in subQueryTableList.
		updateColumnNameInUserQuery(selectQuery,oldNewCols,false);
	}
	
	/**
	 * FROM processing must come first. It fills aliasTableMap and the sub-query maps that
	 * updateTableColumnWithNewColName consults when deciding whether a column reference belongs to
	 * the renamed table.
	 */
	public void updateColumnNameInUserQuery(SelectQueryStatement selectQuery,HashMap oldNewCols, boolean isFromSubQuery) throws Exception{
		modifyTableNames(selectQuery,oldNewCols,isFromSubQuery); 
		
		SelectStatement zSelectStmt = selectQuery.getSelectStatement();
		Vector zSelColList = zSelectStmt.getSelectItemList();
		int zSelColSize = zSelColList.size();
		for (int i = 0; i < zSelColSize; i++) {
			Object zObj = zSelColList.get(i);
			if (zObj instanceof SelectColumn) {
				SelectColumn sc = (SelectColumn)zObj;
				updateSelectColumnWithNewColName(sc,oldNewCols);
				// Child instances for sub-queries skip this, so only the outermost select list
				// feeds the collision check.
				if(!isSubQry){
				addToDispColList(sc, oldNewCols);
				}
			}
		}
		// The remaining clauses are rewritten in this order; each helper returns at once when its
		// clause is null.
		updateColumnsInFromClause(selectQuery.getFromClause(), oldNewCols);
		updateTableColumnInWhereExpression(selectQuery.getWhereExpression(), oldNewCols);
		updateColumnNameInOrderByClause(selectQuery.getOrderByStatement(), oldNewCols);
		updateColumnNameInGroupByClause(selectQuery.getGroupByStatement(), oldNewCols);
		updateColumnNameInHavingClause(selectQuery.getHavingStatement(), oldNewCols);
		updateColumnNameInSetOperatorClause(selectQuery.getSetOperatorClause(), oldNewCols, isFromSubQuery);
	}

	/**
	 * Recurses into FROM items that are themselves FROM clauses and rewrites the ON conditions of
	 * every table entry; table names are handled by modifyTableNames, not here.
	 */
	public void updateColumnsInFromClause(FromClause zFromClause,HashMap oldNewCols) throws Exception{
		
		if (zFromClause == null) return;
		Vector zFromItemList = zFromClause.getFromItemList();
		if(zFromItemList == null) return;
	
		int zFromItemListSize = zFromItemList.size();
		for (int j = 0; j < zFromItemListSize; j++) {
			Object zObj = zFromItemList.get(j);
			if (zObj instanceof FromTable) {
				FromTable zFromTable = (FromTable)zObj;
			    Object tableName = zFromTable.getTableName();
				if(tableName instanceof FromClause){
					updateColumnsInFromClause((FromClause)tableName, oldNewCols);
				}
				// Join conditions are found only among the WhereExpression elements of the join
				// expression; other elements are skipped.
				updateTableColumnInJoinExpression(zFromTable, oldNewCols);
			}
		}
	}
	
	public void updateTableColumnInJoinExpression(FromTable zFromTable,HashMap oldNewCols)throws Exception{
		Vector joinExp =zFromTable.getJoinExpression();
	    if(joinExp ==null) return;
	    int joinExpSize = joinExp.size();
	    for(int jEi=0;jEi < joinExpSize ; jEi++){			
			Object joinExpElement = joinExp.get(jEi);
			if(joinExpElement instanceof WhereExpression){
				WhereExpression jWhereExp = (WhereExpression) joinExpElement;
				updateTableColumnInWhereExpression(jWhereExp, oldNewCols);
			}
		} 		
	}
	
	public void replaceTableColsInSubQry(SelectQueryStatement subQry,HashMap oldNewCols)throws Exception{
		replaceTableColsInSubQry(subQry,oldNewCols,false);
	}
	
	public void replaceTableColsInSubQry(SelectQueryStatement subQry,HashMap oldNewCols, boolean isFromSubQuery)throws Exception{
		// The child instance gets a fresh alias map, so the sub-query's aliases stay separate from
		// the outer query's, but it shares subQueryTableList. Its modified flag is OR-ed into this
		// one afterwards.
		UserQueryUpdater uqu = new UserQueryUpdater(isTable,true,objId,qryTblDispName,request,userTableAndColumnList);
		uqu.setSubQueryTableList(subQueryTableList);
		uqu.updateColumnNameInUserQuery(subQry,oldNewCols, isFromSubQuery);
		isQueryModified = isQueryModified || uqu.isQueryModified;
	}
		
	/**
	 * Visits every element of a select expression by its type and renames columns in place. Nested
	 * SelectColumns, CASE statements, sub-queries, where items and where expressions each go to
	 * their own helper. Function arguments are walked directly; for a function nested inside
	 * another function's arguments, only its SelectColumn arguments are visited.
	 */
	public void updateSelectColumnWithNewColName(SelectColumn zSelCol,HashMap oldNewCols) throws Exception{
		Vector zColExpr = zSelCol.getColumnExpression();
		int zColExprSize = zColExpr.size();
		for (int ii = 0; ii < zColExprSize; ii++) {
			Object zColExpElement = zColExpr.elementAt(ii);			
			if (zColExpElement instanceof TableColumn) {
				TableColumn zTableCol = (TableColumn)zColExpElement;
				updateTableColumnWithNewColName(zTableCol,oldNewCols);
			} else if (zColExpElement instanceof FunctionCalls) {
				FunctionCalls zFunc = (FunctionCalls)zColExpElement;
				Vector zFuncArgList = zFunc.getFunctionArguments();
				int zFuncArgListSize = zFuncArgList.size();
				for (int zFi = 0; zFi < zFuncArgListSize; zFi++) {
					Object zFuncObj = zFuncArgList.get(zFi);
					if (zFuncObj instanceof SelectColumn) {
						SelectColumn zFuncSelCol = (SelectColumn)zFuncObj;
						updateSelectColumnWithNewColName(zFuncSelCol, oldNewCols);
					}else if(zFuncObj instanceof TableColumn) {
						TableColumn zTableCol = (TableColumn)zFuncObj;
						updateTableColumnWithNewColName(zTableCol,oldNewCols);
					}else if(zFuncObj instanceof FunctionCalls){
						FunctionCalls zNestFunc = (FunctionCalls)zFuncObj;
						Vector zFuncArgList1 = zNestFunc.getFunctionArguments();
						int zFuncArgListSize1 = zFuncArgList1.size();
						for (int zFi1 = 0; zFi1 < zFuncArgListSize1; zFi1++) {
							Object zFuncObj1 = zFuncArgList1.get(zFi1);
							if (zFuncObj1 instanceof SelectColumn) {
								SelectColumn zFuncSelCol1 = (SelectColumn)zFuncObj1;
								updateSelectColumnWithNewColName(zFuncSelCol1, oldNewCols);
							}
						}
					}
				}
			} else if (zColExpElement instanceof SelectColumn) {
				updateSelectColumnWithNewColName((SelectColumn)zColExpElement, oldNewCols);
			} else if (zColExpElement instanceof CaseStatement){
				CaseStatement caseStmt = (CaseStatement)zColExpElement;
				updateColumnNameInCaseStatement(caseStmt, oldNewCols);
			} else if (zColExpElement instanceof SelectQueryStatement){

				SelectQueryStatement selSubQuery = (SelectQueryStatement)zColExpElement;
				// Sub-queries inside a select expression are processed without the sub-query flag,
				// so their FROM tables are not recorded in subQueryTableList.
				replaceTableColsInSubQry(selSubQuery, oldNewCols);
			} else if (zColExpElement instanceof WhereItem){
				WhereItem wi=(WhereItem)zColExpElement;
				updateColumnNameInWhereItem(wi,oldNewCols);
			} else if(zColExpElement instanceof WhereExpression){
				// A where expression inside a select item has its where items and directly nested
				// expressions visited here; deeper nesting goes through
				// updateTableColumnInWhereExpression.
				WhereExpression we = (WhereExpression)zColExpElement;
				Vector wiVe = (Vector)we.getWhereItems();
				int wiVeSize = wiVe.size();
				for(int zWi = 0;zWi<wiVeSize;zWi++){
					if(wiVe.elementAt(zWi) instanceof WhereExpression){
						WhereExpression whExp = (WhereExpression)wiVe.get(zWi);
						updateTableColumnInWhereExpression(whExp, oldNewCols);
					}else if(wiVe.elementAt(zWi) instanceof WhereItem) {
						WhereItem wI = (WhereItem)wiVe.get(zWi);
						updateColumnNameInWhereItem(wI,oldNewCols);	
					}
				}
			}
		}
	}
		
	/**
	 * Unlike updateTableColumnInWhereExpression, this visits the right expression even when a
	 * right sub-query exists. It also passes the sub-query flag, so the child records the
	 * sub-query's FROM tables.
	 */
	public void updateColumnNameInWhereItem(WhereItem zwhereItem,HashMap oldNewCols)throws Exception {
		if(zwhereItem.getLeftWhereExp() != null){
			updateWhereColumnNameWithNewColName(zwhereItem.getLeftWhereExp(),
					oldNewCols);
		}
		if(zwhereItem.getRightWhereExp() != null) {
			updateWhereColumnNameWithNewColName(zwhereItem.getRightWhereExp(),
					oldNewCols);
		}
		
		if(zwhereItem.getRightWhereSubQuery() != null) {
			SelectQueryStatement selSubQuery = zwhereItem.getRightWhereSubQuery();
			replaceTableColsInSubQry(selSubQuery, oldNewCols, true);				
		}
	}
	
	
	/**
	 * Walks where items and nested where expressions recursively. When an item has a right-side
	 * sub-query, only the sub-query is visited, not the right expression, and it is processed
	 * without the sub-query flag.
	 */
	public void updateTableColumnInWhereExpression(WhereExpression zWhereExp,HashMap oldNewCols)  throws Exception{
		if(zWhereExp==null) return;
		Vector zWhereItemsList = zWhereExp.getWhereItems();
		int zWhereItemsListSize = zWhereItemsList.size(); 
		for(int zWi=0;zWi < zWhereItemsListSize;zWi++){
			Object zWhereItObj = zWhereItemsList.elementAt(zWi);
			if(zWhereItObj instanceof WhereItem){
				WhereItem zWhereItem = (WhereItem) zWhereItemsList.elementAt(zWi);
				WhereColumn zLeftCol = zWhereItem.getLeftWhereExp();
				updateWhereColumnNameWithNewColName(zLeftCol,oldNewCols);
				if(zWhereItem.getRightWhereSubQuery()!=null){
					SelectQueryStatement stmt = zWhereItem.getRightWhereSubQuery();
					
					replaceTableColsInSubQry(stmt, oldNewCols);
				}else{
					WhereColumn zRightCol = zWhereItem.getRightWhereExp();
					updateWhereColumnNameWithNewColName(zRightCol,oldNewCols);
				}
			} else if(zWhereItObj instanceof WhereExpression){
				updateTableColumnInWhereExpression((WhereExpression)zWhereItObj,oldNewCols);
			}
		}
	}
	
	/**
	 * Handles where-column elements by type. SelectColumn elements are rewritten only while the
	 * setting "tabledescription.edit.columnrenamenotallow" is at its default "true".
	 */
	public void updateWhereColumnNameWithNewColName(WhereColumn zWhereCol,HashMap oldNewCols) throws Exception{
		if(zWhereCol != null){
			Vector zWhereColExp = (Vector)zWhereCol.getColumnExpression();
			if(zWhereColExp == null) return;
			int zWhereColExpSize = zWhereColExp.size();
			for(int zLi=0;zLi< zWhereColExpSize;zLi++){
				Object zLiObj = zWhereColExp.get(zLi);
				if(zLiObj instanceof TableColumn){
					updateTableColumnWithNewColName((TableColumn)zLiObj,oldNewCols);
				} else if(zLiObj instanceof FunctionCalls){
					FunctionCalls zFunc = (FunctionCalls)zLiObj; 
					Vector zFuncArgList = zFunc.getFunctionArguments();
					int zFuncArgListSize = zFuncArgList.size();
					for (int zFi = 0; zFi < zFuncArgListSize; zFi++) {
						Object zFuncObj = zFuncArgList.get(zFi);
						if (zFuncObj instanceof SelectColumn) {
							SelectColumn zFuncSelCol = (SelectColumn)zFuncObj;
							updateSelectColumnWithNewColName(zFuncSelCol, oldNewCols);
						}
					}
				} else if(zLiObj instanceof WhereColumn){
					updateWhereColumnNameWithNewColName((WhereColumn)zLiObj,oldNewCols);
				} else if(zLiObj instanceof CaseStatement){
					CaseStatement caseStmt = (CaseStatement)zLiObj;
					updateColumnNameInCaseStatement(caseStmt, oldNewCols);
				} else if((zLiObj instanceof SelectColumn) && "true".equals(ZDBGlobalSettings.get("tabledescription.edit.columnrenamenotallow","true"))){
					SelectColumn zFuncSelCol = (SelectColumn)zLiObj;
					updateSelectColumnWithNewColName(zFuncSelCol, oldNewCols);
				} else if(zLiObj instanceof String){
					// A plain string is split at its first dot, so "a.b.c" gives table "a" and
					// column "b.c"; a string without a dot is left untouched.
					String obj = zLiObj.toString(); 
					String tableName = null;
					String columnName = null;
					int dotInd = obj.indexOf(".");
					if(dotInd != -1){
						tableName = obj.substring(0, dotInd);
						columnName = obj.substring(dotInd+1);
					}else{
						columnName = obj;
					}
					if(tableName!=null && columnName!=null){
						TableColumn tempTableColumn = new TableColumn();
						tempTableColumn.setTableName(tableName);
						tempTableColumn.setColumnName(columnName);
						updateTableColumnWithNewColName(tempTableColumn,oldNewCols);
						// The string is replaced by a TableColumn whenever it had a dot, even when
						// no rename applied. Example: "Sales.Amt", with Amt renamed to Amount on
						// table Sales and Sales present in aliasTableMap, becomes a TableColumn
						// with table Sales and column "Amount" in double quotes.
						zWhereColExp.setElementAt(tempTableColumn, zLi);
					}
						
				}
			}
		}
	}
	
	/**
	 * The optional CASE condition, every WHEN condition and THEN value, and the ELSE value are
	 * each visited; any missing part is skipped.
	 */
	public void updateColumnNameInCaseStatement(CaseStatement caseStmt, HashMap oldNewCols)throws Exception{
		WhereExpression caseCond = caseStmt.getCaseCondition();
		if(caseCond != null){
			updateTableColumnInWhereExpression(caseCond, oldNewCols);
		}
		Vector whenClauseList = caseStmt.getWhenClauseList();
		if(whenClauseList != null){
			int whenClauseListSize = whenClauseList.size();
			for(int wCLi=0;wCLi<whenClauseListSize;wCLi++){
				WhenStatement whenStmt = (WhenStatement)whenClauseList.get(wCLi);
				WhereExpression whenCond = whenStmt.getWhenCondition();
				if(whenCond != null){
					updateTableColumnInWhereExpression(whenCond, oldNewCols);
				}
				SelectColumn thenStmt = whenStmt.getThenStatement();
				if(thenStmt != null){
					updateSelectColumnWithNewColName(thenStmt, oldNewCols);
				}
			}
		}
		SelectColumn elseStmt = caseStmt.getElseStatement();
		if(elseStmt != null){
			updateSelectColumnWithNewColName(elseStmt, oldNewCols);
		}
	}
	
	public void updateColumnNameInOrderByClause(OrderByStatement orderClause,HashMap oldNewCols)throws Exception{
		if(orderClause!=null){
			Vector orderItems =orderClause.getOrderItemList();
			int orderItemsSize = orderItems.size();
			for(int i_count=0;i_count<orderItemsSize;i_count++){
				OrderItem oi = (OrderItem)orderItems.elementAt(i_count);
				// Each order specifier is cast to SelectColumn; an item of another type makes the
				// cast throw.
				SelectColumn orderSpec = (SelectColumn)oi.getOrderSpecifier();
				updateSelectColumnWithNewColName(orderSpec,oldNewCols);
			}
		}
	}
	
	public void updateColumnNameInGroupByClause(GroupByStatement groupClause,HashMap oldNewCols)throws Exception{
		if(groupClause != null){
			Vector groupItems = groupClause.getGroupByItemList();
			int groupItemsSize = groupItems.size();
			for(int i_count = 0; i_count < groupItemsSize; i_count++){
				// Group-by items are likewise cast to SelectColumn.
				SelectColumn grpItem=(SelectColumn)groupItems.elementAt(i_count);
				updateSelectColumnWithNewColName(grpItem,oldNewCols);
			}
		}
	}
	
	public void updateColumnNameInHavingClause(HavingStatement haveClause, HashMap oldNewCols)throws Exception{
		if(haveClause != null){
			Vector havingItems= haveClause.getHavingItems();
			int havingItemsSize = havingItems.size();
			for(int i_count = 0; i_count < havingItemsSize; i_count++){
				// Each having item is cast to WhereExpression and walked like a WHERE clause.
				WhereExpression havingExpr = (WhereExpression)havingItems.get(i_count);
				updateTableColumnInWhereExpression(havingExpr, oldNewCols);
			}
		}
	}
	
	public void updateColumnNameInSetOperatorClause(SetOperatorClause setOpClause, HashMap oldNewCols)throws Exception{
		updateColumnNameInSetOperatorClause(setOpClause, oldNewCols, false);
	}
	
	public void updateColumnNameInSetOperatorClause(SetOperatorClause setOpClause, HashMap oldNewCols, boolean isFromSubQuery)throws Exception{
		if(setOpClause == null) return;
		// The query on the right of UNION or another set operator goes to a child instance, with
		// the caller's sub-query flag.
		replaceTableColsInSubQry(setOpClause.getSelectQueryStatement(), oldNewCols, isFromSubQuery);
	}
	
	public void modifyTableNames(SelectQueryStatement selectQuery,HashMap oldNewCols)  throws Exception{
		modifyTableNames(selectQuery, oldNewCols, false);
	}
	
	public void modifyTableNames(SelectQueryStatement selectQuery,HashMap oldNewCols, boolean isFromSubQuery)  throws Exception{
		FromClause zFromClause = (FromClause) selectQuery.getFromClause();
		modifyTableNames(zFromClause,oldNewCols, isFromSubQuery);
	}
	
	public void modifyTableNames(FromClause zFromClause,HashMap oldNewCols) throws Exception {
		modifyTableNames(zFromClause, oldNewCols, false);	
	}

	/**
	 * For each FROM item, a derived table is registered and processed by a child, a nested FROM
	 * clause is recursed into, and a plain table is entered in aliasTableMap and, in table mode,
	 * renamed.
	 */
	public void modifyTableNames(FromClause zFromClause, HashMap oldNewCols,boolean isSubQuery) throws Exception{
		if (zFromClause == null) return;
		Vector zFromItemList = (Vector) zFromClause.getFromItemList();
		if(zFromItemList == null) return;		
		int zFromItemListSize = zFromItemList.size();
		for (int j = 0; j < zFromItemListSize; j++) {
			Object zObj = zFromItemList.get(j);
			if (zObj instanceof FromTable) {
				FromTable zFromTable = (FromTable) zObj;
				Object obj = zFromTable.getTableName();
				// Inside a sub-query, each FROM item's text is recorded for the enclosing alias,
				// with one pair of matching enclosing quotes removed. For a derived table this
				// text is the sub-query itself.
				if(isSubQuery){
				String tableNam = obj.toString();
				if(tableNam.startsWith("\"") && tableNam.endsWith("\"") || tableNam.startsWith("`") && tableNam.endsWith("`")){
					tableNam = tableNam.substring(1,tableNam.length()-1);
				}
				subQueryTableList.add(tableNam);
				}
				// Example: FROM (SELECT Amt AS Total FROM Sales) s records s -> [Total] as its
				// column aliases and s -> the sub-query text in aliasTableMap. After the child
				// runs, it records s -> [Sales] in subQueryAliasTablesMap.
				if(obj instanceof SelectQueryStatement){
					SelectQueryStatement selSubQuery = (SelectQueryStatement)obj;
					String subQueryAlias=zFromTable.getAliasName();
					if(subQueryAlias != null && (subQueryAlias.startsWith("`") || subQueryAlias.startsWith("\""))){
						subQueryAlias = subQueryAlias.substring(1,subQueryAlias.length()-1);
					}
					ArrayList<String> aliasColumns=new ArrayList<String>();
					SelectStatement zSelectStmt = selSubQuery.getSelectStatement();
					Vector zSelColList = zSelectStmt.getSelectItemList();
					int zSelColSize = zSelColList.size();
					for (int i = 0; i < zSelColSize; i++) {
						Object zObj1 = zSelColList.get(i);
						if (zObj1 instanceof SelectColumn) {
							SelectColumn zSelCol = (SelectColumn)zObj1;
							String zAliasName = zSelCol.getAliasName();
							if(zAliasName != null){
								zAliasName = ZDBGeneralUtil.isItEnclosedString(zAliasName) ? zAliasName.substring(1,zAliasName.length()-1) : zAliasName;
								aliasColumns.add(zAliasName);
							}
						}
					}
					subQueryAliasColumnAliasMap.put(subQueryAlias, aliasColumns);
					aliasTableMap.put(subQueryAlias,selSubQuery.toString());
					// The child must run before the list is stored, because the child appends the
					// inner FROM tables to the shared subQueryTableList. The new list made
					// afterwards keeps the next alias's tables separate.
					replaceTableColsInSubQry(selSubQuery, oldNewCols, true);
					subQueryAliasTablesMap.put(subQueryAlias, subQueryTableList);
					subQueryTableList=new ArrayList<String>();
				 }else if(obj instanceof FromClause){
					// Nested FROM clauses are processed with the sub-query flag off, so their
					// tables are not recorded for an enclosing alias.
					modifyTableNames((FromClause)obj,oldNewCols);
				 }else{
					// Only a leading backtick or double quote is checked, and one character is
					// then removed from each end. The quote is kept for reuse when renaming.
					String tableName = obj.toString();
					String aliasName = zFromTable.getAliasName();
					String quote = "";
					if(tableName.startsWith("`") || tableName.startsWith("\"")){
						quote = tableName.substring(0,1);
						tableName = tableName.substring(1,tableName.length()-1);
					}
					// aliasTableMap maps the unquoted alias to the table name, or the table name
					// to itself when there is no alias. A repeated key keeps the last table.
					if (aliasName != null) {
						if(aliasName.startsWith("`") || aliasName.startsWith("\"")){
							aliasName = aliasName.substring(1,aliasName.length()-1);
						}
						aliasTableMap.put(aliasName, tableName);
					} else {
						aliasTableMap.put(tableName, tableName);
					}
					
					// Example: FROM `Sales` with {"Sales" -> "Revenue"} becomes FROM `Revenue`,
					// and an unquoted Sales becomes "Revenue". A new name containing a double
					// quote gets backticks whatever the original quote was.
					if(ZDBGeneralUtil.containsKeyIgnoreCase(oldNewCols, tableName) && isTable){
						String newTableName = (String)CastingUtil.getValueIgnoreCase(oldNewCols,tableName);
						char quoteToBe = quoteToBe(newTableName);
						if(quoteToBe == '1'){
							quoteToBe = quote.equals("") ? '"' : quote.toCharArray()[0];
						}
						newTableName=quoteToBe + newTableName + quoteToBe;
						zFromTable.setTableName(newTableName);
						isQueryModified =true;
					}
				}
			}
		}
	}
	
	/**
	 * Column mode renames a reference when its column is a key of the map and the reference can be
	 * tied to the mapped table. With a qualifier, that qualifier must map through aliasTableMap to
	 * that table, or be a derived-table alias whose FROM tables include it. Without one, the table
	 * must be among aliasTableMap's values. Table mode rewrites only the qualifier.
	 */
	public void updateTableColumnWithNewColName(TableColumn tc,HashMap oldNewCols)  throws Exception{
		String colName = tc.getColumnName();
		char quote = '1'; // '1' means no quote decided yet
		String oldColName=colName;
		String qryColTableOrAlias = tc.getTableName();
		// Enclosing quotes of the column are removed for the lookup, and the quote character is
		// remembered.
		if (ZDBGeneralUtil.isItEnclosedString(colName) && colName.length() > 1){
			quote = colName.charAt(0);
			colName = colName.substring(1,colName.length()-1);
		}
		
		if(qryColTableOrAlias != null && (qryColTableOrAlias.startsWith("`") || qryColTableOrAlias.startsWith("\""))){
			qryColTableOrAlias = qryColTableOrAlias.substring(1,qryColTableOrAlias.length()-1);
		}
		if(ZDBGeneralUtil.containsKeyIgnoreCase(oldNewCols, colName) && !isTable){
			String[] tabAndColName=(String[])CastingUtil.getValueIgnoreCase(oldNewCols,colName);
			String colTableName=tabAndColName[0];
			colName = tabAndColName[1];
			// Quote choice: the quote quoteToBe demands for the new name, else the original quote,
			// else a double quote. Example: `Amt` renamed to Amount keeps backticks, while Amt
			// renamed to My`Col gets double quotes.
			char quoteToBe = quoteToBe(colName)	;		
			if(quoteToBe == '1'){
				if(quote == '1'){
					quote ='"';
				}
			}else{
				quote=quoteToBe;
			}
			colName = quote + colName + quote; 
			if(qryColTableOrAlias != null){
				//Search the column's aliased table name in the subquery hashmap.
				boolean isSubQueryColChanged=false;
				// Example: with s -> [Sales] recorded, s.Amt matches a rename of Amt on Sales,
				// even though aliasTableMap maps s to sub-query text rather than a table name.
				ArrayList<String> objArray=subQueryAliasTablesMap.get(qryColTableOrAlias);
				if(objArray != null){
					for(String subQryTable : objArray){
						isSubQueryColChanged = isSubQueryColChanged || subQryTable.equalsIgnoreCase(colTableName);
					}
				}
				String subQuery="";
				if(isSubQueryColChanged){ //isSubQueryColChanged refers subquery alias column has been changed or not.
					ArrayList<String> objAliasColArray = subQueryAliasColumnAliasMap.get(qryColTableOrAlias);
					oldColName = ZDBGeneralUtil.isItEnclosedString(oldColName) ? oldColName.substring(1,oldColName.length()-1) : oldColName;
					// If the derived table itself names an output column Amt, then s.Amt refers to
					// that alias, which the rename does not touch, so the reference is left as is.
					// This list check is case-sensitive.
					if (objAliasColArray != null && objAliasColArray.contains(oldColName)) {
						isSubQueryColChanged = false; // Subquery column displayname alias will not get changed.
					}
				}
				if(ZDBGeneralUtil.containsKeyIgnoreCase(aliasTableMap, qryColTableOrAlias)){
					 // The rename applies if the qualifier resolves to the mapped table or the
					 // derived-table test passed; in both cases the qualifier must be a key of
					 // aliasTableMap.
					 if(colTableName.equalsIgnoreCase((String)CastingUtil.getValueIgnoreCase(aliasTableMap,qryColTableOrAlias)) || isSubQueryColChanged ){
						 tc.setColumnName(colName);
						 isQueryModified =true;
					 }
				}
			}else{
				// An unqualified column is renamed if any table of this query level, among
				// aliasTableMap's values, is the mapped table.
				if(ZDBGeneralUtil.containsValueIgnoreCase(aliasTableMap,colTableName)){
					tc.setColumnName(colName);
					isQueryModified =true;
				}
			}
		}
		//To replace Old table name to new table name
		else if(qryColTableOrAlias !=null && ZDBGeneralUtil.containsKeyIgnoreCase(oldNewCols,qryColTableOrAlias) && isTable){
			// The qualifier is replaced with the new table name, quoted as quoteToBe requires or
			// else in double quotes; the original qualifier's quote is not reused here.
			String tblNam = (String)CastingUtil.getValueIgnoreCase(oldNewCols,qryColTableOrAlias);
			char quoteToBe = quoteToBe(tblNam);
			if(quoteToBe == '1'){
				quoteToBe = '"';
			}
			tc.setTableName(quoteToBe + tblNam + quoteToBe);
			isQueryModified =true;
		}
	}
	
	// returns the quote to enclose the name with, '1' if any quote fits
	char quoteToBe(String colOrTabName)throws ZDBException{
		// Example: a name containing a backtick returns '"', one containing a double quote returns
		// '`', and one containing both throws ZDB_INVALID_COL_FOUND_IN_RENAME. Any other name
		// returns '1', meaning either quote will do.
		char quoteToBe = '1';
		int i = 0;
		if(colOrTabName.contains("`")){
			i++;
			quoteToBe = '"';
		}
		if(colOrTabName.contains("\"")){
			i++;
			quoteToBe = '`';
		}
		if(i==2){
			throw new ZDBException(ZDB_INVALID_COL_FOUND_IN_RENAME,new Object[]{colOrTabName},null,qryTblDispName);
		}
		return quoteToBe;
	} 
	
	/**
	 * Forces table mode. This one instance is reused for every query, so objId and qryTblDispName
	 * switch per query and the per-query tracking state is cleared before each one.
	 */
	public void updateTableNameInTheUserQueries(Long tableObjId,HashMap tableMap) throws Exception {
		// Forcing table mode makes the rename map be read as old table name to new table name for
		// every query.
		isTable = true;
		// Each result row is read positionally as id, query text and display name.
		String sql = SQLQueryAPI.getSQLString("ZDBGetUserQueriesByTabId",new Object[][]{{"TBLOBJID",tableObjId}});
		ArrayList<Object[]> userSelectQueryList = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i=0;i<userSelectQueryList.size();i++){
			Object[] qryObj = userSelectQueryList.get(i);
			objId = (Long) qryObj[0];
			// Without this reset, display names, aliases, pending changes and the modified flag
			// from the previous query would carry into the next query's checks and changedColMap.
			dispColList.clear(); dupDispColList.clear(); changedColMap.clear(); aliasTableMap.clear();
			mysqlDispColsSetBeforeQryMod.clear(); mysqlDispColsSetAfterQryMod.clear(); isQueryModified = false;
			String qry = (String) qryObj[1];
			qryTblDispName = (String) qryObj[2];
			String modifiedQry = updateColumnNameInUserQuery(qry,tableMap); // i.e. tableMap is used in update column though it is actually passed as table update map 
			// The rewritten text is stored even when unchanged. This query's changedColMap is then
			// passed on to update the view and its dependants.
			SQLQueryAPI.executeUpdate("ZDBUpdateUserQuery",new Object[][]{{"QRYSTR",modifiedQry},{"ID",objId}},null);
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,request);
			DesignViewController.updateDispColsOfQtAndItsDependants(request, objId, changedColMap, vc, userTableAndColumnList);
		}
	}
	
	/**
	 * Same flow as the instance method, but each query gets a fresh table-mode instance, so no
	 * per-query state needs resetting. The metadata rows are loaded once from dbId and shared by
	 * all instances.
	 */
	public static void updateTableNameInTheUserQueries(ZDBRequest request,Long dbId,Long tableObjId,HashMap tableMap) throws Exception {
		ArrayList<Object[]> userTableAndColumnList = ZDBMetaDataUtil.fillUserTableAndColumnList(dbId);
		String sql = SQLQueryAPI.getSQLString("ZDBGetUserQueriesByTabId",new Object[][]{{"TBLOBJID",tableObjId}});
		ArrayList<Object[]> userSelectQueryList = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i=0;i<userSelectQueryList.size();i++){
			Object[] qryObj = userSelectQueryList.get(i);
			UserQueryUpdater usrQryUpdr = new UserQueryUpdater(true, userTableAndColumnList, request); 
			usrQryUpdr.objId = (Long) qryObj[0];
			String qry = (String) qryObj[1];
			usrQryUpdr.qryTblDispName = (String) qryObj[2];
			String modifiedQry = usrQryUpdr.updateColumnNameInUserQuery(qry,tableMap); // i.e. tableMap is used in update column though it is actually passed as table update map 
			SQLQueryAPI.executeUpdate("ZDBUpdateUserQuery",new Object[][]{{"QRYSTR",modifiedQry},{"ID",usrQryUpdr.objId}},null);
			ViewConfig vc = ZDBCacheAPI.getConfig(usrQryUpdr.objId, request);
			DesignViewController.updateDispColsOfQtAndItsDependants(request, usrQryUpdr.objId, usrQryUpdr.changedColMap, vc, userTableAndColumnList);
		}
	}
	
	
	/**
	 * Rewrites one given query in table mode, stores it under qtObjId, updates dependants from the
	 * changes found, and returns the rewritten text.
	 */
	public static String getRenamedQuery(String qry,ZDBRequest request,Long dbId,Long qtObjId,String dispName,HashMap tableMap)  throws Exception {
		ArrayList<Object[]> userTableAndColumnList = ZDBMetaDataUtil.fillUserTableAndColumnList(dbId);

			UserQueryUpdater usrQryUpdr = new UserQueryUpdater(true, userTableAndColumnList, request); 
			usrQryUpdr.objId = qtObjId;
			usrQryUpdr.qryTblDispName = dispName;
			String modifiedQry = usrQryUpdr.updateColumnNameInUserQuery(qry,tableMap); // i.e. tableMap is used in update column though it is actually passed as table update map 
			SQLQueryAPI.executeUpdate("ZDBUpdateUserQuery",new Object[][]{{"QRYSTR",modifiedQry},{"ID",usrQryUpdr.objId}},null);
			ViewConfig vc = ZDBCacheAPI.getConfig(usrQryUpdr.objId, request);
			DesignViewController.updateDispColsOfQtAndItsDependants(request, usrQryUpdr.objId, usrQryUpdr.changedColMap, vc, userTableAndColumnList);
			return modifiedQry;
	}
	
	
}
