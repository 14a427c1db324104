package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;

import javax.annotation.Nonnull;

import lombok.Generated;

/**
 * Reachability checker for AutoML nodes.
 * 
 * This singleton extends NodeReachabilityChecker and supplies the AutoML node
 * configuration manager; the reachability logic itself is in the parent class.
 */
public class MLReachabilityChecker extends NodeReachabilityChecker<MLNode> {

    private static final MLReachabilityChecker INSTANCE = new MLReachabilityChecker();

    /**
     * Private constructor for singleton pattern.
     */
    @Generated
	private MLReachabilityChecker() {
    }

    /**
     * Provides the node configuration manager for ML nodes.
     * 
     * @return EntityManager for accessing ML node configurations
     */
    @Nonnull
    @Override
    protected EntityManager<Long, MLNode> getNodeConfigManager() {
        return AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    /**
     * Gets the singleton instance of MLReachabilityChecker.
     * 
     * @return The singleton MLReachabilityChecker instance
     */
    @Generated
	public static MLReachabilityChecker INSTANCE() {
        return INSTANCE;
    }
}
