/*
 * Sends outbound HTTP calls through TargetURL and turns their outcome into JSON for callers,
 * alongside a few standalone helpers. The three request methods read the same keys (httpMode, url,
 * body, queryParams, headers) from a parameter object, append queryParams to url, attach headers,
 * time execute(), and return the response text, status code and elapsed milliseconds. When a
 * request fails, known exception types become an error message under code 5400. The upload variant
 * sends a multipart body built by getPostMultipartBody, and the download variant streams a 200
 * body straight into a servlet response. The other helpers build status envelopes, map HTTP codes
 * to 5xxx codes and file extensions to MIME types, read properties, and encrypt or decrypt strings
 * bound to the current user.
 */
package com.adventnet.zc.server.util;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.reports.connector.TargetURL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.URIException;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GadgetsUtil {

    private static final Logger LOGGER = Logger.getLogger(GadgetsUtil.class.getName());
    private static final String UNAUTH_MESS = "No Authentication Header Found";

    /**
     * Never throws; every failure is folded into the returned object. On success it holds
     * response, responseCode and responseTime. On failure it holds response and responseCode, plus
     * responseTime when the failure is not one of the named exception types.
     */
    public static JSONObject makeHTTPRequest(JSONObject params) {
        String httpMode = null;
        String url = null;
        String body = null;
        String queryParams = null;
        JSONArray headers = null;
        JSONObject result = new JSONObject();
        long startTime = 0;
        TargetURL targetURL = null;
        try {
            if (params.has("httpMode")) {
                httpMode = params.getString("httpMode");
            }
            if (params.has("url")) {
                url = params.getString("url");
            }
            if (params.has("body")) {
                body = params.getString("body");
            }
            if (params.has("queryParams")) {
                queryParams = params.getString("queryParams");
            }
            if (params.has("headers")) {
                headers = params.getJSONArray("headers");
            }
            StringBuilder stringBuilderURL = new StringBuilder(url);
            if (queryParams != null) {
                stringBuilderURL.append(queryParams);
            }
            // getTargetURLMethod accepts only the five upper-case names; any other mode yields a
            // null method here.
            targetURL = new TargetURL(stringBuilderURL.toString(), getTargetURLMethod(httpMode));
            targetURL.setRequestBody(body, true);
            
            //Set the Request Timeout
            targetURL.setConnectTimeOut(60000);
            // The timeout set above is a connect timeout of 60000 ms, that is 60 seconds. Each
            // headers entry must be an object with string headerName and headerValue; a missing
            // key throws inside the try and lands in the generic failure branch.
            if (headers != null) {
                for (int i = 0; i < headers.length(); i++) {

                    targetURL.addHeader(headers.getJSONObject(i).getString("headerName"), headers.getJSONObject(i).getString("headerValue"), true, false);
                }
            }
            // Only execute() is timed, so responseTime excludes the time spent reading the body
            // into a string.
            startTime = System.currentTimeMillis();
            int responseCode = targetURL.execute();
            long elapsedTime = System.currentTimeMillis() - startTime;
            String response = targetURL.getResponseAsString();
            result.put("response", response);
            result.put("responseCode", responseCode);
            result.put("responseTime", elapsedTime);
        } catch (Exception e) {
            try {
                // 5400 is the default failure code; getGadgetsErrorCode maps 400 to the same
                // value, and getGadgetsResponse reports it as Bad Request.
                int responseCode = 5400;
                JSONObject responseObject = null;
                String response = null;
                // Each named exception type replaces the upstream response with a fixed error
                // message. The checks run in order, so a subclass is reported under the first type
                // it matches.
                if (e instanceof IllegalStateException) {
                    responseObject = createErrorMessage("IllegalStateException " + url + " cannot be valid url (HTTP/HTTPS protocol missing)");
                } else if (e instanceof IllegalArgumentException) {
                    responseObject = createErrorMessage("IllegalArgumentException Invalid url");
                } else if (e instanceof URIException) {
                    responseObject = createErrorMessage("URI Exception Invalid url");
                } else if (e instanceof SocketTimeoutException) {
		    responseObject = createErrorMessage("SocketTimeoutException: Connection timed out");
		} else {
                    // Any other failure keeps the upstream body and status when the TargetURL
                    // object was built; if it was never built, responseCode stays 5400 and
                    // response stays null.
                    LOGGER.log(Level.INFO, "MAKE HTTP REQUEST EXCEPTION - ", e);
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    result.put("responseTime", elapsedTime);
                    if (targetURL != null) {
                        response = targetURL.getResponseAsString();
                        responseCode = targetURL.getStatusCode();
                    }
                }
                // The error object is stored as a JSON string holding status "error" and the
                // message, not as a nested object, so callers read response as text in both the
                // success and the failure case.
                if (responseObject != null) {
                    response = String.valueOf(responseObject);
                }
                result.put("response", response);
                result.put("responseCode", responseCode);

            } catch (Exception ex) {
                // If building the error result itself fails, the partly filled result is still
                // returned.
                LOGGER.log(Level.INFO, null, ex);
            }
        }
        return result;
    }

    /**
     * Mutates and returns the same object, so calls can be chained; a JSONException is logged and
     * the object is returned as it was.
     */
    public static JSONObject updateSingleJSONObject(JSONObject job, String key, Object value) {
        try {
            job.put(key, value);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return job;
    }

    /**
     * Builds an object with status "error" and the given message, the shape the request methods
     * store as the failure response text.
     */
    public static JSONObject createErrorMessage(String message) {
        return updateSingleJSONObject(createSingleJSONObject("status", "error"), "message", message);
    }

    /**
     * Each entry becomes an object with headerName and headerValue, where headerValue holds the
     * whole list of values for that name rather than a single string.
     */
    private static JSONArray convertHeadersToJsonArray(Map<String, List<String>> headers) throws JSONException {
        JSONArray headersArray = new JSONArray();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            JSONObject headerObj = new JSONObject();
            headerObj.put("headerName", header.getKey());
            headerObj.put("headerValue", header.getValue());
            headersArray.put(headerObj);
        }
        return headersArray;
    }

    /**
     * Like updateSingleJSONObject, a failing put is logged and the object is returned empty
     * instead of throwing.
     */
    public static JSONObject createSingleJSONObject(String key, Object value) {
        JSONObject job = new JSONObject();
        try {
            job.put(key, value);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return job;
    }

    /**
     * Builds a response envelope, adding each part only when it is present. A zero code is
     * omitted, and a message is added only in error mode for a listed code, with the plain and
     * 5xxx forms sharing one text. response_type appears only in success mode. For example,
     * ("error", 5404, "/x", "json", null) gives status error, code 5404, message Not Found and
     * request_uri /x, with no response_type or response.
     */
    public static JSONObject getGadgetsResponse(String responseMode, int code, String requestUri, String responseType, Object response) {
        JSONObject gadgetsResponseObject = new JSONObject();
        try {
            if (responseMode != null) {
                gadgetsResponseObject.put("status", responseMode);
            }
            if (code != 0) {
                gadgetsResponseObject.put("code", code);
            }
            if ("error".equals(responseMode)) {
                switch (code) {
                    case 400:
                    case 5400:
                        gadgetsResponseObject.put("message", "Bad Request");
                        break;
                    case 401:
                    case 5401:
                        gadgetsResponseObject.put("message", "Unauthorized");
                        break;
                    case 403:
                    case 5403:
                        gadgetsResponseObject.put("message", "Forbidden");
                        break;
                    case 404:
                    case 5404:

                        gadgetsResponseObject.put("message", "Not Found");
                        break;
                    case 405:
                    case 5405:
                        gadgetsResponseObject.put("message", "Method Not Allowed");
                        break;
                    case 500:
                    case 5500:
                        gadgetsResponseObject.put("message", "Internal Server Error");
                        break;
                    case 504:
                    case 5504:
                        gadgetsResponseObject.put("message", "Gateway Timeout");
                        break;
                    case 206:
                    case 5206:
                        gadgetsResponseObject.put("message", "Partial Content");
                        break;
                }
            }
            if (requestUri != null) {
                gadgetsResponseObject.put("request_uri", requestUri);
            }
            if (responseType != null && "success".equals(responseMode)) {
                gadgetsResponseObject.put("response_type", responseType);
            }
            if (response != null) {
                gadgetsResponseObject.put("response", response);
            }
        } catch (JSONException e) {
            // A JSONException discards the partial envelope and returns a fixed 500 error, which
            // carries its text under the key "error" rather than "message".
            gadgetsResponseObject = new JSONObject();
            try {
                gadgetsResponseObject.put("status", "error");
                gadgetsResponseObject.put("code", 500);
                gadgetsResponseObject.put("error", "Internal Server Error");
            } catch (JSONException e1) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return gadgetsResponseObject;
    }

    /**
     * Uses the same parameter keys as makeHTTPRequest, but for POST it sends a multipart form
     * instead of the body string, and it also returns the upstream response headers on success.
     * Unlike makeHTTPRequest, it sets no connect timeout.
     */
    public static JSONObject makeUploadHTTPRequest(JSONObject params, File file) {
        String httpMode = null;
        String url = null;
        String body = null;
        String queryParams = null;
        String response = null;
        JSONArray headers = null;
        JSONObject result = new JSONObject();
        long startTime = 0;
        TargetURL targetURL = null;
        try {
            if (params.has("httpMode")) {
                httpMode = params.getString("httpMode");
            }
            if (params.has("url")) {
                url = params.getString("url");
            }
            if (params.has("body")) {
                body = params.getString("body");
            }
            if (params.has("queryParams")) {
                queryParams = params.getString("queryParams");
            }
            if (params.has("headers")) {
                headers = params.getJSONArray("headers");
            }
            StringBuilder stringBuilderURL = new StringBuilder(url);
            if (queryParams != null) {
                stringBuilderURL.append(queryParams);
            }
            targetURL = new TargetURL(stringBuilderURL.toString(), getTargetURLMethod(httpMode));
            // The comparison is case-sensitive, so only "POST" builds a multipart body; the other
            // modes send no request entity.
            if(httpMode.equals("POST")) {
                // Copies every key into a new object so the removals below leave the caller's
                // params untouched.
                JSONObject multipartParams = new JSONObject(params, JSONObject.getNames(params));
                // The request-control keys are removed so they are not sent as form fields. The
                // headers key stays, but a JSONArray matches none of the types in
                // getPostMultipartBody, so it is skipped there.
                multipartParams.remove("url");
                multipartParams.remove("httpMode");
                multipartParams.remove("body");
                multipartParams.remove("queryParams");
                // The uploaded file travels as a binary part under the field name queryFile, next
                // to each remaining string parameter as a text part.
                multipartParams.put("queryFile", file);
                targetURL.setRequestEntity(getPostMultipartBody(multipartParams));
            }
            if (headers != null) {
                for (int i = 0; i < headers.length(); i++) {

                    targetURL.addHeader(headers.getJSONObject(i).getString("headerName"), headers.getJSONObject(i).getString("headerValue"), true, false);
                }
            }
            startTime = System.currentTimeMillis();
            int responseCode = targetURL.execute();
            long elapsedTime = System.currentTimeMillis() - startTime;
            response = targetURL.getResponseAsString();
            // Response headers are included only on this success path, in the shape produced by
            // convertHeadersToJsonArray.
            result.put("headers", convertHeadersToJsonArray(targetURL.getResponseHeaders()));
            result.put("response", response);
            result.put("responseCode", responseCode);
            result.put("responseTime", elapsedTime);
        } catch (Exception e) {
            try {
                int responseCode = 5400;
                JSONObject responseObject = null;
                // MalformedURLException and UnknownHostException are checked before
                // IllegalArgumentException. Each named type gets its own message naming the url,
                // and responseCode stays 5400.
                if (e instanceof IllegalStateException) {
                    responseObject = createErrorMessage("IllegalStateException " + url + " cannot be valid url (HTTP/HTTPS protocol missing)");
                } else if (e instanceof MalformedURLException) {
                    responseObject = createErrorMessage("URL " + url + " is malformed");
                } else if (e instanceof UnknownHostException) {
                    responseObject = createErrorMessage("Cannot find Host " + url);
                } else if (e instanceof IllegalArgumentException) {
                    responseObject = createErrorMessage("IllegalArgumentException Invalid url");
                } else {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    result.put("responseTime", elapsedTime);
                    response = targetURL.getResponseAsString();
                    responseCode = targetURL.getStatusCode();
                }
                if (responseObject != null) {
                    response = responseObject.toString();
                }
                result.put("response", response);
                result.put("responseCode", responseCode);

            } catch (Exception ex) {
                LOGGER.log(Level.INFO, null, ex);
            }
        }
        return result;
    }

    /**
     * Returns null when the upstream answered 200 and the body has already been streamed into
     * resp, so callers must treat null as a response that is already written. Any other status
     * returns a result object and copies that status onto resp. A failure returns an error result,
     * or null when even that cannot be built.
     */
    public static JSONObject makeDownloadHTTPRequest(JSONObject params, HttpServletResponse resp, String fileName) {
        String httpMode = null;
        String url = null;
        String body = null;
        String queryParams = null;
        String response = null;
        JSONArray headers = null;
        JSONObject result = new JSONObject();
        long startTime = 0;
        TargetURL targetURL = null;
        try {
            if (params.has("httpMode")) {
                httpMode = params.getString("httpMode");
            }
            if (params.has("url")) {
                url = params.getString("url");
            }
            if (params.has("body")) {
                body = params.getString("body");
            }
            if (params.has("queryParams")) {
                queryParams = params.getString("queryParams");
            }
            if (params.has("headers")) {
                headers = params.getJSONArray("headers");
            }
            StringBuilder stringBuilderURL = new StringBuilder(url);
            if (queryParams != null) {
                stringBuilderURL.append(queryParams);
            }
            targetURL = new TargetURL(stringBuilderURL.toString(), getTargetURLMethod(httpMode));
            targetURL.setRequestBody(body, true);
            //Set the Request Timeout
            targetURL.setConnectTimeOut(60000);
            if (headers != null) {
                for (int i = 0; i < headers.length(); i++) {

                    targetURL.addHeader(headers.getJSONObject(i).getString("headerName"), headers.getJSONObject(i).getString("headerValue"), true, false);
                }
            }
            startTime = System.currentTimeMillis();
            targetURL.execute();
            long elapsedTime = System.currentTimeMillis() - startTime;
            InputStream is = targetURL.getResponseStream();
            // available() reports only the bytes readable without blocking, so the logged figure
            // can be smaller than the file.
            LOGGER.log(Level.INFO, "Size of InputStream------File Streammmm in bytess------" + is.available());
            // Only exactly 200 is streamed; any other status, including other 2xx codes, goes down
            // the JSON path below.
            if(targetURL.getStatusCode() == 200) {
                // Headers must be set before the first write, because writing to the output stream
                // can commit the response and later headers would then be dropped.
                resp.setHeader("Content-Disposition", "attachment; filename =" + fileName + ";");
		// Tells browsers that honour this header to save the attachment rather than open it in
		// place.
		resp.setHeader("X-Download-Options", "noopen");
                BufferedOutputStream outs = null;
                try {    
                    outs = new BufferedOutputStream(resp.getOutputStream());
                    // Copies in chunks of up to 10,000,000 bytes per read until read returns -1 at
                    // end of stream. This buffer is allocated on every download call.
                    byte[] buf = new byte[10000000];
                    int len;
                    while ((len = is.read(buf, 0, 10000000)) != -1) {
                        outs.write(buf, 0, len);
                    }
                }
                finally {
                    // The finally block flushes and closes the servlet stream, then the upstream
                    // stream, even when the copy fails; the exception then reaches the outer
                    // catch.
                    if (outs != null) {
                        outs.flush();
                        outs.close();
                    }
                    is.close();
                }
                // The flush above has usually committed the response by now, so this status cannot
                // change what the client already received.
                resp.setStatus(HttpServletResponse.SC_OK);
                return null;
            }
           
            // For a non-200 status, the body is read as text and returned along with the response
            // headers and the upstream status.
            int responseCode = targetURL.getStatusCode();
            response = targetURL.getResponseAsString();
            result.put("headers", convertHeadersToJsonArray(targetURL.getResponseHeaders()));
            result.put("response", response);
            result.put("responseCode", responseCode);
            result.put("responseTime", elapsedTime);
            resp.setStatus(targetURL.getStatusCode());
            return result;
        } catch (Exception e) {
            try {
                // Uses the same exception mapping as makeUploadHTTPRequest; the result is returned
                // instead of being written to resp.
                int responseCode = 5400;
                JSONObject responseObject = null;
                if (e instanceof IllegalStateException) {
                    responseObject = createErrorMessage("IllegalStateException " + url + " cannot be valid url (HTTP/HTTPS protocol missing)");
                } else if (e instanceof MalformedURLException) {
                    responseObject = createErrorMessage("URL " + url + " is malformed");
                } else if (e instanceof UnknownHostException) {
                    responseObject = createErrorMessage("Cannot find Host " + url);
                } else if (e instanceof IllegalArgumentException) {
                    responseObject = createErrorMessage("IllegalArgumentException Invalid url");
                } else {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    result.put("responseTime", elapsedTime);
                    response = targetURL.getResponseAsString();
                    responseCode = targetURL.getStatusCode();
                }
                if (responseObject != null) {
                    response = responseObject.toString();
                }
                result.put("response", response);
                result.put("responseCode", responseCode);
                return result;
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, null, ex);
                return null;
            }

        }
    }

    /**
     * Adds 5000 to the eight listed codes and returns any other code unchanged; for example, 404
     * becomes 5404 and 302 stays 302. The listed codes are the ones getGadgetsResponse gives
     * messages for.
     */
    public static int getGadgetsErrorCode(int code) {
        switch(code) {
            case 400: code = 5400; break;
            case 401: code = 5401; break;
            case 403: code = 5403; break;
            case 404: code = 5404; break;
            case 405: code = 5405; break;
            case 500: code = 5500; break;
            case 504: code = 5504; break;
            case 206: code = 5206; break;
        }
        return code;
        
    }
    
    /**
     * Expects the extension without a leading dot: "PDF" gives application/pdf, while ".pdf"
     * matches nothing and falls through to application/x-unknown. Branches are tried in order, and
     * the first match wins.
     */
    public static String getMIMEType(String fileExt) {
        if (fileExt.equalsIgnoreCase("html") || fileExt.equalsIgnoreCase("htm")) {
            return "text/html";
        } else if (fileExt.equalsIgnoreCase("xml")) {
            return "text/xml";
        } else if (fileExt.equalsIgnoreCase("mht")) {
            return "multipart/related";
        } else if (fileExt.equalsIgnoreCase("doc")) {
            return "application/msword";
        } else if (fileExt.equalsIgnoreCase("odt")) {
            return "application/x-vnd.oasis.opendocument.text";
        } else if (fileExt.equalsIgnoreCase("rtf")) {
            return "application/rtf";
        } else if (fileExt.equalsIgnoreCase("txt")
                || fileExt.equalsIgnoreCase("java")
                || fileExt.equalsIgnoreCase("vcf")
                || fileExt.equalsIgnoreCase("js")
                || fileExt.equalsIgnoreCase("jsp")
                || fileExt.equalsIgnoreCase("tpl")) {
            return "text/plain";
        } else if (fileExt.equalsIgnoreCase("pdf")) {
            return "application/pdf";
        } else if (fileExt.equalsIgnoreCase("gif")) {
            return "image/gif";
        } else if (fileExt.equalsIgnoreCase("png")) {
            return "image/png";
        } else if (fileExt.equalsIgnoreCase("jpeg") || fileExt.equalsIgnoreCase("jpg")) {
            return "image/jpeg";
        } else if (fileExt.equalsIgnoreCase("bmp")) {
            return "image/bmp";
        } else if (fileExt.equalsIgnoreCase("tif") || fileExt.equalsIgnoreCase("tiff")) {
            return "image/tiff";
        } else if (fileExt.equalsIgnoreCase("mov")) {
            return "video/quicktime";
        } else if (fileExt.equalsIgnoreCase("flv")) {
            return "video/x-flv";
        } else if (fileExt.equalsIgnoreCase("ogg") || fileExt.equalsIgnoreCase("ogv")) {
            return "video/ogg";
        } else if (fileExt.equalsIgnoreCase("mp4")) {
            return "video/mp4";
        } else if (fileExt.equalsIgnoreCase("webm")) {
            return "video/webm";
        } else if (fileExt.equalsIgnoreCase("avi")) {
            return "video/x-msvideo";
        } else if (fileExt.equalsIgnoreCase("dif") || fileExt.equalsIgnoreCase("dv")) {
            return "video/x-dv";
        } else if (fileExt.equalsIgnoreCase("m4a") || fileExt.equalsIgnoreCase("m4p") || fileExt.equalsIgnoreCase("m4b")) {
            return "audio/mp4a-latm";
        } else if (fileExt.equalsIgnoreCase("m4u") || fileExt.equalsIgnoreCase("mxu")) {
            return "video/vnd.mpegurl";
        } else if (fileExt.equalsIgnoreCase("m4v")) {
            return "video/x-m4v";
        } else if (fileExt.equalsIgnoreCase("ra") || fileExt.equalsIgnoreCase("ram")) {
            return "audio/x-pn-realaudio";
        } else if (fileExt.equalsIgnoreCase("m3u")) {
            return "audio/x-mpegurl";
        } else if (fileExt.equalsIgnoreCase("au") || fileExt.equalsIgnoreCase("snd")) {
            return "audio/basic";
        } else if (fileExt.equalsIgnoreCase("aif") || fileExt.equalsIgnoreCase("aifc") || fileExt.equalsIgnoreCase("aiff")) {
            return "audio/x-aiff";
        } else if (fileExt.equalsIgnoreCase("kar") || fileExt.equalsIgnoreCase("midi") || fileExt.equalsIgnoreCase("mid")) {
            return "audio/midi";
        } else if (fileExt.equalsIgnoreCase("mp3") || fileExt.equalsIgnoreCase("mp2") || fileExt.equalsIgnoreCase("mpga")) {
            return "audio/mpeg";
        } else if (fileExt.equalsIgnoreCase("mpeg") || fileExt.equalsIgnoreCase("mpe") || fileExt.equalsIgnoreCase("mpg")) {
            return "video/mpeg";
        } else if (fileExt.equalsIgnoreCase("wav")) {
            return "audio/x-wav";
        } else if (fileExt.equalsIgnoreCase("wmv")) {
            return "video/x-ms-wmv";
        } else if (fileExt.equalsIgnoreCase("xls")) {
            return "application/vnd.ms-excel";
        } else if (fileExt.equalsIgnoreCase("xlsm")) {
            return "application/vnd.ms-excel.sheet.macroEnabled.12";
        } else if (fileExt.equalsIgnoreCase("sxc")) {
            return "application/vnd.sun.xml.calc";
        } else if (fileExt.equalsIgnoreCase("tsv")) {
            return "text/tab-separated-values";
        } else if (fileExt.equalsIgnoreCase("csv")) {
            return "text/comma-separated-values";
        } else if (fileExt.equalsIgnoreCase("ods")) {
            return "application/vnd.oasis.opendocument.spreadsheet";
        } else if (fileExt.equalsIgnoreCase("ppt") || fileExt.equalsIgnoreCase("pps")) {
            return "application/vnd.ms-powerpoint";
        } else if (fileExt.equalsIgnoreCase("odp")) {
            return "application/x-vnd.oasis.opendocument.presentation";
        } else if (fileExt.equalsIgnoreCase("sxi")) {
            return "application/vnd.sun.xml.impress";
        } else if (fileExt.equals("document")
                || fileExt.equals("docs")) {
            return "application/msword";
        } else if (fileExt.equals("presentation")) {
            return "application/vnd.ms-powerpoint";
        } else if (fileExt.equals("spreadsheet")) {
            return "application/vnd.ms-excel";
        } else if (fileExt.equalsIgnoreCase("pptx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (fileExt.equalsIgnoreCase("docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (fileExt.equalsIgnoreCase("zip")) {
            return "application/zip";
        } else if (fileExt.equals("xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (fileExt.equalsIgnoreCase("dat")) {
            return "application/octet-stream";
        } else {
            return "application/x-unknown";
        }
    }

    /**
     * Returns an empty object for a null key or when the lookup throws; the exception is logged,
     * not rethrown.
     */
    public static JSONObject getPropertyPartialMatch(String key) {
	JSONObject jsonObj = new JSONObject();
        if (key != null) {
            try {
                jsonObj = new com.zoho.gadgets.server.util.gadgets.ConnectionUtil().getUserWidget().getGadgetsPropertyPartialMatch(key);
            } catch (Exception e) {
            GadgetsLogger.LOGGER.log(Level.INFO, "Exception", e);
            }
        }
        return jsonObj;

    }

    /**
     * Returns null for a null key or when the lookup throws, so callers cannot tell a missing
     * property from a failed lookup.
     */
    public static String getProperty(String key) {
	String value = null;
        if (key != null) {
            try {
                value = new ConnectionUtil().getUserWidget("ZohoConnects").getGadgetsProperty(key);
            } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception", e);
            }
        }
        return value;

    }

    /**
     * The plaintext is the current user's ZUID, data, login name and the current time in
     * milliseconds, joined by ":~~:". For example, ZUID 42, data "abc", login "u" and time 1000
     * give "42:~~:abc:~~:u:~~:1000". The same data therefore encrypts differently on each call,
     * and decrypting yields the joined string, not data alone. The key named writer_short goes
     * through encryptWithCommonKey and every other key through encrypt. Any failure, including one
     * raised while reading the current user, is logged and returns null.
     */
    public static String encrypt(String data, String key) {
        String resp = null;
        try {
            User user = ZAAccountsUtil.getCurrentUser();
                if(key.equals("writer_short")) {
                    LOGGER.log(Level.INFO,"Encrypting password in EncryptAgent");
                    resp = EncryptAgent.getInstance().encryptWithCommonKey(key,"", user.getZUID()+":~~:"+data+":~~:"+ user.getLoginName()+ ":~~:" + System.currentTimeMillis(),false);
                }
                else {
                    resp = EncryptAgent.getInstance().encrypt(key, user.getZUID()+":~~:"+data+":~~:"+ user.getLoginName()+ ":~~:" + System.currentTimeMillis(), "testtoken", false);
                }
           
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,null,e);
        }
        return resp;
    }

    /**
     * Uses a fixed default key name; values made here must be read back with decrypt(String) or
     * decrypt(String, String) with that same key.
     */
    public static String encrypt(String data) {
        return encrypt(data, "ZohoGadgets");
    }
    /**
     * A direct alias of encrypt(String), so state values use the same default key and user-bound
     * payload.
     */
    public static String encryptState(String data ){
        return encrypt(data);
    }
    /**
     * Returns the decrypted payload, which for values from encrypt is still the full ":~~:"-joined
     * string; any failure is logged and returns null.
     */
    public static String decrypt(String data, String key) {
        String resp = null;
        try {
            resp =  EncryptAgent.getInstance().decrypt(key, data, "testtoken", false);
            return resp;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null,e);
        }
        return null;
    }
    /**
     * Decrypts with the same default key that encrypt(String) uses.
     */
    public static String decrypt(String data) {
        return decrypt(data, "ZohoGadgets");
    }
    /**
     * A direct alias of decrypt(String), the counterpart of encryptState.
     */
    public static String decryptState(String data) {
        return decrypt(data);
    } 
    /**
     * Each String value becomes a text part, and each File, InputStream or byte[] becomes a binary
     * part named after its key. Values of any other type, such as numbers, booleans or nested
     * JSON, are skipped without error.
     */
    public static HttpEntity getPostMultipartBody(JSONObject params) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        Iterator<String> keys = params.keys();

        while (keys.hasNext()) {
            String paramName = keys.next();
            Object value = params.get(paramName);

            if (value instanceof String) {
                builder.addTextBody(paramName, (String) value);
            } else if (value instanceof File) {
                builder.addBinaryBody(paramName, (File) value);
            } else if (value instanceof InputStream) {
                builder.addBinaryBody(paramName, (InputStream) value);
            } else if (value instanceof byte[]) {
                builder.addBinaryBody(paramName, (byte[]) value);
            }
        }

        return builder.build();
    }
    /**
     * Matches only the exact upper-case names GET, POST, PUT, PATCH and DELETE, and returns null
     * for anything else. A null httpMode makes the string switch throw NullPointerException, which
     * the request methods catch in their generic failure branch.
     */
    private static TargetURL.Method getTargetURLMethod(String httpMode){
        TargetURL.Method method=null;
          switch (httpMode) {
                case "GET":
                    method = TargetURL.Method.GET;
                    break;
                case "POST":
                    method = TargetURL.Method.POST;
                    break;
                case "PUT":
                    method = TargetURL.Method.PUT;
                    break;
                case "PATCH":
                    method = TargetURL.Method.PATCH;
                    break;
                case "DELETE":
                    method = TargetURL.Method.DELETE;
                    break;
            }
        return method;
    }

	
}
