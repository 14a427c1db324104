/*
 * Reads and writes the advanced settings stored in table ZROPADVANCEDSETTINGS and keeps them in a
 * static map that is loaded on the first getAdvancedSettings call. setAdvancedSetting writes a
 * database row and then puts the same value into that map, so later reads never query the table
 * again. Some keys carry side effects: the alias URL rewrites the IAM YAML and property files, ME
 * tracking is switched on or off, and the mail-sender key updates the notification address.
 * updateCertificate validates a host name and runs a platform script to regenerate the SSL
 * keystore. Persistence is fetched once in the static block, and if that fetch fails the field
 * stays null.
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
import java.util.regex.Pattern;

public class ZROPAdvSettingsUtil {

	public static final String SENDMAILFROMCOMMON = "zrop.send.mails.from.common";
	public static final String METRACKENABLED = "zrop.me.track.enabled";
	public static final String MAILFAILNOTIFICATION = "zrop.notify.admin.if.primary.mail.fails";
	public static final String CHATENABLED = "zrop.chat.enabled";
	public static final String NOTIFICATIONSENABLED = "zrop.notifications.enabled";
	public static final String SNAPSHOTSENABLED = "zrop.snapshots.enabled";
	public static final String TFAENABLED = "zrop.tfa.enabled";
	public static final String LOGINBANNERENABLED = "zrop.loginbanner.enabled";
	/**
	 * Allow-list checked by saveAdvancedSetting. MAILFAILNOTIFICATION and the alias URL key are
	 * not in it, so they cannot be saved through that method.
	 */
	private static final String[] KEYS = 
		{SENDMAILFROMCOMMON, METRACKENABLED, CHATENABLED, NOTIFICATIONSENABLED, SNAPSHOTSENABLED, LOGINBANNERENABLED, TFAENABLED};
	private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME+File.separator+"conf"+File.separator+"onpremise_configurations.yml";
	private static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir")+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties";
	private static final Logger LOGGER = Logger.getLogger(ZROPAdvSettingsUtil.class.getName());
	/**
	 * The host must start and end with a letter or digit, with dots, underscores and hyphens
	 * allowed in between. A single character matches because the group is optional, so "a" passes
	 * while "-a" and "a." fail.
	 */
	private static final Pattern HOST_NAME_PATTERN = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9._-]*[A-Za-z0-9])?");

	private static Persistence persistence = null;
	private static Map<String, String> advancedSettings = null;
	static {
		try {
			persistence = ZDBPersistenceUtil.getPersistence();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
		}		
	}

	/**
	 * Synchronized, so only one thread runs the load. Once the field is set, that same map is
	 * returned forever. A failed load yields an empty map that is cached too and never retried.
	 */
	public static synchronized Map<String, String> getAdvancedSettings () {
		if (advancedSettings == null) {
			advancedSettings = loadAdvancedSettings();
		}
		return advancedSettings;
	}
	private static Map<String, String> loadAdvancedSettings() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS", "*"));
		// The map is synchronized because setAdvancedSetting calls put on it outside this class's
		// lock.
		Map<String, String> map = Collections.synchronizedMap(new HashMap<>());
		try {
			DataObject dObj = persistence.get(selectQuery);
			if(dObj != null && !dObj.isEmpty())
			{
				// A duplicate key in the table overwrites the earlier entry, so the last row read
				// wins.
				Iterator iterator = dObj.getRows("ZROPADVANCEDSETTINGS");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					//Note: [2nd column is Key and 3rd column is Value]
					map.put((String)row.get(2), (String)row.get(3));
				}
			}
		}
		catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while loading advanced settings", e);
		}
		return map;
	}
	public static JsonObject updateAliasUrl(String hostName, I18NMap i18n) {
		JsonObject json = new JsonObject();
		try {
			ZDBUtil.loadPortProps();
			Properties props = new Properties();
			String iamUrl = "https://" + hostName + "/iam";
			String reportsUrl = "https://" + hostName;

			Map<String,Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);
			Map aaaServerMap =  (Map)iamConfMap.get("aaaserver");
			Map sysConfMap = (Map)aaaServerMap.get("system.configurations");
			Map zropMap = new HashMap<>();
			zropMap.put("url", reportsUrl);
			iamConfMap.put("zrop", zropMap);
			aaaServerMap.put("url", iamUrl);
			ZDBFileUtil.writeIntoYamlFile(iamConfMap, IAM_OPCONF);
			ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", reportsUrl);

			props.setProperty("gapp.embedgadget.url", reportsUrl);
			props.setProperty("gapp.gadget.url", reportsUrl);
			// Only this key gets a trailing slash.
			props.setProperty("zapp.cloud.url", reportsUrl + "/");
			props.setProperty("gadgets.server.url", reportsUrl);
			ZDBFileUtil.writeIntoPropertyFile(AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "app.properties", props);
			// The alias is stored only after the files are written.
			if (!setAdvancedSetting("zrop.alias.url.value", reportsUrl)) {
				// Throwing routes control into the catch below, so the caller sees an error status
				// even though every file was already rewritten.
				throw new IllegalStateException("Could not save the alias url setting");
			}
			json.addProperty("status", "success");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.success"));
		}
		catch (Exception e) {
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.fail"));
			LOGGER.log(Level.SEVERE, "Exception while updating alias url in yml file " + e.getMessage());
		}
		return json;	
	}

	/**
	 * The port is stripped first: "host:8443" gives portIndex 4 and host "host", while a value
	 * without ":" is kept whole. Hosts longer than 253 characters or not matching the pattern are
	 * rejected before any process starts. The script receives the single argument "dns:<host>"; it
	 * is run directly on Windows and through sh elsewhere.
	 */
	public static boolean updateCertificate(String hostName) {
		LOGGER.log(Level.INFO, "GOING to Update Server.keystore:");
		int portIndex = (!hostName.contains(":")) ? hostName.length() : hostName.indexOf(":");
		String host =  hostName.substring(0, portIndex);
		if (host.length() > 253 || !HOST_NAME_PATTERN.matcher(host).matches()) {
			LOGGER.log(Level.SEVERE, "Invalid host name for keystore generation");
			return false;
		}
		String scriptLoc = System.getProperty("server.dir") + File.separator + "bin" + File.separator;
        boolean windows = (System.getProperty("os.name").indexOf("Windows") !=-1);
        if (windows) {
        	scriptLoc	 += "genSSLCert.bat";
        } else {
        	scriptLoc += "genSSLCert.sh";
        }
        List<String> commandList = new ArrayList<String>();
        if (!windows) {
        	commandList.add("sh");
        }
        commandList.add(scriptLoc);
    	commandList.add("dns:" + host);
    	ProcessBuilder pb = new ProcessBuilder (commandList);
   		try {
   			LOGGER.log (Level.INFO, " Generating new keystore with hostname : {0}", host);
    		// waitFor blocks the calling thread until the script ends. An exception, including an
    		// interrupt, falls through to return false.
    		final Process p = pb.start();
        	// A non-zero exit code gives false.
        	if (p.waitFor() != 0) {
        		LOGGER.log(Level.SEVERE, "Certificate script exited with code {0}", p.exitValue());
        		return false;
        	}
    		return true;
    	}
    	catch (Exception e) {
    		LOGGER.log (Level.SEVERE, "exception", e);
    	}
    	return false;
	}

	/**
	 * Boolean.valueOf accepts "true" in any case, and an absent key gives null, which reads as
	 * false and returns "".
	 */
	public static String getTfaStatus () {
		return Boolean.valueOf(getAdvancedSettings().get(TFAENABLED)) ? "checked" : "";
	}
	public static String getAliasUrl() {
		String aliasUrl = getAdvancedSettings().get("zrop.alias.url.value");
		if (aliasUrl == null) {
			return "";
		}
		return aliasUrl.substring(aliasUrl.indexOf("://")+3);
	}
	
	/**
	 * These return the raw stored string, or null when the key was never saved.
	 */
	public static String isChatEnabled(){
		return getAdvancedSettings().get("zrop.chat.enabled");
	}
	public static String isNotificationsEnabled(){
		return getAdvancedSettings().get("zrop.notifications.enabled");
	}
	public static String isLoginBannerEnabled(){
		return getAdvancedSettings().get("zrop.loginbanner.enabled");
	}
	public static String isSnapshotsEnabled(){
		return getAdvancedSettings().get("zrop.snapshots.enabled");
	}

	/**
	 * Null, empty or unlisted keys and values return an error JSON without touching the database.
	 * Because contains requires an exact match, the later equalsIgnoreCase checks only ever see
	 * exact keys.
	 */
	public static JsonObject saveAdvancedSetting(String key, String val, I18NMap i18n) {
		JsonObject json = new JsonObject();
		if (key == null || val == null || key.isEmpty() || val.isEmpty() || !Arrays.asList(KEYS).contains(key)) {
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.fail"));
			return json;
		}
		boolean saved = ZROPAdvSettingsUtil.setAdvancedSetting(key, val);
		// ME tracking switches only after the value is stored. Only the exact value "true"
		// enables it.
		if(saved && key.equalsIgnoreCase(METRACKENABLED)) {
			if(val.equals("true")) {
				METrackUtil.enable();
			} else {
				METrackUtil.disable();
			}
		}
		String message;
		if(saved)
		{
			// The message stays "fail" unless the admin email lookup succeeds. For "true" the
			// address comes from OPMailUtil instead. A failed file write reports an error, though
			// the table write already succeeded.
			if (key.equalsIgnoreCase (SENDMAILFROMCOMMON)) {
				message = i18n.g("zrop.settings.tab.advanced.saved.fail");
				try {
					// This lookup runs even for "true", where its result is then replaced. If it
					// throws, the setting stays saved in the table but the reply is an error. A
					// null address skips both file writes and still reports success.
					String adminMailId = ZROPUtil.getAdminUserEmail ();
					message = i18n.g("zrop.settings.tab.advanced.saved.success");
					if (val.equals("true")) {
						adminMailId = OPMailUtil.getAdminEmailId ();
					}
					if(adminMailId != null){
						ZDBFileUtil.setSysConfInIAMYml("admin.emailid", adminMailId);
						ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "NOTIFICATIONS_MAIL_ID", adminMailId);
					}
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while updating mail sender emailID.  Reason : "+e.getMessage());
					message = i18n.g("zrop.settings.tab.advanced.saved.fail");
					saved = false;
					e.printStackTrace();
				}
			} else
				message = i18n.g("zrop.settings.tab.advanced.saved.success");
		}
		else
			message = i18n.g("zrop.settings.tab.advanced.saved.fail");
		// The status follows saved, which the catch above may have reset to false.
		if (saved) {
			json.addProperty("status", "success");	
		}
		else {
			json.addProperty("status", "error");
		}
		json.addProperty("message", message);
		return json;
	}

	/**
	 * Only the exact lowercase "true" gives "checked", unlike getTfaStatus, which accepts any
	 * case.
	 */
	public static String getChecked(String prop) {
		if("true".equals(getAdvancedSettings().get(prop)))
			return "checked";
		return "";
	}

	/**
	 * Upserts by the KEY column. If a matching row exists its value column is overwritten,
	 * otherwise a new row is inserted. The cache is updated only after the database call returns.
	 */
	public static boolean setAdvancedSetting(String key, String val)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS", "*"));
		Criteria criteria = new Criteria(new Column("ZROPADVANCEDSETTINGS", "KEY"), key, 0);
		selectQuery.setCriteria(criteria);
		try
		{
			DataObject dObj = persistence.get(selectQuery);
			if(dObj != null && !dObj.isEmpty()) 
			{
				// getRow yields a single row, so if several rows share the key, only that one is
				// updated.
				Row row = dObj.getRow("ZROPADVANCEDSETTINGS");
				row.set(3, val);
				dObj.updateRow(row);
				persistence.update(dObj);
			}
			else 
			{
				//Note: [2nd column is Key and 3rd column is Value]
				Row row = new Row("ZROPADVANCEDSETTINGS");
				row.set(2, key);
				row.set(3, val);
				DataObject insertData = persistence.constructDataObject();
				insertData.addRow(row);
				persistence.add(insertData);
			}
			// Forces the lazy load first, since advancedSettings may still be null. A load at this
			// point already reads the new value from the table, and the put then repeats it.
			getAdvancedSettings();
			advancedSettings.put(key, val);
		}
		catch(DataAccessException ex) 
		{
			// Only DataAccessException is caught, and the cache is left untouched before false is
			// returned.
			LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", ex);
			return false;
		}
		return true;
	}
}
