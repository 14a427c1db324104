/*
 * Adds the default and selected OPM connector modules to every OPM connection whose build supports
 * them. It reads each connection's build number and compares it with each module's edition. For
 * every qualifying connection and module, any existing selection is deleted, and then all new
 * selections are inserted together. All of this runs in one transaction.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.opm.OPMUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler4590 {
  private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4590.class.getName());
  private static OPMigrationHandler4590 migration = null;

  /**
   * Creates the instance on the first call and returns that same object afterwards.
   */
  public static OPMigrationHandler4590 getInstance() {
    if (migration == null) {
      migration = new OPMigrationHandler4590();
    }
    return migration;
  }

  public void opmDefaultModulesMigration() {
    try {
      String service = "opm";
      LOGGER.info("[Migration] OPM Default Modules addition started");
      TransactionUtil.invokeInTransaction(callBackData -> {
        // The table name is the service plus dbinfo, here opmdbinfo. Column 1 becomes the
        // connection ID key and column 2 its build number.
        String connDBIDsVsBuildNoQry = SQLQueryAPI.getSQLString("GetITOMConnIDsWithBuildNos", new Object[][]{{"TABLENAME", service+"dbinfo"}});
        HashMap<Object, Object> connIDvsBuildNo = new HashMap<>();
        SQLQueryAPI.getAsHashmap(connDBIDsVsBuildNoQry, connIDvsBuildNo, 1, 2, false, AdapterUtil.getResourceMetaDataAdapter());
        ConnectorCommonInfo cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.getByService(service).getGroup());
        Map<String, JSONDefaultLoader.ConnectorModule> modIdVsDetails = cci.getModuleDetails(service);
        ArrayList<Object[]> modList = new ArrayList<>();
        // Modules with no edition value fall back to this least supported OPM build.
        Integer leastBuildNo = OPMUtil.getLeastSupportedOPMBuild("opm");
        for(Map.Entry<Object, Object> e : connIDvsBuildNo.entrySet()) {
          // Keys and values pass through String.valueOf, so any numeric column type parses. A
          // non-numeric value throws, rolls back the deletes already run and is only logged.
          Long connDBID = Long.valueOf(String.valueOf(e.getKey()));
          Long buildNo = Long.valueOf(String.valueOf(e.getValue()));
          for(Map.Entry<String, JSONDefaultLoader.ConnectorModule> entry : modIdVsDetails.entrySet()) {
            String modId = entry.getKey();
            JSONDefaultLoader.ConnectorModule modInfo = entry.getValue();
            boolean isDefault = modInfo.getBooleanVal("isDefault", false);
            boolean isSelected = modInfo.getBooleanVal("isSelected", false);
            Integer validBuildNo = Integer.parseInt(modInfo.getStringVal("edition", leastBuildNo.toString()));
            boolean isBuildCompatible = buildNo >= validBuildNo;
            // A module qualifies if it is default or selected and its edition is at most the
            // connection's build. For build 4500, a default module with edition 4400 is added and
            // one with edition 4600 is skipped. A module that is neither default nor selected is
            // skipped whatever its edition.
            if(!(isDefault || isSelected) || !isBuildCompatible) {
              continue;
            }
            // Each qualifying pair takes a new CONNSELMODID sequence value. Any existing selection
            // row for the same connection and module is deleted before the batch insert.
            long modSeq = ZDBMetaDataUtil.getNextSeqGenValue("ConnSelModules.CONNSELMODID");
            Object[] selCols = {modSeq, connDBID, modId
            };
            modList.add(selCols);
            SQLQueryAPI.executeUpdate("ZDBDelConnectorSelMod", new Object[][]{{"CONNDBINFOID", connDBID}, {"MODULEIDENTIFIER", modId}}, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
          }
        }
        // All inserts run as one batch after every delete, in the same transaction, so if this call
        // fails the deletes are rolled back with it.
        ConnectorUtil.insConnSelMods(modList);
        return true;
      }, null);
      LOGGER.info("[Migration] OPM Default Modules addition ended");
    }
    catch (Exception e) {
      // Failures are logged as SEVERE and not rethrown.
      LOGGER.severe("[Migration] Exception while adding Default Modules.");
      LOGGER.log(Level.SEVERE, "Error Trace: ", e);
    }
  }

}
