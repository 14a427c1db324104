/*
 * Prints each cached view's element count and total size from the content cache details. Errors
 * are written to the stream as one line instead of being thrown.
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
 * Collects response cache statistics
 */
public class ResponseCacheStatsCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n***************************RESPONSE DATACACHE STATS:***************************");

            printer.format("%-20s%-20s%s%n", "ViewName", "No of Elements", "Total Size");

            JsonArray respDataCacheStats = ZROPSupportUtil.getContentCacheDetails();
            for (JsonElement element : respDataCacheStats) {
                JsonObject jsonObject = element.getAsJsonObject();
                printer.format("%-20s%-20s%s%n", jsonObject.get("view_name").getAsString(), jsonObject.get("total_count").getAsString(), jsonObject.get("total_size").getAsString());
            }
        } catch (Exception e) {
            printer.println("Error collecting response cache statistics: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Response Cache Statistics";
    }

    /**
     * Returns false, declaring that cache statistics are not applicable when the server is down.
     */
    @Override
    public boolean isApplicableWhenServerDown() {
        return false;
    }
}
