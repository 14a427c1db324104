/*
 * Proxies SharePoint site, list and drive requests under /sites to Microsoft Graph and returns
 * Graph's JSON, or streamed file content, to the caller. Each endpoint first writes the target
 * Graph address into the shared url field. Most endpoints then call makeRequest, which copies
 * query parameters into instance fields, appends paging and OData options for GET, sends the call
 * through Office365ApiCallUtils and can keep only items with chosen file extensions. Because the
 * steps pass state through these fields, url must be set before makeRequest, and
 * getParametersAndInitialize must run before processFilters or any use of officeUtils.
 */
package com.zoho.gadgets.client.microsoft.v1;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zc.server.util.ServiceUtil;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.gadgets.server.util.microsoft.Office365ApiCallUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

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
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/sites")
public class Office365SharePoint
{
	/**
	 * Scope string passed with every Office365ApiCallUtils call made here.
	 */
	String scope = "sites";
	String zservice = null;
	JSONObject responseData = null;
	String email = null;
	String url = null;
	String responseType = null;
	JSONObject headers = null;

	/**
	 * Raw query parameter values, reassigned by getParametersAndInitialize and turned into URL
	 * options by processFilters; each is null when its parameter is absent.
	 */
	String nextlink = null, top = null, start = null, select = null, search = null, filter = null, expand =null;
	List<String> fileExtensionsList = new ArrayList<>();
	/**
	 * Starts at 500 and is overwritten by the "code" field of each Graph result; upload endpoints
	 * report it as is when no file gets processed.
	 */
	int status = 500;
	Office365ApiCallUtils officeUtils = null;
	final String contentType                = "application/json;charset=UTF-8";

	/**
	 * Expects url to hold the full Graph address already; isParamAdded says whether url already
	 * carries a "?" query, so processFilters knows whether to join with "&" or "?". The HTTP
	 * status of the returned Response is taken from the "code" field of the Graph result.
	 */
	private Response makeRequest(HttpServletRequest request, String method, boolean isParamAdded, String body, String outlookService)
	{
		getParametersAndInitialize(request);

		// Only GET calls get paging and query options; POST and DELETE go to url exactly as the
		// caller built it.
		if (method.equals("GET"))
		{
			processFilters(isParamAdded);
		}
		responseData = officeUtils.processRequestNew(method, url, body, headers, outlookService, scope, request.getRequestURI(), responseType);
		status = responseData.getInt("code");

		// A comma list such as "pdf,docx" becomes ["pdf","docx"]; item extensions are lowercased
		// before matching, so list entries only match in lowercase.
		String fileExtnList = request.getParameter("fileExtensions");

		if (method.equals("GET") && (fileExtnList != null && !fileExtnList.equals("")))
		{
			fileExtensionsList = Arrays.asList(fileExtnList.split(","));
			responseData = fileFilter(responseData, fileExtensionsList);
		}

		return Response.status(status).entity(responseData.toString()).build();
	}

	/**
	 * Reassigns every query field on each call, so an absent parameter becomes null, and creates
	 * the Office365ApiCallUtils instance the callers use next.
	 */
	private void getParametersAndInitialize(HttpServletRequest request)
	{
		zservice = request.getParameter("zservice");
		email = request.getParameter("emailId");
		responseType = request.getParameter("response_type");
		start = request.getParameter("start");
		search = request.getParameter("search");
		expand = request.getParameter("expand");
		top = request.getParameter("top");
		select = request.getParameter("select");
		filter = request.getParameter("filter");
		nextlink = request.getParameter("nextlink");

		// Without response_type the "gadgets" format is used, which the upload and shared-files
		// paths check before removing odata.metadata.
		if (responseType == null)
		{
			responseType = "gadgets";
		}
		officeUtils = new Office365ApiCallUtils();
	}

