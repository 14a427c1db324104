// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.entity.cache;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class CacheAdapterFactory {

    private CacheAdapterFactory() {
    }

    /** A cache adapter that keeps entities in the given cache, keyed by id. */
    public static <ID, E> CacheAdapter<ID, E> createCacheAdapter(PCCache<ID, E> cache) {
        return new CacheAdapter<ID, E>() {
            @Override
            public Optional<E> get(ID id) {
                return Optional.ofNullable(cache.get(id));
            }

            @Override
            public void put(ID id, E entity) {
                cache.put(id, entity);
            }

            @Override
            public void remove(ID id) {
                cache.remove(id);
            }

            @Override
            public Collection<E> getAll() {
                return cache.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
            }
        };
    }
}
