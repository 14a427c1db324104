package com.adventnet.zoho.platform;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler  {

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
	
	public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
		
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try {
			// An invalid workspace returns false before any persistence lookup.
			if (!ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
				return false;
			}
			
			// The persistence is chosen per workspace, keyed by the zid as a decimal string.
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
	
			// Invited (role 4), not deleted users with the given email
	        Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
	                                                                                                      
	        DataObject dob = pers.get("MyUsers", criteria);
	        // Any number of matching rows, one or several, counts as invited.
	        if (dob.isEmpty()) {
	        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
	        	return false;
	        }
	        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
	        return true;	        
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			// Only ZohoOneException reaches the caller. Any other failure is logged and swallowed,
			// so a lookup error reads as "not invited" through the final return.
			if (ex instanceof ZohoOneException) {
				throw ((ZohoOneException) ex);
			}
		}
		return false;
	}

	public boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException {
		boolean isServiceAdmin = false;
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. zid - {0} & zuid - {1}", new Object[]{zid, zuid});
		try {
			if (ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
				isServiceAdmin = SpaceUtil.isSoidModerator(zid, zuid, true, true);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
			// Failures other than ZohoOneException leave isServiceAdmin false, so an error reads
			// as "not an admin".
			if (e instanceof ZohoOneException) {
				throw ((ZohoOneException) e);
			}
		}		
		return isServiceAdmin;
	}

	public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {
		boolean status = false;
		try {
			// Unlike the other methods, an invalid workspace here is an error, not a false result.
			// The catch below rethrows it, since it is a ZohoOneException.
			if (!ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			String companyName = zAccount.getDisplayName();
			String portalName = zAccount.getDomainName();
			JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
			String websiteURL = (String) zAccount.getProperty("website_url");
			String language = (String) zAccount.getProperty("language");
			String mobile = (String) zAccount.getProperty("mobile");
			String phone = (String) zAccount.getProperty("phone");
			String fax = (String) zAccount.getProperty("fax");
			String timezone = (String) zAccount.getProperty("timezone");
			status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL,
					language, mobile, phone, fax, timezone);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
			// Other exceptions, including a ClassCastException from the property casts, are
			// swallowed, and the method returns false.
			if (e instanceof ZohoOneException) {
				throw ((ZohoOneException) e);
			}
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
		return status;
	}

}
