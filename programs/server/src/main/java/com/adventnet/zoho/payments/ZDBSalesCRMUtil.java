/*
 * Queues sales lead and note rows in the database and pushes them to a sales CRM over HTTP. Signup
 * code calls addUserDetails, updateLeadStatus and addNotes to write those rows.
 * addLeadsInfoToSalesCRM reads the lead rows and creates contacts and deals (potentials) through a
 * JSON REST flow. It moves each row's lead status forward, deletes the finished rows, and after a
 * configured pause attaches the queued notes to the deals. All JSON calls share two static fields,
 * the OAuth token and a regeneration-failure flag; once regeneration fails, the rest of the run
 * stops. An older XML form-post flow repeats the same steps and runs only when
 * salescrm.push.old.flow is "true".
 */
package com.adventnet.zoho.payments;

import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *  Class to push sales related data to Sales CRM
 *
 */
public class ZDBSalesCRMUtil implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants , ZRSalesCRMProperties{

    private static Logger logger = Logger.getLogger(ZDBSalesCRMUtil.class.getName());
    /**
     * Token sent as "Zoho-oauthtoken <token>" in the Authorization header of every JSON CRM
     * request. It starts empty. Each new-flow run reloads it, decrypted, from the
     * salescrm.crm.admin.account.accesstoken setting, and regenerateOAuthToken replaces it.
     * Because it is static, the new token is used by every later request in the same run.
     */
    private static String crmOAuthToken = "";
    /**
     * Set to true only when regenerateOAuthToken gets no token. The lead loop then breaks, the
     * notes loop stops, and the notes pass is skipped. It is reset to false at the start of each
     * new-flow run, so one failed run does not block the next.
     */
    private static boolean crmOAuthRegenerationErr = false;

