/*
 * Runs as a scheduled task over every trial custom domain returned by the GetTrialCustomDomains
 * query and moves each one through its trial lifecycle: a support notice 5 days before the trial
 * end, a user notice 3 days before, a downgrade after the end, and deletion 15 days after the end
 * once the status is 2. For each row the thread-local context and the current user are switched to
 * the domain's admin and owner org, then restored in a finally block so the next row and the
 * scheduler thread start from the saved state. Downgrade and delete each run their data changes
 * inside one transaction, and a failure on one row is mailed to support without stopping the loop.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler entry point; apart from the static logger it keeps no state between runs, since
 * everything lives in executeTask's locals.
 */
public class CustomDomainScheduleTask extends ZRTask {
    private static final Logger LOGGER = Logger.getLogger(CustomDomainScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "CustomDomainScheduleTask Started...");
        String sql = SQLQueryAPI.getSQLString("GetTrialCustomDomains");
        // Rows come from the shared namespace as Object arrays, and the casts below depend on the
        // query's column order: 0 is the domain id, 1 the name, 4 the admin user id, 8 the portal
        // id, 11 the trial end in epoch millis and 12 the trial status.
        List<Object[]> cdList = (List<Object[]> )SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
        LOGGER.log(Level.INFO, "Total Trial Domains => {0}", cdList.size());
        if(!cdList.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // One timestamp serves the whole run, so every row is compared against the same
            // instant even if earlier rows take a while.
            final long currentTime = System.currentTimeMillis();
            // Saved once before the loop, because setThreadLocalForDomain replaces it for each
            // domain and the finally block has to put it back after every row.
            Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            final User currentUser = IAMUtil.getCurrentUser();

            for(Object[] row : cdList) {
                long adminZuid = (long) row[4];
                final long domainId = (long) row[0];
                final String zaid = (String) row[8];
                long zoid = (long) row[10];
                final long trialEndTime = (long) row[11];
                // Example: a trial ending at day 100 gets the support notice after day 95, the
                // user notice after day 97, a downgrade after day 100 and deletion after day 115.
                long trialDeleteTime = trialEndTime + TimeUnit.DAYS.toMillis(15);
                long trialDowngradeNotifyTime = trialEndTime - TimeUnit.DAYS.toMillis(3);
                long trialDowngradeSupportNotifyTime = trialEndTime - TimeUnit.DAYS.toMillis(5);
                int status = (int) row[12];
                final String dmName = (String) row[1];
                    // The owner's org id selects the namespace for the thread-local switch and is
                    // passed as the org of the internal request.
                    Long ownerSoid = ZDBServiceOrgAPI.getIfZsoIdExist(adminZuid);
                    try {
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(String.valueOf(ownerSoid));
                        // The admin is looked up by user id and made the current user, so code run
                        // for this row sees that admin rather than the scheduler's user.
                        final User user = IAMProxy.getInstance().getUserAPI().getUser(adminZuid);

                        if (user != null) {
                            IAMUtil.setCurrentUser(user);
                        }
                        // This internal request carries the admin's name, email, user id and org
                        // id into the I18N lookups and into the downgrade's analytics cleanup.
                        final ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(),
                                user.getPrimaryEmail(), "CUSTOMDOMAIN_TRIAL_SCHEDULE", adminZuid, ownerSoid.longValue());

                        // 0 and 1: trial still running, 2: trial expired
                        if (!(status == 0) && !(status == 1)) {
                            // Deletion applies only to status 2. Any status other than 0, 1 or 2
                            // falls through with no action.
                            if ((status == 2) && (currentTime > trialDeleteTime)) {
                                LOGGER.log(Level.INFO, "Going to delete the trial domain {0}", dmName);
                                // The support mail below is sent only after this transaction call
                                // returns without throwing.
                                deleteCustomDMTaskInTxn(domainId, zaid, adminZuid);
                                StringBuilder msg = new StringBuilder();
                                msg.append("Below Client Portal deleted in our end. Please delete SSL and remove Enterprise in IAM.").append("\n") ;
                                msg.append("Domain: "+dmName);
                                LOGGER.log(Level.INFO, "Trial domain {0} deleted", dmName);
                                sendMailToSupport("White Label Domain Deleted", msg.toString());
                            }
                        } else {
                            // The else-if chain checks the latest deadline first, so each run
                            // takes at most one action per domain: after the trial end only the
                            // downgrade runs, not the earlier notices.
                            if (currentTime > trialEndTime) {
                                LOGGER.log(Level.INFO, "Going to downgrade the trial domain {0}", dmName);
                                // Inside the transaction the trial status is changed to 2, the
                                // value the delete branch checks for on later runs.
                                downgradeCustomDMTaskInTxn(req, domainId, adminZuid, ownerSoid, zaid);
                                String subject = I18NAPI.get(req).g("zrpt.customdomain.trial_expire.sub");
                                // The numbers passed here fill placeholders in the localized
                                // message. They are literals and are not derived from
                                // trialDeleteTime.
                                String body = I18NAPI.get(req).f("zrpt.customdomain.trial_expire.body", user.getDisplayName(), 15, 15, ZDBDomainAPI.getProductName(), ZDBDomainAPI.getSupportMailId());
                                sendMailToUserAndSupport(user.getPrimaryEmail(), subject, body);
                                LOGGER.log(Level.INFO, "Trial domain {0} downgraded", dmName);
                            } else if (currentTime > trialDowngradeNotifyTime) {
                                // send mail
                                String subject = I18NAPI.get(req).f("zrpt.customdomain.trial_expire.notify.sub", 3);
                                String body = I18NAPI.get(req).f("zrpt.customdomain.trial_expire.notify.body", user.getDisplayName(), 15, 3, 15, ZDBDomainAPI.getSupportMailId(), ZDBDomainAPI.getProductName());
                                sendMailToUser(user.getPrimaryEmail(), subject, body);
                            } else if (currentTime > trialDowngradeSupportNotifyTime) {
                                int expireDays = 5;
                                String body = "Domain " + dmName + " is going to expired in " + expireDays + " days.  Domain Admin is " + user.getPrimaryEmail();
                                sendMailToSupport("White Label Trial Expires in 5 days", body);
                            }
                        }
                    } catch (Exception ex) {
                        // The time zone's display name is appended to the timestamp, so support
                        // can read the failure time without knowing the server's zone.
                        String time = format.format(System.currentTimeMillis()) + " " + Calendar.getInstance().getTimeZone().getDisplayName();
                        LOGGER.log(Level.SEVERE, "Error on White Label Schedule Task : ", ex);
                        StringBuilder msg = new StringBuilder();
                        msg.append("Domain: " + dmName).append("\n");
                        msg.append("Time: " + time).append("\n");
                        msg.append("Error Message: " + ex.getMessage()).append("\n");
                        sendMailToSupport("Error on White Label Schedule Task : ", msg.toString());
                    } finally
                    {
                        // Restoring after every row, not once after the loop, keeps a failed row
                        // from leaking its admin user or namespace into the next row. A failure to
                        // restore the thread local is ignored.
                        IAMUtil.setCurrentUser(currentUser);
                        try {
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
                        } catch (Exception ignored) {
                        }
                    }

            }
        }
        LOGGER.log(Level.INFO, "CustomDomainScheduleTask Completed...");
    }

    /**
     * The support address is both the recipient and the sender.
     */
    private static void sendMailToSupport(String sub, String msg) throws Exception {
        ZDBMailUtil.send(sub, msg, ZDBDomainAPI.getSupportMailId(), ZDBDomainAPI.getSupportMailId(), "system_generated", null);
    }

    private static void sendMailToUser(String toAddress, String sub, String msg) throws Exception {
        // Sent from the support address to the user only.
        ZDBMailUtil.send(sub, msg, toAddress, ZDBDomainAPI.getSupportMailId(), "system_generated", null);
    }

    private static void sendMailToUserAndSupport(String toAddress, String sub, String msg) throws Exception {
        String supportMailId = ZDBDomainAPI.getSupportMailId();
        // Unlike sendMailToUser, this uses the longer send overload and passes the support address
        // in one more address slot, along with two boolean flags and an empty string.
        ZDBMailUtil.send(sub, msg, toAddress, supportMailId, supportMailId, true, false, "", null, "system_generated", null, null);
    }

    private static void downgradeCustomDMTaskInTxn(final ZDBRequest req, final long domainId, final long adminZuid, final Long ownerSoid, final String zaid) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // The trial status is set to 2 and the domain disabled first; the domain's
                // last-modified time and the domain version are then updated to record the change.
                ZDBDomainAPI.changeCDMTrialStatus(domainId, 2);
                ZDBDomainAPI.changeCDMStatus(domainId, false);
                updateDMLastModTime(domainId);
                ZDBDomainAPI.updateDMVersion();
                // Cleanup of the analytics users, the links from other resources and the IP config
                // shares the same transaction. The admin's DB configs are flagged as modified
                // last.
                ZDBDomainAPI.deleteCDMUsersInAnalytics(adminZuid, ownerSoid, zaid, req);
                deleteCDMEntryInOtherResource(domainId, ownerSoid);
                ZDBDomainAPI.deleteDBIPConfig(adminZuid, ownerSoid);
                ZDBCacheAPI.setDBConfigsModifiedForAnUser(adminZuid);
                return true;
            }
        }, null);
    }

    private static void deleteCustomDMTaskInTxn(final long domainId, final String zaid, final long adminZuid) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // The portal is removed first. Local files, the analytics entry and the domain
                // version are touched only if that removal succeeded.
                boolean clientPortalDeleteStatus = ZRClientPortalAPI.deleteClientPortal(zaid);
                if (clientPortalDeleteStatus) {
                    ZDBDomainAPI.deleteCDMFiles(domainId);
                    ZDBDomainAPI.deleteCDMEntryInAnalytics(adminZuid);
                    ZDBDomainAPI.updateDMVersion();
                } else {
                    // Throwing here stops the cleanup, so no local data is removed while the
                    // portal still exists.
                    throw new RuntimeException("Client Portal not deleted in IAM End.");
                }
                return true;
            }
        }, null);
    }

    /**
     * Fills the same two template values, DEFAULT_DOMAINID as the template null object and
     * DOMAINID as the id in text form, into two update queries. These run first against the
     * owner's org namespace and then against the shared namespace.
     */
    private static void deleteCDMEntryInOtherResource(Long domainId, Long ownerSoid) throws Exception {
        Object[][] module = {
                {"DEFAULT_DOMAINID", TemplateAPI.NULL_OBJECT},
                {"DOMAINID", String.valueOf(domainId)}
        };

        String updateDBDomainQry = SQLQueryAPI.getSQLString("ZAUpdateDBDomainID", module);
        SQLQueryAPI.executeUpdate(updateDBDomainQry, new RptSQLAdapter(String.valueOf(ownerSoid)));

        String updateSharedDBDomainQry = SQLQueryAPI.getSQLString("ZAUpdateSharedDBDomainID", module);
        SQLQueryAPI.executeUpdate(updateSharedDBDomainQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    private static void updateDMLastModTime(Long domainId) throws Exception {
        // MILLI takes the time at the moment of this call, so it can differ slightly from
        // executeTask's currentTime.
        Object[][] subMod = {{"MILLI", System.currentTimeMillis()}, {"DMID", domainId}};
        SQLQueryAPI.executeUpdate("UpdateLastModifiedTime", subMod, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
}
