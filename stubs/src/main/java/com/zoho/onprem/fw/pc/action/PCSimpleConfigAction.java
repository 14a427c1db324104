// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.action.config.ConfigAction;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Creates, updates, reads and deletes one kind of entity; the "action" request parameter names the
 * operation and "id" the entity.
 */
public abstract class PCSimpleConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends PCAction<RC> {

    protected abstract EntityManager<ID, E> entityManager();

    /** A new entity of the action's type, its columns taken from the create body. */
    @SuppressWarnings("unchecked")
    protected E convertAndGet(javax.servlet.http.HttpServletRequest request) throws Exception {
        E entity = (E) entityClass().getDeclaredConstructor().newInstance();
        return fill(entity, retrieveEntityDataForCreate(request));
    }

    /** The JSON body of a create request. */
    protected JSONObject retrieveEntityDataForCreate(javax.servlet.http.HttpServletRequest request) throws Exception {
        return PCClientUtil.readBodyAsJson(request);
    }

    /** The JSON body of an update request. */
    protected JSONObject retrieveEntityDataForUpdate(javax.servlet.http.HttpServletRequest request) throws Exception {
        return PCClientUtil.readBodyAsJson(request);
    }

    /** Sets each column that the data names (by column name, any case) to its value. */
    private E fill(E entity, JSONObject data) {
        for (java.lang.reflect.Field f : com.zoho.onprem.fw.entity.EntityMeta.columnFields(entity.getClass())) {
            String column = com.zoho.onprem.fw.entity.EntityMeta.columnName(f);
            for (String key : data.keySet()) {
                if (key.equalsIgnoreCase(column)) {
                    com.zoho.onprem.fw.entity.EntityMeta.write(f, entity, toFieldType(data.get(key), f.getType()));
                }
            }
        }
        return entity;
    }

    private static Object toFieldType(Object value, Class<?> type) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        return type == String.class ? value.toString() : value;
    }

    /** The class bound to E by the concrete action's declaration. */
    private Class<?> entityClass() {
        Map<java.lang.reflect.Type, java.lang.reflect.Type> bound = new HashMap<>();
        for (Class<?> c = getClass(); c != PCSimpleConfigAction.class; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof java.lang.reflect.ParameterizedType) {
                java.lang.reflect.ParameterizedType p = (java.lang.reflect.ParameterizedType) c.getGenericSuperclass();
                java.lang.reflect.TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                for (int i = 0; i < vars.length; i++) {
                    java.lang.reflect.Type arg = p.getActualTypeArguments()[i];
                    bound.put(vars[i], bound.getOrDefault(arg, arg));
                }
            }
        }
        java.lang.reflect.Type e = bound.get(PCSimpleConfigAction.class.getTypeParameters()[1]);
        return (Class<?>) (e instanceof java.lang.reflect.ParameterizedType ? ((java.lang.reflect.ParameterizedType) e).getRawType() : e);
    }

    protected abstract ID convert(String id);

    protected abstract JSONObject convertAndGet(E entity) throws Exception;

    protected JSONArray convertAndGet(Collection<E> entities) throws Exception {
        JSONArray all = new JSONArray();
        for (E e : entities) {
            all.put(convertAndGet(e));
        }
        return all;
    }

    protected E applyNewValuesAndGet(javax.servlet.http.HttpServletRequest request, E existingEntity) throws Exception {
        return fill(existingEntity, retrieveEntityDataForUpdate(request));
    }

    protected boolean validate(E entity, ConfigAction.ActionType actionType) {
        return true;
    }

    /** How a newly added entity is deployed on its machine; null when it needs no deployment. */
    protected com.zoho.onprem.fw.pc.deployment.DeployStrategy getDeployStrategy(E entity) {
        return null;
    }

    protected EntityAdditionHandler<ID, E> getEntityAdditionHandler() {
        return new EntityAdditionHandler.DefaultHandler<>();
    }

    protected EntityUpdateHandler<ID, E> getEntityUpdateHandler() {
        return new EntityUpdateHandler.DefaultHandler<>();
    }

    protected EntityDeletionHandler<ID, E> getEntityDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<>();
    }

    @Override
    protected HttpResponse performAction(javax.servlet.http.HttpServletRequest request) throws Exception {
        return executeAction(request);
    }

    protected HttpResponse executeAction(javax.servlet.http.HttpServletRequest request) throws Exception {
        return handlePCAction(request, request.getParameter("action"));
    }

    protected HttpResponse handlePCAction(javax.servlet.http.HttpServletRequest request, String action) throws Exception {
        return handleAction(request, action);
    }

    /** The operations on the entities: CREATE, UPDATE, DELETE, else GET (one by id, or all). */
    protected HttpResponse handleAction(javax.servlet.http.HttpServletRequest request, String action) throws Exception {
        ConfigAction.ActionType type = ConfigAction.ActionType.valueOf(action == null ? "GET" : action.toUpperCase(Locale.ROOT));
        String id = request.getParameter("id");
        switch (type) {
            case CREATE:
                E created = convertAndGet(request);
                if (!validate(created, type)) {
                    return HttpResponse.badRequest("Validation failed");
                }
                ID newId = entityManager().add(created, getEntityAdditionHandler());
                com.zoho.onprem.fw.pc.deployment.DeployStrategy strategy = getDeployStrategy(entityManager().getOrThrow(newId));
                if (strategy != null) {
                    try {
                        strategy.deploy();
                    } catch (Exception e) {
                        entityManager().delete(newId);
                        throw e;
                    }
                }
                return HttpResponse.create(convertAndGet(entityManager().getOrThrow(newId)), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
            case UPDATE:
                return updateAndGetResp(entityManager().getOrThrow(convert(id)), request);
            case DELETE:
                return deleteAndGetResp(Collections.singleton(convert(id)));
            default:
                if (id != null) {
                    return HttpResponse.create(convertAndGet(entityManager().getOrThrow(convert(id))), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
                }
                return HttpResponse.create(convertAndGet(entityManager().getAll()), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
        }
    }

    protected HttpResponse deleteAndGetResp(Set<ID> ids) throws Exception {
        entityManager().deleteAll(ids, getEntityDeletionHandler());
        return HttpResponse.ok();
    }

    protected HttpResponse updateAndGetResp(E existingEntity, javax.servlet.http.HttpServletRequest request) throws Exception {
        E updated = applyNewValuesAndGet(request, existingEntity);
        if (!validate(updated, ConfigAction.ActionType.UPDATE)) {
            return HttpResponse.badRequest("Validation failed");
        }
        entityManager().update(updated, getEntityUpdateHandler());
        return HttpResponse.create(convertAndGet(updated), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    }
}
