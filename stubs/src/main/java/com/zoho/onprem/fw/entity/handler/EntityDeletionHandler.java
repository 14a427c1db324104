// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Callbacks around a delete; every step is optional. */
public interface EntityDeletionHandler<ID, E> {

    default void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
    }

    default void afterDelete(Set<ID> ids) throws Exception {
    }

    default void onSuccess(Set<ID> ids) {
    }

    default void onFail(Exception exception) throws Exception {
        throw exception;
    }

    class DefaultHandler<ID, E> implements EntityDeletionHandler<ID, E> {
    }
}
