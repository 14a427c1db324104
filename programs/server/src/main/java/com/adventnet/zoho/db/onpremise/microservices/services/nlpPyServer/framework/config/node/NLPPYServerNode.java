/*
 * A node of the NLP Python server type that checks its health over HTTP and publishes the result
 * as application properties. ping requests the node's /health endpoint and treats only a 200
 * response as live. It then writes that flag into two AppResources properties, so any code reading
 * them sees the outcome of the latest ping. Metrics are always an empty JSON object.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYServerApi;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.net.HttpURLConnection;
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
    /**
     * Read once when the class loads, and HTTPS is used when the property is absent. Later changes
     * to the property are not picked up by this field.
     */
    private static final boolean IS_HTTPS_ENABLED = Boolean.parseBoolean(AppResources.getProperty("za.enable.python.askZia.https" , "true"));

    protected NLPPYServerNode(NLPPYServerNodeBuilder<?, ?> builder) {
        super(builder);
    }

    @Nonnull
    protected ServerType getType() {
        return NLPPYServerApi.SERVER_TYPE;
    }

    public boolean ping() {
        String host = this.getHost();
        int port = this.getNodeConnDetails().getPort();
        // The URL is the scheme followed by host, a colon, the port and the /health path; port
        // 5000 with HTTPS off gives an http URL ending in :5000/health.
        String url = (IS_HTTPS_ENABLED ? "https://" : "http://") + host + ":" + port + "/health";

        TargetURL targetURL = new TargetURL(url, TargetURL.Method.GET);

        // Stays false unless the request returns HTTP 200; an exception or any other status,
        // including a redirect, counts as down.
        boolean isLive = false;

        try {
            int response = targetURL.execute(true);
            isLive = (response == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pinging NLP PY service: {0}", e.getMessage());
        }
        // Both properties are written after every ping, whether it succeeded or failed.
        AppResources.setProperty("za.autogen.cache.enabled", Boolean.toString(isLive));
        AppResources.setProperty("za.python.server.is.running", Boolean.toString(isLive));

        return isLive;
    }

    @NotNull
    public Optional<JSONObject> fetchMetrics() {
        return Optional.of(new JSONObject());
    }
}
