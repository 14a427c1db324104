// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ControllerNodeService extends SimpleNodeService<ControllerNode> {

    private static final ControllerNodeService INSTANCE = new ControllerNodeService();

    private ControllerNodeService() {
        super(ControllerNode.class);
    }

    public static ControllerNodeService INSTANCE() {
        return INSTANCE;
    }
}