	/**
	 * Builds the OData query on url from the parameter fields; when nextlink is given, that link
	 * replaces the query and no other option is added.
	 */
	private void processFilters(boolean isParamsAdded)
	{
		if (nextlink == null)
		{
			// Page size defaults to 200 when top is absent or empty.
			if (top == null || top.isEmpty())
			{
				top = "200";
			}
			// getAllSites may already have added "?search=...", in which case $top is joined with
			// "&"; otherwise it opens the query with "?".
			if (isParamsAdded)
			{
				url += "&$top=" + top;
			} else
			{
				url = url + "?$top=" + top;
			}
			// start is one-based and becomes a zero-based $skip: start=21 gives $skip=20, start=1
			// gives $skip=0, and start=0 adds nothing; a non-numeric value makes parseInt throw
			// NumberFormatException.
			if (start != null && !start.isEmpty() && !start.equals("0"))
			{
				start = String.valueOf(Integer.parseInt(start) - 1);
				url += "&$skip=" + start;
			}
			if (select != null && !select.isEmpty())
			{
				url += "&$select=" + select;
			}
			// Skipped when url already has a search term, as after getAllSites, so the term is not
			// sent twice.
			if (search != null && !search.isEmpty() && !url.contains("search="))
			{
				search = GadgetsUtil.encodeURIComponent(search);
				url += "&$search=" + search;
			}
			// expand is appended as given, without a $ prefix and without encoding.
			if (expand!=null)
			{
				url += "&expand=" + expand;
			}
			if (filter != null)
			{
				// Rewrites the equals form into OData syntax: "equals(name,foo)" loses "equals(",
				// then every ")", then each "," becomes " eq ", giving "name eq foo". Every ")"
				// and "," anywhere in the filter is changed this way.
				if(filter.contains("equals("))
				{
					filter = filter.replace("equals(","").replace(")","").replace(",", " eq ");
				}
				url += "&$filter=" + GadgetsUtil.encodeURIComponent(filter);				
				
			}
		} else
		{
			// A nextlink is used only when it points at the Graph host; any other value leaves url
			// as the caller built it, with no query options at all.
			if (!nextlink.isEmpty() && nextlink.startsWith("https://graph.microsoft.com/"))
			{
				url = nextlink;
			}
		}
	}

	/**
	 * A search parameter is sent as "?search=" and sets isParamAdded, so processFilters continues
	 * with "&" and does not add $search again.
	 */
	@GET
	@Produces("application/json;charset=UTF-8")
	public Response getAllSites(@Context HttpServletRequest request)
	{
		url = "https://graph.microsoft.com/v1.0/sites";
		boolean isParamAdded = false;
		String searchStr = request.getParameter("search");
		if (searchStr != null)
		{
			url += "?search=" + GadgetsUtil.encodeURIComponent(searchStr);
			isParamAdded = true;
		}
		return makeRequest(request, "GET", isParamAdded, null, "graph");
	}

