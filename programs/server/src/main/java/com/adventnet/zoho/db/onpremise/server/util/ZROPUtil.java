/*
 * Static helpers for the on-premise server's org, user and sign-in setup. They create the default
 * org and per-product orgs under a partner org, add, update and delete SAML and JWT authentication
 * for those orgs, move or delete users between orgs, and apply org and auth-domain policies such
 * as idle logout. Several methods switch the current IAM user for the duration of an IAM call, for
 * example to the hidden partner admin for role-5 callers, and then put the previous user back.
 * Other helpers query the PRODUCTINFO and SAMLINFO tables, write SAML service provider metadata,
 * build embed URLs from EmbedURL.json, edit the IAM YAML configuration, and start and watch a
 * headless browser process. Shared static state: the persistence handle, the cached embed-URL JSON
 * and the shutdown-hook flag.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.JWTAuthentication;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.RequestParameter;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.clientapi.imageLibrary.ZAImageLibraryUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPSamlHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.JWTConstants;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthClientGrantDetails;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.chs.core.ChromeBrowser;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.framework.chromeheadless.ZRChromeHeadlessExporter;
import com.zoho.reports.global_notification.ZRGenericNotification;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.org.user.ZAOrgUsersCache;
import com.zoho.resource.ResourceException;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.RebrandHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZROPUtil
{
    /**
     * Service org id that the static block passes to ZDBPersistenceUtil.getPersistence to obtain
     * the shared persistence handle.
     */
    public static final String ZROP_SERVICE_ORG_ID = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;

    public static final String ORG_ADMIN_USER_ID_KEY = "zrop.org.admin.user.id";
    public static final String ORG_ID_KEY= "zrop.org.id";

    private static final String ZROPORG = "ZROPORG";
    private static Logger logger = Logger.getLogger(ZROPUtil.class.getName());

    /**
     * Set to true by the first caller of runScriptToStartChrome that reaches hook registration, so
     * at most one browser shutdown hook is added per JVM however often the browser is restarted.
     */
    private static final AtomicBoolean CHROME_SHUTDOWN_HOOK_REGISTERED = new AtomicBoolean(false);

    public static  String separator =  File.separator;
    public static final String ME_PKEY_NAME = "aa_rsapubkey.pem";
    /**
     * Path server.home/conf/SAML/ME/aa_rsapubkey.pem, read by getPublicKey. StringBuilder(String)
     * throws NullPointerException for a null argument, so server.home must be set before this
     * class initialises or loading fails.
     */
    public static final String ME_PUBLIC_KEY = new StringBuilder (System.getProperty("server.home")).append(separator).append("conf").append(separator).append("SAML").append(separator).append("ME").append(separator).append(ME_PKEY_NAME).toString();
    public static final String ME_PRODUCT_INFO = new StringBuilder (System.getProperty("server.home")).append(separator).append("conf").append(separator).append("productInfo.yaml").toString();

    private static String appPropsFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"app.properties";
    public static final String ME_ALGORITHM = "RSA";
    /**
     * Name, display name and domain of the default org that createDefaultOrg creates; DEFAULT_USER
     * becomes its admin and contact.
     */
    public static final String DEFAULT_ORG = "OPORG";
    public static final String DEFAULT_DOMAIN = "op.com";
    public static final String DEFAULT_USER = "op+admin@zaop.com";
    /**
     * Older login of the default org admin; getDefaultOrgId falls back to it when DEFAULT_USER
     * can't be found.
     */
    public static final String DEFAULT_USER_OLD = "op+admin@op.com";

    public static final String PROD_STRUCT = "IS_PROD_STRUCT_CREATED";
    /**
     * Hidden partner admin created by createOrgAdmin; role-5 callers act as this user for SAML
     * changes, and getPartnerOrgId reads its org in the default build.
     */
    public static final String PARTNER_ADMIN = "hidden+partner+admin@op.com";
    public static final String PARTNER_ADMIN_PWD = "<PARTNER_ADMIN_PASSWORD>";
    public static final String EXCLUDE_HIDDEN_ADMIN_USERS = "admin@op.com";
    public static final String EXCLUDE_HIDDEN_ADMIN_USERS_ZAOP = "admin@zaop.com";

    /**
     * Role value given to the hidden partner admin in createOrgAdmin, and the USER_ROLE filter of
     * getOrgAdminUsersZuid.
     */
    public static final int ORG_ADMIN_USER_ROLE = 2;

    /**
     * Filled by the static block below; it stays null when the lookup fails, and deleteOrg and
     * getSAMLOrgId(String) then fail inside their own catch blocks and return false or -1.
     */
    public static Persistence persistence = null;
    private static String home = System.getProperty("user.dir");
    /**
     * Resolved against user.dir at class load as user.dir/../conf/EmbedURL.json, so it depends on
     * the directory the server process was started from.
     */
    public static final String EMBEDURL_JSON_FILE = home + File.separator + ".." + File.separator + "conf" + File.separator + "EmbedURL.json";
    /**
     * Last parsed EmbedURL.json; loadEmbedURLJson replaces it on a successful read and returns the
     * previous value when reading fails.
     */
    private static JSONObject urls = null;

    public static final String SERVER_DIR = System.getProperty("server.dir");
    /**
     * Root folder for user-import summary files; createImportResponseFile creates the CSV and
     * Active Directory subfolders under it on demand.
     */
    public static final String IMPORT_CSV_RESOPNSE_FIILE_DIR = SERVER_DIR + File.separator + "importUserStatus";
    public static final String AD_RESPONSE_DIR = IMPORT_CSV_RESOPNSE_FIILE_DIR + File.separator + "Active Directory";
    public static final String CSV_RESPONSE_DIR = IMPORT_CSV_RESOPNSE_FIILE_DIR + File.separator + "CSV";

    /**
     * Header row for import summary files; the data rows that follow carry the five columns in
     * this order.
     */
    public static final String IMPORT_SUMMARY_CSV_HEADER = "E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n";
    public static final int LOGINNAME_IDX = 0;
    public static final int DISPLAY_NAME_IDX = 1;
    public static final int ERRORMESSAGE_IDX = 2;
    public static final String SUCCESS_STATUS = "Imported";
    public static final String FAILURE_STATUS = "Failed";
    public static final String EXISTS_STATUS = "Already Exist";
    public static final String INVALID_EMAIL_MSG="Invalid Email Address";
    /**
     * Account id under which createOauthClientApp looks for existing portal OAuth clients.
     */
    public static final String SYSTEM_ZAID = "system";
    public static final String SYSTEM_ZUID = "system_zuid";
    /**
     * Client name that getOauthClient matches among the current user's approved OAuth clients.
     */
    public static final String APICLIENTNAME = "ZROPAPIClient";
    public static final String TICKET_IDLE_TIME_IN_MIN = "TICKET_IDLE_TIME_IN_MIN";
    /**
     * Evaluated once while the class initialises, so loading this class can wait for
     * checkConnection's connect and read timeouts of 5 s each when the network is down.
     */
    public static final boolean IS_INTERNET_AVAILABLE = checkConnection();
    /**
     * Immutable policy-name-to-value map that setDefaultPoliciesForORG writes to each org after
     * the MAX_USERS policy; it holds one entry, the photo view permission policy set to "0".
     */
    public static final Map<String, String> DEFAULTORGPOICIES = Map.ofEntries(Map.entry(OrgPolicy.Policy.ENFORCED_PHOTO_VIEW_PERMISSION.name(), "0"));

    /**
     * Static initialisers run in textual order, so this block runs after the constants above,
     * including the connectivity check. A failure is printed and not rethrown, leaving persistence
     * null.
     */
    static
    {
        try
        {
            persistence = ZDBPersistenceUtil.getPersistence(ZROP_SERVICE_ORG_ID);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Each property name from propertyNames(), which includes names from the defaults table,
     * becomes an object {"key": name, "value": value}. Order follows the Properties enumeration,
     * not insertion order; an empty Properties yields an empty array.
     */
    public static JsonArray propToJsonArray(Properties props)
    {
        Enumeration e = props.propertyNames();
        JsonArray array = new JsonArray();
        while (e.hasMoreElements())
        {
            JsonObject json = new JsonObject();
            String key = (String) e.nextElement();
            json.addProperty("key",key);
            json.addProperty("value",props.getProperty(key));
            array.add(json);
        }
        return array;
    }

    /**
     * Builds a one-time schedule string three minutes ahead in the form
     * "HH,mm_NONE_day_month_year". Hour, minute and date all come from the same shifted timestamp,
     * so 23:58 plus 3 minutes gives "00,01" together with the next day's date. Calendar.MONTH is
     * zero-based, so January appears as 0.
     */
    public static String getOneTimeSchedulerFormatForSampleDB() throws Exception
    {
        long timeStamp = System.currentTimeMillis();
        logger.log(Level.INFO, " timeStamp :"+timeStamp);
        long minutesToMillis = TimeUnit.MINUTES.toMillis(3);
        timeStamp += minutesToMillis;
        String hourformat24 = new SimpleDateFormat("HH:mm").format(new Date(timeStamp));
        String[] hourlyTime = hourformat24.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        String scheduledTime = hourlyTime[0]+","+hourlyTime[1]+"_NONE_"+calendar.get(Calendar.DATE)+"_"+calendar.get(Calendar.MONTH)+"_"+calendar.get(Calendar.YEAR);
        logger.log(Level.INFO,"scheduledTime :"+scheduledTime+" ### scheduledTime timeStamp :"+timeStamp);
        return scheduledTime;
    }

    /**
     * Reads the PEM file line by line, trims each line and joins them with "\n", keeping a
     * trailing newline. An empty file gives an empty string; a missing or unreadable file is
     * printed and null is returned.
     */
    public static String getPublicKey()
    {
        BufferedReader br = null;
        String publicKey = null;
        try
        {
            br = new BufferedReader(new FileReader(ME_PUBLIC_KEY));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null)
            {
                sb.append(line.trim());
                sb.append("\n");
                line = br.readLine();
            }
            if(sb != null && !sb.equals(""))
            {
                publicKey = new String(sb.toString());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(br != null)
                {
                    br.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        logger.log(Level.INFO,"[getPublicKey] publicKey : "+publicKey);
        return publicKey;
    }

    /**
     * Runs the named query ZROPAllORGAdminZuid with USER_ROLE set to ORG_ADMIN_USER_ROLE and
     * returns its first result as an array, or null when the query throws.
     */
    public static Object[] getOrgAdminUsersZuid()
    {
        Object[] zuidArray = null;
        try
        {
            String qry = SQLQueryAPI.getSQLString("ZROPAllORGAdminZuid",new Object[][]{{"USER_ROLE",ORG_ADMIN_USER_ROLE}},true);
            zuidArray = SQLQueryAPI.getFirstResultAsArray(qry,null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return zuidArray;
    }

    /**
     * The configured contact string holds entries split by "|", each "number:label", where a "-"
     * in the label becomes ": ". For example "5550100:US-Toll" adds "US: Toll" followed by a tel:
     * link for 5550100. An entry without ":" throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static String getContactNumberHtml(ZDBRequest req) throws Exception
    {
        String contact = "<div class=\"zrop-contact-phone\"><svg class='zrop-icon__contactPhone svgIcons' elname='srchIcon'><use xlink:href='#ZR-phone'></use></svg>";
        String[] contactNumbers = ZADomainAPI.getContactNumber(req).split("\\|");
        for(int i=0; i< contactNumbers.length; i++)
        {
            String[] numbers= contactNumbers[i].split(":");
            String cNumber = numbers[0];
            String countryCode = numbers[1].replace("-",": ");
            contact = contact+"   "+countryCode+"  <a class='za-link-button' href='tel:"+cNumber+"'>"+cNumber+"</a>";
        }
        return contact;
    }

    /**
     * Selects all PRODUCTINFO columns for rows whose NAME equals productName; returns null when
     * the query throws.
     */
    public static DataObject getProductInfo(String productName)
    {
        DataObject prodObj = null;
        try
        {
            Table productInfoTbl = new Table("PRODUCTINFO");
            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Criteria prodInfoCrit = new Criteria(prodNameCol,productName, 0, true);
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));
            prodObj = DataAccess.get(sql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return prodObj;
    }

    /**
     * Any exception from the first lookup counts as not found, so the older default login is tried
     * next; exceptions from that second lookup propagate, and if it returns null getZOID throws
     * NullPointerException.
     */
    public static long getDefaultOrgId() throws Exception {
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        User user = null;
        try{
            user = userAPI.getUser(ZROPUtil.DEFAULT_USER);
        }
        catch(Exception ex)
        {
            user = null;
        }
        if(user == null)
        {
            user = userAPI.getUser(ZROPUtil.DEFAULT_USER_OLD);
        }
        return user.getZOID();
    }

    /**
     * The admin user is chosen by build type, checked in this order: the
     * ZDBUtil.isJIRASW_OP_PLUGIN build uses the primary admin's email, an accounts-separate build
     * uses the login "admin", and any other build uses the hidden partner admin. Lookup failures
     * become IllegalStateException; isAccountsSeparateBuild runs a query on every call.
     */
    public static long getPartnerOrgId() throws IAMException{
        if(ZDBUtil.isJIRASW_OP_PLUGIN){
            UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
            User user = null;

            try{
                String adminEmailId = ZROPUtil.getAdminUserEmail();
                user  = userAPI.getUser(adminEmailId);
            }
            catch (Exception ex){
                logger.log(Level.INFO, "Not able to get partnerOrgId for Jira software plugin build. Reason : {0}", new Object[]{ex.getMessage()});
                throw new IllegalStateException("Not able to get PartnerOrgId", ex);
            }
            return user.getZOID();
        }
        if(isAccountsSeparateBuild()){
            UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
            User user = null;

            try{
                user = userAPI.getUser("admin");
            }
            catch(Exception ex)
            {
                logger.log(Level.INFO, "Not able to get PartnerOrgId. Reason : {0}", new Object[]{ex.getMessage()});
                throw new IllegalStateException("Not able to get PartnerOrgId", ex);
            }

            return user.getZOID();
        }
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        User user = null;
        try{
            user = userAPI.getUser(ZROPUtil.PARTNER_ADMIN);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Not able to get PartnerOrgId. Reason : {0}",new Object[]{ex.getMessage()});
            throw new IllegalStateException("Not able to get PartnerOrgId", ex);
        }
        return user.getZOID();
    }

    /**
     * Joins PRODUCTINFO.ID to SAMLINFO.PROD_ID and keeps rows matching both the product name and
     * the SAML instance id; returns null when the query throws.
     */
    public static DataObject getProductInfo(String productName, String instanceId)
    {
        DataObject prodObj = null;
        try
        {
            Table productInfoTbl = new Table("PRODUCTINFO");
            Table samlInfoTbl = new Table("SAMLINFO");
            String[] baseCol = new String[]{"ID"};
            String[] refCol = new String[]{"PROD_ID"};

            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            Column instanceIdCol = new Column("SAMLINFO","INSTANCE_ID");

            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin = new Join(productInfoTbl,samlInfoTbl,baseCol,refCol,2);
            sql.addJoin(prodInfoJoin);
            Criteria prodInfoCrit = new Criteria(prodNameCol,productName, 0, true);
            prodInfoCrit = prodInfoCrit.and(new Criteria(instanceIdCol,instanceId, 0, true));
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));
            prodObj = DataAccess.get(sql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return prodObj;
    }

    /**
     * Order matters: the org must exist before its policies are set and before users can be moved
     * into it. The generated admin password is stored encrypted as op.admin.default.user.pass.
     * Non-admin users of the partner org are then moved in, and the idle-logout policy is applied
     * when zrop.idlelogout.enable is on. Returns true or throws.
     */
    public static boolean createDefaultOrg(long partnerOrgId) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();

        String password = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
        long defaultOrg = orgAPI.addPartnersOrg(partnerOrgId,DEFAULT_ORG,DEFAULT_ORG,DEFAULT_DOMAIN,DEFAULT_USER,password,DEFAULT_USER,DEFAULT_USER,false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] defaultOrg : "+defaultOrg);

        setDefaultPoliciesForORG(defaultOrg);

        ZDBUtil.updateOrInsertSysPropValue("op.admin.default.user.pass",EARUtil.encrypt(password));

        boolean userMoveStatus = moveUsersToOrg(partnerOrgId,defaultOrg);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] userMoveStatus : "+userMoveStatus);

        if(AppResources.getBoolean("zrop.idlelogout.enable")) {
            updateDomainPolicy(defaultOrg, DEFAULT_USER);
        }
        return true;
    }

    /**
     * Runs the setup only once: for the partner admin, when the IS_PROD_STRUCT_CREATED setting is
     * not "true", and outside the ZDBUtil.isJIRASW_OP_PLUGIN build. Any exception stores "false"
     * so a later call retries; createOrgAdmin reuses an existing hidden admin on such a retry.
     * Returns true only when this call did the setup.
     */
    public static boolean createProductStructure() throws Exception
    {
        try
        {
            if(ZDBUtil.isPartnerAdmin() && !Boolean.valueOf(ZDBGlobalSettings.get(PROD_STRUCT, "false")) && !ZDBUtil.isJIRASW_OP_PLUGIN)
            {
                long partnerOrgId = ZDBUtil.getOrgId();

                boolean partnerAdminStatus = createOrgAdmin(partnerOrgId);
                logger.log(Level.INFO, "[ZROPUtil - createProductStructure] partnerAdminStatus : " + partnerAdminStatus);

                boolean defaultOrgStatus = createDefaultOrg(partnerOrgId);
                logger.log(Level.INFO, "[ZROPUtil - createProductStructure] defaultOrgStatus : " + defaultOrgStatus);

                // The flag is stored before policy migration; migrateDefaultPolicies logs its own
                // errors, so a failure there does not reset the flag.
                setProdStructFlag("true");
                migrateDefaultPolicies();
                return true;
            }
        }
        catch(Exception ex)
        {
            setProdStructFlag("false");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Creates one more org for a product under the partner org and returns its details, including
     * the generated admin password in plain text under orgUserPass. The result of
     * checkForInactiveOrgs is not used here.
     */
    public static Properties createOrgForPartner(long partnerOrgId, Properties prodProps) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        String productName = prodProps.getProperty("productName");
        String orgName = productName;

        checkForInactiveOrgs(productName);

        Properties orgProps = new Properties();
        String domainName = null;
        String userMail = null;
        String pass = null;
        Long orgId = null;

        int count  = 0;

        // getInstanceCount returns the highest SAMLINFO.INSTANCE_ID for the product, or 0, and one
        // is added. For product "Desk" with highest instance 2 the count is 3, the domain
        // "desk3.com" and the admin login "op" + "desk3" + "admin" plus a fixed suffix; the org
        // name stays "Desk".
        count = getInstanceCount(productName);
        count = count>=0 ? count+1 : count;

        orgName = productName;
        productName = productName + count;
        productName = productName.toLowerCase();

        domainName = productName+".com";
        userMail   = "op"+productName+"admin@zaop.com";
        pass       = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());

        orgId = orgAPI.addPartnersOrg(partnerOrgId,orgName,orgName,domainName,userMail,pass,userMail,userMail,false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] orgId : "+orgId);

        setDefaultPoliciesForORG(orgId);

        orgProps.setProperty("orgName",orgName);
        orgProps.setProperty("orgId",String.valueOf(orgId));
        orgProps.setProperty("domainName",domainName);
        orgProps.setProperty("orgUser",userMail);
        orgProps.setProperty("orgUserPass",pass);
        orgProps.setProperty("instanceCount",""+count);

        // SAML fields are added only when a non-empty loginUrl was supplied; otherwise the plain
        // org properties are returned.
        if(prodProps.getProperty("loginUrl") != null && !prodProps.getProperty("loginUrl").isEmpty())
        {
            return addSAMLProps(orgProps,prodProps);
        }
        else
        {
            logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] orgId : {0}, orgName: {1}, domainName: {2}",new Object[]{orgId,orgName,domainName});
            return orgProps;
        }
    }

    /**
     * Sets the current user in both IAMUtil and ZAAccountsUtil; callers that switch users this way
     * must switch back themselves.
     */
    public static void changeCurrentUser(User user)
    {
        IAMUtil.setCurrentUser(user);
        ZAAccountsUtil.setCurrentUser(user);
    }

    /**
     * Copies the SAML endpoints and public key from the product properties into orgProps, fixing
     * the algorithm to RSA and the key name to ME_PKEY_NAME, and returns the same orgProps object
     * that it mutated.
     */
    private static Properties addSAMLProps(Properties orgProps ,Properties prodProps)
    {
        orgProps.setProperty("loginUrl",prodProps.getProperty("loginUrl"));
        orgProps.setProperty("logoutUrl",prodProps.getProperty("logoutUrl"));
        orgProps.setProperty("changePasswordURL",prodProps.getProperty("changePasswordURL"));
        orgProps.setProperty("algorithm",ME_ALGORITHM);
        orgProps.setProperty("publicKey",prodProps.getProperty("publicKey"));
        orgProps.setProperty("keyName",ME_PKEY_NAME);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] SAML - orgId : {0}, orgName: {1}",new Object[]{orgProps.getProperty("orgId"), orgProps.getProperty("orgName")});
        return orgProps;
    }

    public static String savSAMLImage(ZDBRequest request) throws Exception
    {
        ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
        // Images go to app.contextPath/zrop/images/SAMLimages.
        String destdir = AppResources.getProperty("app.contextPath")+File.separator+"zrop"+ File.separator +"images"+ File.separator +"SAMLimages";
        // Only the second uploaded item is stored, under a timestamped name so earlier images are
        // kept. With fewer than two items nothing is written and "" is returned.
        if(filesList.size() > 1)
        {
            String fileName = filesList.get(1).getFileName();
            // The suffix is the text after the last dot; a name without a dot yields the whole
            // name, which then fails the image check unless it is itself one of the allowed
            // suffixes. The check is case-insensitive and accepts png, jpg, jpeg, gif and bmp.
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (!fileSuffix.matches("(?i)png|jpe?g|gif|bmp")) {
                throw new Exception("Unsupported image type");
            }
            String destfile = "samlimg_" + System.currentTimeMillis() + "." + fileSuffix;
            File fileToWrite = ZDBFileUtil.createNewFile(destdir, destfile);
            ZDBFileUtil.copyFiles(filesList.get(1).getUploadedFile(), fileToWrite);
            return fileToWrite.getName();
        }
        return "";
    }

    /**
     * Recursive copy: directories are created with mkdir, so only one missing level is made per
     * call, and files replace existing targets. Each call catches its own exceptions, so a failure
     * on one entry is logged and its siblings are still copied.
     */
    public static void copyFolder(File sourceFolder, File destinationFolder) {
        try {
            if (sourceFolder.isDirectory()) {
                if (!destinationFolder.exists()) {
                    destinationFolder.mkdir();
                    logger.log(Level.INFO, "Directory created :: {0}",new Object[]{destinationFolder});
                }
                String[] files = sourceFolder.list();
                for (String file : files) {
                    File srcFile = new File(sourceFolder, file);
                    File destFile = new File(destinationFolder, file);
                    copyFolder(srcFile, destFile);
                }
            } else {
                Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.log(Level.INFO, "File copied :: {0}",new Object[]{ destinationFolder });
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception found  in copying folder images");
        }
    }

    /**
     * Stores securemode.default.value in the IAM YAML system configurations through
     * addPropertyToYaml.
     */
    public static void allowHttpsModeAlone(boolean allow) throws Exception{
        addPropertyToYaml("securemode.default.value",String.valueOf(allow));
    }

    /**
     * Returns "" for orgs whose display name is OPORG or ZROPORG; other orgs get "Active
     * Directory- " or "SAML- " followed by the upper-cased display name, depending on whether
     * ADImportUtil knows the name as an AD org. For example an AD org "Sales" gives "Active
     * Directory- SALES".
     */
    public static String getZROPServiceName(Long orgid) throws Exception{
        Object result = IAMProxy.getInstance().getOrgAPI().getOrg(orgid).getDisplayName();
        if(result != null && !result.toString().equals("OPORG") && !result.toString().equals(ZROPORG)){ //No I18N
            ADImportUtil adImportUtil = ADImportUtil.getInstance();
            boolean flag = adImportUtil.isADOrgName(result.toString(), orgid);
            if(flag) {
                return "Active Directory- "+result.toString().toUpperCase(); //No I18N
            } else {
                return "SAML- "+result.toString().toUpperCase(); //No I18N
            }
        }
        return "";
    }

    /**
     * Overload chain: an email is used to look up the acting user; -1 for zuid means no zuid was
     * given.
     */
    public static boolean updateDomainPolicy(long orgId, String email) {
        return updateDomainPolicy(orgId,email,-1);
    }

    public static boolean updateDomainPolicy(long orgId, long zuid) {
        return updateDomainPolicy(orgId,null,zuid);
    }

    public static boolean updateDomainPolicy(long orgId, String email, long zuid) {
        return updateDomainPolicy(orgId,email, zuid, null);
    }

    /**
     * Sets the idle-timeout policy on the org's default auth domain. When idle logout is disabled
     * it is skipped unless an explicit timeInMins is passed, which also overrides
     * zrop.idlelogout.time.mins. The email takes precedence over the zuid when choosing the acting
     * user.
     */
    public static boolean updateDomainPolicy(long orgId, String email, long zuid, String timeInMins) {
        if(!AppResources.getBoolean("zrop.idlelogout.enable")  && timeInMins == null ) {
            return false;
        }

        User currentUser = null;
        User user = null;
        AuthDomainAPI authDomainAPI = IAMProxy.getInstance().getAuthDomainAPI();

        if(email != null || zuid != -1) {
            currentUser = ZAAccountsUtil.getCurrentUser();
            try {
                // If the user lookup fails, the failure is logged and the policy update still runs
                // as the existing current user.
                user = email != null ? IAMProxy.getInstance().getUserAPI().getUser(email) : (zuid != -1 ? IAMProxy.getInstance().getUserAPI().getUser(zuid) : null);
                if(user != null) {
                    ZAAccountsUtil.setCurrentUser(user);
                }
            } catch (IAMException e) {
                logger.log(Level.SEVERE, "error while getting user {0}", email);
            }
        }

        try {
            // Only ResourceException is mapped to false; other runtime exceptions from the update
            // propagate after the finally block restores the user.
            authDomainAPI.updateAuthDomainPolicy(orgId, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), timeInMins != null ? timeInMins : AppResources.getInteger("zrop.idlelogout.time.mins").toString() );
            return true;
        } catch (ResourceException e) {
            logger.log(Level.SEVERE, "Error while update authdomain policy for orgId :{0} cause  :{1}", new Object[]{orgId, e.getCause()});
            return false;
        } finally {
            // The caller's user is restored whether or not the update succeeds.
            if(user != null) {
                ZAAccountsUtil.setCurrentUser(currentUser);
            }
        }


    }

    /**
     * Returns a path named usersimportresponse_<type>_<millis>.csv in the CSV or Active Directory
     * folder, creating the folders when missing; the file itself is not created here, and
     * wirteImportResponseFile writes it. Any other type returns null.
     */
    public static File createImportResponseFile(String importType) {
        File dir = new File(IMPORT_CSV_RESOPNSE_FIILE_DIR);
        String fileName = "usersimportresponse_"+importType +"_"+ (System.currentTimeMillis());
        File tempFile = null;
        String fileExtension =".csv";

        if (!dir.exists()) {
            dir.mkdir();
        }
        if(importType == "CSV") {
            File csvDir = new File(CSV_RESPONSE_DIR);
            if(!csvDir.exists()) {
                csvDir.mkdir();
            }
            try {
                tempFile = new File(CSV_RESPONSE_DIR+File.separator+fileName+fileExtension);
                // The new path is passed to ZDBFileUtil.deleteFileInScheduler with 1; an exception
                // there is logged and the path is still returned.
                ZDBFileUtil.deleteFileInScheduler(tempFile,1);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Can not create result file {0}", new Object[]{e.getCause()});
            }
        } else if(importType == "AD") {
            File adDir = new File(AD_RESPONSE_DIR);
            if(!adDir.exists()) {
                adDir.mkdir();
            }
            try {
                tempFile = new File(AD_RESPONSE_DIR+File.separator+fileName+fileExtension);
                ZDBFileUtil.deleteFileInScheduler(tempFile,1);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Can not create result file {0}", new Object[]{e.getCause()});
            }
        }
        return tempFile;
    }

    /**
     * Writes the whole summary through ZDBFileUtil.writeStringToTempFile; true on success, false
     * after logging any failure.
     */
    public static  boolean wirteImportResponseFile(File file, String data) {
        try {
            ZDBFileUtil.writeStringToTempFile(file,data);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "cannot write the data to file {0}", new Object[]{e.getCause()});
            return false;
        }
    }

    /**
     * Selects SAMLINFO rows joined to PRODUCTINFO with IS_ACTIVE false for the product name and
     * login URL, sorted on INSTANCE_ID; these are the rows left behind by deleteOrg. Returns null
     * when the query throws.
     */
    public static DataObject checkForInactiveOrgs(String productName, String loginUrl)
    {
        Properties orgProps = null;
        DataObject prodObj = null;
        try
        {
            Table productInfoTbl = new Table("PRODUCTINFO");
            Table samlInfoTbl = new Table("SAMLINFO");
            String[] baseCol = new String[]{"ID"};
            String[] refCol = new String[]{"PROD_ID"};
            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
            Column loginUrlCol = new Column("SAMLINFO","LOGIN_URL");
            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin = new Join(productInfoTbl,samlInfoTbl,baseCol,refCol,2);
            sql.addJoin(prodInfoJoin);
            Criteria prodInfoCrit = new Criteria(prodNameCol,productName, 0, true);
            prodInfoCrit = prodInfoCrit.and(new Criteria(isActiveCol,false, 0));
            Criteria inActiveCrit = new Criteria(loginUrlCol,loginUrl, 0);
            prodInfoCrit = prodInfoCrit.and(inActiveCrit);
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));

            Column instanceIdCol = new Column("SAMLINFO","INSTANCE_ID");
            SortColumn sortColumn = new SortColumn(instanceIdCol,false);
            sql.addSortColumn(sortColumn);

            prodObj = DataAccess.get(sql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return prodObj;
    }

    /**
     * Same query without the login URL filter, returning every inactive SAML row of the product.
     */
    public static DataObject checkForInactiveOrgs(String productName)
    {
        Properties orgProps = null;
        DataObject prodObj = null;
        try
        {
            Table productInfoTbl = new Table("PRODUCTINFO");
            Table samlInfoTbl = new Table("SAMLINFO");
            String[] baseCol = new String[]{"ID"};
            String[] refCol = new String[]{"PROD_ID"};
            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin = new Join(productInfoTbl,samlInfoTbl,baseCol,refCol,2);
            sql.addJoin(prodInfoJoin);
            Criteria prodInfoCrit = new Criteria(prodNameCol,productName, 0, true);
            prodInfoCrit = prodInfoCrit.and(new Criteria(isActiveCol,false, 0));
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));

            Column instanceIdCol = new Column("SAMLINFO","INSTANCE_ID");
            SortColumn sortColumn = new SortColumn(instanceIdCol,false);
            sql.addSortColumn(sortColumn);

            prodObj = DataAccess.get(sql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return prodObj;
    }

    /**
     * Role 5 callers are switched to the hidden partner admin for the IAM calls and switched back
     * afterwards. orgProps must hold a numeric orgId or Long.parseLong throws. With idle logout
     * enabled, the org's contact user becomes the acting user for the domain policy update.
     */
    public static boolean addOrgSAMLAuth(Properties orgProps) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();

        User user = IAMUtil.getCurrentUser();
        boolean issecondaryadmin = user.getUserRole()==5 ? true : false;

        if(issecondaryadmin) {
            changeCurrentUser(IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.PARTNER_ADMIN));
        }

        boolean status = orgAPI.addOrgSAMLAuth(Long.parseLong(orgProps.getProperty("orgId")),orgProps.getProperty("loginUrl"),
                orgProps.getProperty("logoutUrl"),orgProps.getProperty("changePasswordURL"),
                orgProps.getProperty("publicKey"),orgProps.getProperty("algorithm"),false);

        if(AppResources.getBoolean("zrop.idlelogout.enable") && orgProps.getProperty("orgId") != null) {
            updateDomainPolicy(Long.parseLong(orgProps.getProperty("orgId")),
                    orgAPI.getOrg(Long.parseLong(orgProps.getProperty("orgId"))).getOrgContact());
        }

        if(issecondaryadmin) {
            changeCurrentUser(user);
        }

        return status;
    }

    /**
     * Updates the org's SAML configuration from the same property keys that addOrgSAMLAuth reads
     * and returns the IAM status.
     */
    public static boolean updateOrgSAMLAuth(Properties orgProps) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();

        boolean status = orgAPI.updateOrgSAMLAuth(Long.parseLong(orgProps.getProperty("orgId")),orgProps.getProperty("loginUrl"),
                orgProps.getProperty("logoutUrl"),orgProps.getProperty("changePasswordURL"),
                orgProps.getProperty("publicKey"),orgProps.getProperty("algorithm"),false, true);

        return status;
    }

    public static boolean deleteOrgSAMLAuth(long orgId) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();

        User user =  ZAAccountsUtil.getCurrentUser();
        // Role 5 users act as the hidden partner admin for the deletion, and their own user is set
        // back afterwards.
        if(user.getUserRole()==5){
            ZAAccountsUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.PARTNER_ADMIN));
        }

        try {
            return orgAPI.deleteOrgSAMLAuth(String.valueOf(orgId));
        } finally {
            if(user.getUserRole()==5){
                ZAAccountsUtil.setCurrentUser(user);
            }
        }
    }

    /**
     * Starts from the org's existing JWT settings, or new ones, and overwrites only the settings
     * whose keys are present in orgProps; JWT is always enabled. An algorithm equal to RS256 in
     * any case selects RS256; any other value selects HS256.
     */
    public static boolean updateOrgJWTAuth(Properties orgProps, List<RequestParameter> customParams, List<RequestParameter> deletedParams) throws Exception {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        String zaid = orgProps.getProperty("orgId");
        JWTAuthentication authentication = orgAPI.getJWTAuthentication(zaid);
        if(authentication == null) {

            authentication = new JWTAuthentication();
        }

        if(orgProps.containsKey("displayName")) {
            authentication.setDisplayName(orgProps.getProperty("displayName", "JWT Authentication"));
        }

        authentication.setEnabled(true);

        if(orgProps.containsKey("loginUrl")) {
            authentication.setLoginURL(orgProps.getProperty("loginUrl", ""));
        }

        if(orgProps.containsKey("logoutUrl")) {
            authentication.setLogoutURL(orgProps.getProperty("logoutUrl", ""));
        }

        if(orgProps.containsKey("algorithm")) {
           String alg = orgProps.getProperty("algorithm", "HS256");
           authentication.setAlgorithm("RS256".equalsIgnoreCase(alg)  ? JWTConstants.JWTAlgs.RS256 : JWTConstants.JWTAlgs.HS256);
        }

        if (orgProps.containsKey("key")){
            authentication.setSecretKey(orgProps.getProperty("key", ""));
        }

        // Saved through the org API first and then mirrored into the "saml" auth domain; if the
        // mirror step throws, the org-level change is already stored.
        boolean status = orgAPI.updateJWTAuthentication(zaid, authentication, customParams, deletedParams);

        syncJWTAuthToAuthDomain(zaid,authentication, customParams, deletedParams);

        return status;
    }

    /**
     * Removes JWT both from the org and from the "saml" auth domain, returning the org API's
     * status.
     */
    public static boolean deleteOrgJWTAuth(long orgId) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        String zaid=String.valueOf(orgId);

        boolean status = orgAPI.deleteJWTAuthentication(zaid);

        Util.authDomainAPI.deleteJWTConfiguration(zaid, "saml");

        return status;
    }

    /**
     * Copies enabled state, URLs, algorithm and key into an auth-domain JWT configuration. Deleted
     * and custom parameters go in separate calls: deleted only gives one call with deletions,
     * custom only one call with additions, both give a delete call then an add call, and neither
     * gives one call with no parameter lists so the other settings are still written.
     */
    private static void syncJWTAuthToAuthDomain(String zaid, JWTAuthentication authentication, List<RequestParameter> customParams, List<RequestParameter> deletedParams) throws IAMException {
        AccountsProto.Account.AuthDomain.JWTConfiguration.Builder configBuilder = AccountsProto.Account.AuthDomain.JWTConfiguration.newBuilder();
        configBuilder.setIsEnabled(authentication.isEnabled());
        if(IAMUtil.isValid(authentication.getLoginURL())) {
            configBuilder.setLoginUrl(authentication.getLoginURL());
        }

        if(IAMUtil.isValid(authentication.getLogoutURL())) {
            configBuilder.setLogoutUrl(authentication.getLogoutURL());
        }

        if(authentication.getAlgorithm() != null) {
            configBuilder.setAlgorithm(authentication.getAlgorithm().getValue());
        }

        if(IAMUtil.isValid(authentication.getSecretKey())) {
            configBuilder.setKey(authentication.getSecretKey());
        }

        List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> customJWTParams = convertToJWTParams(customParams);
        List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> deletedJWTParams = convertToJWTParams(deletedParams);
        AccountsProto.Account.AuthDomain.JWTConfiguration jwtConfiguration = configBuilder.build();
        if(deletedJWTParams != null){
            Util.authDomainAPI.updateJWTConfiguration(zaid,"saml",authentication.getDisplayName(),null,null,jwtConfiguration,null,deletedJWTParams);
        }
        if(customJWTParams != null || deletedJWTParams == null ){
            Util.authDomainAPI.updateJWTConfiguration(zaid,"saml",authentication.getDisplayName(),null,null,jwtConfiguration,customJWTParams,null);
        }
    }

    /**
     * Skips null entries, entries without a request type and entries with an invalid name. Returns
     * null instead of an empty list, so a list whose entries are all invalid is handled by the
     * caller like no list at all.
     */
    private static List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> convertToJWTParams(List<RequestParameter> params) {
        if(params == null || params.isEmpty()) {
            return null;
        }

        List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> jwtParams = new ArrayList<>(params.size());
        for (RequestParameter param : params) {
            if (param == null || param.getRequestType() == null || !IAMUtil.isValid(param.getParamName())) {
                continue;
            }

            AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams.Builder builder = AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams
                    .newBuilder()
                    .setRequestType(param.getRequestType().getValue())
                    .setParamName(param.getParamName());
            if (param.getParamValue() != null) {
                builder.setParamValue(param.getParamValue());
            }

            jwtParams.add(builder.build());
        }

        return jwtParams.isEmpty() ? null : jwtParams;
    }

    /**
     * Returns the org's JWT settings as the org API gives them.
     */
    public static JWTAuthentication getOrgJWTAuth(long orgId) throws Exception
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();


        return orgAPI.getJWTAuthentication(String.valueOf(orgId));
    }

    /**
     * Collects the primary emails of all org users except the org contact into a comma-separated
     * list and deletes them through ZROPUserMgmtHandler. Without an HTTP request, an internal
     * request acting as the primary admin is built. All failures are printed only.
     */
    public static void deleteOrgUsers(long orgId, HttpServletRequest request)
    {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        try
        {
            Org orgTBD = orgAPI.getOrg(orgId);
            long orgContact = orgTBD.getOrgContact();
            Iterator<User> users = null;
            String userMailId = "";
            users = orgAPI.getOrgUsersIterator(orgId);

            while(users.hasNext())
            {
                User eachUser = users.next();
                long userId = eachUser.getZUID();
                if(orgContact != userId)
                {
                    if(userMailId.equals(""))
                    {
                        userMailId = eachUser.getPrimaryEmail();
                    }
                    else
                    {
                        userMailId = userMailId+","+eachUser.getPrimaryEmail();
                    }
                }
            }

            User user = ZDBZIDUtil.getIamUser(Long.valueOf(getAdminUserId()));
            ZDBRequest zdbRequest;
            if(request != null){
                zdbRequest = new ZDBRequestHttpImpl(request);
            }
            else{
                zdbRequest = new ZDBRequestInternalThreadImpl(user.getFullName(),user.getPrimaryEmail(),"ZROPSAMLHandler",user.getZUID());
            }

            if(userMailId!= "") {
                ZROPUserMgmtHandler.getInstance().deleteUsers(zdbRequest,userMailId.split(","));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the org's SAML configuration and then its users, leaving SAMLINFO rows unchanged;
     * errors are printed and not rethrown.
     */
    public static void deleteOrg(long orgId)
    {
        try
        {
            boolean samlStatus = deleteOrgSAMLAuth(orgId);
            logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Remove saml configuration status : "+samlStatus);

            deleteOrgUsers(orgId,null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads MAX(SAMLINFO.INSTANCE_ID) over rows joined to the product and returns it, or 0 when
     * there are no rows, when the maximum is null or when the query fails. The DataSet and
     * connection are closed in the finally block, each in its own try.
     */
    public static int getInstanceCount(String productName)
    {
        DataSet ds = null;
        Connection conn = null;
        int count = 0;
        try
        {
            RelationalAPI relapi = RelationalAPI.getInstance();
            Table productInfoTbl = new Table("PRODUCTINFO");
            Table samlInfoTbl = new Table("SAMLINFO");
            String[] baseCol = new String[]{"ID"};
            String[] refCol = new String[]{"PROD_ID"};
            Column prodNameCol = new Column("PRODUCTINFO","NAME");

            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin = new Join(productInfoTbl,samlInfoTbl,baseCol,refCol,2);
            sql.addJoin(prodInfoJoin);
            Criteria prodInfoCrit = new Criteria(prodNameCol,productName, 0, false);
            sql.setCriteria(prodInfoCrit);

            Column colInstanceId = new Column("SAMLINFO","INSTANCE_ID");
            Column maxCol = colInstanceId.maximum();
            sql.addSelectColumn(maxCol);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sql, conn);

            if (ds != null)
            {
                while (ds.next())
                {
                    count =  Integer.parseInt(ds.getValue(1).toString());
                    logger.log(Level.INFO,"[ZROPUtil - getInstanceCount] count : "+count);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (ds != null)
                    ds.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Reuses the hidden partner admin when it exists; otherwise adds it to orgId with a generated
     * password stored encrypted as hidden.partner.admin.user.pass. In both cases its role is then
     * set to ORG_ADMIN_USER_ROLE.
     */
    public static boolean createOrgAdmin(long orgId)throws Exception
    {
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        User user= null;
        try{
            user = userAPI.getUser(ZROPUtil.PARTNER_ADMIN);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Partner Admin Not created, hence adding here.");
            user = null;
        }
        boolean isSuccess = true;
        long zuid = 0;

        if(user != null)
        {
            zuid = user.getZUID();
        }
        else
        {
            String password = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
            String res = userAPI.addUserToOrg(orgId,PARTNER_ADMIN,password,true,false);
            ZDBUtil.updateOrInsertSysPropValue("hidden.partner.admin.user.pass",EARUtil.encrypt(password));
            // The add-user response is split on ":" into status, zuid and zoid; for example
            // "SUCCESS:1001:2002" gives isSuccess true and zuid 1001.
            String[] respFields = res.split(":");
            isSuccess = respFields[0].equals("SUCCESS")? true : false;
            zuid =  Long.valueOf(respFields[1]).longValue();
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] status : "+respFields[0]);
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] zuid : "+respFields[1]);
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] zoid : "+respFields[2]);
        }

        userAPI.changeUserRole(String.valueOf(zuid),ORG_ADMIN_USER_ROLE);

        return  isSuccess;
    }

    public static boolean moveUsersToOrg(long sourceOrgId, long destOrgId) throws Exception
    {
        return moveUsersToOrg(sourceOrgId,destOrgId,null);
    }

    /**
     * Moves every user who is neither org admin nor org super admin from the source org to the
     * destination with the role from the ROLE parameter, or 0. Users are removed and assigned one
     * at a time, so an exception stops the loop with earlier users already moved. Always returns
     * true when it completes.
     */
    public static boolean moveUsersToOrg(long sourceOrgId, long destOrgId, HttpServletRequest request) throws Exception
    {
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        // Computed once before the loop; a reset-password mail is sent only when the destination
        // is the default org and a request is present.
        long defualtOrgId = ZROPUtil.getDefaultOrgId();
        int role = (request != null && request.getParameter("ROLE") != null) ? Integer.parseInt(request.getParameter("ROLE")): 0 ;

        Iterator users;
        users = orgAPI.getOrgUsersIterator(sourceOrgId);
        logger.log(Level.INFO, "[ZROPUtil - moveUsersToOrg] Will start moving users from <" + sourceOrgId + "> to <" + destOrgId + ">");

        while(users.hasNext())
        {
            User eachUser = (User) users.next();
            logger.log(Level.INFO, "[ZROPUtil - moveUsersToOrg] zuid : " + eachUser.getZUID() + " -- " + eachUser.getFirstName());
            if(!eachUser.isOrgAdmin() && !eachUser.isOrgSuperAdmin())
            {
                long userId = eachUser.getZUID();
                orgAPI.removeUserFromOrg(userId, sourceOrgId);
                userAPI.assignUserToOrg(String.valueOf(userId),String.valueOf(destOrgId),role);
                if (destOrgId == defualtOrgId && request != null) {
                    sendResetPasswordMail(eachUser.getPrimaryEmail(), request);
                }
            }
            else
            {
                logger.log(Level.INFO,"[ZROPUtil - moveUsersToOrg] Leaving "+ eachUser.getZUID()+" as it is orgAdmin or orgSuperAdmin");
            }
        }
        return true;
    }

    public static boolean moveUserToOrg(User user, long sourceOrgId, long destOrgId) throws Exception {
        return moveUserToOrg(user, sourceOrgId, destOrgId, null);
    }

    /**
     * Moves one user, keeping the user's current role unless the request has a ROLE parameter; org
     * admins and super admins are not moved, but the mail step below still runs for them. Mail
     * failures are logged and true is returned.
     */
    public static boolean moveUserToOrg(User user, long sourceOrgId, long destOrgId, HttpServletRequest request) throws Exception
    {
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        int role = user.getUserRole();
        ZDBRequest zdbRequest;
        if(request != null){
            role = (request.getParameter("ROLE") != null) ? Integer.parseInt(request.getParameter("ROLE")): role;
            zdbRequest = new ZDBRequestHttpImpl(request);
        }
        else{
            zdbRequest = new ZDBRequestInternalThreadImpl(user.getFullName(),user.getPrimaryEmail(),"ZROPSAMLHandler",user.getZUID());
        }
        logger.log(Level.INFO, "[ZROPUtil - moveUserToOrg] Will start moving users from <" + sourceOrgId + "> to <" + destOrgId + ">");

        if (!user.isOrgAdmin() && !user.isOrgSuperAdmin())
        {
            long userId = user.getZUID();
            orgAPI.removeUserFromOrg(userId, sourceOrgId);
            userAPI.assignUserToOrg(String.valueOf(userId),String.valueOf(destOrgId),role);
        }
        else
        {
            logger.log(Level.INFO, "[ZROPUtil - moveUserToOrg] Leaving " + user.getZUID() + " as it is orgAdmin or orgSuperAdmin");
        }
        // Moving into the default org sends a reset-password mail, and only when a request exists.
        // Moving elsewhere sends a notification unless SENDMAIL is present with a value other than
        // "true"; the subject and body keys differ between a move from the default org and a
        // change between SAML orgs.
        if(destOrgId == getDefaultOrgId()){
            if (request != null) {
                try{
                    sendResetPasswordMail(user.getPrimaryEmail(), request);
                    logger.log(Level.INFO,"Reset Password mail was send to user");
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE,"while sending the reset password mail error caused {0}",ex);
                }
            }
        }
        else if( zdbRequest.getParam("SENDMAIL") == null || zdbRequest.getParam("SENDMAIL").equals("true")) {
            String subject = sourceOrgId == getDefaultOrgId() ? "zrop.user.saml.move.notification.mail.sub" : "zrop.user.saml.change.notification.mail.sub";
            String content = sourceOrgId == getDefaultOrgId() ? "zrop.user.saml.move.notification.mail.body.admin.saml" : "zrop.user.saml.change.notification.mail.body.admin.saml";
            String sub = I18NAPI.get(zdbRequest).f(subject,new Object[] {ZADomainAPI.getProductName()});
            String body = I18NAPI.get(zdbRequest).f(content,new Object[]{ZADomainAPI.getProductName(),user.getPrimaryEmail(),zdbRequest.getEmailId(),ZADomainAPI.getServerAliasUrl(zdbRequest)+"/login/login.jsp?LOGIN_MODE=saml&ORGID="+destOrgId,"","","",getAdminUserEmail()});
            try{
                ZDBMailUtil.send(sub,body,user.getPrimaryEmail(),null,zdbRequest.getEmailId(),true,true,null,null,null,null);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"while sending the mail error caused {0}",e);
            }
        }
        return true;
    }

    /**
     * Stores IS_PROD_STRUCT_CREATED through ZDBUtil.updateOrInsertSysPropValue; failures are
     * printed only, so callers can't tell whether the flag was saved.
     */
    public static void setProdStructFlag(String flag)
    {
        try
        {
            logger.log(Level.INFO,"[ZROPUtil - setProdStructFlag] flag : "+flag);
            ZDBUtil.updateOrInsertSysPropValue(PROD_STRUCT,flag);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the current IAM user's zuid equals the primary admin's zuid.
     */
    public static boolean isSamlEnabled() throws Exception
    {
        return IAMUtil.getCurrentUser().getZuid().equals(getAdminUserZuId());
    }

    public static String getAdminUserZuId() throws Exception
    {
        return ZDBZIDUtil.getIamUser(ZROPUtil.getAdminUserEmail()).getZuid();
    }

    public static String getAdminUserEmail() throws IAMException, Exception
    {
        User adminUser;
        try
        {
            // Looks up "admin" first and falls back to "administrator" when that returns null or
            // throws. A failure of that second lookup is thrown as a RuntimeException.
            adminUser = ZDBZIDUtil.getIamUser("admin");

            if(adminUser == null)
            {
                adminUser = ZDBZIDUtil.getIamUser("administrator");
            }

        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while getting AdminUserEmail. Error: ",ex);
            logger.log(Level.INFO,"Going to get the administrator user since admin is not found");
            try{
                adminUser = ZDBZIDUtil.getIamUser("administrator");
            }
            catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        // The email of the first entry of the admin's email list is returned; if both lookups
        // returned null this throws NullPointerException.
        return ((UserEmail) adminUser.getEmails().get(0)).getEmailId();

    }

    /**
     * The base excluded list plus the zuids of the hidden partner admin and the primary admin, all
     * as strings.
     */
    public static List getExcludedUsersListWithHiddenAdmin(ZDBRequest req) throws Exception
    {
        ArrayList<String> excludedUser = new ArrayList<String>();
        excludedUser.addAll(Arrays.asList(ZDBGeneralUtil.getExcludedUsersList()));
        excludedUser.add(String.valueOf(ZDBZIDUtil.getZUIDFromEmailId(ZROPUtil.PARTNER_ADMIN)));
        excludedUser.add(String.valueOf(ZDBZIDUtil.getZUIDFromEmailId(ZROPUtil.getAdminUserEmail())));
        return excludedUser;
    }

    /**
     * Also makes the hidden admin the current user in IAMUtil and ZAAccountsUtil without restoring
     * the previous one; callers must restore it themselves.
     */
    public static User getHiddenAdmin() throws IAMException
    {
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        User user = userAPI.getUser(ZROPUtil.PARTNER_ADMIN);
        IAMUtil.setCurrentUser(user);
        ZAAccountsUtil.setCurrentUser(user);
        return user;
    }

    /**
     * Runs the named query GETSECONDARYUSERMAILID and returns its rows as arrays.
     */
    public static ArrayList<Object[]> getSecondaryAdminMailIds() throws Exception
    {
        String zdbQuery = SQLQueryAPI.getSQLString("GETSECONDARYUSERMAILID");
        return SQLQueryAPI.getAsListOfArray(zdbQuery,null);
    }

    public static ArrayList<Object[]> getSecondaryAdminZuIds() throws Exception
    {
        String zdbQuery = SQLQueryAPI.getSQLString("GETSECONDARYUSERZUID");
        return SQLQueryAPI.getAsListOfArray(zdbQuery,null);
    }

    /**
     * Same admin-then-administrator lookup as getAdminUserEmail, returning the ZUID of the first
     * email entry instead of the address.
     */
    public static long getAdminUserId() throws IAMException
    {
        User adminUser;
        try
        {
            adminUser = ZDBZIDUtil.getIamUser("admin");

            if(adminUser == null)
            {
                adminUser = ZDBZIDUtil.getIamUser("administrator");
            }

        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while getting AdminUserEmail. Error: ",ex);
            logger.log(Level.INFO,"Going to get the administrator user since admin is not found");
            try{
                adminUser = ZDBZIDUtil.getIamUser("administrator");
            }
            catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return ((UserEmail) adminUser.getEmails().get(0)).getZUID();

    }

    /**
     * POSTs to the URL and loads a 200 response body as Properties; any other status returns null.
     * Every exception, including I/O errors, is wrapped in RuntimeException.
     */
    public static Properties requestFromServer(String urlString) throws IOException {
        Properties toReturn = null;
        try {
            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST); //post request to post the datas
            int respCode = url.execute();
            if (respCode == 200) {
                InputStream is = url.getResponseStream();
                toReturn = new Properties();
                toReturn.load(is);
            }
            return toReturn;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GETs the URL; with a JSON response the orgId string at response.result.orgId is parsed. With
     * XML every orgId element is parsed in turn and the last one wins, so elements 5 and 7 give 7.
     * Returns -1 for a non-200 status or when no element is found.
     */
    public static long requestFromServerAsDocument(String urlString, boolean isJSONResp) throws Exception {
        long orgId = -1L;
        TargetURL url = new TargetURL(urlString, TargetURL.Method.GET);
        int respCode = url.execute();
        if (respCode == 200) {
            if(isJSONResp) {
                JSONObject resp = url.getResponseAsJSONObject();
                orgId = Long.parseLong((String) resp.getJSONObject("response").getJSONObject("result").get("orgId"));
            }
            else {
                InputStream is = url.getResponseStream();
                Document document = parseXML(is); //Parsing the xml

                NodeList result = document.getElementsByTagName("orgId");
                if (result != null) {
                    for (int i = 0; i < result.getLength(); i++) //Creating map of xml values
                    {
                        orgId = Long.parseLong(result.item(i).getTextContent());
                    }
                }
            }
        }
        return orgId;
    }

    private static Document parseXML(InputStream stream) throws Exception
    {
        DocumentBuilderFactory objDocumentBuilderFactory = null;
        DocumentBuilder objDocumentBuilder = null;
        Document doc = null;
        objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs from the response
        objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        objDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        objDocumentBuilderFactory.setExpandEntityReferences(false);
        objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();
        doc = objDocumentBuilder.parse(stream);
        return doc;
    }

    /**
     * Returns ORG_ID of the first active SAMLINFO row with this login URL, or 0 when there is none
     * or the query raises DataAccessException.
     */
    public static long isSAMLAlreadyExists(String loginUrl)
    {
        try
        {
            Table samlInfoTbl = new Table("SAMLINFO");
            SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl);
            Column urlCol = new Column("SAMLINFO","LOGIN_URL");
            Criteria samlInfoCrit = new Criteria(urlCol,loginUrl, 0, true);
            Column isActiveCol = new Column("SAMLINFO" ,"IS_ACTIVE");
            Criteria isActiveCrit = new Criteria(isActiveCol,true, 0);
            samlInfoCrit = samlInfoCrit.and(isActiveCrit);
            sql.setCriteria(samlInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));
            DataObject data = DataAccess.get(sql);
            Row samlInfoRow = data.getFirstRow("SAMLINFO");
            if(samlInfoRow == null)
            {
                return 0;
            }
            return (Long)samlInfoRow.get("ORG_ID");
        }
        catch(DataAccessException ex)
        {
            return 0;
        }
    }

    /**
     * True when an active SAMLINFO row exists for this ORG_ID; false when none exists or the query
     * raises DataAccessException.
     */
    public static boolean isSAMLOrgExists(String orgId)
    {
        try
        {
            Table samlInfoTbl = new Table("SAMLINFO");
            SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl);
            Column urlCol = new Column("SAMLINFO","ORG_ID");
            Criteria samlInfoCrit = new Criteria(urlCol,orgId, 0, true);
            Column isActiveCol = new Column("SAMLINFO" ,"IS_ACTIVE");
            Criteria isActiveCrit = new Criteria(isActiveCol,true, 0);
            samlInfoCrit = samlInfoCrit.and(isActiveCrit);
            sql.setCriteria(samlInfoCrit);
            sql.addSelectColumn(new Column(null,"*"));
            DataObject data = DataAccess.get(sql);
            Row samlInfoRow = data.getFirstRow("SAMLINFO");
            if(samlInfoRow == null)
            {
                return false;
            }
            return true;
        }
        catch(DataAccessException ex)
        {
            return false;
        }
    }

    /**
     * Only the first uploaded item whose stored file exists is read. A stored file name ending in
     * .xml is parsed and the first xmldsig X509Certificate text is wrapped in PEM certificate
     * markers; any other file is returned as its full text. Returns null when nothing usable is
     * found or parsing fails.
     */
    public static String getSAMLPublicKeyFromUploadedFile(HttpServletRequest request){
        String publickey=null;
        InputStream is =null;
        BufferedReader reader = null;
        try {
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                if (filesList != null) {
                    for (UploadedFileItem uploadedFileItem : filesList) {
                        File f = uploadedFileItem.getUploadedFile();
                        if (f != null && f.exists()) {
                            String fileName = f.getName();
                            if (fileName.endsWith(".xml")) {
                                Properties dbfFeatures = new Properties();
                                dbfFeatures.put("http://xml.org/sax/features/external-general-entities",false);
                                dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities",false);
                                dbfFeatures.put("http://xml.org/sax/features/namespaces",true);
                                DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder(false,false,dbfFeatures);
                                is = new FileInputStream(f);
                                Document document = docBuilder.parse(is);
                                NodeList nl = document != null ? document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate") : null;
                                if(nl!=null && !nl.equals("")){
                                    Node node = nl.item(0);
                                    if(node != null && node.getTextContent() != null && !node.getTextContent().isEmpty()){
                                        publickey="-----BEGIN CERTIFICATE-----\n" + node.getTextContent() + "\n-----END CERTIFICATE-----";
                                    }
                                }
                            } else {
                                StringBuilder fileData = new StringBuilder(1000);
                                char[] buf = new char[1024];
                                int numRead = 0;
                                reader = new BufferedReader(new FileReader(f));
                                while ((numRead = reader.read(buf)) != -1) {
                                    String readData = String.valueOf(buf, 0, numRead);
                                    fileData.append(readData);
                                    buf = new char[1024];
                                }
                                publickey = fileData.toString();
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception while parsing the SAML public key file",ex);
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }catch (Exception e) {

                }
        }
        return publickey;
    }

    /**
     * Users are first deleted or moved to the default org, then the org's SAMLINFO rows are marked
     * inactive rather than removed, which is what checkForInactiveOrgs and getInstanceCount still
     * see. The result is the SAML removal status; any exception gives false, even if earlier steps
     * were already done.
     */
    public static boolean deleteOrg(long orgId, boolean deleteUsers, HttpServletRequest request)
    {
        boolean status = false;
        try
        {
            if(deleteUsers)
            {
                deleteOrgUsers(orgId,request);
            }
            else
            {
                moveUsersToOrg(orgId, getDefaultOrgId(),request);
            }
            UpdateQueryImpl query = new UpdateQueryImpl("SAMLINFO");
            query.setUpdateColumn("IS_ACTIVE",false);
            Criteria updateCrit = new Criteria(new Column("SAMLINFO","ORG_ID"), orgId, 0);
            query.setCriteria(updateCrit);
            persistence.update(query);

            status = deleteOrgSAMLAuth(orgId);
            logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Remove saml configuration status : " + status);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Exception occured while deleting SAML configuration : ");
            e.printStackTrace();
        }
        return status;
    }

    /**
     * For each email, moves the user unless the user is already in the destination org, or both
     * the user's org and the destination are the default org. Returns true when at least one user
     * was moved; any exception stops the loop and returns false even if some users were already
     * moved.
     */
    public static boolean addOrMoveUserToOrg(String[] emailList, long destOrg, HttpServletRequest req)
    {
        UserAPI  userAPI =  IAMProxy.getInstance().getUserAPI();
        new ZDBRequestHttpImpl(req);
        boolean successflag = false;
        try
        {
            for(String email : emailList)
            {
                User user = userAPI.getUser(email);
                if(((user.getZOID() != getDefaultOrgId()) || (destOrg != getDefaultOrgId())) && (user.getZOID() != destOrg))
                {
                    successflag = true;
                    moveUserToOrg(user, user.getZOID(), destOrg, req);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while adding users", e);
            return false;
        }

        return successflag;
    }

    /**
     * Sends the reset-password mail from the requesting user's address with localized subject and
     * body that carry the product name and support mail, language "en", and the request's remote
     * address.
     */
    public static boolean sendResetPasswordMail(String toemailaddress, HttpServletRequest req) throws Exception
    {
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        IAMProxy.getInstance().getUserAPI();
        String productName = ZADomainAPI.getProductName();
        String supportmailId = ZADomainAPI.getSupportMailId(request);
        String sub =  I18NAPI.get(request).g("zrpt.mail.saml.reset.sub");
        String fromAddress = request.getEmailId();
        return Util.USERAPI.sendResetPasswordEmail(fromAddress, toemailaddress, sub, I18NAPI.get(request).f("zrpt.mail.saml.reset", new Object[]{productName,supportmailId}), "en", req != null ? req.getRemoteAddr() : null,ZDBUtil.getIAMServerURL(true,true));
    }

    /**
     * Builds the SAML service provider metadata XML for the given org.
     * @param org SAML org
     * @param request the current request
     * @return the Metadata with locationUrl
     */
    public static String getSamlServiceProviderMetadata(Org org,HttpServletRequest request)throws Exception {
        OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        ArrayList<OrgDomain> list = (ArrayList<OrgDomain>) orgAPI.getAllOrgDomain(org.getZOID());
        // Reads the org's first domain, so an org without domains throws
        // IndexOutOfBoundsException.
        OrgDomain domain = list.get(0);
        domain.getDomainName();
        ZDBRequestHttpImpl req =null;
        req= new ZDBRequestHttpImpl(request);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        XMLStreamWriter writer = null;
        try {

            writer = factory.createXMLStreamWriter(baos);
            //Generating SP Metadata
            writer.writeStartElement("md", "EntityDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");

            // Writes an md:EntityDescriptor with a fixed entityID holding one SPSSODescriptor that
            // asks for signed assertions and sends unsigned requests.
            writer.writeNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("entityID", "zaop.com");

            writer.writeStartElement("md", "SPSSODescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");

            writer.writeAttribute("AuthnRequestsSigned", "false");
            writer.writeAttribute("WantAssertionsSigned", "true");
            writer.writeAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
            //adding key descriptor for metadata
            writer.writeStartElement("md", "KeyDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");

            // The signing KeyDescriptor ends with an empty ds:X509Certificate element; no
            // certificate text is written into it.
            writer.writeAttribute("use", "signing");

            writer.writeStartElement("ds", "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
            writer.writeNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");

            writer.writeStartElement("ds", "X509Data", "http://www.w3.org/2000/09/xmldsig#");

            writer.writeStartElement("ds", "X509Certificate", "http://www.w3.org/2000/09/xmldsig#");
            writer.writeEndElement();//X509Certificate
            writer.writeEndElement();//X509Data
            writer.writeEndElement();//KeyInfo
            writer.writeEndElement();//KeyDescriptor

            // The server URL is the aaaserver url from the IAM YAML with every "/iam" removed; a
            // url ending in /iam thus becomes its server root, and the logout location is that
            // root plus /login/logout.jsp.
            Map iamConfMap = ZDBFileUtil.readYamlFile(ZDBUtil.IAM_OPCONF_YAML);
            Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
            String iamUrl=(String) aaaServerMap.get("url");
            String serverUrl = iamUrl.replace("/iam","");
            writer.writeStartElement("md", "SingleLogoutService", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-REDIRECT");
            writer.writeAttribute("Location", serverUrl+"/login/logout.jsp");
            writer.writeEndElement();

            writer.writeStartElement("md", "NameIDFormat", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeCharacters("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            writer.writeEndElement();

            // adding Assertion Consumer metadata
            writer.writeStartElement("md", "AssertionConsumerService", "urn:oasis:names:tc:SAML:2.0:metadata");

            // Both branches write the same assertion consumer location, the IAM url plus
            // /signin/samlsp/ plus the org id.
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            if(org.getIsDomainless()){
                writer.writeAttribute("Location", iamUrl + "/signin/samlsp/" + org.getZOID());
            }else{
                writer.writeAttribute("Location", iamUrl + "/signin/samlsp/"+ org.getZOID());
            }
            writer.writeAttribute("index", "0");
            writer.writeAttribute("isDefault", "true");
            writer.writeEndElement(); // SSO service EndElement

            writer.writeEndElement(); //SPSSODescriptor EndElement
            writer.writeEndElement(); //EntityDescriptor EndElement
        }
        finally {
            // The writer is flushed and closed in finally; exceptions raised while writing still
            // reach the caller after this cleanup.
            if(writer != null){
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException xmlEx) {
                    logger.log(Level.SEVERE,"XML Stream exception in metadata",xmlEx);
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE,"IO Exception occured while constructing the SAML Metadata ",e);
            }
        }

        return baos.toString();
    }

    /**
     * Selects all active SAMLINFO rows; returns null when the query throws.
     */
    public static DataObject getSamlDetails()
    {
        DataObject samlObj = null;
        try
        {
            Table samlInfoTbl = new Table("SAMLINFO");
            Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
            SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl);
            Criteria activeSamlCriteria = new Criteria(isActiveCol, true, 0, true);
            sql.setCriteria(activeSamlCriteria);
            sql.addSelectColumn(new Column(null,"*"));
            samlObj = DataAccess.get(sql);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in Getting SAML Details : "+ex.getMessage());
            ex.printStackTrace();
        }
        return samlObj;
    }

    /**
     * Reads orgCount from ZROPSamlHandler.listSAMLOrgs; a missing count throws
     * NullPointerException.
     */
    public static int getSamlCount() {
        JsonObject jsonObj = ZROPSamlHandler.listSAMLOrgs();
        JsonElement element = jsonObj.get("orgCount");
        return element.getAsInt();
    }

    /**
     * Returns ORG_ID of the first active SAMLINFO row only when the handler reports exactly one
     * SAML org, otherwise -1; exceptions are printed and also give -1.
     */
    public static long getSAMLOrgId() throws DataAccessException
    {
        try
        {
            if(getSamlCount() != 1)  {
                return -1;
            }

            DataObject samlObj = getSamlDetails();
            Iterator samlIterator = samlObj.getRows("SAMLINFO");
            Row samlRow = (Row)samlIterator.next();
            return ((Long)samlRow.get("ORG_ID")).longValue();
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in Getting SAML OrgId : "+ex.getMessage());
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Exactly one active row with this org name returns its ORG_ID; more than one returns -1, and
     * none makes next() throw, which is caught and also returns -1.
     */
    public static long getSAMLOrgId(String orgName) throws DataAccessException
    {
        try{
            Table samlInfoTbl = new Table("SAMLINFO");
            Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
            Column orgCOl = new Column("SAMLINFO","ORG_NAME");
            SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl);
            Criteria activeSamlCriteria = new Criteria(isActiveCol, true, 0, true);
            Criteria samlnameCriteria = new Criteria(orgCOl, orgName,0,true);
            activeSamlCriteria = activeSamlCriteria.and(samlnameCriteria);
            sql.setCriteria(activeSamlCriteria);
            sql.addSelectColumn(new Column(null, "*"));
            DataObject samlObj = persistence.get(sql);
            Iterator samlIterator = samlObj.getRows("SAMLINFO");
            Row samlRow = (Row)samlIterator.next();

            if(samlIterator.hasNext()){
                return -1;
            }

            return (Long)samlRow.get("ORG_ID");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in Getting SAML OrgId:{0}", e.getCause());
            return -1;
        }

    }

    /**
     * Counts active orgs whose JWT settings exist and are enabled, and returns the org id only
     * when exactly one matches. For orgs A (JWT on), B (off) and C (on) the loop returns -1 as
     * soon as it reaches C.
     */
    public static long getJWTOrgId()
    {
        try
        {
            List<Org> orgs = getAllOrgs();
            if(orgs == null) {
                return -1;
            }

            int count = 0;
            long orgId = -1;

            for (Org org : orgs) {
               if(org == null || !org.isActive()) {
                    continue;
                }

                JWTAuthentication jwtAuthentication = getOrgJWTAuth(org.getZOID());
                if(jwtAuthentication == null || !jwtAuthentication.isEnabled()) {
                    continue;
                }

                count++;
                orgId = org.getZOID();
                if(count > 1){
                    return -1;
                }
            }

            return count == 1 ? orgId : -1;
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in Getting JWT OrgId : {0}" , ex.getMessage());
            return -1;
        }
    }

    /**
     * This method loads the EmbedURL.json where the analytics EmbedURL's are present
     * @return JSONObject
     */
    public static JSONObject loadEmbedURLJson()
    {
        try (InputStream is = new FileInputStream(EMBEDURL_JSON_FILE))
        {
            // The parsed object is cached before each key is checked to hold an object; a key with
            // a non-object value makes getJSONObject throw, which is logged, and the new object is
            // returned anyway.
            String jsonTxt = IOUtils.toString(is);
            urls = new JSONObject(jsonTxt);
            Iterator keysIterator = urls.keys();
            while(keysIterator.hasNext())
            {
                String urlKey = (String)keysIterator.next();
                urls.getJSONObject(urlKey);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Error while loading EmbedURL.json. Reason : {0}",new Object[]{ex.getMessage()});
        }
        return urls;
    }

    /**
     * This method returns embedURL if it is present in EmbedURL.json for the given key
     * @param key - key of the entry in EmbedURL.json
     * @param requestParamMap - request parameters of request
     * @param mode - embedded OR non-embedded
     * @return String embedURL
     */
    public static String getEmbedURL(String key , Map<String, String[]> requestParamMap , String mode)
    {
        // Returns null on any failure, including a key missing from the file, since getJSONObject
        // throws for absent keys.
        String embedURL = null;
        Map<ReportClient, Map> embedRCMap = new HashMap<>();
        try
        {
            Map config = new HashMap();
            // Reloads EmbedURL.json on every call, so edits to the file apply without a restart.
            urls = loadEmbedURLJson();
            JSONObject urlObj = urls.getJSONObject(key);
            logger.log(Level.INFO, "key : {0} ** mode : {1}",new Object[]{key,mode});
            if(urlObj != null)
            {
                // Only mode "EMBED" builds a signed embed URL through ReportClient from URL,
                // AUTHTOKEN, EMAILID, WORKSPACE and VIEWNAME; any other mode returns the entry's
                // URL unchanged.
                if(mode.equals("EMBED")) {
                    String analyticsURL = urlObj.getString("URL");
                    String authToken = urlObj.getString("AUTHTOKEN");
                    String emailID = urlObj.getString("EMAILID");
                    String workspace = urlObj.getString("WORKSPACE");
                    String viewName = urlObj.getString("VIEWNAME");
                    String zohoCriteria = "";
                    if(urlObj.has("ZOHO_CRITERIA"))
                    {
                        // Placeholders of the form ###name### are replaced by the first value of
                        // the request parameter with that name, written as a value (see
                        // getCriteriaValue). For example, criteria "Id"=###id### with request id=42
                        // becomes "Id"=42. Placeholders without a matching parameter are left as
                        // written.
                        zohoCriteria = urlObj.has("ZOHO_CRITERIA") ? urlObj.getString("ZOHO_CRITERIA") : "";
                        //zohoCriteria might have place holder like ###id###, ###email###
                        if (zohoCriteria != null)
                        {
                             for(String mapKey : requestParamMap.keySet())
                             {
                                 // Only the first value of each request parameter is used.
                                 String value = requestParamMap.get(mapKey)[0];
                                 int at = zohoCriteria.indexOf("###"+mapKey+"###");
                                 while(at != -1) {
                                     String criteriaValue = getCriteriaValue(zohoCriteria.substring(0, at), value);
                                     // The 6 is the length of the two "###" markers around the
                                     // parameter name.
                                     zohoCriteria = zohoCriteria.substring(0, at) + criteriaValue + zohoCriteria.substring(at + mapKey.length() + 6);
                                     // Searching resumes after the inserted value, so a value that
                                     // itself contains the placeholder is not replaced again.
                                     at = zohoCriteria.indexOf("###"+mapKey+"###", at + criteriaValue.length());
                                  }
                             }
                             config.put("CRITERIA", zohoCriteria);
                        }
                        logger.log(Level.INFO, "zohoCriteria : {0}",new Object[]{zohoCriteria});
                    }

                    // Optional display and permission settings are copied from the entry as they
                    // stand; absent keys are left out of the config.
                    if(urlObj.has("ZOHO_DRILLDOWN_PERMISSION")) {
                        config.put("ZOHO_DRILLDOWN_PERMISSION", urlObj.get("ZOHO_DRILLDOWN_PERMISSION"));
                    }
                    if(urlObj.has("ZOHO_VUD_PERMISSION")) {
                        config.put("ZOHO_VUD_PERMISSION", urlObj.get("ZOHO_VUD_PERMISSION"));
                    }
                    if(urlObj.has("ZOHO_INSIGHT_PERMISSION")) {
                        config.put("ZOHO_INSIGHT_PERMISSION",urlObj.get("ZOHO_INSIGHT_PERMISSION"));
                    }
                    if(urlObj.has("ZOHO_VUD_COLUMNS")) {
                        config.put("ZOHO_VUD_COLUMNS",urlObj.get("ZOHO_VUD_COLUMNS"));
                    }
                    if(urlObj.has("ZOHO_INCLUDE_TOOLBAR")) {
                        config.put("ZOHO_INCLUDE_TOOLBAR",urlObj.get("ZOHO_INCLUDE_TOOLBAR"));
                    }
                    if(urlObj.has("ZOHO_VALIDITY_PERIOD")) {
                        config.put("ZOHO_VALIDITY_PERIOD",urlObj.get("ZOHO_VALIDITY_PERIOD"));
                    }
                    if(urlObj.has("ZOHO_THEME_COLOR")) {
                        config.put("ZOHO_THEME_COLOR",urlObj.get("ZOHO_THEME_COLOR"));
                    }
                    if(urlObj.has("ZOHO_DATATYPE_SYMBOL")) {
                        config.put("ZOHO_DATATYPE_SYMBOL",urlObj.get("ZOHO_DATATYPE_SYMBOL"));
                    }
                    if(urlObj.has("ZOHO_SEARCH_BOX")) {
                        config.put("ZOHO_SEARCH_BOX",urlObj.get("ZOHO_SEARCH_BOX"));
                    }
                    if(urlObj.has("ZOHO_IS_SECURE")) {
                        config.put("ZOHO_IS_SECURE",urlObj.get("ZOHO_IS_SECURE"));
                    }
                    if(urlObj.has("ZOHO_LEGEND_POSITION")) {
                        config.put("ZOHO_LEGEND_POSITION",urlObj.get("ZOHO_LEGEND_POSITION"));
                    }
                    if(urlObj.has("ZOHO_EXPORT_PERMISSION")) {
                        config.put("ZOHO_EXPORT_PERMISSION",urlObj.get("ZOHO_EXPORT_PERMISSION"));
                    }
                    // NEW_ENCRYPTION comes from zrop.encryption.needed, which defaults to "true".
                    config.put("NEW_ENCRYPTION", ZDBGeneralUtil.getPropFromConfiguration("zrop.encryption.needed","true"));

                    ReportClient rc = new ReportClient(authToken);
                    rc.setReportServerURL(analyticsURL);
                    String uri = rc.getURI(emailID, workspace, viewName);
                    embedRCMap.put(rc, config);
                    embedURL = rc.getEmbedURL(uri, config);

                } else {
                    embedURL = urlObj.getString("URL");
                }
            }
            logger.log(Level.INFO,"EmbedURL : {0}",new Object[]{embedURL});
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Error while fetching embedURLs. Reason : {0}",new Object[]{ex.getMessage()});
        }
        return embedURL;
    }

    /**
     * The request value as it stands in the criteria after the text before: inside a quoted text
     * or name its quotes are doubled; elsewhere a number stays as it is and any other value
     * becomes a quoted text, so that the value can't add to the criteria.
     */
    private static String getCriteriaValue(String before, String value)
    {
        // Scans the text before the placeholder to find whether it ends inside an open quote.
        char quote = 0;
        for(char c : before.toCharArray())
        {
            // The first ' or " opens a quote and only the same character closes it; a doubled
            // quote toggles twice and leaves the state unchanged. With before "Name = '" the quote
            // is ', so O'Brien becomes O''Brien. With before "Id = " there is no open quote, so 42
            // stays 42 and 4a becomes '4a'.
            quote = quote == 0 && (c == '\'' || c == '"') ? c : c == quote ? 0 : quote;
        }
        if(quote != 0)
        {
            return value.replace(String.valueOf(quote), quote + "" + quote);
        }
        return value.matches("[0-9]+(\\.[0-9]+)?") ? value : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Applies setDefaultPoliciesForORG to every org from getAllOrgs; the first failure is logged
     * and stops the remaining orgs. A null org list does nothing.
     */
    public static void migrateDefaultPolicies(){
        List<Org> orgs = getAllOrgs();
        try {
            for(int i=0; (orgs != null && i < orgs.size()); i++) {
                long orgId = orgs.get(i).getZOID();
                setDefaultPoliciesForORG(orgId);
            }
        }
            catch (Exception e){
                logger.log(Level.SEVERE,"Error while migrating orgpolicy {0} : {1}",new Object[] {e.getMessage(), Arrays.toString(e.getStackTrace())});
            }
    }

    /**
     * MAX_USERS comes from iam.org.maxAllowedUsers, default 500, and is read back only for
     * logging; each DEFAULTORGPOICIES entry is then written. Any IAM failure propagates and leaves
     * later policies unset.
     */
    public static void setDefaultPoliciesForORG(long orgId) throws Exception {
        String policyValue = ZDBGeneralUtil.getPropFromConfiguration("iam.org.maxAllowedUsers", "500");
        Util.ORGAPI.updateOrgPolicy(orgId, OrgPolicy.Policy.MAX_USERS.getName(), policyValue);
        OrgPolicy orgPolicy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(orgId);
        logger.log(Level.INFO, "set max allowed users count :{0}", new Object[] {orgPolicy.getMaxAllowedUsers()});
        for (Map.Entry<String, String> entry : DEFAULTORGPOICIES.entrySet()) {
            String policyName = entry.getKey();
            String value = entry.getValue();
            Util.ORGAPI.updateOrgPolicy(orgId, policyName, value);
            logger.log(Level.INFO, "default policy {0} updated value:{1}", new Object[] {policyName, value});
        }
    }

    /**
     * Both user props are written to "false" in one transaction, so either both change or neither;
     * failures are logged only.
     */
    public static void addFeedBackFlag(long zuid)
    {
        try{
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK","false",Long.valueOf(zuid));
                    ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED","false",Long.valueOf(zuid));
                    return true;
                }
            },null);
            logger.log(Level.INFO,"UserPorps updated successfully");
        }
        catch (Exception e){
            logger.log(Level.INFO,"Exception whle updating UserPorps",e);
        }
    }

    /**
     * Returns the owner zuid for the database from the named query GetOwnerZUID, or null when the
     * lookup fails.
     */
    public static Long getOwnerIdFromDBID(Long dbId){
        Long zuId = null;
        try {
            String sql = SQLQueryAPI.getSQLString("GetOwnerZUID", new Object[][]{{"DBID", dbId}});
            zuId = Long.valueOf(SQLQueryAPI.getFirstValue(sql, null).toString());
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Database not found",e);
        }
        return zuId;
    }

    /**
     * Unlike getOwnerIdFromDBID, a failed lookup here propagates to the caller as an exception.
     */
    public static Long getObjIdFromDisplayName(long dbId, String displayName) throws Exception{

        String sql = SQLQueryAPI.getSQLString("GetObjIdFromDisplayNameQuery", new Object[][]{{"DBID", dbId}, {"DISPLAYNAME", displayName}});
        return Long.valueOf(SQLQueryAPI.getFirstValue(sql, null).toString());
    }

    public static Long getRelationIdForTables(long table1, long table2) throws Exception{

        String sql = SQLQueryAPI.getSQLString("GetRelationIdForTablesQuery", new Object[][]{{"TABLE_ID1", table1}, {"TABLE_ID2", table2}});
        return  Long.valueOf(SQLQueryAPI.getFirstValue(sql, null).toString());
    }

    /**
     * Returns the partner org's child orgs, up to saml.org.max.limit (default 20), or null after
     * logging any failure. Callers add the partner org to this list themselves.
     */
    public static List<Org> getAllOrgs(){
        try {
            int maxLimit = Integer.parseInt(ZDBGlobalSettings.get("saml.org.max.limit","20"));
            return Util.ORGAPI.getPartnersOrgs(getPartnerOrgId(),".",0, maxLimit);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error while getting all orgs  {0}",e.getStackTrace());
        }
        return null;
    }

    /**
     * True when one of the org's auth domains has exactly this name; an IAMException is logged and
     * gives false.
     */
    public static boolean isDomainPresent(String domainName, long orgId) {
        AuthDomainAPI authDomainAPI = IAMProxy.getInstance().getAuthDomainAPI();
        try {
            String orgIdStr =  Long.toString(orgId);
            List<AccountsProto.Account.AuthDomain> authDomains  = authDomainAPI.getAllAuthDomains(orgIdStr);
            for (AccountsProto.Account.AuthDomain authDomain : authDomains) {
                if (authDomain.getDomainName().equals(domainName)) {
                    return true;
                }
            }
            return false;
        }
        catch (IAMException ie){
            logger.log(Level.SEVERE,"Error while add idle time out in domain policy {0}",ie.getCause());
            return false;
        }
    }

    /**
     * Acts as the "admin" user. When the partner org has an "admin" auth domain, its idle timeout
     * is set from zrop.idlelogout.time.mins and the current user is then cleared. Every org with
     * status 1, including the partner org itself, then gets the default-domain policy through
     * updateDomainPolicy, acting as its contact.
     */
    public static boolean addIdletimeOutInAllOrgauthPolicy(){
        try {
            AuthDomainAPI authDomainAPI = IAMProxy.getInstance().getAuthDomainAPI();
            Long partnerOrgID = ZROPUtil.getPartnerOrgId();
            List<Org> orgs = getAllOrgs();
            ZAAccountsUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("admin"));
            if(isDomainPresent("admin",partnerOrgID)) {
                authDomainAPI.updateAuthDomainPolicy(partnerOrgID, "admin", AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), AppResources.getProperty("zrop.idlelogout.time.mins"));
                ZAAccountsUtil.setCurrentUser(null);
            }
            orgs.add(Util.ORGAPI.getOrg(ZROPUtil.getPartnerOrgId()));
            for (Org org : orgs) {
                if (org.getOrgStatus() == 1) {
                    updateDomainPolicy(org.getZOID(), org.getOrgContact());
                }
            }
            return true;
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error while add idle time out in domain policy. Error: ",e);
            return false;
        }
    }

    /**
     * Saves the current user, deletes the idle-timeout policy from the partner's "admin" domain
     * and from each status-1 org's default domain only where a value is set, acting as each org's
     * contact, and restores the saved user at the end. Any exception returns false.
     */
    public static boolean removeIdleTimeoutInAllOrgauthpolicy(){
        try {
            AuthDomainAPI authDomainAPI = IAMProxy.getInstance().getAuthDomainAPI();
            Long partnerOrgID = ZROPUtil.getPartnerOrgId();
            User user  = ZAAccountsUtil.getCurrentUser();
            List<Org> orgs = getAllOrgs();
            if(isDomainPresent("admin",partnerOrgID) && (authDomainAPI.getAuthDomainPolicyValue(partnerOrgID, "admin").get(AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN) != null)) {
                authDomainAPI.deleteAuthDomainPolicy(partnerOrgID, "admin", AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), AppResources.getProperty("zrop.idlelogout.time.mins"));
            }
            orgs.add(Util.ORGAPI.getOrg(ZROPUtil.getPartnerOrgId()));
            for (Org org : orgs) {
                if (org.getOrgStatus() == 1) {
                    ZAAccountsUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser(org.getOrgContact()));
                    if(authDomainAPI.getAuthDomainPolicyValue(org.getZOID(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).get(AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN) != null) {
                        authDomainAPI.deleteAuthDomainPolicy(org.getZOID(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), AppResources.getProperty("zrop.idlelogout.time.mins"));
                    }
                }
            }
            ZAAccountsUtil.setCurrentUser(user);
            return true;
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error while removing time out all org policy. Error: ",e);
            return false;
        }
    }

    /**
     * Only when no portal OAuth client exists for SYSTEM_ZAID is RebrandHandler.getOAuthScopes
     * called, and then true is returned; an existing client or an error gives false.
     */
    public static boolean createOauthClientApp()
    {
        try {
            List clients  = OAuth2Util.getAllPortalUserOAuthClients(SYSTEM_ZAID);
            if (clients == null || clients.isEmpty()) { // only when no client exists yet
                RebrandHandler.getOAuthScopes();
                return true;
            } else {
                return false;
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "error while create client app. Error", exception);
            return false;
        }
    }

    /**
     * Returns client_id and client_secret of the current user's approved client named
     * APICLIENTNAME; when several match, the last one wins, and with none the map is empty.
     */
    public static HashMap<String,String> getOauthClient()
    {
        List<OAuthClientGrantDetails> oauthClients = OAuth2Util.getAllUserApprovedClients(ZAAccountsUtil.getCurrentUser(),false);
        HashMap<String,String> hmap = new HashMap<>();
        for(OAuthClientGrantDetails oAuthClientGrantDetail : oauthClients)
        {
            if(oAuthClientGrantDetail.getClientName().equals(APICLIENTNAME)) {
                OAuthResourceProto.OAuthAppGroup.OAuthClient oAuthClient = OAuth2Util.getClientFromClientID(oAuthClientGrantDetail.getClientID());
                hmap.put("client_secret", oAuthClient.getClientSecret());
                hmap.put("client_id", oAuthClient.getClientId());
            }
        }
        return hmap;
    }

    public static boolean updateOrgPolicyForOrgs(String value , OrgPolicy.Policy policy) {
        return updateOrgPolicyForOrgs(value, policy,null);
    }

    /**
     * Runs the optional hook first, then acts as "admin". A failure on the partner org aborts with
     * false; each non-SAML child org is updated separately and its failure only logged, so true
     * can mean that some orgs were skipped. The current user is not restored.
     */
    public static boolean updateOrgPolicyForOrgs(String value , OrgPolicy.Policy policy,Runnable additionalParams) {
        try {
            Optional.ofNullable(additionalParams).ifPresent(Runnable::run);
            List<Org> orgs = getAllOrgs();
            ZAAccountsUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUser("admin"));
            Util.ORGAPI.updateOrgPolicy(getPartnerOrgId(), policy.getName(), value);
            for (Org org : orgs) {
                if (!org.isUsingSAMLAuthentication()) {
                    try{
                        Util.ORGAPI.updateOrgPolicy(org.getZOID(), policy.getName(), value);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE,"Error while updating {0} policy to OrgId {1}. Reason: {2} Trace: {3}", new Object[]{policy.getName(),org.getZOID(),e.getMessage(),e.getStackTrace()});
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while updating {0} policy due to exception - {1}", new Object[] {policy.getName(),e.getStackTrace()});
            return false;
        }
        return true;
    }


    /**
     * Writes the suspicious-activity mail switch and the notifiable sign-in error codes into the
     * IAM YAML in one read-and-write pass; failures are logged only.
     */
    public static void addSignInFailProps(boolean isEnable,String errorCodes) {
        try {
            Map<String, Object> props = new HashMap<String, Object>() {{
                put("suspicious.activity.mail.alert", String.valueOf(isEnable));
                put("signin.failure.notifiable.error.codes", errorCodes);
            }};
            updateYamlProperties(props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while updating properties due to exception - {1}", new Object[]{e.getStackTrace()});
        }
    }

    /**
     * Single-key form of updateYamlProperties; exceptions propagate to the caller.
     */
    public static void addPropertyToYaml(String key,Object value) throws Exception{
        Map<String,Object> prop = new HashMap<String,Object>(){{
            put(key,value);
        }};
        updateYamlProperties(prop);
    }

    /**
     * Reads the whole IAM YAML, merges the entries into aaaserver.system.configurations,
     * overwriting existing keys, and writes the whole file back. A missing section fails before
     * anything is written; every exception is logged and rethrown.
     */
    public static void updateYamlProperties(Map<String, Object> props) throws Exception {
        try {
            Map <String, Object> iamConfMap = com.zoho.servicelauncher.util.Util.readConfYamlFile(ZDBUtil.IAM_OPCONF_YAML);
            Map<String, Object> aaaServerMap = (Map<String, Object>) iamConfMap.get("aaaserver");
            Map<String, Object> sysConfMap = (Map<String, Object>) aaaServerMap.get("system.configurations");

            props.forEach((key, value) -> sysConfMap.put(key, value));
            com.zoho.servicelauncher.util.Util.writeIntoConfYamlFile(iamConfMap, ZDBUtil.IAM_OPCONF_YAML);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error while reading or writing the YAML file: {0}", ex.getMessage());
            throw ex;
        } catch (ClassCastException cce) {
            logger.log(Level.SEVERE, "Error while casting the configuration map: {0}", cce.getMessage());
            throw cce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error while updating properties: {0}", e.getMessage());
            throw e;
        }
    }

    /**
     * Any resolution or probe exception gives false. Once the host name resolves, a reachability
     * probe of up to 5 s runs and true is returned whatever the probe reports.
     */
    public static boolean isInternetAvailable() {
        try {
            final InetAddress address = InetAddress.getByName(ZDBUtil.IS_APLUS_BUILD? "www.manageengine.com" : "www.zoho.com");
            address.isReachable(5000);
            return true;
        } catch (UnknownHostException e) {
            return false; // Host not found
        } catch (Exception ex) {
            return false; // Other exceptions
        }
    }

    /**
     * Runs the named query GetOrgIDsFromSAML and returns its first column as a list.
     */
    public static ArrayList getOrgIDs() throws Exception
    {
        String query = SQLQueryAPI.getSQLString("GetOrgIDsFromSAML");
        return SQLQueryAPI.getAsList(query, 1,null);
    }

    /**
     * Every connector row with DeleteStatus 0 and Status 0, 4 or 5 is set to status 3 one at a
     * time; an exception is logged and stops the remaining rows.
     */
    public static void resetConnSyncInProgress() {
        try {
            logger.log(Level.INFO, "Reset Connectors sync in progress to sync fail started");
            String query = "SELECT ConnDBInfoID FROM ConnectorDBInfo WHERE DeleteStatus = 0 AND Status in (0, 4, 5)"; //No I18N
            ArrayList<Object[]> connIDs = SQLQueryAPI.getAsListOfArray(query,null);
            for(Object[] connID : connIDs) {
                logger.log(Level.INFO, "Updating the sync status to failure for connID {0}", connID);
                ConnectorUtil.updateConnDBStatus(Long.parseLong(String.valueOf(connID[0])), 3L); //No I18N
            }
            logger.log(Level.INFO, "Reset Connectors sync in progress to sync fail ended");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while resetting the sync in progress connectors. Trace: ", e);
        }
    }

    /**
     * With use.compression on, returns static.js.version followed by the file separator, for
     * example "v12/" on a Unix host; otherwise "".
     */
    public static String getJSStaticVersion() {
        return AppResources.getBoolean("use.compression") ? AppResources.getProperty("static.js.version","") + separator : "";
    }

    /**
     * True for role 5 or when ZDBUtil.isOrgAdminUser holds; a failed user lookup is logged and
     * gives false.
     */
    public static boolean hasAdminPrivileges(ZDBRequest req) {
        try {
            return 5 == IAMProxy.getInstance().getUserAPI().getUser(req.getZUID()).getUserRole() || ZDBUtil.isOrgAdminUser();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while getting admin privillage {0}", new Object[] {e.getMessage()});
        }
        return false;
    }

    /**
     * When the user is the primary admin, the new email is first written to the IAM YAML, the
     * install file, the domain properties and, in OEM builds, the support mail. The manage-user
     * list update and cache refresh then run in one transaction; the file writes happen before it
     * and stay if it fails.
     */
    public static void updatePrimaryAdminMail(String emailid, User user) throws Exception {
        Long zuid = Long.parseLong(user.getZuid()) ;
        if(zuid == getAdminUserId()) {
            ZDBFileUtil.setSysConfInIAMYml("admin.emailid", emailid);
            ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.INSTALL_TXT, "user.emailid", emailid);
            ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.ZA_DOMAIN_PROPS, "AUDIT_MAIL_ID", emailid);
            if(ZDBUtil.IS_OP_OEM) {
                ZROPRebrandUtil.updateSupportEmailInYMLFile(emailid);
            }
        }
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateManageUserListEmailID", new Object[][]{
                {"NEW_USER_EMAILID", emailid},
                {"OLD_OWNER_ZUID" , user.getZuid() },
                {"MODIFIED_TIME" , System.currentTimeMillis()},
                {"MODIFIED_BY" , user.getZUID()}
        });
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate(sql, null);
                Long zsoid = ZAImageLibraryUtil.getZSOIDFromZUID(zuid);
                ZDBCacheAPI.setDBConfigsModifiedForAnUser(zuid,zsoid);
                ZAOrgUsersCache.setAndRefreshOrgUsersModTime(zsoid);
                return true;
            }
        },null);
        logger.log(Level.INFO, "primary admin email updated successfully");
    }

    /**
     * Opens an HTTPS connection to a fixed public site with 5 s connect and read timeouts; true
     * when the connection succeeds. The connection is always disconnected.
     */
    public static boolean checkConnection() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ZDBUtil.IS_APLUS_BUILD?"https://www.manageengine.com":"https://www.zoho.com");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each non-blank, trimmed line names a path relative to SERVER_DIR to delete; lines whose
     * deletion fails are returned so updateDeletionList can write them back. Read errors are
     * logged and rethrown.
     */
    public static List<String> processDeleteFileList(File file) throws Exception {
        List<String> failedFilePath = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim(); //No i18N
                if (!line.isEmpty()) {
                    boolean isFileDeleted = deleteFileOrFolder(SERVER_DIR + File.separator + line);

                    if (!isFileDeleted) {
                        failedFilePath.add(line);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed processDeleteFileList task due to exception - {0}", e);
            throw e;
        }
        return failedFilePath;
    }

    /**
     * Overwrites the list file with the remaining paths, one per line; an empty list leaves an
     * empty file. Write errors are logged only.
     */
    public static void updateDeletionList(File file, List<String> remainingPaths) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            for (String path : remainingPaths) {
                bw.write(path); //No I18N
                bw.newLine(); //No I18N
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error updating deletion list file due to exception - {0}", e);
        }
    }

    /**
     * A path that no longer exists counts as deleted. Directories are walked and deleted
     * deepest-first, and only a final existence check decides the result, since single delete
     * failures inside the walk are not reported.
     */
    private static boolean deleteFileOrFolder(String pathStr) {
        Path path = Paths.get(pathStr);
        File file = path.toFile();

        if(!file.exists()){
            logger.log(Level.INFO,"File is not exists. So Skipping to delete for File - {0}",pathStr);
            return true;
        }
        try {
            if (file.isDirectory()) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse ordering puts children before their parent because a child path
                    // sorts after it: dir, dir/a and dir/a/b are deleted as dir/a/b, dir/a, dir.
                    walk.sorted((p1, p2) -> p2.compareTo(p1)) // delete reverse order
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
                if (file.exists()) {
                    logger.log(Level.SEVERE, "Unable to delete the File {0}", pathStr);
                    return false;
                }
            } else {
                Files.delete(path);
            }
            logger.log(Level.INFO, "File {0} successfully deleted", pathStr);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to delete the File {0} due to exception {1}", new Object[]{pathStr, e});
            return false;
        }
    }

    /**
     * True when the GetAccountsModule query returns null; a returned value or any error gives
     * false.
     */
    public static boolean isAccountsSeparateBuild(){
        try {
            String query = SQLQueryAPI.getSQLString("GetAccountsModule");
            Object module = SQLQueryAPI.getFirstValue(query,AdapterUtil.getResourceMetaDataAdapter());

            if(module != null){
                return false;
            }

            return true;
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Error while query module {0} {1}",new Object[]{e.getMessage(),Arrays.toString(e.getStackTrace())});
            return false;
        }
    }

    /**
     * Starts Chrome headless by running the start script and waits until its debug endpoint is ready.
     * Throws a ZDBException if no port is available.
     * @param poolDetStr The pool details containing the host and port.
     * @return The exit code of the script, or 1 if it could not be obtained or Chrome never became ready.
     */
    public static int runScriptToStartChrome(List<JSONArray> poolDetStr) {
        // Uses the first pool entry as [host, port].
        Object host = poolDetStr.get(0).get(0);
        Object port = poolDetStr.get(0).get(1);

        // Scans upward from the configured port; when none is free, ZDBException is thrown, the
        // only error that leaves this method.
        int newPort = getAvailablePort((Integer) port);
        if(newPort == -1){
            logger.log(Level.INFO, "NO PORT AVAILABLE TO RUN CHROME HEADLESS");
            throw new ZDBException(ZAErrorCodes.CHROMEHEADLESS_SERVER_DOWN);
        }
        // When a different port was chosen, it is stored in chromeheadless.backstage.serverip as
        // [[host,port]] and written into the caller's array, so later connections use the port
        // actually started.
        if(!Integer.valueOf(newPort).equals(port)) {
            port = newPort;
            AppResources.setProperty("chromeheadless.backstage.serverip","[["+host+","+newPort+"]]");
            poolDetStr.get(0).put(1, port);
        }

        String scriptPath;
        // Runs bin/startHeadlessChrome.bat on Windows and the .sh script elsewhere, from
        // service.startPath, with host and port as arguments.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            scriptPath = AppResources.getProperty("service.startPath") + File.separator+ "bin" + File.separator + "startHeadlessChrome.bat";
        } else {
            scriptPath = AppResources.getProperty("service.startPath") + File.separator+ "bin" + File.separator + "startHeadlessChrome.sh";
        }
        int exitCode = 1;
        // Script timeout from chromeheadless.start.script.timeout.sec, default 15 seconds.
        int scriptTimeoutSec = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("chromeheadless.start.script.timeout.sec", "15"));
        logger.log(Level.INFO, "Trying to Start chrome headless on PORT : {0}", port);
        try {
            // Script output (stdout and stderr) goes to a temp file instead of a pipe.
            File outputFile = File.createTempFile("chrome_start_", ".log");
            // The output file is read after waiting even on timeout, so the log carries whatever
            // the script printed before it was killed.
            outputFile.deleteOnExit();

            ProcessBuilder processBuilder = new ProcessBuilder(scriptPath, String.valueOf(host), String.valueOf(port));
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectOutput(outputFile);
            Process process = processBuilder.start();

            // Wait on the script process with a timeout
            boolean finished = process.waitFor(scriptTimeoutSec, java.util.concurrent.TimeUnit.SECONDS);

            String scriptOutput = new String(java.nio.file.Files.readAllBytes(outputFile.toPath())).trim();
            outputFile.delete();

            // ZDBExceptions thrown inside this try are caught by the catch at the end and only
            // logged, so callers see a non-zero return instead of an exception.
            if (!finished) {
                logger.log(Level.SEVERE, "Chrome start script timed out after {0} seconds. Output: {1}",
                        new Object[]{scriptTimeoutSec, scriptOutput});
                logger.log(Level.SEVERE, "Increase the Chrome start script timeout.");
                process.destroyForcibly();
                throw new ZDBException(ZAErrorCodes.CHROMEHEADLESS_INSTALL_PATH_ERR);
            }

            // exitCode is 0 at this point; it is set back to 1 if the browser's debug endpoint
            // never answers.
            exitCode = process.exitValue();
            logger.log(Level.INFO, "Chrome headless script exited. Exit code: {0}", exitCode);
            if (exitCode != 0) {
                logger.log(Level.SEVERE, "Command failed with Error: {0}", scriptOutput);
                logger.log(Level.SEVERE, "Chrome is not installed or check with env Path. For now the export will be handled by phantom");
                throw new ZDBException(ZAErrorCodes.CHROMEHEADLESS_INSTALL_PATH_ERR);
            }

            // Poll the Chrome debug endpoint until it accepts connections.
            if (!waitForChromeReady(String.valueOf(host), Integer.parseInt(String.valueOf(port)))) {
                logger.log(Level.SEVERE, "Chrome process started but debug endpoint never became ready.");
                logger.log(Level.SEVERE, "Increase the chrome headless ready timeout");
                exitCode = 1;
                throw new ZDBException(ZAErrorCodes.CHROMEHEADLESS_SERVER_DOWN);
            }
            logger.log(Level.INFO, "Chrome headless debug endpoint is ready.");

            // Register a JVM shutdown hook that closes Chrome when the server exits.
            // compareAndSet(false, true) lets only one caller register the hook.
            if (CHROME_SHUTDOWN_HOOK_REGISTERED.compareAndSet(false, true)) {
                // The hook does nothing when the headless exporter was never initialised;
                // otherwise it reconnects to the running browser and closes it, logging any error.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                    	if(!ZRChromeHeadlessExporter.isChromeHeadlessInitialised()) {
                    		logger.log(Level.INFO, "Chrome headless was not initialised \u2014 skipping shutdown cleanup.");
                    		return;
                    	}
                        logger.log(Level.INFO, "Server shutting down. Closing Chrome headless browser...");
                        ChromeBrowser browser = ChromeBrowser.connect();  // reconnects to existing Chrome
                        browser.closeBrowser();
                        logger.log(Level.INFO, "Chrome headless browser closed successfully.");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error while closing Chrome headless browser during shutdown", e);
                    }
                }, "ChromeHeadless-ShutdownHook"));
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error while starting headlesschrome", ex);
        }
        return exitCode;
    }

    /**
     * Polls the Chrome remote debugging HTTP endpoint until it responds with HTTP 200,
     * confirming Chrome is accepting connections.
     *
     * @param host The host Chrome is listening on
     * @param port The port Chrome is listening on
     * @return true if Chrome responded within the timeout, false otherwise
     */
    private static boolean waitForChromeReady(String host, int port) {
        // Polls /json/version on the given host and port.
        String debugUrl = "http://" + host + ":" + port + "/json/version";
        // Overall wait from chromeheadless.ready.timeout.ms, default 15000. Each attempt has 2 s
        // connect and read timeouts followed by a 1 s pause, so the last attempt can end a few
        // seconds past the limit.
        long maxWaitMs = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("chromeheadless.ready.timeout.ms", "15000"));
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < maxWaitMs) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(debugUrl).openConnection();
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                if (conn.getResponseCode() == 200) {
                    conn.disconnect();
                    logger.log(Level.INFO, "Chrome debug endpoint responded after {0}ms", System.currentTimeMillis() - startTime);
                    return true;
                }
                conn.disconnect();
            } catch (Exception e) {
                // Chrome not ready yet -- connection refused or timeout, keep trying
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt restores the thread's interrupt flag and ends waiting with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Tries ports from the given one up to 65534 and returns the first that binds, or -1; with
     * 5000 busy and 5001 free it returns 5001.
     */
    public static int getAvailablePort(int port) {
        int availablePort = port;
        while (availablePort < 65535) {
            if (isPortAvailable(availablePort)) {
                return availablePort;
            }
            availablePort++;
        }
        return -1;
    }

    /**
     * Binds a server socket and closes it at once, so the port may be taken by another process
     * before the caller uses it.
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Port {0} not available: {1}", new Object[]{port, e.getMessage()});
            return false;
        }
    }

    /**
     * Sends the user both an in-app notification and a mail about the role change, with role names
     * localized through ROLEKEYMAP. Objects.requireNonNull throws when the modifying user can't be
     * found; the mail goes to the changed user's address from the domain's data-export address.
     */
    public static void notifyUserRoleChange(ZDBRequest request, Long zuId, int role, int oldRole, Long roleModifiedByZuId, User user) throws Exception {

        User roleModifiedByUser = ZDBZIDUtil.getIamUser(roleModifiedByZuId);
        String roleModifiedByUserName = Objects.requireNonNull(roleModifiedByUser).getDisplayName();
        I18NMap i18NMap = I18NAPI.get(request);

        JSONObject metaInfo = new JSONObject();
        metaInfo.put("PREVIOUSROLE", i18NMap.g(ZDBSecurityConstants.ROLEKEYMAP.get(oldRole)));
        metaInfo.put("NEWROLE", i18NMap.g(ZDBSecurityConstants.ROLEKEYMAP.get(role)));
        metaInfo.put("ROLEMODIFIEDBY",roleModifiedByUserName);

        ZRGenericNotification notification = new ZRGenericNotification(-1L,request.getZUID(), System.currentTimeMillis(), 30, metaInfo, false, request, request.getZSOID(), false);
        notification.push(request, Set.of(zuId),null);

        String subject = i18NMap.f("zrop.urmt.js.role.change.notify.mail.sub",new Object[]{i18NMap.g(ZDBSecurityConstants.ROLEKEYMAP.get(role))});
        String message = i18NMap.f("zrop.urmt.js.role.change.notify.mail.body",new Object[]{user.getDisplayName(),i18NMap.g(ZDBSecurityConstants.ROLEKEYMAP.get(oldRole)),i18NMap.g(ZDBSecurityConstants.ROLEKEYMAP.get(role)),ZADomainAPI.getProductName()});

        ZDBMailUtil.send(subject, message, ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue()), ZADomainAPI.getDomainMap(request).getEmailIdForDataExport(), "system_generated");
    }
}
