// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.action.RequestContext;
import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * A servlet that builds a request context, performs the action and writes its response; a failure
 * becomes the response that {@link #handleException} makes of it, or, when that throws, the servlet's
 * failure with the thrown exception as its root cause.
 */
public abstract class PCAction<RC extends RequestContext> extends javax.servlet.http.HttpServlet {

    private final ThreadLocal<RC> context = new ThreadLocal<>();

    protected abstract RC createRequestContext(javax.servlet.http.HttpServletRequest request);

    protected abstract HttpResponse performAction(javax.servlet.http.HttpServletRequest request) throws Exception;

    protected HttpResponse handleException(javax.servlet.http.HttpServletRequest req, Exception exception) {
        return HttpResponse.create(new JSONObject().put("status", "failure").put("message", String.valueOf(exception.getMessage())),
                HttpContentType.APPLICATION_JSON, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public RC getRequestContext() {
        return context.get();
    }

    @Override
    protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws javax.servlet.ServletException, IOException {
        RC requestContext = createRequestContext(req);
        if (requestContext.getRequest() == null) {
            requestContext.setRequest(req);
        }
        context.set(requestContext);
        try {
            HttpResponse response;
            try {
                response = performAction(req);
            } catch (Exception e) {
                try {
                    response = handleException(req, e);
                } catch (RuntimeException failure) {
                    throw new javax.servlet.ServletException(failure);
                }
            }
            if (response != null) {
                response.write(resp);
            }
        } finally {
            context.remove();
        }
    }
}
