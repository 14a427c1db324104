/*
 * Stores add-on settings as key/value rows through an entity manager and keeps an in-memory map of
 * them, in one eagerly created instance. The constructor builds a non-cacheable entity manager and
 * then calls reloadSettings; the loader from getSettingsLoader empties the map and refills it from
 * every stored row. addSetting updates the row with the given key or inserts a new one, and stamps
 * the modified time from the entity manager's after-update or after-add callback. It also reports
 * the host OS family, and on Linux it reads the GLIBC version from `ldd --version` to decide
 * whether GDAL is compatible.
 */
package com.adventnet.zoho.db.onpremise.settings.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.settings.AbstractSettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.entity.AddOnSetting;
import com.adventnet.zoho.db.onpremise.settings.addon.interfaces.AddOnConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class AddOnSettingsManager extends AbstractSettingsManager implements AddOnConstants {
    private static final Logger LOGGER = Logger.getLogger(AddOnSettingsManager.class.getName());
    /**
     * Created during class initialisation, so the constructor and its first settings load run
     * once, when the class is first used.
     */
    private static final AddOnSettingsManager INSTANCE = new AddOnSettingsManager();
    private static final String SETTINGS_NAME = "ZAOP_ADDON_SETTINGS";

    /**
     * Key to value copy of the stored settings. Only the loader fills it; addSetting writes to the
     * store and leaves this map unchanged.
     */
    private final Map<String, String> addOnSettingsCache = new HashMap<>();
    private final EntityManager<Long, AddOnSetting> entityManager;

    private AddOnSettingsManager() {
        super(SETTINGS_NAME);
        // Assigned before reloadSettings runs, so the loader lambda, which reads this field, finds
        // it set if it runs from there.
        this.entityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(AddOnSetting.class);
        reloadSettings();
    }

    public static AddOnSettingsManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected ThrowableBlockExecutor getSettingsLoader() {
        return () -> {
            // Clearing first drops keys that are no longer stored. If two rows share a key, the
            // one met later overwrites the earlier value.
            addOnSettingsCache.clear();
            CodeBlockExecutor.runAsUnchecked(() ->
                    entityManager.getAll().forEach(addOnSetting -> addOnSettingsCache.put(addOnSetting.getKey(), addOnSetting.getValue())));

        };
    }

    @Nonnull
    @Override
    protected Map<String, String> getSettingsCache() {
        return addOnSettingsCache;
    }

    @Override
    public boolean addSetting(@Nonnull String key, @Nonnull String value) {
        try {
            // Looks up the existing row whose KEY column matches the given key, so saving a key
            // twice updates it rather than adding a duplicate.
            Optional<AddOnSetting> optional = entityManager.get(() -> new Criteria(new Column("ZROPADDONSETTINGS", "KEY"), key, 0));
            if (optional.isPresent()) {
                AddOnSetting settings = optional.get();
                settings.setValue(value);
                entityManager.update(settings, new EntityUpdateHandler.DefaultHandler<Long, AddOnSetting>() {
                    public void afterUpdate(Set<Long> updatedIds) {
                        // The modified time is set only from this callback, which runs after the
                        // update; an exception thrown before it leaves the time unchanged.
                        AddOnSettingsManager.this.setModifiedTime(System.currentTimeMillis());
                    }
                });
            } else {
                AddOnSetting addOnSetting = AddOnSetting.create(key, value);
                entityManager.add(addOnSetting, new EntityAdditionHandler.DefaultHandler<Long, AddOnSetting>() {
                    public void afterAdd(Set<Long> longs) {
                        AddOnSettingsManager.this.setModifiedTime(System.currentTimeMillis());
                    }
                });
            }
            // The result is true for both update and insert; any exception in either path is
            // logged and gives false.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
            return false;
        }
    }

    public String getOs() {
        String osName;
        // Any OS name that starts with neither "Windows" nor "Linux", for example "Mac OS X" or
        // "FreeBSD", is reported as "mac".
        if (System.getProperty("os.name").startsWith("Windows")) {
            osName = "windows";
        } else if (System.getProperty("os.name").startsWith("Linux")) {
            osName = "linux";
        } else {
            osName = "mac";
        }
        return osName;
    }

    public boolean isGdalCompatibleForGLIBC() {
        // Starts as true and is mutable so the command callback can change it. A non-Linux host,
        // an already downloaded gdal add-on or a failed check all return true.
        AtomicBoolean isGDALCompatible = new AtomicBoolean(Boolean.TRUE);
        try {
            if (getOs().equals("linux") && !APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("gdal")) {
                String cmd = "ldd --version";
                OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(cmd, process -> {
                    String version = "0";
                    process.waitFor();
                    BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = buf.readLine();
                    if (line != null) {
                        // The GLIBC version is the last token of the first output line
                        String[] cmdRespSplit = line.split(" ");
                        // Example: a first line of "ldd (GNU libc) 2.31" gives "2.31", and 2.31 is
                        // not below 2.27, so the result stays true; a line ending in "2.17" sets
                        // it to false.
                        version = cmdRespSplit[cmdRespSplit.length - 1];
                        LOGGER.log(Level.INFO, "GDAL: GLIBC Version {0}", version);
                    }
                    // When ldd prints nothing, version stays "0", which is below 2.27, so the
                    // result is false.
                    if (Double.parseDouble(version) < 2.27) {
                        isGDALCompatible.set(Boolean.FALSE);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "GLIBC check failed.");
            LOGGER.log(Level.WARNING, "Error Trace", e);
        }
        return isGDALCompatible.get();
    }
}
