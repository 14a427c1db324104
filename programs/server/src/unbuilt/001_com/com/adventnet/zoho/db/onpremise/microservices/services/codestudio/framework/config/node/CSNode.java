/*
 * Node record for these app nodes, built through the Lombok super builder. It reports
 * CSApi.SERVER_TYPE as its type and checks liveness by pinging its host at the port from its
 * connection details. Its metrics are an empty JSON object.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.CodeStudioPingService;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.CSApi;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@SuperBuilder
public class CSNode extends LicensedAppNode {
    @Nonnull
    @Override
    protected ServerType getType() {
        return CSApi.SERVER_TYPE;
    }

    /**
     * Builds a new ping service on each call from the inherited host and port, and returns that
     * service's result.
     */
    public boolean ping() {
        String host = getHost();
        int port = getNodeConnDetails().getPort();
        CodeStudioPingService pingService = new CodeStudioPingService(host, port);
        return pingService.ping();
    }

    @NotNull
    @Override
    public Optional<JSONObject> fetchMetrics() {
        // TODO: Dummy implementation
        return Optional.of(new JSONObject());
    }
}
