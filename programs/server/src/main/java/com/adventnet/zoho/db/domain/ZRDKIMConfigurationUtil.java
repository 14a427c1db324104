/*
 * Manages DKIM records for org domains: it asks a remote mail service for a domain's selector,
 * host name and host value, stores them as a ZRDKIMRecordConfig row, and links that row to orgs
 * through ZRDKIMRecordOrgMapping rows. The configure paths branch on the domain's stored
 * VERIFICATION_STATUS, which reads as 4 when no row exists. On that value they create a record; on
 * a verified one they reuse it; otherwise they refresh the selector before linking the caller's
 * org. Lookups use named query templates on the shared namespace, updates run inside
 * invokeInTransaction, and new records are inserted through a Persistence DataObject. The
 * _AdminPage variants report failures as JSON fields, while the others throw ZDBException with
 * codes from ZRDKIMErrorCodes.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing ZRDKIMErrorCodes lets the error codes such as USER_OWNS_NO_ORG and
 * DKIM_CONFIGURE_ERROR be used unqualified in every throw below.
 */
public class ZRDKIMConfigurationUtil implements ZRDKIMErrorCodes
{

    /**
     * Computed once when the class is initialised, so a failure inside getZRMailAPI at that moment
     * makes the whole class unusable. getURLString prefixes every remote call with this base.
     */
    public static final String TRANSMAIL_DKIMRECORDCONFIG_URL = APIFactoryProvider.getZRMailAPI().getTransmailDKIMRecordConfigUrl();
    /**
     * A pair of task name and implementing class name, handed as is to
     * ZDBSchedulerUtil.getMandatoryJobProps when the refresh job is registered.
     */
    public static final String[] DKIM_REFRESH_SCH_DETAILS = new String[]{"ZRDKIMRefreshScheduleTask","com.adventnet.zoho.db.domain.ZRDKIMRefreshScheduleTask"};
    /**
     * Path appended after the base URL when fetching or creating a domain's DKIM details, followed
     * by the URL-encoded domain name.
     */
    public static final String DKIM_CONFIGUREURL = "/internal/v1.0/internal-service/domain-dkim/";
    /**
     * Path used instead of the configure path when asking the remote service whether a domain's
     * DKIM record is verified.
     */
    public static final String DKIM_VALIDATEURL = "/internal/v1.0/internal-service/domain-dkim/validation/";
    /**
     * Status values stored in VERIFICATION_STATUS: 1 after a successful check, 0 after a manual
     * failed check or a fresh configuration, and 2 after a failed scheduled check.
     */
    public static final int VERIFICATION_TRUE           = 1;
    public static final int VERIFICATION_FALSE_MANUAL   = 0;
    public static final int VERIFICATION_FALSE_SCH      = 2;
    /**
     * Never written to a row by the code shown. getDKIMRecordStatusForDomain returns it when the
     * status query finds no row, and the configure paths treat it as the signal to create a
     * record.
     */
    public static final int DKIM_RECORD_NOT_CONFIGURED  = 4;
    /**
     * Not read by the code shown here; updateDKIMVerificationStatus only increments FAILURE_COUNT
     * without comparing it to this limit.
     */
    public static final int MAX_FAILURE_COUNT           = 5;
    private static Logger logger = Logger.getLogger(ZRDKIMConfigurationUtil.class.getName());
    
