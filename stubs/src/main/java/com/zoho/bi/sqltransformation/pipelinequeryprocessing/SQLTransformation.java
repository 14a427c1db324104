// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.sqltransformation.pipelinequeryprocessing;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Parses a query (or a formula) with the SQL translation library, giving up after a time limit.
 */
public class SQLTransformation
{
	/** Seconds a parse may take. */
	private static final long PARSE_TIMEOUT = Long.getLong("sqltransformation.parse.timeout", 60L);
	private static final ExecutorService PARSER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "sql-parse");
		t.setDaemon(true);
		return t;
	});

	public SwisSQLStatement queryParseTimeOutCheck(String sql, boolean isFormula) throws ParseException
	{
		SwisSQLAPI api = new SwisSQLAPI();
		if (isFormula)
		{
			api.setFormulaString(sql);
		}
		else
		{
			api.setSQLString(sql);
		}
		Future<SwisSQLStatement> parse = PARSER.submit(api::parse);
		try
		{
			return parse.get(PARSE_TIMEOUT, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			parse.cancel(true);
			throw new ParseException("Parsing took longer than " + PARSE_TIMEOUT + " seconds", e);
		}
		catch (ExecutionException e)
		{
			if (e.getCause() instanceof ParseException)
			{
				throw (ParseException) e.getCause();
			}
			throw new ParseException(String.valueOf(e.getCause()), e.getCause());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ParseException("Parsing was interrupted", e);
		}
	}
}
