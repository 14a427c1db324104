// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.functions;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

@FunctionalInterface
public interface ThrowableBlockExecutor {
    void execute() throws Exception;
}
