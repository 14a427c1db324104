// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Loggers of the database migration tool; besides the console they write to logs/dbfailover_migration.log. */
public final class MigrationLogger {

    private static final MigrationLogger INSTANCE = new MigrationLogger();
    private FileHandler handler;

    private MigrationLogger() {
    }

    public static MigrationLogger getInstance() {
        return INSTANCE;
    }

    public synchronized Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        if (handler == null) {
            try {
                Path logs = PCUtil.getServerHome().resolve("logs");
                Files.createDirectories(logs);
                handler = new FileHandler(logs.resolve("dbfailover_migration.log").toString(), true);
                handler.setFormatter(new SimpleFormatter());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (!Arrays.asList(logger.getHandlers()).contains(handler)) {
            logger.addHandler(handler);
        }
        return logger;
    }
}
