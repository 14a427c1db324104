/*
 * Base config action for distributed-server nodes, converting HTTP requests into node entities and
 * node entities into JSON. On create, convertAndGet(request) starts from an empty builder, fills
 * the shared fields and then lets the subclass add its own. On update, applyNewValuesAndGet
 * overlays request parameters on the existing node before the subclass update hook runs. On read,
 * each node is turned into JSON using its server entity and the per-node reachability status held
 * in the request context, with before/after hooks around the step. handleException maps framework
 * error codes to product ZDBException codes and then delegates to a subclass hook. The final
 * methods fix this ordering, and subclasses supply only the node-specific pieces.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.error.OPControllerErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.fw.action.config.ConfigAction;
import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.util.Collection;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * N is the node type, B the builder that must build an N, and RC the request context that supplies
 * reachability statuses.
 */
public abstract class ZAOPNodeConfigAction<N extends PCDefaultNode, B extends PCNode.PCNodeBuilder<?, ?>, RC extends ZAOPNodeConfigContext> extends ZAOPConfigAction<N, RC> {

    private static final Logger LOGGER = Logger.getLogger(ZAOPNodeConfigAction.class.getName());

    @Override
    protected boolean validate(N entity, ConfigAction.ActionType actionType) {
        // For CREATE with a license manager present, the result comes only from isExtendable and
        // super.validate is skipped. An exception while checking is logged at INFO and rejects the
        // action.
        if (actionType == ConfigAction.ActionType.CREATE && getLicenseManager().isPresent()) {
            try {
                return getLicenseManager().get().isExtendable();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[PC] Problem during license check ", e);
                return false;
            }
        }

        return super.validate(entity, actionType);
    }

    @Nonnull
    @Override
    protected final N applyNewValuesAndGet(ZDBRequest request, N existingNode) {
        B nodeBuilder = createAndApplyWithNewValues(request, existingNode);
        updateNodeSpecificEntities(request, existingNode, nodeBuilder);
        N node = (N) nodeBuilder.build();

        return node;
    }

    @Override
    protected final JSONArray convertAndGet(Collection<N> nodes) throws Exception {
        // beforeConvert sees the raw nodes, and afterConvert sees the array returned by the
        // superclass before it is handed back.
        beforeConvert(nodes);
        JSONArray convertedNodes = super.convertAndGet(nodes);
        afterConvert(convertedNodes);
        return convertedNodes;
    }

