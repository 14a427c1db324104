// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The entity type and optional cache adapter an entity manager is built with. */
public class EntityManagerConfig<ID, E> {

    private final Class<E> entityClass;

    private EntityManagerConfig(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    public static <ID, E> Builder<ID, E> builder() {
        return new Builder<>();
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    public static class Builder<ID, E> {
        private Class<E> entityClass;

        public Builder<ID, E> entityClass(Class<E> entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        public EntityManagerConfig<ID, E> build() {
            return new EntityManagerConfig<>(entityClass);
        }
    }
}
