/*
 * Plugs controller-specific behaviour into the generic node config servlet: how a controller node
 * is built from a request on add and update, how it is rendered as JSON, which entity manager and
 * add/update/delete handlers it uses, how it is deployed, and how failures become controller error
 * codes. A per-request ControllerConfigContext carries state between hooks. beforeConvert must
 * fill the workspace-count map before addNodeSpecificDetailsToJson reads it. Additions run the
 * base handler first and then ControllerAdditionHandler, which writes the columnar metadata rows.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.action.ZAOPColDBActionUtils;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.error.OPControllerErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigContext;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.metrics.ControllerMetric;
import com.zoho.onprem.fw.controller.metrics.ControllerMetricsService;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.deployment.ControllerDeployer;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.annotation.WebServlet;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.json.JSONObject;

@WebServlet("/zaop/dist/controller/node/config")
public class ControllerConfigAction extends ZAOPNodeConfigAction<ControllerNode,
        ControllerNode.ControllerNodeBuilder<?, ?>,
        ControllerConfigAction.ControllerConfigContext> {

    private static final Logger LOGGER = Logger.getLogger(ControllerConfigAction.class.getName());


    /**
     * Per-request context that extends the common node context with workspace counts for the nodes
     * being rendered.
     */
    @NoArgsConstructor
    protected static class ControllerConfigContext extends ZAOPNodeConfigContext {

        /**
         * Maps a node id to its workspace count. It is set only in beforeConvert and read in
         * addNodeSpecificDetailsToJson, and the setter is package-private.
         */
        @Getter @Setter( AccessLevel.PACKAGE ) private Map< Long, Integer > nodeIdVsWorkspaceCount;
    }

    @Override
    protected @Nonnull ServerType getServerType() {
        return ControllerService.SERVER_TYPE;
    }

    @Override
    protected @Nonnull ControllerNode.ControllerNodeBuilder<?, ?> createBuilder() {
        return ControllerNode.builder();
    }

    @Override
    protected @Nonnull ControllerConfigContext createRequestContext(ZDBRequest zdbRequest) {
        return new ControllerConfigAction.ControllerConfigContext();
    }

    @Override
    protected Optional<LicenseManager> getLicenseManager() {
        return Optional.of(ControllerLicenseManager.getInstance());
    }

    @Override
    protected void addNodeSpecificEntities(ZDBRequest zdbRequest, ControllerNode.ControllerNodeBuilder<?, ?> builder) {
        // serverId is optional on add. It ends up in the ColDB connection details, not in the
        // node's own connection details.
        final long serverId = zdbRequest.getOptionalLongParam( "serverId" );
        // When the request omits controllerType, the node is created with the secondary node type.
        final int controllerType = zdbRequest.getIntParam( "controllerType", ControllerType.SECONDARY_NODE.getType() );
        final boolean isBundled = zdbRequest.getBooleanParam( "isBundled", Boolean.FALSE );

        final ControllerNodeDetails controllerNodeDetails = ControllerNodeDetails.builder()
                .isBundled(isBundled)
                .controllerType( controllerType )
                .colDBConnectionDetails( ColDBConnectionDetails.builder()
                        .serverId( serverId )
                        .build() )
                .build();
        builder
                .controllerNodeDetails( controllerNodeDetails )
                .grpcEntity(createGrpcEntity());

        // New nodes start with a grace period tracker whose start and expiry dates are both 0.
        builder.controllerNodeDetails(controllerNodeDetails)
                .gracePeriodTracker( createGracePeriodTracker() );
    }

    /**
     * The gRPC port comes from controller.deployment.grpc.port, falling back to 5364. Each call
     * generates a fresh encrypted access token, and the interceptor is turned on.
     */
    private static GrpcEntity createGrpcEntity() {
        return GrpcEntity.builder()
                .grpcPort( PCUtil.getConfig().getInt("controller.deployment.grpc.port", 5364 ) )
                .accessToken( PCUtil.generateAndGetEncryptedPassword() )
                .useInterceptor( true )
                .build();
    }
    /**
     * Both grace period dates are 0, the same values DefaultNodeRegistrationHandler uses for the
     * bundled node.
     */
    private PCNodeGracePeriodTracker createGracePeriodTracker() {
        return PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate( 0l )
                .gracePeriodExpiryDate( 0l )
                .build();
    }

    @Override
    protected void updateNodeSpecificEntities(ZDBRequest zdbRequest, ControllerNode oldNode, ControllerNode.ControllerNodeBuilder<?, ?> builder) {
        // When the request has no serverId, the value from the old node's connection details is
        // kept.
        final long serverId = zdbRequest.getLongParam( "serverId", oldNode.getNodeConnDetails().getServerId() );
        // Only the server id is taken from the request; the other entities are kept from the old node
        final ColDBConnectionDetails connectionDetails = oldNode.getControllerNodeDetails().getColDBConnectionDetails();
        // The id is written into the old node's own ColDB connection details object, which the
        // builder reuses below, so the updated node carries the new value.
        connectionDetails.setServerId( serverId );

        builder
                .grpcEntity( oldNode.getGrpcEntity() )
                .controllerNodeDetails( oldNode.getControllerNodeDetails() );
                 builder.gracePeriodTracker( oldNode.getGracePeriodTracker() );
    }

    @Override
    protected void addNodeSpecificDetailsToJson(ControllerNode node, JSONObject respJson) {
        ControllerNodeDetails nodeDetails = node.getControllerNodeDetails();
        // A node missing from the map reports 0 workspaces. The map must already have been set by
        // beforeConvert.
        Object workspaceCount = getRequestContext().getNodeIdVsWorkspaceCount().getOrDefault( node.getId(), 0 );
        // dataSize and allocatedDiskSpace start at 0 and are overwritten below only when a recent
        // metric exists for the node.
        respJson.put( "nodeType", nodeDetails.getControllerType().getType() )
                .put( "buildPath", nodeDetails.getBuildPath() )
                .put( "workspaceCount", workspaceCount )
                .put( "dataSize", 0 )
                .put( "allocatedDiskSpace", 0 );

        ControllerMetric controllerMetric = ControllerMetricsService.INSTANCE()
                .getRecentMetrics(node.getId())
                .orElse(null);
        // dataSize is converted from bytes to GB, and total disk space from bytes to a
        // human-readable string.
        Optional.ofNullable(controllerMetric).ifPresent( metric->
                respJson.put( "dataSize", PCCommonUtils.convertBytesToGB(metric.getDataSize()) )
                .put( "allocatedDiskSpace", PCCommonUtils.convertBytesToHumanReadable(metric.getDiskTotalSpace()) )
        );

        getLicenseManager().ifPresentOrElse( lm -> {
            try {
                // A node counts as in its grace period whenever its license is not active.
                respJson.put("inGracePeriod", !lm.isLicenseActive(node.getId()));
                respJson.put("daysUntilDeletion", lm.daysUntilDeletion(node.getId()));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so license lookup failures are
                // wrapped and propagate unchecked.
                throw new RuntimeException(e);
            }
        }, () -> respJson.put("inGracePeriod", new JSONObject()));

    }

    @Override
    protected void beforeConvert(Collection<ControllerNode> nodes) throws Exception {
        // All node ids are collected so that one lookup fetches the workspace counts for the whole
        // batch.
        List<Long> nodeIds = nodes.stream().map( HealthCheckableNode::getId ).collect(Collectors.toList());
        getRequestContext().setNodeIdVsWorkspaceCount( ZAOPColDBActionUtils.getWorkspaceCountByNodeIds( nodeIds ) );
    }

    @Override
    protected @Nonnull EntityManager<Long, ControllerNode> entityManager() {
        return ZAOPColumnarService.getInstance().getControllerNodeService()
                .getNodeConfigManager();
    }

    @Override
    protected @Nonnull EntityDeletionHandler<Long, ControllerNode> getEntityDeletionHandler() {
        return ControllerDeletionHandler.getInstance();
    }

    @Override
    protected @Nonnull EntityUpdateHandler<Long, ControllerNode> getEntityUpdateHandler() {
        return ControllerUpdateHandler.getInstance();
    }

    @Override
    protected @Nonnull EntityAdditionHandler<Long, ControllerNode> getEntityAdditionHandler() {
        // The base addition runs first, then ControllerAdditionHandler inserts the node, grid and
        // controller mapping rows.
        return super.getEntityAdditionHandler().andThen( ControllerAdditionHandler.getInstance() );
    }

    @Override
    protected DeployStrategy getDeployStrategy(ControllerNode node) {
        // Remote deployments run assertDeploymentAllowed before the base validation, so a refused
        // node fails before any deployer checks.
        return new ControllerDeployer( node, com.zoho.onprem.fw.deployment.ControllerType.REMOTE ) {
            @Override
            public void validate() throws Exception {
                ControllerConfigAction.this.assertDeploymentAllowed( node );
                super.validate();
            }

            @Override
            protected List<FileSyncInfo> getFileTransferList() {
                // The base list is copied into a new ArrayList so the SSL certificate can be
                // appended. The certificate is added only when a path is present.
                List<FileSyncInfo> filesToAdd = new ArrayList<>( super.getFileTransferList() );
                PCCommonUtils.getSslCertFilePathIfPresent()
                        .ifPresent( certPath -> filesToAdd.add( FileSyncInfo.getDefaultFileSyncInfo( certPath ) ) );

                return filesToAdd;
            }
        };
    }

    @Override
    protected void handleNodeException(ZDBRequest req, Exception exception) {
        // Only the ER_ROW_IS_REFERENCED case gets its own code here. Other DataAccessExceptions
        // continue to the framework-exception mapping below.
        if (exception instanceof DataAccessException) {
            DataAccessException daException = InstanceFactory.typecastAndGet( DataAccessException.class, exception );
            if ( daException.getErrorString().equals("ER_ROW_IS_REFERENCED") ) {
                // Unable to delete the controller as workspaces are associated with it
                throw new ZDBException( OPControllerErrorCodes.CONTROLLER_DELETION_FAILED_AS_WORKSPACES_ASSOCIATED
                        .getErrorCode(), null, exception );
            }
        }
        // Framework exceptions are matched code by code, in the order listed, and each match is
        // rethrown as the corresponding controller error code.
        PCCommonUtils.handleIfEFWException( exception, efwException -> {
            PCCommonUtils.checkAndThrowZDB( exception, efwException.getErrorCode(),
                    ControllerErrorCodes.REMOTE_CONTROLLER_ALREADY_DEPLOYED,
                    OPControllerErrorCodes.DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DEPLOYED );
            PCCommonUtils.checkAndThrowZDB( exception, efwException.getErrorCode(),
                    PCCommonErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_NODE,
                    OPControllerErrorCodes.DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DELETED );
            PCCommonUtils.checkAndThrowZDB( exception, efwException.getErrorCode(),
                    PCCommonErrorCodes.UNKNOWN_OS_TYPE_ERROR,
                    OPControllerErrorCodes.UNSUPPORTED_OS_TYPE_FOR_CONTROLLER_DEPLOYMENT );
            PCCommonUtils.checkAndThrowZDB( exception, efwException.getErrorCode(),
                    ControllerErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH,
                    OPControllerErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH );
            PCCommonUtils.checkAndThrowZDB( exception, efwException.getErrorCode(),
                    AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE,
                    OPControllerErrorCodes.UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER );
        } );
    }
}
