/*
 * Rewrites parsed SQL trees for filter criteria and full queries. A recursive visitor walks select
 * lists, where clauses, from items, CASE/WHEN branches, function arguments and raw string tokens,
 * and renames tables and columns in place through a TableAliasFetcher. parseCriteria puts a
 * criteria string into a template select over one table or over every table of the graph model,
 * substitutes variable values, converts and optionally validates the query, optionally makes
 * string comparisons case-insensitive, and returns the join SQL and the where text. parseBaseQuery
 * and parseBaseCriteria do only the renaming on a query they parse themselves. All handle* methods
 * read the tblMapper and isVisitSubQuery fields, so both must be set before any parse call.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.variable.ZRVariableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * Criteria related API for all ZDB use.
 */
@SuppressWarnings({"unchecked"})
public class ZDBReportAPICriteria implements ZDBReportAPIErrorCodes, SQLQueryColConstants,
        ZDBReportAPIConstants {
    Logger logger = Logger.getLogger(ZDBReportAPICriteria.class.getName());
    // parseCriteria assigns this map's reference to the conversion object, so the conversion and
    // this instance work on one and the same map.
    public HashMap<String, String> refColMap = new HashMap<String, String>();

    // Finds table.column references written as T_<digits>.C_<digits> inside raw string tokens;
    // handleStringCalls uses it when no delimited reference is present.
    private static Pattern tcPtn = Pattern.compile("(T_[0-9]+)\\.(C_[0-9]+)");
    // Delimited form in which the table and column names are each wrapped in $# markers;
    // on-premise builds also expect _<digits> after the closing table marker. The (?:(?!\$#).)+
    // part stops one name from running past the next marker.
    private static Pattern tcRdbPtn = ZDBUtil.IS_ONPREMISE_BUILD ? Pattern.compile("\\$#(?:(?!\\$\\#).)+\\$#_[0-9]+\\.\\$#(?:(?!\\$\\#).)+\\$#") : Pattern.compile("\\$#(?:(?!\\$\\#).)+\\$#\\.\\$#(?:(?!\\$\\#).)+\\$#");
    // Matches only the table part up to and including the dot; handleStringCalls splits table from
    // column at the end of this match.
    private static Pattern tabPtn = Pattern.compile("T_[0-9]+\\.");
    // Table-prefix counterpart of tcRdbPtn, chosen when the matched reference contains this
    // delimited form.
    private static Pattern tabRdbPtn = ZDBUtil.IS_ONPREMISE_BUILD ? Pattern.compile("\\$#\\p{Print}+\\$#_[0-9]+\\.") : Pattern.compile("\\$#\\p{Print}+\\$#\\.");
    // Interval units and the cast keyword that the parser can place in a TableColumn;
    // handleTableColumn compares the lower-cased column name against this list and leaves matches
    // unmapped.
    String[] allowedKeyWords = new String[]{"interval", "month", "year", "minute", "day", "microsecond", "second", "hour", "week",
        "quarter", "second_microsecond", "minute_microsecond", "minute_second", "hour_microsecond", "hour_second", "hour_minute", "day_microsecond",
        "day_second", "day_minute", "day_hour", "year_month"
        , "signed"};

    // Dispatch codes keyed by exact runtime class name. Because handleObject looks up
    // getClass().getName(), a subclass of a listed type finds no code; only FunctionCalls
    // subclasses are caught by a separate instanceof check.
    private static Map<String, Integer> classTypeCode = new HashMap<String, Integer>();
    private static final int TABLE_COLUMN_CODE = 1;
    private static final int WHERE_EXPRESSION_CODE = 2;
    private static final int SELECT_COLUMN_CODE = 3;
    private static final int WHERE_COLUMN_CODE = 4;
    private static final int WHERE_ITEM_CODE = 5;
    private static final int CASE_CODE = 6;
    private static final int WHEN_CODE = 7;
    private static final int FUNCTION_CALLS_CODE = 8;
    private static final int STRING_TYPE_CODE = 9;
    private static final int FROM_TABLE_CODE = 10;
    private static final int FROM_CLAUSE_CODE = 11;
    private static final int SEL_QRY_STAT_CODE = 12;

    // Case-changing functions whose name is rewritten to UPPER during case-insensitive conversion.
    private static ArrayList<String> validFunctionNames;
    // String-producing functions whose whole call is wrapped in UPPER during case-insensitive
    // conversion, rather than renamed.
    private static ArrayList<String> stringFunctions;

    static {
        // Each parser node type gets one code so handleObject can switch on it.
        classTypeCode.put(TableColumn.class.getName(), TABLE_COLUMN_CODE);
        classTypeCode.put(WhereExpression.class.getName(), WHERE_EXPRESSION_CODE);
        classTypeCode.put(SelectColumn.class.getName(), SELECT_COLUMN_CODE);
        classTypeCode.put(WhereColumn.class.getName(), WHERE_COLUMN_CODE);
        classTypeCode.put(WhereItem.class.getName(), WHERE_ITEM_CODE);
        classTypeCode.put(CaseStatement.class.getName(), CASE_CODE);
        classTypeCode.put(WhenStatement.class.getName(), WHEN_CODE);
        classTypeCode.put(FunctionCalls.class.getName(), FUNCTION_CALLS_CODE);
        classTypeCode.put(String.class.getName(), STRING_TYPE_CODE);
        classTypeCode.put(FromTable.class.getName(), FROM_TABLE_CODE);
        classTypeCode.put(FromClause.class.getName(), FROM_CLAUSE_CODE);
        classTypeCode.put(SelectQueryStatement.class.getName(), SEL_QRY_STAT_CODE);
        // After filling, the map is replaced by a read-only view, so any later put throws
        // UnsupportedOperationException.
        classTypeCode = Collections.unmodifiableMap(classTypeCode);
        validFunctionNames = new ArrayList<String>(){{
            add("UCASE");
            add("LCASE");
            add("LOWER");
            add("UPPER");
        }};
        stringFunctions = new ArrayList<String>() {{
            add("SUBSTRING");
            add("LEFT");
            add("RIGHT");
            add("CONCAT"); // Need to check for ALL and DISTINCT
            add("CONCAT_WS");
            add("SUBSTRING_INDEX");
        }};
    }

    // Without a mapper the tree walk still runs, but handleTableColumn changes nothing and the
    // parse methods skip the renaming step.
    public ZDBReportAPICriteria() {
        this(null);
    }

    // Public and replaceable after construction; parseBaseQuery and parseCriteria rename only
    // while it is non-null.
    public TableAliasFetcher tblMapper = null;

    /**
     * Creates a criteria parser whose table and column names are replaced
     * through the given mapper.
     *
     * @param tblMapper maps table and column names to their aliases
     */
    public ZDBReportAPICriteria(TableAliasFetcher tblMapper) {
        this.tblMapper = tblMapper;
    }

    /* 
     * Whether nested select queries (subqueries) are visited as well
     */
    private boolean isVisitSubQuery = false;

    // With the default false, SelectQueryStatement nodes met during a walk are skipped, so names
    // inside subqueries keep their original form.
    public void setVisitSubQuery(boolean isVisitSubQuery) {
        this.isVisitSubQuery = isVisitSubQuery;
    }

    // Contract: return {tableAlias, columnName}; a null array, or a null in either slot, leaves
    // that part of the reference unchanged.
    public interface TableAliasFetcher {
        //It returns the TableAlias , ColumnName.. null for the table name means it is table name no change will be done
        public String[] getTableColumnDetails(String viewName, String colName) throws Exception;
    }

    // Adds a lookup for whole table names; handleFromTable uses it only when the mapper implements
    // this interface and the FROM item's name is a plain String.
    public interface SelTableFetcher extends TableAliasFetcher {
        public String getTableDetails(String tabDisName) throws Exception;
    }

    // Visits every non-null element in order, passing the vector and index so that a String
    // element can be replaced in place. The size is read once; set() never changes it, so the loop
    // bound stays valid.
    private void handleVector(Vector v) throws Exception {
        if (v == null || v.size() == 0) {
            return;
        }
        int il = v.size();
        for (int i = 0; i < il; i++) {
            Object ob = v.get(i);
            if (ob != null) {
                handleObject(ob, v, i);
            }
        }
    }
    
    // Wraps a single node in a temporary vector so it takes the same dispatch path; a rewritten
    // String is stored in that temporary vector only, so the caller's reference is not replaced.
    private void handleObject(Object ob) throws Exception {
    	Vector vect = new Vector();
    	vect.add(ob);
    	handleVector(vect);
    }

    // Returns false for objects with no dispatch code that are not FunctionCalls, such as numbers,
    // leaving them untouched. Strings are the only case that writes back into the containing
    // vector; every other node is changed in place by its handler.
    private boolean handleObject(Object ob, Vector v, int pos) throws Exception {
        Integer intCode = classTypeCode.get(ob.getClass().getName());
        if (intCode == null) {
            if (ob instanceof FunctionCalls) {
                handleFunctionCalls((FunctionCalls) ob);
                return true;
            } else {
                return false;
            }
        }
        switch (intCode.intValue()) {
            case TABLE_COLUMN_CODE:
                handleTableColumn((TableColumn) ob);
                break;
            case WHERE_EXPRESSION_CODE:
                handleWhereExpression((WhereExpression) ob);
                break;
            case SELECT_COLUMN_CODE:
                handleSelectColumn((SelectColumn) ob);
                break;
            case WHERE_COLUMN_CODE:
                handleWhereColum((WhereColumn) ob);
                break;
            case WHERE_ITEM_CODE:
                handleWhereItem((WhereItem) ob);
                break;
            case CASE_CODE:
                handleCaseStatement((CaseStatement) ob);
                break;
            case WHEN_CODE:
                handleWhenStatement((WhenStatement) ob);
                break;
            case FUNCTION_CALLS_CODE:
                handleFunctionCalls((FunctionCalls) ob);
                break;
            case STRING_TYPE_CODE:
                String finalStr = handleStringCalls((String) ob);
                v.set(pos, finalStr);
                break;
            case FROM_TABLE_CODE:
                handleFromTable((FromTable) ob);
                break;
            case FROM_CLAUSE_CODE:
                handleFromClause((FromClause) ob);
                break;
            case SEL_QRY_STAT_CODE:
                handleSelQryStat((SelectQueryStatement) ob);
                break;
            default:
                // Reached only if a code were added to classTypeCode without a matching case here.
                throw new RuntimeException("Unknown class" + ob.getClass().getName());
        }
        return true;
    }

    // The table name may be a String or a nested node such as a FromClause or subquery, so it is
    // first visited generically. A String name is then replaced by the SelTableFetcher result,
    // which is stored as returned, before the join expression items are visited.
    private void handleFromTable(FromTable we) throws Exception {
        if (we == null) {
            return;
        }
        logger.log(Level.FINE, "WE  {0}", we);
        handleObject(we.getTableName());
        if (we.getTableName() != null && tblMapper instanceof SelTableFetcher && we.getTableName() instanceof String) {
            String newTableName = ((SelTableFetcher) tblMapper).getTableDetails((String) we.getTableName());
            we.setTableName(newTableName);
        }
        Vector items = we.getJoinExpression();
        handleVector(items);
    }

    private void handleWhereExpression(WhereExpression we) throws Exception {
        if (we == null) {
            return;
        }
        logger.log(Level.FINE, "WE  {0}", we);
        Vector items = we.getWhereItems();
        handleVector(items);
    }

    private void handleFromClause(FromClause we) throws Exception {
        if (we == null) {
            return;
        }
        logger.log(Level.FINE, "WE  {0}", we);
        Vector items = we.getFromItemList();
        handleVector(items);
    }

    // Renames one column reference through the mapper. For example, with a mapper returning {"a",
    // null} for table T_1, column C_2, the reference becomes a.C_2: a null slot keeps the old
    // part.
    public void handleTableColumn(TableColumn tc) throws Exception {
        if (tc == null) {
            return;
        }
        logger.log(Level.FINE, "TC  {0}", tc);
        logger.log(Level.FINE, "TC  CN {0}", tc.getColumnName());
        // Keywords such as the DAY in an INTERVAL expression parse as column names; this empty
        // branch keeps them out of the mapper.
        if (tc.getColumnName() != null && Arrays.asList(allowedKeyWords).contains(tc.getColumnName().toLowerCase())) {
        } else if (tc.getColumnName() != null && tblMapper != null) {
            String[] map = tblMapper.getTableColumnDetails(tc.getTableName(), tc.getColumnName());
            if (map != null) {
                String tableAlias = map[0];
                String columnName = map[1];
                if (tableAlias != null) {
                    tc.setTableName(tableAlias);
                }
                if (columnName != null) {
                    tc.setColumnName(columnName);
                }
            }
        }
    }

    // Rewrites every table.column reference embedded in a raw text token and copies all other text
    // unchanged. If the delimited form occurs anywhere in the token, only that form is searched;
    // otherwise the T_/C_ form is used. Example: "T_12.C_3 + 1" with a mapper returning {"t", "c"}
    // gives "t.c + 1".
    private String handleStringCalls(String splitStr) throws Exception {
        if (splitStr == null) {
            return splitStr;
        }
        StringBuilder sb = new StringBuilder();
        Matcher tcMatcher = tcPtn.matcher(splitStr);
        if (tcRdbPtn.matcher(splitStr).find()) {
            tcMatcher = tcRdbPtn.matcher(splitStr);
        }
        int lastEndIdx = 0;
        while (tcMatcher.find()) {
            String str = splitStr.substring(lastEndIdx, tcMatcher.start());
            sb.append(str);
            String tcStr = tcMatcher.group();
            Matcher tabMat = tabPtn.matcher(tcStr);
            if (tabRdbPtn.matcher(tcStr).find()) {
                tabMat = tabRdbPtn.matcher(tcStr);
            }
            // For a match such as T_12.C_3, the table pattern finds "T_12.", so the table is T_12
            // and the column is everything after the dot, C_3. Each part missing from the mapper
            // result falls back to the original text.
            while (tabMat.find()) {
                String tableName = tcStr.substring(tabMat.start(), tabMat.end() - 1);
                String colName = tcStr.substring(tabMat.end());
                String[] tabAlias = tblMapper.getTableColumnDetails(tableName, colName);
                sb.append((tabAlias != null && tabAlias[0] != null ? tabAlias[0] : tableName) + "." + (tabAlias != null && tabAlias[1] != null ? tabAlias[1] : colName));
            }
            lastEndIdx = tcMatcher.end();
        }
        // No region is set on the matcher, so regionEnd is the string length and this copies the
        // text after the last reference.
        if (lastEndIdx < tcMatcher.regionEnd()) {
            String str = splitStr.substring(lastEndIdx, tcMatcher.regionEnd());
            sb.append(str);
        }
        return new String(sb);
    }

    private void handleWhereColum(WhereColumn wc) throws Exception {
        if (wc == null) {
            return;
        }
        logger.log(Level.FINE, "WC  {0}", wc);
        handleVector(wc.getColumnExpression());
    }

    // Both operands are visited; the operator itself is never changed by the renaming walk.
    private void handleWhereItem(WhereItem wt) throws Exception {
        if (wt == null) {
            return;
        }
        logger.log(Level.FINE, "WI  {0}", wt);
        WhereColumn wcLhs = wt.getLeftWhereExp();
        handleWhereColum(wcLhs);
        WhereColumn wcRhs = wt.getRightWhereExp();
        handleWhereColum(wcRhs);
    }

    // Visits the CASE condition, then the ELSE branch, then each WHEN clause through the generic
    // dispatcher.
    public void handleCaseStatement(CaseStatement cs) throws Exception {
        if (cs == null) {
            return;
        }
        logger.log(Level.FINE, "CS  {0}", cs);
        handleWhereExpression(cs.getCaseCondition());
        logger.log(Level.FINE, "CS1 {0}", cs);
        handleSelectColumn(cs.getElseStatement());
        logger.log(Level.FINE, "CS2 {0}", cs);
        Vector v = cs.getWhenClauseList();
        handleVector(v);
        logger.log(Level.FINE, "CS3 {0}", cs);
    }

    // Visits the THEN result before the WHEN condition; the order does not matter since each
    // rename affects only its own node.
    private void handleWhenStatement(WhenStatement ws) throws Exception {
        if (ws == null) {
            return;
        }
        logger.log(Level.FINE, "WHEN  {0}", ws);
        handleSelectColumn(ws.getThenStatement());
        handleWhereExpression(ws.getWhenCondition());
    }

    private void handleSelectColumn(SelectColumn sc) throws Exception {
        if (sc == null) {
            return;
        }
        logger.log(Level.FINE, "SC  {0}", sc);
        Vector colExp = sc.getColumnExpression();
        handleVector(colExp);
    }

    private void handleFunctionCalls(FunctionCalls fc) throws Exception {
        if (fc == null) {
            return;
        }
        logger.log(Level.FINE, "FC  {0}", fc);
        Vector args = fc.getFunctionArguments();
        handleVector(args);
    }
    
    // Visits every item of the select list; callers pass a statement taken from a parsed query.
    private void handleSelectStatement(SelectStatement selStatement) throws Exception {
        logger.log(Level.FINE, "FC  {0}", selStatement);
        Vector args = selStatement.getSelectItemList();
        handleVector(args);
    }

    // Subqueries are renamed only when setVisitSubQuery(true) was called; otherwise the node is
    // skipped entirely.
    private void handleSelQryStat(SelectQueryStatement selStat) throws Exception {
        if (isVisitSubQuery) {
            handleSelectStatement(selStat.getSelectStatement());
            handleWhereExpression(selStat.getWhereExpression());
            handleFromClause(selStat.getFromClause());
        }
    }

    /**
     * Replacing all the tables and the table columns
     *
     * @param sql
     * @return
     * @throws Exception
     */
    public String[] parseBaseQuery(String sql) throws Exception {
        new SwisSQLAPI(sql);
        // The parse runs through the conversion's timeout-checked parser, and the result is cast
        // to a select statement, so the input must be a SELECT.
        SwisSQLStatement origSwisStmt = new ZohoDBConversion().queryParseTimeOutCheck(sql);
        SelectQueryStatement sqlStmt = (SelectQueryStatement) origSwisStmt;

        WhereExpression we = sqlStmt.getWhereExpression();
        if (tblMapper != null) {
            //Replace table aliases and column alias
            handleSelectStatement(sqlStmt.getSelectStatement());
            handleWhereExpression(sqlStmt.getWhereExpression());
            handleFromClause(sqlStmt.getFromClause());
        }
        // Get only join aliases
        StringBuilder joinSQLBuff = new StringBuilder();
        FromClause fc = sqlStmt.getFromClause();
        String[] joinWhereSQL = new String[3];
        joinWhereSQL[0] = joinSQLBuff.toString();
        joinWhereSQL[1] = we != null ? we.toString() : null;
        joinWhereSQL[2] = sqlStmt.getSelectStatement().toString().replaceAll("SELECT ", "").trim();
        return joinWhereSQL;
    }

    /**
     * Parse only the Criteria part without any base query BaseView condition
     *
     * @param criteria
     * @param involvedTableNames
     * @return
     * @throws Exception
     */
    public String[] parseBaseCriteria(String criteria, Set<String> involvedTableNames) throws Exception {
        // Returns null when no table names are given. Variables are masked before the criteria
        // goes into the template query and unmasked again only in the where text (res[1]).
        if (involvedTableNames != null && involvedTableNames.size() > 0) {
            criteria = ZRVariableUtil.maskVariableInParseCriteria(criteria);
            Iterator itr = involvedTableNames.iterator();
            List<String> involvedTableNamesList = new ArrayList<String>();
            while (itr.hasNext()) {
                String tableName = (String) itr.next();
                involvedTableNamesList.add(tableName);
            }

            int involvedTablesSize = involvedTableNamesList.size();
            String sql = "";
            // Two or more tables use the multi-table template with the full name list; exactly one
            // uses the single-table template.
            if (involvedTablesSize > 1) {
                sql = SQLQueryAPI.getSQLString("ZDBMultiTableZohoCriteria", new Object[][]{{"TABLENAMELIST", involvedTableNamesList}, {"CRITERIA", criteria}});
            } else {
                sql = SQLQueryAPI.getSQLString("ZDBZohoCriteria", new Object[][]{{"TABLENAME", involvedTableNamesList.get(0)}, {"CRITERIA", criteria}});
            }
            String[] res = parseBaseQuery(sql);
            res[1] = ZRVariableUtil.unmaskVariableInParseCriteria(res[1]);
            return res;
        }

        return null;
    }

    /**
     * Check criteria is valid and also handle lookup
     */
    public String[] parseCriteria(String criteria, ViewConfig vc, ZDBRequest request) throws Exception {
        return parseCriteria(criteria, vc, request, false, true, false, false);
    }

    /**
     * Check criteria is valid and also handle lookup
     */
    public String[] parseCriteria(String criteria, ViewConfig vc, ZDBRequest request, boolean skipDateHandling) throws Exception {
        return parseCriteria(criteria, vc, request, false, true, skipDateHandling, false);
    }

    /**
     * Check criteria is valid and also handle lookup
     */
    public String[] parseCriteria(String criteria, ViewConfig vc, ZDBRequest request, boolean fromAllTables, boolean handleLookup) throws Exception {
        return parseCriteria(criteria, vc, request, fromAllTables, handleLookup, false, false);
    }

    /**
     * Check criteria is valid and also handle lookup
     */
    public String[] parseCriteria(String criteria, ViewConfig vc, ZDBRequest request, boolean fromAllTables, boolean handleLookup, boolean skipOnTheFlyConversion) throws Exception {
        return parseCriteria(criteria, vc, request, fromAllTables, handleLookup, false, skipOnTheFlyConversion);
    }
    
    /**
     * Check criteria is valid and also handle lookup
     */
    public String[] parseCriteria(String criteria, ViewConfig vc, ZDBRequest request, boolean fromAllTables, boolean handleLookup, boolean skipDateHandling, boolean skipOnTheFlyConversion) throws Exception {
        // A null or blank criteria yields null instead of a result array.
        if (criteria == null || (criteria != null && criteria.trim().equals(""))) {
            return null;
        }
        // Variables are masked before parsing; the masked text is also what the error handler
        // below passes on.
        criteria = ZRVariableUtil.maskVariableInParseCriteria(criteria);

        // Result: [0] the join SQL for lookup columns (empty unless handleLookup), [1] the final
        // where text.
        String[] joinWhereSQL = new String[2];
        ZohoDBConversion conv = new ZohoDBConversion(request);
        List involvedTables = new ArrayList();
        try {
            // The database id and display table name are read from fixed positions of the view
            // details.
            Long dbId = (Long) vc.viewDet[6];
            String dispTableName = (String) vc.viewDet[1];
            // A per-owner setting decides both whether the query is executed for validation and
            // whether the share-criteria flag is taken from skipOnTheFlyConversion.
            boolean validateCriteria = ZDBGlobalSettings.isNewImplmn(ZDBZIDUtil.getZUIDFromDBId(dbId, request), "coldb.enable.validation.filter.criteria");
            String sql;
            // For all tables, the template lists every table display name from the graph model,
            // while the column type map is built from the model's table object ids; otherwise only
            // this view's display name and id are used.
            if (fromAllTables) {
                ZRGraphModel graphModel = vc.getGraphModel(request);
                List tableNameList = new ArrayList(ZRGraphUtil.getTableDetByTableDispName(graphModel).keySet());
                //Set the Visitor
                conv.acceptQTVisitor(new ZohoDBConversion.CriteriaVisitor());
                sql = SQLQueryAPI.getSQLString("ZDBMultiTableZohoCriteria", new Object[][]{{"TABLENAMELIST", tableNameList}, {"CRITERIA", criteria}});
                involvedTables = new ArrayList(ZRGraphUtil.getTableDetByTableObjId(graphModel).keySet());
            } else {
                sql = SQLQueryAPI.getSQLString("ZDBZohoCriteria", new Object[][]{{"TABLENAME", dispTableName}, {"CRITERIA", criteria}});
                involvedTables.add(Long.valueOf(vc.viewId));
            }

            // Filled with display table name -> column name -> data type; parseVariables uses it
            // to choose between quoted and unquoted values.
            HashMap<String, HashMap<String, String>> tableVsColInfo = new HashMap<String, HashMap<String, String>>();
            createTableNameVsColumnNameVsDataType(involvedTables, tableVsColInfo, request);

            ArrayList<String> stringTypeList = new ArrayList<String>();
            ZRVariableUtil.addAllStringDataTypesIntoArrayList(stringTypeList);
            ArrayList<String> systemVar = new ArrayList<String>();
            ZRVariableUtil.addSystemVariablesIntoArrayList(systemVar);

            conv.isItForZoho_Criteria = true;
            conv.skipDateHandling = skipDateHandling;
            conv.refColMap = refColMap;
            conv.handleLookup = handleLookup;
            // isShareFilterCriteria will be true when we are trying to validate the share criteria by enabaling the property
            // in-order to disable implicit conversion for on the fly sharing process, hence in the conversion object isShareFilterCriteria will be set to skipOnTheFlyConversion. 
            // if the flag validateCriteria is disabled we don't need to disable implicit conversion for on the fly sharing process.
            if (!validateCriteria) {
                conv.isShareFilterCriteria = skipOnTheFlyConversion;
            }
            // Only when a variable marker is present is the query parsed separately, the
            // placeholder values written into its where tree, and the SQL string regenerated, so
            // conversion sees concrete values.
            if (sql.contains("$_{")) {
                SwisSQLStatement origSwisStmt = new ZohoDBConversion().queryParseTimeOutCheck(sql);
                SelectQueryStatement sqlStmtForVar = (SelectQueryStatement) origSwisStmt;
                WhereExpression compoundWhereExpr = sqlStmtForVar.getWhereExpression();
                parseVariables(compoundWhereExpr, systemVar, stringTypeList, tableVsColInfo, dbId, request);
                sql = origSwisStmt.toString();
            }
            SelectQueryStatement sqlStmt = conv.getConvertedSelectQuery(dbId, sql, -1L, false);
            WhereExpression we = sqlStmt.getWhereExpression();
            long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, request);
            // Case-insensitive matching is enabled only when the action is neither UPDATE nor
            // DELETE (a null action counts as neither), the global switch is "true", the database
            // belongs to a columnar-engine user, and the owner's user property is "true".
            boolean enableCaseInsensitiveFilterCriteria = ((request.getZDBAction() == null || (!request.getZDBAction().equals("UPDATE") && !request.getZDBAction().equals("DELETE"))) && "true".equalsIgnoreCase(ZDBGlobalSettings.get("coldb.user.sharecriteria.caseinsensitive.enable", "false")) && ColDBAdminUtil.isVWUser(dbId.longValue(), request) && (ZDBUserProps.getUserProp("sharecriteria.caseinsensitive.enable", request, Long.valueOf(zuId), "false").equalsIgnoreCase("true")));
            // Validation runs on the converted statement before any case-insensitive rewrite, so
            // it checks the criteria as the user wrote it.
            validateFilterCriteria(sqlStmt, request, dbId, validateCriteria);
            if (enableCaseInsensitiveFilterCriteria) {
                // The rewrite works on a MySQL-form copy of the statement; its where clause
                // replaces we only if the rewrite reports success, otherwise the original where is
                // kept.
                SelectQueryStatement selectQueryStatement = sqlStmt.toMySQLSelect();
                if (convertToCaseInsensitiveWhereExpression(selectQueryStatement.getWhereExpression(), request, dbId)) {
                    we = selectQueryStatement.getWhereExpression();
                    logger.log(Level.INFO, "Share Filter Criteria Case Insensitive Success");
                }
            }
            FromClause fc = sqlStmt.getFromClause();
            // Renaming applies to whichever where expression was chosen above, including the
            // case-insensitive copy.
            if (tblMapper != null) {
                //Replace table aliases and column alias
                handleWhereExpression(we);
                handleFromClause(sqlStmt.getFromClause());
            }
            // Get only join aliases
            StringBuilder joinSQLBuff = new StringBuilder();
            fc = sqlStmt.getFromClause();
            // Join SQL for lookup columns is built only when lookups are handled; otherwise [0]
            // stays empty.
            if (handleLookup) {
                addJoinSQLForFKCols(joinSQLBuff, fc, vc, fromAllTables);
            }
            joinWhereSQL[0] = joinSQLBuff.toString();
            joinWhereSQL[1] = we.toString();
            return joinWhereSQL;
        } catch (ZDBException ze) {
            int errorNumCode = ze.errorNumCode;
            if (errorNumCode == 7407) {
                throw new ZDBException(UNKNOWN_COLUMN_IN_CRITERIA, ze.valsToReplace, null, criteria);
            } else if (errorNumCode == 7402 || errorNumCode == 7404) {
                //Need to throw operation as unknown operation or invalid syntax
                throw new ZDBException(INVALID_CRITERIA, null, null, criteria);
            } else if (errorNumCode == 7403) {
                throw new ZDBException(CRITERIA_PARSE_ERROR, ze.valsToReplace, null, criteria);
            }
            throw ze;
        }
    }

    // Rewrites one operand's expression for case-insensitive comparison and returns 0 for no
    // change, 1 for at least one change, 2 for failure. A CHAR column is wrapped as UPPER(col), a
    // String token is upper-cased, a concat select column or listed string function is wrapped in
    // UPPER, and a case function is renamed to UPPER. Example: `t`.`name` = 'abc' becomes
    // UPPER(`t`.`name`) = 'ABC'.
    private static int updateWhereColumn(Vector vector, ZRGraphModel graphModel, ZDBRequest req) throws Exception {
        int status = 0; // 0 means no case conversion/ 1 means -case conversion done/ 2 means- exception
        // A null expression counts as failure, which makes the caller keep the original where
        // clause.
        if (vector == null) return 2;
        for (int i = 0; i < vector.size(); i++) {
            Object object = vector.elementAt(i);
            if (object instanceof TableColumn) {
                // The column's table name is resolved through the graph model to a view config,
                // whose metadata for the column's full text decides whether it is CHAR.
                ViewConfig vc = ZDBCacheAPI.getConfig((long) graphModel.getTabDetByName(((TableColumn) object).getTableName())[3], req);
                if (vc.getColMetaDataByColAndTableColName(object.toString())!=null && vc.getColMetaDataByColAndTableColName(object.toString())[12] != null && vc.getColMetaDataByColAndTableColName(object.toString())[12].toString().equalsIgnoreCase("CHAR")) {
                    vector.set(i, convertToFunctionCall(object));
                    status = 1;
                }
            } else if (object instanceof String) {
                String conversion = object.toString();
                object = conversion.toUpperCase();
                vector.set(i, object);
                status = 1;
            } else if (object instanceof SelectColumn) {
                SelectColumn selectColumn = (SelectColumn) object;
                if (selectColumn.getColumnExpression().get(0).toString().equalsIgnoreCase("concat(")) {
                    vector.set(i, convertToFunctionCall(object));
                    status = 1;
                } else {
                    // Nested expressions are rewritten recursively; only a failure is passed up,
                    // so a nested result of 1 does not change this level's status.
                    if (updateWhereColumn(selectColumn.getColumnExpression(), graphModel, req) == 2) return 2;
                }
            } else if (object instanceof WhereColumn) {
                WhereColumn whereColumn = (WhereColumn) object;
                if (updateWhereColumn(whereColumn.getColumnExpression(), graphModel, req) == 2) return 2;
            } else if (object instanceof FunctionCalls) {
                String funcName = ((FunctionCalls)object).getFunctionName().getColumnName();
                if (stringFunctions.contains(funcName.toUpperCase())) {
                    vector.set(i, convertToFunctionCall(object));
                    status = 1;
                } else if (validFunctionNames.contains(funcName.toUpperCase())) {
                    FunctionCalls functionCalls = (FunctionCalls) object;
                    functionCalls.getFunctionName().setColumnName("UPPER");
                    status = 1;
                }
            }
        }
        return status;
    }

    private static void validateFilterCriteria(SelectQueryStatement sqs, @NotNull ZDBRequest req, long dbId, boolean validateCriteria) throws ZDBException{
        try {
            if (validateCriteria) {
                Adapter adapter = null;
                if ((req.getZDBAction() != null && req.getZDBAction().equals("VALIDATECRITERIA"))) {
                    String sql = sqs.toString() + " limit 0";
                    SQLQueryAPI.ResultSetHandler rs = (rs1, callBackData) -> {
                        return null;
                    };
                    if(!RemoteDBAPI.isRemoteDB(dbId, req)) {
                        adapter = new RptSQLAdapter(Long.valueOf(dbId));
                        SQLQueryAPI.setVariableAndExecuteQuery("SQL_MODE", "ONLY_FULL_GROUP_BY,NO_UNSIGNED_SUBTRACTION", sql, rs, adapter);
                    }
                    if(ColDBAdminUtil.isVWUser(dbId, req)) {
                        ColDBQueryAPI.validateQueryExprInColDBWithoutSync(dbId, req, sql, false, true);
                    }
                }
            }
        } catch (Exception e) {
            throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_CRITERIA);
        }
    }

    // Builds UPPER(x): the function name is a TableColumn holding UPPER, and the single argument
    // is a SelectColumn whose expression holds the original object, which keeps its own structure.
    private static Object convertToFunctionCall(Object toBeConverted) {
        FunctionCalls wrapperFunctionCall = new FunctionCalls();
        SelectColumn selectColumn = new SelectColumn();
        Vector selectColumnVector = new Vector();
        TableColumn functionName = new TableColumn();
        functionName.setColumnName("UPPER");
        selectColumnVector.addElement(toBeConverted);
        selectColumn.setColumnExpression(selectColumnVector);
        Vector arguments = new Vector();
        arguments.addElement(selectColumn);
        wrapperFunctionCall.setFunctionArguments(arguments);
        wrapperFunctionCall.setFunctionName(functionName);
        return wrapperFunctionCall;
    }

    // Walks the where items and rewrites both sides of each =, !=, <>, IN, LIKE, NOT IN or NOT
    // LIKE comparison. The right side is rewritten only when the left side changed (status 1), so
    // a comparison on a non-string column is left as it is. Nested expressions recurse, and a
    // false result from one stops the walk.
    private static boolean convertToCaseInsensitiveWhereExpression(WhereExpression we, ZDBRequest req, Long dbId) throws Exception {
        int status = 0; // 0 means no case conversion/ 1 means -case conversion done/ 2 means- exception
        if (we != null) {
            ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
            int itemSize = we.getWhereItem() != null ? we.getWhereItem().size() : 0;
            for (int i = 0; i < itemSize; i++) {
                Object item = we.getWhereItem().elementAt(i);
                if (item instanceof WhereItem) {
                    WhereItem whereItem = (WhereItem) item;
                    String operator = whereItem.getOperator();
                    if (operator.equals("=") || operator.equals("!=") || operator.equals("<>")
                            || operator.equalsIgnoreCase("in") || operator.equalsIgnoreCase("like") || operator.equalsIgnoreCase("not in") || operator.equalsIgnoreCase("not like")) {
                        Vector leftWhereColumn = whereItem.getLeftWhereExp().getColumnExpression();
                        status = updateWhereColumn(leftWhereColumn, graphModel, req);
                        if (status == 1) {
                            Vector rightWhereColumn = whereItem.getRightWhereExp().getColumnExpression();
                            status = updateWhereColumn(rightWhereColumn, graphModel, req);
                        }
                        if (status == 2) break;
                    }
                } else if (item instanceof WhereExpression) {
                    if (!convertToCaseInsensitiveWhereExpression((WhereExpression) item, req, dbId)) {
                        status = 2;
                        break;
                    }
                }
            }
        }
        // The loop breaks as soon as status becomes 2, so false means some item failed and true
        // means every visited item succeeded, changed or not.
        return status == 1 || status == 0;
    }

    // When the APPLYSHARECRITERIA flag is set, the user id comes from the EMAILADD request
    // attribute; otherwise it is the request's own user id.
    public static void parseVariables(WhereExpression we, List<String> systemVar, List<String> stringTypeList, HashMap<String, HashMap<String, String>> tableVsColInfo, Long dbId, ZDBRequest request) throws Exception {
        Long zuId;
        if (request.getBooleanParam("APPLYSHARECRITERIA", false)) {
            String email = (String) request.getAttribute("EMAILADD");
            zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
        }
        else {
            zuId = request.getZUID();
        }
        parseVariables(we, systemVar, stringTypeList, tableVsColInfo, dbId, request, zuId, request.getZAID());
    }

    // Recurses through nested where expressions. For each comparison it decides whether values
    // must be quoted from the left column's data type, then replaces the quoted variable
    // placeholders on the right side with the variable's value list.
    public static void parseVariables(WhereExpression we, List<String> systemVar, List<String> stringTypeList, HashMap<String, HashMap<String, String>> tableVsColInfo, Long dbId, ZDBRequest request, Long zuId, String zaId) throws Exception {
        Vector list = we.getWhereItems();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof WhereExpression) {
                parseVariables((WhereExpression) list.get(i), systemVar, stringTypeList, tableVsColInfo, dbId, request, zuId, zaId);
            } else {
                WhereItem wi = (WhereItem) list.get(i);
                WhereColumn rwc = wi.getRightWhereExp();
                WhereColumn lwc = wi.getLeftWhereExp();
                Vector lwcList = lwc.getColumnExpression();
                boolean isAllVal = false;
                boolean isString = false;

                //Set isString as true for zstring or other columns
                if (lwcList.get(0) instanceof TableColumn) {
                    TableColumn tc = (TableColumn) lwcList.get(0);
                    String columnName = tc.getColumnName();
                    String tableName = tc.getTableName();
                    // Both names arrive with one quote character on each side, which is removed:
                    // `Sales`.`Region` becomes Sales and Region for the type lookup.
                    columnName = columnName.substring(1, columnName.length() - 1);
                    if (tableName != null)
                        tableName = tableName.substring(1, tableName.length() - 1);

                    // With a known table and column, the column's type decides. Otherwise the
                    // first table found holding that column name decides, and a column found
                    // nowhere, a missing type map, or a left side that is not a plain column all
                    // count as string.
                    if ((tableName != null) && (tableVsColInfo != null) && (tableVsColInfo.get(tableName) != null)
                            && (tableVsColInfo.get(tableName).get(columnName) != null)) {
                        HashMap<String, String> colVsType = tableVsColInfo.get(tableName);
                        String type = colVsType.get(columnName).toString();
                        if (stringTypeList.contains(type)) {
                            isString = true;
                        }
                    } else if (tableVsColInfo != null) // Checking for columnName if table name is not passed, also checking whether the DataType is String. If Number passing isString as false.
                    {
                        Iterator<Map.Entry<String, HashMap<String, String>>> itr = tableVsColInfo.entrySet().iterator();
                        boolean colPresent = false;
                        while (itr.hasNext()) {
                            Map.Entry<String, HashMap<String, String>> map = itr.next();
                            HashMap<String, String> colInfo = map.getValue();
                            if (colInfo != null && (colInfo.get(columnName) != null)) {
                                String type = colInfo.get(columnName);
                                if (stringTypeList.contains(type)) {
                                    isString = true;
                                }
                                colPresent = true;
                                break;
                            }
                        }
                        if (!colPresent) {
                            isString = true;
                        }
                    } else {
                        isString = true;
                    }
                } else {
                    isString = true;
                }

                if (rwc != null) {
                    String critExpr = rwc.toString();
                    // Matches '$_{name}' and 'S$_{name}' with their quotes; group 1 holds the name
                    // for the first form and group 2 for the second.
                    Matcher m = Pattern.compile("'\\$_\\{([^}]*)\\}'|'S\\$_\\{([^}]*)\\}'").matcher(critExpr);
                    while (m.find()) {
                        String varName = m.group(1);
                        if (varName == null) {
                            varName = m.group(2);
                        }
                        isAllVal = false;
                        String val = "";
                        String sVal = "";
                        List<String> valList = new ArrayList<String>();
                        String emailadd = (String) request.getAttribute("EMAILADD");
                        // System variables are resolved by the EMAILADD attribute when present,
                        // otherwise by user id.
                        if (systemVar.contains(varName)) {
                            if(emailadd == null){
                                valList = ZDBCacheAPI.getDBConfig(dbId, request).getZRDBVarInfo().getValueListOfSystemVariable(varName, zuId);
                            }
                            else {
                                valList = ZDBCacheAPI.getDBConfig(dbId, request).getZRDBVarInfo().getValueListOfSystemVariable(varName, emailadd);
                            }
                        } else {
                            // Other variables are resolved by user id, or by email for the -10 id;
                            // an empty result falls back to the variable's defaults, and an empty
                            // default list becomes the all-value sentinel.
                            if(zuId != -10){
                                valList = ZDBCacheAPI.getDBConfig(dbId, request).getZRDBVarInfo().getValueListOfVariable(varName, zuId, zaId);                                
                            }else{
                                if(emailadd!=null){
                                    valList = ZDBCacheAPI.getDBConfig(dbId, request).getZRDBVarInfo().getValueListOfVariable(varName, emailadd, zaId);
                                }
                            }
                            if (valList.isEmpty()) {
                                valList = ZDBCacheAPI.getDBConfig(dbId, request).getZRDBVarInfo().getDefaultValueListOfVariable(varName, zaId);
                            }
                            if (valList.isEmpty()) {
                                valList.add("__All__Value");
                            }
                        }
                        // The all-value sentinel stops processing of this item's placeholders; the
                        // right side is then replaced by the left column's own text.
                        if (valList.contains("__All__Value")) {
                            isAllVal = true;
                            break;
                        } else {
                            // val leaves all-digit values unquoted and quotes the rest, sVal
                            // quotes everything, and both double embedded quotes. Values [12,
                            // O'Neil] give val 12,'O''Neil' and sVal '12','O''Neil'; string
                            // columns use sVal for both forms.
                            for (int j = 0; j < valList.size(); j++) {
                                if (j != 0) {
                                    val = val + ",";
                                    sVal = sVal + ",";
                                }
                                if (valList.get(j).matches("[0-9]+"))
                                {
                                    val = val + valList.get(j);
                                } else {
                                    val = val + "'" + valList.get(j).replaceAll("'", "''") + "'";
                                }
                                sVal = sVal + "'" + valList.get(j).replaceAll("'", "''") + "'";
                            }
                        }
                        if (isString) {
                            val = sVal;
                        }

                        // The S-prefixed placeholder always receives the fully quoted list,
                        // whatever the column type.
                        critExpr = critExpr.replace("'S$_{" + varName + "}'", sVal);
                        critExpr = critExpr.replace("'$_{" + varName + "}'", val);
                    }
                    if (isAllVal) {
                        critExpr = lwc.toString();
                        wi.setOperator("=");
                    }

                    // The right side becomes one raw string holding the substituted text, and an =
                    // operator is changed to in so it accepts the comma-separated list; other
                    // operators are kept.
                    Vector rwcList = new Vector();
                    rwcList.add(critExpr);
                    WhereColumn newrwc = new WhereColumn();
                    newrwc.setColumnExpression(rwcList);

                    wi.setRightWhereExp(newrwc);
                    if (wi.getOperator().toString().equals("=")) {
                        wi.setOperator("in");
                    }
                }
            }
        }
    }

    // For each involved view id, loads its config and maps its display table name to column name
    // -> data type, skipping __ZDBID. A REFCOL type is replaced by the type held at another
    // position of the column details, and a RELCOL type (including one reached that way) likewise;
    // a repeated table name overwrites the earlier entry.
    public static void createTableNameVsColumnNameVsDataType(List involvedTables, HashMap<String, HashMap<String, String>> tableVsColInfo, ZDBRequest request) throws Exception {

        for (int l = 0; l < involvedTables.size(); l++) {
            long involvedViewId = (Long) involvedTables.get(l);
            ViewConfig involvedVC = ZDBCacheAPI.getConfig(involvedViewId, request);
            ArrayList<Object[]> viewCols = involvedVC.viewCols;
            String tableName = (String) involvedVC.viewDet[1];
            HashMap<String, String> colNameVsColType = new HashMap<String, String>();
            for (int i = 0; i < viewCols.size(); i++) {
                Object[] viewColDet = viewCols.get(i);
                String colName = (String) viewColDet[2];
                if (colName.equals("__ZDBID")) {
                    continue;
                }
                String colType = (String) viewColDet[6];
                if ("REFCOL".equals(colType)) { // $NON-NLS-1$
                    colType = (String) viewColDet[24];
                }
                if ("RELCOL".equals(colType)) { // $NON-NLS-1$
                    colType = (String) viewColDet[51];
                }
                colNameVsColType.put(colName, colType);
            }
            tableVsColInfo.put(tableName, colNameVsColType);
        }
    }

    // Appends the text of each joined FROM item followed by a space, recursing into nested from
    // clauses. Its join items are first renamed through a temporary WhereExpression that holds the
    // same vector, so the renaming also changes the FromTable's own join expression before it is
    // printed.
    private void addJoinSQLForFKCols(StringBuilder joinSQLBuff, FromClause fc, ViewConfig vc, boolean isMultiTable) throws Exception {
        Vector fromItemList = fc.getFromItemList();
        for (int i = 0; i < fromItemList.size(); i++) {
            Object obj = fromItemList.get(i);
            if (obj instanceof FromTable) {
                FromTable ft = (FromTable) obj;
                Object tblObj = ft.getTableName();
                if (tblObj instanceof String) {
                    String tableName = (String) tblObj;
                    // Backquoted names lose one character at each end before being compared with
                    // the view's table name.
                    if (tableName.startsWith("`")) {
                        tableName = tableName.substring(1, tableName.length() - 1);
                    }
                    // The join of the criteria's own table is skipped unless several tables are involved
                    if (isMultiTable || (!tableName.equals((String) vc.viewDet[0]))) {
                        if (ft.getJoinClause() != null) {
                            WhereExpression we = new WhereExpression();
                            we.setWhereItem(ft.getJoinExpression());
                            handleWhereExpression(we);
                            joinSQLBuff.append(ft.toString() + " ");
                        }
                    }
                } else if (tblObj instanceof FromClause) {
                    addJoinSQLForFKCols(joinSQLBuff, (FromClause) tblObj, vc, isMultiTable);
                }
            }
        }
    }
}
