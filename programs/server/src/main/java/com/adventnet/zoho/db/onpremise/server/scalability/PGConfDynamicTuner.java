/*
 * Derives PostgreSQL configuration values from a platform name, a RAM size in whole gigabytes and
 * a core count given at construction. init calls one private getter per parameter in a fixed
 * order. Each getter writes name/value pairs into row 0 (default) and sometimes row 1 (optimised)
 * of one shared two-row array. init copies row 0 into the default map and row 1 into the optimised
 * map before the next getter runs, so both maps stay empty until init has been called.
 */
package com.adventnet.zoho.db.onpremise.server.scalability;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.COLDBService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PGConfDynamicTuner {

    private static final Logger LOGGER = Logger.getLogger(PGConfDynamicTuner.class.getName());
    /**
     * Several getters switch on the exact strings "Windows", "Mac", "Linux" and "Unix"; any other
     * value leaves their switched rows unchanged, and null throws NullPointerException.
     */
    private String platform;
    private final int systemRAM;
    private final int noOfCores;
    /**
     * Nothing in this class sets it to true, so the SSD branches for wal_buffers and
     * effective_io_concurrency are not taken.
     */
    private static boolean isSSD = false;
    private String paramName = "";
    /**
     * Scratch array reused by every getter and returned by reference, so each result must be read
     * before the next getter overwrites it; a row a getter does not set keeps what the previous
     * getter left there.
     */
    private String[][] basicAndOptimisedParams = new String[2][2];
    private Map<String, String> pgDefaultParamsMap = new HashMap<>();
    private Map<String, String> pgOptimisedParamsMap = new HashMap<>();
    public static final String DBNAME = "zreportsdb";
    /**
     * Read only by getWalBuffers; at 6, neither the "<= 4" branch nor the "> 6" branch applies.
     */
    private static long activeConnectionsToDB = 6;

    /**
     * Only stores the inputs; nothing is computed until init.
     */
    PGConfDynamicTuner(String platform, int systemRAM, int noOfCores) {
        this.platform = platform;
        this.systemRAM = systemRAM;
        this.noOfCores = noOfCores;
    }

    public void init() throws Exception {
        String[][] parametersAndValues = getSharedBuffers();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getWorkMemory();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getMaintenanceWorkMem();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getWalBuffers();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getCheckPointCompletionTarget();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getEffectiveCacheSize();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getDefaultStatisticsTarget();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getMinWalSize();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getMaxWalSize();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getEffectiveIOConcurrency();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getMaxWorkerProcesses();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
        parametersAndValues = getMaxParallelWorkersPerGather();
        this.pgDefaultParamsMap.put(parametersAndValues[0][0], parametersAndValues[0][1]);
        this.pgOptimisedParamsMap.put(parametersAndValues[1][0], parametersAndValues[1][1]);
    }

    private String[][] getSharedBuffers() {
        paramName = "shared_buffers";
        switch (platform) {
            case "Windows":
                basicAndOptimisedParams[0] = new String[]{paramName, "512MB"};
                break;
            case "Mac":
            case "Linux":
            case "Unix":
                // Integer division by four, e.g. 16 GB gives "4GB" and 6 GB gives "1GB".
                basicAndOptimisedParams[0] = new String[]{paramName, systemRAM / 4 + "GB"};
        }
        return basicAndOptimisedParams;
    }

    private String[][] getWorkMemory() {
        paramName = "work_mem";
        switch (platform) {
            case "Windows":
                basicAndOptimisedParams[0] = new String[]{paramName, "12MB"};
                break;
            case "Mac":
            case "Linux":
            case "Unix":
                basicAndOptimisedParams[0] = new String[]{paramName, "16MB"};
                // With the column store enabled, more than 10 GB raises the value to 1GB and 7 to
                // 10 GB raises it to 512MB; 6 GB or less keeps 16MB.
                if (COLDBService.isColDBEnabled()) {
                    if (systemRAM > 10) {
                        basicAndOptimisedParams[0] = new String[]{paramName, "1GB"};
                        LOGGER.log(Level.INFO, "Setting work memory to 1GB since CStore is enabled");
                    } else if (systemRAM > 6) {
                        basicAndOptimisedParams[0] = new String[]{paramName, "512MB"};
                        LOGGER.log(Level.INFO, "Setting work memory to 512MB since CStore is enabled");
                    }
                }
        }
        return basicAndOptimisedParams;
    }

    private String[][] getMaintenanceWorkMem() {
        paramName = "maintenance_work_mem";
        switch (platform) {
            case "Windows":
                break;
            case "Mac":
            case "Linux":
            case "Unix":
        }
        // One eighth of the RAM, rounded down to a multiple of 1000 MB when it is at least 1000 MB
        long systemMem = convertGBToMB(systemRAM) / 8;
        // For 16 GB: 16384 / 8 = 2048, and 2048 - 48 gives "2000MB"; for 6 GB, 6144 / 8 = 768
        // stays "768MB".
        systemMem = systemMem < 1000 || systemMem % 1000 == 0 ? systemMem : systemMem - (systemMem % 1000);
        basicAndOptimisedParams[0] = new String[]{paramName, systemMem + "MB"};
        return basicAndOptimisedParams;
    }

    private String[][] getWalBuffers() {
        paramName = "wal_buffers";
        switch (platform) {
            case "Windows":
                basicAndOptimisedParams[0] = new String[]{paramName, "16MB"};
                break;
            case "Mac":
            case "Linux":
            case "Unix":
                basicAndOptimisedParams[0] = new String[]{paramName, "32MB"};
        }

        // The optimised row depends only on the connection count and the SSD flag; with the values
        // 6 and false, the else branch gives "16MB".
        if (activeConnectionsToDB <= 4) {
            basicAndOptimisedParams[1] = new String[]{paramName, "8MB"};
        } else if (isSSD && activeConnectionsToDB > 6) {
            basicAndOptimisedParams[1] = new String[]{paramName, "32MB"};
        } else {
            basicAndOptimisedParams[1] = new String[]{paramName, "16MB"};
        }
        return basicAndOptimisedParams;
    }

    private String[][] getCheckPointCompletionTarget() {
        paramName = "checkpoint_completion_target";
        basicAndOptimisedParams[0] = new String[]{paramName, "0.9"};
        basicAndOptimisedParams[1] = new String[]{paramName, "0.9"};
        return basicAndOptimisedParams;
    }

    private String[][] getEffectiveCacheSize() {
        paramName = "effective_cache_size";
        switch (platform) {
            case "Windows":
            case "Mac":
            case "Linux":
            case "Unix":
            default:
                // Every platform, unknown ones included, gets three quarters of the RAM in MB,
                // e.g. 16 GB gives 16384 * 3 / 4 = "12288MB".
                basicAndOptimisedParams[0] = new String[]{paramName, convertGBToMB(systemRAM) * 3 / 4 + "MB"};
        }
        return basicAndOptimisedParams;
    }

    private String[][] getDefaultStatisticsTarget() {
        paramName = "default_statistics_target";
        // Only row 0 is set, so the optimised entry repeats whatever row 1 held after the previous
        // getter.
        basicAndOptimisedParams[0] = new String[]{paramName, "200"};
        return basicAndOptimisedParams;
    }

    private String[][] getMinWalSize() {
        switch (platform) {
            case "Windows":
            case "Mac":
            case "Linux":
            case "Unix":
            default:
                // For R GB this is 2 * 1024 * (R * 1024) / (R * 1024 * 1024), which is 2 for any
                // positive R, e.g. R = 16 gives 33554432 / 16777216 = "2GB"; R = 0 throws
                // ArithmeticException.
                basicAndOptimisedParams[0] = new String[]{"min_wal_size", 2 * 1024 * convertGBToMB(systemRAM) / (convertGBToMB(convertGBToMB(systemRAM))) + "GB"};
        }
        return basicAndOptimisedParams;
    }

    private String[][] getMaxWalSize() {
        switch (platform) {
            case "Windows":
            case "Mac":
            case "Linux":
            case "Unix":
            default:
                // Same reduction with a factor of 4, giving "4GB" for any positive RAM.
                basicAndOptimisedParams[0] = new String[]{"max_wal_size", 4 * 1024 * convertGBToMB(systemRAM) / (convertGBToMB(convertGBToMB(systemRAM))) + "GB"};
        }
        return basicAndOptimisedParams;
    }

    private String[][] getEffectiveIOConcurrency() {
        // Only an SSD on Linux or Mac gets 200; every other case, Windows and Unix SSDs included,
        // gets 0.
        if (isSSD) {
            switch (platform) {
                case "Linux":
                case "Mac":
                    basicAndOptimisedParams[0] = new String[]{"effective_io_concurrency", "200"};
                    break;
                default:
                    basicAndOptimisedParams[0] = new String[]{"effective_io_concurrency", "0"};
            }
        } else {
            basicAndOptimisedParams[0] = new String[]{"effective_io_concurrency", "0"};
        }
        // Both rows then refer to the same array, so the default and optimised values are
        // identical.
        basicAndOptimisedParams[1] = basicAndOptimisedParams[0];
        return basicAndOptimisedParams;
    }

    private String[][] getMaxWorkerProcesses() {
        basicAndOptimisedParams[0] = new String[]{"max_worker_processes", Integer.toString(noOfCores)};
        basicAndOptimisedParams[1] = basicAndOptimisedParams[0];

        return basicAndOptimisedParams;
    }

    private String[][] getMaxParallelWorkersPerGather() {
        // Integer halving, e.g. 8 cores give "4" and 3 give "1".
        basicAndOptimisedParams[0] = new String[]{"max_parallel_workers_per_gather", Integer.toString(noOfCores / 2)};
        basicAndOptimisedParams[1] = basicAndOptimisedParams[0];

        return basicAndOptimisedParams;
    }

    private int convertGBToMB(int gb) {
        return gb * 1024;
    }

    /**
     * Returns the field itself rather than a copy, as getDefaultParams does, so a caller's changes
     * affect this tuner's map.
     */
    public Map<String, String> getTunedPGParams() { return pgOptimisedParamsMap; }

    Map<String, String> getDefaultParams() {   return pgDefaultParamsMap;   }
}
