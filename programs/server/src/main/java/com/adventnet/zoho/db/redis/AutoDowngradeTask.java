/*
 * Runs a two-phase ColDB downgrade, and the schedule's VALUE variable picks the phase. Phase 1
 * selects free-plan users whose plan config changed more than 30 days ago, and databases idle past
 * a configured interval. It marks them through SQL updates, clears their sync flags and sync
 * entries, and purges leftovers of databases at status 7. Phase 2 reads users from
 * GetDowngradedUsers and databases at status 6, drops their triggers and CDC tables, removes their
 * records and mails a summary. updateSchedulerInfo registers the two daily schedules that call
 * executeTask, and a failure on one user or database is mostly logged and skipped.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The STATS key space and ZR_TASK_DEFAULT_THREADPOOL_NAME used below come from RedisConstants.
 */
public class AutoDowngradeTask extends ZRTask implements RedisConstants {

    public static final Logger LOGGER = Logger.getLogger(AutoDowngradeTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        // updateSchedulerInfo sets VALUE to MARK_FOR_DOWNGRADE or DOWNGRADE_COLDB. Any value other
        // than MARK_FOR_DOWNGRADE runs Phase 2. Only Phase 2 is wrapped in a new transaction here,
        // while Phase 1 opens one per item itself.
        String funcName = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "VALUE");
        if (funcName.equals("MARK_FOR_DOWNGRADE")) {
            updateColDBMetaData();
        } else {
            ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                removeDowngradedDatabasesAndUsers();
                return true;
            }, null);
        }
    }

    private void updateColDBMetaData() throws Exception {
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "ColDB Downgrade scheduler Phase 1 started");
        try {
            String sql = SQLQueryAPI.getSQLString("COLDBGetCustomerList");
            // Copying into a HashSet drops duplicate ZUIDs, so a user returned in several rows is
            // checked and downgraded once.
            Set<Long> users = new HashSet<Long>(SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID)));
            // true selects the account-level path in downgradeFreeUser.
            downgradeFreeUsers(getFreePlanUsersFromList(users), true);
            sql = SQLQueryAPI.getSQLString("ColDBViewDBAloneUser");
            users = new HashSet<Long>(SQLQueryAPI.getAsList(sql, 2, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID)));
            // false selects the per-database path, which goes through downgradeDBForUser.
            downgradeFreeUsers(getFreePlanUsersFromList(users), false);
            // Databases already at status 7 have their sync entries and rows removed before the
            // inactivity scan runs.
            removeSyncEntriesForDeletedDatabases();
            downgradeInactiveDatabases(getInactiveDBList());
            LOGGER.log(Level.INFO, "Time taken for scheduler is {0}", System.currentTimeMillis() - startTime);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Auto Downgrade User Task Error : ", e);
            // The helpers catch errors for single users and databases, so what reaches this catch
            // is mostly a failure of the list queries; rethrowing makes the scheduler see it.
            throw e;
        }
    }

    /**
     * Keeps a user only if the IAM lookup returns non-null, the user is on a free plan, and the
     * plan config was modified more than 30 whole days ago. A user whose checks throw is logged
     * and left out.
     */
    private ArrayList<Long> getFreePlanUsersFromList(Set<Long> userList) {
        ArrayList<Long> freeUsers = new ArrayList<Long>();
        for (Long user : userList) {
            try{
                if(ZDBZIDUtil.getIamUser(user) != null && ZDBPaymentAPI.isFreePlan(user, null)){
                    // Integer division by 86,400,000 ms per day truncates. A change 30.9 days ago
                    // gives 30 and is skipped, and one 31 days ago gives 31 and qualifies.
                    long dateDiff = ((System.currentTimeMillis() - ZDBPaymentAPI.getUserPlanConfigModifiedTime(user, null))/(86400000));
                    if(dateDiff > 30)   freeUsers.add(user);
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Error while processing user {0}", String.valueOf(user));
                LOGGER.log(Level.SEVERE, "Stack Trace ", e);
            }
        }
        return freeUsers;
    }

    private ArrayList<Long> getInactiveDBList() {
        ArrayList<Long> inactiveDBList = new ArrayList<Long>();
        try {
            // Both settings are read on each run: the switch defaults to true and the interval
            // defaults to 200 days.
            if(Boolean.parseBoolean(ZDBGlobalSettings.get("coldb.downgrade.inactive.dbs", "true"))) {
                int interval = Integer.parseInt(ZDBGlobalSettings.get("coldb.downgrade.recently.accessed.interval", "200"));
                // Only databases at status 1 are candidates for the inactivity check.
                String sql = SQLQueryAPI.getSQLString("GetDowngradedDBAloneUsers", new Object[][]{ {"STATUS_FLAG", 1} });
                List dbList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACE));
                for(Object dbId : dbList) {
                    // The last access time is the score of the database id in the
                    // LASTACCESSTIME_DBIDS sorted set. A database with no score gives null and is
                    // never marked.
                    Double lastAccessTime = RedisAPI.zscore(STATS, "LASTACCESSTIME_DBIDS", dbId.toString());
                    // The L suffix keeps the product in long: 200 × 86,400,000 = 17,280,000,000
                    // ms, which is past the int range.
                    if(lastAccessTime != null && System.currentTimeMillis() - lastAccessTime > (interval * 86400000L)) {
                        inactiveDBList.add((long)dbId);
                    }
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting inactive Database list", e);
        }
        return inactiveDBList;
    }

    /**
     * Each database gets its own invokeInNewTransaction call. A failure is logged and the loop
     * moves on to the next id.
     */
    private void downgradeInactiveDatabases(ArrayList<Long> inactiveDBList) {
        for(Long dbId : inactiveDBList) {
            try {
                ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                    downgradeInactiveDB(dbId);
                    return true;
                }, null);
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while downgrading inactive dbs ", e);
            }
        }
    }

    private void downgradeInactiveDB(long dbId) throws Exception {
        // Status 6 is the value getDowngradedDatabases reads in Phase 2, so this update queues the
        // database for trigger and CDC removal.
        String sql = SQLQueryAPI.getSQLString("UpdateStatusForColDBConfiguredDB", new Object[][]{ {"DBID", dbId}, {"STATUS_FLAG", 6} });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        ColDBAdminUtil.removeAllSyncFlagBitPositions(dbId);
        // The third argument true is the same position removeSyncEntriesForDeletedDatabase passes
        // as allNodes.
        ColDBAdminUtil.removeDBIDSyncEntry(dbId, "", true);
        LOGGER.log(Level.INFO, "DB {0} marked for downgrade from ColDB due to inactivity", dbId);
    }

    /**
     * Both downgrade paths call this after the status update, so these three user properties are
     * deleted for every downgraded user.
     */
    private static void removeUserPropsIfExists(long zuId) throws Exception {
        ZDBUserProps.deleteUserProps("sharecriteria.caseinsensitive.enable", zuId);
        ZDBUserProps.deleteUserProps("dbonly.coldb.engine.enable", zuId);
        ZDBUserProps.deleteUserProps("coldb.dbalone.createdb.controllers", zuId);
    }

    /**
     * Each user runs in its own invokeInNewTransaction call. A failure logs only the ZUID, with no
     * stack trace, and the loop continues.
     */
    private void downgradeFreeUsers(ArrayList<Long> userList, boolean isColDBUserAccountLevel) {
        for(Long user : userList) {
            try {
                ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                    downgradeFreeUser(user, isColDBUserAccountLevel);
                    return true;
                }, null);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while downgrading user {0}", String.valueOf(user));
            }
        }
    }

    private void downgradeFreeUser(Long user, boolean isColDBUserAccountLevel) throws Exception {
        // The account-level path clears the user's sync flag bits, marks the user inactive, and
        // removes all sync entries for the ZUID before deleting the user properties.
        if(isColDBUserAccountLevel) {
            ColDBAdminUtil.removeAllSyncFlagBitPositions(user);
            String sql = SQLQueryAPI.getSQLString("MarkColDBUserAsInactive", new Object[][]{ {"ZUID", user} });
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
            ColDBAdminUtil.removeAllSyncEntriesForZUID(user, true);
            removeUserPropsIfExists(user);
        } else {
            downgradeDBForUser(user);
        }
        LOGGER.log(Level.INFO, "User {0} marked for downgrade from ColDB", user);
    }

    /**
     * Returns the database id list as text from List.toString, for example "[101, 102]" for two
     * databases.
     */
    public static String downgradeDBForUser(long user) throws Exception {
        String sql = SQLQueryAPI.getSQLString("CheckIfAnyColDBExistsForZUID", new Object[][] { {"OLD_ZUID", user} });
        // The database list is read before MarkColDBDBAloneUserAsInactive runs, and the loop below
        // then clears flags and sync entries for each id in it.
        List dbList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));

        sql = SQLQueryAPI.getSQLString("MarkColDBDBAloneUserAsInactive", new Object[][]{ {"ZUID", user} });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));

        // Each element is cast to long, so the query must yield Long values.
        for(Object dbId : dbList) {
            // Remove per db flag
            ColDBAdminUtil.removeAllSyncFlagBitPositions((long) dbId);
            ColDBAdminUtil.removeDBIDSyncEntry((long) dbId, "", true);
        }
        removeUserPropsIfExists(user);
        return dbList.toString();
    }


    private void removeSyncEntriesForDeletedDatabases() throws Exception {
        String getDeletedDatabases = SQLQueryAPI.getSQLString("GetDowngradedDBAloneUsers", new Object[][]{ {"STATUS_FLAG", 7} });
        // Each row is [dbId, zuId], matching the argument order of
        // removeSyncEntriesForDeletedDatabase.
        ArrayList<Object[]> deletedDBList = SQLQueryAPI.getAsListOfArray(getDeletedDatabases, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        for(Object[] dbDet : deletedDBList) {
            try {
                ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                    removeSyncEntriesForDeletedDatabase((long) dbDet[0], (long) dbDet[1], true);
                    return true;
                }, null);
            } catch (Exception e) {
                // A failed database is logged by id only, and the remaining rows are still
                // processed.
                LOGGER.log(Level.SEVERE, "Exception occurred while removing entries for deleted Database {0}", String.valueOf(dbDet[0]));
            }
        }
    }

    /** With allNodes, the sync flags of every node go too. */
    public static void removeSyncEntriesForDeletedDatabase(Long dbId, Long zuId, boolean allNodes) throws Exception {
        ColDBAdminUtil.removeAllSyncFlagBitPositions(dbId);
        ColDBAdminUtil.removeDBIDSyncEntry((long) dbId, "", allNodes);
        // The ColDBDeleteDBAloneUser update is keyed by both the database id and the ZUID, and it
        // runs only after both sync cleanups succeed.
        String updateStatus = SQLQueryAPI.getSQLString("ColDBDeleteDBAloneUser", new Object[][] { {"DBID", dbId}, {"ZUID", zuId} });
        SQLQueryAPI.executeUpdate(updateStatus, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
    }

    private void removeDowngradedDatabasesAndUsers() {
        try {
            long startTime = System.currentTimeMillis();
            ArrayList<Long> userList = new ArrayList<Long>();
            ArrayList<Long> dbList = new ArrayList<Long>();
            LOGGER.log(Level.INFO, "ColDB Downgrade scheduler Phase 2 started");
            // The 2-hour budget is 7,200,000 ms. It is checked after each item, so a run can
            // exceed it by the time one item takes.
            long duration = 2 * 60 * 60 * 1000;    // 2 Hours
            boolean timeout = false;
            // Both lists are read once before any removal starts. Items added later are left for
            // the next run.
            ArrayList<Long> downgradedUsers = getDowngradedUsers();
            ArrayList<Object[]> downgradedDatabases = getDowngradedDatabases();

            for (Long zuId : downgradedUsers) {
                // removeTriggersForDB logs its own exceptions and rethrows them for a user. A user
                // whose removal failed is left out of userList and the mail.
                try {
                    ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                        removeTriggersForDB(zuId, null);
                        return true;
                    }, null);
                    // Reached only if the transaction call returns normally, which is why a user
                    // whose removal threw is missing from the mail.
                    userList.add(zuId);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while downgrading user {0}", String.valueOf(zuId));
                }
                if ((System.currentTimeMillis() - startTime) > duration) {
                    timeout = true;
                    break;
                }
            }

            // Rows are [dbId, zuId]. They are passed swapped to match removeTriggersForDB's (zuId,
            // dbId) parameter order.
            for (Object[] downgradedDB : downgradedDatabases) {
                ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                    removeTriggersForDB((long) downgradedDB[1], (long) downgradedDB[0]);
                    return true;
                }, null);
                // removeTriggersForDB logs and swallows failures for a single database, so each
                // database the loop reaches is added to dbList.
                dbList.add((long) downgradedDB[0]);
                if ((System.currentTimeMillis() - startTime) > duration) {
                    timeout = true;
                    break;
                }
            }
            // The summary goes out whether or not the budget ran out. An exception that reaches
            // the outer catch skips the mail entirely.
            sendMail(userList, dbList, timeout);
            if(timeout) LOGGER.log(Level.INFO, "User Downgrade scheduler timed out");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during downgrading schedule", e);
        }
    }

    /**
     * Returns an empty list if the query fails, and the log line carries no stack trace.
     */
    private ArrayList<Object[]> getDowngradedDatabases() {
        //Collecting a list of databases and its zuids in which database alone plan is downgraded
        ArrayList<Object[]> downgradedDatabases = new ArrayList<Object[]>();
        try {
            String getDowngradedDBAloneUserList = SQLQueryAPI.getSQLString("GetDowngradedDBAloneUsers", new Object[][]{ {"STATUS_FLAG", 6} });
            downgradedDatabases = SQLQueryAPI.getAsListOfArray(getDowngradedDBAloneUserList, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting DB Alone users marked for downgrade in ColDB");
        }
        return downgradedDatabases;
    }

    /**
     * Returns an empty list if the query fails. Phase 2 then processes no users but still handles
     * databases.
     */
    private ArrayList<Long> getDowngradedUsers() {
        //Collecting a list of users in which account plan is downgraded
        ArrayList<Long> downgradedUsers = new ArrayList<Long>();
        try {
            String getDowngradedUserList = SQLQueryAPI.getSQLString("GetDowngradedUsers");
            downgradedUsers = SQLQueryAPI.getAsList(getDowngradedUserList, 1, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting users marked for downgrade in ColDB");
        }
        return downgradedUsers;
    }

    private void removeTriggersForDB(long zuId, Long dbId) {
        // A null dbId selects the account path, which covers every database of the user. A
        // non-null dbId handles that one database only.
        boolean isColDBUserAccount = (dbId == null);
        String errorMsg = isColDBUserAccount ? "User :" + zuId : "DB :" + dbId;
        try {
            if(isColDBUserAccount) {
                //For users with an account plan, all their databases are downgraded
                List dbList = AdminAction.getDBListFromZUID(zuId);
                for(Object db : dbList) {
                    ColDBAdminUtil.dropTriggersAndCDCTablesForDB(zuId, (long) db);
                    // Pauses 2 s after each database, so a user with 5 databases spends at least
                    // 10 s sleeping.
                    Thread.sleep(2000);
                }
                // RemoveColDBUser runs only after triggers and CDC tables are dropped for all of
                // the user's databases.
                String sql = SQLQueryAPI.getSQLString("RemoveColDBUser", new Object[][]{ {"ZUID", zuId} });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
                LOGGER.log(Level.INFO, "Downgraded user : {0}", zuId);
            } else {
                //Individual databases with database alone plan alone downgraded.
                ColDBAdminUtil.dropTriggersAndCDCTablesForDB(zuId, dbId);
                ColDBAdminUtil.removeVWDBUserAloneDatabase(dbId, zuId);
                Thread.sleep(2000);
                LOGGER.log(Level.INFO, "Downgraded DB : {0}", dbId);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while Downgrading {0}", errorMsg);
            LOGGER.log(Level.SEVERE, "Stack Trace ", e);
            // Only account failures are rethrown, wrapped unchecked, so the Phase 2 user loop can
            // leave that user out. Database failures stop here.
            if(isColDBUserAccount) throw new RuntimeException(e);
        }
    }


    public static void sendMail(ArrayList<Long> userList, ArrayList<Long> dbList, boolean isTimeout) throws Exception {
        String subject = "ADVANCED ENGINE DOWNGRADE TASK STATUS";
        String message = "";
        StringBuilder sb = new StringBuilder();
        try {
            // The body is HTML, using br, hr and h2 tags, with the server URL and a bold status.
            sb.append("Team,<br><br> GRID : ").append(ZDBGeneralUtil.getAnalyticsServerUrl()).append(" <b>");
            sb.append(isTimeout ? "timed out" : "Completed Successfully").append("</b><br><br>");
            sb.append("<hr><h2> Downgraded user list (").append(userList.size()).append(")").append("</h2>");
            // The lists are appended through their toString form, for example "[11, 12]".
            sb.append(userList);
            sb.append("<br><hr><h2> Downgraded DB list (").append(dbList.size()).append(")").append("</h2>");
            sb.append(dbList);
        } catch(Exception e){
            // On failure the subject gets a prefix, and the exception message is appended after
            // whatever part of the body was already built.
            subject = "Failure - " + subject;
            message = "Exception : " +  e.getMessage();
            LOGGER.log(Level.SEVERE, "Excpetion while creating mail ", e);
        }
        // The recipient comes from the zdb.user.movement.mail setting with a fallback address. The
        // same value is passed for both address arguments of send.
        String mail = ZDBGlobalSettings.get("zdb.user.movement.mail","ops-team@mail.example");
        // The send is outside the try, so a mail goes out even when building the body failed.
        // Errors from sending propagate to the caller.
        ZDBMailUtil.send(subject, sb.toString()+message, mail, mail, "system_generated", null);
    }

    public static void updateSchedulerInfo() throws Exception {
        // The caller's thread local is saved here and restored in finally, so the domain switch
        // below never outlives this method, even on error.
        Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
        try {
            threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            // The share-info domain is set so the schedules are stored under that namespace.
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            // The task name, the class and the variable name VALUE tie both schedules to
            // executeTask, which reads VALUE to choose the phase.
            String[] task_name_class = {"AutoDowngradeTask", "com.adventnet.zoho.db.redis.AutoDowngradeTask", "VALUE"};
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            // Registers the Phase 1 schedule with VALUE set to MARK_FOR_DOWNGRADE, on a daily
            // spec.
            ZDBSchedulerUtil.updateSchedule("MARK_FOR_DOWNGRADE", "java.lang.String", "6,30_daily", task_name_class, true, null, Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE), null, true, ZR_TASK_DEFAULT_THREADPOOL_NAME);
            // Registers the Phase 2 schedule with VALUE set to DOWNGRADE_COLDB, on its own daily
            // spec.
            ZDBSchedulerUtil.updateSchedule("DOWNGRADE_COLDB", "java.lang.String", "7,30_daily", task_name_class, true, null, Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE), null, true, ZR_TASK_DEFAULT_THREADPOOL_NAME);
            LOGGER.log(Level.INFO, "Schedule Info update for Auto Downgrade Scheduler");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error While performing Downgrade Schedule", e);
        } finally {
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
        }
    }
}
