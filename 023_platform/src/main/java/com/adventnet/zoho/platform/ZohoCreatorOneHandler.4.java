package com.adventnet.zoho.platform;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - " + domainName + ". params - " + params);

        boolean domainExists = false;

        // A name is accepted only if it uses lowercase letters, digits, "_" or "." and has at
        // least 6 characters. "Abcdef" fails on the uppercase letter and "ab.cd" fails on length.
        // Both throw INVALID_DOMAIN before any lookup is made.
        if (domainName.matches("^[a-z0-9_.]+$") && domainName.length() >= 6) {
            try {
                if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                    domainExists = true;
                }
            } catch (Exception ex) {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: Exception - ", ex);

                // Only a ZohoOneException is passed on. Any other lookup failure is logged and
                // swallowed, so the method returns false, and a failed check reads the same as
                // "domain free".
                if (ex instanceof ZohoOneException) {
                    throw (ZohoOneException) ex;
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - " + domainName + " is Invalid (Regex or Length)!");
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - " + domainName + (domainExists? " TRUE!" : " FALSE!"));

        return domainExists;
    }

    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});

        try {

            // The lookup goes through the persistence for this zid, so only that organisation's
            // MyUsers rows are searched.
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

            // Invited, not deleted members with role other than "4" and the given e-mail
            Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));

            DataObject dob = pers.get("MyUsers", criteria);

            // Any matching row counts as invited, and duplicate rows give the same true.
            if (!dob.isEmpty()) {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
                return true;
            } else {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
                return false;
            }
        } catch (Exception ex) {

            // As in isDomainExists, any failure other than a ZohoOneException gives false, so a
            // lookup error reads the same as "not invited".
            if (ex instanceof ZohoOneException) {

                throw (ZohoOneException) ex;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember :: Exception - ", ex);
            return false;
        }
    }    

    @Override
    public boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. zid - " + zid + " & zuid - " + zuid);
        return SpaceUtil.isSoidModerator(zid, zuid, true, true); 
    }

    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {

        String companyName = zAccount.getDisplayName();
        String portalName = zAccount.getDomainName();
        // These casts throw ClassCastException if a property holds another type. That exception is
        // unchecked and is not caught here.
        JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
        String websiteURL = (String) zAccount.getProperty("website_url");
        String language = (String) zAccount.getProperty("language");
        String mobile = (String) zAccount.getProperty("mobile");
        String phone = (String) zAccount.getProperty("phone");
        String fax = (String) zAccount.getProperty("fax");
        String timezone = (String) zAccount.getProperty("timezone");

        boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - " + status);

        return status;
    }
}
