/*
 * Implements create, update and listing for distributed nodes on top of ZAOPConfigAction. A create
 * fills an empty node with request values, and an update rebuilds the node from the stored one.
 * Both paths share one routine that resets status, enablement and timestamps, then hand the
 * builder to a subclass hook for node-specific entities. Listing turns each node into JSON with
 * connection, server and reachability details, the last read from the ZAOPNodeConfigContext map.
 * Exceptions with known error codes are mapped to this module's codes before falling back to the
 * generic error.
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
 * N is the node type, B its builder and RC the context. createBuilder must return a builder whose
 * build() yields an N, because the casts below are unchecked.
 */
public abstract class ZAOPNodeConfigAction<N extends PCDefaultNode, B extends PCNode.PCNodeBuilder<?, ?>, RC extends ZAOPNodeConfigContext> extends
    ZAOPConfigAction<N, RC> {

  private static final Logger LOGGER = Logger.getLogger(ZAOPNodeConfigAction.class.getName());

  @Override
  protected boolean validate(N entity, ConfigAction.ActionType actionType) {
    // On a create with a license manager present, the result is only whether the license can be
    // extended, and the parent's validation is skipped.
    if (actionType == ConfigAction.ActionType.CREATE && getLicenseManager().isPresent()) {
      try {
        return getLicenseManager().get().isExtendable();
      }
      catch (Exception e) {
        LOGGER.log(Level.INFO, "[PC] Problem during license check ", e);
        // A failing license check returns false instead of propagating the error.
        return false;
      }
    }
    return super.validate(entity, actionType);
  }

  @Nonnull
  @Override
  protected final N applyNewValuesAndGet(ZDBRequest request, N existingNode) {
    B nodeBuilder = createAndApplyWithNewValues(request, existingNode);
    // The subclass hook sees both the stored node and the builder already holding the shared
    // values, so it can read the old state and override any field before build.
    updateNodeSpecificEntities(request, existingNode, nodeBuilder);

    @SuppressWarnings("unchecked")
    N node = (N) nodeBuilder.build();
    return node;
  }

  @Nonnull
  protected abstract B createBuilder();

  @Override
  protected final JSONArray convertAndGet(Collection<N> nodes) throws Exception {
    beforeConvert(nodes);
    // beforeConvert sees the raw nodes and afterConvert sees the finished array, so subclasses can
    // prepare shared data or post-process the list.
    JSONArray convertedNodes = super.convertAndGet(nodes);
    afterConvert(convertedNodes);
    return convertedNodes;
  }

  @Nonnull
  @Override
  protected final JSONObject convertAndGet(N node) throws Exception {
    preConversion(node);

    JSONObject resp = new JSONObject();
    // Connection details are dereferenced directly, so a node without them fails here.
    NodeConnectionDetails connDetails = node.getNodeConnDetails();
    // The username is added only when both the credential and the username exist; the password is
    // never put in the response.
    NullSafeExecutor.acceptIfPresent(connDetails.getNodeCredential(), nodeCredential -> {
      NullSafeExecutor.acceptIfPresent(nodeCredential.getUsername(), username -> resp.put("username", username));
    });
    NullSafeExecutor.acceptIfPresent(connDetails.getSslId(), sslId -> resp.put("sslId", sslId));
    // The server entity supplies machineName and hostName.
    ServerEntity serverEntity = (ServerEntity) PCServerAPI.getINSTANCE().getServerManager()
                                                          .getOrThrow(connDetails.getServerId());
    NodeReachabilityStatus reachabilityStatus = getRequestContext().getNodeIdVsReachabilityStatus()
                                                                   .get(node.getId());
    // A node with no entry in the context's reachability map is reported as ACTIVE, with the
    // current time as its update time.
    ActiveStatus activeStatus = NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getReachabilityStatus)
        .orElse(ActiveStatus.ACTIVE);
    Long statusUpdatedTime = NullSafeExecutor.tryGet(reachabilityStatus, NodeReachabilityStatus::getStatusUpdatedTime)
        .orElse(System.currentTimeMillis());
    // statusUpdatedTime is sent as a date string formatted by ZDBGeneralUtil with the current
    // ZDBRequest, not as milliseconds.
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
        .put("statusUpdatedTime",
             ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n(statusUpdatedTime, getZDBRequest()));
    // Subclass details are added after the common keys, so a subclass writing the same key
    // replaces the common value.
    addNodeSpecificDetailsToJson(node, resp);
    postConversion(node.getId(), resp);
    return resp;
  }

  @Nonnull
  @Override
  protected final N convertAndGet(ZDBRequest request) {
    @SuppressWarnings("unchecked")
    N dummyNode = (N) createBuilder().build();
    B nodeBuilder = createAndApplyWithNewValues(request, dummyNode);
    // The create path uses addNodeSpecificEntities, while the update path uses
    // updateNodeSpecificEntities with the stored node.
    addNodeSpecificEntities(request, nodeBuilder);
    @SuppressWarnings("unchecked")
    N node = (N) nodeBuilder.build();
    return node;
  }

  /**
   * On updates as well as creates, the node is enabled and its status is reset to ACTIVE;
   * modifiedTime becomes the current time, and createdTime does so only for a new node.
   */
  private B createAndApplyWithNewValues(ZDBRequest request, N existingNode) {
    // A node without connection details gets an empty set, so every connection field then comes
    // from the request alone.
    NodeConnectionDetails existingConnDetails = NullSafeExecutor.orElseGet(existingNode.getNodeConnDetails(),
                                                          () -> NodeConnectionDetails.builder()
                                                                                     .build());
    NodeConnectionDetails connDetails = createAndApplyWithNewValues(request, existingConnDetails);
    long currentTime = System.currentTimeMillis();
    // serverTypeId is taken from getServerType on every call, and nodeName falls back to the
    // existing node's name when the request has none.
    B nodeBuilder = createBuilder();
    // @formatter:off
    nodeBuilder
        .nodeConnDetails(connDetails)
        .id(getOrDefault(existingNode.getId(), null))
        .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
        .createdTime(getOrDefault(existingNode.getCreatedTime(), currentTime))
        .modifiedTime(currentTime)
        .isEnabled(Boolean.TRUE)
        .serverTypeId(getServerType().getServerId())
        .nodeName(request.getParam("nodeName", existingNode.getNodeName()));
    // @formatter:on
    return nodeBuilder;
  }

  @Nonnull
  protected abstract ServerType getServerType();

  /**
   * Each connection field is read from the request with the stored value passed as the default,
   * and the stored connection id is carried over.
   */
  protected NodeConnectionDetails createAndApplyWithNewValues(ZDBRequest request,
                                                              NodeConnectionDetails existing) {
    NodeCredential nodeCredential = existing.getNodeCredential();
    String username = request.getParameter("username");
    String password = request.getParameter("password");
    // Credentials change only when the request has a username or a password; with neither, the
    // stored credential (or null) is kept.
    if (Objects.nonNull(username) || Objects.nonNull(password)) {
      if (Objects.isNull(nodeCredential)) {
        // With no stored credential, a new one without an id is built from the request's username
        // and password.
        nodeCredential = createNodeCredentials(request);
      }
      else {
        // A partial change keeps the other stored value: sending only a password keeps the stored
        // username and the credential id.
        username = getOrDefault(username, nodeCredential.getUsername());
        password = getOrDefault(password, nodeCredential.getPassword());
        // @formatter:off
        nodeCredential = NodeCredential.builder()
            .id(nodeCredential.getId())
            .username(username)
            .password(password)
            .build();
        // @formatter:on
      }
    }
    // @formatter:off
    return NodeConnectionDetails.builder()
        .id(getOrDefault(existing.getId(), null))
        .nodeCredential(nodeCredential)
        .port(request.getIntParam("port", existing.getPort()))
        .serverId(request.getLongParam("serverId", existing.getServerId()))
        .secureConnection(request.getBooleanParam("isSecureConnection", existing.isSecureConnection()))
        .sslId(request.getLongParam("sslId", existing.getSslId()))
        .build();
    // @formatter:on
  }

  private NodeCredential createNodeCredentials(ZDBRequest request) {
    // @formatter:off
    return NodeCredential.builder()
        .username(request.getParam("username"))
        .password(request.getParam("password"))
        .build();
    // @formatter:on
  }

  /**
   * Rejects adding a node on a remote machine while the primary app node still uses the default IP.
   */
  @Deprecated
  protected void assertDeploymentAllowed(N node) {
    // A node whose server IP equals the default IP passes without the primary app node being
    // checked.
    if (!node.getServerEntity().getIp().equals(ServerEntity.getDefaultIP())) {
      boolean isLocalIP = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getIp()
                                           .equals(ServerEntity.getDefaultIP());
      if (isLocalIP) {
        throw new ZDBException(OPNodeErrorCodes.UPDATE_DEFAULT_MACHINE_IP_BEFORE_FIRST_NODE_ADDITION
                                   .getErrorCode());
      }
    }
  }

  /**
   * Called only on the create path, after the shared values are on the builder.
   */
  protected abstract void addNodeSpecificEntities(ZDBRequest request, B nodeBuilder);

  /**
   * Called only on the update path, with the stored node for reference.
   */
  protected abstract void updateNodeSpecificEntities(ZDBRequest request, N existingNode,
                                                     B nodeBuilder);

  @Override
  protected final void handleException(ZDBRequest req, Exception exception) {
    LOGGER.log(Level.SEVERE, "Error occurred while handling a node config action request, ERR : ",
               exception);
    // A ZDBException already carries a module error code, so it is rethrown unchanged and skips
    // both the mapping and the hook.
    if (exception instanceof ZDBException) {
      throw InstanceFactory.typecastAndGet(ZDBException.class, exception);
    }
    // Each of the seven recognised codes is rethrown as the matching module code, with the
    // original exception as cause; any other code falls through to the hook.
    PCCommonUtils.handleIfEFWException(exception, efwException -> {
      ErrorCode errorCode = efwException.getErrorCode();
      if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_CONNECT.getErrorCode(), null,
                               exception, new Object[0]);
      }
      else if (errorCode.equals(PCCommonErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.NODE_UNABLE_TO_REACH_HOST.getErrorCode(), null,
                               exception, new Object[0]);
      }
      else if (errorCode.equals(PCCommonErrorCodes.NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME.getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.NODE_NAME_ALREADY_EXISTS.getErrorCode(), null,
                               exception, new Object[0]);
      }
      else if (errorCode.equals(PCCommonErrorCodes.NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT
                                    .getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.NODE_ALREADY_EXISTS.getErrorCode(), null, exception,
                               new Object[0]);
      }
      else if (errorCode.equals(PCCommonErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT
                                    .getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT
                                   .getErrorCode(), null, exception, new Object[0]);
      }
      else if (errorCode.equals(PCCommonErrorCodes.LICENSE_VIOLATED.getErrorCode())) {
        throw new ZDBException(OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION
                                   .getErrorCode(), null, exception, new Object[0]);
      }
      else if (errorCode.equals(AgentErrorCodes.UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO.getErrorCode())) {
        throw new ZDBException(OPControllerErrorCodes.UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER
                                   .getErrorCode(), null, exception, new Object[0]);
      }
    });
    // If the hook returns normally, ZAOPConfigAction's handleException goes on to throw the
    // generic unexpected-error ZDBException.
    this.handleNodeException(req, exception);
  }

  /**
   * No-op by default; runs only for exceptions not mapped above.
   */
  protected void handleNodeException(ZDBRequest req, Exception exception) {}

  protected void beforeConvert(Collection<N> nodes) throws Exception {}

  protected void afterConvert(JSONArray convertedNodes) throws Exception {}

  /**
   * preConversion runs before any key is written, and postConversion runs after the subclass
   * details, receiving the node id and the finished JSON.
   */
  protected void preConversion(N node) throws Exception {}

  protected void postConversion(Long id, JSONObject convertedNode) throws Exception {}

  /**
   * Receives the response already holding the common keys.
   */
  protected abstract void addNodeSpecificDetailsToJson(N node, JSONObject resp);
}
