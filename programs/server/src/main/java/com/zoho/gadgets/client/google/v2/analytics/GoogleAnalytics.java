/*
 * Exposes JAX-RS endpoints that forward requests to the Google Analytics admin, data and metadata
 * REST APIs and wrap each reply in a GadgetsResponse envelope. Each endpoint chains helpers with
 * short-circuit &&. initializeParams resets the per-request instance fields and checks the
 * mandatory query parameters. getBody parses and validates a JSON body for POST calls, and
 * isAuthenticated adds a bearer token header. makeAPIRequest then sends the call and
 * setStatusAndResponsefromAPI copies the remote result into status, statusMessage and
 * responseEntity. Whichever helper fails first has already written an error into those same
 * fields, so every endpoint builds its response from them. The report endpoint instead streams the
 * remote reply straight through.
 */
package com.zoho.gadgets.client.google.v2.analytics;

import com.adventnet.zc.server.util.ServiceUtil;
import com.zoho.gadgets.server.util.gadgets.GadgetsAPIHandler;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.gadgets.HttpRequestUtil;
import com.zoho.gadgets.server.util.gadgets.PipeRemoteResponseThroughJersey;
import com.zoho.gadgets.server.util.gadgets.v1.GadgetsResponse;
import com.zoho.gadgets.server.util.google.GoogleUtils;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("")
public class GoogleAnalytics {

	private static final String SCOPE = "GANALYTICS.READ";
	public static final String ADMIN_URL = "https://analyticsadmin.googleapis.com/v1beta";
	private static final String DATA_URL = "https://analyticsdata.googleapis.com/v1beta";
	private static final String METADATA_URL = "https://www.googleapis.com/analytics/v3/metadata/ga";

	/**
	 * Every endpoint path sets this before the response is built, either through setErrorResponse
	 * or through setStatusAndResponsefromAPI.
	 */
	int status;
	String responseType;
	String statusMessage;
	String fields;
	String accountId;
	String propertyId;
	/**
	 * initializeParams recreates this for each request, getBody adds Content-Type, and
	 * isAuthenticated adds Authorization. Once Authorization is present, later isAuthenticated
	 * calls return true without fetching a new token.
	 */
	JSONObject headers;
	Object responseEntity;
	/**
	 * Only getBody sets this, to the serialized JSON. GET endpoints pass it through to
	 * makeAPIRequest unchanged.
	 */
	Object requestBody;

