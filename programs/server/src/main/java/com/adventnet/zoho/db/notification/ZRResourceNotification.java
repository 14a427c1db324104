/*
 * A scheduled task that does two jobs in order. First it checks every user's configured usage
 * alerts: it loads all alert rows, groups them by user, measures current usage, and compares it to
 * the threshold and the stored mail-sent flag. It then mails the user on SAS builds and writes the
 * changed flags back. Second, it recounts resources for users listed in a global setting and mails
 * an HTML before/after table to the audit address. A separate static entry point mails the sales
 * address when a quota is exceeded, throttled by a date stored as a user property.
 */
package com.adventnet.zoho.db.notification;

import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRResourceNotification extends ZRTask implements ZRNotificationConstants {
	private static final Logger LOGGER = Logger.getLogger(ZRResourceNotification.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		LOGGER.log(Level.INFO, "Notification scheduler started!!");
		handleNotificationHandler();
		// Runs only if the alert check did not throw, since exceptions propagate out of
		// `executeTask`.
		updateEnforcedRefreshUsers();
		LOGGER.log(Level.INFO, "Notification scheduler ended!!");
	}
	private void updateEnforcedRefreshUsers() throws Exception {
		String users = ZDBGlobalSettings.get("zr.resource.users.enforcedrefresh");
		// An unset setting means no recount and no audit mail.
		if(users == null) return;
		
		String[] userZuIds = users.split(",");
		
		StringBuilder sb = new StringBuilder();
		String th = "<th nowrap=\"true\" style=\"font-size: 12px; line-height: 1.8;text-shadow:1px 1px 1px #FFFFFF; background-color: #DFDFDF;padding: 0 6px\">%s</th>";
		String td = "<td style=\"font-size: 12px; line-height: 1.8;\">%s</td>";
		
		String error = "<span style='color: red;'>%s</span>";
		
		sb.append("<br><br><table cellpadding=\"2\" cellspacing=\"2\" border=\"1\" frame=\"box\" rules=\"all\" style=\"font-size: 10pt; text-align: center; vertical-align: top;\">");
		sb.append("<tr>");
		sb.append(String.format(th,"User"));
		sb.append(String.format(th,"Email"));
		sb.append(String.format(th,"Status"));
		sb.append(String.format(th,"Old Resource"));
		sb.append(String.format(th,"New Resource"));
		sb.append("</tr>");
		Long[] zuIdsLongArr = ZDBGeneralUtil.convertStringArrAsLongArr(userZuIds);
		// A user missing from this map gets a null email, which `String.format` renders as "null".
		HashMap<Long,String> zuIdsEmailIdsMap = ZDBZIDUtil.getEmailIdsFromZuIds(zuIdsLongArr, false, true, true);
		for(Long userZuId : zuIdsLongArr) {
			String emailId = "";
			String status = "";
			Object[] userDet = null;
			Object[] modifiedUserDet = null;
			
			// Each user has its own try, so one failure marks that row "Error" and the loop goes
			// on. Arrays not yet fetched stay null and print as "null".
			try {
				emailId = zuIdsEmailIdsMap.get(userZuId);
				userDet = ZRResource.getUserResourcesInfo(userZuId);
				ZRResource.updateUserResourcesInfo(userZuId);
				modifiedUserDet = ZRResource.getUserResourcesInfo(userZuId);
				// An empty status means the recount left every compared count unchanged.
				// "Mismatch" means the stored counts were off before the refresh.
				status = _compareTwoArrays(userDet, modifiedUserDet) ? "" : String.format(error, "Mismatch");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Resourcec notification - stack trace :: ", ex);
				status = String.format(error, "Error");
			}
			sb.append("<tr>");
			sb.append(String.format(td,userZuId));
			sb.append(String.format(td,emailId));
			sb.append(String.format(td,status));
			sb.append(String.format(td,Arrays.toString(userDet)));
			sb.append(String.format(td,Arrays.toString(modifiedUserDet)));
			sb.append("</tr>");
		}
		sb.append("</table><br>");
		sb.append("<span>Resource Order: <i>rows,qt,users,db,version,sch mails,rpts</i></span> <br>");
		
		String mailId = ZDBDomainAPI.defInst.getAuditMailId();
		// The mail goes out whenever the setting exists, even when every row matches. The audit
		// address is sender, recipient and reply-to.
		ZDBMailUtil.send("Alert : Zoho Reports - resource count mismatch", sb.toString(), mailId, mailId, mailId, true, false, "", "system_generated", null, null);
	}
	
	// index 4 (version) is ignored in the comparison
	private boolean _compareTwoArrays(Object[] arr1, Object[] arr2) {
		// Length comes from `arr1`, and entries are compared with `equals`, so `arr1` must have no
		// nulls. Index 4 is the version slot in the legend above.
		for(int i=0;i<arr1.length;i++) if(i != 4 && !arr1[i].equals(arr2[i])) return false;
		return true;
	}
	private void handleNotificationHandler() throws Exception {
		Map<Long,List<Object[]>> notificationMap;
		String allNotificationInfoQry = SQLQueryAPI.getSQLString("ZRSelectAllNotificationInfo");
		// Each row is read later as [zuid, alert name, threshold, mail-sent flag].
		List<Object[]> allNotificationInfo = SQLQueryAPI.getAsListOfArray(allNotificationInfoQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		notificationMap = getAsMapBasedOnUser(allNotificationInfo);
		if (notificationMap.isEmpty()) {
			LOGGER.log(Level.INFO, "Threshold not configured!!");
			return;
		}
		iterateThresholdConfiguredUsers(notificationMap);
	}
	private Map<Long, List<Object[]>> getAsMapBasedOnUser(List<Object[]> allNotificationInfo) {
		// Groups rows by zuid and keeps query order within each user's list.
		Map<Long, List<Object[]>> notificationMap = new HashMap();
		for (int i = 0; i < allNotificationInfo.size(); i++) {
			Object[] resource = allNotificationInfo.get(i);
			Long user_zuid = (Long)resource[0];
			List<Object[]> configuredUsers = notificationMap.get(user_zuid);
			boolean isNewList = configuredUsers == null;
			ArrayList<Object[]> usersList = isNewList ? new ArrayList() : (ArrayList)configuredUsers;
			usersList.add(resource);
			if (isNewList) {
				notificationMap.put(user_zuid, usersList);
			}
		}
		return notificationMap;
	}
	
	private void iterateThresholdConfiguredUsers(Map<Long, List<Object[]>> notificationMap) throws Exception {
		Set<Long> respList = notificationMap.keySet();
		// One batch IAM lookup. Zuids that IAM does not return map to null and are handled in
		// `checkThresholdLimitForUser`.
		Map<Long, User> userMap = getUserMap(respList);
		ZDBRequest dummyReq = ZDBPaymentUtil.getDummyRequest();
		for (Map.Entry<Long, List<Object[]>> entry : notificationMap.entrySet()) {
			checkThresholdLimitForUser(entry, dummyReq, userMap.get(entry.getKey()));
		}
	}
	private Map<Long, User> getUserMap(Set<Long> respList) throws Exception {
		Long[] zuIds = respList.toArray(new Long[respList.size()]);
		List<User> userObjs = ZDBZIDUtil.getIamUsers(zuIds);
		Map<Long, User> userMap = new HashMap();
		for (int i = 0; i < userObjs.size(); i++) {
			User user = userObjs.get(i);
			userMap.put(user.getZUID(), user);
		}
		return userMap;
	}
	
	private void checkThresholdLimitForUser(Map.Entry<Long, List<Object[]>> userEntry, ZDBRequest dummyReq, User userObj) throws Exception {
		Long userZuId = userEntry.getKey();
		// A user IAM no longer returns has all their alerts deleted instead of checked.
		if (userObj == null) {
			ZRNotificationAction.deleteAllNotifications(userZuId);
			return;
		}
		List<Object[]> resList = userEntry.getValue();
		List<Object[]> respList = new ArrayList();
		Map<String, Object[]> respMap = new HashMap();
		StringBuilder sb = new StringBuilder();
		// Builds a per-user request so plan limits are resolved for this user.
		ZDBRequest userReq = ZDBPaymentUtil.getDummyUserRequest(userObj.getFullName(), userObj.getPrimaryEmail(), userZuId);
		for (int i = 0; i < resList.size(); i++) {
			Object[] resArr = resList.get(i);
			String resName = (String)resArr[1];
			int resVal = (Integer)resArr[2];
			if (resName.equals("ALERT_ROW_LIMIT")) {
				int usage = getUserRowUsagePercent(userZuId, userReq);
				// `respMap` holds the mail table row (label, configured limit, current usage) for
				// each alert name.
				respMap.put(resName, new Object[] { "Row", resVal + "%", usage + "%" });
				_handleResource(resName, usage, resVal, resArr, respList, sb);
			} else if (resName.equals("ALERT_SHAREDUSER_LIMIT")) {
				int usage = ((Integer)ZDBPaymentAPI.getExistingUserDBDetails(2, userZuId));
				respMap.put(resName, new Object[] { "User", resVal, usage });
				_handleResource(resName, usage, resVal, resArr, respList, sb);
			} else {
				LOGGER.log(Level.WARNING, "Not implemented!!");
			}
		}
		// If no flag changes, no mail is sent and no update runs.
		if (respList.isEmpty()) {
			return;
		}
		// Mail goes out only on SAS builds, but the flags are updated on every build.
		if (ZDBUtil.IS_SAS_BUILD) {
			notifySupportTeamOnResourceExceed(userZuId, respList, respMap, userObj, userReq);
		}
		updateUserStatus(userZuId, respList);
	}
	private static int getUserRowUsagePercent(Long zuId, ZDBRequest req) throws Exception {
		long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
		long currentRowCount = (Long)ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
		// A negative count returns -1, which can never reach a threshold of 75–95, so it never
		// counts as exceeded.
		if (currentRowCount < 0L) {
			return -1;
		}
		// Example: 80,000 of 100,000 rows gives 80. 120,000 rows floors to 120 and is capped to
		// 100.
		Double usagePercent = (double) currentRowCount / allowedRowCount * 100.0D;
		int percent = Double.valueOf(Math.floor(usagePercent.doubleValue())).intValue();
		percent = percent > 100 ? 100 : percent;
		return percent;
	}
	private void notifySupportTeamOnResourceExceed(Long userZuId, List<Object[]> respList, Map<String, Object[]> respMap, User userObj, ZDBRequest req)
			throws Exception {
		// Works on a clone so removals leave `respList` whole for `updateUserStatus`, which needs
		// both set and reset entries.
		List<Object[]> getNeedMailSendList = getListForMailSend((ArrayList)respList);
		String supportMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
		// Mail goes only when at least one alert newly crossed its threshold. Recoveries alone
		// update flags silently, but the body still lists every changed alert.
		if (getNeedMailSendList.isEmpty())
			return;
		String subject = I18NAPI.get(req, userObj).f("zrpt.pricing.notification.mail.sub",
				new Object[] { ZDBDomainAPI.getProductName(req) });
		String body = _getBodyString(respList, respMap, userObj, req);
		String[] bcc = { ZDBGlobalSettings.get("zr.sales.mail") };
		
		// Sent to the user's primary email, with the support address as sender and reply-to and
		// the sales address in bcc.
		ZDBMailUtil.send(subject, body, userObj.getPrimaryEmail(), supportMailId, supportMailId, true, false, "", bcc, "system_generated", null,
				null);
	}
	private List<Object[]> getListForMailSend(ArrayList<Object[]> respList) {
		List<Object[]> resList = (ArrayList)respList.clone();
		for (int i = 0; i < resList.size(); i++) {
			Object[] res = resList.get(i);
			// `res[2]` is the new flag from `_handleResource`, and false marks a recovery.
			// Stepping `i` back re-checks the element that shifted into this slot.
			if (res[2].equals(Boolean.FALSE)) {
				resList.remove(i);
				i--;
			}
		}
		return resList;
	}
	
	private String _getBodyString(List<Object[]> respList, Map<String, Object[]> respMap, User userObj, ZDBRequest req) throws Exception {
		StringBuilder sb = new StringBuilder();
		I18NMap i18n = I18NAPI.get(req, userObj);
		sb.append("<div style=\"font-family: verdana, arial, helvetica, sans-serif; font-size: 13px;\">");
		sb.append(i18n.f("zrpt.pricing.notification.mail.body1", new Object[] { userObj.getFullName(),
				ZDBGeneralUtil.getCurrentGMTTimeZone(), ZDBDomainAPI.getProductName(req) }));
		sb.append("<table cellpadding=\"2\" cellspacing=\"2\" border=\"1\" summary=\"\" frame=\"box\" rules=\"all\" style=\"font-size: 10pt; text-align: center; width: 400px; vertical-align: top;\">");
		sb.append("<tr>");
		String thStyle = "style=\"font-size: 12px; line-height: 1.8;text-shadow:1px 1px 1px #FFFFFF; background-color: #DFDFDF;padding: 0 6px\"";
		sb.append("<th nowrap=\"true\" ").append(thStyle).append(">").append(i18n.g("zrpt.pricing.notification.resource"))
				.append("</th>");
		sb.append("<th nowrap=\"true\" ").append(thStyle).append(">").append(i18n.g("zrpt.pricing.notification.config_lim"))
				.append("</th>");
		sb.append("<th nowrap=\"true\" ").append(thStyle).append(">").append(i18n.g("zrpt.pricing.notification.cur_usage"))
				.append("</th>");
		sb.append("</tr>");
		for (int i = 0; i < respList.size(); i++) {
			Object[] notificationArr = respList.get(i);
			String resName = (String)notificationArr[1];
			// Always present, because `_handleResource` is only called for names already put into
			// `respMap`.
			Object[] resLimit = respMap.get(resName);
			sb.append("<tr>");
			sb.append("<td style=\"font-size: 12px; line-height: 1.8;\">").append(resLimit[0]).append("</td>");
			sb.append("<td style=\"font-size: 12px; line-height: 1.8;\">").append(resLimit[1]).append("</td>");
			sb.append("<td style=\"font-size: 12px; line-height: 1.8;\">").append(resLimit[2]).append("</td>");
			sb.append("</tr>");
		}
		sb.append("</tbody></table><br>");
		String curPlanUrl = req.getDomainMap().getServerURL(req) + req.getReportsContextName()
				+ "/ZDBPricing.cc?SHOWPAGE=CurrentPlanDetails&STRUCT=true&ZDBACTION=USERPLANDETAILS";
		sb.append(i18n.f("zrpt.pricing.notification.mail.body3", new Object[] { curPlanUrl })).append("<br><br><br>");
		sb.append(i18n.f("zrpt.pricing.notification.signature", new Object[] { ZDBDomainAPI.getProductName(req) }));
		sb.append("<br><br>").append("<div>").append(i18n.g("zrpt.pricing.notification.mail.body2"))
				.append("</div>");
		return sb.toString();
	}
	
	private void updateUserStatus(final Long userZuId, final List<Object[]> respList) throws Exception {
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData)
					throws Exception {
				// Each row is [zuid, alert name, new mail-sent flag, `NULL_OBJECT`], passed as the
				// VALUES list.
				String sql = SQLQueryAPI.getSQLString("ZRUpdateUserNotification", new Object[][]{ { "VALUES", respList}}, true);
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}
	
	private void _handleResource(String resName, int usage, int limit, Object[] resourceArray, List<Object[]> respList, StringBuilder sb) throws Exception {
		// A crossing is sent once, not every run. With flag true and usage back below the limit,
		// the flag resets to false. With flag false and usage at or above the limit, the flag
		// becomes true. Otherwise nothing is added. Example: limit 80, usage 85, flag false gives
		// true. The next run at 85 with flag true adds nothing.
		boolean isExceedResLimit = usage >= limit;
		boolean mailSentStatus = ((Boolean)resourceArray[3]).booleanValue();
		ZDBServiceOrgAPI.getIfZsoIdExist((Long)resourceArray[0]);
		if ((mailSentStatus) && (!isExceedResLimit)) {
			respList.add(new Object[] { resourceArray[0], resName, Boolean.valueOf(false), TemplateAPI.NULL_OBJECT });
		} else if ((!mailSentStatus) && (isExceedResLimit)) {
			respList.add(new Object[] { resourceArray[0], resName, Boolean.valueOf(true), TemplateAPI.NULL_OBJECT });
		}
	}
	public static void notifySupportTeamOnResourceExceed(final ZDBRequest req, boolean isSharedUser, String exceedType, long allowedLimit)
			throws Exception {
		try {
			long userZUID = req.getZUID();
			if (isSharedUser) {
				// For a shared user, the mail concerns the owner of the current service org,
				// resolved from the request attribute.
				long zSoid = ((Long)req.getAttribute("_Current_ServiceOrg")).longValue();
				userZUID = ZDBServiceOrgAPI.getAndValidateZuid(Long.valueOf(zSoid));
			}
			final String notificationSentOn = ZDBUserProps.getUserProp("notification.mail.sent.on", req, null);
			final SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			if (notificationSentOn != null) {
				Date notifiedDate = sf.parse(notificationSentOn);
				// If the interval setting is missing, `parseInt` throws. The catch below logs it
				// and no mail is sent.
				int interval = Integer.parseInt(ZDBGlobalSettings.get("notification.mail.interval.indays"));
				int days = daysBetween(notifiedDate, new Date());
				// Example: last sent 3 days ago with a 7-day interval returns without mailing.
				if (days < interval) {
					return;
				}
			}
			String key = "";
			// "USER" picks the shared-user message, and any other type gets the row-count message.
			if (exceedType.equals("USER")) {
				key = "zrpt.pricing.notification.invalid_user_threshold";
			} else {
				key = "zrpt.pricing.err.exceeding_usr_pln_rowcount";
			}
			User user = ZDBZIDUtil.getIamUser(Long.valueOf(userZUID));
			String userEmail = user.getPrimaryEmail();
			String supportMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
			String subject = I18NAPI.get(req, user).f("zrpt.pricing.notification.mail.sub", new Object[] { ZDBDomainAPI.getProductName(req) });
			String message = I18NAPI.get(req).f(key, new Object[] { Long.valueOf(allowedLimit) });
			String body = "ZUID :: <b>" + userZUID + "</b><br><br>Email ID :: <b>" + userEmail + "</b><br><br>Message :: <b>" + message + "</b>";
			String to = ZDBGlobalSettings.get("zr.sales.mail");
			// Sent to the sales address, with the support address as sender and reply-to.
			ZDBMailUtil.send(subject, body, to, supportMailId, supportMailId, true, false, "", null, "system_generated", null, null);
			final long zuid = userZUID;
			// The date is stored in the same format used for parsing, only after the mail was
			// sent, in its own new transaction.
			final String currentDate = sf.format(new Date());
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object data) throws Exception {
					ZDBUserProps.updateUserProp("notification.mail.sent.on", currentDate, Long.valueOf(zuid));
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		} catch (Exception ex) {
			// Every failure is logged and swallowed, so the caller's request continues.
			LOGGER.log(Level.SEVERE, "ZRResourceNotification.notifySupportTeamOnResourceExceed Exception ::", ex);
		}
	}
	public static int daysBetween(Date d1, Date d2) {
		// Whole days, with the remainder dropped: 86,400,000 ms per day, so 47 hours gives 1.
		return (int)((d2.getTime() - d1.getTime()) / 86400000L);
	}
}
