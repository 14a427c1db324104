// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A kind of server node, known by its numeric id; one instance per id, so == compares them. */
public final class ServerType {

    private static final Map<Long, ServerType> TYPES = new java.util.concurrent.ConcurrentHashMap<>();

    public static final ServerType APPSERVER = getServerType(1L);
    public static final ServerType DATABASE = getServerType(2L);
    public static final ServerType REDIS = getServerType(3L);
    public static final ServerType HA = getServerType(4L);
    public static final ServerType DFS = getServerType(5L);

    private final Long serverId;

    private ServerType(Long serverId) {
        this.serverId = serverId;
    }

    public static ServerType getServerType(Long serverId) {
        return TYPES.computeIfAbsent(serverId, ServerType::new);
    }

    public Long getServerId() {
        return serverId;
    }

    @Override
    public String toString() {
        return "ServerType[" + serverId + "]";
    }
}
