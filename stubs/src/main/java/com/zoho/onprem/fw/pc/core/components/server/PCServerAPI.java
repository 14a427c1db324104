// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventManager;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The machines of the distribution; this machine is registered as the default server. */
public class PCServerAPI {

    private static final PCServerAPI INSTANCE = new PCServerAPI();

    private final EntityManager<Long, ServerEntity> serverManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ServerEntity.class);
    private final ServerEventManager eventManager = new ServerEventManager();

    private PCServerAPI() {
    }

    public static PCServerAPI getINSTANCE() {
        return INSTANCE;
    }

    public EntityManager<Long, ServerEntity> getServerManager() {
        return serverManager;
    }

    public ServerEventManager getEventManager() {
        return eventManager;
    }
}
