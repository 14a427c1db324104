/*
 * Wraps ZRAuthKeyAPI for reading, checking, creating and deleting an auth key, with read, create
 * and delete keyed by the caller's ZUID.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;

import org.json.JSONObject;

public class ZRAPIAuthkeyUtil implements  ZRAPIRequestProperties 
{
	public static String getAuthKey(ZDBRequest req) throws Exception
	{
		String authKey = ZRAuthKeyAPI.getZRAuthKey(req.getZUID(), req);
		// A missing key is returned as an empty string, so callers always get a non-null value.
		if(authKey!= null)
		{
			return authKey;
		}
		return "";
	}
	
	public static String getAuthkeyStatus(ZDBRequest req, String authKey) throws Exception
	{
		Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(authKey, req);
		String keyStatus =null;
		// The order matters: a key that maps to no user reports "Not valid" even when keys are
		// disabled, and the disabled setting is only checked for keys that resolve.
		if(zuId==null)
		{
			keyStatus = "Not valid";
		}
		else if(ZDBGlobalSettings.get("zr.authkey.disabled", "false").equalsIgnoreCase("true"))
		{
			keyStatus = "Not supported";
		}
		else
		{
			keyStatus = "Valid";
		}
		return keyStatus;
	}
	
	public static String createAuthkey(ZDBRequest req, JSONObject authInfo) throws Exception
	{
		Long zuId = req.getZUID();
		// regenerateKey defaults to false when absent.
		boolean regenerate = authInfo.optBoolean("regenerateKey",false);
		return ZRAuthKeyAPI.generateZRAuthKey(zuId, regenerate, req);
	}
	
	public static void deleteAuthkey(ZDBRequest req) throws Exception
	{
		Long zuId = req.getZUID();
		ZRAuthKeyAPI.removeZRAuthKey(zuId, req);
	}
}
