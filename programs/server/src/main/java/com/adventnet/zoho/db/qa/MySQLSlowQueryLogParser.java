/*
 * Parses MySQL slow-query log text into CSV rows, one per logged query, with the time, user, host,
 * integer timing and row counts, the database from a leading use statement, a query id and the
 * normalised query. The constructor writes the header, and addLog then writes rows in the same
 * column order through the chaining p method. Queries are normalised by masking literals and temp
 * table names, so that repeated shapes share one id from normalizedMap. setSkipQueries can preload
 * that map.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.za.ZAConstants;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.org.apache.commons.csv.CSVPrinter;

public class MySQLSlowQueryLogParser implements ZAConstants, SQLQueryColConstants, ZDBCommonErrorCodes {
	private static final Logger LOGGER = Logger.getLogger(MySQLSlowQueryLogParser.class.getName());
	/**
	 * Group layout of SLOWLOGPAT: 2 is the optional time header, 3 user, 4 host, 5–8 the integer
	 * parts of query time, lock time, rows sent and rows examined (e.g. "Query_time: 12.345" gives
	 * 12), and 9 the query text up to the next '#'.
	 */
	public static final String NUMPAT = ":\\s*(\\d*)\\.?\\d*\\s*";
	public static final Pattern SLOWLOGPAT = Pattern
			.compile("(# Time:([^#]*))?# User@Host:([^@]*)@([^#]*)# Query_time:\\s*(\\d*)\\.?\\d*\\s*"
					            + "Lock_time:\\s*(\\d*)\\.?\\d*\\s*"
					            + "Rows_sent:\\s*(\\d*)\\.?\\d*\\s*"
					            + "Rows_examined:\\s*(\\d*)\\.?\\d*\\s*\n([^#]*)", Pattern.DOTALL);

	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyMMdd HH:mm:ss");
	public static final SimpleDateFormat IMPORTFORMAT = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss");

	HashMap normalizedMap = new HashMap();
	int normalizedQueryCt = 0;

	public static void main(String[] args) throws Exception {
		PrintWriter pw = new PrintWriter("SlowQueryLogs.csv");
		MySQLSlowQueryLogParser parser = new MySQLSlowQueryLogParser(pw);
		for (int i = 0; i < args.length; i++) {
			String fileName = args[i];
			// The database identifier is the second underscore-separated part of the file name,
			// e.g. "slow_dbhost_1.log" gives "dbhost"; names without an underscore throw.
			String dbIp = fileName.split("_")[1];
			String fileContent = ZDBFileUtil.getFileAsString(fileName);
			parser.addLog(fileName, fileContent, dbIp);
		}
		pw.close();
	}

	/**
	 * Replaces the id map, so queries already in it keep their supplied ids; the counter is not
	 * reset, so new ids continue from its current value.
	 */
	public void setSkipQueries(HashMap query) {
		normalizedMap = query;
	}

	public void addLog(String contentName, String content, String dbIp) throws Exception {
		content = getProperContent(contentName, content);
		if (content == null) {
			return;
		}

		Matcher m = SLOWLOGPAT.matcher(content);
		String oldQuerDate = null;
		int count = 0;
		while (m.find()) {
			LOGGER.log(Level.INFO, "Inside addLog :" + (count++));
			String queryDate = m.group(2);
			// Entries without their own time header reuse the last seen time, formatted from
			// yyMMdd to the day-month-year import layout; before any header this stays null.
			if (queryDate != null) {
				queryDate = IMPORTFORMAT.format(DATEFORMAT.parse(queryDate.trim()));
				oldQuerDate = queryDate;
			} else {
				LOGGER.log(Level.INFO, "Query Date is null");
				queryDate = oldQuerDate;
			}

			String sqlQuery = m.group(9).trim();
			sqlQuery = sqlQuery.replace('\n', ' ').replace('"', '\'');

			// extract use
			String use = "-NOTPRESENT-";
			// Splits off a leading use statement: "use sales;select 1" gives use " sales" (leading
			// space kept) and query "select 1"; nothing is split when the ';' is the last
			// character.
			if (sqlQuery.startsWith("use")) {
				int index = sqlQuery.indexOf(';');
				if (index > 0 && index < sqlQuery.length() - 1) {
					use = sqlQuery.substring(3, index);
					sqlQuery = sqlQuery.substring(index + 1);
				}
			}

			String normalizedQuery = getNormalizedQuery(sqlQuery);
			String normalizedId = (String) normalizedMap.get(normalizedQuery);

			// First occurrence of a normalised query gets the next sequential id, ID-0, ID-1 and
			// so on.
			if (normalizedId == null) {
				normalizedId = "ID-" + (normalizedQueryCt++);
				normalizedMap.put(normalizedQuery, normalizedId);
				LOGGER.log(Level.INFO, normalizedId);
			}

			cw.p(queryDate).p(m.group(3)).p(m.group(4)).p(m.group(5)).p(m.group(6)).p(m.group(7)).p(m.group(8))
					.p(use).p(normalizedId).p(normalizedQuery).p(dbIp).println();
		}

	}

	private void addHeader() {
		cw.p("Time").p("User").p("AppServerIp").p("QueryTime").p("LockTime").p("RowsSent").p("RowsExamined")
				.p("UseDB").p("QueryId").p("Query").p("DBIp").println();
	}

	public static void app(StringBuilder strBuf, String value) {
		strBuf.append('"').append(value.trim()).append("\",");
	}

	/**
	 * Drops everything before the first "# Time:" so that the regex starts on an entry boundary;
	 * returns null when the header is absent, and addLog then writes nothing.
	 */
	static String getProperContent(String fileName, String fileContent) throws Exception {
		int idx = fileContent.indexOf("# Time:");
		if (idx == -1) {
			LOGGER.log(Level.INFO, "There is no Time header in " + fileName);
			return null;
		} else {
			LOGGER.log(Level.INFO, "Time header present at index " + idx);
		}

		return fileContent.substring(idx);
	}

	/**
	 * On any Throwable from the regex, logs the pattern and input and returns the input unchanged,
	 * so normalisation continues with the remaining patterns.
	 */
	static String repl(String origString, Pattern pat, String replaceWith) {
		try {
			return pat.matcher(origString).replaceAll(replaceWith);
		} catch (Throwable ex) {
			LOGGER.log(Level.SEVERE, "************************************");
			LOGGER.log(Level.SEVERE, pat.pattern());
			LOGGER.log(Level.SEVERE, replaceWith);
			LOGGER.log(Level.SEVERE, origString);
			LOGGER.log(Level.SEVERE, "*************************************");
			LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
		}
		return origString;
	}

	public MySQLSlowQueryLogParser(Writer w) {
		// The header is printed here, so each parser writes it exactly once, before any addLog
		// row.
		cw = new LocalCSVPrinter(w);
		addHeader();
	}

	/**
	 * Assigned in the constructor; field initialisers run before the constructor body, so this
	 * null does not overwrite it.
	 */
	LocalCSVPrinter cw = null;

	static class LocalCSVPrinter extends CSVPrinter 
	{

		public LocalCSVPrinter(Writer w) {
			super(w);
		}

		/**
		 * Prints one field and returns this, so a row is built as a chain of p calls ended by
		 * println.
		 */
		public LocalCSVPrinter p(String value) {
			print(value);
			return this;
		}
	}

	public static void main1(String args[]) {
	}

	private static final Pattern MULTI_SPACE = Pattern.compile("\\s+");
	private static final Pattern WITHIN_QUOTE = Pattern.compile("([\"'])(?:\\\\?+.)*?\\1");
	private static final Pattern ONLY_NUMBERS = Pattern.compile("(\\W)\\d+");

	private static final Pattern TEMP_TABLE = Pattern.compile("temp_\\w*");

	private static final Pattern TEMP_TABLE_NEW = Pattern.compile("tempIgnore_\\w*");

	/**
	 * Whitespace is collapsed first so that quote and number masking see one form; e.g. "where
	 * name = 'bob'  and id=42" becomes "where name = 'XXXX' and id=XXXX=", because the number
	 * replacement repeats the captured non-word character on both sides.
	 */
	private static String getNormalizedQuery(String origSQLQuery) {
		String nQ = origSQLQuery.trim();
		nQ = repl(nQ, MULTI_SPACE, " ");
		nQ = repl(nQ, WITHIN_QUOTE, "$1XXXX$1");
		nQ = repl(nQ, ONLY_NUMBERS, "$1XXXX$1");
		nQ = repl(nQ, TEMP_TABLE_NEW, "XXXX");
		nQ = repl(nQ, TEMP_TABLE, "XXXX");
		return nQ;
	}
}
