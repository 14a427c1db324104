/*
 * Holds IAM handles taken from the shared IAMProxy, string constants for login and logout audit
 * records, and helpers that turn a result or an error message into a JSON HTTP response. The
 * protected response builders both go through one private template method, so success and failure
 * bodies share the same shape.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.Utils;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class PolicyUtil {
	
	/**
	 * Field initializers run in declaration order, so iamProxy must stay above orgAPI and userAPI,
	 * which are read from it; moving it below them would make those calls run on null.
	 */
	public IAMProxy iamProxy = IAMProxy.getInstance();
    public OrgAPI orgAPI = iamProxy.getOrgAPI();
    public UserAPI userAPI = iamProxy.getUserAPI();

    public static final String EVENT_TYPE_LOGIN = "Login";
    public static final String EVENT_TYPE_LOGOUT = "Logout";

    public static final String STATUS_SUCCESS = "Success";
    public static final String STATUS_FAILURE = "Failure";


    public static final String FAILURE_REASON_BAD_CREDENTIALS = "Bad Credentials";

    public static final String LOGOUT_TYPE_IDLE_TIMEOUT = "Idle Timeout";
    public static final String LOGOUT_TYPE_MANUAL = "Manual";

    public static final String LOGOUT_BY_SYSTEM = "System";
    
    
    public static final String TYPE_LOGIN_AUDIT = "login_audit";
    public static final String TYPE_FAILED_AUDIT = "failed_audit";
    

    public static final String IDLE_TIME_OUT = "144";

    public static final String LOGIN = "13";
    public static final String LOGOUT = "64";
    public static final String WRONG_PASSWORD = "102";
    
    public static final String EMPTY_STR = "-";
    /**
     * Returns HTTP 200 with body {"status":"success","result":obj}; a null obj leaves out the
     * result key.
     */
    protected Response getSuccessResponse(Object obj) {
        return Response
                .status(Response.Status.OK)
                .entity(getResponseTemplate("success", obj, null))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Returns HTTP 400 with body {"status":"failure","msg":failureMsg}; a null message leaves out
     * the msg key.
     */
    protected Response getFailureResponse(String failureMsg) {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(getResponseTemplate("failure", null, failureMsg))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Adds each optional key only when its value is non-null, e.g. ("failure", null, "Bad input")
     * gives {"status":"failure","msg":"Bad input"}.
     */
    private String getResponseTemplate(String statusMsg, Object obj, String msg) {
        JSONObject response = new JSONObject().put("status", statusMsg);
        if (msg != null) {
            response.put("msg", msg);
        }
        if (obj != null) {
            response.put("result", obj);
        }
        return response.toString();
    }
    
}
