/*
 * Runs the one-time server migration steps for this upgrade. It registers the AutoML and NLP
 * Python service entries, sets the codestudio web app's security config to the ZROP service name
 * and copies the root private key file into codestudio. It then inserts an org-types row into
 * IAMAppConfiguration, adds missing diagnostic modules to ITOM connectors, converts an APM column
 * type and finally hands off to the HA handler for the replication password. Every step defined in
 * this class catches and logs its own exceptions, so one failure does not stop the later steps.
 * updateAutoMLAndCodeStudioProps is not part of migrate; it writes URL-derived settings to the app
 * property file and to AppResources.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.MLNodeEntity;
import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYNodeEntity;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6430
{
	private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6430.class.getName());
	private static OPMigrationHandler6430 instance = null;
	/**
	 * Read once when the class loads; the three file paths below are built from it, so they
	 * resolve inside the directory the server process was started from.
	 */
	private static String home = System.getProperty("user.dir");
	/**
	 * Target of securityXMLChanges: the codestudio web app's security properties XML.
	 */
	private static final String CODE_STUDIO_PROP_FILE = home + File.separator + "webapps" + File.separator + "codestudio" + File.separator + "WEB-INF" + File.separator + "security-cloud-properties.xml";
	/**
	 * Source of the key copy in migrateCodeStudioChanges; CLOUD_PRIVATE_KEY below is the
	 * destination under codestudio's WEB-INF.
	 */
	private static final String ROOT_PRIVATE_KEY = home + File.separator + "conf" + File.separator + "security-privatekey.xml";
	private static final String CLOUD_PRIVATE_KEY = home + File.separator + "webapps" + File.separator + "codestudio" + File.separator + "WEB-INF" + File.separator + "security-privatekey.xml";

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static OPMigrationHandler6430 getInstance()
	{
		if(instance == null)
		{
			instance = new OPMigrationHandler6430();
		}
		return instance;
	}

	/**
	 * None of the steps returns a status, so "Completed" is logged even when a step has only
	 * logged a failure.
	 */
	public void migrate()
	{
		LOGGER.info("6430 Migration Started");
		this.migrateAutoMLRelatedChanges();
		this.migrateCodeStudioChanges();
		this.migrateITOMDiagnosticModules();
		this.changeAPMColDataType();
		OPHAMigrationHandler6430.getINSTANCE().updateHAReplicationPassword();
		LOGGER.info("6430 Migration Completed");
	}

	/**
	 * Both entries share one try, so if the AutoML entry throws, the NLP entry is not attempted.
	 */
	private void migrateAutoMLRelatedChanges()
	{
		try
		{
			MLNodeEntity.addServiceEntryForAutoMl();
			NLPPYNodeEntity.addServiceEntry();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while adding service entry for AutoML and NLP PY Server due to exception",e);
		}
	}

	/**
	 * The XML update and the org-type insert swallow their own errors, and the key copy has its
	 * own try, so all three run even if an earlier one fails.
	 */
	private void migrateCodeStudioChanges()
	{
		this.securityXMLChanges();
		this.updateIAMOrgTypes();
		try
		{
			Util.copyFile(ROOT_PRIVATE_KEY, CLOUD_PRIVATE_KEY);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while copying security-privatekey.xml from ROOT to codestudio due to exception",e);
		}
	}

	/**
	 * Method used to insert diagnostic modules
	 */
	private void migrateITOMDiagnosticModules() {
		LOGGER.info("migrateITOMDiagnosticModules - Migration started");
		try {
			// Maps each connector service name to the module names it should have selected;
			// LinkedHashMap keeps insertion order, so the IN list below is built in this order.
			Map<String, List<String>> serviceVsDiagnosticModules = new LinkedHashMap<>();
			serviceVsDiagnosticModules.put("apm", Arrays.asList("APM API Statistics", "APM Sync Failures"));
			serviceVsDiagnosticModules.put("opm", Arrays.asList("OPM API Statistics", "OPM Sync Failures", "OPM Missed Files"));
			serviceVsDiagnosticModules.put("opmmsp", Arrays.asList("OPM MSP API Statistics", "OPM MSP Sync Failures", "OPM MSP Missed Files"));
			serviceVsDiagnosticModules.put("rmmopmmsp", Arrays.asList("API Statistics", "Sync Failures", "Missed Files"));

			// Quotes and joins the map keys for the SQL IN list, giving
			// 'apm','opm','opmmsp','rmmopmmsp'.
			String servicesInClause = "'"+String.join("','",serviceVsDiagnosticModules.keySet() )+"'";
			// Only connectors of these services that are not marked deleted (DELETESTATUS = 0) are
			// migrated.
			String query = "select CONNDBINFOID, SERVICENAME from ConnectorDBInfo where SERVICENAME in ("+servicesInClause+") and DELETESTATUS = 0";

			ArrayList<Object[]> connectorDetails = SQLQueryAPI.getAsListOfArray(query, AdapterUtil.getResourceMetaDataAdapter());

			for(Object[] connDet : connectorDetails) {
				long connDBInfoId = (long) connDet[0];
				String service = (String) connDet[1];

				// The lookup depends on SERVICENAME matching a map key exactly, since the IN
				// filter was built from those same keys.
				List<String> diagnosticModules = serviceVsDiagnosticModules.get(service);
				
				// Each connector has its own try, so a failing connector is logged and the loop
				// moves on to the next one.
				try {
					List<String> existingSelModules = ConnectorUtil.getConnSelModList(connDBInfoId);

					ArrayList<Object[]> modList = new ArrayList<>();
					for(String moduleName : diagnosticModules) {
						// Modules already selected are skipped, so rerunning the migration adds
						// nothing twice; for example, an opm connector that already has "OPM Sync
						// Failures" gets only the other two rows.
						if (existingSelModules.contains(moduleName)) {
							continue;
						}

						// Draws one sequence value per new row; each row is laid out as {row id,
						// connector id, module name}.
						long modSeq = ZDBMetaDataUtil.getNextSeqGenValue("ConnSelModules.CONNSELMODID");
						Object[] selCols = new Object[]{modSeq, connDBInfoId, moduleName};
						modList.add(selCols);
					}

					// All new rows for one connector are inserted together in a fresh transaction;
					// connectors that already have every module trigger no insert and no log.
					if (!modList.isEmpty()) {
						TransactionUtil.invokeInNewTransaction(callBackData -> {
							ConnectorUtil.insConnSelMods(modList);
							return true;
						}, null);

						LOGGER.log(Level.INFO, "migrateITOMDiagnosticModules - inserted {0} diagnostic module(s) for connector: {1}, service: {2}", new Object[]{modList.size(), connDBInfoId, service});
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while migrating diagnostic modules for the connector: {0}, service: {1}", new Object[] { connDBInfoId, service });
					LOGGER.log(Level.SEVERE,"Trace:",e);
				}
			}

			LOGGER.info("migrateITOMDiagnosticModules - Migration completed");
		} catch (Exception e) {
			LOGGER.severe("migrateITOMDiagnosticModules - Migration failed");
			LOGGER.log(Level.SEVERE,"Trace:",e);
		}
	}

	/**
	 * Method to change data type of certain columns of some APM modules
	 */
	private static void changeAPMColDataType() {
		LOGGER.info("changeAPMColDataType - Migration started");
		try {
			// The two APM modules whose Attribute column is converted for connectors of the apm
			// service.
			String[] modulesWithDeviceNameCols = new String[] {"APM Performance Metrics", "APM Today's Performance Metrics"};
			for(String moduleName : modulesWithDeviceNameCols){
				try{
					// Each module is converted inside its own try, so a failure on the first
					// module still lets the second one run.
					OPISUMigrationUtil.changeColDataTypeForConnectors(new String[]{"apm"},moduleName,"Attribute","text", "CHAR", Long.valueOf(500), 2, 3, true);
				}catch(Exception e){
					LOGGER.log(Level.SEVERE, "Exception while changing the data type for module {0}", moduleName);
					LOGGER.log(Level.SEVERE,"Trace:",e);
				}

			}
			LOGGER.info("changeAPMColDataType - Migration completed");
			
		} catch (Exception e) {
			LOGGER.severe("changeAPMColDataType - Migration failed");
			LOGGER.log(Level.SEVERE,"Trace:",e);
		}
	}

	/**
	 * Whatever getFirstValue returns for the 'soid.service' row is cast to Long and used as
	 * app_auto_id. If that value is null, the string concatenation writes the literal null into
	 * the insert.
	 */
	private void updateIAMOrgTypes() {
		try {
			String query = "select * from IAMAppConfiguration where config_name = 'soid.service'";
			Long appAutoId = (Long) SQLQueryAPI.getFirstValue(query, AdapterUtil.getResourceMetaDataAdapter());		
			// A single timestamp is taken so that modified_time and created_time of the new row
			// are equal.
			long currentTime = System.currentTimeMillis();
			TransactionUtil.invokeInNewTransaction(dummy -> {
				String insertQuery = "INSERT INTO IAMAppConfiguration (app_auto_id, config_name, config_value, config_ro_value, data_type, migration_type, modified_time, created_time) VALUES ("+appAutoId+", 'multiservice.configured.orgtypes', '25,75', '25,75', '', 0, "+currentTime+", "+currentTime+")";
				SQLQueryAPI.execute(insertQuery, AdapterUtil.getResourceMetaDataAdapter());		
				return true;
			}, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while updating IAMOrgTypes in IAMAppConfiguration due to exception",e);
		}
	}

	/**
	 * Sets the service.name property to ZROP in the codestudio security properties file.
	 */
	private void securityXMLChanges()
	{
		try
		{
			Util.updatePropInXMLFile(CODE_STUDIO_PROP_FILE, "property", "name", "service.name", "value", "ZROP");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while updating properties in security-cloud-properties.xml due to exception",e);
		}
	}

	/**
	 * Derives the AutoML and codestudio settings from analytics.server.url. For example,
	 * "host:8443" gives "host:8443/codestudio" for cloud.internal.domain and the plain value for
	 * the other three URL keys.
	 */
	public void updateAutoMLAndCodeStudioProps(){
		Properties properties = new Properties();
		String fullUrlWithoutProtocol = ZDBGeneralUtil.getPropFromConfiguration("analytics.server.url");
		properties.setProperty("zbi.automl.datatransfer.server.url", fullUrlWithoutProtocol);
		properties.setProperty("zbi.automl.notifydomain.server.url", fullUrlWithoutProtocol);
		properties.setProperty("cloud.internal.domain",fullUrlWithoutProtocol+"/codestudio");
		properties.setProperty("za.codestudio.analytics.url",fullUrlWithoutProtocol);
		// Only APLUS builds get the library file name and the two template paths.
		if(ZDBUtil.IS_APLUS_BUILD){
			properties.setProperty("zbi.codestudio.library.filename","AnalyticsPlus.py");
			properties.setProperty("zbi.codestudio.transform.template.path","/conf/zcloud/aplus/DXEngineTemplate.zip");
			properties.setProperty("zbi.codestudio.ml.template.path","/conf/zcloud/aplus/MLZip.zip");
		}

		// The properties are persisted to the app property file first and then set one by one in
		// AppResources.
		ZDBFileUtil.writeIntoPropertyFile(ZROPInitialSetup.APP_PROP_FILEPATH, properties);
		// The casts hold because setProperty stores only String keys and values.
		for(Map.Entry<Object,Object> entry : properties.entrySet()) {
			String key=(String) entry.getKey();
			String value=(String) entry.getValue();
			AppResources.setProperty(key,value);
		}
	}
}
