/*
 * Keeps the on-premise license state for the server. A lazily created singleton reads the license
 * component properties from the Wield license object into a shared static plan map. It then
 * compares allowed counts with current usage to build license categories and decide whether the
 * license is violated or expired. Validation recomputes the categories, refreshes the violation
 * flag and mails the org admin about expiry, near expiry or violation, using instance and static
 * flags so each mail goes out once per condition. Display helpers turn Wield dates and flags into
 * i18n keys or formatted strings, and getOrgPlanDetailsMap repackages the plan map for the plan
 * APIs.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.google.gson.JsonObject;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.analytics.store.ZAStoreConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

public final class ZROPLicense implements ZDBPricingConstants,ZROPLicenseConstants{
    
    /**
     * The singleton. It is only set by getInstance and is cleared by invalidate, so the next
     * getInstance rebuilds it from the current license.
     */
    private static ZROPLicense zropLicense = null;
    /**
     * Reassigned on every getInstance call to the resource held by the cache singleton.
     */
    private static ZROPLicenseCache zropLicenseCache = ZROPLicenseCache.getInstance();
    /**
     * Shared plan map, keyed by integer plan indices. The private constructor fills it from the
     * ZROP module properties and adds derived entries. It is static, so a rebuilt instance
     * overwrites entries in the same map rather than starting with an empty one.
     */
    private static HashMap<Integer, Object> userPlan = new HashMap<>();
    /**
     * Lazily fetched plan and add-on quotas, filled by getUserPlanDetails. getLicenseCategories
     * also writes the node-count allowances into this same map.
     */
    private HashMap<Integer, Object> userPlanDet = null;
    /**
     * Last computed violation result. Only getLicenseCategoriesForApplication sets it, so
     * isLicenseViolated() without validation returns whatever the most recent category scan found.
     */
    private boolean isLicenseViolated = false;
    private static Logger logger = Logger.getLogger(ZROPLicenseUtil.class.getName());
    
    private Map<String, ZROPLicenseCategory> licCategObjs;
    private Map<String, ZROPLicenseAddon> licAddons;
    /**
     * Once-per-condition mail guards. isLicenseViolated(true) sets them after a mail and clears
     * them when the condition ends, so a mail is re-sent only after the state has cleared and come
     * back.
     */
    private boolean licVioMailSent = false;
    private boolean licExpMailSent = false;
    /**
     * Success flag reported by sendNotificationToAdmin. It is set true when an about-to-expire
     * mail is sent and false when validation throws.
     */
    private boolean isLicExpMailSentSuccessfully = false;
    /**
     * Static, unlike the other mail flags. The ZROPLicenseExpiryState constructor reads and clears
     * it directly, so the near-expiry mail guard survives invalidate and the rebuilt instance.
     */
    private static boolean licAbtToExpMailSent = false;
    private Properties oldLicenseProperties = null;
    /**
     * Reused list of localized names of violated categories. getViolatedCategs clears and refills
     * it on every call.
     */
    private ArrayList<String> violatedCategs = new ArrayList<>();
    
    /**
     * Creates the singleton on first use and validates it at once. The instance is assigned to the
     * static field before validateLicense runs, because validation builds a ZROPLicenseExpiryState
     * that calls getInstance again and also reads zropLicense directly. Without this order the
     * nested call would recurse or hit a null field. If the constructor throws, the exception is
     * only logged, null is returned, and the next call tries again.
     */
    public static ZROPLicense getInstance(){
        zropLicenseCache = (ZROPLicenseCache) ZROPLicenseCache.getInstance().getResource();
        if(zropLicense == null)
        {
            try{
                // When setup is finished but there is no logged-in user, the instance is still
                // built and validated, and then the helper is asked to create it again using the
                // template login.
                if(ZROPInitialSetup.isInitialized() && ZAAccountsUtil.getCurrentUser() == null){                
                    logger.log(Level.INFO,"To create a zrop license instance i need an user session.Hence i am using zdbtemplate user to create a zrop instance.");
                    zropLicense = new ZROPLicense();
                    zropLicense.validateLicense();
                    ZROPLicenseUtil.createZropLicInstUsingZDBTemplateLogin();
                }
                else{
                    zropLicense = new ZROPLicense();
                    zropLicense.validateLicense();
                    logger.log(Level.INFO,"zropLicense instance created by {0} :: ZROPLicense :: {1}",
                    new Object[][]{{ZAAccountsUtil.getCurrentUser().getFirstName()},{zropLicense}});
                }
                
            }
            catch(ZROPLicenseException e)
            {

                logger.log(Level.INFO,"Exception {0}",e);
            }
        }
        
         
        return zropLicense;
    }

    /**
     * Drops the singleton so the next getInstance re-reads the license. It also updates MODTIME in
     * the plan-config modification record, and a failure there is only printed.
     */
    public static void invalidate(){
        zropLicense = null;
        try{
        SQLQueryAPI.executeUpdate("ZROPPlanConfigModified", new Object[][]{{"MODTIME",System.currentTimeMillis()}}, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads plan index 20 as text and parses it. A missing entry gives "null", which parses to
     * false.
     */
    public static boolean getManageQTTabStatus(){
        return Boolean.parseBoolean(String.valueOf(userPlan.get(20)));
    }
    public boolean isLicenseViolated(){
         return isLicenseViolated(false);
    }
    
    /**
     * Runs the full check: it recomputes categories and may send mails. isLicenseViolated() only
     * returns the cached flag.
     */
    public void validateLicense(){
        isLicenseViolated(true);
    }



    /**
     * Index 144 is written by the constructor from isAutoMLAllowed(Properties), so this reflects
     * the value computed when the singleton was built.
     */
    public boolean isAutoMLAllowed(){
        return Boolean.parseBoolean(String.valueOf(userPlan.get(144)));
    }

   /**
    * Days remaining in a 30-day window that starts when the first mapping for the feature was
    * created. The mapping must exist and its value must be "true", otherwise -1 is returned.
    * Integer division truncates toward zero. Example: a mapping created 10.5 days ago gives 19.5
    * days left, returned as 19; once the window has passed the result goes negative.
    */
   public  long getFeatureExpiryInDays(int featureId) {
        LicenseMappingManager licManager = LicenseMappingManager.getInstance();
        Collection<LicenseMapping> mlTrail = licManager.getMappingsByFeatureId((long) featureId);
        if (!mlTrail.isEmpty()) {
            final LicenseMapping mlMapping = mlTrail.stream().findFirst().get();
            if (mlMapping.getComponentValue() != null && "true".equals(mlMapping.getComponentValue().trim())) {
                long createdTime = mlMapping.getCreatedTime();
                long expiryTime = createdTime + 30 * 24 * 60 * 60 * 1000L; // 30 days in milliseconds
                return (expiryTime - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L); // Convert to days
            }
        }
        return -1;
    }
    /**
     * Index 145 is written by the constructor from isCodeStudioAllowed(Properties).
     */
    public boolean isCodeStudioAllowed(){
        return Boolean.parseBoolean(String.valueOf(userPlan.get(145)));
    }

    /**
     * True only when 0 to 30 days are left. Perpetual or expired licenses report 1000 days from
     * getEvaluationDaysLeft, so they never show the header notification.
     */
    public static boolean ZROPHeaderNotificationEnabled(){
        long daysLeft=ZROPLicense.getInstance().getEvaluationDaysLeft();
        if(daysLeft>=0 && daysLeft<=30){
            return true;
        }else {
            return false;
        }
    }

     /**
      * Core of validation. With validate false it returns the cached flag. With validate true it
      * first refreshes categories, which resets the flag, removes feature trials, and then drives
      * the mail state machine: an expiry mail once while expired, a violation mail once while
      * violated, and an about-to-expire mail at 10 days left or at 1 day or less. Any exception in
      * the mail block marks the notification as unsuccessful and is printed.
      */
     private boolean isLicenseViolated(boolean validate)   
    {
        I18NMap i18n = I18NAPI.get(null, null, null, null);
        // Built before validation. Its constructor may clear the static licAbtToExpMailSent flag
        // when days left are neither 10 nor at most 1, which re-arms the near-expiry mail for the
        // next threshold.
        ZROPLicenseExpiryState licExpState= new ZROPLicenseExpiryState();
        // getDaysLeft clamps negative values to 0, so an already-lapsed evaluation counts as "1 or
        // fewer days" below.
        Long daysToExp = licExpState.getDaysLeft();
        String body = "";
            if(validate){
                getLicenseCategoriesForApplication();
                ZAOPFeatureTrialUtil.removeTrailForFeatures();
                try{
                    // Both flags are set after the expiry mail, so an expired license does not
                    // also send a separate violation mail.
                    if (isLicenseExpired() && !licExpMailSent) {  
                        body = i18n.f("zrop.license.expiry.message", new Object[]{ZADomainAPI.getProductName(), ZADomainAPI.getSupportMailId()});
                        sendLicenseExpiryMail(body);
                        licExpMailSent = true;
                        licVioMailSent = true;
                    }
                    // Violations caused only by disallowed connectors, extra app servers or CStore
                    // nodes do not trigger the usage mail. They are matched by localized display
                    // name, so the names must resolve to the same strings used in
                    // getViolatedCategs.
                    boolean isSkipViolateEmailSent = zropLicense.getViolatedCategs().contains(i18n.g("zropt.license.allowedconnectors"));
                    isSkipViolateEmailSent = isSkipViolateEmailSent ? isSkipViolateEmailSent : (zropLicense.getViolatedCategs().contains(i18n.g("zrop.settings.tab.js.appserver")) || zropLicense.getViolatedCategs().contains(i18n.g("CStore")));
                    if(isLicenseViolated && !licVioMailSent && !isSkipViolateEmailSent){
                        sendLicenseViolationMail();
                        licVioMailSent = true;
                    }
                    // Clearing the guards when a condition ends lets a later recurrence send a new
                    // mail.
                    if (!isLicenseViolated) {
                        licVioMailSent =  false;
                    }
                    if (!isLicenseExpired()) {
                        licExpMailSent = false;
                    }
                    if (!licAbtToExpMailSent) {
                        // Example: at 10 days left the xdays mail goes out and the flag is set.
                        // The next run at 10 days does not clear it, so no duplicate is sent. At 9
                        // days the expiry state clears the flag, and at 1 day the final warning is
                        // sent. A perpetual license reports 1000 days and never reaches either
                        // branch.
                        if (daysToExp <= 1) {
                        body = i18n.f("zrop.license.mail.warningmsg", new Object[]{ZADomainAPI.getProductName()});
                        // OEM builds get a blank tail instead of the sales contact line.
                        body += (!ZDBUtil.IS_OP_OEM) ? i18n.f("zrop.license.mail.contact.sales", new Object[]{ZADomainAPI.getSalesMailId()}): "\n\n";
                        sendLicenseExpiryMail(body);
                        licAbtToExpMailSent = true;
                        isLicExpMailSentSuccessfully = true;
                        }else if(daysToExp == 10)
                        {
                            body = i18n.f("zrop.license.mail.warningmsg.xdays", new Object[]{ZADomainAPI.getProductName(),daysToExp});
                            body += (!ZDBUtil.IS_OP_OEM) ? i18n.f("zrop.license.mail.contact.sales", new Object[]{ZADomainAPI.getSalesMailId()}):"\n\n";
                            sendLicenseExpiryMail(body);
                            licAbtToExpMailSent = true;
                            isLicExpMailSentSuccessfully = true;
                        }
                    }
                }
                catch(Exception e)
                {
                    isLicExpMailSentSuccessfully = false;
                    e.printStackTrace();
                }
            }
        return isLicenseViolated;
    }

    /**
     * Builds the plan map from the Wield license. Wield, its user type and the ZROP module
     * properties must all be present, or construction fails. Every failure, including a number
     * that does not parse, is wrapped in a ZROPLicenseException with reason OTHER.
     */
    private ZROPLicense() throws ZROPLicenseException
    {
        try{
            // Fixed plan id and profile id, later published by getOrgPlanDetailsMap as PLAN_ID and
            // PROFILE_ID.
            userPlan.put(0,11701);
            userPlan.put(99,"-1");
            Wield wield = Wield.getInstance();
            if(wield == null)
            {
                throw new java.lang.InstantiationException("Could not instantiate ZDBOnPremiseLicense as wield object is null");
            }
            if(wield.getUserType() == null)
            {
                throw new java.lang.InstantiationException("Could not instantiate ZDBOnPremiseLicense as user type is null from the wield object");
            }
            if(wield.getModuleProperties("ZROP") == null)
            {
                throw new java.lang.InstantiationException("Could not instantiate ZDBOnPremiseLicense as ZROP component and it's module properties are missing");
            }
            Properties zropCompProperties = (wield.getModuleProperties("ZROP"));


            // Copies each known license parameter that is present in the module properties into
            // its plan index, converting by declared type. "unlimited" becomes 1000000 for Integer
            // and Long, which isViolated treats as no limit, but becomes false for Boolean.
            // Parameters missing from the properties are skipped and keep any earlier value in the
            // static map.
            for(Map.Entry<String,ZropParamDetails> entry:ZROPLicenseUtil.getZropLicParamMap().entrySet())
            {
                ZropParamDetails paramDetails = entry.getValue();
                if(zropCompProperties.containsKey(paramDetails.getZropParam()))
                {
                    String compValStr = zropCompProperties.getProperty(paramDetails.getZropParam()).trim();
                    switch(paramDetails.getDataType())
                    {
                        case Integer:
                            userPlan.put(paramDetails.getObjArrayIndex(),"unlimited".equalsIgnoreCase(compValStr)?1000000 : Integer.parseInt(compValStr));
                            break;
                        case Long:
                            userPlan.put(paramDetails.getObjArrayIndex(),"unlimited".equalsIgnoreCase(compValStr)? 1000000 : Long.parseLong(compValStr));
                            break;
                        case Boolean:
                            userPlan.put(paramDetails.getObjArrayIndex(),"unlimited".equalsIgnoreCase(compValStr) ? false :Boolean.parseBoolean(compValStr));
                            break;
                        default:
                            logger.log(Level.SEVERE,"New data type found while parsing {0} DataType : {1} ",new Object[]{entry.getKey(),paramDetails.getDataType().toString()});
                            break;
                    }
                }
            }
            // Derived entries are written after the parsed ones, so they override any property
            // mapped to the same index.
            userPlan.put(119,isHourlyscheduleallowed());
            userPlan.put(115,isAlertAllowed());
            // Index 14 holds the display-formatted expiry string or an i18n key.
            // getOrgPlanDetailsMap later converts it back to milliseconds.
            userPlan.put(14,getExpiryDate());
            userPlan.put(104, 1000000);
            userPlan.put(129, !getEdition().equals(Edition.Personal));
            userPlan.put(144, isAutoMLAllowed(zropCompProperties));
            // The quota at 159 follows the AutoML flag at 144: 1000000 when allowed, else 0. The
            // value is read as text, so a Boolean or a String "true" both work. 158 follows 145 in
            // the same way.
            userPlan.put(159,Boolean.parseBoolean(userPlan.getOrDefault(144,"false").toString())?1000000:0);
            userPlan.put(145, isCodeStudioAllowed(zropCompProperties));
            userPlan.put(158,Boolean.parseBoolean(userPlan.getOrDefault(145,"false").toString())?1000000:0);
        }
        catch(Exception e)
        {
            throw new ZROPLicenseException(ZROPReason.OTHER,e);
        }
    }

    /**
     * Only stamps the current time into index 22 of the shared plan map, which
     * getOrgPlanDetailsMap publishes as LAST_MODIFIED_TIME.
     */
    public Object[] getUserPlan()
    {
        userPlan.put(22, System.currentTimeMillis());
        return null;
    }

    /**
     * Fetches the org's plan and add-on quotas once and caches them in userPlanDet. It refetches
     * only while the cache is null or empty. A negative current ZUID, as when there is no user
     * session, falls back to the admin user id, and a dummy request carries the identity. On
     * failure the error is printed and the previous cache value, possibly null, is returned.
     */
    public HashMap<Integer, Object> getUserPlanDetails(){
        if(userPlanDet == null || userPlanDet.isEmpty()){
            try {

                long zuId = ZDBSecurityAPI.getZUID().longValue() < 0 ? ZROPUtil.getAdminUserId() : ZDBSecurityAPI.getZUID().longValue();
                ZDBRequest dummyReq = ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(),ZDBSecurityAPI.getEmailId(),"GETLICENSEDETAILS",zuId);
                userPlanDet = ZAOrgPlanAPI.getPlanNAddOnAllowedQuota(ZDBServiceOrgAPI.getServiceZSOID(zuId), dummyReq);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
        return userPlanDet;
    }
    /**
     * Edition.valueOf throws if the license type string is not an Edition constant name.
     */
    public Edition getEdition()
    {
        return Edition.valueOf(Wield.getInstance().getLicenseTypeString());
    }
    /**
     * Starts from the Wield user type. If the LicenseDetails module marks the user type as
     * "Extended", it is reported as E regardless.
     */
    public LicenseType getLicenseType(){
        LicenseType toReturn = LicenseType.valueOf(Wield.getInstance().getUserType());
        if(Wield.getInstance().getModuleProperties("LicenseDetails")!=null&&"Extended".equals(Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("licenseusertype"))){
            toReturn=LicenseType.E;
        }
        return toReturn;
    }

    public String getLicenseID(){
        Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
        // Falls back to "0" when the LicenseDetails module or its LicenseID is absent.
        String toReturn = (licenseDetails != null&& licenseDetails.containsKey("LicenseID"))?licenseDetails.getProperty("LicenseID"):"0"; // NO I18N
        return toReturn;
    }

    public boolean isPaidEdtion() {
        return getEdition().equals(Edition.Enterprise) || getEdition().equals(Edition.Professional) || getEdition().equals(Edition.Standard);
    }

    /**
     * 1000 is a sentinel for perpetual or expired licenses, which have no countdown. Paid editions
     * use Wield's evaluation days, and the others use days until the trial end time.
     */
    public long getEvaluationDaysLeft(){
        long expiryDays = (isPerpetualLicense()||isLicenseExpired()) ? 1000: (isPaidEdtion()?Wield.getInstance().getEvaluationDays():getExpiryDaysLeftForFreeEd());
        logger.log(Level.INFO,"Days left {0}",new Object[]{expiryDays});
        return expiryDays;
    }

    public String getCustomerName(){
        return Wield.getInstance().getCompanyName();
    }

    /**
     * Reads BUILDNUMBER from conf/build_info.properties one directory above the working directory.
     * If the file cannot be read, the error is printed and "-" is returned.
     */
    public String getLicenseVersion() {

        String filename = System.getProperty("user.dir") + File.separator + '.' + '.' + File.separator + "conf" + File.separator + "build_info.properties";
        Properties buildProps = new Properties();
        try {
            buildProps.load(new FileInputStream(new File(filename)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((buildProps != null && buildProps.getProperty("BUILDNUMBER") != null) ? buildProps.getProperty("BUILDNUMBER") : "-"); // NO I18N
    }

    /**
     * Appends the renewal hint, skipped for OEM builds, and the usage note with the server URL to
     * the given body, then mails the org admin. A send failure is printed and not rethrown, so
     * callers treat the mail as sent.
     */
    public void sendLicenseExpiryMail(String body) throws Exception{
        I18NMap i18n = I18NAPI.get(null, null, null, null);
        String productName = ZADomainAPI.getProductName();
        String serverUrl = ZDBUtil.getServerPath(true);
        String adminAddress = ZDBUtil.getOrgAdminEmailId();
        String subject = i18n.g("zrop.license.expiry.subject");
        if(!ZDBUtil.IS_OP_OEM)
        body += i18n.f("zrop.license.mail.warningmsgeval", new Object[]{i18n.g("zrop.links.js.license_renewal")});
        body += i18n.f("zrop.license.exceed.note", new Object[]{serverUrl, productName});
        try{
            ZDBMailUtil.send(subject, body, adminAddress, null, adminAddress, true, true, null, null, null, null);
            logger.log(Level.INFO, "License Expired Notification mail sent to the Admin user Successfully");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML table with one row per category that is both enabled and violated, showing
     * allowed and used counts. It mails the admin only when at least one row was added. The flag
     * reset at the end is overwritten by isLicenseViolated, which sets licVioMailSent to true
     * right after this returns.
     */
    public void sendLicenseViolationMail() throws Exception{
        I18NMap i18n = I18NAPI.get(null, null, null, null);
        String productName = ZADomainAPI.getProductName();
        String serverUrl = ZDBUtil.getServerPath(true);
        String sub = i18n.g("zrop.license.exceed.subject");
        String body = i18n.f("zrop.license.exceed.message", new Object[]{productName});
        Map<String, ZROPLicenseCategory> category = this.getLicenseCategoriesForApplication();
        String tabularCol = "<table width=\"600\" border=\"4\" align=\"center\"><tr> <th style=\"color:white;background-color:grey\">"+i18n.g("zrop.license.js.components")+
          "</th><th style=\"color:white;background-color:grey\">"+
		i18n.g("zrop.license.js.allowedusage")+"</th><th style=\"color:white;background-color:grey\">"+i18n.g("zrpt.pricing.js.notification.cur_usage")+"</th></tr>";
        int totalViolatedObjs = 0;
        for(ZROPLicenseCategory licCategObj : category.values()){
            if(licCategObj.isEnabled() && licCategObj.isViolated()){
                tabularCol += "<tr><td align=center>" + i18n.g(licCategObj.getDisplayNameI18NKey()) + 
                "</td><td align=center>" + licCategObj.getLicenseCount() + 
                "</td><td style=\"color:red\" align=center>" + licCategObj.getUsedCount() + "</td></tr>";
                totalViolatedObjs++;
            }
        }
        tabularCol += "</table>";
        body += tabularCol + "\n\n\n\n" + i18n.f("zrop.license.exceed.note", new Object[]{serverUrl, productName});
        String adminAddress = ZDBUtil.getOrgAdminEmailId();
        try{
            if (totalViolatedObjs > 0) {
                ZDBMailUtil.send(sub, body, adminAddress, null, adminAddress, true, true, null, null, null, null);
            }
            licVioMailSent = false;
            logger.log(Level.INFO, "Usage Exceed Notification mail to the Admin user Successfully");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getExpiryDate(){
        return getExpiryDate("EEE, MMM dd, yyyy", Locale.ENGLISH);
    }
    /**
     * Only the Personal edition disallows hourly schedules. The result is stored at plan index 119
     * by the constructor.
     */
    public boolean isHourlyscheduleallowed(){
            return !getEdition().equals(Edition.Personal);
    }

    /**
     * AutoML is allowed when the AUTOML property is "true" or the edition is Enterprise. Otherwise
     * it is allowed only if the first license mapping for feature 144 has the value "true", which
     * is the trial path also used by getFeatureExpiryInDays.
     */
    public boolean isAutoMLAllowed(Properties zropCompProperties){

        String val = zropCompProperties.getProperty("AUTOML");
        boolean isAutoMLAllowed=val!=null && "true".equals(val.trim());
        if(!isAutoMLAllowed && !getEdition().equals(Edition.Enterprise)){
            LicenseMappingManager licManager = LicenseMappingManager.getInstance();
            Collection<LicenseMapping> mlTrail = licManager.getMappingsByFeatureId(144L);
            if(!mlTrail.isEmpty()){
                final LicenseMapping mlMapping = mlTrail.stream().findFirst().get();
                if (mlMapping.getComponentValue() != null && "true".equals(mlMapping.getComponentValue().trim())){
                    isAutoMLAllowed=true;
                }

            }

        }else{
            isAutoMLAllowed=true;
        }
        return isAutoMLAllowed;
    }

    /**
     * Code Studio is allowed when the CODE_STUDIO property is "true" or the edition is Enterprise.
     * There is no trial fallback, unlike AutoML.
     */
    public boolean isCodeStudioAllowed(Properties zropCompProperties){

        String val = zropCompProperties.getProperty("CODE_STUDIO");
        boolean isCodeStudioAllowed = val != null && "true".equals(val.trim());

        if(isCodeStudioAllowed == true || getEdition().equals(Edition.Enterprise)){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Returns a quota rather than a flag: 0 for Personal, and the 1000000 unlimited value for
     * every other edition.
     */
    public int isAlertAllowed(){
            return getEdition().equals(Edition.Personal) ? 0 : 1000000;
    }

    /**
     * True whenever Wield reports any AMS expiry value. isAMSLicense further requires the AMS
     * module to exist.
     */
    public boolean isAMSAllowed(){
        return Wield.getInstance().getAMSExpiry() != null;
    }
    public String getAMSExpiryDate(){
        return getAMSExpiryDate("EEE, MMM dd, yyyy", Locale.ENGLISH);
    }
    public String getPrimaryEmail(){
       Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
       // An empty string when there is no primary contact. getLicenseDetails uses that to omit the
       // EMAIL row.
       String toReturn = (licenseDetails != null && licenseDetails.getProperty("PrimaryContact")!=null)?licenseDetails.getProperty("PrimaryContact"):""; // NO I18N
       return toReturn;
    }
    
    public boolean isAMSLicense(){
        // Relies on the "Not Supported" sentinel returned when the AMS module or expiry is
        // missing.
        return !getAMSExpiryDate().equals("Not Supported");
    }

    /**
     * Returns "Not Supported" without AMS data, the never-expires i18n key for "never", or the
     * formatted date otherwise. An empty expiry string also leaves "Not Supported".
     */
    public String getAMSExpiryDate(String pattern, Locale locale){
        String toReturn = "Not Supported";
        if(Wield.getInstance().getModuleProperties("AMS") != null && Wield.getInstance().getAMSExpiry() != null){
            String amsExpiryDate = Wield.getInstance().getAMSExpiry();
            if(amsExpiryDate!=null && !amsExpiryDate.isEmpty()){
                if("never".equalsIgnoreCase(amsExpiryDate)){
                toReturn = "zrpt.schsettings.js.warnmail.never";
                }else{
                   toReturn = getDateToDisplay(amsExpiryDate, pattern, locale);
                }
            }
        }
        return toReturn;
    }
    /**
     * A license counts as expired only when its type is F and its edition is Professional or
     * Standard. No date is compared here.
     */
    public boolean isLicenseExpired(){
	    return ((getLicenseType() == LicenseType.F) && (getEdition() == Edition.Professional || getEdition() == Edition.Standard));
    }
    /**
     * Perpetual licenses return the never-expires key and expired ones return an expired-message
     * key. Otherwise the date comes from Wield for paid editions or from the trial end for others,
     * and is formatted with the pattern. The Jira plugin on Standard edition always reports
     * never-expires.
     */
    public String getExpiryDate(String pattern, Locale locale){
        String toReturn = "zrpt.schsettings.js.warnmail.never";
        if(!isPerpetualLicense() && !isLicenseExpired()){
            String expiryDate = isPaidEdtion() ? Wield.getInstance().getEvaluationExpiryDate() : getExpiryDateForFreeEd().toString();
            if(expiryDate!=null && !"never".equalsIgnoreCase(expiryDate)){
                toReturn = getDateToDisplay(expiryDate, pattern, locale);
            }
            if(ZDBUtil.isJIRASW_OP_PLUGIN && getEdition().equals(Edition.Standard)) {
                toReturn = "zrpt.schsettings.js.warnmail.never"; // No I18N
                logger.log(Level.INFO, "Setting NEVER_EXPIRES license for JIRA quicksetup plugin");
            }
            logger.log(Level.INFO, "License data returning - {0}", new Object[]{toReturn});
            return toReturn;
        }
        else {
           return isPerpetualLicense()? toReturn:"zr.share.js.privatelink_expired";
        }
    }
    /**
     * Expired takes precedence over violated. The violated check uses the cached flag and does not
     * rescan categories.
     */
    public LicenseState getLicenseState(){
        LicenseState licState = LicenseState.Stable;
        if(isLicenseExpired()){
            licState = LicenseState.Expired;
        }
        else if(isLicenseViolated()){
            licState = LicenseState.Violated;
        }
        return licState;
    }

    // Multi-language support is read from the IS_MULTI_LANG flag of the ZROP module properties.
    public boolean isMultiLanguageSupported(){
        boolean toReturn = false;
        if(Wield.getInstance().getModuleProperties("ZROP").getProperty("IS_MULTI_LANG")!=null)
        {
            toReturn = Boolean.valueOf(Wield.getInstance().getModuleProperties("ZROP").getProperty("IS_MULTI_LANG"));
        }
        return toReturn;
    }

    /**
     * Parses UP_EMAILSCHCOUNT unconditionally, so a missing property throws NumberFormatException.
     * Enabled for Enterprise on non-APLUS builds, or for a positive count other than the unlimited
     * value. Example: 50 gives true, while 1000000 on Standard gives false.
     */
    public boolean isEmailSchLicEnabled() {
        boolean toReturn = false;
        Long emailSchCount = Long.parseLong(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_EMAILSCHCOUNT"));
        if((APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition() && !ZDBUtil.IS_APLUS_BUILD) || (emailSchCount > 0 && emailSchCount != 1000000)) {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Enabled when UP_READONLYUSER_COUNT exists and parses to a positive number.
     */
    public boolean isROLicEnabled() {
        String roUser = Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_READONLYUSER_COUNT");
        if (roUser!=null && Long.parseLong(roUser) > 0)
            return true;
        else
            return false;
    }

    public boolean isSDPSupported(){
        return true;
    }

    public boolean isSCPSupported(){
        return true;
    }

    /**
     * Accepts dates split by "-" or by spaces, as produced by getExpiryDateForFreeEd in "MM dd
     * yyyy" form. The first three tokens are joined with "/" and parsed by the Date(String)
     * constructor, which reads them as month/day/year, then formatted with the pattern and locale.
     * Fewer than three tokens throws. Null or "never" yields null.
     */
    private String getDateToDisplay(String date, String pattern, Locale locale){
        String toReturn = null;
        if(date!=null && !"never".equalsIgnoreCase(date)){
            String[] tokens = date.indexOf("-") != -1 ? date.split("-") : date.split(" ");
            String dateStr = tokens[0].trim()+"/"+tokens[1].trim()+"/"+tokens[2].trim();
            Date dt = new Date(dateStr);
            SimpleDateFormat sdf = new SimpleDateFormat (pattern, locale);
            toReturn = sdf.format(dt);
        }
        return toReturn;
    }

    /**
     * Refreshes the categories as a side effect, which also resets isLicenseViolated. The email in
     * the details section is redacted.
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append(":::::::::::::::ZROP License Details::::::::::::"); //NO OUTPUTCHECK
        builder.append(":::::  LICENSE VIOLATED: "+isLicenseViolated()+" ::::::::::"); //NO OUTPUTCHECK
        builder.append("\n --------------------Details------------------ \n"); //NO OUTPUTCHECK
        builder.append(getMaskedLicenseDetails());
        builder.append("\n --------------------License Categories------------------ \n"); //NO OUTPUTCHECK
        builder.append(getLicenseCategoriesForApplication());
        builder.append("\n --------------------Addons------------------ \n"); //NO OUTPUTCHECK
        builder.append(getLicenseAddons());
        builder.append("\n::::::::::::::::::::::::::::::::::::::::::::::::");
        return builder.toString();
    }

    /**
     * Copies the details so the redacted EMAIL replaces the entry only in the copy used for
     * logging.
     */
    private Map<String,ZROPLicDetailComp> getMaskedLicenseDetails(){
        Map<String,ZROPLicDetailComp> details = new LinkedHashMap<>(getLicenseDetails());

        if (details.containsKey("EMAIL")) {
            String email = details.get("EMAIL").getValue();
            details.put("EMAIL",new ZROPLicDetailComp("EMAIL","zropt.js.license.primarycontact",ZDBUtil.redactEmailForLogging(email),false));
        }
        return details;
    }
    /**
     * Return Key value pairs for the License Details 
     * like name and value of type<String,ZroplicDetailComp>
     * for example ("EDITION","<edition value>")
     * Customer Name
     * Primary Contact
     * Edition
     * Licence Type
     * Evaluation Days Left
     * Expiry Date
     * Version
     * AMS Expiry Date
     * @return 
     */
    public Map<String,ZROPLicDetailComp> getLicenseDetails(){
         Map<String,ZROPLicDetailComp> toReturn = new LinkedHashMap<>();
         ZROPLicDetailComp custName = new ZROPLicDetailComp("CUSTOMER_NAME","zropt.js.license.customer.name",getCustomerName(),false);
         ZROPLicDetailComp edition = new ZROPLicDetailComp("EDITION","zrpt.license.js.edition",getEdition().getI18nKey(),true);
         ZROPLicDetailComp licenseType = new ZROPLicDetailComp("LICENSE_TYPE","zropt.js.license.type",getLicenseType().getI18nKey(),true);
         ZROPLicDetailComp expiryDate = new ZROPLicDetailComp("EXPIRY_DATE","zropt.js.license.expiry.date",getExpiryDate(),isNeverExpiredLicense());
         ZROPLicDetailComp evalDaysLeft = new ZROPLicDetailComp("EVALUATION_DAYS_LEFT","zropt.license.eval.days.left",Long.valueOf(getEvaluationDaysLeft()).toString(),false);
         ZROPLicDetailComp amsExpiryDate = new ZROPLicDetailComp("AMS_EXPIRY_DATE","zropt.js.license.ams.expiry.date",getAMSExpiryDate(),false);
         ZROPLicDetailComp version = new ZROPLicDetailComp("VERSION","zropt.js.license.version",getLicenseVersion(),false);
         if(isIssuedLicense())
            toReturn.put(custName.getName(),custName);
        if(!getPrimaryEmail().isEmpty()) {
            ZROPLicDetailComp primaryContact = new ZROPLicDetailComp("EMAIL","zropt.js.license.primarycontact",getPrimaryEmail(),false);
            toReturn.put(primaryContact.getName(),primaryContact);
        }
        if(!isLicenseExpired()){
            toReturn.put(edition.getName(),edition);
            toReturn.put(licenseType.getName(),licenseType);
        }
        if(!isPerpetualLicense())
            toReturn.put(evalDaysLeft.getName(),evalDaysLeft);
        toReturn.put(expiryDate.getName(),expiryDate);
        toReturn.put(version.getName(),version);
        if(isAMSLicense() && ZROPLicenseUtil.isApplicableFrAMSWarning())
            toReturn.put(amsExpiryDate.getName(),amsExpiryDate);
        boolean isPluginCheck=ZROPLicenseUtil.getIsPluginEnabled();
        if(isPluginCheck) {
            ZROPLicDetailComp isPlugin = new ZROPLicDetailComp("ISPLUGIN", "zropt.license.isplugin", String.valueOf(isPluginCheck), false);
            toReturn.put(isPlugin.getName(), isPlugin);
        }
        if(getEdition().equals(Edition.Standard)){
            String allowedConns = ZROPLicenseUtil.getAllowedConnectors();
            ZROPLicDetailComp allowedConnectors = new ZROPLicDetailComp("ALLOWED_CONNECTORS","zropt.license.allowedconnectors",allowedConns,false);
            if(allowedConns != null && !(allowedConns.trim().equals("")))
                toReturn.put(allowedConnectors.getName(),allowedConnectors);
        }
         return toReturn;
    }

    /**
     * Personal is always perpetual. Otherwise the Wield expiry must be "never" and the type must
     * be R.
     */
    public boolean isPerpetualLicense(){
        return ( "never".equalsIgnoreCase( Wield.getInstance().getEvaluationExpiryDate() ) && getLicenseType() == LicenseType.R ) || (getEdition().equals(Edition.Personal)) ;
    }
    /**
     * Broader than isPerpetualLicense: any "never" expiry or an F type counts. It only decides
     * whether the expiry value is treated as an i18n key.
     */
    public boolean isNeverExpiredLicense(){
        return "never".equalsIgnoreCase(Wield.getInstance().getEvaluationExpiryDate()) || getLicenseType() == LicenseType.F ;
    }
    /**
     * Issued means type R or E, and only these show the customer name.
     */
    public boolean isIssuedLicense(){
        return ( getLicenseType() ==LicenseType.R ) || (getLicenseType() ==LicenseType.E) ;
    }

    public Map<String,ZROPLicenseCategory> getLicenseCategoriesForApplication(){
        return getLicenseCategoriesForApplication(true);
    }
    /**
     * Get the License categories Information
     * like License Category Name,UsedCount,AllowedCount
     *
     * @return
     */
    public Map<String,ZROPLicenseCategory> getLicenseCategoriesForApplication(boolean isCheckForViolation){
        licCategObjs = getLicenseCategories(-1L, isCheckForViolation);
        isLicenseViolated = false;
        for(ZROPLicenseCategory licCateg : licCategObjs.values())
        {
            if(licCateg.canCheckForViolation() && licCateg.isViolated())
            {
                logger.log(Level.SEVERE, "Violated License category : " + licCateg);
                isLicenseViolated = true;
                break;
            }
        }
        return licCategObjs;
    }
    /**
     * Get the License categories Information
     * like License Category Name,UsedCount,AllowedCount
     *
     * @return
     */
    public Map<String,ZROPLicenseCategory> getLicenseCategories(Long zuId, boolean isCheckForViolation){
        Map<String,ZROPLicenseCategory> licenseCategories = new LinkedHashMap<>();
        try{
            // Updates the last-modified stamp in the shared plan map on every scan.
            userPlan.put(22, System.currentTimeMillis());
            HashMap<Integer,Object> userPlanDet = this.getUserPlanDetails();

            Object[] usageReport = ZROPLicenseUtil.getUserResourcesInfo(zuId, isCheckForViolation);
            HashMap<Integer, Object> currentUserDet = new HashMap<>();
            // Used counts keyed by their position in the usage report
            for(int iterator = 0; iterator < usageReport.length; iterator++){
                 currentUserDet.put(iterator,usageReport[iterator]);
            }
            Map<Integer,Integer> dbObjToIndexMap = ZROPLicenseUtil.getdbObjTypetoIndexMap();
            ArrayList<Object[]> dbObjDetails = ZROPLicenseUtil.getObjectTypeUsage(zuId);
            for (Object[] reports : dbObjDetails) { // <ObjectType,Count>
                if(dbObjToIndexMap.containsKey((Integer)reports[0])){ // might be possible, we need this object type in license info
                    currentUserDet.put(dbObjToIndexMap.get((Integer)reports[0]),(Long)reports[1]); //Integer index,Long usedcount                
                }
            }
        
            currentUserDet.put(13,ZROPLicenseUtil.getSchImpcount(zuId)); 
            
            // Node allowances are written into the cached quota map. Without a multi-server
            // license, one node is allowed. Example: 2 configured app servers against an allowance
            // of 1 makes that category violated.
            userPlanDet.put(91,ZROPLicenseUtil.isMultiServerLicenseEnabled() ? (long)MultiAppLicenseManager.getInstance().getAllowedNodesCount() : 1);
            currentUserDet.put(92,MultiAppLicenseManager.getInstance().getConfiguredNodesCount());          
            
            userPlanDet.put(93,ZROPLicenseUtil.isMultiServerLicenseEnabled() ? (long)MultiAppLicenseManager.getInstance().getAllowedNodesCount() : 1);
            currentUserDet.put(94,ControllerLicenseManager.getInstance().getConfiguredNodesCount());        
            
            for(ZROPLicCategMetaData licCategMetaData :  ZROPLicCategMetaData.values()){
                // A missing used count counts as 0. Values may be Long or Integer and are widened
                // to long.
                long usedCount = currentUserDet.get(licCategMetaData.getUsedCountObjectIndex()) != null ? 
                        (currentUserDet.get(licCategMetaData.getUsedCountObjectIndex()) instanceof Long ? 
                        (Long) currentUserDet.get(licCategMetaData.getUsedCountObjectIndex()) : 
                        ((Integer) currentUserDet.get(licCategMetaData.getUsedCountObjectIndex())).longValue()) : 0;
                // An allowed index of -1 means no allowance, so the count is 0 and any use marks
                // the category as violated.
                long licenseCount = licCategMetaData.getAllowedCountObjectIndex() != -1? 
                        (userPlanDet.get(licCategMetaData.getAllowedCountObjectIndex()) instanceof Long ? 
                        (Long) userPlanDet.get(licCategMetaData.getAllowedCountObjectIndex()) : 
                        ((Integer) userPlanDet.get(licCategMetaData.getAllowedCountObjectIndex())).longValue()) : 0;

                boolean skipLicCategory = isCheckForViolation && ((licCategMetaData.toString().equals(ZROPLicCategMetaData.MailSchedule.name()) && !APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled()) 
                        || (licCategMetaData.toString().equals(ZROPLicCategMetaData.Rows.name()) && !APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()));
         
                if(!skipLicCategory) {

                    ZROPLicenseCategory licCategObj = new ZROPLicenseCategory(licCategMetaData.toString(),licCategMetaData.getDisplayNameI18NKey(),licenseCount ,usedCount,
                            licCategMetaData.isEnabled(),licCategMetaData.canCheckForViolation(),licCategMetaData.isEnableForUser());
                    licCategObj.setDescription( licCategMetaData.getDescriptionI18NKey() );
                    licenseCategories.put(licCategObj.getName(),licCategObj);
                }
            }
            
            // Viewer sessions for published content get their own category. "unlimited" maps to
            // 1000000, so it is never violated.
            if(ZROPLicenseUtil.isPublishUserLicense()) {
                ZROPLicenseCategory publishUserCategory = new ZROPLicenseCategory("PublishUser", "zrop.license.publishuser", 
                                                                                  Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS").equalsIgnoreCase("unlimited") ? 1000000 : Long.parseLong(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS")),
                                                                                  ZROPLicenseUtil.getUsedPublishSessionCount(), true, true, false);
                licenseCategories.put(publishUserCategory.getName(), publishUserCategory);
            }
           
            // For Standard or Personal on APLUS builds, the allowed count is 0 and the used count
            // is the number of unsupported connectors, standalone plus within workspaces. Any
            // unsupported connector therefore violates it. Standalone ones are not counted for
            // Personal.
            if ((this.getEdition().equals(Edition.Standard) || this.getEdition().equals(Edition.Personal)) && ZDBUtil.IS_APLUS_BUILD) {
                ArrayList<String> allowedConnList=ZROPLicenseUtil.getAllowedConnectorsList();
                ArrayList<Long> notAllowedConnectors =null;
                if(!APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()){
                    notAllowedConnectors= ZROPLicenseUtil.getFullDeletionDBIDList(allowedConnList,getEdition()); //standalone
                }
                ArrayList<ArrayList<String>> notAllowedConnInWS=ZROPLicenseUtil.getListOfUnsupportedConnectorsWithinWorkspace(allowedConnList,-1L); //within-workspace
                Long notAllowedCountStandalone = notAllowedConnectors==null ? 0L : Long.valueOf(notAllowedConnectors.size());
                Long notAllowedCountWithinInWS=Long.valueOf(notAllowedConnInWS.size());
                ZROPLicenseCategory allowedConnCategory = new ZROPLicenseCategory("ALLOWED_CONNECTORS","zropt.license.allowedconnectors",0,notAllowedCountStandalone+notAllowedCountWithinInWS,true,true,false);
                licenseCategories.put(allowedConnCategory.getName(),allowedConnCategory);
            }

            // The read-only user category is stored under the key "Viewers", not under its own
            // category name, so lookups by name must use that key.
            if(APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(null,null)){
                ZROPLicenseCategory roUserCategory = new ZROPLicenseCategory("UP_READONLYUSER_COUNT","zrpt.common.js.ro_user",
                        Long.parseLong(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_READONLYUSER_COUNT")),ZROPLicenseUtil.getUsersList("Viewer",new Integer[]{1}).size(),true,true,false);
                licenseCategories.put("Viewers",roUserCategory); // NO I18N
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return licenseCategories;
    }

    /**
     * Scans with violation skips applied and collects localized names. The returned list is the
     * shared field, so the next call clears it under any caller still holding it.
     */
    public ArrayList<String> getViolatedCategs(){
        licCategObjs = this.getLicenseCategories(-1L, true);
        violatedCategs.clear();
        I18NMap i18n = I18NAPI.get(null, null, null, null);
        for(ZROPLicenseCategory licCateg : licCategObjs.values()){
            if(licCateg.canCheckForViolation() && licCateg.isViolated())
            {
                violatedCategs.add(i18n.g(licCateg.getDisplayNameI18NKey()));
            }
        }
	return violatedCategs;
    }

    /**
     * Get the active license Addons Information
     * @return
     */
    public Map<String,ZROPLicenseAddon> getLicenseAddons(){
        licAddons = new LinkedHashMap<>();
        try{
           
            HashMap<Integer, Object> userPlanDet = this.getUserPlanDetails();
            for(ZROPLicAddonMetaData licAddon :  ZROPLicAddonMetaData.values()){
                ZROPLicenseAddon licAddonObj = new ZROPLicenseAddon(licAddon.toString(), licAddon.getDisplayNameI18NKey(), (boolean) userPlanDet.get(licAddon.getAllowedCountObjectIndex()));
                licAddonObj.setDescription( licAddon.getDescriptionI18NKey() );
                licAddons.put(licAddonObj.getName(),licAddonObj);
            }
            
            // Multi-language support addon, taken from the ZROP module properties
            ZROPLicenseAddon licAddonObj = new ZROPLicenseAddon("IS_MULTI_LANG","zrop.license.multilanguagesupported",isMultiLanguageSupported());
            licAddons.put(licAddonObj.getName(),licAddonObj);
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return licAddons;
    }
    
    /**
     * Formats the trial end time as "MM dd yyyy", the space-separated form that getDateToDisplay
     * splits.
     */
    private String getExpiryDateForFreeEd(){
        
        long trialEndTime = ZROPLicenseUtil.getTrialEndTime(getEdition());
        DateFormat formatter = new SimpleDateFormat("MM dd yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trialEndTime);
        String dateFormat = formatter.format(calendar.getTime());
        return dateFormat;
    }
    
    /**
     * Whole days until the trial end, truncated toward zero by the integer division. Example: 2.5
     * days left gives 2, and after the end the result is negative. Returns 0 if reading the trial
     * end fails.
     */
    public int getExpiryDaysLeftForFreeEd(){
        try{

            long currentTime = System.currentTimeMillis();
            long trialEndTime = ZROPLicenseUtil.getTrialEndTime(getEdition());
            Date currentDate = new Date(currentTime);
            Date trialEndDate = new Date(trialEndTime);
            int days = (int)((trialEndDate.getTime() - currentDate.getTime()) / (1000*60*60*24));
            return days;
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }
    
    public ZROPLicenseExpiryState getLicenseExpiryState(){
        return new ZROPLicenseExpiryState();
    }

    /**
     * Uses the old edition and license type saved in the old-license file when it can be read.
     * Otherwise it returns the default message.
     */
    public LicenseExpiryMessage getLicenseExpiryMessage(){
        Properties oldLicInfoProperties = zropLicense.getOldLicenseProperties();
        if(oldLicInfoProperties != null){
            Edition edition = Edition.valueOf(oldLicInfoProperties.getProperty("oldEdition"));
            LicenseType licType = LicenseType.valueOf(oldLicInfoProperties.getProperty("oldLicType"));
            return new LicenseExpiryMessage(edition,licType);
        }
        return new LicenseExpiryMessage();
    }
    
    /**
     * Re-reads the file on every call. If the read fails, the error is printed and the last
     * successfully read properties, possibly null, are returned.
     */
    public Properties getOldLicenseProperties(){
        try{
            oldLicenseProperties = ZROPLicenseUtil.readFileAsProperties(new File(OLD_LICENSE_PROPERTIES));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return oldLicenseProperties;
    }
    
    /**
     * Fixed language "en" and country "IN", with no variant.
     */
    public String[] getDefaultLocaleInfo(){
        String lang = "en";
        String countryCode = "IN";
        return new String[]{lang,countryCode,null};
    }

    /**
     * Repackages the shared plan map for the plan APIs. PLANS copies indices as they are, with
     * defaults for a few. ADDONS maps add-on keys to different plan indices, as the inline notes
     * show. TRIAL is always empty. The expiry string at index 14 is converted back to
     * milliseconds.
     */
    public HashMap<String, Object> getOrgPlanDetailsMap(){
        HashMap<String, Object> configMap = new HashMap<>();
        configMap.put("PLAN_ID", userPlan.get(0));
        configMap.put("PROFILE_ID", userPlan.get(99));
        configMap.put("EXPIRY_DATE", ZROPLicenseUtil.getMilliSecondsFromDate((String) userPlan.get(14)));
        configMap.put("FREQUENCY", userPlan.getOrDefault(15, ZAStoreConstants.BillingFrequency.None.getValue()));
        configMap.put("LAST_MODIFIED_TIME", userPlan.getOrDefault(22, -1L));
        
        HashMap<Integer, Object> planFeatureDetailsMap = new HashMap<>();
        planFeatureDetailsMap.put(108, userPlan.get(108));
        planFeatureDetailsMap.put(107, userPlan.get(107));
        planFeatureDetailsMap.put(101, userPlan.get(101));
        planFeatureDetailsMap.put(104, userPlan.get(104));
        planFeatureDetailsMap.put(103, userPlan.get(103));
        planFeatureDetailsMap.put(105, userPlan.get(105));
        planFeatureDetailsMap.put(106, userPlan.get(106));
        planFeatureDetailsMap.put(111, userPlan.get(111));
        planFeatureDetailsMap.put(112, userPlan.get(112));
        planFeatureDetailsMap.put(113, userPlan.get(113));
        planFeatureDetailsMap.put(114, userPlan.get(114));
        planFeatureDetailsMap.put(116, userPlan.get(116));
        planFeatureDetailsMap.put(117, userPlan.get(117));
        planFeatureDetailsMap.put(118, userPlan.get(118));
        planFeatureDetailsMap.put(119, userPlan.get(119));
        planFeatureDetailsMap.put(124, userPlan.get(124));
        planFeatureDetailsMap.put(128, userPlan.get(128));
        planFeatureDetailsMap.put(125, userPlan.get(125));
        planFeatureDetailsMap.put(102, userPlan.get(102));
        planFeatureDetailsMap.put(109, userPlan.get(109));        
        planFeatureDetailsMap.put(110, userPlan.get(110));
        planFeatureDetailsMap.put(115, userPlan.get(115));
        planFeatureDetailsMap.put(129, userPlan.get(129));
        planFeatureDetailsMap.put(121, userPlan.getOrDefault(121, 5));
        planFeatureDetailsMap.put(122, userPlan.get(122));
        planFeatureDetailsMap.put(120, userPlan.get(120));
        planFeatureDetailsMap.put(123, userPlan.get(123));
        planFeatureDetailsMap.put(139,userPlan.getOrDefault(139,true));
        planFeatureDetailsMap.put(142,userPlan.getOrDefault(142,true));
        planFeatureDetailsMap.put(143,userPlan.getOrDefault(143,true));
        planFeatureDetailsMap.put(141,userPlan.getOrDefault(141,true));//Allowed Entities per category
        planFeatureDetailsMap.put(135, userPlan.getOrDefault(135,true));//Dashboards per view Limit Map
        planFeatureDetailsMap.put(144,userPlan.getOrDefault(144,false));
        planFeatureDetailsMap.put(159,userPlan.getOrDefault(159,0));
        planFeatureDetailsMap.put(145,userPlan.getOrDefault(145,false));
        planFeatureDetailsMap.put(158,userPlan.getOrDefault(158,0));


        HashMap<Integer, Object> addOnFeatureDetailsMap = new HashMap<>();
        addOnFeatureDetailsMap.put(108, userPlan.get(108));       //Folder Level Permission
        addOnFeatureDetailsMap.put(107, userPlan.get(107));       //Folder Level Role Based Permission
        addOnFeatureDetailsMap.put(106, userPlan.get(19));        //Jasper Enabled
        addOnFeatureDetailsMap.put(111, userPlan.get(31));        //Manage QT Enabled
        addOnFeatureDetailsMap.put(112, userPlan.get(112));       //Resize Grid Image
        addOnFeatureDetailsMap.put(113, userPlan.get(39));        //Private View Enabled
        addOnFeatureDetailsMap.put(114, userPlan.get(41));        //Rest API Enabled
        addOnFeatureDetailsMap.put(116, userPlan.getOrDefault(45,1000)); //Shared Filter Enabled
        addOnFeatureDetailsMap.put(117, userPlan.get(47));        //My Filter Enabled
        addOnFeatureDetailsMap.put(118, userPlan.get(49));        //SSH Enabled
        addOnFeatureDetailsMap.put(119, userPlan.get(51));
        addOnFeatureDetailsMap.put(124, userPlan.get(60));        //HR SETUP
        addOnFeatureDetailsMap.put(128, userPlan.get(62));        //PIVOT/SPREADSHEET ENABLED
        addOnFeatureDetailsMap.put(125, userPlan.get(125));       //sharedFilterConditionGroup
        addOnFeatureDetailsMap.put(102, userPlan.get(4));         //SKIP_LOAD_RESULTS_PER_VIEW
        addOnFeatureDetailsMap.put(109, userPlan.get(109));       //PARALLEL_IMPORT_ENABLED
        addOnFeatureDetailsMap.put(115, userPlan.get(115));       //ALERT ALLOW
        addOnFeatureDetailsMap.put(129, userPlan.get(129));
        addOnFeatureDetailsMap.put(25, userPlan.get(25));
        addOnFeatureDetailsMap.put(28, userPlan.get(28));

        configMap.put("PLANS", planFeatureDetailsMap);
        configMap.put("ADDONS", addOnFeatureDetailsMap);
        configMap.put("TRIAL", new HashMap<>());
        return configMap;
    }

    /**
     * Each kind of node is violated when more than one node is configured and either the edition
     * is not Enterprise or the extra-server count is below the configured nodes minus one.
     * Example: Enterprise with UP_ADD_APPSERVER_COUNT 1 and 3 app servers gives 1 < 2, so it is
     * violated. Both checks use the same property. A parsing failure is logged and returns what
     * was computed before it.
     */
    public boolean isMultiServerViolated(Map<String, String> licProperties) {
        boolean appServerViolated = false, cstoreViolated = false;
        try {
            appServerViolated = (MultiAppLicenseManager.getInstance().getConfiguredNodesCount() > 1) && (!Edition.valueOf(licProperties.get("EDITION")).equals(Edition.Enterprise) || (Integer.parseInt(licProperties.get("UP_ADD_APPSERVER_COUNT")) < MultiAppLicenseManager.getInstance().getConfiguredNodesCount() - 1));
            cstoreViolated = (ControllerLicenseManager.getInstance().getConfiguredNodesCount() > 1) && (!Edition.valueOf(licProperties.get("EDITION")).equals(Edition.Enterprise) || (Integer.parseInt(licProperties.get("UP_ADD_APPSERVER_COUNT")) < ControllerLicenseManager.getInstance().getConfiguredNodesCount() - 1));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting isEnterpriseLicenseViolated {0}", new Object[]{e.getMessage()});            
        }
        
        return appServerViolated || cstoreViolated;
    }

    /**
     * Clears the expiry guards, including the static near-expiry flag, so validation may mail
     * again. It reports whether a near-expiry mail was sent. The violation guard is not reset, so
     * a pending violation mail still goes out only once.
     */
    public boolean sendNotificationToAdmin(){
        licExpMailSent = false;
        licAbtToExpMailSent = false;
        isLicExpMailSentSuccessfully = false;
        this.isLicenseViolated(true);
        return isLicExpMailSentSuccessfully;
    }
    
    /**
     * Update License components details 
     * @param licenseId the license id to update components details.
     */
    public void updateLicenseComponentsDetailsInDB(Long licenseId) {
    	 try {
    		 LicenseMappingManager licManager = LicenseMappingManager.getInstance();
        	
             Map<String, ZROPLicenseCategory> licenseCategories = ZROPLicense.getInstance().getLicenseCategories(-1L, false);
             licManager.components.stream()
             .filter(licenseCategories::containsKey)
             .forEach(componentName -> {
                 ZROPLicenseCategory category = licenseCategories.get(componentName);
                 licManager.getComponentIdByName(componentName)
                          .ifPresent(componentId -> licManager.addMapping(licenseId, componentId,componentName.equals("ALLOWED_CONNECTORS") ? String.join(",", ZROPLicenseUtil.getAllowedConnectorsList()) :
                            String.valueOf(category.getLicenseCount()))
                );
             });
    	 }catch(Exception e) {
             logger.log(Level.SEVERE,"Exception in updating license components details ", e); 
    	 }
    }
    
    /**
     * Update License details
     * @return license id of the inserted row or -1 in case of exception.
     */
    public Long updateLicenseDetailsINDB() {
		try {
			LicenseMappingManager licManager = LicenseMappingManager.getInstance();
			ZROPLicense license = ZROPLicense.getInstance();

			String username = Optional.ofNullable(ZAAccountsUtil.getCurrentUser())
					.map(user -> user.getContactEmail()).orElse("admin");

			Long id = licManager.addLicense(license.getLicenseType().toString(), license.getEdition().toString(),
					license.getEvaluationDaysLeft(), license.getAMSExpiryDate(), license.getExpiryDate(),
					new Timestamp(System.currentTimeMillis()), username);
			return id;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating license  details ", e);
			return -1L;
		}
    }
       /**
        * Get the latest applied OPLicense with the given validity.
        *
        * @return latest OPLicense list
     */
     private static List<OPLicense> getLatestLicense(boolean isValid) {
    int condition = (isValid) ? 1 : 0;
	try {
	    return new ArrayList<>(LicenseMappingManager.getInstance().getROLicEntityManager().getAll(1,
		    () -> new SortColumn("ZROPLicenseList", "APPLIED_AT", false),
		    () -> new Criteria(new Column("ZROPLicenseList", "LICENSE_VALIDITY"), "zr.share.js.privatelink_expired", condition)));
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception while fetching latest active OPLicense", e);
	    return new ArrayList<>();
	}
}

           /**
         * Update the appliedBy value of the latest license.
         *
         * @param isValid whether the latest valid license is updated.
         * @param appliedBy value from request parameter.
         */
    public void updateAppliedBy(boolean isValid, String appliedBy) {
	List<OPLicense> licList = getLatestLicense(isValid);
    LicenseMappingManager.getInstance().updateAppliedByForLicInDB(licList, appliedBy);
    }

    /**
     * The id of the most recently applied license with that validity, or -1 when there is none.
     */
    public Long getLatestLicenseId(boolean isValid) {
	return getLatestLicense(isValid).stream().findFirst().map(OPLicense::getId).orElse(-1L);
    }

    /**
     * Shared base for categories and addons. Construction fails unless both the name and the
     * display i18n key are non-empty.
     */
    private static abstract class ZROPAbstractObject{
        String name;
        String displayNameI18NKey;
        String description;
        
        public ZROPAbstractObject(String name,String displayNameI18NKey) throws InstantiationException{
            if(name == null || name.isEmpty() || displayNameI18NKey == null || displayNameI18NKey.isEmpty()){
                throw new InstantiationException("Invalid name or displayName i18n key  passed for instantiation");
            }
            this.name = name;
            this.displayNameI18NKey = displayNameI18NKey;
        }
        
        public String getDescription()
        {
            return description;
        }
        
        public void setDescription( String description )
        {
            this.description = description;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDisplayNameI18NKey() {
            return displayNameI18NKey;
        }
        
        @Override
        public String toString(){
            return " name : "+name ; //NO OUTPUTCHECK
        }
    }
    
    /**
     * An on/off license feature shown with its i18n display name.
     */
    public static class ZROPLicenseAddon extends ZROPAbstractObject{
        
        boolean enabled = false;
       
        public ZROPLicenseAddon(String name,String displayNameI18NKey,boolean isEnabled) throws InstantiationException{
            super(name,displayNameI18NKey);
            enabled = isEnabled;
            
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        @Override
        public String toString(){
            return super.toString()+" , enabled : "+enabled+"\n"; // NO OUTPUTCHECK
        }
        
    }
    
    /**
     * One counted license resource: allowed versus used. The constructor flags control whether it
     * is displayed, checked for violations and shown to users.
     */
    public static class ZROPLicenseCategory extends ZROPAbstractObject{
        long licenseCount; // 1000000 - unlimited
        long usedCount;
        boolean isEnabled;

        boolean isEnabledForUser;
        boolean canCheckForViolation;

        public ZROPLicenseCategory(String name,String displayNameI18NKey,long allowedCount,long usedCount,boolean isEnabled, boolean canCheckForViolation, boolean isEnabledForUser) throws InstantiationException{
            super(name,displayNameI18NKey);
            this.licenseCount = allowedCount;
            this.usedCount = usedCount;
            this.isEnabled = isEnabled;
            this.isEnabledForUser = isEnabledForUser;
            this.canCheckForViolation = canCheckForViolation;
        }

        public boolean isEnabledForUser() {
            return isEnabledForUser;
        }

        public boolean canCheckForViolation() {
            return canCheckForViolation;
        }

        /**
         * This constructor leaves licenseCount at 0, so any positive used count makes isViolated
         * true.
         */
        public ZROPLicenseCategory(String name,String displayNameI18NKey,long usedCount) throws InstantiationException{
            super(name,displayNameI18NKey);
            this.usedCount = usedCount;
        }

        /**
         * The unlimited value is shown as an i18n key instead of the number.
         */
        public String getLicenseCountForView(){
            return getLicenseCount() != 1000000 ? String.valueOf(getLicenseCount()) : "zrop.license.unlimited";
        }
        public long getLicenseCount() {
            return licenseCount;
        }

        public void setLicenseCount(int licenseCount) {
            this.licenseCount = licenseCount;
        }

        public long getUsedCount() {
            return usedCount;
        }

        public void setUsedCount(int usedCount) {
            this.usedCount = usedCount;
        }

        public boolean isEnabled(){
            return isEnabled;
        }
        
        /**
         * Over the limit only when usage strictly exceeds the allowance. Example: allowed 10 and
         * used 10 is fine, used 11 is violated, and allowed 1000000 is never violated.
         */
        public boolean isViolated(){
            if(getLicenseCount() == 1000000){
                return false;
            }
            else
                return (getUsedCount() > getLicenseCount()) ;
        }
        
        /**
         * Builds the JSON for one category with the display name localized for the request's
         * locale.
         */
        public JsonObject getJsonObject(ZDBRequest zdbRequest){ 
            I18NMap i18n = I18NAPI.get(zdbRequest);
            JsonObject toReturn = new JsonObject();
            toReturn.addProperty("name",getName());
            toReturn.addProperty("licenseCount",getLicenseCount());
            toReturn.addProperty("usedCount",getUsedCount());
            //License Components I18N Diplay name.
            toReturn.addProperty("displayName",i18n.g(getDisplayNameI18NKey()));
            return toReturn;
        }
        
        @Override
        public String toString(){
            return super.toString()+", licenseCount :"+licenseCount+", usedCount : "+usedCount+"\n"; // NO OUTPUTCHECK
        }
    }
    
    
    public static class ZROPUserUsageReportCategory extends ZROPAbstractObject{
        long usedCount;

        public ZROPUserUsageReportCategory(String name,String displayNameI18NKey,long usedCount) throws InstantiationException{
            super(name,displayNameI18NKey);
            this.usedCount = usedCount;
        }

        public long getUsedCount() {
            return usedCount;
        }

        public void setUsedCount(int usedCount) {
            this.usedCount = usedCount;
        }

        @Override
        public String toString(){
            return super.toString()+", usedCount : "+usedCount+"\n"; // NO OUTPUTCHECK
        }
    }
    
    /**
     * Chooses expiry message keys by the old edition and license type read from the old-license
     * file. The no-argument form uses the default messages.
     */
    public static class LicenseExpiryMessage{
        ExpiryMessageForEdition expiryMessageForEdition;
        LicenseType licType;
        
        public LicenseExpiryMessage(){
            expiryMessageForEdition = ExpiryMessageForEdition.Default;
        }
        
        public LicenseExpiryMessage(Edition edition,LicenseType licenseType){
            licType=licenseType;
            if(edition.equals(Edition.Professional)){
                expiryMessageForEdition = ExpiryMessageForEdition.Professional;
            }
            else if(edition.equals(Edition.Personal)){
                expiryMessageForEdition = ExpiryMessageForEdition.Personal;
            }
        }
        
        public ExpiryMessageForEdition getExpiryMsgObj(){
            return expiryMessageForEdition;
        }
        
        /**
         * Default messages ignore the license type. Edition-specific messages are looked up by it.
         */
        public String getExpiredMessage(){
            return expiryMessageForEdition != ExpiryMessageForEdition.Default ?
            expiryMessageForEdition.getMsgI18NKey(licType) :  expiryMessageForEdition.getDefaultMsgKey();
        }
        
        public String getNoteMsg(){
            return expiryMessageForEdition != ExpiryMessageForEdition.Default ?
            expiryMessageForEdition.getNote(licType) :  expiryMessageForEdition.getDefaultNote();
        }

        /**
         * A null, T or E type asks for an extension, F asks for a free license, and any other type
         * asks for a renewal.
         */
        public String getRequestLicMessage(){
            if(licType == null || licType == LicenseType.T || licType == LicenseType.E){
                return "zrop.license.request.ext"; // NO I18N
            }
            else if(licType == LicenseType.F){
                return "zrop.license.request.free"; // NO I18N
            }
            else{
                return "zrop.license.request.renewal"; // NO I18N
            }
        }
    }

    /**
     * States of License Expiry (No mail will be sent depending upon these states,
     * it's responsibility of caller of this method)
     */
    public static class ZROPLicenseExpiryState{
        ExpiryState state = ExpiryState.Clear;
        Long daysLeft ;


		/**
		 * Classifies urgency from the evaluation days left. When AMS warnings apply, only the AMS
		 * countdown is used: under 7 days is AMSCritical, negative is AMSVeryCritical, and 7 or
		 * more leaves Clear. Otherwise, with days left: 0 is VeryCritical, 15–30 is Reminder, 7–14
		 * is Warning, and other values under 7, including negatives, are Critical. Anything over
		 * 30, including the 1000 sentinel, stays Clear.
		 */
		public ZROPLicenseExpiryState() {

			long daysLeft = ZROPLicense.getInstance().getEvaluationDaysLeft();
			this.daysLeft = daysLeft;
			if (ZROPLicense.getInstance().isAMSLicense() && ZROPLicenseUtil.isApplicableFrAMSWarning()) {
			    int daysleftInAMS = ZROPLicenseUtil.daysLeftInAMS();
			    if (daysleftInAMS < 7 && daysleftInAMS >= 0) {
				this.state = ExpiryState.AMSCritical;
			    } else if (daysleftInAMS < 0) {
				this.state = ExpiryState.AMSVeryCritical;
			    } 
			} else if (daysLeft == 0 ) {
			    this.state = ExpiryState.VeryCritical;
			} else if (daysLeft <= 30 && daysLeft >= 15) {
			    this.state = ExpiryState.Reminder;
			} else if ( daysLeft < 15 && daysLeft >= 7) {
			    this.state = ExpiryState.Warning;
			} else if (daysLeft < 7) {
			    this.state = ExpiryState.Critical;
			}
			
			// Re-arms the near-expiry mail once days left move off the thresholds that
			// isLicenseViolated mails on, 10 and at most 1. Example: after the 10-day mail, the
			// flag clears at 9 days.
			if (ZROPLicense.licAbtToExpMailSent && daysLeft > 1 && daysLeft != 10) {
			    ZROPLicense.licAbtToExpMailSent = false;			
			}

		}
        
        public ExpiryState getState(){
            return state;
        }
        
        /**
         * Negative counts are clamped to 0, which keeps an overdue evaluation in the "1 or fewer
         * days" mail branch.
         */
        public Long getDaysLeft(){
	    return (this.daysLeft >= 0) ? this.daysLeft : 0L;
        }
    }
    
    /**
     * A single license detail entry (name, its i18n key and value)
     * used in <code> getLicenseDetails </code>
     */
    public static class ZROPLicDetailComp{
        String name;
        String nameI18NKey;
        String value;
        boolean isValueI18NKey;

        /**
         * The value is HTML-escaped when the object is built, so getValue always returns escaped
         * text, including i18n keys and the email that getMaskedLicenseDetails redacts.
         */
        public ZROPLicDetailComp(String name,String nameI18NKey,String value,boolean isValueI18NKey){
            this.name = name;
            this.nameI18NKey = nameI18NKey;
            this.value = StringEscapeUtils.escapeHtml3(value);
            this.isValueI18NKey = isValueI18NKey;
        }

        public String getName() {
            return name;
        }

        public String getNameI18NKey() {
            return nameI18NKey;
        }

        public String getValue() {
            return value;
        }

        public boolean isValueI18NKey() {
            return isValueI18NKey;
        }
        
        @Override
        public String toString(){
            return " name : "+name+", value : "+value+"\n"; // NO OUTPUT CHECK
        }
    }
    
}
