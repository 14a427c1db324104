/*
 * Registers the primary bundled controller node and then switches on gRPC interceptors for it.
 * registerNode reads the server ids of the primary DB and primary app nodes from the app
 * distribution. It builds a ControllerNode carrying gRPC settings, a grace-period tracker,
 * controller details and connection details, and hands it to a bundled ControllerDeployer. Only
 * after deploy returns does it write the interceptor flag into the global properties file, so a
 * failed deployment leaves that file untouched. The helpers each build one piece of the node, and
 * the gRPC port and properties path are both resolved under the ColDB directory.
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

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class DefaultNodeRegistrationHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultNodeRegistrationHandler.class.getName());

    private DefaultNodeRegistrationHandler() {
    }

    /**
     * Any exception from reading the primary nodes, parsing the gRPC config or deploying
     * propagates to the caller, and the steps after the failing one are skipped.
     */
    public static void registerNode() throws Exception {
        LOGGER.log(Level.INFO, "Registering the Default controller node.");

        // The DB server id goes into the ColDB connection details, while the app server id goes
        // into the node connection details, so the two may point at different servers.
        long dbServerId = PCAppDistribution.INSTANCE().getPrimaryDBNode().getServerEntity().getId();
        long appServerId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();

        // One timestamp is shared so that createdTime and modifiedTime are equal for the new node.
        long currentTime = System.currentTimeMillis();

        ControllerNodeDetails controllerNodeDetails = createControllerNodeDetails(dbServerId);
        NodeConnectionDetails nodeConnectionDetails = createNodeConnectionDetails(appServerId);

        // The node is created enabled and ACTIVE under the fixed name PRIMARY-CSTORE, with its
        // server type taken from ControllerService.
        ControllerNode controllerNode = ControllerNode.builder().grpcEntity(createGrpcEntity())
                                                                .gracePeriodTracker(createGracePeriodEntity())
                                                                .controllerNodeDetails(controllerNodeDetails)
                                                                .nodeName("PRIMARY-CSTORE")
                                                                .createdTime(currentTime)
                                                                .isEnabled(Boolean.TRUE)
                                                                .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                                                                .modifiedTime(currentTime)
                                                                .serverTypeId(ControllerService.SERVER_TYPE.getServerId())
                                                                .nodeConnDetails(nodeConnectionDetails)
                                                                .build();

        new ControllerDeployer(controllerNode, ControllerType.BUNDLED).deploy();

        LOGGER.log(Level.INFO, "Default Controller Node Registered successfully.");

        // This runs after deploy so the interceptor setting is only written once a registered node
        // exists.
        enableGrpcInterceptor();
    }

    /**
     * Writes use.grpc.interceptors=true into conf/PC/pc_global.properties under the ColDB path.
     */
    private static void enableGrpcInterceptor() {
        ConfFileUpdater.builder()
                       .filePath(BundleControllerUtils.getColDBPath()
                                                      .resolve("conf")
                                                      .resolve("PC")
                                                      .resolve("pc_global.properties")
                                                      .toString())
                       .addProperty("use.grpc.interceptors", "true")
                       .build()
                       .doUpdate();

        LOGGER.log(Level.INFO, "gRPC Interceptors enabled after Default Controller Node got Registered.");
    }

    /**
     * Each call asks PCUtil for a generated, encrypted password and uses it as the access token,
     * and always sets useInterceptor to true.
     */
    public static GrpcEntity createGrpcEntity() {
        return GrpcEntity.builder()
                         .grpcPort(getControllerGrpcPort())
                         .accessToken(PCUtil.generateAndGetEncryptedPassword())
                         .useInterceptor(true)
                         .build();
    }

    private static PCNodeGracePeriodTracker createGracePeriodEntity() {
        // Both the start and expiry dates are set to 0.
        return PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L).build();
    }

    /**
     * Reads conf/PC/GRPC/grpc_config.json under the ColDB path as JSON, then walks to
     * grpc_servers.default. It returns its port, passing 5364 as the default to getInt.
     */
    private static Integer getControllerGrpcPort() {
        Config grpcConfig = ConfigFactory.parseFile(BundleControllerUtils.getColDBPath()
                                                                         .resolve("conf")
                                                                         .resolve("PC")
                                                                         .resolve("GRPC")
                                                                         .resolve("grpc_config.json")
                                                                         .toAbsolutePath(), ConfigFormat.JSON)
                                         .getConfig("grpc_servers").getConfig("default");
        return grpcConfig.getInt("port", 5364);
    }

    private static NodeConnectionDetails createNodeConnectionDetails(long serverId) {
        return NodeConnectionDetails.builder().serverId(serverId).build();
    }

    /**
     * The ControllerType here is the node-config enum, fully qualified because the imported
     * ControllerType is the deployment one used for ControllerDeployer.
     */
    private static ControllerNodeDetails createControllerNodeDetails(long serverId) {
        return ControllerNodeDetails.builder()
                                    .colDBConnectionDetails(ColDBConnectionDetails.builder().serverId(serverId).build())
                                    .isBundled(Boolean.TRUE)
                                    .controllerType(com.zoho.onprem.fw.controller.node.config.ControllerType.PRIMARY_NODE.getType())
                                    .build();
    }
}
