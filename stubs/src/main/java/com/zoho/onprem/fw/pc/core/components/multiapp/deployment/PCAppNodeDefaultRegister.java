// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;

import java.util.Optional;

/** Registers the first application node, on this machine, when no application node is registered yet. */
public abstract class PCAppNodeDefaultRegister extends RegisterNode<PCAppNode> {

    @Override
    protected EntityManager<Long, PCAppNode> getEntityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }

    /** A node of this machine's server. */
    protected Optional<PCAppNode> getDefaultEntity() throws Exception {
        Long serverId = PCAppDistribution.INSTANCE().getServerId();
        return Optional.of(PCAppNode.builder().serverTypeId(ServerType.APPSERVER.getServerId())
                .pcAppNodeDetails(PCAppNodeDetails.builder().serverID(serverId).build()).build());
    }

    @Override
    protected Optional<PCAppNode> getEntityToRegister() throws Exception {
        boolean anyAppNode = getEntityManager().getAll().stream()
                .anyMatch(node -> node.getPcAppNodeDetails() != null && node.getPcAppNodeDetails().getInstallPath() != null);
        return anyAppNode ? Optional.empty() : getDefaultEntity();
    }
}
