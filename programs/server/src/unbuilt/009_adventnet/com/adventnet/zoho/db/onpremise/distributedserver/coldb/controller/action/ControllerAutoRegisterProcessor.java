/*
 * Handles a gRPC request that registers a controller node. The ControllerNode is unpacked from the
 * request body and added through the controller entity manager with ControllerAdditionHandler, so
 * its metadata rows are written as part of the add. The reply carries the new node id, the
 * controller type and STATUS true.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ControllerAutoRegisterProcessor implements RequestProcessor<PCRequest, PCResponse> {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger( ControllerAutoRegisterProcessor.class.getName() );
    private static final ControllerAutoRegisterProcessor INSTANCE = new ControllerAutoRegisterProcessor();

    private ControllerAutoRegisterProcessor() { }

    public static  ControllerAutoRegisterProcessor getInstance() { return INSTANCE; }

    @Override
    public PCResponse processRequest(PCRequest pcRequest) throws Exception {
        try {
            // Throws if the request body has no ControllerNode entry, which sends the call to the
            // catch block.
            ControllerNode controllerNode = GrpcUtil.unpackAny( pcRequest.getReqBodyOrThrow( "ControllerNode" ) , ControllerNode.class );

            // The id returned by add is cast to long before being packed into the response.
            long nodeId = (long) ControllerNodeService.INSTANCE().getEntityManager().add( controllerNode, ControllerAdditionHandler.getInstance() );

            return PCResponse.newBuilder()
                    .putRespBody( "nodeId", GrpcUtil.packAsAny( nodeId) )
                    .putRespBody("controllerType", GrpcUtil.packAsAny( controllerNode.getControllerNodeDetails().getControllerType().getType() ) )
                    .putRespBody("STATUS", GrpcUtil.packAsAny(Boolean.TRUE ))
                    .build();
        } catch (Exception ex) {
            // Any failure in unpacking or adding is logged and not rethrown. Control falls through
            // to the STATUS false reply, which has no node id.
            LOGGER.log( Level.INFO, "[PC] Unable to register controller", ex );
        }

        return PCResponse.newBuilder()
                .putRespBody("STATUS", GrpcUtil.packAsAny(Boolean.FALSE ))
                .build();
    }

}
