/*
 * Writes an application usage table to the given stream, with one row of name and used count per
 * entry. When the server is down it reads usage through the supplied connection; otherwise it
 * calls the online lookup with null.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.collectors;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoCollector;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.sql.Connection;

/**
 * Collects application usage statistics
 */
public class ApplicationUsageCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n************************************************************************");
            printer.println("***************************APPLICATION USAGE:***************************");
            printer.println("************************************************************************");

            // %-20s pads the first column to 20 characters; longer names are not cut and push the
            // count to the right.
            printer.format("%-20s%s%n", "Name", "Used Count");

            JsonArray applicationUsage = isServerDown ? 
                ZROPSupportUtil.getApplicationUsageOffline(connection) : 
                ZROPSupportUtil.getApplicationUsage(null);

            for (JsonElement element : applicationUsage) {
                JsonObject jsonObject = element.getAsJsonObject();
                printer.format("%-20s%s%n", jsonObject.get("name").getAsString(), jsonObject.get("usedCount").getAsString());
            }
        } catch (Exception e) {
            printer.println("Error collecting application usage: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Application Usage Statistics";
    }
}
