package com.adventnet.zoho.db.qa;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The logging settings of an on-premise server, from conf/logging.properties in its folder.
 */
public class ZohoDBLogger {
    private static final Logger LOGGER = Logger.getLogger(ZohoDBLogger.class.getName());

    public static void loadZohoDBLoggerProps() {
        File props = new File(AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "logging.properties"); //No I18N
        if (!props.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(props)) {
            LogManager.getLogManager().readConfiguration(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Logging settings not read from " + props, e);
        }
    }
}
