/*
 * Keeps one gRPC channel per host, port and access token in a Caffeine cache, so callers reuse
 * channels instead of opening new ones. Entries expire 60 minutes after their last access. The
 * system scheduler lets expiry run on time rather than only when the cache is next used, and the
 * removal listener closes each channel as it leaves the cache.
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
    private static final Cache<String, GrpcChannel> CHANNEL_CACHE = Caffeine.newBuilder().expireAfterAccess(60, TimeUnit.MINUTES).scheduler(Scheduler.systemScheduler()).removalListener((key, value, cause) -> onChannelRemoved((String) key, (GrpcChannel) value, cause)).build();

    public static GrpcChannel buildChannel(String hostName, int port, String accessToken) {
        // The token is part of the key, so "host:9443:tokA" and "host:9443:tokB" get separate
        // channels.
        String cacheKey = hostName + ":" + port + ":" + accessToken;

        // Cache.get computes at most once per key, so concurrent callers with the same key share
        // one channel, whose interceptor carries that access token.
        return CHANNEL_CACHE.get(cacheKey, key -> GrpcChannel.newChannel("channel_endpoint_microservice", GrpcChannelConfig.builder().hostAddress(hostName).port(port).globalClientInterceptors(List.of(
                AgentClientInterceptor.builder().accessToken(accessToken).build())).build()).createChannel());
    }

    /**
     * Does nothing when no channel is cached under that key.
     */
    public static void closeChannel(String hostName, int port, String accessToken) {
        String cacheKey = hostName + ":" + port + ":" + accessToken;
        GrpcChannel channel = CHANNEL_CACHE.getIfPresent(cacheKey);
        if (channel != null) {
            channel.close();
            CHANNEL_CACHE.invalidate(cacheKey);
        }
    }

    public static void shutdownAll() {
        CHANNEL_CACHE.asMap().values().forEach(GrpcChannel::close);
        CHANNEL_CACHE.invalidateAll();
    }

    private static void onChannelRemoved(String key, GrpcChannel channel, RemovalCause cause) {
        if (channel != null) {
            channel.close();
        }

    }
}