    /**
     * Admin-page form of configureDKIMRecord. It reports every failure as a JSON object with
     * configuration_status "failed" and a reason instead of throwing. It has no ownership,
     * confirmation or record-count check. On success it also returns the SELECTOR and returns the
     * ID as a number rather than a string.
     */
    public static JSONObject configureDKIMRecord_AdminPage(String domainName, long zuId) throws Exception {
        try {
            Long zsoID   = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            JSONObject configurationStatus = new JSONObject();
            // getIfZsoIdExist gives a negative id when the user has no org; returning early avoids
            // writing a mapping row with an invalid org id.
            if(zsoID < 0) {
                configurationStatus.put("configuration_status","failed");
                configurationStatus.put("reason","user_owns_no_org");
                return configurationStatus;
            }
            // The stored status picks one of three branches: 4 (no row) creates a record, 1 reuses
            // the verified record, and any other value (0 or 2) refreshes the selector first.
            int dkimRecStatus = getDKIMRecordStatusForDomain(domainName);
            if(dkimRecStatus == DKIM_RECORD_NOT_CONFIGURED)
            {
                String url = getURLString(domainName, false, null);
                JSONObject dkim;
                try
                {
                    // Only an IOException from the remote call is turned into a failure response
                    // here; other errors, such as a malformed JSON reply, fall through to the
                    // outer catch and give reason unexpected_error.
                    dkim = getDKIMRecordDetailsFromTransMail(url);
                }
                catch(IOException ex)
                {
                    //log and return failure status to frontend.
                    Logger.getLogger(ZRDKIMConfigurationUtil.class.getName()).log(Level.SEVERE, "unexpected error occurred while invoking transmail DKIM Configure url", new IOException("unexpected error occurred while invoking transmail DKIM Configure url"));
                    configurationStatus.put("configuration_status","failed");
                    configurationStatus.put("reason","accounts_url_invoke_falied");
                    return configurationStatus;
                    
                }
                Persistence pers = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
                DataObject dObj = pers.constructDataObject();
                // The ID is generated while the row is built, before anything is written, so the
                // mapping row can reference it and both rows go into the same DataObject for a
                // single add.
                Row domainRow = createNewDKIMRecord(dkim, zuId);
                Long dkimRecordID = Long.valueOf(domainRow.get("ID").toString());
                Row mappingRow = mapDKIMRecordToZSOId(zsoID,dkimRecordID);
                dObj.addRow(domainRow);
                dObj.addRow(mappingRow);
                pers.add(dObj);
                configurationStatus.put("ID",dkimRecordID);
                configurationStatus.put("DOMAIN_NAME" ,dkim.get("domain_name"));
                configurationStatus.put("SELECTOR", dkim.get("selector"));
                configurationStatus.put("HOST_NAME", dkim.get("host_name"));
                configurationStatus.put("HOST_VALUE", dkim.get("host_value"));
                // A new record always starts unverified (0), matching the value
                // createNewDKIMRecord stores.
                configurationStatus.put("VERIFICATION_STATUS",VERIFICATION_FALSE_MANUAL);
            }
            else if(dkimRecStatus == VERIFICATION_TRUE)
            {
                Long dkimRecordID = Long.valueOf(getValueForPropNameByDomainName("ID", domainName).toString());
                // The verified record already exists and may already be linked to other orgs, so
                // only the link for this org is written, through the named mapping query rather
                // than a new DataObject row.
                mapDKIMRecordToZSOIdOnDuplicateHandled(zsoID,dkimRecordID);
                // The reply is rebuilt from the stored row for this org and domain. If that query
                // finds nothing, the result has no dkim_domain_details key, and getJSONArray
                // throws into the outer catch.
                JSONObject dkim = getDomainSpecificDKIMDetailsForAnOrg_AdminPage(zsoID, domainName);
                JSONArray jsonArray = dkim.getJSONArray("dkim_domain_details");
                JSONObject jsonObj = jsonArray.getJSONObject(0);
                configurationStatus.put("ID",dkimRecordID);
                configurationStatus.put("DOMAIN_NAME" ,jsonObj.get("DOMAIN_NAME"));
                configurationStatus.put("SELECTOR",jsonObj.get("SELECTOR"));
                configurationStatus.put("HOST_NAME", jsonObj.get("HOST_NAME"));
                configurationStatus.put("HOST_VALUE", jsonObj.get("HOST_VALUE"));
                configurationStatus.put("VERIFICATION_STATUS",jsonObj.get("VERIFICATION_STATUS"));
                
            }
            else
            {
                // For a status of 0 or 2 the ID is looked up with the query that has no status
                // check. The record is then re-checked against the remote service so that a
                // changed selector is stored before the org is linked.
                Long dkimRecordID = Long.valueOf(getValueForPropNameByDomainNameForInvalidDKIMRec("ID", domainName).toString());
                verifyAndUpdateSelectorDetails(dkimRecordID, domainName);
                mapDKIMRecordToZSOIdOnDuplicateHandled(zsoID,dkimRecordID);
                JSONObject dkim = getDomainSpecificDKIMDetailsForAnOrg_AdminPage(zsoID, domainName);
                JSONArray jsonArray = dkim.getJSONArray("dkim_domain_details");
                JSONObject jsonObj = jsonArray.getJSONObject(0);
                configurationStatus.put("ID",dkimRecordID);
                configurationStatus.put("DOMAIN_NAME" ,jsonObj.get("DOMAIN_NAME"));
                configurationStatus.put("SELECTOR",jsonObj.get("SELECTOR"));
                configurationStatus.put("HOST_NAME", jsonObj.get("HOST_NAME"));
                configurationStatus.put("HOST_VALUE", jsonObj.get("HOST_VALUE"));
                configurationStatus.put("VERIFICATION_STATUS",jsonObj.get("VERIFICATION_STATUS"));
                
            }
            configurationStatus.put("configuration_status","success");
            return configurationStatus;
      
        } catch (Exception ex) {
            Logger.getLogger(ZRDKIMConfigurationUtil.class.getName()).log(Level.SEVERE, null, ex);
            JSONObject configurationStatus = new JSONObject();
            configurationStatus.put("configuration_status","failed");
            configurationStatus.put("reason","unexpected_error");
            return configurationStatus;
        }

    }
    /**
     * Configures DKIM for a domain on behalf of the org in the request. The caller must own that
     * org and have a confirmed account, and the org must not be over the record limit. It throws
     * ZDBException on any of these failures. On success it returns the stored record fields with
     * ID as a string plus the spf_value property.
     */
    public static JSONObject configureDKIMRecord(String domainName, long zuId,long zsoIDFromReq) throws Exception
    {
        Long zsoID = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        JSONObject configurationStatus = new JSONObject();
        //check that the user owns the org given in the request
        if(!ZDBServiceOrgAPI.doesUserOwnsOrg(zsoID, zsoIDFromReq))
        {
            logger.log(Level.SEVERE, "User owns no Org. Dkim cannot be configured");
            throw new ZDBException(USER_OWNS_NO_ORG);
        }
        //check if the user is confirmed or not
        if(!ZDBZIDUtil.getIamUser(zuId).isConfirmed())
        {
            logger.log(Level.SEVERE, "User account is not yet confirmed.Dkim cannot be configured");
            throw new ZDBException(DKIM_USER_NOT_CONFIRMED);
        }
        // getDKIMRecordCountForOrg returns the existing count plus one, and that is compared with
        // zdb.max.dkim.count (default 100). With 99 records the value is 100, which is not above
        // 100, so the call passes; with 100 records it is 101 and the call is rejected.
        if(getDKIMRecordCountForOrg(zsoID) > Integer.parseInt(ZDBGlobalSettings.get("zdb.max.dkim.count", "100")))
        {
            throw new ZDBException(DKIM_MAX_COUNT_EXCEEDED);
        }
        int dkimRecStatus = getDKIMRecordStatusForDomain(domainName);
        if(dkimRecStatus == DKIM_RECORD_NOT_CONFIGURED)
        {
            String url = getURLString(domainName, false, null);
            JSONObject dkim;
            try 
            {
                // Unlike the admin-page variant, any exception from the remote fetch is logged and
                // rethrown as DKIM_CONFIGURE_ERROR carrying the domain name.
                dkim = getDKIMRecordDetailsFromTransMail(url);
            } 
            catch(Exception ex) 
            {
                //log and throw error to frontend.
                logger.log(Level.SEVERE, "unexpected error occurred while invoking transmail DKIM Configure url", ex);
                throw new ZDBException(DKIM_CONFIGURE_ERROR,new Object[]{domainName},null);
            }
            Persistence pers = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            DataObject dObj = pers.constructDataObject();
            Row domainRow = createNewDKIMRecord(dkim, zuId);
            Long dkimRecordID = Long.valueOf(domainRow.get("ID").toString());
            Row mappingRow = mapDKIMRecordToZSOId(zsoID,dkimRecordID);
            dObj.addRow(domainRow);
            dObj.addRow(mappingRow);
            // The record row and its mapping row are inserted together through one DataObject, so
            // the record is never saved without its link to this org.
            pers.add(dObj);
            configurationStatus.put("ID",dkimRecordID.toString());
            configurationStatus.put("DOMAIN_NAME" ,dkim.get("domain_name"));
            configurationStatus.put("HOST_NAME", dkim.get("host_name"));
            configurationStatus.put("HOST_VALUE", dkim.get("host_value"));
            // Stored as the string "0" so that all fields of this reply are strings, like the
            // string VERIFICATION_STATUS built by getDomainSpecificDKIMDetailsForAnOrg in the
            // other branches.
            configurationStatus.put("VERIFICATION_STATUS",String.valueOf(VERIFICATION_FALSE_MANUAL));

        }    
        else if(dkimRecStatus == VERIFICATION_TRUE)
        {
            Long dkimRecordID = Long.valueOf(getValueForPropNameByDomainName("ID", domainName).toString());
            mapDKIMRecordToZSOIdOnDuplicateHandled(zsoID,dkimRecordID);
            JSONObject dkim = getDomainSpecificDKIMDetailsForAnOrg(zsoID, domainName);
            JSONArray jsonArray = dkim.getJSONArray("dkim_domain_details");
            // The reply becomes the first stored row for this org and domain, with DOMAIN_NAME,
            // HOST_NAME, HOST_VALUE and VERIFICATION_STATUS, and ID added next. No SELECTOR is
            // included, unlike the admin-page reply.
            configurationStatus  = jsonArray.getJSONObject(0);
            configurationStatus.put("ID",dkimRecordID.toString());
        }
        else
        {
            Long dkimRecordID = Long.valueOf(getValueForPropNameByDomainNameForInvalidDKIMRec("ID", domainName).toString());
            // Refreshes the stored selector, host name and host value from the remote service. If
            // the selector changed, this resets the status to 0, and the reply built below shows
            // the new values.
            verifyAndUpdateSelectorDetails(dkimRecordID, domainName);
            mapDKIMRecordToZSOIdOnDuplicateHandled(zsoID,dkimRecordID);
            JSONObject dkim = getDomainSpecificDKIMDetailsForAnOrg(zsoID, domainName);
            JSONArray jsonArray = dkim.getJSONArray("dkim_domain_details");
            configurationStatus  = jsonArray.getJSONObject(0);
            configurationStatus.put("ID",dkimRecordID.toString());
        }
        // Added to the reply on every successful branch. The value comes from the
        // transmail.spf.value application property.
        configurationStatus.put("spf_value",AppResources.getProperty("transmail.spf.value"));
        return configurationStatus;
    }  
    
