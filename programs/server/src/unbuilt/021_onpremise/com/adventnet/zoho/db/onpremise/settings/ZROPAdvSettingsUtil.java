/*
 * Keeps on-premise advanced settings as key/value rows in the ZROPADVANCEDSETTINGS table and
 * caches them in a lazily loaded static map that the getters read. setAdvancedSetting writes one
 * row, updating it if the key exists and inserting it otherwise, then mirrors the value into the
 * cache. saveAdvancedSetting checks the key against a fixed list and then applies side effects for
 * tracking and the mail sender. updateAliasUrl writes a host into the IAM YAML config and two
 * property files before storing the alias setting, and updateCertificate runs a platform-specific
 * script to regenerate the keystore for a host.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPAdvSettingsUtil {
	
	public static final String   SENDMAILFROMCOMMON     ="zrop.send.mails.from.common";
	public static final String   METRACKENABLED         ="zrop.me.track.enabled";		
	public static final String	 MAILFAILNOTIFICATION	="zrop.notify.admin.if.primary.mail.fails";
	public static final String   CHATENABLED             ="zrop.chat.js.enabled";
	public static final String   NOTIFICATIONSENABLED    ="zrop.notifications.enabled";
	public static final String   SNAPSHOTSENABLED       ="zrop.snapshots.enabled";
	public static final String   TFAENABLED = "zrop.tfa.enabled";
	public static final String   LOGINBANNERENABLED     = "zrop.loginbanner.enabled";
	/**
	 * IAM YAML config that updateAliasUrl reads, edits and writes back.
	 */
	private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
	/**
	 * Domain properties file written both by the alias update and by the common-sender save.
	 */
	private static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
	
	/**
	 * Keys accepted by saveAdvancedSetting. MAILFAILNOTIFICATION and zrop.alias.url.value are not
	 * here, so they are rejected there; the alias is stored through setAdvancedSetting directly.
	 */
	private static final String[] KEYS = {
		SENDMAILFROMCOMMON,
		METRACKENABLED,
		CHATENABLED,
		NOTIFICATIONSENABLED,
		SNAPSHOTSENABLED,
		LOGINBANNERENABLED,
		TFAENABLED
	};

	private static final Logger LOGGER = Logger.getLogger(ZROPAdvSettingsUtil.class.getName());
	private static Persistence persistence = null;
	static{
		try{
			persistence = ZDBPersistenceUtil.getPersistence();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Stack Trace : ",e);}
	}
	
	/**
	 * Null until the first getAdvancedSettings call; setAdvancedSetting also puts values into it.
	 */
	private static Map<String, String> advancedSettings = null;

	/**
	 * Synchronized so that concurrent first callers trigger a single load. Callers share the
	 * returned map, and it is mutable.
	 */
	public static synchronized Map<String, String> getAdvancedSettings() {
		if(advancedSettings == null ){
			advancedSettings = loadAdvancedSettings();
		}
		return advancedSettings;
	}

	/**
	 * Reads every row, taking column 2 as the key and column 3 as the value, the same indexes
	 * setAdvancedSetting writes. On DataAccessException the map comes back empty, and
	 * getAdvancedSettings caches that empty map because it is non-null.
	 */
	private static Map<String, String> loadAdvancedSettings() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS","*"));
		Map<String, String> map = new HashMap<String, String>();
		try {
			DataObject dObj = persistence.get(selectQuery);
			if(dObj != null && !dObj.isEmpty()){
				Iterator iterator = dObj.getRows("ZROPADVANCEDSETTINGS");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					map.put((String)row.get(2), (String)row.get(3));
				}
			}
		}
		catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while loading advanced settings", e);
		}
		
		// Wrapped because setAdvancedSetting puts into the map outside the getter's lock.
		return Collections.synchronizedMap(map);
	}
	
	public static JsonObject updateAliasUrl(String hostName,I18NMap i18n)
	{
		JsonObject json = new JsonObject();
		try 
		{
			ZDBUtil.loadPortProps();
			Properties props = new Properties();

			//Load config file and update iam.url in yml file
			String iamUrl = "https://" + hostName + "/iam";
			String reportsUrl = "https://" + hostName;
			Map<String,Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);
			Map aaaServerMap = (Map)iamConfMap.get("aaaserver");
			Map sysConfMap = (Map)aaaServerMap.get("system.configurations");
			Map zropMap  = new HashMap();
			zropMap.put("url", reportsUrl);
			// Replaces any existing zrop section with a map holding only the url.
			iamConfMap.put("zrop", zropMap);
			aaaServerMap.put("url", iamUrl);
			ZDBFileUtil.writeIntoYamlFile(iamConfMap, IAM_OPCONF);
			
			//Update zadomain.properties
			ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", reportsUrl);
			
			props.setProperty("gapp.embedgadget.url",reportsUrl);
			props.setProperty("gapp.gadget.url",reportsUrl);
			// Unlike the other three keys, this one gets a trailing slash.
			props.setProperty("zapp.cloud.url",reportsUrl + "/");
			props.setProperty("gadgets.server.url",reportsUrl);
			ZDBFileUtil.writeIntoPropertyFile(AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "app.properties",props);
			// The alias is stored only after the files are written.
			setAdvancedSetting("zrop.alias.url.value", reportsUrl);
			json.addProperty("status", "success");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.success"));
		}
		catch (Exception e) {
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
			LOGGER.log(Level.SEVERE, "Exception while updating alias url in yml file " + e.getMessage());
		}
		return json;
	}	
	/**
	 * Returns true only when the script starts and exits with code 0.
	 */
	public static boolean updateCertificate(String hostName)
	{ 
		LOGGER.log(Level.INFO, "GOING to Update Server.keystore:");
		// Strips a port if present: "h:8443" gives "h", and a host without a colon is kept whole.
		int portIndex = (hostName.contains(":")) ? hostName.indexOf(":") : hostName.length();
		String host = hostName.substring(0,portIndex);
		// Reads server.dir from the JVM system properties, whereas the other paths in this class
		// use AppResources.
		String scriptLoc = System.getProperty("server.dir") + File.separator + "bin" + File.separator;
		boolean windows = (System.getProperty("os.name").indexOf("Windows") != -1) ? true : false;

		if (windows) 
		{
			scriptLoc += "genSSLCert.bat";
		}
		else
		{
			scriptLoc += "genSSLCert.sh";
		}
		List<String> commandList = new ArrayList<String>();
		// On non-Windows systems the script is run through sh.
		if (!windows) 
		{
			commandList.add("sh");
		}
		commandList.add(scriptLoc);
		commandList.add("dns:" + host);
		ProcessBuilder pb = new ProcessBuilder(commandList);
		try
		{
			LOGGER.log(Level.INFO," Generating new keystore with hostname : {0}",host);
			Process p = pb.start();
			// Blocks until the script ends. A non-zero exit code gives false.
			if(p.waitFor() != 0)
			{
				LOGGER.log(Level.SEVERE,"Certificate script exited with code {0}",p.exitValue());
				return false;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"exception",e);
			return false;
		}
		return true; 

	} 

	public static String getTfaStatus() {
		// Boolean.valueOf yields false for null or any text other than "true" in any case, so a
		// missing key gives "".
		return ((Boolean.valueOf(getAdvancedSettings().get(TFAENABLED))) ? "checked" : "");
	}
	
	public static String getAliasUrl() {
		String aliasUrl = getAdvancedSettings().get("zrop.alias.url.value");
		return aliasUrl.substring(aliasUrl.indexOf("://")+3);
	}

	/**
	 * This getter and the ones below return the stored string as is, or null when the key has no
	 * row.
	 */
	public static String isChatEnabled() {
		String isChatEnabled = getAdvancedSettings().get(CHATENABLED);
		return isChatEnabled;
	}
	public static String isNotificationsEnabled() {
		String isNotificationsEnabled = getAdvancedSettings().get(NOTIFICATIONSENABLED);
		return isNotificationsEnabled;
	}
	
	public static String isLoginBannerEnabled() {
		String isLoginBannerEnabled=getAdvancedSettings().get(LOGINBANNERENABLED);
		return isLoginBannerEnabled;
	}

	public static String isSnapshotsEnabled() {
		String isSnapshotsEnabled = getAdvancedSettings().get(SNAPSHOTSENABLED);
		return isSnapshotsEnabled;
	}
	
	public static JsonObject saveAdvancedSetting(String key, String val,I18NMap i18n) {
		JsonObject json = new JsonObject();
		String message;
		// Rejects null, empty or unlisted input before any database access.
		if(key==null || val==null || key.isEmpty() || val.isEmpty() || !Arrays.asList(KEYS).contains(key)){
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
			return json;
		}
		boolean saved;
		saved = setAdvancedSetting(key,val);
		// Tracking is switched only after the value is stored. Any value other than "true"
		// disables it.
		if(saved && key.equalsIgnoreCase(METRACKENABLED)){
			if(val.equals("true")){
				METrackUtil.enable();
			}
			else{
				METrackUtil.disable();
			}
		}
		if(saved)
		{
			// When val is "true" the admin id comes from OPMailUtil; otherwise the admin user's
			// email is used. A non-null id is written to the IAM YAML system configurations and
			// the domain properties file.
			if(key.equalsIgnoreCase(SENDMAILFROMCOMMON)){
				message = i18n.g("zrop.settings.tab.advanced.js.saved.fail");
				try 
				{
					String adminMailId = ZROPUtil.getAdminUserEmail();
					message = i18n.g("zrop.settings.tab.advanced.js.saved.success");
					if(val.equals("true"))
					{
						adminMailId = OPMailUtil.getAdminEmailId();
					}
					if(adminMailId != null)
					{
						ZDBFileUtil.setSysConfInIAMYml("admin.emailid",adminMailId);
						ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "NOTIFICATIONS_MAIL_ID", adminMailId);
					}

				} 
				catch (Exception e) 
				{
					// The database value stays stored, but the reply reports an error.
					message = i18n.g("zrop.settings.tab.advanced.js.saved.fail");
					saved = false;
					LOGGER.log(Level.SEVERE,"Error while updating mail sender emailID.  Reason : " + e.getMessage());
					e.printStackTrace();
				}
			}
			else{
				message =i18n.g("zrop.settings.tab.advanced.js.saved.success");
			}
		}
		else {
			message = i18n.g("zrop.settings.tab.advanced.js.saved.fail");
		}
		// Status follows the database save and, for the common sender, the mail-id update.
		if(saved) {
			json.addProperty("status", "success");
		}
		else{
			json.addProperty("status", "error");
		}
		json.addProperty("message", message);
		return json;
	}

	public static String getChecked(String prop)
	{
		{
			// Compares with equals, so only the exact lowercase "true" gives "checked".
			if((getAdvancedSettings().get(prop)).equals("true"))
			{
				return "checked";
			}
		}
		return "";
	} 

	/**
	 * Selects the row whose KEY column matches key. If one exists, column 3 of the first row is
	 * updated; otherwise a new row is inserted with the key in column 2 and the value in column 3.
	 * Returns false on DataAccessException, and the cache is then left untouched.
	 */
	public static boolean setAdvancedSetting(String key, String val) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS","*"));
		Criteria criteria = new Criteria(new Column("ZROPADVANCEDSETTINGS","KEY"), key, 0);
		selectQuery.setCriteria(criteria);
		try {
			DataObject dObj = persistence.get(selectQuery);
			if(dObj!=null && !dObj.isEmpty()){
				Row row = dObj.getRow("ZROPADVANCEDSETTINGS");
				row.set(3, val);
				dObj.updateRow(row);
				persistence.update(dObj);
			}
			else{ 
				Row row = new Row("ZROPADVANCEDSETTINGS");
				row.set(2, key);
				row.set(3, val);
				DataObject insertData = persistence.constructDataObject();
				insertData.addRow(row);
				persistence.add(insertData);
			}
			// Ensures the cache is loaded before the put below; without this call advancedSettings
			// could still be null. If the load happens here, it already sees the new row, and the
			// put only repeats the value.
			getAdvancedSettings();
			advancedSettings.put(key,val);	
		}
		catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
			return false;
		}
		return true;
	}

}
