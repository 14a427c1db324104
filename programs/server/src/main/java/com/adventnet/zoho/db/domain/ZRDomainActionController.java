/*
 * Backs a white-label domain admin screen: updateViewModel first runs authorizeForWLAdmin, then
 * either fills a form model for the user's domain or builds a paged list of databases and IPs.
 * processEventInTxn reads ZDBACTION to add or update a domain, replace its logos and properties,
 * or enable or disable a domain database. It puts a result message into a map that
 * WebViewAPI.sendResponse returns. Domain writes run in a new transaction through
 * InvokeInsideTransaction. After the add, update and property/file paths, the code bumps the
 * domain version and starts a ZDBFetchDMInfo thread. A new domain is first checked against
 * existing and reserved names and against the host mapping, and then support is mailed with the
 * uploaded PAGE_LAYOUT files attached.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRDomainActionController extends TxnViewController implements ZDBDomainConstants,CustomDomainErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZRDomainActionController.class.getName());

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ZDBRequest request = new ZDBRequestHttpImpl(viewCtx.getRequest());
        ZDBRequestHttpImpl requestHttpImpl = new ZDBRequestHttpImpl(viewCtx.getRequest());
        long zuId = request.getZUID();
        // Runs before any action is read, so a rejected user gets a ZDBException and no request
        // attributes are set.
        authorizeForWLAdmin(zuId, request);
        String action = requestHttpImpl.getRequiredParam("ZDBACTION");
        if(action.equals("WHITELABELREBRANDING")) {
            JSONObject propJSONObj = new JSONObject(); // NO I18N
            // Only the first domain in this list is shown in the edit form, since
            // setValueForRequiredProperty reads index 0.
            List<String> dmList = ZDBDomainAPI.getDomainsForZuid(zuId);
            if(dmList.isEmpty()){
                // create-new-form
                setEmptyValueForRequiredProperty(propJSONObj);
            }else{
                // edit-form
                setValueForRequiredProperty(dmList , propJSONObj, request);
            }
            request.setAttribute("USERDOMAIN", propJSONObj);
        }
        else if(action.equals("GETDBANDIP")){
            // DMID is required here, and the name of the domain it resolves to scopes the database
            // and IP page.
            Long dmId = request.getRequiredLongParam("DMID"); // No I18N			
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dmId);						
            setDMIPList(request, dm.getDomainName());			
        }

    }
	/**
	 * Allows a user who is a domain admin or has the request form enabled, unless the user is on
	 * the free plan. For example, an admin on a free plan is rejected, and a paid non-admin with
	 * the form enabled is let through.
	 */
	public static void authorizeForWLAdmin(long zuId, ZDBRequest request) throws Exception {
		 if((!(ZDBDomainAPI.isUserDMAdmin(zuId)) && !(ZDBDomainAPI.isEnableReqFormForUser(request))) || ZDBPaymentAPI.isFreePlan(zuId,request)) {
	     	throw new ZDBException(ZDBReportAPIErrorCodes.OEM_OPERATION_NOT_ALLOWED,null,null);
	     }
	}

    /**
     * Fills the create form with the same keys the edit form gets, each set to an empty default.
     * That way the page can read every DM_PROPS key, every preview key and DMTYPE whether or not a
     * domain exists.
     */
    public static void setEmptyValueForRequiredProperty(JSONObject prop) throws JSONException,Exception {
        final String PREVIEW = "_PREVIEW";
        for (String dmProp : DM_PROPS) {
            prop.put(dmProp, ""); // No I18N
        }

        prop.put("DMID", "");
        prop.put("DMNAME", ""); // No I18N
        // -1 lies outside the 0–2 range that TmpDMObj accepts for a domain type.
        prop.put("DMTYPE", -1);
        prop.put("STATUS", Boolean.FALSE); // No I18N
        prop.put("LOGO"+PREVIEW, ""); // No I18N
        prop.put("PDF_LOGO"+PREVIEW, ""); //No I18N
        prop.put("PWD_BY_LOGO"+PREVIEW, ""); //No I18N
        prop.put("FAVICON_FILE_NAME"+PREVIEW, ""); //No I18N
		// Boolean.valueOf is true only for the text "true" in any case, and the default "false"
		// applies when the user property is absent.
		prop.put("IS_TRIAL_WL_DOMAIN", Boolean.valueOf(ZDBUserProps.getUserProp("ENABLE_WL_TRIAL_FORM", null, ZDBSecurityAPI.getZUID(), "false"))); //No I18N
    }

    /**
     * Fills the edit form from the stored map of the first domain in dmList. Preview URLs are
     * taken from ZDBDomainMap, and the trial flag is read the same way as for the empty form.
     */
    public static void setValueForRequiredProperty(List<String> dmList, JSONObject  prop,ZDBRequest request) throws JSONException,Exception{
        String domainName = dmList.get(0);
        ZDBDomainMap zdbDomainMap = ZDBDomainAPI.getDomainMap(domainName);
        Map<String, Object> dmMap = zdbDomainMap.domainMap;
        final String PREVIEW = "_PREVIEW";
        String dmId = String.valueOf(dmMap.get("DMID"));
        Object dmPropVal = null;
        String prdLogoURL = zdbDomainMap.getProductLogo(request);
        String favURL = zdbDomainMap.getFavIcon(request);
        String pwdByLogoURL = zdbDomainMap.getPwdByLogoURL(request);

        // An empty URL stays empty, so the form can tell that no logo exists. Otherwise "&DMID="
        // is appended; for example, "u?a=1" with id 42 becomes "u?a=1&DMID=42".
        if(!prdLogoURL.equals("")) {
            prdLogoURL = prdLogoURL +"&DMID="+dmId;
        }
        if(!favURL.equals("")) {
            favURL = favURL +"&DMID="+dmId;
        }
        if(!pwdByLogoURL.equals("")) {
            pwdByLogoURL = pwdByLogoURL +"&DMID="+dmId;
        }
        for(String dmProp :  DM_PROPS ) {
            dmPropVal = dmMap.get(dmProp);
			// A null is replaced with "" because org.json's put with a null value removes the key
			// instead of storing it.
			prop.put(dmProp, dmPropVal==null ? "" : dmPropVal);
        }

		prop.put("DMNAME", dmMap.get("DMNAME")); // NO I18N
		prop.put("DMTYPE", dmMap.get("DMTYPE")); // NO I18N
		prop.put("DMID", dmId); // NO I18N
        prop.put("LOGO"+PREVIEW,prdLogoURL); // No I18N
        prop.put("FAVICON_FILE_NAME"+PREVIEW, favURL); // No I18N
        // Unlike the other three previews, the PDF logo URL is stored without a DMID suffix.
        prop.put("PDF_LOGO"+PREVIEW, zdbDomainMap.getPDFLogoURL(request)); // No I18N
		prop.put("PWD_BY_LOGO"+PREVIEW, pwdByLogoURL); //No I18N
		prop.put("STATUS", dmMap.get("STATUS"));
		prop.put("IS_TRIAL_WL_DOMAIN", Boolean.valueOf(ZDBUserProps.getUserProp("ENABLE_WL_TRIAL_FORM", null, ZDBSecurityAPI.getZUID(), "false"))); //No I18N
        LOGGER.log(Level.INFO, "Value set :: " + prop.toString()); // No I18N

    }

    /**
     * Collects the view name from column 3 of each row into a set, so repeated names appear once.
     * An empty list gives an empty set.
     */
    public static Set<String> getDomainObjs(ArrayList<Object[]> dmDMViews) throws Exception {
        final int VIEWNAME_IDX = 3;
        Set<String> viewsSet = new HashSet<String>();
        int totalViews = dmDMViews.size()-1;
        for(int i = 0; i <= totalViews; i++){
            Object[] dmViews = dmDMViews.get(i);
            String viewName = (String) dmViews[VIEWNAME_IDX];
            viewsSet.add(viewName);
        }
        return viewsSet;
    }

    /**
     * Groups rows into a JSON object keyed by the database id from column 0 as text. Each value is
     * an array of rows, and each row is itself an array of all its columns. Only consecutive rows
     * with the same id are grouped, so a later run of that id replaces the earlier entry under the
     * same key. An empty list returns an empty object.
     */
    public static JSONObject getDomainDBObj(ArrayList<Object[]> dmDMViews) throws Exception{
        final int DBID_IDX = 0;
        final int DBNAME_IDX = 1;
        final int VIEWID_IDX = 2;
        final int VIEWNAME_IDX = 3;
        final int VIEWTYPE_IDX = 4;

        JSONObject dbObjs = new JSONObject();
        JSONArray views = null;
        JSONArray viewsInDB = new JSONArray();
        long dbId = -1;
        // totalViews is the last index, so the checks below can tell the final row from the
        // others.
        int totalViews = dmDMViews.size()-1;
        for(int i = 0; i <= totalViews; i++){
            views = new JSONArray();
            Object[] dmViews = dmDMViews.get(i);
            String dbName = (String) dmViews[DBNAME_IDX];
            String viewName = (String) dmViews[VIEWNAME_IDX];
            long dbIdItr = (Long) dmViews[DBID_IDX];
            dbId = (dbId == -1) ? dbIdItr : dbId;
            // Replaces the numeric type in column 4 with its entry in ZDBMetaDataConstants.TYPES,
            // changing the caller's row array in place.
            dmViews[VIEWTYPE_IDX] = ZDBMetaDataConstants.TYPES[(Integer) dmViews[VIEWTYPE_IDX]];

            for (int j=0; j < dmViews.length; j++) {
                views.put(dmViews[j]);
            }
            LOGGER.log(Level.INFO, "dbId :: " + dbId);
            LOGGER.log(Level.INFO, "dbIdItr :: " + dbIdItr); // No I18N

            // Trace for ids [5,5,7]: rows 0 and 1 are added to the current array. Row 2 is last
            // and differs, so the final branch stores "5"→[r0,r1] and then "7"→[r2]. A single row
            // takes the third branch and is stored under its own id.
            if(dbId == dbIdItr && i < totalViews ){
                viewsInDB.put(views);
            }
            else if(i < totalViews) {
                LOGGER.log(Level.INFO, "viewsInDB :: " + viewsInDB.toString()); // No I18N
                dbObjs.put(String.valueOf(dbId),viewsInDB);
                dbId = dbIdItr;
                viewsInDB = new JSONArray();
                viewsInDB.put(views);
            }
            else if(dbId == dbIdItr ){
                viewsInDB.put(views);
                dbObjs.put(String.valueOf(dbId),viewsInDB);
            }else{
                dbObjs.put(String.valueOf(dbId),viewsInDB);
                dbId = dbIdItr;
                viewsInDB = new JSONArray();
                viewsInDB.put(views);
                dbObjs.put(String.valueOf(dbId),viewsInDB);
            }
        }
        LOGGER.log(Level.INFO, "dbObjs :: " + dbObjs.toString()); // No I18N
        return dbObjs;
    }
    /**
     * Builds the named SQL "ZRGetDBObjForDomainUser" from the user, the domain id and the domain's
     * HOMEPAGE_VIEWS_TYPE. It runs the query through an adapter for the user's service org and
     * returns each row as an Object[].
     */
    public static ArrayList<Object[]> getDBObjectsOfCustomDomain(ZDBRequest req) throws Exception {
        Long dmId = req.getRequiredLongParam("DMID"); // No I18N
        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dmId);
        String domainId = dm.getDomainId().toString();
        String viewTypes = (String)dm.domainMap.get("HOMEPAGE_VIEWS_TYPE");
        Long zuId = req.getZUID();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String connProp = SQLQueryAPI.getSQLString("ZRGetDBObjForDomainUser",new Object[][]{
                {"ZUID",zuId},
                {"DOMAINID",domainId},
                {"TYPE",viewTypes}
        });
        return SQLQueryAPI.getAsListOfArray(connProp, new RptSQLAdapter(zsoId.toString()));
    }
    public static List<Object[]> getHomePageViews(ZDBRequest request) throws Exception{
        List<Object[]> homePageViews = new ArrayList<Object[]>();
        // DMID is optional here, and without it the caller gets an empty list instead of an error.
        Long dmId = request.getOptionalLongParam("DMID");
        if(dmId == null){
            return homePageViews;
        }
        ZDBDomainMap dmMap = ZDBDomainAPI.getDomainMap(dmId);
        Map domainMap = dmMap.domainMap;
        homePageViews = dmMap.getHomePageViews(domainMap);
        return homePageViews;
    }
    /**
     * Pages the domain's databases and IPs ten at a time, with NEXTSET as the zero-based offset.
     * For example, offset 10 of 25 gives SHOWSTART 11, SHOWEND 20, NEXTSET 20 and both links on.
     * Offset 20 gives 21–25 with NEXTSTATUS false. A total of 0 gives 0–0.
     */
    public void setDMIPList(ZDBRequest request,String dmName) throws Exception
    {
        long nextSet =  request.getLongParam("NEXTSET",0);	
        String mode = request.getParam("MODE", "ALL");	
        String searchStr = null;		
        // PATTERN is required only in SEARCH mode; in any other mode a null pattern is passed to
        // both queries.
        if(mode.equals("SEARCH")) {			
            searchStr = request.getRequiredParam("PATTERN");		
        }

        Long zuid = request.getZUID();	
        long prevSet = nextSet-10;		
        long totDBIP = ZDBDomainAPI.getDBAndIPCountForDomain(zuid,searchStr);	
        ArrayList<Object[]> dbIp = ZDBDomainAPI.getDBAndIPForDomain(zuid,dmName,nextSet,searchStr);	
        // The previous link is shown only when stepping back ten stays at or above offset 0, so
        // the first page has none.
        boolean prevStatus = prevSet >= 0;		
        long startDB = (totDBIP > 0) ? (nextSet + 1) : 0;		
        nextSet = nextSet + 10;	
        boolean nextStatus =  nextSet < totDBIP;	
        long endDB = ((nextSet < totDBIP) ?  nextSet : totDBIP );		
        request.setAttribute("SEARCH", searchStr);            
        request.setAttribute("TOTDBIP", totDBIP); 
        request.setAttribute("ZRDBIPCONFIG",dbIp);	
        request.setAttribute("NEXTSET",nextSet);		
        request.setAttribute("NEXTSTATUS",nextStatus);		
        request.setAttribute("PREVSTATUS",prevStatus);	
        request.setAttribute("PREVSET",prevSet);	
        request.setAttribute("SHOWSTART",startDB);		
        request.setAttribute("SHOWEND",endDB);              
        request.setAttribute("DMNAME",dmName);		
    }  
	
    @Override
    public ActionForward processEvent(final ViewContext viewCtx, final HttpServletRequest request, final HttpServletResponse response, final String eventType) throws Exception {
		return super.processEvent(viewCtx, request, response, eventType);
	}
    @Override
    public ActionForward processEventInTxn(final ViewContext viewCtx, final HttpServletRequest request, final HttpServletResponse response, final String eventType) throws Exception {
		
		final ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        String action = req.getRequiredParam("ZDBACTION");
		final Map hm = new HashMap();
		
		// A ZDBException with code 12011 is reported as CUSTOM_DOMAIN_EXIST with the submitted
		// name. Any other ZDBException is wrapped as DM_UNKNOWN_ERROR with its client message.
		// Other exception types pass through unchanged.
		if(action.equals("ADDANDUPDATEDM")){
            try {
                this.addOrUpdateDM(req,hm);
            }catch (ZDBException ex){
                if(ex.errCode.errorCode == 12011){
                    throw new ZDBException(CUSTOM_DOMAIN_EXIST, new Object[]{req.getRequiredParam("DMNAME")},null);
                }else{
                    throw new ZDBException(DM_UNKNOWN_ERROR, new Object[]{ex.getMsgForClient(req)},null);
				}
			}
		}
		else if(action.equals("ADDANDUPDATEDMPROPANDFILE")){
			
			final Long dmId = req.getRequiredLongParam("DMID");
            // Deleting the old logos, uploading the new ones and updating the properties all run
            // inside one new transaction. The uploaded file list is the MULTIPART_FORM_REQUEST
            // attribute.
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                @SuppressWarnings("unchecked")
                public boolean executeCode(Object callBackData) throws Exception {
                    // Delete logos
                    ArrayList<UploadedFileItem> filesList =  (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
                    ZDBDomainAPI.deleteLogos(dmId,filesList,req);

                    Map<String, String> logos = ZDBDomainAPI.uploadLogos(dmId, filesList,req);

                    // Update the new logos
                    ZDBDomainAPI.updateDomainProps(dmId, req, logos);
                    return true;
                }
            };
			
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
			
			// These run only after invokeInNewTransaction returns, so the version and modified
			// time change only once the write has gone through without an exception.
			ZDBDomainAPI.updateDMVersion();
			ZDBDomainAPI.setDMModifiedTime(dmId);
			new ZDBFetchDMInfo("FetchingDomains").start();
			hm.put("message",I18NAPI.getValForRequest(req, "zrpt.rebrandadmin.controlpanel.changesuccess"));
		}
		else if (action.equalsIgnoreCase("ENABLEDOMAINDB") || action.equalsIgnoreCase("DISABLEDOMAINDB")){
			// Matched without regard to case, unlike the other actions. The raw action string is
			// passed on, and the message echoes the canonical name.
			ZDBDomainAPI.enableDisableDBDomainUsingDBID(req, action);
			if(action.equalsIgnoreCase("ENABLEDOMAINDB")){
			hm.put("message", "ENABLEDOMAINDB");
			}else{
				hm.put("message", "DISABLEDOMAINDB");
			}
		}


		// An unmatched ZDBACTION still reaches here and sends an empty map.
		return WebViewAPI.sendResponse(request, response, true, null, hm);
	}
    /**
     * Enables a password policy with the request's properties when the portal has none, and
     * otherwise updates the existing one. It returns whatever the chosen client-portal call
     * returns.
     */
    public boolean updatePasswordPolicy(String zaid,ZDBRequest req) throws Exception{
        Map<String, String> passwordPolicyProps = ZDBDomainAPI.getPasswordPolicyPropsFromReq(req);
        PasswordPolicy pp = ZRClientPortalAPI.getPortalPasswordPolicy(zaid);
        if(pp == null){
            return ZRClientPortalAPI.enablePasswordpolicy(zaid,passwordPolicyProps);
        }
        return ZRClientPortalAPI.updatePasswordpolicy(zaid,passwordPolicyProps);
    }
    public boolean disablePasswordpolicy(String zaid) throws IAMException{

        return ZRClientPortalAPI.disablePasswordpolicy(zaid);
    }
    @SuppressWarnings("unchecked")
    private void addOrUpdateDM(ZDBRequestHttpImpl req,Map hm) throws Exception {
        String domainId = req.getParam("DMID");
        // A missing or empty DMID means a new domain. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        Long dmId = ( (domainId != null) &&  (!domainId.equals(""))) ? Long.valueOf(domainId) : null;
		
		if(dmId == null){
			addNewDomain(req,hm);
            // Both branches bump the domain version, but only the update branch sets a modified
            // time, because it already knows the id.
            ZDBDomainAPI.updateDMVersion();
		   }else{
			updateDomain(req,hm);
			// versioning for domain
            ZDBDomainAPI.updateDMVersion();
            ZDBDomainAPI.setDMModifiedTime(dmId);
		}
		new ZDBFetchDMInfo("FetchingDomains").start();
	}

    /**
     * Returns true without any lookup while the setting zr.skip.cnamemap.check is "true", which is
     * its default. Otherwise it resolves the name and compares the canonical host name exactly
     * with each comma-separated entry of zr.dns.customerreports. Entries are not trimmed, so with
     * "h1, h2" only "h1" and " h2" can match. A name that cannot be resolved throws
     * UnknownHostException.
     */
    private boolean isCNameMapToReports(String domainName) throws UnknownHostException {
        Boolean skipCNameCheck = Boolean.valueOf(ZDBGlobalSettings.get("zr.skip.cnamemap.check","true"));
        if(skipCNameCheck) {
            return true;
        }else{
            InetAddress inetAddress = InetAddress.getByName(domainName);
            String ipOrHostOfCustomDM = inetAddress.getCanonicalHostName();
            String ipAddress = ZDBGlobalSettings.get("zr.dns.customerreports", ""); //No I18N
            String ipAddressArr[] = ipAddress.split(",");
            for (String ip : ipAddressArr){
                if (ipOrHostOfCustomDM.equals(ip)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void addNewDomain(ZDBRequestHttpImpl req,Map hm) throws Exception {
		String dmName = req.getRequiredParam("DMNAME").trim();

        try {
            // The order is duplicate name, then reserved name, then host mapping. Only an
            // UnknownHostException from these checks becomes DOMAINNAME_UNKNOWNHOST_ERROR.
            if (ZDBDomainAPI.isDomainAlreadyExist(dmName)) {
                throw new ZDBException(CustomDomainErrorCodes.DOMAIN_EXIST, new Object[]{dmName}, null);
            }else if(ZDBDomainAPI.isReservedDomain(dmName)){
                throw new ZDBException(CustomDomainErrorCodes.RESERVED_DM_REQ_NOT_ALLOWED, new Object[]{dmName}, null);
            }

            boolean isDMCNameMapsToRep = this.isCNameMapToReports(dmName);
            if(!isDMCNameMapsToRep) {
                String cnameDomainName = AppResources.getProperty("zr.customerreports.host");
                throw new ZDBException(DM_CNAME_REPORTS_ERROR, new Object[]{dmName, cnameDomainName}, null);
            }
        }catch(UnknownHostException uke){
            throw new ZDBException(DOMAINNAME_UNKNOWNHOST_ERROR);
        }

        // Reads the form values and collects the PAGE_LAYOUT files before the transaction, so the
        // mail below can use them afterwards.
        final TmpDMObj obj = new TmpDMObj(req);

        try{
            ZDBPackageAccessUtil.InvokeInsideTransaction iit  = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object callBackData) throws Exception {


                    ZDBDomainAPI.addDomainDetails(obj);

                    // obj.domainId is read right after addDomainDetails and is not assigned
                    // anywhere else here, so the upload and property calls depend on that call
                    // filling it in.
                    LOGGER.log(Level.INFO, "obj dmid :: " + obj.domainId); // No I18N
                    ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");

                    Map<String, String> logos = ZDBDomainAPI.uploadLogos(obj.domainId, filesList,req);
                    Iterator<String> itr = logos.keySet().iterator();
                    List<String> logoNames = new ArrayList<String>();

                    while(itr.hasNext()){
                        logoNames.add(logos.get(itr.next()));
                    }

                    ZDBDomainAPI.addDomainProps(obj.domainId, obj.isSSO, req, logos,obj.dmType);
                    // deleted enable_wl_form from userprops table						
                    ZDBUserProps.deleteUserProps("ENABLE_WL_FORM", req.getZUID());
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		}catch(Exception ex){
			throw ex;
		}
		// Mail Stuff
		String adminMailId = req.getEmailId();
		ZDBDomainMap dm = req.getDomainMap();
		
		Map<String, File> props = obj.fileProps;
		// Indexed by dmType, with the same 0–2 range that TmpDMObj's reqDM array enforces.
		String domainType[] = { "WHITELABLE", "SSO", "SSO-SAML"};
        String noteCont = "<BR><BR>Note: This domain rebranding is "+ (obj.isTrialWLDomain?"Trail":"Paid")+ ". Please crosscheck whether user requested "+ (obj.isTrialWLDomain?"Trail":"Paid");
        String cont = "<style> td {font-size: 14px;} td:first-child{font-size:13px; font-weight:bold; white-space: nowrap;} </style>"+
                "<p>Hi Team, <BR><BR>One of the domain rebranding request received. The domain entries added into the server. "+
                "Please check the properties and change the needful properties. Also check the below configurations."+noteCont+"</p>"+
                "<table border=\"1\" rules=\"all\" frame=\"box\" cellpadding=\"5\" align=center width=\"40%\">"+
                " <tbody> <tr><th colspan=\"2\" nowrap=\"true\" valign=\"top\" align=\"center\">"+
                "Domain Properties</th></tr>"
			+"<tr><td valign=\"top\" nowrap=\"true\">Domain Type</td>"+
		          " <td valign=\"top\">"+domainType[obj.dmType]+"</td></tr>"
			+"<tr><td valign=\"top\" nowrap=\"true\">Admin</td>"+
                           " <td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(adminMailId)+"</td> </tr>";
		// Type 1 adds the submitted IPS values joined by commas. Type 2 adds the SAML URLs,
		// algorithm and key. Each value is HTML-escaped, and String.valueOf turns a missing
		// parameter into the text "null".
		if(obj.dmType == 1 ){
			String allowedIpStr = "";
			String [] allowedIps = req.getParameterValues("IPS");
			if(allowedIps != null && allowedIps.length > 0){					
			allowedIpStr =  String.join(",", allowedIps);
			}
			cont = cont + "<tr><td valign=\"top\">Allowed IPs</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(allowedIpStr)+"</td></tr>";		
		}else if(obj.dmType == 2){
			cont = cont + "<tr><td valign=\"top\">LOGIN URL</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(String.valueOf(req.getParam("CUSTOMIZED_LOGINURL")))+"</td></tr>";
            cont = cont + "<tr><td valign=\"top\">LOGOUT URL</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(String.valueOf(req.getParam("CUSTOMIZED_LOGOUTURL")))+"</td></tr>";
            cont = cont + "<tr><td valign=\"top\">CHANGE PASSWORD URL</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(String.valueOf(req.getParam("CUSTOMIZED_CHANGEPASSWORDURL")))+"</td></tr>";
			cont = cont + "<tr><td valign=\"top\">ALGORITHM</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(String.valueOf(req.getParam("SAML_ALGORITHM")))+"</td></tr>";		
			cont = cont + "<tr><td valign=\"top\">PUBLIC KEY</td><td valign=\"top\">"+EscapeUtil.escSplCharsAsHTML(String.valueOf(req.getParam("SAML_PUBLICKEY")))+"</td></tr>";		
		}
		cont = cont+"</tbody> </table>";
		// Mailed to the support address of the request's domain map, with the admin as sender and
		// reply-to. The PAGE_LAYOUT files from TmpDMObj are attached.
		ZDBMailUtil.sendAttachments("Domain Rebranding request received.", 
            cont, new String[] {dm.getSupportMailId(req)}, adminMailId,adminMailId,"",props,dm.getDomainName(),req.getZSOID());
		
		hm.put("message",I18NAPI.getValForRequest(req, "zrpt.rebrandadmin.domain.newdomain.submitsuccess"));
		// The new id goes back to the client in the response map.
		hm.put("DMID", obj.domainId);
		hm.put("THEME","grey");
	}
    @SuppressWarnings("unchecked")
    private void updateDomain(final ZDBRequestHttpImpl req,Map hm) throws Exception {

        final Long dmId = req.getRequiredLongParam("DMID");

        ZDBPackageAccessUtil.InvokeInsideTransaction iit  = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            public boolean executeCode(Object callBackData) throws Exception {

                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");

                // Delete logos
                ZDBDomainAPI.deleteLogos(dmId, filesList,req);

                Map<String, String> logos = ZDBDomainAPI.uploadLogos(dmId, filesList,req);
                Iterator<String> itr = logos.keySet().iterator();
                List<String> logoNames = new ArrayList<String>();

                while(itr.hasNext()){
                    logoNames.add(logos.get(itr.next()));
                }
                //Update the new logos
                ZDBDomainAPI.updateDomainProps(dmId, req, logos);
                return true;
            }

        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        hm.put("message",I18NAPI.getValForRequest(req, "zrpt.rebrandadmin.controlpanel.changesuccess"));
    }
    @SuppressWarnings("unchecked")
	private Map<String, File> getZipFile(ZDBRequest req) {
		ArrayList<UploadedFileItem> filesList =  (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
                if(filesList == null || filesList.size() < 0){
                    return null;
                }
		int i = 0;
		ArrayList<String> fieldNameList = new ArrayList();
		int unqFileInc = 0;
		Map<String, File> logos = new HashMap<String,File>();
		for(i=0; i < filesList.size(); i++){		
			UploadedFileItem item = filesList.get(i);
			String fieldName = item.getFieldName();		
			if(fieldName.equals("PAGE_LAYOUT")){
			String fileName = item.getFileName();
                        String extn = DFSUtil.getFileType(fileName);
                        File uploadFile = item.getUploadedFile();
                        String name = item.getFieldName()+"."+extn;						
                        logos.put(name,uploadFile);		
			}
		}
		return logos;
	}
	/**
	 * Holds the values of a new-domain form, read once from the request. It is an inner class
	 * because its constructor calls the enclosing getZipFile.
	 */
	class TmpDMObj{
		String domainName;
		int dmType;
		boolean isSSO;
		ZDBRequest req;
		Long domainId;
		Long adminZUId;
		int status;
		boolean isTrialWLDomain;

		Map<String,File> fileProps;

		public  TmpDMObj(ZDBRequestHttpImpl req) throws IOException,Exception{
			this.req = req;
			// Maps domain type to the SSO flag: 0 is false, and 1 and 2 are true. A DMTYPE outside
			// 0–2 throws ArrayIndexOutOfBoundsException here, before anything is written.
			boolean [] reqDM = {false,true,true};
			this.domainName = req.getRequiredParam("DMNAME").trim();
			this.dmType = req.getRequiredIntParam("DMTYPE");
			this.isSSO = reqDM[dmType];
			this.adminZUId = req.getZUID();
			this.status = 0;
			this.isTrialWLDomain = Boolean.valueOf(ZDBUserProps.getUserProp("ENABLE_WL_TRIAL_FORM", null, req.getZUID(), "false"));
			this.fileProps  = getZipFile(req);
		}

	}
}
