/*
 * Runs when this node takes over as primary. onTakeover points server.home and server.dir at the
 * server home, re-initializes the license, updates the reports and IAM properties, and finally
 * sets a static flag that isStandbyTakeover reads. Any exception in these steps is logged and
 * rethrown as an HAException. initialize ignores its config.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.TakeOverHandler;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.ChangeHostPort;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HATakeOverHandler implements TakeOverHandler {

    static final Logger LOGGER = Logger.getLogger(HATakeOverHandler.class.getName());
    public static AtomicBoolean standbyTakeover = new AtomicBoolean(false);

    @Override
    public void initialize(HAConfig config) {
    }

    @Override
    public void onTakeover() throws HAException {
        try {
            AppResources.setProperty("server.home", FileUtils.SERVER_HOME);
            AppResources.setProperty("server.dir", FileUtils.SERVER_HOME);

            LOGGER.log(Level.INFO, "[HA] Takeover handling — re-initializing license");
            ZROPLicenseUtil.initializeLicenseDuringStartUp();

            LOGGER.log(Level.INFO, "[HA] Updating reports and IAM properties for standby identity");
            ChangeHostPort.updateReportsAppProperties();
            ChangeHostPort.updateIAMProperties();

            // The flag is set only after the license and property steps finish without an
            // exception. A takeover that fails earlier leaves it at its previous value.
            standbyTakeover.set(true);
            LOGGER.log(Level.INFO, "[HA] Takeover complete");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception during takeover :: ", exception);
            throw new HAException("Exception during takeover ", exception);
        }
    }

    public static boolean isStandbyTakeover() {
        return standbyTakeover.get();
    }
}
