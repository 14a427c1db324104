/*
 * Cleans up, schema by schema, the data of users recorded as deleted. The generic
 * handleTableUpdates entry accepts only a slave adapter, builds an internal system request and
 * calls doDeleteUserDataCleanup. That loop reads candidate rows (ZUID, SAS user id, user type)
 * using the configured schedule counter value, checks the type, and checks whether the user's data
 * may be removed. If the user still owns databases, only those databases are updated. Otherwise
 * the code deletes the user's schedules, shared-namespace entries and per-user metadata, and flags
 * the audit row last. A failure for one user is logged and bumps that user's counter, and the loop
 * moves on to the next row.
 */
package com.adventnet.zoho.db.delete;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.sas.query.ZDBHandler;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state: every helper is static and receives the adapter, so one instance can
 * serve any number of schemas.
 */
public class ZDBDelUserDataCleanupHandler implements ZDBHandler {

    private static final Logger LOGGER = Logger.getLogger(ZDBDelUserDataCleanupHandler.class.getName());

    /**
     * Package-private, so instances are created only from this package, such as by the scheduled
     * task.
     */
    ZDBDelUserDataCleanupHandler() {

    }

    @Override
    public void handleTableUpdates(Adapter adapter) throws Exception {
        // Only a slave adapter carries the credForGetConn host and schema used in logs and
        // queries. Any other adapter, including null, is logged at INFO and skipped without an
        // exception.
        if(adapter != null && adapter instanceof RptSlaveAdapter) {
            handleTableUpdates((RptSlaveAdapter) adapter);
        } else {
            LOGGER.log(Level.INFO, "This handler work with only RptSlaveAdapter, but the received Adapter is {0}", adapter);
        }
    }

    /**
     * Public overload that can be called directly with a slave adapter. It wraps the cleanup with
     * start and end logs that name the host and schema.
     */
    public void handleTableUpdates(RptSlaveAdapter adapter) throws Exception {
        LOGGER.log(Level.INFO, "DeleteUserDataCleanup started at Host : {0} -- Schema : {1}", new Object[]{adapter.credForGetConn.ipAddr, adapter.credForGetConn.dbName});

        try {

            // The cleanup runs under an internal request labelled as the system schedule, with
            // user id -2, not under a real user.
            ZDBRequest req = new ZDBRequestInternalThreadImpl("System Schedule", "system@maker.example", null, -2L);
            doDeleteUserDataCleanup(req, adapter);
        } catch (Exception e) {
            // The exception is logged and then rethrown so the caller sees the failure. In that
            // case the "Ended" log below is not written.
            LOGGER.log(Level.SEVERE, "Stack Trace :: {0}", e);
            throw e;
        }

        LOGGER.log(Level.INFO, "DeleteUserDataCleanup Ended at Host : {0} -- Schema : {1}", new Object[]{adapter.credForGetConn.ipAddr, adapter.credForGetConn.dbName});
    }

    /**
     * Each row is handled on its own. Validation, the removability check and the delete or mark
     * step all sit inside one try, so a failure is confined to that user and recorded through its
     * schedule counter.
     */
    private static void doDeleteUserDataCleanup(ZDBRequest req, RptSlaveAdapter adapter) throws Exception {
        ArrayList<Object[]> dataCleanupDelUsersList = getDataCleanupDeleteUsers(adapter);
        // A null list ends the run early with a log. An empty list also does nothing, because the
        // loop simply never runs.
        if (dataCleanupDelUsersList == null) {
            LOGGER.log(Level.INFO, "No deleted users found at Host : {0} -- Schema : {1}", new Object[]{adapter.credForGetConn.ipAddr, adapter.credForGetConn.dbName});
            return;
        }
        Object[] delUserDets;
        int delUserCnt = dataCleanupDelUsersList.size();
        for (int i = 0; i < delUserCnt; i++) {
            delUserDets = dataCleanupDelUsersList.get(i);
            // Row layout is index 0 ZUID, index 1 SAS user id, index 2 user type. These casts sit
            // outside the per-user try, so a row of unexpected shape ends the whole run rather
            // than only this user.
            Long userZUID = (Long) delUserDets[0];
            Long sasUserID = (Long) delUserDets[1];
            String userType = (String) delUserDets[2];
            try {
                // validateUserType either returns true or throws. An unknown type therefore lands
                // in the catch below and bumps the counter.
                if (validateUserType(userZUID, userType)) {
                    if (checkUserAndUserDataCanBeRemoved(userZUID, userType, adapter)) {
                        Long dbCnt = getDBCountOfUser(userZUID, adapter);
                        // Metadata is removed only when the user owns no databases. While
                        // databases remain, only the update on those databases runs and all
                        // metadata stays in place.
                        if (dbCnt == 0) {
                            deleteMetaDataOfDelUser(userZUID, sasUserID, userType, adapter);
                        } else {
                            markDeleteUserDatabasesStatusToZero(userZUID, adapter);
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "error while doDeleteUserDataCleanup", ex);
                LOGGER.log(Level.SEVERE, "ZDBDelUserDataCleanupTask:: error while doDeleteUserDataCleanup for user:: {0}, Schema:: {1}", new Object[]{userZUID, adapter.credForGetConn.dbName});
                // Bumping the counter keys the audit row by ZUID. If this update itself throws,
                // the exception leaves the loop and ends the run for all remaining users.
                updateScheduleCounterValue(userZUID, adapter);
            }
        }
    }

    /**
     * The Long ZUID from the row is unboxed into the primitive parameter and bound as USER_ZUID
     * for the counter update.
     */
    private static void updateScheduleCounterValue(long zuid, RptSlaveAdapter adap) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZRUpdateDeleteUserDataAuditScheduleCounter",
                new Object[][]{
                    {"USER_ZUID", zuid},});
        SQLQueryAPI.executeUpdate(qry, adap);
    }

