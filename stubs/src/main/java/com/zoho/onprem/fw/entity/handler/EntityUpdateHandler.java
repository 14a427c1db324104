// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Callbacks around an update; every step is optional. */
public interface EntityUpdateHandler<ID, E> {

    default void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
    }

    default void afterUpdate(Set<ID> ids) throws Exception {
    }

    default void onSuccess(Set<ID> ids) {
    }

    default void onFail(Exception exception) throws Exception {
        throw exception;
    }

    class DefaultHandler<ID, E> implements EntityUpdateHandler<ID, E> {
    }
}
