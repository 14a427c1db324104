/*
 * Builds the support-information part of a support archive inside tempPath. contribute first
 * generates SIF metadata, then writes a JSON connectivity snapshot, then has a SupportInfoManager
 * write proxy details to a text file, always in that order. The snapshot step is skipped when the
 * server is down, gives up after a fixed timeout, and logs and swallows its own failures, so the
 * proxy file is still written. Elapsed time is logged in a finally block, so it is reported even
 * when a step throws.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.contributors;

import com.adventnet.zoho.db.onpremise.distributedserver.occ.TopologyViewAction;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.ArchiveContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoManager;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.ProxyInfoCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Archive contributor for support information. Generates SIF metadata, a component
 * connectivity status snapshot and a file with proxy configuration details.
 */
public class SupportInfoContributor implements ArchiveContributor {

    private static final Logger LOGGER = Logger.getLogger(SupportInfoContributor.class.getName());

    private static final String SUPPORT_INFO_FILE = "MiscDetailsAndApplUsage.txt";
    private static final String CONNECTIVITY_STATUS_FILE = "ComponentConnectivityStatus.json";
    /**
     * Longest time, in seconds, to wait for the topology lookup before skipping the snapshot.
     */
    private static final int CONNECTIVITY_STATUS_TIMEOUT_SECONDS = 30;

    @Override
    public void contribute(String tempPath, SupportInfoArchiveConfig config, boolean isTrimmedMode)
            throws IOException {
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Starting Support Information collection");
        try {
            ZROPSupportUtil.generateSIFMetadata();
            writeConnectivityStatusFile(tempPath);
            // Reached even if the snapshot failed, because writeConnectivityStatusFile catches
            // every Exception itself.
            collectSupportInformation(tempPath);
        } finally {
            // Timing is reported even on failure; for example, 1534 ms is logged as "1.53" seconds
            // by the %.2f format.
            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            LOGGER.log(Level.INFO, "SupportInfoContributor completed in {0} ms ({1} seconds)", 
                new Object[]{timeTaken, String.format("%.2f", timeTaken / 1000.0)});
        }
    }

    @Override
    public String getName() {
        return "Support Information Contributor";
    }

    @Override
    public int getPriority() {
        return 5;
    }

    private void writeConnectivityStatusFile(String tempPath) {
        if (ZROPSupportUtil.isServerDown()) {
            LOGGER.log(Level.INFO, "Skipping connectivity status snapshot as server is down");
            return;
        }
        // Build the snapshot on a separate thread so a hanging topology lookup is bounded by a timeout
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<JSONObject> future = executor.submit(
                    () -> new TopologyViewAction().buildConnectivityStatusJson());
            // Blocks for at most the timeout; an error thrown inside the task arrives as
            // ExecutionException and is handled by the generic catch below.
            JSONObject json = future.get(CONNECTIVITY_STATUS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Files.write(Paths.get(tempPath, CONNECTIVITY_STATUS_FILE),
                    json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (TimeoutException te) {
            LOGGER.log(Level.WARNING,
                    "Connectivity status snapshot timed out after {0}s; skipping",
                    CONNECTIVITY_STATUS_TIMEOUT_SECONDS);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to write connectivity status file", e);
        } finally {
            // shutdownNow interrupts a lookup that is still running after a timeout instead of
            // waiting for it.
            executor.shutdownNow();
        }
    }

    private void collectSupportInformation(String tempPath) {
        SupportInfoManager manager = new SupportInfoManager();
        manager.addCollector(new ProxyInfoCollector());

        // Output goes to tempPath joined with the fixed file name.
        manager.collectToFile(Paths.get(tempPath, SUPPORT_INFO_FILE).toString());
    }
}
