// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCAppNodeService extends SimpleNodeService<PCAppNode> {

    public static final PCAppNodeService INSTANCE = new PCAppNodeService();

    private PCAppNodeService() {
        super(PCAppNode.class);
    }

    public static PCAppNodeService INSTANCE() {
        return INSTANCE;
    }
}
