package com.adventnet.zoho.db.sqltable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts a query that the user writes on the display names of a workspace's tables and columns
 * into the query on their stored names, and keeps query tables: the converted query of each is
 * stored in ZDBQueryTable and the query table itself is a database view over it.
 */
public class ZohoDBConversion {
    private static final Logger LOGGER = Logger.getLogger(ZohoDBConversion.class.getName());

    /** The result columns of the last conversion, in the layout of ViewConfig's column rows. */
    public ArrayList<Object[]> viewCols = new ArrayList<Object[]>();
    /** When set, a column name found in more than one table of the query fails the conversion. */
    public boolean throwErrorIfDupColPresentMultiTable = true;
    /** Per result column (with isMetaDataNeeded): the sub type name, its id, and the display name of its table. */
    public ArrayList<String> subTypeList = new ArrayList<String>();
    public ArrayList<String> subTypeIdList = new ArrayList<String>();
    public ArrayList<String> selTableList = new ArrayList<String>();
    public boolean skipDateHandling;
    /** Per result column after executeMetaSelectQry: [0] label, [1] java.sql.Types code. */
    public List<Object[]> selQueryResultSetMetadata = new ArrayList<Object[]>();
    public HashMap<String, String> refColMap;
    public Long objId;
    public Long maxExecTime;
    public boolean isShareFilterCriteria;
    public boolean isMetaDataNeeded;
    public boolean isItForZoho_Criteria;
    public boolean isIntegCopy;
    public List involvedColidsList;
    public boolean handleLookup;
    public boolean genViewCols;
    /** 1-based positions of the result columns that hold dates kept as numbers (sub type DATE). */
    public List<Integer> dateSelectColumnsList = new ArrayList<Integer>();
    /** Old column display name to new, for a copy made by an integration. */
    public Map colNameMapForInteg;

