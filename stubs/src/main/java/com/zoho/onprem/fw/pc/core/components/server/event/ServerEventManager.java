// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ServerEventManager {

    private final List<ServerEventListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addListener(ServerEventListener listener) {
        listeners.add(listener);
    }

    public List<ServerEventListener> getListeners() {
        return listeners;
    }
}
