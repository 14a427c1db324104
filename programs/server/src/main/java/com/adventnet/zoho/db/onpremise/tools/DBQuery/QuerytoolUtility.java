/*
 * Runs one SQL statement submitted through a servlet request and writes the outcome to the
 * response. writeQueryOutput first validates the text with validateQuery (exactly one statement,
 * an allowed leading keyword, a parse, no restricted function, and no t_ table unless a global
 * setting allows it), then classifies it as SELECT or MODIFY and checks that against permissions
 * built from the current user's role and ID. Reads go through getReadOnlyAdapter and come back as
 * a JSON array of string rows; writes run in a new transaction on the resource metadata adapter
 * and report the affected row count. Every failure becomes a localized message carrying the
 * HTML-encoded exception text.
 */
package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import com.adventnet.iam.xss.IAMEncoder;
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
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.parser.SwisSQLAPIUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.DefaultRSHandlers;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.sqltransformation.pipelinequeryprocessing.SQLTransformation;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class QuerytoolUtility {

    private static final Logger LOGGER = Logger.getLogger(QuerytoolUtility.class.getName());

    private static final String SELECT = "SELECT";
    private static final String MODIFY = "MODIFY";

    /**
     * Both this property and dbtool.restricted.functions are read and split when the class loads,
     * so each must be present for the class to initialize.
     */
    private static final List<String> USERS_WITH_SELECT_ACCESS = Arrays.asList(AppResources.getProperty("dbtool.select").split(","));
    /**
     * The whole value is trimmed and lowercased before splitting, so " Foo,Bar " yields foo and
     * bar, matching the lowercased names checked in checkRestrictedFunctions; spaces after commas
     * are kept inside entries.
     */
    private static final List<String> QT_RESTRICTED_FUNCTIONS = Arrays.asList(AppResources.getProperty("dbtool.restricted.functions").trim().toLowerCase().split(","));

    /**
     * When dbtool.modify is unset the list holds one empty string, so only an empty user ID could
     * match it.
     */
    private static final List<String> USERS_WITH_MODIFY_ACCESS = AppResources.getProperty("dbtool.modify") != null ? Arrays.asList(AppResources.getProperty("dbtool.modify").split(",")) : Collections.singletonList("");

    public static void writeQueryOutput(HttpServletRequest req, HttpServletResponse response) throws IOException{

        ZDBRequest request = new ZDBRequestHttpImpl(req);
        I18NMap i18n = I18NAPI.get(request);
        try {
            // Validation failures skip the inner try and land in the outer catch, which reports
            // them as validation errors rather than execution errors.
            String sql = validateQuery(req.getParameter("query"), request);
            LOGGER.info("Executing Query through DBQueryServlet");
            String operation = getQueryType(sql);
            try {
                // Anything thrown from here on, including permission lookup, is reported as an
                // execution error.
                List <String> userPermissions = getUserPermissions();
                boolean isValidUser = userPermissions.contains(operation);
                ArrayList<Object[]> result = null;
                if (isValidUser) {
                    if (operation.equals(SELECT)) {
                        SQLQueryAPI.ResultSetHandler ss = new DefaultRSHandlers.SQLSchemaResultSetHandler();
                        // SELECT and SHOW statements both take this path and run on the read-only
                        // adapter when one is enabled.
                        result = (ArrayList<Object[]>) SQLQueryAPI.executeQuery(sql, ss, null, QuerytoolUtility.getReadOnlyAdapter());
                        JSONArray resultJSON = new JSONArray();
                        JSONArray row;
                        // Each row is appended in the loop's update clause after its cells are
                        // filled; non-null cells become their toString text and null cells are
                        // passed through as null.
                        for (Iterator<Object[]> iterator = result.iterator(); iterator.hasNext(); resultJSON.put(row)) {
                            row = new JSONArray();
                            Object[] temp = iterator.next();
                            for (int i = 0; i < temp.length; i++) {
                                row.put( (temp[i] != null ? temp[i].toString() : temp[i] ) );
                            }
                        }
                        response.getWriter().append(resultJSON.toString());

                    } else if (operation.equals(MODIFY)) {

                        // The callback returns true and writes the row count to the response from
                        // inside the new transaction.
                        TransactionUtil.invokeInNewTransaction(callBackData ->{
                            int rowsAffected = SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
                            response.getWriter().print("No of Rows affected : "+rowsAffected);

                        return true;}, null);

                    }
                } else if (!userPermissions.isEmpty()) {
                    response.getWriter().print(i18n.g("zrop.qt.permission.error"));
                } else {
                    response.getWriter().print(i18n.g("zrop.qt.execute.permission.error"));
                }
            } catch (Exception e) {
                response.getWriter().print(i18n.f("zrop.qt.execute.query.error", new Object[]{IAMEncoder.encodeHTML(e.getMessage())}));
                LOGGER.log(Level.SEVERE, "Exception thrown while executing query: ", e);
            }
        }catch(Exception e) {
            // A null exception message is passed to the format as null instead of being encoded.
            String message = e.getMessage() != null ? IAMEncoder.encodeHTML(e.getMessage()) : null;
            response.getWriter().print(i18n.f("zrop.qt.validate.query.error", new Object[]{message}));
            LOGGER.log(Level.SEVERE, "Exception thrown while validating query: ", e);
        }
       

    }

    private static String getQueryType(String sql) {
        // Case-insensitive and requires whitespace after the keyword, same as the check in
        // validateQuery, so after validation only INSERT, CREATE, UPDATE, DELETE and DROP map to
        // MODIFY and SELECT and SHOW map to SELECT.
        return (sql.matches("^(?i)(INSERT|CREATE|UPDATE|DELETE|DROP)\\s.*") ? MODIFY : SELECT);
    }

    /**
     * SELECT is granted by a role listed in dbtool.select or by an ID listed in dbtool.modify;
     * MODIFY only by the ID, so a modify user gets [SELECT, MODIFY] and a user matching neither
     * list gets an empty list.
     */
    private static List<String> getUserPermissions() {
        List<String> permissions = new ArrayList<>();
        String currentUserRole = String.valueOf(ZAAccountsUtil.getCurrentUser().getUserRole());
        String currentUser = ZAAccountsUtil.getCurrentUser().getZohoID();

        if (USERS_WITH_SELECT_ACCESS.contains(currentUserRole) || USERS_WITH_MODIFY_ACCESS.contains(currentUser)) {
            permissions.add(SELECT);
        }
        if (USERS_WITH_MODIFY_ACCESS.contains(currentUser)) {
            permissions.add(MODIFY);
        }
        return permissions;
    }

    private static String validateQuery(String inputString,ZDBRequest request) throws Exception{

        SwisSQLStatement origSwisStmt;
        I18NMap i18n = I18NAPI.get(request);
        List<String> sqlQueryList = QuerytoolUtility.getListOfQueriesFrom(inputString);

        int noOfQueries = sqlQueryList.size();

        // Both more than one statement and no statement at all are rejected before any parsing.
        if(noOfQueries > 1){

            throw new SQLException(i18n.g("zrop.qt.exceed.noofquery.error"));
        }
        else if(noOfQueries == 0){

            throw new SQLException(i18n.g("zrop.qt.not.valid.query.error"));
        }

        String sql= sqlQueryList.get(0).trim();
        // The statement must start with one of these seven keywords followed by whitespace, in any
        // letter case.
        if(!sql.matches("^(?i)(SELECT|SHOW|INSERT|CREATE|UPDATE|DELETE|DROP)\\s.*")){

            throw new SQLException(i18n.g("zrop.qt.not.valid.syntax.query.error"));
        }
        SQLTransformation zdbcov = new SQLTransformation();
       
        // The parsed statement is the tree that checkRestrictedFunctions walks next.
        origSwisStmt = zdbcov.queryParseTimeOutCheck(sql, false);
        checkRestrictedFunctions(origSwisStmt, i18n);
        // The t_ table check runs unless the global setting is explicitly true; it defaults to
        // false.
        boolean isZropQtExecuteTTablePermitted = Boolean.parseBoolean(ZDBGlobalSettings.get("zrop.enable.qt.execute.t_table", "false"));
        if(!isZropQtExecuteTTablePermitted) {
        	try {
	        	Object[] queryParsedDets = SwisSQLAPIUtil.getParsedQueryDets(sql);
	        	// Index 1 of the parsed details is read as the set of table names referenced by
	        	// the query.
	        	Set<String> tables = (Set<String>) queryParsedDets[1];
	        	for (String table : tables) {
	        		table = ZDBGeneralUtil.removeSpecialChars(table.trim());
	                // A schema-qualified name such as myschema.t_data is reduced to t_data before
	                // the prefix test.
	                table = table.contains(".") ? table.split("\\.")[1] : table;
					if(table.startsWith("t_") || table.startsWith("T_")) {
						throw new SQLException(i18n.g("zrop.qt.not.valid.syntax.query.error"));
					}
				}
        	}catch (Exception e) {
				throw new SQLException(i18n.g("zrop.qt.not.valid.query.parse.error"));
			}
        }
        return sql;
    }

    /**
     * Throws when the part of the parsed query, or any part inside it (a function's arguments, a
     * condition, a sub-query, a clause), calls a restricted function.
     */
    private static void checkRestrictedFunctions(Object part, I18NMap i18n) throws SQLException {
        // Null and any type not listed below keep this empty list, which ends the recursion on
        // that branch; null entries from absent clauses end up here.
        List parts = Collections.emptyList();
        if (part instanceof List) {
            parts = (List) part;
        } else if (part instanceof FunctionCalls) {
            // Lowercased so the name matches the lowercased restricted list regardless of how the
            // query spells it.
            String functionName = ((FunctionCalls) part).getFunctionName().toString().toLowerCase();
            if (QT_RESTRICTED_FUNCTIONS.contains(functionName)) {
                throw new SQLException(i18n.f("zrop.qt.not.allowed.functions", new Object[]{functionName}));
            }
            // After the name itself passes, the arguments are checked too, so a restricted call
            // nested inside another call is still found.
            parts = ((FunctionCalls) part).getFunctionArguments();
        } else if (part instanceof SelectColumn) {
            parts = ((SelectColumn) part).getColumnExpression();
        } else if (part instanceof WhereColumn) {
            parts = ((WhereColumn) part).getColumnExpression();
        } else if (part instanceof WhereExpression) {
            parts = ((WhereExpression) part).getWhereItems();
        } else if (part instanceof WhereItem) {
            WhereItem item = (WhereItem) part;
            // The right-hand sub-query is included, so functions inside WHERE sub-selects are
            // checked as well.
            parts = Arrays.asList(item.getLeftWhereExp(), item.getRightWhereExp(), item.getRightWhereSubQuery());
        } else if (part instanceof CaseStatement) {
            CaseStatement caseStmt = (CaseStatement) part;
            parts = Arrays.asList(caseStmt.getCaseCondition(), caseStmt.getWhenClauseList(), caseStmt.getElseStatement());
        } else if (part instanceof WhenStatement) {
            parts = Arrays.asList(((WhenStatement) part).getWhenCondition(), ((WhenStatement) part).getThenStatement());
        } else if (part instanceof FromClause) {
            parts = ((FromClause) part).getFromItemList();
        } else if (part instanceof FromTable) {
            parts = Arrays.asList(((FromTable) part).getTableName(), ((FromTable) part).getJoinExpression());
        } else if (part instanceof GroupByStatement) {
            parts = ((GroupByStatement) part).getGroupByItemList();
        } else if (part instanceof HavingStatement) {
            parts = ((HavingStatement) part).getHavingItems();
        } else if (part instanceof OrderByStatement) {
            parts = ((OrderByStatement) part).getOrderItemList();
        } else if (part instanceof OrderItem) {
            parts = Collections.singletonList(((OrderItem) part).getOrderSpecifier());
        } else if (part instanceof SetOperatorClause) {
            // Follows the chained query after UNION-style operators, which in turn reaches its own
            // set-operator clause.
            parts = Collections.singletonList(((SetOperatorClause) part).getSelectQueryStatement());
        } else if (part instanceof SelectQueryStatement) {
            SelectQueryStatement query = (SelectQueryStatement) part;
            // Covers the select list and each clause of the query; nulls for missing clauses are
            // skipped by the recursion.
            parts = Arrays.asList(query.getSelectStatement().getSelectItemList(), query.getFromClause(), query.getWhereExpression(),
                    query.getGroupByStatement(), query.getHavingStatement(), query.getOrderByStatement(), query.getSetOperatorClause());
        }
        // Depth-first walk; the first restricted function reached throws and stops the search.
        for (Object child : parts) {
            checkRestrictedFunctions(child, i18n);
        }
    }

    private static List<String> getListOfQueriesFrom(String inputString){

        // "." does not match a newline, so each # comment is cut only to the end of its line
        // before newlines become spaces; "SELECT 1; # note\nSELECT 2;" becomes "SELECT 1;   SELECT
        // 2;".
        String stringWithCommentsRemoved = inputString.replaceAll("#.*|\\n", " ");
        // Splits on every semicolon; split drops trailing empty pieces and removeIf drops blank
        // ones, so the example above yields two statements and is rejected.
        List<String> sqlList = new ArrayList<>(Arrays.asList(stringWithCommentsRemoved.split(";")));
		sqlList.removeIf(sql -> sql.trim().isEmpty());
        return sqlList;
    }

    public static Adapter getReadOnlyAdapter() {
        // The created flag defaults to false and the usage flag to true, so the read-only adapter
        // is used once a read-only user exists unless usage is switched off.
        boolean isReadOnlyUserCreated = Boolean.parseBoolean(ZDBUtil.getZdbSysProbValue("zrop.readonly.user.created", "false"));
        boolean isReadyOnlyUserUsageEnabled = Boolean.parseBoolean(ZDBUtil.getZdbSysProbValue("zrop.enable.readonly.user.usage", "true"));
        if (isReadOnlyUserCreated && isReadyOnlyUserUsageEnabled) {
            // Built with null resource ID and sequence values; its connections come from the
            // shared read-only data source.
            return new ReadOnlyDBAdapter(null, null);
        } else {
            return AdapterUtil.getResourceMetaDataAdapter();
        }
    }

}
