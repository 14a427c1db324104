// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Callbacks around an add; every step is optional. */
public interface EntityAdditionHandler<ID, E> {

    default void beforeAdd(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
    }

    default void afterAdd(Set<ID> ids) throws Exception {
    }

    default void onSuccess(Set<ID> ids) {
    }

    default void onFail(Exception exception) throws Exception {
        throw exception;
    }

    /** This handler's step, then the next handler's, at each point of the add; a failure goes to both. */
    default EntityAdditionHandler<ID, E> andThen(EntityAdditionHandler<ID, E> next) {
        EntityAdditionHandler<ID, E> first = this;
        return new EntityAdditionHandler<ID, E>() {
            @Override
            public void beforeAdd(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                first.beforeAdd(entitiesSupplier);
                next.beforeAdd(entitiesSupplier);
            }

            @Override
            public void afterAdd(Set<ID> ids) throws Exception {
                first.afterAdd(ids);
                next.afterAdd(ids);
            }

            @Override
            public void onSuccess(Set<ID> ids) {
                first.onSuccess(ids);
                next.onSuccess(ids);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                try {
                    first.onFail(exception);
                } finally {
                    next.onFail(exception);
                }
            }
        };
    }

    static <ID, E> EntityAdditionHandler<ID, E> getDummyHandler() {
        return new DefaultHandler<>();
    }

    class DefaultHandler<ID, E> implements EntityAdditionHandler<ID, E> {
    }
}
