// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public interface TaskNames {
    String COMMAND_EXECUTOR_TASK = "COMMAND_EXECUTOR_TASK";
}
