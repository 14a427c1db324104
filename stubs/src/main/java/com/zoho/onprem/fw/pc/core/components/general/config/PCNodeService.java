// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The configuration and health checks of the nodes of one type. */
public interface PCNodeService<N extends PCDefaultNode> {

    EntityManager<Long, N> getNodeConfigManager();

    NodeReachabilityChecker<N> getNodeReachabilityChecker();

    NodeStatusChecker<N> getNodeStatusChecker();
}
