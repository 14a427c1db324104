// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public interface ServerEventListener {
    void onServerAdded(ServerEntity serverEntity) throws Exception;

    void onServerUpdated(ServerEventMessage serverEventMessage) throws Exception;

    void onServerDeleted(ServerEntity serverEntity) throws Exception;
}
