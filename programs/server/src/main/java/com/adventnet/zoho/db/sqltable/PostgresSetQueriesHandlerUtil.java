/*
 * Detects and repairs PostgreSQL type-mismatch errors in converted queries, both across branches
 * of UNION or INTERSECT and inside CASE or COALESCE style select items. Each entry point takes an
 * array whose slot 0 is the converted SQL text and slot 1 its parsed statement; the CASE path also
 * uses slot 2, the parsed pre-conversion statement. It runs the statement with LIMIT 0 against the
 * adapter and rewrites it only when the database rejects it with SQLState 42804 and a "cannot be
 * matched" message. The union path probes each branch and collects per-column type groups into
 * collections shared across the chain, then asks the statement to cast clashing columns. The CASE
 * path probes each candidate item alone and regenerates only the failing ones. Any exception is
 * logged and the original query text is returned.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

public class PostgresSetQueriesHandlerUtil {

	static final Logger LOGGER = Logger.getLogger(PostgresSetQueriesHandlerUtil.class.getName());

	
	/**
	 * Returns slot 0's text unless the dialect is 4, the setting is enabled, the text mentions a
	 * set keyword and the probe reports a mismatch. Any setting value other than "true", ignoring
	 * case, disables the handling. The top-level set chain is handled first with shared
	 * collections, then FROM and WHERE subqueries, each of which gets its own collections.
	 */
	public static String handlePostgresUnionSetQueries(Object[] convQueryAndSelectQueryStatementsArray, Adapter adapter, int dialect) throws Exception {
		String convQuery = null;
		boolean convNeeded= false;
		convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
		// dialect 4 is PostgreSQL
		if(dialect == 4 && ZDBGlobalSettings.get("handle.postgres.union.queries.datatype.mismatch.issue", "true").equalsIgnoreCase("true")) {
		try {
			// A plain substring test on the text, so a name or literal containing one of these
			// words also triggers the probe; the probe then decides. EXISTS is included so
			// subqueries in WHERE with their own set operators get examined.
			if (convQuery.contains("UNION") || convQuery.contains("INTERSECT") || convQuery.contains("EXISTS") ) 
			{
				SelectQueryStatement convSqs = (SelectQueryStatement)convQueryAndSelectQueryStatementsArray[1];
				boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInSetQueries(convSqs, adapter);
				if (hasDataTypeMismatchedColumns) {
					Map<Integer, List<Integer>> resultSetMetaMap = new HashMap<Integer, List<Integer>>();
					Set<Integer> castToTextColumns = new HashSet<Integer>();
					Set<Integer> castForNULLColumns = new HashSet<Integer>();
					// The map holds, per 0-based column index, the compatible type group fixed by
					// the first branch that had one; the two sets hold the columns to cast to text
					// and the columns whose type had no group.
					updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs, adapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
					updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getFromClause() , adapter);
					updateColumnIndexesForDataTypeMismatchInUnionQueries(convSqs.getWhereExpression() , adapter);
					// The statement is mutated in place, so the object in slot 1 also carries the
					// rewrite.
					convQuery = convSqs.toString();
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling union queries for postgres so returning the unmodified converted query", e);
			}
		}
		return convQuery;
	}
	
	/**
	 * Runs the whole statement with LIMIT 0 so only metadata comes back. A successful run, or any
	 * failure other than the recognised mismatch, returns false.
	 */
	private static boolean hasDataTypeMismatchColumnInSetQueries(SelectQueryStatement convSqs, Adapter adapter) {
		boolean hasTypeMismatch= false;
		try {
			SwisSQLAPI sAPI = new SwisSQLAPI();
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
			String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
			ResultSetMetaData data =(ResultSetMetaData)SQLQueryAPI.executeQuery(convQueryWithLimitZero, new DefaultRSHandlers.MetaDataResultSetHandler(), null, adapter);
		} catch (Exception e) {
			// The PostgreSQL exception is only recognised as the cause of a ZDBSQLException, not
			// when thrown directly.
			if (e instanceof ZDBSQLException && e.getCause() != null && (e.getCause() instanceof org.postgresql.util.PSQLException)) {
                PSQLException ex = (PSQLException)e.getCause();
                // Only SQLState 42804 with the UNION or INTERSECT wording counts as a mismatch. Any other
                // failure leaves false, so the query is returned unchanged.
                if (ex.getSQLState().equals("42804") && null != ex.getMessage() && (ex.getMessage().contains("ERROR: UNION types") || ex.getMessage().contains("ERROR: INTERSECT types")) && ex.getMessage().contains("cannot be matched")) {
                    hasTypeMismatch = true;
                }
			}
			// Every failure is logged at SEVERE, including the mismatch that triggers the rewrite.
			LOGGER.log(Level.SEVERE, "Exception while fetching meta for handling postgres union queries", e);
		}finally {
			// The flag is set through a static call, so it is reset in finally to keep it from
			// affecting statements rendered afterwards.
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
		}
		return hasTypeMismatch;
	}
	
	/**
	 * Handles one branch per call and recurses along the set operator chain, so for A UNION B
	 * UNION C the probes run A, then B, then C. Casts are applied only after the recursive call
	 * returns, so by then every branch has been probed and each branch sees the complete text and
	 * NULL sets.
	 */
	private static void updateColumnIndexesForDataTypeMismatchInUnionQueries(SelectQueryStatement convSqs, Adapter adapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
		if (convSqs != null) {
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClause !=  null;
			// The second test covers the last branch of a chain, which has no set clause of its
			// own but still belongs to a set operation.
			if(isSetClauseAvailable || convSqs.isSetOperatorSelectQueryStatement()) {
				LimitClause limitClause = convSqs.getLimitClause();
				FetchClause fetchClause = convSqs.getFetchClause();
				// These clauses are detached so the probe renders this branch as a standalone
				// SELECT rather than the whole remaining chain with its limit.
				convSqs.setSetOperatorClause(null);
				convSqs.setLimitClause(null);
				convSqs.setFetchClause(null);
				checkAndUpdateColumnDataTypesForPGUnionQueries(convSqs, adapter, resultSetMetaMap, castToTextColumns, castForNULLColumns);
				if(isSetClauseAvailable) {
					updateColumnIndexesForDataTypeMismatchInUnionQueries(setOpClause.getSelectQueryStatement(), adapter,	resultSetMetaMap, castToTextColumns, castForNULLColumns);
				}
				convSqs.setSetOperatorClause(setOpClause);
				convSqs.setLimitClause(limitClause);
				convSqs.setFetchClause(fetchClause);
				// The collected text-cast indexes are handed to the statement before the select
				// items are rewritten.
				convSqs.addAllIndexPositionsForStringLiterals(castToTextColumns);
				convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns();
				
				// Each NULL-typed index not already cast to text is marked alone, replaced with
				// its own chosen type, then unmarked. Example: branch 1 has a column with no group
				// at index 2 and branch 2 has INTEGER there; the map then holds the numeric group,
				// so the cast is NUMERIC. If no branch supplied a group, the lookup yields null
				// and TEXT is used.
				if(Boolean.valueOf(ZDBGlobalSettings.get("cast.null.select.to.actual.datatype.enable", "true")) && !castForNULLColumns.isEmpty()) {
					for(Integer index : castForNULLColumns) {
						if(!castToTextColumns.contains(index)) {
							convSqs.addIndexPostionForNULLString(index);
							convSqs.replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(getDataTypeForNULLColumns(resultSetMetaMap.get(index)));
							convSqs.removeIndexPositionForNULLString(index);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Derived tables in FROM get fresh collections because their columns are independent of the
	 * outer set operation. Nested FROM clauses are walked recursively, and items that are not
	 * tables are skipped.
	 */
	private static void updateColumnIndexesForDataTypeMismatchInUnionQueries(FromClause fromClause, Adapter adapter) throws Exception {
		if (fromClause != null) {
			Vector fromItemList = fromClause.getFromItemList();
			if (fromItemList != null && !fromItemList.isEmpty()) {
				for (int i = 0; i < fromItemList.size(); i++) {
					Object elementAt = fromItemList.elementAt(i);
					if (elementAt instanceof FromTable) {
						FromTable fromTable = (FromTable) elementAt;
						Object tableName = fromTable.getTableName();
						if (tableName instanceof SelectQueryStatement) {
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)tableName, adapter,new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
						}
						else if (tableName instanceof FromClause) {
							updateColumnIndexesForDataTypeMismatchInUnionQueries((FromClause)tableName, adapter);
						}
					}
				}
			}
		}

	}
	
	/**
	 * Only the right-hand subquery of each condition is examined; nested expressions are walked
	 * recursively with fresh collections for each subquery.
	 */
	private static void updateColumnIndexesForDataTypeMismatchInUnionQueries(WhereExpression whereExpression, Adapter adapter) throws Exception {
		if (whereExpression != null) {
			Vector whereItemList = whereExpression.getWhereItems();
			if (whereItemList != null && !whereItemList.isEmpty()) {
				for (int i = 0; i < whereItemList.size(); i++) {
					Object elementAt = whereItemList.elementAt(i);
					if (elementAt instanceof WhereItem) {
						WhereItem whereItem = (WhereItem) elementAt;
						Object rightWhereSubQuery = whereItem.getRightWhereSubQuery();
						if(rightWhereSubQuery != null && rightWhereSubQuery instanceof SelectQueryStatement) {
							updateColumnIndexesForDataTypeMismatchInUnionQueries((SelectQueryStatement)rightWhereSubQuery, adapter, new HashMap<Integer, List<Integer>>(), new HashSet<Integer>(), new HashSet<Integer>());
						}
					}
					else if (elementAt instanceof WhereExpression) {
						updateColumnIndexesForDataTypeMismatchInUnionQueries((WhereExpression)elementAt, adapter);
					}
				}
			}
		}
	}
	
	/**
	 * Maps a JDBC type to the group of types it may share a column with across branches. NULL and,
	 * except for the time group, OTHER are included so such a column in a later branch is
	 * accepted. Any type not listed, such as BINARY, gets an empty list.
	 */
	private static List<Integer> getDataTypeGroupsForUnionQuery(int dataType) {
		List<Integer> dataTypesGroups = new ArrayList<Integer>();
		switch(dataType) {
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
				dataTypesGroups.add(java.sql.Types.CHAR);				
				dataTypesGroups.add(java.sql.Types.VARCHAR);
				dataTypesGroups.add(java.sql.Types.LONGVARCHAR);
				dataTypesGroups.add(java.sql.Types.LONGNVARCHAR);
				dataTypesGroups.add(java.sql.Types.NCHAR);
				dataTypesGroups.add(java.sql.Types.NULL);
				dataTypesGroups.add(java.sql.Types.OTHER);
				break;
			case java.sql.Types.BIT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.BOOLEAN:
				dataTypesGroups.add(java.sql.Types.BIT);
				dataTypesGroups.add(java.sql.Types.TINYINT);
				dataTypesGroups.add(java.sql.Types.BOOLEAN);
				dataTypesGroups.add(java.sql.Types.NULL);
				dataTypesGroups.add(java.sql.Types.OTHER);
				break;
			case java.sql.Types.BIGINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
			case java.sql.Types.DOUBLE:
				dataTypesGroups.add(java.sql.Types.INTEGER);
				dataTypesGroups.add(java.sql.Types.FLOAT);
				dataTypesGroups.add(java.sql.Types.DOUBLE);
				dataTypesGroups.add(java.sql.Types.DECIMAL);
				dataTypesGroups.add(java.sql.Types.NUMERIC);
				dataTypesGroups.add(java.sql.Types.SMALLINT);
				dataTypesGroups.add(java.sql.Types.BIGINT);
				dataTypesGroups.add(java.sql.Types.REAL);
				dataTypesGroups.add(java.sql.Types.NULL);
				dataTypesGroups.add(java.sql.Types.OTHER);
				break;
				
			case java.sql.Types.DATE:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
				dataTypesGroups.add(java.sql.Types.DATE);
				dataTypesGroups.add(java.sql.Types.TIMESTAMP);
				dataTypesGroups.add(java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
				dataTypesGroups.add(java.sql.Types.NULL);
				dataTypesGroups.add(java.sql.Types.OTHER);
				break;
			case java.sql.Types.TIME:
			case java.sql.Types.TIME_WITH_TIMEZONE:
				dataTypesGroups.add(java.sql.Types.TIME);
				dataTypesGroups.add(java.sql.Types.TIME_WITH_TIMEZONE);
				dataTypesGroups.add(java.sql.Types.NULL);	
				break;
			default : 
				break;
		}
		return dataTypesGroups;
	}
	
	/**
	 * Compares this branch's column types with those recorded by earlier branches. Example: branch
	 * 1 column 0 is VARCHAR, storing the string group; branch 2 column 0 is INTEGER, which is not
	 * in that group, so index 0 is cast to text. Columns already cast to text are skipped, and a
	 * branch with fewer columns leaves the later indexes untouched.
	 */
	private static void checkAndUpdateColumnDataTypesForPGUnionQueries(SelectQueryStatement sqs, Adapter adapter, Map<Integer, List<Integer>> resultSetMetaMap, Set<Integer> castToTextColumns, Set<Integer> castForNULLColumns) throws Exception {
		String query = sqs.toString()+" LIMIT 0";
		ResultSetMetaData resultMeta = (ResultSetMetaData)SQLQueryAPI.executeQuery(query , new DefaultRSHandlers.MetaDataResultSetHandler(), null, adapter);
		int colCount = resultMeta.getColumnCount();
		int index = 0;
		for(int i = 1; i <= colCount; i++) {
			// JDBC columns are 1-based, while the stored indexes are 0-based to match select item
			// positions.
			index = i-1;
			int dataType = resultMeta.getColumnType(i);
				
			if(!castToTextColumns.contains(index)) {
				if(resultSetMetaMap.containsKey(index)) {
					List<Integer> dataTypeGroups = resultSetMetaMap.get(index);
					if(!dataTypeGroups.contains(dataType)){			// IF THE DATATYPE GROUP IS NOT AVAILABLE WHILE CHECKING THE META FOR THE INDIVIDUAL QUERY, THEN WE HAVE TO CAST THIS COLUMN TO TEXT
						castToTextColumns.add(index);
						// Once a column is cast to text, a separate NULL-type cast for it would
						// conflict, so it is dropped from that set.
						castForNULLColumns.remove(index);
					} 
				} else {							
					List<Integer> dataTypeGroups = getDataTypeGroupsForUnionQuery(dataType);
					if(!dataTypeGroups.isEmpty()) { 
						resultSetMetaMap.put(index, dataTypeGroups);
					} else {
						castForNULLColumns.add(index);
					}
				}
			}
		}
	}
	
	/**
	 * Picks a PostgreSQL type name by group membership: INTEGER occurs only in the numeric group,
	 * TIMESTAMP only in the date group and TIME only in the time group. A null or empty list, or
	 * any other group, gives TEXT.
	 */
	public static String getDataTypeForNULLColumns(List<Integer> resultSetDataTypes){
		if(null != resultSetDataTypes && !resultSetDataTypes.isEmpty()){
			if(resultSetDataTypes.contains(java.sql.Types.INTEGER))
				return "NUMERIC";
			if(resultSetDataTypes.contains(java.sql.Types.TIMESTAMP))
				return "TIMESTAMP";
			if(resultSetDataTypes.contains(java.sql.Types.TIME))
				return "TIME";
		}
		return "TEXT";
	}
	
	/**
	 * Uses the same LIMIT 0 probe as the union check, but only CASE or COALESCE mismatch messages
	 * count. Every failure is logged at INFO, and a wrapped PostgreSQL cause is also logged at
	 * SEVERE.
	 */
	public static boolean hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, Adapter colStoreAdapter) {
		boolean hasTypeMismatch= false;
		try {
			SwisSQLAPI sAPI = new SwisSQLAPI();
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(true);
			String convQueryWithLimitZero = convSqs.toString() + " LIMIT 0";
			ResultSetMetaData data =(ResultSetMetaData)SQLQueryAPI.executeQuery(convQueryWithLimitZero, new DefaultRSHandlers.MetaDataResultSetHandler(), null, colStoreAdapter);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while fetching meta for case when and coalesce queries");
			if (e instanceof ZDBSQLException && e.getCause() != null && (e.getCause() instanceof org.postgresql.util.PSQLException)) {
                PSQLException ex = (PSQLException)e.getCause();
                if (ex.getSQLState().equals("42804") && null != ex.getMessage() && (ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types")) && ex.getMessage().contains("cannot be matched")) {
                	hasTypeMismatch = true;
                }
                LOGGER.log(Level.SEVERE, "", e.getCause().getMessage());
			}
		}finally {
			SwisSQLAPI.updateRemoveLimitAndFetchClauseStatus(false);
		}
		return hasTypeMismatch;
	}
	
	/**
	 * Returns the input array unchanged or a new three-element array whose text is regenerated
	 * from the repaired statement. The keyword check runs on the upper-cased text and needs all of
	 * CASE, WHEN, THEN and END, or COALESCE.
	 */
	public static Object[] handleCaseDataTypeMismatchForPostgres(Object[] convQueryAndSelectQueryStatementsArray, Adapter adapter, int dialect) throws Exception {
		String convQuery = convQueryAndSelectQueryStatementsArray[0].toString();
		String convQueryUp = convQuery.toUpperCase();
		// dialect 4 is PostgreSQL
		if(dialect == 4 && Boolean.parseBoolean(ZDBGlobalSettings.get("handle.postgres.casewhen.queries.datatype.mismatch.issue", "true"))) {
		try {
			if( ((convQueryUp.contains("CASE") && convQueryUp.contains("WHEN") && convQueryUp.contains("THEN") && convQueryUp.contains("END")) || convQueryUp.contains("COALESCE") ) ) 
			{
				SelectQueryStatement convSqs = (SelectQueryStatement)convQueryAndSelectQueryStatementsArray[1];
				SelectQueryStatement convSqsOrg = (SelectQueryStatement)convQueryAndSelectQueryStatementsArray[2];
				boolean hasDataTypeMismatchedColumns = hasDataTypeMismatchColumnInCaseWhenAndCoalesceExpression(convSqs, adapter);
				if (hasDataTypeMismatchedColumns) {		
					// These are the same objects as convSqs and convSqsOrg, so the rewrite shows
					// in the returned array's statements.
					handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)convQueryAndSelectQueryStatementsArray[1], (SelectQueryStatement)convQueryAndSelectQueryStatementsArray[2], adapter);
					return new Object[] {convSqs.toString(), convSqs, convSqsOrg};
				}
			}
		} catch(StackOverflowError so) {
			LOGGER.log(Level.SEVERE, "Exception while handling case when queries for postgres so returning the unmodified converted query", so);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling case when queries for postgres so returning the unmodified converted query", e);
		}	
		}
		return convQueryAndSelectQueryStatementsArray;
	}
	
	/**
	 * Walks the converted and pre-conversion statements in parallel, so both must share the same
	 * shape: the same set chain, FROM items and select positions. Set clauses are detached so each
	 * branch renders alone and are restored in finally. For each branch, FROM subqueries are
	 * repaired before its own select items, then the next branch.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Adapter adapter) throws Exception {
		if (convSqs != null && convOrgSqs != null) {
			SetOperatorClause setOpClause = convSqs.getSetOperatorClause();
			SetOperatorClause setOpClauseOrg = convOrgSqs.getSetOperatorClause();
			boolean isSetClauseAvailable = setOpClauseOrg !=  null;
			convSqs.setSetOperatorClause(null);
			convOrgSqs.setSetOperatorClause(null);
			try {
			// Candidate positions are the coalesce and if-function select items, merged into one
			// set.
			Set<Integer> indexListForTextTypeCasting = convSqs.getCoalesceFunctionIndexList();
			indexListForTextTypeCasting.addAll(convSqs.getIfFunctionListIndexList());
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs.getFromClause(), convOrgSqs.getFromClause() , adapter);
			handleDataTypeMismatchInCaseWhenAndCoalesceExpression(convSqs, convOrgSqs, indexListForTextTypeCasting, adapter);
			
			if(isSetClauseAvailable) {
				handleDataTypeMismatchInCaseWhenAndCoalesceExpression(setOpClause.getSelectQueryStatement(), setOpClauseOrg.getSelectQueryStatement(), adapter);
			}
			} finally {
			convSqs.setSetOperatorClause(setOpClause);
			convOrgSqs.setSetOperatorClause(setOpClauseOrg);
			}
		}
	}
	
	/**
	 * Pairs the FROM items of both trees by position, recursing into derived tables and nested
	 * FROM clauses of the converted tree.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(FromClause fromClause, FromClause fromClauseOrg, Adapter adapter) throws Exception {
		if (fromClause != null && fromClauseOrg != null) {
			Vector fromItemList = fromClause.getFromItemList();
			Vector fromItemListOrg = fromClauseOrg.getFromItemList();
			if (fromItemList != null && !fromItemList.isEmpty()) {
				for (int i = 0; i < fromItemList.size(); i++) {
					Object elementAt = fromItemList.elementAt(i);
					Object elementAtOrg = fromItemListOrg.elementAt(i);
					if (elementAt instanceof FromTable) {
						FromTable fromTable = (FromTable) elementAt;
						FromTable fromTableOrg = (FromTable) elementAtOrg;
						Object tableName = fromTable.getTableName();
						Object tableNameOrg = fromTableOrg.getTableName();
						if (tableName instanceof SelectQueryStatement) {
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((SelectQueryStatement)tableName, (SelectQueryStatement)tableNameOrg, adapter);
						}
						else if (tableName instanceof FromClause) {
							handleDataTypeMismatchInCaseWhenAndCoalesceExpression((FromClause)tableName, (FromClause)tableNameOrg, adapter);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Probes each candidate item on its own over this branch's FROM clause. A success leaves the
	 * item alone. A 42804 failure mentioning CASE, COALESCE, GREATEST or LEAST regenerates the
	 * item from the pre-conversion column with cast-all-to-text on. Any other failure is rethrown,
	 * aborting the whole rewrite.
	 */
	public static void handleDataTypeMismatchInCaseWhenAndCoalesceExpression(SelectQueryStatement convSqs, SelectQueryStatement convOrgSqs, Set<Integer> caseWhenAndCoalesceList, Adapter adapter) throws Exception {
		if (!caseWhenAndCoalesceList.isEmpty()) {
			if(convSqs != null && convOrgSqs != null) {
				for (Integer position : caseWhenAndCoalesceList) {
					SelectColumn selColumn = null;
					try {
						selColumn = (SelectColumn)convSqs.getSelectStatement().getSelectItemList().get(position);
						FromClause fromClause = convSqs.getFromClause();
						String selColumnStr = selColumn.toString();
						// A select item can render with a trailing separator, which would make the
						// probe query invalid.
						if (selColumnStr.endsWith(",")) {selColumnStr = selColumnStr.substring(0, selColumnStr.length()-1);}
						// Example: an item COALESCE(a, 0) over FROM t gives SELECT COALESCE(a, 0)
						// FROM t LIMIT 0.
						String query = "SELECT "+selColumnStr+" "+fromClause.toString()+" LIMIT 0";
						ResultSetMetaData data =(ResultSetMetaData)SQLQueryAPI.executeQuery(query, new DefaultRSHandlers.MetaDataResultSetHandler(), null, adapter);
					} catch (Exception e) {
						// A null selColumn means the item lookup itself failed, so there is
						// nothing to repair and the exception is rethrown.
						if (e instanceof ZDBSQLException && selColumn != null && e.getCause() != null && (e.getCause() instanceof org.postgresql.util.PSQLException)) {
			                PSQLException ex = (PSQLException)e.getCause();
			                if (ex.getSQLState().equals("42804") && null != ex.getMessage() && (ex.getMessage().contains("ERROR: CASE types") || ex.getMessage().contains("ERROR: COALESCE types") || ex.getMessage().contains("ERROR: GREATEST types") || ex.getMessage().contains("ERROR: LEAST types")) && ex.getMessage().contains("cannot be matched")) {
			                	SelectColumn selColumnOrg = (SelectColumn)convOrgSqs.getSelectStatement().getSelectItemList().get(position);
								SwisSQLAPI sAPI = new SwisSQLAPI();
			                	try {
									// These flags on the converted statement are in effect during
									// regeneration and reset in finally, so later conversions of
									// this statement run without them.
									convSqs.setCanCastAllToTextColumns(true);
									convSqs.setCurrentIndexPosition(-1);
									SelectColumn newSC = selColumnOrg.toPostgreSQLSelect(convSqs, convOrgSqs);
									// The converted column stays in the select list; only its
									// expression is swapped for the regenerated one.
									selColumn.setColumnExpression(newSC.getColumnExpression());
				                } finally {
									convSqs.setCanCastAllToTextColumns(false);
									convSqs.setCurrentIndexPosition(-1);
				                }
			                } else {
			                	LOGGER.log(Level.SEVERE, "", e.getCause().getMessage());
				                throw e;
			                }
						} else {
		                	throw e;
		                }
					}
				}
			}
		}
	}
	
}
