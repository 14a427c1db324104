// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.processor.remotefile;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum RemoteFileType {
    PROPERTIES, XML, JSON
}
