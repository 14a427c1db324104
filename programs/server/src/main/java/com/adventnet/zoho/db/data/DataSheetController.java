/*
 * Builds the request attributes and script arguments for a data-sheet page that shows either a
 * workspace (DBID) or one view in it (OBJID, or a config loaded from a key given as OBJKEY).
 * fetchInfo resolves and checks the ids and leaves the title and resolved ids on the request.
 * getTitle and updateViewModel both call it, and updateViewModel then reads those ids back from
 * the request. It uses them to assemble SCRIPTARGS through an ordered series of JSUtil.genArg
 * calls, plus many page flags. processPreRendering runs before rendering. On plugin domains it
 * forwards unlicensed or unshared users to a message page, and otherwise it may redirect
 * query-string URLs to a /workspace/ path form. Static helpers build link markup and clear a view
 * from a user's recent items when the view turns out to be missing.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.odatafeed.ZRODataAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.UserPlanConfig;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.timeline.ZRTimelineUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The class has no fields, so everything for one request travels through request attributes set by
 * fetchInfo and read back by updateViewModel.
 */
public class DataSheetController extends DefaultViewController implements JavaScriptConstants, ZDBMetaDataConstants, SQLQueryColConstants, ZDBSecurityConstants, ZDBSecurityErrorCodes, ZDBMetaDataErrorCodes, ZDBDataErrorCodes, ZDBPermissionConstants
{

    public DataSheetController()
    {
    }

