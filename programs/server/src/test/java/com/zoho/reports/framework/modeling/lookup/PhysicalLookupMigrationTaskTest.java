package com.zoho.reports.framework.modeling.lookup;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The migration of the lookups that the database enforces, scheduled as the administrator's action schedules it. */
public class PhysicalLookupMigrationTaskTest
{
	private static final long ID = System.nanoTime() % 1000000000L;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
	}

	/** A workspace whose Orders table looks up its Customers table through a foreign key named fk_<n>; gives the lookup's id. */
	private static long workspaceWithLookup(long n, boolean tableExists) throws Exception
	{
		String parent = "lkp_parent_" + n;
		String child = "lkp_child_" + n;
		if (tableExists)
		{
			SQLQueryAPI.execute("CREATE TABLE " + parent + " (ID BIGINT PRIMARY KEY)", null);
			SQLQueryAPI.execute("CREATE TABLE " + child + " (CUSTOMER BIGINT, CONSTRAINT fk_" + n + " FOREIGN KEY (CUSTOMER) REFERENCES " + parent + " (ID))", null);
		}
		SQLQueryAPI.execute("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (" + n + ", '" + parent + "'), (" + (n + 1) + ", '" + child + "')", null);
		SQLQueryAPI.execute("INSERT INTO ConstraintDefinition (CONSTRAINT_ID, CONSTRAINT_NAME, TABLE_ID) VALUES (" + n + ", 'fk_" + n + "', " + (n + 1) + ")", null);
		SQLQueryAPI.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (" + n + ", " + n + "), (" + (n + 1) + ", " + (n + 1) + ")", null);
		SQLQueryAPI.execute("INSERT INTO ZDBView (OBJID, DBID, NAME) VALUES (" + n + ", " + n + ", 'Customers'), (" + (n + 1) + ", " + n + ", 'Orders')", null);
		SQLQueryAPI.execute("INSERT INTO ZDBTableRelInfo (ID, PARENT_TABLE_ID, CHILD_TABLE_ID, CONSTRAINT_ID) VALUES (" + n + ", " + n + ", " + (n + 1) + ", " + n + ")", null);
		return n;
	}

	private static long foreignKeys(long n) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM pg_constraint WHERE conname = 'fk_" + n + "'", null)).longValue();
	}

	@Test
	public void dropsTheForeignKeysAndKeepsTheLookupsGoingOnPastAWorkspaceThatFails() throws Exception
	{
		long broken = workspaceWithLookup(ID * 10, false);
		long migrated = workspaceWithLookup(ID * 10 + 5, true);
		assertEquals(1, foreignKeys(migrated));
		PhysicalLookupMigrationTask.addPhyLookupMigSchedulerForCluster();
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("PhysicalLookupMigrationTask", "ALL", "PHYLOOKUPMIG"));
		assertEquals(0, foreignKeys(migrated));
		assertNull(SQLQueryAPI.getFirstValue("SELECT CONSTRAINT_ID FROM ZDBTableRelInfo WHERE ID = " + migrated, null));
		assertEquals(1L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBTableRelInfo WHERE ID = " + migrated + " AND CHILD_TABLE_ID = " + (migrated + 1), null)).longValue());
		assertEquals(broken, ((Number) SQLQueryAPI.getFirstValue("SELECT CONSTRAINT_ID FROM ZDBTableRelInfo WHERE ID = " + broken, null)).longValue());
	}
}
