/*
 * Holds one-off data migrations for on-premise upgrades, each a public method run on one lazily
 * created shared instance. m48_catchup_migration chains four of them in a fixed order, and the
 * others are called on their own. Most steps load named SQL through SQLQueryAPI and run it on the
 * resource metadata adapter, either inside a TransactionUtil callback or by joining an existing
 * transaction through EXISTING_OR_CREATE_TXN. The mail-schedule migration relies on the private
 * helpers at the end to resolve a recipient's ZUID. Those helpers then decide, from admin lists
 * and view permissions, whether the scheduled view is shared with that recipient.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.metadata.ViewPermissionConfig;
import com.adventnet.zoho.db.metadata.ZAViewPermissionHandler;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.sas.ZDBPersistenceTxnReq;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SHAREINFONAMESPACEZSOID, used unqualified in notificationIDMigration, is inherited through
 * ZDBSecurityConstants.
 */
public class OPMigrationHandler4500 implements ZDBSecurityConstants 
{
    
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4500.class.getName());
    private static OPMigrationHandler4500 migration = null;
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OPMigrationHandler4500 getInstance() 
    {
        if (migration == null) 
        {
            migration = new OPMigrationHandler4500();
        }
        return migration;
    }

    /**
     * zdbVariableNewModelMigration logs its own failures, so only the three later steps can throw
     * out of here. An exception from one of them skips the steps after it.
     */
    public void m48_catchup_migration() throws Exception
    {
        zdbVariableNewModelMigration ();
        zaM44D2PercSubTypeAddMig();
        zaM46GeometrySubTypeAdditionMigration();
        notificationIDMigration ();
    }
    
    public void handleMigrationForNullValuesHandling()
    {
        try
        {
            // Runs in a new transaction. Any exception escapes the callback and is logged at INFO
            // by the catch below, including a NumberFormatException from a non-numeric entry, so
            // entries after the bad one are not processed.
            TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // The setting is a plain comma list such as "101,205". Entries are trimmed
                    // before parsing, so "101, 205" is read the same way.
                    List<String> ObjIdsForNullValueHandling = Arrays.asList(ZDBGlobalSettings.get("zdb.null.values.handling.needed","").split(","));
                    if(!ObjIdsForNullValueHandling.isEmpty())
                    {
                        LOGGER.info(("Null Values Handling migration Started"));
                        for(int i=0;i<ObjIdsForNullValueHandling.size();i++)
                        {
                            // an unset setting splits into a single empty entry
                            if(ObjIdsForNullValueHandling.get(i).trim().isEmpty())
                            {
                                continue;
                            }
                            // A fresh dummy request is built for each entry and passed to
                            // addViewProps. That call sets the view property handle.null.values to
                            // true for the parsed object ID.
                            ZDBRequest req = ZDBRequest.getDummyRequest("NULL_VALUES_MIGRATION", "admin@service-one.example", "NULL_VALUES_MIGRATION", -4L);
                            AdminAction.addViewProps("handle.null.values","true",Long.parseLong(ObjIdsForNullValueHandling.get(i).trim()), req);
                        }
                    }
                    LOGGER.info(("Null Values Handling migration Completed"));
                    return true;
                }
            }, null);
        }
        catch (Exception e) 
        {
            LOGGER.log(Level.INFO, "Error occurred in handleMigrationForNullValuesHandling.\nCause - {0}", e);
        }
    }
    
    public void handleAPMAvailModulesDataMigration()
    {
        try 
        {
            // Every deletion and the final update share one transaction callback. An exception at
            // any point leaves the callback and is logged as SEVERE, not rethrown.
            TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction) callBackData -> 
            {
                LOGGER.info("[Migration] APM Availability Modules Data DELETION started");
                String tableIDsQry = SQLQueryAPI.getSQLString("GetAPMAvailModulesTableIDs");
                List<Long> tableIDs = SQLQueryAPI.getAsList(tableIDsQry, 1, false, AdapterUtil.getResourceMetaDataAdapter());
                for(Long tableID : tableIDs) {
                    // The table name is the ID prefixed with T_, so ID 1234 gives T_1234 in the
                    // ZDBDeleteAndImportData statement.
                    String delQry = SQLQueryAPI.getSQLString("ZDBDeleteAndImportData", new Object[][] {{"TABLENAME", "T_"+tableID}});
                    SQLQueryAPI.executeUpdate(delQry, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
                }
                LOGGER.info("[Migration] APM Availability Modules Data DELETION ended");
                LOGGER.info("[Migration] APM Availability Modules Last Fetch Time UPDATION started");
                // The last-fetch-time update runs only after every listed table has been cleared.
                String updQry = SQLQueryAPI.getSQLString("UpdateAPMAvailModulesLastFetchTime");
                SQLQueryAPI.executeUpdate(updQry, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
                LOGGER.info("[Migration] APM Availability Modules Last Fetch Time UPDATION ended");
                return true;
            }, null);
        }
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "[Migration] Exception while migrating APM Availability Modules Data. ErrorTrace: ", e);
        }
    }
    
    public void zdbVariableNewModelMigration () 
    {
        try 
        {
            LOGGER.info("Migrating variables to new model started");
            ZDBRequest req = ZDBRequest.getDummyRequest("VARIABLE_NEW_MODEL_MIGRATION", "admin@service-one.example", "VARIABLE_NEW_MODEL_MIGRATION", -4L);
            // Order matters here. Variables without all values are migrated in one statement
            // first, then each variable returned by ZDBGetVariablesHavingAllValues has its type
            // updated one at a time.
            String sql = SQLQueryAPI.getSQLString("ZDBVariableMigrationWithoutAllValues", true);
            SQLQueryAPI.execute(sql, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
            sql = SQLQueryAPI.getSQLString("ZDBGetVariablesHavingAllValues");
            ArrayList<Object[]> op = SQLQueryAPI.getAsListOfArray(sql, AdapterUtil.getResourceMetaDataAdapter());
            for (Object[] objArr : op) {
                // Only the first column, the variable ID, is used. If it is not a Long the cast
                // throws and all remaining steps are skipped.
                Long varId = (Long) objArr[0];
                String sql1 = SQLQueryAPI.getSQLString("ZDBGetUpdateVariableTypetoAllValues", new Object[][] {{"VARID", varId}});
                SQLQueryAPI.executeUpdate(sql1, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
                LOGGER.log(Level.INFO, "Updated Variable Type to All Values for Variable ID::{0}", varId);
            }
            // Records the migrated variable IDs in the new table only after both kinds of type
            // update have run.
            sql = SQLQueryAPI.getSQLString("InsertMigratedVariableIdsInNewTable", true);
            SQLQueryAPI.execute(sql, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
            sql = SQLQueryAPI.getSQLString("ZDBGetDatabasesWithVariables");
            ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, AdapterUtil.getResourceMetaDataAdapter());
            // For each database that has variables, its Redis config time is dropped and
            // ZDBDBConfigMod stamps the current time as MODTIME. The cached mod info for that
            // database is then cleared with the dummy request.
            for (Long dbId : dbIds) 
            {
                long modTime = System.currentTimeMillis();
                ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
                SQLQueryAPI.executeUpdate("ZDBDBConfigMod",new Object[][] {{"DBID",dbId},{"MODTIME",modTime}}, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
                ZDBCacheAPI.clearDBModInfo(dbId, req);
            }
            LOGGER.info("Migrating variables to new model completed");
            ZDBGeneralUtil.sleepFor(50L);
        } 
        catch (Exception e) 
        {
            // Any failure stops the remaining steps and is only logged, so nothing reaches
            // m48_catchup_migration.
            LOGGER.log(Level.SEVERE, "Exception while migrating variables to new model", e);
        }
    }
    
    public void zaM44D2PercSubTypeAddMig() throws Exception 
    {
        LOGGER.severe("ZAM44D2PercSubTypeAddMig started");
        // The SQL error is caught inside the callback, and the callback still returns true. A
        // failed M44_2_ZAOperationInsertion is therefore logged without throwing, and only
        // failures of the transaction wrapper itself reach the caller.
        TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction) callBackData -> 
        {
            try 
            {
                String sql = SQLQueryAPI.getSQLString("M44_2_ZAOperationInsertion");
                SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
            }
            catch (Exception e) 
            {
                LOGGER.log(Level.SEVERE, "Exception while updating ZAOperations in M44_2 mig");
                LOGGER.log(Level.SEVERE, "Stack Trace M44_2 mig : ", e);
            }
            return true;
        }, null);
        LOGGER.severe("ZAM44D2PercSubTypeAddMig completed");
    }

    public void zaM46GeometrySubTypeAdditionMigration() throws Exception 
    {
        LOGGER.severe("ZAM46GeometrySubTypeAdditionMigration started");
        
        // Same pattern as zaM44D2PercSubTypeAddMig: a failure of the M44_2_ZDBSubType update is
        // logged inside the callback, which returns true either way.
        TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction) callBackData -> 
        {
            try 
            {
                String sql = SQLQueryAPI.getSQLString("M44_2_ZDBSubType");
                LOGGER.log(Level.SEVERE, "ZAM46GeometrySubTypeAdditionMigration - Query : {0} $$started$$", sql);
                SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
                LOGGER.log(Level.SEVERE, "ZAM46GeometrySubTypeAdditionMigration - Query : {0} $$finished$$", sql);
            }
            catch (Exception e) 
            {
                LOGGER.log(Level.SEVERE, "Exception while ZAM46GeometrySubTypeAdditionMigration. Error Trace: ", e);
            }
            return true;
        }, null);
        LOGGER.severe("ZAM46GeometrySubTypeAdditionMigration completed");
    }

    public void zaM48ShareCriteriaMailSchMigration()
    {
      try 
      {
        LOGGER.severe("ZAM48ShareCriteriaMailSchMigration started");       
        // Selects active, single-view schedules in active databases whose APPLYSHARECRITERIA
        // option is true. Because of the inner joins, a schedule appears once per scheduled-email
        // row and per object row, so one INSTANCE_ID can be processed several times. The update
        // below only ever writes false, so repeats give the same end state.
        String getMailSchDetailsQry = "select mailSch.INSTANCE_ID, mailSch.DBID, mailSch.ZAID, schObj.OBJID from ZDBMailSchedule mailSch inner join ZDBScheduleEmailOpts opts on opts.INSTANCE_ID = mailSch.INSTANCE_ID inner join ZDBMailScheduleObjects schObj on schObj.INSTANCE_ID  = mailSch.INSTANCE_ID inner join ZDBScheduledEmails schEmail on schEmail.INSTANCE_ID = mailSch.INSTANCE_ID inner join ZDBDatabase db on db.ID = mailSch.DBID where opts.PROPNAME like 'APPLYSHARECRITERIA' and opts.PROPVAL like 'true' and mailSch.MULTIVIEW = false and mailSch.STATUS = 1 and db.STATUS = 1";

        ZDBRequest req = ZDBRequest.getDummyRequest("ZAM48ShareCriteriaMailSchMigration", "admin@service-two.example","ZAM48ShareCriteriaMailSchMigration", -4L);

        ArrayList<Object[]> mailSchDetailsList = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(getMailSchDetailsQry, AdapterUtil.getResourceMetaDataAdapter());

        for(Object[] mailSchDetails : mailSchDetailsList)
        {
          // Columns are read by position in the order of the select list: instance ID, DB ID,
          // ZAID, then object ID.
          Long instanceId = (Long)mailSchDetails[0], dbId = (Long)mailSchDetails[1], objId;
          String zaId = (String)mailSchDetails[2];
          objId = (Long)mailSchDetails[3];

          String getEmailIdListQry = "select EMAILID from ZDBScheduledEmails where INSTANCE_ID  = %d and TYPE=0";

          // The Long instance ID fills %d, so 42 gives INSTANCE_ID = 42 and TYPE=0.
          getEmailIdListQry = String.format(getEmailIdListQry, instanceId);

          ArrayList<String> emailIdList = (ArrayList<String>) SQLQueryAPI.getAsList(getEmailIdListQry, 1, AdapterUtil.getResourceMetaDataAdapter());

          // Only schedules with exactly one TYPE=0 recipient are checked. With none or several,
          // the schedule is left unchanged and nothing is logged.
          if( emailIdList.size() == 1)
          {
              String emailId= null;
              emailId = emailIdList.get(0);
              Long zuId = getZuIdFromEmailId(emailId, zaId);

            if(null == zuId)
            {
              LOGGER.log(Level.INFO, "ZAM48ShareCriteriaMailSchMigration: No ZUID found for recipient of INSTANCE_ID: {0}", instanceId);

              continue;
            }

            if(null == objId)
            {
              LOGGER.log(Level.INFO, "ZAM48ShareCriteriaMailSchMigration: No Object is present for INSTANCE_ID: {0}", instanceId);
    
              continue;
            }

            // isObjSharedToUser dereferences zuId, so schedules whose recipient has no ZUID are
            // skipped above.
            if(!isObjSharedToUser(zuId, emailId, objId, req, zaId, dbId))
            {
                // Turns off share criteria for this schedule only. It runs on the adapter for the
                // ZSOID resolved from the schedule's DBID.
                String updateQry = "update ZDBScheduleEmailOpts set PROPVAL = 'false' where INSTANCE_ID = %d and PROPNAME = 'APPLYSHARECRITERIA'";
                updateQry = String.format(updateQry, instanceId);

                SQLQueryAPI.executeUpdate(updateQry, AdapterUtil.getResourceMetaDataAdapter(ZDBZIDUtil.getZSOIDFromDBID(dbId, req).toString(), TransactionOption.EXISTING_OR_CREATE_TXN));
                LOGGER.log(Level.INFO, "{0} is excuted successfully", updateQry);
            }
          }
        }
        LOGGER.severe("ZAM48ShareCriteriaMailSchMigration completed");
      }
      catch (Exception e) {
            // Any exception ends the whole loop, so schedules after the failing one are not
            // processed. It is logged at INFO and not rethrown.
            LOGGER.log(Level.INFO, "ZAM48ShareCriteriaMailSchMigration failed./n Reason - {0}", e);
      }
    }


  public void notificationIDMigration() throws Exception {
    LOGGER.info("NotificationIDMigration started");

    // Each of these five tables gets its own transaction call. A failure in one throws out of this
    // method after the earlier tables have been processed, and the later tables are skipped.
    String[] tables = new String[] {"ZRGlobalShareNotifications", "ZRGlobalScheduleNotifications", "ZRGlobalGroupNotifications", "ZRGlobalGenericNotifications", "ZRGlobalAlertNotifications"};


    for(String tableName : tables) {

      TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction)callBackData -> {

        LOGGER.log(Level.INFO, "Id Migration started for table {0}", tableName);

        // Reads and writes go through the persistence for the SHAREINFONAMESPACEZSOID namespace,
        // the same namespace the ID generator below is obtained for.
        Persistence pers = ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACEZSOID);

        SelectQuery selQuery = new SelectQueryImpl(new Table(tableName));
        selQuery.addSelectColumn(new Column(tableName, "*"));
        // Every column of the rows matched by this ID criteria is loaded into one DataObject,
        // which is changed in place and written back once.
        selQuery.setCriteria(new Criteria(new Column(tableName, "ID"), (Object) null, 0));
        DataObject notificationData = pers.get(selQuery);

        Iterator<Row> rows = notificationData.getRows(tableName);

        ZDBPersistenceTxnReq persTxnReq = ZDBPersistenceUtil.getZDBPersistenceTxnReq(SHAREINFONAMESPACEZSOID);

        while (rows.hasNext()) {
          Row notificationRow = rows.next();
          // A new empty Row of the same table supplies a UniqueValueHolder for ID. generateValue
          // fills it from the transaction request, and that value replaces the old ID on the
          // fetched row.
          UniqueValueHolder uvh = (UniqueValueHolder)new Row(tableName).get("ID");
          persTxnReq.generateValue(tableName, uvh);
          notificationRow.set("ID", uvh.getValue());
          notificationData.updateRow(notificationRow);
        }

        // All changed rows are written in one update after the loop, inside the same transaction
        // as the ID generation.
        pers.update(notificationData);

        return true;
      } , null);

      LOGGER.log(Level.INFO, "Id Migration completed for table {0}", new Object[] {tableName});

    }

    LOGGER.info("NotificationIDMigration completed");

  }

  /**
   * Returns ZUID of given emailId
   *
   * @param emailId - EmailId to get ZUID
   * @param zaId - For Worspace(Custom Domain), If normal account or ZA, zaId will be null
   * @exception Exception - Returns any exception occured during fetching ZUID of given emailId
   */
  private static Long getZuIdFromEmailId(String emailId, String zaId) throws Exception
  {
    Long zuId;

    // A non-null zaId selects the client-portal lookup for that ZAID; otherwise the global lookup
    // is used. The result can be null, which the caller treats as no matching user.
    if(null != zaId)
    {
      zuId = ZRClientPortalAPI.getZUIDFromEmailId(emailId, zaId);
    }
    else
    {
	    zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
    }
    return zuId;
  }

  /**
   * Checks whether the view is shared to the given emailId or not
   *
   * @param zuId - ZUID of emailId. Shouldn't be null.
   * @param emailId - EmailId to get ZUID
   * @param objId - Comp rep objId to find whether it is shared to viewer/no or not
   * @param req - ZDBRequest object
   * @param zaId - For Worspace(Custom Domain), If normal account or ZA, zaId will be null
   * @param dbId - DBID of the view
   * @exception Exception - Returns any exception occured during getting permisiions of given comp rep obj
   */
  public static boolean isObjSharedToUser(Long zuId, String emailId, Long objId, ZDBRequest req, String zaId, Long dbId) throws Exception
  {
    // Account Admin
    Long accAdminZuId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbId, req);

    // The checks run in a fixed order and the first one that matches decides the result: account
    // admin, then workspace admins, then the view's permission map.
    if(zuId.equals(accAdminZuId))
    {
      return true;
    }

    // Workspace(Custom Domain) Admin check
    ArrayList<String> workspaceAdminEmailIdList = null;

    // A null, -1 or _ZOHO zaId (case-insensitive) uses the plain admin list, and any other value
    // uses the admin list for that domain. getPermissionsMap applies the same rule.
    if(null == zaId || "-1".equalsIgnoreCase(zaId) || "_ZOHO".equalsIgnoreCase(zaId))
    {
      workspaceAdminEmailIdList = ZDBSecurityAPI.getAdminMemberEmailIds(dbId, req);
    }
    else
    {
      workspaceAdminEmailIdList = ZDBSecurityAPI.getAdminMemberEmailIdsForDomain(dbId, zaId, req);
    }

    if(null != workspaceAdminEmailIdList && workspaceAdminEmailIdList.contains(emailId))
    {
      return true;
    }

    // Normal Share Check
    Map<Object, Object[]> permissionsMap = getPermissionsMap(objId, req, zaId);

    // An entry under -20L, or failing that -30L, decides the result even when its flag is false,
    // and no later key is read. For example, the map {-30L: [false], 555L: [true]} with zuId 555
    // returns false.
    if(null != permissionsMap)
    {
      //for AccountAdmin
      if(null != permissionsMap.get(-20L))
      {
        return (Boolean)permissionsMap.get(-20L)[0];
      }
      else if(null != permissionsMap.get(-30L))
      {
          return (Boolean)permissionsMap.get(-30L)[0];
      }

      // Everyone
      if(zuId.equals(-10L) && null != permissionsMap.get(emailId))
      {
        return (Boolean)permissionsMap.get(emailId)[0];
      }

      // member Permissions
      if(null != permissionsMap.get(zuId))
      {
        return (Boolean)permissionsMap.get(zuId)[0];
      }
    }
    // A null map, or no matching key, means the view is not shared.
    return false;
  }

  /**
   * Loads the view permission config for objId and returns its permission map, using the
   * domain-specific map when zaId names a domain. The map can be null, which isObjSharedToUser
   * treats as not shared.
   */
  private static Map<Object, Object[]> getPermissionsMap(Long objId, ZDBRequest req, String zaId) throws Exception
  {
    Map<Object, Object[]> permissionsMap = null;

    ViewPermissionConfig vcperm = ZAViewPermissionHandler.getConfig(objId, req);

    if(null == zaId || "-1".equalsIgnoreCase(zaId) || "_ZOHO".equalsIgnoreCase(zaId))
    {
      permissionsMap = vcperm.getPermissions(req);
    }
    else
    {
      permissionsMap = vcperm.getPermissionsForForDomain(zaId, req);
    } 

    return permissionsMap;
  }
}
