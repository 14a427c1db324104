package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.FileReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;

/**
 * On premise, a column store copy of each data table in the same PostgreSQL database: the table
 * &lt;name&gt;_cstore, stored with the access method of the setting zrop.cstore.access.method
 * (columnar). It is on when the setting zrop.cstore.enabled is true. A copy is made anew from its
 * table whenever the table changes, since a columnar table takes no updates or deletes.
 */
public class CstoreONPremiseIntegUtil
{
	private static final Pattern CREATE_TABLE = Pattern.compile("(?is)^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[\"`]?([\\w$]+)[\"`]?");
	private static final Pattern COPY_TABLE = Pattern.compile("(?is)^(\\s*COPY\\s+)[\"`]?([\\w$]+)[\"`]?");

	public static boolean isEnabled()
	{
		return ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.cstore.enabled", "false"));
	}

	public static String getCstoreTableName(String tableName)
	{
		return tableName + "_cstore";
	}

	/** Makes the column store copy of the table that the create statement makes. */
	public static void createCstoreTable(String createQuery, RptSQLAdapter adapter) throws Exception
	{
		if (!isEnabled())
		{
			return;
		}
		Matcher m = CREATE_TABLE.matcher(createQuery);
		if (m.find())
		{
			refresh(m.group(1), adapter);
		}
	}

	public static void dropCstoreTable(String tableName, RptSQLAdapter adapter) throws Exception
	{
		if (isEnabled())
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAColDBDropTable", new Object[][]{{"TABLENAME", getCstoreTableName(tableName)}}), adapter);
		}
	}

	/** Makes the copy anew in a transaction of its own. */
	public static void copyTable(String tableName, RptSQLAdapter adapter) throws Exception
	{
		if (isEnabled())
		{
			refresh(tableName, adapter.txnOpt(com.zoho.reports.framework.query.TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		}
	}

	/** Makes the copy anew within the current transaction. */
	public static void copyTableWithoutEndlistener(String tableName, RptSQLAdapter adapter) throws Exception
	{
		if (isEnabled())
		{
			refresh(tableName, adapter);
		}
	}

	/** After the query changed the table, the copy is made anew. */
	public static void updateCstoreData(String query, String tableName, RptSQLAdapter adapter) throws Exception
	{
		copyTableWithoutEndlistener(tableName, adapter);
	}

	/** After the query changed the table, the copy is made anew in a transaction of its own. */
	public static void updateCstoreDataInEndTransaction(String query, String tableName, RptSQLAdapter adapter) throws Exception
	{
		copyTable(tableName, adapter);
	}

	/** Loads the file that the COPY query loaded into its table into the table's copy too. */
	public static void loadDataFromCopyManager(String fileName, String query, CopyManager copyManager) throws Exception
	{
		if (!isEnabled())
		{
			return;
		}
		Matcher m = COPY_TABLE.matcher(query);
		if (m.find())
		{
			String cstoreQuery = m.group(1) + getCstoreTableName(m.group(2)) + query.substring(m.end());
			try (Reader reader = new FileReader(fileName, java.nio.charset.StandardCharsets.UTF_8))
			{
				copyManager.copyIn(cstoreQuery, reader, 5000);
			}
		}
	}

	private static void refresh(String tableName, RptSQLAdapter adapter) throws Exception
	{
		String cstoreTable = getCstoreTableName(tableName);
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAColDBDropTable", new Object[][]{{"TABLENAME", cstoreTable}}), adapter);
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZACstoreCopyTable", new Object[][]{{"CSTORETABLE", cstoreTable}, {"TABLENAME", tableName}, {"METHOD", ZDBGeneralUtil.getPropFromConfiguration("zrop.cstore.access.method", "columnar")}}), adapter);
	}
}
