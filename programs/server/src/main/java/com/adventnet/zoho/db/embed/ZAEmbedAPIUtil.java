/*
 * Reads and changes the publish and embed settings of a view: the current publish state, the URL
 * options and listing level, the private-link key and password, and the permissions of the
 * pseudo-user a published view is shared with. The main entry points first run
 * checkForPublishPerm, which throws unless the caller owns the database and PERM_PUBLISH is not
 * restricted for it. View metadata comes from ZDBCacheAPI.getConfig and is read again after an
 * action that changes it, such as key generation. Several steps pass data through request
 * attributes such as DBID, db, view, ISDOMAIN and SHAREDUSERSGROUPS.
 */
package com.adventnet.zoho.db.embed;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportShareAPIResponse;
import com.adventnet.zoho.db.api.ZDBReportShareAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.ZADynamicDrillColumns;
import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConfigAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.publishurl.ZRPublishURLUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAEmbedAPIUtil implements ZAEmbedAPIConstants{
	
	
    /**
     * Stores the view's database id on the request as DBID, then runs two checks that throw: the
     * caller must own the database holding the view, and PERM_PUBLISH must not be restricted for
     * that database's account admin. Either failure aborts the calling operation before it reads
     * or writes anything.
     */
    public static void checkForPublishPerm(ZDBRequestHttpImpl req, Long viewId) throws Exception {       
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        req.setAttribute("DBID", vc.getDBID());
        Long adminZUID = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(vc.getDBID(),req);
        ZDBSecurityAPI.validateIfDBOwnerForObject(viewId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
        if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_PUBLISH")) {
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"),"");
        }
    }

    public static HashMap getPublishInfo(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        boolean isSFEmbed = config.optBoolean("isSFEmbed",false);
        boolean keyReq = false;
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        checkForPublishPerm(req, viewId);
        ZADomainMap dm = req.getDomainMap();
        HashMap publishInfo =new HashMap();
        Long zuId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(vc.getDBID(),req);
        // isPublishAllowed is false exactly when the admin's plan id is 7201. The same id forces
        // isListed to true below and in savePublishInfo.
        boolean isPublishAllowed = ZDBPaymentAPI.getUserPlanId(zuId,req) != 7201L;
        publishInfo.put(ISPUBLISHALLOWED, isPublishAllowed);
        publishInfo.put(ISPUBLIC, vc.isViewPublic());
        // On a custom domain, org-public is always reported as false, whatever the view config
        // holds.
        publishInfo.put(ISORGPUBLIC, dm.isCustomDomain()? false : vc.isOrgPublic());
        publishInfo.put(ISPRIVATE, vc.isPrivateKeyFound());
        publishInfo.put(DISPNAME, vc.getDisplayName());
        publishInfo.put(TYPE, vc.getViewType());
        //check graph type and set variables
        Boolean showChartOption = false;
        Boolean showLegend = false;
        // Only view type 2 is cast to AnalysisViewConfig and inspected. Every other type keeps
        // both showChartOption and showLegend false.
        if(vc.getViewType() == 2) {
        	AnalysisViewConfig avc = (AnalysisViewConfig)vc;
        	// Element 1 of the analysis details holds the graph type. Chart options are offered
        	// for every graph type except STRGRAPH[8].
        	String graphType = (String)avc.getAnalysisDetails()[1];
        	if(!graphType.equals(ZAConstants.STRGRAPH[8])) {
        		showChartOption = true;	
        	}
        	// For STRGRAPH[9] the legend is always shown. Otherwise the ZAViewColInst rows are
        	// scanned by the value in column 7, and the legend turns on at the second YAXIS row or
        	// at any COLORAXIS row. For example, rows YAXIS, XAXIS, YAXIS turn it on at the third
        	// row, while XAXIS, YAXIS leave it off.
        	if(!graphType.equals(ZAConstants.STRGRAPH[9])) {
        		DataObject baseDAO = avc.getClonedFullDO(req);
                Iterator itr = baseDAO.getRows("ZAViewColInst");
                int yCount = 0;
                while (itr.hasNext()) {
                    Row vciRow = (Row) itr.next();
                    if (vciRow.getOriginalValue(7).equals("YAXIS")) {
                        yCount++;
                    }
                    if (yCount > 1 || vciRow.getOriginalValue(7).equals("COLORAXIS")) {
                    	showLegend = true;      		
                        break;
                    }
                }          		
        	} else {
        		showLegend = true;
        	}
        }
        publishInfo.put(SHOWCHARTOPTION,showChartOption);
        publishInfo.put(SHOWLEGEND,showLegend);
        // Private links are allowed unless the feature is disabled for the org (zsoid) that owns
        // the view's database.
        publishInfo.put(ISPRIVATELINKALLOWED, !ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(ZDBCacheAPI.getDBConfig(vc.getDBID(), req).getZsoId()));
        Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(vc.getDBID(),req);
        // A view counts as listed when it is view-public or org-public and element 10 of the
        // database details is true. It also counts as listed whenever publishing is not allowed,
        // so plan 7201 reports true regardless of visibility.
        boolean isListed = ((vc.isViewPublic() || vc.isOrgPublic()) && (Boolean)dbDetails[10]) || !isPublishAllowed;
        publishInfo.put(ISLISTED, isListed);
        //get url details present in publish tab
        JSONObject finObj = new JSONObject(ZRPublishURLUtil.getURLdata(viewId).getString("PARAMS"));
        publishInfo.put(PUBLISHDATA, getURLParams(req, finObj));
        // includeVariablesAndCols defaults to true. setVariablesAndCols repeats the publish
        // permission check.
        if(config.optBoolean("includeVariablesAndCols", true)) {
        	publishInfo.put(VARIABLESANDCOLS, setVariablesAndCols(req,viewId));
        }
        // keyReq is false here, so the returned URL carries no private key and no key is
        // generated. With isSFEmbed the URL gets the Salesforce session parameter instead.
        publishInfo.put(EMBEDURL, getEmbedCode(vc, req, isSFEmbed, keyReq));
        publishInfo.put(PLPSWD, ZDBSecurityAPI.getPrivateLinkPassword(viewId));  
        publishInfo.put(ISPUBLISHUSERLICENSE, ZDBUtil.isPublishUserLicense());
        publishInfo.put(ORGNAME, ZDBServiceOrgAPI.getServiceOrgName(ZDBServiceOrgAPI.getZsoidFromObjId(viewId), dm.getZAID()));
        return publishInfo;
    }
    
    /**
     * Normalises stored publish options: each key is upper-cased and its value is coerced by that
     * name. Unknown names become booleans defaulting to false, INTERVAL becomes a long, WIDTH and
     * HEIGHT become ints, and LP becomes a string. For example,
     * {"width":"abc","includeTitle":true} yields WIDTH 800 and INCLUDETITLE true.
     */
    public static JSONObject getURLParams(ZDBRequestHttpImpl req, JSONObject config) throws Exception {
        JSONObject publishData = new JSONObject();
        Iterator it = config.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            String name = key.toUpperCase();
            switch(name) {
                default :
                    publishData.put(name, config.optBoolean(key, false));
                    break;
                case INTERVAL :
                	publishData.put(name, config.optLong(key, DEFAULT_INTERVAL));
                    break;
                case WIDTH : 
                	publishData.put(name, config.optInt(key, DEFAULT_WIDTH));
                    break;
                case HEIGHT : 
                	publishData.put(name, config.optInt(key, DEFAULT_HEIGHT));
                    break;
                case LEGEND_POSITION :
                	publishData.put(name, config.getString(key));
                    break;             
                // The criteria were URL-encoded by savePublishInfo and are decoded here. If
                // decoding throws, the raw string is kept so that a malformed value still reaches
                // the caller.
                case ZOHO_CRITERIA :
                    try {
                    	publishData.put(name, URLDecoder.decode(config.getString(key), "UTF-8"));
                    } catch (Exception e) {
                    	publishData.put(name, config.getString(key));
                    }
                    break;
            }
        }  
        return publishData;
    }
    
    /**
     * Returns the database's variable names followed by the four default login variables, plus the
     * tables involved in the view. It checks publish permission first, because it can also be
     * called on its own.
     */
    public static HashMap setVariablesAndCols(ZDBRequestHttpImpl req, Long viewId) throws Exception {
        checkForPublishPerm(req, viewId);
        HashMap variablesAndCols = new HashMap();
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        Long dbId = vc.getDBID();
        ArrayList<String> variableNames = ZDBCacheAPI.getDBConfig(dbId,req).getZRDBVarInfo().getVariableNames();
        variableNames.addAll(DEFAULT_VARIABLES);
        variablesAndCols.put(VARIABLENAMES, variableNames);
        variablesAndCols.put(VIEWINFO, ZDBReportShareAPIResponse.getInvolvedTablesInfo(viewId, req));
        return variablesAndCols;
    } 

    //listing level of a public view and publish url settings
    public static void savePublishInfo(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        checkForPublishPerm(req, viewId);
        // The listing level changes only when the request carries isListed and the view is public;
        // otherwise that key is ignored. Under plan 7201 the value is forced to true, whatever was
        // sent.
        if(config.has("isListed")) {
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
            if (vc.isViewPublic()) {
                Boolean isListed = config.getBoolean("isListed");
                Long adminZUID = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(vc.getDBID(),req);
                if(ZDBPaymentAPI.getUserPlanId(adminZUID,req) == 7201L) {
                	isListed = true;
                }
                ZDBSecurityConfigAPI.updateDBAccessLevel(vc.getDBID(),true,isListed, req);
            }
        }
        // publishData is required, and a missing object fails here before anything is saved.
        JSONObject publishData = ZRAPICommonUtil.getRequiredJSONObjectValue(config, "publishData");
        int viewType = ZDBCacheAPI.getConfig(viewId, req).getViewType();
        // The criteria are validated against the view before saving, and view type 7 is checked as
        // a dashboard. Invalid criteria throw here, so nothing is stored. The saved form is
        // URL-encoded with spaces as %20: for example, "a b" becomes "a%20b".
        if (publishData.has(ZOHO_CRITERIA) && (publishData.getString(ZOHO_CRITERIA) != null)) {
            JSONObject obj = new JSONObject();
            String filterCriteria = publishData.getString(ZOHO_CRITERIA);
            obj.put(FILTERCRITERIA, filterCriteria);
            obj.put("isDashboard", viewType == 7);
            validateCriteria(req, viewId, obj);
            publishData.put(ZOHO_CRITERIA, URLEncoder.encode(filterCriteria, "UTF-8").replace("+", "%20"));
        }
        // Every view type except 2 is always saved with INTERACTIVE set to true.
        if (viewType != 2) {
            publishData.put(INTERACTIVE,true);
        }
        ZRPublishURLUtil.saveURLdata(viewId, publishData.toString());
   }

   
    public static String generatePrivateKey (ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        checkForPublishPerm(req, viewId);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req); 
        // A new key is made when one is explicitly requested or when the view has none. A password
        // in the request is set as well.
        if(config.optBoolean("regenerateKey",false) || !vc.isPrivateKeyFound()) {
            EmbedCodeController.generatePrivateKey(viewId, req);
        } 
        if(config.has(PASSWORD)){
            setPassword(req, viewId, config);
        }
        // The config is read again after generation so that getEmbedCode sees the current key and
        // does not generate another.
        vc = ZDBCacheAPI.getConfig(viewId, req); 
        return getEmbedCode(vc, req, false, true);
    }
    
    public static void setPassword(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        checkForPublishPerm(req, viewId);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        Long dbId = vc.getDBID();
        req.setAttribute("DBID", dbId);
        // The password is required; a request without it fails here.
        String password = ZRAPICommonUtil.getRequiredStringValue(config, PASSWORD);
        ZDBSecurityAPI.setPrivateLinkPassword(viewId, password, dbId, req);
    }
    
    public static void removePassword(ZDBRequestHttpImpl req, Long viewId) throws Exception {
        checkForPublishPerm(req, viewId);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        Long dbId = vc.getDBID();
        ZDBSecurityAPI.removePrivateLinkPassword(viewId, dbId, req);
    }
    
    /**
     * Returns the default drill index unless dynamic drill is enabled for shared users and the
     * given pseudo-user has drill permissions. In that case the first permission entry decides the
     * index.
     */
    private static int getDrillTypeIndex(ZDBRequestHttpImpl req, Long viewId, Long zuId) throws Exception {
        Integer drillTypeIndex = ZADynDrillUtil.DEFAULTDRILLTPE_INDEX;
        if(ZADynDrillUtil.isDynDrillEnabledForsharedUser(req)) {
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
            HashMap<Object, List> drillColPermMap = vc.getzuidDrillPermsMap(req);
            List<ZADynamicDrillColumns> drillPermList = drillColPermMap.get(zuId);
            if (drillPermList != null) {
                ZADynamicDrillColumns drillPerm = drillPermList.get(0);
                drillTypeIndex = drillPerm.showViewColsForDynamicDrill();
            }
        }
        return drillTypeIndex;
    }

    public static HashMap getPublishPermissions(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception{
        checkForPublishPerm(req, viewId);
        boolean isSFEmbed = config.optBoolean("isSFEmbed",false);
        boolean includeVariablesAndCols = config.optBoolean("includeVariablesAndCols", true);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        String permFor = config.optString(TYPE, "");
        // The pseudo-user id is picked in this order: type "public" gives -20, then isSFEmbed
        // gives -40, and anything else gives -30. For example, {"type":"public","isSFEmbed":true}
        // yields -20.
        long zuId = permFor.equals(PUBLIC)? -20 : isSFEmbed ? -40 : -30;
        ArrayList zuIds = new ArrayList();
        zuIds.add(zuId);
        ZDBReportShareAPIUtil.getSharedDetailsForPublish(viewId, vc.getDBID(), req, new ArrayList(), zuIds);
        HashMap publishPerms = new HashMap();
        publishPerms.put("viewId", viewId.toString());
        publishPerms.put("viewName", vc.getDisplayName().toString());
        if(includeVariablesAndCols) {
        	publishPerms.put(VARIABLESANDCOLS, setVariablesAndCols(req,viewId));
        }
        publishPerms.put("vudInfo", ZDBReportShareAPIResponse.getVUDInfo(req));
        publishPerms.put("drillTypeIndex", getDrillTypeIndex(req,viewId, zuId));
        publishPerms.put("drillInfo", ZDBReportShareAPIResponse.getDrillInfo(req));
        // ISDOMAIN and SHAREDUSERSGROUPS are read from the request only after
        // getSharedDetailsForPublish has run. A missing ISDOMAIN fails on unboxing, and a missing
        // map fails on size().
        boolean isDomain = (Boolean) req.getAttribute("ISDOMAIN");
        HashMap sharedusers = (HashMap) req.getAttribute("SHAREDUSERSGROUPS");
        JSONObject sharedInfo = new JSONObject();
        // With no shared users, sharedInfo stays an empty object. Otherwise the first entry of the
        // permission info is used.
        if(sharedusers.size() > 0) {
            sharedInfo = ZDBReportShareAPIResponse.getPermInfoAsJSON(sharedusers, isDomain, req).getJSONObject(0);
            // For a Salesforce embed, the permissions are replaced by the web tab permissions. The
            // array is labelled with PERMINFO at index 0, and each entry becomes true only if it
            // equals ALLOW: for example, [1,0,1] becomes [PERMINFO,true,false,true].
            if (isSFEmbed){
                SFUtil.addSFWebTabPerm(req, viewId);
                int[] sfPermsArray = ZDBPermissionsHandler.getSFTabPermissionsAlone(viewId, req);
                sfPermsArray = ZDBPermissionsHandler.getDBPermissionsAlone(sfPermsArray);
                Object[] permsArray = new Object[sfPermsArray.length+1];
                permsArray[0] = PERMINFO;
                for(int i=0; i < sfPermsArray.length; i++) {
                	permsArray[i+1] = sfPermsArray[i] == ALLOW; 
                }
                sharedInfo.put(PERMISSIONS, ZDBReportShareAPIResponse.getViewPermObject(permsArray));
            }
        }
        publishPerms.put("sharedInfo", sharedInfo);
        return publishPerms;
    }
    
    //Url only method
    public static String getEmbedCode(ViewConfig vc, ZDBRequestHttpImpl req, Boolean isSFEmbed, Boolean keyReq) throws Exception {
        String urlSuffix = "/open-view/" + vc.viewId;
        if(isSFEmbed) {
            SFUtil.addSFWebTabPerm(req, vc.viewId);
            urlSuffix += "?SFSESSIONKEY={!API_Session_ID}";
        } else if (keyReq) {
            if (!vc.isPrivateKeyFound()) {
                EmbedCodeController.generatePrivateKey(vc.viewId, req);
                vc = ZDBCacheAPI.getConfig(vc.viewId, req);
            }
            urlSuffix += "/" + vc.getPrivateKey();
        }
        ZADomainMap dm = req.getDomainMap();
        String serviceUrl = dm.getServerAliasURL(req);
        return  serviceUrl + req.getReportsContextName() + urlSuffix;
    }

    /**
     * The criteria are required, and isDashboard defaults to false. Invalid criteria throw instead
     * of returning a result.
     */
    public static void validateCriteria(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        String filterCriteria = ZRAPICommonUtil.getRequiredStringValue(config, FILTERCRITERIA);
        Boolean isDashboard = config.optBoolean("isDashboard", false);
        ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(viewId, filterCriteria, req, isDashboard);
   }

    /**
     * Modifies the given object in place and returns it. read is forced true, and all row-editing,
     * sharing and discussion rights are forced false. Only export, vud and drillDown keep the
     * caller's value, defaulting to false. involvedVudColsOnly keeps the caller's value and
     * defaults to true.
     */
    public static JSONObject getPermObj(JSONObject permObj) {    
        permObj.put("read", true);
        permObj.put("export", permObj.optBoolean("export", false));
        permObj.put("vud", permObj.optBoolean("vud", false));
        permObj.put("drillDown",permObj.optBoolean("drillDown", false));
        permObj.put("addRow", false);
        permObj.put("modifyRow", false);
        permObj.put("deleteRow", false);
        permObj.put("deleteAll", false);
        permObj.put("appendRows", false);
        permObj.put("deleteAndAdd", false);
        permObj.put("addUpdate", false);
        permObj.put("addReplaceDelete", false);
        permObj.put("shareView",false);    
        permObj.put("involvedVudColsOnly", permObj.optBoolean("involvedVudColsOnly", true));
        permObj.put("discussion", false);
        return permObj;
    }
    
    public static void updatePublishPermissions(ZDBRequestHttpImpl req, Long viewId, JSONObject config) throws Exception {
        checkForPublishPerm(req, viewId);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        // The db and view ids are stored on the request as strings before the permission edit that
        // follows.
        req.setAttribute("db", vc.getDBID().toString());
        req.setAttribute("view", viewId.toString());
        JSONObject userInfo = new JSONObject();
        // The edit targets a single user entry with zaid "-1" and the required emailId. The users
        // array built here replaces any users array the caller sent.
        userInfo.put("zaid", "-1");
        JSONArray emailIds = new JSONArray();
        emailIds.put(ZRAPICommonUtil.getRequiredStringValue(config, "emailId"));
        userInfo.put("emailIds", emailIds);
        JSONArray users = new JSONArray();
        users.put(userInfo);
        config.put("users", users);
        JSONObject permObj = ZRAPICommonUtil.getOptionalJSONObjectValue(config, PERMISSIONS, false);
        config.put(PERMISSIONS, getPermObj(permObj));
        ZADomainMap dm = req.getDomainMap();
        // Client portal admins of the view and custom domains are routed to the domain variant of
        // the permission edit.
        if(ZADomainAPI.isClientPortalAdminForView(viewId, req) || dm.isCustomDomain()){
            ZDBReportShareAPIUtil.editPermissionsForDomain(req,config);
        }
        else{
            ZDBReportShareAPIUtil.editPermissions(req,config);
        } 
    }  
}
