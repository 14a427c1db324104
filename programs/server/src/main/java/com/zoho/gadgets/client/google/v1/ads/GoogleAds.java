/*
 * Exposes HTTP endpoints that forward requests to the Google Ads REST API for reports, resource
 * lists, account lookups, conversion actions, conversion uploads and auto-tagging. Each handler
 * first calls isValidInputs, which resets the shared per-request fields (status, statusMessage,
 * headers, customerId, managerId, responseType) and builds the request body. Then makeAPIRequest
 * or a streaming pipe sends the call. isAuthenticated adds OAuth and developer-token headers, and
 * setStatusAndResponsefromAPI or setErrorResponse records the outcome in those same fields. The
 * handler wraps those fields in a GadgetsResponse, so isValidInputs must run before anything else
 * reads or extends the headers.
 */
package com.zoho.gadgets.client.google.v1.ads;

import com.zoho.gadgets.server.util.gadgets.GadgetsAPIHandler;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.gadgets.HttpRequestUtil;
import com.zoho.gadgets.server.util.gadgets.PipeRemoteResponseThroughJersey;
import com.zoho.gadgets.server.util.gadgets.v1.GadgetsResponse;
import com.zoho.gadgets.server.util.google.GoogleUtils;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/google/v1/ads")
public class GoogleAds
{
	/**
	 * Scope passed to GoogleUtils when fetching both the client credentials and the access token
	 * in isAuthenticated.
	 */
	private static final String SCOPE = "GADWORDS.ALL";
	
	/**
	 * Base URL that every API path in this class is appended to.
	 */
	private static final String API_ENDPOINT = "https://googleads.googleapis.com/v10";
	
	/**
	 * Shared per-request state: isValidInputs resets it, the helpers overwrite it as the call
	 * proceeds, and each handler reads it at the end to build the response.
	 */
	int status;
	String responseType, statusMessage, customerId, managerId;
	JSONObject headers;
	/**
	 * For report and list, requestBody holds the query body as a JSON string; for the conversion
	 * endpoints it is set to a JSONObject or JSONArray.
	 */
	Object responseEntity, requestBody;
	
	/**
	 * Streams the API response through PipeRemoteResponseThroughJersey instead of buffering it;
	 * isValidInputs supplies the query built from the resource, fields, condition, orderBy, limit,
	 * pageToken and summary parameters.
	 */
	@GET
	@Path("/report")
	@Produces("application/json;charset=UTF-8")
	public Response getReport(@Context HttpServletRequest request, @Context HttpServletResponse response) 
	{
		// isAuthenticated must run after isValidInputs, because it adds Authorization and
		// developer-token to the headers object that isValidInputs recreates; on failure either
		// method has already set status and responseEntity.
		if (isValidInputs(request, "report") && isAuthenticated(request)) 
		{
			PipeRemoteResponseThroughJersey download = new PipeRemoteResponseThroughJersey();
			
			// With neither limit nor pageToken, searchStream returns all rows in one stream;
			// otherwise paged search is used, e.g. limit=50 gives search with pageSize 50 in the
			// body.
			String searchType = request.getParameter("limit") == null && request.getParameter("pageToken") == null ? "searchStream" : "search";
			download.setHttpMethod("POST").setUrl(API_ENDPOINT + "/customers/" + customerId + "/googleAds:" + searchType).setRequestHeaders(headers).setRequestBody(requestBody);
			
			// searchStream reports errors as a JSON array whose first element holds the error,
			// while search returns a single object; both are reduced by handleErrors to one error
			// message.
			download.setErrorHandler((respString, statusCode) -> GadgetsResponse.Builder().setCode(statusCode).setResponseMode("error").setRequestUri(request.getRequestURI())
					.setResponseType(responseType).setResponse( handleErrors(searchType.equals("search") ? new JSONObject(respString) : new JSONArray(respString).getJSONObject(0))).build());
			
			return download.pipe();
		}
		
		// Reached only when validation or authentication failed, so status and responseEntity
		// carry that error.
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}
	
