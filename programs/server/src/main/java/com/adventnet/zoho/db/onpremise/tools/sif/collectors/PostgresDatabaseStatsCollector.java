/*
 * Prints a four-column PostgreSQL statistics table: database, connection count, rows returned and
 * deadlocks. It reads the data through the supplied connection when the server is down, and
 * through the helper's own access otherwise.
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
 * Collects PostgreSQL database statistics
 */
public class PostgresDatabaseStatsCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n***************************POSTGRES DATABASE STATS:***************************");

            // Each column except the last is padded to 23 characters, so header and rows line up
            // as long as the values fit.
            printer.format("%-23s%-23s%-23s%s%n", "Database", "No of Connections", "No of Rows Returned", "No of Deadlocks");

            JsonArray pgDBStats = isServerDown ? 
                ZROPSupportUtil.getPgsqlStats(connection) : 
                ZROPSupportUtil.getPgsqlStats();

            for (JsonElement element : pgDBStats) {
                JsonObject jsonObject = element.getAsJsonObject();
                // Every row needs dbname, no_of_connections, rows_returned and deadlocks. A
                // missing field raises an exception, which stops the remaining rows and prints one
                // error line.
                printer.format("%-23s%-23s%-23s%s%n", jsonObject.get("dbname").getAsString(), jsonObject.get("no_of_connections").getAsString(), jsonObject.get("rows_returned").getAsString(), jsonObject.get("deadlocks").getAsString());
            }
        } catch (Exception e) {
            printer.println("Error collecting PostgreSQL database statistics: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "PostgreSQL Database Statistics";
    }
}
