/*
 * Maps each add-on key to its manager and to one source archive path per OS, then drives
 * downloads, download marking and installs for the settings panel. The constructor fills both maps
 * once. downloadAddOn and markAddonDownloaded check a key against KEYS, write three status flags
 * through the add-on settings manager and answer with a small JSON object.
 * installAllAvailableAddons may first pull packages from the shared node in a distributed setup,
 * then asks the manager of each key to install. The maps are written only in the constructor and
 * only read afterwards, so INSTANCE shares them across callers.
 */
package com.adventnet.zoho.db.onpremise.settings.addon;

import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.OSType;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.ErdgManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.GDalManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.GENAIManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.MapDataManager;
import com.adventnet.zoho.db.onpremise.settings.addon.impl.NLPPythonServer;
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

/**
 * AddonFactory used to download, store and install the options choosen at
 * settings panel
 *
 */
public class AddOnFactory implements AddOnConstants {
    
    /**
     * Shared instance. The constructor is also public, so each other instance builds its own maps
     * and managers.
     */
    public static final AddOnFactory INSTANCE = new AddOnFactory();
	
	private static final Logger LOGGER = Logger.getLogger(AddOnFactory.class.getName());
	
	/**
	 * Key to OS to source archive path. It is read through getSourcePath, which is how
	 * markAddonDownloaded checks that the archive is on disk.
	 */
	private final Map<String, Map<OSType, String>> addOnKey_vs_srcPath = new HashMap<>();
	/**
	 * Key to the manager that does the real download and install work for that add-on.
	 */
	private final Map<String, AddonManager> addOnKey_vs_handler = new HashMap<>();
	
	/**
	 * Registers each add-on twice: once with its manager and once with a source path for each OS.
	 * computeIfAbsent creates the EnumMap on the first put for a key and reuses it for the next
	 * two. Mac reuses the Linux path for gdal, erdg and nlppythonserver, while phantom, mapdata,
	 * zia, zipcode and genai use one path on every OS.
	 */
	public AddOnFactory() {
		addOnKey_vs_handler.put("phantom", new PhantomManager());
		addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, PHANTOM_ZIP_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, PHANTOM_ZIP_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("phantom", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, PHANTOM_ZIP_SRC);

		addOnKey_vs_handler.put("mapdata", new MapDataManager());
		addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, MAPDATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, MAPDATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("mapdata", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, MAPDATA_SRC);

		addOnKey_vs_handler.put("zia", new ZIAManager());
		addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, ZIADATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, ZIADATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("zia", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, ZIADATA_SRC);

		addOnKey_vs_handler.put("gdal", new GDalManager());
		addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, GDALDATA_WINDOWS_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, GDALDATA_LINUX_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("gdal", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, GDALDATA_LINUX_SRC);

		addOnKey_vs_handler.put("zipcode", new ZipCodeManager());
		addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, ZIPCODE_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, ZIPCODE_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("zipcode", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, ZIPCODE_SRC);

		addOnKey_vs_handler.put("erdg", new ErdgManager());
		addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, ERDG_LIB_WINDOWS_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, ERDG_LIB_LINUX_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("erdg", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, ERDG_LIB_LINUX_SRC);

		addOnKey_vs_handler.put("nlppythonserver", new NLPPythonServer());
		addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, NLP_PYTHON_SERVER_WIN_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, NLP_PYTHON_SERVER_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, NLP_PYTHON_SERVER_SRC);

		addOnKey_vs_handler.put("genai", new GENAIManager());
		addOnKey_vs_srcPath.computeIfAbsent("genai", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, GENAIDATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("genai", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, GENAIDATA_SRC);
		addOnKey_vs_srcPath.computeIfAbsent("genai", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, GENAIDATA_SRC);
	}

