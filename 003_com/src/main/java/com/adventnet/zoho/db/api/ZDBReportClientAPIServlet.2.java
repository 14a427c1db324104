package com.adventnet.zoho.db.api;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.zoho.db.collaboration.ZRCollaborativeAnalyticsAPI;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnServlet;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBBasicCopyDBTask;
import com.adventnet.zoho.db.copydb.ZDBCopyDBTask;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.login.ZRIAMHandler;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.nlp.translation.translator.date.util.WeekUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report client API servlet. Dispatches incoming client requests by action name
 * to the matching collaboration, workspace, folder, trash and account handlers,
 * then writes the success or failure response.
 */
public class ZDBReportClientAPIServlet extends TxnServlet
    implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes,
               ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants,
               ZAUIConstants, ZDBCommonErrorCodes, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants,
               ConnectorConstants
{
    private static final Logger LOGGER = Logger.getLogger(ZDBReportClientAPIServlet.class.getName());
    
    /**
     * Reads the audit objects and the response builder left on the request, then runs the handler
     * for the requested action. Every path must end in success or failure on curReqClientResp;
     * otherwise the finally block reports CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED.
     */
    @Override
    public void serviceInTxn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ZAActivityLogInfo activityLogInfo = null;
        ZRAuditRule auditRule = null;
        if(request.getAttribute("ACTIVITYLOGINFOOBJ")!=null)
        {
            activityLogInfo = (ZAActivityLogInfo) request.getAttribute("ACTIVITYLOGINFOOBJ");
        }
        if(request.getAttribute("AUDITRULEOBJ")!=null)
        {
            auditRule = (ZRAuditRule) request.getAttribute("AUDITRULEOBJ");
        }
        // This attribute must be set before this servlet runs. The catch and finally blocks both
        // call it, so a missing builder ends in a NullPointerException outside this method's error
        // handling.
        ZRSClientAPIRespConstructor curReqClientResp = (ZRSClientAPIRespConstructor)request.getAttribute("CLIENTAPIRESPCONST");
        try
        {
            // Both wrappers are built over the same HttpServletRequest. req is used for its typed
            // parameter helpers and the ZUID, and rqst for the plain attribute and parameter
            // reads.
            ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
            ZDBRequest rqst = new ZDBRequestHttpImpl(request);
        	String action = null; long zuId; Long dbId = null; String dbIdStr = null;
            
            // When no action was routed in, it is parsed from the URI into req and then read back
            // through rqst, so the parse must store it where rqst can see it.
            if(rqst.getAttribute("action") == null)
            {
                ZRIAMHandler.parseClientAPIURL(req.getRequestURI(), req);
            }
            
            action = (String) rqst.getAttribute("action");
            zuId =req.getZUID();
            
            dbIdStr =  (String) rqst.getAttribute("db");
            // dbId stays null when the "db" attribute is absent. A non-numeric value throws
            // NumberFormatException, which the catch reports as INTERNAL_SERVER_ERROR.
            dbId = dbIdStr == null ? null : Long.valueOf(Long.parseLong(dbIdStr));
            
            
            HashMap hm = null; JSONObject list = null;
            Long folderId = null;
            
            // A null action makes this switch throw NullPointerException, which is reported as
            // INTERNAL_SERVER_ERROR. An unknown action falls to default, sets no response, and so
            // reaches the format-not-followed error in finally.
            switch(action)
            {
                case "POSTCOMMENT":
                {
                        long discussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                        String comment = (String) rqst.getParameter("COMMENT");
                        // A reply id above 0 marks the comment as a reply to that id. Zero or a
                        // negative value posts a top-level comment.
                        long reply = Long.parseLong((String) rqst.getAttribute("reply"));
                        boolean parentId = reply > 0? true:false;
                        long view = Long.parseLong((String) rqst.getAttribute("view"));
                        String replyToWhom = (String) rqst.getParameter("REPLYTOWHOM");
                        
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.postComment(comment, zuId, discussion, dbId,
                                                                              view, parentId, reply, null, null, replyToWhom, rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "ATTACHFILE" :
                {
                    JSONObject attacheFileresp = null;
                    // Unlike the common parse above, this reads "db" through toString, so a
                    // missing attribute fails here instead of leaving dbId null.
                    dbId = Long.parseLong(rqst.getAttribute("db").toString());
                    long afReply = Long.parseLong((String) rqst.getAttribute("reply"));
                    long afDiscussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                    long afView = Long.parseLong((String) rqst.getAttribute("view"));
                    String afObjType = (String) rqst.getParameter("OBJTYPE");
                    // OBJTYPE is required, because a null value throws here. Any value other than
                    // "SCREENSHOT" is handled as a file attachment.
                    if(afObjType.equals("SCREENSHOT"))
                    {
                        attacheFileresp = ZRCollaborativeAnalyticsAPI.attachScreenshotInDiscussions(dbId, afView, afReply, afDiscussion, zuId, request,rqst);
                    }
                    else {
                    	 attacheFileresp = ZRCollaborativeAnalyticsAPI.attachFileInDiscussions(dbId, afView, afReply, afDiscussion,zuId, request,rqst);
                    }
                   
                    curReqClientResp.success(attacheFileresp, response, request);
                    break;
                }
                case "ATTACHREPORT" :
                {
                        long arDiscussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                        long arView = Long.parseLong((String) rqst.getAttribute("view"));
                        
                        String arComment = (String)rqst.getParameter("COMMENT");
                        long arReply = Long.parseLong((String) rqst.getAttribute("reply"));
                        String shareReportId = (String)rqst.getParameter("SHAREDREPORTID");
                        // A shared report is posted as a comment that carries SHAREDREPORTID, with
                        // an empty reply-to-whom value.
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.postComment(arComment, zuId, arDiscussion, dbId, arView,
                                                                               arReply > 0? true:false, arReply,  null, shareReportId, "", rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "LIKECOMMENT" :
                {
                        long comment = Long.parseLong( rqst.getAttribute("comment").toString());
                        int goAction = Integer.parseInt( rqst.getAttribute("do").toString());
                        long discussion = Long.parseLong( rqst.getAttribute("discussion").toString());
                        // The view id is what is passed in the setAuthor argument position.
                        long setAuthor = Long.parseLong( rqst.getAttribute("view").toString());
                        String parentCommentId = (String)rqst.getParameter("PARENTCOMMENTID");
                        // Long.parseLong throws NumberFormatException when COMMENTOWNERZUID is
                        // missing, so this parameter is mandatory.
                        Long commentOwnerZuid = Long.parseLong((String) rqst.getParameter("COMMENTOWNERZUID"));
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.likeOrDislikeComment(setAuthor, parentCommentId,comment, goAction, dbId, zuId, discussion, commentOwnerZuid,rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "DELETECOMMENT" :
                {
                        long lcComment = Long.parseLong( rqst.getAttribute("comment").toString());
                        long lcView = Long.parseLong( rqst.getAttribute("view").toString());
                        long lcDiscussion = Long.parseLong( rqst.getAttribute("discussion").toString());
                        String lcParentId = (String)rqst.getParameter("PARENTCOMMENTID");
                        String hasAttachment =(String)rqst.getParameter("HAVEATTACHMENT");
                        JSONObject resp =  ZRCollaborativeAnalyticsAPI.deleteComment(lcParentId,lcComment,dbId,lcView,lcDiscussion,zuId,hasAttachment,rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "UPDATELASTACCESSEDTIME" : {

                    Long viewId =  Long.parseLong(rqst.getAttribute("view").toString());
                    // The permission check runs first, so a refused caller leaves the
                    // last-accessed times unchanged.
                    ZRCollaborativeAnalyticsAPI.checkDiscussionPermission(viewId, req);
                    ZRCollaborativeAnalyticsAPI.updateLastAccessedTimeOfComments(viewId,zuId);
                    curReqClientResp.success(request, response);
                    break;

                }
                case "UPDATECOLSZIADETAILSFORDB":
                {
                    String modifiedCols = req.getParam("MODIFIEDCOLS");
                    String modifiedTables = req.getParam("MODIFIEDTABLES");
                    // Only the workspace owner may change these properties. Both arrays are
                    // optional, and a request with neither still succeeds without changing
                    // anything.
                    if(!ZDBSecurityAPI.isDBOwner(dbId, req))
                    {
                        throw new ZDBException(NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(rqst, "zrpt.metadata.throw_exception.to_do_operation"),""},null);
                    }
                    if(modifiedCols != null)
                    {
                        ZDBReportClientAPIUtil.updateColsZiaInfoToDB(dbId, new JSONArray(modifiedCols),rqst);
                    }
                    if(modifiedTables != null)
                    {
                         ZDBReportClientAPIUtil.updateTablePropsForNLP(dbId, new JSONArray(modifiedTables),rqst);
                    }
                    curReqClientResp.success(request, response);
                    break;
                }
                case "DELETERECENTQUERY": {
                    String drq_emailIds [] = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                    
                    // Read access (owner, or shared to one of the user's email ids) is enough to
                    // clear recent queries. The flag is true for the single-query action and false
                    // for the all-queries action.
                    if(ZDBSecurityAPI.isDBOwner(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), drq_emailIds, req))
                    {
                        ZDBReportClientAPIUtil.deleteRecentQuery(dbId, req, true);
                        curReqClientResp.success(request, response);
                    }
                    else
                    {
                        // A refusal is reported through failure instead of being thrown, so the
                        // catch block is not entered.
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null), response, request);
                    }
                    break;
                }
                case "DELETEALLRECENTQUERIES": {
                    String daq_emailIds [] = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                    
                    if(ZDBSecurityAPI.isDBOwner(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), daq_emailIds, req))
                    {
                        ZDBReportClientAPIUtil.deleteRecentQuery(dbId, req, false);
                        curReqClientResp.success(request, response);
                    }
                    else
                    {
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null), response, request);
                    }
                    break;
                }
                // This case has no braces, so orgId stays in scope for the following case. That
                // case assigns it again instead of declaring it.
                case "UPDATEACCESSCONTROLSETTINGS" :
                	
              		Long orgId = req.getZSOID();
                	
                	// ACCESSCONTROLSETTINGSINFO is required and must be a JSON object string, or
                	// the JSONObject constructor throws.
                	String securitySettingsJSON = req.getRequiredParam("ACCESSCONTROLSETTINGSINFO");
                	JSONObject modifiedJSONInfo = new JSONObject(securitySettingsJSON);
                	ZDBReportClientAPIUtil.updateAccessControlSettings(orgId, modifiedJSONInfo, req);
                  	curReqClientResp.success(request, response);
                	break;

                case "UPDATEIPCONTROLSETTINGS" :
                        
                        Object ipRestrictEnable = req.getOptionalBooleanParam("IPRESTRICTENABLE");
                        Object ipRestrictForPublic = req.getOptionalBooleanParam("IPRESTRICTEFORPUBLIC");
                        String[] addIps =  req.getParameterValues("ADDIPS");
                        String[] delIps =  req.getParameterValues("DELIPS");
                        orgId = req.getZSOID();
                        ZDBReportClientAPIUtil.updateIPControlSettings(orgId, ipRestrictEnable, ipRestrictForPublic, addIps, delIps, rqst);
                        curReqClientResp.success(request, response);
                        break;
                        
                // Only the values that differ from the user's current details are written. Absent
                // parameters leave the matching detail unchanged.
                case "GETTING_STARTED_BASIC_INFO_UPDATE":
                    {
                        String orname = req.getParam("NEWORGNAME");
                        String lang = req.getParam("LANGUAGE");
                        String timezone = req.getParam("TIMEZONE");
                        String PhoneNo = req.getParam("PHONENO");
                        
                        JSONObject userDetails = new JSONObject();
                        userDetails = ZDBReportClientAPIUtil.getJSONResponseForGettingStartedUserInfo(req);
                        String orgName = (String)userDetails.get("orgName");
                        if((orname != null && !orgName.equals(orname)))
                        {
                            // When ZSOID is missing, -9753 is compared instead. The rename only
                            // happens when the caller's super-admin org id equals the given ZSOID.
                            Long zsoId = req.getLongParam("ZSOID", -9753L);
                            if(ZDBServiceOrgAPI.getSuperAdminsZsoid(Long.valueOf(req.getZUID())).longValue() == zsoId.longValue()){
                                ZDBReportClientAPIUtil.renameOrgName(zsoId, orname, "", false);
                            }
                        }
                        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
                        User user = IAMUtil.getCurrentUser();
                        String language = (String)userDetails.get("usrLanguage");
                        String usertimeZone = (String)userDetails.get("usrtimeZone");
                        // A change to either language or timezone calls changeLocale once with
                        // both values. The country is kept from the current user, and an absent
                        // value is passed through as null.
                        if((lang!=null && !language.equals(lang)) || (timezone!=null && !usertimeZone.equals(timezone)))
                        {
                            String countryCode = user.getCountry();
                            userAPI.changeLocale(req.getZUID(), countryCode, lang, timezone);
                        }
                        String OrigPhoneNo = (String)userDetails.get("contactId");
                        // An empty or unchanged phone number is skipped.
                        if(PhoneNo!=null && !PhoneNo.equals("") && !OrigPhoneNo.equals(PhoneNo))
                        {
                            ZDBReportClientAPIUtil.updatePhoneNoFromGS(req);
                        }
                        curReqClientResp.success(request, response);
                        break;
                    }
                case "TRASHRESTORE":
                {
                        String[] trashObjs = req.getParameterValues("OBJIDS");
                        dbId= req.getRequiredLongParam("DBID");
                        // A null result means the restore succeeded. Any returned map is sent back
                        // as the response body as it is, and no view names are audited.
                        hm = ZDBTrashUtil.restoreTrashView(req, hm, trashObjs, dbId);
                        JSONObject successMsg = null;
                        if(hm == null)
                        {
                            successMsg = new JSONObject();
                            successMsg.put("message", I18NAPI.getValForRequest(req,"zrpt.common.restore.success"));
                            if(activityLogInfo!=null && auditRule!=null) {
                                // View names are looked up with the same OBJIDS after the restore,
                                // only when both audit objects are present.
                                String sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][] {{"OBJIDS", trashObjs}});
                                ArrayList viewNames = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", viewNames);
                            }
                        }
                        else{
                            successMsg = new JSONObject(hm);
                        }
                        curReqClientResp.success(successMsg, response, request);
                        break;
                }
                // Restores trashed views together with their columns, relationships and aggregate
                // formulas, then restores any dependents that can now come back. All permission
                // and parent checks on the views run before anything is restored.
                case "RESTOREVIEWS":
                {
                        String[] objIds = req.getParameterValues("OBJIDS");
                        String [] colIds= req.getParameterValues("COLIDS");
                        String [] FormulaIds = req.getParameterValues("AGGFORMIDS");
                        String [] relIds = req.getParameterValues("RELIDS");
                        
                        Set<Long> relIdSet = new HashSet<Long>();
                        Set<Long> formulaIdSet = new HashSet<Long>();
                        Set<Long> allObjSet = new HashSet<Long>();
                        Set<String> allObjSrtSet = new HashSet<String>();
                        
                        dbId= req.getRequiredLongParam("DBID");
                        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
                        
                        // Index 0 holds the flat dependency map and index 1 holds the per-object
                        // property lists. Both are reused below to build the ALL and ALLDELETED
                        // parent maps.
                        List<Object> mapResultList = ZDBTrashUtil.generateFlatViewDependenciesAndObjPropsForDB(dbId, req);
                        Map<Long, Set<Long>> flatDependencyMap = (Map<Long, Set<Long>>) mapResultList.get(0);
                        Map<Long, List<Long>> objPropMap = (Map<Long, List<Long>>) mapResultList.get(1);
                        Map<Long, Set<Long>> allDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALL");
                        String sql = null;
                        
                        if(relIds != null)
                        {
                            for(String rel : relIds)
                            {
                                relIdSet.add(Long.parseLong(rel));
                            }
                        }
                        
                        if(FormulaIds != null)
                        {
                            for(String fid : FormulaIds)
                            {
                                formulaIdSet.add(Long.parseLong(fid));
                            }
                        }
                            
                        // OBJIDS is required here, because a null array throws on iteration.
                        // Duplicate ids collapse in the two sets.
                        for (String objStr : objIds) 
                        {
                            Long objId = Long.parseLong(objStr);
                            allObjSrtSet.add(objStr);
                            allObjSet.add(objId);
                            ZDBTrashUtil.checkEntityPermissions(objId, req);
                            Set<Long> parentSet = allDependencyMap.get(objId);
                            Iterator iterator = parentSet.iterator();
                            while(iterator.hasNext())
                            {
                                Long parent = (Long) iterator.next();
                                List<Long> props = objPropMap.get(parent);
                                // A parent whose first property is 1 and which the caller can no
                                // longer read blocks the whole restore, before any change is made.
                                if(props.get(0) == 1 && !ZDBSecurityAPI.isOperationAllowed(parent, req, "CANREAD"))
                                {
                                    throw new ZDBException(ZDBCommonErrorCodes.SHARED_PARENT_REVOKED_CANT_RESTORE, null, null);
                                }
                            }
                        }
                        
                        // The name-duplicate check runs before any restore step, so a clash aborts
                        // with nothing restored. The folder and dashboard updates run before
                        // restoreMultipleViews, and restoreSnapshots receives the raw OBJIDS
                        // instead of the de-duplicated set.
                        ZDBMetaDataAPI.checkNameDuplicates(dbId, allObjSrtSet.toArray(new String[allObjSrtSet.size()]));
                        ZDBMetaDataAPI.updateFolderDet(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
                        ZDBMetaDataAPI.checkAndUpdateInDashboardConfig(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
                        ZDBMetaDataAPI.restoreMultipleViews(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req, true);
                        ZDBMetaDataAPI.restoreSnapshots(objIds, dbId, req);
                        // The restored objects' first property is set to 1 in the in-memory map
                        // before the ALLDELETED map is built. That map therefore reflects these
                        // restores, so this loop must stay between restoreMultipleViews and that
                        // call.
                        Iterator iterator = allObjSet.iterator();
                        while(iterator.hasNext())
                        {
                            Long objId = (Long)iterator.next();
                            List<Long> props = objPropMap.get(objId);
                            props.set(0, new Long(1));
                        }
                        
                        Map<Long, Set<Long>> deletedDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALLDELETED") ;
                        
                        if(colIds != null)
                        {
                            // Columns are grouped by parent view, and the caller's permission is
                            // checked on each parent before its columns are recovered.
                            HashMap<Long, Set<Long>> parToColIdMap = ZDBMetaDataAPI.createParentIdToColIdMapping(colIds, dbId);
                            Iterator iter = parToColIdMap.keySet().iterator();
                            while(iter.hasNext())
                            {
                                Long parentId = (Long)iter.next();
                                ZDBTrashUtil.checkEntityPermissions(parentId, req);
                                Set<Long> columnIds = parToColIdMap.get(parentId);
                                Long[] columnIdsArr = new Long[columnIds.size()];
                                columnIdsArr = columnIds.toArray(columnIdsArr);
                                ZDBMetaDataUtil.recoverColumns(req, dbId, parentId, new ArrayList(columnIds));
                            }
                        }
                        // Aggregate formulas that depend on the restored relationships and match
                        // the SYSDELETED status are added to formulaIdSet. This must run before
                        // the formula block so those formulas are restored too.
                        if(!relIdSet.isEmpty())
                        {
                            ZDBTrashUtil.checkValidityAndRestoreRelationShips(relIdSet, dbId, req, "ALLDELETED");
                            List<String> typeParams = ZDBTrashUtil.getStatusAndSysDeletedValueForType("SYSDELETED");
                            sql = SQLQueryAPI.getSQLString("GetRelationsChildDependentAggFormulas", new Object[][]{{"RELIDS", relIdSet.toArray()}, {"STATUS" , typeParams.get(0)}, {"SYSTEMDELETED", typeParams.get(1)}});
                            formulaIdSet.addAll(SQLQueryAPI.getAsList(sql, 1, adapter));
                        }
                        
                        if(!formulaIdSet.isEmpty())
                        {
                            // Each row is read as {formulaId, parentId}. The parent is
                            // permission-checked and marked modified before the formula status is
                            // set to 1, with 0 and the current time.
                            sql = SQLQueryAPI.getSQLString("ZDBAggFormulaParentId", new Object[][]{{"FORMULAIDS", formulaIdSet.toArray()}});
                            ArrayList<Object[]> FormulaList = SQLQueryAPI.getAsListOfArray(sql, adapter);
                            Iterator it = FormulaList.iterator();
                            while(it.hasNext())
                            {
                                ArrayList idList  = new ArrayList();
                                Object[] tempObj = (Object[])it.next();
                                ZDBTrashUtil.checkEntityPermissions(((Long)tempObj[1]), req);
                                ZDBCacheAPI.setConfigModified(((Long)tempObj[1]), req);
                                ZDBMetaDataAPI.checkColumnNameChanges_aggFormula(((Long)tempObj[0]), ((Long)tempObj[1]), dbId, req);
                                ZDBAggregateFormula.statusUpdateAggregateFormulaByID(new Object[]{tempObj[0]},1,0, System.currentTimeMillis());
                            }
                       }   
                        // Dependents are restored against the post-restore ALLDELETED map. Marking
                        // the config and DDL modified and refreshing query tables must come after
                        // every restore step above.
                        ZDBTrashUtil.tryRestoreDependentsIfExistsOnObjRestore(allObjSet, dbId, req, deletedDependencyMap, objPropMap);
                        ZDBCacheAPI.setDBConfigAndDDLModified(dbId, req);
                        ZDBMetaDataAPI.setNeedsRefreshForQTs(allObjSrtSet.toArray(new String[allObjSrtSet.size()]),dbId,req);
                        JSONObject success = new JSONObject();
                        success.put("message", I18NAPI.getValForRequest(req,"zrpt.common.restore.success"));
                        curReqClientResp.success(success, response, request);
                        break;
                }
                case "COPYWORKSPACE":
                {
                        // The current thread-local is saved so the finally block can put it back,
                        // even when the copy fails part way.
                        Object oldThreadLocal = null;
                        try{
                            oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();

                            zuId = req.getZUID();
                            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
                                    
                            // When the lookup returns -9753, the caller must pass the check for
                            // creating an org before the copy continues.
                            if(zsoId.longValue() == -9753L){
                                ZDBServiceOrgAPI.throwExcepIfUserNotAllowedToCreateOrg(zuId, req, ZASolutionUtil.getCurrentZASolution().getZAID());
                            }
                            // The copy runs with the thread-local domain set to the caller's org
                            // id.
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
                            String newlyCreatedOrgUserReq = (String)req.getAttribute("Newly_Created_Org_UserReq");
                            if(newlyCreatedOrgUserReq != null && "true".equals(newlyCreatedOrgUserReq)){
                                request.setAttribute("handleFirstSignin", true);
                                ZDBHomeController.handleFreshUsers(request);
                            }

                            req.setAttribute("dateTypeChangeAllowed", true);

                            // The new name (at most 50 characters) is validated before the source
                            // workspace is touched, so an invalid name fails before any copy work.
                            ZDBMetaDataUtil.validateDBName(req.getRequiredParam("DBNAME",50),Long.valueOf(req.getZUID()));

                            WeekUtil.logger.log(Level.INFO, "copydb name check at the beginning was successfull");

                            hm = new HashMap();
                            Long dbToCopy = req.getRequiredLongParam("DBTOCOPY");
                            ZDBSecurityAPI.checkIfDBCopyPermitted(dbToCopy, req);
                            boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbToCopy, req);
                        
                            // A remote source workspace is never copied with data. Otherwise
                            // COPYDATA defaults to true.
                            boolean copyData = isRemoteDB ? false : req.getBooleanParam("COPYDATA",true);
                            
                                    ZDBCopyDBTask cpDBTask = new ZDBBasicCopyDBTask(dbToCopy, req.getRequiredParam("DBNAME",50), req.getOptionalParameter("DESCRIPTION", 250), copyData, false, false);
                            dbId = cpDBTask.execute(req);

                            hm.put("NEWDBID", dbId.toString());
                            if(activityLogInfo !=null && auditRule!=null){
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "NEWDBID", dbId);
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"SRCDBNAME", ZDBCacheAPI.getDBConfig(dbToCopy, req).getDBName());
                            }

                            // A copy of a remote workspace gets the source's connection details
                            // and the USE_CUS_FORM_EXPR property set to "true".
                            if(RemoteDBAPI.isRemoteDB(dbToCopy, req))
                            {
                                Object[] conMapDet =  RemoteDBAPI.getDBConnectionMapDetails(dbToCopy);
                                Long conId = (Long) conMapDet[0];
                                ZDBMetaDataAPI.copyRemoteConnectionDetails(conId, dbId);
                                AdminAction.addDBProps("USE_CUS_FORM_EXPR", "true", dbId, req);
                            }
                            // Making the copy a template is honoured only when the current ZUID
                            // equals SHAREINFONAMESPACE.
                            if(ZDBSecurityConstants.SHAREINFONAMESPACE!=null && Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE) == ZDBSecurityAPI.getZUID().longValue())
                            {
                                boolean dbAsTemplate = req.getBooleanParam("MAKEDBASTEMPLATE",false);
                                if(dbAsTemplate)
                                    ZDBMetaDataUtil.makeDBAsTemplate(dbId);
                            }
                            if(copyData)
                            {
                                // Data generation is queued only when data was copied.
                                SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId,null, SRLDataGenerationThread.MEDIUM_PRIORITY);
                            }
                        }
                        finally{
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
                        }
                        // The response is built after the finally block, so the original
                        // thread-local is already back in place.
                        list = new JSONObject(hm);
                        curReqClientResp.success(list, response, request);
                        break;
                }
                case "MOVEWORKSPACETOTRASH":
                {
                    dbId = req.getRequiredLongParam("DBID");
                    // Only the workspace owner may move it to trash.
                    ZDBSecurityAPI.validateIfDBOwner(dbId, req, ( " " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.trash_db")));
                    ZDBMetaDataAPI.deleteDB(dbId, req, true); //true is to delete in trash.
                    String message = I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.successfull_del_db");
                    JSONObject dBsuccessMsg = new JSONObject();
                    dBsuccessMsg.put("message", message);
                    curReqClientResp.success(dBsuccessMsg, response, request);
                    break;
                }
                case "DELETESELECTEDVIEWS":
                {
                    String objIdsStr = req.getRequiredParam("OBJIDS");
                    dbId = req.getRequiredLongParam("DBID");
                    hm = new HashMap<String, Object>();
                    // OBJIDS is one comma-separated string. A non-numeric id throws before
                    // anything is deleted.
                    String[] delObjIds = objIdsStr.split(",");
                    String[] resourceName =  new String [delObjIds.length];
                    for(int i =0; i< delObjIds.length; i++){
                        Long objId =  Long.parseLong(delObjIds[i]);
                        // Display names are read before the views are deleted, so the audit entry
                        // can carry them.
                        resourceName[i] = ZDBCacheAPI.getConfig(objId, req).getDisplayName();
                    }
                    if(activityLogInfo!=null && auditRule!=null){
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", resourceName);
                    }

                    ZDBMetaDataAPI.deleteSelectedViews(req, objIdsStr, dbId, hm);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;
                }
                case "DELETEFOLDERANDVIEWS":
                {
                        folderId = req.getRequiredLongParam("FOLDERID");
                        dbId = req.getRequiredLongParam("DBID");
                        // The folder must belong to this workspace and pass the default-folder
                        // check before any permission check or move.
                        ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                        ZDBNavigation.checkDefaultFolder(folderId, dbId);
                        // Members of the workspace group skip the owner check. Everyone else must
                        // own the workspace.
                        if(!ZDBSecurityAPI.isInGroup(dbId,req))
                        {
                            ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.for_del_folder")));
                        }

                        String folsql = SQLQueryAPI.getSQLString("ZDBGetFolderDetails", new Object[][]{ {"FOLDERID", folderId} });
                        Object[] arr = SQLQueryAPI.getFirstResultAsArray(folsql, null);

                        if(activityLogInfo!=null && auditRule!=null){
                            // Column 1 of the folder details row is recorded as FOLDERNAME.
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "FOLDERNAME", arr[1]);
                        }

                        hm = new HashMap<String, Object>();
                        ZDBMetaDataAPI.moveFolderAndViewsToTrash(folderId, dbId, hm, req);
                        list =  new JSONObject(hm);
                        curReqClientResp.success(list, response, request);
                        break;

                }
                case "RENAMEWORKSPACE":
                {
                    hm = new HashMap<String, Object>();
                    // The same method serves both actions. The flag is false for a rename and true
                    // for a description edit.
                    MetaDataAction.updateDBDetails(req, hm, false);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;

                }
                case "EDITWORKSPACEDESC":
                {
                    hm = new HashMap<String, Object>();
                    MetaDataAction.updateDBDetails(req, hm, true);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;
                }
                case "SAVEFOLDER":
                {
                        dbId = req.getRequiredLongParam("DBID");
                            if(!ZDBSecurityAPI.isInGroup(dbId,req))
                            {
                                ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_create_new_folder")));
                            }
                        JSONObject folderInfo = ZDBNavigation.saveFolder(dbId, req);
                        hm = new HashMap();
                        // The new folder id comes back as a Long and is sent to the client as a
                        // string, both at the top level and inside FOLDERINFO.
                        folderId = (Long)folderInfo.get("FOLDERID");
                        hm.put("FOLDERID", folderId.toString());
                        boolean makeDef = req.getBooleanParam("MAKEDEF", false);
                        if(makeDef)
                        {
                            ZDBNavigation.makeFolderDefault(folderId, req);
                        }
                        // ISDEFAULT echoes the requested MAKEDEF flag.
                        folderInfo.put("ISDEFAULT", makeDef);
                        folderInfo.put("FOLDERID", folderId.toString());
                        hm.put("FOLDERINFO", folderInfo);
                        JSONObject folderDetails = new JSONObject(hm);
                        curReqClientResp.success(folderDetails, response, request);
                        break;
                }
                case "RENAMEFOLDER":
                {
                    folderId = req.getRequiredLongParam("FOLDERID");
                    dbId = req.getRequiredLongParam("DBID");
                    ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.rename_folder")));
                    }
                    ZDBNavigation.renameFolder(req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "MOVETOFOLDER":
                {
                        Long objId = req.getRequiredLongParam("OBJID");
                        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                        // The workspace id is taken from the view's config and not from the
                        // request, so the target folder must belong to the view's own workspace.
                        dbId = (Long)vc.viewDet[6];
                        if(!ZDBSecurityAPI.isInGroup(dbId,req))
                        {
                            // Non-members must own the object itself instead of the workspace.
                            ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_move")));
                        }
                        folderId = req.getRequiredLongParam("FOLDERID");
                        ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                        ZDBNavigation.moveTo(vc, folderId, req);
                        curReqClientResp.success(request, response);
                        break;
                }
                case "MAKEDEFAULT":
                {
                    folderId = req.getRequiredLongParam("FOLDERID");
                    dbId = req.getRequiredLongParam("DBID");
                    ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.make_folder_def")));
                    }
                    ZDBNavigation.makeFolderDefault(folderId, req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "MOVESUBFOLDER":
                {
                    dbId=req.getRequiredLongParam("DBID");
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.error.change_parent_folder")));
                    }
                    ZDBNavigation.changeParentFolder(dbId, req);
                    curReqClientResp.success(request, response);
                    break;
                }
                default:
                    break;
            }
        }
        catch(Exception e1)
        {
            LOGGER.log(Level.SEVERE, "Exception in Client API request: ", e1);
            // Any exception other than a ZDBException is replaced by a generic
            // INTERNAL_SERVER_ERROR, so the client only sees that code. The full exception is
            // still logged above.
            if(!(e1 instanceof ZDBException))
            {
            	e1 = new ZDBException(INTERNAL_SERVER_ERROR);
            }
            curReqClientResp.failure(e1, response, request);
        }
        finally
        {
            // This is the fallback for paths that set no response, including the default case and
            // any handler that returns without calling success or failure.
            if(!curReqClientResp.responseSet)
            {
                curReqClientResp.error(new ZDBException(CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED), response, request);
            }
        }
    }
    
}
