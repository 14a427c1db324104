// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A cache that an entity manager keeps its entities in. */
public interface CacheAdapter<ID, E> {

    Optional<E> get(ID id);

    void put(ID id, E entity);

    void remove(ID id);

    Collection<E> getAll();
}
