package com.adventnet.zc.server.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One HTTP request to a URL: headers, form parameters (or multipart parts) or a raw body are set
 * first, then get() or post() sends the request and returns the response body. The do* calls
 * choose the method that post() uses (POST when none is chosen). With the setting cloud.services.url (a server on this
 * machine that answers for the cloud services), a request to https://<host>/<path> goes to <cloud.services.url>/<host>/<path>.
 */
public class HttpClient {

    private final String url;
    private int connectionTimeout = 0;
    private int readTimeout = 0;
    private String method = "POST";
    private boolean multiPart = false;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<Object[]> parameters = new ArrayList<>();
    private byte[] requestBody;
    private HttpURLConnection connection;

    public HttpClient(String url) {
        this.url = url;
    }

    /** Timeouts in seconds. */
    public HttpClient(String url, int connectionTimeoutInSeconds, int readTimeoutInSeconds) {
        this.url = url;
        this.connectionTimeout = connectionTimeoutInSeconds * 1000;
        this.readTimeout = readTimeoutInSeconds * 1000;
    }

    public void setConnectionTimeOut(int seconds) {
        this.connectionTimeout = seconds * 1000;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void doPost() {
        method = "POST";
    }

    public void doPut() {
        method = "PUT";
    }

    public void doPatch() {
        method = "PATCH";
    }

    public void doDelete() {
        method = "DELETE";
    }

    /** The parameters are sent as a multipart/form-data body. */
    public void doMultiPart() {
        method = "POST";
        multiPart = true;
    }

    public void setParameter(String name, String value) {
        parameters.add(new Object[]{name, value});
    }

    /** A file part of a multipart body, read from the stream when the request is sent. */
    public void setParameter(String name, String fileName, String contentType, InputStream content) {
        parameters.add(new Object[]{name, fileName, contentType, content});
    }

    public void setRequestBody(String body) {
        this.requestBody = body.getBytes(StandardCharsets.UTF_8);
    }

    public void setRequestBody(byte[] body) {
        this.requestBody = body;
    }

    public InputStream get() throws IOException {
        return send("GET", null);
    }

    public InputStream post() throws IOException {
        byte[] body = requestBody;
        if (body == null && !parameters.isEmpty()) {
            body = multiPart ? multiPartBody() : formBody();
        }
        return send(method, body);
    }

    /** Where a request to the URL goes: the URL itself, or its host and path under the setting cloud.services.url. */
    public static String address(String url) {
        String local = com.zoho.sas.container.AppResources.getProperty("cloud.services.url");
        return local == null || !url.startsWith("https://") ? url : local + "/" + url.substring("https://".length());
    }

    private InputStream send(String requestMethod, byte[] body) throws IOException {
        connection = (HttpURLConnection) new URL(address(url)).openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        if ("PATCH".equals(requestMethod)) {
            // HttpURLConnection knows no PATCH: it goes as POST with the override header.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(requestMethod);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection.getInputStream();
    }

    private byte[] formBody() {
        StringBuilder form = new StringBuilder();
        for (Object[] param : parameters) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode((String) param[0], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param[1] == null ? "" : (String) param[1], StandardCharsets.UTF_8));
        }
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/x-www-form-urlencoded");
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] multiPartBody() throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] param : parameters) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (param.length == 2) {
                out.write(("Content-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write((param[1] == null ? "" : (String) param[1]).getBytes(StandardCharsets.UTF_8));
            } else {
                String type = param[2] == null ? "application/octet-stream" : (String) param[2];
                out.write(("Content-Disposition: form-data; name=\"" + param[0] + "\"; filename=\"" + param[1] + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                ((InputStream) param[3]).transferTo(out);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        return out.toByteArray();
    }

    /** The response status, or -1 when no response was read. */
    public int getResponseCode() {
        try {
            return connection == null ? -1 : connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /** The body of an error response; null when there is none. */
    public InputStream getErrorStream() {
        return connection == null ? null : connection.getErrorStream();
    }

    public String getContentType() {
        return connection == null ? null : connection.getContentType();
    }

    /** The response headers, each name in its usual casing (Content-Type) with its first value. */
    public JSONObject getHeaderField() {
        JSONObject fields = new JSONObject();
        if (connection != null) {
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    StringBuilder name = new StringBuilder();
                    for (String word : field.getKey().split("-")) {
                        name.append(name.length() > 0 ? "-" : "").append(word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase());
                    }
                    fields.put(name.toString(), field.getValue().get(0));
                }
            }
        }
        return fields;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
