/*
 * Gathers app performance metrics into an AppPerfmCollectorResult and can also write them to a
 * local file as indented JSON. Instances are made only through Builder, which creates the
 * AppWisePerfMetrics source and sets the file options. build hands back the same instance the
 * builder keeps changing.
 */
package com.adventnet.zoho.db.onpremise.metrack.appPerm;

import com.adventnet.zoho.db.onpremise.metrack.appPerm.data.AppWisePerfMetrics;

import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AppPerformCollector {

    private static final Logger LOGGER = Logger.getLogger(AppPerformCollector.class.getName());

    private AppWisePerfMetrics appWisePerfMetrics;
    /**
     * collect writes the file only when this is true. If no accepted path was given, the path is
     * still null, opening the writer throws, and collect logs the error and still returns the
     * result.
     */
    private boolean writeLocalFile = false;
    private String localFilePath = null;

    public AppPerfmCollectorResult collect() {
      AppPerfmCollectorResult result = new AppPerfmCollectorResult();
      result.addAppWisePerfMetrics(appWisePerfMetrics.fetchAppWisePerfMetrics());
      if (writeLocalFile) {
          try (FileWriter file = new FileWriter(localFilePath)) {
              // toString(4) indents each nesting level by four spaces.
              file.write(result.getAppWisePerfMetricsJSON().toString(4));
              file.flush();
          } catch (Exception e) {
              LOGGER.log(Level.SEVERE, "Failed to write AppWisePerfMetrics data to local file due to exception - {0}", e);
          }
      }
      return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final AppPerformCollector collector;

        public Builder() {
            collector = new AppPerformCollector();
            collector.appWisePerfMetrics = new AppWisePerfMetrics();
        }

        public Builder writeLocalFile(boolean writeLocalFile) {
            collector.writeLocalFile = writeLocalFile;
            return this;
        }

        // Only paths ending in ".json" are accepted
        public Builder localFilePath(String localFilePath) {
            // Any other path is ignored and leaves the previously set value in place.
            if (localFilePath.endsWith(".json")) {
                collector.localFilePath = localFilePath;
            }
            return this;
        }

        public AppPerformCollector build() {
            return collector;
        }
    }

}
