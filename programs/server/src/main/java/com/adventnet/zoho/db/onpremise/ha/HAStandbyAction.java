/*
 * Serves "/zrop/ha/standby" on the primary and dispatches on the "action" request parameter.
 * STANDBY_STARTUP_NOTIFY clears the standby startup lock and schedules the notifier task.
 * PRIMARY_HA_STATUS answers with the HA configuration status as JSON. STANDBY_REPL_ERROR records a
 * replication failure sent by HAErrorHandler.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPAdvancedAction;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import javax.servlet.annotation.WebServlet;

import lombok.extern.java.Log;

import org.json.JSONObject;

/**
 * HAStandby notification handler.
 */
@WebServlet("/zrop/ha/standby")
@Log
public class HAStandbyAction extends ZAOPAdvancedAction<ZAOPActionContext> {

    @Override
    protected HttpResponse performAction(ZDBRequest zdbRequest) throws Exception {
        String action = zdbRequest.getParameter("action");
        // Enum.valueOf throws for a missing action and for any name that is not an HAActionType
        // constant, so such requests never reach the final else.
        HAActionType actionType = HAActionType.valueOf(action);
        if (actionType.equals(HAActionType.STANDBY_STARTUP_NOTIFY)) {
            // deleteIfExists does not fail when the file is already gone, so a repeated
            // notification still reaches the scheduling step.
            Files.deleteIfExists(Path.of(com.adventnet.zoho.db.onpremise.ha.action.HAConstants.STANDBY_STARTUP_LOCK_FILE));
            LOGGER.log(Level.INFO, "[HA] Standby first startup lock file deleted");
            LOGGER.log(Level.INFO, "[HA] Standby first startup notification received");
            OPHANotifierTask.getInstance().scheduleTask();
            return HttpResponse.ok();
        } else if (actionType.equals(HAActionType.PRIMARY_HA_STATUS)) {
            HAManager.HAConfigurationStatus configStatus = HAManager.getInstance().getHAConfigStatus();
            LOGGER.log(Level.INFO, "[HA] Reporting the HA configuration status to the standby :: {0}", configStatus);
            // The body is a single field, for example {"configStatus":"<constant name>"}, carrying
            // the enum name rather than its position.
            return HttpResponse.create(new JSONObject().put("configStatus", configStatus.name()), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
        } else if (actionType.equals(HAActionType.STANDBY_REPL_ERROR)) {
            String fileName = zdbRequest.getParameter(HAErrorHandler.FILE_NAME_PARAM);
            // The timestamp and exit code must be numeric strings; a missing or malformed value
            // makes parseLong or parseInt throw before anything is recorded.
            OPHAContext.getContext().setFileReplError(fileName, zdbRequest.getParameter(HAErrorHandler.ERROR_MSG_PARAM), Long.parseLong(zdbRequest.getParameter(HAErrorHandler.ERROR_TIMESTAMP_PARAM)), Integer.parseInt(zdbRequest.getParameter(HAErrorHandler.EXIT_CODE_PARAM)));
            return HttpResponse.ok();
        } else {
            // Reached only by valid HAActionType constants that none of the branches above handle.
            return HttpResponse.badRequest("Unsupported operation");
        }
    }
}