	@GET
	@Path("/root")
	@Produces("application/json;charset=UTF-8")
	public Response getRootSite(@Context HttpServletRequest request)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/subsites")
	@Produces("application/json;charset=UTF-8")
	public Response getSubsitesBySiteId(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/sites";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/lists")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteLists(@Context HttpServletRequest request)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/lists";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/lists/{listId}")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListByListId(@Context HttpServletRequest request, @PathParam("listId") String listId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/lists/" + listId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/lists/{listId}/items")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListItemsByListId(@Context HttpServletRequest request, @PathParam("listId") String listId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/lists/" + listId + "/items";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/lists/{listId}/items/{itemId}")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListItemByListId(@Context HttpServletRequest request, @PathParam("listId") String listId, @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/lists/" + listId + "/items/" + itemId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	/**
	 * Streams the file content straight into the servlet response and returns null, since the body
	 * has already been written; getParametersAndInitialize must run first because it creates
	 * officeUtils.
	 */
	@GET
	@Path("/lists/{listId}/items/{itemId}/download")
	@Produces("application/octet-stream")
	public Response downloadSiteListItemByListId(@Context HttpServletRequest request,@Context HttpServletResponse response, @PathParam("listId") String listId, @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/lists/" + listId + "/items/" + itemId;
		url+="/driveItem/content";
		getParametersAndInitialize(request);
		officeUtils.printOffice365ResponseInStream(request,response,url, "graph", scope);
		return null;
	}

	/**
	 * Same listing as the root-site variant above, but for the site named by siteId.
	 */
	@GET
	@Path("/{siteId}/lists")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteLists(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("{siteId}/lists/{listId}")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListByListId(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("listId") String listId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists/" + listId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/lists/{listId}/items")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListItemsByListId(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("listId") String listId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists/" + listId + "/items";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/lists/{listId}/items/{itemId}")
	@Produces("application/json;charset=UTF-8")
	public Response getSiteListItemByListId(@Context HttpServletRequest request,@PathParam("listId") String listId, @PathParam("siteId") String siteId,   @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists/" + listId + "/items/" + itemId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/lists/{listId}/items/{itemId}/download")
	@Produces("application/octet-stream")
	public Response downloadSiteListItemByListId(@Context HttpServletRequest request,@Context HttpServletResponse response, @PathParam("siteId") String siteId, @PathParam("listId") String listId,  @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/lists/" + listId + "/items/" + itemId;
		url+="/driveItem/content";
		getParametersAndInitialize(request);
		officeUtils.printOffice365ResponseInStream(request,response,url, "graph", scope);
		return null;
	}

	/**
	 * The request body is forwarded to Graph unchanged; POST skips processFilters, so no paging
	 * options are added.
	 */
	@POST
	@Path("/{siteId}/lists")
	@Produces("application/json;charset=UTF-8")
	public Response createListBySiteId(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists";
		String body = ServiceUtil.getRequestBody(request);
		return makeRequest(request, "POST", false, body, "graph");
	}

	@POST
	@Path("/{siteId}/lists/{listId}/items")
	@Produces("application/json;charset=UTF-8")
	public Response createListItemBySiteId(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("listId") String listId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists/" + listId + "/items";
		String body = ServiceUtil.getRequestBody(request);
		return makeRequest(request, "POST", false, body, "graph");
	}

	@DELETE
	@Path("/{siteId}/lists/{listId}/items/{itemId}")
	@Produces("application/json;charset=UTF-8")
	public Response deleteItemByItemId(@Context HttpServletRequest request, @PathParam("listId") String listId, @PathParam("siteId") String siteId,  @PathParam("itemId") String itemId )
	{
		url = "https://graph.microsoft.com/v1.0/sites/" + siteId + "/lists/" + listId + "/items/" + itemId;
		return makeRequest(request, "DELETE", false, null, "graph");
	}

	/**
	 * Uploads each multipart file into the list's drive by path; responseData starts as an error
	 * carrying the current status, so a request with no multipart list gets that error. Each file
	 * replaces url and responseData, so the response reflects the last file.
	 */
	@PUT
	@Path("/{siteId}/lists/{listId}/items/upload")
	@Produces("application/json;charset=UTF-8")
	public Response uploadListItemByListId(@Context HttpServletRequest request, @PathParam("listId") String listId, @PathParam("siteId") String siteId)
	{
		File file = null;
		String filenameParam = request.getParameter("filename");
		String filename = null;
		// sets responseType and creates officeUtils, both used below
		getParametersAndInitialize(request);
		responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, GadgetsUtil.createErrorMessage("file upload failed"));
		if (request.getAttribute("MULTIPART_FORM_REQUEST") != null)
		{
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			for (UploadedFileItem uploadedFileItem : filesList)
			{
				try
				{
					file = uploadedFileItem.getUploadedFile();
					filename = (filenameParam == null || filenameParam.equals("")) ? uploadedFileItem.getFileName() : filenameParam;
					// URLEncoder writes spaces as "+" and escapes !'()~, so those are turned back:
					// "my report (1).pdf" becomes "my+report+%281%29.pdf" and then
					// "my%20report%20(1).pdf".
					filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
					url = "https://graph.microsoft.com/v1.0/sites/" +siteId+"/lists/"+listId+"/" +"drive/items/root:/" + filename + ":/content";
					byte[] fileContent = Files.readAllBytes(file.toPath());
					// Requested as "raw"; the gadgets cleanup below is done here instead, removing
					// odata.metadata only on a 200 result.
					responseData = officeUtils.processRequestNew("PUT", url, fileContent, null, "graph", scope, request.getRequestURI(), "raw");
					status = responseData.getInt("code");
					if (status == 200 && responseType.equals("gadgets"))
					{
						JSONObject response = responseData.getJSONObject("response");
						response.remove("odata.metadata");
						responseData.put("response", response);
					}
				} catch (IOException e)
				{
					// After an IOException the loop moves on and responseData keeps its earlier
					// value.
					GadgetsLogger.LOGGER.log(Level.SEVERE, "IO Exception", e);
				}
			}
		}
		return Response.status(status).entity(responseData.toString()).build();
	}

	@GET
	@Path("/{siteId}/drives")
	@Produces("application/json;charset=UTF-8")
	public Response getDrivesBySiteId(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/drives")
	@Produces("application/json;charset=UTF-8")
	public Response getDrivesInRootSite(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/drives";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/drives/{driveId}")
	@Produces("application/json;charset=UTF-8")
	public Response getDriveByDriveId(@Context HttpServletRequest request,@PathParam("siteId") String siteId, @PathParam("driveId") String driveId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/"+driveId;
		return makeRequest(request, "GET", false, null, "graph");
	}
	@GET
	@Path("/drives/{driveId}")
	@Produces("application/json;charset=UTF-8")
	public Response getRootDriveByDriveId(@Context HttpServletRequest request, @PathParam("driveId") String driveId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/drives/"+driveId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/drives/{driveId}/items")
	@Produces("application/json;charset=UTF-8")
	public Response getDriveItems(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("driveId") String driveId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/root/children";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/drives/{driveId}/items")
	@Produces("application/json;charset=UTF-8")
	public Response getDriveItemsInRootSite(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("driveId") String driveId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/root/drives/" + driveId + "/items/root/children";
		return makeRequest(request, "GET", false, null, "graph");
	}


	@GET
	@Path("/{siteId}/drives/{driveId}/items/{itemId}")
	@Produces("application/json;charset=UTF-8")
	public Response getDriveItemByItemId(@Context HttpServletRequest request,@PathParam("siteId") String siteId,  @PathParam("driveId") String driveId, @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId;
		return makeRequest(request, "GET", false, null, "graph");
	}

	@GET
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/children")
	@Produces("application/json;charset=UTF-8")
	public Response getDriveItemChildrenByItemId(@Context HttpServletRequest request,@PathParam("siteId") String siteId, @PathParam("driveId") String driveId, @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId + "/children";
		return makeRequest(request, "GET", false, null, "graph");
	}

	@POST
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/children")
	@Produces("application/json;charset=UTF-8")
	public Response createDriveItemByItemId(@Context HttpServletRequest request,  @PathParam("siteId") String siteId, @PathParam("driveId") String driveId, @PathParam("itemId") String itemId)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId + "/children";
		String body = ServiceUtil.getRequestBody(request);
		return makeRequest(request, "POST", false, body, "graph");
	}

	@GET
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/content")
	@Produces("application/octet-stream")
	public Response getDriveItemContentByItemId(@Context HttpServletRequest request,  @PathParam("siteId") String siteId, @PathParam("driveId") String driveId, @PathParam("itemId") String itemId,@Context HttpServletResponse response)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId + "/content";
		return new Office365ApiCallUtils().printOffice365ResponseInOutputStream(request, response, url, "graph", scope);
	}

	/**
	 * Uploads each multipart file below the drive item itemId, optionally with a Graph conflict
	 * behavior; files of 4000000 bytes or more are refused with 400, but the loop goes on, so a
	 * later file's result can replace that error.
	 */
	@PUT
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/upload")
	@Produces("application/json;charset=UTF-8")
	public Response uploadFiles(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("driveId") String driveId, @PathParam("itemId") String itemId)
	{
		File file = null;
		String filenameParam = request.getParameter("filename");
		String filename = null;
		String conflictBehavior = request.getParameter("conflictBehavior");
		// Reads response_type directly instead of calling getParametersAndInitialize; officeUtils
		// is created per file further down.
		responseType = request.getParameter("response_type");
		if(responseType==null)
		{
			responseType = "gadgets";
		}
		responseData = GadgetsUtil.getGadgetsResponse("error", status, request.getRequestURI(), responseType, GadgetsUtil.createErrorMessage("file upload failed"));
		if (request.getAttribute("MULTIPART_FORM_REQUEST") != null)
		{
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			for (UploadedFileItem uploadedFileItem : filesList)
			{
				if (uploadedFileItem.getFileSize() < 4000000L)
				{
					try
					{
						file = uploadedFileItem.getUploadedFile();
						filename = (filenameParam == null || filenameParam.equals("")) ? uploadedFileItem.getFileName() : filenameParam;
						filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
						url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId +":";
						// A name that still has "(" after encoding is addressed as
						// items/{itemId}:('a(1).txt'):/content; other names use
						// items/{itemId}:/a.txt:/content.
						if (filename.contains("("))
						{
							url += "('" + filename + "'):/content";
						}else {
							url += "/" + filename + ":/content";
						}
						// A value such as "rename" is sent as the
						// @microsoft.graph.conflictBehavior query option; without the parameter
						// nothing is added.
						url += (conflictBehavior!=null) ? "?@microsoft.graph.conflictBehavior="+conflictBehavior : "";
						byte[] fileContent = Files.readAllBytes(file.toPath());
						officeUtils = new Office365ApiCallUtils();
						responseData = officeUtils.processRequestNew("PUT", url, fileContent, null, "graph", scope, request.getRequestURI(),"raw");
						status = responseData.getInt("code");
						if (status == 200 && responseType.equals("gadgets"))
						{
							JSONObject response = responseData.getJSONObject("response");
							response.remove("odata.metadata");
							responseData.put("response", response);
						}
					} catch (IOException e)
					{
						GadgetsLogger.LOGGER.log(Level.SEVERE, "IO Exception", e);
					}	
				} else
				{
					status = 400;
					responseData = GadgetsUtil.getGadgetsResponse("error", 400, request.getRequestURI(), responseType, GadgetsUtil.createErrorMessage("uploaded file size cannot exceed 4MB"));
				}				
			}
		}
		return Response.status(status).entity(responseData.toString()).build();
	}
	
	/**
	 * Asks Graph for an upload session, for a named child of itemId when filename is given, else
	 * on itemId itself; the request body is forwarded unchanged.
	 */
	@POST
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/resumableupload")
	@Produces("application/json;charset=UTF-8")
	public Response createUploadSessionForDriveItems(@Context HttpServletRequest request, @PathParam("siteId") String siteId, @PathParam("driveId") String driveId, @PathParam("itemId") String itemId)
	{
		String filename = request.getParameter("filename");
		if(filename!=null)
		{
			try
			{
				filename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
			}catch(Exception e)
			{
				// If encoding throws, the filename is used as given in the URL.
				GadgetsLogger.LOGGER.log(Level.SEVERE,"Exception in encoding",e);
			}
		}
		url = "https://graph.microsoft.com/v1.0" +(filename!=null? "/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId + ":/"+ filename + ":/createUploadSession":"/sites/"+siteId+"/drives/" + driveId + "/items/" + itemId + ":/createUploadSession");
		String body = ServiceUtil.getRequestBody(request);
		return makeRequest(request, "POST", false, body, "graph");
	}

	@GET
	@Path("/{siteId}/sharedwithus")
	@Produces("application/json;charset=UTF-8")
	public Response getSharedWithUsFiles(@Context HttpServletRequest request, @PathParam("siteId") String siteId)
	{
		// getParametersAndInitialize below sets responseType again with the same default.
		responseType = request.getParameter("response_type");
		if(responseType==null)
		{
			responseType = "gadgets";
		}
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drive/sharedWithMe";
		getParametersAndInitialize(request);
		processFilters(false);
		// Requested as "raw", so this method does its own gadgets cleanup below instead of relying
		// on makeRequest.
		responseData = officeUtils.processRequestNew("GET", url, null, null, "graph", scope, request.getRequestURI(),"raw");
		String fileExtnList = request.getParameter("fileExtensions");
		// Extension filtering runs before the status is read; when the result has no value array,
		// fileFilter logs and returns it unchanged.
		if (fileExtnList != null && !fileExtnList.equals(""))
		{
			fileExtensionsList = Arrays.asList(fileExtnList.split(","));
			responseData = fileFilter(responseData, fileExtensionsList);
		}
		status = responseData.getInt("code");
		if(status == 200 && responseType.equals("gadgets"))
		{
			JSONObject response = responseData.getJSONObject("response");
			response.remove("odata.metadata");
			responseData.put("response", response);
		}
		return Response.status(status).entity(responseData.toString()).build();
	}

	@GET
	@Path("/{siteId}/drives/{driveId}/items/{itemId}/permissions")
	@Produces("application/json;charset=UTF-8")
	public Response getPermissionsListForSharedFolder(@PathParam("siteId") String siteId,@PathParam("driveId") String driveId,@PathParam("itemId") String itemId,@Context HttpServletRequest request)
	{
		url = "https://graph.microsoft.com/v1.0/sites/"+siteId+"/drives/"+driveId+"/items/"+itemId+"/permissions";
		return makeRequest(request, "GET", false, null, "graph");
	}

	/**
	 * Keeps only entries of response.value whose extension is in the list, plus folders, and
	 * returns the same object with value replaced. The extension is the text after the last dot,
	 * lowercased: "Report.PDF" gives "pdf", and a name with no dot is used whole. Any exception,
	 * such as a missing value array or name, is logged and the input comes back unchanged, because
	 * value is replaced only after the loop ends.
	 */
	public   JSONObject fileFilter(JSONObject responseData, List fileExtensionsList)
	{
		try
		{
			JSONObject res = responseData.getJSONObject("response");
			JSONArray values = res.getJSONArray("value");

			JSONArray newValues = new JSONArray();
			for (int i = 0; i < values.length(); i++)
			{
				String fileName = values.getJSONObject(i).getString("name");
				Boolean hasFolder = values.getJSONObject(i).has("folder");
				String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
				// shared items have remote Item and folder attribute is present in remoteitem
				JSONObject remoteItem = values.getJSONObject(i).optJSONObject("remoteItem");
				// For an entry with remoteItem, its folder flag replaces the entry's own, so a
				// shared folder is kept even if the entry lacks "folder".
				hasFolder = remoteItem != null ? remoteItem.has("folder") : hasFolder.booleanValue();
				if (fileExtensionsList.contains(fileExtension) || hasFolder)
				{
					newValues.put(values.getJSONObject(i));
				}
			}
			// put returns res itself, so the filtered array replaces value in place and res is
			// stored back under "response".
			responseData.put("response", res.put("value", newValues));
		}catch (Exception e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception reading body", e);
		}
		return responseData;
	}
	
	
	
}