    /**
     * Resolves the workspace and view, checks read access, and stores the title, ids, name,
     * description, meta tag and navigation type as request attributes. At least one of OBJID, DBID
     * or OBJKEY must be present. When a view is gone but a DBID was given, objId is cleared so the
     * page falls back to the workspace.
     */
    public void fetchInfo(ZDBRequest req) throws Exception
    {
        // ZDB_MAIN_TITLE is set only near the end, so its presence means this request was already
        // processed; a second call returns without repeating the checks and lookups.
        if (req.getAttribute("ZDB_MAIN_TITLE") != null){
            return;
        }

        Long objId = req.getOptionalLongParam("OBJID");
        Long dbId = req.getOptionalLongParam("DBID");
        String objKey =  req.getParam("OBJKEY",null);

        String dispName="";
        ViewConfig vc = null;

        // With all three ids absent, the missing parameter is reported under the name OBJID,
        // passing its null value to the check.
        if( objId == null && dbId == null && objKey == null){
            ZDBCommonExceptionAPI.checkThrowParamNotFound("OBJID",objId,req);
        }
        
        if( dbId != null ){
            // When both ids are given, read access is checked on the view, and the view is checked
            // against the given workspace id.
            if( objId != null ){
                ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD",I18NAPI.getValForRequest(req,"zrpt.java.data.access_this_view"));
                ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
            }
            else {
                // For a workspace-only request, element 8 of the details is read as the public
                // flag and element 16 is passed where an org id is expected below.
                Object[] dbDet = ZDBMetaDataAPI.getDBDetails( dbId,req);
                Boolean isPublic = (Boolean) dbDet[8];
                String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());

                // A private workspace needs the caller to be its owner or a share recipient,
                // matched by ZUID or any of the user's email ids; plugin domains pass this check
                // regardless.
                if( !isPublic && !ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req)){
                    ZDBDomainMap dm = req.getDomainMap();
                    if (dm == null || !dm.isPluginDomain()) {
                        throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                    }
                }
                String ownerEmail = ZDBServiceOrgAPI.getSuperAdminEmail((Long) dbDet[16],ZASolutionUtil.getCurrentZASolution().getZAID());
                // Domain rules apply only when the security-control feature is on for the org's
                // super admin. The branch order matters: public access by a user who is neither
                // sharee nor owner is tested first, then support admin access ends the chain, and
                // only then must an owner or sharee of a non-public workspace pass the trusted
                // share-domain check.
                if (ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail)) {
                    // A ZUID of zero or below skips the share lookup and counts as not shared.
                    boolean isDBShared = req.getZUID() > 0 ? ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req) : false;
                    boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
                    boolean isSupportAdminAccess = ZDBPermissionsHandler.isZRSupportAdminAccess(dbId, req.getZUID(), req);
                    if (isPublic && !isDBShared && !isDBOwner) {
                        // A public viewer is refused when the org has disabled public sharing, or
                        // when the request fails the trusted-domain check for public access.
                        if (ZAOrgAccessRestrictUtil.isPublicSharingFeatureDisabled((Long) dbDet[16])) {
                            throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                        } else if (!ZDBSecurityAPI.checkIfTrustedDomainForPublicAccess(dbId, req)) {
                            throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                        }
                    } else if (isSupportAdminAccess) {
                        //Allowing support user access.
                    } else if (isDBOwner && !ZDBSecurityAPI.checkIfTrustedDomainForShare(req.getEmailId(), req) && !isPublic) {
                        throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                    } else if (isDBShared && !ZDBSecurityAPI.checkIfTrustedDomainForShare(req.getEmailId(), req) && !isPublic) {
                        throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                    }
                }
            }
        }
        // Unless enable.integration.db parses as true (a missing setting counts as false),
        // workspaces created by a service in INTEGSERVICELIST are refused. The exception is a
        // specific view that one of the permission checks below allows.
        if (!Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db"))) {
            if (dbId != null & objId == null) {
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                // A workspace-only request for such a workspace is refused outright.
                if (ZDBMetaDataAPI.INTEGSERVICELIST.contains(dbConf.getCreatedByService())) {
                    throw new ZDBException(DB_CREATEDBY_INTEGRATION,null,null);
                }
            }

            if( objId != null && !ViewConfig.isNew(objId) ){

                long zuId = req.getZUID();

                try{
                    vc = ZDBCacheAPI.getConfig( objId, req );
                }
                catch( ZDBException ex ){
                    if( ex.errCode == VIEW_NOT_PRESENT1 ){
                        clearRecentItems(objId, req);
                    }
                    throw ex;
                }
                DBConfig dbConf = ZDBCacheAPI.getDBConfig( (Long)vc.viewDet[6], req );

                if( ZDBMetaDataAPI.INTEGSERVICELIST.contains( dbConf.getCreatedByService() ) ){
                    // Access is allowed when any of three permission arrays holds 1 in its first
                    // slot: the remote API permission, the container permission, or the view
                    // permission for views where isCreatedBy returns true for zdbintegstart. The
                    // first match wins.
                    if( ZDBPermissionsHandler.getRemoteAPIPermLevel( vc, req)[0] == 1 ){
                        // allowed through remote API permission
                    }
                    else if( ZDBPermissionsHandler.getContainerPermissions( objId, zuId, req )[0] == 1 ){
                        // allowed through container permission
                    }
                    else if( ZDBMetaDataUtil.isCreatedBy( objId, "zdbintegstart", req) && ZDBPermissionsHandler.getViewPermissionsForUser( objId , zuId,req)[0] == 1 ){
                        // allowed through view permission
                    }
                    else{
                        throw new ZDBException(DB_CREATEDBY_INTEGRATION,null,null);
                    }
                }
            }
        }
        // The view is loaded and read access is checked in every mode. A 404 or 403 is tolerated
        // only when a DBID was also given. Example: DBID=5&OBJID=9 with view 9 answering 404
        // removes 9 from recent items and renders workspace 5, while OBJID=9 alone rethrows.
        if( objId != null && !ViewConfig.isNew(objId) ){
            try{
                vc = ZDBCacheAPI.getConfig( objId, req );
                ZDBSecurityAPI.validateIfOperationAllowed( objId, req, "CANREAD",I18NAPI.getValForRequest(req,"zrpt.java.data.to_see_this_table"));
            }
            catch( ZDBException ex ){
                if( dbId == null || (ex.httpStatusCode != 404 && ex.httpStatusCode !=403)){
                    throw ex;
                }
                clearRecentItems(objId, req);
                objId = null;
                vc = null;
            }
        }


        // Runs only when the view survived the checks above. It sets the sample-view flag, builds
        // the title suffix (view name Q1 gives " - Q1") and takes dbId from element 6 of viewDet.
        // It throws PARAM_MISMATCH_DBID when a given DBID differs from that value.
        if( objId != null && !ViewConfig.isNew(objId)){
            setSampleViewAttribs(vc,req);
            dispName = " - " + (String)vc.viewDet[1];
            Long parDBID = (Long)vc.viewDet[6];
            if( dbId == null ){
                dbId = parDBID;
            }
            else if( dbId.longValue() != parDBID.longValue() ){
                throw new ZDBException(PARAM_MISMATCH_DBID,null,null);
            }
        }

        if(objKey != null){
            // A config loaded from OBJKEY uses -10 as its id, and its workspace id replaces any
            // dbId resolved above.
            vc = AnalysisConfigUtil.getConfigFromRedisDO(objKey,req, -10L );
            dbId = vc.getDBID();
        }
        DBConfig config = ZDBCacheAPI.getDBConfig( dbId,req );
        // Element 1 of the workspace details is used as the name and element 2 as the description.
        Object[] dbDet = config.getDBDetails();
        String descr = (String) dbDet[2];
        if( descr == null ){
            descr = "";
        }
        // The description is HTML-escaped before it goes into the meta tag; a null description
        // gives empty content.
        descr = "<meta name=\"description\" content=\""+EscapeUtil.escSplCharsAsHTML( descr )   +"\">";

        req.setAttribute( "META_VIEWDESCRIPTION" , descr );
        String browserTxt = req.getDomainMap().getExpPgBrowserTxt(req);
        boolean isbrowserTxtAlone = req.getDomainMap().isUseBrowserTxtAlone();
        // The domain's browser text becomes a title prefix with " : " appended, unless the domain
        // uses that text alone, in which case it is dropped here. Example: text Reports, workspace
        // Sales, view Q1 gives "Reports : Sales - Q1".
        if(browserTxt != null && browserTxt.length()>0 && !isbrowserTxtAlone){
            browserTxt = browserTxt +" : ";
        }
        else{
            browserTxt = "";
        }
        req.setAttribute( "ZDB_MAIN_TITLE" , browserTxt+dbDet[1] + dispName );
        req.setAttribute( "ZDB_MAIN_DBID" , dbId );
        req.setAttribute( "ZDB_MAIN_OBJID" , objId );
        req.setAttribute("DBNAME",dbDet[1]);
        req.setAttribute("DESCRIPTION",dbDet[2]);
        String navigType = config.getNavigPrefForUser(req.getZUID());
        // Folder is the navigation type when the user has stored no preference.
        if(navigType == null){
            navigType = "Folder";
        }
        req.setAttribute("NAVIGTYPE",navigType);
    }

    private static void setSampleViewAttribs(ViewConfig vc,ZDBRequest req) throws Exception
    {
        // Decides whether the sample view dialog is shown, based on the view's sample flag and the user's preference.
        Long sampleViewBol = (Long) vc.viewDet[19];
        String dontShowAutoGenDlg = ZDBUserProps.getUserProp("SAMPLEVIEWS", req, "NOTPRESENT");
        // Element 19 of viewDet equal to 0 with no SAMPLEVIEWS preference sets the flag to true,
        // and a DONTSHOW preference sets it to false. Any other case, including a null element,
        // leaves the attribute unset, which updateViewModel reads as false.
        if ( sampleViewBol != null )
        {
            if( sampleViewBol.longValue() == 0L && dontShowAutoGenDlg.equals("NOTPRESENT") ){
                req.setAttribute("ZDB_SAMPLE_VIEW", true);
            }
            else if(dontShowAutoGenDlg.equals("DONTSHOW")){
                req.setAttribute("ZDB_SAMPLE_VIEW", false);
            }
        }
    }

    /**
     * Runs fetchInfo on a wrapper of the servlet request and returns the ZDB_MAIN_TITLE attribute
     * it set, so it throws on the same access failures as fetchInfo.
     */
    public String getTitle( ViewContext viewCtx ) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl( (HttpServletRequest) viewCtx.getRequest() );
        fetchInfo(req);
        return (String)req.getAttribute("ZDB_MAIN_TITLE");
    }

    /**
     * After forwarding to a plugin message page it returns null instead of the superclass result;
     * in every other case the superclass result is returned.
     */
    @Override
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception{
        request.getRequestURI();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        ZDBDomainMap domainMap = req.getDomainMap();
        // On plugin domains, the domain's INSTANCE selects a row from the fetchDetailsForContacts
        // query in the admin's org namespace. Element 1 of that row is passed to SNowDBInfo, whose
        // DBID is the workspace checked below.
        if (domainMap != null && domainMap.isPluginDomain()) {
            String currentUserEmail = req.getEmailId();
            Long adminZuid = domainMap.getDMAdminZuId();
            String instance = (String) domainMap.domainMap.get("INSTANCE");
            String sql = SQLQueryAPI.getSQLString("fetchDetailsForContacts", new Object[][]{
                    {"INSTANCE", instance}
            });
            Object[] pluginData = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(adminZuid).toString()));
            SNowDBInfo info = new SNowDBInfo((Long) pluginData[1]);
            UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(adminZuid, req);
            // Active users come from the admin's plan limits for the current solution id.
            // adminsList holds the workspace admins plus the owner, minus the current user.
            ArrayList<String> allActiveUsers = upConf.getActiveUsersList().get(req.getZAID());
            boolean validUser = false;
            ArrayList adminUsers = ZDBSecurityAPI.getAdminMemberEmailIds(ZDBSecurityAPI.getAdminMembers(info.getDBID(), req));
            adminUsers.add(ZDBSecurityAPI.getDBOwnerEmailId(info.getDBID(), req));
            adminUsers.remove(currentUserEmail);

            // An owner or sharee missing from the active-users list is forwarded to the
            // inActiveUser message; one who is in the list is marked valid and continues.
            if (ZDBSecurityAPI.isDBOwner(info.getDBID(), req) || (ZDBSecurityAPI.isDBSharedToUser(info.getDBID(), req.getZUID(), new String[]{currentUserEmail}, req))) {
                if(!allActiveUsers.contains(currentUserEmail)) {
                    request.setAttribute("adminsList", adminUsers);
                    request.setAttribute("targetPage", "inActiveUser");
                    RequestDispatcher rd = request.getRequestDispatcher(req.getReportsContextName() + "/plugin/PluginMessages.jsp");
                    rd.forward(request, response);
                    return null;
                }
                else{
                    validUser = true;
                }
            }
            // Any other user is forwarded to the invalidUser message, unless a targetPage
            // attribute is already set on the request.
            if( !validUser && request.getAttribute("targetPage")==null ) {
                request.setAttribute("adminsList", adminUsers);
                request.setAttribute("targetPage", "invalidUser");
                RequestDispatcher rd = request.getRequestDispatcher(req.getReportsContextName() + "/plugin/PluginMessages.jsp");
                rd.forward(request, response);
                return null;
            }
        }
        // The nice-URL redirect is on by default through zr.niceurl.enable. It is skipped when
        // IS_REDIRECTED=true, when the domain request cannot be redirected, or for valid
        // integration requests. Example: ?DBID=12&OBJID=34&x=1 has both id pairs stripped by the
        // regexes and becomes <context>/workspace/12/view/34?x=1.
        if("true".equals(ZDBGlobalSettings.get("zr.niceurl.enable","true")) && ZDBSecurityAPI.canRedirectDomainRequest(req) && !"true".equals(request.getParameter("IS_REDIRECTED")) && !ZDBSecurityAPI.isValidIntegRequest(req)){
            String objId = request.getParameter("OBJID");
            String dbId = request.getParameter("DBID");
            String urlToRedirect=null,params=request.getQueryString();
            String contextName = req.getReportsContextName();
            // Without a DBID parameter no redirect happens, even when OBJID is present.
            if(dbId !=null){
                urlToRedirect = "/workspace/"+dbId;
                params = params.replaceAll("(DBID=)[0-9]+(&?)","");
                if(objId != null){
                    urlToRedirect = urlToRedirect +"/view/"+objId;
                    params = params.replaceAll("(OBJID=)[0-9]+(&?)","");
                }
                if(params.length()>0){
                    urlToRedirect = urlToRedirect +"?"+params;
                }
                response.sendRedirect(contextName+urlToRedirect);
            }
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
     * Builds the page model. fetchInfo must run first because dbId and objId are read back from
     * its attributes, so objId already reflects any fallback to the workspace. standAlone is true
     * when no DBID parameter was sent or when STANDALONE=true.
     */
    public void updateViewModel( ViewContext viewCtx ) throws Exception
    {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl( (HttpServletRequest) viewCtx.getRequest() );
        ZDBDomainMap dm = req.getDomainMap();
        fetchInfo(req);
        boolean standAlone =  ( req.getParameter("DBID")==null ) || req.getBooleanParam( "STANDALONE" , false);
        boolean isStandAloneEdit = req.getBooleanParam( "ISSTANDALONEEDIT" , false);

        req.setAttribute( "PSRC" , req.getParam("PSRC" ) );

        Long dbId = (Long)req.getAttribute("ZDB_MAIN_DBID");
        Long objId = (Long)req.getAttribute("ZDB_MAIN_OBJID");
        // An unset ZDB_SAMPLE_VIEW counts as false.
        boolean sampleViewBol = (req.getAttribute("ZDB_SAMPLE_VIEW")!= null ) ? ((Boolean)(req.getAttribute("ZDB_SAMPLE_VIEW"))).booleanValue():false;

        long currentZuid = req.getZUID();
        String solutionZaid =  ZASolutionUtil.getCurrentZASolution().getZAID();
        // The create-schema option needs the user's org lookup to return -9753 and the user to be
        // allowed to create an org.
        boolean canShowCreateSchemaOpt = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(currentZuid)).longValue() == -9753L && ZDBServiceOrgAPI.isUserAllowedToCreateOrg(currentZuid, (ZDBRequest)req, solutionZaid);
        req.setAttribute( "CANSHOWCREATESCHEMAOPT", canShowCreateSchemaOpt );
        DBConfig dbConf = ZDBCacheAPI.getDBConfig( dbId, req );

        long adminZUID = dbConf.getDBOwnerZuId();
        String showHiddenColsInReportCreation =   dbConf.getDBProp("SHOW_HIDDEN_COLS_IN_REPORT_CREATION");
        // Hidden columns are shown in report creation unless the workspace property says
        // otherwise.
        if(showHiddenColsInReportCreation == null){
            showHiddenColsInReportCreation = "true";
        }
        //timeline	
        Object[] timeLineBoundsObject = ZRTimelineUtil.getTimelineRngAsBounds(dbConf.getTimelineRangeForDB());
        // Element 0 of the bounds is stored as the minimum and element 1 as the maximum, both as
        // strings.
        String dt1 = timeLineBoundsObject[0].toString();
        String dt2 = timeLineBoundsObject[1].toString();
        req.setAttribute("TIMELINE_MINRANGE", dt1);
        req.setAttribute("TIMELINE_MAXRANGE", dt2);

        // Integration mode needs both RSCONFIG and FS parameters and a workspace created by a
        // service in INTEGSERVICELIST. It skips the org trusted-IP check and is the only case in
        // which FORCEREFRESH is read.
        boolean integrationMode = ( req.getParameter("RSCONFIG")!=null ) && ( req.getParameter("FS")!=null ) && ZDBMetaDataAPI.INTEGSERVICELIST.contains( dbConf.getCreatedByService() );

        // The user IP-range check runs in every mode, before any page data is built.
        IPUtil.throwIfUserNotExistInIPRange(dbConf, (ZDBRequest)req, objId);
        if(!integrationMode) {
            IPUtil.checkNThrowIfNotTrustedIPAccessForOrg(dbConf,(ZDBRequest)req,objId,solutionZaid);
        }

        boolean forceRefresh = false;
        forceRefresh = integrationMode ? req.getBooleanParam("FORCEREFRESH",Boolean.valueOf(false)):false;
        boolean isCreatorService = dbConf.isCreatedBy( "zdbintegcreator" );
        req.setAttribute( "ISCREATORSERVICE" , isCreatorService );
        req.setAttribute( "INTEGRATIONMODE" , integrationMode );
        req.setAttribute( "LANDINGPAGE" , "ZDBDataSheetView" );
        boolean freshuser =  Boolean.valueOf(ZDBUserProps.getUserProp("CANSHOWGETTINGSTARTDLG",req,"false"));
        req.setAttribute( "FRESHUSER" ,freshuser);
        boolean folderPerm = false;
        //checking for folder permission
        folderPerm = ZDBNavigation.folderPermission(dbId, req);

        boolean includeGrpArea = false;
        String viewAction = req.getParameter("VIEWACTION");
        String dispName = null;
        String type = null;
        String redisKey = req.getParam("OBJKEY", null);
        Long parentViewId = null;
        Long containerObjId = null;

        // With a view id or an OBJKEY, the config supplies the type and display name. An OBJKEY
        // config sets objId to -10 and takes the first of its parent view ids.
        if( objId!=null || redisKey != null){
            ViewConfig vc ;
            if(redisKey != null){
                objId = -10L;
                vc = AnalysisConfigUtil.getConfigFromRedisDO(redisKey,req,objId);
                parentViewId = (Long) vc.getParentViewIds().get(0);
            }
            else {
                vc = ZDBCacheAPI.getConfig(objId, req);
            }
            // Element 8 of viewDet is used as an index into TYPES to get the type name.
            type = TYPES[(Integer)vc.viewDet[8]];
            dispName = (String)vc.viewDet[1];
            req.setAttribute("VIEWTYPE",type);

            // Analysis, pivot, summary and widget views opened standalone with no VIEWACTION get
            // their config markup in ANALYSISCONFIG and turn on the graph area. An OBJKEY config
            // is rendered from the loaded object rather than from objId.
            if( (type.equals("AnalysisView") || type.equals("Pivot")||type.equals("SummaryView") || type.equals("WIDGET"))&& standAlone ){
                if(viewAction == null){
                    StringBuilder strBuf = new StringBuilder("");
                    if(redisKey == null){
                         AnalysisConfigUtil.getViewConfigDiv( objId, req, strBuf );
                    }
                    else{
                        AnalysisConfigUtil.getViewConfigDiv( (AnalysisViewConfig) vc, req, strBuf);
                    }
                    req.setAttribute( "ANALYSISCONFIG" , strBuf.toString() );
                    includeGrpArea = true;

                }
            }

            // The container id is looked up only for standalone pages and stays null otherwise.
            if(standAlone){
                containerObjId = ZDBPermissionsHandler.getContainerIdIfPresent(vc, req);
            }

        }
        // SCRIPTARGS is built as a positional list: each genArg call appends one value in order.
        // Adding, removing or reordering a call shifts every later value for whatever reads
        // SCRIPTARGS.
        StringBuilder strBuf = new StringBuilder();

        JSUtil.genArg( strBuf , viewAction , 0 , true , true  );
        JSUtil.genArg( strBuf , dbId , 2 , true , true  );
        JSUtil.genArg( strBuf , objId ,2 , false , true );
        JSUtil.genArg( strBuf , dispName , 2 , true , true );
        JSUtil.genArg( strBuf , type , 2 , false , true );
        JSUtil.genArg( strBuf , ZDBSecurityAPI.isDBOwner( dbId, req ) , 2 , false , false );
        JSUtil.genArg( strBuf , ZDBSecurityAPI.isDBOwnerAndNotDBAdmin( dbId, req ) , 2 , false , false );
        JSUtil.genArg( strBuf , ZDBSecurityAPI.isInGroup( dbId , req) , 2 , false , false);
        JSUtil.genArg( strBuf , ZDBSecurityAPI.isPublicUser() , 2 , false , false);
        JSUtil.genArg( strBuf , standAlone , 2 , false , false );
        JSUtil.genArg( strBuf , sampleViewBol , 2,false,false );
        // Empty privatelink, zrauthkey and authtoken values become null, so an empty parameter is
        // passed the same way as an absent one.
        String key = req.getParameter("privatelink");
        if( key != null && key.length() == 0) {
            key = null;
        }
        //support for ZR Authkey
        String zrAuthKey = req.getParameter("zrauthkey");
        if( zrAuthKey != null && zrAuthKey.length() == 0) {
            zrAuthKey = null;
        }
        // Support for authtoken
        String authtoken = req.getParameter("authtoken");
        if( authtoken != null && authtoken.length() == 0) {
            authtoken = null;
        }
        JSUtil.genArg( strBuf , key , 2 , true , true);
        JSUtil.genArg( strBuf , zrAuthKey , 2 , true , true);
        JSUtil.genArg( strBuf , authtoken , 2 , true , true);
        JSUtil.genArg( strBuf , containerObjId , 2 , true , true);
        JSUtil.genArg( strBuf , req.getParameter("ANALYSISTYPE") , 2 , true , true);
        JSUtil.genArg( strBuf , folderPerm, 2 , false , false);

        JSUtil.genArg( strBuf , req.getParam("ZOHO_CRITERIA") , 2 , true , true);
        JSUtil.genArg( strBuf, ZDBSecurityAPI.isBetaCustomer(req) , 2, false, false);
        JSUtil.genArg( strBuf, integrationMode, 2, false, false );
        String serviceName = req.getParam("FS");
        JSUtil.genArg( strBuf, serviceName , 2, true, true );
        String extraParam = req.getParam("RSCONFIG");
        JSUtil.genArg( strBuf, extraParam , 2, true, true );
        String vudParam = req.getParam("VUDCONFIG");
        JSUtil.genArg( strBuf, vudParam , 2, true, true );
        JSUtil.genArg( strBuf, I18NAPI.getLocaleInfoAsString(req), 2, true, true );	// No I18N
        String session = req.getParameter("SFSESSIONKEY");
        if( session != null && session.length() == 0) {
            session = null;
        }
        JSUtil.genArg( strBuf, session , 2, true, true );	// No I18N
        JSUtil.genArg( strBuf, showHiddenColsInReportCreation , 2, false, false );
        JSUtil.genArg( strBuf, RemoteDBAPI.isRemoteDB( dbId, req ), 2, false, false );
        JSUtil.genArg(strBuf, redisKey, 2, true, true);
        JSUtil.genArg(strBuf, parentViewId, 2, false,true);
        // The make-public flag also needs the org not to have disabled public sharing; the publish
        // and export flags depend only on the owner restriction check.
        JSUtil.genArg(strBuf, ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner( adminZUID, dbId, (ZDBRequest)req, "PERM_MAKEPUBLIC") && !ZAOrgAccessRestrictUtil.isPublicSharingFeatureDisabled(dbConf.getZsoId()), 2, false, false);
        JSUtil.genArg(strBuf, ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner( adminZUID, dbId, (ZDBRequest)req, "PERM_PUBLISH"), 2, false, false);
        JSUtil.genArg(strBuf, ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner( adminZUID, dbId, (ZDBRequest)req, "PERM_EXPORT"), 2, false, false);
        // The private-link flag is true unless the org has disabled the private-link feature.
        JSUtil.genArg(strBuf, !ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(dbConf.getZsoId()), 2, false, false);
        // SHAREDOMAINS is added only when security control is on and domain restriction for
        // sharing is enabled; otherwise an empty JSON object is passed.
        JSONObject dmObj = new JSONObject();
        String ownerEmail = ZDBServiceOrgAPI.getSuperAdminEmail(dbConf.getZsoId(),solutionZaid);
        if (ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail) && ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForShare(dbConf.getZsoId())) {
            dmObj.put("SHAREDOMAINS",ZAOrgAccessRestrictUtil.getTrustedDomainsForShare(dbConf.getZsoId().longValue()));
        }
        JSUtil.genArg(strBuf, dmObj.toString(), 2, false, false);
        JSONObject params = new JSONObject();
		  // When the key parameter contains GINTEG_PARAMS, the JSON stored under that key in the
		  // GENERAL store supplies FromGDrive and MODE. A missing entry leaves params empty, which
		  // makes FromGDrive false and MODE null.
		  if(req.getParam("key") != null && req.getParam("key").contains("GINTEG_PARAMS")){
            String gIntegParams = RedisAPI.get(RedisConstants.GENERAL,req.getParam("key").toString());
            if(gIntegParams != null){
                params = new JSONObject(gIntegParams);
            }
        }
        Boolean isFromGDrive = (Boolean) (params.has("FromGDrive") ? params.get("FromGDrive"): Boolean.valueOf(false));
        JSUtil.genArg(strBuf , isFromGDrive, 2 , false, true);
        String mode =(String)(params.has("MODE") ? params.get("MODE"): null);
        JSUtil.genArg(strBuf , mode,  2, false , true);
        // URL, TABLENAME and FILETYPE are passed only in readDoc mode; in any other mode each slot
        // gets null, so the positions stay fixed.
        JSUtil.genArg(strBuf , "readDoc".equals(mode) && params.has("URL") ? params.get("URL"): null,  2, false , true);
        JSUtil.genArg(strBuf , "readDoc".equals(mode) && params.has("TABLENAME") ? params.get("TABLENAME"): null,  2, false , true);
        JSUtil.genArg(strBuf , "readDoc".equals(mode) && params.has("FILETYPE") ? params.get("FILETYPE"): null,  2, false , true);

        req.setAttribute( "STANDALONE" , standAlone );
        req.setAttribute( "ISGDRIVE", isFromGDrive );
        // Support admin access needs the workspace property DB_SHARED_TO_ZRSUPPORT to be "true"
        // and the user's email to be in the support admin member list.
        boolean isSupportAdminAccess = "true".equals(dbConf.getDBProp("DB_SHARED_TO_ZRSUPPORT")) && ZDBSecurityProvider.getZRSupportAdminMembers().contains(req.getEmailId());
        JSUtil.genArg(strBuf, isSupportAdminAccess , 2, false , false );
        JSUtil.genArg(strBuf, forceRefresh, 2 , false, false);
        JSUtil.genArg(strBuf, ZDBSecurityAPI.isFilterCriteriaRefiningEnabled(), 2, false, false);
        String allowedColumnsForInteg = req.getParam("ALLOWED_COLUMNS");
        JSUtil.genArg(strBuf, allowedColumnsForInteg, 2, true, true);
        boolean showPwdLogo = dm.showPwdLogo(standAlone, dbConf, req);
        // A form-creation preview always hides the powered-by logo, whatever the domain decided.
        boolean isFCPreviewRequest = req.getBooleanParam("FCPREVIEW", false); //form creation preview.
        if(isFCPreviewRequest){
            showPwdLogo = false;
        }
        req.setAttribute("SHOWPOWEREDBY", showPwdLogo);
        req.setAttribute("NOTLOGGEDIN", ZDBSecurityAPI.isPublicUser());
        req.setAttribute("NOTDBOWNERANDNOTGROUPUSER", (!ZDBSecurityAPI.isInGroup( dbId , req ) && !ZDBSecurityAPI.isDBOwner( dbId, req)));
        req.setAttribute( "SCRIPTARGS" , strBuf.toString() );
        // The copy and admin-takeover links are empty strings on standalone pages, and
        // getTakeOwnerShip returns false there.
        req.setAttribute( "CPDB" , standAlone ? "" : getCopyDBMItem( dbId, req) );
        req.setAttribute( "ADMINTAKEOVERLINK" , standAlone ? "" : getAdminTakeOverItem( dbId, req) );
        req.setAttribute( "TAKEOWNERSHIP" , getTakeOwnerShip( standAlone, dbId, (ZDBRequest) req) );
        req.setAttribute("INCLUDEGRAPHAREA",includeGrpArea);
        req.setAttribute("REMTOOLBAR", req.getParameter("REMTOOLBAR"));

        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,(ZDBRequest) req);
        // The customer counts as paid only when the workspace owner's ZUID is on neither the free
        // plan nor a trial.
        boolean isPaidCust = (ZDBPaymentAPI.isFreePlan(Long.valueOf(zuId) , (ZDBRequest) req) || ZDBTrialUser.isTrialUser(Long.valueOf(zuId),(ZDBRequest) req)) ? Boolean.FALSE : Boolean.TRUE ;
        req.setAttribute("ISPAIDCUSTOMER" , isPaidCust);
        req.setAttribute("IAMSERVERURL" , IAMProxy.getIAMServerURL());
        if( getDirectFilterString( req ) != null ) {
            req.setAttribute("DIRECTFILTERSTRING", "ZDBFILTERVALUE=" + getDirectFilterString(req) );
        }
        // The folder permission and default folder, which is element 0 of the folder info, are set
        // only for the full page: not standalone, not integration mode and not standalone edit.
        if( !standAlone && !integrationMode && !isStandAloneEdit ) {
            req.setAttribute("FOLDERPERM", folderPerm );
            Object[] defFolObj = ListDBObjectsController.getDefaultFolderInfo(dbId);
            Long defaultFolderId = (Long)defFolObj[0];
            req.setAttribute( "DEFAULTFOLDER", defaultFolderId);
        }
        if (standAlone) {
            // Standalone pages accept an INTERVAL of -1 (absent) or 120 and above; any other value
            // below 120 throws. Example: 60 throws, 300 is stored.
            int interval = req.getIntParam("INTERVAL", -1);
            if(interval != -1 && interval < 120) {//No I18N
                throw new ZDBException(ZDBMetaDataErrorCodes.INVALID_INTERVAL_VALUE);
            }
            req.setAttribute("INTERVAL", interval );
            req.setAttribute( "OLD_URL", req.getAttribute("OLD_URL") != null ? req.getAttribute("OLD_URL").toString() : "");
        }

        req.setAttribute("INCLUDETITLE", req.getBooleanParam("INCLUDETITLE", false));
        req.setAttribute("INCLUDEDESC", req.getBooleanParam("INCLUDEDESC", false));
        req.setAttribute("ISSLIDESHOW", req.getBooleanParam("SLIDESHOW", false));
        req.setAttribute("ISCLOUDDB", ZRCloudDBAPI.isCloudDB(dbId, (ZDBRequest) req));
        req.setAttribute("ISODATA",  ZRODataAPI.isOData( dbId, (ZDBRequest) req ));
        req.setAttribute("ISONPREMISEFILEDB",  ZROnPremiseImportAPI.isOnPremiseFileDB( dbId ));
        ZDBDataAPI.setIntegDBDetails( dbId ,  dbConf , (ZDBRequest) req);
        ZDBImportUtil.setImportOptions(req);
        // Import options use the raw DBID parameter, not the resolved dbId, so a URL with only
        // OBJID gets CANSHOWIMPORTFROMCLOUDDB false.
        String dbID = req.getParameter("DBID");
        if(dbID!=null)
        {
            Long adminZuId = ZDBSecurityAPI.getDBOwnerZUID(Long.parseLong(dbID), (ZDBRequest) req);
            ZDBIntegrationUtil.canShowLocalDatabaseOpt(req, adminZuId);
            boolean canShowCloudDBOpt = ZDBIntegrationUtil.canShowCloudDbOpt(req, adminZuId);
            req.setAttribute("CANSHOWIMPORTFROMCLOUDDB", canShowCloudDBOpt);
            req.setAttribute("CURRENTZSOID",dbConf.getZsoId());
        }
        else{
            req.setAttribute("CANSHOWIMPORTFROMCLOUDDB", false);
        }
    }

    /**
     * Returns false only when HIDEPOWEREDBYLOGO decrypts to "<objId>_<millis>" whose id equals
     * objID and whose time plus conn.poweredby.hide.interval (default 86400000 ms) is not yet
     * past. A missing parameter, a mismatch, or any decrypt or parse failure returns true.
     * Example: a token for object 7 made 10 hours ago hides the logo for 7 but not for 8.
     */
    public static Boolean showPoweredByForIntegrations(ZDBRequest req, Long objID){
        String encryptedObjID = req.getParam("HIDEPOWEREDBYLOGO");
        if(encryptedObjID != null){
            try{
                String objidTime = EARUtil.decryptWithCommonKeyForCrossService("integration.hidepoweredbylogo", ZDBSecurityAPI.getServiceNameForEARCommonKey(), encryptedObjID, false);
                String[] data = objidTime.split("_");
                Long obj = Long.parseLong(data[0]);
                Long time = Long.parseLong(data[1]);
                Long interval = Long.parseLong(ZDBGlobalSettings.get("conn.poweredby.hide.interval","86400000"));//24 hours
                if(time + interval >= System.currentTimeMillis() && obj.equals(objID)){
                    return false;
                }
            }
            catch(Exception e){
                return true;
            }
        }
        return true;
    }

    /**
     * True only for a page that is not standalone and whose workspace property
     * security.takeOwnerShip is the string "true".
     */
    private static Boolean getTakeOwnerShip(boolean standAlone ,Long dbId, ZDBRequest req) throws Exception{
        boolean takeOwnerShip = false;
        if( !standAlone ){
            DBConfig db = ZDBCacheAPI.getDBConfig( dbId , req );
            if( "true".equals(db.getDBProp( "security.takeOwnerShip" )) ) {
                takeOwnerShip = true;
            }
        }
        return takeOwnerShip;
    }

    /**
     * Returns an anchor that calls copyDBFromDB with the workspace id and its JavaScript-escaped
     * name and description. It is built only when isPublicUser is false and the workspace is
     * featured or a template; otherwise it returns an empty string.
     */
    public static String getCopyDBMItem( Long dbId , ZDBRequest req) throws Exception
    {
        String cpDBItem = "";
        boolean showCpDB = !ZDBSecurityAPI.isPublicUser() && (ZDBSecurityAPI.isDBFeatured( dbId, req ) || ZDBSecurityAPI.isDBTemplate( dbId, req ));

        if( showCpDB ) {
            Object[] dbDetails = ZDBMetaDataAPI.getDBDetails( dbId , req );
            Object cpDbName = EscapeUtil.escSplCharsAsJS( dbDetails[1] );
            Object desc = EscapeUtil.escSplCharsAsJS( dbDetails[2] );
			// The title always uses the copy.workspace key, while the visible label switches to
			// copy.thisworkspace on on-premise builds.
			String linkName = (!ZDBUtil.IS_ONPREMISE_BUILD) ? "zrpt.common.js.copy.workspace" : "zrpt.common.js.copy.thisworkspace"; //No I18N
            cpDBItem = "<a href=\"javascript:void(0)\" title=\""+ I18NAPI.getValForRequest(req,"zrpt.common.js.copy.workspace") +"\" onclick=\"copyDBFromDB('"+ dbId +"' , '"+ cpDbName +"' , '"+ desc +"')\" class=\"blue\">"+ I18NAPI.getValForRequest(req,linkName) +"</a>";	// No I18N
        }
        return cpDBItem;
    }

    private static String getAdminTakeOverItem( Long dbId , ZDBRequest req) throws Exception
    {
        String adminTakeOverItem = "";
        // An empty string is returned unless isAdminTakeOverAllowedForUser is true, in which case
        // an anchor calling adminTakeOverFromExp with the workspace id is returned.
        boolean showAdminTakeOver = ZDBCopyDBUtil.isAdminTakeOverAllowedForUser( dbId, req );

        if( showAdminTakeOver ) {
            adminTakeOverItem = "<a href=\"javascript:void(0)\" title=\"" + I18NAPI.getValForRequest(req, "zrpt.common.js.admintakeover.title") + "\" onclick=\"adminTakeOverFromExp('"+ dbId +"')\" class=\"blue\">"+ I18NAPI.getValForRequest(req,"zrpt.common.js.admintakeover.label") +"</a>";
        }
        return adminTakeOverItem;
    }

    /**
     * Returns the raw ZDBFILTERVALUE parameter, or null when it is absent; updateViewModel calls
     * this twice with the same result.
     */
    public static String getDirectFilterString(ZDBRequest req){
        return req.getParameter("ZDBFILTERVALUE");
    }

    /**
     * Deletes this user's recent-item row for the view, and does nothing for public users. In the
     * common-space model the row is deleted in the org namespace, or in SHAREINFONAMESPACEZSOID
     * when the org lookup returns -9753. It is deleted again in the default space when that space
     * is set and differs. Otherwise it is deleted only in the default space.
     */
    private static void clearRecentItems(Long objId, ZDBRequest req) throws Exception{
        if(!ZDBSecurityAPI.isPublicUser()) {
            Long zuId = ZDBSecurityAPI.getZUID();
            String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
            if (ZRDefaultOrgSpaceUtil.isCommonSpaceModel()) {
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                String nameSpace = "";
                if (zsoId.longValue() == -9753L) {
                    nameSpace = SHAREINFONAMESPACEZSOID;
                } else {
                    nameSpace = zsoId.toString();
                }
                SQLQueryAPI.executeUpdate("ZDBDeleteRecentItemForUser", new Object[][]{{"OBJID", objId}, {"USER_ZUID", zuId}}, new RptSQLAdapter(nameSpace).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
                if (defaultSpace != null && !nameSpace.equals(defaultSpace)) {
                    SQLQueryAPI.executeUpdate("ZDBDeleteRecentItemForUser", new Object[][]{{"OBJID", objId}, {"USER_ZUID", zuId}}, new RptSQLAdapter(defaultSpace).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
                }
            } else {
                SQLQueryAPI.executeUpdate("ZDBDeleteRecentItemForUser", new Object[][]{{"OBJID", objId}, {"USER_ZUID", zuId}}, new RptSQLAdapter(defaultSpace).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
            }
        }
    }
}
