/*
 * Relays JAX-RS calls to the Google Ads REST API and wraps each outcome in a GadgetsResponse.
 * Every handler first calls validParams, which checks the required query parameters and resets the
 * per-call fields, including the outgoing headers. It then may call validBody or buildSearchQuery
 * to set requestEntity, and then makeAPIRequest, which adds the bearer and developer tokens
 * through isAuthenticated before sending. Results land in the shared fields status, statusMessage
 * and responseEntity, which each handler reads when it builds its reply. Mutations use
 * formMutateRequest to build operations and formMutateResponse to flatten results and merge
 * partial failures, while handleErrors reduces API errors to one message.
 */
package com.zoho.gadgets.client.google.v2.ads;

import com.adventnet.zc.server.util.ServiceUtil;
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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("")
public class GoogleAds {

    /**
     * Key passed to GoogleUtils for both the client credentials and the access token lookup.
     */
    private static final String SCOPE = "GADWORDS.ALL";
    private static final String API_ENDPOINT = "https://googleads.googleapis.com/";
    /**
     * Per-call state shared by the helpers. validParams overwrites status, the ids, version,
     * responseType, statusMessage and headers, but not responseEntity or requestEntity.
     */
    int status;
    String responseType, statusMessage, customerId, managerId, version;

    /**
     * Outgoing headers. validParams creates them, isAuthenticated adds the auth pair, and the body
     * builders add Content-Type.
     */
    JSONObject headers;
    /**
     * requestEntity may be a JSONObject, a JSONArray or a String, depending on which builder set
     * it last.
     */
    Object responseEntity, requestEntity;

