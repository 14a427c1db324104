package com.zoho.reports.framework.query;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.monitor.QueryEnvironment;
import com.zoho.bi.serverframework.db.query.txn.SFWTransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import org.json.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report server's query API: named SQL templates and JDBC statements through an adapter. The
 * plain statements run through the server framework's query API; the ones that need session
 * settings or their own transaction run here on one connection of the adapter.
 */
public class SQLQueryAPI
{
	public static final Logger LOGGER = Logger.getLogger(SQLQueryAPI.class.getName());

	/** Reads a query's result; what it returns is what executeQuery returns. */
	public interface ResultSetHandler extends com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler
	{
	}

	private interface ConnectionWork<R>
	{
		R run(Connection con, Adapter adapter) throws Exception;
	}

	private static final Pattern VARIABLE = Pattern.compile("#\\{([A-Za-z0-9_]+)\\}");

	private static QueryEnvironment queryEnv;

	public static void initialize(QueryEnvironment env)
	{
		queryEnv = env;
	}

	public static QueryEnvironment getQueryEnvironment()
	{
		return queryEnv;
	}

	public static void loadListedSQLFiles(String[] listFiles) throws Exception
	{
		com.zoho.bi.serverframework.db.query.SQLQueryAPI.loadListedSQLFiles(listFiles);
	}

