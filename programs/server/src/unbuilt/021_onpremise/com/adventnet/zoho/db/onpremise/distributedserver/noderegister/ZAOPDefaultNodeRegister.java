/*
 * Builds the default application node that this instance registers as a cluster parent, and
 * attaches SSL details to any node just before it is registered. getDefaultEntity keeps only the
 * server ID from the parent class's default entity and rebuilds everything else: the install path
 * and HTTPS port come from SERVER_HOME, the version from the product BUILDNUMBER, plus a gRPC
 * entity and a zeroed grace-period tracker. The handler from getRegisterHandler later fills in
 * that gRPC entity's SSL id. A single shared instance is exposed through getInstance.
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
     * Taken from the SERVER_HOME environment variable, or the server.home system property when the
     * variable is absent. If neither is set, the value is null and the Paths.get calls below fail.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static final ZAOPDefaultNodeRegister INSTANCE = new ZAOPDefaultNodeRegister();

    public static ZAOPDefaultNodeRegister getInstance(){
        return INSTANCE;
    }

    @Override
    protected Optional<PCAppNode> getDefaultEntity() throws Exception {
        // Throws NullPointerException if BUILDNUMBER is missing from the product info. Otherwise
        // surrounding whitespace is trimmed, so " 5200 " becomes "5200".
        String buildVersion = ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();

        // Reads the port value from SERVER_HOME/conf/server.xml. Integer.valueOf throws
        // NumberFormatException if the lookup returns text that is not a number.
        Integer appPort = Integer.valueOf(PCCommonUtils.getPropertyFromServerXMLFile("port", "https", Paths.get(SERVER_HOME, "conf", "server.xml").toString()));
        Long currTime = System.currentTimeMillis();
        // Expects the parent to return a present entity, because get() throws on an empty
        // Optional. Only its server ID is reused below.
        PCAppNode appNode = super.getDefaultEntity().get();

        // The install path is made absolute and normalized, so a SERVER_HOME of "/opt/app/bin/.."
        // is stored as "/opt/app".
        PCAppNodeDetails node = PCAppNodeDetails.builder()
                .appRole(PCAppNodeDetails.AppRole.PARENT.getType())
                .serverID(appNode.getPcAppNodeDetails().getServerID())
                .installPath(Paths.get(SERVER_HOME).toAbsolutePath().normalize().toString())
                .leaderPriority(1)
                .build();
        // The created and modified times share one timestamp. The connection is marked non-secure
        // and carries only the JVM's user.name, with no password set here.
        return Optional.of(PCAppNode.builder()
                .pcAppNodeDetails(node)
                .nodeName("DEFAULT-APP")
                .serverTypeId(ServerType.APPSERVER.getServerId())
                .createdTime(currTime)
                .modifiedTime(currTime)
                .version(buildVersion)
                .isEnabled(true)
                .nodeConnDetails(NodeConnectionDetails.builder()
                        .secureConnection(false)
                        .serverId(appNode.getPcAppNodeDetails().getServerID())
                        .port(appPort)
                        .nodeCredential(NodeCredential.builder()
                                .username(System.getProperty("user.name"))
                                .build())
                        .build())
                .grpcEntity(createGrpcEntity())
                .gracePeriodTracker(createGracePeriodTracker())
                .build());
    }

    /**
     * The token is obtained from PCUtil on every call and is not cached here. The port comes from
     * the current app distribution.
     */
    private GrpcEntity createGrpcEntity() {
        return GrpcEntity.builder()
                .grpcPort(PCAppDistribution.INSTANCE().getGRPCPort())
                .accessToken(PCUtil.generateAndGetEncryptedPassword())
                .useInterceptor(true)
                .build();
    }

    /**
     * Both grace-period dates are explicitly set to 0L rather than left unset.
     */
    private PCNodeGracePeriodTracker createGracePeriodTracker() {
        return PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate(0L)
                .gracePeriodExpiryDate(0L)
                .build();
    }

    /**
     * The anonymous handler must run before the node is stored. It registers SSL details under
     * "NODE-" plus the node name, for example "NODE-DEFAULT-APP", and records the returned id on
     * the node's gRPC entity. Any failure is rethrown unchecked, which stops the registration.
     * afterRegister does nothing.
     */
    protected RegisterHandler<Long, PCAppNode> getRegisterHandler(){
        return new RegisterHandler<Long, PCAppNode>() {
            @Override
            public void beforeRegister(PCAppNode pcAppNode) {
                try {
                    Long sslId = ZAOPNodeRegisterUtil.addAppNodeSSLDetails("NODE-"+pcAppNode.getNodeName());
                    // Requires the node to already carry a gRPC entity. The default entity gets
                    // one from createGrpcEntity.
                    pcAppNode.getGrpcEntity().setSslId(sslId);
                }catch (Exception ex){
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void afterRegister(Long value) {

            }
        };
    }
}
