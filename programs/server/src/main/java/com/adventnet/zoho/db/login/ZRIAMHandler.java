/*
 * Connects IAM login callbacks to this server's workspaces and service orgs: it reacts to user
 * sign-in and account deletion, and decides which org and owner a request acts on. handleUser
 * prepares a namespace, default space and signup bookkeeping for a signed-in user, and deleteUser
 * strips a closed account from the orgs it was shared into and releases the data space of the org
 * it created. getCurrentServiceOrg tries four sources in order: a client header, a freshly created
 * org, setShareMode, and the caller's own org. setShareMode and its helpers read ids from
 * parameters, URI segments and API paths and map them to an owner ZUID and org id. They cache the
 * result as request attributes such as _Current_ServiceOrg, ZDB_OWNER_ZU_ID, ZSOID_FOR_MICS and
 * sharedByType. Most steps depend on per-thread state (the current solution, the current IAM user
 * and the thread-local domain), which the entry points set and then clear or restore.
 */
package com.adventnet.zoho.db.login;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.restapi.resource.ZRAPIPreRequestFilter;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseProperties;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.accounts.AccountsConstants;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Implementing the three constant interfaces lets the code use their error codes, such as
 * ZR_RESERVE_DATASPACE_ERROR and ZR_UNRESERVE_DATASPACE_ERROR, without qualification.
 */
public class ZRIAMHandler extends IAMHandler implements ZDBCommonErrorCodes, ZRAPIResponseProperties, ZRAPIRequestProperties {

    public static Logger logger = Logger.getLogger(ZRIAMHandler.class.getName());
    /**
     * Default code and description for the IAMException thrown when getCurrentServiceOrg cannot
     * resolve an org; errordesc is reused with every code that method throws.
     */
    public String errorcode = "REFERENCE_INVALID";
    public String errordesc = "Unable_to_Set_reference";
    /**
     * Code used instead of errorcode when an API call failed because handleForAPI set
     * mailid_not_set.
     */
    public String errorcodeAPI = "API_INVALID_EMAIL_API";
    /**
     * Parallel to SETSHAREMODEATTRS: the parameter at index i yields the shared-by type at the
     * same index, so PARENTVIEWID maps to DBOBJ just like OBJID. setSharedByDetails scans them in
     * this order and stops at the first positive value.
     */
    public static final List SETSHAREMODEPARAMS = Arrays.asList(new String[]{"DBID", "OBJID", "SLIDEID", "PARENTVIEWID"});
    public static final List SETSHAREMODEATTRS = Arrays.asList(new String[]{"DB", "DBOBJ", "SLIDE", "DBOBJ"});
    /**
     * ZOHO_ACTION values on /integapi requests that isInternalConnectorReadAPI treats as reads, so
     * handleUser skips namespace creation for them.
     */
    public static final List INTEGSKIPACTION = Arrays.asList(new String[]{"GETINTEGINFO", "GETCONNECTORVIEWS", "GETCONNECTORDASHBOARDS"});

