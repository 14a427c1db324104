/*
 * Wraps an external service's failed response with its HTTP status; the error code is always
 * INTEG, but getHTTPErrorCode reports the stored status rather than INTEG's 200.
 */
package com.zoho.gadgets.server.exception;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalServiceException extends GadgetsServerException{

	int status;

	JSONObject response;

	public ExternalServiceException(int status, JSONObject response){
		super(GadgetsErrorCode.INTEG);
		this.status = status;
		this.response = response;
	}

	public ExternalServiceException(int status, JSONArray response){
		super(GadgetsErrorCode.INTEG);
		this.status = status;
		// An array body is wrapped as {"errorResponse": [...]} so getResponse always returns an
		// object.
		this.response = new JSONObject().put("errorResponse",response);
	}

	@Override
	public int getHTTPErrorCode(){

		return status;
	}

	public JSONObject getResponse(){

		return response;
	}

}
