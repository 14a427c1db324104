/*
 * Migrates the private-link columns of DB objects, one owning user at a time. migration() runs
 * handleMigration in a new transaction. handleMigration lists the users whose OWNER_ZUID equals
 * their USER_ZUID. For each user still unmarked, it sets the thread-local domain to that user's
 * service ZSOID, reads their objects that have an encrypted private-link key, and sends them in
 * batches to a templated update, each batch in its own transaction call. A user property then
 * marks the user as done. A failure for one user is logged, and the loop continues with the next.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5360 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5360.class.getName());
    private static OPMigrationHandler5360 instance = null;

    public static OPMigrationHandler5360 getInstance(){
        if(instance == null){
            instance = new OPMigrationHandler5360();
        }
        return instance;
    }

    public void migration(){
        try {
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                
                handleMigration();
                
                return true;
                
            }, null);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Migration Failed: Stack Trace : ", e);
        }
    }

    private void handleMigration() {
        try {
            // The batch size comes from a global setting and defaults to 10000. A non-numeric
            // value throws here, before any user is processed.
            Long maxRowCnt = Long.parseLong(ZDBGlobalSettings.get("zr.dbobj.migration.maxrowcount","10000"));
            String userListQuery = "select OWNER_ZUID,ZSOID from ZDBUserList where OWNER_ZUID = USER_ZUID";
            ArrayList<Object[]> userList = SQLQueryAPI.getAsListOfArray(userListQuery, null);
            for (Object[] userDet : userList) {
                Long userZuId = Long.parseLong(userDet[0].toString());
                try {
                    LOGGER.log(Level.SEVERE, "Private link Migration started for  user : {0} ", userZuId);
                    // A missing property yields "-1", which is the only value that leads to
                    // migration. A user whose property holds "true", as written below, is skipped
                    // on a rerun.
                    String isMigDone = ZDBUserProps.getUserProp("DBOBJ_PRIVATELINK_MIG_DONE", null, userZuId, "-1");
                    Long userZsoId = ZDBServiceOrgAPI.getServiceZSOID(userZuId);
                    if (isMigDone.equals("-1") && userZsoId != -9753) { // No i18n
                        // The domain is set to this user's ZSOID before their objects are read and
                        // updated.
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(userZsoId.toString());
                        String query = "select a.ID,a.ENCRYPTED_PRIVATELINKKEY,a.PRIVATELINKPASSWORD from ZDBDBObject a inner join ZDBDatabase b on a.DBID = b.ID where a.ENCRYPTED_PRIVATELINKKEY is not null and b.OWNER_ZUID = " + userZuId ; // No i18n
                        ArrayList<Object[]> zdbobjList = SQLQueryAPI.getAsListOfArray(query, null);
                        LOGGER.log(Level.SEVERE, " Total Rows in ZDBDBObject : {0} ", zdbobjList.size());
                        List<Object[]> rows = new ArrayList<>();
                        // Rows are flushed when the batch reaches maxRowCnt or at the last row.
                        // With a limit of 10000 and 25000 rows, flushes happen at i=9999, 19999
                        // and 24999, the last one holding 5000 rows. A limit of 0 never matches
                        // after an add, so one batch holds every row.
                        for (int i = 0; i < zdbobjList.size(); i++) {
                            Object[] row = zdbobjList.get(i);
                            Long objId = (Long) row[0];
                            String encPrivatekey = (String) row[1];
                            String plPswd = (String) row[2];
                            rows.add(new Object[]{objId, encPrivatekey, plPswd});
                            if (rows.size() == maxRowCnt || (i+1 == zdbobjList.size())) {
                                // The SQL string is built before rows.clear(), so clearing the
                                // list afterwards does not change the statement being run.
                                String updateDbobjQuery = SQLQueryAPI.getSQLString("ZDBDBobjectPLColumnMigOP", new Object[][]{{"ROWS", rows}}, true);
                                updateQueryInTransaction(updateDbobjQuery,userZsoId);
                                rows.clear();
                            }
                        }
                    }
                    // This line runs whether or not the if body ran. A user skipped because of the
                    // ZSOID check, or one already marked, is therefore also set to "true".
                    updateUserPropInTransaction("DBOBJ_PRIVATELINK_MIG_DONE", "true", userZuId); // No i18n
                    LOGGER.log(Level.SEVERE, "Private link Migration ended for  user : {0} ", userZuId);
                } catch (Exception ex) {
                    // The exception is passed as a message parameter, so the log shows its string
                    // form but no stack trace.
                    LOGGER.log(Level.SEVERE, "Exception occurred for user {0} Exception :: {1}", new Object[]{userZuId, ex});
                }
            }
            LOGGER.info("Private Link Migration Completed");
        } catch (Exception e) {
            LOGGER.info("Private Link Migration Failed");
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * Runs one update statement with a null adapter inside TransactionUtil.invokeInTransaction.
     * Any exception propagates to the caller, which in handleMigration ends that user's migration
     * before the user is marked done.
     */
    public static void updateQueryInTransaction(String query,Long nameSpace) throws Exception {
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate(query, null);
                return true;
            }
        }, null);
    }

    /**
     * Writes one user property inside TransactionUtil.invokeInTransaction, so the per-user done
     * marker is written in its own transaction call, separate from the batch updates.
     */
    public static void updateUserPropInTransaction(String propName , String propValue , Long userZuId) throws Exception {
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ZDBUserProps.updateUserProp(propName, propValue, userZuId);
                return true;
            }
        }, null);
    }
}
