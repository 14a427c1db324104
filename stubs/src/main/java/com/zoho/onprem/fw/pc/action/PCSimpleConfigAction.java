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

    protected abstract E convertAndGet(javax.servlet.http.HttpServletRequest request) throws Exception;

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
        return convertAndGet(request);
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
