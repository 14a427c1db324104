/*
 * Registers a controller node sent over the request channel. The node is unpacked from the request
 * body and added through the controller entity manager. The response reports the assigned id, the
 * controller type and a STATUS flag. Any failure becomes a response carrying only STATUS false, so
 * callers must check STATUS before reading the other keys.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ControllerAutoRegisterProcessor implements RequestProcessor<PCRequest, PCResponse> {
    private static final Logger LOGGER = Logger.getLogger(ControllerAutoRegisterProcessor.class.getName());
    /**
     * Single shared processor; the private constructor keeps callers on getInstance.
     */
    private static final ControllerAutoRegisterProcessor INSTANCE = new ControllerAutoRegisterProcessor();

    private ControllerAutoRegisterProcessor() {}

    public static ControllerAutoRegisterProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public PCResponse processRequest(PCRequest pcRequest) throws Exception {
        try {
            // A missing "ControllerNode" key, or a body of another type, throws here and lands in
            // the catch below.
            ControllerNode controllerNode = GrpcUtil.unpackAny(pcRequest.getReqBodyOrThrow("ControllerNode"), ControllerNode.class);
            final Long nodeId = (Long) ControllerNodeService.INSTANCE().getEntityManager().add(controllerNode, ControllerAdditionHandler.getInstance());
            return PCResponse.newBuilder()
                    .putRespBody("nodeId", GrpcUtil.packAsAny(nodeId))
                    .putRespBody("controllerType", GrpcUtil.packAsAny(controllerNode.getControllerNodeDetails().getControllerType().getType()))
                    .putRespBody("STATUS", GrpcUtil.packAsAny(Boolean.TRUE))
                    .build();
        } catch (Exception ex) {
            // Logged at INFO and swallowed, so control falls through to the STATUS false response.
            LOGGER.log(Level.INFO, "[PC] Unable to register controller", ex);
        }
        return PCResponse.newBuilder()
                .putRespBody("STATUS", GrpcUtil.packAsAny(Boolean.FALSE))
                .build();
    }
}
