package com.zoho.reports.connector.gad;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

/**
 * The Google Ads application's keys and developer token: on-premise, the ones the admin typed
 * (op_*); until then the product's own application (settings google.ads.client.id, .secret and
 * .devtoken).
 */
public class ZRGADUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
	public static String op_DEVTOKEN = "";
	public static final String dummy_op_CLIENTID = ZDBGlobalSettings.get("google.ads.client.id", "");
	public static final String dummy_op_CLIENTSECRET = ZDBGlobalSettings.get("google.ads.client.secret", "");
	public static final String dummy_op_DEVTOKEN = ZDBGlobalSettings.get("google.ads.devtoken", "");

	/** The page Google sends the user back to after signing in: for a new workspace, or for the connector being signed in again. */
	public static String getRedirectURL(ZDBRequest req, boolean isNewDB, Long connDBInfoId)
	{
		return req.getServerURL() + req.getReportsContextName() + "/connector/gad/redirect?ISNEWDB=" + isNewDB + (connDBInfoId == null ? "" : "&CONNDBINFOID=" + connDBInfoId);
	}
}
