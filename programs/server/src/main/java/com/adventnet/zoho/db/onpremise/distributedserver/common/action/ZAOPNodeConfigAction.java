/*
 * Builds and reads cluster node configuration on behalf of concrete node config actions. For a
 * create request, convertAndGet(ZDBRequest) starts from an empty node built by the subclass
 * builder, applies the common request fields and then the subclass's own fields. For an update,
 * applyNewValuesAndGet merges request parameters over the stored node, so a parameter that is left
 * out keeps its stored value. For listing, each node becomes JSON from its connection details, its
 * server entity and the reachability status held in the request context. Framework error codes are
 * translated into node error codes before subclass-specific handling.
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
 * N is the node entity, B is the builder that createBuilder returns and whose build() result is
 * cast back to N, and RC is the request context that holds node reachability statuses.
 */
public abstract class ZAOPNodeConfigAction<N extends PCDefaultNode, B extends PCNode.PCNodeBuilder<?, ?>, RC extends ZAOPNodeConfigContext> extends ZAOPConfigAction<N, RC> {

    private static final Logger LOGGER = Logger.getLogger(ZAOPNodeConfigAction.class.getName());

    @Override
    protected boolean validate(N entity, ConfigAction.ActionType actionType) {
        // When a license manager is present, a create is allowed only if the license is
        // extendable, and super.validate is not consulted; updates and other actions use only
        // super.validate.
        if ((actionType == ConfigAction.ActionType.CREATE) && getLicenseManager().isPresent()) {
            try {
                return getLicenseManager().get().isExtendable();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[PC] Problem during license check ",e);
                return false;
            }
        } else {
            return super.validate(entity, actionType);
        }
    }

    @Nonnull
    @Override
    protected final N applyNewValuesAndGet(ZDBRequest request, N existingNode) {
        B nodeBuilder = createAndApplyWithNewValues(request, existingNode);

        // The subclass hook runs after the common fields are set, so it can add node-specific
        // values or override common ones on the same builder.
        updateNodeSpecificEntities(request, existingNode, nodeBuilder);

        // The unchecked cast holds only if the subclass builder builds an instance of N.
        return (N) nodeBuilder.build();
    }

