/*
 * A licensed application node whose server type comes from CSApi; it checks liveness by handing
 * its host and configured port to CodeStudioPingService and reports an empty metrics object.
 * Instances are created through the Lombok SuperBuilder.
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
    protected CSNode(CSNodeBuilder<?, ?> builder) {
        super(builder);
    }

    @Nonnull
    protected ServerType getType() {
        return CSApi.SERVER_TYPE;
    }

    @Override
    public boolean ping() {
        String host = this.getHost();
        int port = this.getNodeConnDetails().getPort();

        // A new ping service is built on each call, so every ping uses the node's current host and
        // port.
        return new CodeStudioPingService(host, port).ping();
    }

    @NotNull
    public Optional<JSONObject> fetchMetrics() {
        // Always returns a present Optional that holds an empty JSON object, never
        // Optional.empty().
        return Optional.of(new JSONObject());
    }
}
