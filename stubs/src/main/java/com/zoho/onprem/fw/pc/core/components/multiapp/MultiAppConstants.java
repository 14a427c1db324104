// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public interface MultiAppConstants {
    String RELATIVE_BACKUP_DIR_PATH = "conf/PC/MultiApp/backup";
}
