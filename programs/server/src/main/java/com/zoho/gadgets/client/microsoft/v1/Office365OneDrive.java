/*
 * Exposes a JAX-RS resource under /drive that forwards OneDrive file and folder operations to
 * Microsoft Graph v1.0 for the account named by the request. Each handler builds a Graph URL from
 * its path and query parameters and gets an Office365ApiCallUtils from getOffice365Utils. It sends
 * the call through processRequestNew and returns the wrapper's "code" as the HTTP status, with the
 * wrapper JSON as the body. Listing handlers share urlParams for paging, ordering and filtering,
 * and nextLink for following a Graph continuation link. fileFilter narrows a fetched page by file
 * extension. Handlers keep their working URL, response, status and response type in instance
 * fields rather than locals, and the download handlers stream content straight to the servlet
 * response instead of returning an entity.
 */
package com.zoho.gadgets.client.microsoft.v1;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zc.server.util.ServiceUtil;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.microsoft.Office365ApiCallUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root path for every handler below. Where a literal segment and a template overlap, such as
 * /items/recent and /items/{fileId}, JAX-RS prefers the pattern with more literal characters, so
 * 'recent' and 'sharedWithMe' reach their own handlers rather than being taken as file IDs.
 */
@Path("/drive")
public class Office365OneDrive {

    /**
     * Graph request URL for the current call; each handler assigns a fresh base URL before
     * extending it, so nothing from an earlier call leaks into the path.
     */
    String url = "";
    /**
     * Wrapper JSON from processRequestNew; handlers read its "code" for the status and, on
     * success, its "response" object for the Graph payload.
     */
    JSONObject responseData;
    /**
     * Scope name passed unchanged on every Graph call, together with outlookService.
     */
    String scope = "files";
    /**
     * Replaced in each handler by getOffice365Utils before any Graph call, so it always reflects
     * the current request's zservice and emailId.
     */
    Office365ApiCallUtils officeUtils;
    /**
     * Service name handed to Office365ApiCallUtils with every request and stream call.
     */
    String outlookService = "graph";

    final String contentType = "application/json;charset=UTF-8";
    /**
     * Defaults to "gadgets" when response_type is absent; only that exact value triggers the
     * odata.metadata cleanup on a 200 reply.
     */
    String responseType = null;
    /**
     * Raw body forwarded by the two preview handlers without parsing.
     */
    String requestBody = null;
    /**
     * HTTP status sent back, normally copied from the wrapper's "code"; set to 400 or 500 when an
     * error wrapper is built locally.
     */
    int status = 0;
    /**
     * Replaced by the comma-split fileExtensions parameter whenever that parameter is non-empty,
     * then handed to fileFilter.
     */
    List<String> fileExtensionsList = new ArrayList<String>();

    public static final Logger LOGGER = Logger.getLogger(Office365OneDrive.class.getName());

