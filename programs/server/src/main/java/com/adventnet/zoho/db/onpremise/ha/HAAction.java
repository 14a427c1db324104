/*
 * Serves the HA endpoint at /zrop/ha. performAction reads the "action" request parameter, maps it
 * to an HAActionType, and either builds an HA status report or passes the JSON "payload" parameter
 * to HAManager to configure, update or remove the standby. getHAInfo gathers platform, edition and
 * configuration state, adding replication and license fields only once HA is set up.
 * setHANodesInfo then adds the primary and standby addresses plus credential or Windows service
 * account details. handleException turns any exception into an HAError and rethrows it as a
 * ZDBException carrying status 400.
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
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAType;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;
import com.adventnet.zoho.db.onpremise.settings.ZROPSettingsHandler;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperUser;
import org.tanukisoftware.wrapper.WrapperWin32User;

@WebServlet("/zrop/ha")
public class HAAction extends ZAOPAdvancedAction<ZAOPActionContext> {

    private static final Logger LOGGER = Logger.getLogger(HAAction.class.getName());

    @Override
    protected HttpResponse performAction(ZDBRequest zdbRequest) throws Exception {
        final String action = zdbRequest.getParameter("action");
        // valueOf throws for an action name with no matching constant, so the bad-request return
        // at the end is reached only for HAActionType constants that have no case in this switch.
        final HAActionType actionType = HAActionType.valueOf(action);
        switch (actionType) {
            case GET_HA_INFO:
                return HttpResponse.create(getHAInfo(zdbRequest), HttpContentType.APPLICATION_JSON, HttpStatus.OK);

            case CONFIGURE_STANDBY:
                // The multi server check runs before the payload is read, so a refused
                // configuration never parses or applies the request body.
                assertMultiServerNotConfigured();
                HAManager.getInstance().configureStandby(HAConfigParams.from(getPayload()));
                return HttpResponse.create(new JSONObject().put("status", "success").put("message", "HA configured successfully"), HttpContentType.APPLICATION_JSON, HttpStatus.OK);

            case UPDATE_STANDBY:
                // check if ha is enabled, then check if got status as configured and allow them to update details.
                // we should not update the peer details during pending restart configuration
                if (!HAManager.getInstance().isHAEnabled()) {
                    throw HAErrorCode.INVALID_ACTION_AS_HA_NOT_ENABLED.asHAError();
                }
                if (!HAManager.getInstance().getHAConfigStatus().equals(HAManager.HAConfigurationStatus.CONFIGURED)) {
                    throw HAErrorCode.HA_UPDATE_NOT_ALLOWED_WHEN_CONFIGURATION_PENDING.asHAError();
                }
                // Unlike deletion, whether a restart follows an update is decided by HAManager and
                // echoed back as restartScheduled.
                final boolean restartScheduled = HAManager.getInstance().updateHADetails(getPayload());
                return HttpResponse.create(new JSONObject().put("status", "success").put("message", "HA details updated successfully").put("restartScheduled", restartScheduled), HttpContentType.APPLICATION_JSON, HttpStatus.OK);

            case DELETE_STANDBY:
                if (!HAManager.getInstance().isHAEnabled()) {
                    throw HAErrorCode.INVALID_ACTION_AS_HA_NOT_ENABLED.asHAError();
                }
                HAManager.getInstance().deleteHAStandby();
                final JSONObject response = new JSONObject();
                // Deletion always reports restartScheduled as true.
                response.put("status", "success").put("restartScheduled", true);
                return HttpResponse.create(response, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
        }
        return HttpResponse.badRequest("unsupported operation");
    }

    /**
     * Passes only when both conditions hold: the current node's IP equals
     * ServerEntity.getDefaultIP(), and ZAOPNodeAPI reports no multi server configuration. A node
     * with a non-default IP is refused even when multi server is not configured. The log line
     * records both values before HA_NOT_SUPPORTED_WITH_MULTI_SERVER is thrown.
     */
    private void assertMultiServerNotConfigured() throws Exception {
        final String machineIp = ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getServerEntity().getIp();
        final boolean hasDefaultMachineIp = ServerEntity.getDefaultIP().equals(machineIp);
        final boolean multiServerConfigured = ZAOPNodeAPI.getInstance().isMultiServerConfigured();
        if (hasDefaultMachineIp && !multiServerConfigured) {
            return;
        }
        LOGGER.log(Level.INFO, "[HA] Refusing to configure HA on a multi server setup, machine ip :: {0}, multi server configured :: {1}", new Object[]{machineIp, multiServerConfigured});
        throw HAErrorCode.HA_NOT_SUPPORTED_WITH_MULTI_SERVER.asHAError();
    }

    /**
     * The payload text is read as one JSON value through JSONTokener, then rendered and parsed
     * again as a JSONObject. A payload that is a JSON array or a bare value therefore fails in the
     * JSONObject constructor.
     */
    private JSONObject getPayload() {
        return new JSONObject(new JSONTokener(getRequest().getParam("payload")).nextValue().toString());
    }

    /**
     * Fields common to every state are written first. NOT_CONFIGURED returns right after them with
     * isHAConfigured false. PRIMARY_RESTART_PENDING returns fixed placeholder statuses. Any other
     * status reports live peer, replication and license details.
     */
    protected JSONObject getHAInfo(ZDBRequest request) {
        JSONObject haInfo = new JSONObject();

        // Any operating system other than Windows or Linux is reported as "unsupported".
        haInfo.put("osType", SystemUtils.IS_OS_WINDOWS ? "windows" : SystemUtils.IS_OS_LINUX ? "linux" : "unsupported");
        haInfo.put("buildVersion", BuildInfo.getInstance().getBuildNumber());
        if (!ZDBUtil.IS_OP_OEM) {
            // OP-OEM won't support support-number
            JSONArray supportNumberList = CodeBlockExecutor.getWithUncheckedException(()-> ZROPSettingsHandler.getInstance().getContactSupportNumberArray(request));
            haInfo.put("supportNumberList", supportNumberList);
        }
        // isHANotAllowed is true on the personal edition and is sent whatever the configuration
        // status is.
        haInfo.put("isHANotAllowed", APIFactoryProvider.getZRGeneralUtil().isPersonalEdition());

        HAManager.HAConfigurationStatus configStatus = HAManager.getInstance().getHAConfigStatus();
        if (configStatus.equals(HAManager.HAConfigurationStatus.NOT_CONFIGURED)) {
            return haInfo.put("isHAConfigured", false);
        }
        haInfo.put("isHAConfigured", true);
        haInfo.put("haConfigurationStatus", configStatus.getStatusCode());

        final HAType haType = HAManager.getInstance().getHAType();
        haInfo.put("haType", haType.name());

        // While the primary awaits its restart, ha.conf is reloaded so setHANodesInfo reads the
        // newly written node details rather than earlier cached ones.
        if (configStatus.equals(HAManager.HAConfigurationStatus.PRIMARY_RESTART_PENDING)) {
            OPHAHelper.getInstance().reloadHAConf();
            setHANodesInfo(haInfo);
            // Peer and file replication are reported false, and dataReplStatus is false only for
            // DB HA types. This branch writes no daysUntilDeletion field.
            return haInfo.put("peerNodeStatus", false).put("fileReplStatus", false).put("dataReplStatus", !haType.isDBHA()).put("inGracePeriod", false).put("lastUpdatedTime", getLastUpdatedTime());
        }

        // The supplier runs only when evaluated on the next line. It takes the first child node id
        // from HALicenseManager, and orElseThrow raises NoSuchElementException when there are
        // none.
        ThrowableSupplier<Integer> daysUntilDeletion = () -> getLicenseManager()
                .daysUntilDeletion(HALicenseManager.getInstance().getChildNodeIds().stream().findFirst().orElseThrow());

        // Non-DB HA types always report dataReplStatus as true. useCredentials is set here to the
        // string "false" as a default. setHANodesInfo must run afterwards so that it can overwrite
        // this default with the real boolean; calling it first would let the default replace the
        // real value.
        haInfo.put("peerNodeStatus", OPHAContext.getContext().isPeerNodeRunning()).put("fileReplStatus", OPHAContext.getContext().isFileReplActive()).put("dataReplStatus", haType.isDBHA() ? OPHAContext.getContext().getDataReplStatus() : true).put("inGracePeriod", CodeBlockExecutor.getWithUncheckedException(() -> getLicenseManager().isInGracePeriod())).put("daysUntilDeletion", CodeBlockExecutor.getWithUncheckedException(daysUntilDeletion)).put("lastUpdatedTime", getLastUpdatedTime()).put("useCredentials", Boolean.FALSE.toString());
        setHANodesInfo(haInfo);
        return haInfo;
    }

    private HALicenseManager getLicenseManager() {
        return HALicenseManager.getInstance();
    }

    /**
     * The primary's HTTP port comes from the current node's connection details, while the
     * standby's port comes from the HA config's connectorPort.
     */
    private void setHANodesInfo(JSONObject haInfoJson) {
        OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
        haInfoJson.put("primaryIPAddress",haConfig.ipaddr());
        haInfoJson.put("primaryHttpPort",((PCAppNode)PCAppDistribution.INSTANCE().getCurrentNode()).getNodeConnDetails().getPort());
        haInfoJson.put("standbyIpAddress", haConfig.getPeerIP());
        haInfoJson.put("standbyHttpPort", haConfig.connectorPort());

        // Usernames are reported whenever replication credentials are enabled, and on Linux even
        // when they are not. Windows without credentials reports the service logon account only if
        // one is found. Other systems without credentials get neither.
        if (haConfig.isReplUseCredentials() || OSCheckUtil.isLinux()) {
            haInfoJson.put("useCredentials", haConfig.isReplUseCredentials())
                    .put("primaryUsername", haConfig.getCurrentUsername())
                    .put("standbyUsername", haConfig.getReplUsername());
        } else if (OSCheckUtil.isWindows() && !haConfig.isReplUseCredentials()) {
            final String logOnAccount = serviceLogOnAccount();
            if (logOnAccount != null) {
                haInfoJson.put("domainUser", logOnAccount);
            }
        }
    }

    private String serviceLogOnAccount() {
        try {
            final WrapperUser wrapperUser = WrapperManager.getUser(true);
            if (wrapperUser == null || wrapperUser.getUser() == null) {
                LOGGER.info("[HA] No wrapper logon account available, the server is not running as a service");
                return null;
            }
            final String user = wrapperUser.getUser();
            final String domain = (wrapperUser instanceof WrapperWin32User) ? ((WrapperWin32User) wrapperUser).getDomain() : null;
            return (domain == null || domain.isBlank()) ? user : (domain + "\\" + user);
        } catch (Throwable throwable) {
            LOGGER.log(Level.WARNING, "[HA] Could not read the service logon account", throwable);
            return null;
        }
    }

    /**
     * Formats the current time in the default locale and time zone as day, abbreviated month,
     * year, 12-hour time with AM/PM and a zone name. Each call builds its own SimpleDateFormat, so
     * concurrent callers share no formatter state.
     */
    public static String getLastUpdatedTime() {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a z");
        final Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    @Override
    protected void handleException(ZDBRequest request, Exception exception) {
        // Exceptions that are not HAErrors are passed to UNEXPECTED_ERROR_OCCURRED.asHAError, so
        // every path ends in a single HAError type.
        if (!(exception instanceof HAError)) {
            exception = HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
        }
        throwZDBException((HAError) exception);
    }

    private void throwZDBException(HAError haError) {
        final HAErrorCode errorCode = haError.getErrorCode();
        // An error code with a blank message falls back to the generic internal server error key.
        // Every HA error, unexpected ones included, is reported with status 400.
        final String i18n = errorCode.getMessage().isBlank() ? "zrpt.javaerr.common.js.internal_server_error" : errorCode.getMessage();
        final ZDBErrorCode zdbErrorCode = new ZDBErrorCode(errorCode.getCode(), errorCode.name(), i18n, 400);
        // Message arguments are passed only when the code has its own message, so they are never
        // applied to the generic fallback key.
        if (haError.getMessageArgs().isPresent() && !errorCode.getMessage().isBlank()) {
            throw new ZDBException(zdbErrorCode, haError.getMessageArgs().get(), haError);
        } else {
            throw new ZDBException(zdbErrorCode, null, haError);
        }
    }
}
