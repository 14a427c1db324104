package com.adventnet.zoho.db.framework.server.general;

import org.json.JSONObject;

/**
 * Makes the response of a request that the duplicate request handling may answer from another
 * node's run of the same request.
 */
public interface DRResponseFetcher
{
	JSONObject fetchResp() throws Exception;
}
