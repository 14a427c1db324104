package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.supportInfo;

import com.adventnet.zoho.db.onpremise.tools.sif.SIFConstants;
import com.google.protobuf.Any;
import com.google.protobuf.BytesValue;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers the support information of the other application servers of a distributed setup into
 * logs/childservers (one archive per node) before the support file is built. A node that cannot
 * be reached is logged and skipped.
 */
public class ChildServerSupportInfo {

    private static final Logger LOGGER = Logger.getLogger(ChildServerSupportInfo.class.getName());
    private static final String PROCESSOR = "SUPPORT_INFO_PROCESSOR";

    public static void getAllChildServersSupportInfo() {
        if (!PCAppDistribution.INSTANCE().isDistributed()) {
            return;
        }
        Path target = Paths.get(SIFConstants.REPORTS_HOME, "logs", "childservers");
        for (PCAppNode node : PCAppDistribution.INSTANCE().getPeerNodes()) {
            try {
                AgentResponse response = AgentReqDispatcher.getInstance().sendReq(AppGrpcChannelManager.getInstance().get(node.getId()), PROCESSOR,
                        AgentRequest.newBuilder().setServiceName("GET_SUPPORT_INFO").build());
                Any archive = response.getRespBodyOrThrow("archive");
                Files.createDirectories(target);
                Files.write(target.resolve(node.getNodeName() + "_supportinfo.zip"), archive.unpack(BytesValue.class).getValue().toByteArray());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to get the support information of node " + node.getNodeName(), e);
            }
        }
    }
}
