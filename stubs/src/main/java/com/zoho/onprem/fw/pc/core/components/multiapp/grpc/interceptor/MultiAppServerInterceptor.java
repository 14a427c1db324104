// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor;

import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;

/**
 * Lets a call through only when it carries ("pc-access-token") the gRPC access token of one of
 * the application nodes.
 */
public class MultiAppServerInterceptor implements ServerInterceptor {

    public static final Metadata.Key<String> ACCESS_TOKEN = Metadata.Key.of("pc-access-token", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        String token = headers.get(ACCESS_TOKEN);
        if (token == null || !isKnownToken(token)) {
            call.close(Status.UNAUTHENTICATED.withDescription("Unknown node"), new Metadata());
            return new ServerCall.Listener<ReqT>() {
            };
        }
        return next.startCall(call, headers);
    }

    private static boolean isKnownToken(String token) {
        try {
            for (PCAppNode node : PCAppNodeService.INSTANCE().getNodeConfigManager().getAll()) {
                if (node.getGrpcEntity() != null && Objects.equals(node.getGrpcEntity().getAccessToken(), token)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
