package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DFSFileDeleteTaskTest
{
	private static File dfsFile(long id, long dbId, long objId) throws Exception
	{
		String path = "dfs_" + dbId + "_" + id + "_.csv";
		SQLQueryAPI.execute("INSERT INTO ZDBDFSFileConfig (ID, CREATEDTIME, FILEPATH, OWNER_ZUID) VALUES (" + id + ", 0, '" + path + "', 1)", null);
		SQLQueryAPI.execute("INSERT INTO ZDBDFSToDBObject (DFSID, OBJID, DBID) VALUES (" + id + ", " + objId + ", " + dbId + ")", null);
		File file = new File(ZDBBackupConstants.BACKUP_FILE_DIR + dbId, path);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	private static long count(long id) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBDFSFileConfig WHERE ID = " + id, null)).longValue();
	}

	@Test
	public void removesFilesThatNoViewKept() throws Exception
	{
		AppResources.setProperty("service.startPath", Files.createTempDirectory("server").toString());
		ScheduledRun.start();
		long base = System.currentTimeMillis();
		File unused = dfsFile(base, 77, DFSConstants.DEF_NULL_OBJID);
		File kept = dfsFile(base + 1, 77, 5001);
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("DFSFileDeleteTask", DFSFileDeleteTask.class.getName(), "01,00_daily"));
		assertFalse(unused.exists());
		assertEquals(0, count(base));
		assertTrue(kept.exists());
		assertEquals(1, count(base + 1));
	}
}
