// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public interface PCDistributionConstants {
    Path SERVER_HOME = Paths.get(System.getProperty("server.home", System.getProperty("user.dir")));
    Long DEFAULT_NODE_ID = 1L;
}