    /**
     * Streams the search reply straight to the client instead of buffering it, and allows reports
     * of up to 10000 rows.
     */
    @GET
    @Path("/report/{resource}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getReport(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("resource") String resource) {
        // The order of the && chain matters. validParams must run first because it creates
        // headers, which buildSearchQuery and isAuthenticated then write into. isAuthenticated is
        // called here directly because the pipe does not go through makeAPIRequest.
        if (validParams(request, "customerId", "condition", "limit", "fields") && buildSearchQuery(request, resource, true) && isAuthenticated(request)) {
            PipeRemoteResponseThroughJersey download = new PipeRemoteResponseThroughJersey();
            download.setHttpMethod("POST").setUrl(API_ENDPOINT + version + "/customers/" + customerId + "/googleAds:search").setRequestHeaders(headers).setRequestBody(requestEntity);
            // On a remote error, the body is parsed and reduced by handleErrors while the remote
            // status code is kept.
            download.setErrorHandler((respString, statusCode) -> {
                return GadgetsResponse.Builder().setCode(statusCode).setResponseMode("error").setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(handleErrors(new JSONObject(respString))).build();
            });
            return download.pipe();
        }
        // Reached only when a check failed, so status and responseEntity hold the error set by
        // that check.
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @GET
    @Path("/manager")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getManager(@Context HttpServletRequest request) {
        if (validParams(request, "customerId")) {
            // Asks for the raw object (responseCode plus response text). A null return means
            // authentication or the call failed and the error fields are already set.
            JSONObject resourceNameObj = makeAPIRequest(request, "GET", API_ENDPOINT + version + "/customers:listAccessibleCustomers", null, true);
            if (resourceNameObj != null && resourceNameObj.getInt("responseCode") != 200) {
                setStatusAndResponseFromAPI(resourceNameObj);
            } else if (resourceNameObj != null) {
                resourceNameObj = new JSONObject(resourceNameObj.getString("response"));
                JSONArray resourceNames = resourceNameObj.getJSONArray("resourceNames");
                // Content-Type is added only now because the listing was a bodiless GET, while the
                // searches below POST JSON.
                headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
                for (Object resourceName : resourceNames) {
                    // For example, "customers/1234567890" split on "/" gives "1234567890". If that
                    // equals customerId, the customer is directly accessible and is treated as its
                    // own manager.
                    String resourceId = ((String) resourceName).split("/")[1].trim();
                    if (resourceId.equals(customerId)) {
                        managerId = customerId;
                        break;
                    }
                    // Otherwise each accessible account is asked whether customerId is among its
                    // customer_client rows. The first account with results wins, and non-200
                    // replies are skipped without an error.
                    JSONObject customerResp = makeAPIRequest(request, "POST", API_ENDPOINT + version + "/" + resourceName + "/googleAds:search", new JSONObject().put("query", "SELECT customer.id FROM customer_client WHERE customer_client.id = " + customerId).toString(), true);
                    if (customerResp != null && customerResp.getInt("responseCode") == 200) {
                        customerResp = new JSONObject(customerResp.getString("response"));
                        if (customerResp.has("results")) {
                            managerId = String.valueOf(customerResp.getJSONArray("results").getJSONObject(0).getJSONObject("customer").getString("id"));
                            break;
                        }
                    }
                }
                // managerId was seeded by validParams from the optional managerId parameter, so a
                // supplied value is returned even when no account matched. The 400 appears only
                // when none was given and none was found.
                if (managerId == null) setErrorResponse(400, "Couldn't get manager");
                else responseEntity = new JSONObject().put("managerId", managerId);
            }
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @GET
    @Path("/customers")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getCustomers(@Context HttpServletRequest request) {
        if (validParams(request, "fields")) {
            // Lists every account the token can reach, then looks up each one separately below.
            JSONObject resourceNameObj = makeAPIRequest(request, "GET", API_ENDPOINT + version + "/customers:listAccessibleCustomers", null, true);
            if (resourceNameObj != null && resourceNameObj.getInt("responseCode") != 200) {
                setStatusAndResponseFromAPI(resourceNameObj);
            } else if (resourceNameObj != null) {
                resourceNameObj = new JSONObject(resourceNameObj.getString("response"));
                JSONArray resourceNames = resourceNameObj.getJSONArray("resourceNames");
                JSONArray customers = new JSONArray();
                headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
                for (Object resourceName : resourceNames) {
                    // Selects the caller's fields from each account's own customer row and keeps
                    // the customer object of the first result.
                    JSONObject customerResp = makeAPIRequest(request, "POST", API_ENDPOINT + version + "/" + resourceName + "/googleAds:search", new JSONObject().put("query", "SELECT " + request.getParameter("fields") + " FROM customer").toString(), true);
                    if (customerResp != null && customerResp.getInt("responseCode") == 200) {
                        customers.put(new JSONObject(customerResp.getString("response")).getJSONArray("results").getJSONObject(0).getJSONObject("customer"));
                    }
                    else if(customerResp != null) {
                        // A failing account is recorded as an entry with its error and
                        // resourceName instead of failing the whole call, so the other accounts
                        // still appear.
                        customers.put(new JSONObject().put("error", handleErrors(new JSONObject(customerResp.getString("response")))).put("resourceName", resourceName));
                    }
                }
                // status stays at the 200 set by validParams, even when some entries are errors.
                responseEntity = new JSONObject().put("results", customers);
            }
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/customers")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createCustomers(@Context HttpServletRequest request) {
        if (validParams(request, "email", "access") && validBody(request, false, "descriptiveName", "timeZone", "currencyCode")) {
            // The body, checked for descriptiveName, timeZone and currencyCode, becomes
            // customerClient. The email and access parameters name the user who gets access, and
            // validateOnly false makes the API actually create the client.
            requestEntity = new JSONObject().put("customerClient", requestEntity).put("validateOnly", false).put("emailAddress", request.getParameter("email")).put("access_role", request.getParameter("access"));
            // With returnApiResponseObject false, status and responseEntity are set straight from
            // the API reply.
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + ":createCustomerClient", requestEntity, false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/customerClient")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createCustomersWithoutEmail(@Context HttpServletRequest request) {
        if (validParams(request) && validBody(request, false, "descriptiveName", "timeZone", "currencyCode")) {
            // Same request as createCustomers but without the email and access fields, so no user
            // is named.
            requestEntity = new JSONObject().put("customerClient", requestEntity).put("validateOnly", false);
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + ":createCustomerClient", requestEntity, false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/userAccess")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response inviteCustomer(@Context HttpServletRequest request) {
        if (validParams(request, "customerId", "managerId", "email", "access")) {
            // No validBody runs here, so Content-Type is set by hand before the JSON POST.
            headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
            // Builds a single create operation whose emailAddress and accessRole come from the
            // email and access parameters.
            requestEntity = new JSONObject().put("operation", new JSONObject().put("create", new JSONObject().put("emailAddress", request.getParameter("email")).put("accessRole", request.getParameter("access"))));
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + "/customerUserAccessInvitations:mutate", requestEntity, false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/customerLink")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createCustomerClientLink(@Context HttpServletRequest request) {
        if (validParams(request, "customerId", "managerId")) {
            // Drops the login-customer-id header that validParams added from managerId, so this
            // call is sent without it.
            headers.remove("login-customer-id");
            headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
            // Creates a PENDING link from managerId to customers/{customerId}.
            requestEntity = new JSONObject().put("validateOnly", false).put("operation", new JSONObject().put("create", new JSONObject().put("status", "PENDING").put("clientCustomer", "customers/" + customerId)));
            JSONObject createResponse = makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + managerId + "/customerClientLinks:mutate", requestEntity, true);
            if (createResponse != null && createResponse.getInt("responseCode") != 200) {
                setStatusAndResponseFromAPI(createResponse);
            } else if (createResponse != null) {
                // The mutate reply carries only the new link's resourceName. This search uses that
                // name to read back manager_link_id, which the /managerLink call takes as
                // managerLinkId.
                requestEntity = new JSONObject().put("query", "SELECT customer_client_link.manager_link_id, customer_client_link.client_customer, customer.id FROM customer_client_link where customer_client_link.resource_name = '" + new JSONObject(createResponse.getString("response")).getJSONObject("result").getString("resourceName") + "'").toString();
                JSONObject searchResponse = makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + managerId + "/googleAds:search", requestEntity, true);
                if (searchResponse != null && searchResponse.getInt("responseCode") == 200) {
                    // Returns only the first matching row.
                    responseEntity = new JSONObject(searchResponse.getString("response")).getJSONArray("results").getJSONObject(0);
                } else if (searchResponse != null) {
                    setStatusAndResponseFromAPI(searchResponse);
                }
            }
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @PUT
    @Path("/managerLink")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response updateCustomerManagerLink(@Context HttpServletRequest request) {
        if (validParams(request, "customerId", "managerLinkId", "managerId")) {
            // As in createCustomerClientLink, the call is sent without login-customer-id.
            headers.remove("login-customer-id");
            headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
            // Builds a resource name such as customers/111/customerManagerLinks/222~333 from
            // customerId, managerId and managerLinkId. updateMask "status" limits the change to
            // setting status ACTIVE.
            requestEntity = new JSONObject().put("validateOnly", false).put("operations", new JSONArray().put(new JSONObject().put("update", new JSONObject().put("resourceName", "customers/" + customerId + "/customerManagerLinks/" + managerId + "~" + request.getParameter("managerLinkId")).put("status", "ACTIVE")).put("updateMask", "status")));
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + "/customerManagerLinks:mutate", requestEntity, false);
            // Because this is a single operation, only the first result is returned.
            formMutateResponse(true);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @GET
    @Path("/resources/{resource}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getResourceList(@Context HttpServletRequest request, @PathParam("resource") String resource) {
        // Resource lists allow at most 300 rows. No auth check appears here because makeAPIRequest
        // authenticates on its own.
        if (validParams(request, "customerId", "fields", "limit") && buildSearchQuery(request, resource, false)) {
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + "/googleAds:search", requestEntity, false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/resources/{resource}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response createResource(@Context HttpServletRequest request, @PathParam("resource") String resource) {
        if (validParams(request, "customerId") && validBody(request, false)) {
            formMutateRequest(request, resource, "create");
            // For the customer resource, getMutateEndpoint gives ":mutate" with no slash,
            // producing .../customers/123:mutate. Other resources give, for example,
            // .../customers/123/campaigns:mutate.
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + (resource.equals("customer") ? "" : "/") + getMutateEndpoint(resource), requestEntity, false);
            formMutateResponse(true);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @PUT
    @Path("/resources/{resource}")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response editResource(@Context HttpServletRequest request, @PathParam("resource") String resource) {
        // fields becomes the updateMask, and the body must name the resourceName being edited.
        if (validParams(request, "customerId", "fields") && validBody(request, false, "resourceName")) {
            formMutateRequest(request, resource, "update");
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + (resource.equals("customer") ? "" : "/") + getMutateEndpoint(resource), requestEntity, false);
            formMutateResponse(true);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/conversions")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response uploadConversions(@Context HttpServletRequest request) {
        // The body must be a JSON array of conversions.
        if (validParams(request, "customerId") && validBody(request, true)) {
            // partial_failure true lets valid rows succeed while failed rows come back in
            // partialFailureError, which formMutateResponse merges into the results.
            makeAPIRequest(request, "POST", API_ENDPOINT + version + "/customers/" + customerId + ":uploadClickConversions", new JSONObject().put("conversions", requestEntity).put("partial_failure", true).toString(), false);
            // Keeps the whole results array, since several conversions may be uploaded at once.
            formMutateResponse(false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    @POST
    @Path("/generateKeywords")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response generateKeywords(@Context HttpServletRequest request) {
        if (validParams(request, "customerId") && validBody(request, false)) {
            String url = API_ENDPOINT + version + "/customers/" + customerId + ":generateKeywordIdeas";
            if (request.getParameter("fields") != null) {
                // fields is appended to the URL as is, without encoding.
                url += "?fields=" + request.getParameter("fields");
            }
            makeAPIRequest(request, "POST", url, requestEntity, false);
        }
        return Response.status(status).entity(GadgetsResponse.Builder().setCode(status).setResponseMode(statusMessage).setRequestUri(request.getRequestURI()).setResponseType(responseType).setResponse(responseEntity).build()).build();
    }

    //-------------------------------------UTILS------------------------------
    private void setErrorResponse(int code, String message) {
        // Marks the call as failed. Handlers return this status and message unless a later step
        // overwrites them.
        status = code;
        statusMessage = "error";
        responseEntity = GadgetsUtil.createErrorMessage(message);
    }

    private boolean validParams(HttpServletRequest request, String... mandatoryParams) {
        // Parameters are checked in the given order, and only the first missing one is reported.
        for (int i = 0; i < mandatoryParams.length; i++) {
            if (request.getParameter(mandatoryParams[i]) == null) {
                setErrorResponse(400, mandatoryParams[i] + " is missing");
                return false;
            }
        }
        // These fields are read only after every check passes, so a failed check leaves the
        // earlier values in place.
        version = request.getParameter("version");
        customerId = request.getParameter("customerId");
        managerId = request.getParameter("managerId");
        responseType = request.getParameter("response_type");
        // Defaults to "raw" when response_type is absent.
        responseType = (responseType == null ? "raw" : responseType);
        // Resets status to 200 so that success paths need not set it again.
        status = 200;
        statusMessage = "success";
        headers = new JSONObject();
        // login-customer-id is sent only when managerId is present and non-empty.
        if (managerId != null && !managerId.isEmpty()) headers.put("login-customer-id", managerId);
        return true;
    }

    private boolean validBody(HttpServletRequest request, boolean jsonArray, String... mandatoryKeys) {
        // Reading and parsing the body sit inside the try, so unreadable or malformed JSON becomes
        // a 400 "Invalid request body".
        try {
            if (!jsonArray) {
                // In object mode each mandatory key must be present, and the first missing one is
                // reported.
                JSONObject body = new JSONObject(ServiceUtil.getRequestBody(request));
                for (int i = 0; i < mandatoryKeys.length; i++) {
                    if (!body.has(mandatoryKeys[i])) {
                        setErrorResponse(400, mandatoryKeys[i] + " is missing");
                        return false;
                    }
                }
                requestEntity = body;
            } else {
                // Array mode parses the body as a JSON array and ignores mandatoryKeys.
                requestEntity = new JSONArray(ServiceUtil.getRequestBody(request));
            }
            // Content-Type is set only after a successful parse.
            headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
        } catch (Exception e) {
            GadgetsLogger.logException(e);
            setErrorResponse(400, "Invalid request body");
            return false;
        }
        return true;
    }

    private boolean buildSearchQuery(HttpServletRequest request, String resource, boolean isReport) {
        String conditions = request.getParameter("condition");
        String limit = request.getParameter("limit");
        int pageSize;
        try {
            // parseInt also throws NumberFormatException on a null limit, so a missing limit is
            // reported as invalid.
            pageSize = Integer.parseInt(limit);
        } catch (NumberFormatException e) {
            setErrorResponse(400, "limit is invalid");
            return false;
        }
        // Reports cap at 10000 rows and resource lists at 300. Zero and negative values pass this
        // check.
        if (isReport ? pageSize > 10000 : pageSize > 300) {
            setErrorResponse(400, "limit is exceeded");
            return false;
        }
        String fields = request.getParameter("fields"), orderBy = request.getParameter("orderBy"), nextPageToken = request.getParameter("pageToken"), summary = request.getParameter("summary");
        // For example, fields "campaign.id,campaign.name", resource "campaign", condition
        // "campaign.status = 'ENABLED'" and orderBy "campaign.id" give "SELECT
        // campaign.id,campaign.name FROM campaign WHERE campaign.status = 'ENABLED' ORDER BY
        // campaign.id" after the trim.
        StringBuilder query = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(resource).append(" ");
        if (conditions != null && !conditions.isEmpty()) query.append("WHERE ").append(conditions).append(" ");
        if (orderBy != null && !orderBy.isEmpty()) query.append("ORDER BY ").append(orderBy).append(" ");
        JSONObject bodyobj = new JSONObject().put("query", query.toString().trim()).put("pageSize", Integer.parseInt(limit));
        // A pageToken is sent only when it is non-empty, so the first page omits it.
        if (nextPageToken != null && !nextPageToken.isEmpty()) bodyobj.put("pageToken", nextPageToken);
        // summary is checked only for null, so an empty value is still sent as summaryRowSetting.
        if (summary != null) bodyobj.put("summaryRowSetting", summary);
        headers.put("Content-Type", MediaType.APPLICATION_JSON + ";charset=UTF-8");
        // Stored as a JSON string rather than an object, ready to be sent as the request body.
        requestEntity = bodyobj.toString();
        return true;
    }

    private JSONObject makeAPIRequest(HttpServletRequest request, String method, String url, Object body, boolean returnApiResponseObject) {
        try {
            // A null return then means status and responseEntity already hold the auth error.
            if (!isAuthenticated(request)) {
                return null;
            }
            HttpRequestUtil apiRequest = HttpRequestUtil.getInstance().setHttpMethod(method).setUrl(url).setHeaders(headers).setBody(body).makeHTTPRequest();
            // When returnApiResponseObject is false, the reply is written into the shared fields
            // and the method returns null. When it is true, the raw object with its responseCode
            // and response keys is returned for the caller to inspect.
            if (!returnApiResponseObject) setStatusAndResponseFromAPI(apiRequest.getResponseAsJSON());
            else return apiRequest.getResponseAsJSON();
        } catch (Exception e) {
            // Any failure while sending or parsing becomes a 500.
            GadgetsLogger.logExceptionMessage("--API EXCEPTION OCCURED -- ", e);
            setErrorResponse(500, "Internal Server Error");
        }
        return null;
    }

    private boolean isAuthenticated(HttpServletRequest request) {
        try {
            // Once the Authorization header is present, later calls in the same handler skip the
            // token fetch. validParams rebuilds headers, so each handler fetches the token afresh.
            if (headers.has("Authorization")) return true;
            // The account is chosen from the user and service held by GadgetsAPIHandler plus the
            // optional mailId parameter.
            GoogleUtils gUtils = GoogleUtils.getInstance(GadgetsAPIHandler.getZuid(), GadgetsAPIHandler.getZservice(), request.getParameter("mailId"));
            JSONObject clientCredentials = gUtils.getClientCredentials(SCOPE), credentials = gUtils.getGoogleAccessToken(SCOPE);
            // The token is looked up under the upper-case key "ACCESSTOKEN".
            if (credentials.has("accessToken".toUpperCase())) {
                GadgetsLogger.setFeatureField("Ads");
                GadgetsLogger.setIntegrationDetail(GadgetsAPIHandler.getZservice(), "Google");
                headers.put("developer-token", clientCredentials.getString("devToken"));
                headers.put("Authorization", "Bearer " + credentials.getString("accessToken".toUpperCase()));
                return true;
            }
            // Passes on the credential store's ERROR text as a 401 when one exists.
            setErrorResponse(401, credentials.has("ERROR") ? credentials.getString("ERROR") : "Unauthorized");
        } catch (Exception e) {
            GadgetsLogger.logExceptionMessage("--TOKEN EXCEPTION OCCURED -- ", e);
            setErrorResponse(500, "Internal Server Error");
        }
        return false;
    }

    private void setStatusAndResponseFromAPI(JSONObject httpResponse) {
        status = httpResponse.getInt("responseCode");
        // Any status of 400 or above is marked as an error.
        statusMessage = status >= 400 ? "error" : "success";
        String respString = httpResponse.getString("response");
        if (status == 204) {
            // A 204 has no body to parse, so the raw string is kept.
            responseEntity = respString;
        } else {
            try {
                responseEntity = (status >= 400 ? handleErrors(new JSONObject(respString)) : new JSONObject(respString));
            } catch (Exception e) {
                GadgetsLogger.logExceptionMessage(" EXCEPTION WHILE FORMING RESPONSE", e);
                // A body that is not JSON is passed through as plain text instead of failing the
                // call.
                responseEntity = respString;
            }
        }
    }

    private JSONObject handleErrors(JSONObject tempResp) {
        JSONObject errorObj = new JSONObject();
        // Handles two error shapes. A top-level "errors" array yields its first message. An
        // "error" object yields its message, refined to the first detail error when details[0] has
        // errors. If neither shape is found, the result is an empty JSONObject.
        if (tempResp.has("errors") && tempResp.getJSONArray("errors").length() > 0) {
            errorObj = GadgetsUtil.createErrorMessage(tempResp.getJSONArray("errors").getJSONObject(0).getString("message"));
        } else if (tempResp.has("error")) {
            tempResp = tempResp.getJSONObject("error");
            errorObj = GadgetsUtil.createErrorMessage(tempResp.getString("message"));
            if (tempResp.has("details") && tempResp.getJSONArray("details").length() > 0 && tempResp.getJSONArray("details").getJSONObject(0).has("errors")) {
                tempResp = tempResp.getJSONArray("details").getJSONObject(0).getJSONArray("errors").getJSONObject(0);
                errorObj = getSinglePartialFailureError(tempResp);
            }
        }
        return errorObj;
    }

    private JSONObject getSinglePartialFailureError(JSONObject errorObj) {
        JSONObject obj = GadgetsUtil.createErrorMessage(errorObj.getString("message"));
        if (errorObj.has("location")) {
            // The path runs from the operation down to the failing field, so the last element
            // names the field and the first element carries the operation index.
            JSONArray location = errorObj.getJSONObject("location").getJSONArray("fieldPathElements");
            String field = location.getJSONObject(location.length() - 1).getString("fieldName");
            obj.put("details", new JSONObject().put("fieldName", field));
            // For example,
            // [{fieldName:"operations",index:2},{fieldName:"create"},{fieldName:"name"}] gives
            // details {fieldName:"name", index:2}.
            if (location.getJSONObject(0).has("index")) {
                obj.getJSONObject("details").put("index", location.getJSONObject(0).getInt("index"));
            }
        }
        return obj;
    }

    private void formMutateResponse(boolean singleOperation) {
        // Runs only on a 200, so an error set earlier is left unchanged.
        if (status == 200) {
            // The cast relies on setStatusAndResponseFromAPI having parsed the reply as a
            // JSONObject.
            JSONObject apiResp = (JSONObject) responseEntity;
            if (apiResp.has("results")) {
                JSONArray results = apiResp.getJSONArray("results");
                if (apiResp.has("partialFailureError")) {
                    JSONArray failures = apiResp.getJSONObject("partialFailureError").getJSONArray("details").getJSONObject(0).getJSONArray("errors");
                    for (int i = 0; i < failures.length(); i++) {
                        JSONObject errorObj = getSinglePartialFailureError(failures.getJSONObject(i));
                        // Each failure overwrites the result slot at its operation index. For
                        // example, a failure with index 1 replaces results[1], so the output stays
                        // aligned with the submitted operations.
                        results.put(errorObj.getJSONObject("details").getInt("index"), errorObj);
                    }
                }
                // For a single operation only the first result is returned, otherwise the full
                // array wrapped as results.
                responseEntity = singleOperation ? results.getJSONObject(0) : new JSONObject().put("results", results);
            } else {
                // The customer mutate replies with a singular "result" instead of "results".
                responseEntity = apiResp.getJSONObject("result");
            }
        }
    }

    private void formMutateRequest(HttpServletRequest request, String resource, String mutation) {
        // MUTABLE_RESOURCE asks for the full mutated resource in the reply. It is removed for
        // keyword_plan_ad_group_keyword.
        JSONObject body = new JSONObject().put("validateOnly", false).put("responseContentType", "MUTABLE_RESOURCE"), operation = new JSONObject().put(mutation, requestEntity);
        if (resource.equals("keyword_plan_ad_group_keyword")) body.remove("responseContentType");
        // For updates, the fields parameter lists which fields the update may change.
        if (mutation.equals("update")) operation.put("updateMask", request.getParameter("fields"));
        // The customer endpoint takes one "operation", while the other endpoints take an
        // "operations" array with partialFailure off.
        if (resource.equals("customer")) {
            body.put("operation", operation);
        } else {
            body.put("partialFailure", false).put("operations", new JSONArray().put(operation));
        }
        requestEntity = body;
    }

    private String getMutateEndpoint(String resource) {
        // Maps a snake_case resource name to its camelCase REST collection. createResource and
        // editResource join the result to the customer path, adding a slash for every resource
        // except customer.
        switch (resource) {
            case "ad_group":
                return "adGroups:mutate";
            case "ad_group_ad":
                return "adGroupAds:mutate";
            case "ad_group_criterion":
                return "adGroupCriteria:mutate";
            case "campaign":
                return "campaigns:mutate";
            case "keyword_plan_ad_group_keyword":
                return "keywordPlanAdGroupKeywords:mutate";
            case "asset":
                return "assets:mutate";
            case "conversion_action":
                return "conversionActions:mutate";
            // Fallback for any other resource, such as customer.
            default:
                return ":mutate";
        }
    }
}
