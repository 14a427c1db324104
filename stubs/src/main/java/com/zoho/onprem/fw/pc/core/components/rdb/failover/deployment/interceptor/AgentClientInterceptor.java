// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/** Puts the access token ("pc-access-token") in the headers of every call on the channel. */
public final class AgentClientInterceptor implements ClientInterceptor {

    public static final Metadata.Key<String> ACCESS_TOKEN = Metadata.Key.of("pc-access-token", Metadata.ASCII_STRING_MARSHALLER);

    private final String accessToken;

    private AgentClientInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                if (accessToken != null) {
                    headers.put(ACCESS_TOKEN, accessToken);
                }
                super.start(responseListener, headers);
            }
        };
    }

    public static final class Builder {
        private String accessToken;

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public AgentClientInterceptor build() {
            return new AgentClientInterceptor(accessToken);
        }
    }
}
