// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class DFSNodeService extends SimpleNodeService<DFSNode> {

    private static final DFSNodeService INSTANCE = new DFSNodeService();

    private DFSNodeService() {
        super(DFSNode.class);
    }

    public static DFSNodeService INSTANCE() {
        return INSTANCE;
    }
}
