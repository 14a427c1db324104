/*
 * Persists key/value advanced settings in the ZROPADVANCEDSETTINGS table and serves reads from an
 * in-memory map loaded from that table on first use. Writes go to the table first and are then
 * mirrored into the map, so the map is the single read path for the getters. saveAdvancedSetting
 * accepts only keys in a fixed list, runs the key's side effects, stores the value and picks a
 * localized message. It returns a status plus that message as JSON. updateAliasUrl stores the
 * alias URL and rewrites the IAM YAML configuration and the zadomain properties file to match.
 * Changes made to the table by other means are not seen once the map is loaded.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPAdvSettingsUtil {
    public static final String SENDMAILFROMCOMMON = "zrop.send.mails.from.common";
    public static final String METRACKENABLED = "zrop.me.track.enabled";
    public static final String MAILFAILNOTIFICATION = "zrop.notify.admin.if.primary.mail.fails";
    public static final String CHATENABLED = "zrop.chat.enabled";
    public static final String NOTIFICATIONSENABLED = "zrop.notifications.enabled";
    public static final String SNAPSHOTSENABLED = "zrop.snapshots.enabled";
    /**
     * Keys that saveAdvancedSetting accepts. MAILFAILNOTIFICATION is not in this list, while
     * setAdvancedSetting itself checks no list.
     */
    private static final String KEYS []= {
            SENDMAILFROMCOMMON,
            METRACKENABLED,
            CHATENABLED,
            NOTIFICATIONSENABLED,
            SNAPSHOTSENABLED
    };
    private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
    private static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    private static final Logger LOGGER = Logger.getLogger(ZROPAdvSettingsUtil.class.getName());
    /**
     * Set once by the static initializer; if getPersistence throws, the error is logged and this
     * stays null.
     */
    private static Persistence persistence = null;
    /**
     * Null until the first getAdvancedSettings call, then the same synchronized map for the life
     * of the class.
     */
    private static Map<String, String> advancedSettings = null;
    
    static {
        try {
            persistence = ZDBPersistenceUtil.getPersistence();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }
    
    /**
     * Synchronized so only one thread performs the initial load. Callers get the live map itself,
     * so later writes through setAdvancedSetting are visible to them.
     */
    public static synchronized Map<String, String> getAdvancedSettings() {
        if(advancedSettings == null){
            advancedSettings = loadAdvancedSettings();
        }
        return advancedSettings;
    }

    /**
     * Reads every row, taking the key from row column 2 and the value from column 3; when a key
     * repeats, the later row wins. On a DataAccessException the returned map is empty or partial,
     * and getAdvancedSettings caches it as is.
     */
    private static Map<String, String> loadAdvancedSettings(){
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
        selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS", "*"));
        
        Map<String, String> map = Collections.synchronizedMap(new HashMap<>());
        try {
            DataObject dObj = persistence.get(selectQuery);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("ZROPADVANCEDSETTINGS");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next(); 
                    map.put((String)row.get(2), (String)row.get(3));
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while loading advanced settings", e);
        }
        return map;
    }
    
    public static JsonObject updateAliasUrl(String hostName, I18NMap i18n) {
        JsonObject json = new JsonObject();
        try {
            Properties portProps = ZDBUtil.loadPortProps();
            String iamUrl = "https://" + hostName + ":" + portProps.getProperty("iam.https.port") + "/iam";
            String reportsUrl = "https://" + hostName + ":" + portProps.getProperty("reports.https.port");
            // The setting is stored before the files are written, so a later file failure returns
            // an error while the stored alias is already changed.
            ZROPAdvSettingsUtil.setAdvancedSetting("zrop.alias.url.value", reportsUrl);
            
            Map<String, Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);

            Map aaaServerMap = (Map) iamConfMap.get("aaaserver");

            Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
            Map zropMap = new HashMap<>();
            zropMap.put("url", reportsUrl);
            // Replaces any existing zrop section with a map holding only the url.
            iamConfMap.put("zrop", zropMap );

            aaaServerMap.put("url", iamUrl);
            ZDBFileUtil.writeIntoYamlFile(iamConfMap, IAM_OPCONF);
            
            ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", reportsUrl);
            json.addProperty("status", "success");
            json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.success"));
        } catch (Exception e) {
            json.addProperty("status", "error");
            json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.fail"));
            LOGGER.log(Level.SEVERE, "Exception while updating alias url in yml file "+ e.getMessage());
        }
        return json;
    }
    public static String getAliasUrlHost()
    {
        String aliasUrl = getAdvancedSettings().get("zrop.alias.url.value");
        return aliasUrl.substring(aliasUrl.indexOf("://")+3, aliasUrl.lastIndexOf(":"));
    }
    /**
     * Returns the stored text, such as "true" or "false", or null when the key was never saved.
     */
    public static String isChatEnabled()
    {
        String isChatEnabled = getAdvancedSettings().get(CHATENABLED);
        return  isChatEnabled;
    }
    public static String isNotificationsEnabled()
    {
        String isNotificationsEnabled = getAdvancedSettings().get(NOTIFICATIONSENABLED);
        return  isNotificationsEnabled;
    }
    public static String isSnapshotsEnabled()
    {
        String isSnapshotsEnabled =getAdvancedSettings().get(SNAPSHOTSENABLED);
        return  isSnapshotsEnabled;
    }
    public static JsonObject saveAdvancedSetting(String key, String val, I18NMap i18n) {
        JsonObject json = new JsonObject();
        // The list check is case-sensitive, so only exact key spellings get past it; the
        // case-insensitive comparisons below therefore always see an exact key.
        if ((key == null) || (val == null) || key.isEmpty() || val.isEmpty() || !Arrays.asList(KEYS).contains(key)) {
            json.addProperty("status", "error");
            json.addProperty("message", i18n.g("zrop.settings.tab.advanced.saved.fail"));
            return json;
        }
        // METrack is switched before the value is stored, so the switch happens even if storing
        // fails; any value other than "true" disables it.
        if (key.equalsIgnoreCase(METRACKENABLED)) {
            if (val.equals("true")) {
                METrackUtil.enable();
            } else {
                METrackUtil.disable();
            }
        }
        boolean saved = ZROPAdvSettingsUtil.setAdvancedSetting(key, val);
        String message;
        if (saved) {
            if (key.equalsIgnoreCase(METRACKENABLED)) {
                if (val.equals("true")) {
                    message = i18n.g("zrop.settings.tab.advanced.metrack.enabled");
                } else {
                    message = i18n.g("zrop.settings.tab.advanced.metrack.disabled");
                }
            } else if (key.equalsIgnoreCase(SENDMAILFROMCOMMON)) {
                // Default message, replaced once the sender update succeeds.
                message = i18n.g("zrop.settings.tab.advanced.saved.fail");
                try {
                    // Disabling reverts the sender to the admin user's email. Enabling uses
                    // OPMailUtil's admin id, which may be null, in which case neither file is
                    // touched.
                    String adminMailId = ZROPUtil.getAdminUserEmail();
                    if (val.equals("true")) {
                        message = i18n.f("zrop.send.mails.from.common.enabled", (OPMailUtil.getAdminEmailId() == null) ? i18n.g("zrop.settings.tab.advanced.sendmailfromcommon.default") : OPMailUtil.getAdminEmailId());
                        adminMailId = OPMailUtil.getAdminEmailId();
                    } else {
                        message = i18n.g("zrop.send.mails.from.common.disabled");
                    }
                    if (adminMailId != null) {
                        ZDBFileUtil.setSysConfInIAMYml("admin.emailid", adminMailId);
                        ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "NOTIFICATIONS_MAIL_ID", adminMailId);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while updating mail sender emailID.  Reason : " + e.getMessage());
                    message = i18n.g("zrop.settings.tab.advanced.saved.fail");
                    // The database value is already saved at this point, but a file failure still
                    // reports the whole save as an error.
                    saved = false;
                    e.printStackTrace();
                }
            } else if (key.equalsIgnoreCase(CHATENABLED)) {
                if (val.equals("true")) {
                    message = i18n.g("zrop.chat.enabled");
                } else {
                    message = i18n.g("zrop.chat.disabled");
                }
            } else if (key.equalsIgnoreCase(NOTIFICATIONSENABLED)) {
                if (val.equals("true")) {
                    message = i18n.g("zrop.notifications.enabled");
                } else {
                    message = i18n.g("zrop.notifications.disabled");
                }
            } else if (key.equalsIgnoreCase(SNAPSHOTSENABLED)) {
                if (val.equals("true")) {
                    message = i18n.g("zrop.snapshots.enabled");
                } else {
                    message = i18n.g("zrop.snapshots.disabled");
                }
            }
            else 
            {
                message = i18n.g("zrop.settings.tab.advanced.saved.success");
            }
        }
         else {
            message = i18n.g("zrop.settings.tab.advanced.saved.fail");
        }
        if (saved) {
            json.addProperty("status", "success");
        } else {
            json.addProperty("status", "error");
        }
        json.addProperty("message", message);
        return json;
    }
    
    /**
     * Produces the HTML "checked" attribute value when the stored value is exactly "true",
     * otherwise an empty string.
     */
    public static String getChecked(String prop) {
        if(getAdvancedSettings().get(prop).equals("true"))
            return "checked";
        return "";
    }
    
    public static boolean setAdvancedSetting(String key, String val) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADVANCEDSETTINGS"));
        selectQuery.addSelectColumn(new Column("ZROPADVANCEDSETTINGS", "*"));
        Criteria criteria = new Criteria(new Column("ZROPADVANCEDSETTINGS", "KEY"), key, 0);
        selectQuery.setCriteria(criteria);
        
        try {
            DataObject dObj = persistence.get(selectQuery);
            // An existing row has its value column overwritten; otherwise a new row is inserted
            // with key and value in columns 2 and 3.
            if (dObj != null && !dObj.isEmpty()) {
                Row row = dObj.getRow("ZROPADVANCEDSETTINGS");
                row.set(3, val);
                dObj.updateRow(row);
                persistence.update(dObj); 
            } else {
                Row row = new Row("ZROPADVANCEDSETTINGS");
                row.set(2, key);
                row.set(3, val);
                DataObject insertData = persistence.constructDataObject();
                insertData.addRow(row);
                persistence.add(insertData);
            }
            // Mirrors the write into the cached map so getters see it without reloading; if the
            // map was not yet loaded, this call loads it first.
            getAdvancedSettings().put(key, val);
            return true;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
            return false;
        }
    }
}
