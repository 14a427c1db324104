package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.DSMLPingService;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Node configuration for AutoML servers.
 * 
 * Extends LicensedAppNode and reports the AutoML server type; reachability is
 * checked with a DSML ping to the node's host and port.
 */
@SuperBuilder
public class MLNode extends LicensedAppNode {
    
    /**
     * Constructor for MLNode builder pattern.
     * 
     * @param builder MLNodeBuilder instance with configured properties
     */
    protected MLNode(MLNodeBuilder<?, ?> builder) {
        super(builder);
    }
    
    /**
     * Gets the server type identifier for AutoML components.
     * 
     * @return ServerType identifier for AutoML components
     */
    @Nonnull
    @Override
    protected ServerType getType() {
        // Reading this field initializes AutoMLApi, which creates the node service and channel
        // manager singletons. Its id, 22, matches the NodeType row saved in MLNodeEntity.
        return AutoMLApi.SERVER_TYPE;
    }

    @Override
    public boolean ping() {
        String ip = getHost();
        int port = getNodeConnDetails().getPort();
        // Each call makes a new ping service from the stored host and the connection port.
        return new DSMLPingService(ip, port).ping();
    }

    @NotNull
    @Override
    public Optional<JSONObject> fetchMetrics() {
        // Always returns a present but empty object, never Optional.empty.
        return Optional.of(new JSONObject());
    }
}
