/*
 * Keeps AD domain configurations in DomainInfo and its linked tables (ActiveDirectoryInfo,
 * DomainLoginInfo, PasswordInfo, ADSSOInfo and ADOrganizationalUnits), gives each domain its own
 * IAM org, and manages that org's SAML sign-on settings. saveDomainInfo creates the org through
 * createPartnerORGID and writes the linked rows in one update; getDomainInfoQuery joins those
 * tables, and most lookups run through it. Import runs report their state through
 * updateImportProgress and updateDomainInfoStatusAndTime, and OU import flags are synced by
 * updateImportedStatus. The SSO methods keep three things in step: the org's SAML auth, the
 * ADSSOInfo row and the SSO_ENABLED flag. All methods share the static persistence handle and the
 * lazily built singleton, and several switch the current IAM user before org calls.
 */
package com.adventnet.adimport.util;

import com.adventnet.adimport.constants.ADImportConstants;
import com.adventnet.adimport.handler.OUHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.saml.util.SAMLIdpUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.accounts.AccountsConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * Implements ADImportConstants, through which ENCRYPTED_PUBLICKEY and ENCRYPTED_PRIVATEKEY, the
 * key file paths used near the end, are inherited. Static helpers reach the instance methods
 * through getInstance, so both styles share the same persistence handle.
 */
public class ADImportUtil implements ADImportConstants {

    /**
     * Holds the single instance built lazily by getInstance; it stays null until the first call.
     */
    private static ADImportUtil util = null;
    private static Logger logger = Logger.getLogger(ADImportUtil.class.getName());
    /**
     * Obtained once at class load with a null argument and used by every query and update here.
     * addADSSOConfiguration is the one place that asks for a separate handle with argument 1.
     */
    private static Persistence persistence = ADUtil.getPersistence(null);
    /**
     * Maps a domain id to the login names resolved from the OUs selected in
     * checkLicenseViolationAndReturnResponse. Each call for the same domain replaces the earlier
     * entry, and the map is public so other code can read the names after the check.
     */
    public static HashMap<Long, String[]> ouUsersList = new HashMap<Long, String[]>();

    /**
     * Synchronized, so concurrent first calls build only one instance and every later call returns
     * it.
     */
    public static synchronized ADImportUtil getInstance() throws Exception {
        if (util == null) {
            util = new ADImportUtil();
        }
        return util;
    }

    /**
     * Checks reachability before credentials, so an unreachable host reports
     * AD_MACHINE_NOT_REACHABLE rather than an authentication failure. The method returns normally
     * only when both the ping and the login succeed.
     */
    public static void checkADCredintialsAndthrowException(String serverName,
            String domainName, String userName, String passWord) throws Exception, ADException {
        IpUtil ipUtil = new IpUtil();
        if (!ipUtil.javaPing(serverName)) {
            throw new ADException(AdCodeMessage.AD_MACHINE_NOT_REACHABLE);
        }

        if (!ADAuthenticationUtil.getInstance().authenticateUser(serverName, domainName, userName, passWord)) {
            throw new ADException(AdCodeMessage.AD_AUTHENTICATION_FAILURE);
        }
    }

