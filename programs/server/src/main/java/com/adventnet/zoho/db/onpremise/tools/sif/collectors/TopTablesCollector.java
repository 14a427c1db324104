/*
 * Prints the largest tables by name and size. When the server is down it uses the connection-based
 * lookup, and otherwise it asks the helper for the top 5 tables of a fixed database.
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
 * Collects information about top 5 largest tables in database
 */
public class TopTablesCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n***************************TOP 5 TABLES BY SIZE:***************************");

            printer.format("%-20s%s%n", "Table", "Size");

            JsonArray top5LargestTables = isServerDown ? 
                ZROPSupportUtil.getLargestTables(connection) : 
                ZROPSupportUtil.getLargestTables("zreportsdb", 5);

            for (JsonElement element : top5LargestTables) {
                JsonObject jsonObject = element.getAsJsonObject();
                // Each row needs table_full_name and size. A missing field stops the loop and
                // prints a single error line.
                printer.format("%-20s%s%n", jsonObject.get("table_full_name").getAsString(), jsonObject.get("size").getAsString());
            }
        } catch (Exception e) {
            printer.println("Error collecting top tables information: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Top 5 Tables by Size";
    }
}
