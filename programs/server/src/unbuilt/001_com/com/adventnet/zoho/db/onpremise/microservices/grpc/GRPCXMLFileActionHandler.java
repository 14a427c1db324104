/*
 * Applies an XML file change through the agent that the given channel reaches. It packs the target
 * file, element tag, matching attributes and new key values into one XML task context and submits
 * it as a single-task deployment. The channel is supplied by the caller and kept for the handler's
 * lifetime.
 */
package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.impl.XMLFileTaskContext;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GRPCXMLFileActionHandler implements ServiceConstants {

    private final GrpcChannel channel;
    private static final Logger LOGGER = Logger.getLogger(GRPCXMLFileActionHandler.class.getName());

    public GRPCXMLFileActionHandler(GrpcChannel channel) {
        this.channel = channel;
    }

    public void handleXMLFile(String home,String filePath, String elementTag, Map<String, String> matchingAttributes, Map<String, String> keyValues) throws Exception {

        XMLFileTaskContext serverXMLChangeContext = XMLFileTaskContext.builder()
                .filePath(Paths.get( home+ File.separator +filePath).toString().replace('\\', '/'))
                .elementTag(elementTag)
                .matchingAttributeMap(matchingAttributes)
                .keyValueMap(keyValues)
                .build();

        // Sends an empty map and a mutable list holding only this context; any exception from
        // deployNode propagates to the caller.
        AgentDeployManager.getInstance().deployNode(
                "DEFAULT_DEPLOY_PROCESSOR",
                new HashMap<>(),
                new ArrayList<>(List.of(serverXMLChangeContext)),
                channel);

        // Logs the relative filePath argument, not the joined path sent to the agent.
        LOGGER.log(Level.FINE, " XML file modified at path {0} with element tag {1}", new Object[]{filePath, elementTag});
    }
}
