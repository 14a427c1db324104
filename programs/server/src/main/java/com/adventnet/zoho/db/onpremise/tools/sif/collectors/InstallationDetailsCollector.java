/*
 * Prints a banner and then each server detail property as a left-padded key followed by its value.
 * Any exception becomes an error line in the output, and this is the same whether or not the
 * server is down.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.collectors;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoCollector;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * Collects installation details and system information
 */
public class InstallationDetailsCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("***************************INSTALLATION DETAILS:***************************");

            Properties serverDetails = ZROPSupportUtil.getServerDetails();
            // Properties iteration order is not defined, so rows can appear in any order.
            serverDetails.forEach((key, value) -> printer.format("%-20s%s%n", key, value));
        } catch (Exception e) {
            printer.println("Error collecting installation details: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Installation Details";
    }
}
