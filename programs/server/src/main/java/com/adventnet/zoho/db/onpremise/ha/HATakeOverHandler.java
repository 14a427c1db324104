/*
 * Runs when this standby takes over as the active server, in a fixed order. It points the server
 * home properties at this installation, re-initializes the license, updates the reports and IAM
 * properties, and requests a cstore resync. Only then does it raise a static flag that
 * isStandbyTakeover exposes. A failure in any step before the resync is wrapped in HAException and
 * leaves the flag false. A failed resync request is only logged.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.TakeOverHandler;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.ChangeHostPort;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HATakeOverHandler implements TakeOverHandler {
    static final Logger LOGGER = Logger.getLogger(HATakeOverHandler.class.getName());

    /**
     * Static, so every instance and every caller of isStandbyTakeover sees the same value.
     */
    public static AtomicBoolean standbyTakeover = new AtomicBoolean(false);

    /*
    *
    * @see com.zoho.mickey.ha.TakeOverHandler#initialize(com.zoho.mickey.ha.HAConfig)
    */
    public void initialize(HAConfig config) {
    }

    /*
    *
    * @see com.zoho.mickey.ha.TakeOverHandler#onTakeover()
    */
    public void onTakeover() throws HAException {
        try {
            // Set before the license and property updates, so those calls run with both properties
            // already pointing at this server's home.
            AppResources.setProperty("server.home", FileUtils.SERVER_HOME);
            AppResources.setProperty("server.dir", FileUtils.SERVER_HOME);

            LOGGER.log(Level.INFO, "[HA] Takeover handling \u2014 re-initializing license");
            ZROPLicenseUtil.initializeLicenseDuringStartUp();

            LOGGER.log(Level.INFO, "[HA] Updating reports and IAM properties for standby identity");
            ChangeHostPort.updateReportsAppProperties();
            ChangeHostPort.updateIAMProperties();

            // requestCstoreResync catches its own failures, so they never reach the catch below
            // and the takeover still completes.
            requestCstoreResync();

            // Set last, so it becomes true only when every earlier step returned without throwing.
            standbyTakeover.set(true);
            LOGGER.log(Level.INFO, "[HA] Takeover complete");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception during takeover :: ", exception);
            // Keeps the failing exception as the cause, for the caller of onTakeover.
            throw new HAException("Exception during takeover ", exception);
        }
    }

    /**
     * Requests a cstore resync for this node after the takeover by creating the resync lock file. Failures are only logged.
     */
    private void requestCstoreResync() {
        try {
            // The existence of the lock file is the whole request; nothing is written into it
            // here.
            OPHAHelper.createFileIfNotExists(Path.of(com.adventnet.zoho.db.onpremise.ha.action.HAConstants.HA_CSTORE_RESYNC_LOCK));
            LOGGER.log(Level.INFO, "[HA] Requested a cstore resync for this node following the takeover");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Could not request a cstore resync after the takeover", exception);
        }
    }

    public static boolean isStandbyTakeover() {
        return standbyTakeover.get();
    }
}
