/*
 * Keeps a registry of add-ons, mapping each key to the AddonManager that downloads and installs it
 * and to a source path for each OS. It also drives download and install across them. The
 * constructor fills both maps for six keys before any method runs, so every lookup relies on that
 * set; INSTANCE offers a shared instance. downloadAddOn calls one manager's download and then
 * records the outcome through the add-on settings manager. installAllAvailableAddons first pulls
 * packages from the shared node in distributed setups, then asks every manager listed in KEYS to
 * install.
 */
package com.adventnet.zoho.db.onpremise.settings.addon;

import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.OSType;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.ErdgManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.GDalManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.MapDataManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.PhantomManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.ZIAManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.ZipCodeManager;
import com.adventnet.zoho.db.onpremise.settings.addon.interfaces.AddOnConstants;
import com.adventnet.zoho.db.onpremise.settings.addon.interfaces.AddonManager;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.google.gson.JsonObject;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class AddOnFactory implements AddOnConstants {
	public static final AddOnFactory INSTANCE = new AddOnFactory();
	private static final Logger LOGGER = Logger.getLogger(AddOnFactory.class.getName());
	/**
	 * The outer key is the add-on key. The inner map is filled for WINDOWS, LINUX and MAC for
	 * every registered key, so getSourcePath returns "" only for an OSType value outside those
	 * three.
	 */
	private final Map<String, Map<OSType, String>> addOnKey_vs_srcPath;
	private final Map<String, AddonManager> addOnKey_vs_handler;

	public AddOnFactory() {
		this.addOnKey_vs_srcPath = new HashMap<>();
		this.addOnKey_vs_handler = new HashMap<>();
		this.addOnKey_vs_handler.put("phantom", new PhantomManager());
		this.addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.PHANTOM_ZIP_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.PHANTOM_ZIP_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.PHANTOM_ZIP_SRC);
		this.addOnKey_vs_handler.put("mapdata", new MapDataManager());
		this.addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.MAPDATA_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.MAPDATA_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.MAPDATA_SRC);
		this.addOnKey_vs_handler.put("zia", new ZIAManager());
		this.addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.ZIADATA_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.ZIADATA_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.ZIADATA_SRC);
		this.addOnKey_vs_handler.put("gdal", new GDalManager());
		// gdal and erdg have separate Windows and Linux sources, and MAC reuses the Linux one; for
		// example, getSourcePath("gdal", OSType.MAC) yields GDALDATA_LINUX_SRC. The other four
		// keys use one path for all three systems.
		this.addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.GDALDATA_WINDOWS_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.GDALDATA_LINUX_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.GDALDATA_LINUX_SRC);
		this.addOnKey_vs_handler.put("zipcode", new ZipCodeManager());
		this.addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.ZIPCODE_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.ZIPCODE_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.ZIPCODE_SRC);
		this.addOnKey_vs_handler.put("erdg", new ErdgManager());
		this.addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, AddOnConstants.ERDG_LIB_WINDOWS_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, AddOnConstants.ERDG_LIB_LINUX_SRC);
		this.addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, AddOnConstants.ERDG_LIB_LINUX_SRC);
		
	}

	public JsonObject downloadAddOn(@Nonnull String key,I18NMap i18n) throws Exception {
		LOGGER.log(Level.INFO,"About to download addon : {0}",key);
		JsonObject json = new JsonObject();
		// The temp directory is ensured before the key is checked, so even a rejected key leaves
		// it created. Note that createDirectory makes only the last path element.
		Path addOnPath = Paths.get(AddOnConstants.TEMP_DIR_PATH);
		if (!Files.exists(addOnPath)) {
			Files.createDirectory(addOnPath);
		}
		// Only keys listed in KEYS go further. Null, empty or unlisted keys fall through to the
		// error reply at the end, which has no key property.
		if (key != null && !key.isEmpty() && (Arrays.asList(AddOnConstants.KEYS).contains(key))) {
			if (this.addOnKey_vs_handler.get(key).download()) {
				// If the add-on was already marked up to date, the fresh download clears the
				// update-available flag before the downloaded flag is set.
				String upToDateDefaultKey = ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPTO_DATE);
				if(SettingsManager.getAddOnSettingsManager().isTrue(upToDateDefaultKey)) {
					getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPDATE_AVAILABLE), "false");
				}
				// saved reports whether the downloaded flag was stored. It is sent back separately
				// from status, so a reply can read success with saved false.
				boolean saved = getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_DOWNLOADED), "true");
				PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream().forEach(pcAppNode->{
		    });
				
				json.addProperty("key", key);
				json.addProperty("saved", saved);
				json.addProperty("status", "success");
			} else {
				// A failed download keeps the key in the reply so the caller can tell which add-on
				// failed. No settings are changed on this path.
				json.addProperty("key", key);
				json.addProperty("status", "error");
				json.addProperty("message",i18n.g("zrop.settings.tab.addon.download.fail"));
			}
			return json;
		}

		json.addProperty("status", "error");
		json.addProperty("message",i18n.g("zrop.settings.tab.addon.saved.fail"));
		return json;
	}
	
    public void installAllAvailableAddons() {
    	try {
			// In a distributed setup the addOnDownloads packages are pulled from the shared node
			// before any install runs. A failure there is logged at INFO, and the install loop
			// still runs.
			if(PCAppDistribution.INSTANCE().isDistributed()) {
				LOGGER.log(Level.INFO, "[PC] Going to get addon packages from shared node if present..");
				ZAOPDistributedServerUtil.pullFromSharedNode("addOnDownloads");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "[PC] Unable to get addon from shared folder {0}" , ex);
		}
    	

        // Each add-on is installed on its own. An exception from one, including a missing handler,
        // is logged and does not stop the rest.
        Arrays.stream(KEYS).forEach( key -> {
        	try {
        		this.addOnKey_vs_handler.get(key).install();
        	}
        	catch(Exception e) {
        		LOGGER.log(Level.SEVERE, "Unable to install addon : " + key, e);
        	}
        });
    }

	public String getSourcePath(String key) {
		// Resolves against the OS the server is running on, as reported by OSType.getCurrentOS.
		return this.getSourcePath(key, OSType.getCurrentOS());
	}
	public String getSourcePath(String key,OSType osType) {
		// The key must be one registered in the constructor. An unregistered key gets null from
		// the outer map, and this call throws NullPointerException.
		return this.addOnKey_vs_srcPath.get(key).getOrDefault(osType, "");
	}
	private AddOnSettingsManager getAddOnSettings() {
		// Wraps the same SettingsManager call used for the up-to-date check, so the reads and
		// writes in downloadAddOn go through one accessor.
		return SettingsManager.getAddOnSettingsManager();
	}
}
