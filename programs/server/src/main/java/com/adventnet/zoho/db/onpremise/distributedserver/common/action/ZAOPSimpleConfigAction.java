/*
 * Base for config actions whose entities have Long ids. For each servlet request it wraps the
 * request in a ZDBRequest, lets a subclass build the request context from that wrapper, and then
 * stores the wrapper on the context. On create and update it reads the JSON body, passes it to a
 * subclass hook along with the action type, and returns the same body object. The parent's flow
 * methods are made final here and only delegate to the parent.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.bi.serverframework.common.function.ThrowableBlockExecutor;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.config.ConfigAction;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.action.PCClientUtil;
import com.zoho.onprem.fw.pc.action.PCSimpleConfigAction;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * RC is the subclass's own context type. The parent is bound to ZAOPActionContext, so
 * createRequestContext can return RC covariantly.
 */
public abstract class ZAOPSimpleConfigAction<E extends Entity<Long>, RC extends ZAOPActionContext>
	extends PCSimpleConfigAction<Long, E, ZAOPActionContext>
{
	@Override
	protected final RC createRequestContext(HttpServletRequest httpServletRequest)
	{
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(httpServletRequest);
		RC reqContext = createRequestContext(zdbRequest);
		// The wrapper is attached after the subclass factory returns, so subclasses need not set
		// it. readAndSetCommonDetails later reads it back through getRequestContext.
		reqContext.setZdbRequest(zdbRequest);
		return reqContext;
	}
	
	/**
	 * Subclass factory for the context. It receives the wrapper before it is attached, and the
	 * caller then sets it on whatever context is returned.
	 */
	protected abstract RC createRequestContext(ZDBRequest zdbRequest);
	
	/**
	 * These final overrides only call super, which keeps subclasses from changing the parent's
	 * request flow.
	 */
	@Override
	protected final HttpResponse executeAction(HttpServletRequest servletRequest) throws Exception
	{
		return super.executeAction(servletRequest);
	}

	/**
	 * Exposes the parent's handleAction for a given action name under a final method.
	 */
	protected final HttpResponse handlePCAction(HttpServletRequest servletRequest, String action) throws Exception
	{
		return handleAction(servletRequest, action);
	}
	
	@Nonnull
	@Override
	protected final E convertAndGet(HttpServletRequest servletRequest) throws Exception
	{
		return super.convertAndGet(servletRequest);
	}
	
	@Nonnull
	@Override
	protected final E applyNewValuesAndGet(HttpServletRequest servletRequest, E existingEntity)
		throws Exception
	{
		return super.applyNewValuesAndGet(servletRequest, existingEntity);
	}
	
	@Nonnull
	@Override
	protected final HttpResponse updateAndGetResp(E existingEntity, HttpServletRequest servletRequest) throws Exception
	{
		return super.updateAndGetResp(existingEntity, servletRequest);
	}
	
	/**
	 * Create and update share readAndSetCommonDetails and differ only in the action type passed to
	 * the hook.
	 */
	@Nonnull
	protected final JSONObject retrieveEntityDataForCreate(HttpServletRequest servletRequest) throws Exception
	{
		return readAndSetCommonDetails(servletRequest, ConfigAction.ActionType.CREATE);
	}
	
	@Nonnull
	protected final JSONObject retrieveEntityDataForUpdate(HttpServletRequest servletRequest)
		throws Exception
	{
		return readAndSetCommonDetails(servletRequest, ConfigAction.ActionType.UPDATE);
	}
	
	private JSONObject readAndSetCommonDetails(HttpServletRequest servletRequest, ConfigAction.ActionType actionType)
		throws Exception
	{
		JSONObject bodyData = PCClientUtil.readBodyAsJson(servletRequest);
		// Needs a request context that already has its ZDBRequest set. The hook may change
		// bodyData in place, and because the same object is returned, its edits reach the caller.
		setAdditionalDetailsToRequestBody(getRequestContext().getZdbRequest(), actionType, bodyData);
		return bodyData;
	}
	
	@Nonnull
	@Override
	protected final Long convert(String id)
	{
			// Long.parseLong throws NumberFormatException for null, empty or non-numeric ids; for
			// example "42" becomes 42L.
			return Long.parseLong(id);
	}
	
	/**
	 * Override to add or change fields in the parsed body per action type, for instance through
	 * runIfCreateAction. The default leaves the body unchanged.
	 */
	protected void setAdditionalDetailsToRequestBody(ZDBRequest request, ConfigAction.ActionType actionType,
			JSONObject requestBody)
		throws Exception
	{
		/*
		* Hook for subclasses; does nothing by default
		*/
	}
	
	/**
	 * Runs the block only when actionType equals CREATE, or UPDATE in the method below; any other
	 * type skips it.
	 */
	protected final void runIfCreateAction(@Nonnull ConfigAction.ActionType actionType,
			@Nonnull Runnable runnable)
	{
		if (actionType == ConfigAction.ActionType.CREATE)
		{
			runnable.run();
		}
	}
	
	protected final void runIfUpdateAction(@Nonnull ConfigAction.ActionType actionType,
			@Nonnull Runnable runnable)
	{
		if (actionType == ConfigAction.ActionType.UPDATE)
		{
			runnable.run();
		}
	}
	
	/**
	 * Same checks as the Runnable variants, but this method declares throws Exception so anything
	 * the executor throws passes to the caller.
	 */
	protected final void executeIfCreateAction(@Nonnull ConfigAction.ActionType actionType,
			@Nonnull ThrowableBlockExecutor executor)
		throws Exception
	{
		if (actionType == ConfigAction.ActionType.CREATE)
		{
			executor.execute();
		}
	}
	
	protected final void executeIfUpdateAction(@Nonnull ConfigAction.ActionType actionType,
			@Nonnull ThrowableBlockExecutor executor)
		throws Exception
	{
		if (actionType == ConfigAction.ActionType.UPDATE)
		{
			executor.execute();
		}
	}
}
