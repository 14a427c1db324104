// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.SQLParser;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.util.DialectConverter;
import java.util.Hashtable;

/**
 * Parses SQL (or a formula, as the single item of a SELECT) and converts it to another dialect.
 */
public class SwisSQLAPI
{
	public static final int POSTGRESQL = DialectConverter.POSTGRESQL;
	public static final int MYSQL = DialectConverter.MYSQL;

	/** Table name to the list of its column names, for the names PostgreSQL needs quoted. */
	public static Hashtable tableColumnListMetadata = new Hashtable();
	/** Table name to a map of column name to data type name. */
	public static Hashtable dataTypesFromMetaDataHT = new Hashtable();

	private static final ThreadLocal<Boolean> REMOVE_LIMIT_AND_FETCH = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private String sql;
	private boolean canUseUDFFunctionsForStrToDate = true;

	public SwisSQLAPI()
	{
	}

	public SwisSQLAPI(String sql)
	{
		this.sql = sql;
	}

	public void setSQLString(String sql)
	{
		this.sql = sql;
	}

	public String getSQLString()
	{
		return sql;
	}

	/** A formula is parsed as the one item of a SELECT. */
	public void setFormulaString(String formula)
	{
		this.sql = "SELECT " + formula;
	}

	/** When false, STR_TO_DATE becomes PostgreSQL's TO_TIMESTAMP instead of staying a user function. */
	public void setCanUseUDFFunctionsForStrToDate(boolean value)
	{
		this.canUseUDFFunctionsForStrToDate = value;
	}

	/** While true (on this thread), queries are written without their LIMIT and FETCH clauses. */
	public static void updateRemoveLimitAndFetchClauseStatus(boolean remove)
	{
		REMOVE_LIMIT_AND_FETCH.set(remove);
	}

	public static boolean isRemoveLimitAndFetchClause()
	{
		return REMOVE_LIMIT_AND_FETCH.get();
	}

	/** The statement tree; only SELECT statements are taken apart, any other statement keeps its text. */
	public SwisSQLStatement parse() throws ParseException
	{
		if (sql == null)
		{
			throw new ParseException("No SQL to parse");
		}
		if (!SQLParser.isSelect(sql))
		{
			String text = sql;
			return new SwisSQLStatement()
			{
				@Override
				public String toString()
				{
					return text;
				}
			};
		}
		return SQLParser.parseSelect(sql);
	}

	/**
	 * The statement in the given dialect. A SELECT is parsed and converted; any other statement
	 * only has its quoted names put in the dialect's quotes.
	 */
	public String convert(int dialect) throws ParseException, ConvertException
	{
		DialectConverter converter;
		if (sql != null && SQLParser.isSelect(sql))
		{
			SelectQueryStatement q = SQLParser.parseSelect(sql);
			converter = new DialectConverter(dialect, q);
			converter.setCanUseUDFFunctionsForStrToDate(canUseUDFFunctionsForStrToDate);
			converter.convertQuery(q);
			return q.toString();
		}
		converter = new DialectConverter(dialect, null);
		StringBuilder sb = new StringBuilder();
		for (String token : SQLParser.tokenize(sql))
		{
			sb.append(sb.length() > 0 ? " " : "").append(converter.quoteName(token));
		}
		return sb.toString();
	}
}
