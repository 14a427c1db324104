package com.adventnet.zoho.db.onpremise.tools.sif;

import java.io.PrintStream;
import java.sql.Connection;

/**
 * Interface for Support Information Collectors
 *
 * Each collector is responsible for collecting a specific category of diagnostic information. The
 * manager orchestrates multiple collectors and writes their output to a single file.
 */
public interface SupportInfoCollector {

    /**
     * Collects diagnostic information and writes to the output stream
     *
     * @param printer The PrintStream to write output to
     * @param connection Remote database connection, obtained only when the server is down (otherwise null)
     * @param isServerDown Flag indicating if server is down
     */
    void collect(PrintStream printer, Connection connection, boolean isServerDown);

    /**
     * @return Name of this collector for logging purposes
     */
    String getName();

    /**
     * Determines if this collector should run when server is down. Default: true
     *
     * @return true if collector should run when server is down
     */
    default boolean isApplicableWhenServerDown() {
        // Collectors that keep this default still run when the server is down and receive the
        // shared remote connection.
        return true;
    }
}