	/**
	 * Finds the manager account for customerId by checking which accessible account can see it as
	 * a customer_client.
	 */
	@GET
	@Path("/manager")
	@Produces("application/json;charset=UTF-8")
	public Response getManager(@Context HttpServletRequest request) 
	{
		// With apiName "manager", isValidInputs adds neither login-customer-id nor Content-Type,
		// so the first listing call goes out with auth headers only.
		if (isValidInputs(request, "manager")) 
		{
			// Passing true returns the raw {responseCode, response} object instead of storing it;
			// a null result means authentication or the request failed and status is already set.
			JSONObject resourceNameObj = makeAPIRequest(request, "GET", API_ENDPOINT + "/customers:listAccessibleCustomers", null, true);
			
			if (resourceNameObj != null && resourceNameObj.getInt("responseCode") != 200) 
			{
				setStatusAndResponsefromAPI(resourceNameObj);
			} 
			else if (resourceNameObj != null) 
			{
				resourceNameObj = new JSONObject(resourceNameObj.getString("response"));
				JSONArray resourceNames = resourceNameObj.getJSONArray("resourceNames");
				// Content-Type is added only now, after the GET listing, because the following
				// searches POST a JSON body.
				headers.put("Content-Type", "application/json;charset=UTF-8");
				
				for (Object resourceName : resourceNames) 
				{
					// Resource names have the form customers/<id>, so index 1 is the id; if
					// customerId is itself accessible it is treated as its own manager and no
					// search is needed.
					String resourceId = ((String) resourceName).split("/")[1].trim();
					
					if (resourceId.equals(customerId)) 
					{
						managerId = customerId;
						break;
					}
					
					// Otherwise each accessible account is asked whether customerId appears among
					// its customer_client rows; accounts whose search fails are skipped rather
					// than failing the lookup.
					JSONObject customerResp = makeAPIRequest(request, "POST", API_ENDPOINT + "/" + resourceName + "/googleAds:search", 
							new JSONObject().put("query", "SELECT customer.id FROM customer_client WHERE customer_client.id = " + customerId).toString(), true);
					
					if (customerResp == null || customerResp.getInt("responseCode") != 200) 
					{
						continue;
					}
					
					customerResp = new JSONObject(customerResp.getString("response"));
					
					// Rows come back only for a match; the first row's customer.id becomes the
					// manager and the loop stops.
					if (customerResp.has("results")) 
					{
						managerId = String.valueOf(customerResp.getJSONArray("results").getJSONObject(0).getJSONObject("customer").getString("id"));
						break;
					}
				}
				
				// managerId was first filled from the managerId request parameter, so a supplied
				// value that no loop step replaced is returned as is.
				if (managerId == null) 
				{
					setErrorResponse(400, "Couldn't get manager");
				} 
				else 
				{
					// Status is still 200 from isValidInputs, so only the entity needs setting.
					responseEntity = new JSONObject().put("managerId", managerId);
				}
			}
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}

	/**
	 * Lists details of every accessible account; "customers" skips the customerId check, so no
	 * customerId is needed.
	 */
	@GET
	@Path("/customers")
	@Produces("application/json;charset=UTF-8")
	public Response getCustomers(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		if (isValidInputs(request, "customers")) 
		{
			JSONObject resourceNameObj = makeAPIRequest(request, "GET", API_ENDPOINT + "/customers:listAccessibleCustomers", null, true);
			
			if (resourceNameObj != null && resourceNameObj.getInt("responseCode") != 200) 
			{
				setStatusAndResponsefromAPI(resourceNameObj);
			} 
			else if (resourceNameObj != null) 
			{
				resourceNameObj = new JSONObject(resourceNameObj.getString("response"));
				JSONArray resourceNames = resourceNameObj.getJSONArray("resourceNames");
				JSONArray customers = new JSONArray();
				headers.put("Content-Type", "application/json;charset=UTF-8");
				
				// One search per account: successes add the first row's customer object, and
				// failures add an error entry with the resourceName, so one bad account does not
				// hide the rest.
				for (Object resourceName : resourceNames) 
				{
					JSONObject customerResp = makeAPIRequest(request, "POST", API_ENDPOINT + "/"+ resourceName + "/googleAds:search", 
							new JSONObject().put("query", "SELECT " + getFieldsForResource("customer", false) + " FROM customer").toString(), true);
					
					if (customerResp != null && customerResp.getInt("responseCode") == 200) 
					{
						customers.put(new JSONObject(customerResp.getString("response")).getJSONArray("results").getJSONObject(0).getJSONObject("customer"));
					} 
					else if (customerResp != null) 
					{
						customers.put(new JSONObject().put("error", handleErrors(new JSONObject(customerResp.getString("response")))).put("resourceName", resourceName));
					}
				}
				
				responseEntity = new JSONObject().put("results", customers);
			}
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}

	/**
	 * Runs the paged query that isValidInputs built; passing false makes makeAPIRequest store the
	 * API status and body directly.
	 */
	@GET
	@Path("/list")
	@Produces("application/json;charset=UTF-8")
	public Response getResourceList(@Context HttpServletRequest request, @Context HttpServletResponse response) 
	{
		if (isValidInputs(request, "list")) 
		{
			makeAPIRequest(request, "POST", API_ENDPOINT + "/customers/" + customerId + "/googleAds:search", requestBody, false);
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}

	/**
	 * Wraps the body in a single create operation; MUTABLE_RESOURCE asks the API to return the
	 * created resource, and partial_failure false makes any error fail the whole call.
	 */
	@POST
	@Path("/conversionActions")
	@Produces("application/json;charset=UTF-8")
	public Response createConversionAction(@Context HttpServletRequest request, @Context HttpServletResponse response) 
	{
		if (isValidInputs(request, "createConversionAction")) 
		{
			makeAPIRequest(request, "POST", API_ENDPOINT + "/customers/" + customerId + "/conversionActions:mutate", new JSONObject()
				.put("response_content_type", "MUTABLE_RESOURCE").put("operations", new JSONObject().put("create", requestBody)).put("partial_failure", false).toString(), false);
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}
	
	/**
	 * Uploads click conversions with partial_failure true, so valid rows succeed while failed ones
	 * are reported in partialFailureError alongside a 200.
	 */
	@POST
	@Path("/conversions")
	@Produces("application/json;charset=UTF-8")
	public Response uploadConversions(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		if (isValidInputs(request, "uploadConversions")) 
		{
			JSONArray conversions = (JSONArray) requestBody;
			makeAPIRequest(request, "POST", API_ENDPOINT + "/customers/" + customerId + ":uploadClickConversions", 
					new JSONObject().put("conversions", conversions).put("partial_failure", true).toString(), false);
			
			if (status == 200) 
			{
				JSONObject apiResp = (JSONObject) responseEntity;
				JSONArray results = apiResp.getJSONArray("results");
				
				// Each failure carries the index of its conversion in the request, and its error
				// object replaces that slot in results so output lines up with input order, e.g. a
				// failure at index 2 sets results[2] to {message, details:{index:2, fieldName}}.
				if (apiResp.has("partialFailureError")) 
				{
					// Only the errors of the first details entry are read.
					JSONArray failures = apiResp.getJSONObject("partialFailureError").getJSONArray("details").getJSONObject(0).getJSONArray("errors");
					
					for (int i = 0; i < failures.length(); i++) 
					{
						JSONObject errorObj = getSinglePartialFailureError(failures.getJSONObject(i));
						results.put(errorObj.getJSONObject("details").getInt("index"), errorObj);
					}
				}
				
				responseEntity = new JSONObject().put("results", results);
			}
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}
	
	/**
	 * Only the value "true" for enable turns auto-tagging on; any other value or a missing
	 * parameter turns it off, and update_mask limits the change to that field.
	 */
	@PUT
	@Path("/customer/autoTag")
	@Produces("application/json;charset=UTF-8")
	public Response setAutoTag(@Context HttpServletRequest request, @Context HttpServletResponse response) 
	{
		if (isValidInputs(request, "autoTag")) 
		{
			JSONObject operation = new JSONObject().put("update_mask", "auto_tagging_enabled")
				.put("update", new JSONObject().put("resource_name", "customers/" + customerId)
					.put("auto_tagging_enabled", request.getParameter("enable") != null && request.getParameter("enable").equals("true"))
				);
				
			makeAPIRequest(request, "POST", API_ENDPOINT + "/customers/" + customerId + ":mutate", new JSONObject()
					.put("response_content_type", "MUTABLE_RESOURCE").put("operation", operation).toString(), false);
		}
		
		return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI())
			.setResponseType(responseType).setResponse(responseEntity).build()).build();
	}
	
	/**
	 * Marks the current request as failed; handlers still return normally and send this code and
	 * message.
	 */
	private void setErrorResponse(int code, String message) 
	{
		status = code;
		statusMessage = "error";
		responseEntity = GadgetsUtil.createErrorMessage(message);
	}

	/**
	 * Validates parameters for the named endpoint, resets shared state and prepares headers and
	 * requestBody; returns false after setting a 400 error when a rule fails.
	 */
	private boolean isValidInputs(HttpServletRequest request, String apiName) 
	{
		String error = null;
		
		customerId = request.getParameter("customerId");
		managerId = request.getParameter("managerId");
		
		responseType = request.getParameter("response_type");
		// Defaults to "raw" when no response_type is given.
		responseType = responseType == null ? "raw" : responseType;
		
		// Reset on every call so values from an earlier request do not carry into this one.
		status = 200;
		statusMessage = "success";
		headers = new JSONObject();
		
		String resource = request.getParameter("resource");
		String conditions = request.getParameter("condition");
		String limit = request.getParameter("limit");
		
		// Every endpoint except customers needs a numeric customerId, e.g. "1234567890" passes
		// while "123-456-7890" is "customerId is invalid".
		if(!apiName.equals("customers"))
		{
			error = customerId == null ? "customerId is missing" : (!customerId.matches("\\d+") ? "customerId is invalid" : null);
			if(!apiName.equals("manager")) 
			{
				// login-customer-id is sent only for a non-empty managerId and never for the
				// manager endpoint itself.
				if(managerId != null && !managerId.isEmpty()) 
				{
					headers.put("login-customer-id", managerId);
				}
				headers.put("Content-Type", "application/json;charset=UTF-8");
			}
				
		}
		
		try 
		{
			// report and list build a query; the conversion endpoints expect a body; manager,
			// customers and autoTag need no further checks.
			if (!apiName.equals("report") && !apiName.equals("list")) 
			{
				if (apiName.equals("createConversionAction") || apiName.equals("uploadConversions")) 
				{
					String body = "";
					
					if (body == null || body.isEmpty()) 
					{
						error = "request body is missing";
					}
					
					if (apiName.equals("createConversionAction")) 
					{
						requestBody = new JSONObject(body);
						
						if (!new JSONObject(body).has("name")) 
						{
							error = "name is missing";
						}
					} 
					else 
					{
						requestBody = new JSONArray(body);
					}
				}
			} 
			else 
			{
				// report requires a condition; list requires a limit unless the resource is
				// customer_client.
				if (resource == null || resource.isEmpty()) 
				{
					error = "resource is missing";
				} 
				else {
					if (apiName.equals("report") && (conditions == null || conditions.isEmpty())) {
						error = "condition is missing";
					}
					else if ((limit == null || limit.isEmpty()) && apiName.equals("list") && !resource.equals("customer_client")) 
					{
						error = "limit is missing";
					}
					else if(limit == null || limit.isEmpty() || Integer.parseInt(limit) <= (apiName.equals("report") ? 10000 : 200) ) 
					{
						String fields = request.getParameter("fields");
						String orderBy = request.getParameter("orderBy");
						String nextPageToken = request.getParameter("pageToken");
						String summary = request.getParameter("summary");
						
						if (fields == null || fields.isEmpty()) fields = getFieldsForResource(resource, apiName.equals("report"));
						
						// Example: resource=campaign, condition campaign.status = 'ENABLED',
						// orderBy metrics.clicks and no fields gives "SELECT <campaign list> FROM
						// campaign WHERE campaign.status = 'ENABLED' ORDER BY metrics.clicks" once
						// the trailing space is trimmed.
						StringBuilder query = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(resource).append(" ");
						
						if (conditions != null && !conditions.isEmpty()) query.append("WHERE ").append(conditions).append(" ");
						
						if (orderBy != null && !orderBy.isEmpty()) query.append("ORDER BY ").append(orderBy).append(" ");
						
						JSONObject bodyobj = new JSONObject().put("query", query.toString().trim());
						
						// pageSize is set only when a limit is given, which also makes getReport
						// choose paged search.
						if (limit != null && !limit.isEmpty()) bodyobj.put("pageSize", Integer.parseInt(limit));
						
						if (nextPageToken != null && !nextPageToken.isEmpty()) bodyobj.put("pageToken", nextPageToken);
						
						// summary is passed through even when empty, unlike the other optional
						// parameters.
						if (summary != null) bodyobj.put("summaryRowSetting", summary);
						
						requestBody = bodyobj.toString();
					}
					else 
					{
						error = "limit is exceeded";
					}
				}
			}
		}
		catch(JSONException je)
		{
			GadgetsLogger.logExceptionMessage("--JSON EXCEPTION WHILE GETTING REQUEST BODY--",je);
			error = "Unable to parse JSON ";
		}
		
		catch(Exception e) 
		{
			GadgetsLogger.logExceptionMessage("--EXCEPTION WHILE FORMING QUERY FROM REQUEST PARAMS--",e);
			error = "exception while forming google ads resource query";
		}

		// Any collected error becomes a 400 response; a later rule's message overwrites an earlier
		// one.
		if (error != null) 
		{
			setErrorResponse(400, error);
			return false;
		}

		return true;
	}

	/**
	 * Two modes: with returnApiResponseObject true the raw {responseCode, response} JSON goes back
	 * to the caller to inspect; with false it is stored in the shared state and null is returned.
	 * Null also means authentication failed or an exception occurred, with status already set to
	 * 401 or 500.
	 */
	private JSONObject makeAPIRequest(HttpServletRequest request, String method, String url, Object body, boolean returnApiResponseObject) 
	{
		try 
		{
			// Checked on every call, but isAuthenticated returns at once when Authorization is
			// already in headers, so tokens are fetched once per request.
			if (!isAuthenticated(request)) return null;

			HttpRequestUtil apiRequest = HttpRequestUtil.getInstance().setHttpMethod(method).setUrl(url).setHeaders(headers).setBody(body).makeHTTPRequest();
			
			if (!returnApiResponseObject) 
			{
				setStatusAndResponsefromAPI(apiRequest.getResponseAsJSON());
				return null;
			}
			
			return apiRequest.getResponseAsJSON();
		}
		catch (Exception e) 
		{
			GadgetsLogger.logExceptionMessage("--API EXCEPTION OCCURED -- ", e);
			setErrorResponse(500, "Internal Server Error");
		}
		
		return null;
	}

	/**
	 * Looks up stored Google credentials by the handler's zuid and service and the mailId request
	 * parameter, then adds the auth headers.
	 */
	private boolean isAuthenticated(HttpServletRequest request) 
	{
		try 
		{
			if (headers.has("Authorization")) 
			{
				return true;
			}
			
			GoogleUtils gUtils = GoogleUtils.getInstance(GadgetsAPIHandler.getZuid(), GadgetsAPIHandler.getZservice(), request.getParameter("mailId"));
			JSONObject clientCredentials = gUtils.getClientCredentials(SCOPE);
			JSONObject credentials = gUtils.getGoogleAccessToken(SCOPE);
			
			// Success requires an ACCESSTOKEN; otherwise the response is a 401 carrying the ERROR
			// text when present.
			if (credentials.has("ACCESSTOKEN")) 
			{
				headers.put("developer-token", clientCredentials.getString("devToken"));
				headers.put("Authorization", "Bearer " + credentials.getString("ACCESSTOKEN"));
				return true;
			}
			else 
			{
				setErrorResponse(401, credentials.has("ERROR") ? credentials.getString("ERROR") : "Unauthorized");
			}
		}
		catch (Exception e) 
		{
			GadgetsLogger.logExceptionMessage("--TOKEN EXCEPTION OCCURED -- ", e);
			setErrorResponse(500, "Internal Server Error");
		}
		
		return false;
	}

	/**
	 * Copies the API status into the shared state: 400 and above count as errors, 204 keeps the
	 * raw string since it has no JSON body, and a body that fails to parse is kept as raw text.
	 */
	private void setStatusAndResponsefromAPI(JSONObject httpResponse) 
	{	
		status = httpResponse.getInt("responseCode");
		
		statusMessage = status >= 400 ? "error" : "success";
		
		String respString = httpResponse.getString("response");
		
		if(status == 204) 
		{
			responseEntity = respString;
		}
		else 
		{
			try 
			{
				responseEntity = status >= 400 ? handleErrors(new JSONObject(respString)) : new JSONObject(respString);
			}
			catch (Exception e) 
			{
				GadgetsLogger.logExceptionMessage(" EXCEPTION WHILE FORMING RESPONSE", e);
				responseEntity = respString;
			}
		}
	}

	/**
	 * Handles two error shapes: a top-level errors array uses its first message, and an error
	 * object uses its message, replaced by the first detail error (with index and field) when
	 * present. Neither shape yields an empty object.
	 */
	private JSONObject handleErrors(JSONObject tempResp) 
	{
		JSONObject errorObj = new JSONObject();
		
		if (tempResp.has("errors") && tempResp.getJSONArray("errors").length() > 0) 
		{
			errorObj = GadgetsUtil.createErrorMessage(tempResp.getJSONArray("errors").getJSONObject(0).getString("message"));
		}
		else if (tempResp.has("error")) 
		{
			tempResp = tempResp.getJSONObject("error");
			errorObj = GadgetsUtil.createErrorMessage(tempResp.getString("message"));
			
			if (tempResp.has("details") && tempResp.getJSONArray("details").length() > 0 && tempResp.getJSONArray("details").getJSONObject(0).has("errors")) 
			{
				tempResp = tempResp.getJSONArray("details").getJSONObject(0).getJSONArray("errors").getJSONObject(0);
				errorObj = getSinglePartialFailureError(tempResp);
			}
		}
		
		return errorObj;
	}
	
	/**
	 * In fieldPathElements, the first element's index is the failing operation and the last
	 * element's fieldName is the deepest field, e.g. [{conversions, index 3}, {gclid}] gives index
	 * 3 and fieldName gclid.
	 */
	private JSONObject getSinglePartialFailureError(JSONObject errorObj) 
	{
		JSONObject obj = GadgetsUtil.createErrorMessage(errorObj.getString("message"));
		
		if (errorObj.has("location")) 
		{
			JSONArray location = errorObj.getJSONObject("location").getJSONArray("fieldPathElements");
			int index = location.getJSONObject(0).getInt("index");
			String field = location.getJSONObject(location.length() - 1).getString("fieldName");
			
			obj.put("details", new JSONObject().put("index", index).put("fieldName", field));
		}
		
		return obj;
	}
	
	/**
	 * Default SELECT fields per resource when the caller gives none; isReport only changes
	 * campaign, ad_group and the default case. Any unlisted resource, including "customer", falls
	 * to the customer fields.
	 */
	private String getFieldsForResource(String resource, boolean isReport) 
	{
		switch (resource) 
		{
			case "conversion_action":
				return "conversion_action.id, conversion_action.name, conversion_action.category, conversion_action.counting_type, conversion_action.status, conversion_action.resource_name, conversion_action.type";

			case "campaign":
				return isReport ? "campaign.id, campaign.name, campaign.status,campaign.bidding_strategy_type,campaign.manual_cpc.enhanced_cpc_enabled,campaign.percent_cpc.enhanced_cpc_enabled,metrics.clicks,metrics.invalid_clicks,metrics.invalid_click_rate,metrics.gmail_secondary_clicks,metrics.impressions,metrics.phone_impressions,metrics.average_cpc,metrics.average_cpm,metrics.average_cost,metrics.value_per_all_conversions,metrics.conversions,metrics.conversions_value,metrics.cost_per_conversion,metrics.ctr,metrics.view_through_conversions" 
							: "campaign_budget.name, bidding_strategy.name, campaign.name, campaign.id, campaign.status, campaign.start_date, campaign.end_date, campaign_budget.type, campaign_budget.status, campaign_budget.id, bidding_strategy.id";

			case "ad_group":
				return isReport ? "ad_group.id, ad_group.name, ad_group.status,metrics.average_cpm,metrics.average_cpv,metrics.clicks,metrics.average_cost,customer.descriptive_name, customer.currency_code, customer.time_zone,metrics.impressions,campaign.name, campaign.status,bidding_strategy.type,metrics.conversions, metrics.conversions_value, metrics.cost_per_conversion, metrics.value_per_conversion, metrics.conversions_from_interactions_rate,campaign.manual_cpc.enhanced_cpc_enabled, campaign.percent_cpc.enhanced_cpc_enabled,ad_group.cpc_bid_micros, ad_group.cpm_bid_micros, metrics.average_cpm, metrics.average_cpc,bidding_strategy.maximize_conversions.target_cpa,metrics.view_through_conversions" 
							: "ad_group.id, ad_group.name, ad_group.status, ad_group.type, campaign.id, campaign.name";

			case "ad_group_ad":
				return "customer.currency_code, customer.descriptive_name, ad_group.id, ad_group.name, ad_group.status, metrics.average_cpc, metrics.average_cpm, campaign.id, campaign.name, campaign.status, metrics.clicks, metrics.impressions, metrics.average_cost";

			case "display_keyword_view":
				return "ad_group.id, ad_group.name, campaign.id, campaign.name, display_keyword_view.resource_name, metrics.conversions_value, metrics.conversions";

			case "geographic_view":
				return "geographic_view.country_criterion_id, geographic_view.location_type, geographic_view.resource_name, customer.currency_code, customer.descriptive_name, ad_group.id, ad_group.name, ad_group.status, metrics.average_cpc, metrics.average_cpm, campaign.id, campaign.name, campaign.status, metrics.clicks, metrics.average_cost, metrics.impressions";

			case "keyword_view":
				return "keyword_view.resource_name, ad_group_criterion.effective_cpc_bid_micros, ad_group_criterion.effective_cpc_bid_source, ad_group.id, ad_group_criterion.approval_status, metrics.average_cost, metrics.clicks, metrics.impressions, metrics.average_cpc, metrics.average_cpm, ad_group.name, ad_group.status, campaign.name, campaign.status";

			case "search_term_view":
				return "customer.currency_code, customer.descriptive_name, ad_group.id, ad_group.name, ad_group.status, campaign.id, campaign.name, campaign.status, metrics.clicks, metrics.average_cpm, metrics.average_cpc, metrics.average_cost, metrics.impressions";

			case "click_view":
				return "ad_group.id, campaign.id, metrics.clicks, click_view.gclid, ad_group.url_custom_parameters, campaign.url_custom_parameters";

			case "ad_group_criterion":
				return "ad_group.id, ad_group.name, campaign.id, campaign.name, ad_group_criterion.type, ad_group_criterion.criterion_id";

			case "user_location_view":
				return "customer.currency_code, customer.descriptive_name, ad_group.id, ad_group.name, ad_group.status, metrics.average_cpc, metrics.average_cpm, campaign.id, campaign.name, campaign.status, metrics.clicks, metrics.average_cost, metrics.impressions, user_location_view.country_criterion_id, user_location_view.resource_name, user_location_view.targeting_location";
			
			case "customer_client":
				return "customer_client.time_zone, customer_client.test_account, customer_client.status, customer_client.resource_name, customer_client.manager, customer_client.level, customer_client.id, customer_client.hidden, customer_client.currency_code, customer_client.descriptive_name, customer_client.client_customer, customer_client.applied_labels,customer.status, customer.resource_name, customer.remarketing_setting.google_global_site_tag, customer.pay_per_conversion_eligibility_failure_reasons, customer.optimization_score_weight, customer.optimization_score, customer.manager, customer.id, customer.has_partners_badge, customer.final_url_suffix, customer.descriptive_name, customer.currency_code, customer.call_reporting_setting.call_reporting_enabled, customer.call_reporting_setting.call_conversion_reporting_enabled, customer.time_zone, customer.test_account, customer.auto_tagging_enabled, customer.call_reporting_setting.call_conversion_action";

			case "video":
				return "metrics.clicks, metrics.ctr, metrics.conversions, metrics.average_cpc, metrics.video_views, metrics.view_through_conversions, metrics.impressions, metrics.cost_per_conversion, metrics.cost_per_all_conversions, metrics.video_quartile_p75_rate, metrics.video_quartile_p50_rate, metrics.video_quartile_p25_rate, metrics.video_quartile_p100_rate, metrics.value_per_conversion, metrics.value_per_all_conversions, metrics.video_view_rate, video.channel_id, video.duration_millis, video.title, video.resource_name, video.id";

			default:
				return isReport ? "customer.id, customer.descriptive_name, customer.time_zone, metrics.average_cpm, metrics.average_cpc, metrics.clicks, metrics.average_cost, customer.currency_code, metrics.impressions, metrics.conversions_from_interactions_rate, metrics.conversions, metrics.conversions_value, metrics.cost_per_conversion, metrics.ctr, metrics.value_per_conversion, metrics.view_through_conversions, metrics.invalid_click_rate, metrics.invalid_clicks" 
								: "customer.auto_tagging_enabled, customer.call_reporting_setting.call_conversion_action, customer.call_reporting_setting.call_conversion_reporting_enabled, customer.call_reporting_setting.call_reporting_enabled, customer.conversion_tracking_setting.conversion_tracking_id, customer.conversion_tracking_setting.accepted_customer_data_terms, customer.conversion_tracking_setting.conversion_tracking_status, customer.conversion_tracking_setting.cross_account_conversion_tracking_id, customer.conversion_tracking_setting.enhanced_conversions_for_leads_enabled, customer.currency_code, customer.descriptive_name, customer.final_url_suffix, customer.has_partners_badge, customer.id, customer.manager, customer.optimization_score, customer.optimization_score_weight, customer.pay_per_conversion_eligibility_failure_reasons, customer.remarketing_setting.google_global_site_tag, customer.resource_name, customer.status, customer.test_account, customer.tracking_url_template, customer.time_zone";
		}
	}
}