    /**
     * Method to insert data during registration, trial and paid signup
     *
     * @param emailId
     * @param desc
     * @param leadStatus
     * @param zuId
     * @param country
     * @param domain
     * @param marketingSource
     * @param marketingReferralURL
     * @param cookieUid
     * @param tStartDate
     * @param editEvaluated
     * @param userStat
     * @param signURL
     * @throws Exception
     */
     public static void addUserDetails(String emailId,String desc,int leadStatus,Long zuId,String country,String domain,String marketingSource,String marketingReferralURL,String cookieUid,String tStartDate,String editEvaluated,String userStat,String signURL) throws Exception
     {
          // Leads of suite users are never queued: the method returns before any row is written,
          // so the push loop never sees them.
          if (ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
             return;
         }
	 
	 // Each optional value is turned from null into an empty string, so the query always gets text
	 // and never null. For example, a call with no marketing data stores "" in all of those
	 // columns.
	 country = country==null?"":country;
         String marketingSrc = marketingSource==null?"":marketingSource;
         String marketingRefURL = marketingReferralURL==null?"":marketingReferralURL;
         String cookieId = cookieUid==null?"":cookieUid;
         // country is reassigned just above, so it is not effectively final and cannot be captured
         // by the anonymous callback. countryStr carries the same value into the query instead.
         String countryStr = country;
	 String trialStartDate = tStartDate==null?"":tStartDate;
	 String editionEvaluated = editEvaluated==null?"":editEvaluated;
         String userStatus = userStat==null?"":userStat;
         String signupURL = signURL==null?"":signURL;
        
         // The thirteen values are bound by name into the AddOrUpdateNewLeadInfo query, which runs
         // inside the transaction callback. Any failure is thrown to the caller, because this
         // method has no catch.
         ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
              public boolean executeCode(Object callBackData) throws Exception
             {   
	           // The column order written here is the same order fetchNewUserDetails reads by
	           // position. If a column is added, the index reads in both push loops must be
	           // updated too.
	           String query = SQLQueryAPI.getSQLString("AddOrUpdateNewLeadInfo", new Object[][] {{"EMAILID",emailId},{"LEADSTATUS",leadStatus},{"DESCRIPTION", desc},{"USER_ZUID", zuId},{"COUNTRY",countryStr},{"DOMAINNAME",domain},{"MARKETING_SOURCE",marketingSrc},{"MARKETING_REFERRAL_URL",marketingRefURL},{"COOKIE_UID",cookieId},{"TRIAL_START_DATE",trialStartDate},{"EDITION_EVALUATED",editionEvaluated},{"USER_STATUS",userStatus},{"SIGNUP_URL",signupURL}}, true);
                   SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
           	return true;	
             }
        }, null);
         
     }
    /**
     * Method to insert data during registration and trial signup
     *
     * @param emailId
     * @param desc
     * @param leadStatus
     * @param zuId
     * @param country
     * @param domain
     * @throws Exception
     */
     public static void addUserDetails(String emailId,String desc,int leadStatus,Long zuId,String country,String domain) throws Exception
     {
        // Registration and trial overload. The marketing source, referral URL, cookie id, trial
        // start date, edition evaluated, user status and signup URL are all passed as null, so
        // they are stored as empty strings.
        addUserDetails(emailId, desc, leadStatus, zuId, country, domain, null, null, null, null, null, null, null);
     }
    /**
     * Method to insert data during registration, trial and paid signup
     *
     * @param emailId
     * @param desc
     * @param leadStatus
     * @param zuId
     * @param country
     * @param domain
     * @param marketingSource
     * @param marketingReferralURL
     * @param cookieUid
     * @param referer
     * @throws Exception
     */
     public static void addUserDetails(String emailId,String desc,int leadStatus, Long zuId, String country,String domain,String marketingSource,String marketingReferralURL,String cookieUid,String referer) throws Exception
     {
          // The referer argument goes into the last slot, so it is stored as the signup URL. The
          // trial start date, edition evaluated and user status are passed as null and stored
          // empty.
          addUserDetails(emailId, desc, leadStatus, zuId, country, domain, marketingSource, marketingReferralURL, cookieUid, null, null, null, referer);
     }
  
    /**
     * Method to update lead status
     *
     * @param emailId
     * @param leadStatus
     * @throws Exception
     */
    public static void updateLeadStatus(String emailId, int leadStatus) throws Exception
    {
       // Runs the update through invokeInNewTransaction, unlike the other writers here, which use
       // invokeInTransaction. Any exception is logged at SEVERE and swallowed, so callers never
       // learn that the status change failed. The push loops rely on this when they reset a status
       // inside their own catch blocks.
       try
       {
          ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
          {
             public boolean executeCode(Object callBackData) throws Exception
             {   
                String query = SQLQueryAPI.getSQLString("UpdateLeadStatus", new Object[][] {{"EMAILID",emailId},{"LEADSTATUS",leadStatus}}, true);
                SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                return true; 
             }
          }, null);
          logger.log(Level.INFO, "ZDBSalesCRMUtil - Lead status updated for the user - {0}, Lead status - {1}",new Object[]{emailId,leadStatus});
       }
       catch(Exception ex)
       {
           logger.log(Level.SEVERE, "ZDBSalesCRMUtil - Error while updating Lead status for the user - {0}, Lead status - {1}",new Object[]{emailId,leadStatus});
       }
    }
    /**
     * Method to fetch new lead details from database.
     *
     * @return
     * @throws Exception
     */
    private static ArrayList<Object[]> fetchNewUserDetails() throws Exception 
    {
	
        // Each row is an Object array that the push loops read by position. 0 is the email, 1 the
        // lead status (Integer), 2 the description, 3 the zuId (Long), 4 the IP country, 5 the
        // domain, 6 the pipe-joined marketing info. 7 is the referral URL, 8 the cookie id, 9 the
        // trial start date, 10 the edition evaluated, 11 the user status, 12 the signup URL and 13
        // the encrypted phone.
        String query = SQLQueryAPI.getSQLString("ZDBGetNewLeadInfo");
        ArrayList<Object[]> leadDetails = SQLQueryAPI.getAsListOfArray(query,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        return leadDetails;
    }

    /**
     * Method to remove pushed users details from SALES entity
     *
     * @param delUserList
     * @throws Exception
     */
    private static void removeUpdatedUserDetails(final ArrayList<Long> delUserList) throws Exception
    {
        // Skips the transaction completely when nothing was processed, so the delete query never
        // runs with an empty ZUIDS list.
        if (delUserList.size() > 0) {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean executeCode(Object callBackData) throws Exception 
                {
                    // The whole list of zuIds is bound as one ZUIDS parameter, so all processed
                    // rows are deleted in one statement.
                    String query = SQLQueryAPI.getSQLString("ZDBDeleteLeadInfo", new Object[][] {{"ZUIDS",delUserList}});
                    SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                    return true;
                }
            }, null);
        }
    }
    /**
     * Method to insert notes entries. These details are later pushed to potential module during note.
     *
     * @param emailId Email id of the user
     * @param noteTitle Title of the note to be added to the potential entry
     * @param noteDescription Description of the note to be added to the potential entry 
     * @throws Exception
     */
    public static void addNotes(final String emailId, final String noteTitle, final String noteDescription) throws Exception
    {
        // Every exception is caught and logged at the end, so nothing is thrown to the caller
        // despite the throws clause. A failed insert means the note is simply lost.
        try
        {
           
            // A note with a null or empty email, title or description is dropped without a log
            // entry. A note for a suite user is also dropped before anything is written.
            if(emailId == null || emailId.isEmpty() || noteTitle == null || noteTitle.isEmpty() || noteDescription == null || noteDescription.isEmpty())
            {
                return;
            }
            else if (ZohoSuiteHandlerUtil.isZohoSuiteUser(emailId)) {
                return;
            }
            
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // The row id comes from the ZDBFreshUserInfoNotes.ID sequence. It is taken
                    // inside the callback, so each retry of the callback gets a fresh value.
                    Long id = ZDBMetaDataUtil.getNextSeqGenValue("ZDBFreshUserInfoNotes.ID");
                    String query = SQLQueryAPI.getSQLString("AddFreshUserInfoNotes", new Object[][]{{"ID", id},{"EMAILID", emailId}, {"NOTE_TITLE", noteTitle}, {"NOTE_DESCRIPTION", noteDescription}});
                    SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                    return true;
                }
            }, null);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "ZDBSalesCRMUtil - addNotes Exception - ",ex);
        }
    }

    /**
     * Method to remove the stored notes entries of the given users.
     *
     * @param emailIds The list of email ids whose data is to be removed.
     * @throws Exception
     */
    private static void removeAllNotes(final ArrayList<String> emailIds) throws Exception {

 	// Same empty-list guard as removeUpdatedUserDetails. This delete runs through the
 	// SHAREINFONAMESPACE adapter, while the other queries in this class use
 	// SHAREINFONAMESPACEZSOID.
 	if (emailIds.size() > 0) {
 	    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // Rows are matched by email. Every stored note of a listed email is removed,
                    // not only the note that was just pushed.
                    String query = SQLQueryAPI.getSQLString("RemoveFreshUserNotes", new Object[][]{{"EMAILIDS", emailIds}});
                    SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(SHAREINFONAMESPACE));
                    return true;
                }
            }, null);
        }
    }
    
    /**
     * Method to push the new lead details in the SalesCRM database.
     * 
     * @throws Exception
     */
    public static synchronized void addLeadsInfoToSalesCRM() throws Exception {
        // The lead rows are read once, before any CRM call. Rows that are fully handled or no
        // longer needed collect in delUserList and are deleted together after the loop. Because
        // the method is synchronized on the class, only one run at a time can go through this lead
        // push and its notes pass.
        ArrayList<Object[]> leadDetails = fetchNewUserDetails();
        ArrayList<Long> delUserList = new ArrayList<>();
        // The new flow runs when the setting is missing or "true", ignoring case. The old flow at
        // the end runs only when its own setting is "true", so a single call can run both flows,
        // one after the other.
        String salesCrmNewFlow = ZDBGlobalSettings.get("salescrm.push.new.flow","true");
        if(salesCrmNewFlow.equalsIgnoreCase("true"))
        {
            // Each run clears the failure flag and reloads the stored token. That picks up a token
            // saved by regenerateOAuthToken in an earlier run.
            crmOAuthRegenerationErr = false;
            crmOAuthToken = EARUtil.decrypt(ZDBGlobalSettings.get("salescrm.crm.admin.account.accesstoken"));
            for (int i = 0; i < leadDetails.size(); i++) {
                // A new dummy request is built for each lead. It is passed to I18NAPI.get with the
                // user's language before the welcome mail, and it is used for the plan-name
                // lookup.
                ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
                // After a failed token regeneration, the remaining leads are left in the table for
                // a later run. Rows already collected in delUserList are still deleted below.
                if(crmOAuthRegenerationErr)
                {
                    break;
                }
                // emailId and zuId start as "" and 0 because the catch block uses them even when
                // the row fails before they are read.
                String emailId = "", phoneNo = "", description = "", addressCountry = "", ipCountry = "", domainName = "", grid = "", marketingInfo = "", marketingReferralURL = "", cookieUid = "", marketingSource = "", marketingLeadSource = "", marketingLastSource = "", trialStartDate = "", editionEvaluated = "", userStatus = "", signupURL = "", edition = "";
                Long zuId = 0L, zsoId = 0L;
                int leadPushStatus = 0;
                try {
                    Object[] leadUser = (Object[]) (Object[]) leadDetails.get(i);
                    emailId = (String) leadUser[0];
                    leadPushStatus = (Integer) leadUser[1];
                    description = (String) leadUser[2];
                    zuId = (Long) leadUser[3];
                    // The org id is looked up live from the zuId; it is not stored in the lead
                    // row.
                    zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                    ipCountry = (String) leadUser[4];
                    domainName = (leadUser[5] != null) ? (String) leadUser[5] : "";
                    // The domain is compared with the EU, CN, IN and AU server URL settings, in
                    // that order. Any other value, including an empty domain, gives "US". For
                    // example, a domain equal to the eu.server.url setting gives grid "EU".
                    if (domainName.equals(ZDBGlobalSettings.get("eu.server.url"))) {
                        grid = "EU";
                    } else if (domainName.equals(ZDBGlobalSettings.get("cn.server.url"))) {
                        grid = "CN";
                    } else if (domainName.equals(ZDBGlobalSettings.get("in.server.url"))) {
                        grid = "IN";
                    } else if (domainName.equals(ZDBGlobalSettings.get("au.server.url"))) {
                        grid = "AU";
                    } else {
                        grid = "US";
                    }
                    // An IP country that is null, "", "-" or "-:-" falls back to the account
                    // country. A kept value may have the form "country:region", which is split
                    // further down.
                    ipCountry = (ipCountry == null || ipCountry.equals("") || ipCountry.equalsIgnoreCase("-") || ipCountry.equalsIgnoreCase("-:-")) ? ZDBZIDUtil.getUserCountry(emailId) : ipCountry;
                    addressCountry = ZDBZIDUtil.getUserCountry(emailId);
                    marketingInfo = (leadUser[6] != null) ? (String) leadUser[6] : "";
                    // The marketing info is "source|leadSource|lastSource", and only exactly three
                    // parts fill the three fields. "a|b|c" sets all three. "a|b" and "a|b|" (split
                    // drops trailing empty parts) leave all three empty.
                    String[] marketingInfoArr = marketingInfo.split("\\|");
                    if (marketingInfoArr.length == 3) {
                        marketingSource = marketingInfoArr[0];
                        marketingLeadSource = marketingInfoArr[1];
                        marketingLastSource = marketingInfoArr[2];
                    }
                    marketingReferralURL = (leadUser[7] != null) ? (String) leadUser[7] : "";
                    cookieUid = (leadUser[8] != null) ? (String) leadUser[8] : "";
                    trialStartDate = (leadUser[9] != null) ? (String) leadUser[9] : "";
                    editionEvaluated = (leadUser[10] != null) ? (String) leadUser[10] : "";
                    userStatus = (leadUser[11] != null) ? (String) leadUser[11] : "";
                    signupURL = (leadUser[12] != null) ? (String) leadUser[12] : "";
                    // The phone is stored encrypted in the row and is decrypted only when the
                    // column is not null.
                    phoneNo = (leadUser[13] != null) ? EARUtil.decrypt(leadUser[13]) : "";
                    // Suite users and rows whose org lookup returns -9753 are queued for deletion
                    // with no CRM call and no status change.
                    if (ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
                        logger.log(Level.INFO, "ZDBSalesCRMUtil - Zoho suite user - {0}", new Object[]{emailId});
                        delUserList.add(zuId);
                    } else if (zsoId.equals(-9753L)) {
                        logger.log(Level.INFO, "ZDBSalesCRMUtil - Closed/Non org user - {0}", new Object[]{emailId});
                        delUserList.add(zuId);
                    } else {
                        // Status 0 gets the welcome mail. The status moves to 1 first, so if
                        // anything later in this iteration fails, the next run goes straight to
                        // the CRM push and does not send the mail again.
                        if (leadPushStatus == 0) {
                            updateLeadStatus(emailId, 1);
                            String usrLang = ZDBZIDUtil.getUserLanguage(emailId);
                            logger.log(Level.INFO, "ZDBSalesCRMUtil - User lang: {0}", usrLang);
                            I18NAPI.get(req, usrLang, null, null);
                            ZDBHomeController.sendWelcomeMail(req, emailId);
                        }
                        // Statuses 0 and 1 get the full push when a CRM URL is configured.
                        // Statuses 2 and 3 are just removed from the queue, and status 4 pushes
                        // only the phone. Any other status, and statuses 0 or 1 when no CRM URL is
                        // set, leave the row queued and unchanged.
                        if (leadPushStatus < 2 && ZOHO_CRM_URL != null && !ZOHO_CRM_URL.isEmpty()) {
                            // CRM dates use the yyyy-MM-dd pattern in the CRM account's time zone.
                            // The same formatter is reused below for the trial start date.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            df.setTimeZone(TimeZone.getTimeZone(ZOHO_CRM_ACCOUNT_TIME_ZONE));
                            String crmDate = df.format(new Date());
                            edition = ZDBPaymentAPI.getUserPlanName(zuId, req);
                            // An empty contact id means the email search found no CRM contact.
                            // That also changes how the registration source is derived below.
                            String contactId = getContactIdInCRM(emailId);
                            User iamUser = ZDBZIDUtil.getIamUser(zuId);
                            String accountStatus = iamUser.isConfirmed() ? "Confirmed" : "Unconfirmed";
                            String iamReferer = iamUser.getReferer();
                            // regSource defaults to the raw referer. Otherwise its first
                            // dot-separated label is capitalized after "Registration ": a label
                            // "sheet" gives "Registration Sheet". A label in DIRECT_SERVICE_LIST
                            // with no existing contact becomes "Analytics", a "www" label keeps
                            // the raw referer, and any exception here is logged and leaves the raw
                            // referer.
                            String regSource = iamReferer;
                            try {
                                if (iamReferer != null && !iamReferer.isEmpty()) {
                                    String[] refererDomainParts = iamReferer.split("\\.");
                                    String serviceName = refererDomainParts[0];
                                    if (DIRECT_SERVICE_LIST.contains(serviceName) && contactId.isEmpty()) {
                                        serviceName = "Analytics";
                                    }
                                    if (!serviceName.equals("www")) {
                                        regSource = "Registration " + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
                                    }
                                }
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "ZDBSalesCRMUtil - Exception while fetching reference from IAM - zuid " + zuId, ex);
                            }
                            UserPreference userPreference = iamUser.getUserPreference();
                            // Consent is true only when a user preference exists and its
                            // newsletter subscription value is not zero.
                            boolean newsLetterSubscriptionEnabled = userPreference != null && userPreference.getNewsLetterSubscription() != 0;
                            String region = "";
                            // Only the first colon splits the value. "US:Texas" gives ipCountry
                            // "US" and region "Texas", and the region is later sent as
                            // Address_State.
                            if (ipCountry.indexOf(":") > -1) {
                                region = ipCountry.substring(ipCountry.indexOf(":") + 1);
                                ipCountry = ipCountry.substring(0, ipCountry.indexOf(":"));
                            }
                            // The contact is created first, so the deal can point to its id
                            // through Contact_Name. createContactInCRM throws on an error
                            // response, which sends this lead to the catch block before any deal
                            // is written.
                            if (contactId.isEmpty()) {
                                logger.log(Level.INFO, "ZDBSalesCRMUtil - Contact details is empty for the user - {0}", new Object[]{emailId});
                                JSONObject userData = new JSONObject();
                                userData.put("Last_Name", emailId);
                                userData.put("Mailing_Country", addressCountry);
                                userData.put("IP_Country", ipCountry);
                                userData.put("Status", "Not Contacted");
                                userData.put("Category", "Lead");
                                userData.put("Email", emailId);
                                userData.put("Account_Status", accountStatus);
                                userData.put("Marketing_and_Newsletter_Email_Consent", newsLetterSubscriptionEnabled);
                                userData.put("Zoho_Service", ZRSalesCRMProperties.SERVICE_ARRAY);
                                userData.put("Lead_Source", "Registration");
                                userData.put("Description", "Zoho Analytics - " + description);
                                userData.put("Customer_ID", zuId);
                                userData.put("Phone", phoneNo);
                                contactId = createContactInCRM(emailId, userData);
                            }
                            // The edition field is "ANALYTICS_" plus the plan name, with "_TRIAL"
                            // added when the description contains "TRIAL". For example, plan "PRO"
                            // on a trial description gives "ANALYTICS_PRO_TRIAL".
                            String editionField = description.contains("TRIAL") ? "ANALYTICS_" + edition + "_TRIAL" : "ANALYTICS_" + edition;
                            JSONObject potentialData = new JSONObject();
                            potentialData.put("Deal_Name", "Analytics");
                            potentialData.put("Contact_Name", contactId);
                            potentialData.put("Address_Country", addressCountry);
                            potentialData.put("IP_Country", ipCountry);
                            potentialData.put("Stage", "Not Contacted");
                            potentialData.put("Email", emailId);
                            potentialData.put("ORG_ID", Long.toString(zsoId));
                            potentialData.put("Zoho_Service", "Analytics");
                            potentialData.put("Registration_Source", regSource);
                            potentialData.put("Registration_Date", crmDate);
                            potentialData.put("Data_Center", grid);
                            potentialData.put("Account_Status", accountStatus);
                            potentialData.put("Edition_Registered", editionField);
                            potentialData.put("Referral_Url", iamReferer);
                            potentialData.put("Marketing_and_Newsletter_Email_Consent", newsLetterSubscriptionEnabled);
                            // The optional fields below are added only when they are not empty, so
                            // the deal payload has no keys with empty values.
                            if (!region.isEmpty()) {
                                potentialData.put("Address_State", region);
                            }
                            if (!marketingSource.isEmpty()) {
                                potentialData.put("Marketing_Source", marketingSource);
                            }
                            if (!marketingLeadSource.isEmpty()) {
                                potentialData.put("Marketing_Lead_Source", marketingLeadSource);
                            }
                            if (!marketingLastSource.isEmpty()) {
                                potentialData.put("Marketing_Last_Source", marketingLastSource);
                            }
                            if (!marketingReferralURL.isEmpty()) {
                                potentialData.put("Marketing_Referral_URL", marketingReferralURL);
                            }
                            if (!cookieUid.isEmpty()) {
                                potentialData.put("Marketing_User_id", cookieUid);
                            }
                            if (!trialStartDate.isEmpty()) {
                                // The stored trial start text is parsed with the Date(String)
                                // constructor and reformatted as yyyy-MM-dd. Text it cannot parse
                                // throws and fails the whole lead.
                                potentialData.put("Trial_Start_Date", df.format(new Date(trialStartDate)));
                            }
                            if (!editionEvaluated.isEmpty()) {
                                potentialData.put("Edition_Evaluated", editionEvaluated);
                            }
                            // A user who owns no databases but has at least one database shared
                            // with them is sent as "Shared User". That label takes priority over
                            // the stored user status.
                            boolean isSharedUser = ZDBMetaDataAPI.getDBsForUser(zuId).size() == 0 && ZDBSecurityAPI.getSharedDatabasesCountForUser(zuId, emailId) > 0L;
                            if (isSharedUser) {
                                potentialData.put("User_Status", "Shared User");
                            } else if (!userStatus.isEmpty()) {
                                potentialData.put("User_Status", userStatus);
                            }
                            if (!signupURL.isEmpty()) {
                                potentialData.put("Signup_URL", signupURL);
                            }
                            if (!phoneNo.isEmpty()) {
                                potentialData.put("Phone", phoneNo);
                            }
                            // Creates the deal when the email search finds no Analytics or Reports
                            // deal, and updates the one found otherwise. Only after that call
                            // succeeds is the status set to 2 and the row queued for deletion.
                            createOrUpdatePotentialInCRM(emailId, potentialData);
                            updateLeadStatus(emailId, 2);
                            logger.log(Level.INFO, "ZDBSalesCRMUtil - USER DATA PUSHED SUCCESSFULLY - {0}", new Object[]{emailId});
                            delUserList.add(zuId);
                        } else if (leadPushStatus != 2 && leadPushStatus != 3) {
                            if (leadPushStatus == 4) {
                                // Status 4 sends only the phone, or an empty data object when
                                // there is no phone, to the existing or new deal, and then marks
                                // the row done.
                                JSONObject potentialData = new JSONObject();
                                if (!phoneNo.isEmpty()) {
                                    potentialData.put("Phone", phoneNo);
                                }
                                createOrUpdatePotentialInCRM(emailId, potentialData);
                                updateLeadStatus(emailId, 2);
                                logger.log(Level.INFO, "ZDBSalesCRMUtil - USER DATA UPDATED SUCCESSFULLY - {0}", new Object[]{emailId});
                                delUserList.add(zuId);
                            }
                        } else {
                            // Statuses 2 and 3 have already been pushed, so their rows are just
                            // removed from the queue.
                            delUserList.add(zuId);
                        }
                    }
                } catch (Exception ex) {
                    // When the account still exists and is open, the status returns to 1 and the
                    // row stays for a retry in a later run. When the account is missing or closed,
                    // the status is set to 2 and the row is deleted.
                    User usr = ZDBZIDUtil.getIamUser(zuId);
                    if (usr != null && !usr.isClosed()) {
                        logger.log(Level.SEVERE, "ZDBSalesCRMUtil - Exception while pushing user data. EmailId - {0} - Ex - {1}", new Object[]{emailId, ex});
                        updateLeadStatus(emailId, 1);
                    } else {
                        logger.log(Level.INFO, "ZDBSalesCRMUtil - USER ACCOUNT CLOSED - {0}", new Object[]{emailId});
                        updateLeadStatus(emailId, 2);
                        delUserList.add(zuId);
                    }
                }
            }
            // Deletes every row collected so far with one query, even when the loop broke early
            // after a failed token regeneration.
            removeUpdatedUserDetails(delUserList);
            // The notes pass runs only when the token did not fail. It waits
            // salescrm.notes.sleeptime milliseconds first (180000 by default, three minutes), and
            // the class lock is held during that wait.
            if (!crmOAuthRegenerationErr) {
                long sleepTime = Long.parseLong(ZDBGlobalSettings.get("salescrm.notes.sleeptime", "180000"));
                Thread.sleep(sleepTime);
                addNotesIntoSalesCRM();
            }
        }
        // Read on every call, whatever the new-flow setting is. The old flow has its own pause and
        // notes pass.
        String salesCrmOldFlow = ZDBGlobalSettings.get("salescrm.push.old.flow","false");
        if(salesCrmOldFlow.equalsIgnoreCase("true")) {
            addLeadsInfoToSalesCRM_OldFlow();
        }
        
    }
    /**
     * Method to add notes to already existing potential entries.
     *
     * @throws Exception
     */
    
    private static void addNotesIntoSalesCRM() throws Exception
    {
        // Each queued note is attached to the user's Analytics or Reports deal. Notes that were
        // attached or judged undeliverable are collected by email and removed at the end. All
        // others stay queued for the next run.
        ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
        String query = SQLQueryAPI.getSQLString("GetFreshUserInfoNotes");
        ArrayList<Object[]> notes = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        ArrayList<String> emailIdsToBeRemoved = new ArrayList<String>();
        // When the old flow is off, this pass also handles notes whose deal is missing. When it is
        // on, those notes are left queued for the old flow's own notes pass.
        String salesCrmOldFlow = ZDBGlobalSettings.get("salescrm.push.old.flow","false");
        // The loop also stops as soon as token regeneration fails. Notes it has not reached stay
        // queued.
        for (int i = 0; i < notes.size() && !crmOAuthRegenerationErr; i++)
        {
            Object[] note = notes.get(i);
            String emailId = note[0].toString();
            // The zuId is looked up from the email for the rating update and the skip check below.
            // A value of -10 causes the note to be skipped.
            Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
            String noteTitle = note[1].toString();
            String noteDescription = note[2].toString();
            try
            {
                // One search returns both the deal id and the Analytics_Connector and Qualified_On
                // fields used by the rating update.
                JSONObject potData = getPotentialInCRM(emailId);
                String potID = getPotentialIdInCRM(potData);
                if (!potID.isEmpty())
                {
                    try {
                        // A note titled "Integ setup configured" triggers a connector and rating
                        // update first, when salescrm.update.customer.rating is on (default "true"
                        // here, "false" in the old flow). A failure in that update is logged and
                        // does not stop the note.
                        if (noteTitle.equalsIgnoreCase("Integ setup configured") && ZDBGlobalSettings.get("salescrm.update.customer.rating", "true").equalsIgnoreCase("true")) {
                            try {
                                String qualifiedOn = getQualifiedOnInCRM(potData);
                                // A rating is computed only while the deal has no Qualified_On
                                // date. With an empty rating, neither Qualified_On nor the stored
                                // rating property changes.
                                String userRating = qualifiedOn.isEmpty() ? checkServicesAndGetUserRating(emailId, zuId, noteDescription) : "";
                                String connectorsList = getAnalyticsConnectorsListInCRM(potData);
                                String connectorName = getConnectorDisplayName(req, noteDescription);
                                // The new connector name is appended after a comma. An existing
                                // list "X" plus the connector "Y" gives "X,Y", and an empty list
                                // gives just "Y".
                                connectorsList = connectorsList.isEmpty() ? connectorName : connectorsList + "," + connectorName;
                                updateConnectorsAndQualifiedOnInSalesCRM(zuId, emailId, potID, userRating, connectorsList);                               
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "ZDBSalesCRMUtil - Exception while updating Connectors And QualifiedOn - EmailId - " + emailId, ex);
                            }
                        }
                        // The note is linked to the deal through Parent_Id, with $se_module set to
                        // "deals".
                        JSONObject userData = new JSONObject();
                        userData.put("Parent_Id", potID);
                        userData.put("$se_module", "deals");
                        userData.put("Note_Title", noteTitle);
                        userData.put("Note_Content", noteDescription);
                        addNotesInCRM(emailId, userData);
                        emailIdsToBeRemoved.add(emailId);
                        continue;
                    } catch (Exception e) {
                        logger.log(Level.INFO, "ZDBSalesCRMUtil - Error occurred while adding notes for the Email ID :: {0}", new Object[]{emailId});
                        continue;
                    }
                }
                else if(salesCrmOldFlow.equalsIgnoreCase("false"))
                {
                    // Notes for a zuId of -10 or for suite users are dropped without any CRM call.
                    if (zuId.equals(-10L) || ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
                        logger.log(Level.INFO, "ZDBSalesCRMUtil - Skipping notes for the EmailId - {0}", new Object[]{emailId});
                        emailIdsToBeRemoved.add(emailId);
                    } else {
                        // An integration-setup note for a known account with no deal queues a new
                        // lead row with status 1 and the server URL as its domain, so a later push
                        // creates the deal. The note itself stays queued so it can be attached
                        // after that.
                        if (ZDBZIDUtil.getIamUser(emailId) != null && noteTitle.equalsIgnoreCase("Integ setup configured")) {
                            String usrCountry = ZDBZIDUtil.getUserCountry(emailId);
                            addUserDetails(emailId, "Potential entry not found - New entry " + System.currentTimeMillis(), 1, ZDBZIDUtil.getZUIDFromEmailId(emailId), usrCountry, ZDBGlobalSettings.get("server.url"));
                            logger.log(Level.INFO, "ZDBSalesCRMUtil - Potential entry not found - New entry for the Email ID - {0}", new Object[]{emailId});
                        } else {
                            logger.log(Level.INFO, "ZDBSalesCRMUtil - Potential entry not found for the EmailId - {0}", new Object[]{emailId});
                            emailIdsToBeRemoved.add(emailId);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                logger.log(Level.INFO, "ZDBSalesCRMUtil - Error occurred while processing notes for the Email ID - {0}", new Object[]{emailId});
            }
        }
        // Removal is by email, so all queued notes of a listed email are deleted together.
        removeAllNotes(emailIdsToBeRemoved);
    }

    /**
     * Method to check the services and to get the user rating
     *
     * @param emailId
     * @param noteDescription
     * @param zuId
     * @return userRating
     */
    public static String checkServicesAndGetUserRating(final String emailId, Long zuId, String noteDescription) {
        // Returns "" when the user's stored rating is already "Hot", when no configured service
        // appears in the note, or when no report row matches. Otherwise it returns the last
        // non-null rating found, and it returns at once on "Hot". An exception is logged and the
        // rating found so far is returned.
        String userRating = "";
        try
        {
            String totRating = ZDBUserProps.getUserProp("TOTANGO_RATING", zuId);
            if(totRating != null && totRating.equalsIgnoreCase("Hot"))
            {
                return userRating;
            }
            // The salescrm.customer.rating.criteria setting is a JSON object keyed by service
            // name. Each value holds leadService, leadCost and leadPeriod as strings, which
            // checkUserRating reads.
            JSONObject leadServicesInfo = new JSONObject(ZDBGlobalSettings.get("salescrm.customer.rating.criteria"));
            String[] serviceList = new String[leadServicesInfo.length()];
            Iterator serviceKeys = leadServicesInfo.keys();
            int i = 0;
            while (serviceKeys.hasNext()) { 
                serviceList[i] = (String) serviceKeys.next(); 
                i++;
            }
            // The report rows are fetched once and reused for every service the note matches.
            ArrayList<HashMap<String, String>> userDetails = getUserDataFromReports(emailId);
            for(String serviceName : serviceList)
            {
                // A service applies when its key appears anywhere in the note text (substring
                // match). A later "Warm" replaces an earlier "Warm", and a "Hot" ends the search.
                if(noteDescription.contains(serviceName))
                {
                    JSONObject serviceObj = leadServicesInfo.getJSONObject(serviceName);
                    String rating = checkUserRating(serviceObj, userDetails);
                    if (rating != null) {
                        userRating = rating;
                        if(rating.equalsIgnoreCase("Hot"))
                        {
                            return userRating;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Error occurred while checking user rating for the EmailId - {0} - ex - {1}", new Object[]{emailId, ex});
        }
        return userRating;
    }
    /**
     * Method to check the user rating against the rating criteria of a service.
     * 
     * @param serviceObj
     * @param userDetails
     * @throws Exception
     */
    private static String checkUserRating(JSONObject serviceObj, ArrayList<HashMap<String, String>> userDetails) throws Exception
    {
        // Only rows whose "Zoho Service" equals leadService, ignoring case, are checked, and the
        // first such row that is Hot or Warm decides. With leadCost 100 and leadPeriod 6, a
        // monthly row of "250.00" and "8" is Hot, "50.00" is Warm, and "0.00" moves on to the next
        // row. Returns null when no row decides.
        String leadServiceName = serviceObj.getString("leadService");
        Long leadCost = Long.parseLong(serviceObj.getString("leadCost"));
        Long leadPeriod = Long.parseLong(serviceObj.getString("leadPeriod"));
        for(int i = 0; i < userDetails.size(); i++)
        {
            HashMap<String, String> userInfo = userDetails.get(i);
            String userService = userInfo.get("Zoho Service");
            if(userService.equalsIgnoreCase(leadServiceName))
            {
                String uCost = userInfo.get("Next Payment Amount");
                String uPeriod = userInfo.get("Months as Customer");
                // The cost is cut at the first dot, so "250.75" is read as 250. A cost with no dot
                // throws, and checkServicesAndGetUserRating catches that.
                Long userCost = Long.parseLong(uCost.substring(0,uCost.indexOf(".")));
                Long userPeriod = Long.parseLong(uPeriod);
                String paymentDuration = userInfo.get("Payment Duration");
                // A "Yearly" payment duration is Hot whatever the cost and months are.
                if(paymentDuration.equalsIgnoreCase("Yearly") || (userCost >= leadCost && userPeriod >= leadPeriod))
                {
                    return "Hot";
                }
                else if(userCost > 0)
                {
                    return "Warm";
                }
            }
        }
        return null;
    }
    /**
     * Returns analytics user data from the Zoho subscriptions report.
     *
     * @param emailId Email id of the user. 
     * @return Analytics user related data, one map of column name to value per row.
     * @throws Exception
     */
    public static ArrayList<HashMap<String, String>> getUserDataFromReports(String emailId) throws Exception
    {
        // Exports the rows for this email as JSON from the report at the configured view URL. The
        // decrypted auth token is sent in the query string, and no OAuth header is sent.
        String url = ZDBGlobalSettings.get("salescrm.analytics.rating.user.viewurl");
        String params = "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&ZOHO_VALID_JSON=true" + "&authtoken=" + EARUtil.decrypt(ZDBGlobalSettings.get("salescrm.analytics.rating.user.authtoken"));
        String criteria = "(\"Email\"=\'" + emailId + "\')";
        params += "&ZOHO_CRITERIA=" + URLEncoder.encode(criteria, "UTF-8");
        String response = sendRequest(url + "?" + params,"GET", null, null);
        JSONObject respObj = new JSONObject(response);
        // column_order holds the column names and rows holds arrays of values in the same order.
        // For example, column_order ["Email","Months as Customer"] with the row ["u","8"] becomes
        // the map {Email=u, Months as Customer=8}.
        JSONArray columnNames = respObj.getJSONObject("response").getJSONObject("result").getJSONArray("column_order");
        JSONArray columnValues = respObj.getJSONObject("response").getJSONObject("result").getJSONArray("rows");
        ArrayList<HashMap<String, String>> userData = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < columnValues.length(); i++)
        {
            JSONArray value = columnValues.getJSONArray(i);
            HashMap<String, String> userInfo = new HashMap<String, String>();
            for(int j = 0; j < columnNames.length(); j++)
            {
                userInfo.put(columnNames.getString(j), value.getString(j));
            }
            userData.add(userInfo);
        }
        return userData;
    }
    /**
     * Method to get display name of the connector
     * @param req
     * @param noteDescription
     * @throws Exception
     */
    private static String getConnectorDisplayName(ZDBRequest req, String noteDescription) throws Exception
    {
        String connDisplayName = "";
        // The service code is the second-to-last whitespace-separated word of the note
        // description. A description with fewer than two words throws here, before the try.
        String[] noteDescriptionArray = noteDescription.split("\\s+");
        String service = noteDescriptionArray[noteDescriptionArray.length - 2];
        try
        {
            // When the connector lookup fails, the raw service word is returned as the display
            // name.
            String group = ConnectorService.getByService(service).getGroup(); 
            connDisplayName = ZRConnectorFactory.getConnectorCommonInfo(group).getDisplayName(req, service);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while fetching connector display name service - {0}, Trace - {1}", new Object[]{service, ex});
            connDisplayName = service;
        }
        return connDisplayName;
    }
    /**
     * Method to update Connectors And QualifiedOn in Sales CRM
     *
     * @param zuId
     * @param emailId
     * @param potID
     * @param rating
     * @param connectors
     * @throws Exception
     */
    private static void updateConnectorsAndQualifiedOnInSalesCRM(final Long zuId, final String emailId, final String potID, final String rating, final String connectors) throws Exception 
    {
        // Analytics_Connector is always sent. Qualified_On (today, yyyy-MM-dd) is sent only with a
        // non-empty rating.
        try
        {
            JSONObject userData = new JSONObject();
            if(!rating.isEmpty())
            {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(TimeZone.getTimeZone(ZOHO_CRM_ACCOUNT_TIME_ZONE));
                String crmDate = df.format(new Date());
                userData.put("Qualified_On", crmDate);
            }
            userData.put("Analytics_Connector", connectors);
            updatePotentialInCRM(emailId, potID, userData);
            // The rating is saved to the user property only after the CRM update succeeds, because
            // updatePotentialInCRM throws on an error. Saving it there stops later "Integ setup
            // configured" notes from recomputing it. All failures are logged at INFO and not
            // thrown.
            if(!rating.isEmpty())
            {
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
                {
                    public boolean executeCode(Object callBackData) throws Exception 
                    {
                        ZDBUserProps.updateUserProp("TOTANGO_RATING", rating, zuId);
                        return true;
                    }
                }, null);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Error occurred while updating qualified on for the user {0} - ex - {1}", new Object[]{emailId, ex});
        }
    }
    /**
     * Method to verify whether it is a direct signup user
     * @param user
     * @return true or false
     */
    public static boolean isDirectSignUpUser(User user) throws Exception
    {
         // True only when the referer's first dot-separated label is "analytics" or "reports". A
         // null referer throws.
         String iamReferrer = user.getReferer();
         String[] refererDomainParts = iamReferrer.split("\\.");
         String serviceName = refererDomainParts[0];
         return (serviceName.equals("analytics") || serviceName.equals("reports"));
    }
    /**
     * Method to get data about contact details in CRM
     *
     * @param emailId
     * @return contactId
     * @throws Exception
     */
    private static String getContactIdInCRM(String emailId) throws Exception
    {
        // Takes the id of the first contact returned. Returns "" when the response has no data
        // key, which includes an empty response body.
        String contactId = "";
        JSONObject response = getContactInCRM(emailId);
        if(response.has("data"))
        {
            contactId = response.getJSONArray("data").getJSONObject(0).getString("id");
        }
        return contactId;
    }
    /**
     * Method to get data about contact details in CRM
     *
     * @param emailId
     * @return phoneNo
     * @throws Exception
     */
    public static String getContactNoInCRM(String emailId, boolean throwException) throws Exception
    {
        // Returns the Phone of the first matching contact, or "". Errors are thrown again only
        // when throwException is true; otherwise they are logged and "" is returned.
        String phoneNo = "";
        try
        {
            JSONObject response = getContactInCRM(emailId);
            if(response.has("data"))
            {
                phoneNo = response.getJSONArray("data").getJSONObject(0).getString("Phone");
            }
        }
        catch (Exception ex)
        {
            if(throwException)
            {
                throw ex;
            }
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Skipping exception getContactNoInCRM for - {0}", new Object[]{emailId});
        }
        return phoneNo;
    }
    /**
     * Method to get data about contact details in CRM
     *
     * @param emailId
     * @return contact data
     * @throws Exception
     */
    private static JSONObject getContactInCRM(String emailId) throws Exception
    {
        // Searches contacts by exact email and requests only the Email, id and Phone fields. An
        // error status in the response throws a ZDBException.
        String requestURL = ZOHO_CRM_CONTACTS_SEARCH_API_URL + "?fields=Email,id,Phone&criteria=(Email:equals:"+URLEncoder.encode(emailId,"UTF-8")+")";
        String response = sendCRMRequest(requestURL,"GET",null);
        JSONObject contactDetails = handleGETModuleResponse(emailId, response, "contact");
        return contactDetails;
    }
    /**
     * Method to create contact in CRM
     *
     * @param emailId
     * @param contactData
     * @return contactId
     * @throws Exception
     */
    private static String createContactInCRM(String emailId, JSONObject contactData) throws Exception
    {
        // Wraps the single record in a "data" array. The returned id comes from details.id of the
        // first result element.
        JSONArray contactArray = new JSONArray();
        contactArray.put(contactData);
        JSONObject userData = new JSONObject();
        userData.put("data", contactArray);
        String requestURL = ZOHO_CRM_CONTACTS_ADD_UPDATE_DELETE_API_URL;
        String response = sendCRMRequest(requestURL,"POST",userData.toString());
        JSONObject contactDetails = handlePOSTModuleResponse(emailId, response, "contact");
        return contactDetails.getJSONObject("details").getString("id");
    }
    /**
     * Method to update contact details in CRM
     *
     * @param emailId
     * @param contactId
     * @param contactInfo
     * @throws Exception
     */
    private static void updateContactInCRM(String emailId, String contactId, JSONObject contactInfo) throws Exception
    {
        // Sends a PUT to the record URL with the contact id URL-encoded. An error status in the
        // response throws.
        String requestURL = ZOHO_CRM_CONTACTS_ADD_UPDATE_DELETE_API_URL + "/" + URLEncoder.encode(contactId, "UTF-8");
        JSONArray contactArray = new JSONArray();
        contactArray.put(contactInfo);
        JSONObject dataObj = new JSONObject();
        dataObj.put("data", contactArray);
        String response = sendCRMRequest(requestURL, "PUT", dataObj.toString());
        handlePUTModuleResponse(emailId, response,"contact");
    }

    
    /**
     * Method to get data about potential entry in CRM for the user.
     *
     * @param emailId emailId of the user.
     * @return potential data in SALES CRM.
     * @throws Exception
     */
    private static JSONObject getPotentialInCRM(String emailId) throws Exception
    { 
        // Zoho_Service must stay in this field list, because getPotentialFieldValue keeps only
        // records whose Zoho_Service is Analytics or Reports.
        String requestURL = ZOHO_CRM_POT_SEARCH_API_URL +"?fields=Email,id,Phone,Zoho_Service,Analytics_Connector,Qualified_On&criteria=(Email:equals:"+URLEncoder.encode(emailId,"UTF-8")+")";
        String response = sendCRMRequest(requestURL,"GET",null);    
        JSONObject potentialDetails = handleGETModuleResponse(emailId, response, "potential");
        return potentialDetails;
    }
    /**
     * Returns the potential id.
     *
     * @param potData Potential data.
     * @return potential id in the SALES CRM.
     * @throws Exception
     */
    private static String getPotentialIdInCRM(JSONObject potData) throws Exception
    {
        return getPotentialFieldValue(potData,"id");
    }
    /**
     * Returns current connectors list from CRM.
     *
     * @param potData Potential data in SALES CRM.
     * @return the list of connectors that are already handled.
     * @throws Exception
     */
    private static String getAnalyticsConnectorsListInCRM(JSONObject potData) throws Exception
    {
        return getPotentialFieldValue(potData, "Analytics_Connector");
    }
    /**
     * Returns the user qualified date from CRM.
     *
     * @param potData Potential data in SALES CRM.
     * @return The date on which the user was qualified in Sales CRM. 
     * @throws Exception
     */
    private static String getQualifiedOnInCRM(JSONObject potData) throws Exception
    {
        return getPotentialFieldValue(potData, "Qualified_On");
    }
    /**
     * Returns the value of the field from the potential data.
     *
     * @param potData Potential data from the Sales CRM.
     * @param fieldName Field name.
     * @return the value of the field.
     */
    private static String getPotentialFieldValue(JSONObject potData, String fieldName)
    {
        // Scans all returned deals and keeps the value from the last one whose Zoho_Service is
        // Analytics or Reports. A value read as the text "null" becomes "". A matching deal
        // without the field throws.
        String fieldValue = "";
        if(potData.has("data"))
        {
            JSONArray dataArray = potData.getJSONArray("data");
            for(int i = 0;i < dataArray.length();i++)
            {
                JSONObject dataObj = dataArray.getJSONObject(i);
                String serviceName = dataObj.getString("Zoho_Service");
                if(serviceName.equalsIgnoreCase("Analytics") || serviceName.equalsIgnoreCase("Reports"))
                {
                    fieldValue = dataObj.getString(fieldName);
                }
            }
        } 
        fieldValue = (fieldValue==null || fieldValue.equalsIgnoreCase("null"))?"":fieldValue;
        return fieldValue;
    }
    /**
     * Method to create or update potential entry in CRM for the user.
     *
     * @param emailId Email id of the user.
     * @param userData User related data to be added to the potential entry in SALES CRM.
     * @throws Exception
     */
    private static void createOrUpdatePotentialInCRM(String emailId,JSONObject userData) throws Exception
    {
        // A deal that exists but belongs to another service gives an empty id, so a new Analytics
        // deal is created.
        JSONObject potentialData = getPotentialInCRM(emailId);
        String potentialId = getPotentialIdInCRM(potentialData);
        if(potentialId.isEmpty())
        {
            createPotentialInCRM(emailId,userData);
        }
        else
        {
            updatePotentialInCRM(emailId,potentialId,userData);
        }
    }
    /**
     * Method to create potential entry in Sales CRM for the user.
     *
     * @param emailId Email id of the user.
     * @param userData User related data to be added to the potential entry in SALES CRM.
     * @throws Exception
     */
    private static String createPotentialInCRM(String emailId,JSONObject userData) throws Exception
    {
        // Adds a lar_id from the salescrm.potential.larid setting, which has a built-in default.
        // The id of the new deal is read from details.id.
        JSONObject potentialData = new JSONObject();
        JSONArray potentialArray = new JSONArray();
        potentialData.put("data", potentialArray.put(userData));
        potentialData.put("lar_id",ZDBGlobalSettings.get("salescrm.potential.larid", "15842000644015105"));
        String reqUrl = ZOHO_CRM_POT_ADD_UPDATE_DELETE_API_URL;
        String response = sendCRMRequest(reqUrl, "POST", potentialData.toString());
        JSONObject potentialDetails = handlePOSTModuleResponse(emailId, response, "potential");
        return potentialDetails.getJSONObject("details").getString("id");
    }
    /**
     * Method to update potential entry in SALES CRM for the user.
     *
     * @param emailId Email id of the user.
     * @param potentialId Id of the potential entry.
     * @param potentialInfo User related data to be added to the potential entry in SALES CRM.
     * @throws Exception
     */
    private static void updatePotentialInCRM(String emailId,String potentialId, JSONObject potentialInfo) throws Exception
    {
        // Sends only the given fields in a PUT to the deal's record URL. An error status throws a
        // ZDBException.
        JSONArray potentialArray = new JSONArray();
        potentialArray.put(potentialInfo);
        JSONObject dataObj = new JSONObject();
        dataObj.put("data", potentialArray);
        String requestURL = ZOHO_CRM_POT_ADD_UPDATE_DELETE_API_URL + "/" + URLEncoder.encode(potentialId, "UTF-8");
        String response = sendCRMRequest(requestURL, "PUT", dataObj.toString());
        handlePUTModuleResponse(emailId, response,"potential");
    }
    /**
     * Method to add notes in SALES CRM for the user.
     *
     * @param emailId Email id of the user.
     * @param notesData Note related data to be added to the potential entry in SALES CRM.
     * @throws Exception
     */
    private static void addNotesInCRM(String emailId, JSONObject notesData) throws Exception
    {
        // The module name passed to the response handler is used only in log and error text.
        JSONArray notesArray = new JSONArray();
        notesArray.put(notesData);
        JSONObject dataObj = new JSONObject();
        dataObj.put("data",notesArray);
        String requestURL = ZOHO_CRM_NOTES_ADD_UPDATE_DELETE_API_URL;
        String response = sendCRMRequest(requestURL, "POST", dataObj.toString());
        handlePOSTModuleResponse(emailId, response,"potential_notes");
    }
    /**
     * Method to connect SALES crm. It regenerates the OAuth token if the current token is invalid.
     *
     * @param reqUrl Request URL that contains all the parameters.
     * @param reqMethod Method to be invoked for the request
     * @param bodyData Body data to be used in case of post request.
     * @return the response from the SALES CRM.   
     * @throws Exception
     */
    private static String sendCRMRequest(String reqUrl,String reqMethod, String bodyData) throws Exception
    {
        // Retries once after an INVALID_TOKEN error, with the token regenerateOAuthToken left. If
        // regeneration failed, the retry uses the old token and its response is returned
        // unchanged; the failure flag then stops the calling loops. An empty body is read as an
        // empty object, and a body that is not JSON throws.
        String response = sendRequest(reqUrl,reqMethod,bodyData,crmOAuthToken);
        JSONObject respObj = response.isEmpty()?(new JSONObject()):(new JSONObject(response));
        String status = respObj.optString("status"  , "");
        if(status.equals("error"))
        {
            String code = respObj.getString("code");
            if(code.equals("INVALID_TOKEN"))
            {
                regenerateOAuthToken();
                logger.log(Level.INFO, "ZDBSalesCRMUtil - Retrying salescrm request with new token");
                response = sendRequest(reqUrl,reqMethod,bodyData,crmOAuthToken);
            }
        }
        return response;     
    }
    /**
     * Method to regenerate the CRM OAuth token. The new token is stored encrypted in the system properties.
     * If no token could be generated, further CRM pushes are stopped.
     *
     * @throws Exception
     */
    private static void regenerateOAuthToken() throws Exception
    {
        // An exception or an empty token sets the failure flag and leaves crmOAuthToken unchanged.
        // A new token is stored encrypted as a system property, so the next run loads it. The call
        // then sleeps salescrm.oauth.updation.sleeptime milliseconds (30000 by default) before the
        // retry.
        String newCrmOAuthToken = "";
        try{
            newCrmOAuthToken = ZohoCRMSignupUtil.getSignupDataToken();
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "ZDBSalesCRMUtil - Exception while regenerating oauthtoken - {0}", new Object[]{ex});
        }
        if(newCrmOAuthToken.isEmpty())
        {
            crmOAuthRegenerationErr = true;
            return;
        }
        crmOAuthToken = newCrmOAuthToken;
        ZRUserAnalyticsAPI.updateSysProp("salescrm.crm.admin.account.accesstoken",EARUtil.encrypt(newCrmOAuthToken));
        long sleepTime = Long.parseLong(ZDBGlobalSettings.get("salescrm.oauth.updation.sleeptime", "30000"));
        Thread.sleep(sleepTime);
        logger.log(Level.INFO, "ZDBSalesCRMUtil - OAuthToken regenerated successfully");
    }
    /**
     * Method to send the request to the specified URL and get the response.
     *
     * @param reqUrl Request URL.
     * @param reqMethod Header method type
     * @param bodyData Body data to be used in case of post request.
     * @param oAuthToken OAuth token for the Authorization header, if any.
     * @return the response from the URL.   
     * @throws Exception
     */
    private static String sendRequest(String reqUrl, String reqMethod, String bodyData, String oAuthToken) throws Exception
    {
        // Every request sends a JSON content type and does not follow redirects. A body is written
        // only for POST and PUT, with null sent as an empty body.
        OutputStreamWriter osw = null;
        BufferedReader br = null;
        String resp = null;       
        try{
            URL url = new URL(reqUrl);
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setRequestMethod(reqMethod);
            urlCon.setRequestProperty("Content-Type", "application/json");
            urlCon.setUseCaches(false);
            urlCon.setInstanceFollowRedirects(false);
            if(oAuthToken != null)
            {
                urlCon.setRequestProperty("Authorization","Zoho-oauthtoken "+oAuthToken);
            }
            if(reqMethod.equals("POST") || reqMethod.equals("PUT"))
            {
                urlCon.setDoOutput(true);
                osw = new OutputStreamWriter(urlCon.getOutputStream());
                osw.write(bodyData==null?"":bodyData);
                osw.flush();
            }
            // The status code is turned into text, so the "2" prefix covers 200 to 299. Any other
            // code is read from the error stream, and the body is still returned for the handlers
            // to inspect.
            String responseCode = urlCon.getResponseCode()+"";
            if (responseCode.startsWith("2")) 
            {
                br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            }
            else
            {
                br = new BufferedReader(new InputStreamReader(urlCon.getErrorStream()));
            }
            StringBuilder sb = new StringBuilder();
            int c;
            // Reads one character at a time with the platform default charset.
            while ((c = br.read()) >= 0) {
                sb.append((char) c);
            }
            resp = sb.toString();
        } catch (Exception e) {
            resp = e.getMessage();
        } finally {
            if (osw != null) {
                osw.close();
            }
            if (br != null) {
                br.close();
            }
        }
        return resp.toString();        
    }
    
    /**
     * Method to handle GET response from SALES CRM.
     *
     * @param emailId Email id of the user.
     * @param response The response from CRM.
     * @param moduleName Name of the module.
     * @return the response from the URL.   
     * @throws Exception
     */
    private static JSONObject handleGETModuleResponse(String emailId, String response, String moduleName) throws Exception
    {
        // An empty response becomes an empty object, which callers treat as "not found". A
        // top-level status of "error" throws LEAD_INFO_INTO_CRM_FAILED with the email and the raw
        // response.
        if(response.isEmpty())
        {
            return new JSONObject();
        }
        JSONObject respObj = new JSONObject(response);
        String status =  respObj.optString("status", "");
        if (status.equals("error")) {
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Exception while fetching {0} : {1} - {2}",new Object[]{moduleName, emailId, response});
            String description = "Exception while fecthing " + moduleName + " - " + response;
            throw new ZDBException(LEAD_INFO_INTO_CRM_FAILED, new Object[]{emailId,description}, null);
        }
        logger.log(Level.INFO, "ZDBSalesCRMUtil - Get {0} response : {1} - {2}",new Object[]{moduleName, emailId, response});
        return respObj;
    }
    /**
     * Method to handle POST response from SALES CRM.
     *
     * @param emailId Email id of the user.
     * @param response The response from CRM.
     * @param moduleName Name of the module.
     * @throws Exception
     */
    private static JSONObject handlePOSTModuleResponse(String emailId, String response, String moduleName) throws Exception
    {
        // When the top-level status is missing, the status of the first "data" element is used and
        // that element is returned. A top-level status other than "error" returns an empty object,
        // so a later details lookup on it throws.
        JSONObject respObj = new JSONObject(response);
        JSONObject dtaObj = new JSONObject();
        String status = respObj.optString("status","");
        if(status.isEmpty())
        {
            dtaObj = respObj.getJSONArray("data").getJSONObject(0);
            status = dtaObj.getString("status");
        }
        if (status.equals("error")) {
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Exception while adding {0} : {1} - {2}",new Object[]{moduleName, emailId, response});
            String description = "Exception while fecthing " + moduleName + " - " + response;
            throw new ZDBException(LEAD_INFO_INTO_CRM_FAILED, new Object[]{emailId,description}, null);
        }
        logger.log(Level.INFO, "ZDBSalesCRMUtil - Response from crm add {0}: {1} - {2} - Added successfully",new Object[]{moduleName, emailId, response});
        return dtaObj;
    }
    /**
     * Method to handle PUT response from SALES CRM.
     *
     * @param emailId Email id of the user.
     * @param response The response from CRM.
     * @param moduleName Name of the module.
     * @throws Exception
     */
    private static JSONObject handlePUTModuleResponse(String emailId, String response, String moduleName) throws Exception
    {
        // Same status rules as the POST handler, applied to update responses. The message text
        // differs only in the logs.
        JSONObject respObj = new JSONObject(response);
        JSONObject dtaObj = new JSONObject();
        String status = respObj.optString("status","");
        if(status.isEmpty())
        {
            dtaObj = respObj.getJSONArray("data").getJSONObject(0);
            status = dtaObj.getString("status");
        }
        if (status.equals("error")) {
            logger.log(Level.INFO, "ZDBSalesCRMUtil - Exception while updating {0} : {1} - {2}",new Object[]{moduleName, emailId, response});
            String description = "Exception while fecthing " + moduleName + " - " + response;
            throw new ZDBException(LEAD_INFO_INTO_CRM_FAILED, new Object[]{emailId,description}, null);
        }
        logger.log(Level.INFO, "ZDBSalesCRMUtil - Response from crm update {0}: {1} - {2} - Updated successfully",new Object[]{moduleName, emailId, response});
        return dtaObj;
    }
    
    
    
    /********************************************** OLD FLOW **********************************************/
    
    /**
     * Method to push the new lead details in the SalesCRM database.
     * 
     * @throws Exception
     */
    public static synchronized void addLeadsInfoToSalesCRM_OldFlow() throws Exception {
        // Repeats the new flow with XML form posts. The differences are: dates use MM/dd/yyyy, the
        // trial start date is sent unchanged, and there is no token handling or early break.
        // Status 4 rows are deleted without a status change, failures are also logged through
        // RequestLogUtil, and the notes pass always runs after the pause.
        ArrayList<Object[]> leadDetails = fetchNewUserDetails();
        ArrayList<Long> delUserList = new ArrayList<>();
        logger.log(Level.INFO, "ZDBSalesCRM_OldFlow - Lead users count - {0}", new Object[]{leadDetails.size()});
        for (int i = 0; i < leadDetails.size(); i++) {
            ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
            String emailId = "", phoneNo = "", description = "", addressCountry = "", ipCountry = "", domainName = "", grid = "", marketingInfo = "", marketingReferralURL = "", cookieUid = "", marketingSource = "", marketingLeadSource = "", marketingLastSource = "", trialStartDate = "", editionEvaluated = "", userStatus = "", signupURL = "", edition = "";
            Long zuId = 0L, zsoId = 0L;
            int leadPushStatus = 0;
            try {
                Object[] leadUser = (Object[]) (Object[]) leadDetails.get(i);
                emailId = (String) leadUser[0];
                leadPushStatus = (Integer) leadUser[1];
                description = (String) leadUser[2];
                zuId = (Long) leadUser[3];
                zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                ipCountry = (String) leadUser[4];
                domainName = (leadUser[5] != null) ? (String) leadUser[5] : "";
                if (domainName.equals(ZDBGlobalSettings.get("eu.server.url"))) {
                    grid = "EU";
                } else if (domainName.equals(ZDBGlobalSettings.get("cn.server.url"))) {
                    grid = "CN";
                } else if (domainName.equals(ZDBGlobalSettings.get("in.server.url"))) {
                    grid = "IN";
                } else if (domainName.equals(ZDBGlobalSettings.get("au.server.url"))) {
                    grid = "AU";
                } else {
                    grid = "US";
                }
                ipCountry = ((ipCountry == null) || ipCountry.equals("") || ipCountry.equalsIgnoreCase("-") || ipCountry.equalsIgnoreCase("-:-")) ? ZDBZIDUtil.getUserCountry(emailId) : ipCountry;
                addressCountry = ZDBZIDUtil.getUserCountry(emailId);
                marketingInfo = (leadUser[6] != null) ? (String) leadUser[6] : "";
                String[] marketingInfoArr = marketingInfo.split("\\|");
                if (marketingInfoArr.length == 3) {
                    marketingSource = marketingInfoArr[0];
                    marketingLeadSource = marketingInfoArr[1];
                    marketingLastSource = marketingInfoArr[2];
                }
                marketingReferralURL = (leadUser[7] != null) ? (String) leadUser[7] : "";
                cookieUid = (leadUser[8] != null) ? (String) leadUser[8] : "";
		trialStartDate = (leadUser[9] != null) ? (String) leadUser[9] : "";
                editionEvaluated = (leadUser[10] != null) ? (String) leadUser[10] : "";
                userStatus = (leadUser[11] != null) ? (String) leadUser[11] : "";
                signupURL = (leadUser[12] != null) ? (String) leadUser[12] : "";
                phoneNo = (leadUser[13] != null) ? EARUtil.decrypt(leadUser[13]) : "";
                logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - addLeadsInfoToSalesCRM_OldFlow invoked for the user - {0}",new Object[]{emailId});
                if (ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
                    logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Zoho suite user - {0}", new Object[]{emailId});
                    delUserList.add(zuId);
                } else if (zsoId.equals(-9753L)) {
                    logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Closed/Non org user - {0}", new Object[]{emailId});
                    delUserList.add(zuId);
                } else {
                    if (leadPushStatus == 0) {
                        updateLeadStatus(emailId, 1);
                        String usrLang = ZDBZIDUtil.getUserLanguage(emailId);
                        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - User lang: {0}", usrLang);
                        I18NAPI.get(req, usrLang, null, null);
                        ZDBHomeController.sendWelcomeMail(req,emailId);
                    }
                    if (leadPushStatus < 2 && ZOHO_CRM_URL != null && !ZOHO_CRM_URL.equals("")) {
                        HashMap<String, Object> potMap;
                        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                        df.setTimeZone(TimeZone.getTimeZone(ZOHO_CRM_ACCOUNT_TIME_ZONE));
                        String crmDate = df.format(new Date());
                        edition = ZDBPaymentAPI.getUserPlanName(zuId, req);
                        String data = "";
                        // The contact search uses an empty base parameter string and returns ""
                        // when no CONTACTID is found.
                        String contactId = getUserStatusInCRM_OldFlow(emailId, data);
                        User iamUser = ZDBZIDUtil.getIamUser(zuId);
                        String accountStatus = iamUser.isConfirmed() ? "Confirmed" : "Unconfirmed";
                        String iamReferer = iamUser.getReferer();
                        String regSource = iamReferer;
                        try {
                            if (iamReferer != null && !iamReferer.isEmpty()) {
                                String[] refererDomainParts = iamReferer.split("\\.");
                                String serviceName = refererDomainParts[0];
                                // The "analytics" label, and also "accounts", "home" or "payments"
                                // when no contact id was found, gives "Registration Analytics". A
                                // "www" label keeps the raw referer.
                                if (serviceName.equals("analytics") || ((serviceName.equals("accounts") || serviceName.equals("home") || serviceName.equals("payments")) && contactId == "")) {
                                    serviceName = "analytics";
                                }
                                if (!"www".equals(serviceName)) {
                                    regSource = "Registration " + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
                                }
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "ZDBSalesCRMUtil_OldFlow - Exception while fetching reference from IAM - ", ex);
                        }
                        UserPreference userPreference = iamUser.getUserPreference();
                        boolean newsLetterSubscriptionEnabled = (userPreference != null) && (userPreference.getNewsLetterSubscription() != 0);
                        String region = "";
                        if (ipCountry.indexOf(":") > -1) {
                            region = ipCountry.substring(ipCountry.indexOf(":") + 1);
                            ipCountry = ipCountry.substring(0, ipCountry.indexOf(":"));
                        }
                        if (contactId == "") {
                            // The new contact id is read from the "ID" field of the XML add
                            // response.
                            String contactResponse = createContactInCRM_OldFlow(emailId, zuId, addressCountry, ipCountry, accountStatus, description, edition, crmDate, newsLetterSubscriptionEnabled, phoneNo);
                            contactId = getFieldValueFromCRMResponse_OldFlow(contactResponse, "ID");
                        }
                        String editionField = description.contains("TRIAL") ? ("ANALYTICS_" + edition + "_TRIAL") : ("ANALYTICS_" + edition);
                        potMap = new HashMap<>();
                        potMap.put("Potential Name", "Analytics");
                        potMap.put("CONTACTID", contactId);
                        potMap.put("Address Country", addressCountry);
                        potMap.put("IP Country", ipCountry);
                        potMap.put("Stage", "Not Contacted");
                        potMap.put("Email", emailId);
                        potMap.put("ORG ID", Long.toString(zsoId));
                        potMap.put("Zoho Service", "Analytics");
                        potMap.put("Registration Source", regSource);
                        potMap.put("Registration Date", crmDate);
                        potMap.put("Data Center", grid);
                        potMap.put("Account Status", accountStatus);
                        potMap.put("Edition Registered", editionField);
                        potMap.put("Referral Url", iamReferer);
                        potMap.put("Marketing and Newsletter Email Consent", newsLetterSubscriptionEnabled);
                        if (region != "") {
                            potMap.put("Address State", region);
                        }
                        if (!marketingSource.equals("")) {
                            potMap.put("Marketing Source", marketingSource);
                        }
                        if (!marketingLeadSource.equals("")) {
                            potMap.put("Marketing Lead Source", marketingLeadSource);
                        }
                        if (!marketingLastSource.equals("")) {
                            potMap.put("Marketing Last Source", marketingLastSource);
                        }
                        if (!marketingReferralURL.equals("")) {
                            potMap.put("Marketing Referral URL", marketingReferralURL);
                        }
                        if (!cookieUid.equals("")) {
                            potMap.put("Marketing User id", cookieUid);
                        }
			if (!trialStartDate.equals("")) {
                            potMap.put("Trial Start Date", trialStartDate);
                        }
                        if (!editionEvaluated.equals("")) {
                            potMap.put("Edition Evaluated", editionEvaluated);
                        }
                        boolean isSharedUser = (ZDBMetaDataAPI.getDBsForUser(zuId).size() == 0) && (ZDBSecurityAPI.getSharedDatabasesCountForUser(zuId,emailId) > 0);
                        if (isSharedUser) {
                            potMap.put("User Status", "Shared User");
                        } else if (!userStatus.equals("")) {
                            potMap.put("User Status", userStatus);
                        }
                        if (!signupURL.equals("")) {
                            potMap.put("Signup URL", signupURL);
                        }
                        if(!phoneNo.equals("")) {
                            potMap.put("Phone", phoneNo);
                        }
                        // The map keys are the CRM field labels with spaces. updateCrmData_OldFlow
                        // chooses the add or update URL depending on whether an Analytics or
                        // Reports deal was found.
                        updateCrmData_OldFlow(emailId, potMap, leadPushStatus, "Potentials");
                        updateLeadStatus(emailId, 2);
                        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - USER DATA PUSHED SUCCESSFULLY - {0}", new Object[] {emailId});
                        delUserList.add(zuId);
                    } else if (leadPushStatus != 2 && leadPushStatus != 3){
                        if(leadPushStatus == 4)
                        {
                            HashMap<String, Object> potMap = new HashMap<>();
                            if(!phoneNo.equals(""))
                            {
                                potMap.put("Phone", phoneNo);
                            }
                            updateCrmData_OldFlow(emailId, potMap, leadPushStatus, "Potentials");
                            logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - USER DATA UPDATED SUCCESSFULLY - {0}", new Object[] {emailId});
                            delUserList.add(zuId);
                        }
                    }
                    else
			{
				
				delUserList.add(zuId);	
			}
                    }
            } catch (Exception e) {
                // An open account keeps the row for a retry with status 1. A missing or closed
                // account is deleted, gets " -- USER ACCOUNT CLOSED " added to the description,
                // and is set to status 2.
                User usr = ZDBZIDUtil.getIamUser(zuId);
                if(usr != null && !usr.isClosed())
                {
                    updateLeadStatus(emailId, 1);
                }
                else
                {
                    delUserList.add(zuId);
                    description += " -- USER ACCOUNT CLOSED ";
                    updateLeadStatus(emailId, 2);
                }
                // The failure is logged with the email and description through RequestLogUtil,
                // using the lead's dummy request.
                ZDBException zdx = new ZDBException(LEAD_INFO_INTO_CRM_FAILED, new Object[]{emailId, description}, e);
                RequestLogUtil.logException(req, zdx, true);
            }
        }
        removeUpdatedUserDetails(delUserList);
        // Unlike the new flow, this pause and the notes pass happen on every old-flow run.
        long sleepTime = Long.parseLong(ZDBGlobalSettings.get("salescrm.notes.sleeptime","180000"));
        Thread.sleep(sleepTime);
        addNotesIntoSalesCRM_OldFlow();
    }
    /**
     * Adds selectColumns, searchColumn=email and searchValue to the given parameter string, then
     * searches the contacts. The result is the CONTACTID read from the XML response, or "".
     */
    public static String getUserStatusInCRM_OldFlow(String emailId, String data) throws Exception {
        data = data + "&" + URLEncoder.encode("selectColumns", "UTF-8") + "=" + URLEncoder.encode("contacts(Zoho Service)", "UTF-8");
        data = data + "&" + URLEncoder.encode("searchColumn", "UTF-8") + "=" + URLEncoder.encode("email", "UTF-8");
        data = data + "&" + URLEncoder.encode("searchValue", "UTF-8") + "=" + URLEncoder.encode(emailId, "UTF-8");
        String crmResponse = connectCRM_OldFlow(ZOHO_CRM_CONTACT_SEARCH_API_URL_OLD, data);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Search Contacts entry in CRM : {0}", crmResponse);
        String contactId = getFieldValueFromCRMResponse_OldFlow(crmResponse, "CONTACTID");
        return contactId;
    }
    /**
     * Returns the trimmed text of the first child of an FL element whose val attribute matches
     * fieldID, ignoring case. Returns "" when none matches.
     */
    private static String getFieldValueFromCRMResponse_OldFlow(String apiXMLResonse, String fieldID) throws Exception {
        String fieldValue = "";
        DocumentBuilder db = SecurityUtil.getDocumentBuilder();
        InputSource inStream = new InputSource();
        inStream.setCharacterStream(new StringReader(apiXMLResonse));
        Document doc = db.parse(inStream);
        NodeList nl = doc.getElementsByTagName("FL");
        for (int j = 0; j < nl.getLength(); j++) {
            Element elem = (Element) nl.item(j);
            String fieldName = elem.getAttribute("val").trim();
            if (fieldName.equalsIgnoreCase(fieldID)) {
                NodeList childNL = elem.getChildNodes();
                int i = 0;
                if (i < childNL.getLength()) {
                    Node node = childNL.item(i);
                    fieldValue = node.getNodeValue().trim();
                }
                if (fieldValue != "") {
                    return fieldValue;
                }
            }
        }
        return fieldValue;
    }
    /**
     * Builds a one-row Contacts XML document. Only the email and description are escaped. A
     * description containing "TRIAL" puts "REP_" plus the plan name in "Edition Evaluated";
     * otherwise it goes in "Edition during Regn.". Returns the raw XML response.
     */
    private static String createContactInCRM_OldFlow(String emailId, Long zuId, String addressCountry, String ipCountry, String accountStatus, String description, String edition, String crmDate, boolean newsLetterSubscriptionEnabled, String phoneNo) throws Exception {
        String xmlData = "<Contacts> <row no='1'>";
        xmlData = xmlData + "<FL val='Last Name'>" + EscapeUtil.escSplCharsAsXML(emailId) + "</FL><FL val='Mailing Country'>" + addressCountry + "</FL><FL val='IP Country'>" + ipCountry + "</FL><FL val='Status'>Not Contacted</FL><FL val='Category'>Lead</FL><FL val='Email'>" + EscapeUtil.escSplCharsAsXML(emailId) + "</FL><FL val='Account Status'>" + accountStatus + "</FL><FL val='Marketing and Newsletter Email Consent'> " + newsLetterSubscriptionEnabled + "</FL><FL val='Zoho Service'>Analytics</FL><FL val='Lead Source'>Registration</FL><FL val='Reports Reg Date'> " + crmDate + "</FL><FL val='Description'>Zoho Analytics - " + EscapeUtil.escSplCharsAsXML(description) + "</FL><FL val='Customer ID'>" + zuId + "</FL><FL val='Phone'>" + phoneNo + "</FL>";
        String editionField = "<FL val='Edition during Regn.'>REP_" + edition + "</FL>";
        if (description.contains("TRIAL")) {
            editionField = "<FL val='Edition Evaluated'>REP_" + edition + "</FL>";
        }
        xmlData += editionField + "</row> </Contacts>";
        // The XML is URL-encoded as the xmlData form field, and wfTrigger=true is added.
        String apiParams = "&" + URLEncoder.encode("xmlData", "UTF-8") + "=" + URLEncoder.encode(xmlData, "UTF-8");
        apiParams += "&wfTrigger=true";
        String crmResponse = connectCRM_OldFlow(ZOHO_CRM_CONTACTS_ADD_API_URL_OLD, apiParams);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - XML data for add contact : {0}", xmlData);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Response From CRM Contacts Add: {0}", crmResponse);
        return crmResponse;
    }
    /**
     * Method to update CRM. If no potential entry exists for the user, the add potential api url is used. Else the update
     * api url is invoked.
     *
     * @param emailId Email id of the user.
     * @param potMap Map holding the data to be updated
     * @param leadPushStatus Lead push status from the SALES table.
     * @param tableName Name of the CRM table, used for logging.
     * @throws Exception
     */
    public static void updateCrmData_OldFlow(String emailId, HashMap<String, Object> potMap, int leadPushStatus, String tableName) throws Exception {
        // An empty deal id selects the add URL and sends no id. A found id selects the update URL
        // and is passed as the id parameter. lar id defaults to "" here, unlike the new flow.
        String potID = getPotentialStatusInCRM_OldFlow(getPotentialDataInCRM_OldFlow(emailId));
        String potURI = potID.equals("") ? ZOHO_CRM_POT_ADD_API_URL_OLD : ZOHO_CRM_POT_UPDATE_API_URL_OLD;
        String potLarID = ZDBGlobalSettings.get("salescrm.potential.larid","");
        String potXMLTagName = "Potentials";
        addOrUpdateUserDataInCRM_OldFlow(potID, potMap, potURI, potLarID, potXMLTagName, leadPushStatus, tableName);
    }
    /**
     * Method to get the potential entry in crm for the user.
     *
     * @param email Email id of the user.
     * @return the potential entry xml from CRM.
     * @throws Exception
     */
    public static String getPotentialDataInCRM_OldFlow(String email) throws Exception {
        // Searches deals by email and asks for the name, Qualified On and Analytics Connector
        // fields that the lookups below read.
        String data = "&" + URLEncoder.encode("selectColumns", "UTF-8") + "=" + URLEncoder.encode("Potentials(Email,Potential Name,Qualified On,Analytics Connector)", "UTF-8");
        data = data + "&" + URLEncoder.encode("criteria", "UTF-8") + "=(email:" + URLEncoder.encode(email, "UTF-8") + ")";
        String crmResponse = connectCRM_OldFlow(ZOHO_CRM_POT_SEARCH_API_URL_OLD, data);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Search Potential entry in CRM : {0}", crmResponse);
        return crmResponse;
    }
    /**
     * The deal id comes from the first row whose "Potential Name" is Reports or Analytics.
     */
    public static String getPotentialStatusInCRM_OldFlow(String potData) throws Exception {
        String statusId = getStatusIdFromCRMResponse_OldFlow(potData, "POTENTIALID", "Potential Name");
        return statusId;
    }
    public static String getQualifiedOnInCRM_OldFlow(String potData) throws Exception{
        String statusId = getStatusIdFromCRMResponse_OldFlow(potData, "Qualified On", "Potential Name");
        return statusId;
    }
    public static String getAnalyticsConnectorInCRM_OldFlow(String potData) throws Exception{
        String statusId = getStatusIdFromCRMResponse_OldFlow(potData, "Analytics Connector", "Potential Name");
        return statusId;
    }
    /**
     * For each row, reads the FL named xmlTagId and checks whether the FL named xmlTagName holds
     * Reports or Analytics. Returns the xmlTagId value of the first row that matches. A parse
     * error, including an FL with no child text, is logged and returns "".
     */
    public static String getStatusIdFromCRMResponse_OldFlow(String apiXMLResonse, String xmlTagId, String xmlTagName) throws Exception {
        String fieldId = "";
	try {
            DocumentBuilder db = SecurityUtil.getDocumentBuilder();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(apiXMLResonse));
            Document doc = db.parse(inStream);
            NodeList rowNodesList = doc.getElementsByTagName("row");
            for (int j = 0; j < rowNodesList.getLength(); j++) {
                Element rowElem = (Element) rowNodesList.item(j);
                NodeList flNodes = rowElem.getElementsByTagName("FL");
                String dummyId = "", serviceName = "";
                boolean isReportsID = false;
                for (int i = 0; i < flNodes.getLength(); i++) {
                    Element elem = (Element) flNodes.item(i);
                    String fieldName = elem.getAttribute("val").trim();
                    if (fieldName.equalsIgnoreCase(xmlTagId)) {
                        NodeList childNL = elem.getChildNodes();
                        Node node = childNL.item(0);
                        dummyId = node.getNodeValue().trim();
                    } else if (fieldName.equalsIgnoreCase(xmlTagName)) {
                        NodeList childNL = elem.getChildNodes();
                        Node node = childNL.item(0);
                        serviceName = node.getNodeValue().trim();
                        if (serviceName.equalsIgnoreCase("Reports") || serviceName.equalsIgnoreCase("Analytics")) {
                            isReportsID = true;
                        }
                    }
                }
                if (isReportsID) {
                    fieldId = dummyId;
                    return fieldId;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Error occured while getting registration ID from xml response :: {0}", new Object[]{apiXMLResonse});
        }
	return fieldId;
    }
    private static void addOrUpdateUserDataInCRM_OldFlow(String fieldId, HashMap<String,Object> fieldMap, String crmURL, String larID, String xmlTagName, int leadPushStatus,String tableName) throws Exception {
        String xmlData = "<" + xmlTagName + "> <row no='1'>";
        // The consent entry must hold a Boolean and every other entry a String. Values are
        // XML-escaped, but keys are not. HashMap order decides the order of the FL elements.
        for (Map.Entry<String, Object> map : fieldMap.entrySet()) {
            String key = map.getKey();
            if (key.equalsIgnoreCase("Marketing and Newsletter Email Consent")) {
                boolean value = ((Boolean) map.getValue()).booleanValue();
                xmlData = xmlData + "<FL val='" + key + "'>" + value + "</FL>";
            } else {
                String value = (String) map.getValue();
                xmlData = xmlData + "<FL val='" + key + "'>" + EscapeUtil.escSplCharsAsXML(value) + "</FL>";
            }
        }
        xmlData += "</row> </" + xmlTagName + ">";
        String apiParams = "&" + URLEncoder.encode("xmlData", "UTF-8") + "=" + URLEncoder.encode(xmlData, "UTF-8");
        apiParams += "&wfTrigger=true&larid=" + larID;
        // The id parameter is added only for updates. The CRM response is logged and not checked.
        if (!fieldId.equals("")) {
            apiParams += "&" + URLEncoder.encode("id", "UTF-8") + "=" + fieldId;
        }
        String crmResponse = connectCRM_OldFlow(crmURL, apiParams);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - xml data for update crm: {0}", xmlData);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Response From CRM {0} Entry : {1}",new Object[]{tableName,crmResponse});
    }
    /**
     * Old-flow notes pass, with the same removal rules as the new flow. A note with an existing
     * deal is posted as XML. Without a deal, a -10 zuId or a suite user is dropped, an
     * integration-setup note of a known account queues a new lead and stays queued, and every
     * other note is dropped.
     */
    private static void addNotesIntoSalesCRM_OldFlow() throws Exception {
        ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
        String query = SQLQueryAPI.getSQLString("GetFreshUserInfoNotes");
        ArrayList<Object[]> notes = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        ArrayList<String> emailIdsToBeRemoved = new ArrayList<String>();
        for (int i = 0; i < notes.size(); i++) {
            Object[] note = notes.get(i);
            String emailId = note[0].toString();
            String noteTitle = note[1].toString();
            String noteDescription = note[2].toString();
            Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
            String potData = getPotentialDataInCRM_OldFlow(emailId);
            String potID = getPotentialStatusInCRM_OldFlow(potData);
            if (!potID.equals("")) {
                try {
                    // Here the rating update runs only when salescrm.update.customer.rating is
                    // explicitly "true"; its default is "false".
                    if (noteTitle.equalsIgnoreCase("Integ setup configured") && ZDBGlobalSettings.get("salescrm.update.customer.rating", "false").equalsIgnoreCase("true")) {
                        try {
                            String qualifiedOn = getQualifiedOnInCRM_OldFlow(potData);
                            String userRating = qualifiedOn.isEmpty() ? checkServicesAndGetUserRating(emailId, zuId, noteDescription) : "";
                            String connectorList = getAnalyticsConnectorInCRM_OldFlow(potData);
                            String connDisplayName = getConnectorDisplayName(req, noteDescription);
                            connectorList = connectorList.isEmpty() ? connDisplayName : connectorList + "," + connDisplayName;
                            updatePotentialInSalesCRM_OldFlow(zuId, emailId, potID, userRating, connectorList);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "ZDBSalesCRMUtil_OldFlow - Error occurred while updating potential for the Email ID - {0} - Ex - {1}", new Object[]{emailId, ex});
                        }
                    }
                    createNoteInCRM_OldFlow(potID, emailId, noteTitle, noteDescription);
                    emailIdsToBeRemoved.add(emailId);
                    continue;
                } catch (Exception e) {
                    logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Error occurred while adding notes to the EmailId - {0}", new Object[]{emailId});
                    continue;
                }
            }
            if (zuId.equals(-10L) || ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
                logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Skipping notes for the EmailId - {0}", new Object[]{emailId});
                emailIdsToBeRemoved.add(emailId);
                continue;
            }
            if (ZDBZIDUtil.getIamUser(emailId) != null && noteTitle.equalsIgnoreCase("Integ setup configured")) {
                String usrCountry = ZDBZIDUtil.getUserCountry(emailId);
                // The new lead's domain is the analytics server URL, while the new flow uses the
                // server.url setting.
                addUserDetails(emailId, "Registration entry not found - New entry " + System.currentTimeMillis(), 1, ZDBZIDUtil.getZUIDFromEmailId(emailId), usrCountry, ZDBGeneralUtil.getAnalyticsServerUrl());
                continue;
            }
            logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Registration entry not found for the EmailId - {0}", new Object[]{emailId});
            emailIdsToBeRemoved.add(emailId);
        }
	removeAllNotes(emailIdsToBeRemoved);
    }
    private static void createNoteInCRM_OldFlow(String potID, String emailId, String noteTitle, String noteDescription) throws Exception {
        // The note is linked to the deal through the entityId field. The title and content are
        // XML-escaped.
        String xmlData = "<Notes><row no=\"1\"><FL val=\"entityId\">" + potID + "</FL>";
        xmlData += "<FL val=\"Note Title\">" + EscapeUtil.escSplCharsAsXML(noteTitle) + "</FL>";
        xmlData += "<FL val=\"Note Content\">" + EscapeUtil.escSplCharsAsXML(noteDescription) + "</FL></row></Notes>";
        String apiParams = "&" + URLEncoder.encode("xmlData", "UTF-8") + "=" + URLEncoder.encode(xmlData, "UTF-8");
        connectCRM_OldFlow(ZOHO_CRM_NOTE_ADD_API_URL_OLD, apiParams);
        logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Notes added successfully for the user - {0}", new Object[]{emailId});
    }
    /**
     * An update is sent only when a deal id is present. Analytics Connector is always included,
     * and Qualified On (today, MM/dd/yyyy) only with a rating. The rating is saved to the user
     * property afterwards, and every failure is logged at INFO.
     */
    private static void updatePotentialInSalesCRM_OldFlow(final Long zuId, String emailId, String potID, final String rating, final String connectors) throws Exception {
        try {
            String xmlData = "";
            String apiParams = "";
            if (!potID.equals("")) {
                xmlData = "<Potentials>";
                xmlData += "<row no='1'>";
                xmlData += "<FL val='Analytics Connector'>" + connectors + "</FL>";
                if (!rating.isEmpty()) {
                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    df.setTimeZone(TimeZone.getTimeZone(ZOHO_CRM_ACCOUNT_TIME_ZONE));
                    String crmDate = df.format(new Date());
                    xmlData += "<FL val='Qualified On'>" + crmDate + "</FL>";
                }
                xmlData += "</row>";
                xmlData += "</Potentials>";
                apiParams = "&" + URLEncoder.encode("xmlData", "UTF-8") + "=" + URLEncoder.encode(xmlData, "UTF-8") + "&" + URLEncoder.encode("id", "UTF-8") + "=" + potID;
                connectCRM_OldFlow(ZOHO_CRM_POT_UPDATE_API_URL_OLD, apiParams);
            }
            if (!rating.isEmpty()) {
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBUserProps.updateUserProp("TOTANGO_RATING", rating, zuId);
                        return true;
                    }
                }, null);
            }
       } catch (Exception ex) { 
            logger.log(Level.INFO, "ZDBSalesCRMUtil_OldFlow - Error occurred while updating potential for the user - {0} - Trace - {1}", new Object[]{emailId, ex});
        }
    }
    /**
     * Posts the form data after initConnection, which receives the UTF-8 byte count as
     * ContentLength. The response lines are joined without separators. A failing connection throws
     * to the caller.
     */
    private static String connectCRM_OldFlow(String connectURL, String data) throws Exception {
        OutputStreamWriter osw = null;
        BufferedReader br = null;
        StringBuilder crmResponse = new StringBuilder();
        try {
            URL url = new URL(connectURL);
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            byte[] paramBytes = data.getBytes("UTF-8");
            Properties extProp = new Properties();
            extProp.setProperty("ContentLength", "" + paramBytes.length);
            ZDBPaymentUtil.initConnection(urlCon, extProp);
            osw = new OutputStreamWriter(urlCon.getOutputStream());
            osw.write(data);
            osw.flush();
            br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                crmResponse.append(line);
            }
        } finally {
            if (osw != null) {
                osw.close();
            }
            if (br != null) {
                br.close();
            }
        }
        return crmResponse.toString();
    }
    /**
     * Posts the form data the same way as connectCRM_OldFlow, reads the whole body and parses it
     * as one JSON object. A body that is not JSON throws.
     */
    public static JSONObject connectReports(String connectURL, String data) throws Exception {
        OutputStreamWriter osw = null;
        BufferedReader br = null;
       
        JSONObject userDetails;
        try {
            URL url = new URL(connectURL);
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            byte[] paramBytes = data.getBytes("UTF-8");
            Properties extProp = new Properties();
            extProp.setProperty("ContentLength", "" + paramBytes.length);
            ZDBPaymentUtil.initConnection(urlCon, extProp);
            osw = new OutputStreamWriter(urlCon.getOutputStream());
            osw.write(data);
            osw.flush();
            br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            StringBuilder sb = new StringBuilder();
            int c;
            while((c = br.read()) >= 0) {
                sb.append((char)c);
            }
            String resp = sb.toString();
            userDetails = new JSONObject(resp);
        } finally {
            if (osw != null) {
                osw.close();
            }
            if (br != null) {
                br.close();
            }
        }
        return userDetails;
    }
    
}
