package com.adventnet.zoho.db.onpremise.metrack.usage;

import com.adventnet.zoho.db.onpremise.metrack.usage.data.AppUsageMetrics;
import com.google.gson.Gson;

import java.io.FileWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances come only from builder(). Without writeToLocalFile the metrics are only returned,
 * never written to a file.
 */
public class UsageMetricCollector {
    private static final Logger LOGGER = Logger.getLogger(UsageMetricCollector.class.getName());

    private boolean writeLocalFile =  false;
    private String localFilePath = null;

    private UsageMetricCollector() {}


    /*
     * Collects usage metrics using the AppUsageMetrics class
     *
     * Collected Metrics:
     * - User Licenses: Total and used user licenses.
     * - Viewer Licenses: Total and used viewer licenses.
     * - CG Licenses: Total and used CG licenses.
     * - Scheduled Mails: Total number of allowed and used schedule mails.
     * - App Server Licenses: Allowed and used app server licenses.
     * - High Availability (HA): Whether database HA is enabled.
     * - Multi-App Setup: Whether the distributed multi-app setup is enabled.
     */
    public Map<String, Object> collect()  {
        // Stays null only if the AppUsageMetrics constructor throws. Per-metric failures are
        // handled inside AppUsageMetrics and yield a partial map instead.
        Map<String,Object> result = null;
        try {
            AppUsageMetrics appUsageMetrics = new AppUsageMetrics();
            result = appUsageMetrics.collectAndGetData();

            // Write metrics to local file if required
            if(writeLocalFile){
                // Creating Gson-instance
                Gson gson = new Gson();

                // Writing the map to a JSON file
                try (FileWriter file = new FileWriter(localFilePath)) {
                    gson.toJson(result, file);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"Failed to write AppWisePerfMetrics data to local file", e);
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while collecting usage metrics: {0}", e.getMessage());
        }
        return result;
    }

    // Method to return a new builder
    public static Builder builder() {
        return new Builder();
    }

    // Builder class for UsageMetricCollector
    public static class Builder {
        /**
         * The builder holds one instance, and build() returns that same object every time. Calling
         * writeToLocalFile later also changes collectors that were already built.
         */
        private final UsageMetricCollector usageMetricCollector;
        // Constructor to initialize the builder
        public Builder() {
            this.usageMetricCollector = new UsageMetricCollector();
        }

        /**
         * The path is not checked here. A null path fails only when writing, and that failure is
         * just logged.
         */
        public Builder writeToLocalFile(String filePath) {
            this.usageMetricCollector.writeLocalFile = true;
            this.usageMetricCollector.localFilePath = filePath;
            return this;
        }

        // Build method to return the configured UsageMetricCollector
        public UsageMetricCollector build() {
            return this.usageMetricCollector;
        }
    }

}
