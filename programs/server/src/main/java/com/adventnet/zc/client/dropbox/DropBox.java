/*
 * Exposes endpoints under /v1 that let the signed-in user work with Dropbox accounts linked to a
 * zservice: token lookup, account and space info, file metadata, folder listing and creation,
 * search, upload and download. Every endpoint except revokeDropboxToken first checks the caller
 * through getZUID and then hands a JSON request body and header list to DropboxUtils. That helper
 * returns a JSON string whose "code" field becomes the HTTP status, and any exception inside the
 * try block is logged and wrapped in a GadgetsUtil error envelope. The endpoints write into the
 * shared instance fields requestBody and requestHeaders and never clear them, so keys and headers
 * added by one call are still present for later calls on the same instance.
 */
package com.adventnet.zc.client.dropbox;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zc.server.util.DropboxUtils;
import com.adventnet.zc.server.util.GadgetsUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.util.EARUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method below is mounted beneath this path, so for example the upload endpoint answers at
 * /v1/upload relative to the JAX-RS application root.
 */
@Path("/v1")
public class DropBox {

	public static final Logger LOGGER = Logger.getLogger(DropBox.class.getName());
	/**
	 * Base of every Dropbox API call built here; each endpoint appends a route such as
	 * "files/list_folder" and stores the result in invokeUrl.
	 */
	String dropboxApiUrl = "https://api.dropboxapi.com/2/";
	String invokeUrl = "";
	/**
	 * Request body shared across endpoints; each one puts its own keys and sends its toString()
	 * form. Keys from earlier calls on the same instance are not removed, so a later request can
	 * carry them too.
	 */
	JSONObject requestBody = new JSONObject();
	/**
	 * Header list sent with each call as a JSON array string; entries have the shape
	 * {"headerName":..., "headerValue":...}, and endpoints append to it instead of replacing it.
	 */
	JSONArray requestHeaders = new JSONArray();
	String responseType = "";
	String requestURI = "";
	/**
	 * Passed to getZUID on every call.
	 */
	int secure = 0;
	DropboxUtils dropboxUtil = new DropboxUtils();
	final String contentType = "application/json;charset=UTF-8";
	/**
	 * Fetches dropbox token of user
	 * 
	 * @param request    holds the servlet request parameters
	 * @returns the Response Object of fetched token details
	 */
	@POST
	@Path("/getUserToken")
	@Produces("application/json")
	public Response getDropboxToken(@Context HttpServletRequest request) throws JSONException, IAMException, Exception {
		int status = 200;

		String response = "";
		String accessToken = null;
		JSONObject errorObj = new JSONObject();
		// The response_type parameter is passed to GadgetsUtil, which decides the shape of the
		// envelope; "raw" and "gadgets" are the values this class tests for.
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		// getZUID runs outside the try block, so a missing user or a ZUID mismatch propagates out
		// of the endpoint as an exception instead of becoming a gadgets error response.
		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			// The token comes from DropboxUtils, keyed by zservice, the caller's ZUID and the
			// accountId parameter.
			accessToken = dropboxUtil.getDropboxAccessToken(zservice, ZUID, accountId);
			JSONObject jb = new JSONObject();
			jb.put("account_id", accountId);
			jb.put("access_token", accessToken);
			jb.put("zuid", ZUID);
			jb.put("zservice", zservice);
			if (responseType != null && responseType.equals("raw")) {
				response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "raw", jb).toString();
			} else {
				response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, responseType, jb).toString();
			}

		} catch (Exception e) {
			// Any failure, from token lookup to building the JSON, ends here with a fixed 400,
			// which is then mapped through getGadgetsErrorCode before being placed in the error
			// envelope.
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Get dropbox current account info
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of fetched user account info
	 */
	@POST
	@Path("/getCurrentAccountInfo")
	@Produces("application/json")
	public Response getDropboxCurrentAccountInfo(@Context HttpServletRequest request)
			throws JSONException, IAMException, Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			// No body keys are set by this endpoint; it sends whatever requestBody currently
			// holds.
			invokeUrl = dropboxApiUrl + "users/get_current_account";
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			// The status is taken from the "code" field of the helper's JSON reply; if the reply
			// is not JSON or lacks "code", the resulting JSONException lands in the catch and
			// yields the mapped 400.
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Get dropbox account info of a user
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of fetched user account info
	 */
	@POST
	@Path("/getAccountInfo")
	@Produces("application/json")
	public Response getDropboxAccountInfo(@Context HttpServletRequest request) throws JSONException, Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);
		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			invokeUrl = dropboxApiUrl + "users/get_account";
			// Dropbox's users/get_account looks up the account named by account_id, so the same
			// accountId parameter selects both the stored token and the account queried.
			requestBody.put("account_id", accountId);
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Get current account info of all the dropbox associated account of a user
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of fetched accounts of user
	 */
	@POST
	@Path("/getAllAccountsInfo")
	@Produces("application/json")
	public Response getDropboxAccountInfoUser(@Context HttpServletRequest request) throws JSONException, Exception {
		int status = 200;
		JSONObject response = new JSONObject();
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();
		JSONArray dataResponse = new JSONArray();

		String ZUID = getZUID(request, secure);
		try {
			String zservice = request.getParameter("zservice");

			// Each element is expected to hold encrypted "dropboxtoken", "client_id" and
			// "client_secret" values plus plain "accountid" and "userid"; if the list is empty the
			// loop is skipped and the reply is a 200 success with an empty array.
			JSONArray userTokens = getMultipleAccessTokenForUser(zservice, ZUID);
			for (int i = 0; i < userTokens.length(); i++) {
				JSONObject temp = userTokens.getJSONObject(i);
				try {
					// The stored refresh token and client credentials are decrypted with EARUtil
					// and exchanged for a fresh access token before each account is queried.
					String refreshToken = EARUtil.decrypt(temp.getString("dropboxtoken"));
					String accessToken = DropboxUtils.getAccessToken(refreshToken,
							EARUtil.decrypt(temp.getString("client_id")), EARUtil.decrypt(temp.getString("client_secret")));
					String accountId = temp.getString("accountid");
					String uid = temp.getString("userid");
					invokeUrl = dropboxApiUrl + "users/get_current_account";
					// This overload takes the access token directly instead of looking it up by
					// accountId.
					String resp = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(),
							requestHeaders.toString(), responseType, requestURI, accessToken, zservice, accountId, ZUID);
					// status is overwritten by every successful account, so the final HTTP status
					// is the code of the last account that succeeded.
					status = new JSONObject(resp).getInt("code");
					response = new JSONObject(resp);
					response = response.getJSONObject("response");

					// The reply's "response" object is tagged with the stored userid, so the
					// client can tell which linked account each entry belongs to.
					response.put("uid", uid);
					dataResponse.put(response);
				} catch (Exception e) {
					// A failure for one account is only logged; that account is left out and the
					// loop continues. For example, with three linked accounts where the second
					// fails, dataResponse holds two entries.
					LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj);
			return Response.status(status).entity(response.toString()).build();
		}
		String responseData = GadgetsUtil.getGadgetsResponse("success", status, requestURI, responseType, dataResponse)
				.toString();
		return Response.status(status).entity(responseData).build();
	}

	/**
	 * Get metadata for a file or folder
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of fetched file meta data
	 */
	@POST
	@Path("/getFileMetaData")
	@Produces("application/json")
	public Response getDropboxFileMetaData(@Context HttpServletRequest request) throws JSONException, Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String filePath = request.getParameter("filePath");
			String fileId = request.getParameter("fileId");
			String fileRevision = request.getParameter("fileRevision");
			invokeUrl = dropboxApiUrl + "files/get_metadata";

			// Only one identifier is used, in the order filePath, then fileId, then fileRevision;
			// all three go into the same "path" key. If none is given, this call sets no "path".
			if (filePath != null) {
				requestBody.put("path", filePath);
			} else if (fileId != null) {
				requestBody.put("path", fileId);
			} else if (fileRevision != null) {
				requestBody.put("path", fileRevision);
			}
			requestBody.put("include_media_info", false);
			requestBody.put("include_deleted", false);
			requestBody.put("include_has_explicit_shared_members", false);

			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Get Metadata for all the files and folders in a folder in dropbox
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of all the files and folders in a folder of user
	 */
	@POST
	@Path("/getFilesFolders")
	@Produces("application/json")
	public Response getDropboxFilesAndFolders(@Context HttpServletRequest request) throws Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");

		// Comma-separated extension filter applied only when response_type is "gadgets".
		String fileExtnList = request.getParameter("fileExtensions");
		List<String> fileExtensionsList = new ArrayList<String>();
		if (fileExtnList != null && !fileExtnList.equals("")) {
			// Split is on commas alone, so "csv, xlsx" yields "csv" and " xlsx", and the leading
			// space makes the second one fail to match. Arrays.asList gives a fixed-size list,
			// which is only read below.
			fileExtensionsList = Arrays.asList(fileExtnList.split(","));
		}
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String folderPath = request.getParameter("folderPath");

			invokeUrl = dropboxApiUrl + "files/list_folder";

			// A missing path or the literal "/." both mean the root folder, which this sends to
			// Dropbox as the empty string "".
			if (folderPath != null && !folderPath.equalsIgnoreCase("/.")) {
				requestBody.put("path", folderPath);
			} else {
				requestBody.put("path", "");
			}
			requestBody.put("include_media_info", false);
			requestBody.put("recursive", false);
			requestBody.put("include_deleted", false);
			requestBody.put("include_has_explicit_shared_members", false);

			JSONObject headers = new JSONObject();
			headers.put("headerName", "Content-Type");
			headers.put("headerValue", "application/json");
			// Appends one more Content-Type header to the shared list on every call.
			requestHeaders.put(headers);
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
			// For any other response_type the helper's reply is returned unchanged; only "gadgets"
			// gets the entries reshaped and filtered.
			if (responseType != null && responseType.equals("gadgets")) {
				JSONArray gadgetsResponse = new JSONArray();
				JSONObject rawResponse = new JSONObject(response).getJSONObject("response");
				JSONArray entries = rawResponse.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject temp = entries.getJSONObject(i);
					String fileExtension = "";
					if (temp.get(".tag").equals("file")) {
						String fileName = temp.getString("name");
						// The extension is everything after the last dot: "report.csv" gives
						// "csv". A name with no dot has lastIndexOf of -1, so the substring starts
						// at 0 and the whole name, such as "README", becomes the extension.
						fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
						temp.put("mimeType", GadgetsUtil.getMIMEType(fileExtension));
					}
					if (fileExtnList != null && !fileExtnList.equals("")) {
						// With a filter, folders are always kept and files are kept only when
						// their extension exactly matches a list entry, case included: with "csv",
						// "a.csv" is kept but "b.CSV" is dropped.
						if (fileExtensionsList.contains(fileExtension) || temp.get(".tag").equals("folder")) {
							gadgetsResponse.put(temp);
						}
					} else {
						gadgetsResponse.put(temp);
					}
				}

				// The filtered array replaces the original entries inside Dropbox's reply, so
				// fields such as cursor and has_more pass through unchanged.
				rawResponse.remove("entries");
				rawResponse.put("entries", gadgetsResponse);

				response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "gadgets", rawResponse)
						.toString();

			}
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Create a folder in dropbox
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of create folder response
	 */
	@POST
	@Path("/createFolder")
	@Produces("application/json")
	public Response createDropboxFolder(@Context HttpServletRequest request) throws Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String folderPath = request.getParameter("folderPath");
			String folderName = request.getParameter("folderName");

			invokeUrl = dropboxApiUrl + "files/create_folder";
			// The new folder's path is folderPath, a slash and folderName: "/Reports" and "2024"
			// give "/Reports/2024". When folderPath is absent no path is set.
			if (folderPath != null) {
				requestBody.put("path", folderPath + "/" + folderName);
			}
			// With autorename false, Dropbox does not pick a new name when the folder already
			// exists, so that case comes back from Dropbox as a failure.
			requestBody.put("autorename", false);

			JSONObject headers = new JSONObject();
			headers.put("headerName", "Content-Type");
			headers.put("headerValue", "application/json");
			requestHeaders.put(headers);
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Upload file to dropbox
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of upload file response
	 */
	@POST
	@Path("/upload")
	@Produces(contentType)
	public Response uploadFileDropbox(@Context HttpServletRequest request, @Context HttpServletResponse resp)throws Exception {
		int status = 200;
		String fileName = request.getParameter("fileName");
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();
		// Sets the servlet response's encoding to UTF-8 to match the charset in contentType.
		resp.setCharacterEncoding("UTF-8");

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String folderPath = request.getParameter("folderPath");
			// The uploaded files are read from a request attribute filled in earlier by the
			// request-handling layer. If it is absent, nothing is uploaded and the method returns
			// 200 with an empty body.
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<?extends UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
				for (UploadedFileItem uploadedFileItem : filesList) {
					File file = uploadedFileItem.getUploadedFile();
					// A non-empty fileName parameter is used for every uploaded item; otherwise
					// each item keeps its own uploaded name.
					String itemFileName = fileName;
					if (itemFileName == null || itemFileName.equals("")) {
						itemFileName = uploadedFileItem.getFileName();
					}
					response = dropboxUtil.processDropboxUploadRequest(zservice, accountId,
							folderPath,	itemFileName, requestURI, responseType, file, ZUID);
					// Each file overwrites response and status, so with several files the reply
					// reflects only the last upload; an exception on any file stops the loop and
					// later files are not sent.
					status = new JSONObject(response).getInt("code");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response)
				.header("Content-Type", contentType).build();

	}

	/**
	 * Download file in dropbox
	 * 
	 * @param request  holds the servlet request parameters
	 * @param response holds the servlet response
	 * @returns the Response Object of download file response
	 */
	@GET
	@Path("/download")
	@Produces("application/octet-stream")
	public Response downloadFileDropbox(@Context HttpServletRequest request, @Context HttpServletResponse response)
			throws Exception {
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();
		response.setCharacterEncoding("UTF-8");

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String filePath = request.getParameter("filePath");
			if (zservice != null) {
				// Only for these two zservice values is filePath URL-decoded, using the
				// single-argument URLDecoder.decode, which applies the platform default charset. A
				// null filePath makes decode throw, which leads to the 400 error reply.
				if (zservice.equals("zreports") || zservice.equals("ZROP")) {
					filePath = URLDecoder.decode(filePath);
				}
			}
			// The helper is given the servlet response so it can stream the file straight into it;
			// its return value says whether that happened.
			String resp = dropboxUtil.processDropboxDownloadRequest(zservice, accountId, filePath, requestURI,
					responseType, response, ZUID);

			if (resp == null) {// File was written to the servlet response
				// Returning null leaves the already written servlet response as the reply, so
				// JAX-RS adds no entity.
				return null;
			} else { // Error Exists
				// The status is read from the servlet response, so it is whatever the helper set
				// there before returning its error text.
				return Response.status(response.getStatus()).entity(resp).header("Content-Type", contentType).build();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			int status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			String resp = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj)
					.toString();
			return Response.status(status).entity(resp).header("Content-Type", contentType).build();
		}
	}

	/**
	 * Search for files in a folder in dropbox
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of search results
	 */
	@POST
	@Path("/searchFiles")
	@Produces("application/json")
	public Response searchDropboxFiles(@Context HttpServletRequest request) throws Exception {
		int status = 200;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);
		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			String searchQuery = request.getParameter("searchQuery");
			String searchFolderPath = request.getParameter("searchFolder");
			String maxResults = request.getParameter("maxResults");

			invokeUrl = dropboxApiUrl + "files/search";
			// Searches only under searchFolder, matching names by the query ("mode" is
			// "filename"), starting at result 0.
			requestBody.put("path", searchFolderPath);
			requestBody.put("query", searchQuery);
			requestBody.put("start", 0);
			if (maxResults != null) {
				// maxResults must be an integer string; a value such as "ten" makes parseInt
				// throw, which leads to the 400 error reply. Without the parameter at most 100
				// results are requested.
				requestBody.put("max_results", Integer.parseInt(maxResults));
			} else {
				requestBody.put("max_results", 100);
			}

			requestBody.put("mode", "filename");

			JSONObject headers = new JSONObject();
			headers.put("headerName", "Content-Type");
			headers.put("headerValue", "application/json");
			requestHeaders.put(headers);
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Answers a revoke request with a fixed success response
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of revoke token response
	 */
	@POST
	@Path("/revokeFromDropbox")
	@Produces("application/json")
	public Response revokeDropboxToken(@Context HttpServletRequest request) throws JSONException {
		int status = 200;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		// The reply is always this fixed JSON with status 200; no Dropbox call is made, no user
		// check is done and the locals above are not used.
		return Response.status(status).entity("{\"response\":{\"status\":true}}").build();
	}

	/**
	 * Get dropbox space usage for a user
	 * 
	 * @param request holds the servlet request parameters
	 * @returns the Response Object of dropbox space usage of user
	 */
	@POST
	@Path("/getSpaceUsage")
	@Produces("application/json")
	public Response getUserDropboxSpaceUsage(@Context HttpServletRequest request) throws Exception {
		int status;
		String response = "";
		JSONObject errorObj = new JSONObject();
		responseType = request.getParameter("response_type");
		requestURI = request.getRequestURI();

		String ZUID = getZUID(request, secure);

		try {
			String zservice = request.getParameter("zservice");
			String accountId = request.getParameter("accountId");
			// Like getCurrentAccountInfo, this sets no body keys of its own and sends whatever
			// requestBody holds.
			invokeUrl = dropboxApiUrl + "users/get_space_usage";
			response = dropboxUtil.processDropboxRequest(invokeUrl, requestBody.toString(), requestHeaders.toString(),
					responseType, requestURI, zservice, accountId, ZUID);
			status = new JSONObject(response).getInt("code");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GET ACCOUNT INFO - EXCEPTION", e);
			status = 400;
			errorObj.put("message", e);
			status = GadgetsUtil.getGadgetsErrorCode(status);
			response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
		}
		return Response.status(status).entity(response).build();
	}

	/**
	 * Returns the stored token records for every Dropbox account the user has linked under this
	 * zservice, as read by DropboxUtils; getDropboxAccountInfoUser decrypts and uses each one.
	 */
	private static JSONArray getMultipleAccessTokenForUser(String zservice, String zuid) {
		JSONArray userTokens = new JSONArray();
		DropboxUtils dbUtil = new DropboxUtils();
		userTokens = dbUtil.getMultipleDropboxAccessToken(zservice, zuid);
		return userTokens;
	}

	/**
	 * Returns the signed-in user's ZUID as a string and rejects requests that claim another user.
	 * The claimed ZUID comes from "isczuid" or, when that is missing or empty, from "zuid"; for
	 * example, a signed-in ZUID of 100 with zuid=200 throws "Unauthorized", while no parameter or
	 * zuid=100 passes.
	 */
	private static String getZUID(HttpServletRequest request, int secure) throws Exception {
		User user = ZAAccountsUtil.getCurrentUser();
		// No signed-in user raises a ZDBException before any parameter is read.
		if (user == null) {
			throw new ZDBException(ZDBCommonErrorCodes.SCH_USER_INFO_NOTPRESENT);
		}
		String ZUID = String.valueOf(user.getZUID());
		String requestedZuid = request.getParameter("isczuid");
		if (requestedZuid == null || requestedZuid.isEmpty()) {
			requestedZuid = request.getParameter("zuid");
		}
		if (requestedZuid != null && !requestedZuid.isEmpty() && !ZUID.equals(requestedZuid)) {
			throw new IAMException("Unauthorized");
		}
		String zservice = request.getParameter("zservice");
		LOGGER.log(Level.INFO, ZUID + "-----ZUID-----" + zservice + "----zservice---");
		return ZUID;
	}

}
