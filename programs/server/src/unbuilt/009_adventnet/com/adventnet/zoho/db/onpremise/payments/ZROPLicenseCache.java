/*
 * Keeps this node's license files and license state in step with a shared node, as a resource
 * registered under LICENSE_SETTINGS_CACHE. updateLicenseChange pushes the six listed files, bumps
 * the modified time and calls the rebrand cache's updateRebrandChange. applyLicenseChange is the
 * loader handed to the base class: it pulls the same files, validates the license file and
 * refreshes InstallTxt and ZROPLicense. The reloadLicense flag lets the instance that just pushed
 * skip one reload.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtilCache;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ZROPLicenseCache extends DefaultResourceManager<ZROPLicenseCache> {

    private static final Logger LOGGER = Logger.getLogger(ZROPLicenseCache.class.getName());

    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    /**
     * Must be declared before INSTANCE, because static fields initialise in textual order and the
     * constructor run for INSTANCE adds to this list, which would otherwise still be null. Every
     * constructor call appends another six paths to it.
     */
    private static List<String> relativeFileList = new ArrayList<> ();
    private static final ZROPLicenseCache INSTANCE = new ZROPLicenseCache();
    /**
     * True means the next applyLicenseChange does the full pull and validation.
     * updateLicenseChange sets it false and the skipped run sets it back, so one push skips
     * exactly one reload.
     */
    private Boolean reloadLicense = true;


    public static ZROPLicenseCache getInstance() {
        return INSTANCE;
    }

    public void setReload(Boolean reloadLicense) {
        this.reloadLicense = reloadLicense;
    }

    @SuppressWarnings("DuplicateStringLiteralInspection")
    protected ZROPLicenseCache() {
        super("LICENSE_SETTINGS_CACHE");
        relativeFileList.add(Paths.get("conf", "licDetails.txt").toString());
        relativeFileList.add(Paths.get("conf", "install.txt").toString());
        relativeFileList.add(Paths.get("lib", "AdventNetLicense.xml").toString());
        relativeFileList.add(Paths.get("lib", "product.dat").toString());
        relativeFileList.add(Paths.get("lib", "petinfo.dat").toString());
        relativeFileList.add(Paths.get("lib", "RegisteredLicense.xml").toString());
    }

    @Override
    protected ZROPLicenseCache getCachedResource() {
        return INSTANCE;
    }

    @Nonnull
    protected ThrowableBlockExecutor getResourceLoader() {
        return this::applyLicenseChange;
    }

    public static void invalidateLicenseCache() {
        INSTANCE.setModifiedTime(System.currentTimeMillis());
    }

    private void applyLicenseChange () throws ZROPLicenseException {
        // A last loaded time of -1 returns at once, before the flag is read, so reloadLicense
        // keeps its value for a later run.
        if (INSTANCE.getLastLoadedTime() == -1L) {
            return;
        }
        if(reloadLicense) {
            LOGGER.log(Level.INFO, "[PC] Going to re-initialize license cache");
            relativeFileList.stream().forEach(ZAOPDistributedServerUtil::pullFromSharedNode);
            String regLicFilePath = Paths.get(SERVER_HOME, "lib","AdventNetLicense.xml").toAbsolutePath().normalize().toString();
            CMDClass cmd = new CMDClass();
            Vector users = cmd.getUserList(regLicFilePath);
            // Validation uses only the first user listed in the license file; a null or empty list
            // aborts with an invalid-license-file reason.
            if (users == null || users.size() == 0) {
                throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, new NullPointerException("Users is null or empty "));
            }
            String user = (String)(users.elementAt(0));

            Validation valid = Validation.getInstance();
            boolean success =  valid.doValidation(System.getProperty("server.dir"), user, regLicFilePath, false, false);
            if (!success) {
                throw new RuntimeException("[PC] License not registered properly");
            }

            // Reached only after doValidation succeeds, so a failed validation leaves the
            // InstallTxt properties and the ZROPLicense state as they were.
            InstallTxt.initProps();
            ZROPLicense.invalidate();
        }
        else {
            LOGGER.log(Level.INFO, "[PC] License initialisation skipped, as it already handled by server");
            reloadLicense = true;
        }
    }

    public void updateLicenseChange () {
        try {
            // Cleared before the push and the modified-time bump, so this instance's next loader
            // run skips pulling back what it just sent.
            setReload(false);
            relativeFileList.stream().forEach(relativeFile -> ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativeFile)));
            invalidateLicenseCache();
            ZROPRebrandUtilCache.getInstance().updateRebrandChange();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pulls the files without validating or invalidating anything; any failure is rethrown as an
     * unchecked RuntimeException.
     */
    public void  pullLicenseFiles () {
        try {
            LOGGER.log(Level.INFO, "[PC] Receiving license files from shared node");
            relativeFileList.forEach(ZAOPDistributedServerUtil::pullFromSharedNode);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