    public static final ThreadLocal<java.text.SimpleDateFormat> QUERY_TBL_DATE_FORMAT = ThreadLocal.withInitial(() -> new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")); // No I18N

    public static final String FILE_DIR_FOR_QRYTABLE = com.zoho.sas.container.AppResources.getProperty("service.startPath") + "/querytablefiles"; // No I18N

    private static final ExecutorService PARSER_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ZohoDBConversion-parser"); // No I18N
        t.setDaemon(true);
        return t;
    });

    private final ZDBRequest request;
    private Long dbId;
    private String sqlString;
    private SelectQueryStatement zohodbSelectQuery;
    private QTVisitor visitor = new QTVisitor();
    private boolean newAliasNameProp;
    private final Set<Long> dependentTableObjIds = new LinkedHashSet<Long>();
    private Map<String, Object[]> tablesByDispName;

    /** Decides how a column of a base table is written once its stored name is known. */
    public static class QTVisitor {
        /** A column written without its table keeps that form. */
        public void visitColumn(TableColumn column, String qualifier, String storedName) {
            column.setColumnName(storedName);
            if (column.getTableName() != null) {
                column.setTableName(qualifier);
            }
        }
    }

    /** For criteria joined to other queries: every column is written with its table, so that it stays unambiguous there. */
    public static class CriteriaVisitor extends QTVisitor {
        @Override
        public void visitColumn(TableColumn column, String qualifier, String storedName) {
            column.setColumnName(storedName);
            column.setTableName(qualifier);
        }
    }

    /** A table of a FROM clause: its stored name, display name, object id and columns by lower-cased display name. */
    private static final class TableRef {
        final String qualifier;
        final String dispName;
        final Long objId;
        final Map<String, Object[]> cols;

        TableRef(String qualifier, String dispName, Long objId, Map<String, Object[]> cols) {
            this.qualifier = qualifier;
            this.dispName = dispName;
            this.objId = objId;
            this.cols = cols;
        }
    }

    /** The tables visible at one level of the query, by lower-cased alias or name. */
    private static final class Scope {
        final Scope parent;
        final Map<String, TableRef> tables = new LinkedHashMap<String, TableRef>();

        Scope(Scope parent) {
            this.parent = parent;
        }

        TableRef find(String name) {
            for (Scope s = this; s != null; s = s.parent) {
                TableRef ref = s.tables.get(name);
                if (ref != null) {
                    return ref;
                }
            }
            return null;
        }
    }

    public ZohoDBConversion() {
        this((ZDBRequest) null, (Long) null);
    }

    public ZohoDBConversion(ZDBRequest request) {
        this(request, (Long) null);
    }

    public ZohoDBConversion(ZDBRequest request, Long dbId) {
        this.request = request;
        this.dbId = dbId;
    }

    public ZohoDBConversion(String sql, ZDBRequest request) {
        this(request, (Long) null);
        this.sqlString = sql;
    }

    public void acceptQTVisitor(QTVisitor visitor) {
        this.visitor = visitor;
    }

    public void setSQLString(String sql) {
        this.sqlString = sql;
    }

    /** With it set, a result column of a base column without an alias gets its display name as alias. */
    public void setIsNewAliasNamePropEnabled(boolean enabled) {
        this.newAliasNameProp = enabled;
    }

    public SwisSQLStatement queryParseTimeOutCheck(String sql) throws ParseException {
        return queryParseTimeOutCheck(sql, false);
    }

    /**
     * Parses the SQL (or, with isFormula, the formula as the one item of a SELECT) within the time
     * of the setting querytable.parse.timeout (milliseconds); a parse that takes longer fails.
     */
    public SwisSQLStatement queryParseTimeOutCheck(String sql, boolean isFormula) throws ParseException {
        SwisSQLAPI api = new SwisSQLAPI();
        if (isFormula) {
            api.setFormulaString(sql);
        } else {
            api.setSQLString(sql);
        }
        long timeout = Long.parseLong(ZDBGlobalSettings.get("querytable.parse.timeout", "30000")); // No I18N
        Future<SwisSQLStatement> parse = PARSER_POOL.submit(api::parse);
        try {
            return parse.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            parse.cancel(true);
            throw new ParseException("Parsing the query took more than " + timeout + " ms"); // No I18N
        } catch (InterruptedException e) {
            parse.cancel(true);
            Thread.currentThread().interrupt();
            throw new ParseException("Parsing the query was interrupted", e); // No I18N
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ParseException) {
                throw (ParseException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ParseException(String.valueOf(cause.getMessage()), cause);
        }
    }

    public SelectQueryStatement convertToZohoDB() throws Exception {
        return getConvertedSelectQuery(dbId, sqlString, objId == null ? -1L : objId.longValue());
    }

    public SelectQueryStatement getConvertedSelectQuery(Long dbId, String sql, long objId) throws Exception {
        return getConvertedSelectQuery(dbId, sql, objId, true);
    }

    /**
     * Parses the query and writes its tables and columns with their stored names. With
     * describeResult the result columns are described in viewCols (and, with isMetaDataNeeded, in
     * the type and table lists); a criteria wrapped in SELECT * needs no such description.
     */
    public SelectQueryStatement getConvertedSelectQuery(Long dbId, String sql, long objId, boolean describeResult) throws Exception {
        this.dbId = dbId;
        this.sqlString = sql;
        String query = sql.trim();
        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1);
        }
        SwisSQLStatement stmt;
        try {
            stmt = queryParseTimeOutCheck(query);
        } catch (ParseException pe) {
            throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_SQL_QUERY, new Object[] {pe.getMessage()}, pe, sql);
        }
        if (!(stmt instanceof SelectQueryStatement)) {
            throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_SQL_QUERY, null, null, sql);
        }
        SelectQueryStatement select = (SelectQueryStatement) stmt;
        dependentTableObjIds.clear();
        viewCols = new ArrayList<Object[]>();
        subTypeList.clear();
        subTypeIdList.clear();
        selTableList.clear();
        dateSelectColumnsList.clear();
        Scope scope = convertQuery(select, null);
        if (describeResult) {
            describeResult(select, scope);
        }
        zohodbSelectQuery = select;
        return select;
    }

    public SelectQueryStatement getZohodbSelectQuery() {
        return zohodbSelectQuery;
    }

    private Map<String, Object[]> tablesByDispName() throws Exception {
        if (tablesByDispName == null) {
            tablesByDispName = new HashMap<String, Object[]>();
            ZRGraphModel graph = ZRGraphUtil.getGraphModel(dbId, request);
            for (Map.Entry<String, Object[]> e : ZRGraphUtil.getTableDetByTableDispName(graph).entrySet()) {
                tablesByDispName.put(e.getKey().toLowerCase(), e.getValue());
            }
        }
        return tablesByDispName;
    }

    private Scope convertQuery(SelectQueryStatement select, Scope parent) throws Exception {
        Scope scope = new Scope(parent);
        if (select.getFromClause() != null) {
            addFromItems(select.getFromClause(), scope);
        }
        if (select.getSelectStatement() != null) {
            visit(select.getSelectStatement().getSelectItemList(), scope);
        }
        visit(select.getWhereExpression(), scope);
        GroupByStatement groupBy = select.getGroupByStatement();
        if (groupBy != null) {
            visit(groupBy.getGroupByItemList(), scope);
        }
        HavingStatement having = select.getHavingStatement();
        if (having != null) {
            visit(having.getHavingItems(), scope);
        }
        OrderByStatement orderBy = select.getOrderByStatement();
        if (orderBy != null) {
            for (Object item : orderBy.getOrderItemList()) {
                visit(((OrderItem) item).getOrderSpecifier(), scope);
            }
        }
        if (select.getSetOperatorClause() != null) {
            visit(select.getSetOperatorClause(), parent);
        }
        return scope;
    }

    private void addFromItems(FromClause from, Scope scope) throws Exception {
        for (Object item : from.getFromItemList()) {
            if (!(item instanceof FromTable)) {
                continue;
            }
            FromTable table = (FromTable) item;
            Object name = table.getTableName();
            if (name instanceof SelectQueryStatement) {
                convertQuery((SelectQueryStatement) name, scope.parent);
            } else if (name instanceof FromClause) {
                addFromItems((FromClause) name, scope);
            } else if (name != null) {
                String dispName = unquote(name.toString());
                Object[] det = tablesByDispName().get(dispName.toLowerCase());
                if (det == null) {
                    throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_TABLE_IN_QUERY, new Object[] {dispName}, null, sqlString);
                }
                String stored = quote((String) det[0]);
                Long tableObjId = (Long) det[3];
                dependentTableObjIds.add(tableObjId);
                table.setTableName(stored);
                String alias = table.getAliasName();
                TableRef ref = new TableRef(alias != null ? alias : stored, (String) det[2], tableObjId, columnsOf(tableObjId));
                scope.tables.put((alias != null ? unquote(alias) : dispName).toLowerCase(), ref);
            }
        }
        for (Object item : from.getFromItemList()) {
            if (item instanceof FromTable && ((FromTable) item).getJoinExpression() != null) {
                visit(((FromTable) item).getJoinExpression(), scope);
            }
        }
    }

    private Map<String, Object[]> columnsOf(Long tableObjId) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, request);
        Map<String, Object[]> cols = new LinkedHashMap<String, Object[]>();
        for (Object[] viewCol : vc.viewCols) {
            cols.put(((String) viewCol[2]).toLowerCase(), viewCol);
        }
        return cols;
    }

    /** Walks an expression part and writes each column of a base table with its stored name. */
    private void visit(Object node, Scope scope) throws Exception {
        if (node == null || node instanceof String) {
            return;
        }
        if (node instanceof List) {
            for (Object child : (List) node) {
                visit(child, scope);
            }
        } else if (node instanceof FunctionCalls) {
            FunctionCalls fn = (FunctionCalls) node;
            if (isItForZoho_Criteria && fn.getFunctionName() != null) {
                // a criteria takes the whitelist's functions, and no aggregate
                QueryTableUtil.checkAndThrowUnsupportedFn(unquote(fn.getFunctionName().getColumnName()), sqlString, fn.getFunctionArguments().size(), request == null ? null : request.getEmailId(), new Boolean[] {false}, false);
            }
            visit(fn.getFunctionArguments(), scope);
        } else if (node instanceof TableColumn) {
            visitColumn((TableColumn) node, scope);
        } else if (node instanceof SelectColumn) {
            visit(((SelectColumn) node).getColumnExpression(), scope);
        } else if (node instanceof WhereColumn) {
            visit(((WhereColumn) node).getColumnExpression(), scope);
        } else if (node instanceof WhereExpression) {
            visit(((WhereExpression) node).getWhereItems(), scope);
        } else if (node instanceof WhereItem) {
            WhereItem item = (WhereItem) node;
            visit(item.getLeftWhereExp(), scope);
            visit(item.getRightWhereExp(), scope);
            if (item.getRightWhereSubQuery() != null) {
                convertQuery(item.getRightWhereSubQuery(), scope);
            }
        } else if (node instanceof CaseStatement) {
            CaseStatement cs = (CaseStatement) node;
            visit(cs.getCaseCondition(), scope);
            visit(cs.getWhenClauseList(), scope);
            visit(cs.getElseStatement(), scope);
        } else if (node instanceof WhenStatement) {
            visit(((WhenStatement) node).getWhenCondition(), scope);
            visit(((WhenStatement) node).getThenStatement(), scope);
        } else if (node instanceof SelectQueryStatement) {
            convertQuery((SelectQueryStatement) node, scope);
        } else if (node instanceof com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause) {
            visit(((com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause) node).getSelectQueryStatement(), scope);
        }
    }

    private void visitColumn(TableColumn column, Scope scope) throws Exception {
        String colName = unquote(column.getColumnName());
        if (column.getTableName() != null) {
            String tableName = unquote(column.getTableName());
            TableRef ref = scope.find(tableName.toLowerCase());
            // a criteria that names a table the workspace doesn't have
            if (ref == null && isItForZoho_Criteria && tablesByDispName().get(tableName.toLowerCase()) == null) {
                throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_TABLE_IN_QUERY, new Object[] {tableName}, null, sqlString);
            }
            Object[] viewCol = ref == null ? null : ref.cols.get(colName.toLowerCase());
            if (ref != null && viewCol == null) {
                throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_COLUMN_IN_QUERY, new Object[] {colName, ref.dispName}, null, sqlString);
            }
            if (viewCol != null) {
                visitor.visitColumn(column, ref.qualifier, quote((String) viewCol[1]));
            }
            return;
        }
        TableRef found = null;
        Object[] foundCol = null;
        for (Scope s = scope; s != null && found == null; s = s.parent) {
            for (TableRef ref : s.tables.values()) {
                Object[] viewCol = ref.cols.get(colName.toLowerCase());
                if (viewCol == null) {
                    continue;
                }
                if (found != null && throwErrorIfDupColPresentMultiTable) {
                    throw new ZDBException(ZDBQueryTableErrorCodes.AMBIGUOUS_COLUMN_IN_QUERY, new Object[] {colName}, null, sqlString);
                }
                if (found == null) {
                    found = ref;
                    foundCol = viewCol;
                }
            }
        }
        if (found != null) {
            // a formula column (slot 19) is written as its formula, which the table doesn't store
            visitor.visitColumn(column, found.qualifier, foundCol[19] != null ? "(" + foundCol[19] + ")" : quote((String) foundCol[1]));
        }
    }

    /** Describes each result column; a star stands for all the columns of its table(s). */
    private void describeResult(SelectQueryStatement select, Scope scope) throws Exception {
        if (select.getSelectStatement() == null) {
            return;
        }
        for (Object item : select.getSelectStatement().getSelectItemList()) {
            if (!(item instanceof SelectColumn)) {
                continue;
            }
            SelectColumn column = (SelectColumn) item;
            Vector expr = column.getColumnExpression();
            String text = column.toString().trim();
            if (text.endsWith(",")) {
                text = text.substring(0, text.length() - 1).trim();
            }
            if (column.getAliasName() == null && text.endsWith("*")) {
                String owner = text.length() > 1 && text.endsWith(".*") ? unquote(text.substring(0, text.length() - 2)).toLowerCase() : null;
                for (Map.Entry<String, TableRef> e : scope.tables.entrySet()) {
                    if (owner == null || e.getKey().equals(owner) || e.getValue().qualifier.equalsIgnoreCase(text.substring(0, text.length() - 2))) {
                        for (Object[] viewCol : e.getValue().cols.values()) {
                            addResultColumn(viewCol.clone(), e.getValue().dispName);
                        }
                    }
                }
                continue;
            }
            Object[] base = null;
            String tableDispName = "";
            if (expr != null && expr.size() == 1 && expr.get(0) instanceof TableColumn) {
                TableColumn tc = (TableColumn) expr.get(0);
                String stored = unquote(tc.getColumnName());
                for (Scope s = scope; s != null && base == null; s = s.parent) {
                    for (TableRef ref : s.tables.values()) {
                        if (tc.getTableName() != null && !ref.qualifier.equals(tc.getTableName())) {
                            continue;
                        }
                        for (Object[] viewCol : ref.cols.values()) {
                            if (stored.equals(unquote((String) viewCol[1]))) {
                                base = viewCol;
                                tableDispName = ref.dispName;
                                break;
                            }
                        }
                        if (base != null) {
                            break;
                        }
                    }
                }
            }
            Object[] desc;
            if (base != null) {
                desc = base.clone();
                if (column.getAliasName() != null) {
                    desc[1] = unquote(column.getAliasName());
                    desc[2] = desc[1];
                } else if (newAliasNameProp) {
                    column.setAliasName(quote((String) base[2]));
                }
            } else {
                desc = new Object[76]; // a view column's slots, as ViewConfig holds them
                String name = column.getAliasName() != null ? unquote(column.getAliasName()) : text;
                desc[0] = Long.valueOf(-(viewCols.size() + 1));
                desc[1] = name;
                desc[2] = name;
                desc[5] = Boolean.TRUE;
                desc[6] = "VARCHAR"; // No I18N
                desc[12] = Boolean.TRUE;
                desc[17] = ZDBUserDefinedTypeAPI.PLAIN;
                desc[42] = desc[34] = Boolean.TRUE;
                desc[36] = desc[45] = Boolean.FALSE; // the format settings' defaults, as ViewConfig reads a column without them
                desc[32] = desc[33] = desc[44] = Integer.valueOf(0);
                desc[10] = Integer.valueOf(150); // the default width and alignment, as QueryTableUtil.getViewCol gives a column (the PDF export reads them)
                desc[31] = "Left"; // No I18N
            }
            if (colNameMapForInteg != null && colNameMapForInteg.get(desc[2]) != null) {
                desc[2] = colNameMapForInteg.get(desc[2]);
            }
            addResultColumn(desc, tableDispName);
        }
    }

    private void addResultColumn(Object[] desc, String tableDispName) throws ZDBException {
        if (throwErrorIfDupColPresentMultiTable && genViewCols) {
            for (Object[] existing : viewCols) {
                if (String.valueOf(existing[2]).equalsIgnoreCase(String.valueOf(desc[2]))) {
                    throw new ZDBException(ZDBQueryTableErrorCodes.DUPLICATE_COLUMN_IN_QUERY, new Object[] {desc[2]}, null, sqlString);
                }
            }
        }
        viewCols.add(desc);
        Long subType = desc[17] instanceof Long ? (Long) desc[17] : ZDBUserDefinedTypeAPI.PLAIN;
        if (!skipDateHandling && ZDBUserDefinedTypeAPI.DATE.equals(subType)) {
            dateSelectColumnsList.add(Integer.valueOf(viewCols.size()));
        }
        if (isMetaDataNeeded) {
            selTableList.add(tableDispName);
            subTypeList.add(ZDBUserDefinedTypeAPI.getSubTypeDispName(subType));
            subTypeIdList.add(String.valueOf(subType));
        }
    }

    /** Limits the converted query to at most the given number of rows (a smaller limit of the query stays). */
    public void checkAndAppendLimitClause(Long limit) {
        if (zohodbSelectQuery == null || limit == null || limit.longValue() <= 0) {
            return;
        }
        LimitClause current = zohodbSelectQuery.getLimitClause();
        if (current != null) {
            String[] parts = current.toString().replaceAll("(?i)LIMIT", "").replaceAll("(?i)OFFSET", ",").split(",");
            String rows = parts[current.toString().contains(",") ? parts.length - 1 : 0].trim();
            try {
                if (Long.parseLong(rows) <= limit.longValue()) {
                    return;
                }
            } catch (NumberFormatException e) {
                // a limit that is no plain number is replaced
            }
        }
        zohodbSelectQuery.setLimitClause(new LimitClause(String.valueOf(limit), null, false));
    }

    /** Whether result column names longer than 30 characters are cut (setting querytable.alias.truncate). */
    public boolean colsNeedsToBeTruncated() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("querytable.alias.truncate", "false")); // No I18N
    }

    /** The object ids of the workspace tables that the last converted query reads. */
    public List<Long> getDependentTablesObjList() {
        return new ArrayList<Long>(dependentTableObjIds);
    }

    /** The message with which a query that runs longer than allowed is stopped. */
    public String getTimeExceedErrorMessage() {
        long seconds = maxExecTime != null ? maxExecTime.longValue() : Long.parseLong(ZDBGlobalSettings.get("querytable.max.exec.time", "300")); // No I18N
        return request != null ? I18NAPI.g(request, "zrpt.querytable.exec.time.exceeded", seconds) : "The query ran longer than " + seconds + " seconds"; // No I18N
    }

    /** A query that reads no rows but has the result columns of the converted query. */
    public String getSelectQueryMetadata() {
        return "SELECT * FROM (" + zohodbSelectQuery.toString() + ") zdbmeta WHERE 1 = 0"; // No I18N
    }

    /** Runs the metadata query and keeps the label and type of each result column. */
    public void executeMetaSelectQry(Object metaSql) throws Exception {
        selQueryResultSetMetadata = new ArrayList<Object[]>();
        SQLQueryAPI.executeQuery(String.valueOf(metaSql), (rs, ctx) -> {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                selQueryResultSetMetadata.add(new Object[] {md.getColumnLabel(i), Integer.valueOf(md.getColumnType(i))});
            }
            return null;
        }, null, new RptSQLAdapter(dbId));
    }

    /** Raises a failure of the converted query against the query the user wrote. */
    public void throwSqlException(ZDBSQLException zse, String userSql) throws Exception {
        if (zse.killedFromCode) {
            throw new ZDBException(ZDBQueryTableErrorCodes.QUERY_EXECUTION_FAILED, new Object[] {getTimeExceedErrorMessage()}, zse, userSql);
        }
        throw new ZDBException(ZDBQueryTableErrorCodes.QUERY_EXECUTION_FAILED, new Object[] {zse.getMessage()}, zse, userSql);
    }

    /** The error to raise for a query (type "QUERY") or formula ("FORMULA") that cannot be converted. */
    public ZDBException handleConvertException(ConvertException ce, String sql, String type) {
        if ("FORMULA".equals(type)) { // No I18N
            return new ZDBException(ZDBQueryTableErrorCodes.INVALID_FORMULA_EXPRESSION, new Object[] {ce.getMessage()}, ce, sql);
        }
        return new ZDBException(ZDBQueryTableErrorCodes.INVALID_SQL_QUERY, new Object[] {ce.getMessage()}, ce, sql);
    }

    /** The status of the columns that table and column lists include: 0 with deleted columns too (setting querytable.include.deleted.cols), else 1. */
    public static Long returnColStatusToInclude() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("querytable.include.deleted.cols", "false")) ? Long.valueOf(0) : Long.valueOf(1); // No I18N
    }

    /** The most rows a query of the user returns (setting querytable.row.limit; 0 for no limit). */
    public static Long getQryTblRowLimitForUser(long zuId) {
        return Long.valueOf(ZDBGlobalSettings.get("querytable.row.limit", "1000000")); // No I18N
    }

    /** The folder where query results are written as files; made when missing. */
    public static String getFilePathToStoreInAppServer() {
        File dir = new File(FILE_DIR_FOR_QRYTABLE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The user's query converted, with the row limit of the workspace owner. */
    public static String getLimitAppendedConvSql(ZDBRequest request, long dbId, String userSql) throws Exception {
        ZohoDBConversion conv = new ZohoDBConversion(request, dbId);
        conv.getConvertedSelectQuery(dbId, userSql, -1L);
        conv.checkAndAppendLimitClause(getQryTblRowLimitForUser(ZDBCacheAPI.getDBConfig(dbId, request).getDBOwnerZuId().longValue()));
        return conv.getZohodbSelectQuery().toString();
    }

    /** Makes the views of the query tables again from their stored converted queries, after the tables they read changed. */
    public static void setQueryTableNeedsRefresh(ArrayList<Long> qtObjIds) throws Exception {
        if (qtObjIds == null || qtObjIds.isEmpty()) {
            return;
        }
        DataObject dobj = DataAccess.get("ZDBQueryTable", new Criteria(new Column("ZDBQueryTable", "ID"), qtObjIds.toArray(), QueryConstants.IN)); // No I18N
        Iterator<Row> rows = dobj.getRows("ZDBQueryTable"); // No I18N
        while (rows.hasNext()) {
            Row row = rows.next();
            Long qtId = (Long) row.get("ID"); // No I18N
            String convQuery = (String) row.get("CONVQUERY"); // No I18N
            if (convQuery == null) {
                continue;
            }
            try {
                replaceView(qtId, convQuery);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Query table " + qtId + " could not be made again", e); // No I18N
            }
        }
    }

    private static void replaceView(Long qtObjId, String convQuery) throws Exception {
        String viewName = quote(ZDBMetaDataUtil.getTableNameForObjectId(qtObjId));
        RptSQLAdapter adapter = new RptSQLAdapter(qtObjId);
        SQLQueryAPI.execute("DROP VIEW IF EXISTS " + viewName, adapter); // No I18N
        SQLQueryAPI.execute("CREATE VIEW " + viewName + " AS " + convQuery, adapter); // No I18N
    }

    /** Converts the query of the query table objId and stores it, leaving the view as it is. */
    public void updateConvQueryOnly(String userSql, Long qtObjId) throws Exception {
        this.objId = qtObjId;
        getConvertedSelectQuery(dbId, userSql, qtObjId.longValue());
        storeQueries(userSql);
    }

    /** Checks that the query converts and runs, through a view made and dropped at once. */
    public void createTempView(Long dbId, String userSql, boolean describeResult) throws Exception {
        getConvertedSelectQuery(dbId, userSql, objId == null ? -1L : objId.longValue(), describeResult);
        String tempName = quote("zdbtmpqt_" + (objId != null ? objId : Long.valueOf(System.nanoTime())) + "_" + System.currentTimeMillis()); // No I18N
        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
        SQLQueryAPI.execute("CREATE VIEW " + tempName + " AS " + zohodbSelectQuery.toString(), adapter); // No I18N
        SQLQueryAPI.execute("DROP VIEW IF EXISTS " + tempName, adapter); // No I18N
    }

    public void createView(String userSql, Object viewProps, boolean isResave) throws Exception {
        createView(userSql, viewProps, isResave, false, false);
    }

    /**
     * Converts the query of the query table objId, stores the user's and the converted query and
     * makes its view again (unless skipView). The callers give no view properties (null).
     */
    public void createView(String userSql, Object viewProps, boolean isResave, boolean skipView, boolean isMigration) throws Exception {
        if (dbId == null && objId != null) {
            dbId = ZDBCacheAPI.getConfig(objId, request).getDBID();
        }
        getConvertedSelectQuery(dbId, userSql, objId.longValue());
        if (maxExecTime == null && !isMigration) {
            maxExecTime = Long.valueOf(ZDBGlobalSettings.get("querytable.max.exec.time", "300")); // No I18N
        }
        storeQueries(userSql);
        if (!skipView) {
            replaceView(objId, zohodbSelectQuery.toString());
        }
        if (request != null && isResave) {
            ZDBCacheAPI.setConfigModified(objId, request);
        }
    }

    private void storeQueries(String userSql) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("ZDBQueryTable"); // No I18N
        update.setUpdateColumn("USERQUERY", userSql); // No I18N
        update.setUpdateColumn("CONVQUERY", zohodbSelectQuery.toString()); // No I18N
        if (maxExecTime != null) {
            update.setUpdateColumn("MAXEXECTIME", maxExecTime); // No I18N
        }
        update.setCriteria(new Criteria(new Column("ZDBQueryTable", "ID"), objId, QueryConstants.EQUAL)); // No I18N
        DataAccess.update(update);
    }


    private static String unquote(String name) {
        String n = name.trim();
        if (n.length() >= 2 && ((n.startsWith("\"") && n.endsWith("\"")) || (n.startsWith("`") && n.endsWith("`")) || (n.startsWith("[") && n.endsWith("]")))) {
            return n.substring(1, n.length() - 1);
        }
        return n;
    }

    /** The name quoted for SQL, unless it is stored quoted already (a column name on PostgreSQL) or is a plain name (made unquoted, as __ZDBID and GEN_ tables). */
    private static String quote(String name) {
        return name.startsWith("\"") || name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
