// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.zoho.bi.serverframework.db.AbstractAdapter;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.txn.SFWTransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL over JDBC through an adapter: the adapter gives the connection (inside the running
 * transaction when its option joins it), may rewrite the SQL and maps driver errors. A null adapter
 * means the server's own database. Named statements come from TemplateAPI; the ones that take a
 * "convert" flag are turned into the PostgreSQL dialect when it is set.
 */
public final class SQLQueryAPI
{
	/** Reads a query's result; what it returns is what executeQuery returns. */
	public interface ResultSetHandler
	{
		Object handleResult(ResultSet rs, Object context) throws Exception;
	}

	private interface StatementWork<R>
	{
		R run(Statement st, String sql) throws Exception;
	}

	private static final Adapter DEFAULT_ADAPTER = new AbstractAdapter()
	{
		@Override
		public Connection getConnection() throws Exception
		{
			return RelationalAPI.getInstance().getConnection();
		}

		@Override
		public void handleException(SQLException ex, String sql) throws Exception
		{
			throw ex;
		}
	};

	private SQLQueryAPI()
	{
	}

	public static void loadListedSQLFiles(String[] listFiles) throws Exception
	{
		TemplateAPI.loadListedSQLFiles(listFiles);
	}

	public static String getSQLString(String name)
	{
		return TemplateAPI.fill(name);
	}

	public static String getSQLString(String name, boolean convert) throws Exception
	{
		return convert(TemplateAPI.fill(name), convert);
	}

	public static String getSQLString(String name, Object[][] values)
	{
		return TemplateAPI.fill(name, values);
	}

	public static String getSQLString(String name, Object[][] values, boolean convert) throws Exception
	{
		return convert(TemplateAPI.fill(name, values), convert);
	}

	/** rowValues maps a key to rows, e.g. VALUES to {{1, "a"}, {2, "b"}}, written as (1, 'a'), (2, 'b'). */
	public static String getSQLString(String name, Map<String, Object[][]> rowValues, boolean convert) throws Exception
	{
		return convert(TemplateAPI.fill(name, TemplateAPI.toPairs(rowValues)), convert);
	}

	public static String getSQLString(String name, Map<String, Object[][]> rowValues, Object[][] values)
	{
		return TemplateAPI.fill(name, TemplateAPI.toPairs(rowValues), values);
	}

	private static String convert(String sql, boolean convert) throws Exception
	{
		if (!convert)
		{
			return sql;
		}
		SwisSQLAPI api = new SwisSQLAPI(sql);
		return api.convert(SwisSQLAPI.POSTGRESQL);
	}

	private static <R> R run(String sql, Adapter adapter, boolean convert, StatementWork<R> work) throws Exception
	{
		Adapter ad = adapter == null ? DEFAULT_ADAPTER : adapter;
		TransactionHandler handler = ad.getTransactionHandler() == null ? SFWTransactionHandler.getInstance() : ad.getTransactionHandler();
		String query = convert ? ad.getConvertedSql(sql) : sql;
		Connection con = handler.getConnection(ad);
		long start = System.nanoTime();
		try (Statement st = con.createStatement())
		{
			int timeout = SFWTransactionHandler.remainingSeconds();
			if (ad.isKillable() && ad.getMaxTime() != null && ad.getMaxTime() > 0)
			{
				int limit = (int) Math.max(1L, ad.getMaxTime() / 1000L);
				timeout = timeout == 0 ? limit : Math.min(timeout, limit);
			}
			st.setQueryTimeout(timeout);
			if (ad.getFetchSize() != null && ad.getFetchSize() > 0)
			{
				st.setFetchSize(ad.getFetchSize());
			}
			return work.run(st, query);
		}
		catch (SQLException ex)
		{
			ad.handleException(ex, query);
			return null;
		}
		finally
		{
			ad.setActualTimeTaken((System.nanoTime() - start) / 1e6);
			handler.release(ad, con);
			ad.finished();
		}
	}

	private static <R> R query(String sql, Adapter adapter, ResultSetHandler handler, Object context) throws Exception
	{
		return run(sql, adapter, true, (st, q) -> {
			try (ResultSet rs = st.executeQuery(q))
			{
				@SuppressWarnings("unchecked")
				R result = (R) handler.handleResult(rs, context);
				return result;
			}
		});
	}

	public static boolean execute(String sql, Adapter adapter) throws Exception
	{
		return execute(sql, adapter, true);
	}

	/** convert false runs the SQL as given, without the adapter's rewriting. */
	public static boolean execute(String sql, Adapter adapter, boolean convert) throws Exception
	{
		Boolean result = run(sql, adapter, convert, (st, q) -> st.execute(q));
		return result != null && result;
	}

	public static int executeUpdate(String sql, Adapter adapter) throws Exception
	{
		Integer count = run(sql, adapter, true, (st, q) -> st.executeUpdate(q));
		return count == null ? 0 : count;
	}

	public static int executeUpdate(String name, Object[][] values, Adapter adapter) throws Exception
	{
		return executeUpdate(getSQLString(name, values), adapter);
	}

	public static int executeUpdate(String name, Object[][] values, Adapter adapter, boolean convert) throws Exception
	{
		return executeUpdate(getSQLString(name, values, convert), adapter);
	}

