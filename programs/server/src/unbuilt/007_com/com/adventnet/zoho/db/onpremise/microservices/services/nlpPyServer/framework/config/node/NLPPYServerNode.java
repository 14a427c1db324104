/*
 * Represents one NLP Python server node: it reports its server type from NLPPYServerApi, probes
 * the node's /health endpoint over HTTPS to decide liveness, and publishes that result as
 * application properties. Metrics are returned as an empty JSON object.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYServerApi;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@SuperBuilder
public class NLPPYServerNode extends PCDefaultAppNode {

    private static final Logger LOGGER = Logger.getLogger(NLPPYServerNode.class.getName());
    protected NLPPYServerNode(NLPPYServerNodeBuilder<?, ?> builder) {
        super(builder);
    }

    @Nonnull
    @Override
    protected ServerType getType() {
        return NLPPYServerApi.SERVER_TYPE;
    }

    @Override
    public boolean ping() {
        String host = getHost();
        int port = getNodeConnDetails().getPort();
        String url = "https://"+host+":"+port+"/health"; // No I18N
        TargetURL targetURL = new TargetURL(url, TargetURL.Method.GET);
        boolean isLive = false;
        try {
            int response = targetURL.execute(true);
            isLive = response == 200;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pinging NLP PY service: {0}", e.getMessage());
        }
        // Both properties are set on each ping that returns, whether the probe succeeded or not,
        // so they track the latest result.
        AppResources.setProperty("za.autogen.cache.enabled", Boolean.toString(isLive));
        AppResources.setProperty("za.python.server.is.running", Boolean.toString(isLive));
        return isLive;
    }

    @NotNull
    @Override
    public Optional<JSONObject> fetchMetrics() {
        return Optional.of(new JSONObject());
    }
}
