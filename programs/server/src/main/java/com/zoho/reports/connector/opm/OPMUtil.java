package com.zoho.reports.connector.opm;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.connector.restapi.itom.opm.OPMErrorCodes;
import com.zoho.reports.connector.restapi.itom.opm.OPMIntegUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Calls to an OpManager server and its build limits, for the migrations and the support tools. */
public class OPMUtil
{
	/** The oldest build of the product (opm) that the connector works with. */
	public static Integer getLeastSupportedOPMBuild(String service)
	{
		return Integer.valueOf(ITOMIntegUtil.getLeastCompatibleBuild(service, "11600"));
	}

	/**
	 * Calls the API path on the server at baseUrl with the key and parameters, by GET when
	 * isGetRequest else by POST, and returns the parsed JSON answer (an object or an array).
	 */
	public static Object getAPIResponse(String service, String baseUrl, String apiPath, String apiKey, Map<String, String> params, boolean isGetRequest, ZDBRequest req) throws ZDBException
	{
		Map<String, String> callParams = params == null ? new HashMap<>() : new HashMap<>(params);
		String response = OPMIntegUtil.getResponseFor(baseUrl + apiPath, callParams, apiKey, !isGetRequest);
		try
		{
			return new JSONParser().parse(response);
		}
		catch (ParseException e)
		{
			throw new ZDBException(OPMErrorCodes.OPM_CANT_PARSE);
		}
	}
}
