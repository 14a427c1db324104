// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.action;

import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class PCClientUtil {

    private PCClientUtil() {
    }

    /** The request body parsed as a JSON object; an empty object for an empty body. */
    public static JSONObject readBodyAsJson(javax.servlet.http.HttpServletRequest request) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
        }
        return sb.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(sb.toString());
    }
}
