/*
 * On a standby, reports each file replication failure to the primary by an HTTP POST, except for
 * paths containing "rocksdb", which are only logged. Either way the parent's default handling runs
 * afterwards. The failure details travel as string request parameters under the key constants
 * below. HAStandbyAction reads those keys back on the primary.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.ha.client.HARequestDispatcher;
import com.zoho.mickey.ha.DefaultErrorHandler;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import lombok.extern.java.Log;

@Log
public class HAErrorHandler extends DefaultErrorHandler {

    /**
     * HAStandbyAction reads the file name, message, timestamp and exit code back by these keys,
     * parsing the last two as long and int.
     */
    public static final String FILE_NAME_PARAM = "fileName";
    public static final String ERROR_MSG_PARAM = "errorMsg";
    public static final String ERROR_TIMESTAMP_PARAM = "errorTimestamp";
    public static final String EXIT_CODE_PARAM = "exitCode";
    public static final String ON_TAKEOVER_PARAM = "onTakeover";

    /**
     * The rocksdb test is a plain substring match on the whole path, so a null fileName fails here
     * before anything is reported.
     */
    @Override
    public void handleReplicationError(int exitCode, String fileName, String error, boolean onTakeOver) {
        // no need to report rocksdb rsync errors to primary as it is harmless
        if (fileName.contains("rocksdb")) {
            LOGGER.log(Level.WARNING, "[HA] Partial replication failure of the rocksdb store is harmless and not reported :: {0}", fileName);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put(FILE_NAME_PARAM, fileName);
            params.put(ERROR_MSG_PARAM, error);
            // The standby's clock in epoch milliseconds at report time, not the time the failure
            // itself happened.
            params.put(ERROR_TIMESTAMP_PARAM, String.valueOf(System.currentTimeMillis()));
            params.put(EXIT_CODE_PARAM, String.valueOf(exitCode));
            params.put(ON_TAKEOVER_PARAM, String.valueOf(onTakeOver));
            sendErrorToPrimary(params);
        }
        // Runs on both branches, and only after the send has returned.
        super.handleReplicationError(exitCode, fileName, error, onTakeOver);
    }

    public void sendErrorToPrimary(Map<String, String> params) {
        // Adds to the caller's map, so the map passed in must be mutable.
        params.put("action", HAActionType.STANDBY_REPL_ERROR.name());
        // Only a status of exactly 200 counts as delivered.
        Integer statusCode = (Integer) CodeBlockExecutor.executeSilently(() -> (Integer) HARequestDispatcher.getInstance().getHttpReqDispatcher().sendReq(params, 5, "/zrop/ha/standby", "POST"));
        // A null status from the silent dispatch is logged like any other failure, so the caller
        // still runs the default handling.
        if (!Objects.equals(statusCode, 200)) {
            LOGGER.log(Level.SEVERE, "[HA] Error while sending replication error to primary. HTTP Status code : {0}", statusCode);
        }
    }

}
