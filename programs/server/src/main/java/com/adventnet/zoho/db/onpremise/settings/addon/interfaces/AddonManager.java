package com.adventnet.zoho.db.onpremise.settings.addon.interfaces;

/**
 * An add-on that the server can fetch and install: its key names it in the add-on settings and
 * in the download sources.
 */
public interface AddonManager {

    String getKey();

    /** Fetches the add-on's package; true when it was downloaded. */
    Boolean download() throws Exception;

    /** Installs the downloaded package when needed; true when the add-on is installed. */
    Boolean install() throws Exception;
}