    private static ArrayList<Object[]> getDataCleanupDeleteUsers(RptSlaveAdapter adapter) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZDBGetDataCleanupDeleteUsers",
                new Object[][]{
                    {"SCHEDULE_COUNTER", ZDBGlobalSettings.get("zr.deleteuser.schedule.counter.val", "3")},});
        return SQLQueryAPI.getAsListOfArray(qry, adapter);
    }

    /**
     * Accepts exactly CLOSED_USER, MOVED_USER and INVALID_USER. Any other value throws, so the
     * method never returns false.
     */
    private static boolean validateUserType(Long userZUID, String userType) throws Exception {
        if (!(userType.equals("CLOSED_USER") || userType.equals("MOVED_USER") || userType.equals("INVALID_USER"))) {
            throw new RuntimeException("Invalid UserType of Deleted User :: " + userZUID + " UserType:: " + userType);
        }
        return true;
    }

    /**
     * CLOSED_USER is removable when the identity utility reports the ZUID as closed. MOVED_USER is
     * removable when the user's org resolves to a different host or schema than this adapter, or
     * when that lookup fails and the user is closed. INVALID_USER is removable when the org lookup
     * throws, or, with the setting enabled, when the org maps to a different ZUID. Every other
     * outcome throws, which the caller counts as a failure.
     */
    private static boolean checkUserAndUserDataCanBeRemoved(Long userZUID, String userType, RptSlaveAdapter adapter) throws Exception {
        // The same host-and-schema query is run against this adapter and against an adapter built
        // from the org id. The two results are then compared.
        String getHostAndSchemaQry = SQLQueryAPI.getSQLString("ZDBGetHostAndSchemaQry");
        if (userType.equals("CLOSED_USER")) {
            return ZDBZIDUtil.isClosedUser(userZUID);
        }
        // The org id is looked up once before branching, because both the MOVED_USER and
        // INVALID_USER branches need it.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
        if (userType.equals("MOVED_USER")) {
            Object[] hostAndSchema = SQLQueryAPI.getFirstResultAsArray(getHostAndSchemaQry, adapter);
            String hostName = (String) hostAndSchema[0];
            String schemaName = (String) hostAndSchema[1];
            Object[] actualHostAndSchema = null;
            try {
                // Running the query through an adapter built for the user's org id shows where
                // that org's data now lives.
                actualHostAndSchema = SQLQueryAPI.getFirstResultAsArray(getHostAndSchemaQry, new RptSQLAdapter(zsoId.toString()));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in MOVED_USER VALIDATION for ZUID -- {0} : StackTrace :: {1}", new Object[]{userZUID, ZDBGeneralUtil.getStackTraceAsString(ex)});
                // If the org cannot be reached but the user is closed, the data may still be
                // removed. Otherwise the lookup error propagates.
                if (ZDBZIDUtil.isClosedUser(userZUID)) {
                    return true;
                }
                throw ex;
            }
            if (actualHostAndSchema != null) {
                String actualHostName = (String) actualHostAndSchema[0];
                String actualSchemaName = (String) actualHostAndSchema[1];
                // Example: this schema is host A, schema s1, and the org resolves to host A,
                // schema s2. The schemas differ, so the method returns true. A null result, or an
                // exact match on both, falls through to the throw.
                if (!hostName.equals(actualHostName) || !schemaName.equals(actualSchemaName)) {
                    return true;
                }
            }
            throw new RuntimeException("Invalid MOVED_USER zuid --" + userZUID + " at Host_Schema " + hostName + "_" + schemaName);
        } else if (userType.equals("INVALID_USER")) {
            try {
                // The result is discarded here; only whether the query throws matters. An org that
                // cannot be reached counts as invalid and so removable.
                SQLQueryAPI.getFirstResultAsArray(getHostAndSchemaQry, new RptSQLAdapter(zsoId.toString()));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in INVALID_USER VALIDATION for ZUID -- {0} : StackTrace :: {1}", new Object[]{userZUID, ZDBGeneralUtil.getStackTraceAsString(ex)});
                return true;
            }
            LOGGER.log(Level.INFO, "DeleteUserDataCleanupHandler::Invalid user validation:: zuid::{0} zsoid::{1}", new Object[]{userZUID, zsoId});
            // The setting defaults to "false". By default a reachable org therefore always ends in
            // the exception below.
            if ("true".equals(ZDBGlobalSettings.get("zr.invaliduser.validate.if.valid", "false")) && (zsoId != null && !ZDBServiceOrgAPI.getAndValidateZuid(zsoId).equals(userZUID))) {
                return true;
            }
            throw new RuntimeException("Invalid UserType of Deleted User :: " + userZUID);
        } else {
            throw new RuntimeException("Invalid UserType of Deleted User :: " + userZUID);
        }
    }

    private static Long getDBCountOfUser(Long userZUID, RptSlaveAdapter adapter) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetUserDatabasesCountQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID},});
        // The first value of the count query is cast directly to Long and logged before it is
        // returned.
        Long dbCnt = (Long) SQLQueryAPI.getFirstValue(sql, adapter);
        LOGGER.log(Level.INFO, "Total DB count of user {0} -- {1}", new Object[]{userZUID, dbCnt});
        return dbCnt;
    }

    /**
     * Public, so other code can call it. It runs one update keyed by OWNER_ZUID over the user's
     * databases, passing true as the extra getSQLString argument, and it leaves all metadata in
     * place.
     */
    public static void markDeleteUserDatabasesStatusToZero(Long userZUID, RptSlaveAdapter adapter) throws Exception {
        String updateQry = SQLQueryAPI.getSQLString("ZDBDeleteLiveDatabasesOfUser",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                }, true);
        SQLQueryAPI.executeUpdate(updateQry, adapter);
    }

    /**
     * Steps run in order: look up the user's id range, delete import state and schedules only when
     * the range exists, delete shared-namespace rows, delete per-user metadata, then set the audit
     * flag. Any exception stops the sequence before the flag is set, so an unfinished user is
     * never marked as removed.
     */
    private static void deleteMetaDataOfDelUser(Long userZUID, Long sasUserID, String userType, RptSlaveAdapter adapter) throws Exception {
        Long startId = null;
        Long endId = null;
        String userRangeQry = SQLQueryAPI.getSQLString("ZDBGetUserIDRangeQry",
                new Object[][]{
                    {"SAS_USERID", sasUserID}
                });
        Object[] res = SQLQueryAPI.getFirstResultAsArray(userRangeQry, adapter);
        // A missing row, or a null bound, leaves startId or endId null. The range-based deletes
        // are then skipped, while the ZUID-based deletes still run.
        if (res != null) {
            startId = (Long) res[0];
            endId = (Long) res[1];
        }
        if (startId != null && endId != null) {
            LOGGER.log(Level.INFO, "ZUID -- {0} :: SasUserId -- {1} :: Range StartId -- {2} :: EndId -- {3} at host {4} and Schema {5} :: UserType {6}", new Object[]{userZUID, sasUserID, startId, endId, adapter.credForGetConn.ipAddr, adapter.credForGetConn.dbName, userType});
            deleteZDBImportStateEntry(userZUID, startId, endId, adapter);
            deleteSchedulesOfUser(userZUID, startId, endId, userType, adapter);
        }
        deleteCommonNameSpaceEntries(userZUID, startId, endId, userType);
        deleteDelUserRelatedMetadata(userZUID, adapter);
        updateDataRemovedFlagInAuditTable(userZUID, adapter);
    }

    /**
     * Deletes import state rows whose ids fall within the user's STARTID to ENDID range. The ZUID
     * parameter is not used in the query.
     */
    private static void deleteZDBImportStateEntry(Long userZUID, Long startId, Long endId, RptSlaveAdapter adapter) throws Exception {
        String zdbImportStateDelQry = SQLQueryAPI.getSQLString("ZDBImportStateDelQry",
                new Object[][]{
                    {"STARTID", startId},
                    {"ENDID", endId}
                });
        SQLQueryAPI.executeUpdate(zdbImportStateDelQry, adapter);
    }

    private static void deleteSchedulesOfUser(Long userZUID, Long startId, Long endId, String userType, RptSlaveAdapter adapter) throws Exception {
        // Returns early without a full range, matching the caller's own check, so the method can
        // also be called directly.
        if (startId == null || endId == null) {
            return;
        }
        // For closed users, each schedule is deleted one at a time through the scheduler utility.
        // For other types, one bulk delete query runs on this schema.
        if (userType.equals("CLOSED_USER")) {
            String getUserSchedulesQry = SQLQueryAPI.getSQLString("ZDBGetUserSchedulesQry",
                    new Object[][]{
                        {"STARTID", startId},
                        {"ENDID", endId}
                    });
            // The instance ids of the user's schedules are read from the query result. Each one is
            // later cast to Long as a job id.
            ArrayList scheduleList = SQLQueryAPI.getAsList(getUserSchedulesQry, 1, adapter);
            LOGGER.log(Level.INFO, "Schedule Count :: {0}", scheduleList.size());
            for (Object instanceId : scheduleList) {
                // The current thread-local is saved and restored in the finally block. This keeps
                // the caller's value intact even if deleteSchedule throws.
                Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
                try {
                    Long jobId = (Long) instanceId;
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(jobId);
                    ZDBSchedulerUtil.deleteSchedule(jobId);
                } finally {
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
                }
            }
        } else {
            String deleteUserSchedulesQry = SQLQueryAPI.getSQLString("ZDBDeleteUserSchedulesQry",
                    new Object[][]{
                        {"STARTID", startId},
                        {"ENDID", endId}
                    });
            SQLQueryAPI.executeUpdate(deleteUserSchedulesQry, adapter);
        }
        // For every user type, the email options, the scheduled emails and the mail schedule audit
        // rows in the id range are then removed, in that order.
        String scheduleEmailOptsDelQry = SQLQueryAPI.getSQLString("ZDBScheduleEmailOptsDelQry",
                new Object[][]{
                    {"STARTID", startId},
                    {"ENDID", endId}
                });
        String scheduledEmailsDelQry = SQLQueryAPI.getSQLString("ZDBScheduledEmailsDelQry",
                new Object[][]{
                    {"STARTID", startId},
                    {"ENDID", endId}
                });
        String mailScheduleAuditDelQry = SQLQueryAPI.getSQLString("ZDBMailScheduleAuditDelQry",
                new Object[][]{
                    {"STARTID", startId},
                    {"ENDID", endId}
                });
        SQLQueryAPI.executeUpdate(scheduleEmailOptsDelQry, adapter);
        SQLQueryAPI.executeUpdate(scheduledEmailsDelQry, adapter);
        SQLQueryAPI.executeUpdate(mailScheduleAuditDelQry, adapter);
    }

    /**
     * Only closed users have their shared-namespace rows removed. The other types keep them.
     */
    private static void deleteCommonNameSpaceEntries(Long userZUID, Long startId, Long endId, String userType) throws Exception {
        if (!userType.equals("CLOSED_USER")) {
            return;
        }
        // The queries are built before the callback and held in final locals, because the
        // anonymous class below can capture only effectively final variables.
        final String zdbSharedDatabaseDelQry = SQLQueryAPI.getSQLString("ZDBSharedDatabaseDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        final String zdbDFSFileConfigDelQry = SQLQueryAPI.getSQLString("ZDBDFSFileConfigDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        final String zrResourceNotificationDelQry = SQLQueryAPI.getSQLString("ZRResourceNotificationDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        final String zdbFreshUserInfoDelQry = SQLQueryAPI.getSQLString("ZDBFreshUserInfoDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        final String zrCustomDomainDelQry = SQLQueryAPI.getSQLString("ZRCustomDomainDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        // Entries in the shared namespace are removed together in a separate transaction
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // A new adapter built on the shared-info namespace org id points every delete at
                // that shared store rather than at this schema.
                Adapter adpt = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
                SQLQueryAPI.executeUpdate(zdbSharedDatabaseDelQry, adpt);
                SQLQueryAPI.executeUpdate(zdbDFSFileConfigDelQry, adpt);
                SQLQueryAPI.executeUpdate(zrResourceNotificationDelQry, adpt);
                SQLQueryAPI.executeUpdate(zdbFreshUserInfoDelQry, adpt);
                SQLQueryAPI.executeUpdate(zrCustomDomainDelQry, adpt);
                // The refresh tables list is deleted by id range, so it is skipped when the range
                // lookup found nothing.
                if (startId != null && endId != null) {
                    String zrRefreshTablesListDelQry = SQLQueryAPI.getSQLString("ZRRefreshTablesListDelQry",
                            new Object[][]{
                                {"STARTID", startId},
                                {"ENDID", endId}
                            });
                    SQLQueryAPI.executeUpdate(zrRefreshTablesListDelQry, adpt);
                }
                return true;
            }
        };
        // The callback data passed here is null, and executeCode does not use it.
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    /**
     * Each delete is keyed by OWNER_ZUID and runs right after its query is built. The first
     * failure stops the method and leaves the later tables untouched, and the exception reaches
     * the per-user catch in doDeleteUserDataCleanup.
     */
    private static void deleteDelUserRelatedMetadata(Long userZUID, RptSlaveAdapter adapter) throws Exception {
        String zdbUserPlanDelQry = SQLQueryAPI.getSQLString("ZDBUserPlanDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserPlanDelQry, adapter);
        String zdbUserPropsDelQry = SQLQueryAPI.getSQLString("ZDBUserPropsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserPropsDelQry, adapter);
        String zdbAPIReqFrequencyDelQry = SQLQueryAPI.getSQLString("ZDBAPIReqFrequencyDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbAPIReqFrequencyDelQry, adapter);
        String zdbUserAddOnsDelQry = SQLQueryAPI.getSQLString("ZDBUserAddOnsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserAddOnsDelQry, adapter);
        String zdbExportPropsDelQry = SQLQueryAPI.getSQLString("ZDBExportPropsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbExportPropsDelQry, adapter);
        String zrUserResourceDelQry = SQLQueryAPI.getSQLString("ZRUserResourceDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zrUserResourceDelQry, adapter);
        String zdbUserListDelQry = SQLQueryAPI.getSQLString("ZDBUserListDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserListDelQry, adapter);
        String zdbUserDeactivationsDelQry = SQLQueryAPI.getSQLString("ZDBUserDeactivationsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserDeactivationsDelQry, adapter);
        String zdbISCTicketDelQry = SQLQueryAPI.getSQLString("ZDBISCTicketDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbISCTicketDelQry, adapter);
        String zdbAPIFrequencySummaryQry = SQLQueryAPI.getSQLString("ZDBAPIFrequencySummaryDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbAPIFrequencySummaryQry, adapter);
        String zdbUserPurchaseHistoryDelQry = SQLQueryAPI.getSQLString("ZDBUserPurchaseHistoryDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserPurchaseHistoryDelQry, adapter);
        String zdbUserAPIResourcesDelQry = SQLQueryAPI.getSQLString("ZDBUserAPIResourcesDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserAPIResourcesDelQry, adapter);
        String zdbZServiceIntegInfoQry = SQLQueryAPI.getSQLString("ZDBZServiceIntegInfoDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbZServiceIntegInfoQry, adapter);
        String zdbUserDiskSizeDelQry = SQLQueryAPI.getSQLString("ZDBUserDiskSizeDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbUserDiskSizeDelQry, adapter);
        String zdbRebrandInfoDelQry = SQLQueryAPI.getSQLString("ZDBRebrandInfoDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbRebrandInfoDelQry, adapter);
        String zdbRecentItemsQry = SQLQueryAPI.getSQLString("ZDBRecentItemsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbRecentItemsQry, adapter);
        String zdbTrialUserDetailsDelQry = SQLQueryAPI.getSQLString("ZDBTrialUserDetailsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbTrialUserDetailsDelQry, adapter);
        String zdbBetaBonusDetailsDelQyr = SQLQueryAPI.getSQLString("ZDBBetaBonusDetailsDelQry",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                });
        SQLQueryAPI.executeUpdate(zdbBetaBonusDetailsDelQyr, adapter);
    }

    /**
     * Runs last in deleteMetaDataOfDelUser, so the removed flag is set only after every earlier
     * delete has succeeded.
     */
    private static void updateDataRemovedFlagInAuditTable(Long userZUID, RptSlaveAdapter adapter) throws Exception {
        String updateQry = SQLQueryAPI.getSQLString("ZDBSetDataRemovedFlagToTrueOfDelUser",
                new Object[][]{
                    {"OWNER_ZUID", userZUID}
                }, true);
        SQLQueryAPI.executeUpdate(updateQry, adapter);
    }

}
