/*
 * Adapts the servlet-based PCAction to ZDBRequest for actions that are not configuration actions.
 * The context is built around a ZDBRequest wrapper, and the servlet-facing hooks are final and
 * forward to ZDBRequest-taking methods. Failures are logged and rethrown as a ZDBException.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.pc.action.PCAction;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public abstract class ZAOPAction<RC extends ZAOPActionContext> extends PCAction<RC> {
	private static final Logger LOGGER  = Logger.getLogger(ZAOPAction.class.getName());

	@Override
	protected final RC createRequestContext(HttpServletRequest httpServletRequest) {
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(httpServletRequest);
		RC reqContext = this.createRequestContext(zdbRequest);
		// Set here because the context's setter is package-private.
		reqContext.setZdbRequest(zdbRequest);
		return reqContext;
	}

	protected abstract RC createRequestContext(ZDBRequest zdbRequest);

	@Override
	protected final HttpResponse performAction(HttpServletRequest httpServletRequest) throws Exception {
		// Reads the wrapper stored in the context, not the servlet argument.
		return performAction(getRequest());
	}

	@Override
	protected final HttpResponse handleException(HttpServletRequest req, Exception exception) {
		LOGGER.log(Level.SEVERE, "Exception occurred while handling request for zaop action, ERR : ", exception);
		this.handleException(getRequest(), exception);
		String supportMail = CodeBlockExecutor.executeSilently(()->getRequest().getDomainMap().getSupportMailId());
		// Every path past the optional hook ends in this throw, so no response is ever returned
		// from here.
		throw new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode(), new Object[] { supportMail }, exception, new Object[0]);
	}

	/**
	 * No-op by default; an override may throw its own exception to replace the generic error.
	 */
	protected void handleException(ZDBRequest request, Exception exception) {}

	protected abstract HttpResponse performAction(ZDBRequest zdbRequest) throws Exception;

	public ZDBRequest getRequest() {
		return getRequestContext().getZdbRequest();
	}

}
