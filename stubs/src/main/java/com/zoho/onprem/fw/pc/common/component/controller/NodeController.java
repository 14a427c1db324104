// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.controller;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Starts and stops the service on a node. */
public interface NodeController<R, N> {
    R startNode(N node) throws Exception;

    R stopNode(N node) throws Exception;
}
