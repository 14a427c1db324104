/*
 * Handles mobile-app requests: emailing a demo request to support, registering and unregistering a
 * device for push notifications, and pushing or clearing notifications for users. Registration and
 * unregistration first call the remote notification service with an Android or iOS device built
 * from the request's JSON config. They then insert or delete a row keyed by user id and
 * installation id inside a transaction. Pushing and clearing look up those rows and skip users
 * with no registered device. A per-user badge counter in a Redis hash goes up on each push and is
 * reset to zero on clear.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.acs.api.AcsApi;
import com.zoho.acs.api.Android;
import com.zoho.acs.api.IAMOAuth;
import com.zoho.acs.api.IOS;
import com.zoho.acs.api.UnsPush;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.pns.api.PnsApi;
import com.zoho.reports.global_notification.ZRNotificationConstants;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZRAPIMobileUtil implements ZRAPIRequestProperties
{
	private static final Logger LOGGER = Logger.getLogger(ZRAPIMobileUtil.class.getName());

	/**
	 * Every field is required, so a missing key fails in getRequiredStringValue before any mail is
	 * sent. The six values are passed in order as arguments to the localized message template.
	 */
	public static void sendDemoRequest(ZDBRequest req, JSONObject demoInfo) throws Exception
	{
		String userName = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "userName");
		String userEmail = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "emailId");
		String phoneNo = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "phoneNo");
		String timeToContact = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "timeToContact");
		String userRequirement = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "requirement");
		String country = ZRAPICommonUtil.getRequiredStringValue(demoInfo, "country");
		String sub = I18NAPI.get(req).f("zrpt.java.restapi.demo.subject");
		String message = I18NAPI.get(req).f("zrpt.java.restapi.demo.message", userName, userEmail, phoneNo, timeToContact, userRequirement, country);
		ZDBMailUtil.sendToSupport(sub, message, req);
	}
	
	/**
	 * Builds the Android device descriptor from config. The keys package, registrationKey,
	 * installationId, channel, osInfo and deviceInfo are required, while provider, deviceId and
	 * appGroup are optional.
	 */
	private static Android getAndroid(ZDBRequest req, JSONObject config, IAMOAuth iamoAuth) throws Exception
	{
		Android device = new Android(iamoAuth);
		device.setPackageName(ZRAPICommonUtil.getRequiredStringValue(config, "package"));
		device.setRegistrationKey(ZRAPICommonUtil.getRequiredStringValue(config, "registrationKey"));
		// Known provider names are matched case-insensitively and rewritten to a fixed upper-case
		// form, e.g. "fcm" becomes "FCM" and "PUHSYME" becomes "PUSHY". Any other value is passed
		// to setProvider unchanged.
		String provider = config.optString("provider",null);
		if(provider != null)
		{
			if(provider.equalsIgnoreCase("BAIDU"))
			{
				provider = "BAIDU";
			}
			else if(provider.equalsIgnoreCase("JPUSH"))
			{
				provider = "JPUSH";
			}
			else if(provider.equalsIgnoreCase("PUHSYME"))
			{
				provider = "PUSHY";
			}
			else if(provider.equalsIgnoreCase("FCM"))
			{
				provider = "FCM";
			}
			device.setProvider(provider);
		}
		device.setInstallationID(ZRAPICommonUtil.getRequiredStringValue(config, "installationId"));
		device.setChannel(ZRAPICommonUtil.getRequiredStringValue(config, "channel"));
		device.setOSInfo(ZRAPICommonUtil.getRequiredStringValue(config, "osInfo"));
		device.setDeviceInfo(ZRAPICommonUtil.getRequiredStringValue(config, "deviceInfo"));
		if(config.has("deviceId"))
		{
			device.setDeviceID(config.getString("deviceId"));
		}
		if(config.has("appGroup"))
		{
			device.setAppGroup(config.getString("appGroup"));
		}
		return device;
	}
	/**
	 * Same shape as getAndroid but for iOS: appId, deviceToken and apnsMode take the place of the
	 * Android-specific keys, and deviceId and appGroup stay optional.
	 */
	private static IOS getIOS(ZDBRequest req, JSONObject config, IAMOAuth iamoAuth) throws Exception
	{
		IOS device = new IOS(iamoAuth);
		device.setBundleIdentifier(ZRAPICommonUtil.getRequiredStringValue(config, "appId"));
		device.setDeviceToken(ZRAPICommonUtil.getRequiredStringValue(config, "deviceToken"));
		device.setAPNSMode(ZRAPICommonUtil.getRequiredStringValue(config, "apnsMode"));
		device.setInstallationID(ZRAPICommonUtil.getRequiredStringValue(config, "installationId"));
		device.setChannel(ZRAPICommonUtil.getRequiredStringValue(config, "channel"));
		device.setOSInfo(ZRAPICommonUtil.getRequiredStringValue(config, "osInfo"));
		device.setDeviceInfo(ZRAPICommonUtil.getRequiredStringValue(config, "deviceInfo"));
		if(config.has("deviceId"))
		{
			device.setDeviceID(config.getString("deviceId"));
		}
		if(config.has("appGroup"))
		{
			device.setAppGroup(config.getString("appGroup"));
		}
		return device;
	}
	
	/**
	 * Returns {"status": result} from the remote register call. Both remote APIs are initialized
	 * on every call before they are used.
	 */
	public static JSONObject registerDevice(JSONObject config, ZDBRequest req) throws Exception
	{
		AcsApi.initialize();
		PnsApi.initialize();
		
		String os = ZRAPICommonUtil.getRequiredStringValue(config, "os");
		String oauthToken = req.getHeader("Authorization");
		String zuId = String.valueOf(req.getZUID());
		JSONObject response = new JSONObject();
		String ip = config.optString("ip",null);
		try{
			IAMOAuth iamoAuth = new IAMOAuth(zuId,oauthToken);
			iamoAuth.setServiceName("zohoreports");
			iamoAuth.setScope("zohoanalytics.fullaccess.all");
			iamoAuth.setUserAgent("Zoho Analytics Mobile");
			if(ip != null)
				iamoAuth.setIP(ip);
			
			// Only ANDROID and IOS, in any case, are sent to the remote service. For any other os
			// the response stays empty, but registerUser below still runs and stores the os as
			// IOS.
			if(os.equalsIgnoreCase("ANDROID"))
			{
				response.put("status", AcsApi.Notification.register(zuId, getAndroid(req, config, iamoAuth)));
			}
			else if(os.equalsIgnoreCase("IOS"))
			{
				response.put("status", AcsApi.Notification.register(zuId, getIOS(req, config, iamoAuth)));
			}
		}
		catch(Exception exception)
		{
			// Any failure while building the device or calling the service, including a missing
			// required key, is logged and rethrown as ACS_EXCEPTION with the original message, so
			// registerUser is not reached.
			LOGGER.log(Level.SEVERE,"ACS Exception",exception.getMessage());
			throw new ZDBException(ZDBCommonErrorCodes.ACS_EXCEPTION, new Object[] {exception.getMessage()},null);
		}
		
		// The database row is written only after remote registration succeeds. It stores the raw
		// provider from config, not the normalized value set on the device.
		registerUser(req,Long.valueOf(zuId),os,ZRAPICommonUtil.getRequiredStringValue(config, "installationId"),config.optString("provider",null));
		
		return response;
	}
	
	/**
	 * Inserts the user/installation row inside a transaction. The os is stored as ANDROID when it
	 * matches case-insensitively and as IOS otherwise, and a null provider is written as SQL NULL
	 * through TemplateAPI.NULL_OBJECT.
	 */
	private static void registerUser(final ZDBRequest req,final Long zuId,final String os,final String insId,final String provider) throws Exception
	{
		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction()
				{
					@Override
					public boolean executeCode(Object callBackData) throws Exception
					{
						try {
							SQLQueryAPI.executeUpdate("ZRACSRegisterUser", new Object[][] {{"ZUID",zuId},{"OS",os.equalsIgnoreCase("ANDROID") ? "ANDROID" : "IOS"},{"INS_ID",insId},{"PROVIDER", provider != null ? provider : TemplateAPI.NULL_OBJECT}},  new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), true);
						} catch (SQLException excep) {
							// 1062 (MySQL) or 23505 (PostgreSQL): duplicate key, the installation is already registered
							if(excep.getErrorCode() == 1062 || "23505".equals(excep.getSQLState()))
							{
								throw new ZDBException(ZDBCommonErrorCodes.ACS_DUPLICATE_INS_EXCEPTION, new Object[] {},null);
							}
							throw excep;
						}
						return true;
					}
				}, null);
	}
	
	/**
	 * Mirrors registerDevice: the remote unregister runs first, then the row is deleted, with the
	 * same os handling and error wrapping.
	 */
	public static JSONObject UnRegisterDevice(JSONObject config, ZDBRequest req) throws Exception
	{
		AcsApi.initialize();
		PnsApi.initialize();
		
		String os = ZRAPICommonUtil.getRequiredStringValue(config, "os");
		String oauthToken = req.getHeader("Authorization");
		String zuId = String.valueOf(req.getZUID());
		JSONObject response = new JSONObject();
		String ip = config.optString("ip",null);
		try{
			IAMOAuth iamoAuth = new IAMOAuth(zuId,oauthToken);
			iamoAuth.setServiceName("zohoreports");
			iamoAuth.setScope("zohoanalytics.fullaccess.all");
			iamoAuth.setUserAgent("Zoho Analytics Mobile");
			if(ip != null)
				iamoAuth.setIP(ip);
			
			if(os.equalsIgnoreCase("ANDROID"))
			{
				response.put("status", AcsApi.Notification.unregister(zuId, getAndroid(req, config, iamoAuth)));
			}
			else if(os.equalsIgnoreCase("IOS"))
			{
				response.put("status", AcsApi.Notification.unregister(zuId, getIOS(req, config, iamoAuth)));
				
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE,"ACS Exception",exception.getMessage());
			throw new ZDBException(ZDBCommonErrorCodes.ACS_EXCEPTION, new Object[] {exception.getMessage()},null);
		}
		
		unRegisterUser(req,Long.valueOf(zuId),ZRAPICommonUtil.getRequiredStringValue(config, "installationId"));
		
		return response;
	}
	
	/**
	 * Deletes the row matching both user id and installation id. A delete count of zero means no
	 * such registration exists and raises ACS_UNABLE_TO_DELETE_INS inside the transaction.
	 */
	private static void unRegisterUser(final ZDBRequest req,final Long zuId,final String insId) throws Exception
	{
		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction()
				{
					@Override
					public boolean executeCode(Object callBackData) throws Exception
					{
						int delCount = SQLQueryAPI.executeUpdate("ZRACSUnRegisterUser", new Object[][] {{"ZUID",zuId},{"INS_ID",insId}},  new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), true);
						if(delCount == 0)
						{
							throw new ZDBException(ZDBCommonErrorCodes.ACS_UNABLE_TO_DELETE_INS, new Object[] {},null);
						}
						return true;
					}
				}, null);
	}
	
	/**
	 * Sends a push of the given type to each listed user who has a registered device. One query
	 * maps each registered user id to its stored provider, taken from columns 1 and 2. Ids missing
	 * from that map are skipped without error.
	 */
	public static void pushACSNotification(final ZDBRequest req,final ArrayList<Long> recipientList,final JSONObject config,final String type) throws Exception
	{
		Object[][] criVars = new Object[][]{{"ZUIDS",recipientList}};
		String sql = SQLQueryAPI.getSQLString("ZRACSFilterUsers", criVars);
		HashMap<Long, String> zuidVsProvider = new HashMap<>();
		SQLQueryAPI.getAsHashmap(sql, zuidVsProvider, 1, 2, true, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		
		for(Long recipientZUID : recipientList)
		{
			if(zuidVsProvider.containsKey(recipientZUID))
			{
				UnsPush uns = new UnsPush(type);
				// A non-null stored provider adds an Android part with message type 0.
				if(zuidVsProvider.get(recipientZUID) != null)
				{
					UnsPush.Android androidPush = uns.new Android();
					androidPush.setBaiduMsgType(0);
				}
				UnsPush.IOS ios = uns.new IOS();
				ios.setCategory(type);
				ios.setMutableContent();
				// The alert title is the localized string for the key that NOTIFICATION_TITLE_MAP
				// holds for this type, a constant inherited from the implemented interface.
				ios.setAlertTitle(I18NAPI.getValForRequest(req,NOTIFICATION_TITLE_MAP.get(type)));
				uns.setAdditionalInfo(config);
				// Each send increments the recipient's badge counter, so the badge shown is the
				// count after this notification.
				int badgeCount = getNotificationCount(req, recipientZUID);
				AcsApi.Notification.sendCustomNotification(recipientZUID.toString(), badgeCount, uns, null, null);
			}
		}
	}
	
	/**
	 * Returns the user's badge count plus one and stores that new value. On a cache hit of "4" it
	 * writes "5" and returns 5. On a miss it seeds from the newNotifications count for the mobile
	 * notification types, so 3 gives 4.
	 */
	public static int getNotificationCount(ZDBRequest req, Long zuId)
			throws Exception {
		String response = RedisAPI.hget(RedisConstants.CRITICAL, "MOBILE_NOTIFICATION_COUNT",zuId + "");
		int count;
		if (response == null) {
			JSONObject notificationCount = ZRNotificationUtil
					.getGlobalNotifications(zuId, req, true,
							ZRNotificationConstants.MOBILE_NOTIFICATION_TYPES,
							new JSONObject(), Long.valueOf(-1L))
					.getJSONObject("count");
			count = notificationCount.getInt("newNotifications");
		}
		
		else
		{
			count = Integer.parseInt(response);
		}
		// The counter is written even on a cache miss, so later calls read it from Redis instead
		// of recomputing it.
		RedisAPI.hset(RedisConstants.CRITICAL, "MOBILE_NOTIFICATION_COUNT",zuId + "", (count+1)+"");
		return count+1;
	}
	
	/**
	 * Acts only for a registered user: it resets the badge counter to 0 and sends an empty-type
	 * notification with badge 0 that carries config as extra data. Unregistered users get neither.
	 */
	public static void clearACSNotification(Long zuId,JSONObject config,String type) throws Exception
	{
		ArrayList<Long>recipientList = new ArrayList<Long>(Arrays.asList(zuId));
		Object[][] criVars = new Object[][]{{"ZUIDS",recipientList}};
		String sql = SQLQueryAPI.getSQLString("ZRACSFilterUsers", criVars);
		HashMap<Long, String> zuidVsProvider = new HashMap<>();
		SQLQueryAPI.getAsHashmap(sql, zuidVsProvider, 1, 2, true, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		if(zuidVsProvider.containsKey(zuId))
		{
			clearNotificationCount(zuId);
			UnsPush uns = new UnsPush("");
			uns.setAdditionalInfo(config);
			AcsApi.Notification.sendCustomNotification(String.valueOf(zuId), 0, uns, null, null);
		}
	}
	
	/**
	 * Stores the string "0" instead of deleting the field, so the next getNotificationCount reads
	 * 0 from the cache and returns 1.
	 */
	public static void clearNotificationCount(Long zuId)
	{
		RedisAPI.hset(RedisConstants.CRITICAL, "MOBILE_NOTIFICATION_COUNT", zuId + "","0");
	}

}
