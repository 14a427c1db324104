// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the queued namespace assignments, stores each mapping and hands it to
 * {@link #assignNamespace}; the mappings assigned in one run go to {@link #postProcess}.
 */
public abstract class ColDBNamespaceAssignerTask {

    private static final Logger LOGGER = Logger.getLogger(ColDBNamespaceAssignerTask.class.getName());

    protected abstract void assignNamespace(ColDBNamespaceMapping namespaceMapping) throws Exception;

    protected abstract void postProcess(java.util.Collection<ColDBNamespaceMapping> colDBNamespaceMappings) throws Exception;

    public void execute() throws Exception {
        ColDBNamespaceManager manager = ColDBNamespaceManager.getInstance();
        List<ColDBNamespaceMapping> assigned = new ArrayList<>();
        ColDBNamespaceMapping mapping;
        while ((mapping = manager.pollAssignment()) != null) {
            if (!manager.store(mapping)) {
                continue;
            }
            try {
                assignNamespace(mapping);
                assigned.add(mapping);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Assigning namespace " + mapping.getNamespaceId() + " to node " + mapping.getNodeId() + " failed", e);
                manager.getMappings().delete(mapping.getId());
            }
        }
        if (!assigned.isEmpty()) {
            postProcess(assigned);
        }
    }
}
