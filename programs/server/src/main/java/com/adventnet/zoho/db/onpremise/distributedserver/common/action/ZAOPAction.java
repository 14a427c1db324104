/*
 * Runs a servlet-based action against a ZDBRequest wrapper. The servlet request is wrapped once
 * when the context is built, and subclasses build their own context from that wrapper. The wrapper
 * is then stored on the context so getRequest can return it for the rest of the request.
 * performAction and handleException pass control to overloads that take a ZDBRequest. On failure,
 * the subclass hook runs, the error is logged, and a ZDBException carrying the support mail id is
 * thrown rather than a response returned.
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

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

public abstract class ZAOPAction<RC extends ZAOPActionContext> extends PCAction<RC> {
    private static final Logger LOGGER = Logger.getLogger(ZAOPAction.class.getName());

    @Override
    @Nonnull
    protected final RC createRequestContext(HttpServletRequest httpServletRequest) {
        var zdbRequest = new ZDBRequestHttpImpl(httpServletRequest);
        var reqContext = createRequestContext(zdbRequest);
        // Attached after the subclass builds the context, because the setter is package-private;
        // getRequest reads this value, so every later call depends on this step.
        reqContext.setZdbRequest(zdbRequest);
        return reqContext;
    }

    protected abstract RC createRequestContext(ZDBRequest zdbRequest);

    @Override
    protected final HttpResponse performAction(HttpServletRequest httpServletRequest) throws Exception {
        return performAction(getRequest());
    }

    @Override
    protected HttpResponse handleException(HttpServletRequest req, Exception exception) {
        handleException(getRequest(), exception);
        LOGGER.log(Level.SEVERE, "Exception occurred while handling request for zaop action, ERR : ", exception);
        // The support mail id is read through getRequest, so this lookup needs the context set up
        // in createRequestContext.
        String supportMail = CodeBlockExecutor.executeSilently(() -> getRequest().getDomainMap().getSupportMailId(getRequest()));
        // Throwing here means no HttpResponse is returned; the original exception is kept as the
        // cause beneath the generic unexpected-error code.
        throw new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode(), new Object[]{supportMail}, exception);
    }

    /**
     * The default hook only logs; subclasses override it to react before the generic error is
     * raised.
     */
    protected void handleException(ZDBRequest request, Exception exception) {
        LOGGER.info("Dummy log");
    }

    public ZDBRequest getRequest() {
        return getRequestContext().getZdbRequest();
    }

    protected abstract HttpResponse performAction(ZDBRequest request) throws Exception;

}
