/*
 * Prepares a node entity for automatic registration by overwriting its local details in place
 * before the parent class registers it. convertAndGetParsedEntity sets the build number, the
 * normalized install path, and connection details holding the https port from conf/server.xml and
 * the current user name. It also resets replication status to unknown with the current time, then
 * returns the same object it was given. Both register handler callbacks are empty.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.noderegister;

import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeAutoRegister;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;

import java.nio.file.Paths;

public class ZAOPNodeRegister extends PCAppNodeAutoRegister {

    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME")
            : System.getProperty("server.home");
    private static final ZAOPNodeRegister INSTANCE = new ZAOPNodeRegister();

    public static ZAOPNodeRegister getInstance() {
        return INSTANCE;
    }

    @Override
    protected PCAppNode convertAndGetParsedEntity(final PCAppNode entity) throws Exception {
        // The port is read before any setter runs, so a missing or non-numeric port fails before
        // the entity is modified.
        final Integer appPort = Integer.valueOf(PCCommonUtils.getPropertyFromServerXMLFile("port", "https",
                Paths.get(SERVER_HOME, "conf", "server.xml").toString()));
        // Overwrites whatever version the entity arrived with. BUILDNUMBER must be present, since
        // trim is called on it.
        entity.setVersion(ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim());
        entity.getPcAppNodeDetails().setInstallPath(Paths.get(SERVER_HOME).toAbsolutePath().normalize().toString());
        // The connection details are replaced rather than edited. Only the server ID is copied
        // from the old object, which therefore must not be null.
        entity.setNodeConnectionDetails(NodeConnectionDetails.builder().secureConnection(false)
                .serverId(entity.getNodeConnDetails().getServerId())
                .nodeCredential(NodeCredential.builder()
                        .username(System.getProperty("user.name"))
                        .build()).
                port(appPort).
                build());
        // Replication status starts as UNKNOWN, stamped with the time of this conversion.
        entity.getPcAppNodeDetails().setReplStatus(ReplStatus.UNKNOWN.getStatus());
        entity.getPcAppNodeDetails().setReplStatusUpdatedTime(System.currentTimeMillis());
        return entity;
    }

    @Override
    protected RegisterHandler<Long, PCAppNode> getRegisterHandler() {
        return new RegisterHandler<Long, PCAppNode>() {
            @Override
            public void beforeRegister(PCAppNode pcAppNode) {

            }

            @Override
            public void afterRegister(Long id) {

            }
        };
    }
}
