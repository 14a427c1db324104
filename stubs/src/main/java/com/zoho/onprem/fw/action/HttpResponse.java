// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.action;

import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** What an action answers: a body, its content type and the status. */
public final class HttpResponse {

    private final Object body;
    private final HttpContentType contentType;
    private final HttpStatus status;

    private HttpResponse(Object body, HttpContentType contentType, HttpStatus status) {
        this.body = body;
        this.contentType = contentType;
        this.status = status;
    }

    public static HttpResponse create(Object body, HttpContentType contentType, HttpStatus status) {
        return new HttpResponse(body, contentType, status);
    }

    public static HttpResponse ok() {
        return new HttpResponse(null, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    }

    public static HttpResponse badRequest(String message) {
        return new HttpResponse(new JSONObject().put("status", "failure").put("message", message), HttpContentType.APPLICATION_JSON, HttpStatus.BAD_REQUEST);
    }

    public Object getBody() {
        return body;
    }

    public HttpContentType getContentType() {
        return contentType;
    }

    public HttpStatus getStatus() {
        return status;
    }

    /** Writes status, content type and body to the servlet response. */
    public void write(javax.servlet.http.HttpServletResponse response) throws IOException {
        response.setStatus(status == null ? 200 : status.getCode());
        if (contentType != null) {
            response.setContentType(contentType.getType());
        }
        if (body != null) {
            response.getWriter().print(body);
        }
    }
}
