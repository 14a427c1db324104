package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled import of a table (task input OBJID, see ZDBImportSchedule.updateSchedule), run as
 * the table's owner with the credentials stored with the schedule; and the texts of the warning
 * mails sent when scheduled syncs keep failing.
 */
public class ZDBScheduleTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZDBScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        Long objId = Long.valueOf(taskContext.getZRDefTaskInputsVarValMap().get("OBJID"));
        importTable(objId, taskContext.getInstanceId());
    }

    /**
     * Imports each table in turn (see importTable); a failed table is logged and the others still
     * run. Gives whether all of them were imported.
     */
    static boolean importTables(List<Long> objIds, Long instanceId) {
        boolean allImported = true;
        for (Long objId : objIds) {
            try {
                importTable(objId, instanceId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Scheduled import failed for " + objId, e);
                allImported = false;
            }
        }
        return allImported;
    }

    /** Fetches and imports the table's source again (ZDBImportSchedule.scheduleImport) as its owner. */
    static void importTable(Long objId, Long instanceId) throws Exception {
        Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
        long viewOwnerZuId = ZDBZIDUtil.getObjectOwnerZUID(objId, null);
        IAMUtil.setCurrentUser(ZDBZIDUtil.getIamUser(viewOwnerZuId));
        User user = IAMUtil.getCurrentUser();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), null, viewOwnerZuId);
        req.setAttribute("ZDB_IS_SCHEDULED", true);
        req.setAttribute("ZDB_OWNER_ZU_ID", ZDBSecurityAPI.getDBOwnerZUID(dbId, null));
        req.setAttribute("ZDB_VIEW_OWNER_ZU_ID", viewOwnerZuId);
        req.setAttribute("SCHEDULETIME", System.currentTimeMillis());
        Object[] credentials = ZDBImportSchedule.getCredentials(instanceId);
        if (credentials != null) {
            req.setAttribute("USERNAME", credentials[0]);
            req.setAttribute("PASSWORD", credentials[1]);
        }
        ZDBImportSchedule.scheduleImport(req, objId);
    }

    /** The opening of the mail: how many syncs in a row have failed. */
    public String getWarnMailPrefix(int failedCount, ZDBRequest request) {
        return I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.warn_prefix", failedCount) + "<br><br>"; // No I18N
    }

    /** The subject of the mail of a failing cloud database sync, with the product's name. */
    public String getWarnMailSubForCloudDB(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.clouddb_warn_subject", zDBDomainMap.getProductName(request));
    }

    /** The closing of the mail of a sync through the agent: check the agent, then write to support. */
    public Object getWarnMailSuffixForAgentConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return "<br>" + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.agent_warn_suffix", zDBDomainMap.getSupportMailId(request)); // No I18N
    }

    /** The closing of the mail of a cloud database sync: check the connection, then write to support. */
    public Object getWarnMailSuffixForCloudDBConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return "<br>" + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.clouddb_warn_suffix", zDBDomainMap.getSupportMailId(request)); // No I18N
    }
}
