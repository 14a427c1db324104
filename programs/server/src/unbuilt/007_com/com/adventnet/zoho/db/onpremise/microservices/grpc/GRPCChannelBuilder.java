/*
 * Hands out gRPC channels from a Caffeine cache keyed by host, port and access token, so callers
 * that pass the same three values share one channel. Each new channel carries a client interceptor
 * that holds the token. Entries expire after five minutes without access, and the removal listener
 * closes each evicted channel. closeChannel and shutdownAll close channels explicitly and drop
 * them from the cache.
 */
package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Scheduler;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor.AgentClientInterceptor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GRPCChannelBuilder {

    // Channels are cached per host, port and token and closed when evicted.
    private static final Cache<String, GrpcChannel> CHANNEL_CACHE =
            Caffeine.newBuilder()
                    .expireAfterAccess(5, TimeUnit.MINUTES)
                    .scheduler(Scheduler.systemScheduler())
                    .removalListener(
                            (String key, GrpcChannel channel, RemovalCause cause) -> {
                                if (channel != null) {
                                    channel.close();
                                }
                            })
                    .build();

    public static GrpcChannel buildChannel(String hostName, int port, String accessToken) {
        // The key joins the three values with colons; for example host db1, port 9000 and token t
        // give db1:9000:t.
        String key = hostName + ":" + port + ":" + accessToken;

        // The loader runs only on a miss, and Caffeine blocks other callers for the same key while
        // it runs, so only one channel is created per key.
        return CHANNEL_CACHE.get(
                key,
                k -> {
                    GrpcChannelConfig config =
                            GrpcChannelConfig.builder()
                                    .hostAddress(hostName)
                                    .port(port)
                                    .globalClientInterceptors(
                                            List.of(
                                                    AgentClientInterceptor.builder()
                                                            .accessToken(accessToken)
                                                            .build()))
                                    .build();

                    return GrpcChannel.newChannel("channel_endpoint_microservice", config)
                            .createChannel();
                });
    }

    public static void closeChannel(String hostName, int port, String accessToken) {
        String key = hostName + ":" + port + ":" + accessToken;
        GrpcChannel channel = CHANNEL_CACHE.getIfPresent(key);

        if (channel != null) {
            channel.close();
            CHANNEL_CACHE.invalidate(key);
        }
    }

    public static void shutdownAll() {
        CHANNEL_CACHE.asMap().values().forEach(GrpcChannel::close);
        CHANNEL_CACHE.invalidateAll();
    }
}
