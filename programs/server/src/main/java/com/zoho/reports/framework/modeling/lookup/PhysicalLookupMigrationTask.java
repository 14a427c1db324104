package com.zoho.reports.framework.modeling.lookup;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the lookups that the database enforces plain ones, workspace by workspace. While a user's
 * workspaces are migrated, the user is listed in the setting coldb.lookupmig.zuids.
 */
public class PhysicalLookupMigrationTask extends ZRTask
{
	private static final Logger LOGGER = Logger.getLogger(PhysicalLookupMigrationTask.class.getName());
	private static final String MIG_USERS_KEY = "coldb.lookupmig.zuids";
	private static final String[] SCH_DETAILS = {"PhysicalLookupMigrationTask", PhysicalLookupMigrationTask.class.getName(), "PHYLOOKUPMIG"};
	private static final Set<String> MIG_USERS = new LinkedHashSet<>();

	public static synchronized void updateZUIDInColDBPropForAdvanceEngineUsers(Long zuid)
	{
		MIG_USERS.add(String.valueOf(zuid));
		ZDBGlobalSettings.addSettings(MIG_USERS_KEY, String.join(",", MIG_USERS));
	}

	public static synchronized void removeZUIDInColDBPropForAdvanceEngineUsers(Long zuid)
	{
		MIG_USERS.remove(String.valueOf(zuid));
		ZDBGlobalSettings.addSettings(MIG_USERS_KEY, String.join(",", MIG_USERS));
	}

	/** Schedules the migration of every workspace to run once, now. */
	public static void addPhyLookupMigSchedulerForCluster() throws Exception
	{
		ZDBSchedulerUtil.updateSchedule("ALL", ZDBSchedulerUtil.getOneTimeSchedulerName(System.currentTimeMillis()), SCH_DETAILS, ZDBSecurityAPI.getZUID());
	}

	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		ZDBRequest req = new ZDBRequestInternalThreadImpl("", "", "PhysicalLookupMigrationTask", ZDBSecurityAPI.getZUID());
		String sql = SQLQueryAPI.getSQLString("ZRGetDBIdsWithPhysicalLookups", new Object[][] {});
		for (Object dbId : SQLQueryAPI.getAsList(sql, 1, null))
		{
			try
			{
				ZRLookupAPI.processPhyLookupMigForDbId(((Number) dbId).longValue(), req);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Lookup migration failed for workspace " + dbId, e);
			}
		}
	}
}
