// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.action;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The request an action is handling. */
public class RequestContext {

    private javax.servlet.http.HttpServletRequest request;

    public RequestContext() {
    }

    public RequestContext(javax.servlet.http.HttpServletRequest request) {
        this.request = request;
    }

    public void setRequest(javax.servlet.http.HttpServletRequest request) {
        this.request = request;
    }

    public javax.servlet.http.HttpServletRequest getRequest() {
        return request;
    }
}
