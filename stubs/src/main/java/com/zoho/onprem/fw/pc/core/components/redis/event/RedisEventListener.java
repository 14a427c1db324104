// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.event;

import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public interface RedisEventListener {
    void onNodeAdded(long notifiedBy, RedisNode redisNode);

    void onNodeDeleted(long notifiedBy, RedisNode redisNode);

    default void onPoolNamesDeleted(long notifiedBy, Set<String> poolNames) {
    }
}
