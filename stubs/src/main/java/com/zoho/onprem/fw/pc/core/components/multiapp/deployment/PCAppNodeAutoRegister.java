// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Registers the application node that a deployer left serialized on this machine; the file is
 * removed once the node is registered.
 */
public abstract class PCAppNodeAutoRegister extends RegisterNode<PCAppNode> {

    /** Fits the deployed entity to this machine before it is registered. */
    protected abstract PCAppNode convertAndGetParsedEntity(PCAppNode entity) throws Exception;

    @Override
    protected EntityManager<Long, PCAppNode> getEntityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }

    private Path getSerializedFile() {
        return PCUtil.getServerHome().resolve(PCAppNodeAutoRegisterContext.getInstance().getSerializedFileRelativePath());
    }

    @Override
    protected Optional<PCAppNode> getEntityToRegister() throws Exception {
        Path file = getSerializedFile();
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file); ObjectInputStream objects = new ObjectInputStream(in)) {
            return Optional.of(convertAndGetParsedEntity((PCAppNode) objects.readObject()));
        }
    }

    @Override
    protected void onRegistered(Long id) throws Exception {
        Files.deleteIfExists(getSerializedFile());
    }
}
