// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Checks the nodes of one type and records what it finds. */
public interface HealthChecker<N> {
    void check() throws Exception;
}
