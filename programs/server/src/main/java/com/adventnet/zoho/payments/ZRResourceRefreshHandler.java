/*
 * Runs when resource-usage tables are updated. It first loads the user props flagged
 * NEGATIVE_ROW_COUNT with value true; when there are none, it stops. For each user with resource
 * info it sets the prop back to "false" in a transaction and adds an HTML table row. After the
 * loop it mails the whole table and runs a clean-up query in a new transaction. Mail addresses are
 * looked up in one batch before the loop.
 */
package com.adventnet.zoho.payments;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.query.ZDBHandler;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles resource usage table updates: resets the flagged user props, mails a
 * resource count mismatch report to the audit mail id and cleans up the usage props.
 */
public class ZRResourceRefreshHandler implements  ZDBHandler, ZDBPricingConstants {

	@Override
	public void handleTableUpdates(Adapter adapter) throws Exception {

		ZDBRequest request = ZDBPaymentUtil.getDummyRequest();
		// Each result row holds the ZUID at index 0 and the prop name at index 1, which the loop
		// relies on.
		String refreshUserResQry = SQLQueryAPI.getSQLString("ZDBGetResUsageUserProps",new Object[][]{{"PROPNAME1","NEGATIVE_ROW_COUNT"},{"PROPVALUE","true"}});
		ArrayList<Object[]> refreshUserResList = SQLQueryAPI.getAsListOfArray(refreshUserResQry, adapter);

		// With nothing flagged, no mail is sent and the clean-up query does not run.
		if(refreshUserResList.isEmpty()){
			return;
		}

		StringBuilder sb = new StringBuilder();
		String subject = "Alert : Zoho Reports - resource count mismatch";
		String th = "<th nowrap='true' style='font-size: 12px; line-height: 1.8;text-shadow:1px 1px 1px #ffffff; background-color: #dfdfdf;padding: 0 6px'>%s</th>";
		String td = "<td style=\"font-size: 12px; line-height: 1.8;\">%s</td>";

		sb.append("Date : "+new Date());
		sb.append("<BR><BR><table cellpadding='2' cellspacing='2' border='1' frame='box' rules='all' style='font-size: 10pt; text-align: center; vertical-align: top;'>");
		sb.append("<tr>").append(String.format(th,"User ZUID"));
		sb.append(String.format(th,"Email")).append(String.format(th,"Action"));
		sb.append(String.format(th,"Plan")).append(String.format(th,"Rows"));
		sb.append(String.format(th,"QT")).append(String.format(th,"User"));
		sb.append(String.format(th,"DB")).append(String.format(th,"MailSch"));
		sb.append(String.format(th,"Reports")).append("</tr>");

		Long[] zuIdsArr = ZDBGeneralUtil.getLongArrFromObjectArr(refreshUserResList,0);
		// One batch lookup serves both the per-user request and the Email column.
		HashMap<Long, String> zuIdsEmailIdsMap = ZDBZIDUtil.getEmailIdsFromZuIds(zuIdsArr, true, true, true);

		for (Object[] refreshUserResObj : refreshUserResList) {
			final Long userZuId = (Long) refreshUserResObj[0];
			final String pName = (String) refreshUserResObj[1];
			String userMailId = zuIdsEmailIdsMap.get(userZuId);
			
			final ZDBRequest userResReq = ZDBPaymentUtil.getDummyUserRequest(ZDBZIDUtil.getUserFullName(userZuId, request), userMailId, userZuId);

			Object[] userDet = ZRResource.getUserResourcesInfo(userZuId);

			// A user without resource info gets no row and keeps the prop unchanged, but the
			// clean-up query still runs after the loop.
			if(userDet == null){
				continue;
			}

			// The captured locals are final so the anonymous class can use them.
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					ZDBUserProps.updateUserProp(pName, "false", userZuId, userResReq);
					return true;
				}
			}, null);


			sb.append("<tr>");
			sb.append(String.format(td,userZuId));
			sb.append(String.format(td,zuIdsEmailIdsMap.get(userZuId)));
			// A trailing underscore and digits are stripped, so "NEGATIVE_ROW_COUNT_12" shows as
			// "NEGATIVE_ROW_COUNT".
			sb.append(String.format(td,pName.replaceAll("_[0-9]+$", "")));
			sb.append(String.format(td,ZDBPaymentAPI.getUserPlanName(userZuId, userResReq)));
			// Indexes 0, 1, 2, 3, 5 and 6 fill the Rows, QT, User, DB, MailSch and Reports
			// columns, and index 4 is not shown. The casts need exactly Long and Integer, or a
			// ClassCastException is thrown.
			sb.append(String.format(td,(Long)userDet[0]));
			sb.append(String.format(td,(Integer)userDet[1]));
			sb.append(String.format(td,(Integer)userDet[2]));
			sb.append(String.format(td,(Integer)userDet[3]));
			sb.append(String.format(td,(Integer)userDet[5]));
			sb.append(String.format(td,(Integer)userDet[6]));
			sb.append("</tr>");
		}

		sb.append("</table><BR><BR>");

		// Send email
		String supportMail = ZDBDomainAPI.getDefaultInst(request).getAuditMailId();
		// The domain's audit mail id fills all three address arguments.
		ZDBMailUtil.send(subject, sb.toString(), supportMail, supportMail, supportMail, true, false, "","system_generated", null, null);

		String cleanUserResQry = SQLQueryAPI.getSQLString("ZRResUsagePropsCleanUp",true);

		// This runs in a new transaction that suspends any existing one.
		SQLQueryAPI.executeUpdate(cleanUserResQry, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

}
