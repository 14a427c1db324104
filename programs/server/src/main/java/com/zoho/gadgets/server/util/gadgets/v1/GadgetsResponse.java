/*
 * Assembles the JSON envelope for gadget API replies from values set through a chained builder:
 * status, code, a fixed message for known error codes, request URI, response type, payload and
 * trace id. build, buildAsJSON and toString all render through toJSON, so each call produces a new
 * object from the current fields.
 */
package com.zoho.gadgets.server.util.gadgets.v1;

import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class GadgetsResponse {

	String responseMode;
	/**
	 * 0 means unset: toJSON leaves code out when it is 0.
	 */
	int code = 0;
	String requestUri;
	String responseType;
	Object response;
	String traceId;

	private GadgetsResponse() {

	}

	public static GadgetsResponse Builder() {

		return new GadgetsResponse();
	}

	public GadgetsResponse setResponseMode(String responseMode) {
		this.responseMode = responseMode;
		return this;

	}

	public GadgetsResponse setCode(int code) {
		this.code = code;
		return this;
	}

	public GadgetsResponse setRequestUri(String requestUri) {
		this.requestUri = requestUri;
		return this;
	}

	public GadgetsResponse setResponseType(String responseType) {
		this.responseType = responseType;
		return this;
	}

	public GadgetsResponse setResponse(Object response) {
		this.response = response;
		return this;
	}

	protected GadgetsResponse setTraceId(String traceId) {
		this.traceId = traceId;
		return this;
	}

	@Override
	public String toString() {
		return build();
	}

	public String build() {
		return toJSON().toString();
	}

	public JSONObject buildAsJSON() {
		return toJSON();
	}

	private JSONObject toJSON() {

		JSONObject gadgetsResponseObject = new JSONObject();

		try {
			if (responseMode != null) {
				gadgetsResponseObject.put("status", responseMode);
			}
			if (code != 0) {
				gadgetsResponseObject.put("code", code);
			}
			// Messages are chosen only in error mode. Each listed four-digit code shares the text
			// of the code formed by its last three digits. For example, mode error with code 5404
			// gives message Not Found, while an unlisted code such as 418 gets no message.
			if ("error".equals(responseMode)) {

				switch (code) {

				case 206:
				case 5206:
					gadgetsResponseObject.put("message", "Partial Content");
					break;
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
				case 502:
				case 504:
				case 5504:
					gadgetsResponseObject.put("message", "Bad Gateway");
					break;
				}
			}
			if (requestUri != null) {
				gadgetsResponseObject.put("request_uri", requestUri);
			}
			// response_type is written only for success replies.
			if (responseType != null && "success".equals(responseMode)) {
				gadgetsResponseObject.put("response_type", responseType);
			}
			if (response != null) {
				gadgetsResponseObject.put("response", response);
			}
			// When no trace id was set, the one GadgetsLogger reports for the current call is
			// used.
			if (traceId != null) {
				gadgetsResponseObject.put("traceId", traceId);
			} else {
				gadgetsResponseObject.put("traceId", GadgetsLogger.getTraceId());
			}

		} catch (JSONException e) {
			// A JSON failure discards everything built so far and returns a fixed 500 error
			// object. That object carries its text under the key error instead of message.
			gadgetsResponseObject = new JSONObject();
			try {
				gadgetsResponseObject.put("status", "error");
				gadgetsResponseObject.put("code", 500);
				gadgetsResponseObject.put("error", "Internal Server Error");
			} catch (JSONException e1) {
				GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
			}
		} catch (Exception e) {
			// Other exceptions are logged and the partly built object is returned.
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		return gadgetsResponseObject;
	}

}