    /**
     * Returns true when the named check query finds any row linking this org to this DKIM record.
     * Used before an admin-page verification so that a user cannot verify another org's record.
     */
    private static boolean isDKIMRecordExistsForOrg(Long zsoId,Long dkimId) throws Exception
    {        
        String query = SQLQueryAPI.getSQLString("ZRDKIMRecordOrgMapCheck" , new Object[][]{{"ZSOID" , zsoId},{"DKIM_RECORDID",dkimId}});
        Object resultObj = SQLQueryAPI.getFirstValue(query, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return resultObj != null;
    }

    /**
     * Fetches the configure URL and takes data[0]."dkim-record" from the JSON reply, the object
     * holding domain_name, selector, host_name and host_value. An empty data array or a missing
     * key throws an org.json exception to the caller.
     */
    private static JSONObject getDKIMRecordDetailsFromTransMail(String url) throws Exception
    {
        String response = ZDBGeneralUtil.getResponseForGetUrl(url);
        JSONObject resObj = new JSONObject(response);
        JSONArray dataArray = (JSONArray) resObj.get("data");
        JSONObject data = dataArray.getJSONObject(0);
        return data.getJSONObject("dkim-record");
    }
    
    /**
     * Same parsing as getDKIMRecordDetailsFromTransMail, but an IOException from the request is
     * turned into DKIM_VERIFY_ERROR with the domain name. The returned object is read for its
     * verification_status.
     */
    private static JSONObject getDKIMRecordVerificationStatusFromTransMail(String url,String domainName) throws Exception
    {
        String response;
        try
        {
            response = ZDBGeneralUtil.getResponseForGetUrl(url);
        }
        catch(IOException ex)
        {
            throw new ZDBException(DKIM_VERIFY_ERROR,new Object[]{domainName},null);
            
        }
        JSONObject resObj = new JSONObject(response);
        JSONArray dataArray = (JSONArray) resObj.get("data");
        JSONObject data = dataArray.getJSONObject(0);
        return data.getJSONObject("dkim-record");
    }
    /**
     * Builds the unsaved ZRDKIMRecordConfig row for a freshly fetched record. Nothing is written
     * here; the caller adds the row to a DataObject.
     */
    private static Row createNewDKIMRecord(JSONObject dkim,long zuid) throws Exception
    {
        Row domainRow = new Row("ZRDKIMRecordConfig");
        // The new Row holds a UniqueValueHolder in ID. generateValue fills it so the real ID is
        // known before insertion, and it is then set back as a plain long.
        UniqueValueHolder uvh = (UniqueValueHolder) domainRow.get("ID");
        ZDBPersistenceUtil.getZDBPersistenceTxnReq(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID).generateValue("ZRDKIMRecordConfig", uvh);
        long dkimRecordID = (long) uvh.getValue();
        domainRow.set("ID",dkimRecordID);
        domainRow.set("DOMAIN_NAME" ,dkim.get("domain_name"));
        domainRow.set("SELECTOR", dkim.get("selector"));
        domainRow.set("HOST_NAME", dkim.get("host_name"));
        domainRow.set("HOST_VALUE", dkim.get("host_value"));
        // New records start unverified with FAILURE_COUNT 0, and OWNER_ZUID is the configuring
        // user. notifySelectorChangeToAdmin later mails that owner.
        domainRow.set("VERIFICATION_STATUS",VERIFICATION_FALSE_MANUAL);
        domainRow.set("OWNER_ZUID",zuid);
        domainRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
        domainRow.set("FAILURE_COUNT",0);
        return domainRow;        
    }
    
    /**
     * Builds an unsaved link row between an org and a DKIM record, inserted by the caller in the
     * same DataObject as the record row.
     */
    private static Row mapDKIMRecordToZSOId(Long zsoId,Long dkimId) throws Exception
    {
       Row row = new Row("ZRDKIMRecordOrgMapping");
       row.set("ZSOID", zsoId);
       row.set("DKIM_RECORDID", dkimId);
       return row;
    }
    
    /**
     * Links an org to an existing DKIM record with the ZRDKIMMapZSOIDToDKIMRecordId template.
     * Unlike mapDKIMRecordToZSOId, the link is written immediately in its own transaction. The
     * configure paths call it where the record may already be linked to this org.
     */
    private static void mapDKIMRecordToZSOIdOnDuplicateHandled(final Long zsoID,final Long dkimRecordID) throws Exception
    {
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("ZSOID",zsoID);
        hm.put("DKIM_RECORDID", dkimRecordID);
        String mapDkimRecordToZSOIdQuery = SQLQueryAPI.getSQLString("ZRDKIMMapZSOIDToDKIMRecordId", hm,true);
        ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
        {
            SQLQueryAPI.executeUpdate(mapDkimRecordToZSOIdQuery, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            return true;
        }, null);
    }
    
    /**
     * Re-checks one record with the remote service and stores the outcome, returning the new
     * status. A verified reply sets 1 and resets FAILURE_COUNT. A failed manual check sets 0 and
     * resets it. A failed scheduled check sets 2 and adds one, so a stored count of 3 becomes 4.
     */
    public static int updateDKIMVerificationStatus(long dkimRecordID,boolean isManualVerify) throws Exception
    {
        // The ZRGetDKIMDetailsToVerify result is read by position as selector, domain name and
        // failure count. A record ID with no row makes the array access fail.
        Object[] dkimDetails = getDKIMDetailsForDKIMRecordID(dkimRecordID);
        HashMap<String,String> hm = new HashMap<>();
        hm.put("selector", dkimDetails[0].toString());
        String domainName = dkimDetails[1].toString();
        int failureCount = Integer.parseInt(dkimDetails[2].toString());
        // The selector is sent as an extra selector query parameter on the validation URL, so the
        // remote service checks that specific key.
        String url = getURLString(domainName, true, hm);
        JSONObject dkim = getDKIMRecordVerificationStatusFromTransMail(url,domainName);
        int verificationStatus;
        if("verified".equals(dkim.get("verification_status")))
        {
            verificationStatus = VERIFICATION_TRUE;
            failureCount = 0;
        }
        else if(isManualVerify)
        {
            verificationStatus = VERIFICATION_FALSE_MANUAL;
            failureCount = 0;
        }
        else
        {
            verificationStatus = VERIFICATION_FALSE_SCH;
            failureCount++;
        }
        HashMap<String,Object> hm1 = new HashMap<>();
        hm1.put("VERIFICATION_STATUS", verificationStatus);
        hm1.put("FAILURE_COUNT", failureCount);
        hm1.put("DOMAIN_NAME", domainName);
        hm1.put("ID", dkimRecordID);
        // The update template receives the time as a string, while verifyAndUpdateSelectorDetails
        // passes it as a long for its own template.
        hm1.put("LAST_UPDATED_TIME", Long.toString(System.currentTimeMillis()));
        String updateDomainStatusQry = SQLQueryAPI.getSQLString("ZRDKIMUpdateDomainStatus", hm1);
        ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
        {
            SQLQueryAPI.executeUpdate(updateDomainStatusQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            return true;
        }, null);
        return verificationStatus;
    }
    
    /**
     * Admin-page verification that reports every check through the JSON fields rather than
     * throwing. It confirms that the user has an org and that the record belongs to it. It then
     * stores 1 or 0 and always resets FAILURE_COUNT to 0, since this is a manual check. Errors
     * from the remote call or the update still propagate as exceptions.
     */
    public static JSONObject updateDKIMVerificationStatus_AdminPage(long dkimRecordID,long zuID) throws Exception
    {
        boolean status = false;
        JSONObject responseObj = new JSONObject();
        responseObj.put("dkimRecordID", dkimRecordID);
        Long zsoID   = ZDBServiceOrgAPI.getIfZsoIdExist(zuID);
        if(zsoID < 0) {
            responseObj.put("verification_status","failed");
            responseObj.put("reason","user_owns_no_org");
            return responseObj; //returns to frontEnd
        }
        
        if(!isDKIMRecordExistsForOrg(zsoID,dkimRecordID)) {
            responseObj.put("verification_status","failed");
            responseObj.put("reason","no_such_record_exist_for_this_user");
            return responseObj; //returns to frontEnd
        }
        
        HashMap<String,String> hm = new HashMap<>();
        // Selector and domain are read with two separate single-column queries on the record ID.
        // The ownership check above ensures the record exists for this org.
        hm.put("selector", getValueForPropNameByDKIMRecordID("SELECTOR", dkimRecordID).toString());
        String domainName = getValueForPropNameByDKIMRecordID("DOMAIN_NAME", dkimRecordID).toString();
        String url = getURLString(domainName, true, hm);
        
        JSONObject dkim = getDKIMRecordVerificationStatusFromTransMail(url,domainName);
        int verificationStatus;
        if("verified".equals(dkim.get("verification_status")))
        {
            verificationStatus = VERIFICATION_TRUE;
        }
        else
        {
            verificationStatus = VERIFICATION_FALSE_MANUAL;
        }
        HashMap<String,Object> hm1 = new HashMap<>();
        hm1.put("VERIFICATION_STATUS", verificationStatus);
        hm1.put("FAILURE_COUNT",0);
        hm1.put("DOMAIN_NAME", domainName);
        hm1.put("ID", dkimRecordID);
        hm1.put("LAST_UPDATED_TIME", Long.toString(System.currentTimeMillis()));
        String updateDomainStatusQry = SQLQueryAPI.getSQLString("ZRDKIMUpdateDomainStatus", hm1);
        ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
        {
            SQLQueryAPI.executeUpdate(updateDomainStatusQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            return true;
        }, null);
        responseObj.put("verification_status","success");
        responseObj.put("updated_status_value", verificationStatus);
        return responseObj; //returns to frontEnd
    }
    
    
    /**
     * Lists all DKIM records of the user's org for the admin page. Each row is mapped by position:
     * ID, domain, host name, host value, status, selector and failure count. success_status
     * distinguishes a missing org, no rows, and "true".
     */
    public static JSONObject getDKIMRecordDetails_AdminPage(long zuId) throws Exception
    {
        JSONObject dkim_details = new JSONObject();
        Long zsoID   = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        if(zsoID < 0){
            dkim_details.put("success_status","user_owns_no_org");
            dkim_details.put("reason","user_owns_no_org");
            return dkim_details;
        }
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ZSOID",zsoID);        
        String getdomainDetailsForZSOIDQry = SQLQueryAPI.getSQLString("ZRDKIMDetailsForZSOID_AdminPage",hm);
        ArrayList<Object[]> listDkimDetails = SQLQueryAPI.getAsListOfArray(getdomainDetailsForZSOIDQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        // Only a null list is treated as having no records. An empty non-null list still yields
        // success_status "true" with an empty dkim_domain_details.
        if(listDkimDetails == null){
            dkim_details.put("success_status","no_record_found");
            return dkim_details;
        }
        dkim_details.put("success_status","true");
        ArrayList<JSONObject> dkim_domain_list = new ArrayList<>();  
        for(Object obj[] : listDkimDetails){
            JSONObject dkim_domain_details = new JSONObject();
            dkim_domain_details.put("ID",obj[0].toString());
            dkim_domain_details.put("DOMAIN_NAME",obj[1]);
            dkim_domain_details.put("HOST_NAME",obj[2]);
            dkim_domain_details.put("HOST_VALUE",obj[3]);
            dkim_domain_details.put("VERIFICATION_STATUS",obj[4]);
            dkim_domain_details.put("SELECTOR",obj[5]);
            dkim_domain_details.put("FAILURE_COUNT",obj[6]);
            dkim_domain_list.add(dkim_domain_details);
        }
        // org.json stores a Collection passed to put as a JSONArray, which is why callers can read
        // this key back with getJSONArray.
        dkim_details.put("dkim_domain_details",dkim_domain_list);
        return dkim_details;
    }
    
    /**
     * Returns the raw ZRDKIMDetailsForZSOID rows for the caller's org after the same ownership
     * check as configureDKIMRecord. Column order is defined by that query template.
     */
    public static ArrayList<Object[]> getDKIMRecordDetails(long zuId,Long zsoIDFromReq) throws Exception
    {
        //fetch mapped zsoId and get records
        Long zsoID = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        if(!ZDBServiceOrgAPI.doesUserOwnsOrg(zsoID, zsoIDFromReq))
        {
            logger.log(Level.SEVERE, "User owns no Org. Dkim cannot be configured");
            throw new ZDBException(USER_OWNS_NO_ORG);
        }
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ZSOID",zsoID);        
        String getdomainDetailsForZSOIDQry = SQLQueryAPI.getSQLString("ZRDKIMDetailsForZSOID",hm);
        return SQLQueryAPI.getAsListOfArray(getdomainDetailsForZSOIDQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    /**
     * Returns the first row of ZRGetDKIMDetailsToVerify for one record.
     * updateDKIMVerificationStatus reads it as selector, domain name and failure count.
     */
    private static Object[] getDKIMDetailsForDKIMRecordID(Long dkimID) throws Exception
    {
        String getDKIMDetailsqry = SQLQueryAPI.getSQLString("ZRGetDKIMDetailsToVerify", new Object[][]{{"DKIM_RECORDID" , dkimID}});
        return SQLQueryAPI.getFirstResultAsArray(getDKIMDetailsqry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    /**
     * Returns the stored record of one domain as seen from one org, under dkim_domain_details.
     * When the query returns null, the object is empty, with neither success_status nor the list.
     * VERIFICATION_STATUS is converted to a string, so a null status throws here.
     */
    public static JSONObject getDomainSpecificDKIMDetailsForAnOrg(Long zsoId,String domainName) throws Exception
    {
        //fetch mapped zsoId and get records
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ZSOID",zsoId);
        hm.put("DOMAIN_NAME",domainName);
        String getdomainDetailsForZSOIDQry = SQLQueryAPI.getSQLString("ZRDKIMDetailsForDomainAndZSOID",hm);
        ArrayList<Object[]> listDkimDetails = SQLQueryAPI.getAsListOfArray(getdomainDetailsForZSOIDQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        JSONObject dkim_details = new JSONObject();
        if(listDkimDetails == null)
        {
            return dkim_details;
        }
        dkim_details.put("success_status","true");
        ArrayList<JSONObject> dkim_domain_list = new ArrayList<>();  
        for(Object obj[] : listDkimDetails)
        {
            JSONObject dkim_domain_details = new JSONObject();
            dkim_domain_details.put("DOMAIN_NAME",obj[0]);
            dkim_domain_details.put("HOST_NAME",obj[1]);
            dkim_domain_details.put("HOST_VALUE",obj[2]);
            dkim_domain_details.put("VERIFICATION_STATUS",obj[3].toString());
            dkim_domain_list.add(dkim_domain_details);
        }
        dkim_details.put("dkim_domain_details",dkim_domain_list);
        return dkim_details;
    }
    
    /**
     * Same as getDomainSpecificDKIMDetailsForAnOrg but uses the _AdminPage query template, and
     * each entry also carries SELECTOR from the fifth column.
     */
    public static JSONObject getDomainSpecificDKIMDetailsForAnOrg_AdminPage(Long zsoId,String domainName) throws Exception
    {
        //fetch mapped zsoId and get records
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ZSOID",zsoId);
        hm.put("DOMAIN_NAME",domainName);
        String getdomainDetailsForZSOIDQry = SQLQueryAPI.getSQLString("ZRDKIMDetailsForDomainAndZSOID_AdminPage",hm);
        ArrayList<Object[]> listDkimDetails = SQLQueryAPI.getAsListOfArray(getdomainDetailsForZSOIDQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        JSONObject dkim_details = new JSONObject();
        if(listDkimDetails == null)
        {
            return dkim_details;
        }
        dkim_details.put("success_status","true");
        ArrayList<JSONObject> dkim_domain_list = new ArrayList<>();  
        for(Object obj[] : listDkimDetails)
        {
            JSONObject dkim_domain_details = new JSONObject();
            dkim_domain_details.put("DOMAIN_NAME",obj[0]);
            dkim_domain_details.put("HOST_NAME",obj[1]);
            dkim_domain_details.put("HOST_VALUE",obj[2]);
            dkim_domain_details.put("VERIFICATION_STATUS",obj[3].toString());
            dkim_domain_details.put("SELECTOR",obj[4]);
            dkim_domain_list.add(dkim_domain_details);
        }
        dkim_details.put("dkim_domain_details",dkim_domain_list);
        return dkim_details;
    }
    
     /**
      * A missing value gives false. A stored value gives true only when it equals VERIFICATION_TRUE.
      */
     public static boolean getDKIMVerifiedStatus(String domainName) throws Exception
    { 
        boolean status = false;
        Object tempStatus = getValueForPropNameByDomainName("VERIFICATION_STATUS", domainName);
        status = tempStatus!=null ? (Integer.parseInt(tempStatus.toString()) == VERIFICATION_TRUE) : status;
        return status;
    }
        
    /**
     * The selector is parsed as a long, so a non-numeric stored selector throws
     * NumberFormatException. A domain without a record throws when toString is called on the null
     * value.
     */
    public static long getSelectorForDKIMRecord(String domainName) throws Exception
    { 
        return Long.parseLong(getValueForPropNameByDomainName("SELECTOR", domainName).toString());
    }
    
    /**
     * Both host getters call toString on the lookup result, so they throw for a domain with no
     * stored record instead of returning null.
     */
    public static String getHostValueForDKIMRecord(String domainName) throws Exception
    { 
         return getValueForPropNameByDomainName("HOST_VALUE", domainName).toString();
    }
    
    public static String getHostNameForDKIMRecord(String domainName) throws Exception
    { 
         return getValueForPropNameByDomainName("HOST_NAME", domainName).toString();
    } 
    /**
     * Generic single-value lookup: the column to read is passed to the template as PROPNAME
     * together with the domain. The first value is returned, or null when no row matches. The
     * verified branch of both configure methods reads ID through this template.
     */
    public static Object getValueForPropNameByDomainName(Object propName,String domainName) throws Exception
    { 
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DOMAIN_NAME",domainName);
        hm.put("PROPNAME",propName);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordPropValueWithDomainName",hm);
        return SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    
    /**
     * Same lookup through the template with NoStatusCheck in its name. The configure paths use it
     * for records whose status is neither 1 nor the not-configured value.
     */
    public static Object getValueForPropNameByDomainNameForInvalidDKIMRec(Object propName,String domainName) throws Exception
    { 
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DOMAIN_NAME",domainName);
        hm.put("PROPNAME",propName);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordPropValueForDomainNameWithNoStatusCheck",hm);
        return SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    
    /**
     * Single-value lookup keyed on the record ID instead of the domain, returning null when no row
     * matches. It is used for SELECTOR, DOMAIN_NAME and OWNER_ZUID.
     */
    public static Object getValueForPropNameByDKIMRecordID(Object propName,Object dkimRecordID) throws Exception
    { 
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ID",dkimRecordID);
        hm.put("PROPNAME",propName);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordPropValueWithDKIMRecordID",hm);
        return SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    
    /**
     * Builds the remote request URL from the base, the configure or validate path and the encoded
     * domain. Then come the encoded auth token, the encoded scope, a fresh signature and any extra
     * parameters. For domain example.com in validate mode with selector 123 it ends in
     * /validation/example.com?authtoken=…&scope=…&iscsignature=…&selector=123.
     */
    public static final  String  getURLString(String domainName, boolean isVerifyStatus, HashMap<String,String> hm) throws Exception
    {
        String url = TRANSMAIL_DKIMRECORDCONFIG_URL;
        url = url + (isVerifyStatus ? DKIM_VALIDATEURL : DKIM_CONFIGUREURL); //configure or validate url 
        url = url + URLEncoder.encode(domainName,"UTF-8");
       
        //For auth token
        url = url + "?authtoken=";
        url = url + URLEncoder.encode(APIFactoryProvider.getZRMailAPI().getTransmailAuthToken(), "UTF-8");
        
        //For scope
        url = url + "&scope="+URLEncoder.encode(APIFactoryProvider.getZRMailAPI().getTransmailScope(), "UTF-8"); 
        
        // A new signature is produced on each call, so a URL should be built just before it is
        // requested rather than cached. The signature is appended without URL-encoding.
        String iscSignature = SecurityUtil.sign();
        url = url + "&iscsignature="+iscSignature;
        //For selector Value
        if(hm != null)
        {
            // Extra parameters follow the HashMap's iteration order, so with several entries their
            // order in the URL is not fixed.
            for (Map.Entry<String, String> entry : hm.entrySet()) 
            {
                url = url + "&" + URLEncoder.encode(entry.getKey(),"UTF-8") + "=" + URLEncoder.encode(entry.getValue(),"UTF-8");
            }
        }
        return url;

    }

    /**
     * Fetches the domain's current DKIM details and compares the remote selector with the stored
     * one. It rewrites the record only when they differ. On any non-exception path it returns
     * true, whether or not an update happened.
     */
    public static boolean verifyAndUpdateSelectorDetails(long dkimRecordId,String domainName) throws Exception
    {
        String url = getURLString(domainName,false, null);
        String response; 
        try {
            response = ZDBGeneralUtil.getResponseForGetUrl(url);
    
        } catch(Exception ex) {
  
            // Any failure of the request is reported as DKIM_CONFIGURE_ERROR for the domain;
            // parsing errors below are not wrapped and propagate as they are.
            throw new ZDBException(DKIM_CONFIGURE_ERROR,new Object[]{domainName},null);
        }
        JSONObject resObj = new JSONObject(response);
        JSONArray dataArray = (JSONArray) resObj.get("data");
        JSONObject data = dataArray.getJSONObject(0);
        JSONObject dkim = data.getJSONObject("dkim-record");
        long selector = Long.parseLong(getValueForPropNameByDKIMRecordID("SELECTOR", dkimRecordId).toString());
        // The stored selector is parsed as a long and turned back to a string before the
        // comparison. For example, stored 1001 against a remote "1002" leads to an update, while
        // equal values leave the row untouched.
        if(!Long.toString(selector).equals(dkim.get("selector").toString()))
        {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("SELECTOR", dkim.get("selector"));
            hm.put("HOST_NAME", dkim.get("host_name"));
            hm.put("HOST_VALUE", dkim.get("host_value"));
            // A new selector means the old DNS record no longer matches, so the status drops back
            // to manual-unverified (0) until the domain is verified again.
            hm.put("VERIFICATION_STATUS", VERIFICATION_FALSE_MANUAL); //Reset the value!
            hm.put("LAST_UPDATED_TIME", System.currentTimeMillis());
            hm.put("ID",dkimRecordId);
            String ZRDKIMUpdatePropsValueQry = SQLQueryAPI.getSQLString("ZRDKIMUpdatePropsValue", hm);
            ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
            {
                SQLQueryAPI.executeUpdate(ZRDKIMUpdatePropsValueQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }, null);
        }
        
        return true;
   }
    
    /**
     * Mails the record's owner, found from OWNER_ZUID, the domain name and the new host name and
     * value to publish. The text and subject come from i18n keys. The request used for i18n and
     * domain settings is built from the current IAM user, so this needs a logged-in user on the
     * thread.
     */
    public static void notifySelectorChangeToAdmin(long dkimRecordId,String hostName,String hostValue) throws Exception
    {
        User user = IAMUtil.getCurrentUser();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName() , user.getPrimaryEmail() , null , Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE));
        I18NMap i18n = I18NAPI.get(req);
        String toAddress = ZDBZIDUtil.getEmailIdFromZUID(Long.parseLong(getValueForPropNameByDKIMRecordID("OWNER_ZUID", dkimRecordId).toString()), req, false);
        ZDBDomainMap dm = req.getDomainMap();
        String subject = dm.getProductName(req) + i18n.g("zrpt.dkim.fmail.sub");
        String domainName = getValueForPropNameByDKIMRecordID("DOMAIN_NAME", dkimRecordId).toString();
        String msg = i18n.f("zrpt.dkim.fmail.msg",domainName,hostName,hostValue);
        String supportMailId = ZDBUtil.getFromEmailIdforSysGenMails(dm, req);
		ZDBMailUtil.send(subject,msg, toAddress, supportMailId, supportMailId, true, false,dm.getEMailSuffix(req), null, "system_generated", dm.getDomainName(), null,null);
    }
    
    /**
     * Reads FAILURE_COUNT of one record; a missing row makes obj null and toString throws.
     */
    private static int getFailureCount(long dkimRecId) throws Exception
    {
        HashMap<Object,Object> hm = new HashMap();
        hm.put("ID",dkimRecId);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordGetFailureCount",hm);
        Object  obj = SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return Integer.parseInt(obj.toString());
    }
    
    /**
     * Returns true when the ZRDKIMRecordIsConfigured template finds a row for this domain and
     * owner.
     */
    private static boolean checkIfDomainDKIMConfigured(String domainName,long zuId) throws Exception
    { 
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DOMAIN_NAME",domainName);
        hm.put("OWNER_ZUID",zuId);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordIsConfigured",hm);
        Object obj = SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return obj != null;
    }
    
    /**
     * Returns the stored status of the domain's record. With no row it returns
     * DKIM_RECORD_NOT_CONFIGURED (4), which the configure paths use to decide to create a record.
     * The cast assumes the driver returns an Integer for this column.
     */
    private static Integer getDKIMRecordStatusForDomain(String domainName) throws Exception
    {
        String query = SQLQueryAPI.getSQLString("ZRDKIMRecordStatus" , new Object[][]{{"DOMAIN_NAME" , domainName}});
        Object obj = SQLQueryAPI.getFirstValue(query, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        if(null != obj)
        {
            return (Integer) obj;
        }
        return DKIM_RECORD_NOT_CONFIGURED;
    }
    
    /**
     * Same check as checkIfDomainDKIMConfigured but with the ZRDKIMRecordIsConfiguredForUpdate
     * template.
     */
    private static boolean checkIfDomainDKIMConfiguredForUpdate(String domainName,long zuId) throws Exception
    { 
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DOMAIN_NAME",domainName);
        hm.put("OWNER_ZUID",zuId);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMRecordIsConfiguredForUpdate",hm);
        Object obj = SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return obj != null;
    }
    
    
    /**
     * Registers the repeating job for ZRDKIMRefreshScheduleTask by handing its props to
     * ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule inside a transaction. The repetition
     * string is passed to the scheduler as is, and setTxnTimeOut receives -1.
     */
    public static void addDKIMStatusRefreshScheduler() throws Exception 
    {
        ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
        {
            // The thread-local domain is switched to the shared namespace for the scheduler calls.
            // The saved value is restored in finally, so the caller's context returns even when
            // scheduling fails.
            Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            try
            {
            DefaultTaskInputParams dtIp = null;  
            String repetitionInfo = "180_daily_2";
            MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(DKIM_REFRESH_SCH_DETAILS, dtIp, repetitionInfo , true);
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp , ojp);
            }
            finally
            {
                APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
            }
            return true;
        }, null);    
    }
    
    /**
     * Returns the first column of every ZRDKIMFetchOrgsForDomain row for this record, cast to a
     * list of Long. These are the orgs linked to a record, as passed to
     * sendWarningMailsOnDKIMVerificationFailure.
     */
    public static ArrayList<Long> fetchZSOIdsMappedToDKIMId(Long dkimId) throws Exception
    {
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DKIM_RECORDID",dkimId);
        String query = SQLQueryAPI.getSQLString("ZRDKIMFetchOrgsForDomain" , hm);
        return (ArrayList<Long>) SQLQueryAPI.getAsList(query, 1,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }
    
    /**
     * Returns the selector stored for a domain under one org as a string. It returns null without
     * querying when the org id is null or negative or the domain is null, and also when no row
     * matches.
     */
    public static String getSelectorForDomainAndZSOId(Long zsoId, String domainName) throws Exception
    {
        if(null == zsoId || zsoId <0 || null == domainName) {
            return null;
        }
        HashMap<Object,Object> hm = new HashMap();
        hm.put("DOMAIN_NAME",domainName);
        hm.put("ZSOID",zsoId);
        String getValueForPropNameQry = SQLQueryAPI.getSQLString("ZRDKIMSelectorForDomainAndZSOID",hm);
        Object obj = SQLQueryAPI.getFirstValue(getValueForPropNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        if(null == obj) 
        {
            return null;
        }
        return obj.toString();
    }
    
    public static String getDomainFromEmail(String emailId)
    {
        return emailId.substring(emailId.lastIndexOf("@")+1);
    }
    
    /**
     * Sends one warning mail per org in the list, to that org's super admin, with a subject and
     * body built from i18n keys and the domain name. An empty list sends nothing. The request is a
     * system request built without a user, used only for i18n and domain mail settings.
     */
    public static void sendWarningMailsOnDKIMVerificationFailure(ArrayList<Long> zsoIdList, String domainName) throws Exception
    {
        ZDBRequest req = new ZDBRequestInternalThreadImpl("System Schedule","scheduler@mailer.example",null,(long) -2);
        I18NMap i18n = I18NAPI.get(req);
        ZDBDomainMap dm = req.getDomainMap();
        String productName = dm.getProductName(req);
        String supportMailId = dm.getSupportMailId(req);
        String subject  = i18n.f("zrpt.dkim.verification.failedmail.subject", productName, domainName);
        String eMailSuffix = i18n.g("zrpt.welcomemail.suffix");
        for (Long zsoId : zsoIdList) 
        {
            String toAddress = ZDBServiceOrgAPI.getSuperAdminEmail(zsoId, null);
            // The super admin's email is mapped back to a zuid only to fetch the full name placed
            // in the mail body.
            long zuId = ZDBZIDUtil.getZUIDFromEmailId(toAddress);
            String userName  = ZDBZIDUtil.getUserFullName(zuId, null);
            String bodyContent = i18n.f("zrpt.dkim.record.reconfigure.mail.body", userName , domainName);
            ZDBMailUtil.send(subject,bodyContent, toAddress, supportMailId, supportMailId, true, false, eMailSuffix,"system_generated", null, null);
        }
    }
    
    /**
     * Removes the link between the caller's org and one DKIM record after the same ownership check
     * as configureDKIMRecord. It returns the number of rows the ZRDeleteDKIMOrgReln update
     * affected, so 0 means there was no such link.
     */
    public static int deleteDKIMOrgRelation(Long dkimID,Long zuID,Long zsoIDFromReq) throws Exception
    {
        Long zsoID = ZDBServiceOrgAPI.getIfZsoIdExist(zuID);
        if(!ZDBServiceOrgAPI.doesUserOwnsOrg(zsoID, zsoIDFromReq))
        {
            throw new ZDBException(ZRDKIMErrorCodes.USER_OWNS_NO_ORG);
        }
        String sqlQuery = SQLQueryAPI.getSQLString("ZRDeleteDKIMOrgReln", new Object[][]{{"DKIM_RECORDID",dkimID},{"ZSOID",zsoID}});
        // A one-element array lets the lambda pass the update count back out, since a lambda
        // cannot assign a local variable of the enclosing method.
        final int[] deleteCount = {0};
        ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
        {
            deleteCount[0] = SQLQueryAPI.executeUpdate(sqlQuery, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            return true;
        }, null);
        return deleteCount[0];
    }
    
    /**
     * Returns the org's stored record count plus one, which configureDKIMRecord compares with the
     * configured maximum. The cast assumes the count comes back as a Long, and a null result
     * throws.
     */
    private static int getDKIMRecordCountForOrg(Long zsoID) throws Exception
    {
        String query = SQLQueryAPI.getSQLString("ZRGetDKIMCountForOrg",new Object[][]{{"ZSOID",zsoID}});
        Long count =(Long) SQLQueryAPI.getFirstValue(query, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        return count.intValue()+1;
    }
    
    /**
     * Returns true only when the record for this domain, read for the request's org, has status 1.
     * A missing row, a status of 0 or 2, or any other value gives false.
     */
    public static boolean isDomainValidated(String domainName,ZDBRequest req) throws Exception
    {
        String sqlQuery = SQLQueryAPI.getSQLString("ZRDKIMVerificationStatus", new Object[][]{{"DOMAIN_NAME",domainName},{"ZSOID",req.getZSOID()}});
        Object obj = SQLQueryAPI.getFirstValue(sqlQuery,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        // The cast to int unboxes the returned object, which assumes the driver gives an Integer
        // for this column.
        if(obj != null && ((int)obj == 1))
        {
            return true;
        }
        return false;
    }
    
}