    /**
     * This API used to download addon
     * @param key addon key
     * @param i18n local class object
     */
    public JsonObject downloadAddOn(@Nonnull String key,I18NMap i18n) throws Exception {
        LOGGER.log(Level.INFO, "About to download addon : {0}", new Object[]{key});
        JsonObject json = new JsonObject();
        // The temp folder is created before the key is checked, so a rejected key still leaves it
        // in place. createDirectory makes only the last level, so its parent must already exist.
        Path addOnPath = Paths.get(TEMP_DIR_PATH);
        if (!Files.exists(addOnPath)) {
            Files.createDirectory(addOnPath);
        }
        // The key must be non-empty and one of KEYS. Any other key gets the generic saved-fail
        // message, and the reply carries no key.
        if ((key != null && !key.isEmpty()) && (Arrays.asList(KEYS).contains(key))) {
            // The manager performs the download. When it returns true, the flags are reset so the
            // add-on reads as downloaded, but neither up to date nor with an update available.
            if (addOnKey_vs_handler.get(key).download()) {
                getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPDATE_AVAILABLE), "false");
                getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPTO_DATE), "false");
                // Only this last write sets the reported saved value; the results of the two
                // earlier writes are ignored.
                boolean saved = getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_DOWNLOADED), "true");
                PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream().forEach(pcAppNode -> {
                });
                json.addProperty("key", key);
                json.addProperty("saved", saved);
                json.addProperty("status", "success");
            }
            else {
                // A failed download still puts the key in the reply, so the caller can tell which
                // add-on failed.
                json.addProperty("key", key);
                json.addProperty("status", "error");
                json.addProperty("message", i18n.g("zrop.settings.tab.addon.download.fail"));
            }
        }
        else {
            json.addProperty("status", "error");
            json.addProperty("message", i18n.g("zrop.settings.tab.addon.saved.fail"));
        }
        return json;
    }


	/**
	 * This function mark the addon as downloaded, provided its source file is present.
	 * @param key addon key
	 */
	public JsonObject markAddonDownloaded(@Nonnull String key) {
		// Unlike downloadAddOn, nothing is fetched here. The key is accepted only if getSourcePath
		// returns a non-empty path for the current OS and that file exists; then the same three
		// flags are written.
		JsonObject json = new JsonObject();
		if ((!key.isEmpty()) && (Arrays.asList(KEYS).contains(key))) {
			String sourcePath = getSourcePath(key);
			// For example, gdal on Windows is checked against GDALDATA_WINDOWS_SRC. If that file
			// is missing, the reply is an error with the key, and no flags change.
			if (sourcePath == null || sourcePath.isEmpty() || !Files.exists(Paths.get(sourcePath))) {
				json.addProperty("key", key);
				json.addProperty("status", "error");
				return json;
			}
			getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPDATE_AVAILABLE), "false");
			getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPTO_DATE), "false");
			boolean saved = getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_DOWNLOADED), "true");
			json.addProperty("key", key);
			json.addProperty("saved", saved);
			json.addProperty("status", "success");
			return json;
		} else {
			// Errors from this method carry no message, unlike those from downloadAddOn.
			json.addProperty("status", "error");
			return json;
		}
	}

    /**
     * This API is used to install all available install options
     */
    public void installAllAvailableAddons() {
		// In a distributed setup the packages are first pulled from the shared node. Any failure
		// there is logged at INFO, and installation goes on with whatever is present locally.
		try {
			if (PCAppDistribution.INSTANCE().isDistributed()) {
				LOGGER.log(Level.INFO, "[PC] Going to get addon packages from shared node if present..");
				ZAOPDistributedServerUtil.pullFromSharedNode("addOnDownloads");
			}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "[PC] Unable to get addon from shared folder {0}", ex);
		}
		// Each key installs on its own. An exception from one manager is logged, and the loop
		// moves on to the next key.
		Arrays.stream(KEYS).forEach(key -> {
            try {
                addOnKey_vs_handler.get(key).install();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to install addon : " + key, e);
            }
        });
    }
    /**
     * Resolves the path for the OS the server is running on.
     */
    public String getSourcePath(String key) {
        return getSourcePath(key, OSType.getCurrentOS());
    }
    /**
     * Returns "" rather than null for an unknown key or an OS with no entry. For example, ("erdg",
     * MAC) gives ERDG_LIB_LINUX_SRC.
     */
    public String getSourcePath(String key, OSType osType) {
        Map<OSType, String> osPathMap = addOnKey_vs_srcPath.get(key);
        return osPathMap != null ? osPathMap.getOrDefault(osType, "") : "";
    }

    /**
     * Looked up on each call rather than kept in a field.
     */
    private AddOnSettingsManager getAddOnSettings() {
        return SettingsManager.getAddOnSettingsManager();
    }
}