	@GET
	@Path("/columns")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getColumns(@Context HttpServletRequest request) 
	{
		// Because of the && order, a missing parameter returns 400 before any token is requested.
		if (initializeParams(request) && isAuthenticated(request)) {
			String api = METADATA_URL + "/columns?fields=" + GadgetsUtil.encodeURIComponent(fields);
			makeAPIRequest(request, "GET", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	@GET
	@Path("/accounts")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getAccounts(@Context HttpServletRequest request) 
	{
		if (initializeParams(request) && isAuthenticated(request)) {
			// getQueryParams returns pieces that each begin with "&", so pageSize=10 yields
			// "?fields=<encoded fields>&pageSize=10".
			String api = ADMIN_URL + "/accounts?fields=" + GadgetsUtil.encodeURIComponent(fields) + getQueryParams(request, "pageSize", "pageToken", "showDeleted");
			makeAPIRequest(request, "GET", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	@GET
	@Path("/properties")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getProperties(@Context HttpServletRequest request) 
	{
		if (initializeParams(request, "accountId") && isAuthenticated(request)) {
			// The filter value "parent:accounts/<accountId>" is encoded as a single query
			// component.
			String api = ADMIN_URL + "/properties?fields=" + GadgetsUtil.encodeURIComponent(fields) + getQueryParams(request, "pageSize", "pageToken", "showDeleted") + "&filter="+GadgetsUtil.encodeURIComponent("parent:accounts/"+accountId);
			makeAPIRequest(request, "GET", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	@GET
	@Path("/property")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getPropertyMetadata(@Context HttpServletRequest request) 
	{
		if (initializeParams(request, "propertyId") && isAuthenticated(request)) {
			// propertyId goes into the URL path, so encodePathSegment is used to keep its
			// characters from forming extra path segments.
			String api =  DATA_URL + "/properties/" + encodePathSegment(propertyId) + "/metadata?fields=" + GadgetsUtil.encodeURIComponent(fields);
			makeAPIRequest(request, "GET", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	@POST
	@Path("/property/compatibility")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response checkPropertyCompatibilityy(@Context HttpServletRequest request) 
	{
		// The body is checked before the token is fetched, so malformed JSON gets a 400 with no
		// token lookup.
		if (initializeParams(request, "propertyId") && getBody(request, "compatibility") && isAuthenticated(request)) {
			String api =  DATA_URL + "/properties/" + encodePathSegment(propertyId) + ":checkCompatibility?fields=" + GadgetsUtil.encodeURIComponent(fields);
			makeAPIRequest(request, "POST", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}
	
	@GET
	@Path("property/{resource}")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getCustomMetrics(@Context HttpServletRequest request, @PathParam("resource") String resource) {
		if (initializeParams(request, "propertyId") && isAuthenticated(request)) {
			// The resource path parameter is also escaped with encodePathSegment, and only
			// pageSize and pageToken are forwarded as query parameters.
			String api = ADMIN_URL + "/properties/" + encodePathSegment(propertyId) + "/" + encodePathSegment(resource) + "?fields=" + GadgetsUtil.encodeURIComponent(fields) + getQueryParams(request, "pageSize", "pageToken");
			makeAPIRequest(request, "GET", api, requestBody, false);
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
			.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	@POST
	@Path("/report")
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getReport(@Context HttpServletRequest request)
	{
		if (initializeParams(request, "propertyId") && getBody(request, "report") && isAuthenticated(request)) {	
			// On success the remote report is streamed back by download.pipe(), and the status and
			// responseEntity fields are not used.
			PipeRemoteResponseThroughJersey download = new PipeRemoteResponseThroughJersey();
			download.setHttpMethod("POST")
				.setUrl(DATA_URL + "/properties/" + encodePathSegment(propertyId) + ":runReport")
				.setRequestHeaders(headers)
				.setRequestBody(requestBody);

			// A remote failure body is converted by handleErrors into the same envelope shape,
			// with mode "error" and the remote status code.
			download.setErrorHandler((respString, statusCode) -> {
				return GadgetsResponse.Builder().setCode(statusCode).setResponseMode("error")
					.setRequestUri(request.getRequestURI()).setResponseType(responseType)
					.setResponse(handleErrors(new JSONObject(respString))).build();
			});
			return download.pipe();
		}
		return Response.status(status)
			.entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage)
				.setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build())
			.build();
	}

	/**
	 * After component encoding, any remaining '.' is replaced with %2E, so ".." becomes "%2E%2E"
	 * instead of a dot segment.
	 */
	private static String encodePathSegment(String value) {
		String encoded = GadgetsUtil.encodeURIComponent(value);
		return encoded.replace(".", "%2E");
	}

	/**
	 * Marks the current request as failed. The entity comes from GadgetsUtil.createErrorMessage,
	 * matching the shape handleErrors produces.
	 */
	private void setErrorResponse(int code, String message) {
		status = code;
		statusMessage = "error";
		responseEntity = GadgetsUtil.createErrorMessage(message);
	}

	/**
	 * Must run first for each request, because it resets the shared fields: response_type defaults
	 * to "raw", fields defaults to "*", and the mode becomes "success". It stops at the first
	 * mandatory parameter that is absent or empty and records a 400 "<name> is missing". With no
	 * names passed it always returns true.
	 */
	private boolean initializeParams(HttpServletRequest request, String... mandatoryParams)
	{
		responseType = request.getParameter("response_type");
		responseType = responseType == null ? "raw" : responseType;
		propertyId = request.getParameter("propertyId");
		accountId = request.getParameter("accountId");
		fields = request.getParameter("fields");
		fields = fields == null ? "*" : fields;
		statusMessage = "success";
		headers = new JSONObject();

		if(mandatoryParams != null && mandatoryParams.length > 0)
		{
			for(String param: mandatoryParams) {
				// An empty value is rejected just like an absent one, so "propertyId=" fails.
				if (request.getParameter(param) == null || request.getParameter(param).isEmpty()) {
					setErrorResponse(400, param + " is missing");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The api argument selects the checks. "report" requires "limit" and "offset" keys to be
	 * present, but does not check their values. Any other name, such as "compatibility", only
	 * needs a parseable JSON object. Content-Type and requestBody are set only when no error was
	 * found.
	 */
	private boolean getBody(HttpServletRequest request, String api) {
		String error = null;
		try {
			JSONObject parsedBody = new JSONObject(ServiceUtil.getBody(request));
			if(api.equals("report")) {
				if (!parsedBody.has("limit")) {
					error = "limit is missing";
				}
				else if (!parsedBody.has("offset")) {
					error = "offset is missing";
				}
			}
			if(error == null){
				headers.put("Content-Type", "application/json;charset=UTF-8");
				requestBody = parsedBody.toString();
			}
		}
		catch (JSONException je) {
			// Covers a body that is not a JSON object, which becomes a 400 rather than a 500.
			GadgetsLogger.logExceptionMessage("--JSON EXCEPTION WHILE GETTING REQUEST BODY--", je);
			error = "Unable to parse JSON ";
		}
		catch (Exception e) {
			GadgetsLogger.logExceptionMessage("--EXCEPTION WHILE FORMING QUERY FROM REQUEST PARAMS--",e);
			error = "exception while building request configuration";
		}
		if (error != null) {
			setErrorResponse(400, error);
			return false;
		}
		return true;
	}

	/**
	 * Appends "&name=value" for each listed parameter that is present and non-empty, with the
	 * value URL-encoded. For example, pageToken "a b" becomes "&pageToken=a+b". Absent parameters
	 * are skipped, so the result can be "".
	 */
	private String getQueryParams(HttpServletRequest request, String... params) {
		String queryParams = "";
		for(int i=0; i<params.length; i++) {
			String paramName = params[i];
			String paramValue = request.getParameter(paramName);
			if(paramValue !=null  && !paramValue.isEmpty()) {
				try {
					queryParams= queryParams+ "&"+paramName+"="+URLEncoder.encode(paramValue, "UTF-8");
				}
				catch(UnsupportedEncodingException e) {
					queryParams=queryParams+"&"+paramName+"="+paramValue;
				}
			}
		}
		return queryParams;
	}

	/**
	 * With returnApiResponseObject false, the remote result is written into the instance fields
	 * and null is returned. With true, the raw response JSON is returned and status is left
	 * untouched. Any exception, including a malformed response, is recorded as a 500.
	 */
	private JSONObject makeAPIRequest(HttpServletRequest request, String method, String url, Object body, boolean returnApiResponseObject) {
		try {
			// Callers have normally authenticated already, so this finds the Authorization header
			// and returns true immediately.
			if (!isAuthenticated(request)) {
				return null;
			}
			HttpRequestUtil apiRequest = HttpRequestUtil.getInstance()
				.setHttpMethod(method)
				.setUrl(url)
				.setHeaders(headers)
				.setBody(body)
				.makeHTTPRequest();
			if(!returnApiResponseObject) {
				setStatusAndResponsefromAPI(apiRequest.getResponseAsJSON());
				return null;
			}

			return apiRequest.getResponseAsJSON();
		}
		catch (Exception e) {
			GadgetsLogger.logExceptionMessage("--API EXCEPTION OCCURED -- ", e);
			setErrorResponse(500, "Internal Server Error");
			return null;
		} 
	}

	/**
	 * The token lookup uses the user and service from GadgetsAPIHandler plus the mailId request
	 * parameter. Success records logging details and adds "Bearer <token>". A missing token gives
	 * 401, with the credential's ERROR text when present, and an exception gives 500.
	 */
	private boolean isAuthenticated(HttpServletRequest request) {
		try {
			if (headers.has("Authorization")) {
				return true;
			}
			GoogleUtils gUtils = GoogleUtils.getInstance(GadgetsAPIHandler.getZuid(), GadgetsAPIHandler.getZservice(), request.getParameter("mailId"));
			JSONObject credentials = gUtils.getGoogleAccessToken(SCOPE);

			// The credential keys are upper-cased, so the lookup is "ACCESSTOKEN".
			if(credentials.has("accessToken".toUpperCase())) {
				GadgetsLogger.setFeatureField("Analytics GA4");
				GadgetsLogger.setIntegrationDetail(GadgetsAPIHandler.getZservice(), "Google");
				headers.put("Authorization", "Bearer "+credentials.getString("accessToken".toUpperCase()));
				return true;
			}

			setErrorResponse(401, credentials.has("ERROR") ? credentials.getString("ERROR") : "Unauthorized");
		}
		catch (Exception e) {
			GadgetsLogger.logExceptionMessage("--TOKEN EXCEPTION OCCURED -- ", e);
			setErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
		}
		return false;
	}	

	/**
	 * Expects "responseCode" and "response" keys; if either is missing, getInt or getString throws
	 * to makeAPIRequest, which records a 500. Status 400 or above marks the request as an error.
	 */
	private void setStatusAndResponsefromAPI(JSONObject httpResponse) {
		status = httpResponse.getInt("responseCode");
		statusMessage = status >= 400 ? "error" : "success";
		String respString = httpResponse.getString("response");
		// A 204 reply has no body to parse, so the raw string is kept.
		if(status == 204) {
			responseEntity = respString;
		}
		else{
			try {
				responseEntity = status >= 400 ? handleErrors(new JSONObject(respString)) : new JSONObject(respString);
			}
			catch (Exception e) {
				GadgetsLogger.logExceptionMessage(" EXCEPTION WHILE FORMING RESPONSE", e);
				responseEntity = respString;
			}
		}
	}

	/**
	 * Uses the message of the first entry in "errors" if that array exists. Otherwise it uses
	 * error.message, refined to the first partial-failure entry in error.details[0].errors when
	 * one exists. If neither key exists it returns an empty object.
	 */
	private JSONObject handleErrors(JSONObject tempResp) {
		JSONObject errorObj = new JSONObject();
		if (tempResp.has("errors") && tempResp.getJSONArray("errors").length() > 0) {
			errorObj = GadgetsUtil.createErrorMessage(tempResp.getJSONArray("errors").getJSONObject(0).getString("message"));
		}
		else if (tempResp.has("error")) { 
			tempResp = tempResp.getJSONObject("error");
			errorObj = GadgetsUtil.createErrorMessage(tempResp.getString("message"));
			if(tempResp.has("details") && tempResp.getJSONArray("details").length() > 0 && tempResp.getJSONArray("details").getJSONObject(0).has("errors")) {
				tempResp = tempResp.getJSONArray("details").getJSONObject(0).getJSONArray("errors").getJSONObject(0);
				errorObj = getSinglePartialFailureError(tempResp);
			}
		}
		return errorObj;
	}

	/**
	 * The index comes from the first path element and the field name from the last. For example,
	 * fieldPathElements [{fieldName:"dimensions",index:2},{fieldName:"name"}] yields details
	 * {index:2, fieldName:"name"}.
	 */
	private JSONObject getSinglePartialFailureError(JSONObject errorObj) {
		JSONObject obj = GadgetsUtil.createErrorMessage(errorObj.getString("message"));
		if(errorObj.has("location")) {
			JSONArray location = errorObj.getJSONObject("location").getJSONArray("fieldPathElements");
			int index = location.getJSONObject(0).getInt("index");
			String field = location.getJSONObject(location.length()-1).getString("fieldName");
			obj.put("details", new JSONObject().put("index", index).put("fieldName", field));
		}
		return obj;
	}
}
