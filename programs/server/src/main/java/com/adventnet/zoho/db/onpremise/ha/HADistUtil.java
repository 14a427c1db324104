/*
 * Records the primary and standby HA nodes in the node configuration store, looking each one up by
 * its IP address, and checks a node's stored status to decide whether to stop the local instance.
 * registerHA builds nodes through constructHAEntity and saves them through addOrUpdateHAEntity,
 * which adds a node only when no record with that IP exists. validateTakeOver stops the instance
 * when its node is not ACTIVE. validateHA passes a node that is MARKED_AS_DELETED to cleanupImpl,
 * which stores it as DELETED and then stops through WrapperManager with exit code 0.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeDetails;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class HADistUtil {
    
    /**
     * These fixed values go into every node built by constructHAEntity: the grace period starts
     * and expires at zero, and the primary and standby entries get different port values.
     */
    private static final Long DEFAULT_GRACE_PERIOD_START_DATE = 0L;
    private static final Long DEFAULT_GRACE_PERIOD_EXPIRY_DATE = 0L;
    private static final String DEFAULT_APP_ACCESS_TOKEN = "dummy";
    private static final Integer DEFAULT_PRIMARY_HTTPS_PORT = 0;
    private static final Integer DEFAULT_STANDBY_HTTPS_PORT = 1;
    static final Logger LOGGER = Logger.getLogger(HADistUtil.class.getName());
    
    public HADistUtil() {
    }
    
    public static void registerHA(HAConfig haConfig) throws Exception  {
        // An existing primary record is reused as it is, and a fresh NODE_1 is built only when no
        // record matches this host's IP. Either way, the add call that follows leaves an existing
        // record untouched.
        PCHANode primaryHANode = PCHANodeService.INSTANCE().getNodeConfigManager().get(() -> new Criteria(new Column("PCHADetails", "IP_ADDRESS"),
                haConfig.ipaddr(), 0)).orElseGet(() ->  HADistUtil.constructHAEntity(haConfig.ipaddr(), DEFAULT_PRIMARY_HTTPS_PORT,  PCHANodeDetails.Mode.PRIMARY.getMode(), "NODE_1"));
        addOrUpdateHAEntity(primaryHANode, EntityAdditionHandler.getDummyHandler());
        // The standby node is always built anew from the peer IP, but it is saved only if no
        // record for that IP exists yet.
        PCHANode standbyHANode = HADistUtil.constructHAEntity(haConfig.getPeerIP(), DEFAULT_STANDBY_HTTPS_PORT, PCHANodeDetails.Mode.STANDBY.getMode(), "NODE_2");
        addOrUpdateHAEntity(standbyHANode, EntityAdditionHandler.getDummyHandler());
    }
    
    public static void addOrUpdateHAEntity(PCHANode pchaNode, EntityAdditionHandler<Long, PCHANode> entityAdditionHandler) throws Exception {
        // A second call with the same IP does nothing, so repeated registration never creates
        // duplicate records, and the fields of an existing record are not refreshed.
        if (!PCHANodeService.INSTANCE().getNodeConfigManager().get(() -> new Criteria(new Column("PCHADetails", "IP_ADDRESS"),
                pchaNode.getNodeDetails().getIpAddress(), 0)).isPresent()){
            PCHANodeService.INSTANCE().getNodeConfigManager().add(pchaNode, entityAdditionHandler);
        }
    }
    
    public static PCHANode constructHAEntity(String ipAddr, Integer port, Integer mode, String nodeName) {
        PCHANodeDetails pchaNodeDetails = PCHANodeDetails.builder().ipAddress(ipAddr).mode(mode).build();
        PCNodeGracePeriodTracker gracePeriodTracker = PCNodeGracePeriodTracker.builder().gracePeriodStartDate(DEFAULT_GRACE_PERIOD_START_DATE).gracePeriodExpiryDate(DEFAULT_GRACE_PERIOD_EXPIRY_DATE).build();
        // The gRPC port comes from the deployment.grpc.port setting and falls back to 5378 when
        // that setting is absent.
        GrpcEntity grpcEntity = GrpcEntity.builder().grpcPort(PCUtil.getConfig().getInt("deployment.grpc.port", 5378)).accessToken(DEFAULT_APP_ACCESS_TOKEN).useInterceptor(true).build();
        NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder().secureConnection(true).port(port).serverId(PCAppDistribution.INSTANCE().getServerId()).build();
        // createdTime and modifiedTime come from two separate clock reads, so they can differ by a
        // millisecond.
        PCHANode pchaNode = PCHANode.builder().nodeDetails(pchaNodeDetails).nodeName(nodeName).
                                        activeStatusCode(ActiveStatus.ACTIVE.getStatusCode()).gracePeriodTracker(gracePeriodTracker).nodeStatus(NodeStatus.ACTIVE.getStatusCode()).
                                        serverTypeId(ServerType.HA.getServerId()).createdTime(System.currentTimeMillis()).modifiedTime(System.currentTimeMillis()).
                                        grpcEntity(grpcEntity).nodeConnDetails(nodeConnectionDetails).build();
        return pchaNode;
    }

    public static void validateTakeOver(String ipAddr) throws Exception  {
        Criteria criteria = new Criteria(new Column("PCHADetails", "IP_ADDRESS"),
                ipAddr, 0);
        // If there is no record for the IP, nothing is checked and the method returns normally.
        PCHANodeService.INSTANCE().getNodeConfigManager().get(() -> criteria).ifPresent(pchaNode -> {
            try {
                // Any status other than ACTIVE stops the instance. The checked exception is
                // wrapped because the ifPresent lambda cannot throw it, so callers receive a
                // RuntimeException.
                if (pchaNode.getNodeStatus().getStatusCode() != NodeStatus.ACTIVE.getStatusCode()) {
                    ConsoleOut.println("License has been violated. Shutting down the instance");
                    WrapperManager.stop(0);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[HA] Problem while validating takeover ", e);
                throw new RuntimeException(e);
            }
        });
    }
    
    public static void validateHA () throws Exception  {
        // Checks this host's own record, whose IP comes from the HA configuration, rather than an
        // address passed in.
        String ipAddr = OPHAUtil.getHAConfig().ipaddr();
        Criteria criteria = new Criteria(new Column("PCHADetails", "IP_ADDRESS"),
                ipAddr, 0);
        PCHANodeService.INSTANCE().getNodeConfigManager().get(() -> criteria).ifPresent(pchaNode -> {
            try {
                if (pchaNode.getNodeStatus().getStatusCode() == NodeStatus.MARKED_AS_DELETED.getStatusCode()) {
                    cleanupImpl(ipAddr);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    public static void cleanupImpl(String ipAddress) throws Exception  {
        Criteria criteria = new Criteria(new Column("PCHADetails", "IP_ADDRESS"),
                ipAddress, 0);
        Optional<PCHANode> pchaNode = PCHANodeService.INSTANCE().getNodeConfigManager().get(() -> criteria);
        if (pchaNode.isPresent()) {
            // Writing DELETED before stopping means the record no longer matches
            // MARKED_AS_DELETED, so validateHA does not start cleanup again on a later run.
            pchaNode.get().setNodeStatus(NodeStatus.DELETED.getStatusCode());
            pchaNode.get().setModifiedTime(System.currentTimeMillis());
            PCHANodeService.INSTANCE().getNodeConfigManager().update(pchaNode.get());
            ConsoleOut.println("HA Node has been marked as deleted. Shutting down the instance");
            WrapperManager.stop(0);
        }
    }
}