	public static String getSQLString(String name)
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getSQLString(name);
	}

	public static String getSQLString(String name, boolean convert) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getSQLString(name, convert);
	}

	public static String getSQLString(String name, Object[][] values)
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getSQLString(name, values);
	}

	public static String getSQLString(String name, Object[][] values, boolean convert) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getSQLString(name, values, convert);
	}

	/** The values as a map of key to value; a value that is an array of rows is written as rows. */
	public static String getSQLString(String name, Map<?, ?> values) throws Exception
	{
		return getSQLString(name, values, false);
	}

	public static String getSQLString(String name, Map<?, ?> values, boolean convert) throws Exception
	{
		return getSQLString(name, toPairs(values), convert);
	}

	public static String getSQLString(String name, Map<String, Object[][]> rowValues, Object[][] values)
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getSQLString(name, rowValues, values);
	}

	public static String getSQLString(String name, Map<String, Object[][]> rowValues, Object[][] values, boolean convert) throws Exception
	{
		Object[][] rows = toPairs(rowValues);
		Object[][] all = new Object[(rows == null ? 0 : rows.length) + (values == null ? 0 : values.length)][];
		int i = 0;
		for (Object[][] set : new Object[][][] {rows, values})
		{
			if (set != null)
			{
				for (Object[] pair : set)
				{
					all[i++] = pair;
				}
			}
		}
		return getSQLString(name, all, convert);
	}

	/** Each #{NAME} variable of the template takes the text the handler gives for it. */
	public static String getSQLString(String name, Object variableHandler, Object handlerContext)
	{
		VariableHandler handler = (VariableHandler) variableHandler;
		Matcher m = VARIABLE.matcher(TemplateAPI.getTemplate(name));
		List<Object[]> pairs = new ArrayList<>();
		int position = 0;
		while (m.find())
		{
			pairs.add(new Object[] {m.group(1), handler.getVariableValue(m.group(1), position++, handlerContext)});
		}
		return getSQLString(name, pairs.toArray(new Object[0][]));
	}

	public static String getSQLString(String name, Object variableHandler, Object handlerContext, boolean convert) throws Exception
	{
		String sql = getSQLString(name, variableHandler, handlerContext);
		return convert ? getJbossDBAdapter().getConvertedSql(sql) : sql;
	}

	private static Object[][] toPairs(Map<?, ?> values)
	{
		if (values == null)
		{
			return null;
		}
		Object[][] pairs = new Object[values.size()][];
		int i = 0;
		for (Map.Entry<?, ?> e : values.entrySet())
		{
			pairs[i++] = new Object[] {String.valueOf(e.getKey()), e.getValue()};
		}
		return pairs;
	}

	public static boolean execute(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.execute(sql, adapter);
	}

	public static boolean execute(String sql, Adapter adapter, boolean convert) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.execute(sql, adapter, convert);
	}

	public static int executeUpdate(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeUpdate(sql, adapter);
	}

	public static int executeUpdate(String name, Object[][] values, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeUpdate(name, values, adapter);
	}

	public static int executeUpdate(String name, Object[][] values, Adapter adapter, boolean convert) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeUpdate(name, values, adapter, convert);
	}

	public static int executeUpdate(String name, Map<?, ?> values, Adapter adapter) throws Exception
	{
		return executeUpdate(name, toPairs(values), adapter);
	}

	public static int executeStaticUpdate(String name, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeStaticUpdate(name, adapter);
	}

	/** Runs the statements one after another on one connection; returns the rows they changed. */
	public static int executeUpdateSQLs(List<String> sqls, Adapter adapter) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			int count = 0;
			try (Statement st = con.createStatement())
			{
				for (String sql : sqls)
				{
					count += st.executeUpdate(sql);
				}
			}
			return count;
		});
	}

	/** On MySQL the statement runs with foreign key checks off; other databases run it as it is. */
	public static int executeUpdateWithoutFKCheck(String sql, Adapter adapter) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			boolean mysql = isMySQL(con);
			try (Statement st = con.createStatement())
			{
				if (mysql)
				{
					st.execute("SET FOREIGN_KEY_CHECKS=0");
				}
				try
				{
					return st.executeUpdate(sql);
				}
				finally
				{
					if (mysql)
					{
						st.execute("SET FOREIGN_KEY_CHECKS=1");
					}
				}
			}
		});
	}

	public static int setSQLModeAndExecuteUpdate(String sqlMode, String sql, Adapter adapter) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			try (Statement st = con.createStatement())
			{
				if (isMySQL(con))
				{
					st.execute("SET SESSION sql_mode = '" + sqlMode.replace("'", "''") + "'");
				}
				return st.executeUpdate(sql);
			}
		});
	}

	/** Sets the MySQL session variable, then runs the query on the same connection. */
	public static Object setVariableAndExecuteQuery(String variable, String value, String sql, com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler, Adapter adapter) throws Exception
	{
		String preQuery = "SET SESSION " + variable + " = '" + value.replace("'", "''") + "'";
		return onConnection(adapter, (con, ad) -> {
			try (Statement st = con.createStatement())
			{
				if (isMySQL(con))
				{
					st.execute(preQuery);
				}
				try (ResultSet rs = st.executeQuery(ad.getConvertedSql(sql)))
				{
					return handler.handleResult(rs, null);
				}
			}
		});
	}

	/** Runs preQuery, the query and postQuery on one connection; postQuery runs even when the query fails. */
	public static Object setSessionValueStreamAndExecuteQuery(String sql, String preQuery, String postQuery, com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler, Object context, Adapter adapter) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			try (Statement st = con.createStatement())
			{
				if (preQuery != null)
				{
					st.execute(preQuery);
				}
				try
				{
					st.setFetchSize(1000);
					try (ResultSet rs = st.executeQuery(ad.getConvertedSql(sql)))
					{
						return handler.handleResult(rs, context);
					}
				}
				finally
				{
					if (postQuery != null)
					{
						st.execute(postQuery);
					}
				}
			}
		});
	}

	public static Object[] executeUpdateInNewTxn(String sql, Adapter adapter, NewTxnAndSqlLogBinDets dets) throws Exception
	{
		return executeUpdateInNewTxn(sql, adapter, dets, false);
	}

	/**
	 * Runs the statement in a transaction of its own and commits it; returns the changed row count
	 * and, when asked for, the statement's warning chain (else null).
	 */
	public static Object[] executeUpdateInNewTxn(String sql, Adapter adapter, NewTxnAndSqlLogBinDets dets, boolean needWarnings) throws Exception
	{
		Adapter ad = adapter == null ? getJbossDBAdapter() : adapter;
		try (Connection con = ad.getConnection())
		{
			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			try (Statement st = con.createStatement())
			{
				if (dets != null && dets.getTxnTimeOut() > 0)
				{
					st.setQueryTimeout(dets.getTxnTimeOut());
				}
				if (dets != null && !dets.isSqlLogBin() && isMySQL(con))
				{
					st.execute("SET SESSION sql_log_bin = 0");
				}
				int count = st.executeUpdate(ad.getConvertedSql(sql));
				SQLWarning warnings = needWarnings ? st.getWarnings() : null;
				con.commit();
				return new Object[] {count, warnings};
			}
			catch (java.sql.SQLException ex)
			{
				con.rollback();
				ad.handleException(ex, sql);
				return new Object[] {0, null};
			}
			catch (Exception ex)
			{
				con.rollback();
				throw ex;
			}
			finally
			{
				con.setAutoCommit(autoCommit);
			}
		}
	}

	public static Object executeQuery(String sql, com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler, Object context, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeQuery(sql, handler, context, adapter);
	}

	/** As executeQuery, with rows fetched in batches instead of all at once. */
	public static Object executeQueryAndStreamResult(String sql, com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler, Object context, Adapter adapter) throws Exception
	{
		return setSessionValueStreamAndExecuteQuery(sql, null, null, handler, context, adapter);
	}

	/** As executeQueryAndStreamResult; the query is cancelled after timeOut seconds. */
	public static Object executeQueryAndStreamResultWithTimeout(String sql, com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler, Object context, Adapter adapter, int timeOut) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			try (Statement st = con.createStatement())
			{
				st.setQueryTimeout(Math.max(timeOut, 0));
				st.setFetchSize(1000);
				try (ResultSet rs = st.executeQuery(ad.getConvertedSql(sql)))
				{
					return handler.handleResult(rs, context);
				}
			}
		});
	}

	public static ArrayList<Object[]> getAsListOfArray(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsListOfArray(sql, adapter);
	}

	/** Each row as an array of the given length (the column count when it is -1), padded with nulls. */
	public static ArrayList<Object[]> getAsListOfFillableArray(String sql, int length, Adapter adapter) throws Exception
	{
		ArrayList<Object[]> rows = getAsListOfArray(sql, adapter);
		if (length >= 0)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				rows.set(i, java.util.Arrays.copyOf(rows.get(i), length));
			}
		}
		return rows;
	}

	public static ArrayList getAsList(String sql, int column, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsList(sql, column, adapter);
	}

	public static ArrayList getAsList(String sql, int column, boolean includeNull, Adapter adapter) throws Exception
	{
		ArrayList values = getAsList(sql, column, adapter);
		if (!includeNull)
		{
			values.removeIf(v -> v == null);
		}
		return values;
	}

	public static <T> T getFirstValue(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getFirstValue(sql, adapter);
	}

	public static <T> T getFirstValue(String name, Object[][] values, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getFirstValue(name, values, adapter);
	}

	public static Object[] getFirstResultAsArray(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getFirstResultAsArray(sql, adapter);
	}

	public static <K, V> Map<K, V> getAsHashmap(String sql, Map<K, V> map, int keyColumn, int valueColumn, boolean includeNull, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsHashmap(sql, map, keyColumn, valueColumn, includeNull, adapter);
	}

	public static <K, V> Map<K, V> getAsHashmap(String sql, Map<K, V> map, int keyColumn, int valueColumn, Boolean includeNull, boolean asString, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsHashmap(sql, map, keyColumn, valueColumn, includeNull, asString, adapter);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getResultAsHashmap(String sql, int keyColumn, Adapter adapter) throws Exception
	{
		return (Map<K, V>) com.zoho.bi.serverframework.db.query.SQLQueryAPI.getResultAsHashmap(sql, keyColumn, adapter);
	}

	/** The rows grouped by the value at keyIndex (0-based), each group a map from the value at nameIndex to the row. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getResultAsHashmap(String sql, int keyIndex, int nameIndex, Adapter adapter) throws Exception
	{
		Map<Object, Map<Object, Object[]>> result = new java.util.LinkedHashMap<>();
		for (Object[] row : getAsListOfArray(sql, adapter))
		{
			result.computeIfAbsent(row[keyIndex], k -> new java.util.LinkedHashMap<>()).put(row[nameIndex], row);
		}
		return (Map<K, V>) result;
	}

	public static Map<Object, List<Object>> getAsMultiMapEntrySet(String sql, int keyColumn, int valueColumn, boolean includeNull, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsMultiMapEntrySet(sql, keyColumn, valueColumn, includeNull, adapter);
	}

	/** Puts into json each row as an object of its column labels, under the row's keyColumn value. */
	public static JSONObject getAsFillableJSONObj(String sql, JSONObject json, int keyColumn, Adapter adapter) throws Exception
	{
		return (JSONObject) executeQuery(sql, (rs, c) -> {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next())
			{
				JSONObject row = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					row.put(meta.getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
				}
				json.put(String.valueOf(rs.getObject(keyColumn)), row);
			}
			return json;
		}, null, adapter);
	}

	public static String getAsCSV(String sql, int column, char separator, boolean quote, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getAsCSV(sql, column, separator, quote, adapter);
	}

	public static String getResultAsHtmlTable(String sql, Adapter adapter) throws Exception
	{
		return com.zoho.bi.serverframework.db.query.SQLQueryAPI.getResultAsHtmlTable(sql, adapter);
	}

	/** The values of the given column (1-based) as lines of an HTML list. */
	public static String getResultAsHtmlTable(String sql, Adapter adapter, int column) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Object value : getAsList(sql, column, adapter))
		{
			sb.append(value).append("<br>");
		}
		return sb.toString();
	}

	public static TableDatasetModel getAsTableModel(String sql, String countSql, Adapter adapter) throws Exception
	{
		TableDatasetModel tdm = new TableDatasetModel();
		updateDataSetModel(tdm, sql, countSql, adapter);
		return tdm;
	}

	/** Fills the model with the query's rows; with a count query, its value is the total record count. */
	public static void updateDataSetModel(TableDatasetModel tdm, String sql, String countSql, Adapter adapter) throws Exception
	{
		executeQuery(sql, (rs, c) -> {
			tdm.loadFrom(rs);
			return null;
		}, null, adapter);
		if (countSql != null)
		{
			Object count = getFirstValue(countSql, adapter);
			tdm.setTotalRecordsCount(count == null ? 0 : ((Number) count).intValue());
		}
		else
		{
			tdm.setTotalRecordsCount(tdm.getRowCount());
		}
	}

	/** Runs a statement that writes its rows out (select ... into outfile) and returns the rows written. */
	public static int executeSelectIntoOutQuery(String sql, Adapter adapter) throws Exception
	{
		return executeUpdate(sql, adapter);
	}

	/**
	 * Runs the statement, which sets the session variable of the given name, and returns the
	 * variable's value: row and column (0-based) of its result.
	 */
	public static String getResultFromVariable(String sql, String variable, int row, int column, Adapter adapter) throws Exception
	{
		return onConnection(adapter, (con, ad) -> {
			try (Statement st = con.createStatement())
			{
				st.execute(ad.getConvertedSql(sql));
				try (ResultSet rs = st.executeQuery("SELECT @" + variable))
				{
					for (int i = 0; i <= row; i++)
					{
						rs.next();
					}
					return rs.getString(column + 1);
				}
			}
		});
	}

	/**
	 * Creates tableName from the query: "CREATE TABLE name (createPart) AS query" when a create part
	 * is given, else "CREATE TABLE name AS query", on each given server or the default one. Returns
	 * the rows created and the list of the table's text columns (the ones to be turned into enums).
	 */
	public static Object[] createOptimizedTableForGivenSelQry(String selQry, String tableName, String createQryStrPart, boolean killable, Long killTime, String killMessage, String moduleName, Object nameSpace, DBServerIpCred[] servers) throws Exception
	{
		String create = "CREATE TABLE " + tableName + " AS " + selQry;
		if (createQryStrPart != null && !createQryStrPart.trim().isEmpty())
		{
			create = "CREATE TABLE " + tableName + " (" + createQryStrPart + ") AS " + selQry;
		}
		long rows = 0;
		ArrayList<String> textCols = new ArrayList<>();
		List<Adapter> adapters = new ArrayList<>();
		if (servers == null || servers.length == 0)
		{
			adapters.add(new RptSQLAdapter(nameSpace, killable, killMessage, killTime == null ? -1L : killTime, moduleName));
		}
		else
		{
			for (DBServerIpCred cred : servers)
			{
				adapters.add(new RptSlaveAdapter(cred, killable, killMessage, killTime == null ? -1L : killTime, moduleName));
			}
		}
		for (Adapter adapter : adapters)
		{
			rows = executeUpdate(create, adapter);
		}
		ResultSetMetaData meta = (ResultSetMetaData) executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0", new DefaultRSHandlers.MetaDataResultSetHandler(), null, adapters.get(0));
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			if (meta.getColumnType(i) == java.sql.Types.VARCHAR || meta.getColumnType(i) == java.sql.Types.LONGVARCHAR)
			{
				textCols.add(meta.getColumnName(i));
			}
		}
		return new Object[] {rows, textCols};
	}

	/** The adapter of the server's own database. */
	public static RptSQLAdapter getJbossDBAdapter()
	{
		return new RptSQLAdapter(null);
	}

	/** An adapter for a data query of the given database. */
	public static RptSQLAdapter getAdapter(Object nameSpace, boolean killable, Object killMessage, long maxTime, String moduleName, ZDBRequest request)
	{
		RptSQLAdapter adapter = new RptSQLAdapter(nameSpace, killable, killMessage == null ? null : killMessage.toString(), maxTime, moduleName);
		adapter.isDataQuery = true;
		return adapter;
	}

	public static LoadBalancedMySQLAdapter getLoadBalancedAdapter(long dbId, long zuid, ArrayList<Long> dependentObjIds, boolean killable, String killMessage, Long maxTime, String moduleName, ZDBRequest request, boolean isDataQuery, Object nameSpace)
	{
		LoadBalancedMySQLAdapter adapter = new LoadBalancedMySQLAdapter(dbId, zuid, dependentObjIds, killable, killMessage, maxTime == null ? -1L : maxTime, moduleName);
		adapter.isDataQuery = isDataQuery;
		return adapter;
	}

	public static void killConn(String connId, String hostName, Adapter adapter, boolean isKilledByMonitor, String dbMasterId, String zuid) throws Exception
	{
		killConn(connId, hostName, adapter, isKilledByMonitor, dbMasterId, zuid, null);
	}

	/** Cancels the running statement of the connection through the adapter's own kill. */
	public static void killConn(String connId, String hostName, Adapter adapter, boolean isKilledByMonitor, String dbMasterId, String zuid, String query) throws Exception
	{
		LOGGER.log(Level.SEVERE, "Killing connection {0} on {1} of db {2} user {3} (by monitor: {4}) query: {5}", new Object[] {connId, hostName, dbMasterId, zuid, isKilledByMonitor, query});
		adapter.killConnection(connId, hostName);
	}

	/** Cancels the connection's statement on the given host, through the server's own database account. */
	public static void killConnWithHostName(String hostName, String connId, String dbMasterId, String zuid) throws Exception
	{
		killConn(connId, hostName, getJbossDBAdapter(), true, dbMasterId, zuid, null);
	}

	private static <R> R onConnection(Adapter adapter, ConnectionWork<R> work) throws Exception
	{
		Adapter ad = adapter == null ? getJbossDBAdapter() : adapter;
		TransactionHandler handler = ad.getTransactionHandler() == null ? SFWTransactionHandler.getInstance() : ad.getTransactionHandler();
		Connection con = handler.getConnection(ad);
		try
		{
			return work.run(con, ad);
		}
		catch (java.sql.SQLException ex)
		{
			ad.handleException(ex, null);
			return null;
		}
		finally
		{
			handler.release(ad, con);
			ad.finished();
		}
	}

	private static boolean isMySQL(Connection con) throws Exception
	{
		return con.getMetaData().getDatabaseProductName().toLowerCase().contains("mysql");
	}
}