    /**
     * Fetches the root item of the user's drive, trimmed by $select to id and name only.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getDriveRoot(@Context HttpServletRequest request) throws JSONException {
        officeUtils = getOffice365Utils(request);
        request.getParameter("search");
        url = "https://graph.microsoft.com/v1.0/me/drive/root";
        responseType = request.getParameter("response_type");
        // Only a missing parameter becomes "gadgets"; any supplied value, even an empty string, is
        // kept and so skips the cleanup below.
        responseType = (responseType == null) ? "gadgets" : responseType;

        url += "?$select=id,name";
        // The wrapper carries the Graph status under "code"; getInt throws JSONException if that
        // key is absent, which this method declares rather than catches.
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        // Cleanup runs only for exactly 200 in gadgets mode; any other code, success or not,
        // returns the payload untouched.
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            // The payload object was changed in place, so this put stores the same object back
            // under "response".
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    /**
     * Returns the drive resource itself rather than its root item, with no $select, so every drive
     * property Graph sends is passed on.
     */
    @GET
    @Path("/me")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getDrive(@Context HttpServletRequest request) throws JSONException {
        officeUtils = getOffice365Utils(request);
        request.getParameter("search");
        url = "https://graph.microsoft.com/v1.0/me/drive";
        responseType = request.getParameter("response_type");
        responseType = (responseType == null) ? "gadgets" : responseType;
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // without limit param it will return only top 200 records
    @GET
    @Path("/children")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getChildFiles(@Context HttpServletRequest request) throws JSONException {
        // Lists the root's children, or runs a search under the root when search is given, then
        // optionally narrows the page by extension.
        officeUtils = getOffice365Utils(request);
        String search = request.getParameter("search");

        url = "https://graph.microsoft.com/v1.0/me/drive/root/children";
        // An empty search string counts as no search, leaving the plain children listing.
        if (search != null && !search.equals("")) {
            try {
                // Swaps the children segment for a search call under root. For example, search "q1
                // report" encodes to "q1+report", giving .../me/drive/root/search(q='q1+report').
                url = url.replace("/children", "/search(q='" + java.net.URLEncoder.encode(search, "UTF-8") + "')");
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported by the Java platform, so this branch is not expected
                // to run; if it did, the plain children URL would stay in use.
                LOGGER.log(Level.SEVERE, "Exception in search", ex);
            }
        }
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;

        // A valid nextlink replaces the whole URL, dropping search and urlParams, because the
        // Graph continuation link is sent as is; nextLink rereads the parameter on each of its
        // three calls.
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        // Filtering runs on the page already fetched, so a page can hold fewer items than the
        // requested limit. For example, fileExtensions "pdf,docx" keeps only those files plus all
        // folders.
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        // Status is read after filtering; fileFilter never changes "code", so the Graph status
        // survives.
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //without select param it will return all the values
    @GET
    @Path("/items/{fileId}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getaFile(@PathParam("fileId") String fileId, @Context HttpServletRequest request) throws JSONException {
        // Fetches one item's metadata. For example, select "name,size" gives
        // .../items/ABC?$select=name,size.
        officeUtils = getOffice365Utils(request);
        String select = request.getParameter("select");
        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + fileId;
        responseType = request.getParameter("response_type");
        responseType = (responseType == null) ? "gadgets" : responseType;
        url = (select != null && !select.equals("")) ? (url + "?$select=" + select) : url;
        // A nextlink overrides the built URL completely, including the file ID and any $select.
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url;
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // without limit param it will return only top 200 records
    @GET
    @Path("/folder/{folderId}/children")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getFilesFromFolder(@PathParam("folderId") String folderId, @Context HttpServletRequest request) throws JSONException {
        // Same flow as the root listing but scoped to folderId; a search replaces "/children", so
        // the search runs under that folder as .../items/{folderId}/search(q='...').
        officeUtils = getOffice365Utils(request);
        String search = request.getParameter("search");

        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + folderId + "/children";
        if (search != null && !search.equals("")) {
            try {
                url = url.replace("/children", "/search(q='" + java.net.URLEncoder.encode(search, "UTF-8") + "')");
            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.SEVERE, "Exception in search", ex);
            }
        }
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;

        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // without limit param it will return only top 200 records
    @GET
    @Path("/items/recent")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getRecentFiles(@Context HttpServletRequest request) throws JSONException {
        // Lists the user's recent items with urlParams paging; this endpoint takes no search
        // parameter, and the extension filter works as in the folder listings.
        officeUtils = getOffice365Utils(request);

        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = "https://graph.microsoft.com/v1.0/me/drive/recent";
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // without limit param it will return only top 200 records
    @GET
    @Path("/items/sharedWithMe")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getSharewithMeFiles(@Context HttpServletRequest request) throws JSONException {
        // Lists items shared with the user; fileFilter decides folder status from the entry's
        // remoteItem when that object is present, so such entries can be kept as folders.
        officeUtils = getOffice365Utils(request);

        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = "https://graph.microsoft.com/v1.0/me/drive/sharedWithMe";
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //this will return the response in stream
    @GET
    @Path("/items/{fileId}/download")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response downloadFilesById(@PathParam("fileId") String fileId, @Context HttpServletRequest request, @Context HttpServletResponse resp) throws IOException {
        // Streams the item's raw content through the helper; response_type is read but plays no
        // part in the output.
        officeUtils = getOffice365Utils(request);

        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + fileId + "/content";
        // The helper writes the Graph reply directly to resp, headers and body included.
        officeUtils.printOffice365ResponseInStream(request, resp, url, outlookService, scope);
        // Null because the body has already been written to the servlet response, so no JAX-RS
        // entity is built here.
        return null;
    }

    @POST
    @Path("/folder")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createFolder(@Context HttpServletRequest request) throws JSONException {
        // Creates a folder under the drive root from the client's JSON body, such as
        // {"name":"Reports"}, after adding the folder facet Graph needs to create a folder rather
        // than a file.
        officeUtils = getOffice365Utils(request);
        try {
            String body = ServiceUtil.getBody(request);
            // A body that is not valid JSON throws JSONException, which the method declares, so it
            // escapes instead of reaching the IOException branch below.
            body = new JSONObject(body).put("folder", new JSONObject().put("@odata.type", "microsoft.graph.folder")).toString();
            responseType = request.getParameter("response_type");
            responseType = (null == responseType) ? "gadgets" : responseType;
            url = "https://graph.microsoft.com/v1.0/me/drive/root/children";
            // A nextlink, if given, becomes the POST target in place of root/children.
            url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url;
            responseData = officeUtils.processRequestNew("POST", url, body, null, outlookService, scope, request.getRequestURI(), "raw");
            status = responseData.getInt("code");
            // Cleanup runs only on code 200; other success codes return the payload unchanged.
            if (status == 200 && responseType.equals("gadgets")) {
                JSONObject response = responseData.getJSONObject("response");
                response.remove("odata.metadata");
                responseData.put("response", response);
            }
        } catch (IOException e) {
            // Reading the body failed, so a 400 error wrapper with "status" and "message" keys is
            // built through GadgetsUtil instead of calling Graph.
            JSONObject job = new JSONObject();
            job.put("status", "error");
            job.put("message", "Exception in reading request Body");
            status = 400;
            responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, job);
            LOGGER.log(Level.SEVERE, "Exception reading body", e);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    @POST
    @Path("/folder/{folderId}/folder")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getFolderFromFolder(@PathParam("folderId") String folderId, @Context HttpServletRequest request) throws JSONException {
        // Same as the root folder creation, but the POST goes to the children of folderId, so the
        // new folder is created inside that folder.
        officeUtils = getOffice365Utils(request);
        try {
            String body = ServiceUtil.getBody(request);
            body = new JSONObject(body).put("folder", new JSONObject().put("@odata.type", "microsoft.graph.folder")).toString();
            url = "https://graph.microsoft.com/v1.0/me/drive/items/" + folderId + "/children";
            responseType = request.getParameter("response_type");
            responseType = (null == responseType) ? "gadgets" : responseType;
            url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url;
            responseData = officeUtils.processRequestNew("POST", url, body, null, outlookService, scope, request.getRequestURI(), "raw");
            status = responseData.getInt("code");
            if (status == 200 && responseType.equals("gadgets")) {
                JSONObject response = responseData.getJSONObject("response");
                response.remove("odata.metadata");
                responseData.put("response", response);
            }
        } catch (IOException e) {
            JSONObject job = new JSONObject();
            job.put("status", "error");
            job.put("message", "Exception in reading request Body");
            status = 400;
            responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, job);
            LOGGER.log(Level.SEVERE, "Exception reading body", e);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // uploads each multipart file item into the parent folder
    @PUT
    @Path("/{parentId}/upload")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response uploadFiles(@PathParam("parentId") String parentId,
            @Context HttpServletRequest request) throws IOException, JSONException {

        // Uploads each multipart item as a simple PUT into parentId, reporting the first failure
        // if any item fails, else the last item's response.
        officeUtils = getOffice365Utils(request);
        String filename = request.getParameter("filename");
        String conflictBehavior = request.getParameter("conflictBehavior");

        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        File file = null;
        // Holds the caller's filename so each iteration can fall back to the item's own name; when
        // it is set, every item is uploaded under that same name.
        String requestedName = filename;
        // Records only the first failing response and its status, so later successes cannot hide
        // an earlier error.
        JSONObject failedData = null;
        int failedStatus = 0;
        // Cleared so that, after the loop, null means no item was processed and the 400 branch
        // answers.
        responseData = null;
        // The attribute holds the parsed upload items; when it is absent, no upload is attempted.
        if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            ArrayList<String> fileIds = new ArrayList();
            for (UploadedFileItem uploadedFileItem : filesList) {
                file = uploadedFileItem.getUploadedFile();
                filename = (requestedName != null && !requestedName.equals(""))
                        ? requestedName : uploadedFileItem.getFileName();
                // URLEncoder turns spaces into '+', so they are rewritten to %20, and ! ' ( ) ~
                // are restored to literals. For example, "my file (1).txt" becomes
                // "my%20file%20(1).txt".
                filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
                url = "https://graph.microsoft.com/v1.0/me/drive/items/" + parentId + "/children";
                // Names containing '(' use the ('name') addressing form; others are appended as a
                // path segment, such as .../children/a%20b.txt/content.
                if (filename.contains("(")) {
                    url = url + "('" + filename + "')/content";
                } else {
                    url = url + "/" + filename + "/content";
                }
                // conflictBehavior is appended as given, without encoding; for example, rename
                // adds ?@microsoft.graph.conflictBehavior=rename.
                url = url + ((conflictBehavior != null) ? "?@microsoft.graph.conflictBehavior=" + conflictBehavior : "");
                String s2 = "";
                // The whole file is read into memory before the PUT; an IOException here escapes
                // through the method's throws clause and ends the loop.
                byte[] fileContent = Files.readAllBytes(file.toPath());
                responseData = officeUtils.processRequestNew("PUT", url, fileContent, null, outlookService, scope, request.getRequestURI(), "raw");
                status = responseData.getInt("code");
                // Any code outside 200–299 counts as a failure. For example, with three files
                // where the second returns 409 and the third 200, the reply is the second file's
                // 409.
                if ((status < 200 || status >= 300) && failedData == null) {
                    failedData = responseData;
                    failedStatus = status;
                }
                // Cleanup applies only to items answered with exactly 200.
                if (status == 200 && responseType.equals("gadgets")) {
                    JSONObject response = responseData.getJSONObject("response");
                    response.remove("odata.metadata");
                    responseData.put("response", response);
                }
            }
        }
        // With no failure, responseData and status still hold the last item's result.
        if (failedData != null) {
            responseData = failedData;
            status = failedStatus;
        } else if (responseData == null) {
            JSONObject job = new JSONObject();
            job.put("status", "error");
            job.put("message", "No file found in request");
            status = 400;
            responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, job);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    @DELETE
    @Path("/items/{fileId}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response deleteFile(@PathParam("fileId") String fileId, @Context HttpServletRequest request) throws JSONException {
        // Deletes an item; urlParams is appended as on list calls, so the DELETE URL always
        // carries at least ?$top= with a value.
        officeUtils = getOffice365Utils(request);
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + fileId;
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("DELETE", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        // Cleanup runs only on exactly 200; any other code passes through as received.
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    @POST
    @Path("/items/{fileId}/preview")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response itemPreview(@Context HttpServletRequest request, @PathParam("fileId") String fileId) throws IOException {
        // Asks Graph for a preview of the item, forwarding the request body unparsed as the POST
        // payload.
        officeUtils = getOffice365Utils(request);
        responseType = (null == request.getParameter("response_type")) ? "gadgets" : request.getParameter("response_type");

        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + fileId + "/preview";
        requestBody = ServiceUtil.getBody(request);

        responseData = officeUtils.processRequestNew("POST", url, requestBody, null, outlookService, scope, request.getRequestURI(), "raw");

        status = responseData.getInt("code");
        // In gadgets mode the payload is stored back unchanged; no odata.metadata removal happens
        // in this handler.
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //this will return the response in stream
    @GET
    @Path("/items/{fileId}/content")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response changeFileFormatandDownloadById(@PathParam("fileId") String fileId, @Context HttpServletRequest request, @Context HttpServletResponse resp) throws IOException {
        // Streams the item's content, optionally converted. For example, format=pdf gives
        // .../items/{fileId}/content?format=pdf, passed to the stream helper.
        officeUtils = getOffice365Utils(request);

        responseType = null == request.getParameter("response_type") ? "gadgets" : request.getParameter("response_type");
        url = "https://graph.microsoft.com/v1.0/me/drive/items/" + fileId + "/content";
        String format = request.getParameter("format");
        // Any non-null format is appended as given, including an empty one.
        url = (format != null) ? url + "?format=" + format : url;
        officeUtils.printOffice365ResponseInStream(request, resp, url, outlookService, scope);
        return null;
    }

    @POST
    @Path("/{driveId}/items/{fileId}/preview")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response ItemPreviewByDriveId(@Context HttpServletRequest request, @PathParam("fileId") String fileId, @PathParam("driveId") String driveId) throws IOException {
        // Same as the preview handler above but addresses the item through /drives/{driveId}, so
        // items in another drive can be previewed.
        officeUtils = getOffice365Utils(request);

        responseType = null == request.getParameter("response_type") ? "gadgets" : request.getParameter("response_type");
        url = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + fileId + "/preview";
        requestBody = ServiceUtil.getBody(request);
        responseData = officeUtils.processRequestNew("POST", url, requestBody, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //this will return the response in stream
    @GET
    @Path("/{driveId}/items/{fileId}/content")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response changeFileFormatandDownloadByDriveId(@PathParam("fileId") String fileId, @PathParam("driveId") String driveId, @Context HttpServletRequest request, @Context HttpServletResponse resp) throws IOException {

        // Drive-scoped counterpart of the format download: the URL is built under
        // /drives/{driveId}, and the content is streamed to resp with no entity returned.
        officeUtils = getOffice365Utils(request);
        responseType = null == request.getParameter("response_type") ? "gadgets" : request.getParameter("response_type");
        url = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + fileId + "/content";
        String format = request.getParameter("format");
        url = (format != null) ? url + "?format=" + format : url;
        officeUtils.printOffice365ResponseInStream(request, resp, url, outlookService, scope);
        return null;
    }

    // without limit param it will return only top 200 records
    @GET
    @Path("/allchildren")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response searchInAllChildFiles(@Context HttpServletRequest request) throws JSONException {
        // Unlike the root children listing, a search here replaces "/root/children", so the query
        // runs over the whole drive: .../me/drive/search(q='...').
        officeUtils = getOffice365Utils(request);
        String search = request.getParameter("search");
        url = "https://graph.microsoft.com/v1.0/me/drive/root/children";
        if (search != null && !search.equals("")) {
            try {
                url = url.replace("/root/children", "/search(q='" + java.net.URLEncoder.encode(search, "UTF-8") + "')");
            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.SEVERE, "Exception in search", ex);
            }
        }
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;

        // Paging and filters come from urlParams unless a valid nextlink is supplied, in which
        // case that link is used as is.
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    /*
    creates an upload session for a resumable upload into the folder
    */
    @POST
    @Path("/items/{folderId}/resumableUpload")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createUploadSessionUsingFolderId(@Context HttpServletRequest request, @PathParam("folderId") String folderId) throws JSONException, IOException {
        // Creates a resumable upload session in folderId; filename is optional and encoded with
        // the same space and punctuation rules as the simple upload.
        String filename = request.getParameter("filename");
        if (filename != null) {
            filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        }
        // For example, folder F and "a b.txt" give
        // .../me/drive/items/F:/a%20b.txt:/createUploadSession; without a filename, the session
        // URL is built on the folder path alone.
        url = "https://graph.microsoft.com/v1.0" + ((filename != null) ? "/me/drive/items/" + folderId + ":/" + filename + ":/createUploadSession" : "/me/drive/items/" + folderId + ":/createUploadSession");
        String conflictBehavior = request.getParameter("conflictBehavior");
        url = (conflictBehavior != null) ? url + "?@microsoft.graph.conflictBehavior=" + conflictBehavior : url;

        // The helper is created after the URL is built, which is still before its only use.
        officeUtils = getOffice365Utils(request);
        // The body is forwarded unparsed as the session request payload.
        String body = ServiceUtil.getBody(request);

        responseData = officeUtils.processRequestNew("POST", url, body, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        // No response_type handling here; the payload is re-stored as is, and a missing "response"
        // throws JSONException, which the method declares.
        JSONObject response = responseData.getJSONObject("response");
        responseData.put("response", response);
        return Response.status(status).entity(responseData.toString()).build();
    }

    //create upload session for shared folder
    @POST
    @Path("/{driveId}/items/{folderId}/resumableUpload")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createUploadSessionForSharedFolder(@Context HttpServletRequest request, @PathParam("driveId") String driveId, @PathParam("folderId") String folderId) throws JSONException, IOException {
        // Drive-scoped session creation: the URL is built under /drives/{driveId}, and no
        // conflictBehavior query is added.
        String filename = request.getParameter("filename");
        if (filename != null) {
            filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        }
        url = "https://graph.microsoft.com/v1.0" + ((filename != null) ? "/drives/" + driveId + "/items/" + folderId + ":/" + filename + ":/createUploadSession" : "/drives/" + driveId + "/items/" + folderId + ":/createUploadSession");
        officeUtils = getOffice365Utils(request);
        String body = ServiceUtil.getBody(request);

        responseData = officeUtils.processRequestNew("POST", url, body, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        JSONObject response = responseData.getJSONObject("response");
        responseData.put("response", response);
        return Response.status(status).entity(responseData.toString()).build();
    }

    // List items in shared folder
    @GET
    @Path("/{driveId}/items/{folderId}/children")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getFilesFromSharedFolder(@PathParam("folderId") String folderId, @PathParam("driveId") String driveId, @Context HttpServletRequest request) {
        // Lists a folder's children in another drive through /me/drives/{driveId}, with the same
        // paging, nextlink and extension filtering as the other listings.
        officeUtils = getOffice365Utils(request);
        url = "https://graph.microsoft.com/v1.0/me/drives/" + driveId + "/items/" + folderId + "/children";
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url + urlParams(request);
        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        String fileExtnList = request.getParameter("fileExtensions");
        if (fileExtnList != null && !fileExtnList.equals("")) {
            fileExtensionsList = Arrays.asList(fileExtnList.split(","));
            responseData = fileFilter(responseData, fileExtensionsList);
        }
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //Get item in shared folder
    @GET
    @Path("/{driveId}/items/{folderId}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getFileFromSharedFolder(@PathParam("folderId") String folderId, @PathParam("driveId") String driveId, @Context HttpServletRequest request) {
        // Fetches a single item's metadata in another drive; a valid nextlink replaces the whole
        // URL.
        officeUtils = getOffice365Utils(request);
        url = "https://graph.microsoft.com/v1.0/me/drives/" + driveId + "/items/" + folderId;
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url;

        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    // uploads each multipart file item into the shared folder
    @PUT
    @Path("/{driveId}/items/{folderId}/upload")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response uploadFilesToSharedFolder(@PathParam("driveId") String driveId,
            @PathParam("folderId") String folderId, @Context HttpServletRequest request) {

        // Uploads each multipart item into a folder of another drive, with per-item error handling
        // so one failing item does not stop the rest.
        officeUtils = getOffice365Utils(request);
        String filename = request.getParameter("filename");
        String conflictBehavior = request.getParameter("conflictBehavior");

        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        File file = null;
        String requestedName = filename;
        JSONObject failedData = null;
        int failedStatus = 0;
        responseData = null;
        if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");

            for (UploadedFileItem uploadedFileItem : filesList) {
                try {
                    file = uploadedFileItem.getUploadedFile();
                    filename = (requestedName != null && !requestedName.equals(""))
                            ? requestedName : uploadedFileItem.getFileName();
                    filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
                    // Uses the colon path form. For example, drive D, folder F and "a b.txt" give
                    // .../me/drives/D/items/F:/a%20b.txt:/content; names with '(' use the ('name')
                    // form instead.
                    url = "https://graph.microsoft.com/v1.0/me/drives/" + driveId + "/items/" + folderId + ":";
                    if (filename.contains("(")) {
                        url = url + "('" + filename + "'):/content";
                    } else {
                        url = url + "/" + filename + ":/content";
                    }
                    url = url + ((conflictBehavior != null) ? "?@microsoft.graph.conflictBehavior=" + conflictBehavior : "");
                    byte[] fileContent = Files.readAllBytes(file.toPath());
                    responseData = officeUtils.processRequestNew("PUT", url, fileContent, null, outlookService, scope, request.getRequestURI(), "raw");
                    status = responseData.getInt("code");
                    // As in the simple upload, only the first response outside 200–299 is kept for
                    // the final reply.
                    if ((status < 200 || status >= 300) && failedData == null) {
                        failedData = responseData;
                        failedStatus = status;
                    }
                    if (status == 200 && responseType.equals("gadgets")) {
                        JSONObject response = responseData.getJSONObject("response");
                        response.remove("odata.metadata");
                        responseData.put("response", response);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    if (failedData == null) {
                        JSONObject job = new JSONObject();
                        job.put("status", "error");
                        job.put("message", "Exception in uploading file");
                        failedStatus = 500;
                        failedData = GadgetsUtil.getGadgetsResponse("error", failedStatus, request.getRequestURI(), responseType, job);
                    }
                }
            }
        }
        // A recorded failure wins over later successes; otherwise the last item's response stands,
        // or 400 if no item was processed.
        if (failedData != null) {
            responseData = failedData;
            status = failedStatus;
        } else if (responseData == null) {
            JSONObject job = new JSONObject();
            job.put("status", "error");
            job.put("message", "No file found in request");
            status = 400;
            responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, job);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    //Get permission for shared folder
    @GET
    @Path("/{driveId}/items/{folderId}/permissions")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getPermissionForSharedFolder(@PathParam("folderId") String folderId, @PathParam("driveId") String driveId, @Context HttpServletRequest request) {
        // Reads the permissions of an item in another drive; a valid nextlink replaces the built
        // URL.
        officeUtils = getOffice365Utils(request);
        url = "https://graph.microsoft.com/v1.0/me/drives/" + driveId + "/items/" + folderId + "/permissions";
        responseType = request.getParameter("response_type");
        responseType = (null == responseType) ? "gadgets" : responseType;
        url = (nextLink(request) != null && !nextLink(request).equals("")) ? nextLink(request) : url;

        responseData = officeUtils.processRequestNew("GET", url, null, null, outlookService, scope, request.getRequestURI(), "raw");
        status = responseData.getInt("code");
        if (status == 200 && responseType.equals("gadgets")) {
            JSONObject response = responseData.getJSONObject("response");
            response.remove("odata.metadata");
            responseData.put("response", response);
        }
        return Response.status(status).entity(responseData.toString()).build();
    }

    /**
     * Builds the OData query string for listings. For example, an empty limit, start=21 and
     * orderBy "name desc" give ?$top=200&$orderby=name+desc&$skip=20.
     */
    public String urlParams(HttpServletRequest req) {
        String limit = req.getParameter("limit");
        String start = req.getParameter("start");
        String orderBy = req.getParameter("orderBy");
        String select = req.getParameter("select");
        req.getParameter("search");
        String filter = req.getParameter("filter");
        String url = "";
        // $top is always present and defaults to 200 when limit is missing or empty.
        limit = (limit == null || limit.equals("")) ? "200" : limit;
        url += "?$top=" + limit;
        // select is appended as given, without encoding.
        url = (select != null && !select.equals("")) ? url + "&select=" + select : url;
        if (filter != null && !filter.equals("")) {
            try {
                // The filter expression is URL-encoded, so spaces and quotes survive in the query
                // string.
                url = url + "&$filter=" + URLEncoder.encode(filter, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.INFO, "EXCEPTION", ex);
            }
        }
        if (orderBy != null && !orderBy.equals("")) {
            try {
                url = url + "&$orderby=" + URLEncoder.encode(orderBy, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.SEVERE, "Exception in encoding", ex);
            }
        }
        // start is one-based: "1" gives $skip=0, "11" gives $skip=10, and "0" adds nothing. A
        // non-numeric start makes Integer.parseInt throw NumberFormatException out of this method.
        if (start != null && !start.equals("") && !start.equals("0")) {
            start = (Integer.parseInt(start) - 1) + "";
            url = url + "&$skip=" + start;
        }
        return url;
    }

    /**
     * Accepts only an absolute link under the Graph base URL; anything else yields null, and
     * callers then fall back to the URL they built.
     */
    public String nextLink(HttpServletRequest req) {
        String link = req.getParameter("nextlink");
        return (link != null && link.startsWith("https://graph.microsoft.com/")) ? link : null;
    }

    /**
     * Creates a new helper on each call from the zservice and emailId parameters; missing
     * parameters are passed on as null.
     */
    public Office365ApiCallUtils getOffice365Utils(HttpServletRequest req) {
        String zservice = req.getParameter("zservice");
        String email = req.getParameter("emailId");
        return new Office365ApiCallUtils(zservice, email);
    }

    /**
     * Keeps only the entries of response.value whose extension is listed, plus every folder, and
     * returns the same wrapper object.
     */
    public JSONObject fileFilter(JSONObject responseData, List fileExtensionsList) {
        try {
            JSONObject res = responseData.getJSONObject("response");
            JSONArray values = res.getJSONArray("value");
            JSONArray newValues = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                // Every entry must carry a "name"; a missing one throws and ends filtering through
                // the catch below.
                String fileName = values.getJSONObject(i).getString("name");
                Boolean folder = values.getJSONObject(i).has("folder"); // folder key - to pass files and folder both
                // The text after the last dot, lowercased: "Report.PDF" gives "pdf", and a name
                // with no dot such as "README" gives "readme". List entries are compared as given,
                // so only lowercase entries can match.
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                JSONObject remoteItem = values.getJSONObject(i).optJSONObject("remoteItem");
                // When remoteItem is present, its folder key alone decides whether the entry
                // counts as a folder.
                folder = remoteItem != null ? remoteItem.has("folder") : folder;

                // Folders are kept whatever the extension list holds, so callers can still browse
                // into them.
                if (fileExtensionsList.contains(fileExtension) || folder) {
                    newValues.put(values.getJSONObject(i));
                }
            }
            // The new array replaces "value" inside the same response object, changing
            // responseData in place.
            responseData.put("response", res.put("value", newValues));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception reading body", e);
        }
        return responseData;
    }
}
