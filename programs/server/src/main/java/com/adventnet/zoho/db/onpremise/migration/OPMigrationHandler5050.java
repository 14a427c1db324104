/*
 * Runs two metadata migrations, each as one transaction on the resource metadata adapter, with the
 * SQL taken from named queries instead of inline text. ZA_M84Migration runs
 * UpdateDataprepConfigZuid, and ZA_M87Migration, by way of ZA_M84_4Migration, runs the two
 * ZRAnalyseColumnTabularView statements. No method here catches exceptions, so failures reach the
 * caller.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5050
{

	private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5050.class.getName());

	private static OPMigrationHandler5050 migration = null;

	/**
	 * Returns one shared instance, building it on the first call.
	 */
	public static OPMigrationHandler5050 getInstance()
	{
		if (migration == null)
		{
			migration = new OPMigrationHandler5050();
		}
		return migration;
	}

	public static boolean stopMigration = false;

	public void ZA_M87Migration() throws Exception
	{
		ZA_M84_4Migration();
	}

	public void ZA_M84Migration() throws Exception
	{
		ZADataprepZuidMigration();
	}

	public void ZADataprepZuidMigration() throws Exception
	{
		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction()
		{
			@Override
			public boolean executeCode(Object callBackData) throws Exception
			{
				// Fetches the SQL text for the named query, then runs it on the resource metadata
				// adapter.
				String sql = SQLQueryAPI.getSQLString("UpdateDataprepConfigZuid", true);
				SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
				return true;
			}
		}, null);
	}

	public void ZA_M84_4Migration() throws Exception
	{
		ZRAnalyseColumnMigration();
	}

	public void ZRAnalyseColumnMigration() throws Exception
	{
		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction()
		{
			@Override
			public boolean executeCode(Object callBackData) throws Exception
			{
				Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
				// Both named statements run in order inside the same callback and take no
				// parameters, which is why the arrays are empty.
				SQLQueryAPI.executeUpdate("ZRAnalyseColumnTabularView1", new Object[][] {}, adapter, true);
				SQLQueryAPI.executeUpdate("ZRAnalyseColumnTabularView2", new Object[][] {}, adapter, true);
				return true;
			}
		}, null);
		// Reached only when the transaction call returns without throwing.
		LOGGER.log(Level.SEVERE, "Analyse Column issue migration is succesful");
	}

}
