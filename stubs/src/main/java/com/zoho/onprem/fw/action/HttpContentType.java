// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.action;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum HttpContentType {
    APPLICATION_JSON("application/json"), TEXT_PLAIN("text/plain"), TEXT_HTML("text/html");

    private final String type;

    HttpContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
