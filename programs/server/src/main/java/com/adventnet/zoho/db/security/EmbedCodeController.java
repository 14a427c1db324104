/*
 * Builds embed codes and shareable URLs for a view, and manages the view's private-link key and
 * its semi-public or private sharing. updateViewModel checks publish rights and gathers
 * permissions, filter criteria and drill and VUD settings for the private-link user, or for the SF
 * tab user. It stores these as request attributes, then calls getEmbedCode with a per-thread
 * default that picks the image URL or the datasheet URL. processEventInTxn dispatches on ZDBACTION
 * to change sharing rows, to create or replace the key through generateAndGetPrivateKey, or to
 * return fresh embed code. getEmbedURL and getEditorURL build external URLs through setParameters
 * and constructUrl, which encrypts time-limited config strings; each write marks the cached config
 * modified so that later reads see the change.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.api.ZDBReportShareAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.DynDrill.ZADynDrillColUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.vud.ZAVUDColUtil;
import com.adventnet.zoho.za.vud.ZAVUDPermUtil;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.publishurl.ZRPublishURLUtil;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmbedCodeController extends TxnViewController implements
        JavaScriptConstants, ZDBSecurityConstants, SQLQueryColConstants,
        ZDBMetaDataConstants,ZDBSecurityErrorCodes,ZDBPermissionConstants {

    private static final Logger LOGGER = Logger.getLogger(EmbedCodeController.class.getName());
    /**
     * Lowercase hex digits indexed by nibble value (0 to 15); getAsString uses them to turn each
     * digest byte into two characters.
     */
    public static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Charset used to turn the password and salt into bytes before hashing; each char up to 255
     * maps to exactly one byte.
     */
    public static final String ENCODING = "ISO-8859-1";
    /**
     * Digest shared by the whole class and set once by the static block below; encrypt builds its
     * own instance on each call instead of using this one.
     */
    public static MessageDigest md = null;
    /**
     * Last fallback for the ISIMAGE default in getEmbedCode, used when DEF_OPTION holds nothing
     * for the current thread; it is static and public, so every thread sees the same value.
     */
    public static boolean defOption = true;
    /**
     * Per-thread ISIMAGE default that updateViewModel sets only around its getEmbedCode call; it
     * is removed in a finally block so a pooled thread does not carry it into a later request.
     */
    private static final ThreadLocal<Boolean> DEF_OPTION = new ThreadLocal<Boolean>();
    /**
     * Adds a random long to the time-based salt, so two keys made for the same view in the same
     * millisecond still differ.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
     static {
        // If SHA-256 cannot be obtained, the error is only logged and md stays null.
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ",ex);
        }
    }
    
    
    /**
     * On the new path the config is encrypted with the common cross-service key from EARUtil, and
     * encryptionKey is ignored. On the old path CryptoUtil encrypts with the caller's key and the
     * result is escaped for a query string, so it can be appended straight after a '=' in a URL.
     */
    public static String getEncodedRSConfig(String encryptionKey, String rsConfig, boolean isNewEncryption) throws Exception{
        if(isNewEncryption){
            return EARUtil.encryptWithCommonKeyForCrossService("integration.oem", ZDBSecurityAPI.getServiceNameForEARCommonKey(), rsConfig, false, true);
        } else {
            return URIUtil.encodeWithinQuery(CryptoUtil.encrypt(encryptionKey, rsConfig));
        }
    }
    
    /**
     * Fills the request attributes for the embed settings page of one view, in order: view config,
     * the publish-rights check, permissions, filter criteria, drill and VUD settings, the
     * published URL options and finally the embed code itself.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);

        // OBJID and ISSFEMBED are both required; if either is missing, the getRequired calls throw
        // before any other work is done.
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long objId = req.getRequiredLongParam("OBJID");
        boolean isSFEmbed = req.getRequiredBooleanParam("ISSFEMBED");

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        
        int mode = 1; //private

        // The view's DB owner must not be barred from PERM_PUBLISH; otherwise the request stops
        // with a not-authorized error before any attribute is set.
        Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(), req);
        if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_PUBLISH")) {
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
        }

        if(vc.isViewPublic()) {
            mode = 3; //public
        }

        // Permissions are first read for the private-link user, id -30. For SF embeds the web-tab
        // permission is added first, the user id becomes -40 and that user's permissions replace
        // the array. Both are then reduced to DB-level permissions and joined with commas.
        int[] permsArray = ZDBPermissionsHandler.getPrivatePermissionsAlone(objId, req);
        long zuId = -30L;
        if(isSFEmbed) {
            SFUtil.addSFWebTabPerm(req, objId);
            zuId = -40L;
            permsArray = ZDBPermissionsHandler.getSFTabPermissionsAlone(objId, req);
        }
        permsArray = ZDBPermissionsHandler.getDBPermissionsAlone(permsArray);
        String permsStr = ZDBPermissionsHandler.getPermStringFromArray(permsArray,",");

        // Only the first filter criteria entry for the chosen user is used; with no entries
        // FILTERCRITERIA becomes an empty string.
        List filterCriteriaList = ZDBFilterCriteriaUtil.getFilterCriteriaInfoForViewForUser(objId, zuId, req);
        String filterCriteria = null;
        if(filterCriteriaList != null && filterCriteriaList.size() > 0) {
            ZDBFilterCriteria fc = (ZDBFilterCriteria)filterCriteriaList.get(0);
            filterCriteria = fc.getCriteria();
        }
        
        ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, true, req);
        ZAVUDPermUtil.setVUDColsDetForView(objId, req);
        ZADynDrillUtil.setDrillColsDetForView(objId, req);
        // The drill type stays at the default index unless dynamic drill is enabled for shared
        // users and the drill permission map has an entry for this user id, in which case the
        // first entry's value is used.
        Integer drillTypeIndex = ZADynDrillUtil.DEFAULTDRILLTPE_INDEX;
        if(ZADynDrillUtil.isDynDrillEnabledForsharedUser(req)){
            HashMap<Object,List> drillColPermMap= vc.getzuidDrillPermsMap(req);
            List<ZADynamicDrillColumns> drillPermList = (List<ZADynamicDrillColumns>)drillColPermMap.get(zuId);
            if(drillPermList != null) {
                ZADynamicDrillColumns drillPerm = drillPermList.get(0);
                drillTypeIndex = drillPerm.showViewColsForDynamicDrill();
            }
        }
        req.setAttribute("ISPUBLIC", vc.isViewPublic());
        req.setAttribute("MODE", mode);
        req.setAttribute("DISPNAME", vc.getDisplayName());
        req.setAttribute("TYPE", vc.getViewType());
        req.setAttribute("PERMISSIONS", permsStr);
        req.setAttribute("FILTERCRITERIA", (filterCriteria == null ? "" : filterCriteria.toString()));
        req.setAttribute("DBID", vc.getDBID());
        req.setAttribute("DRILLTYPEINDEX", drillTypeIndex);
        req.setAttribute("SELECTED_VUDCOLS", ZAVUDColUtil.getVUDColsSharedForUser(objId, zuId, req));
        req.setAttribute("SELECTED_DRILLCOLS", ZADynDrillColUtil.getDrillColsSharedForUser(objId, zuId, req,false));
	// VUD permission (or) restricted VUD permission checking
        boolean isVUDAllowed = ZDBSecurityAPI.isOperationAllowedForUser(objId, zuId, "CANVUD", req);
        boolean isDrillingAllowed = ZDBSecurityAPI.isOperationAllowedForUser(objId, zuId,"CANDRILLDOWN",req);
        // SHOWONLYSELCOLS holds a boolean when VUD is allowed for the user, and an empty string
        // otherwise.
        req.setAttribute("SHOWONLYSELCOLS", isVUDAllowed ? ZDBSecurityAPI.isOperationAllowedForUser(objId, zuId, "VUD_SHOWSELCOLS", req) : "");
        req.setAttribute("ISPRIVATELINKALLOWED", !ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(ZDBCacheAPI.getDBConfig(vc.getDBID(),req).getZsoId()));  //No I18N
        // Unboxing cannot hit null here because OBJID was required above.
        long objid = (long)objId;
        

        // Each key of the stored PARAMS JSON becomes a request attribute named URL_ plus the key
        // in upper case; for example, key "interactive" with value true gives URL_INTERACTIVE =
        // "true".
        JSONObject finObj = new JSONObject(ZRPublishURLUtil.getURLdata(objid).getString("PARAMS"));         //No I18N
        Iterator it = finObj.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            String name = "URL_" +key.toUpperCase();           //No I18N
            String nval = finObj.get(key).toString();
            
            req.setAttribute(name, nval);
            
        }
        // Stored params set the image default to the opposite of their interactive flag.
        // INTERACTIVE is read first and InterActive is the fallback; if neither key is present,
        // org.json's get throws. With no params at all the default is the datasheet URL, and
        // URL_INTERACTIVE is set to "true".
        if(finObj.length()>0)
        {
            Object isIA = (finObj.has("INTERACTIVE"))?finObj.get("INTERACTIVE"):finObj.get("InterActive");
            DEF_OPTION.set(!Boolean.valueOf(isIA.toString()));
        }else
        {
            DEF_OPTION.set(false);
            req.setAttribute("URL_INTERACTIVE", "true");        //No I18N
        }
        
        // getEmbedCode reads DEF_OPTION, so the value must be set before this call and cleared
        // afterwards even if the call throws. For SF embeds the action is SFEMBED; otherwise it is
        // null, which adds no private key to the URL.
        try {
            req.setAttribute("EMBEDCODE", getEmbedCode(vc, req, (isSFEmbed ? "SFEMBED" : null)));
        } finally {
            DEF_OPTION.remove();
        }
        req.setAttribute("PLPSWD", ZDBSecurityAPI.getPrivateLinkPassword(objId));
    }
    
    
    public void updateViewModelInTxn(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long objId = req.getRequiredLongParam("OBJID");

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
    }

    /**
     * Returns the URL of either the chart image or the datasheet view for this view, and sets
     * request attributes for both URL forms, the private key, and whether the view is a chart.
     */
    public String getEmbedCode(ViewConfig vc, ZDBRequestHttpImpl req, String action) throws Exception {
        // For analysis views the second analysis detail is read as the graph type; SHOWCHARTOPTION
        // is set for every graph type except STRGRAPH[8].
        boolean isChart = vc.getViewType() == ZDBMetaDataConstants.TYPE_ANALYSISVIEW;
        if(isChart) {
            AnalysisViewConfig avc = (AnalysisViewConfig)vc;
            String graphType = (String)avc.getAnalysisDetails()[1];
            if(!graphType.equals(ZAConstants.STRGRAPH[8])) {
                req.setAttribute("SHOWCHARTOPTION", true);
            }
        }
        // Public views always get the bare suffix. For other views no key is added when the action
        // is null or CLEARPRIVATEKEY. EMBEDCODE adds the key only for a chart when ADDPRIVATELINK
        // is true, and SFEMBED adds a session placeholder instead. Any other action, such as
        // GETPRIVATEKEY, always adds &privatelink=<key>.
        String urlSuffix = "OBJID=" + vc.viewId + "&STANDALONE=true";
        if(!vc.isViewPublic()) {
            if((action != null) && (!"CLEARPRIVATEKEY".equals(action))) {
                if("EMBEDCODE".equals(action)) {
                    boolean isLinkNeeded = req.getBooleanParam("ADDPRIVATELINK", false);
                    if(isChart && isLinkNeeded) {
                        urlSuffix += "&privatelink=" + vc.getPrivateKey();
                    }
                }
                else if("SFEMBED".equals(action)) {
                    // The placeholder text is appended literally; nothing in this code fills it
                    // in.
                    urlSuffix += "&SFSESSIONKEY={!API_Session_ID}";
                }
                else {
                    urlSuffix += "&privatelink=" + vc.getPrivateKey();
                }
            }
        }
        ZDBDomainMap dm = req.getDomainMap();
        String serviceUrl = dm.getServerAliasURL(req);

        req.setAttribute("PRIVATEKEY", vc.getPrivateKey());
        // IMAGEURL and VIEWURL share the same suffix, so both carry the same key decision made
        // above.
        req.setAttribute("IMAGEURL", serviceUrl + req.getReportsContextName() + "/ZDBChartEmbed.png?" + urlSuffix);
        req.setAttribute("VIEWURL", serviceUrl + req.getReportsContextName() + "/ZDBDataSheetView.cc?" + urlSuffix);
        req.setAttribute("ISCHART", isChart);
        setURLs(vc, req);
        // An explicit ISIMAGE request param wins; otherwise the per-thread default is used, and
        // failing that the static defOption. For example, with no ISIMAGE param and DEF_OPTION
        // false, the datasheet URL is returned.
        Boolean def = DEF_OPTION.get();
        return serviceUrl + req.getReportsContextName() + (Boolean.TRUE.equals(req.getBooleanParam("ISIMAGE", def != null ? def : defOption)) ? "/ZDBChartEmbed.png?" : "/ZDBDataSheetView.cc?") + urlSuffix;
    }
    
    
    /**
     * Same as generateAndGetPrivateKey, but the new encrypted key is discarded; callers reload the
     * view config to see it.
     */
    public static void generatePrivateKey(Long objId, ZDBRequest request) throws Exception {
        generateAndGetPrivateKey(objId, request);
    }

    /** A new key made from the id and the current time, not stored for any view. */
    public static String generatePrivateKey(Long id) throws Exception {
        // Nothing random is mixed in, so the same id in the same millisecond always gives the same
        // string.
        return encrypt(id.toString(), String.valueOf(System.currentTimeMillis()));
    }

    /**
	 * Generates and stores a new privateLink key for the view.
	 * On first generation the privateLink key is also added to the view share table.
	 */

    public static String generateAndGetPrivateKey(Long objId, ZDBRequest request) throws Exception {

        // One timestamp serves as part of the salt and as the stored MODTTIME, so the row's time
        // matches the key's input.
        long time = System.currentTimeMillis();
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        // Recorded before the update so the branch below knows whether this is the first key for
        // the view.
        boolean isAlreadyGenerated = vc.isPrivateKeyFound();
        Long ownerZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(), request);
        // The payment plan check runs before anything is written, so a refusal leaves the stored
        // key unchanged.
        ZDBPaymentAPI.isPublishAllowed(ownerZUID, request, isAlreadyGenerated, true);
        String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(ownerZUID);
        long zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(ownerZUID);
        ZDBSecurityAPI.checkNThrowIfPrivateLinkDisabled(ownerEmail, request, zsoId);
        // The key is the hex SHA-256 form of the view id salted with time and a random long; only
        // its EARUtil-encrypted form is stored and returned, so callers needing the plain key must
        // decrypt it, as constructUrl does.
        String key = encrypt(objId.toString(),String.valueOf(time) + RANDOM.nextLong());
        String privateLinkKey = EARUtil.encrypt(key);
        Object[][] tpl = new Object[][]{{"OBJID",objId},{"MODTTIME",time},{"ENCRYPTED_PRIVATELINKKEY",privateLinkKey}};
        // The same tuple is written through two named queries, so the key lives in both targets
        // that those queries update.
        SQLQueryAPI.executeUpdate("ZDBUpdatePrivateLinkDet", tpl, null); //No I18N
        SQLQueryAPI.executeUpdate("ZDBUpdatePrivateLinkDet_refined", tpl,null); //No I18N
        // On first generation a permission row is inserted for the "Private Link" entry with user
        // id -30, shared by the current user, with the default drill index.
        if(!isAlreadyGenerated) {

            request.getDomainMap(); 
            Long sharedByZUID= request.getZUID();
            String sharedByZAID = null;
            sharedByZAID = request.getZAID();
            // The row has 25 slots: the first ten are set here, and the rest come from
            // fillPermissionArray with READONLY_PERMS.
            Object[][] privatePermInfo = new Object[1][25];
            Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermission.ID"); //No I18N
            privatePermInfo[0][0] = surrKeyVal;
            privatePermInfo[0][1] = objId;
            privatePermInfo[0][2] = "Private Link";
            privatePermInfo[0][3] = -30L;
            privatePermInfo[0][4] = sharedByZUID;
            privatePermInfo[0][5] = null;
            privatePermInfo[0][6] = false;
            privatePermInfo[0][7] = "-100";
            privatePermInfo[0][8] = sharedByZAID;
            privatePermInfo[0][9] = ZADynDrillUtil.DEFAULTDRILLTPE_INDEX;
            ZDBSecurityAPI.fillPermissionArray(privatePermInfo, READONLY_PERMS, 0, 10);
            SQLQueryAPI.executeUpdate("ZDBInsertUpdatePermission", new Object[][] {{"PERMINFO",privatePermInfo}}, new RptSQLAdapter(objId)); //No I18N
        }
        else {
            // When a key already existed, the current permissions, first filter criteria and drill
            // index of user -30 are saved again through editPermissionsForUsers, for this single
            // view.
            ArrayList editedEmailids = new ArrayList();
            ArrayList editedZUIDs = new ArrayList();
            editedEmailids.add("Private Link");
            editedZUIDs.add(Long.valueOf(-30L));
            long zuId = -30L;
            int[] privateUserPermissions = ZDBPermissionsHandler.getViewPermissionsForUser(objId, zuId, request);
            List filterCriteriaList = ZDBFilterCriteriaUtil.getFilterCriteriaInfoForViewForUser(objId, -30L, request);
            Integer drillTypeIndex = ZADynDrillUtil.DEFAULTDRILLTPE_INDEX;
            if(ZADynDrillUtil.isDynDrillEnabledForsharedUser(request)){
                HashMap<Object,List> drillColPermMap= vc.getzuidDrillPermsMap(request);
                List<ZADynamicDrillColumns> drillPermList = (List<ZADynamicDrillColumns>)drillColPermMap.get(zuId);
                if(drillPermList != null) {
                    ZADynamicDrillColumns drillPerm = drillPermList.get(0);
                    drillTypeIndex= drillPerm.showViewColsForDynamicDrill();
                }
            }
            String filterCriteria=null;
            if(filterCriteriaList != null && filterCriteriaList.size() > 0) {
                ZDBFilterCriteria fc = (ZDBFilterCriteria)filterCriteriaList.get(0);
                filterCriteria = fc.getCriteria();
            }
            ZDBSecurityAPI.editPermissionsForUsers(
                                                    new Long[]{new Long(objId)}, 
                                                    privateUserPermissions, 
                                                    filterCriteria, 
                                                    false, 
                                                    editedEmailids, 
                                                    editedZUIDs,
                                                    drillTypeIndex.intValue()
                                                   );
        }
        // The request cache is cleared and the config marked modified, so the next getConfig sees
        // the new key; processEventInTxn relies on this when it reloads the view after generating.
        ZDBCacheAPI.clearFromRequestCache(objId, request);
        ZDBCacheAPI.setConfigModified(objId, request);
        return privateLinkKey;
    }

    /**
     * Dispatches on the required ZDBACTION. The DB-level actions check DB ownership and
     * PERM_PUBLISH, change the stored data and return null; the view-level actions return the
     * view's new embed code in the response map; any unmatched action fails.
     */
    public ActionForward processEventInTxn(
            ViewContext viewCtx,
            HttpServletRequest request,
            HttpServletResponse response,
            String eventType
    ) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZDBACTION");

        // Marks the given views of one DB semi-public with a key taken from the request, encrypted
        // before storage, through two named queries; the second passes an extra true flag.
        if(action.equals("MAKEVIEWSSEMIPUBLIC")) {
            Long dbId = req.getRequiredLongParam("DBID");
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, ' '+I18NAPI.getValForRequest(req, "zrpt.security.dbowner.semipublic"));
			Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            String privateKey  = req.getRequiredParam("PRIVATEKEY");
            Long[] objIds = req.getRequiredLongParamValues("OBJID");
            SQLQueryAPI.executeUpdate("ZDBMakeSemiPublic", new Object[][] {{"DBID",dbId},{"ENCRYPTED_PRIVATELINKKEY", EARUtil.encrypt(privateKey)},{"OBJIDS",objIds},{"MODTIME", System.currentTimeMillis()}}, null);  //No I18N
            SQLQueryAPI.executeUpdate("ZDBMakeSemiPublic_refined", new Object[][] {{"DBID",dbId},{"ENCRYPTED_PRIVATELINKKEY", EARUtil.encrypt(privateKey)},{"OBJIDS",objIds},{"MODTIME", System.currentTimeMillis()}}, null, true);  //No I18N
            ZDBCacheAPI.setConfigModified(objIds, req);
			return null;
        }
        else if(action.equals("REMOVESEMIPUBLIC")) {
            Long dbId = req.getRequiredLongParam("DBID");
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, ' '+I18NAPI.getValForRequest(req, "zrpt.security.dbowner.rmv_semipublic"));
			Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            Long[] objIds = req.getRequiredLongParamValues("OBJID");
            SQLQueryAPI.executeUpdate("ZDBRemoveSemiPublic", new Object[][] {{"DBID",dbId},{"OBJIDS",objIds},{"MODTIME", System.currentTimeMillis()}}, null);  //No I18N
            SQLQueryAPI.executeUpdate("ZDBRemoveSemiPublic_refined", new Object[][] {{"DBID",dbId},{"OBJIDS",objIds},{"MODTIME", System.currentTimeMillis()}}, null, true);  //No I18N
            ZDBCacheAPI.setConfigModified(objIds, req);
			return null;
        }
        else if(action.equals("EMBEDCODE")) {
            Long objId = req.getRequiredLongParam("OBJID");
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            
            if(!vc.isPrivateKeyFound()) {
                generatePrivateKey(objId, req);
                vc = ZDBCacheAPI.getConfig(objId, req);
            }
            
            ZDBSecurityAPI.validateIfDBOwner(vc.getDBID(), req , ' '+I18NAPI.getValForRequest(req, "zrpt.security.dbowner.change_embed_set"));
            
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(), req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            
            HashMap hm = new HashMap();
            hm.put("EMBEDCODE", getEmbedCode(vc, req, action));
            return WebViewAPI.sendResponse(request, response, true, null, hm);
        }
        else if(action.equals("REMOVEPRIVATEPERMISSIONS")) {
            Long dbId = req.getRequiredLongParam("DBID");
            ZDBSecurityAPI.validateIfDBOwner(dbId, req , " to remove the private permissions of this database.");
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            ZDBSecurityAPI.removePrivatePermissionForDB(dbId, req);
            ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
			return null;
        }
        else if(action.equals("REMOVESFPERMISSIONS")) {
            Long dbId = req.getRequiredLongParam("DBID");
            ZDBSecurityAPI.validateIfDBOwner(dbId, req , " to remove the SF permissions of this database.");
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            ZDBSecurityAPI.removeSFPermissions(dbId, req);
            ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
			return null;
        }
        else {
            // Ownership and PERM_PUBLISH are checked before any key change. GETPRIVATEKEY creates
            // a key only if none exists, REGENPRIVATEKEY always replaces it, and CLEARPRIVATEKEY
            // changes nothing; any other action is rejected.
            Long objId = req.getRequiredLongParam("OBJID");
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            ZDBSecurityAPI.validateIfDBOwner(vc.getDBID(), req , ' '+I18NAPI.getValForRequest(req, "zrpt.security.dbowner.change_embed_set"));
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(), req);
            if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_PUBLISH")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"), "");
            }
            if("GETPRIVATEKEY".equals(action)) {
                if(!vc.isPrivateKeyFound()) {
                    generatePrivateKey(objId, req);
                    vc = ZDBCacheAPI.getConfig(objId, req);
                }
            }
            else if("REGENPRIVATEKEY".equals(action)) {
                generatePrivateKey(objId, req);
            }
            else if("CLEARPRIVATEKEY".equals(action)) {
                
            }
            else {
                ZDBCommonExceptionAPI.throwUnknownAction(action, req);
            }

            // Reloaded after every branch so a key that was just regenerated appears in the
            // returned embed code.
            vc = ZDBCacheAPI.getConfig(objId, req);
            HashMap hm = new HashMap();
            hm.put("EMBEDCODE", getEmbedCode(vc, req, action));
            return WebViewAPI.sendResponse(request, response, true, null, hm);
        }
    }

    /**
     * Hashes the password bytes followed by the salt bytes, i.e. SHA-256 of their concatenation,
     * and returns the hex form from getAsString. Characters that ISO-8859-1 cannot map are
     * replaced with '?' by getBytes.
     */
    public static String encrypt(String password, String salt) throws Exception {
        byte[] p = password.getBytes(ENCODING);
        byte[] s = salt.getBytes(ENCODING);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(p);
        md.update(s);
        byte[] digest = md.digest();
        return getAsString(digest);
    }

    public static String getAsString(byte[] a) {
        // Input that is not 32 bytes long is returned as raw text in the platform charset, without
        // hex encoding.
        if(a.length != 32) {  //a -> byte[32] for SHA256
            return new String(a);
        }
        // Only the first 16 bytes are encoded, two hex characters each, giving 32 characters. For
        // example, byte 0xAB has high nibble 10 and low nibble 11 and becomes "ab".
        char[] toReturn = new char[32];
        for (int i = 0; i < 16; i++) {
            int low = a[i] & 0xf;
            int high = (a[i] & 0xf0) >> 4;
            toReturn[i * 2] = HEX[high];
            toReturn[i * 2 + 1] = HEX[low];
        }
        return new String(toReturn);
    }

    /**
    Writes the view or embed URL of the given view to the response.
    *
    */
    
    public static void getEmbedURL (Long objId,Long dbId,ZDBRequestHttpImpl req,HttpServletResponse response,String whichType) throws Exception
    {
        StringBuilder strBuf = new StringBuilder(500);
        String serverurl ="";
        if (ZDBUtil.IS_SAS_BUILD) {
            strBuf.append("https://");
            serverurl=req.getDomainName();
             
        }else
        {
            
            ZDBDomainMap dmap = req.getDomainMap();
            serverurl =dmap.getServerAliasURL(req);
        }
        // A view URL always uses the DB's own domain name when one is set; an embed URL does so
        // only when ZOHO_CUSTOMDOMAIN is true. A null domain name keeps the host chosen above.
        boolean withCustomDomain = req.getBooleanParam("ZOHO_CUSTOMDOMAIN",false);
        if((whichType.equalsIgnoreCase("viewurl"))||( withCustomDomain && (whichType.equalsIgnoreCase("embedurl")))){  //No I18N
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);	
            String domainName = dbConfig.getDomainName();
            if(domainName!=null)
            {
                serverurl=domainName;
            }    
        }    
        strBuf.append(serverurl);
        
        HashMap params= new HashMap();
        // The path and view-type options are appended first, then constructUrl adds the theme,
        // criteria and the signed or key-bearing part.
        setParameters(objId,strBuf, params, req);
        
        boolean hasVUDPerm = req.getBooleanParam("ZOHO_VUD_PERMISSION", false);
        constructUrl(strBuf,req,objId,hasVUDPerm,whichType);
        
        PrintWriter out = response.getWriter();
        ZDBReportAPIResponse.getResponseForEmbedEditorURL(req, out, whichType, strBuf.toString());        
    }
    
    /**
     * Appends the datasheet path, OBJID, STANDALONE and REMTOOLBAR, then options that depend on
     * the view type stored in viewDet[8].
     */
    static void setParameters(Long objId,StringBuilder strBuf,HashMap params,ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        
        strBuf.append(req.getReportsContextName());
        strBuf.append("/ZDBDataSheetView.cc?");   //No I18N
        strBuf.append("&OBJID=").append(objId);   //No I18N
        strBuf.append("&STANDALONE=true");
        int type = (Integer)(vc.viewDet[8]);
        
        boolean includeToolBar = req.getBooleanParam("ZOHO_INCLUDE_TOOLBAR", false);
        // REMTOOLBAR is the negation of the toolbar flag, so when ZOHO_INCLUDE_TOOLBAR is absent
        // the result is REMTOOLBAR=true.
        strBuf.append("&REMTOOLBAR=").append(!includeToolBar);
        
        Boolean incDataTypeSymbol = null;
        Boolean incShowHideOpt	= null;
        Boolean searchBox = null;
        String legPos = null;
         // Types 0, 1 and 6 take the same table options, type 2 adds a legend position before the
         // title flags, and types 3 and 4 take only the title flags; any other type adds nothing.
         switch(type) {
            case 0 :
                 searchBox = req.getBooleanParam("ZOHO_SEARCH_BOX", false);
                 // SEARCHBOX is written only when true, so a false value and a missing one produce
                 // the same URL.
                 if(searchBox)
                 {
                      strBuf.append("&SEARCHBOX=").append(searchBox);
                 }
                 
                // Optional booleans are appended only when the param is present, so an absent
                // value leaves the viewer to use its own default.
                incDataTypeSymbol	= req.getOptionalBooleanParam("ZOHO_DATATYPE_SYMBOL");
		if(incDataTypeSymbol!=null) {
                   strBuf.append("&DATATYPESYMBOL=").append(incDataTypeSymbol);
                }
                
                incShowHideOpt		= req.getOptionalBooleanParam("ZOHO_SHOWHIDE_OPTION");
                if(incShowHideOpt!=null) {
                   strBuf.append("&SHOWHIDEOPT=").append(incShowHideOpt);
                }
                break;
            case 1 :
                
                 searchBox = req.getBooleanParam("ZOHO_SEARCH_BOX", false);
                 if(searchBox)
                 {
                      strBuf.append("&SEARCHBOX=").append(searchBox);
                 }         
                 
                incDataTypeSymbol	= req.getOptionalBooleanParam("ZOHO_DATATYPE_SYMBOL");
		if(incDataTypeSymbol!=null) {
                   strBuf.append("&DATATYPESYMBOL=").append(incDataTypeSymbol);
                }
                
                incShowHideOpt		= req.getOptionalBooleanParam("ZOHO_SHOWHIDE_OPTION");
                if(incShowHideOpt!=null) {
                   strBuf.append("&SHOWHIDEOPT=").append(incShowHideOpt);
                }
                break;
            case 2 :
                // LP is appended only when ZOHO_LEGEND_POSITION is given; its value is passed
                // through unchecked.
                legPos = req.getParam("ZOHO_LEGEND_POSITION");
                if(legPos!=null) {
                   strBuf.append("&LP=").append(legPos);
                }
                strBuf.append("&INCLUDETITLE=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                strBuf.append("&INCLUDEDESC=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                break;
            case 3 :
                strBuf.append("&INCLUDETITLE=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                strBuf.append("&INCLUDEDESC=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                break;
            case 4 :
                strBuf.append("&INCLUDETITLE=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                strBuf.append("&INCLUDEDESC=").append(req.getBooleanParam("ZOHO_INCLUDE_TITLE", Boolean.TRUE));
                break;
            case 6 :
                
                 searchBox = req.getBooleanParam("ZOHO_SEARCH_BOX", false);
                 if(searchBox)
                 {
                      strBuf.append("&SEARCHBOX=").append(searchBox);
                 }        
                 
              
                incDataTypeSymbol	= req.getOptionalBooleanParam("ZOHO_DATATYPE_SYMBOL");
		if(incDataTypeSymbol!=null) {
                   strBuf.append("&DATATYPESYMBOL=").append(incDataTypeSymbol);
                }
                
                incShowHideOpt		= req.getOptionalBooleanParam("ZOHO_SHOWHIDE_OPTION");
                if(incShowHideOpt!=null) {
                   strBuf.append("&SHOWHIDEOPT=").append(incShowHideOpt);
                }
                break;
        }
    }

    
    /**
    Writes the editor URL for standalone editing of the view to the response.
    */
    
    public static void getEditorURL(Long dbId,Long objId,ZDBRequestHttpImpl req,HttpServletResponse response) throws Exception
    {
        
        StringBuilder strBuf = new StringBuilder(500);
        strBuf.append("https://" + req.getDomainName()).append(req.getReportsContextName()).append("/ZDBDataSheetView.cc?").append("&DBID=").append(dbId).append("&OBJID=").append(objId);   //No I18N   
        
        boolean isNew = req.getRequiredBooleanParam("ZOHO_IS_NEWVIEW");
        
        if(isNew) {
            String type = req.getRequiredParam("ZOHO_VIEWTYPE");
            strBuf.append("&VIEWACTION=CREATEANALYSIS")//No I18N
                    .append("&ANALYSISTYPE=").append(type);//No I18N
        }
        // Passing true and "embedurl" sends the editor URL through the encrypted RSCONFIG path
        // with VUD permission switched on.
        constructUrl(strBuf,req,objId,true,"embedurl");
        
        PrintWriter out = response.getWriter();
        ZDBReportAPIResponse.getResponseForEmbedEditorURL(req,out,"editorurl",strBuf.toString());//No I18N
    }
    
    
    /**
     * For embed URLs, writes encrypted, time-limited configs for permissions, VUD columns and
     * criteria. For other URLs the criteria are only URL-escaped, and for view URLs a private key
     * can be added.
     */
    private static void constructUrl(StringBuilder strBuf,ZDBRequestHttpImpl req,Long objId,boolean hasVUDPerm,String forWhat) throws Exception {
        String themeColor = req.getParam("ZOHO_THEME_COLOR","blue");  //No I18N        
        strBuf.append("&ZDB_THEME_NAME=").append(themeColor);        
        String criteria = req.getParam("ZOHO_CRITERIA");  
        // The criteria flag is 1 when ZOHO_CRITERIA is given and 0 otherwise; it is packed into
        // RSCONFIG.
        int hasCriteria = criteria != null ? 1 : 0;
        if("embedurl".equalsIgnoreCase(forWhat)) { //No I18N
            // ZOHO_FROM_SERVICE defaults to "OS" and must be a key of SECRET_KEY; otherwise
            // INVALID_FROM_SERVICE is thrown before anything encrypted is appended.
            String fromService = req.getParam("ZOHO_FROM_SERVICE", "OS"); //No I18N
            if(!ZDBSecurityAPI.SECRET_KEY.containsKey(fromService)) {
                throw new ZDBException(INVALID_FROM_SERVICE,null,null);
            }
	   	    String encryptionKey = ZDBSecurityAPI.SECRET_KEY.get(fromService);
            strBuf.append("&FS=").append(fromService);
	   	    // The expiry is the current time plus the validity in seconds; with the default of
	   	    // 3600 it is now + 3,600,000 ms.
	   	    Long valPeriod = req.getLongParam("ZOHO_VALIDITY_PERIOD", 3600L);
            Long time = (System.currentTimeMillis()+(valPeriod * 1000L));
			boolean hasExpPerm = req.getBooleanParam("ZOHO_EXPORT_PERMISSION", false);
			int expPerm = hasExpPerm ? 1 : 0;
            boolean hasDrillPerm = req.getBooleanParam("ZOHO_DRILLDOWN_PERMISSION", false);
			int drillPerm = hasDrillPerm ? 1 : 0;
            String[] vudColsStr = req.getParameterValues("ZOHO_VUD_COLUMNS");
            boolean vudSelCols = false;

            boolean isNewEncryption = req.getBooleanParam("NEW_ENCRYPTION", false);
            if(isNewEncryption){
                strBuf.append("&NEW_ENCRYPTION=").append(isNewEncryption);
            }
            // With columns A and B the plain config is "T;0;A;B;", where T is the expiry. Columns
            // appear in table-scan order, not request order, and vudSelCols becomes true for
            // RSCONFIG.
            if(vudColsStr != null && vudColsStr.length > 0) {
               vudSelCols = true;
               String vudColumnsConfig = time + ";" + 0 + ";" + getColumnNamesConfigForVUD(req, objId, vudColsStr);        //No I18N 
               String encodedvudColumnsConfig = getEncodedRSConfig(encryptionKey, vudColumnsConfig,isNewEncryption);   //No I18N
               strBuf.append("&VUDCONFIG=").append(encodedvudColumnsConfig);   //No I18N
            }
            // Fields in order: expiry, view id, criteria flag, VUD permission, export flag, 0,
            // drill flag, and whether VUD columns were sent. For example,
            // "T;42;1;false;0;0;1;false".
            String rsConfig = time + ";" + objId + ";" + hasCriteria + ";" + hasVUDPerm + ";" + expPerm + ";" + 0 + ";" + drillPerm + ";" +vudSelCols; //No I18N
            strBuf.append("&RSCONFIG=").append(getEncodedRSConfig(encryptionKey, rsConfig,isNewEncryption)); //No I18N
            // ALLOW_FROM_IP is appended inside the criteria as "; ALLOW_FROM_IP=<ip>", and the
            // whole string is prefixed with the expiry before encryption, so it expires with the
            // other configs.
            if(criteria != null) {
                String allowFromIP = req.getParam("ALLOW_FROM_IP");	  //No I18N
                if(allowFromIP != null) {
                    criteria = criteria + "; "+"ALLOW_FROM_IP"+"="  +allowFromIP; //No I18N
                }
                String zc = time + ";" + criteria;
                strBuf.append("&ZOHO_CRITERIA=").append(getEncodedRSConfig(encryptionKey, zc,isNewEncryption));   //No I18N
            }
        }
        else {
            if(criteria!=null) {
                strBuf.append("&ZOHO_CRITERIA=").append(URIUtil.encodeWithinQuery(criteria));    //No I18N
            }
             // Only view URLs can carry a private key, and only when ZOHO_WITH_PRIVATE_KEY is
             // true; the DB owner check comes before any key is made.
             if(forWhat.equals("viewurl")){    //No I18N
                boolean isPrivateKeyNeeded = req.getBooleanParam("ZOHO_WITH_PRIVATE_KEY",false);    //No I18N
               if(isPrivateKeyNeeded){
                  String privateKey = "";
                  ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                  Object[] viewDet=vc.viewDet;
                  Long dbId=(Long)viewDet[6];
                  ZDBSecurityAPI.validateIfDBOwner(dbId, req, "construct viewurl");
                  if(!vc.isPrivateKeyFound()) {   
                      // generateAndGetPrivateKey returns the encrypted key, so it is decrypted
                      // here to place the plain key in the URL.
                      privateKey=EARUtil.decrypt(generateAndGetPrivateKey(objId, req));
                       // A new key is followed by sharing the view with the "Private Link" entry:
                       // read is always on, export, VUD and drill-down follow the request flags,
                       // every write or share permission is off, and no mail is sent.
                       JSONObject permJson = new JSONObject();
                       permJson.put("read", true); //No I18N
                       permJson.put("export", req.getBooleanParam("ZOHO_EXPORT_PERMISSION",false)); //No I18N
                       permJson.put("vud", req.getBooleanParam("ZOHO_VUD_PERMISSION",false)); //No I18N
                       permJson.put("drillDown", req.getBooleanParam("ZOHO_DRILLDOWN_PERMISSION",false)); //No I18N
                       permJson.put("addRow", false); //No I18N
                       permJson.put("modifyRow", false); //No I18N
                       permJson.put("deleteRow", false); //No I18N
                       permJson.put("deleteAll", false); //No I18N
                       permJson.put("appendRows", false); //No I18N
                       permJson.put("deleteAndAdd", false); //No I18N
                       permJson.put("addUpdate", false); //No I18N
                       permJson.put("addReplaceDelete", false); //No I18N
                       permJson.put("shareView", false); //No I18N
                       permJson.put("discussion", false); //No I18N
                       permJson.put("involvedVudColsOnly",true); //No I18N
                       
                       JSONObject usersJson = new JSONObject();
                       usersJson.put("zaid", "-1"); //No I18N
                       usersJson.put("emailIds", new JSONArray().put("Private Link")); //No I18N
                       
                       JSONArray usersArr = new JSONArray().put(usersJson);
                       
                       JSONObject shareInfoJson = new JSONObject();
                       shareInfoJson.put("dbId", dbId); //No I18N
                       shareInfoJson.put("objIds", new JSONArray().put(objId)); //No I18N
                       shareInfoJson.put("sharedColumnIds", new JSONArray()); //No I18N
                       shareInfoJson.put("isShareColsModified", false); //No I18N
                       shareInfoJson.put("users", usersArr); //No I18N
                       shareInfoJson.put("groupIds", new JSONArray()); //No I18N
                       shareInfoJson.put("permissions", permJson); //No I18N
                       shareInfoJson.put("filterCriteria", ""); //No I18N
                       shareInfoJson.put("inheritParentCriteria", false); //No I18N
                       shareInfoJson.put("defVudCols", new JSONArray()); //No I18N
                       shareInfoJson.put("defDrillCols", new JSONArray()); //No I18N
                       shareInfoJson.put("drillTypeIndex", 2); //No I18N
                       shareInfoJson.put("sendMail", false); //No I18N
                       shareInfoJson.put("mailSubject", ""); //No I18N
                       shareInfoJson.put("mailMessage", ""); //No I18N
                       shareInfoJson.put("sendCopy", false); //No I18N
                       
                       // editPermissions reads the db and view ids from these request attributes
                       // as well as from the JSON.
                       req.setAttribute("db",dbId.toString()); //No I18N
                       req.setAttribute("view",objId.toString()); //No I18N

                       ZDBReportShareAPIUtil.editPermissions(req, shareInfoJson);                  
                  }else{
		      // An existing key is reused unchanged, and the sharing settings are not touched.
		      privateKey=vc.getPrivateKey();
                  }  
                  strBuf.append("&privatelink=").append(privateKey);   //No I18N
               }    
             }    
        }
    }
    
    /**
     * Walks the columns of every table the view involves, keeps those whose flag in slot 12 is
     * true and whose name was requested, and joins them as "name;". Any requested name not found
     * throws COLUMN_NOT_PRESENT. A name found in two tables is appended twice.
     */
    private static String getColumnNamesConfigForVUD(ZDBRequest req, Long objId, String[] columns) throws Exception {
        String columnsConfig = "";
        List<String> columnsList = Arrays.asList(columns);
        List<String> addedColumns = new ArrayList<String>();
        List<Long> involvedTables  = ZDBFilterCriteriaUtil.getInvolvedObjIds(objId, req);
        for(int i = 0; i<involvedTables.size(); i++) {
            ViewConfig vConf = ZDBCacheAPI.getConfig(involvedTables.get(i), req);
            ArrayList<Object[]> cols = vConf.viewCols;
            for (Object[] colInfo : cols) {
                if ((Boolean) colInfo[12]) {
                    String colName = (String) colInfo[2];
                    if (columnsList.contains(colName)) {
                        columnsConfig = columnsConfig + colName + ";";      // No I18N
                        addedColumns.add(colName);
                    }
                }
            }
        }
        for( String columnName : columnsList) {
            if(!addedColumns.contains(columnName)) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{columnName}, null);
            }
        }
        return columnsConfig;
    }
    
    /**
     * Same matching as getColumnNamesConfigForVUD, but returns the column ids from slot 0. The set
     * drops repeated ids, and an unknown name still throws COLUMN_NOT_PRESENT.
     */
    public static Set<Long> getColumnIdsConfigForVUD(ZDBRequest req, Long objId, String[] vudConfigArray) throws Exception {
        Set<Long> columnIds = new HashSet<Long>();
        List<String> columnsList = Arrays.asList(vudConfigArray);
        List<String> addedColumns = new ArrayList<String>();
        List<Long> involvedTables  = ZDBFilterCriteriaUtil.getInvolvedObjIds(objId, req);
        for(int i = 0; i<involvedTables.size(); i++) {
            ViewConfig vConf = ZDBCacheAPI.getConfig(involvedTables.get(i), req);
            ArrayList<Object[]> cols = vConf.viewCols;
            for (Object[] colInfo : cols) {
                if ((Boolean) colInfo[12]) {
                    String colName = (String) colInfo[2];
                    if (columnsList.contains(colName)) {
                        Long colId = (Long)colInfo[0];
                        columnIds.add(colId);
                        addedColumns.add(colName);
                    }
                }
            }
        }
        for( String columnName : columnsList) {
            if(!addedColumns.contains(columnName)) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{columnName}, null);
            }
        }
        return columnIds;
    }

    /**
     * Uses getServerURL rather than the alias URL used by getEmbedCode. The public variants add
     * &privatelink only for non-public views, so for a public view both pairs of URLs are
     * identical.
     */
    private static void setURLs(ViewConfig vc, ZDBRequestHttpImpl req) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        String serviceUrl =  dm.getServerURL(req);
        String urlParam = "OBJID=" + vc.viewId + "&STANDALONE=true";
        String privateKey = vc.getPrivateKey();
        String privateUrl = serviceUrl + req.getReportsContextName() + "/ZDBDataSheetView.cc?" + urlParam;
        String privateImageUrl = serviceUrl + req.getReportsContextName() + "/ZDBChartEmbed.png?" + urlParam;
        
        String publicUrl = privateUrl;
        String publicImageUrl = privateImageUrl;
        if(!vc.isViewPublic()) {
            publicUrl += "&privatelink=" + privateKey;
            publicImageUrl += "&privatelink=" + privateKey;
        }
        
        req.setAttribute("PRIVATEURL", privateUrl);
        req.setAttribute("PRIVATEIMAGEURL", privateImageUrl);
        req.setAttribute("PUBLICURL", publicUrl);
        req.setAttribute("PUBLICIMAGEURL", publicImageUrl);
    }

    /**
     * Decodes as UTF-8. Every Java platform supports that charset, so the fallback to the platform
     * default charset is not expected to run.
     */
    public static String getString(byte[] byteData) {
        try{
            return new String(byteData, "UTF-8");
        }catch(Exception e){
            return new String(byteData);
        }
    }

}