    @Nonnull
    @Override
    protected final JSONObject convertAndGet(N node) throws Exception {
        preConversion(node);
        JSONObject resp = new JSONObject();

        // The node must carry connection details, because they are dereferenced directly on the
        // following lines.
        NodeConnectionDetails connDetails = node.getNodeConnDetails();

        // A username is added only when both the credential and its username are non-null, and the
        // password is never put into the response.
        NullSafeExecutor.acceptIfPresent(connDetails.getNodeCredential(), nodeCredential -> NullSafeExecutor.acceptIfPresent(nodeCredential.getUsername(), username -> resp.put("username", username)));
        NullSafeExecutor.acceptIfPresent(connDetails.getSslId(), sslId -> resp.put("sslId", sslId));

        // The server entity is looked up by the connection's server id to supply the machine name
        // and host.
        ServerEntity serverEntity = PCServerAPI.getINSTANCE().getServerManager().getOrThrow(connDetails.getServerId());
        // The reachability map is keyed by node id, and a node with no entry gets null here.
        NodeReachabilityStatus reachabilityStatus = getRequestContext().getNodeIdVsReachabilityStatus().get(node.getId());

        // With no status entry, the node is reported as ACTIVE and stamped with the current time.
        // For example, a node id missing from the map yields ACTIVE's status code and a
        // statusUpdatedTime of now.
        ActiveStatus activeStatus = NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getReachabilityStatus).orElse(ActiveStatus.ACTIVE);
        Long statusUpdatedTime = NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getStatusUpdatedTime).orElse(System.currentTimeMillis());

        // statusUpdatedTime is formatted as a date-time string with an internationalised month
        // name, using the current ZDB request.
        resp.put("machineName", serverEntity.getServerName())
               .put("nodeId", node.getId())
               .put("hostName", serverEntity.getHost())
               .put("serverId", connDetails.getServerId())
               .put("port", connDetails.getPort())
               .put("isSecureConnection", connDetails.isSecureConnection())
               .put("nodeName", node.getNodeName())
               .put("isEnabled", node.isEnabled())
               .put("activeStatus", activeStatus.getStatusCode())
               .put("version", node.getVersion())
               .put("statusUpdatedTime", ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n(statusUpdatedTime, getZDBRequest()));

        // Subclass fields are added before postConversion, so that hook sees the complete object.
        addNodeSpecificDetailsToJson(node, resp);

        postConversion(node.getId(), resp);

        return resp;
    }

    @Nonnull
    @Override
    protected final N convertAndGet(ZDBRequest request) {
        // The empty node has a null id, null connection details and a null name, so the shared
        // step assigns createdTime as now and takes the nodeName only from the request.
        N dummyNode = (N) createBuilder().build();
        B nodeBuilder = createAndApplyWithNewValues(request, dummyNode);
        addNodeSpecificEntities(request, nodeBuilder);
        return (N) nodeBuilder.build();
    }

    /**
     * On every save the node is re-enabled and set ACTIVE. It keeps its existing id and
     * createdTime, defaulting to now when absent, while modifiedTime is always reset to now.
     */
    private B createAndApplyWithNewValues(ZDBRequest request, N existingNode) {
        // A node without connection details gets an empty one, so each request parameter below
        // falls back to a null-safe existing value.
        NodeConnectionDetails existingConnDetails = NullSafeExecutor.orElseGet(existingNode.getNodeConnDetails(), () -> NodeConnectionDetails.builder().build());
        NodeConnectionDetails connDetails = createAndApplyWithNewValues(request, existingConnDetails);

        long currentTime = System.currentTimeMillis();
        B nodeBuilder = createBuilder();

        nodeBuilder.nodeConnDetails(connDetails)
                      .id(getOrDefault(existingNode.getId(), null))
                      .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                      .createdTime(getOrDefault(existingNode.getCreatedTime(), currentTime))
                      .modifiedTime(currentTime)
                      .isEnabled(Boolean.TRUE)
                      .serverTypeId(getServerType().getServerId())
                      .nodeName(request.getParam("nodeName", existingNode.getNodeName()));

        return nodeBuilder;
    }

    /**
     * Credentials change only when the request carries a username or a password. For example, an
     * existing credential (a, p) with only password=q in the request becomes (a, q) and keeps its
     * id. Each connection field takes the request parameter when given, otherwise the existing
     * value.
     */
    protected NodeConnectionDetails createAndApplyWithNewValues(ZDBRequest request, NodeConnectionDetails existing) {
        NodeCredential nodeCredential = existing.getNodeCredential();
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        if (Objects.nonNull(username) || Objects.nonNull(password)) {
            // With no stored credential, a new one without an id is built from the request.
            if (Objects.isNull(nodeCredential)) {
                nodeCredential = createNodeCredentials(request);
            } else {
                username = getOrDefault(username, nodeCredential.getUsername());
                password = getOrDefault(password, nodeCredential.getPassword());
                nodeCredential = NodeCredential.builder()
                                               .id(nodeCredential.getId())
                                               .username(username)
                                               .password(password)
                                               .build();
            }
        }
        return NodeConnectionDetails.builder()
                                       .id(getOrDefault(existing.getId(), null))
                                       .nodeCredential(nodeCredential)
                                       .port(request.getIntParam("port", existing.getPort()))
                                       .serverId(request.getLongParam("serverId", existing.getServerId()))
                                       .secureConnection(request.getBooleanParam("isSecureConnection", existing.isSecureConnection()))
                                       .sslId(request.getLongParam("sslId", existing.getSslId()))
                                       .build();
    }

    /**
     * No id is set, so this credential is new rather than an update of a stored one.
     */
    private NodeCredential createNodeCredentials(ZDBRequest request) {
        return NodeCredential.builder()
                             .username(request.getParam("username"))
                             .password(request.getParam("password"))
                             .build();
    }

    @Deprecated
    protected void assertDeploymentAllowed(final N node) {
        if (!node.getServerEntity().getIp().equals(ServerEntity.getDefaultIP())) {
            String primaryAppNodeIP = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getIp();
            boolean isLocalIP = primaryAppNodeIP.equals(ServerEntity.getDefaultIP());
            if (isLocalIP) {
                throw new ZDBException(OPNodeErrorCodes.UPDATE_DEFAULT_MACHINE_IP_BEFORE_FIRST_NODE_ADDITION.getErrorCode());
            }
        }
    }

    @Override
    protected final void handleException(ZDBRequest req, Exception exception) {
        LOGGER.log(Level.SEVERE, "Error occurred while handling a node config action request, ERR : ", exception);
        if (exception instanceof ZDBException) {
            throw InstanceFactory.typecastAndGet(ZDBException.class, exception);
        }

        // A code not listed here leaves the callback without throwing, and control moves on to
        // handleNodeException.
        PCCommonUtils.handleIfEFWException(exception, efwException -> {
            ErrorCode errorCode = efwException.getErrorCode();

            if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_NAME_ALREADY_EXISTS.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_ALREADY_EXISTS.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.LICENSE_VIOLATED.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION.getErrorCode(), null, exception);

            } else if (errorCode.equals(AgentErrorCodes.UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO.getErrorCode())) {
                // This agent error is reported as the gRPC deployment server being unreachable.
                throw new ZDBException(OPControllerErrorCodes.UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER.getErrorCode(), null, exception);

            } else if (errorCode.equals(PCCommonErrorCodes.SYSTEM_MACHINE_TIME_DOES_NOT_MATCH_WITH_DB_TIME.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_SYSTEM_TIME_MISMATCH.getErrorCode(), null, exception);
            }
        });

        handleNodeException(req, exception);
    }

    /**
     * Subclass hook for exceptions not mapped above; the base version does nothing.
     */
    protected void handleNodeException(ZDBRequest req, Exception exception) {

    }

    /**
     * The conversion hooks below default to no-ops and run in this order: beforeConvert,
     * preConversion and postConversion for each node, then afterConvert.
     */
    protected void beforeConvert(Collection<N> nodes) throws Exception {
    }

    protected void afterConvert(JSONArray convertedNodes) throws Exception {
    }

    protected void preConversion(N node) throws Exception {
    }

    protected void postConversion(Long nodeId, JSONObject node) throws Exception {
    }

    @Nonnull
    protected abstract ServerType getServerType();

    @Nonnull
    protected abstract B createBuilder();

    protected abstract void addNodeSpecificEntities(ZDBRequest request, B nodeBuilder);

    protected abstract void updateNodeSpecificEntities(ZDBRequest request, N existingNode, B nodeBuilder);

    protected abstract void addNodeSpecificDetailsToJson(N node, JSONObject resp);
}