    @Override
    protected final JSONArray convertAndGet(Collection<N> nodes) throws Exception {
        // Hook order is fixed: beforeConvert sees the raw collection, the parent conversion
        // produces the array, and afterConvert sees the finished array.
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

        NodeConnectionDetails connDetails = node.getNodeConnDetails();

        // A username is written only when both the credential and its username are non-null; the
        // password is never put into the response.
        NullSafeExecutor.acceptIfPresent(connDetails.getNodeCredential(), (nodeCredential) -> NullSafeExecutor.acceptIfPresent(nodeCredential.getUsername(), (username) -> resp.put("username", username)));

        NullSafeExecutor.acceptIfPresent(connDetails.getSslId(), (sslId) -> resp.put("sslId", sslId));

        // The connection's serverId must resolve to a server entity, whose name and host fill
        // machineName and hostName.
        ServerEntity serverEntity = PCServerAPI.getINSTANCE().getServerManager().getOrThrow(connDetails.getServerId());

        // The request context must be a ZAOPNodeConfigContext. A node with no entry in its map is
        // reported as ACTIVE, with the current time as its status time.
        NodeReachabilityStatus reachabilityStatus = ((ZAOPNodeConfigContext)getRequestContext()).getNodeIdVsReachabilityStatus().get(node.getId());
        ActiveStatus activeStatus =  (ActiveStatus) NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getReachabilityStatus).orElse(ActiveStatus.ACTIVE);
        Long statusUpdatedTime = (Long) NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getStatusUpdatedTime).orElse(System.currentTimeMillis());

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

        // Subclass details are added after the common keys, so they can overwrite them;
        // postConversion sees the complete object last.
        addNodeSpecificDetailsToJson(node, resp);

        postConversion(node.getId(), resp);
        return resp;
    }

    @Nonnull
    @Override
    protected final N convertAndGet(ZDBRequest request) {
        // The empty node has no id, created time or name, so the common step gives id null,
        // createdTime the current time and nodeName only from the request; missing connection
        // details are replaced by an empty set.
        N dummyNode = (N) createBuilder().build();
        B nodeBuilder = createAndApplyWithNewValues(request, dummyNode);

        addNodeSpecificEntities(request, nodeBuilder);

        return (N) nodeBuilder.build();
    }

    private B createAndApplyWithNewValues(ZDBRequest request, N existingNode) {
        // Lets an update or create proceed for a node that has no connection details by merging
        // over an empty one.
        NodeConnectionDetails existingConnDetails = NullSafeExecutor.orElseGet(existingNode.getNodeConnDetails(), () -> NodeConnectionDetails.builder().build());

        NodeConnectionDetails connDetails = createAndApplyWithNewValues(request, existingConnDetails);

        // createdTime keeps the stored value (the current time for a new node), modifiedTime takes
        // the current time, and isEnabled and the active status are set to true and ACTIVE.
        long currentTime = System.currentTimeMillis();
        B nodeBuilder = createBuilder();
        nodeBuilder
                .nodeConnDetails(connDetails)
                .id(getOrDefault(existingNode.getId(), null))
                .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                .createdTime(getOrDefault(existingNode.getCreatedTime(), currentTime))
                .modifiedTime(currentTime)
                .isEnabled(true)
                .serverTypeId(getServerType().getServerId())
                .nodeName(request.getParam("nodeName", existingNode.getNodeName()));

        return nodeBuilder;
    }

    /**
     * Merges credentials and connection fields. If neither username nor password is sent, the
     * existing credential, possibly null, is kept as is. If there is no credential, a new one is
     * built from both parameters. Otherwise each missing value comes from the stored credential
     * and its id is kept; for example, stored user "a" with password "x" and a request with only
     * password "y" gives the same credential id, user "a", password "y".
     */
    protected NodeConnectionDetails createAndApplyWithNewValues(ZDBRequest request, NodeConnectionDetails existing) {
        NodeCredential nodeCredential = existing.getNodeCredential();
        String username = request.getParameter("username");
        String password = request.getParameter("password");

        if (Objects.nonNull(username) || Objects.nonNull(password)) {
            if (Objects.isNull(nodeCredential)) {
                nodeCredential = createNodeCredentials(request);
            }
            else {
                username = getOrDefault(username, nodeCredential.getUsername());
                password = getOrDefault(password, nodeCredential.getPassword());
                nodeCredential = NodeCredential.builder()
                                               .id(nodeCredential.getId())
                                               .username(username)
                                               .password(password)
                                               .build();
            }
        }

        // Each field takes the request parameter when present and otherwise the existing value,
        // and the existing id is kept so the update targets the same connection record.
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
     * The credential is built without an id, so it stands for a new credential rather than an
     * existing one.
     */
    private NodeCredential createNodeCredentials(ZDBRequest request) {
        return NodeCredential.builder()
                             .username(request.getParam("username"))
                             .password(request.getParam("password"))
                             .build();
    }

    @Deprecated
    protected void assertDeploymentAllowed(N node) {
        // Throws only when the node's IP differs from the default IP while the primary app node
        // still uses the default IP.
        if (!node.getServerEntity().getIp().equals(ServerEntity.getDefaultIP())) {
            boolean isLocalIP = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getIp().equals(ServerEntity.getDefaultIP());
            if (isLocalIP)  {
                throw new ZDBException(OPNodeErrorCodes.UPDATE_DEFAULT_MACHINE_IP_BEFORE_FIRST_NODE_ADDITION.getErrorCode());
            }
        }
    }

    @Override
    protected final void handleException(ZDBRequest req, Exception exception) {
        // ZDBExceptions are rethrown unchanged, after logging, so subclasses never see them in
        // handleNodeException.
        LOGGER.log(Level.SEVERE, "Error occurred while handling a node config action request, ERR : ", exception);

        if (exception instanceof ZDBException) {
            throw InstanceFactory.typecastAndGet(ZDBException.class, exception);
        }

        // Each listed framework or agent error code is rethrown as the matching node or controller
        // error code, with the original exception kept as the cause; any other code falls through.
        PCCommonUtils.handleIfEFWException(exception, (efwException) -> {
            ErrorCode errorCode = efwException.getErrorCode();
            if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_NAME_ALREADY_EXISTS.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.NODE_ALREADY_EXISTS.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.LICENSE_VIOLATED.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION.getErrorCode(), null, exception);
            } else if (errorCode.equals(AgentErrorCodes.UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO.getErrorCode())) {
                throw new ZDBException(OPControllerErrorCodes.UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER.getErrorCode(), null, exception);
            }
            else if (errorCode.equals(PCCommonErrorCodes.SYSTEM_MACHINE_TIME_DOES_NOT_MATCH_WITH_DB_TIME.getErrorCode())) {
                throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_SYSTEM_TIME_MISMATCH.getErrorCode(), null, exception);
            }
        });

        // Exceptions that were not mapped reach the subclass hook; if the hook returns, this
        // method returns without throwing.
        handleNodeException(req, exception);
    }

    /**
     * With this default, an unmapped exception is logged above but not rethrown.
     */
    protected void handleNodeException(ZDBRequest req, Exception exception) {
        // no generic handling needed by default.
    }

    /**
     * Hook run before any node in the collection is converted; it does nothing by default.
     */
    protected  void beforeConvert(Collection<N> node) throws Exception {

    }

    /**
     * Hook run on the converted array before it is returned; it does nothing by default.
     */
    protected  void afterConvert(JSONArray node) throws Exception {

    }

    /**
     * Hook run before a single node is converted; it does nothing by default.
     */
    protected  void preConversion(N node) throws Exception {

    }

    /**
     * Hook run with the node id and its finished JSON just before it is returned; it does nothing
     * by default.
     */
    protected  void postConversion(Long nodeId, JSONObject node) throws Exception {

    }

    /**
     * Returns the server type of the node
     *
     * @return non-null
     */
        @Nonnull
    protected abstract ServerType getServerType();

    /**
     * Returns an instance of builder for the specific node
     *
     * @return non-null
     */
        @Nonnull
    protected abstract B createBuilder();

    /**
     * Called only on create, after the common fields are applied to a builder started from an
     * empty node.
     */
    protected abstract void addNodeSpecificEntities(ZDBRequest req, B builder);

    /**
     * Called only on update, with the stored node, so the subclass can merge its own request
     * parameters over stored values.
     */
    protected abstract void updateNodeSpecificEntities(ZDBRequest req, N existing, B builder);

    /**
     * Adds subclass fields to the JSON after the common keys and before postConversion.
     */
    protected abstract void addNodeSpecificDetailsToJson(N node, JSONObject node_json);
}
