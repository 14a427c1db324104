/*
 * Edits the server's XML configuration files: security-properties.xml under the ROOT and iam
 * webapps, security-safeheaders.xml, and server.xml. Each public edit first copies the target file
 * to a backup location, then changes it through Util, and logs failures rather than throwing them.
 * Property additions go through updateXmlFile, which copies the backup back over the target if the
 * edit fails. Deleting properties makes no backup and lets exceptions from Util reach the caller.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.Utils;

import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.onpremise.ssl.ImportSSLConstants;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMLFilehandlerUtil {

	private static final Logger LOGGER = Logger.getLogger(XMLFilehandlerUtil.class.getName());

	/**
	 * Read once when the class loads, so every path constant below is fixed from then on.
	 */
	private static final String HOME_PATH = System.getProperty("server.home");
	private static final String SEPARATOR = File.separator;

	private static final String REPORTSSECUTITYPROPFILEPATH = HOME_PATH + SEPARATOR + "webapps" + SEPARATOR + "ROOT"
			+ SEPARATOR + "WEB-INF" + SEPARATOR + "security-properties.xml";

	private static final String SECURITYSAFEHEADERS = HOME_PATH + SEPARATOR + "conf" + SEPARATOR
			+ "security-safeheaders.xml";

	private static final String IAMSECUTITYPROPFILEPATH = HOME_PATH + SEPARATOR + "webapps" + SEPARATOR + "iam"
			+ SEPARATOR + "WEB-INF" + SEPARATOR + "security-properties.xml";

	private static final String BACKUP_PATH = HOME_PATH + File.separator + "Backup" + File.separator;

	private static final String WEBAPPS_FILE_PATH = BACKUP_PATH + "security-properties_webapps.xml";

	private static final String IAM_FILE_PATH = BACKUP_PATH + "security-properties_iam.xml";

	private static final String SAFE_HEADERS_BACKUP = BACKUP_PATH + "security-safeheaders.xml";
	
	/**
	 * Both copy-then-update steps share one try block, so an exception while backing up the
	 * webapps file also stops the iam file from being touched. updateXmlFile handles its own edit
	 * errors, so only copy errors reach this catch.
	 */
	public void addPropInPropertyXMLSafely(Map<String, String> config) {

		try {
			

			ZROPFileUtil.getInstance().copyFile(REPORTSSECUTITYPROPFILEPATH,WEBAPPS_FILE_PATH);

			updateXmlFile(REPORTSSECUTITYPROPFILEPATH,WEBAPPS_FILE_PATH,config,"properties", "property");
			LOGGER.log(Level.INFO, " Successfully updated the security-properties.xml file in webapps directory.");

			ZROPFileUtil.getInstance().copyFile(IAMSECUTITYPROPFILEPATH,IAM_FILE_PATH );

			updateXmlFile(IAMSECUTITYPROPFILEPATH,IAM_FILE_PATH, config, "properties", "property");
			LOGGER.log(Level.INFO, " Successfully updated the security-properties.xml file in iam directory.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to copy the file due to exception - {0}", e);
		}

	}
	
	/**
	 * Backs up the safe-headers file, then sets the value of the header entry whose name attribute
	 * matches name; an error in either step is only logged.
	 */
	public void addPropInSafeHeadersXML(String name , String value) {

		try {
			ZROPFileUtil.getInstance().copyFile(SECURITYSAFEHEADERS,SAFE_HEADERS_BACKUP);

			Util.updatePropInXMLFile(SECURITYSAFEHEADERS, "header","name", name, "value", value);
			LOGGER.log(Level.INFO, " Successfully updated the security-safeheaders.xml file.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
		}

	}
	
	/**
	 * Backs up server.xml into the SSL backup directory, then replaces Connector element
	 * attributes with the map's values; errors are logged, not thrown.
	 */
	public void updateServerXmlConfigSafely(Map<String, String> attributeValueMap) {

		try {
			ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.CONF_PATH + "server.xml",
					ImportSSLConstants.BACKUP_PATH + "server.xml" );

			Util.replaceXMLAttributesVal(ImportSSLConstants.CONF_PATH + "server.xml", "Connector", attributeValueMap);
			LOGGER.log(Level.INFO, " Successfully updated the server.xml file.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
		}

	}
	
	/**
	 * Restores filePath from backupFileName when the edit throws, so the caller must have written
	 * that backup first. If the restore also fails, both errors are logged.
	 */
	private void updateXmlFile(String filePath, String backupFileName, Map<String, String> config, String parentTag, String childTag) {
		try {
			Util.addPropInXMLFile(filePath, parentTag, childTag, config);
			LOGGER.log(Level.INFO, "Successfully updated the xml file at {0}", filePath);
			

		} catch (Exception e) {
			try {
				ZROPFileUtil.getInstance().copyFile(backupFileName, filePath);
			} catch (Exception e1) {
				LOGGER.log(Level.SEVERE, "Failed to revert the file from the backup due to exception - {0}", e1);
			}
			LOGGER.log(Level.SEVERE, "Failed to updated the xml file due to exception - {0}", e);
		}
	}
	
	/**
	 * Removes the property entry with the given name from both security-properties.xml files in
	 * turn.
	 */
	public void deletePropInXML(String name) {
		Util.deletePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", name);
		Util.deletePropInXMLFile(IAMSECUTITYPROPFILEPATH, "property", "name", name);
	}

}
