package com.adventnet.zoho.db.clientapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import org.json.JSONObject;

/** The bodies of the client API's responses, as the REST API's: a localized success status and a summary. */
public class ZRClientAPIResponseUtil {
	public static JSONObject successResponseTemplate(ZDBRequest req, String summary) throws Exception {
		JSONObject jObj = new JSONObject();
		jObj.put("status", I18NAPI.getValForRequest(req, "zrpt.java.restapi.state_success"));
		jObj.put("summary", summary);
		return jObj;
	}
}
