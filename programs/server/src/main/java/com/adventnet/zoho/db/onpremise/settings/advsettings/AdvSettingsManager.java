/*
 * Keeps a single shared store of advanced on-premise settings as key/value rows, read through a
 * non-cacheable entity manager and mirrored in an in-memory map that the loader refills. The
 * constructor calls reloadSettings right after creation. addSetting updates the row for a key, or
 * inserts one if none exists, and stamps a modified time on success. saveAdvancedSetting checks
 * the key against a fixed list and applies side effects before saving. updateAliasUrl spreads one
 * host name over a stored setting, a YAML file and two property files. The getters turn stored
 * flags into booleans or the "checked" string used by form checkboxes.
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
	 * Built eagerly when the class loads, so the first getInstance call finds the settings already
	 * loaded.
	 */
	private static final AdvSettingsManager INSTANCE = new AdvSettingsManager();

	private static final String SETTINGS_NAME = "ZAOP_ADVANCED_SETTINGS";

	public static final String METRACKENABLED = "zrop.me.track.enabled";
	public static final String MAILFAILNOTIFICATION = "zrop.notify.admin.if.primary.mail.fails";
	public static final String CHATENABLED = "zrop.chat.js.enabled";
	public static final String NOTIFICATIONSENABLED = "zrop.notifications.enabled";
	public static final String SNAPSHOTSENABLED = "zrop.snapshots.enabled";
	public static final String TFAENABLED = "zrop.tfa.enabled";
	public static final String SIGNINFAILNOTIFACTION = "zrop.signin.failed.notifications.enabled";
	public static final String LOGINBANNERENABLED = "zrop.loginbanner.enabled";
    public static final String ALLOWPRIVATEIPIMPORT = "zrop.allow.privateIp.import";
	/**
	 * Only keys in this list pass saveAdvancedSetting's validation; MAILFAILNOTIFICATION is not in
	 * it, so saving that key through that method returns an error.
	 */
	private static final String[] KEYS = {METRACKENABLED,CHATENABLED,NOTIFICATIONSENABLED,
			SNAPSHOTSENABLED,LOGINBANNERENABLED,TFAENABLED,ALLOWPRIVATEIPIMPORT,SIGNINFAILNOTIFACTION};
	
	/**
	 * These paths are built once at class load from the server.dir property.
	 */
	private static final String IAM_OPCONF = ZDBUtil.IAM_OPHOME+File.separator+"conf"+File.separator+"onpremise_configurations.yml";
	private static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator +"domain"+ File.separator +"zadomain.properties";
	private static final String APP_PROPS= AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator +"app.properties";

	private final Map<String, String> advancedSettingsCache = new HashMap<>();
	/**
	 * Instance field initializers run after super() returns and before the constructor body, so
	 * the map and this manager exist when reloadSettings runs.
	 */
	final private EntityManager<Long, AdvancedSetting> entityManager = EntityManagerFactory.INSTANCE()
			.createNonCacheableEntityManager(AdvancedSetting.class);

	private AdvSettingsManager() {
		super(SETTINGS_NAME);
		reloadSettings();
	}

	public static AdvSettingsManager getInstance() {
		return INSTANCE;
	}

	@Override
	protected ThrowableBlockExecutor getSettingsLoader() {
		return () -> {
			// The map is cleared first so rows deleted from storage do not survive a reload; if
			// getAll throws, the map is left empty.
			advancedSettingsCache.clear();
			CodeBlockExecutor.runAsUnchecked(() -> entityManager.getAll().forEach(
					advSetting -> advancedSettingsCache.put(advSetting.getKey(), advSetting.getValue())));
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
			// Looks up the row whose KEY column matches key, to decide between update and insert.
			Optional<AdvancedSetting> optional = entityManager
					.get(() -> new Criteria(new Column("ZROPADVANCEDSETTINGS", "KEY"), key, 0));
			if (optional.isPresent()) {
				AdvancedSetting settings = optional.get();
				settings.setValue(value);
				entityManager.update(settings, new EntityUpdateHandler.DefaultHandler<Long, AdvancedSetting>(){
					@Override
					public void afterUpdate(final Set<Long> updatedIds) {
						// The modified time is set only from the handler callback, after storage
						// accepts the change.
						setModifiedTime(System.currentTimeMillis());
					}
				});
			} else {
				AdvancedSetting advSetting = AdvancedSetting.create(key, value);
				entityManager.add(advSetting, new EntityAdditionHandler.DefaultHandler<Long, AdvancedSetting>() {
					@Override
					public void afterAdd(final Set<Long> longs) {
						setModifiedTime(System.currentTimeMillis());
					}
				});
			}
			// True after either path; any exception from lookup, update or add is logged and turns
			// into false. The in-memory map is not changed here.
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
			return false;
		}
	}

	
	public JsonObject updateAliasUrl( String hostName, I18NMap i18n) {
		JsonObject json = new JsonObject();
		try {
		    Properties props = new Properties();
			String iamUrl = "https://"+hostName+"/iam";
			String reportsUrl = "https://"+hostName;
			// The setting is saved before any file is touched, so a failed save leaves every file
			// unchanged.
			if (!addSetting("zrop.alias.url.value", reportsUrl)) {
				throw new IllegalStateException("Could not save the alias url setting");
			}

			Map<String, Object> iamConfMap = ZDBFileUtil.readYamlFile(IAM_OPCONF);
			// These casts expect the aaaserver and system.configurations sections; if either is
			// missing, the NullPointerException is caught below and yields the error JSON.
			Map aaaServerMap = (Map)iamConfMap.get("aaaserver");
			Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

			Map zropMap = new HashMap<>();
			zropMap.put("url", reportsUrl);
            // Replaces any existing zrop section with one holding only the url.
            iamConfMap.put("zrop",zropMap);

			aaaServerMap.put("url",iamUrl);
			sysConfMap.put("contacts.server.url",iamUrl);

			// Files are written one after another; if a later write fails, the earlier ones keep
			// their new values while the JSON reports an error.
			ZDBFileUtil.writeIntoYamlFile(iamConfMap,IAM_OPCONF);

			ZDBFileUtil.writeIntoPropertyFile(ZA_DOMAIN_PROPS, "SERVER_ALIAS_URL", reportsUrl);

			props.setProperty("gapp.embedgadget.url", reportsUrl);
			props.setProperty("gapp.gadget.url", reportsUrl);
			// This key gets the bare host name, while zapp.cloud.url below gets the URL with a
			// trailing slash.
			props.setProperty("analytics.server.url", hostName);
			props.setProperty("zapp.cloud.url", reportsUrl+"/");
			props.setProperty("gadgets.server.url", reportsUrl);

			ZDBFileUtil.writeIntoPropertyFile(AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator +"app.properties", props);

			json.addProperty("status", "success");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.success"));

						
		} catch (Exception e) {
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
			LOGGER.log(Level.SEVERE, "Exception while updating alias url in yml file ", e);
		}
		return json;
	}

	public JsonObject saveAdvancedSetting(String key,String val,I18NMap i18n) {
		JsonObject json = new JsonObject();
		// The list check is case-sensitive, so the equalsIgnoreCase tests below only ever see
		// exact key spellings.
		if(key==null || val==null || key.isEmpty() || val.isEmpty() || !Arrays.asList(KEYS).contains(key)) {
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g("zrop.settings.tab.advanced.js.saved.fail"));
		    return json;
		}
		if(key.equalsIgnoreCase(METRACKENABLED)) {
			// Any value other than exactly "true" disables tracking.
			if(val.equals("true"))
				METrackUtil.enable();
			else
				METrackUtil.disable();
		}
		if(key.equalsIgnoreCase(ALLOWPRIVATEIPIMPORT)) {
			// These side effects happen before addSetting; a failure here is rethrown unchecked
			// instead of producing the error JSON.
			try {
				ZDBUtil.updateOrInsertSysPropValue("import.allow.privateIP", val);
				// The file flag is the inverse of the value: allowing private IP import ("true")
				// writes "false" for the localhost check.
				if(val.equals("true"))
				    ZDBFileUtil.writeIntoPropertyFile(APP_PROPS, "zdb.clouddb.localhost.check.enable", "false");
				else 
					ZDBFileUtil.writeIntoPropertyFile(APP_PROPS, "zdb.clouddb.localhost.check.enable", "true");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}		
		boolean saved = addSetting(key, val);
		String message = getMessage(saved,key,val,i18n);
		if(saved) {
			json.addProperty("status", "success");
		}else {
			json.addProperty("status", "error");
		}
		json.addProperty("message", message);
		return json;
	}

	private String getMessage(boolean saved, String key, String val,I18NMap i18n) {
		String message;
		// Picks the success or failure message from saved alone.
		if(saved) {
			message = i18n.g("zrop.settings.tab.advanced.js.saved.success");
			
		}
		else {
			message = i18n.g("zrop.settings.tab.advanced.js.saved.fail");
		}
		return message;
	}

	public String getChecked(String prop) {
		
		// Returns "checked" or an empty string, so the result can be placed straight into a
		// checkbox tag.
		return isTrue(prop)?"checked":"";
		
	}
	public String getAliasUrl() {
		String aliasUrl = getStringValue("zrop.alias.url.value");
		if (aliasUrl == null) {
			return "";
		}
		return aliasUrl.substring(aliasUrl.indexOf("://")+3);
	}
	
	public String getPrivateImportAllowed() {
		// Reads the system configuration value, defaulting to "false", instead of this manager's
		// stored settings.
		return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("import.allow.privateIP", "false"))?"checked":"";
	}
	
	public boolean isChatEnabled() {
		// Each of these flags is true only when isTrue holds for its key.
		return  isTrue(CHATENABLED);
	}
	
	public boolean isNotificationsEnabled() {
		return  isTrue(NOTIFICATIONSENABLED);
	}
	
	public boolean isLoginBannerEnabled() {
		return  isTrue(LOGINBANNERENABLED);
	}
    
	public boolean isSnapshotsEnabled() {
    	return  isTrue(SNAPSHOTSENABLED);
	}
}
