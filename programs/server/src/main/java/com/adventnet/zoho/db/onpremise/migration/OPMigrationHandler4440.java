/*
 * One-time data migration steps for the APM and OPM connectors, each exposed as a separate public
 * method on one shared instance from getInstance. Most steps run named SQL through SQLQueryAPI
 * inside TransactionUtil.invokeInTransaction and log failures instead of rethrowing, so a caller
 * can run them one after another. encryptITOMAPIKeys is the exception: it declares Exception and
 * lets failures from its select step reach the caller. The steps share no state beyond the logger,
 * and the code enforces no order between them.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.framework.utils.FileNameFilter;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.apm.APMUtil;
import com.zoho.reports.connector.opm.OPMUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler4440 {
	private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4440.class.getName());
	/**
	 * Holds the instance returned by getInstance; it is created on the first call and reused
	 * afterwards.
	 */
	private static OPMigrationHandler4440 migration = null;
	
	public static OPMigrationHandler4440 getInstance() {
		if(migration == null) {
			migration = new OPMigrationHandler4440();
		}
		return migration;
	}

	public void itomSchTimeMigration(){
		try {
			LOGGER.info("[Migration] ITOM SchTime UPDATE started");
			// The adapter is requested with EXISTING_OR_CREATE_TXN so the update can run in the
			// transaction opened by invokeInTransaction.
			TransactionUtil.invokeInTransaction(callBackData -> {
				String sql = SQLQueryAPI.getSQLString("UpdateITOMSchTime");
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
				return true;
			}, null);
			LOGGER.info("[Migration] ITOM SchTime UPDATE ended");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[Migration] Exception while updating ITOM SchTime. ErrorTrace: ",e);
		}
	}
	
	public void changeOPMPerfDetailsValueColDataType() {
		LOGGER.log(Level.INFO, "#######[Migration] Changing the datatype for the column 'Value' of OPM Performance Details started#######");
		try {
			TransactionUtil.invokeInTransaction(callBackData -> {
				// Restricted to the OPM service name; column 1 of the result becomes the map key
				// (table ID) and column 2 the value (column ID).
				String tableIDvsColIDsQry = SQLQueryAPI.getSQLString("Get_OPMPerfDetails_Value_ColIds", new Object[][]{{"SERVICENAME", ConnectorService.OPM.getService()}}, true);
				HashMap tableIDvsColIDs = new HashMap<>();
				SQLQueryAPI.getAsHashmap(tableIDvsColIDsQry, tableIDvsColIDs, 1, 2, false, null);
				// Physical names are built from the IDs, so table 12 with column 34 alters column
				// C_34 of table T_12 to DOUBLE PRECISION. Each column is altered on its own, and a
				// failure on one pair is logged without stopping the remaining pairs.
				tableIDvsColIDs.forEach((tableID, colID) -> {
					try {
						SQLQueryAPI.executeUpdate("ChangeColumnDataType", new Object[][]{{"TABLENAME", "T_" + tableID},{"COLUMNNAME", "C_" + colID}, {"DATATYPE", "DOUBLE PRECISION"}}, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN), true);
					} catch (Exception e1) {
						LOGGER.log(Level.SEVERE, "#######[Migration] Exception while changing the datatype for the column id {0} of table id {1}#######", new Object[]{colID, tableID});
						LOGGER.log(Level.SEVERE, "Error Trace: ", e1);
					}
				});
				return true;
			}, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "#######[Migration] Exception while changing the datatype for the column 'Value' of OPM Performance Details#######\n Error Trace: ", e);
		}
		LOGGER.log(Level.INFO, "#######[Migration] Changing the datatype for the column 'Value' of OPM Performance Details ended#######");
	}

	public void itomConnColDetailsMigration(){
		try {
			LOGGER.info("[Migration] ITOM ConnColDetails UPDATE started");
			TransactionUtil.invokeInTransaction(callBackData -> {
				String sql = SQLQueryAPI.getSQLString("UpdateITOMConnColDetails");
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
				return true;
			}, null);
			LOGGER.info("[Migration] ITOM ConnColDetails UPDATE ended");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[Migration] Exception while updating ITOM ConnColDetails. ErrorTrace: ",e);
		}
	} 
	
	public void itomDefaultModulesMigration() {
		// The catch sits outside the service loop, so an exception while handling apm also skips
		// opm.
		try {
			String[] services = new String[] {"apm", "opm"};
			for (String service : services) {
				LOGGER.log(Level.INFO, "[Migration] Default Modules addition for service {0} started", service);
				// The table name is the service plus "dbinfo", e.g. "apmdbinfo"; each row maps a
				// connection ID to its build number.
				String connDBIDsVsBuildNoQry = SQLQueryAPI.getSQLString("GetITOMConnIDsWithBuildNos", new Object[][] { {"TABLENAME", (service+"dbinfo")} });
				HashMap<Object, Object> connIDvsBuildNo = new HashMap<Object, Object>();
				SQLQueryAPI.getAsHashmap(connDBIDsVsBuildNoQry, connIDvsBuildNo, 1, 2, false, null);
				ConnectorCommonInfo cci = ZRConnectorFactory
						.getConnectorCommonInfo(ConnectorService.getByService(service).getGroup());
				Map<String, JSONDefaultLoader.ConnectorModule> modIdVsDetails = cci.getModuleDetails(service);
				ArrayList<Object[]> modList = new ArrayList<Object[]>();
				// The APM minimum build is the default and is replaced by the OPM minimum when the
				// service is opm.
				Integer leastBuildNo = APMUtil.getLeastSupportedAPMBuild();
				if (service.equals("opm")) {
					leastBuildNo = OPMUtil.getLeastSupportedOPMBuild("opm");
				}
				for (Map.Entry<Object, Object> e : connIDvsBuildNo.entrySet()) {
					// Keys and values go through String.valueOf before parsing, so any numeric or
					// string column type is accepted.
					Long connDBID = Long.valueOf(String.valueOf(e.getKey()));
					Long buildNo = Long.valueOf(String.valueOf(e.getValue()));
					for (Map.Entry<String, JSONDefaultLoader.ConnectorModule> entry : modIdVsDetails.entrySet()) {
						String modId = entry.getKey();
						JSONDefaultLoader.ConnectorModule modInfo = entry.getValue();
						boolean isDefault = modInfo.getBooleanVal("isDefault", false);
						boolean isSelected = modInfo.getBooleanVal("isSelected", false);
						// A module's "edition" is read as its minimum build, falling back to the
						// service's least supported build when absent. For example, build 14000
						// against edition "13500" is compatible. A non-numeric edition throws
						// NumberFormatException, which ends the whole step through the outer
						// catch.
						boolean isBuildCompatible = (buildNo >= Integer
								.parseInt(modInfo.getStringVal("edition", String.valueOf(leastBuildNo.toString()))));
						if ((isDefault || isSelected) && isBuildCompatible) {
							// Each selected module gets a fresh sequence value as its row ID,
							// paired with the connection ID and module identifier.
							long modSeq = ZDBMetaDataUtil.getNextSeqGenValue("ConnSelModules.CONNSELMODID");
							Object selCols[] = { modSeq, connDBID, modId };
							modList.add(selCols);
							// drop any existing selection of this module before it is inserted again
							SQLQueryAPI.executeUpdate("ZDBDelConnectorSelMod", new Object[][] {{"CONNDBINFOID", connDBID}, {"MODULEIDENTIFIER", modId} }, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
						}
					}
				}
				// Rows for every connection of this service are inserted in one call, after all
				// matching old selections were deleted above.
				ConnectorUtil.insConnSelMods(modList);
				LOGGER.log(Level.INFO, "[Migration] Default Modules addition for service {0} ended", service);
			}
		} catch (Exception e) {
			LOGGER.severe("[Migration] Exception while adding Default Modules.");
			LOGGER.log(Level.SEVERE, "Error Trace: ", e);
		}
	}
	
	/**
	 * Failures while reading the keys propagate to the caller. Per-key update failures are only
	 * logged at INFO level.
	 */
	public void encryptITOMAPIKeys() throws Exception {
		String itomTables[] = { "APMDBInfo", "OPMDBInfo" };
		for (String table : itomTables) {
			LOGGER.log(Level.INFO, "#######[Migration]Encrypting API Keys started for table: {0}", table);
			HashMap<Long, String> connIDvsAPIKey = new HashMap<>();
			// Maps each connection ID to its current plain API key from the given table.
			String selectQry = SQLQueryAPI.getSQLString("Get_ITOMAPIKeys", new Object[][] { { "TABLENAME", table } }, true);
			SQLQueryAPI.getAsHashmap(selectQry, connIDvsAPIKey, 1, 2, false, null);
			connIDvsAPIKey.forEach((connDBInfoID, apiKey) -> {
		    	try {
					// The key is encrypted with EARUtil.encrypt and placed into the update SQL for
					// that single connection.
					String updateQry = SQLQueryAPI.getSQLString("Update_ITOMAPIKeys", new Object[][] { { "TABLENAME", table }, { "ENCAPIKEY", EARUtil.encrypt(apiKey) }, { "CONNDBINFOID", connDBInfoID } }, true);
					// Each key is written in its own transaction, so one failed update does not
					// undo keys already encrypted.
					TransactionUtil.invokeInTransaction(callBackData -> {
						SQLQueryAPI.executeUpdate(updateQry, null);
						return true;
					}, null); 
		    	} catch (Exception e) {
					LOGGER.log(Level.INFO, "[Migration]#######Error while Encrypting API Keys for table: {0}", table);
					LOGGER.log(Level.INFO, "Error Trace: ", e);
				}
			});
			LOGGER.log(Level.INFO, "[Migration]#######Encrypting API Keys ended for table: {0}", table);
		}
	}
	
	public void deleteAPMEnMsgFiles() {
		try {
			LOGGER.info("[Migration] Deleting apmenmsgs*.properties started.");
			// The conf directory is resolved against the process working directory, not the class
			// location.
			String confPath = System.getProperty("user.dir") + File.separator + "conf";
			File confDir = new File(confPath);
			LOGGER.log(Level.INFO, "Conf Path: {0}", confDir.getAbsolutePath());
			// listFiles returns null when the directory is missing or unreadable; the loop then
			// throws NullPointerException, which the catch below logs.
			File[] filesToDelete = confDir.listFiles(new FileNameFilter("apmenmsgs", null));
			for(File file : filesToDelete) {
				file.delete();
			}
			LOGGER.info("[Migration] Deleting apmenmsgs*.properties ended.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[Migration] Exception while deleting the apmenmsgs*.properties file. Error Trace: ", e);
		}
	}
}
