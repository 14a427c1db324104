// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.grpc.commons.client;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A named channel to a remote agent (host and port of its config). The agent program and its
 * transport are not part of this build: a call first checks that something listens at the
 * address, and the stand-ins of the calls report what they cannot do.
 */
public class GrpcChannel implements AutoCloseable {

    private final String name;
    private final GrpcChannelConfig config;
    private volatile boolean closed;

    private GrpcChannel(String name, GrpcChannelConfig config) {
        this.name = name;
        this.config = config;
    }

    public static Builder newChannel(String name, GrpcChannelConfig config) {
        return new Builder(name, config);
    }

    public String getName() {
        return name;
    }

    public GrpcChannelConfig getConfig() {
        return config;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Fails as a gRPC call to the address would when the channel is closed or nothing listens
     * there (UNAVAILABLE).
     */
    public void checkReachable() {
        if (closed) {
            throw new StatusRuntimeException(Status.UNAVAILABLE.withDescription("Channel " + name + " is closed"));
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getHostAddress(), config.getPort()), 5000);
        } catch (IOException e) {
            throw new StatusRuntimeException(Status.UNAVAILABLE.withDescription("No agent at " + config.getHostAddress() + ":" + config.getPort()).withCause(e));
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Builder {
        private final String name;
        private final GrpcChannelConfig config;

        private Builder(String name, GrpcChannelConfig config) {
            this.name = name;
            this.config = config;
        }

        public GrpcChannel createChannel() {
            return new GrpcChannel(name, config);
        }
    }
}
