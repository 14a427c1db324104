/*
 * Runs each client API request inside a transaction through the executeAPIWithTxn hook, and falls
 * back to executeAPIWithoutTxn when that yields nothing. The resulting JSON is written as a
 * success response, while any exception is logged and turned into a failure response. Subclasses
 * supply only the two hooks.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ClientAPITxnServlet extends HttpServlet
{
    protected static final JSONObject EMPTY_JSON = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(ClientAPITxnServlet.class.getName());

    @Override
    public final void service(final HttpServletRequest request, final HttpServletResponse response) {
        request.getRequestURI().substring(1);
        final ClientAPIRequest req = new ClientAPIRequest(request, response);
        final ZRSClientAPIRespConstructor curReqClientResp = new ZRSClientAPIRespConstructor();
        try {
            final JSONObject responseJSON = __executeAPI(req);
            if (!req.isResponseWritten()) {
                curReqClientResp.success(responseJSON, response, request);
            }
        }
        catch (final Exception ex) {
            LOGGER.log(Level.SEVERE, "Client API error StackTrace :: ", ex);
            RequestLogUtil.logException(req, ex, true);
            curReqClientResp.failure(ex, response, request);
        }
    }
    
    private JSONObject __executeAPI(final ClientAPIRequest req) throws Exception {
        // The one-element array carries the callback's result back out of invokeInTransaction,
        // since an anonymous class cannot assign a local variable.
        final Object[] callbackData = { null };
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				 ((Object[])callBackData)[0] = executeAPIWithTxn(req);
		         return true;	
			}
		}, callbackData);
        JSONObject responseJSON = (JSONObject)callbackData[0];
        // The fallback runs outside the transaction only when the transactional hook returned null
        // and wrote nothing. A hook that wrote the response and returned null skips both the
        // fallback and the error below.
        if (responseJSON == null && !req.isResponseWritten()) {
            responseJSON = executeAPIWithoutTxn(req);
        }
        if (responseJSON == null && !req.isResponseWritten()) {
            throw new RuntimeException("Invalid Client API URL Check the URL  : " + req.getRequestURI());
        }
        return responseJSON;
    }
    
    protected abstract JSONObject executeAPIWithTxn(final ClientAPIRequest p0) throws Exception;
    
    protected abstract JSONObject executeAPIWithoutTxn(final ClientAPIRequest p0) throws Exception;
}
