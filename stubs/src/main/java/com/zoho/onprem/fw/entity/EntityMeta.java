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

    /**
     * The value of the column with the given name, or null when the entity has no such column. An entity without column
     * annotations keeps a column as the field of that name in camel case, its own or one of a details object that it holds
     * (a controller node's CONTROLLER_TYPE is its details' controllerType).
     */
    public static Object columnValue(Object entity, String columnName) {
        for (java.lang.reflect.Field f : columnFields(entity.getClass())) {
            if (columnName(f).equalsIgnoreCase(columnName)) {
                return read(f, entity);
            }
        }
        java.lang.reflect.Field own = plainField(entity.getClass(), columnName);
        if (own != null) {
            return read(own, entity);
        }
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                Object details = java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !f.getType().getName().startsWith("com.zoho.onprem") ? null : read(f, entity);
                java.lang.reflect.Field nested = details == null ? null : plainField(details.getClass(), columnName);
                if (nested != null) {
                    return read(nested, details);
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field plainField(Class<?> type, String columnName) {
        String name = columnName.replace("_", "");
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
