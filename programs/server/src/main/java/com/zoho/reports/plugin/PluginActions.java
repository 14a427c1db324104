package com.zoho.reports.plugin;

import com.adventnet.zoho.db.common.ZDBException;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.connector.servicenow.SNowErrorCodes;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/** Changes made here that the ServiceNow plugin's instance must know of. */
public class PluginActions
{
	/** Tells the instance that the users (comma-separated emails) changed role, as the action says (e.g. REMOVEDBOWNER). */
	public static void updatePluginUserRole(SNowDBInfo info, String action, String emailIds) throws Exception
	{
		TargetURL post = new TargetURL(info.getInstanceURL() + "/api/x_manen_analytics/update/userRole", TargetURL.Method.POST);
		post.addHeader("Authorization", "Bearer " + info.getAccessToken(), true, false);
		post.setEntity(new StringEntity(new JSONObject().put("ACTION", action).put("EMAILIDS", emailIds).toString(), ContentType.APPLICATION_JSON));
		int status = post.execute();
		if (status == 401 || status == 403)
		{
			throw new ZDBException(SNowErrorCodes.SNOW_ACCESS_DENIED, null, null);
		}
		if (status / 100 != 2)
		{
			throw new Exception("ServiceNow instance answered " + status + " to the role update");
		}
	}
}
