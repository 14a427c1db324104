/*
 * Maps each of six add-on keys to a handler object and to a source path for each OS, with all
 * entries filled in by the constructor. downloadAddOn makes sure the temp folder exists and checks
 * the key against KEYS. It then asks that key's handler to download and, on success, writes the
 * downloaded and update flags through the add-on settings manager, returning a JSON status either
 * way. installAllAvailableAddons runs only on the primary app. It first pulls packages from the
 * shared node when distributed, then calls install on each key's handler. getSourcePath resolves a
 * key's path for the current OS or a given one.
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
     * Outer key is the add-on key and the inner EnumMap is keyed by OS; computeIfAbsent creates
     * the inner map on the first put for a key and reuses it for the later puts.
     */
    private final Map<String, Map<OSType,String>> addOnKey_vs_srcPath = new HashMap<>();
    private final Map<String, AddonManager> addOnKey_vs_handler = new HashMap<>();

    /**
     * Each call builds new handler objects, so a second AddOnFactory does not share handlers with
     * INSTANCE.
     */
    public AddOnFactory () {
        addOnKey_vs_handler.put("phantom",new PhantomManager());
        addOnKey_vs_srcPath.computeIfAbsent("phantom",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,PHANTOM_ZIP_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("phantom",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,PHANTOM_ZIP_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("phantom",k->new EnumMap<>(OSType.class)).put(OSType.MAC,PHANTOM_ZIP_SRC);
        addOnKey_vs_handler.put("mapdata",new MapDataManager());
        addOnKey_vs_srcPath.computeIfAbsent("mapdata",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,MAPDATA_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("mapdata",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,MAPDATA_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("mapdata",k->new EnumMap<>(OSType.class)).put(OSType.MAC,MAPDATA_SRC);
        addOnKey_vs_handler.put("zia",new ZIAManager());
        addOnKey_vs_srcPath.computeIfAbsent("zia",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,ZIADATA_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("zia",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,ZIADATA_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("zia",k->new EnumMap<>(OSType.class)).put(OSType.MAC,ZIADATA_SRC);
        addOnKey_vs_handler.put("gdal",new GDalManager());
        addOnKey_vs_srcPath.computeIfAbsent("gdal",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,GDALDATA_WINDOWS_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("gdal",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,GDALDATA_LINUX_SRC);
        // Mac reuses the Linux GDAL source, and the erdg entries below do the same.
        addOnKey_vs_srcPath.computeIfAbsent("gdal",k->new EnumMap<>(OSType.class)).put(OSType.MAC,GDALDATA_LINUX_SRC);
        addOnKey_vs_handler.put("zipcode",new ZipCodeManager());
        addOnKey_vs_srcPath.computeIfAbsent("zipcode",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,ZIPCODE_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("zipcode",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,ZIPCODE_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("zipcode",k->new EnumMap<>(OSType.class)).put(OSType.MAC,ZIPCODE_SRC);
        addOnKey_vs_handler.put("erdg",new ErdgManager());
        addOnKey_vs_srcPath.computeIfAbsent("erdg",k->new EnumMap<>(OSType.class)).put(OSType.WINDOWS,ERDG_LIB_WINDOWS_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("erdg",k->new EnumMap<>(OSType.class)).put(OSType.LINUX,ERDG_LIB_LINUX_SRC);
        addOnKey_vs_srcPath.computeIfAbsent("erdg",k->new EnumMap<>(OSType.class)).put(OSType.MAC,ERDG_LIB_LINUX_SRC);
    }
    
    public JsonObject downloadAddOn (@Nonnull String key, I18NMap i18n) throws Exception {
        LOGGER.log(Level.INFO, "About to download addon : {0}", new Object[]{key});
        JsonObject json = new JsonObject();
        // Files.createDirectory makes only the last path element, so the parent of TEMP_DIR_PATH
        // must already exist or this throws.
        Path addOnPath = Paths.get(TEMP_DIR_PATH);
        if(!Files.exists(addOnPath)){
        	Files.createDirectory(addOnPath);
        }
        
        // Only keys listed in KEYS reach the handler lookup; null, empty or unknown keys fall
        // through to the error JSON without a "key" property.
        if (key != null && !key.isEmpty() && Arrays.asList(KEYS).contains(key)) {
            if(addOnKey_vs_handler.get(key).download()){
                // If the add-on is already marked up to date, its update-available flag is reset
                // to "false" before it is marked as downloaded.
                String upToDateDefaultKey = ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPTO_DATE);
                if(getAddOnSettings().isTrue(upToDateDefaultKey)) {
                    getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_UPDATE_AVAILABLE), "false");
                }
                // saved holds the result of addSetting, but status is still "success" when it is
                // false. For example, a download that works with a failed save gives
                // {"key":"gdal","saved":false,"status":"success"}.
                boolean saved=getAddOnSettings().addSetting(ZropAddonUtil.getAddonDBEntryKey(key, KeyAction.IS_DOWNLOADED), "true");
                PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream().forEach(pcAppNode -> {
                });
                json.addProperty("key", key);
                json.addProperty("saved", saved);
                json.addProperty("status", "success");
            }
            else{
                json.addProperty("key", key);
                json.addProperty("status", "error");
                // A failed download returns the key with an error status and a localised message;
                // no settings are written.
                json.addProperty("message", i18n.g("zrop.settings.tab.addon.download.fail"));
            }           
            return json;
        }
        json.addProperty("status", "error");
        json.addProperty("message", i18n.g("zrop.settings.tab.addon.saved.fail"));
        return json;
    }

    public void installAllAvailableAddons() {
        // On any app that is not primary, this method does nothing.
        if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
            try{
                if(PCAppDistribution.INSTANCE().isDistributed()){
                    LOGGER.log(Level.INFO,"[PC] Going to get addon packages from shared node if present..");
                    ZAOPDistributedServerUtil.pullFromSharedNode("addOnDownloads");
                }
            }
            catch(Exception ex){
                    // A failed pull is only logged, and installation still goes ahead with
                    // whatever packages are already present locally.
                    LOGGER.log(Level.INFO,"[PC] Unable to get addon from shared folder {0}",ex);
            }
            Arrays.stream(KEYS).forEach(key -> {
                try {
                    // Each install runs in its own try, so one add-on failing is logged as SEVERE
                    // and the remaining keys are still installed.
                    addOnKey_vs_handler.get(key).install();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[PC] Unable to install addon : " + key, e);
                }
            });
        }
    }
    public String getSourcePath (String key) {
        return  getSourcePath(key,OSType.getCurrentOS());
    }
    public String getSourcePath (String key,OSType osType) {
        // Returns "" when the key has no path for that OS.
        return addOnKey_vs_srcPath.get(key).getOrDefault(osType,"");
    }

    private AddOnSettingsManager getAddOnSettings () {
        // Looked up on every call rather than held in a field.
        return SettingsManager.getAddOnSettingsManager();
    }
}
