// Stand-in for the maker's licensing library: it always refuses (no licence validates, no licence details, no evaluation days).
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The licence of the installation. No licence validates here: validateInvoke records the refusal
 * (see LUtil.getErrorCode), isBare is false, and no licence details are held.
 */
public final class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
    private static final Wield INSTANCE = new Wield();

    private String locale;
    private String bundleName;
    private String searchPath;

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    public void setLocale(String language, String country) {
        this.locale = language + "_" + country;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    /** Validates the licence of the installation at homeDir: refused. */
    public void validateInvoke(String title, String homeDir, boolean showDialog, String licenseDir, boolean isWeb) {
        LUtil.refuse();
        LOGGER.warning("Licence validation refused for " + homeDir + " (" + title + ")");
    }

    /** True when a licence validated; never here. */
    public boolean isBare() {
        return false;
    }

    public Properties getModuleProperties(String module) {
        return null;
    }

    public String getUserType() {
        return null;
    }

    public String getCompanyName() {
        return null;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public String getEvaluationExpiryDate() {
        return null;
    }

    public String getAMSExpiry() {
        return null;
    }

    public int getEvaluationDays() {
        return 0;
    }

    public int getRemainingDaysForModule(String module) {
        return 0;
    }
}
