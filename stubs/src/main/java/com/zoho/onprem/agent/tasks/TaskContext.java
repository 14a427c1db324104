// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** What an agent task works on; the context objects are passed to the agent in serialized form. */
public interface TaskContext extends Serializable {
}
