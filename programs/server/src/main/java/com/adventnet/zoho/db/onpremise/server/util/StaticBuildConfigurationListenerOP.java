/*
 * Sets the version path prefixes used for static JS and CSS files from application properties, and
 * in development mode rebuilds the file hash maps. Only updateStaticPropertiesOfFilesListUtil does
 * work; the other overrides are empty or return "".
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.AbstractStaticBuildConfigurationListener;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.zoho.sas.container.AppResources;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StaticBuildConfigurationListenerOP extends AbstractStaticBuildConfigurationListener {

    private static final Logger LOGGER = Logger.getLogger(StaticBuildConfigurationListenerOP.class.getName());

    public void registerListener() {

    }

    public String getStaticVersion() {
        return "";
    }

    public String getStaticHashVersion() {
        return "";
    }
    
    public void updateStaticPropertiesOfFilesListUtil(Boolean isAppServerRestart) {
        // With compression off, both versions become "" and no version prefix is used.
        FilesListUtil.jsVersion = FilesListUtil.useCompression ? AppResources.getProperty("static.js.version", "") : "";
        FilesListUtil.cssVersion = FilesListUtil.useCompression ? AppResources.getProperty("static.css.version", "") : "";
        // Example: static.js.version "123" gives "123/"; an empty value gives "".
        FilesListUtil.jsVersion = (FilesListUtil.jsVersion != null && FilesListUtil.jsVersion.length() > 0) ? FilesListUtil.jsVersion + "/" : "";
        FilesListUtil.cssVersion = (FilesListUtil.cssVersion != null && FilesListUtil.cssVersion.length() > 0) ? FilesListUtil.cssVersion + "/" : "";
        if (ZDBContentCacheServlet.ISDEVELOPMENTMODE) {
            try {
                // On failure the previous hash values are kept and the error is only logged.
                FilesListUtil.hashJSON = FilesListUtil.getHashMapJSON(true, true);
                FilesListUtil.geoHashJSON = FilesListUtil.getHashMapJSON(true, true);
                FilesListUtil.hashJSONFilename = FilesListUtil.hashJSON.get("staticVersion").toString();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while initiating js and css version variables", e);
            }
        }
    }

    public void valueChanged(String key, String value) {

    }

}
