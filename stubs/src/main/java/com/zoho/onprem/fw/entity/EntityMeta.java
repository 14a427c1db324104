// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Reflection helpers over the entity annotations: the id field, the column fields and their values.
 */
public final class EntityMeta {

    private EntityMeta() {
    }

    public static String tableName(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Table t = c.getAnnotation(Table.class);
            if (t != null) {
                return t.name();
            }
        }
        return type.getSimpleName();
    }

    public static List<java.lang.reflect.Field> columnFields(Class<?> type) {
        List<java.lang.reflect.Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(Id.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public static java.lang.reflect.Field idField(Class<?> type) {
        for (java.lang.reflect.Field f : columnFields(type)) {
            Column col = f.getAnnotation(Column.class);
            if (f.isAnnotationPresent(Id.class) || (col != null && col.isIdentifier())) {
                return f;
            }
        }
        return null;
    }

    public static String columnName(java.lang.reflect.Field f) {
        Column col = f.getAnnotation(Column.class);
        return col == null ? f.getName().toUpperCase(Locale.ROOT) : col.name();
    }

    public static Object read(java.lang.reflect.Field f, Object target) {
        try {
            f.setAccessible(true);
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(java.lang.reflect.Field f, Object target, Object value) {
        try {
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the column with the given name, or null when the entity has no such column. */
    public static Object columnValue(Object entity, String columnName) {
        for (java.lang.reflect.Field f : columnFields(entity.getClass())) {
            if (columnName(f).equalsIgnoreCase(columnName)) {
                return read(f, entity);
            }
        }
        return null;
    }
}
