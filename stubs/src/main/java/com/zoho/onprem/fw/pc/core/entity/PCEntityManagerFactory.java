// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.entity;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class PCEntityManagerFactory {

    private PCEntityManagerFactory() {
    }

    public static <ID, E> EntityManager<ID, E> createNonCacheableEntityManager(Class<E> type) {
        return EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(type);
    }
}
