/*
 * Reassigns the workspaces of a fixed list of accounts to the admin user and then deletes those
 * accounts. Per-email progress is kept in a JSON object loaded from the system property
 * zrop.default.accounts.removal.status and saved back to it. executeTask moves workspaces first,
 * then deletes users, then saves the status; moveWorkSpaceToAdmin also saves after its own loop.
 * An email's status becomes 1 once its workspaces are moved and 0 once its IAM user is gone, so a
 * rerun skips finished steps and areAllEmailsDeleted can report completion.
 */
package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultAccountsRemovalTask extends ZRTask {
    /**
     * Accounts handled by this task, in processing order; progress for each one is keyed in status
     * by this exact email string.
     */
    private final ArrayList<String> emails = new ArrayList(Arrays.asList("crew+member@vendor.example",
            "layouts@vendor.example",
            "faults@vendor.example",
            "columnstore@vendor.example",
            "crew-msp+members@vendor.example",
            "demo-data@vendor.example"
    ));
    private final Logger logger = Logger.getLogger(DefaultAccountsRemovalTask.class.getName());
    /**
     * Read once when the task object is built, with "{}" when the property is unset. Every method
     * of the instance reads and updates this same object, and it reaches storage only through
     * updateOrInsertSysPropValue.
     */
    private final JSONObject status = new JSONObject(ZDBGeneralUtil.getPropFromConfiguration("zrop.default.accounts.removal.status", "{}"));;
    /**
     * IAM lookup name of the user that receives the workspaces and under whose request the
     * deletion runs.
     */
    private final String admin_username = "admin";
    /**
     * Per-email status codes; a missing entry reads as -1 through optInt, meaning neither step has
     * been recorded.
     */
    private final int deleted = 0;
    private final int workspace_moved = 1;
    /**
     * The order matters: deletion skips only emails already at status 0, so workspaces must be
     * reassigned before their owners are removed. The final save records the deleted marks set by
     * deleteMigratedUsers.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        //move all work spaces from users to admin
        moveWorkSpaceToAdmin();
        //remove all users after migration is success
        deleteMigratedUsers();
        //update JSON in ZDBSystemProp
        ZDBUtil.updateOrInsertSysPropValue("zrop.default.accounts.removal.status",status.toString());

    }

    /**
     * Emails with no IAM user are skipped here and are later marked deleted by
     * deleteMigratedUsers. Each remaining email whose status is neither 0 nor 1 is migrated in its
     * own new transaction, so one account's updates commit or fail apart from the others.
     */
    public void moveWorkSpaceToAdmin() throws Exception {
        // Iterate through email list, move each existing user's dbs to admin and update json status
        for(String email: emails){
            User user = ZDBZIDUtil.getIamUser(email);
            if(user==null) continue;
            Long zuId = Long.valueOf(user.getZuid());
            // The ZSOID is used here only for the log line below.
            Long zsoId = getZSOID(user, zuId);
            logger.log(Level.INFO, "Started Migration for account with zuid - {0} and zsoid - {1}", new Object[]{zuId, zsoId});
            int userStatus = status.optInt(email, -1);
            if(userStatus != deleted && userStatus != workspace_moved) {
                TransactionUtil.InvokeInsideTransaction callback = callBackdata -> {
                    moveDatabases(zuId, email);
                    return true;
                };
                TransactionUtil.invokeInNewTransaction(callback, null);
            }
        }
        // Saving here keeps the workspace_moved marks even if deleteMigratedUsers later throws,
        // because executeTask would then never reach its own save.
        ZDBUtil.updateOrInsertSysPropValue("zrop.default.accounts.removal.status",status.toString());
    }

    /**
     * A zaId is passed only for client-portal users; for any other user it is null. If the lookup
     * throws or returns null, the fixed fallback value is returned, so callers never get null.
     */
    private Long getZSOID(User user, Long zuId) {
        Long zsoId = null;
        try {
            String zaId = Optional.ofNullable(user).filter(User::isClientPortalUser).map(User::getZaid).orElse(null);
            zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId, zaId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to fetch ZSOID for the user with zuid - {0} due to exception", new Object[]{zuId, e.getStackTrace()});
        }
        // Fallback zsoid when the lookup fails
        return Optional.ofNullable(zsoId).orElse(-9753L);
    }

    /**
     * Candidates are all emails not yet at status 0, including any whose workspaces were never
     * marked as moved. Only candidates that still resolve to an IAM user are passed to
     * deleteUsers, and a failed lookup counts as missing. Afterwards every candidate that no
     * longer resolves, or whose lookup throws, is marked 0, so users removed by this call are
     * marked in the same run. Example: a candidate at status 1 is deleted, its lookup then returns
     * null, and its status becomes 0.
     */
    private void deleteMigratedUsers() throws Exception {
        // Every listed email not yet marked deleted is considered; only those that still have an
        // IAM user are passed for deletion.
        String[] toBeDeletedUsers = emails.stream().filter(email -> status.optInt(email, -1) != deleted).toArray(String[]::new);
        //Set dummyRequest
        ZDBRequestInternalThreadImpl dummyRequest = (ZDBRequestInternalThreadImpl) InitialSetup.setDummyRequestForZROP(admin_username);
        dummyRequest.setAttribute("IGNOREEXCLUDEDUSERS", Boolean.TRUE);

        //Create an object for ZROPUserMgmtHandler
        ZROPUserMgmtHandler zropUserMgmtHandler = new ZROPUserMgmtHandler();
        //Call the delete method with required arguments
        String[] existingUsers = Arrays.stream(toBeDeletedUsers).filter(email -> { try { return ZDBZIDUtil.getIamUser(email) != null; } catch (Exception e) { return false; } }).toArray(String[]::new);
        // deleteUsers is skipped entirely when no candidate still exists in IAM.
        if (existingUsers.length > 0) {
            zropUserMgmtHandler.deleteUsers(dummyRequest,existingUsers);
        }
        Arrays.stream(toBeDeletedUsers).forEach(email -> {
            try {
                // Set deleted status to emails which are not in IAM
                User user = ZDBZIDUtil.getIamUser(email);
                if(user==null) {
                    status.put(email,deleted);
                }
            } catch (Exception e) {
                // Set deleted status to emails which are not in IAM
                status.put(email,deleted);
            }
        });
    }

    /**
     * Looks up the admin user again on every call and uses its zuid, ZSOID and verified email as
     * the new owner data. The status is set to 1 at the end even when the user owns no workspace.
     */
    private void moveDatabases(Long zuId, String email) throws Exception {
        logger.log(Level.INFO, "Started Migration for account with zuid - {0} with email - {1}", new Object[]{zuId, email});
        //Get Zuid,Email,Zsoid for admin
        User adminUser = ZDBZIDUtil.getIamUser(admin_username);
        Long adminZuId = Long.valueOf(adminUser.getZuid());
        Long adminZsoId = getZSOID(adminUser, adminZuId);
        String adminEmail = adminUser.getVerifiedPrimaryEmail();
        //Get metadata adapter
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        //Get all dbs of user
        String query = "select id from ZDBDatabase WHERE owner_zuid = "+zuId+";";
        // Ids are read before ownership moves, because afterwards this query would no longer find
        // them; they drive the cache refresh below.
        ArrayList<Object[]> dbList = SQLQueryAPI.getAsListOfArray(query,adapter);
        logger.log(Level.INFO, "Total workspaces count for user {0} is {1}", new Object[]{zuId, dbList.size()});
        if(!dbList.isEmpty()) {
            // The value is appended to the end of each name: one listed account gets _OP_SAMPLE
            // and every other account gets _OP.
            String prefix = email.equals("demo-data@vendor.example") ? "_OP_SAMPLE" : "_OP";
            //Update Database,ZDBDatabase,Update Name and createdByService
            String updateNameAndService = String.format("UPDATE ZDBDatabase SET createdbyservice = 'opservice', name = CONCAT(name, '%s') WHERE owner_zuid = %d AND createdbyservice !='opservice';",prefix,zuId);
            //Update ZDBSharedDatabase,Move workspace to admin owner_zid,Update Name and createdByService
            String updateSharedDatabases = String.format("UPDATE ZDBSharedDatabase SET name = concat(name,'%s'),owner_zuid = %d, zsoid = %d,createdbyservice = 'opservice' where owner_zuid = %d and createdbyservice != 'opservice';",prefix,adminZuId,adminZsoId,zuId);
            //Update ZDBFormulaColumn,Move all formulas from user to admin
            String moveFormulas = String.format("update ZDBFormulaColumn set user_zuid = %d, modified_by = %d where user_zuid = %d;",adminZuId,adminZuId,zuId);
            // Quotes in the email are escaped for the SQL literal
            String updatePermissions = String.format("UPDATE ZDBViewPermission SET EMAILID = '%s', SHAREDTO = %d WHERE SHAREDTO = %d and objid in \n(select a.id from ZDBDBObject a INNER JOIN ZDBDatabase b ON a.dbid = b.id WHERE b.OWNER_ZUID = %d);",adminEmail == null ? null : adminEmail.replace("'", "''"),adminZuId,zuId,zuId);
            //Update ZDBDBObject,Move workspace object to admin owner_zid
            String moveObjects = String.format("UPDATE ZDBDBObject b SET OWNER_ZUID = %d, MODIFIEDBY_ZUID = %d, DESIGNMODBY_ZUID = %d FROM ZDBDatabase a WHERE a.ID = b.DBID AND b.OWNER_ZUID = %d;",adminZuId,adminZuId,adminZuId, zuId);
            //Update ZDBDatabase,Move workspace to admin owner_zid and my_workspace owner_zsoid
            String moveDataBase = String.format("UPDATE ZDBDatabase SET OWNER_ZUID = %d, ZSOID = %d, MODIFIEDBY_ZUID = %d WHERE OWNER_ZUID = %d;", adminZuId, adminZsoId, adminZuId, zuId);
            // All six updates match on the user's zuid, so their order matters. The name update
            // and the permission subquery filter ZDBDatabase on owner_zuid, so they must run while
            // the user still owns those rows, and moveDataBase changes that owner last. The
            // createdbyservice != 'opservice' filters keep a rerun from appending the suffix
            // twice; for example, Sales becomes Sales_OP once.
            SQLQueryAPI.executeUpdate(updateNameAndService, adapter);
            SQLQueryAPI.executeUpdate(updateSharedDatabases, adapter);
            SQLQueryAPI.executeUpdate(moveFormulas, adapter);
            SQLQueryAPI.executeUpdate(updatePermissions, adapter);
            SQLQueryAPI.executeUpdate(moveObjects, adapter);
            SQLQueryAPI.executeUpdate(moveDataBase, adapter);
            //Set cache for each workspace
            for (Object[] db : dbList) {
                //Get workspace id
                Long dbid = (Long) db[0];
                //Set cache
                ZDBCacheAPI.setDBConfigModified(dbid);
                // Object-level config is flagged with the admin's zuid, since the admin now owns
                // these objects.
                ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbid, adminZuId);
            }
        }
        // This is reached even when the list is empty, so an account that owns no workspace is
        // still marked as moved.
        status.put(email,workspace_moved);
        logger.log(Level.INFO, "Completed Migration for account with zuid - {0} with email - {1}", new Object[]{zuId, email});
    }

    /**
     * True only when every listed email has status 0 in this instance's status object; an email
     * with no entry reads as -1 and makes the result false.
     */
    public boolean areAllEmailsDeleted(){
        return emails.stream().allMatch(email -> status.optInt(email, -1) == deleted);
    }
}
