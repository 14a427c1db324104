// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.grpc.commons.client;

import io.grpc.ClientInterceptor;
import java.util.ArrayList;
import java.util.List;

/** Where a gRPC channel goes (host and port) and the interceptors of its calls. */
public class GrpcChannelConfig {

    private final String hostAddress;
    private final int port;
    private final List<ClientInterceptor> globalClientInterceptors;

    private GrpcChannelConfig(Builder builder) {
        this.hostAddress = builder.hostAddress;
        this.port = builder.port;
        this.globalClientInterceptors = List.copyOf(builder.globalClientInterceptors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    public List<ClientInterceptor> getGlobalClientInterceptors() {
        return globalClientInterceptors;
    }

    public static class Builder {
        private String hostAddress;
        private int port;
        private final List<ClientInterceptor> globalClientInterceptors = new ArrayList<>();

        public Builder hostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder globalClientInterceptors(List<? extends ClientInterceptor> interceptors) {
            this.globalClientInterceptors.addAll(interceptors);
            return this;
        }

        public GrpcChannelConfig build() {
            return new GrpcChannelConfig(this);
        }
    }
}