	/** Runs the named statement, which takes no values. */
	public static int executeStaticUpdate(String name, Adapter adapter) throws Exception
	{
		return executeUpdate(getSQLString(name), adapter);
	}

	public static Object executeQuery(String sql, ResultSetHandler handler, Object context, Adapter adapter) throws Exception
	{
		return query(sql, adapter, handler, context);
	}

	public static ArrayList<Object[]> getAsListOfArray(String sql, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			int count = rs.getMetaData().getColumnCount();
			ArrayList<Object[]> rows = new ArrayList<>();
			while (rs.next())
			{
				rows.add(row(rs, count));
			}
			return rows;
		}, null);
	}

	/** The values of column (1-based) of every row; raw, as callers take it as a list of the column's own type. */
	public static ArrayList getAsList(String sql, int column, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			ArrayList<Object> values = new ArrayList<>();
			while (rs.next())
			{
				values.add(rs.getObject(column));
			}
			return values;
		}, null);
	}

	/** As above; a null value is left out unless includeNull. */
	public static ArrayList getAsList(String sql, int column, boolean includeNull, Adapter adapter) throws Exception
	{
		ArrayList values = getAsList(sql, column, adapter);
		if (!includeNull)
		{
			values.removeIf(v -> v == null);
		}
		return values;
	}

	/** The first column of the first row, or null when there is no row. */
	public static <T> T getFirstValue(String sql, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> rs.next() ? rs.getObject(1) : null, null);
	}

	public static <T> T getFirstValue(String name, Object[][] values, Adapter adapter) throws Exception
	{
		return getFirstValue(getSQLString(name, values), adapter);
	}

	/** The first row, or null when there is none. */
	public static Object[] getFirstResultAsArray(String sql, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> rs.next() ? row(rs, rs.getMetaData().getColumnCount()) : null, null);
	}

	/** Puts keyColumn's value to valueColumn's value of each row into map; a null value is skipped unless includeNull. */
	public static <K, V> Map<K, V> getAsHashmap(String sql, Map<K, V> map, int keyColumn, int valueColumn, boolean includeNull, Adapter adapter) throws Exception
	{
		return getAsHashmap(sql, map, keyColumn, valueColumn, includeNull, false, adapter);
	}

	/** As above; asString puts keys and values in as their text. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getAsHashmap(String sql, Map<K, V> map, int keyColumn, int valueColumn, Boolean includeNull, boolean asString, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			while (rs.next())
			{
				Object key = rs.getObject(keyColumn);
				Object value = rs.getObject(valueColumn);
				if (value != null || Boolean.TRUE.equals(includeNull))
				{
					map.put((K) (asString && key != null ? key.toString() : key), (V) (asString && value != null ? value.toString() : value));
				}
			}
			return map;
		}, null);
	}

	/** Each row under its keyColumn value. */
	public static Map<Object, Object[]> getResultAsHashmap(String sql, int keyColumn, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			int count = rs.getMetaData().getColumnCount();
			Map<Object, Object[]> result = new LinkedHashMap<>();
			while (rs.next())
			{
				result.put(rs.getObject(keyColumn), row(rs, count));
			}
			return result;
		}, null);
	}

	/** The valueColumn values of the rows, grouped by their keyColumn value. */
	public static Map<Object, List<Object>> getAsMultiMapEntrySet(String sql, int keyColumn, int valueColumn, boolean includeNull, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			Map<Object, List<Object>> result = new LinkedHashMap<>();
			while (rs.next())
			{
				Object value = rs.getObject(valueColumn);
				if (value != null || includeNull)
				{
					result.computeIfAbsent(rs.getObject(keyColumn), k -> new ArrayList<>()).add(value);
				}
			}
			return result;
		}, null);
	}

	/** The column's values joined by separator, each in single quotes when quote is set. */
	public static String getAsCSV(String sql, int column, char separator, boolean quote, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			StringBuilder sb = new StringBuilder();
			while (rs.next())
			{
				Object value = rs.getObject(column);
				if (sb.length() > 0)
				{
					sb.append(separator);
				}
				sb.append(quote ? "'" + String.valueOf(value).replace("'", "''") + "'" : String.valueOf(value));
			}
			return sb.toString();
		}, null);
	}

	/** The result as an HTML table, with the column labels as its head. */
	public static String getResultAsHtmlTable(String sql, Adapter adapter) throws Exception
	{
		return query(sql, adapter, (rs, c) -> {
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder sb = new StringBuilder("<table border=\"1\"><tr>");
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				sb.append("<th>").append(EscapeUtil.escSplCharsAsHTML(meta.getColumnLabel(i))).append("</th>");
			}
			sb.append("</tr>");
			while (rs.next())
			{
				sb.append("<tr>");
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					sb.append("<td>").append(EscapeUtil.escSplCharsAsHTML(String.valueOf(rs.getObject(i)))).append("</td>");
				}
				sb.append("</tr>");
			}
			return sb.append("</table>").toString();
		}, null);
	}

	private static Object[] row(ResultSet rs, int count) throws SQLException
	{
		Object[] row = new Object[count];
		for (int i = 0; i < count; i++)
		{
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}
}
