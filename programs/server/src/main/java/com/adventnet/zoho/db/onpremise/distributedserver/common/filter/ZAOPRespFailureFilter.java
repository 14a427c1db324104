package com.adventnet.zoho.db.onpremise.distributedserver.common.filter;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Used to provide our exception message to the client instead of a generic one.
 * If the thrown ServletException has a known exception (ZDBException) as its root
 * cause, the exception details are written to the HttpServletResponse as JSON;
 * any other ServletException is rethrown.
 */
public class ZAOPRespFailureFilter implements Filter {
    private static final Logger LOGGER = Logger.getLogger(ZAOPRespFailureFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Only a ServletException is inspected. IOException and runtime exceptions from the chain
        // propagate unchanged.
        try {
            // pass the request along the filter chain
            filterChain.doFilter(request, response);
        } catch (ServletException e) {
            // These casts only run on the failure path and assume an HTTP request and response.
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;

            // Only a ZDBException that is the direct root cause is written as JSON; any other
            // cause is rethrown.
            if (e.getRootCause() instanceof ZDBException) {
                LOGGER.log(Level.SEVERE, "Known Exception has occurred in Client API. Stack Trace: ", e);
                constructResponse(req, resp, InstanceFactory.typecastAndGet(ZDBException.class, e.getRootCause()));
            } else {
                throw e;
            }
        }
    }

    private void constructResponse(HttpServletRequest req, HttpServletResponse resp, ZDBException knownException) {

        JSONObject respJson = new JSONObject();
        respJson.put("status", "failure").put("message", knownException.getMsgForClient(new ZDBRequestHttpImpl(req)))
                .put("code", knownException.errCode.errorCode);

        JSONObject errorData = new JSONObject();
        errorData.put("errorNumCode", knownException.errorNumCode);
        errorData.put("errorName", knownException.errorName);
        errorData.put("httpStatusCode", knownException.httpStatusCode);
        errorData.put("eMail", knownException.eMail);
        errorData.put("userId", knownException.userId);
        // A null errId becomes "" so the key is always present. org.json drops keys whose value is
        // null, so eMail and userId may be missing.
        errorData.put("errorId", knownException.errId != null ? knownException.errId : "");
        if (knownException.dynamicData != null) {
            errorData.put("dynamicData", knownException.dynamicData);
        }
        respJson.put("data", errorData);

        // status and content type must be set before the body commits the response
        resp.setStatus(knownException.httpStatusCode);
        resp.setContentType(HttpContentType.APPLICATION_JSON.getType());

        // write it to the writer
        try (Writer writer = resp.getWriter()) {
            writer.write(respJson.toString());
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while Writing ZDBException msg as JSON to response writer,", e);
        }
    }

}
