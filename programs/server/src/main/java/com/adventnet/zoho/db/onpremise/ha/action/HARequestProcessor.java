/*
 * Handles HA setup requests that arrive over the agent gRPC channel, dispatching on the ACTION
 * entry of the request body. Each handler unpacks its inputs from the body's Any values, does its
 * work, and answers with a JSON string packed under RESPONSE whose STATUS is SUCCESS or FAILED.
 * The configure and network-share actions run through getResponse, which turns an HAError into its
 * own error code and any other exception into UNEXPECTED_ERROR_OCCURRED, so these actions answer
 * with an error reply instead of throwing.
 */
package com.adventnet.zoho.db.onpremise.ha.action;

import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.ha.action.manager.AppHAConfigContext;
import com.adventnet.zoho.db.onpremise.ha.action.manager.ConfigContext;
import com.adventnet.zoho.db.onpremise.ha.action.manager.DBHAConfigContext;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAConfigureStrategy;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAType;
import com.adventnet.zoho.db.onpremise.ha.action.networkshare.NetworkShareManager;
import com.adventnet.zoho.db.onpremise.ha.action.networkshare.NetworkShareValidator;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;
import com.adventnet.zoho.db.onpremise.server.util.PortInfo;
import com.google.protobuf.Any;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.agent.deployment.server.processor.DefaultGrpcReqProcessor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.internal.ErrorCode;
import com.zoho.toolkit.filesync.robocopy.RobocopyErrorCode;
import com.zoho.toolkit.filesync.rsync.RsyncErrorCode;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HARequestProcessor implements DefaultGrpcReqProcessor {
    
    public static final String PROCESSOR_NAME = "HAConfigurationRequestProcessor";
    private static final Logger LOGGER = Logger.getLogger(HARequestProcessor.class.getName());

    public String getProcessorName() {
        return PROCESSOR_NAME;
    }
    
    @Override
    public AgentResponse processRequest(AgentRequest agentRequest) throws Exception {
        Map<String, Any> reqBodyMap = agentRequest.getReqBodyMap();
        // A null action makes the String switch below throw NullPointerException.
        String action = GrpcUtil.unpackAny(reqBodyMap.get("ACTION"), String.class);
        LOGGER.log(Level.INFO, "[HA] Received HA processor request with action :: {0}", action);
        // Arrow cases do not fall through; unknown actions reach the Unsupported action reply
        // below.
        switch (action) {
            case "GET_STANDBY_DETAILS" -> {
                JSONObject jsonObject = new JSONObject();
                // A server that already has an HA module entry is refused with
                // STANDBY_ALREADY_CONFIGURED_WITH_HA before any details are gathered.
                if (HASetupUtil.isHAModuleEntryPresent()) {
                    return getErrorResponse(HAErrorCode.STANDBY_ALREADY_CONFIGURED_WITH_HA);
                }

                // Sends back what the peer needs about this server: its install path, build
                // number, database port and web server port.
                jsonObject.put("SERVER_HOME_PATH", FileUtils.SERVER_HOME) // No I18N
                          .put("BUILD_VERSION", BuildInfo.getInstance().getBuildNumber()) // No I18N
                          .put("PEER_DB_PORT", PortInfo.getInstance().getDBPort()) // No I18N
                          .put("HTTP_PORT", PortInfo.getInstance().getWebServerPort()) // No I18N
                          .put("STATUS", "SUCCESS"); // No I18N

                return AgentResponse.newBuilder().putRespBody("RESPONSE", GrpcUtil.packAsAny(jsonObject.toString())) // No I18N
                                    .build();
            }
            case "CONFIGURE_STANDBY" -> {
                // getResponse takes a supplier, so exceptions thrown inside setupHA become error
                // replies rather than escaping processRequest.
                return getResponse(() -> this.setupHA(agentRequest));
            }
            case "SETUP_STANDBY_NETWORK_SHARE" -> {
                return getResponse(() -> this.setupStandbyNetworkShare(agentRequest));
            }
            case "CLEANUP_NETWORK_SHARE" -> {
                return getResponse(() -> this.cleanupNetworkShare(agentRequest));
            }
            case "RESTART_STANDBY" -> {
                this.restartPrimaryOnSuccess();
            }
        }
        // Unlike the other replies, this one puts STATUS and MESSAGE as separate body entries
        // instead of a JSON string under RESPONSE.
        return AgentResponse.newBuilder()
                            .putRespBody("STATUS", GrpcUtil.packAsAny("ERROR")) // No I18N
                            .putRespBody("MESSAGE", GrpcUtil.packAsAny("Unsupported action")) // No I18N
                            .build();
    }

    /**
     * Builds a standby configuration context from CONFIG_PARAMS, HA_TYPE and either
     * PRIMARY_DB_PORT or PRIMARY_DB_URL, plus the share name or install path resolved for the
     * primary, and hands it to the strategy for that HA type.
     */
    private AgentResponse setupHA(AgentRequest agentRequest) throws HAError {
        Map<String, Any> reqBodyMap = agentRequest.getReqBodyMap();
        HAConfigParams configParams = GrpcUtil.unpackAny(reqBodyMap.get("CONFIG_PARAMS"), HAConfigParams.class);
        HAServerDetails primaryServerDetails = configParams.getPrimaryServerDetails();

        String modelStr = GrpcUtil.unpackAny(reqBodyMap.get("HA_TYPE"), String.class);
        // An unknown type name makes valueOf throw IllegalArgumentException, which getResponse
        // reports as UNEXPECTED_ERROR_OCCURRED.
        HAType haType = HAType.valueOf(modelStr);

        // Resolved before the strategy is chosen, so a failing share check stops setup before
        // configure is called.
        String remoteShareName = this.resolveRemoteShareName(agentRequest, primaryServerDetails);

        LOGGER.info("[HA] Going to setup HA");
        LOGGER.log(Level.INFO, "[HA] HA type :: {0}", haType);

        HAConfigureStrategy strategy = HAConfigureStrategy.forModel(haType);
        ConfigContext standbyCtx;
        if (haType.isDBHA()) {
            // The DB port arrives as a string; a non-numeric value throws NumberFormatException,
            // which is reported as an unexpected error.
            int primaryDBPort = Integer.parseInt(GrpcUtil.unpackAny(reqBodyMap.get("PRIMARY_DB_PORT"), String.class));
            // Both contexts mark this side as standby and point at the primary: the peer home is
            // the resolved share or path, and the peer HTTP port is the primary's httpPort from
            // the params. The replication user and password stay null when absent.
            standbyCtx = DBHAConfigContext.builder()
                                          .configParams(configParams)
                                          .peerServerHome(remoteShareName)
                                          .peerHttpPort(primaryServerDetails.getHttpPort())
                                          .haType(haType)
                                          .isStandby(true)
                                          .peerDBPort(primaryDBPort)
                                          .replUsername(this.unpackOptional(agentRequest, "REPL_USERNAME"))
                                          .replPassword(this.unpackOptional(agentRequest, "REPL_PASSWORD"))
                                          .build();
        } else {
            // App HA takes the primary's database URL instead of its port and takes no replication
            // credentials.
            String primaryDBUrl = GrpcUtil.unpackAny(reqBodyMap.get("PRIMARY_DB_URL"), String.class);
            standbyCtx = AppHAConfigContext.builder()
                                           .configParams(configParams)
                                           .peerServerHome(remoteShareName)
                                           .peerHttpPort(primaryServerDetails.getHttpPort())
                                           .haType(haType)
                                           .isStandby(true)
                                           .primaryDBUrl(primaryDBUrl)
                                           .build();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            strategy.configure(standbyCtx);
        } catch (Exception exception) {
            // The failure is logged and rethrown unchanged, so an HAError keeps its own code in
            // the reply.
            LOGGER.log(Level.INFO, "[HA] Exception occurred during file changes, ERR :: {0}", exception);
            throw exception;
        }

        LOGGER.log(Level.INFO, "[HA] Standby HA setup completed successfully");
        jsonObject.put("STATUS", "SUCCESS"); // No I18N
        return AgentResponse.newBuilder()
                            .putRespBody("RESPONSE", GrpcUtil.packAsAny(jsonObject.toString())) // No I18N
                            .build();
    }

    /**
     * Returns null when the key is missing, so callers can tell absent from present; a present key
     * is unpacked as a String.
     */
    private String unpackOptional(AgentRequest agentRequest, String key) {
        return agentRequest.getReqBodyMap().containsKey(key)
                ? GrpcUtil.unpackAny(agentRequest.getReqBodyMap().get(key), String.class)
                : null;
    }

    /**
     * On Windows the peer home is the name from SHARE_NAME; elsewhere it is REMOTE_INSTALL_PATH,
     * which is checked only when the primary has a username. For example, on Linux with a user
     * set, verifyLinuxShare gets the primary IP, that user and the path; with a null user the
     * check is skipped and the path is used as given.
     */
    private String resolveRemoteShareName(AgentRequest agentRequest, HAServerDetails primaryServerDetails) throws HAError {
        String remoteShareName;
        if (OSCheckUtil.isWindows()) {
            remoteShareName = GrpcUtil.unpackAny(agentRequest.getReqBodyMap().get("SHARE_NAME"), String.class);
            LOGGER.log(Level.INFO, "[HA] Resolved Windows share name :: {0} on primary :: {1}",
                    new Object[]{ remoteShareName, primaryServerDetails.getIpAddress() });
        } else {
            remoteShareName = GrpcUtil.unpackAny(agentRequest.getReqBodyMap().get("REMOTE_INSTALL_PATH"), String.class);
            LOGGER.log(Level.INFO, "[HA] Resolved Linux remote install path :: {0}", remoteShareName);

            if (Objects.nonNull(primaryServerDetails.getUserCredential().getUsername())) {
                NetworkShareValidator.verifyLinuxShare(
                        primaryServerDetails.getIpAddress(),
                        primaryServerDetails.getUserCredential().getUsername(),
                        Path.of(remoteShareName)
                );
            } else {
                LOGGER.log(Level.INFO, "[HA] Skipping ssh setup since no username is provided");
            }
        }
        return remoteShareName;
    }

    /**
     * Checks that the share is reachable from the primary and only then creates it through
     * NetworkShareManager, so a failed check throws HAError before anything is created. The
     * primary IP comes from PRIMARY_IP, while the credentials and the useCredentials flag come
     * from CONFIG_PARAMS.
     */
    private AgentResponse setupStandbyNetworkShare(AgentRequest agentRequest) throws HAError {
        Map<String, Any> reqBodyMap = agentRequest.getReqBodyMap();
        HAConfigParams configParams = GrpcUtil.unpackAny(reqBodyMap.get("CONFIG_PARAMS"), HAConfigParams.class);
        String primaryIP = GrpcUtil.unpackAny(reqBodyMap.get("PRIMARY_IP"), String.class);
        String shareName = GrpcUtil.unpackAny(reqBodyMap.get("SHARE_NAME"), String.class);

        // Verify network share is accessible from primary host
        HAServerDetails primaryServerDetails = configParams.getPrimaryServerDetails();
        LOGGER.log(Level.INFO, "[HA] Setting up standby network share — primary :: {0}, share :: {1}",
                new Object[]{ primaryIP, shareName });
        
        NetworkShareValidator.verifyWindowsShare(
                primaryIP,
                shareName,
                configParams.useCredentials(),
                primaryServerDetails.getUserCredential().getUsername(),
                primaryServerDetails.getUserCredential().getPassword()
        );

        NetworkShareManager.forWindows(shareName).createShare();
        LOGGER.log(Level.INFO, "[HA] Standby network share created :: {0}", shareName);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("STATUS", "SUCCESS"); // No I18N
        return AgentResponse.newBuilder()
                            .putRespBody("RESPONSE", GrpcUtil.packAsAny(jsonObject.toString())) // No I18N
                            .build();
    }

    /**
     * Replies SUCCESS once deleteShare returns for the name in SHARE_NAME.
     */
    private AgentResponse cleanupNetworkShare(AgentRequest agentRequest) {
        String shareName = GrpcUtil.unpackAny(agentRequest.getReqBodyMap().get("SHARE_NAME"), String.class);
        LOGGER.log(Level.INFO, "[HA] Cleaning up standby network share :: {0}", shareName);
        NetworkShareManager.forWindows(shareName).deleteShare();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("STATUS", "SUCCESS"); // No I18N
        return AgentResponse.newBuilder()
                            .putRespBody("RESPONSE", GrpcUtil.packAsAny(jsonObject.toString())) // No I18N
                            .build();
    }

    /**
     * ERROR_CODE is the enum constant's name, and ERROR_ARGS is added only when at least one
     * argument is given. For example, STANDBY_ALREADY_CONFIGURED_WITH_HA with no arguments yields
     * STATUS FAILED and that ERROR_CODE, with no ERROR_ARGS key.
     */
    private AgentResponse getErrorResponse(HAErrorCode errorCode, String... messageArgs) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("STATUS", "FAILED") // No I18N
                  .put("ERROR_CODE", errorCode.name());// No I18N

        if (messageArgs != null && messageArgs.length > 0) {
            jsonObject.put("ERROR_ARGS", new JSONArray(messageArgs)); // No I18N
        }

        return AgentResponse.newBuilder()
                            .putRespBody("RESPONSE", GrpcUtil.packAsAny(jsonObject.toString())) // No I18N
                            .build();
    }

    /**
     * Returns the error message for the dry run file that failed to copy
     */
    public static String getErrorMsg(Result result) {
        // Takes the first entry of the result's file map, whose value must be a SyncFailResult or
        // the cast throws, and looks up the code recorded for ha_dry_run.txt. An empty map makes
        // orElseThrow throw NoSuchElementException.
        ErrorCode code = ((SyncFailResult)result.getFileResultMap().entrySet().stream().findFirst().orElseThrow().getValue())
                .getFilesNotCopied()
                .get("ha_dry_run.txt");
        String errorMsg;
        // The code is converted to a robocopy error code on Windows and to an rsync error code
        // elsewhere before its message is read.
        if (OSCheckUtil.isWindows()) {
            errorMsg = InstanceFactory.typecastAndGet(RobocopyErrorCode.class, code).getMessage();
        } else {
            errorMsg = InstanceFactory.typecastAndGet(RsyncErrorCode.class, code).getMessage();
        }
        return errorMsg;
    }

    /**
     * HAError is caught before the generic Exception so that it keeps its own code and arguments;
     * an HAError without arguments gives an empty array, so no ERROR_ARGS is sent. Any other
     * exception is logged at SEVERE and reported only as UNEXPECTED_ERROR_OCCURRED.
     */
    private AgentResponse getResponse(ThrowableSupplier<AgentResponse> supplier) {
        try {
            return supplier.get();
        } catch (HAError exception) {
            return this.getErrorResponse(exception.getErrorCode(), exception.getMessageArgs().orElse(new String[0]));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Unexpected error occurred :: ", exception);
            return this.getErrorResponse(HAErrorCode.UNEXPECTED_ERROR_OCCURRED);
        }
    }

    private void restartPrimaryOnSuccess() {
    }
}
