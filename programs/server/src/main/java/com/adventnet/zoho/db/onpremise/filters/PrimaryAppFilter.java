/*
 * Forwards selected requests to the primary application node when this node is not the primary,
 * and passes every other request down the local filter chain. A request is forwarded only if the
 * path left after the context path is a key in RULES and that key's predicate accepts the request.
 * A forwarded request is rebuilt as a TargetURL call from the method, the headers minus the
 * hop-by-hop ones, and the body, then sent to the primary over https. The primary's status,
 * headers and body are then written back. The rule check runs before the body is read, which is
 * why form bodies are rebuilt from parsed parameters. The whole filter can be switched off by a
 * configuration property.
 */
package com.adventnet.zoho.db.onpremise.filters;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.reports.connector.TargetURL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrimaryAppFilter implements Filter {
    private static final Logger LOGGER = Logger.getLogger(PrimaryAppFilter.class.getName());
    /**
     * Read once when the class loads, so changing the property has no effect until the class is
     * loaded again; when true, doFilter skips even the rule check.
     */
    private static final Boolean IS_FILER_DISABLED = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("primary.app.filter.disabled", "false"));


    /**
     * We can list the rules in this class to forward to primary app
     */
    private static class PrimaryAppRequestRules {

        /**
         * Both parameters must match exactly and case-sensitively; on a form POST these
         * getParameter calls parse the body, which is what getFormBody later depends on.
         */
        public static boolean isNlpPythonDownload(HttpServletRequest request) {
            return "downloadAddOns".equals(request.getParameter("task")) && "nlppythonserver".equals(request.getParameter("key"));
        }

        /**
         * Always false, so a request to /DummyUrl always stays on the local chain.
         */
        public static boolean isDummyUrl(HttpServletRequest request) {
            return false;
        }
    }

    /**
     * Keys are matched exactly against the URI with the context path removed, with no
     * trailing-slash or case handling; Map.of gives an immutable map and fails at class load on a
     * duplicate key.
     */
    private static final Map<String, Predicate<HttpServletRequest>> RULES = Map.of(
            "/ZROPAdminConfig", PrimaryAppRequestRules::isNlpPythonDownload,
            "/DummyUrl", PrimaryAppRequestRules::isDummyUrl );

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (IS_FILER_DISABLED) {
            chain.doFilter(request, response);
            return;
        }

        // These casts assume an HTTP container; any other request type would throw
        // ClassCastException here.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Check if request needs to run on primary app
        if (isReqNeedToRunOnPrimaryApp(httpRequest)) {
            // On the primary itself the request falls through to the local chain, so a node never
            // forwards to itself.
            if (!PCAppDistribution.INSTANCE().isPrimaryApp()) {
                // Get primary app entity
                PCAppNode primaryApp = PCAppDistribution.INSTANCE().getPrimaryAppNode();
                // With no known primary the client gets 503 and the local chain is not run.
                if (primaryApp == null) {
                    LOGGER.log(Level.SEVERE, "Primary application is not available for request URI: {0}", new Object[]{httpRequest.getRequestURI()});
                    httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Primary application is not available");
                    return;
                }

                // Build the primary app URL
                String primaryHost = primaryApp.getServerEntity().getHost();
                Integer primaryPort = primaryApp.getNodeConnDetails().getPort();
                String primaryURL = buildPrimaryURL(httpRequest, primaryHost, primaryPort);

                LOGGER.log(Level.INFO, "Forwarding request to primary application URL: {0}", new Object[]{primaryURL});

                // Everything that contacts the primary is inside this try, including an
                // unsupported method from getTargetURLMethod, so each of these failures ends in
                // the 502 path below.
                try {
                    // Create TargetURL connector
                    TargetURL targetURL = new TargetURL(primaryURL, getTargetURLMethod(httpRequest.getMethod()));

                    // Copy request headers
                    copyRequestHeaders(httpRequest, targetURL);

                    // Handle request body for POST/PUT/PATCH requests
                    if (hasRequestBody(httpRequest)) {
                        String requestBody = getRequestBody(httpRequest);
                        targetURL.setRequestBody(requestBody);
                    }

                    // Execute the request
                    int statusCode = targetURL.execute();

                    // Set response status code
                    httpResponse.setStatus(statusCode);

                    // Copy response headers
                    copyResponseHeaders(targetURL, httpResponse);

                    // Copy response body directly to output stream instead of buffering it
                    copyResponseBody(targetURL, httpResponse);

                    // Returning here keeps the local chain from also writing to a response that
                    // already holds the primary's reply.
                    return;

                } catch (Exception e) {
                    // Once any status, header or body bytes have gone out, sendError would be
                    // illegal, so the error is only sent on an uncommitted response; the exception
                    // is rethrown either way.
                    if (!httpResponse.isCommitted()) {
                        httpResponse.sendError(HttpServletResponse.SC_BAD_GATEWAY,
                            "Unable to communicate with primary application");
                    }
                    LOGGER.log(Level.SEVERE, "Failed to forward request to primary application URL: " + primaryURL, e);
                    throw new ServletException("Failed to forward request to primary application", e);
                }
            }
        }

        // Continue with normal filter chain
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // No initialization required
    }

    @Override
    public void destroy() {
        // No cleanup required
    }

    /**
     * Checks if the request matches any of the rules defined for running on the primary app
     */
    private boolean isReqNeedToRunOnPrimaryApp(HttpServletRequest request) {
        // E.g. URI /ctx/ZROPAdminConfig with context path /ctx gives /ZROPAdminConfig; the URI is
        // used undecoded.
        String url = request.getRequestURI().substring(request.getContextPath().length());
        Predicate<HttpServletRequest> predicate = RULES.get(url);
        // Paths with no rule return false without testing anything, so their parameters are not
        // parsed here.
        return predicate != null && predicate.test(request);
    }

    /**
     * Builds the complete URL for the primary application
     */
    private String buildPrimaryURL(HttpServletRequest request, String primaryHost, Integer primaryPort) {
        StringBuilder url = new StringBuilder();
        url.append("https://").append(primaryHost).append(":").append(primaryPort);
        // The full request URI is kept, context path included, so the primary is addressed with
        // the same context path as this node.
        url.append(request.getRequestURI());

        // Append query string if present
        String queryString = request.getQueryString();
        // The raw query string is appended as received, already encoded; an empty one adds no
        // stray '?'.
        if (queryString != null && !queryString.isEmpty()) {
            url.append("?").append(queryString);
        }

        return url.toString();
    }

    /**
     * Converts HTTP method string to TargetURL.Method enum
     */
    private TargetURL.Method getTargetURLMethod(String method) {
        // Matching ignores case; any other method, such as HEAD or OPTIONS, throws
        // IllegalArgumentException.
        if ("GET".equalsIgnoreCase(method)) {
            return TargetURL.Method.GET;
        } else if ("POST".equalsIgnoreCase(method)) {
            return TargetURL.Method.POST;
        } else if ("PUT".equalsIgnoreCase(method)) {
            return TargetURL.Method.PUT;
        } else if ("PATCH".equalsIgnoreCase(method)) {
            return TargetURL.Method.PATCH;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            return TargetURL.Method.DELETE;
        }
        throw new IllegalArgumentException("Unsupported HTTP method: " + method);
    }

    /**
     * Copies request headers from HttpServletRequest to TargetURL
     */
    private void copyRequestHeaders(HttpServletRequest request, TargetURL targetURL) {
        Enumeration<String> headerNames = request.getHeaderNames();

        // The servlet API allows getHeaderNames to return null when the container forbids header
        // access, so nothing is copied then.
        if (headerNames == null) {
            return;
        }

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();

            // Skip hop-by-hop headers
            if (isHopByHopHeader(headerName)) {
                continue;
            }

            // Skip Host and Content-Length headers as they will be set by the connection
            if ("Host".equalsIgnoreCase(headerName) || "Content-Length".equalsIgnoreCase(headerName)) {
                continue;
            }

            // Each value of a repeated header is added as its own entry, keeping every value.
            Enumeration<String> values = request.getHeaders(headerName);
            while (values.hasMoreElements()) {
                String value = values.nextElement();
                targetURL.addHeader(headerName, value, false, true);
            }
        }
    }

    /**
     * Copies response headers from TargetURL to HttpServletResponse
     */
    private void copyResponseHeaders(TargetURL targetURL, HttpServletResponse response) {
        Map<String, List<String>> headers = targetURL.getResponseHeaders();

        // A null header map leaves the response with only the status already set.
        if (headers == null) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerName = entry.getKey();

            // Skip hop-by-hop headers
            if (isHopByHopHeader(headerName)) {
                continue;
            }

            List<String> values = entry.getValue();
            // A header with a null value list is skipped instead of failing the loop.
            if (values == null) {
                continue;
            }

            for (String value : values) {
                response.addHeader(headerName, value);
            }
        }
    }

    /**
     * Copies response body from TargetURL to HttpServletResponse output stream.
     * Streams the body so large responses are not held in memory.
     */
    private void copyResponseBody(TargetURL targetURL, HttpServletResponse response) throws IOException {
        InputStream inputStream = targetURL.getResponseStream();

        // With no response stream, the client gets only the status and headers already set.
        if (inputStream == null) {
            return;
        }

        // Try-with-resources closes both the primary's stream and the client's output stream, even
        // when a read or write throws.
        try (InputStream input = inputStream;
             OutputStream output = response.getOutputStream()) {

            // Copies in 8 KB chunks until read returns -1, so memory use does not grow with the
            // body size.
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            output.flush();
        }
    }

    /**
     * Checks if the request has a body (POST, PUT, PATCH methods)
     */
    private boolean hasRequestBody(HttpServletRequest request) {
        String method = request.getMethod();
        // Only these three methods get a forwarded body; a body sent with GET or DELETE is
        // dropped.
        return "POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method);
    }

    /**
     * Reads the request body as a string
     */
    private String getRequestBody(HttpServletRequest request) throws IOException {
        // The rule check has already read a form body through getParameter, and the container
        // refuses the reader after that, so a form is rebuilt from the parsed parameters.
        String contentType = request.getContentType();
        // A prefix match that ignores case so that a trailing "; charset=..." parameter still
        // counts as a form.
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            return getFormBody(request);
        }
        StringBuilder body = new StringBuilder();
        // Other content types are read as characters through the request reader, which uses the
        // request's character encoding.
        try (BufferedReader reader = request.getReader()) {
            char[] buffer = new char[8192];
            int charsRead;
            while ((charsRead = reader.read(buffer)) != -1) {
                body.append(buffer, 0, charsRead);
            }
        }
        return body.toString();
    }

    /**
     * Rebuilds a form-encoded body from the parsed parameters, leaving out the query string values.
     */
    private String getFormBody(HttpServletRequest request) throws IOException {
        // Falls back to UTF-8 when the request names no encoding, and uses the same charset for
        // decoding names and encoding the body.
        String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        List<String> queryNames = new ArrayList<>();
        String query = request.getQueryString();
        if (query != null) {
            // Collects every query parameter name, duplicates kept, e.g. "a=1&a=2&b" gives [a, a,
            // b]; a pair with no '=' gives its whole text as the name.
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    queryNames.add(URLDecoder.decode(pair.split("=", 2)[0], charset));
                }
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            // The servlet API lists query string values before body values for the same name, so
            // the first frequency(name) values are skipped. E.g. query id=7 and body id=9&x=1 give
            // id=[7,9], x=[1]; one id is skipped, leaving id=9&x=1.
            for (int i = Collections.frequency(queryNames, entry.getKey()); i < values.length; i++) {
                // '&' goes before every pair except the first; parameters come out in the map's
                // iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder form-encodes, so a space becomes '+', which is what
                // application/x-www-form-urlencoded expects.
                body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(values[i], charset));
            }
        }
        return body.toString();
    }

    /**
     * Used for both directions; the header names are compared ignoring case.
     */
    private boolean isHopByHopHeader(String headerName) {
        return "Connection".equalsIgnoreCase(headerName) ||
               "Keep-Alive".equalsIgnoreCase(headerName) ||
               "Proxy-Authenticate".equalsIgnoreCase(headerName) ||
                "Proxy-Authorization".equalsIgnoreCase(headerName) ||
                "TE".equalsIgnoreCase(headerName) ||
                "Trailer".equalsIgnoreCase(headerName) ||
               "Transfer-Encoding".equalsIgnoreCase(headerName) ||
                "Upgrade".equalsIgnoreCase(headerName);
    }
}
