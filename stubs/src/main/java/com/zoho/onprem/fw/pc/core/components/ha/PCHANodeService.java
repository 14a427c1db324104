// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ha;

import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCHANodeService extends SimpleNodeService<PCHANode> {

    private static final PCHANodeService INSTANCE = new PCHANodeService();

    private PCHANodeService() {
        super(PCHANode.class);
    }

    public static PCHANodeService INSTANCE() {
        return INSTANCE;
    }
}
