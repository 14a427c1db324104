/*
 * Manages the advanced settings stored in the ZROPADVANCEDSETTINGS table through a non-caching
 * entity manager, plus an in-memory key/value map that the loader handed to
 * AbstractSettingsManager clears and refills. One instance is built eagerly, and its constructor
 * loads the map at once. Writes go through addSetting, which updates the row for a key or inserts
 * a new one, then stamps a modified time on the base class. saveAdvancedSetting checks keys
 * against a fixed list and applies side effects before persisting, while updateAliasUrl spreads
 * one host name across the database, a YAML file, two properties files and the live AppResources
 * values.
 */
package com.adventnet.zoho.db.onpremise.settings.advsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.settings.AbstractSettingsManager;
import com.adventnet.zoho.db.onpremise.settings.advsettings.entity.AdvancedSetting;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class AdvSettingsManager extends AbstractSettingsManager {

    private static final Logger LOGGER = Logger.getLogger(AdvSettingsManager.class.getName());
    /**
     * Created when the class is first initialized, so the constructor's database read happens at
     * that point.
     */
    private static final AdvSettingsManager INSTANCE = new AdvSettingsManager();
    private static final String SETTINGS_NAME = "ZAOP_ADVANCED_SETTINGS";

    public static final String METRACKENABLED = "zrop.me.track.enabled";
    public static final String MAILFAILNOTIFICATION = "zrop.notify.admin.if.primary.mail.fails";
    public static final String CHATENABLED = "zrop.chat.js.enabled";
    public static final String NOTIFICATIONSENABLED = "zrop.notifications.enabled";
    public static final String SNAPSHOTSENABLED = "zrop.snapshots.enabled";
    public static final String TFAENABLED = "zrop.tfa.enabled";
    public static final String SIGNINFAILNOTIFACTION  = "zrop.signin.failed.notifications.enabled";
    public static final String LOGINBANNERENABLED = "zrop.loginbanner.enabled";
    public static final String ALLOWPRIVATEIPIMPORT = "zrop.allow.privateIp.import";
    /**
     * Allowed keys for saveAdvancedSetting; MAILFAILNOTIFICATION is declared above but not listed,
     * so saving it through that method is rejected.
     */
    private static final String KEYS[] = { METRACKENABLED, CHATENABLED,  NOTIFICATIONSENABLED, SNAPSHOTSENABLED,  LOGINBANNERENABLED, TFAENABLED, ALLOWPRIVATEIPIMPORT, SIGNINFAILNOTIFACTION};
    /**
     * These file paths are resolved once, at class initialization, from ZDBUtil.IAM_OPHOME and the
     * server.dir property.
     */
    private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
    private static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    private static final String APP_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "app.properties";
    /**
     * Filled only by the loader below; the base class reads it through getSettingsCache.
     */
    private final Map<String, String> advancedSettingsCache = new HashMap<>();
    private final EntityManager<Long, AdvancedSetting> entityManager;

    private AdvSettingsManager() {
        super(SETTINGS_NAME);
        // Must be assigned before reloadSettings, because the loader lambda dereferences
        // entityManager.
        entityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(AdvancedSetting.class);
        reloadSettings();
    }

    public static AdvSettingsManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected ThrowableBlockExecutor getSettingsLoader() {
        return () -> {
            // Clearing first makes rows deleted from the table drop out of the map; runAsUnchecked
            // rethrows checked exceptions from getAll unchecked.
            advancedSettingsCache.clear();
            CodeBlockExecutor.runAsUnchecked(() -> entityManager.getAll().forEach(advSetting -> advancedSettingsCache.put(advSetting.getKey(), advSetting.getValue())));
        };
    }

    @Nonnull
    @Override
    protected Map<String, String> getSettingsCache() {
        return advancedSettingsCache;
    }

    @Override
    public boolean addSetting(@Nonnull String key, @Nonnull String value) {
        try {
            // 0 is the equality comparator
            Optional<AdvancedSetting> optional = entityManager.get(() -> new Criteria(new Column("ZROPADVANCEDSETTINGS", "KEY"), key, 0));
            // Upsert: a row matched on KEY gets the new value in place, otherwise a new row is
            // created for the pair.
            if (optional.isPresent()) {// Update
                AdvancedSetting settings = optional.get();
                settings.setValue(value);
                entityManager.update(settings, new EntityUpdateHandler.DefaultHandler<Long, AdvancedSetting>() {
                    @Override
                    public void afterUpdate(Set<Long> updatedIds) {
                        // The modified time is stamped inside the handler, so it is set only once
                        // the entity manager calls afterUpdate; the add branch does the same in
                        // afterAdd.
                        setModifiedTime(System.currentTimeMillis());
                    }
                });
            } else {// Add

                // addSetting never writes to advancedSettingsCache itself; it only records the
                // modified time.
                AdvancedSetting advSetting = AdvancedSetting.create(key,value);
                entityManager.add(advSetting, new EntityAdditionHandler.DefaultHandler<Long, AdvancedSetting>() {
                    @Override
                    public void afterAdd(Set<Long> longs) {
                        setModifiedTime(System.currentTimeMillis());
                    }
                });
            }
            // Any exception from lookup, update or add is logged and turned into false, so callers
            // never see it thrown.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
        }
        return false;
    }


    /**
     * The steps are not atomic. If a later step throws, the earlier writes stay in place, yet the
     * result is still "error". If addSetting reports failure, no file is rewritten.
     */
    public JsonObject updateAliasUrl(String hostName, I18NMap i18n) {
        JsonObject json = new JsonObject();
        try {
            Properties props = new Properties();
            // Both URLs force the https scheme and the IAM one appends /iam; several app
            // properties below take the bare hostName instead.
            String iamUrl = "https://" + hostName + "/iam";
            String reportsUrl = "https://" + hostName;

            //update the DB
            if (!addSetting("zrop.alias.url.value", reportsUrl)) {
                throw new IllegalStateException("Could not save the alias url setting");
            }

            //update zrop url in iam conf file
            Map<String,Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);

            // Raw casts into the parsed YAML; if aaaserver or system.configurations is absent, the
            // resulting exception ends in the error response after the database write has already
            // happened.
            Map aaaServerMap  = (Map)iamConfMap.get("aaaserver");
            Map sysConfMap = (Map)aaaServerMap.get("system.configurations");

            Map zropMap = new HashMap();
            zropMap.put("url", reportsUrl);

            // The zrop section is replaced by a new one-entry map, so any other keys it held are
            // dropped; the two nested maps are edited in place and so are carried into the write.
            iamConfMap.put("zrop",zropMap);
            aaaServerMap.put("url", iamUrl);
            sysConfMap.put("contacts.server.url", iamUrl);

            // The whole parsed map is written back to the YAML file.
            ZDBFileUtil.writeIntoYamlFile(iamConfMap, IAM_OPCONF);

            //update alias url in za domain properties file

            ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", reportsUrl);

            //update in app.properties file

            props.setProperty("gapp.embedgadget.url", reportsUrl);
            props.setProperty("gapp.gadget.url", reportsUrl );
            props.setProperty("analytics.server.url", hostName);
            // Only this URL gets a trailing slash, and cloud.internal.domain appends /codestudio
            // to the bare host name.
            props.setProperty("zapp.cloud.url", reportsUrl + "/");
            props.setProperty("gadgets.server.url", reportsUrl);
            props.setProperty("server.url", reportsUrl);
            props.setProperty("zbi.automl.datatransfer.server.url", hostName);
            props.setProperty("zbi.automl.notifydomain.server.url", hostName);
            props.setProperty("cloud.internal.domain", hostName + "/codestudio");
            props.setProperty("za.codestudio.analytics.url", hostName);
            ZDBFileUtil.writeIntoPropertyFile(APP_PROPS, props);

            // Runs after the file write, so if writing app.properties throws, the in-process
            // AppResources values stay as they were.
            for(Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                AppResources.setProperty(key, value);
            }
            json.addProperty("status", "success");
            json.addProperty("message",i18n.g("zrop.settings.tab.advanced.js.saved.success"));
        }
        catch (Exception e) {
            json.addProperty("status", "error");
            json.addProperty("message",i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
            LOGGER.log(Level.SEVERE, "Exception while updating alias url in yml file ", e);
        }
        return json;
    }

    public JsonObject saveAdvancedSetting(String key, String val, I18NMap i18n){
        JsonObject json = new JsonObject();
        // Null, empty or unlisted input returns an error without side effects; the list check is
        // case-sensitive, so the equalsIgnoreCase tests below only ever see exact key spellings.
        if(key == null || val == null || key.isEmpty() || val.isEmpty() || !Arrays.asList(KEYS).contains(key)) {
            json.addProperty("status", "error");
            json.addProperty("message",i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
        }
        else{
            if(key.equalsIgnoreCase(METRACKENABLED)) {
                // Only the exact string true enables tracking; any other value, including TRUE,
                // disables it.
                if (val.equals("true")) {
                    METrackUtil.enable();
                }
                else {
                    METrackUtil.disable();
                }
            }
            // These side effects run before addSetting and are not undone if it fails; their
            // exceptions escape as RuntimeException instead of becoming an error response.
            if(key.equalsIgnoreCase(ALLOWPRIVATEIPIMPORT)){
                try {
                    ZDBUtil.updateOrInsertSysPropValue("import.allow.privateIP", val);
                    // The flag is inverted: allowing private IP import writes false for the
                    // localhost check, and any other value writes true.
                    if(val.equals("true")) {
                        ZDBFileUtil.writeIntoPropertyFile(APP_PROPS, "zdb.clouddb.localhost.check.enable", "false");
                    }
                    else {
                        ZDBFileUtil.writeIntoPropertyFile(APP_PROPS, "zdb.clouddb.localhost.check.enable", "true");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            boolean saved = addSetting(key, val);
            String message = getMessage(saved, key, val, i18n);
            if(saved){
                json.addProperty("status", "success");
            }else{
                json.addProperty("status", "error");
            }
            json.addProperty("message",message);
        }
        return json;
    }
    /**
     * Only the saved flag picks the text; key and val do not affect it.
     */
    private String getMessage(boolean saved, String key, String val, I18NMap i18n) {
        String message;
        if(saved){
            message = i18n.g("zrop.settings.tab.advanced.js.saved.success");
        }
        else{
            message = i18n.g("zrop.settings.tab.advanced.js.saved.fail");
        }
        return message;
    }

    public String getChecked(String prop) {
        // Returns the literal text checked when the setting is true, otherwise an empty string.
        return isTrue(prop) ? "checked" : "";
    }

    public String getAliasUrl() {
        String aliasUrl = this.getStringValue("zrop.alias.url.value");
        // Drops everything up to and including the scheme separator; updateAliasUrl stores a value
        // with an https prefix, which this turns back into the host name.
        return aliasUrl.substring(aliasUrl.indexOf("://") + 3);
    }

    /**
     * Reads the import.allow.privateIP configuration value, not this manager's map, and treats a
     * missing value as false.
     */
    public String getPrivateImportAllowed() { return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("import.allow.privateIP", "false")) ? "checked": ""; }

    /**
     * These readers delegate to the inherited isTrue for one key each.
     */
    public boolean isChatEnabled() {
        return isTrue(CHATENABLED);
    }
    public boolean isNotificationsEnabled() {
        return isTrue(NOTIFICATIONSENABLED);
    }
    public boolean isLoginBannerEnabled() {
        return isTrue(LOGINBANNERENABLED);
    }
    public boolean isSnapshotsEnabled() {
        return isTrue(SNAPSHOTSENABLED);
    }

}
