/*
 * Represents an AutoML licensed node of type AutoMLApi.SERVER_TYPE. Liveness is checked by a
 * DSMLPingService built from the node's host and the port in its connection details, and metrics
 * are always an empty JSON object.
 */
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

@SuperBuilder
public class MLNode extends LicensedAppNode {

    @Nonnull
    protected ServerType getType() {
        return AutoMLApi.SERVER_TYPE;
    }

    @Override
    public boolean ping() {
        final String host = this.getHost();
        final int port = this.getNodeConnDetails().getPort();

        return new DSMLPingService(host, port).ping();
    }

    @NotNull
    public Optional<JSONObject> fetchMetrics() {
        // The Optional is always present but empty, so callers never receive Optional.empty() from
        // this node.
        return Optional.of(new JSONObject());
    }
}