    /**
     * Last URI segments of /internalconnectorapi requests that isInternalConnectorReadAPI treats
     * as reads; the double-brace list is wrapped as unmodifiable, so it cannot change after class
     * load.
     */
    public static final List<String> CONNECTORREADAPIS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("ZAORGLIST");
            add("INFO");
            add("VIEWS");
            add("CONNCOMMONINFO");
            add("CANCREATESETUPFORUSER");
            add("USERINFO");
            add("ORGLIST");
            add("ORGDETAILS");
            add("CANCREATESETUPFORORG");
            add("AUTHDETAILS");
            add("AUTHENTICATEANDGETTOKEN");
            add("GETCONFIG");
            add("GETALLCONNECTORINFO");
            add("VALIDATEWORKSPACE");
            add("VALIDATECUSTOMMODULE");
            add("CREATEQWCFILE");
        }
    });
    
    /**
     * Request URIs matched whole (List.contains compares complete strings) for which handleUser
     * returns before touching namespaces, solutions or org membership.
     */
    private static final List SKIP_CREATENAMESPACE_URI=Arrays.asList("/_zohoone_/zohandler","/_zohobundle_/zbhandler","/_platform_/pchandler","/_platform_/vshandler");

    /**
     * Runs after IAM identifies a user. Every failure inside is logged and recorded against
     * ZR_RESERVE_DATASPACE_ERROR rather than thrown, so login continues even when namespace setup
     * fails.
     */
    @Override
    public void handleUser(User user, final HttpServletRequest request, HttpServletResponse response) throws IAMException {
        final Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
       
        String uri=request.getRequestURI();
        // This return comes before the try, so no solution thread-local is set and the finally
        // block does not run for these URIs.
        if(SKIP_CREATENAMESPACE_URI.contains(uri)){
            return;
        }
       
        try {
            // The solution is put on the thread so the ZDBServiceOrgAPI calls below act within it.
            // The finally block removes it so it does not carry over to the next request this
            // thread serves.
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
            ZASolutionUtil.setCurrentZASolution(zaSolution);
            req.getParam("zdbreferer", "Home");
            ZDBServiceOrgAPI.isNAmeSpaceRequired(request);
            ZDBServiceOrgAPI.addNewSigneeToSharedOrgs(zuId);
            boolean isTemplateUser = ZRDefaultUserHandler.ifTemplateUsers(zuId);

            boolean isNotPartofAnyOrg = !ZDBServiceOrgAPI.isPartOfAnyOrg(zuId);
            boolean isSASBuild = ZDBUtil.IS_SAS_BUILD; //enable for SAS and disable for onPremise and SelfService
            
            String defaultSpaceForUser = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
            // A stored default space whose schema no longer exists is dropped from the user's IAM
            // properties. Long.valueOf throws on a non-numeric value, which sends control to the
            // outer catch and skips the rest of the setup.
            if(defaultSpaceForUser != null && !ZRDefaultUserHandler.isSchemaExist(Long.valueOf(defaultSpaceForUser))){
                logger.log(Level.INFO, "ZRIAMHandler :: Invalid schema in defaultorgspace prop : {0}", new Object[]{defaultSpaceForUser});       
                boolean delStatus = ZRDefaultOrgSpaceUtil.deleteUserPropertyInIAM(zuId,"zreports_defaultnamespace_prop",req);
                logger.log(Level.INFO, "ZRIAMHandler :: Invalid schema in defaultorgspace prop  deleted : {0} delStatus : {1}",new Object[]{defaultSpaceForUser, delStatus});       
            }
            
            // A namespace is created for template users, users in no org, and any non-SAS build,
            // but never for the internal connector read calls listed in CONNECTORREADAPIS or
            // INTEGSKIPACTION. For example, a SAS user who is already in an org and is not a
            // template user skips this block.
            if ((isTemplateUser || isNotPartofAnyOrg || !isSASBuild) && !isInternalConnectorReadAPI(req)) {
                ZDBLoginUtil.createNameSpace(zuId, req);
                // This older signup tracking runs only when ZSOID_FOR_MICS is already on the
                // request and za.mics.signuppush.newmodel is explicitly "false"; the default
                // "true" skips it. The thread-local domain is pointed at the user's org so the
                // feature tracker records /NewSignup against it.
                if (req.getAttribute("ZSOID_FOR_MICS") != null && "false".equals(ZDBGlobalSettings.get("za.mics.signuppush.newmodel", "true"))) {
                    logger.log(Level.INFO, "[SYSTEM CREATED ORG] ADDING SIGNUP INFO FOR ZUID : " + zuId);
                    req.setAttribute("IS_SIGNUP", true);
                    Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
                    APIFactoryProvider.getFeatureTrakerAPI().addCurrentReq(request, "/NewSignup", null);
                }

                // Mobile app signups run fresh-user setup in one transaction, with
                // handleFirstSignin and isMobileAppSignup set on the request so handleFreshUsers
                // can see them. The trial plan is then granted outside that transaction.
                if (isMobileAppSignup(request)) {
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        public boolean executeCode(Object o) throws Exception {
                            request.setAttribute("handleFirstSignin", true);
                            request.setAttribute("isMobileAppSignup", true);
                            ZDBHomeController.handleFreshUsers(request);
                            return true;
                        }
                    }, null);
                    // The trial plan is derived from the plan that ZDBPaymentCache returns for 14
                    // and is assigned to the request's ZUID.
                    long planId = ZDBPaymentCache.getPlanId(14);
                    long trialPlanId = ZDBPaymentCache.getTrialPlanId(planId);
                    ZDBStoreActions.trialPlanForUser(Long.valueOf(req.getZUID()), trialPlanId, req, true);
                }
                
                
            }
            // This block has its own catch, so a failure while setting the default space is only
            // logged and never reaches the outer handler. It acts only when getIfZsoIdExist
            // returns -9753 for the user.
            try{
            	if(ZDBServiceOrgAPI.getIfZsoIdExist(zuId) == -9753L){
            		logger.log(Level.INFO, "Setting default Org Space for user: "+zuId);
            		ZRDefaultOrgSpaceUtil.setDefaultSpaceIfNotSetBefore(zuId, null);
            	}
            }catch(Exception exe){
            	logger.log(Level.SEVERE, "Exception in Setting default Space for user: "+zuId,exe);
            }
            
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception in IAMHandler.handleUser : " + ee);
            // The error is recorded with the user's ZUID and then swallowed, so no IAMException
            // leaves this method from here.
            RequestLogUtil.logException(req, new ZDBException(ZR_RESERVE_DATASPACE_ERROR, null, ee, zuId), true);
            return;
        } finally {
            ZASolutionUtil.removeCurrentZASolution();
            logger.log(Level.INFO, "ZRIAMHandler handleUser call for zuId : {0}", new Object[]{zuId});
        }

    }

    /**
     * Removes a closed account from every service org it belongs to but did not create, then
     * unreserves the data space of the org it did create. The caller's thread-local and IAM user
     * are saved first and restored in finally, because the loop switches both to each org's
     * creator.
     */
    @Override
    public void deleteUser(long zuid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Object oldThreadLocal = null;
        User oldUser = null;
        try {
            oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            oldUser = IAMUtil.getCurrentUser();
            ZASolutionUtil.setCurrentZASolution(ZASolutionUtil.getCurrentZASolution(request));
            Long zsoId = null;
            try {
                logger.log(Level.INFO, "Delete user call for  zuid: " + zuid);
                // emailIds and zuIds each hold one element, the deleted user, and every org
                // processed below uses the same two lists.
                List<ServiceOrg> orgList = ZDBServiceOrgAPI.getOrgListForUSer(Long.valueOf(zuid));
                String emailID = ZDBZIDUtil.getEmailIdFromZUID(zuid);
                ArrayList emailIds = new ArrayList() {
                    {
                        add(emailID);
                    }
                };
                final ArrayList zuIds = new ArrayList() {
                    {
                        add(Long.valueOf(zuid));
                    }
                };

                for (ServiceOrg serviceOrg : orgList) {
                    final Long orgId = serviceOrg.getZSOID();
                    long createdBy = serviceOrg.getCreatedBy();
                    // The user's own org is not cleaned here; its id is kept so its data space can
                    // be unreserved after the loop. If the user created several orgs, the last one
                    // in orgList is kept.
                    if (zuid == createdBy) {
                        zsoId = serviceOrg.getZSOID();
                        continue;
                    }
                    // Each org is processed with its creator as the current user and the org as
                    // the thread-local domain, inside its own transaction. A failure is logged and
                    // the loop moves on, so one failing org does not stop the rest.
                    try {
                        User usr = ZDBZIDUtil.getIamUser(Long.valueOf(createdBy));
                        IAMUtil.setCurrentUser(usr);
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(orgId.toString());
                        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                            public boolean executeCode(Object o) throws Exception {
                                removeUserFromAnalyticsOrg(emailIds, zuIds, req, orgId);
                                return true;
                            }
                        }, null);
                        logger.log(Level.INFO, "Deleted " + zuid + " from the org " + orgId);
                    } catch (Exception orgException) {
                        logger.log(Level.SEVERE, "Exception in removing user from servicorg " + orgId, orgException);
                    }

                }
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Exception in removing user from servicorgs", exception);
            }
            // Puts back the original thread-local before unreserving, because the loop left it set
            // to the last org it processed.
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
            if (zsoId != null) {
                // This runs only when the user created an org; a user who was only a member has no
                // data space to unreserve here.
                APIFactoryProvider.getPersistenceAPI().unreserveDataSpace(zuid, String.valueOf(zsoId));
                logger.log(Level.INFO, "NameSpace unreserved zuid:{0} zsoid:{1}", new Object[]{zuid, zsoId});
            }

        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception in IAMHandler.deleteUser : ", ee);
            RequestLogUtil.logException(req, new ZDBException(ZR_UNRESERVE_DATASPACE_ERROR, null, ee, zuid), true);
        } finally {
            ZASolutionUtil.removeCurrentZASolution();
            IAMUtil.setCurrentUser(oldUser);
            // Restoring the thread-local again covers exceptions thrown before the earlier
            // restore. Any failure at this point is ignored so it cannot replace the outcome
            // already reached.
            try {
                APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Removes the given users from one org. It revokes their permissions on every workspace of the
     * org's super admin, drops them from the database user list when the resource-limit feature
     * applies, removes them from the service org and deletes their shared-user rows. deleteUser
     * calls it inside a transaction, with the org's creator as the current user.
     */
    private void removeUserFromAnalyticsOrg(ArrayList emailIds, ArrayList zuIds, ZDBRequest req, Long zsoId) throws Exception {
        Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zsoId);
        ArrayList<Long> dblist = ZDBUserDBDetails.getDBListForAnUser(zuId);
        for (int i = 0; i < dblist.size(); i++) {
            Long dbId = dblist.get(i);
            ZDBSecurityAPI.revokeUserPermissionForDB(zuIds, emailIds, null, req, zsoId, dbId);
        }
        // The database user list is cleaned only when the feature is enabled and the super admin's
        // resources have been migrated.
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled()) {
            if (ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
                String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_RemoveUserForClosedUser", new Object[][]{{"ZUIDS", zuIds}, {"ZSOID", zsoId}});
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
            }
        }
        // The delete query is built before the membership removal but run after it. It uses the
        // super admin as owner and "-1" as ZAID.
        String deleteUserQuery = SQLQueryAPI.getSQLString("ZDBDeleteSharedUser", new Object[][]{{"OWNER_ZUID", zuId}, {"ZUIDS", zuIds}, {"EMAILIDS", emailIds}, {"ZAID", "-1"}});
        ZDBServiceOrgAPI.deleteMembersFromServiceOrg(zuIds, ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req));
        SQLQueryAPI.executeUpdate(deleteUserQuery, new RptSQLAdapter(zsoId.toString()));
        // The shared-user count drops by exactly one whatever the size of zuIds; its only caller,
        // deleteUser, passes a single user.
        ZRResource.updateSharedUserCount(-1, zuId);
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    /**
     * Declines every ZOID update by returning false without doing anything.
     */
    @Override
    public boolean updateZOID(String fromZoid, String toZoid) throws IAMException {
        return false;
    }

    /**
     * The group and org callbacks below do nothing, and getOrgInformation returns null.
     */
    @Override
    public void handleGroup(Group group, HttpServletRequest request, HttpServletResponse response) throws IAMException {

    }

    @Override
    public void deleteGroup(long groupId, HttpServletRequest request, HttpServletResponse response) throws IAMException {

    }

    @Override
    public JSONObject getOrgInformation(JSONObject dataJson) throws IAMException {
        return null;
    }

    @Override
    public void handleOrg(Org org, HttpServletRequest request, HttpServletResponse response) throws IAMException {
    }

    @Override
    public void deleteOrg(long orgId, HttpServletRequest request, HttpServletResponse response) throws IAMException {
    }

    /**
     * Picks the current org id, as a string, for this request from the orgs IAM offers in sos. The
     * sources are tried in this order: a member-checked client header, the first reports org of a
     * user for whom getIfZsoIdExist returns -9753, the shared-by org found by setShareMode, and
     * finally an org in sos created by the caller. A null return means no org from sos was chosen,
     * although request attributes may already be set.
     */
    @Override
    public String getCurrentServiceOrg(HttpServletRequest hsr, ServiceOrg[] sos) throws IAMException {
        ZDBRequest req = new ZDBRequestHttpImpl(hsr);
        Long zuId = null;
        ServiceOrg serviceOrgForAdmin = null;
        ZRCurrentServiceOrg currentServiceOrg = null;
        try {
            String solutionZAID = null;
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);
            ZASolutionUtil.setCurrentZASolution(zaSolution);
            try {
                zuId = req.getZUID();
                solutionZAID = zaSolution.getZAID();
                ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance(solutionZAID);
                // When the client header names an org the user belongs to, that org is used only
                // if it is also in sos. Otherwise null is returned without trying the other
                // sources. NEED_SHAREDBY_ATTR is cleared when an org is returned.
                if (setCurrentOrgBasedOnClientInput(req)) {
                    Long soid = (Long) req.getAttribute("_Current_ServiceOrg");
                    if(isZSOIDPresent(sos,soid)){
                         String currentOrgFromClient = String.valueOf(soid);
                        logger.log(Level.INFO, "current service org set from Client Input : {0} ", currentOrgFromClient);
                        req.setAttribute("NEED_SHAREDBY_ATTR", false);
                    return currentOrgFromClient;
                }
                    return null;
 
                }
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                // For a user for whom getIfZsoIdExist returns -9753, the first reports org from
                // the service-org API is marked as newly created and set as the current org, and
                // null is returned. An empty list makes get(0) throw, and the catch below turns
                // that into an IAMException.
                if (zsoId == -9753) {
                    ZDBServiceOrgAPI.isNAmeSpaceRequired(hsr);
                    List<ServiceOrg> serviceOrgs = serviceOrgAPI.getServiceOrgs(AccountsConstants.ServiceOrgType.REPORTS.getType(), zuId, 2);
                    if (serviceOrgs != null) {
                        ServiceOrg so = serviceOrgs.get(0);
                        req.setAttribute("Newly_Created_Org_UserReq", "true");
                        req.setAttribute("_Current_ServiceOrg", so.getZSOID());
                        req.setAttribute("ZDB_OWNER_ZU_ID", so.getCreatedBy());
                        if(req.getAttribute("ZSOID_FOR_MICS") == null)
                        {
                            req.setAttribute("ZSOID_FOR_MICS", Long.valueOf(so.getZSOID()).toString());
                        }
                        logger.log(Level.INFO, "current service org set after namespace creation flow :" + so.getZSOID());
                        return null;
                    }
                }
                currentServiceOrg = setShareMode(hsr, null);

            } catch (Exception ex) {
                // API callers get specific errors. A missing mail id from handleForAPI becomes
                // errorcodeAPI, a message ending in API_MALFORMED_URL becomes that ZDBException,
                // and any other ZDBException is rethrown as it is.
                Boolean isApi = (Boolean) (req.getAttribute("ZDB_IS_API_CALL") != null ? req.getAttribute("ZDB_IS_API_CALL") : false);
                if (isApi) {
                    Boolean mailidNotSet = (Boolean) (req.getAttribute("mailid_not_set") != null ? req.getAttribute("mailid_not_set") : false);
                    if (mailidNotSet) {
                        throw new IAMException(errorcodeAPI, errordesc);
                    }
                    if (ex.getMessage() != null && ex.getMessage().endsWith("API_MALFORMED_URL")) {
                        throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, null);
                    }
                    if (ex instanceof ZDBException) {
                        throw (ZDBException) ex;
                    }
                }
                // The THROW_EXCEPTION_IF_ORG_CREATE_RESTRICT attribute lets a ZDBException pass
                // through for non-API calls as well.
                Boolean throwExIfOrgCreationRestrict = (Boolean) (req.getAttribute("THROW_EXCEPTION_IF_ORG_CREATE_RESTRICT") != null ? req.getAttribute("THROW_EXCEPTION_IF_ORG_CREATE_RESTRICT") : false);
                if (throwExIfOrgCreationRestrict && ex instanceof ZDBException) {
                    throw (ZDBException) ex;
                }
                // Otherwise the IAMException code is the shared-by type when it is DB, DBOBJ or
                // SLIDE, and errorcode in every other case.
                String sharedbyType = currentServiceOrg != null ? currentServiceOrg.sharedByType : null;
                if ("DB".equals(sharedbyType)) {
                    throw new IAMException(sharedbyType, errordesc);
                } else if ("DBOBJ".equals(sharedbyType)) {
                    throw new IAMException(sharedbyType, errordesc);
                } else if ("SLIDE".equals(sharedbyType)) {
                    throw new IAMException(sharedbyType, errordesc);
                }
                throw new IAMException(errorcode, errordesc);
            }

            Long zsoIdSharedBy = req.getLongParam("sharedBy", null);
            ServiceOrg serviceOrg = null;
            try {
                // When setShareMode resolved an org (for example an owner's org id with type
                // ZRZUID), that org becomes the current org and owner even if it is not in sos.
                // Its id is returned only when sos contains it, otherwise null. Any failure here
                // is logged, and control falls through to the creator scan.
                Long sharedByVal = (Long) currentServiceOrg.sharedBy;
                if (sharedByVal != null) {
                    zsoIdSharedBy = sharedByVal;
                    ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance(solutionZAID);
                    serviceOrg = serviceOrgAPI.getServiceOrg(AccountsConstants.ServiceOrgType.REPORTS.getType(), zsoIdSharedBy);
                    logger.log(Level.SEVERE, "Zsoid return to getCurrentServiceOrg: " + zsoIdSharedBy);

                    req.setAttribute("_Current_ServiceOrg", zsoIdSharedBy);
                    req.setAttribute("ZDB_OWNER_ZU_ID", currentServiceOrg.ownerZuid);

                    if(req.getAttribute("ZSOID_FOR_MICS") == null)
                    {
                        req.setAttribute("ZSOID_FOR_MICS", zsoIdSharedBy.toString());
                    }

                    if(serviceOrg != null && isZSOIDPresent(sos, serviceOrg.getZSOID()))
                    {
                       
                        logger.log(Level.INFO, "current service org set after setShareMode flow1 :" + zsoIdSharedBy);
                        req.setAttribute("NEED_SHAREDBY_ATTR", false);
                        return serviceOrg.getZsoid();
                    }
                        
                    return null;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error in get sharedBy from ZRCurrentServiceOrg obj,  zsoIdSharedBy " + zsoIdSharedBy);
            }
            // As a last resort, the last org in sos that the caller created becomes current. A
            // null zuId makes the unboxed comparison throw, which becomes an IAMException.
            for (ServiceOrg serviceOrgs : sos) {
                try {
                    if (serviceOrgs.getCreatedBy() == zuId) {
                        serviceOrgForAdmin = serviceOrgs;
                    }
                } catch (Exception exp) {
                    throw new IAMException(errorcode, errordesc);
                }
            }
            Long curZsoId = null;
            if (serviceOrgForAdmin != null) {
                curZsoId = serviceOrgForAdmin.getZSOID();
                req.setAttribute("_Current_ServiceOrg", curZsoId);
                if(req.getAttribute("ZSOID_FOR_MICS") == null)
                {
                    req.setAttribute("ZSOID_FOR_MICS", Long.valueOf(serviceOrgForAdmin.getZSOID()).toString());
                }
            }
            logger.log(Level.INFO, "current service org set using service orgs :" + curZsoId);
            return serviceOrgForAdmin != null ? serviceOrgForAdmin.getZsoid() : null;
        } finally {
            ZASolutionUtil.removeCurrentZASolution();
        }
    }
    
    
    /**
     * Linear scan that compares ids as primitive longs; an empty array gives false.
     */
    private boolean isZSOIDPresent(ServiceOrg[] sos, long soid){
        for(ServiceOrg so : sos){
            if(so.getZSOID() == soid )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws UnsupportedOperationException on every call, as deleteAppAccount does;
     * handleUserInParentAccount does nothing.
     */
    @Override
    public void handlePreCloseAction(String string, String string1, Properties props) throws IAMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void handleUserInParentAccount(String string, JSONObject jSONObject) throws IAMException {
        
    }

    @Override
    public void deleteAppAccount(String appAccountId, HttpServletRequest req, HttpServletResponse resp) throws IAMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Resolves and caches share details with no action rule, so the public-URL lookup in
     * setSharedByDetails never applies on this path.
     */
    public static void setShareMode(ServletRequest servletRequest) throws Exception {
        setShareMode(servletRequest, null);
    }
    
    /**
     * Resolves the shared object and its owner and writes them straight to request attributes,
     * without building a ZRCurrentServiceOrg. It sets __ZDB_SHARED_MODE at the end and returns
     * early when that flag is already true, so the work is done once per request.
     */
    public static void setShareModeOldFlow(ServletRequest servletRequest, ZDBActionRule zRule) throws IOException, ServletException {
        ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest) servletRequest);
        try {
            // An auth key that maps to a user makes that user current before req.getZUID is read;
            // failures in this lookup are only logged.
            String key = servletRequest.getParameter("zrauthkey");
            if (key != null) {
                Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, null);
                if (zuId != null) {
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    IAMUtil.setCurrentUser(user);
                }
            }
            Long zuid = req.getZUID();
            ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to get Zsoid : " + ex);
        }

        if(Boolean.TRUE.equals(req.getAttribute("__ZDB_SHARED_MODE"))) {
            return;
        }

        // Sources are tried in order until one gives a value: existing share attributes, DBID,
        // OBJID, SLIDEID, PARENTVIEWID, a public URL, the API owner, an open-view URI, and the
        // ZRZUID or zuid parameter. The type is overwritten at each step even when the value stays
        // null, so when nothing is found the type ends as DBOBJ.
        Object actSharedBy = req.getAttribute("__ZDB_SHARE_ID");
        String sharedByType = (String) req.getAttribute("__ZDB_SHARED_TYPE");
        if (actSharedBy == null) {
            actSharedBy = req.getOptionalLongParam("DBID");
            sharedByType = "DB";
        }
        if (actSharedBy == null) {
            actSharedBy = req.getOptionalLongParam("OBJID");
            // Negative object and slide ids are discarded so that the next source is tried.
            if (actSharedBy != null && (Long) actSharedBy < 0) {
                actSharedBy = null;
            }
            sharedByType = "DBOBJ";
        }
        if (actSharedBy == null) {
            actSharedBy = req.getOptionalLongParam("SLIDEID");
            if (actSharedBy != null && (Long) actSharedBy < 0) {
                actSharedBy = null;
            }
            sharedByType = "SLIDE";
        }
        if (actSharedBy == null) {
            actSharedBy = req.getOptionalLongParam("PARENTVIEWID");
            sharedByType = "DBOBJ";
        }

        // For a public URL the object id is the second path segment: /x/123/... splits into "",
        // "x", "123", which gives 123.
        if (actSharedBy == null && zRule != null && zRule.isPublicURL()) {
            String[] urlSplit = req.getRequestURI().split("/");
            Long objId = new Long(urlSplit[2]);
            sharedByType = "DBOBJ";
            actSharedBy = objId;
        }
        // A ZUID found from the API path here is kept, so the owner lookup further down is skipped
        // and this ZUID becomes ZDB_OWNER_ZU_ID.
        Long zuId = null;
        if (actSharedBy == null) {
            zuId = handleForAllAPIReq((HttpServletRequest) servletRequest);
            if (zuId != null) {
                Long zsoId = null;
                try {
                    zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Unable to get ZsoId for API request");
                }
                if (zsoId != null) {
                    // Org-based sources store the org id as a String, while object-based sources
                    // store a Long; the ZSOID_FOR_MICS branches below tell them apart by that
                    // type.
                    actSharedBy = zsoId.toString();
                    sharedByType = "ZRZUID";
                }
            }
        }
        if (actSharedBy == null) {
            // For /reports/open-view/55 the prefix is removed, giving /open-view/55, and segment 2
            // yields 55.
            String requestURI = req.getRequestURI().replaceFirst("/reports", "");
            if (requestURI.startsWith("/open-view")) {
                String[] urlSplit = requestURI.split("/");
                Long objId = new Long(urlSplit[2]);
                actSharedBy = objId;
                sharedByType = "DBOBJ";
            }
        }
        if (actSharedBy == null) {
            // On-premise builds read ZRZUID, the EDGETFULLBACKUP action reads zuid instead, and
            // all other requests read ZRZUID.
            if (ZDBUtil.IS_ONPREMISE_BUILD && zuId == null) {
                zuId = req.getOptionalLongParam("ZRZUID");
            } else if ("EDGETFULLBACKUP".equals(req.getParam("ZDBACTION"))) {
                zuId = req.getOptionalLongParam("zuid");
            } else {
                zuId = req.getOptionalLongParam("ZRZUID");
            }

            if (zuId != null) {
                Long zsoId = null;
                try {
                    zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Unable to get ZsoId");
                }
                if (zsoId != null) {
                    actSharedBy = zsoId.toString();
                    sharedByType = "ZRZUID";
                }
            }

        }
        // A geo request replaces whatever was found with the current geo user marker and the type
        // ZRGEOZUID.
        Boolean isGeoUserReq = (servletRequest.getParameter("ISGEODBREQ") == null) ? false : "true".equals(servletRequest.getParameter("ISGEODBREQ"));
        if (isGeoUserReq) {
            actSharedBy = ZDBSecurityConstants.CURRENT_GEODBUSER;
            sharedByType = "ZRGEOZUID";
        }
        if (actSharedBy != null) {
            servletRequest.setAttribute("sharedBy", actSharedBy);
            if(actSharedBy != null)
            {
                servletRequest.setAttribute("sharedBy", actSharedBy);
                // ZSOID_FOR_MICS gets an org id. A String value already is one, while a Long
                // object id is mapped to its owner and then to that owner's super-admin org.
                // Failures in that mapping are only logged.
                if(actSharedBy instanceof String)
                {
                    servletRequest.setAttribute("ZSOID_FOR_MICS",(String)actSharedBy);
                }
                if(actSharedBy instanceof Long)
                {
                    try
                    {
                        Long zuIdToGetZSOID = getOwnerZUId(req,actSharedBy,sharedByType);
                        Long zsoIdToSetInMICS = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuIdToGetZSOID);
                        servletRequest.setAttribute("ZSOID_FOR_MICS",zsoIdToSetInMICS.toString());
                    } catch(Exception e1)
                    {
                        logger.log(Level.INFO,"Unable to set ZSOID for MICS");
                    }
                }
            }
        }
        if (zuId == null) {
            zuId = getOwnerZUId(req, actSharedBy, sharedByType);
            servletRequest.setAttribute("sharedByType", sharedByType);
        }
        if (zuId != null) {
            servletRequest.setAttribute("ZDB_OWNER_ZU_ID", zuId);
        }

        servletRequest.setAttribute("ZDB_REQ_URI", ((HttpServletRequest) servletRequest).getRequestURI());
        servletRequest.setAttribute("__ZDB_SHARED_MODE", true);
        servletRequest.setAttribute("sharedByType", sharedByType);
    }

    /**
     * Resolves the object or org the request acts on and its owner, and caches
     * the result on the request.
     *
     * @param servletRequest
     * @param zRule
     * @return the resolved current service org details
     * @throws Exception for API calls when resolving fails
     */
    public static ZRCurrentServiceOrg setShareMode(ServletRequest servletRequest, ZDBActionRule zRule) throws Exception {
        // The result is cached in __CURRENT_ORG_OBJ together with the flag __CURRENT_ORG_SET, so
        // later calls on the same request return the same object. Resolution has three steps:
        // setSharedByDetails finds an id and type, getZuIdForShareMode turns it into an owner
        // ZUID, and that owner's super-admin org in the current solution replaces the id. For
        // DBID=100 the type is DB, the owner comes from database 100, and sharedBy ends as that
        // owner's org id with type ZRZUID.
        ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest) servletRequest);
        Object actSharedBy = req.getAttribute("__ZDB_SHARE_ID");
        String sharedByType = (String) req.getAttribute("__ZDB_SHARED_TYPE");
        ZRCurrentServiceOrg currentServiceOrg = new ZRCurrentServiceOrg(actSharedBy, sharedByType);
        try {
            // The auth-key user is set before the cache check, so the current IAM user matches the
            // key even when the cached result is returned.
            setCurrentUserForAuthKeyReq(servletRequest);
            if(Boolean.TRUE.equals(req.getAttribute("__CURRENT_ORG_SET"))) {
                currentServiceOrg = (ZRCurrentServiceOrg) req.getAttribute("__CURRENT_ORG_OBJ");
                return currentServiceOrg;
            }
            setSharedByDetails(currentServiceOrg, req, zRule);
            Long zuId = getZuIdForShareMode(currentServiceOrg, servletRequest, req);
            if (zuId != null) {
                Long zsoId = null;
                try {
                    String solutionZaid = ZASolutionUtil.getCurrentZASolution(req).getZAID();
                    zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId, solutionZaid);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Unable to get ZsoId for request");
                }
                // If no org is found, sharedBy keeps the object id and its type, but the owner
                // ZUID is still recorded.
                if (zsoId != null) {

                    currentServiceOrg.sharedBy = zsoId;
                    servletRequest.setAttribute("ZSOID_FOR_MICS", zsoId.toString());
                    currentServiceOrg.sharedByType = "ZRZUID";
                }
                servletRequest.setAttribute("ZDB_OWNER_ZU_ID", zuId);
                currentServiceOrg.ownerZuid = zuId;
            }
            servletRequest.setAttribute("ZDB_REQ_URI", ((HttpServletRequest) servletRequest).getRequestURI());
            // The result is cached only on success. After a failure on a non-API call, the partly
            // filled object is returned without being cached, so a later call on the same request
            // tries again.
            servletRequest.setAttribute("__ZDB_SHARED_MODE", true);if (currentServiceOrg != null) {
                servletRequest.setAttribute("__CURRENT_ORG_SET", true);
                servletRequest.setAttribute("__CURRENT_ORG_OBJ", currentServiceOrg);
                servletRequest.setAttribute("sharedByType", currentServiceOrg.sharedByType); 
            }
        } catch (Exception exe) {
            logger.log(Level.SEVERE, "Exception in setShareMode ", exe);
            // Only API calls, which the API handlers flag with ZDB_IS_API_CALL, see the exception;
            // for all other requests it is logged and swallowed.
            boolean isApi = (Boolean) (req.getAttribute("ZDB_IS_API_CALL") != null ? req.getAttribute("ZDB_IS_API_CALL") : false);
            if (isApi) {
                if (exe instanceof ZDBException) {
                    throw (ZDBException) exe;
                }
                throw exe;
            }
        }
        return currentServiceOrg;
    }

    /**
     * When zrauthkey maps to a user, that user becomes the current IAM user and isAuthKeyReq is
     * set; a key that maps to no user leaves both unchanged.
     */
    public static void setCurrentUserForAuthKeyReq(ServletRequest servletRequest) throws Exception {
        String key = servletRequest.getParameter("zrauthkey");
        if (key != null) {
            Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, null);
            if (zuId != null) {
                User user = ZDBZIDUtil.getIamUser(zuId);
                IAMUtil.setCurrentUser(user);
                servletRequest.setAttribute("isAuthKeyReq", true);
            }
        }
    }

    /**
     * With no shared-by id yet, the owner comes from the API path, falling back to the ZRZUID
     * parameter. For EDGETFULLBACKUP the zuid parameter is used instead and replaces any
     * API-derived ZUID. A ZUID found this way sets the type to ZRZUID. With an id already set, the
     * owner is looked up from that id, except for geo requests, which return null.
     */
    public static Long getZuIdForShareMode(ZRCurrentServiceOrg serviceOrg, ServletRequest servletRequest, ZDBRequest request) {
        Long zuId = null;
        if (!serviceOrg.isActSharedBySet()) {
            zuId = handleForAllAPIReq((HttpServletRequest) servletRequest);
            if (ZDBUtil.IS_ONPREMISE_BUILD && zuId == null) {
                zuId = request.getOptionalLongParam("ZRZUID");
            } else if ("EDGETFULLBACKUP".equals(request.getParam("ZDBACTION"))) {
                zuId = request.getOptionalLongParam("zuid");
            } else if (zuId == null) {
                zuId = request.getOptionalLongParam("ZRZUID");
            }
            if (zuId != null) {
                serviceOrg.sharedByType = "ZRZUID";
                return zuId;
            }
        } else if (!serviceOrg.sharedByType.equals("ZRGEOZUID"))
        {
            try {
                zuId = getOwnerZUId(request, serviceOrg.sharedBy, serviceOrg.sharedByType);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error occurred on getting owner zuid : ", e);
                // A failed owner lookup clears sharedBy and returns null, so callers see no shared
                // object.
                serviceOrg.sharedBy = null;
            }
        }
        return zuId;
    }

    /**
     * Maps the id to its owner according to the type. DB, DBOBJ and SLIDE ids resolve through
     * ZDBZIDUtil, and ZRZUID treats the value as an org id and returns its super admin, parsed
     * from toString so both Long and String forms work. Unknown types and a null id give null, and
     * every lookup failure is rethrown as an unchecked RuntimeException.
     */
    public static Long getOwnerZUId(ZDBRequest req, Object actSharedBy, final String sharedByType) {
        try {
            if (actSharedBy == null) {
                return null;
            }
            if (sharedByType.equals("DB")) {
                req.setAttribute("sharedByType", sharedByType);
                return ZDBZIDUtil.getZUIDFromDBId((Long) actSharedBy, req);
            } else if (sharedByType.equals("DBOBJ")) {
                req.setAttribute("sharedByType", sharedByType);
                return ZDBZIDUtil.getZUIDFromObjId((Long) actSharedBy, req);
            } else if (sharedByType.equals("SLIDE")) {
                req.setAttribute("sharedByType", sharedByType);
                return ZDBZIDUtil.getZUIDFromSlideId((Long) actSharedBy, req);
            } else if (sharedByType.equals("ZRZUID")) {
                req.setAttribute("sharedByType", sharedByType);
                return ZDBServiceOrgAPI.getSuperAdmin(Long.parseLong(actSharedBy.toString()));
            }
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fills in the first id source found: the first positive value among DBID, OBJID, SLIDEID and
     * PARENTVIEWID, then a public URL, an open-view URI or a numeric /workspace URI. For OBJID=0
     * and SLIDEID=5, OBJID is skipped as not positive and the result is SLIDE 5. The geo override
     * applies only when no earlier branch returned; the public-URL branch does not return, so a
     * geo request can still replace it.
     */
    private static void setSharedByDetails(ZRCurrentServiceOrg currentServiceOrg, ZDBRequest req, ZDBActionRule zRule) throws Exception {
        Object sharedBy;
        for (int i = 0; i < SETSHAREMODEPARAMS.size(); i++) {
            sharedBy = req.getOptionalLongParam((String) SETSHAREMODEPARAMS.get(i));
            if (sharedBy != null && (Long) sharedBy > 0) {
                currentServiceOrg.sharedBy = sharedBy;
                currentServiceOrg.sharedByType = (String) SETSHAREMODEATTRS.get(i);
                return;
            }
        }
        if (zRule != null && zRule.isPublicURL()) {
            String[] urlSplit = req.getRequestURI().split("/");
            Long objId = new Long(urlSplit[2]);
            currentServiceOrg.sharedByType = "DBOBJ";
            currentServiceOrg.sharedBy = objId;
        }
        if (!currentServiceOrg.isActSharedBySet()) {
            String requestURI = req.getRequestURI().replaceFirst("/reports", "");
            if (requestURI.startsWith("/open-view")) {
                String[] urlSplit = requestURI.split("/");
                Long objId = new Long(urlSplit[2]);
                currentServiceOrg.sharedBy = objId;
                currentServiceOrg.sharedByType = "DBOBJ";
                return;
            } else if (requestURI.startsWith("/workspace") && !requestURI.startsWith("/workspace/sample") && !requestURI.startsWith("/workspace/public")) {
                String[] urlSplit = requestURI.split("/");
                if (urlSplit.length > 2 && ZRAPIPreRequestFilter.isMatch(urlSplit[2], "^[0-9]+$")) {
                    Long dbId = new Long(urlSplit[2]);
                    currentServiceOrg.sharedBy = dbId;
                    currentServiceOrg.sharedByType = "DB";
                    return;
                }
            }
        }
        Boolean isGeoUserReq = (req.getParameter("ISGEODBREQ") == null) ? false : "true".equals(req.getParameter("ISGEODBREQ"));
        if (isGeoUserReq) {
            currentServiceOrg.sharedBy = ZDBSecurityConstants.CURRENT_GEODBUSER;
            currentServiceOrg.sharedByType = "ZRGEOZUID";
            return;
        }
    }

    /**
     * Parses the path pairs into attributes, then returns the owner of the first id present, in
     * the order db, view, slide, snapshot, conndbinfoid; with none present it returns the caller's
     * own ZUID. A non-numeric value makes Long.valueOf throw, and handleForAllAPIReq reports that
     * as API_MALFORMED_URL.
     */
    private static Long handleForClientAPI_OLD(HttpServletRequest req, String url) throws Exception {
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        parseClientAPIURL(url, request);
        if (request.getAttribute("db") != null) {
            long dbId = Long.valueOf((String) request.getAttribute("db"));
            return ZDBZIDUtil.getZUIDFromDBId(dbId, request);
        } else if (request.getAttribute("view") != null) {
            long viewId = Long.valueOf((String) request.getAttribute("view"));
            return ZDBZIDUtil.getZUIDFromObjId(viewId, request);
        } else if (request.getAttribute("slide") != null) {
            long slideId = Long.valueOf((String) request.getAttribute("slide"));
            return ZDBZIDUtil.getZUIDFromSlideId(slideId, request);
        } else if (request.getAttribute("snapshot") != null) {
            long snapshotId = Long.valueOf((String) request.getAttribute("snapshot"));
            return ZDBZIDUtil.getZUIDFromSnapshotId(snapshotId, request);
        } else if (request.getAttribute("conndbinfoid") != null) {
            long connectorDBInfoId = Long.valueOf((String) request.getAttribute("conndbinfoid"));
            return ZDBZIDUtil.getZUIDFromConnDBInfoId(connectorDBInfoId, request);
        }
        return request.getZUID();
    }

    /**
     * Dispatches on the URI prefix. /reports/reportsapi and /reports/connectorapi go to the old
     * client handler with the other legacy prefixes, and any remaining API prefix, such as /api/,
     * falls to handleForAPI. Non-API URIs give null. Handler errors come out as ZDBException, with
     * non-ZDB errors wrapped as API_MALFORMED_URL carrying the URI.
     */
    private static Long handleForAllAPIReq(HttpServletRequest req) {
        String url = req.getRequestURI();
        if (url != null && isAPIURL(url)) {
            try {
                if (url.startsWith("/integapi")) {
                    return handleForIntegAPI(req);
                } else if (url.startsWith("/reportsapi") || url.startsWith("/reports/reportsapi")
                        || url.startsWith("/connectorapi") || url.startsWith("/reports/connectorapi")
                        || url.startsWith("/internalconnectorapi")) {
                    return handleForClientAPI_OLD(req, url);
                } else if (url.startsWith("/mobilebiapi")) {
                    return handleForMobileBIAPI(req, url);
                } else if (url.startsWith("/restapi/")) {
                    return handleForRestAPI(req);
                } else if (url.startsWith("/clientapi/")) {
                    return handleForClientAPI(req);
                } else {
                    return handleForAPI(req, url);
                }
            } catch (Exception ex) {
                if (ex instanceof ZDBException) {
                    throw (ZDBException) ex;
                }
                throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, ex, url);
            }
        }
        return null;
    }

    /**
     * Lists every prefix that handleForAllAPIReq treats as an API. Some lack a trailing slash, so
     * /integapi, for example, matches any URI that starts with those characters.
     */
    private static boolean isAPIURL(String url) {
        if (!url.startsWith("/api/") && !url.startsWith("/integapi") && !url.startsWith("/reportsapi")
                && !url.startsWith("/reports/reportsapi") && !url.startsWith("/mobilebiapi")
                && !url.startsWith("/restapi/") && !url.startsWith("/connectorapi") 
                && !url.startsWith("/reports/connectorapi") && !url.startsWith("/clientapi/")
                && !url.startsWith("/internalconnectorapi")) {
            return false;
        }
        return true;
    }

    /**
     * Flags the request as an API call and a client-API call before validating, so the error
     * handling in setShareMode and getCurrentServiceOrg treats failures as API errors.
     */
    private static Long handleForClientAPI(HttpServletRequest request) throws Exception {
        try {
            ZDBRequest req = new ZDBRequestHttpImpl(request);
            request.setAttribute("ZDB_IS_API_CALL", true);
            req.setAttribute("IS_CLIENT_API", true);
            HashMap<String, String> resourceInfo = parseRestAPIURL(req);
            return validateRESTAPIResourceValues(req, resourceInfo);
        } catch (Exception ex) {
            if (ex instanceof ZDBException) {
                throw (ZDBException) ex;
            }
            throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, ex);
        }
    }

    /**
     * Marks the request as an integration call and returns the caller's own ZUID without reading
     * the URI.
     */
    private static Long handleForIntegAPI(HttpServletRequest req) throws Exception {
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        request.setAttribute("ZOHO_INTEGRATION", true);
        long zuId = request.getZUID();
        return zuId;
    }

    /**
     * A ZUID of -10 in the parsed components sets mailid_not_set and throws. handleForAllAPIReq
     * wraps that as API_MALFORMED_URL, and getCurrentServiceOrg then sees the attribute and throws
     * IAMException with errorcodeAPI.
     */
    private static Long handleForAPI(HttpServletRequest req, String url) throws Exception {
        req.setAttribute("ZDB_IS_API_CALL", Boolean.TRUE);
        HashMap<String, String> props = ZDBReportAPIUtil.getAPIComponents(req);
        String tableName = props.get("TABLENAME");
        String dbName = props.get("DBNAME");
        long zuId = Long.parseLong(props.get("ZUID"));
        if (zuId == -10) {
            req.setAttribute("mailid_not_set", true);
            throw new Exception();
        }
        String action = req.getParameter("ZOHO_ACTION");
        // Copy and admin-takeover style actions return the caller's own ZUID rather than the
        // parsed one.
        if ("COPYDATABASE".equals(action) || "COPYREPORTS".equals(action) || "COPYFORMULA".equals(action) || "ADMINTAKEOVER".equals(action) || "CREATERDB".equals(action) || "ADDFORMULACOLUMN".equals(action)) {
            return new ZDBRequestHttpImpl(req).getZUID();
        }
        // Actions missing from this exemption list must name a workspace, and also a view when
        // isViewNameRequired says so; an empty name throws API_MALFORMED_URL. Exempt actions
        // return the parsed ZUID without these checks.
        if (!"DATABASEMETADATA".equals(action) && !"GETCOPYDBKEY".equals(action) && !"ISSYNCALLOWED".equals(action) && !"GETINTEGUSERPLANDETAILS".equals(action) && !"DELETEDATABASE".equals(action) && !"ADDUSER".equals(action) && !"CHANGEPASSWORD".equals(action) && !"SARSCAN".equals(action) && !"REMOVEUSER".equals(action) && !"ACTIVATEUSER".equals(action) && !"DEACTIVATEUSER".equals(action) && !"VALIDATE".equals(action) && !"GETUSERPLANDETAILS".equals(action) && !"REDISDATAFETCH".equals(action) && !"REDISDATADELETE".equals(action) && !"DELETEVIEW".equals(action) && !"ADMINSASQUERYAPI".equals(action) && !"CREATETABLE".equals(action) && !"RENAMEVIEW".equals(action) && !"ZENDESKPRESYNCQA".equals(action) && !"ERRORREPORT".equals(action) && !"QUERYMONITORING".equals(action)
                && !"ISDBEXIST".equals(action) && !"GETUSERS".equals(action) && !"ENABLEDOMAINDB".equals(action) && !"DISABLEDOMAINDB".equals(action) && !"SAVEAS".equals(action) && !"GETPLANINFO".equals(action)
                && !"GETDATABASEID".equals(action) && !"ISSYSTEMTABLE".equals(action)
                && !"DELETEPORTALAUTHTOKEN".equals(action) && !"GETUSERRESOURCEDETAILS".equals(action) && !"CREATEBLANKDB".equals(action) && !"RECENTITEMS".equals(action)
                && !"GETMYDASHBOARDS".equals(action) && !"CROSSGRIDDBEXPORT".equals(action) && !"CROSSGRIDSAMPLEDBLIST".equals(action)
                && !"CROSSGRIDTEMPLATEDBSLIST".equals(action) && !"GETDASHBOARDS".equals(action) && !"MYWORKSPACELIST".equals(action)
                && !"SHAREDWORKSPACELIST".equals(action)
                && !Arrays.asList("MYDBLIST", "SHAREDDBLIST", "GETWSFAVOURITES", "GETSHAREDDASHBOARDS", "CREATEDB", "CREATECONNECTORDB", "GETZRAUTHKEY", "GETZRAUTHKEYSTATUS", "REMOVEZRAUTHKEY", "GETINFO", "GETINTEGINFO", "GETUSERACCOUNTDETAILS", "GETZRUSERACCOUNTDETAILS", "GETAPIUSAGEUNITS", "GETDOMAININFO", "GETDBLISTFORINTEG", "GETDCMIDMAP", "CRMULACTION", "GETPROJECTIDSQA", "ZPPRESETUPQA", "ZPDATAUPDATEQA", "USERINFOQA").contains(action)) {
            if (dbName.length() == 0) {
                throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, null, url);
            }
            if (tableName.length() == 0 && ZDBReportAPIUtil.isViewNameRequired(req)) {
                throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, null, url);
            }
        }
        return zuId;
    }

    /**
     * Flags the request as a mobile BI API call, then finds the owner from the first id parameter.
     * For POSTs to a trashview URI that is the deleted view's workspace owner; otherwise ids are
     * read as views and then dbIds as workspaces. Without usable ids it falls back to the resource
     * values in the URI.
     */
    private static Long handleForMobileBIAPI(HttpServletRequest request, String url) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        request.setAttribute("ZDB_IS_API_CALL", true);
        request.setAttribute("isMobileBIAPI", true);
        try {
            Long zuId = null;
            String reqUrl = request.getRequestURI();
            String reqMethod = request.getMethod();
            boolean isDeletedViewCase = false;
            if (reqUrl.contains("/trashview") && (reqMethod.equals("POST"))) {
                isDeletedViewCase = true;
                Long[] ids = (req.getParam("ids") == null) ? null : req.getRequiredLongParamValues("ids");
                if (ids != null && ids.length > 0) {
                    return getZuIdForDeletedView(req, ids[0]);
                }
            } else {
                Long[] ids = (req.getParam("ids") == null) ? null : req.getRequiredLongParamValues("ids");
                if (ids != null && ids.length > 0) {
                    return ZDBZIDUtil.getZUIDFromObjId(ids[0], req);
                }
                Long[] dbIds = (req.getParam("dbIds") == null) ? null : req.getRequiredLongParamValues("dbIds");
                if (dbIds != null && dbIds.length > 0) {
                    return ZDBZIDUtil.getZUIDFromDBId(dbIds[0], req);
                }
            }

            if (zuId == null) {
                HashMap<String, String> resourceInfo = parseRestAPIURL(req);
                zuId = validateMobileBIAPIResourceValues(req, resourceInfo, isDeletedViewCase);
            }
            return zuId;
        } catch (Exception ex) {
            if (ex instanceof ZDBException) {
                throw (ZDBException) ex;
            }
            throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, ex, url);
        }
    }

    /**
     * A templates id gives the workspace owner. Otherwise the view id is taken from dashboards,
     * then reports, then trashview through nested getOrDefault. Lookup errors keep their
     * ZDBException or become DB_NOT_PRESENT or VIEW_NOT_PRESENT1. With no match the caller's ZUID
     * is returned.
     */
    private static Long validateMobileBIAPIResourceValues(ZDBRequest req, HashMap<String, String> resourceInfo, boolean isDeletedViewCase) throws Exception {
        Long zuId = null;
        Long workspaceId = null;
        if (resourceInfo.containsKey("templates")) {
            workspaceId = Long.parseLong(resourceInfo.get("templates"));
            try {
                zuId = ZDBZIDUtil.getZUIDFromDBId(workspaceId, req);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Mobilebiapi - Exception while getting zuid from worksapce id : {0} - Trace - {1} ", new Object[]{workspaceId, ex});
                if (ex instanceof ZDBException) {
                    throw (ZDBException) ex;
                }
                throw new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, null);
            }
        } else if (resourceInfo.containsKey("dashboards") || resourceInfo.containsKey("reports") || resourceInfo.containsKey("trashview")) {
            Long viewId = Long.parseLong(resourceInfo.getOrDefault("dashboards", resourceInfo.getOrDefault("reports", resourceInfo.get("trashview"))));
            try {
                if (isDeletedViewCase) {
                    zuId = getZuIdForDeletedView(req, viewId);
                } else {
                    zuId = ZDBZIDUtil.getZUIDFromObjId(viewId, req);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Mobilebiapi - Exception while getting zuid from view id : {0} - Trace - {1} ", new Object[]{viewId, ex});
                if (ex instanceof ZDBException) {
                    throw (ZDBException) ex;
                }
                throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
            }
        }

        return (zuId != null) ? zuId : req.getZUID();
    }

    /**
     * A deleted view is resolved to its workspace through the metadata store, and the owner of
     * that workspace is returned.
     */
    private static Long getZuIdForDeletedView(ZDBRequest req, Long objId) throws Exception {
        Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(objId);
        return ZDBZIDUtil.getZUIDFromDBId(dbId, req);
    }

    /**
     * Applies the URL rule stored under urlrule before parsing, then resolves the admin owner. The
     * ZUID attribute is always set to that owner, but when RESOURCE_CONTEXT is CURRENTUSER the
     * caller's own ZUID is returned instead.
     */
    private static Long handleForRestAPI(HttpServletRequest request) throws Exception {
        try {
            ZDBRequest req = new ZDBRequestHttpImpl(request);
            req.setAttribute("ZDB_IS_API_CALL", true);
            req.setAttribute("IS_REST_API_V1", true);
            ActionRule rule = (ActionRule) request.getAttribute("urlrule");
            ZDBActionRule zRule = (ZDBActionRule) rule;
            ZDBSecurityProvider.handleZRulesForRestAPI(req, zRule);
            HashMap<String, String> resourceInfo = parseRestAPIURL(req);
            Long adminZUID = validateRESTAPIResourceValues(req, resourceInfo);
            String resourceContext = (req.getAttribute("RESOURCE_CONTEXT") != null) ? (String) req.getAttribute("RESOURCE_CONTEXT") : "";
            boolean isCurrentUserContext = resourceContext.equals("CURRENTUSER");
            req.setAttribute("ZUID", adminZUID);
            return (isCurrentUserContext) ? req.getZUID() : adminZUID;
        } catch (Exception ex) {
            if (ex instanceof ZDBException) {
                throw (ZDBException) ex;
            }
            throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL, null, ex);
        }
    }

    /**
     * Collects resource name and id pairs from the path: a known name followed by a numeric
     * segment is stored, and both segments are skipped. /restapi/v1/org/5/workspace/7/view/9 gives
     * org=5, workspace=7, view=9. A repeated name keeps its last id.
     */
    public static HashMap<String, String> parseRestAPIURL(ZDBRequest req) throws Exception {
        HashMap<String, String> resourceInfo = new HashMap();
        String numberRegex = "^[0-9]*$";
        String reqUrl = req.getRequestURI();
        String uri = reqUrl.substring(1);
        String[] uriArray = uri.split("/");
        logger.log(Level.INFO, "Parsing API URL For - {0} - User - {1}", new Object[]{uriArray[0], String.valueOf(req.getZUID())});
        for (int i = 0; i <= uriArray.length - 1; i++) {
            String resource = uriArray[i];
            if ((resource.equals("org")
                    || resource.equals("workspace")
                    || resource.equals("templates")
                    || resource.equals("view")
                    || resource.equals("reports")
                    || resource.equals("dashboards")
                    || resource.equals("trashview"))
                    && uriArray.length > i + 1 && ZRAPIPreRequestFilter.isMatch(uriArray[i + 1], numberRegex)) {
                i = i + 1;
                String resourceValue = uriArray[i];
                resourceInfo.put(resource, resourceValue);
            }
        }

        return resourceInfo;
    }

    /**
     * Resolves the owner from org, workspace and view ids in that order, checking each against the
     * earlier ones. An org must exist and yields its validated ZUID. A workspace replaces that
     * with its own owner and must belong to the org, so org 5 with a workspace whose org is 6
     * throws WORKSPACE_NOT_BELONGS_TO_ORG. A view sets the owner only if none was found yet and,
     * when a workspace is given, must exist in it.
     */
    private static Long validateRESTAPIResourceValues(ZDBRequest req, HashMap<String, String> resourceInfo) throws Exception {
        Long zuId = null;
        Long workspaceId = null;
        Long zsoId = null;
        if (resourceInfo.containsKey("org")) {
            zsoId = Long.parseLong(resourceInfo.get("org"));
            if (!ZDBServiceOrgAPI.isServiceOrgExist(zsoId)) {
                throw new ZDBException(ZDBReportAPIErrorCodes.ORGID_NOT_EXIST, null, null);
            }
            zuId = ZDBServiceOrgAPI.getAndValidateZuid(zsoId);
        }
        if (resourceInfo.containsKey("workspace")) {
            workspaceId = Long.parseLong(resourceInfo.get("workspace"));
            try {
                zuId = ZDBZIDUtil.getZUIDFromDBId(workspaceId, req);

            } catch (Exception ex) {
                if (ex instanceof ZDBException) {
                    throw (ZDBException) ex;
                }
                throw new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, null);
            }
            if (zsoId != null && !zsoId.equals(ZDBServiceOrgAPI.getZsoidFromDbid(workspaceId))) {
                String orgName = ZDBServiceOrgAPI.getServiceOrgName(zsoId);
                throw new ZDBException(ZDBMetaDataErrorCodes.WORKSPACE_NOT_BELONGS_TO_ORG, new Object[]{orgName}, null);
            }
        }
        if (resourceInfo.containsKey("view")) {
            Long viewId = Long.parseLong(resourceInfo.get("view"));
            if (zuId == null) {
                try {
                    zuId = ZDBZIDUtil.getZUIDFromObjId(viewId, req);

                } catch (Exception ex) {
                    if (ex instanceof ZDBException) {
                        throw (ZDBException) ex;
                    }
                    throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
                }
            }
            if (workspaceId != null) {
                ZRAPICommonUtil.throwIfViewNotExist(req, workspaceId, viewId);
                ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(viewId, workspaceId, req);
            }
        }
        return (zuId != null) ? zuId : req.getZUID();
    }

    /**
     * Stores the last path segment as action, and every name/value pair after the first segment
     * (after the second when the path starts with reports) as attributes.
     * /reportsapi/db/12/view/34/export gives action=export, db=12 and view=34; a trailing unpaired
     * segment is not stored as a name.
     */
    public static void parseClientAPIURL(String reqUrl, ZDBRequest req) {
        String uri = reqUrl.substring(1);
        String[] uriArray = uri.split("/");
        req.setAttribute("action", uriArray[uriArray.length - 1]);
        if (uriArray.length > 2) {
            for (int i = uriArray[0].equals("reports") ? 2 : 1; i + 1 < uriArray.length; i = i + 2) {
                req.setAttribute(uriArray[i], uriArray[i + 1]);
            }
        }
    }

    /**
     * Uses the ZAID of the request's current solution.
     */
    public static boolean setCurrentOrgBasedOnClientInput(ZDBRequest req) {
        return setCurrentOrgBasedOnClientInput(req, ZASolutionUtil.getCurrentZASolution(req).getZAID());
    }

    /**
     * Honours the ZReports-Current-Org header only when zr.orgset.fromclient.enabled is "true"
     * (its default), no zrauthkey is sent and the user is a member of that org. It then sets the
     * current org, sets the org's creator as owner, and sets ZSOID_FOR_MICS if it is unset. A
     * non-numeric header or a failed lookup is logged and gives false.
     */
    public static boolean setCurrentOrgBasedOnClientInput(ZDBRequest req, String zaid) {
        try {
            boolean isSetCurrentOrgFromClientEnabled = "true".equals(ZDBGlobalSettings.get("zr.orgset.fromclient.enabled", "true"));
            String currentOrgFromClient = req.getHeader("ZReports-Current-Org");
            String zrAuthKey = req.getParameter("zrauthkey");
            if (currentOrgFromClient != null && zrAuthKey == null && isSetCurrentOrgFromClientEnabled) {
                Long currentOrg = new Long(currentOrgFromClient);
                ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance(zaid);
                boolean isMemberOfOrg = serviceOrgAPI.isMember(AccountsConstants.ServiceOrgType.REPORTS.getType(), currentOrg,  req.getZUID());
                if (!isMemberOfOrg) {
                    return false;
                }
                req.setAttribute("_Current_ServiceOrg", currentOrg);
                ServiceOrg sorg = serviceOrgAPI.getServiceOrg(AccountsConstants.ServiceOrgType.REPORTS.getType(), currentOrg);
                req.setAttribute("ZDB_OWNER_ZU_ID", sorg.getCreatedBy());
                if(req.getAttribute("ZSOID_FOR_MICS") == null)
                {
                    req.setAttribute("ZSOID_FOR_MICS", currentOrgFromClient);
                }
                return true;
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in isCurrentOrgSetFromClientInput ", exp);
        }
        logger.log(Level.FINEST, "service org not sent from client or from app req: {0}", req.fromApp());
        return false;
    }

    /**
     * True for /internalconnectorapi URIs whose last segment is in CONNECTORREADAPIS and for
     * /integapi calls whose ZOHO_ACTION is in INTEGSKIPACTION. For /internalconnectorapi/x/INFO,
     * the last segment INFO matches.
     */
    public static boolean isInternalConnectorReadAPI(ZDBRequest req) {
        String reqUri = req.getRequestURI();
        String[] uriObjs = reqUri.split("/");
        String action = uriObjs.length > 0 ? uriObjs[uriObjs.length - 1] : "";
        String integAction = req.getParam("ZOHO_ACTION");
        return ((reqUri.startsWith("/internalconnectorapi") && CONNECTORREADAPIS.contains(action))
                || (reqUri.startsWith("/integapi") && INTEGSKIPACTION.contains(integAction)));
    }
    
    /**
     * True only for a POST whose URI ZRAPIPreRequestFilter.isMatch accepts against the mobile-app
     * sample workspace pattern with a numeric id.
     */
    public static boolean isMobileAppCopySampleAPI(HttpServletRequest request) {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        String reqUrl = req.getRequestURI();
        String httpMethod = request.getMethod();
        if(ZRAPIPreRequestFilter.isMatch(reqUrl, "/restapi/internal/v1/mobapp/sample/workspace/[0-9]+") 
                                    && httpMethod.equalsIgnoreCase("POST")){
            return true;
        }
        return false;
    }
    
    /**
     * Only app requests count: either ZOHO_ACTION is GETZRAUTHKEY, or the request is a GET whose
     * URI matches the internal authkey path.
     */
    private static boolean isMobileAppSignup(HttpServletRequest request) { //ZOHO_ACTION=GETZRAUTHKEY
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        if(req.fromApp()) {
            String action = req.getParam("ZOHO_ACTION");
            String reqUrl = req.getRequestURI();
            String httpMethod = request.getMethod();
            if(action != null && action.equals("GETZRAUTHKEY")) {
                return true;
            }
            else if(ZRAPIPreRequestFilter.isMatch(reqUrl, "/restapi/internal/v1/authkey") 
                                    && httpMethod.equalsIgnoreCase("GET")){
                                    return true;
            }
        }
        return false;
    }
}
