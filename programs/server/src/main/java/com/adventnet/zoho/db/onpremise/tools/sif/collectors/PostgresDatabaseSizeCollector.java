/*
 * Prints the size of each PostgreSQL database as key and value rows. When the server is down it
 * queries through the supplied connection, and otherwise it uses the helper's own access.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.collectors;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoCollector;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * Collects PostgreSQL database size information
 */
public class PostgresDatabaseSizeCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n***************************POSTGRES DATABASE SIZES:***************************");

            Properties pgDBSizes = isServerDown ? 
                ZROPSupportUtil.getPgsqlDBSizes(connection) : 
                ZROPSupportUtil.getPgsqlDBSizes();

            // Each row is padded to 20 characters, and any exception is printed as an error line
            // instead of propagating.
            pgDBSizes.forEach((key, value) -> printer.format("%-20s%s%n", key, value));
        } catch (Exception e) {
            printer.println("Error collecting PostgreSQL database sizes: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "PostgreSQL Database Sizes";
    }
}
