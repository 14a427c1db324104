/*
 * Servlet action at /zrop/ha that dispatches HA requests by their action parameter: reading HA
 * status, or configuring, updating or deleting a standby through the HAManager singleton. Status
 * reads build a JSON object from build, license, configuration and live replication state.
 * Changing actions check their preconditions first and read their input from a JSON payload
 * parameter. Any failure becomes an HAError and is rethrown as a ZDBException with HTTP 400 and a
 * localization key.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPAdvancedAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

@WebServlet(value = "/zrop/ha")
public class HAAction extends ZAOPAdvancedAction<ZAOPActionContext> {

    private static final Logger LOGGER = Logger.getLogger(HAAction.class.getName());
    /**
     * Node count at or below which the setup still counts as a single server when a standby is
     * configured.
     */
    private static final int SINGLE_SERVER_NODE_COUNT = 3;

    @Override
    protected HttpResponse performAction(ZDBRequest zdbRequest) throws Exception {
        String action = zdbRequest.getParameter("action");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the parameter is missing.
        HAActionType actionType = HAActionType.valueOf(action);

        switch (actionType) {
            case GET_HA_INFO:
                return HttpResponse.create(getHAInfo(zdbRequest), HttpContentType.APPLICATION_JSON,
                        HttpStatus.OK);
            case CONFIGURE_STANDBY:
                // Runs before the payload is parsed, so a multi-server setup is refused before
                // HAManager is called.
                assertMultiServerNotConfigured();
                HAManager.getInstance().configureStandby(HAConfigParams.from(getPayload()));
                return HttpResponse.create(new JSONObject().put("status", "success").put("message", "HA configured successfully"),
                        HttpContentType.APPLICATION_JSON,
                        HttpStatus.OK);
            case UPDATE_STANDBY:
                if (!HAManager.getInstance().isHAEnabled()) {
                    throw HAErrorCode.INVALID_ACTION_AS_HA_NOT_ENABLED.asHAError();
                }
                // Updates are allowed only in the CONFIGURED state; any pending state, such as a
                // pending primary restart, is rejected.
                if (!HAManager.getInstance().getHAConfigStatus().equals(HAManager.HAConfigurationStatus.CONFIGURED)) {
                    throw HAErrorCode.HA_UPDATE_NOT_ALLOWED_WHEN_CONFIGURATION_PENDING.asHAError();
                }
                // The returned flag is sent back to the client as restartScheduled.
                boolean restartScheduled = HAManager.getInstance().updateHADetails(getPayload());
                return HttpResponse.create(
                        new JSONObject().put("status", "success").put("message", "HA details updated successfully")
                                .put("restartScheduled", restartScheduled),
                        HttpContentType.APPLICATION_JSON, HttpStatus.OK);
            case DELETE_STANDBY:
                if (!HAManager.getInstance().isHAEnabled()) {
                    throw HAErrorCode.INVALID_ACTION_AS_HA_NOT_ENABLED.asHAError();
                }
                HAManager.getInstance().deleteHAStandby();
                
                // Deletion always reports restartScheduled as true, while an update reports what
                // HAManager returned.
                return HttpResponse.create( new JSONObject().put("status", "success")
                        .put("restartScheduled", true), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
        }
        // Reached by the constants that have no case above: STANDBY_STARTUP_NOTIFY,
        // STANDBY_REPL_ERROR and PRIMARY_HA_STATUS.
        return HttpResponse.badRequest("unsupported operation");
    }

    private void assertMultiServerNotConfigured() throws Exception {
        var machineIp = ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getServerEntity().getIp();
        var nodeCount = ZAOPNodeAPI.getInstance().getNodeManager().getAll().size();
        // Both conditions must hold: the current node's IP equals the default IP and at most three
        // nodes are registered. For example, four nodes fail even on the default IP.
        if (!(ServerEntity.getDefaultIP().equals(machineIp) && nodeCount <= SINGLE_SERVER_NODE_COUNT)) {
            LOGGER.log(Level.INFO, "[HA] Refusing to configure HA on a multi server setup, default machine ip :: {0}, node count :: {1}",
                    new Object[]{machineIp, nodeCount});
            throw HAErrorCode.HA_NOT_SUPPORTED_WITH_MULTI_SERVER.asHAError();
        }
        return;
    }

    private JSONObject getPayload() {
        // Tokenizing first lets the parameter be either a JSON object or a JSON string whose
        // content is an object, because the value's text is parsed again as an object. It reads
        // from getRequest, not from the ZDBRequest given to performAction.
        return new JSONObject(
                new JSONTokener(getRequest().getParam("payload")).nextValue().toString()
        );
    }

    protected JSONObject getHAInfo(ZDBRequest request) {
        JSONObject haInfo = new JSONObject();
        haInfo.put("osType", SystemUtils.IS_OS_WINDOWS ? "windows" : (SystemUtils.IS_OS_LINUX ? "linux" : "unsupported"));
        haInfo.put("buildVersion", BuildInfo.getInstance().getBuildNumber());
        if (!ZDBUtil.IS_OP_OEM) {
            // The lookup may throw checked exceptions, hence the wrapper; OEM builds leave the
            // list out entirely.
            var supportNumberList = CodeBlockExecutor.getWithUncheckedException(
                    () -> ZROPUtil.getSupportNumberJSON(request));
            haInfo.put("supportNumberList", supportNumberList);
        }
        haInfo.put("isHANotAllowed", APIFactoryProvider.getZRGeneralUtil().isPersonalEdition());
        var configStatus = HAManager.getInstance().getHAConfigStatus();
        // Without HA, only the generic fields and isHAConfigured false are returned, with no node,
        // status or license fields.
        if (configStatus.equals(HAManager.HAConfigurationStatus.NOT_CONFIGURED)) {
            return haInfo.put("isHAConfigured", false);
        } else {
            haInfo.put("isHAConfigured", true);
            haInfo.put("haConfigurationStatus", configStatus.getStatusCode());
            var haType = HAManager.getInstance().getHAType();
            haInfo.put("haType", haType.name());
            // While the primary restart is pending, the HA configuration is reloaded before node
            // details are read and live checks are skipped. Peer and file replication report
            // false, and data replication reports true only for non-database HA.
            if (configStatus.equals(HAManager.HAConfigurationStatus.PRIMARY_RESTART_PENDING)) {
                OPHAHelper.getInstance().reloadHAConf();
                setHANodesInfo(haInfo);
                return haInfo.put("peerNodeStatus", false)
                        .put("fileReplStatus", false)
                        .put("dataReplStatus", !haType.isDBHA())
                        .put("inGracePeriod", false)
                        .put("lastUpdatedTime", getLastUpdatedTime());
            } else {
                // Uses the first child node id; if there is none, orElseThrow raises
                // NoSuchElementException inside the supplier.
                ThrowableSupplier<Integer> daysUntilDeletion = () -> getLicenseManager().daysUntilDeletion(
                            HALicenseManager.getInstance().getChildNodeIds().stream().findFirst().orElseThrow());

                // Replication status here comes from the live OPHAContext, but for non-database HA
                // the data replication flag is fixed at true.
                haInfo.put("peerNodeStatus", OPHAContext.getContext().isPeerNodeRunning())
                        .put("fileReplStatus", OPHAContext.getContext().isFileReplActive())
                        .put("dataReplStatus", haType.isDBHA() ? OPHAContext.getContext().getDataReplStatus() : true )
                        .put("inGracePeriod", CodeBlockExecutor.getWithUncheckedException(() -> getLicenseManager().isInGracePeriod()))
                        .put("daysUntilDeletion", CodeBlockExecutor.getWithUncheckedException(daysUntilDeletion))
                        .put("lastUpdatedTime", getLastUpdatedTime())
                        .put("useCredentials", Boolean.FALSE.toString());
            }

            // Runs after the status fields so that its boolean useCredentials replaces the string
            // default set above; the pending branch has already returned after its own call.
            setHANodesInfo(haInfo);
        }
        return haInfo;
    }

    private HALicenseManager getLicenseManager() {
        return HALicenseManager.getInstance();
    }
    private void setHANodesInfo(JSONObject haInfoJson) {
        var haConfig = OPHAHelper.getInstance().getOPHAConfig();
        haInfoJson.put("primaryIPAddress", haConfig.ipaddr());
        haInfoJson.put("primaryHttpPort", ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getNodeConnDetails().getPort());
        haInfoJson.put("standbyIpAddress", haConfig.getPeerIP());
        haInfoJson.put("standbyHttpPort", haConfig.connectorPort());
        // Credential fields are sent when replication uses credentials or the host is Linux, so on
        // Linux useCredentials may be false while both usernames are still included.
        if (haConfig.isReplUseCredentials() || OSCheckUtil.isLinux()) {
            haInfoJson.put("useCredentials", haConfig.isReplUseCredentials())
                    .put("primaryUsername", haConfig.getCurrentUsername())
                    .put("standbyUsername", haConfig.getReplUsername());
        }
    }

    public static String getLastUpdatedTime() {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // The output uses the default locale and zone: day, short month, year, then 12-hour time
        // with AM/PM marker and zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a z");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    @Override
    protected void handleException(ZDBRequest request, Exception exception) {
        // Any other exception becomes UNEXPECTED_ERROR_OCCURRED (code 1100) with the original kept
        // as its cause, so clients always get an HA error code.
        if (!(exception instanceof HAError)) {
            exception = HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
        }
        throwZDBException((HAError) exception);
    }

    private void throwZDBException(HAError haError) {
        HAErrorCode errorCode = haError.getErrorCode();
        // A blank message key falls back to the generic internal-server-error key.
        String i18n = errorCode.getMessage().isBlank() ? "zrpt.javaerr.common.js.internal_server_error" : errorCode.getMessage();
        final var zdbErrorCode = new ZDBErrorCode(errorCode.getCode(), errorCode.name(), i18n, HttpURLConnection.HTTP_BAD_REQUEST);
        // Arguments are passed only when they exist and the code has its own key;
        // UNEXPECTED_ERROR_OCCURRED, whose key is empty, never forwards any.
        if (haError.getMessageArgs().isEmpty() || errorCode.getMessage().isBlank()) {
            throw new ZDBException(zdbErrorCode, null, haError);
        } else {
            throw new ZDBException(zdbErrorCode, haError.getMessageArgs().get(), haError);
        }
    }
}
