// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.conf.Config;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class ControllerService {

    public static final ServerType SERVER_TYPE = ServerType.getServerType(11L);

    private ControllerService() {
    }

    public static Config getConfig() {
        return PCUtil.getConfig();
    }
}
