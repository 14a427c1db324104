// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers a node of this machine in the node registry: the entity to register comes from
 * {@link #getEntityToRegister()}, and the handler runs before and after it is stored.
 */
public abstract class RegisterNode<E> {

    private static final Logger LOGGER = Logger.getLogger(RegisterNode.class.getName());

    protected abstract EntityManager<Long, E> getEntityManager();

    /** The entity to register now; empty when there is nothing to register. */
    protected abstract Optional<E> getEntityToRegister() throws Exception;

    protected abstract RegisterHandler<Long, E> getRegisterHandler();

    /** Called after the entity was stored. */
    protected void onRegistered(Long id) throws Exception {
    }

    public Optional<Long> register() throws Exception {
        Optional<E> entity = getEntityToRegister();
        if (!entity.isPresent()) {
            return Optional.empty();
        }
        RegisterHandler<Long, E> handler = getRegisterHandler();
        handler.beforeRegister(entity.get());
        Long id = getEntityManager().add(entity.get());
        handler.afterRegister(id);
        onRegistered(id);
        LOGGER.log(Level.INFO, "[PC] Registered node {0}", id);
        return Optional.ofNullable(id);
    }
}
