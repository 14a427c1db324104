/*
 * Builds the default primary application node record from local installation details and prepares
 * its SSL entry before registration. getDefaultEntity takes only the server ID from the parent
 * class's default entity. It then fills in the build number, the https port read from
 * conf/server.xml, the normalized install path, the current user name, a new gRPC entity and a
 * zeroed grace-period tracker. The register handler's beforeRegister stores the node's SSL details
 * through ZAOPNodeRegisterUtil and puts the returned ID on the gRPC entity. One shared instance is
 * exposed through getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.noderegister;

import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeDefaultRegister;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Paths;
import java.util.Optional;

public class ZAOPDefaultNodeRegister extends PCAppNodeDefaultRegister {

    /**
     * The SERVER_HOME environment variable wins over the server.home system property. One of them
     * must be set for the Paths.get calls below to work.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME")
            : System.getProperty("server.home");
    private static final ZAOPDefaultNodeRegister INSTANCE = new ZAOPDefaultNodeRegister();

    public static ZAOPDefaultNodeRegister getInstance() {
        return INSTANCE;
    }

    @Override
    protected Optional<PCAppNode> getDefaultEntity() throws Exception {
        // BUILDNUMBER must be present in the product info, because trim is called on the returned
        // value.
        final String buildVersion = ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();
        // Integer.valueOf throws NumberFormatException if the https port attribute is absent or
        // not numeric.
        final Integer appPort = Integer.valueOf(PCCommonUtils.getPropertyFromServerXMLFile("port", "https",
                Paths.get(SERVER_HOME, "conf", "server.xml").toString()));
        // One timestamp serves as both created and modified time, so a fresh record shows them
        // equal.
        final Long currTime = System.currentTimeMillis();
        // get throws if the parent returns an empty Optional. Only the server ID is read from this
        // entity.
        final PCAppNode appNode = super.getDefaultEntity().get();

        final PCAppNodeDetails node = PCAppNodeDetails.builder()
                .appRole(PCAppNodeDetails.AppRole.PARENT.getType())
                .serverID(appNode.getPcAppNodeDetails().getServerID())
                .installPath(Paths.get(SERVER_HOME).toAbsolutePath().normalize().toString())
                .build();
        // The connection details reuse the same server ID, with secureConnection set to false and
        // the https port read above.
        return Optional.of(
                PCAppNode.builder().pcAppNodeDetails(node).nodeName("PRIMARY-APP")
                        .serverTypeId(ServerType.APPSERVER.getServerId())
                        .createdTime(currTime)
                        .modifiedTime(currTime)
                        .version(buildVersion)
                        .isEnabled(true)
                        .nodeConnDetails(NodeConnectionDetails.builder().secureConnection(false)
                                .serverId(appNode.getPcAppNodeDetails().getServerID()).port(appPort)
                                .nodeCredential(NodeCredential.builder()
                                        .username(System.getProperty("user.name"))
                                        .build()).build())
                        .grpcEntity(createGrpcEntity())
                        .gracePeriodTracker(createGracePeriodTracker())
                        .build()
        );
    }

    /**
     * Each call generates a fresh encrypted access token and pairs it with the distribution's gRPC
     * port, with the interceptor turned on.
     */
    private GrpcEntity createGrpcEntity() {
        return GrpcEntity.builder()
                .grpcPort(PCAppDistribution.INSTANCE().getGRPCPort())
                .accessToken(PCUtil.generateAndGetEncryptedPassword())
                .useInterceptor(true)
                .build();
    }

    /**
     * Both grace-period dates start at 0.
     */
    private PCNodeGracePeriodTracker createGracePeriodTracker() {
        return PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate(0L)
                .gracePeriodExpiryDate(0L)
                .build();
    }

    @Override
    protected RegisterHandler<Long, PCAppNode> getRegisterHandler() {
        return new RegisterHandler<>() {
            @Override
            public void beforeRegister(PCAppNode pcAppNode) {
                try {
                    // The SSL entry is named after the node, e.g. NODE-PRIMARY-APP for the default
                    // node, and its ID must be on the gRPC entity before registration. Any failure
                    // propagates out of beforeRegister as a RuntimeException.
                    final Long sslId = ZAOPNodeRegisterUtil.addAppNodeSSLDetails("NODE-" + pcAppNode.getNodeName());
                    pcAppNode.getGrpcEntity().setSslId(sslId);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void afterRegister(Long id) {

            }
        };
    }
}
