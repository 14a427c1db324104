package com.zoho.reports.connector.salesforce;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

/**
 * The Salesforce application's keys (on-premise, the ones the admin typed; else settings
 * connector.sf.client.id and .secret), its access tokens, and the views shown in a Salesforce tab.
 */
public class SFUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";

	private static String getClientId()
	{
		return op_CLIENTID.isEmpty() ? ZDBGlobalSettings.get("connector.sf.client.id", "") : op_CLIENTID;
	}

	private static String getClientSecret()
	{
		return op_CLIENTSECRET.isEmpty() ? ZDBGlobalSettings.get("connector.sf.client.secret", "") : op_CLIENTSECRET;
	}

	/** An access token for the refresh token, from Salesforce's token URL (setting connector.sf.token.url). */
	public static String getAccessToken(ZDBRequest req, String refreshToken) throws Exception
	{
		TargetURL post = new TargetURL(ZDBGlobalSettings.get("connector.sf.token.url", "https://login.salesforce.com/services/oauth2/token"), TargetURL.Method.POST);
		post.addParam("grant_type", "refresh_token", false, false, true);
		post.addParam("client_id", getClientId(), false, false, true);
		post.addParam("client_secret", getClientSecret(), true, false, true);
		post.addParam("refresh_token", refreshToken, true, false, true);
		if (post.execute() != 200)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
		return post.getResponseAsJSONObject().getString("access_token");
	}

	/** Lets the Salesforce tab (the embedding services' user, -40) read the view, when it may not yet. */
	public static void addSFWebTabPerm(ZDBRequest req, Long objId) throws Exception
	{
		if (ZDBPermissionsHandler.getSFTabPermissionsAlone(objId, req)[0] == 0)
		{
			SQLQueryAPI.executeUpdate("ZRAddReadShareToUser", new Object[][] {{"PERMISSIONID", ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermissions.PERMISSIONID")}, {"OBJID", objId}, {"ZUID", -40L}}, new RptSQLAdapter(objId));
		}
	}
}
