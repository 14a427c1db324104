/*
 * Supplies credentials for outgoing cloud calls, using ISC tickets issued for the current user as
 * both refresh tokens and access tokens. createRefreshToken issues a new ticket. createAccessToken
 * returns the given ticket while it still validates; otherwise it issues a new one and stores it
 * in the ZBICloud row for the org. setAuthorisation attaches the token and a signed system header
 * to the target request. Tickets are created through a method looked up by reflection at run time.
 */
package com.adventnet.zoho.db.onpremise.server.cloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.zoho.bi.cloud.ZohoCloudAppCredentials;
import com.zoho.reports.connector.TargetURL;

import java.lang.reflect.Method;

/**
* This class implements all the behaviors of ZohoCloudAppCredentials. 
*
**/
public class ZohoCloudAppCredentialsImpl implements ZohoCloudAppCredentials{

	@Override
	public String getCloudClientId() {
		return ""; // No I18N
	}

	@Override
	public String createRefreshToken(String orePartnerClientId, Long zid, OAuthToken.ZIDType zidType, int zidServiceId,
			String[] orgURLArray, String fPortalDomainName, String ticketRemoteIP, String userAgent)
			throws Exception {
		// The ticket is tied to the logged-in user, not to zid or any of the other arguments,
		// which this method does not read.
		User user = ZAAccountsUtil.getCurrentUser();
		String zuid = user.getZuid();
		return generateISCTicket(zuid);

	}

	@Override
	public String createAccessToken(String cloudClientId, Long zid, String refreshToken, String serviceName)
			throws Exception {
		
		// A non-null result means the ticket is still valid, so the caller keeps using the same
		// token and nothing is written.
		Object scttk = IAMProxy.getInstance().getUserAPI().getISCTicket(refreshToken, false); // To validate ISC Ticket.
		
		if (scttk != null) {
			return refreshToken;
		}
		User user = ZAAccountsUtil.getCurrentUser();
		String zuid = user.getZuid();
		refreshToken = generateISCTicket(zuid);
		
		// Updates the stored refresh token for this org
		
		UpdateQuery uq = new UpdateQueryImpl("ZBICloud");
	    // The update is limited to the ZBICloud rows of the org given by zid, so that the next
	    // call finds the new ticket.
	    uq.setCriteria(new Criteria(new Column("ZBICloud", "ZCLOUD_ORGID"), zid, 0));
	    uq.setUpdateColumn("REFRESH_TOKEN", refreshToken);
	    // MODIFIED_TIME records the moment of replacement in epoch milliseconds.
	    uq.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
	    DataAccess.update(uq);
	    
	    return refreshToken;
		
	}

	@Override
	public void setAuthorisation(TargetURL targetObj, String accessToken) throws Exception {
		targetObj.addParam("authtoken", accessToken, true, true,false); // No I18N
		// Each request carries both the user ticket and a system signature computed fresh at call
		// time.
		targetObj.addHeader("ZS-SystemAuthorization", "SystemAuth " + SecurityUtil.sign(), true, false); // No I18N
		
	}

	
	/**
	 * Generate the ISC ticket for the specified ZuId
	 * 
	 * @param zuid
	 *            ZuId
	 * @return String ISC ticket
	 * @throws Exception
	 */
	private String generateISCTicket(String zuid) throws Exception {
		// The class is loaded by name, so a missing class surfaces as ClassNotFoundException only
		// when a ticket is first requested.
		Class clz = Class.forName("com.zoho.iam2.rest.ProtoUtil");
		Method mtd = clz.getMethod("generateISCTicket", String.class, long.class, String[].class, String.class,
				String.class, String.class, String.class, boolean.class);
		// The target method is static, hence the null receiver. A non-numeric zuid throws
		// NumberFormatException before the call, and the ticket is requested for the single scope
		// "ZROP/reportsapi".
		return (String) mtd.invoke(null, null, Long.parseLong(zuid), new String[] { "ZROP/reportsapi" }, "", "", "", "",
				false);
	}


}
