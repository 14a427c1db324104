/*
 * Handles the HA framework's takeover callback. When this standby takes over, it records the fact
 * in a static flag, points server.home and server.dir at the local install, runs the slave
 * takeover task, and then pulls SSL certificates from the former primary. A failure in any step is
 * logged and rethrown as HAException.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.TakeOverHandler;
import com.zoho.sas.container.AppResources;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HATakeOverHandler implements TakeOverHandler {
    static final Logger LOGGER = Logger.getLogger(HATakeOverHandler.class.getName());
    /**
     * Set before the try block, so it stays true even when the takeover steps fail.
     */
    public static boolean isStandbyTakeOver = false;

    @Override
    public void initialize(HAConfig haconfig) {
    }

    @Override
    public void onTakeover() throws HAException {
        isStandbyTakeOver = true;
        try{
            AppResources.setProperty("server.home", FileUtils.SERVER_HOME);
            AppResources.setProperty("server.dir", FileUtils.SERVER_HOME);
            OPHAUtil.performSlaveTakeOverTask();

            // Runs only after the takeover task finishes without an exception.
            OPHAUtil.pullSSLCertificatesFromPrimaryServer();
        }catch (Exception exception) {
            LOGGER.log(Level.INFO, "[HA] Exception while performing slave takeovertask {0} ", new Object[]{exception.getMessage()});
            throw new HAException("Exception during takeover ", exception);
        }
    }
}
