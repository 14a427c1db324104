package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the data of the sample workspaces recent: every day (the ZRSampleDBColUpdTask schedule)
 * the dates of their tables move a day forward; the admin action SAMPLEDBDATEUPDATE moves those
 * of one workspace by a number of days.
 */
public class ZRSampleDBColumnUpdateTask extends ZRTask {

	private static final Logger LOGGER = Logger.getLogger(ZRSampleDBColumnUpdateTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetSampleDBList");
		ArrayList<Object[]> sampleDBs = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		for (Object[] sampleDB : sampleDBs) {
			long dbId = ((Number) sampleDB[0]).longValue();
			try {
				updateDateColsInSampleDB(null, true, dbId, 1);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Dates of sample workspace " + dbId + " could not be moved", e);
			}
		}
	}

	/**
	 * Moves every date of the workspace's tables by the given days (back when negative): dates kept
	 * as milliseconds and dates kept as timestamps alike. The views built on the tables are then
	 * marked to be refreshed. Without a request, the work is done as the workspace's owner.
	 */
	public static void updateDateColsInSampleDB(ZDBRequest req, boolean isScheduled, long dbId, int days) throws Exception {
		if (req == null) {
			long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, null);
			req = new ZDBRequestInternalThreadImpl("internaluser", ZDBZIDUtil.getEmailIdFromZUID(ownerZuid), "SAMPLEDBDATEUPDATE", ownerZuid);
		}
		int tables = 0;
		for (Long objId : ZDBTemplateAPIUtil.getViewIdsList(dbId)) {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			if (((Number) vc.viewDet[8]).intValue() != 0) {
				continue;
			}
			StringBuilder set = new StringBuilder();
			for (Object[] col : vc.viewCols) {
				Object subType = col[17];
				String shifted = null;
				if (ZDBUserDefinedTypeAPI.DATE.equals(subType)) {
					shifted = col[1] + " = " + col[1] + " + " + (days * 86400000L);
				} else if (ZDBUserDefinedTypeAPI.DATE_AS_DATE.equals(subType)) {
					shifted = col[1] + " = " + col[1] + " + (" + days + " * INTERVAL '1 day')";
				}
				if (shifted != null) {
					set.append(set.length() == 0 ? "" : ", ").append(shifted);
				}
			}
			if (set.length() == 0) {
				continue;
			}
			SQLQueryAPI.executeUpdate("UPDATE " + vc.viewDet[0] + " SET " + set, new RptSQLAdapter(dbId));
			ZDBDataAPI.setQueryTableAsNeedsRefresh(null, (Long) vc.viewDet[5], req, dbId);
			tables++;
		}
		LOGGER.log(Level.INFO, "Dates of {0} tables of sample workspace {1} moved by {2} days{3}", new Object[]{tables, dbId, days, isScheduled ? " (scheduled)" : ""});
	}
}
