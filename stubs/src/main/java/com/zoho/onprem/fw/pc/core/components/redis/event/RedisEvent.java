// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum RedisEvent {
    NODE_ADDED, NODE_DELETED, POOL_NAMES_DELETED
}
