/*
 * Keeps one registry of add-ons, each key tied to a handler and to a package source path per
 * operating system, and drives their download and install through those handlers. Both maps are
 * filled once in the constructor and only read afterwards, so every lookup assumes the key was
 * registered there. downloadAddOn validates the key, lets the handler fetch the package, then
 * records the outcome in the add-on settings and reports it as a JSON object.
 * installAllAvailableAddons first tries to copy packages from a shared node when the deployment is
 * distributed, then installs every key in KEYS independently.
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

public class AddOnFactory implements AddOnConstants
{
    /**
     * Shared instance used by other classes, for example to resolve a package path by key.
     */
    public static final AddOnFactory INSTANCE = new AddOnFactory();
    private static final Logger LOGGER = Logger.getLogger(AddOnFactory.class.getName());

    /**
     * Key to per-OS package path; EnumMap keeps one slot per OSType value.
     */
    private final Map<String, Map<OSType, String>> addOnKey_vs_srcPath = new HashMap<>();
    /**
     * Key to the handler that performs download and install for that add-on.
     */
    private final Map<String, AddonManager> addOnKey_vs_handler = new HashMap<>();

    public AddOnFactory()
    {
        // Each block registers a handler and three OS paths; computeIfAbsent creates the EnumMap
        // on the first put for a key and reuses it for the next two.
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
        // gdal and erdg ship separate Windows and Linux packages, and the Mac entry reuses the
        // Linux path; the other add-ons use one path for all three systems.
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
        addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.WINDOWS, NLP_PYTHON_SERVER_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.LINUX, NLP_PYTHON_SERVER_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("nlppythonserver", k -> new EnumMap<>(OSType.class)).put(OSType.MAC, NLP_PYTHON_SERVER_SRC);
    }

    /**
     * Returns a JSON result instead of throwing for a bad key: an error status with a localized
     * message, or the key, the saved flag and a success status.
     */
    public JsonObject downloadAddOn(@Nonnull String key, I18NMap i18n) throws Exception
    {
        LOGGER.log(Level.INFO, "About to download addon : {0}", new Object[]{key});

        JsonObject json = new JsonObject();

        Path addOnPath = Paths.get(TEMP_DIR_PATH);
        // Files.createDirectory makes only the last path element, so the parent of TEMP_DIR_PATH
        // must already exist or this throws.
        if(!Files.exists(addOnPath))
        {
            Files.createDirectory(addOnPath);
        }

        // Rejects null, empty and unknown keys before any map lookup, so the handler fetched below
        // is one registered for a KEYS entry.
        if (key == null || key.isEmpty() || !Arrays.asList(KEYS).contains(key))
        {
            json.addProperty("status", "error");
            json.addProperty("message", i18n.g("zrop.settings.tab.addon.saved.fail"));
        }
        else
        {
            if (addOnKey_vs_handler.get(key).download())
            {
                String upToDateDefaultKey = ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPTO_DATE);
                // When the stored up-to-date flag is true, a fresh download clears the
                // update-available flag, so the settings no longer offer an update for this
                // add-on.
                if (SettingsManager.getAddOnSettingsManager().isTrue(upToDateDefaultKey))
                {
                    getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPDATE_AVAILABLE), "false");
                }

                // The downloaded flag is written whether or not the previous step ran; its boolean
                // result is passed back to the caller as "saved".
                boolean saved = getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_DOWNLOADED), "true");

                PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream().forEach(pcAppNode -> {
                });
                json.addProperty("key", key);
                json.addProperty("saved", saved);
                json.addProperty("status", "success");
            }
            else
            {
                json.addProperty("key", key);
                json.addProperty("status", "error");
                json.addProperty("message", i18n.g("zrop.settings.tab.addon.download.fail"));

            }
        }
        return json;
    }

    /**
     * Each add-on is installed even if the shared-node pull or another add-on's install fails,
     * since both steps catch and log their own exceptions.
     */
    public void installAllAvailableAddons()
    {
        try
        {
            if(PCAppDistribution.INSTANCE().isDistributed())
            {
                LOGGER.log(Level.INFO, "[PC] Going to get addon packages from shared node if present..");
                // In a distributed deployment, packages under "addOnDownloads" are pulled from the
                // shared node first so that install can find them locally.
                ZAOPDistributedServerUtil.pullFromSharedNode("addOnDownloads");
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO, "[PC] Unable to get addon from shared folder {0}", ex);
        }

        Arrays.stream(KEYS).forEach(key -> {
            try
            {
                // Each key gets its own try, so a failure is logged with that key and the loop
                // moves on to the next one.
                addOnKey_vs_handler.get(key).install();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Unable to install addon : " + key, e);
            }
        });
    }

    /**
     * Resolves the path for the operating system the server is running on.
     */
    public String getSourcePath(String key )
    {
        return getSourcePath(key, OSType.getCurrentOS());
    }

    public String getSourcePath(String key, OSType osType)
    {
        // The key must be one registered in the constructor, since an unknown key yields no inner
        // map; a registered key with no entry for osType returns an empty string.
        return addOnKey_vs_srcPath.get(key).getOrDefault(osType, "");
    }

    private AddOnSettingsManager getAddOnSettings()
    {
        // Add-on flags are always read and written through the shared settings manager rather than
        // a cached copy.
        return SettingsManager.getAddOnSettingsManager();
    }
}
