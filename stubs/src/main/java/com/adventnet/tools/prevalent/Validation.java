// Stand-in for the maker's licensing library: it always refuses (no licence validates, no licence details, no evaluation days).
package com.adventnet.tools.prevalent;

import java.util.logging.Logger;

/** Validates a licence file for a user: refused, and no licence file is installed. */
public final class Validation {

    private static final Logger LOGGER = Logger.getLogger(Validation.class.getName());
    private static final Validation INSTANCE = new Validation();

    private Validation() {
    }

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String homeDir, String user, String licenseFile, boolean showDialog) {
        return doValidation(homeDir, user, licenseFile, showDialog, false);
    }

    public boolean doValidation(String homeDir, String user, String licenseFile, boolean showDialog, boolean isUpgrade) {
        LUtil.refuse();
        LOGGER.warning("Licence file " + licenseFile + " refused");
        return false;
    }

    /** Installs the licence file once validated; none validates, so nothing is installed. */
    public void copyLicenseFile(String homeDir, String licenseFile) {
        LOGGER.warning("Licence file " + licenseFile + " not installed: it did not validate");
    }
}
