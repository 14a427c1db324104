/*
 * Lets a signed-in user turn two usage alerts on or off and set their levels: row usage as a
 * percent of the plan, and the number of shared users. `execute` handles only the
 * `ADDRDELETENOTIFICATION` action. For that action, `addNotification` reads an optional on/off
 * flag for each alert, checks the submitted value, and collects rows to insert and alert names to
 * delete. Inserts and deletes each run in their own new transaction through
 * `addRDelNotifications`. `deleteAllNotifications` reuses that helper to clear every alert for one
 * user.
 */
package com.adventnet.zoho.db.notification;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ZRNotificationAction extends Action implements ZRNotificationConstants, ZRNotificationErrorCodes {
	
	@Override
	public ActionForward execute(ActionMapping actMapping, ActionForm actForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The parameter is required. Any other action value returns null without writing a
		// response body.
		String action = req.getRequiredParam("ZDBACTION");
		Long zuId = req.getZUID();
		if (action.equals("ADDRDELETENOTIFICATION")) {
			addNotification(req, zuId);
			response.getWriter().println("Success");
		}
		return null;
	}
	/**
	 * Returns true whenever it finishes. Validation throws `ZDBException` before any query runs,
	 * so a bad shared-user value also discards a valid row setting from the same request.
	 */
	private boolean addNotification(ZDBRequest req, Long zuId) throws Exception
	{
		List<Object[]> configNotifications = new ArrayList();
		List<Object> delNotifications = new ArrayList();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
		
		Boolean isConfigRowThreshold = req.getOptionalBooleanParam("CONFIGROWTHRESHOLD");
		// A missing flag leaves that alert untouched. False queues a delete by name, and true
		// queues an insert row.
		if (isConfigRowThreshold != null) {
			if (isConfigRowThreshold) {
				int rowLimitVal = req.getRequiredIntParam("ROWTHRESHOLDVALUE");
				// row threshold must be a percentage between 75 and 95
				if (rowLimitVal < 75 || rowLimitVal > 95) {
					throw new ZDBException(THRESHOLD_LIMIT_EXCEED_FOR_ROWLIMIT);
				}
				// Insert row layout: zuid, alert name, threshold, service org id.
				configNotifications.add(new Object[] { zuId, "ALERT_ROW_LIMIT", rowLimitVal, zsoId });
			} else {
				delNotifications.add("ALERT_ROW_LIMIT");
			}
		}
		Boolean isConfigUserThreshold = req.getOptionalBooleanParam("CONFIGUSERTHRESHOLD");
		if (isConfigUserThreshold != null) {
			if (isConfigUserThreshold) {
				int userLimitVal = req.getRequiredIntParam("USERTHRESHOLDVALUE");
				// The upper bound is the plan's allowed shared users, and no lower bound is
				// checked. For example, allowed 10 and value 12 throws with 10 as the message
				// argument.
				int allowedLim = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
				if (userLimitVal > allowedLim) {
					throw new ZDBException(THRESHOLD_LIMIT_EXCEED_FOR_USERLIMIT, new Object[] { allowedLim }, null);
				}
				configNotifications.add(new Object[] { zuId, "ALERT_SHAREDUSER_LIMIT", userLimitVal, zsoId });
			} else {
				delNotifications.add("ALERT_SHAREDUSER_LIMIT");
			}
		}
		if (!configNotifications.isEmpty()) {
			String qry = SQLQueryAPI.getSQLString("ZRAddUserNotification", new Object[][] { { "VALUES", configNotifications.toArray(new Object[configNotifications.size()][3])}}, true);
			// Inserts commit in their own transaction, so a later failing delete does not undo
			// them.
			addRDelNotifications(qry);
		}
		if (!delNotifications.isEmpty()) {
			String delQry = SQLQueryAPI.getSQLString("ZRDelUserNotification", new Object[][] { { "THRESHOLD_NAMES", delNotifications }, { "USER_ZUID", zuId } });
			addRDelNotifications(delQry);
		}
		return true;
	}
	private static void addRDelNotifications(final String qry) throws Exception {
		 ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                // `qry` is captured from the enclosing call and runs as an update under the
                // share-info namespace adapter.
                SQLQueryAPI.executeUpdate(qry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}
	public static void deleteAllNotifications(Long zuId) throws Exception {
		String sqlQuery = SQLQueryAPI.getSQLString("ZRDelAllNotificationsForUser", new Object[][] { { "USER_ZUID", zuId } });
		addRDelNotifications(sqlQuery);
	}
}
