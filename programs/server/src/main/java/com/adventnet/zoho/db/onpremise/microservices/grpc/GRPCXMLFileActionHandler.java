/*
 * Edits an XML file on a remote agent. It builds an XML file task context that names the file, the
 * element tag to find, the attributes that select the element and the key-value pairs to apply. It
 * then deploys that context through the agent deploy manager over the held gRPC channel. The
 * deploy result is discarded, so a caller learns of failure only through an exception.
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

    public void handleXMLFile(String home,String filePath,String elementTag,Map<String,String> matchingAttributes,Map<String,String> keyValues) throws Exception {
            XMLFileTaskContext serverXMLChangeContext =
                    XMLFileTaskContext.builder()
                            .filePath(Paths.get(home + File.separator + filePath).toString())
                            .elementTag(elementTag)
                            .matchingAttributeMap(matchingAttributes)
                            .keyValueMap(keyValues)
                            .build();
            AgentDeployManager.getInstance()
                    .deployNode(
                            "DEFAULT_DEPLOY_PROCESSOR",
                            new HashMap<>(),
                            new ArrayList<>(List.of(serverXMLChangeContext)),
                            channel);
            LOGGER.log(Level.FINE, " XML file modified at path {0} with element tag {1}",new Object[] {filePath, elementTag});
    }

}
