package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the one response of a client API request, as JSON: {"status":"success","data":...} or
 * {"status":"failure","data":{"errorCode":..,"errorName":..,"errorMessage":..}} with the error's
 * HTTP status. responseSet tells whether the response was written (by this or by the handler).
 */
public class ZRSClientAPIRespConstructor
{
	private static final Logger LOGGER = Logger.getLogger(ZRSClientAPIRespConstructor.class.getName());

	public boolean responseSet = false;

	public void success(HttpServletRequest request, HttpServletResponse response)
	{
		write(response, HttpServletResponse.SC_OK, "success", null, null);
	}

	public void success(JSONObject data, HttpServletResponse response, HttpServletRequest request)
	{
		write(response, HttpServletResponse.SC_OK, "success", data, null);
	}

	public void success(JSONArray data, HttpServletResponse response, HttpServletRequest request)
	{
		write(response, HttpServletResponse.SC_OK, "success", data, null);
	}

	/**
	 * The array goes under the given key of the data.
	 */
	public void success(JSONArray data, String key, HttpServletResponse response, HttpServletRequest request)
	{
		write(response, HttpServletResponse.SC_OK, "success", new JSONObject().put(key, data), null);
	}

	public void success(String data, HttpServletResponse response, HttpServletRequest request)
	{
		write(response, HttpServletResponse.SC_OK, "success", data, null);
	}

	/**
	 * An exception other than ZDBException is reported as an internal server error.
	 */
	public void failure(Exception ex, HttpServletResponse response, HttpServletRequest request)
	{
		failure(null, ex, response, request);
	}

	/**
	 * failureData, a JSON object's text, is added to the error's details.
	 */
	public void failure(String failureData, Exception ex, HttpServletResponse response, HttpServletRequest request)
	{
		ZDBException zdbEx = ex instanceof ZDBException ? (ZDBException) ex : new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, ex);
		write(response, zdbEx.httpStatusCode, "failure", errorData(zdbEx, request), failureData);
	}

	public void failure(ZDBException ex, HttpServletResponse response, HttpServletRequest request)
	{
		failure(null, ex, response, request);
	}

	public void failure(ZDBErrorCode errorCode, HttpServletResponse response, HttpServletRequest request)
	{
		failure(null, new ZDBException(errorCode), response, request);
	}

	/**
	 * For a request whose handler ended without a response.
	 */
	public void error(ZDBException ex, HttpServletResponse response, HttpServletRequest request)
	{
		failure(null, ex, response, request);
	}

	private static JSONObject errorData(ZDBException zdbEx, HttpServletRequest request)
	{
		JSONObject data = new JSONObject();
		data.put("errorCode", zdbEx.errorNumCode);
		data.put("errorName", zdbEx.errorName);
		String message;
		try
		{
			message = zdbEx.getMsgForClient(new ZDBRequestHttpImpl(request));
		}
		catch(Exception e)
		{
			message = zdbEx.errorName;
		}
		data.put("errorMessage", message);
		return data;
	}

	private void write(HttpServletResponse response, int httpStatus, String status, Object data, String extraData)
	{
		JSONObject body = new JSONObject();
		body.put("status", status);
		if(data != null)
		{
			if(extraData != null && data instanceof JSONObject)
			{
				JSONObject extra = new JSONObject(extraData);
				for(String key : extra.keySet())
				{
					((JSONObject) data).put(key, extra.get(key));
				}
			}
			body.put("data", data);
		}
		try
		{
			if(!response.isCommitted())
			{
				response.setStatus(httpStatus);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
			}
			response.getWriter().write(body.toString());
		}
		catch(IOException | IllegalStateException e)
		{
			LOGGER.log(Level.SEVERE, "Unable to write the client API response", e);
		}
		responseSet = true;
	}
}
