/*
 * Creates and deploys the bundled primary controller node without any request, then turns on gRPC
 * interceptors in the bundled ColDB configuration. The node's ColDB connection points at the
 * primary DB node's server, while its node connection points at the primary app node's server. Its
 * gRPC port is read from the bundled grpc_config.json instead of the servlet's configuration key.
 * Interceptors are enabled only after deployment returns normally.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller;

import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.deployment.ControllerDeployer;
import com.zoho.onprem.fw.deployment.ControllerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

class DefaultNodeRegistrationHandler {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger( DefaultNodeRegistrationHandler.class.getName() );

    private DefaultNodeRegistrationHandler() { }

    /**
     * Registers and deploys the bundled primary controller node, then enables gRPC interceptors.
     */
    public static void registerNode() throws Exception {
        LOGGER.log(Level.INFO,  "Registering the Default controller node." );

        long dbServerId = PCAppDistribution.INSTANCE().getPrimaryDBNode().getServerEntity().getId();
        long appServerId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();

        // One timestamp is used for both the created and modified times, so a freshly registered
        // node shows them as equal.
        long currentTime = System.currentTimeMillis();
        ControllerNodeDetails controllerNodeDetails = createControllerNodeDetails( dbServerId );
        NodeConnectionDetails connectionDetails = createNodeConnectionDetails( appServerId );

        ControllerNode controllerNode = ControllerNode.builder()
                .grpcEntity( createGrpcEntity() )
                .gracePeriodTracker( createGracePeriodEntity() )
                .controllerNodeDetails( controllerNodeDetails )
                .nodeName("PRIMARY-CSTORE")
                .createdTime( currentTime )
                .isEnabled( Boolean.TRUE )
                .activeStatusCode( ActiveStatus.ACTIVE.getStatusCode() )
                .modifiedTime( currentTime )
                .serverTypeId( ControllerService.SERVER_TYPE.getServerId() )
                .nodeConnDetails( connectionDetails )
                .build();

        // If deploy throws, the method exits before enableGrpcInterceptor runs, so the properties
        // file is left unchanged.
        new ControllerDeployer( controllerNode, ControllerType.BUNDLED ).deploy();

        LOGGER.log(Level.INFO,  "Default Controller Node Registered successfully." );

        enableGrpcInterceptor();
    }

    private static void enableGrpcInterceptor() {
        // Sets use.grpc.interceptors to true in conf/PC/pc_global.properties under the bundled
        // ColDB path.
        ConfFileUpdater.builder()
                .filePath( BundleControllerUtils.getColDBPath().resolve("conf").resolve( "PC" ).resolve( "pc_global.properties" ).toString() )
                .addProperty( "use.grpc.interceptors", "true")
                .build().doUpdate();
        LOGGER.log(Level.INFO,  "gRPC Interceptors enabled after Default Controller Node got Registered." );
    }

    private static GrpcEntity createGrpcEntity() {
        // Has the same shape as the servlet's gRPC entity, with a freshly generated encrypted
        // token and the interceptor on, but the port comes from the bundled config file.
        return GrpcEntity.builder()
                .grpcPort( getControllerGrpcPort() )
                .accessToken( PCUtil.generateAndGetEncryptedPassword() )
                .useInterceptor( true )
                .build();
    }

    private static PCNodeGracePeriodTracker createGracePeriodEntity() {
        // Both grace period dates start at 0 for the bundled node.
        return PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate( 0l )
                .gracePeriodExpiryDate( 0l )
                .build();
    }

    private static Integer getControllerGrpcPort() {
        // Reads the grpc_servers.default section of conf/PC/GRPC/grpc_config.json, resolved to an
        // absolute path under the ColDB directory.
        Config grpcConfig = ConfigFactory.parseFile( BundleControllerUtils.getColDBPath().resolve("conf")
                        .resolve("PC")
                        .resolve("GRPC")
                        .resolve("grpc_config.json")
                        .toAbsolutePath(), ConfigFormat.JSON
                )
                .getConfig("grpc_servers")
                .getConfig("default");
        // Falls back to 5364 when the default server section has no port.
        return grpcConfig.getInt("port", 5364);
    }

    private static NodeConnectionDetails createNodeConnectionDetails(long serverId) {
        return NodeConnectionDetails.builder()
                .serverId( serverId )
                .build();
    }

    private static ControllerNodeDetails createControllerNodeDetails(long serverId) {
        // The bundled node is always typed as the primary node, whereas request-created nodes
        // default to the secondary type.
        return ControllerNodeDetails.builder()
                .colDBConnectionDetails( ColDBConnectionDetails.builder()
                        .serverId( serverId )
                        .build() )
                .isBundled( Boolean.TRUE )
                .controllerType( com.zoho.onprem.fw.controller.node.config.ControllerType.PRIMARY_NODE.getType() )
                .build();
    }
}
