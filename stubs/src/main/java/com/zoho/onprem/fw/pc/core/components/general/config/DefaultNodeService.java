// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public abstract class DefaultNodeService<N extends PCDefaultNode> implements PCNodeService<N> {

    @Override
    public abstract NodeReachabilityChecker<N> getNodeReachabilityChecker();

    @Override
    public NodeStatusChecker<N> getNodeStatusChecker() {
        throw new UnsupportedOperationException("No status checker for " + getClass().getSimpleName());
    }
}
