package com.zoho.reports.wms;

import com.adventnet.wms.api.WmsApi;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Live notices to the web clients of users, through the web messaging client. */
public class ZRWMSUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZRWMSUtil.class.getName());

	/**
	 * Sends {"event": event, "data": info, "domain": domain (when given)} to each user's web
	 * clients; a user the message does not reach is logged and the others still get it.
	 */
	public static void notifyWebClients(Collection<Long> zuIds, String event, JSONObject info, String domainName)
	{
		JSONObject message = new JSONObject();
		message.put("event", event);
		message.put("data", info);
		message.putOpt("domain", domainName);
		String text = message.toString();
		for (Long zuId : zuIds)
		{
			try
			{
				WmsApi.sendCustomMessage(zuId.toString(), text);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Notice " + event + " not sent to " + zuId, e); // No I18N
			}
		}
	}
}
