/*
 * Holds the shared helpers behind on-premise organization setup, SAML single sign-on, user moves
 * between organizations, user-import result files and embed URL lookup. It works through the IAM
 * proxy's OrgAPI and UserAPI for orgs and users, and reads the PRODUCTINFO and SAMLINFO tables for
 * product instances and SAML configuration. createProductStructure is the setup entry point: it
 * creates the hidden partner admin, then the default org, moves plain users into it and records a
 * flag so the setup does not run twice. Org deletion and moves feed one another: deleteOrg either
 * deletes users or sends them to the default org through moveUsersToOrg, which resolves the
 * default org from a fixed admin login. The static persistence handle and the cached embed-URL
 * JSON are the only shared mutable state.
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
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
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
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPSamlHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZROPUtil {

    /**
     * Service org id whose persistence handle the static initializer fetches below.
     */
    public static final String ZROP_SERVICE_ORG_ID = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;

    public static final String ORG_ADMIN_USER_ID_KEY = "zrop.org.admin.user.id";
    
    public static final String ORG_ID_KEY = "zrop.org.id";
    
    private static final String ZROPORG = "ZROPORG";

    private static Logger logger = Logger.getLogger(ZROPUtil.class.getName());
    
    /**
     * Platform path separator, kept as a public alias and used to build the configuration file
     * paths that follow.
     */
    public static String separator = File.separator;

    /**
     * SAML related constants Start
     */
    public static final String ME_PKEY_NAME         = "aa_rsapubkey.pem";
    /**
     * Built while the class initializes, so the server.home system property must be set before
     * first use; StringBuilder rejects a null string, and class loading would then fail.
     * getPublicKey reads this file.
     */
    public static final String ME_PUBLIC_KEY        =   new StringBuilder(System.getProperty("server.home"))
                                                        .append(separator).append("conf")
                                                        .append(separator).append("SAML")
                                                        .append(separator).append(ME_PKEY_NAME).toString();
    
    /**
     * Also depends on server.home at class-initialization time, like the public key path above.
     */
    public static final String ME_PRODUCT_INFO      =   new StringBuilder(System.getProperty("server.home"))
                                                        .append(separator).append("conf")
                                                        .append(separator).append("productInfo.yaml").toString();
    
    /**
     * Copied into the org properties by addSAMLProps as the SAML signature algorithm.
     */
    public static final String ME_ALGORITHM         = "RSA";
    /**
     * SAML related constants End
     */
    
    /**
     * Default Organization related constants Start
     */
    public static final String DEFAULT_ORG          = "OPORG";
    /**
     * These names, domains and logins define the default org and the per-product orgs that
     * createDefaultOrg and createDefaultOrgs add under the partner org.
     */
    public static final String DEFAULT_SDP_ORG      = "ServiceDeskPlus";
    public static final String DEFAULT_SDPMSP_ORG   = "ServiceDeskPlusMSP";
    public static final String DEFAULT_APM_ORG      = "AppManager";
    public static final String DEFAULT_OPM_ORG      = "OpManager";
    public static final String DEFAULT_DOMAIN       = "op.com";
    public static final String DEFAULT_SDP_DOMAIN   = "sdp.com";
    public static final String DEFAULT_OPM_DOMAIN   = "opm.com";
    public static final String DEFAULT_APM_DOMAIN   = "apm.com";
    /**
     * getDefaultOrgId looks up this login first and falls back to DEFAULT_USER_OLD, so both
     * spellings identify the default org.
     */
    public static final String DEFAULT_USER         = "op+admin@zaop.com";
    public static final String DEFAULT_USER_PWD     = "op+admin@123";
    public static final String DEFAULT_USER_OLD     = "op+admin@op.com";
    public static final String DEFAULT_SDP_USER     = "op+sdp+admin@op.com";
    public static final String DEFAULT_SDP_PWD      = "op+sdp+admin@123";
    public static final String DEFAULT_OPM_USER     = "op+opm+admin@op.com";
    public static final String DEFAULT_OPM_PWD      = "op+opm+admin@123";
    public static final String DEFAULT_APM_USER     = "op+apm+admin@op.com";
    public static final String DEFAULT_APM_PWD      = "op+apm+admin@123";
    /**
     * Setting key for the one-time product-structure flag; createProductStructure reads it and
     * setProdStructFlag writes it.
     */
    public static final String PROD_STRUCT          = "IS_PROD_STRUCT_CREATED";
    /**
     * Login of the hidden partner admin; createOrgAdmin creates it once and getPartnerOrgId
     * resolves the partner org through it.
     */
    public static final String PARTNER_ADMIN        = "hidden+partner+admin@op.com";
    public static final String PARTNER_ADMIN_PWD    = "hidden+partner+admin@123";

    public static final String EXCLUDE_HIDDEN_ADMIN_USERS = "admin@op.com";
    public static final String EXCLUDE_HIDDEN_ADMIN_USERS_ZAOP = "admin@zaop.com";
    /**
     * Default Organization related constants End
     */

    public static final int ORG_ADMIN_USER_ROLE = 2;
    
    /**
     * zrop related objects start
     */
    public static Persistence persistence = null;
    /**
     * Working directory of the JVM; the embed URL file is resolved relative to it.
     */
    private static String home = System.getProperty("user.dir");
    /**
     * Resolves to a conf directory beside the working directory, one level up.
     */
    public static final String EMBEDURL_JSON_FILE = home + File.separator + ".." + File.separator + "conf" + File.separator + "embedURL.json";
    /**
     * Cache of the parsed embed URL file, replaced on every loadEmbedURLJson call.
     */
    private static JSONObject urls = null;
    /**
     * static block added to initialize Persistence variable
     */
    static{
        // If this lookup fails the exception is only printed, persistence stays null, and later
        // calls that use it (the SAMLINFO update in deleteOrg and getSAMLOrgId by name) fail
        // inside their own catch blocks.
        try{
            persistence = ZDBPersistenceUtil.getPersistence(ZROP_SERVICE_ORG_ID);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns each property into an object with "key" and "value" members, in the order the
     * enumeration gives; for example, a single entry a=1 becomes [{"key":"a","value":"1"}], and
     * empty properties give an empty array.
     */
    public static JsonArray propToJsonArray(Properties props){
        // propertyNames also walks the default properties, so inherited entries are included.
        Enumeration e = props.propertyNames ();
        JsonArray array = new JsonArray();
        while(e.hasMoreElements()){
            JsonObject json = new JsonObject();
            String key = (String)e.nextElement();
            json.addProperty("key", key);
            json.addProperty("value", props.getProperty(key));
            array.add(json);
        }
        return array;
    }
    
    /**
     * Method to get the one time scheduler format
     * @return
     * @throws Exception
     */
	public static String getOneTimeSchedulerFormatForSampleDB() throws Exception {
		// Builds a one-shot schedule string for a moment three minutes from now.
		long timeStamp = System.currentTimeMillis();
		logger.log(Level.INFO," timeStamp :" + timeStamp);
		long minutesToMillis = TimeUnit.MINUTES.toMillis(3);
		timeStamp += minutesToMillis;
		final String hourformat24 = new SimpleDateFormat("HH:mm").format(new Date(timeStamp));
		final String[] hourlyTime = hourformat24.split(":");

		// The calendar is set to the same shifted instant, so day, month and year agree with the
		// HH:mm part even across midnight.
		final java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);

		// Calendar.MONTH is zero-based; for example, 14:58 on the fifth of March becomes 15:01 and
		// yields 15,01_NONE_5_2_ followed by the year.
		final String scheduledTime = (hourlyTime[0] + "," + hourlyTime[1] + "_NONE_"
				+ calendar.get(java.util.Calendar.DAY_OF_MONTH) + "_" + calendar.get(java.util.Calendar.MONTH) + "_"
				+ calendar.get(java.util.Calendar.YEAR));
		logger.log(Level.INFO,"scheduledTime :" + scheduledTime + " ### scheduledTime timeStamp :" + timeStamp);
		return scheduledTime;
	}
    
    /**
     * @return
     */
    public static String getPublicKey(){
        // Reads the SAML public key file at ME_PUBLIC_KEY and returns its text; on any read
        // failure the error is printed and null is returned.
        BufferedReader br       = null;
        String         publicKey = null;
        try{
            br = new BufferedReader(new FileReader(ME_PUBLIC_KEY));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                // Each line is trimmed and ended with a newline, so the result always finishes
                // with a newline and loses leading or trailing spaces.
                sb.append(line.trim());
                sb.append("\n");
                line = br.readLine();
            }
            if(sb != null && !sb.equals("")){
                publicKey       = new String(sb.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(br != null)
                    br.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The returned key text is logged in full.
        logger.log(Level.INFO,"[getPublicKey] publicKey : "+publicKey);
        return publicKey;
    }
    
    /**
     * @return
     */
    public static Object[] getOrgAdminUsersZuid() {
        // Runs the named query ZROPAllORGAdminZuid with USER_ROLE 2 and returns its first result
        // as an array; any failure yields null.
        Object[] zuidArray = null;
        try {
            // Role value 2 matches ORG_ADMIN_USER_ROLE, which createOrgAdmin assigns.
            String qry = SQLQueryAPI.getSQLString("ZROPAllORGAdminZuid", new Object[][] { { "USER_ROLE", 2 } }, true);
            zuidArray = SQLQueryAPI.getFirstResultAsArray(qry, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zuidArray;
    }

    /**
     * @param productName
     * @return
     */
    public static DataObject getProductInfo(String productName){
        // Fetches all PRODUCTINFO rows whose NAME equals productName; it returns null when the
        // query throws, and an empty DataObject when nothing matches.
        DataObject prodObj = null;
        try{
            Table productInfoTbl = new Table("PRODUCTINFO");
            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            
            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            Criteria prodInfoCrit = new Criteria(prodNameCol, productName,0,true);
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null, "*"));
            prodObj = DataAccess.get(sql);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return prodObj;
    }
    
    /**
     * @return
     */
    public static long getDefaultOrgId() throws Exception {

        // Resolves the default org id as the org of the default admin login.
        UserAPI     userAPI = IAMProxy.getInstance().getUserAPI();
        User user               = null;
        try{
            user = userAPI.getUser(DEFAULT_USER);
        }catch(Exception ex){
            user = null;
        }
        // Any exception from the first lookup is treated as "not found", so the older login is
        // tried next.
        if(user == null) {
            user               = userAPI.getUser(DEFAULT_USER_OLD);
        }
        // If the older login also yields null, this call throws a NullPointerException; exceptions
        // from that second lookup propagate.
        return user.getZOID();
    }

    /**
     * @return
     */
    public static long getPartnerOrgId() throws IAMException {

        // Resolves the partner org as the org that the hidden partner admin belongs to.
        UserAPI     userAPI         = IAMProxy.getInstance().getUserAPI();
        User        user            = null;

        try{
            user = userAPI.getUser(PARTNER_ADMIN);
        }catch(Exception ex){
            logger.log(Level.INFO,"Not able to get PartnerOrgId. Reason : {0}",new Object[]{ex.getMessage()});
            // Lookup failures become an IllegalStateException carrying the original cause, so
            // callers cannot get an id of zero by mistake.
            throw new IllegalStateException("Not able to get PartnerOrgId", ex);
        }
        return user.getZOID();
    }

    /**
     * @param productName
     * @param instanceId
     * @return
     */
    public static DataObject getProductInfo(String productName, String instanceId){
        // Same lookup as the one-argument version, narrowed to the SAMLINFO row with the given
        // INSTANCE_ID.
        DataObject prodObj = null;
        try{
            Table productInfoTbl = new Table("PRODUCTINFO");
            Table samlInfoTbl = new Table("SAMLINFO");
            String[] baseCol = {"ID"};
            String[] refCol = {"PROD_ID"};
            Column prodNameCol = new Column("PRODUCTINFO","NAME");
            Column instanceIdCol = new Column("SAMLINFO","INSTANCE_ID");
            
            SelectQueryImpl sql = new SelectQueryImpl(productInfoTbl);
            
            // Joins PRODUCTINFO.ID to SAMLINFO.PROD_ID, so only products that have a SAML row are
            // returned.
            Join prodInfoJoin = new Join(productInfoTbl, samlInfoTbl, baseCol, refCol, 2);
            sql.addJoin(prodInfoJoin);
            
            Criteria prodInfoCrit = new Criteria(prodNameCol, productName,0,true);
            prodInfoCrit = prodInfoCrit.and(new Criteria(instanceIdCol, instanceId,0,true));
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null, "*"));
            prodObj = DataAccess.get(sql);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return prodObj;
    }
    
    /**
     * @param partnerOrgId
     * @return
     * @throws Exception
     */
    public static boolean createDefaultOrg(long partnerOrgId) throws Exception {
        
        // Creates the default org under the partner org, sets its user limit, and moves the
        // partner org's plain users into it.
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // Each installation's admin gets a generated password; only its encrypted form is stored.
        String      password        = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
        // The org name and display name are both DEFAULT_ORG, and DEFAULT_USER is given as the
        // admin login and as both of its name fields; the call returns the new org id.
        long        defaultOrg      = orgAPI.addPartnersOrg(partnerOrgId, DEFAULT_ORG, DEFAULT_ORG, DEFAULT_DOMAIN, DEFAULT_USER,
                                                                                                            password, DEFAULT_USER, DEFAULT_USER, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] defaultOrg : "+defaultOrg);
        // Only the encrypted password is kept, under this system property, so it can be recovered
        // for the default admin later.
        ZDBUtil.updateOrInsertSysPropValue("op.admin.default.user.pass", EARUtil.encrypt(password));
        
        // Applies the user limit built by setMaxAllowedUsersForORG to the new org.
        Util.ORGAPI.updateOrgPolicy(defaultOrg, setMaxAllowedUsersForORG());

        // The default admin exists at this point, so getDefaultOrgId inside moveUsersToOrg can
        // resolve; no request is passed, so no reset mails are sent.
        boolean     userMoveStatus  = moveUsersToOrg(partnerOrgId, defaultOrg);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] userMoveStatus : "+userMoveStatus);
        // Returns true unconditionally; failures reach the caller only as exceptions.
        return true;
    }

    /**
     * @return
     * @throws Exception
     */
    public static boolean createProductStructure() throws Exception{
        try{
            // Runs only for a partner admin and only while the flag is not "true", so a completed
            // setup is not repeated.
            if(!ZDBUtil.isPartnerAdmin() || Boolean.valueOf(ZDBGlobalSettings.get(PROD_STRUCT, "false"))){
                return false;
            }
    
            // The caller's own org is the partner org; the hidden admin is created before the
            // default org so that the partner org has an admin when plain users are moved out of
            // it.
            long partnerOrgId   = ZDBUtil.getOrgId();
            
            //partnerAdminStatus        --> For create partner admin account to access the zrop operation
            final boolean partnerAdminStatus = createOrgAdmin(partnerOrgId);
            logger.log(Level.INFO,"[ZROPUtil - createProductStructure] partnerAdminStatus : "+partnerAdminStatus);

            //defaultOrgStatus          --> For creating a default organization in zrop operation
            final boolean defaultOrgStatus = createDefaultOrg(partnerOrgId);
            logger.log(Level.INFO,"[ZROPUtil - createProductStructure] defaultOrgStatus : "+defaultOrgStatus);

            // The flag is written only after both steps succeed.
            setProdStructFlag("true");

            return true;
            
        } catch (Exception ex) {
            // On any failure the flag is reset to "false" so the next call retries; createOrgAdmin
            // then reuses a hidden admin that was already created.
            setProdStructFlag("false");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * @param partnerOrgId
     * @return
     * @throws Exception
     */
    public static boolean createDefaultOrgs(long partnerOrgId) throws Exception {
        
        // Does what createDefaultOrg does and then adds one org each for the service desk, network
        // monitoring and application monitoring products.
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // Each installation's admin gets a generated password; only its encrypted form is stored.
        String      password        = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
        long        defaultOrg      = orgAPI.addPartnersOrg(partnerOrgId, DEFAULT_ORG, DEFAULT_ORG, DEFAULT_DOMAIN, DEFAULT_USER,
                                                                                                            password, DEFAULT_USER, DEFAULT_USER, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] defaultOrg : "+defaultOrg);
        ZDBUtil.updateOrInsertSysPropValue("op.admin.default.user.pass", EARUtil.encrypt(password));
        
        Util.ORGAPI.updateOrgPolicy(defaultOrg, setMaxAllowedUsersForORG());

        boolean     userMoveStatus  = moveUsersToOrg(partnerOrgId, defaultOrg);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrgs] userMoveStatus : "+userMoveStatus);
        
        // These three orgs get generated passwords that are passed only to addPartnersOrg; only
        // the default org's password is stored.
        long sdpOrg = orgAPI.addPartnersOrg(partnerOrgId, DEFAULT_SDP_ORG, DEFAULT_SDP_ORG, DEFAULT_SDP_DOMAIN, DEFAULT_SDP_USER,
                String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword()), DEFAULT_SDP_USER, DEFAULT_SDP_USER, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] sdpOrg : "+sdpOrg);
        Util.ORGAPI.updateOrgPolicy(sdpOrg, setMaxAllowedUsersForORG());

        long opmOrg = orgAPI.addPartnersOrg(partnerOrgId, DEFAULT_OPM_ORG, DEFAULT_OPM_ORG, DEFAULT_OPM_DOMAIN, DEFAULT_OPM_USER,
                String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword()), DEFAULT_OPM_USER, DEFAULT_OPM_USER, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] opmOrg : "+opmOrg);
        Util.ORGAPI.updateOrgPolicy(opmOrg, setMaxAllowedUsersForORG());
        
        long apmOrg = orgAPI.addPartnersOrg(partnerOrgId, DEFAULT_APM_ORG, DEFAULT_APM_ORG, DEFAULT_APM_DOMAIN, DEFAULT_APM_USER,
                String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword()), DEFAULT_APM_USER, DEFAULT_APM_USER, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] apmOrg : "+apmOrg);
        Util.ORGAPI.updateOrgPolicy(apmOrg, setMaxAllowedUsersForORG());

        return true;
    }

    /**
     * @param partnerOrgId
     * @param prodProps
     * @return
     * @throws Exception
     */
    public static Properties createOrgForPartner(long partnerOrgId, Properties prodProps) throws Exception {
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // productName is required; a missing property leads to a NullPointerException when the
        // name is lowercased below.
        String      productName     = prodProps.getProperty("productName");
        String      orgName         = productName; // no i18n
        
        //Inactive Org checking
        checkForInactiveOrgs(productName);
        
        Properties  orgProps        = new Properties();
        String      domainName      = null;
        String      userMail        = null;
        String      pass            = null;
        Long        orgId           = null;
        int         count           = 0;

        // getInstanceCount returns the highest INSTANCE_ID, or 0 when there is none, so a
        // non-negative value is bumped by one; a highest id of 2 gives instance 3, and no prior
        // instance gives 1.
        count = getInstanceCount(productName);
        count = (count>=0) ? count+1 : count;
        orgName = productName;
        // For a product named Foo with instance 3 this yields the token foo3, domain foo3.com and
        // an admin login made of "op", the token and "admin" on the fixed mail domain.
        productName = productName + count;
        productName = productName.toLowerCase();
        domainName  = productName + ".com";
        userMail    = "op"+productName+"admin@zaop.com";
        // The generated password is returned in the properties in plain form as orgUserPass for
        // the caller to use.
        pass        = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
            
        // The org is named after the product without the count, while its domain and login carry
        // the count, so instances stay distinct.
        orgId       = orgAPI.addPartnersOrg(partnerOrgId, orgName, orgName, domainName, userMail, pass, userMail, userMail, false);
        logger.log(Level.INFO,"[ZROPUtil - createDefaultOrg] orgId : "+orgId);
        
        Util.ORGAPI.updateOrgPolicy(orgId, setMaxAllowedUsersForORG());

        orgProps.setProperty("orgName",orgName);
        orgProps.setProperty("orgId",String.valueOf(orgId));
        orgProps.setProperty("domainName", domainName);
        orgProps.setProperty("orgUser", userMail);
        orgProps.setProperty("orgUserPass", pass);
        // instanceCount lets the caller record the instance number, for example as a SAMLINFO
        // INSTANCE_ID.
        orgProps.setProperty("instanceCount",count+""); 
        
        // Add saml support for it
        if(prodProps.getProperty("loginUrl") != null && !prodProps.getProperty("loginUrl").isEmpty()){
            return addSAMLProps(orgProps, prodProps);
        }else{
            logger.log(Level.INFO, "[ZROPUtil - createDefaultOrg] orgProps : {0}", orgProps);
            return orgProps;
        }
    }
    
    /**
     * @param orgProps
     * @param prodProps
     * @return
     */
    private static Properties addSAMLProps(Properties orgProps, Properties prodProps){
        // Copies the SAML endpoints and public key from the product properties into orgProps, adds
        // the fixed algorithm and key file name, and returns the same object.
        orgProps.setProperty("loginUrl",prodProps.getProperty("loginUrl"));
        orgProps.setProperty("logoutUrl",prodProps.getProperty("logoutUrl"));
        orgProps.setProperty("changePasswordURL",prodProps.getProperty("changePasswordURL"));
        orgProps.setProperty("algorithm", ME_ALGORITHM);
        orgProps.setProperty("publicKey",prodProps.getProperty("publicKey"));
        orgProps.setProperty("keyName",ZROPUtil.ME_PKEY_NAME);

        logger.log(Level.INFO, "[ZROPUtil - createDefaultOrg] SAML - orgProps : {0}", orgProps);
        return orgProps;
    }
    
    /**
     * @param request
     * @return filename
     */
    public static String savSAMLImage(ZDBRequest request) throws Exception{
        // Saves the second uploaded file of a multipart request as a SAML login image and returns
        // its stored file name; the list attribute must be present.
        ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");

        String destdir = AppResources.getProperty("app.contextPath") + File.separator + "zrop" + File.separator + "images" + File.separator + "SAMLimages" ;    
        // Index 1 is used, so the image is expected as the second multipart item; with one item or
        // none, nothing is saved.
        if (filesList.size() > 1) {
            String fileName = filesList.get(1).getFileName();
            // Takes the text after the last dot; a name without a dot yields the whole name, which
            // then fails the type check.
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".")+1);
            // Accepts png, jpg, jpeg, gif and bmp in any letter case, and rejects anything else
            // with an exception.
            if (!fileSuffix.matches("(?i)png|jpe?g|gif|bmp")) {
                throw new Exception("Unsupported image type");
            }
            // The timestamp gives each upload its own name, for example samlimg_ followed by the
            // millisecond count and .png.
            String destfile="samlimg_"+System.currentTimeMillis()+"."+fileSuffix;
            File fileToWrite = ZDBFileUtil.createNewFile(destdir,destfile);
            ZDBFileUtil.copyFiles(filesList.get(1).getUploadedFile(),fileToWrite );
            return fileToWrite.getName();
        }
    // An empty string tells the caller that no image was stored.
    return "";
    }
    
    public static String getZROPServiceName(Long orgid) throws Exception{
       // Builds the service label for an org: orgs with a display name other than DEFAULT_ORG or
       // ZROPORG are labelled by kind, and all others get an empty string.
       Org roleOrgDetails = (Org) Util.ORGAPI.getOrg(orgid);
       Object result = roleOrgDetails.getDisplayName();
       
       if(result!=null && !result.toString().equals(DEFAULT_ORG) && !result.toString().equals(ZROPORG)){
           ADImportUtil adImportUtil = ADImportUtil.getInstance();
           // An org whose display name is Sales and that ADImportUtil recognizes becomes "Active
           // Directory- SALES", otherwise "SAML- SALES".
           boolean flag = adImportUtil.isADOrgName(result.toString(), orgid);
           if (flag) {
               return "Active Directory- "+result.toString().toUpperCase();
           }else {
               return "SAML- "+result.toString().toUpperCase();
           } 
       }
       return "";
   }
    
    /**
     * Base directory for import result files; if server.dir is unset, the paths below start with
     * the text null.
     */
    public static final String SERVER_DIR = System.getProperty("server.dir");
    public static final String IMPORT_CSV_RESOPNSE_FIILE_DIR = SERVER_DIR + File.separator +"importUserStatus";
    public static final String AD_RESPONSE_DIR = IMPORT_CSV_RESOPNSE_FIILE_DIR +  File.separator +"Active Directory";
    public static final String CSV_RESPONSE_DIR = IMPORT_CSV_RESOPNSE_FIILE_DIR + File.separator +"CSV";
    
    /**
     * Header row of the per-user import summary CSV, ending in a newline.
     */
    public static final String IMPORT_SUMMARY_CSV_HEADER = "E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON"+"\n";
    /**
     * Positions used to read the per-user detail arrays: login name, display name, then error
     * message.
     */
    public static final int LOGINNAME_IDX=0;
    public static final int DISPLAY_NAME_IDX=1;
    public static final int ERRORMESSAGE_IDX=2;
    /**
     * Values written in the STATUS column of the summary.
     */
    public static final String SUCCESS_STATUS = "Imported";
    public static final String FAILURE_STATUS = "Failed";
    public static final String EXISTS_STATUS = "Already Exist";
    public static final String INVALID_EMAIL_MSG = "Invalid Email Address";
    
   /**
    * Returns a File for a new import summary in the CSV or AD subdirectory, named for example
    * usersimportresponse_CSV_ followed by the millisecond count and .csv.
    */
   public static File createImportResponseFile(String importType) {
       File dir = new File(IMPORT_CSV_RESOPNSE_FIILE_DIR);
       String fileName = "usersimportresponse_"+importType+"_"+System.currentTimeMillis();
       File tempFile = null;
       String fileExtension = ".csv";
       // mkdir creates only the last path level, so the parent directory must already exist for
       // these directories to be made.
       if (!dir.exists()) {
           dir.mkdir();
       }
       if ("CSV".equals(importType)) {
           File csvDir = new File(CSV_RESPONSE_DIR);
           if (!csvDir.exists()) {
               csvDir.mkdir();
           }
           try {
               tempFile = new File(CSV_RESPONSE_DIR+File.separator+fileName+fileExtension);
               // The file is not created here; the path is only handed to the file scheduler with
               // the value 1, and failures are logged while the File is still returned.
               ZDBFileUtil.deleteFileInScheduler(tempFile, 1);
           } catch (Exception e) {
               logger.log(Level.SEVERE, "Can not create result file {0}", new Object[]{e.getCause()});
           }
       }else if ("AD".equals(importType)) {
           File adDir = new File(AD_RESPONSE_DIR);
           if (!adDir.exists()) {
               adDir.mkdir();
           }
           try {
               tempFile = new File(AD_RESPONSE_DIR+File.separator+fileName+fileExtension);
               ZDBFileUtil.deleteFileInScheduler(tempFile, 1);
           } catch (Exception e) {
               logger.log(Level.SEVERE, "Can not create result file {0}", new Object[]{e.getCause()});
           } 
       }
       // Any importType other than CSV or AD yields null.
       return tempFile;
   }
   
   /**
    * Writes data to the given file and reports success as a boolean, logging the cause of any
    * failure instead of throwing.
    */
   public static boolean wirteImportResponseFile(File file, String data){
       try{
           ZDBFileUtil.writeStringToTempFile(file, data);
           return true;
       } catch (Exception e) {
           logger.log(Level.SEVERE, "cannot write the data to file {0}", new Object[]{e.getCause()});
           return false;
       }
   }
    
    /**
     * @param productName
     * @param loginUrl
     * @return
     */
    public static DataObject checkForInactiveOrgs(String productName, String loginUrl){
        // Finds inactive SAML instances of a product that used the given login URL; the two
        // unused-looking locals aside, errors are printed and null is returned.
        Properties  orgProps        = null;
        DataObject  prodObj         = null;
        
        try{
            Table productInfoTbl    = new Table("PRODUCTINFO");
            Table samlInfoTbl       = new Table("SAMLINFO");
            
            String[] baseCol        = {"ID"};
            String[] refCol         = {"PROD_ID"};
            Column prodNameCol      = new Column("PRODUCTINFO","NAME");
            Column isActiveCol      = new Column("SAMLINFO","IS_ACTIVE");
            Column loginUrlCol      = new Column("SAMLINFO","LOGIN_URL");
            
            SelectQueryImpl sql     = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin       = new Join(productInfoTbl, samlInfoTbl, baseCol, refCol, 2);
            sql.addJoin(prodInfoJoin);
            
            Criteria prodInfoCrit   = new Criteria(prodNameCol, productName,0,true);
            // Restricts the join to SAMLINFO rows whose IS_ACTIVE is false.
            prodInfoCrit            = prodInfoCrit.and(new Criteria(isActiveCol, false,0));
            
            // Matches LOGIN_URL exactly to the given URL.
            Criteria                inActiveCrit   = new Criteria(loginUrlCol,loginUrl,0);
            
            prodInfoCrit            = prodInfoCrit.and(inActiveCrit);
            
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null, "*"));
            
            Column instanceIdCol    = new Column("SAMLINFO","INSTANCE_ID");
            // Rows are ordered on INSTANCE_ID, as in the one-argument version.
            SortColumn sortColumn   = new SortColumn(instanceIdCol, false);
            sql.addSortColumn(sortColumn);

            prodObj = DataAccess.get(sql);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return prodObj;
    }
    
    /**
     * @param productName
     * @return
     */
    public static DataObject checkForInactiveOrgs(String productName){
        // Same query as the two-argument version without the login URL filter, so it returns every
        // inactive SAML instance of the product.
        Properties  orgProps        = null;
        DataObject  prodObj         = null;
        
        try{
            Table productInfoTbl    = new Table("PRODUCTINFO");
            Table samlInfoTbl       = new Table("SAMLINFO");
            
            String[] baseCol        = {"ID"};
            String[] refCol         = {"PROD_ID"};
            Column prodNameCol      = new Column("PRODUCTINFO","NAME");
            Column isActiveCol      = new Column("SAMLINFO","IS_ACTIVE");
            
            SelectQueryImpl sql     = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin       = new Join(productInfoTbl, samlInfoTbl, baseCol, refCol, 2);
            
            sql.addJoin(prodInfoJoin);
            
            Criteria prodInfoCrit   = new Criteria(prodNameCol, productName,0,true);
            prodInfoCrit            = prodInfoCrit.and(new Criteria(isActiveCol, false,0));
            sql.setCriteria(prodInfoCrit);
            sql.addSelectColumn(new Column(null, "*"));
            
            Column instanceIdCol    = new Column("SAMLINFO","INSTANCE_ID");
            SortColumn sortColumn   = new SortColumn(instanceIdCol, false);
            sql.addSortColumn(sortColumn);

            prodObj = DataAccess.get(sql);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return prodObj;
    }
    
    /**
     * @param orgProps
     * @return
     * @throws Exception
     */
    public static boolean addOrgSAMLAuth(Properties orgProps) throws Exception {
        
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // Registers SAML single sign-on for the org id in orgProps; the id must parse as a long,
        // and the endpoint, key and algorithm values are read from the same keys addSAMLProps
        // fills.
        boolean     status          = orgAPI.addOrgSAMLAuth(Long.parseLong(orgProps.getProperty("orgId")),
                                                            orgProps.getProperty("loginUrl"),
                                                            orgProps.getProperty("logoutUrl"),
                                                            orgProps.getProperty("changePasswordURL"),
                                                            orgProps.getProperty("publicKey"),
                                                            orgProps.getProperty("algorithm"),
                                                            false);
        return status;
        }
    
    /**
     * @param orgProps
     * @return
     * @throws Exception
     */
    public static boolean updateOrgSAMLAuth(Properties orgProps) throws Exception {
        
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // Same arguments as addOrgSAMLAuth, with the trailing flags passed as true, true instead
        // of a single false.
        boolean     status          = orgAPI.updateOrgSAMLAuth(Long.parseLong(orgProps.getProperty("orgId")),
                                                            orgProps.getProperty("loginUrl"),
                                                            orgProps.getProperty("logoutUrl"),
                                                            orgProps.getProperty("changePasswordURL"),
                                                            orgProps.getProperty("publicKey"),
                                                            orgProps.getProperty("algorithm"),
                                                            true,
                                                            true);
        return status;
    }
    
    /**
     * @param orgId
     * @return
     * @throws Exception
     */
    public static boolean deleteOrgSAMLAuth(long orgId) throws Exception {
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        // Returns the IAM status of removing the org's SAML configuration; exceptions propagate.
        boolean     status          = orgAPI.deleteOrgSAMLAuth(orgId);
        return status;
    }
    
    /**
     * @param orgId
     * @param request
     */
    public static void deleteOrgUsers(long orgId, HttpServletRequest request){
        // Deletes every user of the org except its org contact, through the user management
        // handler, in a single call; failures are printed and not thrown.
        OrgAPI orgAPI       = IAMProxy.getInstance().getOrgAPI();
        UserAPI userAPI     = IAMProxy.getInstance().getUserAPI();  
        try{
            Org orgTBD                  = orgAPI.getOrg(orgId);
            long orgContact             = orgTBD.getOrgContact();
            String userMailId           = "";
            Iterator<User> users        = orgAPI.getOrgUsersIterator(orgId);
            while(users.hasNext()){
                User eachUser           = (User)users.next();
                long userId             = eachUser.getZUID();
                // The org contact is skipped, so the org keeps at least that account.
                if(orgContact != userId){
                    if(userMailId.equals("")){
                        userMailId      = eachUser.getPrimaryEmail();
                    }else{
                        userMailId      += "," + eachUser.getPrimaryEmail();
                    }
                }
            }
            // The handler is called only when at least one user was collected.
            if (userMailId != "") {
                // The comma-joined list is split back into individual addresses for the delete
                // call.
                ZROPUserMgmtHandler.getInstance().deleteUsers(new ZDBRequestHttpImpl(request), userMailId.split(","));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * @param orgId
     */
    public static void deleteOrg(long orgId){
        // Removes the org's SAML configuration, then deletes its users; if the first step throws,
        // the users are left in place.
        try{
            boolean samlStatus       = ZROPUtil.deleteOrgSAMLAuth(orgId);
            logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Remove saml configuration status : "+samlStatus);
            // No HTTP request is available here, so null is wrapped as the request for the delete.
            deleteOrgUsers(orgId, null);            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * @param productName
     * @return
     */
    public static int getInstanceCount(String productName){
        // Returns the highest SAMLINFO.INSTANCE_ID recorded for the product, or 0 when there is
        // none or the query fails.
        DataSet ds  = null;
        Connection conn         = null;
        int count   = 0;
        try{
            RelationalAPI    relapi           = RelationalAPI.getInstance();
           
            Table productInfoTbl    = new Table("PRODUCTINFO");
            Table samlInfoTbl       = new Table("SAMLINFO");
            
            String[] baseCol        = {"ID"};
            String[] refCol         = {"PROD_ID"};
            Column prodNameCol      = new Column("PRODUCTINFO","NAME");
            
            SelectQueryImpl sql     = new SelectQueryImpl(productInfoTbl);
            Join prodInfoJoin       = new Join(productInfoTbl, samlInfoTbl, baseCol, refCol, 2);
            
            sql.addJoin(prodInfoJoin);
            
            // The fourth Criteria argument is false here, unlike the other product-name lookups in
            // this class.
            Criteria prodInfoCrit   = new Criteria(prodNameCol, productName,0,false);
            sql.setCriteria(prodInfoCrit);
            
            Column colInstanceId    = new Column("SAMLINFO","INSTANCE_ID");
            // Selects MAX(INSTANCE_ID) over the joined rows.
            Column maxCol           = colInstanceId.maximum();
            sql.addSelectColumn(maxCol);
           
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sql,conn);
            if(ds != null){
                while(ds.next()){
                    // With no matching rows MAX yields null, so toString throws, the exception is
                    // printed and count keeps 0.
                    count = Integer.parseInt(ds.getValue(1).toString());
                    logger.log(Level.INFO, "[ZROPUtil - getInstanceCount] count : "+count);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                // The connection is closed in the finally block whether or not the query
                // succeeded.
                if(conn != null)
                    conn.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return count;
    }
    
    /**
     * @param orgId
     * @return
     * @throws Exception
     */
    public static boolean createOrgAdmin(long orgId) throws Exception {
        // Ensures the hidden partner admin exists in the given org and holds the org-admin role;
        // returns false only when a newly added user's response is not SUCCESS.
        UserAPI     userAPI         = IAMProxy.getInstance().getUserAPI();
        User        user            = null;
        
        try{
            user = userAPI.getUser(PARTNER_ADMIN);
        }catch(Exception ex){
            logger.log(Level.INFO,"Partner Admin Not created, hence adding here.");
            user =  null;
        }
        boolean     isSuccess      = true;
        long zuid = 0;
        // An existing hidden admin is reused and only gets its role set again.
        if(user != null) {
            zuid = user.getZUID();
        } else {
            // The hidden admin gets a generated password; only its encrypted form is stored.
            String                  password        = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
            String                  res             = userAPI.addUserToOrg(PARTNER_ADMIN,
                                                    orgId,
                                                    password,
                                                    "Hidden Admin",
                                                    "Hidden Admin",
                                                    "us",//country code
                                                    "en",//lang code
                                                    "Asia/Kolkata",//timezone
                                                    null,
                                                    null,
                                                    false);
            
            // The add response is read as status, zuid and zoid separated by colons; for example
            // SUCCESS:101:202 gives success, zuid 101, and logs zoid 202.
            String[]    respFields      = res.split(":");
            
            isSuccess      = (respFields[0].equals("SUCCESS"));
            zuid        = Long.valueOf(respFields[1]);
            // The password is stored only in encrypted form, and only when the account is created
            // here.
            ZDBUtil.updateOrInsertSysPropValue("hidden.partner.admin.user.pass", EARUtil.encrypt(password));
            
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] status : "+ respFields[0]);
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] zuid : "  + respFields[1]);
            logger.log(Level.INFO,"[ZROPUtil - createOrgAdmin] zoid : "  + respFields[2]);
        }
        
        // Runs on both paths, so an existing admin regains role 2 even if it was changed.
        userAPI.changeUserRole(zuid,ORG_ADMIN_USER_ROLE);
        return isSuccess;
    }
    
    /**
     * @param sourceOrgId
     * @param destOrgId
     * @return
     * @throws Exception
     */
    public static boolean moveUsersToOrg(long sourceOrgId, long destOrgId) throws Exception {
        // Moves without a request, so no reset-password mails are sent.
        return moveUsersToOrg(sourceOrgId, destOrgId, null);
    }
    
    public static boolean moveUsersToOrg(long sourceOrgId, long destOrgId, HttpServletRequest request) throws Exception {
        UserAPI     userAPI     = IAMProxy.getInstance().getUserAPI();
        OrgAPI      orgAPI      = IAMProxy.getInstance().getOrgAPI();
        // The default org is resolved first; if neither default admin login exists, the method
        // throws before moving anyone.
        long        defualtOrgId  = getDefaultOrgId();
        Iterator<User> users    = orgAPI.getOrgUsersIterator(sourceOrgId);
        
        logger.log(Level.INFO, "[ZROPUtil - moveUsersToOrg] Will start moving users from <"+sourceOrgId+"> to <"+destOrgId+">");
        
        while(users.hasNext()){
            User eachUser       = (User)users.next();
            logger.log(Level.INFO, "[ZROPUtil - moveUsersToOrg] zuid : "+eachUser.getZUID()+" -- "+eachUser.getFirstName());
            // Org admins and super admins stay in the source org; only plain users move.
            if(!eachUser.isOrgAdmin() && !eachUser.isOrgSuperAdmin()){
                long userId     = eachUser.getZUID();
                // The user is removed before being assigned; if the assignment throws, the
                // exception propagates with the user already out of the source org.
                orgAPI.removeUserFromOrg(userId, sourceOrgId);
                userAPI.assignUserToOrg(userId, destOrgId, 0);
                // Reset-password mails go out only when moving into the default org with a request
                // to build them from.
                if(destOrgId == defualtOrgId && request != null) {
                    sendResetPasswordMail(eachUser.getPrimaryEmail(), request);
                }
            }else{
                logger.log(Level.INFO, "[ZROPUtil - moveUsersToOrg] Leaving "+eachUser.getZUID() +" as it is orgAdmin or orgSuperAdmin");
            }
        }
        // Always true when it returns; errors reach the caller as exceptions.
        return true;
    }
    
    /**
     * @param user
     * @return
     * @throws Exception
     */
    public static boolean moveUserToOrg(User user, long sourceOrgId, long destOrgId) throws Exception {
        return moveUserToOrg(user, sourceOrgId, destOrgId, null);
    }
    
    /**
     * @param user
     * @return
     * @throws Exception
     */
    public static boolean moveUserToOrg(User user, long sourceOrgId, long destOrgId, HttpServletRequest request) throws Exception {
        // Moves one user between orgs and then notifies them: a reset-password mail when the
        // target is the default org, otherwise a mail with the SAML login link of the target org.
        UserAPI     userAPI         = IAMProxy.getInstance().getUserAPI();
        OrgAPI      orgAPI          = IAMProxy.getInstance().getOrgAPI();
        ZDBRequest  zdbRequest      = null;
        // Without an HTTP request, an internal request is built from the moved user's name, email
        // and zuid, so i18n and the sender address come from that user.
        if (request != null) {
            zdbRequest = new ZDBRequestHttpImpl(request);
        } else {
            zdbRequest = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ZROPSAMLHandler", user.getZUID());
        }
        logger.log(Level.INFO, "[ZROPUtil - moveUserToOrg] Will start moving users from <"+sourceOrgId+"> to <"+destOrgId+">");
        // Admins are not moved but still reach the notification step below.
        if(!user.isOrgAdmin() && !user.isOrgSuperAdmin()){
            long userId     = user.getZUID();
            orgAPI.removeUserFromOrg(userId, sourceOrgId);
            userAPI.assignUserToOrg(userId, destOrgId, 0);
        }else{
            logger.log(Level.INFO, "[ZROPUtil - moveUserToOrg] Leaving "+user.getZUID()+" as it is orgAdmin or orgSuperAdmin");
        }
        // getDefaultOrgId is resolved again here and may throw if the default admin login is
        // missing.
        if (destOrgId == getDefaultOrgId()) {
            if (request != null) {
                try {
                    sendResetPasswordMail(user.getPrimaryEmail(), request);
                    logger.log(Level.INFO, "Reset Password mail was send to user");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "while sending the reset password mail error caused {0}", e);
                }
            }
        } else {
            // The body carries the product name, the user's address, the sender, the SAML login
            // URL for destOrgId and the admin email; a failure in getAdminUserEmail propagates
            // because it runs outside the try.
            String sub = I18NAPI.get(zdbRequest).f("zrop.user.saml.move.notification.mail.sub", ZDBDomainAPI.getProductName());
            String body = I18NAPI.get(zdbRequest).f("zrop.user.saml.move.notification.mail.body.admin.saml",ZDBDomainAPI.getProductName(), user.getPrimaryEmail(),
                    zdbRequest.getEmailId(), ZDBDomainAPI.getServerAliasUrl(zdbRequest) + "/login/login.jsp?LOGIN_MODE=saml&ORGID=" + destOrgId, "", "", "", getAdminUserEmail());
            try {
                // Mail failures are only logged, so the move still counts as done.
                ZDBMailUtil.send(sub, body, user.getPrimaryEmail(), null, zdbRequest.getEmailId(), true, true,
                        null, null, null, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "while sending the mail error caused {0}", e);
            }
        }
        return true;
    }
    
    /**
     * Update or Insert value of IS_PROD_STRUCT_CREATED
     * @param flag
     */
    public static void setProdStructFlag(String flag){
        // Writes the product-structure flag as a system property; failures are printed and
        // swallowed.
        try {
            logger.log(Level.INFO,"[ZROPUtil - setProdStructFlag] flag : "+flag);
            ZDBUtil.updateOrInsertSysPropValue(PROD_STRUCT, flag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * to get the Organization admin user email Id
     * @return
     * @throws IAMException
     */
    public static String getAdminUserEmail() throws IAMException {
    	User adminUser;
    	try {
    	    // Looks up the admin account by the login "admin", falling back to "administrator"
    	    // when that returns null or throws.
    	    adminUser = IAMProxy.getInstance().getUserAPI().getUser("admin");
    	        if(adminUser == null) {
    	    		adminUser = IAMProxy.getInstance().getUserAPI().getUser("administrator");
    	            }
    	    }
    	    catch(Exception e) {
    	    	logger.log(Level.INFO, "Exception while getting AdminUserEmail. Error: ", e);
    	        logger.log(Level.INFO, "Going to get the administrator user since admin is not found");
    	        adminUser = IAMProxy.getInstance().getUserAPI().getUser("administrator");
    	    }
        // Uses the first email entry of the account; an account without emails throws here.
        return ((UserEmail)adminUser.getEmails().get(0)).getEmailId();
    }

    /**
     * to get the Organization admin user id
     * @return
     * @throws IAMException
     */
    public static long getAdminUserId() throws IAMException {
    	User adminUser;
    	try {
    		 // Same lookup and fallback as getAdminUserEmail.
    		 adminUser = IAMProxy.getInstance().getUserAPI().getUser("admin");
    	        if(adminUser == null) {
    	            adminUser = IAMProxy.getInstance().getUserAPI().getUser("administrator");
    	            }
    	    }
    	    catch(Exception e) {
    	    	logger.log(Level.INFO, "Exception while getting AdminUserEmail. Error: ", e);
    	        logger.log(Level.INFO, "Going to get the administrator user since admin is not found");
    	        adminUser = IAMProxy.getInstance().getUserAPI().getUser("administrator");
    	    }
        
        	// The id is taken from the first UserEmail entry rather than from the User itself.
        	return ((UserEmail)adminUser.getEmails().get(0)).getZUID();
    }
    
    /**
     * Method to get the Properties Object from an URL
     * @param url contains the info for server to get
     * @return properties which is read from response
     * @throws HttpException
     * @throws IOException 
     */
    public static Properties requestFromServer(String url) throws HttpException, IOException {
        // Fetches a URL with an HTTP GET and parses the body as Java properties; null or blank
        // URLs return null without any request.
        Properties toReturn = null;
        GetMethod method = null;
        try{
            if(url != null && !url.trim().equals("")) { 
                method = new GetMethod(url);
                HttpClient httpclient = new HttpClient();
                int respCode = httpclient.executeMethod(method);
                // Only status 200 is parsed; any other status also yields null, while I/O errors
                // propagate.
                if(respCode == 200) {
                    InputStream is = method.getResponseBodyAsStream();
                    toReturn = new Properties();
                    toReturn.load(is);
                }
            }
        }finally{
            if(method != null) {
                // The connection is released in every case once a GET was created.
                method.releaseConnection();
            }
        }
        return toReturn;
    }
    
    /**
     * To check the saml org name already exists or not while commiting SAML configuration
     * @param loginUrl
     * @return
     */
    public static boolean isSAMLAlreadyExists(String loginUrl){
        // Returns true when an active SAMLINFO row already uses the given login URL.
        DataObject data = null;
        try{
            Table samlInfoTbl = new Table("SAMLINFO");
            SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl); 
            Column urlCol = new Column("SAMLINFO","LOGIN_URL");
            Criteria samlInfoCrit = new Criteria(urlCol, loginUrl,0,true);
            Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
            Criteria isActiveCrit = new Criteria(isActiveCol, true,0);
            samlInfoCrit = samlInfoCrit.and(isActiveCrit);
            sql.setCriteria(samlInfoCrit);
            sql.addSelectColumn(new Column(null, "*"));
            data = DataAccess.get(sql);
            // The presence of a first row is enough to report a match.
            if(data.getFirstRow("SAMLINFO") == null){
                return false;
            }else{
                return true;  
            }
        }catch(DataAccessException e){
            // Query failures of this type report "not found"; other runtime exceptions propagate.
            return false;
        }
    }
    
    /**
     * Extracts a SAML public key from the first uploaded file that exists on disk: from an XML
     * metadata file it takes the X509 certificate, and any other file is returned as raw text.
     */
    public static String getSAMLPublicKeyFromUploadedFile(HttpServletRequest request) {
        InputStream is = null;
        BufferedReader reader = null;
        String publickey = null;
        
        try {
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
                if(filesList != null){
                    // The method returns inside the loop on the first existing file, so later
                    // files are never read.
                    for (UploadedFileItem uploadedFileItem : filesList) {
                        File f = uploadedFileItem.getUploadedFile();
                        if (f != null && f.exists()) {
                            String fileName = f.getName();
                            if(fileName != null && fileName.endsWith(".xml")){
                                Properties dbfFeatures = new Properties();
                                // These parser features turn off external general and parameter
                                // entities and turn on namespace processing before the document is
                                // parsed.
                                dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
                                dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
                                dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
                                DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder(false, false, dbfFeatures);
                                is = new FileInputStream(f);
                                Document document = docBuilder.parse(is);
                                // The namespace-aware lookup matches only elements in the XML
                                // signature namespace, which needs the namespaces feature enabled
                                // above.
                                NodeList nl = document != null ? document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate") : null;
                                if(nl != null && !nl.equals("")){
                                    Node node = nl.item(0);
                                    if(node != null && node.getTextContent() != null && !node.getTextContent().isEmpty()){
                                        // The base64 body is wrapped in PEM certificate markers;
                                        // without a non-empty certificate element, publickey stays
                                        // null.
                                        publickey = "-----BEGIN CERTIFICATE-----\n" + node.getTextContent() + "\n-----END CERTIFICATE-----";
                                    }
                                }
                            }else{
                                StringBuffer fileData = new StringBuffer(1000);
                                char[] buf = new char[1024];
                                
                                int numRead = 0;
                                reader = new BufferedReader(new FileReader(f));
                                // Reads the whole file in 1024-character chunks; only the numRead
                                // characters of each chunk are appended.
                                while((numRead=reader.read(buf)) != -1){
                                    String readData = String.valueOf(buf, 0, numRead);
                                    fileData.append(readData);
                                    buf = new char[1024];
                                }
                                publickey = fileData.toString();
                            }
                            return publickey;                            
                        }
                    }
                }
                // Reached when the list is null or no uploaded file exists on disk.
                return null;                
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while parsing the SAML public key file", ex);
        }
        finally{
            try{
                if(is != null) is.close();
            }catch(Exception ignore){ }
            
            try{
                if(reader != null) reader.close();
            }catch(Exception ignore){ }
        }
        // A missing attribute or any parsing error also ends here with null.
        return null;
    }
    
    /**
     * to delete the organization and move the users to default organization 
     * @param orgId
     * @param deleteUsers
     * @return
     */
    public static boolean deleteOrg(long orgId, boolean deleteUsers, HttpServletRequest request){
      // Retires a SAML org: its users are deleted or moved to the default org, its SAMLINFO rows
      // are marked inactive, and its SAML configuration is removed.
      boolean status  = false;
      try{
               //Step - 1 Move users to OPOrg
                if(deleteUsers){
                    // Users are handled first; if this step throws, the org stays active and
                    // configured.
                    deleteOrgUsers(orgId, request);
                }else{
                    moveUsersToOrg(orgId, ZROPUtil.getDefaultOrgId(), request);
                }
                //Step - 4 Mark as inactive the org
                UpdateQueryImpl query  = new UpdateQueryImpl("SAMLINFO");
                // Inactive rows stay in SAMLINFO, which is what checkForInactiveOrgs later finds.
                query.setUpdateColumn("IS_ACTIVE", false);
                Criteria updateCrit = new Criteria(new Column("SAMLINFO","ORG_ID"), orgId, 0);
                query.setCriteria(updateCrit);
                // This update uses the static persistence handle; the returned status is that of
                // the SAML configuration removal that follows.
                persistence.update(query);
                
               //Step - 2 Delete sso settings of org
                status = ZROPUtil.deleteOrgSAMLAuth(orgId);
                logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Remove saml configuration status : "+status);
      }catch(Exception ex){
                logger.log(Level.INFO,"[ZROPUtil-deleteOrg] Exception occured while deleting SAML configuration : ");
                ex.printStackTrace();
      }
      // Any exception along the way yields false, with earlier steps left applied.
      return status;
    }
    
    /**
     * to add or move user to other organization
     * @param emailList
     * @param destOrg
     * @param req
     * @return
     */
    public static boolean addOrMoveUserToOrg(String[] emailList, long destOrg, HttpServletRequest req){
        // Moves each listed user from their current org into destOrg and mails them through
        // moveUserToOrg.
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        boolean successflag = false;
        try{
            for(String email : emailList){                
                User user = userAPI.getUser(email);
                // A user is skipped only when already in the default org and the target is also
                // the default org; a user in any other org is moved even into the org it already
                // belongs to.
                if (user.getZOID() != getDefaultOrgId() || destOrg != getDefaultOrgId()) {
                    successflag = true;
                    ZROPUtil.moveUserToOrg(user, user.getZOID(), destOrg, req);
                }
                
            }
            // True when at least one user was moved; an empty list or all-skipped list gives
            // false.
            return successflag;
        }catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception while adding users", ex);
            // An unknown email or a failed move ends the loop with false, and users moved before
            // it stay moved.
            return false;
        }
    }
    
    /**
     * Method to send reset password mail when the user is moving to OPOrg(default org)
     * @param toemailaddress
     */
    public static boolean sendResetPasswordMail(String toemailaddress, HttpServletRequest req) throws Exception{
        // Sends an IAM reset-password mail to a user moved into the default org, localized from
        // the request.
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        UserAPI userAPI =IAMProxy.getInstance().getUserAPI();
        String productName = ZDBDomainAPI.getProductName(); 
        String supportmailId = ZDBDomainAPI.getSupportMailId(request);
        String sub = I18NAPI.get(request).g("zrpt.mail.saml.reset.sub");
        String fromAddress = request.getEmailId();
        // The sender is the requesting user's address, the body names the product and support
        // address, the language is fixed to en, and the client address comes from the request.
        boolean status = userAPI.sendResetPasswordEmail(fromAddress, toemailaddress, sub, I18NAPI.get(request).f("zrpt.mail.saml.reset",productName,supportmailId), "en", req.getRemoteAddr(), ZDBUtil.getIAMServerURL(true, true));
        return status;
    }
    
    /**
     *  Method to get the SAML service provider metadata of the organization
     *  Constructed Xml string is sent back.
     */
    public static String getSamlServiceProviderMetadata(Org org, HttpServletRequest request) throws Exception {
        
    	// Builds the SAML 2.0 service-provider metadata XML for an org and returns it as a string.
    	OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
        ArrayList list = (ArrayList) orgAPI.getAllOrgDomain(org.getZOID());
        // The org must have at least one domain, even when domainless, because the first one is
        // read before any check.
        OrgDomain domain = (OrgDomain) list.get(0);
        String domainName = domain.getDomainName();
        ZDBRequestHttpImpl req = null;
        req = new ZDBRequestHttpImpl(request);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        try{
            writer = factory.createXMLStreamWriter(baos);
            
            // The root element declares the metadata namespace with the md prefix.
            writer.writeStartElement("md", "EntityDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
            
            writer.writeNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
            
            // The entityID is a fixed value, the same for every org.
            writer.writeAttribute("entityID", "zaop.com");
            
            writer.writeStartElement("md", "SPSSODescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
            // The metadata states that authentication requests are unsigned and that assertions
            // must be signed.
            writer.writeAttribute("AuthnRequestsSigned", "false");
            writer.writeAttribute("WantAssertionsSigned", "true");
            writer.writeAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
            
            writer.writeStartElement("md", "KeyDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("use", "signing");
            
            writer.writeStartElement("ds", "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
            writer.writeNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
            
            writer.writeStartElement("ds", "X509Data", "http://www.w3.org/2000/09/xmldsig#");
            
            // The certificate element is written empty, and the four end calls close it, X509Data,
            // KeyInfo and KeyDescriptor in that order.
            writer.writeStartElement("ds", "X509Certificate", "http://www.w3.org/2000/09/xmldsig#");
            
            writer.writeEndElement();
            
            writer.writeEndElement();    
            
            writer.writeEndElement();    
            
            writer.writeEndElement(); 
            
            //Single Logout Service url 
            Map iamConfMap = ZDBFileUtil.readYamlFile(ZDBUtil.IAM_OPCONF_YAML);
            Map aaaServerMap = (Map)iamConfMap.get("aaaserver");
            String iamUrl = (String)aaaServerMap.get("url");
            // Every "/iam" occurrence is removed, so an IAM URL ending in /iam yields the server
            // root used for the logout page.
            String serverUrl = iamUrl.replace("/iam", "");
            
            writer.writeStartElement("md", "SingleLogoutService", "urn:oasis:names:tc:SAML:2.0:metadata");
            // The logout service uses the redirect binding at the server's logout page.
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-REDIRECT");
            writer.writeAttribute("Location", serverUrl+"/login/logout.jsp");
            writer.writeEndElement();
            
            //NameID Format for Identify the user
            writer.writeStartElement("md", "NameIDFormat", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeCharacters("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            writer.writeEndElement();
            
            //Assertion Consumer Service url for IDP to send Saml response
            writer.writeStartElement("md", "AssertionConsumerService", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            // Domainless orgs receive SAML responses at a path ending in their org id, and other
            // orgs at a path ending in their first domain name.
            if(org.getIsDomainless()) {
                writer.writeAttribute("Location", iamUrl+"/"+"samlresponse/"+org.getZOID());
            }
            else {
                writer.writeAttribute("Location", iamUrl+"/"+"samlresponse/"+domainName);
            }
            writer.writeAttribute("index", "0");
            writer.writeAttribute("isDefault", "true");
            writer.writeEndElement();
            // These two end calls close SPSSODescriptor and then the root EntityDescriptor.
            writer.writeEndElement();
            writer.writeEndElement();
            
        }finally{
            if(writer != null) {
                try{
                    // The writer is flushed before the buffer is turned into a string, so no
                    // buffered output is lost.
                    writer.flush();
                    writer.close();
                }catch(XMLStreamException se){
                    logger.log(Level.SEVERE, "XML Stream exception in metadata", se);
                }
            }
            try{
                baos.close();    
            }catch(IOException ioee){
            	logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML Metadata ", ioee);
            }
        }
        // The buffer is decoded with the platform default charset.
        return baos.toString();
    }

    /**
     * Get Saml details storage
     * @return dataobject of Saml
     */
    public static DataObject getSamlDetails() {
        // Returns all active SAMLINFO rows, or null when the query fails.
        DataObject  samlObj      = null;
        try{
            Table   samlInfoTbl  = new Table("SAMLINFO");
            Column  isActiveCol  = new Column("SAMLINFO","IS_ACTIVE");
            SelectQueryImpl sql  = new SelectQueryImpl(samlInfoTbl);
            Criteria activeSamlCriteria = new Criteria(isActiveCol, true, 0, true);  //Whether saml in active mode
            sql.setCriteria(activeSamlCriteria);
            sql.addSelectColumn(new Column(null, "*"));
            samlObj   = DataAccess.get(sql);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception in Getting SAML Details : "+ex.getMessage());
            ex.printStackTrace();
        }
        return  samlObj;
    }   
    
    /**
     * Get count of Samls Added 
     * @return
     */
    public static int getSamlCount() {
        // Reads orgCount from the handler's SAML org listing; a missing member throws.
        JsonObject jsonObj = ZROPSamlHandler.listSAMLOrgs();
        JsonElement element = jsonObj.get("orgCount");
        return element.getAsInt();
    }
    
    /**
     * Get saml org id from dataobject when exactly one saml is configured
     * @return orgid 
     * @throws DataAccessException
     */
    public static long getSAMLOrgId() throws DataAccessException {
        try{
            // Any count other than one gives -1, so callers get an id only when exactly one SAML
            // org is configured.
            if(getSamlCount() !=1){
                return -1;
            } 
            DataObject samlObj = getSamlDetails();
            Iterator samlIterator =   samlObj.getRows("SAMLINFO");
            Row   samlRow = (Row) samlIterator.next();
            // ORG_ID is read as a Long from the first active row; no rows makes next() throw,
            // which also gives -1.
            return (Long) samlRow.get("ORG_ID");
        }catch (Exception ex) {
            logger.log(Level.INFO,"Exception in Getting SAML OrgId : "+ex.getMessage());
            ex.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Get org id from IS_ACTIVE and ORG Name
     * @param orgName
     * @return orgid
     * @throws DataAccessException
     */
    public static long getSAMLOrgId(String orgName) throws DataAccessException {
      
        try{
          // Returns the ORG_ID of the one active SAMLINFO row with the given ORG_NAME, or -1 when
          // there are none, more than one, or the query fails.
          Table samlInfoTbl = new Table("SAMLINFO");
          Column isActiveCol = new Column("SAMLINFO","IS_ACTIVE");
          Column orgCOl = new Column("SAMLINFO","ORG_NAME");
          SelectQueryImpl sql = new SelectQueryImpl(samlInfoTbl);
          Criteria activeSamlCriteria = new Criteria(isActiveCol, true,0,true);
          Criteria samlnameCriteria = new Criteria(orgCOl,orgName,0,true);
          activeSamlCriteria = activeSamlCriteria.and(samlnameCriteria);
          sql.setCriteria(activeSamlCriteria);
          sql.addSelectColumn(new Column(null,"*"));
          // Uses the static persistence handle, so a failed static initialization makes this
          // return -1.
          DataObject samlObj = persistence.get(sql);
          Iterator samlIterator =   samlObj.getRows("SAMLINFO");
          Row   samlRow = (Row) samlIterator.next();
          // A second matching row makes the name ambiguous, so -1 is returned.
          if(samlIterator.hasNext()){
              return -1;
          }
          return (Long) samlRow.get("ORG_ID");
        }
        catch (Exception ex) {
          logger.log(Level.SEVERE, "Exception in Getting SAML OrgId:{0}", ex.getCause());
       }
      return -1;
    }
        
    /**
     * Loads the embed URL configuration file
     * @return
     */
    public static JSONObject loadEmbedURLJson(){
        // Reads and parses the embed URL file into the shared cache and returns it.
        try{
            String jsonTxt;
            try (InputStream is = new FileInputStream(ZROPUtil.EMBEDURL_JSON_FILE)) {
                jsonTxt = IOUtils.toString(is);
            }
            // The cache is replaced before the check loop, so a value that fails the check is only
            // logged and the parsed object is still returned.
            urls = new JSONObject(jsonTxt);
            Iterator keysIterator = urls.keys();
            while(keysIterator.hasNext()){
                String urlKey = (String)keysIterator.next();
                // Each top-level value must be a JSON object; the call is made only to raise an
                // error otherwise.
                urls.getJSONObject(urlKey);  
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Error while loading EmbedURL.json. Reason : {0",new Object[]{ex.getMessage()});
        }
        // If the file cannot be read or parsed, the previous cache content, possibly null, is
        // returned.
        return urls;
    }
    
    /**
     * Get the Embed code from different products  
     * @param key
     * @param requestParamMap
     * @param mode
     * @return
     */
    public static String getEmbedURL(String key, Map<String, String[]> requestParamMap, String mode){
        // Builds an embed URL for the entry named key: in EMBED mode a signed report URL with
        // criteria filled from request parameters, in any other mode the entry's plain URL; any
        // failure yields null.
        String              embedURL = null;
        ReportClient        rc;
        Map<ReportClient, Map> embedRCMap = new HashMap<ReportClient, Map>();
        try{
            Map config      = new HashMap();
            JSONObject urlObj;
            // The file is reloaded on every call, so edits take effect without a restart.
            urls =  ZROPUtil.loadEmbedURLJson();
            // An unknown key throws, which ends in the catch and returns null.
            urlObj = urls.getJSONObject(key);
            logger.log(Level.INFO,"key : {0} ** mode : {1}",new Object[]{key,mode});
            if(urlObj != null){
                // A null mode throws here and also returns null.
                if(mode.equals("EMBED")){
                    // All six of these keys must be present in the entry, since getString throws
                    // on a missing key.
                    String analyticsURL = urlObj.getString("URL");
                    String authToken    = urlObj.getString("AUTHTOKEN");
                    String emailID      = urlObj.getString("EMAILID");
                    String workspace    = urlObj.getString("WORKSPACE");
                    String viewName     = urlObj.getString("VIEWNAME");
                    String zohoCriteria = urlObj.getString("ZOHO_CRITERIA");
                    String mapKey;
                    // Placeholders of the form ###name### are filled with the first value of the
                    // matching request parameter; for example ###st### with st=O'Neil becomes
                    // O''Neil after escaping.
                    if(zohoCriteria != null){
                        for (Iterator mapItr = requestParamMap.keySet().iterator(); mapItr.hasNext();) {
                          mapKey = (String) mapItr.next();
                          String value = requestParamMap.get(mapKey)[0];
                          if(zohoCriteria.indexOf("###"+mapKey+"###") != -1){
                              zohoCriteria = zohoCriteria.replace("###"+mapKey+"###", escapeCriteriaValue(value));
                          }
                        }
                        config.put("CRITERIA", zohoCriteria);
                    }
                    logger.log(Level.INFO,"zohoCriteria : {0}",new Object[]{zohoCriteria});

                    // The optional display and permission settings are copied into the config map
                    // only when present in the entry.
                    if(urlObj.has("ZOHO_DRILLDOWN_PERMISSION")){
                        config.put("ZOHO_DRILLDOWN_PERMISSION", urlObj.get("ZOHO_DRILLDOWN_PERMISSION"));
                    }
                    if(urlObj.has("ZOHO_VUD_PERMISSION")){
                        config.put("ZOHO_VUD_PERMISSION", urlObj.get("ZOHO_VUD_PERMISSION"));
                    }
                    if(urlObj.has("ZOHO_VUD_COLUMNS")){
                        config.put("ZOHO_VUD_COLUMNS", urlObj.get("ZOHO_VUD_COLUMNS"));
                    }
                    if(urlObj.has("ZOHO_INCLUDE_TOOLBAR")){
                        config.put("ZOHO_INCLUDE_TOOLBAR", urlObj.get("ZOHO_INCLUDE_TOOLBAR"));
                    }
                    if(urlObj.has("ZOHO_VALIDITY_PERIOD")){
                        config.put("ZOHO_VALIDITY_PERIOD", urlObj.get("ZOHO_VALIDITY_PERIOD"));
                    }
                    if(urlObj.has("ZOHO_THEME_COLOR")){
                        config.put("ZOHO_THEME_COLOR", urlObj.get("ZOHO_THEME_COLOR"));
                    }
                    if(urlObj.has("ZOHO_DATATYPE_SYMBOL")){
                        config.put("ZOHO_DATATYPE_SYMBOL", urlObj.get("ZOHO_DATATYPE_SYMBOL"));
                    }
                    if(urlObj.has("ZOHO_SEARCH_BOX")){
                        config.put("ZOHO_SEARCH_BOX", urlObj.get("ZOHO_SEARCH_BOX"));
                    }
                    if(urlObj.has("ZOHO_IS_SECURE")){
                        config.put("ZOHO_IS_SECURE", urlObj.get("ZOHO_IS_SECURE"));
                    }
                    if(urlObj.has("ZOHO_LEGEND_POSITION")){
                        config.put("ZOHO_LEGEND_POSITION", urlObj.get("ZOHO_LEGEND_POSITION"));
                    }
                    if(urlObj.has("ZOHO_EXPORT_PERMISSION")){
                        config.put("ZOHO_EXPORT_PERMISSION", urlObj.get("ZOHO_EXPORT_PERMISSION"));
                    }
                    // The client is built from the entry's token and server URL; the view URI
                    // comes from the email, workspace and view name.
                    rc = new ReportClient(authToken);
                    rc.setReportServerURL(analyticsURL);
                    String uri = rc.getURI(emailID, workspace, viewName);
                    embedRCMap.put(rc,config);
                    embedURL =  rc.getEmbedURL(uri, config);  
                }else{
                    // Non-embed modes return the configured URL unchanged.
                    embedURL = urlObj.getString("URL");
                }
            }
            logger.log(Level.INFO,"EmbedURL : {0}",new Object[]{embedURL});
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Error while fetching embedURLs. Reason : {0}",new Object[]{ex.getMessage()});
        }
        return embedURL;
    }
    
    /**
     * Doubles each single quote so a parameter value stays inside a quoted criteria literal; for
     * example it's becomes it''s, and null passes through.
     */
    private static String escapeCriteriaValue(String value){
        if(value == null){
            return null;
        }
        return value.replace("'", "''");
    }
    
    /**
     * Builds a new org policy whose user limit comes from iam.org.maxAllowedUsers, defaulting to
     * 500.
     */
    public static OrgPolicy setMaxAllowedUsersForORG(){
        OrgPolicy orgPolicy = new OrgPolicy();
        // A non-numeric setting throws NumberFormatException to the caller, stopping the org setup
        // that called it.
        orgPolicy.setMaxAllowedUsers(Integer.parseInt(ZDBGlobalSettings.get("iam.org.maxAllowedUsers", "500")));
        logger.log(Level.INFO,"set max allowed users count :{0}",new Object[]{orgPolicy.getMaxAllowedUsers()});
        return orgPolicy;
    }
    
    public static final int  ONE_DAY = 24; 
    
    /**
     * Sets both feedback user properties of the given user to "false" in one transaction.
     */
    public static void addFeedBackFlag(final long zuid){
        try{
            // Running both updates in one transaction means they are applied together or not at
            // all.
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "false", Long.valueOf(zuid)); 
                    ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "false", Long.valueOf(zuid));
                    return true;
                }
            }, null);
            logger.log(Level.INFO,"UserPorps updated successfully");
        }catch(Exception ex){
            // Failures are only logged, so callers cannot tell whether the properties changed.
            logger.log(Level.INFO, "Exception whle updating UserPorps", ex);
        }
    }

}