    /**
     * Keeps only the names that already exist as IAM users whose org id (ZOID) equals the org
     * linked to domainID. Example: for names a, b and c, where a is in org 7, b is in org 9 and c
     * does not exist, a domain mapped to org 7 yields [a]. A failure on one name is logged and
     * that name is left out, so the loop always covers the whole array.
     */
    public static String[] getImportedUsers(String[] ouUsersData, Long domainID) {
        List<String> importedUsers = new ArrayList<String>();
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        for (int i = 0; i < ouUsersData.length; i++) {
            try {
                if (userAPI.isUserExist(ouUsersData[i])) {
                    long zaid = userAPI.getUser(ouUsersData[i]).getZOID();
                    ADImportUtil adUtil = getInstance();
                    // Looked up again for each name. When the domain has no DomainInfo row this
                    // returns -1, and then no user can match.
                    long zaidfromdomainINfo = adUtil.getOrgIdFromDomainId(domainID);
                    if (zaid == zaidfromdomainINfo) {
                        importedUsers.add(ouUsersData[i]);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"error occured for {0}",ouUsersData[i]);
            }
        }
        // Copies the list into an array of exactly the right size, so an input with no matches
        // gives an empty array rather than null.
        String[] arr = new String[importedUsers.size()];
        importedUsers.toArray(arr);
        return arr;
    }

    /**
     * Points the org of each domain that has SSO disabled back to the local IdP login URL, built
     * from the server URL plus /iam/saml2/idp/ and the org id. Any exception ends the whole loop,
     * so orgs later in the row order are then left unchanged.
     */
    public static void updateSamlUrlForAuthentication() {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DomainInfo"));
            selectQuery.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
            selectQuery.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            selectQuery.addSelectColumn(Column.getColumn("DomainInfo", "ORG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DomainInfo", "SSO_ENABLED"));
            // getServerURL has already removed any :443, so the containment check below compares
            // against the same form of the URL that the rewrite writes.
            String iamURL = getServerURL()+"/iam";
            DataObject dataObject = persistence.get(selectQuery);
            Iterator<Row> itr = dataObject.getRows("DomainInfo");
            while (itr.hasNext()) {
                Row row = itr.next();
                // Domains with SSO enabled use an external IdP, so their SAML URLs are left as
                // configured.
                if (!row.getBoolean("SSO_ENABLED")) {
                    long orgId = Long.parseLong(row.get("ORG_ID").toString());
                    OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
                    Org org = orgAPI.getOrg(orgId);
                    String loginUrl = org.getSamlLoginURL();
                    ZAAccountsUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("admin"));
                    // Rewrites only when the stored login URL does not contain the local IAM URL,
                    // or when SAML logout is turned on. An org that already points locally with
                    // logout off is skipped.
                    if (!loginUrl.contains(iamURL) || org.getIsSamlLogoutEnabled()) {

                        Properties properties = new Properties();
                        properties.put("orgId", "" + orgId);
                        properties.put("loginUrl", iamURL + "/saml2/idp/" + orgId);
                        // The logout URL and change-password URL are cleared, which together with
                        // the local login URL turns SAML logout off for the local IdP setup.
                        properties.put("logoutUrl", "");
                        properties.put("publicKey", org.getPublicKey());
                        properties.put("changePasswordURL", "");
                        properties.put("algorithm", "RSA");
                        ZROPUtil.updateOrgSAMLAuth(properties);

                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"error while updating {0}",e.getMessage());
        }
        // Placed after the catch, so the current user is reset whether or not the loop completed.
        ZAAccountsUtil.setCurrentUser(null);
    }

    public static String getServerURL() {
        String serverURL = null;
        try {
            serverURL = ZADomainAPI.getServerAliasUrl();
            if (serverURL.contains(":443")) {
                serverURL = serverURL.replace(":443", "");
            }
            logger.log(Level.INFO,"Server URL {0}", serverURL);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while getting server URL {0}", e.getMessage());
        }
        return serverURL;

    }

    /**
     * Chooses the mail by type and by whether a file exists. With a file, success and error send
     * the CSV as an attachment with different message keys. Without a file, only No Users sends a
     * plain mail. Other combinations send nothing but still return true. The method returns false
     * only when something throws, including a null type.
     */
    public boolean sendMailtoCSV(String type, File file, String domainName, ZDBRequest zdbRequest) {

        try {
            // Messages are localized for the requesting user, and the same request supplies the
            // recipient address.
            I18NMap i18NMap = I18NAPI.get(zdbRequest);
            if (file != null) {

                if (type.equals("success")) {
                    // The attachment goes to the requester, with the admin email address as both
                    // the sender and the reply address.
                    APIFactoryProvider.getZRMailAPI().sendAttachment("Active Directory Import Summary", i18NMap.f("zrop.urmt.mail.ad.success.summary", domainName, ZADomainAPI.getProductName(), ZADomainAPI.getSupportMailId()), file, new String[]{zdbRequest.getEmailId()}, OPMailUtil.getAdminEmailId(), OPMailUtil.getAdminEmailId(), "", "importSummary", ".csv", 0, null, null, null);

                }

                else if (type.equals("error")) {
                    APIFactoryProvider.getZRMailAPI().sendAttachment("Active Directory Import Summary", i18NMap.f("zrop.urmt.mail.ad.failure.summary", domainName, ZADomainAPI.getProductName(), ZADomainAPI.getSupportMailId()), file, new String[]{zdbRequest.getEmailId()}, OPMailUtil.getAdminEmailId(), OPMailUtil.getAdminEmailId(), "", "importSummary", ".csv", 0, null, null, null);
                }
            } else if (type.equals("No Users")) {
                // The No Users mail has no attachment and uses the requester's address for both
                // arguments.
                ZDBMailUtil.send("Active Directory import summary", i18NMap.f("zrop.urmt.mail.ad.nousers.summary", domainName, ZADomainAPI.getProductName(), ZADomainAPI.getSupportMailId()), zdbRequest.getEmailId(), zdbRequest.getEmailId(), "system_generated");
            }
            logger.log(Level.INFO,"AD User Import Summary has been sent to 'Admin' user email address successfully");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occurred while sending the AD import summary to admin email address. Reason :{0}", e.getCause());
            return false;
        }
    }

    /**
     * Returns, as strings, the values at column position 1 of the OU rows whose ISUSERSIMPORTED
     * flag is true. The column is read by index, not by name, so changing the table's column order
     * changes what is returned. A domain with no OU rows gives an empty list.
     */
    public static ArrayList<String> getImportedOUIds(Long domianId) throws Exception {
        DataObject ouDO = OUHandler.getOUsDO(domianId);
        ArrayList<String> list = new ArrayList<String>();
        if (ouDO.containsTable("ADOrganizationalUnits")) {
            Iterator itr1 = ouDO.getRows("ADOrganizationalUnits");
            while (itr1.hasNext()) {
                Row row1 = (Row) itr1.next();
                // The cast needs the column to hold a Boolean. A null value throws here, and the
                // exception reaches the caller because this method declares throws Exception.
                boolean value = (boolean) row1.get("ISUSERSIMPORTED");
                if (value) {
                    list.add(row1.get(1).toString());
                }
            }
        }

        return list;
    }

    /**
     * Returns a two-element array: index 0 is the SSO flag (false by default) and index 1 is the
     * org id, which is set only when the flag is true. Any database error is logged and the
     * default result is returned.
     */
    public static Object[] isSSOEnabledDomain(String hostName) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "SSO_ENABLED"));
        Object[] ssoInfo = new Object[2];
        ssoInfo[0] = false;
        try {
            DataObject dataObject = persistence.get(sq);
            if (dataObject.containsTable("DomainInfo")) {
                Iterator<Row> iterator = dataObject.getRows("DomainInfo");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String domainName = (String) row.get("DOMAINNAME");
                    boolean sso_enabled = (boolean) row.get("SSO_ENABLED");
                    // The match is a substring test, so domain corp.local matches the host
                    // mail.corp.local. The first matching row in query order decides the result,
                    // whether or not SSO is on for it, because both branches break.
                    if (hostName.contains(domainName)) {
                        if (sso_enabled) {
                            ssoInfo[0] = true;
                            ssoInfo[1] = (long) row.get("ORG_ID");
                            logger.log(Level.INFO,"SSO details from {0}");
                            break;
                        } else {
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while getting domain info login url for SSO {0}", e.getCause());
        }
        return ssoInfo;
    }

    /**
     * Compares licence capacity with the number of users still to import. With a capacity of 3, a
     * list of 10 names and 4 already imported, 6 remain; 3 is less than 6, so the capacity and the
     * full name array are returned. A capacity of 0 or below returns the capacity and the list
     * length. Otherwise an empty table means no violation. Errors also give an empty table.
     */
    public static Hashtable<String, Object> checkLicenseViolationAndReturnResponse(ZDBRequest zdbRequest, Object[] domainInfoObj) {
        Hashtable<String, Object> hashtable = new Hashtable<>();
        int count = 0;
        // The ROLE parameter is read as an int and widened to long. Per the inline comment, 4
        // selects the read-only user count, and every other value uses the general activatable
        // count.
        long role = zdbRequest.getOptionalIntParam("ROLE").intValue();
        try {
            if (role == 4) // Read Only user check
            {
                count = ZROPUserMgmtHandler.getInstance().getPossibleActiveRoUsersCount(zdbRequest);

            } else {
                count = ZROPUserMgmtHandler.getInstance().getCountOfUsersCouldBeActivated(zdbRequest);
            }

            // A domainID that is missing or not numeric throws here, and the outer catch turns
            // that into an empty result.
            long domainId = Long.parseLong(zdbRequest.getParam("domainID"));
            String[] userList = null;
            // selectedOU is a comma-separated list of OU ids. One non-numeric entry throws
            // NumberFormatException and the call ends with an empty table.
            if (zdbRequest.getParameter("selectedOU") != null) {
                OUHandler ouHandler = new OUHandler();
                String selectedOus = zdbRequest.getParameter("selectedOU");
                String selOU[] = selectedOus.split(",");
                Long[] selectedOUs = new Long[selOU.length];
                for (int i = 0; i < selectedOUs.length; i++) {
                    selectedOUs[i] = Long.parseLong(selOU[i]);
                }
                if (userList == null) {
                    // Arguments are taken from a getDomainInfoList array in the order server name,
                    // domain name, login name, password. The fixed time string is passed as the
                    // last argument.
                    userList = ouHandler.getADUsers(String.valueOf(domainInfoObj[2]), String.valueOf(domainInfoObj[1]), String.valueOf(domainInfoObj[3]), String.valueOf(domainInfoObj[4]), selectedOUs, "19700101000000");
                }
                // Saves the resolved names for this domain so later code can reuse them without
                // querying AD again.
                ouUsersList.put(domainId, userList);
            } else if (zdbRequest.getParameter("LOGIN_NAMES") != null) {
                // Used only when no OU selection is given: the names come straight from
                // LOGIN_NAMES, split on commas.
                userList = ZDBParseUtil.splitString(zdbRequest.getParameter("LOGIN_NAMES"), ",");
            }
            // Users already imported into this domain's org do not need a licence, so only the
            // rest count against the capacity.
            int excludeUserCount = userList.length - getImportedUsers(userList, domainId).length;
            if (count < excludeUserCount && count > 0) {
                Hashtable<String, Object> ht = new Hashtable<>();
                ht.put("LICENSECOUNT", count);
                ht.put("ADDUSERLIST", userList);
                return ht;
            } else if (!(count != 0 && count >= 0)) {
                hashtable.put("LICENSECOUNT", count);
                hashtable.put("ADDUSERLIST", userList.length);
                return hashtable;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while checking License violation {0}", e.getCause());
        }
        return hashtable;
    }

        /**
         * Passes a null status, so the other overload either writes Import in Progress (when not
         * reverting) or returns null without touching the row (when reverting).
         */
        public String updateImportProgress
        (long domainId,
        boolean isStatusRevert
        
        ) {
        return updateImportProgress(domainId, isStatusRevert, null);
        }
    /**
     * Writes a status and returns the one it replaced, so a caller can later pass that value back
     * with isStatusRevert true to restore it. Without a row the returned value is an empty string;
     * a null column gives the text null. On an exception, the status that was going to be written
     * is returned.
     */
    public String updateImportProgress
        (long domainId,
        boolean isStatusRevert,
         String status) {
            
       
            try {
                
                // Only a forward update without an explicit status gets the default Import in
                // Progress text.
                if (!isStatusRevert && Objects.isNull(status)) { 
                    status = "Import in Progress";
                }
                // When reverting with no status there is nothing to restore, so null is returned
                // before any query runs.
                if(status==null){
                    return status;
                }
                // The current value is read before the update, so the returned previous status is
                // the value from before this write.
                Criteria updateCriteria = new Criteria(Column.getColumn("DomainInfo","DOMAINID"),domainId,0);
                DataObject dataObject = persistence.get("DomainInfo", updateCriteria);
                String lastImportStatus = "";
                if(dataObject.containsTable("DomainInfo")){
                Row row = dataObject.getFirstRow("DomainInfo");
                lastImportStatus = String.valueOf(row.get("DISCOVERYSTATUS"));
                }
                UpdateQuery updateQuery = new UpdateQueryImpl("DomainInfo");
               updateQuery.setUpdateColumn("DISCOVERYSTATUS",status);
               updateQuery.setCriteria(updateCriteria);
               persistence.update(updateQuery);
               
               
                return lastImportStatus;
                
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error while Updating import in progress {0}", e.getCause());
            }
            return status;
        }

        /**
         * Derives the status from the counts. A success count of 0 always gives Failure, even with
         * no failures. Both counts non-zero give Partially Successful. Otherwise the result is
         * Success. Example: 5, 2 and 1 give Partially Successful with the summary
         * Success=5,Failure=2,Existing Users=1.
         */
        public void updateDomainInfoStatusAndTime
        (long
        countSuccess,
        long failure,
        long existUsers,
        long domainId) {
                String status="Success";
                if(countSuccess==0){
                    status="Failure";
                }else if(countSuccess!=0 && failure!=0){
                    status="Partially Successful";
                }
            // Stored in epoch milliseconds; getDomainListResponse formats this value for display
            // and shows a dash only for -1.
            long lastImportedTime = System.currentTimeMillis();
            try {
                String summary="Success="+countSuccess+","+"Failure="+failure+","+"Existing Users="+existUsers;
                
                // The row is fetched through the joined query, updated in place and saved in one
                // update; a domain with no row is left unchanged.
                DataObject dataObject = getDomainInfo(domainId);
                if(dataObject.containsTable("DomainInfo")){
                    Row row = dataObject.getFirstRow("DomainInfo");
                    row.set("LASTDISCOVEREDTIME",lastImportedTime);
                    row.set("DISCOVERYSTATUS",status);
                    row.set("LASTIMPORTSUMMARY",summary);
                    dataObject.updateRow(row);
                    persistence.update(dataObject);
                }
                
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error while Updating imported time and status {0}", e.getMessage());
            }
        }

        /**
         * Makes each OU row's ISUSERSIMPORTED flag true exactly when its OUID is in ouIds.
         * Example: ouIds [11] with row 11 false and row 12 true turns 11 true and 12 false. Only
         * rows whose flag changes are marked updated, and all changes are saved in one update at
         * the end.
         */
        public static void updateImportedStatus
        (ArrayList <Long> ouIds,
         
        long domainId) throws Exception {
            DataObject ouDo = OUHandler.getOUsDO(domainId);
            if(ouDo.containsTable("ADOrganizationalUnits")){
                Iterator itr = ouDo.getRows("ADOrganizationalUnits");
                while(itr.hasNext()){
                    Row row =(Row) itr.next();
                    boolean value=(boolean)row.get("ISUSERSIMPORTED");
                    if(value){
                        // OUID is cast to long and boxed back to Long, so contains compares by
                        // value against the list.
                        if(!ouIds.contains((long)row.get("OUID"))){
                            // The flag is written as the strings true and false, while the reads
                            // above cast the stored value to boolean.
                            row.set("ISUSERSIMPORTED","false");
                            ouDo.updateRow(row);
                        }
                    }else{
                        if(ouIds.contains((long)row.get("OUID"))){
                            row.set("ISUSERSIMPORTED","true");
                            ouDo.updateRow(row);
                        }
                    }
                }
                persistence.update(ouDo);
            }
        }

        /**
         * Validates the form fields, then either edits an existing domain's rows or creates a new
         * org and its rows. Every failure, including the validation error, is rethrown as
         * AD_CONFIGURATION_INVALID after logging. A missing parameter fails through a
         * NullPointerException and gets the same code.
         */
        public DataObject saveDomainInfo
        (HttpServletRequest
        request) throws DataAccessException, ADException {
            logger.log(Level.FINE,"Domain to be added.");
            //Reading the values from the request and updating (or) inserting the
            // details accordingly
            String domainName = null;
            String adLoginPassword=null;
            domainName = request.getParameter("adDomainName");
            String adDomainControler = request.getParameter("adDCName");
            String adLoginName = request.getParameter("adLoginName");
            adLoginPassword = request.getParameter("adPwd");
            String domainDesc = request.getParameter("adDesc");
            Long domainId = null;
            ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
            // A domainId sent as the literal text null is treated as absent, so the request goes
            // down the create path.
            if (zdbRequest.getParam("domainId") != null && !zdbRequest.getParam("domainId").equals("null")) {
                domainId = zdbRequest.getOptionalLongParam("domainId");
            }

            DataObject dObj = null;
            try {
                // The description is optional. An empty domain name, controller or login name is
                // rejected before any database work.
                if (domainName.equals("") || adDomainControler.equals("") || adLoginName.equals("")) {
                    throw new ADException(AdCodeMessage.AD_CONFIGURATION_INVALID);
                } else {
                    String domainInfoTable = "DomainInfo";
                    String domainLoginInfoTable = "DomainLoginInfo";
                    String passworInfoTable = "PasswordInfo";
                    String ZRADInfoTable = "ActiveDirectoryInfo";
                    StringBuffer domainAdd = new StringBuffer();
                    Long orgId = -1L;
                    Row domainInfoRow = null;
                    Row pwdInfoRow = null;
                    Row domainLoginRow = null;
                    Row zrADRow = null;

                    // With no domainId, a new empty DataObject is used. It fails the non-empty
                    // check below, so a new domain is created.
                    dObj = (domainId != null) ? getDomainInfo(domainId) : persistence.constructDataObject();
                    if (dObj != null && !dObj.isEmpty()) {
                        // Edits are made on a copy of the fetched object, and that copy is what is
                        // saved and returned.
                        dObj = (DataObject) dObj.clone();
                        if (dObj.containsTable(domainInfoTable)) {
                            //Updating the domainInfo Table
                            domainInfoRow = dObj.getFirstRow(domainInfoTable);
                            domainInfoRow.set("DOMAINNAME", domainName);
                            domainInfoRow.set("COMMENTS", domainDesc);
                            dObj.updateRow(domainInfoRow);
                        }

                        // The text dont.change.password, in any case, keeps the stored password.
                        // getDomainListResponse sends exactly this text as domPwd, so a form that
                        // echoes it back leaves the password unchanged.
                        if (!adLoginPassword.equalsIgnoreCase("dont.change.password") && dObj.containsTable(passworInfoTable)) {
                            pwdInfoRow = dObj.getFirstRow(passworInfoTable);
                            pwdInfoRow.set("DOMAINPASSWORD", adLoginPassword);
                            dObj.updateRow(pwdInfoRow);
                        }

                        if (dObj.containsTable(domainLoginInfoTable)) {
                            //Updating the domainLogin Table
                            domainLoginRow = dObj.getFirstRow(domainLoginInfoTable);
                            domainLoginRow.set("DOMAINLOGINNAME", adLoginName);
                            dObj.updateRow(domainLoginRow);
                        }

                        if (dObj.containsTable(ZRADInfoTable)) {
                            //Updating the Active Directory Table
                            zrADRow = dObj.getFirstRow(ZRADInfoTable);
                            zrADRow.set("SERVER_NAME", adDomainControler);
                            // Relinks the AD row to the domain's DOMAINID taken from the
                            // DomainInfo row updated above.
                            zrADRow.set("DOMAIN_ID", domainInfoRow.get("DOMAINID"));
                            dObj.updateRow(zrADRow);
                        }
                        long orgIdforUpdate = -1;
                        // When the domain has an org, the org's display name is renamed to match
                        // the edited domain name.
                        orgIdforUpdate = (Long) domainInfoRow.get("ORG_ID");
                        if (orgIdforUpdate != -1) {
                            OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
                            Org org = orgAPI.getOrg(orgIdforUpdate);
                            Util.ORGAPI.updateOrgDisplayName(orgIdforUpdate, domainName);
                        }
                    } else {
                        //Creating an row and adding it into DomainInfo Table
                        domainInfoRow = new Row(domainInfoTable);
                        // The new domain starts with LASTDISCOVEREDTIME -1, which
                        // getDomainListResponse shows as a dash until the first import.
                        domainInfoRow.set("DOMAINNAME", domainName);
                        domainInfoRow.set("COMMENTS", domainDesc);
                        domainInfoRow.set("LASTDISCOVEREDTIME", -1);
                        try {
                            // If org creation throws IAMException, orgId keeps its initial -1, and
                            // the policy calls below and the ORG_ID column receive -1.
                            orgId = createPartnerORGID(domainName);
                        } catch (IAMException ex) {
                            logger.log(Level.INFO,"Error while creating partner ORG :{0}", ex);
                        }
                        // Default policies are applied first, then the two profile policies.
                        // updateUserInfoPolicesInAD later re-applies the same two values to every
                        // listed org.
                        ZROPUtil.setDefaultPoliciesForORG(orgId);
                        // disable change info policy
                        Util.ORGAPI.updateOrgPolicy(orgId, OrgPolicy.Policy.CHANGE_PROFILE_INFO.getName(), "-1");
                        //restrict the profile info
                        Util.ORGAPI.updateOrgPolicy(orgId, OrgPolicy.Policy.RESTRICTED_USER_INFO.getName(), "first_name,last_name,display_name");
                        // Updating the ORG details with the AD specific details
                        SAMLIdpUtil.addOrgForSAMLAuth(orgId);
                        // Passing false adds the password primary sign-in mode to the org's saml
                        // auth domain policy if it is not already present.
                        enableOrDisablePassWordPolicyForAD(orgId, false);
                        domainInfoRow.set("ORG_ID", orgId);
                        dObj.addRow(domainInfoRow);
                        domainAdd.append("Windows Domain Added - \n");
                        domainAdd.append(" Name: " + domainName);
                        domainAdd.append(", Description: " + domainDesc);
                        //Creating an row and adding it into PasswordInfo Table
                        pwdInfoRow = new Row(passworInfoTable);
                        pwdInfoRow.set("DOMAINPASSWORD", adLoginPassword);
                        dObj.addRow(pwdInfoRow);
                        //Creating an row and adding it into DomainLoginInfo Table
                        domainLoginRow = new Row(domainLoginInfoTable);
                        domainLoginRow.set("DOMAINLOGINNAME", adLoginName);
                        // PASSWORDID and DOMAINID are read from rows already added to this
                        // DataObject, so the link rows refer to them, and the single update at 519
                        // saves all four rows together.
                        domainLoginRow.set("PASSWORDID", pwdInfoRow.get("PASSWORDID"));
                        domainLoginRow.set("DOMAINID", domainInfoRow.get("DOMAINID"));
                        dObj.addRow(domainLoginRow);
                        //Creating an row and adding it into Active Directory Table
                        zrADRow = new Row(ZRADInfoTable);
                        zrADRow.set("SERVER_NAME", adDomainControler);
                        zrADRow.set("DOMAIN_ID", domainInfoRow.get("DOMAINID"));
                        dObj.addRow(zrADRow);
                        domainAdd.append(", Controller: " + adDomainControler);
                    }
                    // One update saves every change made above, whether the rows were edited or
                    // created.
                    persistence.update(dObj);
                    logger.log(Level.FINE,"Domain data to be added : {0}", domainName);
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception Trace:", e);
                // Callers see only this code; the real cause is the exception logged on the line
                // above.
                throw new ADException(AdCodeMessage.AD_CONFIGURATION_INVALID);
            }

            return dObj;
        }

        /**
         * When isDisbale is false, adds ALLOWED_PRIMARY_SIGNIN_MODES under the saml auth domain,
         * but only if that key is missing. When it is true, deletes the key only if present. In
         * the other two cases nothing changes. Errors are logged with the org id and stack trace
         * and are not rethrown.
         */
        public void enableOrDisablePassWordPolicyForAD
        (Long orgId,
        boolean
        isDisbale) {
            try {
                AuthDomainAPI authDomainAPI = IAMProxy.getInstance().getAuthDomainAPI();
                Map<String, String> hm = authDomainAPI.getAuthDomainPolicyValue(orgId, "saml");

                // A null policy map counts as the key not being present.
                boolean keyPresent = hm != null && hm.containsKey(AccountsConstants.AuthDomainPolicy.ALLOWED_PRIMARY_SIGNIN_MODES.getPolicyName());

                if (!isDisbale && !keyPresent) {

                    authDomainAPI.updateAuthDomainPolicy(orgId, "saml",
                            AccountsConstants.AuthDomainPolicy.ALLOWED_PRIMARY_SIGNIN_MODES.getPolicyName(),
                            String.valueOf(AccountsConstants.SignInPrimaryModes.PASSWORD.getPrimaryMode()));
                } else if (isDisbale && keyPresent) {
                    authDomainAPI.deleteAuthDomainPolicy(orgId, "saml",
                            AccountsConstants.AuthDomainPolicy.ALLOWED_PRIMARY_SIGNIN_MODES.getPolicyName(),
                            String.valueOf(AccountsConstants.SignInPrimaryModes.PASSWORD));

                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"error while updating authdomain policy  in the org {0} cause {1},{2}", new Object[]{orgId, e.getCause(), Arrays.toString(e.getStackTrace())});

            }

        }

        /**
         * Runs the full joined query and then narrows it to one domain's DomainInfo row and its
         * rows in the other three tables. A null domainId returns every domain. If there are no
         * DomainInfo rows at all, the result is null, and callers that check containsTable on it
         * throw.
         */
        public DataObject getDomainInfo
        (Long
        domainId) throws Exception {
            DataObject dObject = null;
            List tableNames = new ArrayList();
            tableNames.add("DomainInfo");
            tableNames.add("ActiveDirectoryInfo");
            tableNames.add("DomainLoginInfo");
            tableNames.add("PasswordInfo");
            DataObject domconfDO = null;
            if (domconfDO == null) {
                SelectQuery sq = getDomainInfoQuery();
                domconfDO = persistence.get(sq);
            }
            if (domconfDO.containsTable("DomainInfo")) {
                if (domainId != null) {
                    Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0);
                    // getDataObject pulls out the matched DomainInfo row together with its linked
                    // rows in the listed tables.
                    dObject = domconfDO.getDataObject(tableNames, domconfDO.getRow("DomainInfo", c));
                } else {
                    dObject = domconfDO;
                }
            }
            return dObject;
        }

        /**
         * Joins DomainInfo.DOMAINID to ActiveDirectoryInfo.DOMAIN_ID and to
         * DomainLoginInfo.DOMAINID, then DomainLoginInfo.PASSWORDID to PasswordInfo.PASSWORDID.
         * Callers add their own criteria to the returned query. CANONICALNAME is not among the
         * selected columns.
         */
        public SelectQuery getDomainInfoQuery() throws Exception {
            String tableName = "DomainInfo";
            String tableName1 = "ActiveDirectoryInfo";
            String tableName2 = "DomainLoginInfo";
            String tableName3 = "PasswordInfo";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
            sq.addSelectColumn(Column.getColumn(tableName, "COMMENTS"));
            sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "DISCOVERYSTATUS"));
            sq.addSelectColumn(Column.getColumn(tableName, "LASTDISCOVEREDTIME"));
            sq.addSelectColumn(Column.getColumn(tableName, "ORG_ID"));
            sq.addSelectColumn(Column.getColumn(tableName, "SSO_ENABLED"));
            sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
            sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINLOGINNAME"));
            sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
            sq.addSelectColumn(Column.getColumn(tableName3, "PASSWORDID"));
            sq.addSelectColumn(Column.getColumn(tableName3, "DOMAINPASSWORD"));

            String[] baseColumns = {"DOMAINID"};
            String[] referenceColumns = {"DOMAIN_ID"};
            Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, 1);
            sq.addJoin(j1);

            // DomainLoginInfo uses the same column name DOMAINID, so the same array serves both
            // sides of the join.
            Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, 1);
            sq.addJoin(j2);

            // Reassigned only after j1 and j2 are built, so the earlier joins keep DOMAINID.
            baseColumns = new String[]{"PASSWORDID"};
            Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, 1);
            sq.addJoin(j3);
            return sq;
        }

        /**
         * Filters on DOMAINNAME with comparator 2 and case-insensitive matching. A null name
         * leaves the query unfiltered and returns all domains.
         */
        public DataObject getDomainInfo
        (String
        domainName) throws Exception {
            SelectQuery sq = getDomainInfoQuery();
            if (domainName != null) {
                Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 2, false);
                sq.setCriteria(c);
            }
            logger.log(Level.FINE,"SelectQuery to fetch domain details : {0}", sq);
            DataObject dObject = persistence.get(sq);
            logger.log(Level.FINE,"Details of the domain : {0}", domainName);
            return dObject;
        }

        /**
         * Checks only the first matching DomainInfo row. A domain that is not found, or an org id
         * that does not match, returns false.
         */
        public boolean isADOrgName
        (String domainName,
        Long
        orgId) throws Exception {
            DataObject domainInfo = getDomainInfo(domainName);
            if (domainInfo.containsTable("DomainInfo")) {
                Row row = domainInfo.getFirstRow("DomainInfo");
                Long orgIdFrom = (Long) row.get("ORG_ID");
                if (orgIdFrom.equals(orgId)) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Deletes in batches of at most 10000 values per criteria. Example: 25000 values give
         * batches of 10000, 10000 and 5000 starting at offsets 0, 10000 and 20000. An empty array
         * issues no delete.
         */
        public void splitDeleteQuery
        (String tableName,
         String columnName,
         Object[] objArray,
        int comparator,
        boolean
        caseSensitive) throws Exception {
            int totalCount = objArray.length;
            int limit = 10000;
            int itr = 0;
            while (totalCount > 0) {
                int countInQuery = ((totalCount) > limit) ? limit : totalCount;
                totalCount = totalCount - countInQuery;
                Object objarrayDel[] = new Object[countInQuery];
                // Offsets come from the loop count, so each batch starts where the previous full
                // batch ended.
                int beginIndex = limit * itr;
                itr++;
                System.arraycopy(objArray, beginIndex, objarrayDel, 0, countInQuery);
                Criteria cr = new Criteria(Column.getColumn(tableName, columnName), objarrayDel, comparator, caseSensitive);
                persistence.delete(cr);
            }
        }

        /**
         * Appends .com unless the name already ends in a dot and 2 to 22 letters, optionally
         * followed by up to two dot and two-letter parts. Examples: corp becomes corp.com, while
         * corp.local and corp.co.uk stay the same.
         */
        public static String getValidDomainName
        (String
        domainName) {
            String regex = "([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
            Pattern DOMAIN = Pattern.compile(regex);
            if (!DOMAIN.matcher(domainName).matches()) {
                domainName = domainName + ".com";
            }
            return domainName;
        }

        /**
         * Collects the primary emails of every org user except the org contact into a comma-joined
         * string, then deletes them in one handler call. If the contact is the only user, nothing
         * is deleted.
         */
        private void deleteOrgUsersForAD
        (Long
        orgId, ZDBRequest zdbRequest) throws IAMException, ZROPUserMgmtException {
            OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
            Iterator<User> users = orgAPI.getOrgUsersIterator(orgId);
            Org orgTBD = orgAPI.getOrg(orgId.longValue());
            long orgContact = orgTBD.getOrgContact();
            String userEmail = "";
            while (users.hasNext()) {
                User eachUser = users.next();
                long userId = eachUser.getZUID();
                // The org contact is kept, so the org always keeps that account after the
                // deletion.
                if (userId != orgContact) {
                    if (userEmail.equals("")) {
                        userEmail = eachUser.getPrimaryEmail();
                    } else {
                        userEmail = userEmail + "," + eachUser.getPrimaryEmail();
                    }
                }
            }

            if (!userEmail.isEmpty()) {
                ZROPUserMgmtHandler.getInstance().deleteUsers(zdbRequest, userEmail.split(","));
            }
        }

        /**
         * For each domain id: looks up its org, removes SSO, deletes the org's users when an org
         * exists, and adds the id to one OR criteria. A single delete at the end removes all the
         * DomainInfo rows. A null or empty list does nothing.
         */
        public void deleteDomains
        (ArrayList
        list,
        ZDBRequest
        zdbRequest) throws Exception {
            if (list != null && !(list.size() == 0)) {
                Criteria c = null;
                for (int i = 0; i < list.size(); i++) {
                    Long domainId = (Long) list.get(i);
                    Long orgId = getOrgIdFromDomainId(domainId);
                    String domainName = getOrgIdFromDomainName(domainId);
                    // Must run before the final delete, because deleteSSOPerm maps the org back to
                    // its domain through the DomainInfo row.
                    deleteSSOPerm(orgId);
                    if (orgId != -1) {
                        deleteOrgUsersForAD(orgId, zdbRequest);
                    }
                    Criteria c1 = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0);
                    if (c == null) {
                        c = c1;
                    } else {
                        // Criteria are chained with or, so the single delete after the loop covers
                        // every listed domain.
                        c = c.or(c1);
                    }
                    logger.log(Level.INFO,"Windows domain Id : {0} deleted.", new Object[]{domainId});
                }
                persistence.delete(c);
            }
        }

        /**
         * Removes the org's SAML auth and, only if that succeeds, deletes the domain's ADSSOInfo
         * row. Unlike deleteSSOConfiguration, it does not reset SSO_ENABLED or re-register the
         * local IdP; deleteDomains removes the DomainInfo row right afterwards. Returns false on
         * any exception.
         */
        public boolean deleteSSOPerm
        (long
        orgId) {
            boolean result = false;
            try {
                result = ZROPUtil.deleteOrgSAMLAuth(orgId);
                if (result) {
                    long domainId = getDomainIdFromOrgId(orgId);
                    if (domainId != -1) {
                        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSSOInfo");
                        Criteria criteria = new Criteria(Column.getColumn("ADSSOInfo", "DOMAIN_ID"), domainId, 0, false);
                        deleteQuery.setCriteria(criteria);
                        persistence.delete(deleteQuery);
                    }
                }
                return result;
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception occurred while deleting {0}", e.getCause());
            }
            return false;
        }

        /**
         * Collects the domain's OU ids, deletes their ADOUsRelationInfo rows with comparator 8
         * over that id array, and then deletes the OU rows. When the domain has no OUs, only the
         * final delete runs.
         */
        public void deleteOUInfoForDomain
        (Long
        domainID) throws DataAccessException {
            Criteria adCrit1 = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, 0);

            DataObject ouDataObj = persistence.get("ADOrganizationalUnits", adCrit1);
            if (!ouDataObj.isEmpty()) {
                Iterator dataItr = ouDataObj.get("ADOrganizationalUnits", "OUID");
                // The array is sized from the row count, so the iterator fills it exactly.
                int size = ouDataObj.size("ADOrganizationalUnits");
                long[] ouIdArray = new long[size];
                int idx = 0;
                while (dataItr.hasNext()) {
                    Long l = (Long) dataItr.next();
                    ouIdArray[idx++] = l;
                }
                Criteria ouRelCrit = new Criteria(Column.getColumn("ADOUsRelationInfo", "OUID"), ouIdArray, 8);

                persistence.delete(ouRelCrit);
            }
            persistence.delete(adCrit1);
        }

        /**
         * Sets CANONICALNAME from AD when the stored one is blank, a dash or different. It skips
         * the update when a DomainInfo row named after the simple or full canonical name exists
         * without a login name. Returns true only when an update ran. A null domainDO is loaded
         * with the joined query.
         */
        public boolean updateDomainCanonicalName
        (String
        domainName,
        String domainController,
        String userName,
        String password,
        DataObject domainDO
        
        ) {
            boolean result = false;
            try {
                if (domainDO == null) {
                    SelectQuery sq = getDomainInfoQuery();
                    domainDO = persistence.get(sq);
                }
                Criteria domCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 0, false);
                String oldCanonicalName = (String) domainDO.getValue("DomainInfo", "CANONICALNAME", domCri);
                String canonicalName = null;
                try {
                    // A lookup failure leaves canonicalName null, and the non-empty check at 805
                    // then blocks any update.
                    canonicalName = WorkStationDiscoverUtil.getInstance().getDomainName(domainName, domainController, userName, password);
                    logger.log(Level.INFO,"canonical name fetched from AD is {0}", new Object[]{canonicalName});
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception occurred when we try to fetch the canonical name of the domain {0}", new Object[]{domainName});
                    logger.log(Level.SEVERE,"Exception :", e);
                }

                // True when the stored name is null, blank or a dash, or when both names are known
                // and differ.
                if ((oldCanonicalName == null || "".equals(oldCanonicalName.trim()) || "-".equals(oldCanonicalName.trim())) || (oldCanonicalName != null && canonicalName != null && (!oldCanonicalName.equals(canonicalName)))) {
                    if (canonicalName != null && !"".equals(canonicalName)) {
                        boolean isUpdate = true;
                        // Takes the text before the first dot as the simple name: corp.local gives
                        // corp, and a name with no dot is used whole.
                        int dotIndex = canonicalName.indexOf(".");
                        String simpleName = null;
                        if (dotIndex >= 0) {
                            simpleName = canonicalName.substring(0, dotIndex);
                        } else {
                            simpleName = canonicalName;
                        }
                        Long domainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", domCri);
                        // Skip the update when a domain named with the simple name has no login name
                        Criteria dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), simpleName, 0, false);
                        Long simpleNameId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
                        if (simpleNameId != null) {
                            String domLogin = (String) domainDO.getValue("DomainLoginInfo", "DOMAINLOGINNAME", new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"), simpleNameId, 0));
                            if (domLogin == null || "".equals(domLogin.trim()) || "-".equals(domLogin.trim())) {
                                isUpdate = false;
                            }
                        }
                        // Same check for a domain already named with the canonical name
                        dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), canonicalName, 0, false);
                        Long dupDomainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
                        if (dupDomainId != null) {
                            String domLogin = (String) domainDO.getValue("DomainLoginInfo", "DOMAINLOGINNAME", new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"), dupDomainId, 0));
                            if (domLogin == null || "".equals(domLogin.trim()) || "-".equals(domLogin.trim())) {
                                isUpdate = false;
                            }
                        }
                        if (isUpdate) {
                            UpdateQuery uq = new UpdateQueryImpl("DomainInfo");
                            uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0));
                            uq.setUpdateColumn("CANONICALNAME", canonicalName);
                            persistence.update(uq);
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception occurred while updating the canonical name of the domain {0}", new Object[]{domainName});
                logger.log(Level.SEVERE,"Exception :", e);
            }
            return result;
        }

        /**
         * Creates an org under the partner org with a unique domain and returns its id. When the
         * current user's role is 5, the call runs as a different account, and the finally block
         * switches back. Example: corp becomes corp.com, then corp followed by the current millis,
         * a dot and com.
         */
        public static Long createPartnerORGID
        (String
        domainName) throws IAMException {

            Long partnerOrgId = ZROPUtil.getPartnerOrgId();
            User user = IAMUtil.getCurrentUser();
            // Role 5 triggers the switch; the finally block checks the same role on the saved user
            // to decide whether to switch back.
            if (user.getUserRole() == 5) {
                ZROPUtil.changeCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("hidden+partner+admin@op.com"));
            }
            try {
                OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
                String orgName = domainName;
                String userMail = "op+" + domainName + "+admin@op.com";
                Long orgId = -1L;
                domainName = getValidDomainName(domainName);
                String names[] = domainName.split("\\.");
                // Puts the current time in millis after the first label to make the name unique.
                // Labels after the second are appended without dots between them.
                for (int i = 0; i < names.length; i++) {
                    if (i == 0) {
                        domainName = names[i] + System.currentTimeMillis() + ".";
                    } else {
                        domainName = domainName + names[i];
                    }
                }
                // A generated password is used for the org admin account created with the derived
                // admin mail.
                String pass = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
                userMail = "op" + domainName + "+admin@op.com";
                orgId = orgAPI.addPartnersOrg(partnerOrgId, orgName, orgName, domainName, userMail, pass, userMail, userMail, false);
                try {
                    // Only when the idle logout flag is set is the domain policy updated; a
                    // failure there is logged and the org is still returned.
                    if (AppResources.getBoolean("zrop.idlelogout.enable")) {
                        ZROPUtil.updateDomainPolicy(orgId, userMail);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"error while updating authdomain policy for idle logout time in the org {0} cause {1}", new Object[]{orgName, e.getCause()});
                }
                logger.log(Level.INFO,"ORG created successfully. ORG Id : {0}", orgId);
                return orgId;
            } finally {
                if (user.getUserRole() == 5) {
                    ZROPUtil.changeCurrentUser(user);
                }
            }
        }

        /**
         * Builds a JSON list from arrays that use index 0 as id, 1 as name, 2 as server, 3 as
         * login, 5 as status, 6 as time, 7 as org, 8 as description, 9 as the SSO flag and 10 as
         * the summary. The stored password is never sent; the keep-password text is sent instead.
         * An empty or null list also adds a message.
         */
        public static JsonObject getDomainListResponse
        (List <Object[]> domainInfoObjList) throws Exception {
            JsonObject jsonResp = new JsonObject();
            JsonArray domainListArr = new JsonArray();
            if (domainInfoObjList != null && !domainInfoObjList.isEmpty()) {
                for (Object[] domainObject : domainInfoObjList) {
                    JsonObject domainObj = new JsonObject();
                    domainObj.addProperty("domainId", String.valueOf(domainObject[0]));
                    domainObj.addProperty("domainName", String.valueOf(domainObject[1]));
                    domainObj.addProperty("serverName", String.valueOf(domainObject[2]));
                    String dateAndTime = "-";
                    // The cast needs a Long at index 6. A value of -1 shows as a dash, as set for
                    // new domains in saveDomainInfo.
                    long importtime = (long) domainObject[6];
                    if (importtime != -1) {
                        Date date = new Date(importtime);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy hh:mm:ss a z");
                        // Formats in the JVM's user.timezone property, for example 05 March, 2021
                        // 10:15:00 AM followed by the zone.
                        sdf.setTimeZone(TimeZone.getTimeZone(System.getProperty("user.timezone")));
                        dateAndTime = sdf.format(date);
                    }
                    domainObj.addProperty("lastImportedTime", dateAndTime);
                    domainObj.addProperty("importedStatus", String.valueOf(domainObject[5]));
                    domainObj.addProperty("domainOrgId", String.valueOf(domainObject[7]));
                    domainObj.addProperty("domainLoginName", String.valueOf(domainObject[3]));
                    domainObj.addProperty("domainDesc", String.valueOf(domainObject[8]));
                    domainObj.addProperty("domPwd", "dont.change.password");
                    DataObject dao = getInstance().getADSSOInfo((long) domainObject[0]);
                    String status = "";
                    // A stored ADSSOInfo row with the flag on shows Enabled, with the flag off
                    // shows Disabled, and no row at all shows Not Configured.
                    if (dao.containsTable("ADSSOInfo") && (boolean) domainObject[9]) {
                        status = "Enabled";
                    } else if (!dao.containsTable("ADSSOInfo")) {
                        status = "Not Configured";
                    } else if (dao.containsTable("ADSSOInfo") && !((boolean) domainObject[9])) {
                        status = "Disabled";
                    }
                    domainObj.addProperty("SSO_ENABLED", status);
                    if (domainObject[10] != null) {
                        domainObj.addProperty("LASTIMPORTSUMMARY", String.valueOf(domainObject[10]));
                    }
                    domainListArr.add(domainObj);
                }
                jsonResp.add("domainInfoList", domainListArr);
                jsonResp.addProperty("STATUS", "success");
            } else {
                jsonResp.add("domainInfoList", domainListArr);
                jsonResp.addProperty("STATUS", "success");
                jsonResp.addProperty("MESSAGE", "Please check the AD credentials.");
            }

            return jsonResp;
        }

        /**
         * Returns a list with at most one nine-element array for the domain, or an empty list when
         * nothing is found. Index order: 0 id as string, 1 name, 2 server, 3 login, 4 password, 5
         * status, 6 last time, 7 org, 8 description. Tables without rows keep the defaults of
         * empty strings and -1.
         */
        public static List<Object[]> getDomainInfoList
        (Long
        domainId) throws Exception {
            String serverName = "";
            String userName = "";
            String userPassword = "";
            String domainName = "";
            Long importedTime = -1L;
            String importedStatus = "";
            Long orgID = -1L;
            String domainDesc = "";
            Long domId = -1L;
            List<Object[]> domainInfo = new ArrayList<Object[]>();
            Object[] domObj = null;
            DataObject dObject = getInstance().getDomainInfo(domainId);
            if (!dObject.isEmpty()) {
                domObj = new Object[9];
                if (dObject.containsTable("DomainInfo")) {
                    Row row = dObject.getFirstRow("DomainInfo");
                    domId = (Long) row.get("DOMAINID");
                    domainName = (String) row.get("DOMAINNAME");
                    importedTime = (Long) row.get("LASTDISCOVEREDTIME");
                    importedStatus = (String) row.get("DISCOVERYSTATUS");
                    orgID = (Long) row.get("ORG_ID");
                    domainDesc = (String) row.get("COMMENTS");
                }
                if (dObject.containsTable("ActiveDirectoryInfo")) {
                    Row row = dObject.getFirstRow("ActiveDirectoryInfo");
                    serverName = (String) row.get("SERVER_NAME");
                }
                if (dObject.containsTable("PasswordInfo")) {
                    Row row = dObject.getFirstRow("DomainLoginInfo");
                    userName = (String) row.get("DOMAINLOGINNAME");
                }
                if (dObject.containsTable("PasswordInfo")) {
                    Row row = dObject.getFirstRow("PasswordInfo");
                    userPassword = (String) row.get("DOMAINPASSWORD");
                }
                // Only the id is stored as a string; the time and the org id stay Long.
                domObj[0] = domId.toString();
                domObj[1] = domainName;
                domObj[2] = serverName;
                domObj[3] = userName;
                domObj[4] = userPassword;
                domObj[5] = importedStatus;
                domObj[6] = importedTime;
                domObj[7] = orgID;
                domObj[8] = domainDesc;
                domainInfo.add(domObj);
            }
            return domainInfo;
        }

        /**
         * Returns the domain's DOMAINNAME, or an empty string when no DomainInfo row is found.
         */
        public String getOrgIdFromDomainName
        (Long
        domainId) throws Exception {
            String domainName = "";
            DataObject dataObject = getDomainInfo(domainId);
            if (dataObject.containsTable("DomainInfo")) {
                Row row = dataObject.getFirstRow("DomainInfo");
                domainName = row.get("DOMAINNAME").toString();
            }
            return domainName;
        }

        /**
         * Returns the domain's ORG_ID, or -1 when no DomainInfo row is found; callers such as
         * deleteDomains and getImportedUsers rely on that -1.
         */
        public Long getOrgIdFromDomainId
        (Long
        domainId) throws Exception {
            Long orgId = -1L;
            DataObject dataObject = getDomainInfo(domainId);
            if (dataObject.containsTable("DomainInfo")) {
                Row row = dataObject.getFirstRow("DomainInfo");
                orgId = Long.valueOf(row.get("ORG_ID").toString());
            }
            return orgId;
        }

        /**
         * When no OUs are stored for the domain, discovers them from AD and saves them through
         * populateOUs. The returned ids come from the rows read before that step, so on a first
         * call they reflect only the OUs that were already stored.
         */
        public static List<Long> fetchAllOUsListUsingDomain
        (Long
        domainID) throws Exception {
            String userList[] = null;
            String lastImportTime = "19700101000000";
            OUHandler ouHandler = new OUHandler();
            List<Long> selectedOUs = new ArrayList<Long>();
            DataObject ousDO = OUHandler.getOUsDO(domainID);
            if (ousDO == null || ousDO.isEmpty()) {
                ArrayList domainOUsfromAD = new ArrayList();
                List<Object[]> domInfoList = getDomainInfoList(domainID);
                for (Object[] domInfoObj : domInfoList) {
                    // Passes domain name, server, login and password from the getDomainInfoList
                    // array layout.
                    domainOUsfromAD = WorkStationDiscoverUtil.getInstance().getOUsInDomain(String.valueOf(domInfoObj[1]), String.valueOf(domInfoObj[2]), String.valueOf(domInfoObj[3]), String.valueOf(domInfoObj[4]));
                    OUHandler.populateOUs(domainOUsfromAD, domainID, String.valueOf(domInfoObj[1]), false, "user");

                }
            }
            if (ousDO != null && !ousDO.isEmpty()) {
                Iterator itrObj = ousDO.getRows("ADOrganizationalUnits");
                while (itrObj.hasNext()) {
                    Row rowObj = (Row) itrObj.next();
                    Long ouId = (Long) rowObj.get("OUID");
                    selectedOUs.add(ouId);
                }

            }
            return selectedOUs;
        }

        /**
         * Returns a new list on each call, so callers can change it without affecting other
         * callers.
         */
        public static ArrayList<String> getADAttributeList
        () {
            ArrayList<String> adPropList = new ArrayList<String>();
            adPropList.add("displayName");//FULL-NAME
            adPropList.add("givenName");//FIRST-NAME
            adPropList.add("middleName");//MIDDLE-NAME
            adPropList.add("sn");//LAST-NAME
            adPropList.add("sAMAccountName");//USER-NAME
            adPropList.add("objectGUID");//UUID
            adPropList.add("distinguishedName");//DN
            adPropList.add("mail");//MAIL
            adPropList.add("Name");//NAME
            adPropList.add("Surname");//LAST-NAME
            return adPropList;
        }

        /**
         * Adds the org's SAML auth from properties and, only on success, stores an ADSSOInfo row
         * and sets SSO_ENABLED true for the org. Missing logout and change-password URLs are
         * stored as empty strings, and the algorithm is always stored as RSA.
         */
        public boolean addADSSOConfiguration
        (Properties
        properties,
        Long
        domainId) throws Exception {
            boolean result = ZROPUtil.addOrgSAMLAuth(properties);
            if (result) {
                // Uses a handle obtained with argument 1 rather than the shared static one.
                Persistence persistence = ADUtil.getPersistence(1);
                DataObject dataObject = new WritableDataObject();
                Row row = new Row("ADSSOInfo");
                row.set("DOMAIN_ID", domainId);
                row.set("ALGORITHM", "RSA");
                row.set("IDP_LOGIN_URL", properties.getProperty("loginUrl"));
                row.set("IDP_LOGOUT_URL", properties.getProperty("logoutUrl", ""));
                row.set("IDP_PASSWORD_URL", properties.getProperty("changePasswordURL", ""));
                row.set("PUBLIC_KEY", properties.getProperty("publicKey"));
                dataObject.addRow(row);
                logger.log(Level.INFO,"DataObject while enabling sso for Active Directory {0}", dataObject);
                persistence.update(dataObject);
                // The org id comes from the orgId property, which must be numeric; result is true
                // here, so the flag is switched on.
                changeStatus(Long.parseLong(properties.getProperty("orgId")), result);
            }
            return result;
        }

        /**
         * Sets SSO_ENABLED on every DomainInfo row with this ORG_ID. Returns true when the update
         * does not throw and false after logging otherwise.
         */
        public boolean changeStatus
        (Long
        orgId,
        boolean
        status) {
            try {
                UpdateQuery uq = new UpdateQueryImpl("DomainInfo");
                uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "ORG_ID"), orgId, 0));
                uq.setUpdateColumn("SSO_ENABLED", status);
                persistence.update(uq);
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error while disabling the AD SSO confgiuration {0}", e.getCause());
            }
            return false;
        }

        /**
         * Returns the ADSSOInfo rows for the domain; callers test containsTable to tell whether
         * SSO was ever configured.
         */
        public DataObject getADSSOInfo(long domainId) throws DataAccessException {
            Criteria criteria = new Criteria(Column.getColumn("ADSSOInfo", "DOMAIN_ID"), domainId, 0, false);
            return persistence.get("ADSSOInfo", criteria);
        }

        /**
         * Rebuilds the SAML properties from the stored ADSSOInfo row and adds the org's SAML auth
         * again. SSO_ENABLED is not changed here. Returns false when the domain has no stored row.
         */
        public boolean enableConfiguredSSO
        (Long
        domainId) throws Exception {
            boolean result = false;
            DataObject dataObject = getADSSOInfo(domainId);
            if (dataObject.containsTable("ADSSOInfo")) {
                Row row = dataObject.getFirstRow("ADSSOInfo");
                Properties properties = new Properties();
                properties.setProperty("orgId", getOrgIdFromDomainId(domainId).toString());
                properties.setProperty("loginUrl", row.get("IDP_LOGIN_URL").toString());
                properties.setProperty("logoutUrl", row.get("IDP_LOGOUT_URL").toString());
                properties.setProperty("changePasswordURL", row.get("IDP_PASSWORD_URL").toString());
                properties.setProperty("publicKey", row.get("PUBLIC_KEY").toString());
                properties.setProperty("algorithm", row.get("ALGORITHM").toString());
                result = ZROPUtil.addOrgSAMLAuth(properties);
            }

            return result;
        }

        /**
         * Fills a blank login URL and public key from the org's current SAML settings and turns a
         * blank logout URL into an empty string. The org is then updated before the ADSSOInfo row.
         * Because of the and operator, the row is written only if the org update returns true.
         */
        public boolean updateADSSOConfiguration
        (Properties
        properties) throws Exception {
            Long orgId = Long.valueOf(properties.getProperty("orgId"));
            Org org = IAMProxy.getInstance().getOrgAPI().getOrg(orgId.longValue());
            if (properties.getProperty("loginUrl") == null || properties.get("loginUrl").toString().trim().equals("")) {
                properties.setProperty("loginUrl", org.getSamlLoginURL());
            }
            if (properties.getProperty("logoutUrl") == null || properties.get("logoutUrl").toString().trim().equals("")) {
                properties.setProperty("logoutUrl", "");
            }
            if (properties.getProperty("publicKey") == null || properties.get("publicKey").toString().trim().equals("")) {
                properties.setProperty("publicKey", org.getPublicKey());
            }
            return ZROPUtil.updateOrgSAMLAuth(properties) && updateADSSO(properties, orgId);
        }

        /**
         * Writes all five SSO columns to the ADSSOInfo rows of the domain mapped from orgId. An
         * unknown org maps to domain id -1, so nothing matches. Returns true unless the update
         * throws.
         */
        public boolean updateADSSO
        (Properties
        properties,
        long orgId) throws Exception {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSSOInfo");
            updateQuery.setUpdateColumn("IDP_LOGIN_URL", properties.getProperty("loginUrl"));
            updateQuery.setUpdateColumn("IDP_LOGOUT_URL", properties.getProperty("logoutUrl"));
            updateQuery.setUpdateColumn("PUBLIC_KEY", properties.getProperty("publicKey"));
            updateQuery.setUpdateColumn("IDP_PASSWORD_URL", properties.getProperty("changePasswordURL"));
            updateQuery.setUpdateColumn("ALGORITHM", properties.getProperty("algorithm"));
            long domainId = getDomainIdFromOrgId(orgId);
            Criteria criteria = new Criteria(Column.getColumn("ADSSOInfo", "DOMAIN_ID"), domainId, 0, false);
            updateQuery.setCriteria(criteria);
            persistence.update(updateQuery);
            return true;
        }

        /**
         * Removes the org's SAML auth and, only on success, clears SSO_ENABLED, deletes the
         * ADSSOInfo row, registers the org again with the local IdP and makes sure password
         * sign-in is allowed. Returns the removal result, or false on any exception.
         */
        public boolean deleteSSOConfiguration
        (Long
        orgId) {
            try {
                boolean result = ZROPUtil.deleteOrgSAMLAuth(orgId);
                if (result) {
                    changeStatus(orgId, false);
                    long domainId = getDomainIdFromOrgId(orgId);
                    if (domainId != -1) {
                        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSSOInfo");
                        Criteria criteria = new Criteria(Column.getColumn("ADSSOInfo", "DOMAIN_ID"), domainId, 0, false);
                        deleteQuery.setCriteria(criteria);
                        persistence.delete(deleteQuery);
                    }
                    // Re-registering leaves the org in the same state that saveDomainInfo sets up
                    // for a new domain without SSO.
                    SAMLIdpUtil.addOrgForSAMLAuth(orgId);
                    enableOrDisablePassWordPolicyForAD(orgId, false);
                }
                return result;
            } catch (Exception e) {
                logger.log(Level.SEVERE,"error while deleting the confgiruation {0}", new Object[]{e});
            }
            return false;
        }

        /**
         * Returns one JSON object for each domain that has an ADSSOInfo row. Domains without such
         * a row are left out even when SSO_ENABLED is set. Each domain costs one extra ADSSOInfo
         * query.
         */
        public JsonArray getListOfADSSOInfo
        () throws Exception {

            JsonArray domainListArr = new JsonArray();
            SelectQuery sq = getDomainInfoQuery();
            DataObject dataObject = persistence.get(sq);
            if (dataObject.containsTable("DomainInfo")) {
                Iterator iterator = dataObject.getRows("DomainInfo");
                while (iterator.hasNext()) {
                    JsonObject domainObj = new JsonObject();
                    Row row = (Row) iterator.next();
                    Long orgId = Long.valueOf(row.get("ORG_ID").toString());
                    Org org = IAMProxy.getInstance().getOrgAPI().getOrg(orgId.longValue());
                    boolean ssoStatus = (boolean) row.get("SSO_ENABLED");
                    DataObject dbobj = getADSSOInfo((long) row.get("DOMAINID"));
                    if (dbobj.containsTable("ADSSOInfo")) {
                        Row row1 = dbobj.getFirstRow("ADSSOInfo");
                        if (dbobj != null) {
                            domainObj.addProperty("LOGIN_URL", row1.get("IDP_LOGIN_URL").toString());
                            domainObj.addProperty("LOGOUT_URL", row1.get("IDP_LOGOUT_URL").toString());
                            domainObj.addProperty("ORGID", row.get("ORG_ID").toString());
                            domainObj.addProperty("ORGNAME", row.get("DOMAINNAME").toString());
                            domainObj.addProperty("DOMAINID", row1.get("DOMAIN_ID").toString());
                            domainObj.addProperty("SSO_ENABLED", row.get("SSO_ENABLED").toString());
                            domainListArr.add(domainObj);
                        }
                    }
                }
            }
            return domainListArr;
        }

        /**
         * Returns the DOMAINNAME of the first domain linked to the org, or null when there is none
         * or the query fails.
         */
        public String getDomainNameFromOrgId
        (long
        orgId) {
            try {
                SelectQuery selectQuery = getDomainInfoQuery();
                Criteria c = new Criteria(Column.getColumn("DomainInfo", "ORG_ID"), orgId, 0, false);
                selectQuery.setCriteria(c);
                DataObject dataObject = persistence.get(selectQuery);
                if (!dataObject.containsTable("DomainInfo")) {
                    return null;
                } else {
                    Row row = dataObject.getFirstRow("DomainInfo");
                    return row.get("DOMAINNAME").toString();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Unable to get the query {0}", e.getCause());
            }
            return null;
        }

        /**
         * Returns the DOMAINID of the first domain linked to the org, or -1 when there is none or
         * the query fails. The SSO delete and update methods use -1 to skip their ADSSOInfo step.
         */
        public long getDomainIdFromOrgId
        (long
        orgId) {
            try {
                SelectQuery selectQuery = getDomainInfoQuery();
                Criteria c = new Criteria(Column.getColumn("DomainInfo", "ORG_ID"), orgId, 0, false);
                selectQuery.setCriteria(c);
                DataObject dataObject = persistence.get(selectQuery);
                if (!dataObject.containsTable("DomainInfo")) {
                    return -1;
                } else {
                    Row row = dataObject.getFirstRow("DomainInfo");
                    Long result = Long.valueOf(row.get("DOMAINID").toString());
                    return result;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Unable to get the query {0}", e.getCause());
            }
            return -1;
        }

        public static boolean isWindowsOS
        () {
            // Lowercased first, so any case of the os.name prefix windows matches.
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.startsWith("windows")) {
                return true;
            }
            return false;
        }

        /**
         * Rejects a domain name that is already used, matched with comparator 2 and
         * case-insensitive. When domainId is the text null (a new domain), any match is rejected.
         * Otherwise only a match with a different id is rejected. Only the first matching row is
         * checked. A request without a domainId parameter throws a NullPointerException.
         */
        public void checkAndThrowConfigurationExists
        (HttpServletRequest
        request) throws Exception {
            String domainName = request.getParameter("adDomainName");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 2, false);
            sq.setCriteria(c);
            DataObject dataObject = persistence.get(sq);
            if (request.getParameter("domainId").equals("null")) {
                if (dataObject.containsTable("DomainInfo")) {
                    Row row = dataObject.getRow("DomainInfo");
                    if (row.get("DOMAINID") != null) {
                        throw new ADException(AdCodeMessage.AD_DOMAINNAME_ALREADY_EXIST);
                    }
                }
            } else if (!request.getParameter("domainId").equals("null")) {
                if (dataObject.containsTable("DomainInfo")) {
                    Row row = dataObject.getRow("DomainInfo");
                    if (row.get("DOMAINID") != null && Long.parseLong(row.get("DOMAINID").toString()) != Long.parseLong(request.getParameter("domainId"))) {
                        throw new ADException(AdCodeMessage.AD_DOMAINNAME_ALREADY_EXIST);
                    }
                }
            }
        }

        /**
         * Generates an RSA key pair only when neither encrypted key file exists or when the
         * regenerate flag is set. If only one file exists, nothing is regenerated. The keys are
         * stored before the SAML update, because updatePublicKeysInSAMLAuth reads the public key
         * back from its file.
         */
        public void generatePublicAndPrivateKey
        () throws Exception {

            ZROPFileUtil zropFileUtil = new ZROPFileUtil();
            logger.log(Level.INFO,"Generation started");
            //generate keys
            if ((!zropFileUtil.isFileExists(ENCRYPTED_PRIVATEKEY) && !zropFileUtil.isFileExists(ENCRYPTED_PUBLICKEY)) || (AppResources.getBoolean("zrop.ad.key.regenerate"))) {
                List<String> keys = Util.generateCertificate("RSA");
                storeTheKeysAsEncrypted(keys);
                updatePublicKeysInSAMLAuth();
            }
        }

        /**
         * Encrypts the public key (index 0) and the private key (index 1) and writes each to its
         * own file. Returns false on any error, after logging.
         */
        private boolean storeTheKeysAsEncrypted
        (List
        <String> keys) {
            try {
                logger.log(Level.INFO,"Writing the keys in server started");
                String epublicKey = EARUtil.encrypt(keys.get(0));
                ZDBFileUtil.writeStringAsFile(ENCRYPTED_PUBLICKEY, epublicKey);
                String privateKey = EARUtil.encrypt(keys.get(1));
                ZDBFileUtil.writeStringAsFile(ENCRYPTED_PRIVATEKEY, privateKey);
                logger.log(Level.INFO,"Writing the keys in server completed");
                return true;
            } catch (Exception e) {
                logger.log(Level.INFO,"Error while Writing the keys");
            }
            return false;
        }

        /**
         * Returns the key in its encrypted form; updatePublicKeysInSAMLAuth decrypts it before
         * use.
         */
        public String getThePublicKey
        () throws IOException {
            return FileUtils.readFileToString(new File(ENCRYPTED_PUBLICKEY), "UTF-8");
        }

        public String getThePrivateKey
            () throws IOException {
                return FileUtils.readFileToString(new File(ENCRYPTED_PRIVATEKEY), "UTF-8");
            }

            /**
             * For each row of the named query, with column 0 the org id and column 1 the SSO flag,
             * updates the SAML auth of orgs without SSO so it carries the stored public key. The
             * login and logout URLs are kept as currently set. Runs as admin, the same user as the
             * other org updates here.
             */
            public void updatePublicKeysInSAMLAuth
            () throws Exception {
                logger.log(Level.SEVERE,"DB Updation started");
                String sql = SQLQueryAPI.getSQLString("ZAGetAllADSSOInfo");
                List<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, AdapterUtil.getResourceMetaDataAdapter());
                logger.log(Level.SEVERE,"DB metadata fetched {0}", new Object[]{list.size()});
                ZROPUtil.changeCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("admin"));

                for (Object objects[] : list) {
                    long orgId = (long) objects[0];
                    boolean ssoenable = (boolean) objects[1];
                    // Orgs with SSO enabled use their own IdP's key, so they are left unchanged.
                    if (!ssoenable) {

                        logger.log(Level.SEVERE,"Certificate updation started for org={0} and ssoenabled={1}", new Object[]{orgId, ssoenable});
                        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
                        Org org = orgAPI.getOrg(orgId);
                        Properties properties = new Properties();
                        properties.put("orgId", "" + orgId);
                        properties.put("loginUrl", org.getSamlLoginURL());
                        properties.put("logoutUrl", org.getSamlLogoutURL());
                        properties.put("publicKey", EARUtil.decrypt(getThePublicKey()));
                        properties.put("changePasswordURL", "");
                        properties.put("algorithm", "RSA");
                        ZROPUtil.updateOrgSAMLAuth(properties);
                        logger.log(Level.SEVERE,"Certificate updation Completed for org={0} and ssoenabled={1}", new Object[]{orgId, ssoenable});
                    }
                }
                logger.log(Level.SEVERE,"updation Completed..!");
            }
            
            /**
             * Applies the two profile policies that saveDomainInfo sets at creation to every org
             * returned by the same query, whatever its SSO flag. The calls run as the admin user.
             */
            public void updateUserInfoPolicesInAD()throws Exception {
                logger.log(Level.SEVERE,"Update password policies started ..!");
                String sql = SQLQueryAPI.getSQLString("ZAGetAllADSSOInfo");
                List<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, AdapterUtil.getResourceMetaDataAdapter());
                ZROPUtil.changeCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("admin"));
                for (Object objects[] : list) {
                    long orgId = (long) objects[0];
                    // disable change info policy
                    Util.ORGAPI.updateOrgPolicy(orgId, OrgPolicy.Policy.CHANGE_PROFILE_INFO.getName(), "-1");
                    //restrict the profile info
                    Util.ORGAPI.updateOrgPolicy(orgId, OrgPolicy.Policy.RESTRICTED_USER_INFO.getName(), "first_name,last_name,display_name");
                    logger.log(Level.SEVERE,"Password policy updation started for org={0} and ssoenabled={1}", new Object[]{orgId});
                }
            }
    
}
