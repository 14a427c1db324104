/*
 * Runs as a scheduled ZRTask that writes a copy-DB key, read from the system property
 * "zrop.sdpmsptemplate.copydbkey", into the record of a fixed database name owned by the SDP MSP
 * template user. executeTask resolves the owner's ZUID and passes it with the key to updateDBKey.
 * updateDBKey looks up the database id, builds a named update query and runs it in a new
 * transaction. Both methods log and swallow their exceptions, so a failed run does not stop the
 * task.
 */
package com.adventnet.zoho.db.onpremise.tools;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPSDPMSPTemplateDBKeyUpdater extends ZRTask {
	
	private static final Logger LOGGER = Logger.getLogger(ZROPSDPMSPTemplateDBKeyUpdater.class.getName());

	public void executeTask(TaskContext taskContext) throws Exception
	{
		try
		{
			String copyDBKey = ZDBUtil.getZdbSysProbValue("zrop.sdpmsptemplate.copydbkey");
			long dbOwnerZuId = ZDBZIDUtil.getZUIDFromUserName(ZDBSecurityConstants.SDP_MSP_TEMPLATE_USERNAME, true);
			LOGGER.log(Level.INFO, "ZROPSDPMSPTemplateDBKeyUpdater Going to invoke UpdateDBKey ");

			updateDBKey(copyDBKey, dbOwnerZuId);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO, "Exception in updateCopyDBKeyInZDBDatabase", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Any failure, including the database id lookup, lands in the catch below, so nothing is
	 * updated on that run.
	 */
	private void updateDBKey(String copyDBKey, Long dbOwnerZuId)
	{
		try
		{
			// Stored as the update's MODTIME value.
			long time = System.currentTimeMillis();
			long dbId = ZDBMetaDataUtil.getDBIDFromZuId("ME ServiceDesk Plus MSP Analytics", dbOwnerZuId, true);
			LOGGER.log(Level.INFO, "ZROPSDPMSPTemplateDBKeyUpdater UpdateDBKey dbId "+dbId);
			LOGGER.log(Level.INFO, "ZROPSDPMSPTemplateDBKeyUpdater UpdateDBKey :: successfully fetched DBID ");

			// The key is passed both as plain text and encrypted by EARUtil. The row is identified
			// by database name, service and owner ZUID.
			final String sql = SQLQueryAPI.getSQLString("ZDBUpdateSDPMSPTempleateCOPYDBKEY",
					new Object[][] { { "COPYDBKEY", copyDBKey }, { "MODTIME", time }, { "DBNAME", "ME ServiceDesk Plus MSP Analytics" }, { "SERVICE", "zdbintegreports" }, { "OWNER_ZUID", dbOwnerZuId }, { "ENCRYPTED_COPYDBKEY", EARUtil.encrypt(copyDBKey) } });
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{			
				public boolean executeCode(Object callBackData) throws Exception
				{
					SQLQueryAPI.executeUpdate(sql, null);
					return true;
				}
			};
			// Runs the update in its own transaction through the callback above, and executeCode
			// reports success once executeUpdate returns.
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO, "SDP TemplateDB is yet to be created, going to wait for another 20 secs " + ex);
			ex.printStackTrace();
		}
	}
}
