package com.adventnet.zoho.db.onpremise.ha.qa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The one logger of the HA access tools. It writes to logs/ha_access.log under the server home
 * (SERVER_HOME, else server.home), so that the tool's steps are kept apart from the server's log.
 */
public final class HAQALogger {

    private static final Logger LOGGER = Logger.getLogger("HAAccessTool");

    static {
        String home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home", ".");
        Path logDir = Paths.get(home, "logs");
        try {
            Files.createDirectories(logDir);
            FileHandler handler = new FileHandler(logDir.resolve("ha_access.log").toString(), true);
            handler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(handler);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to open the HA access log; logging to the console only", e);
        }
    }

    private HAQALogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
