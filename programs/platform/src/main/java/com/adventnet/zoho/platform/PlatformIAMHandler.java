/*
 * Handles callbacks from the identity service for a Creator deployment. It deactivates a deleted
 * user's space, creates a workspace the first time a signed-in user reaches a URL not excluded
 * below, and keeps a changed email in step across local tables. It also picks the service org a
 * request belongs to, reports workspace and org status, and answers the account-close protocol.
 * Most methods turn a zid into a creator user id through PublicUserMetaManagerBeanImpl, then read
 * or write either the "Public" persistence or the persistence of one space. No instance state is
 * kept, and no record links a close pre-check to a later close call, so each close method repeats
 * its own user and space checks.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ServiceCreatorBean;
import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.SpaceFilter;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.CloseAccountUtil;
import com.zoho.accounts.CloseAccountUtil.AccountCloseType;
import com.zoho.accounts.CloseAccountUtil.StatusCode;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.authorization.account.deletion.handler.ADUsersHandler;
import com.zoho.creator.authorization.account.deletion.util.AccountDeletion;
import com.zoho.creator.authorization.account.deletion.util.AccountDeletionImpl;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.IAMHandlerUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Service_Account;
import com.zoho.creator.entitymodel.appcreator.Service_Account_Contact;
import com.zoho.creator.entitymodel.appcreator.ZCTransactionDetails;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.platform.metaobject.ZCService;
import com.zoho.creator.platform.metaobject.ZCServiceClients;
import com.zoho.creator.platform.util.PlatformUtil;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.util.Config;
import com.zoho.creator.service.util.ServiceCreatorUtils;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.creator.zohooneapi.ZohoOneAPIUtil;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformIAMHandler extends IAMHandler {
	private static final Logger LOGGER = Logger.getLogger(PlatformIAMHandler.class.getName());
	/**
	 * Runs once when the class is loaded; the message appears only when the logger is set to FINE
	 * or finer.
	 */
	static
	{
		LOGGER.log(Level.FINE,"PlatformIAMHandler loaded.......");
	}
    /**
     * Group and org deletion callbacks are accepted and do nothing: no lookup, no logging, no
     * exception.
     */
    public void deleteGroup(long groupId, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
    }
    public void deleteOrg(long orgId, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
    }

    /**
     * Deactivates the space the user administers rather than removing its data. It cancels the
     * subscription when a downgrade task row exists, marks the space's Spaceids and GApps_Domain
     * rows and clears caches. Then it removes the user from the admin list. Exceptions raised in
     * the body are logged and not rethrown.
     */
    public void deleteUser(long zuid, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
        try {
            LOGGER.log(Level.SEVERE,"DELETE_USERS :: Call Invoked for zuid - " + zuid);
            // String.valueOf turns a null Long into the text "null", so a user who administers no
            // space gets spaceId "null". The check below compares against that text instead of
            // testing for null.
            String spaceId = String.valueOf(SpaceUtil.getSpaceIdForAdminZuid(zuid));
            AppCreatorUtil.getZohoCreatorBean(spaceId);
            PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
            Long creatorUserId = pMmbi.getCreatorUserIdByZid(zuid);
            // On a non-platform server an unknown user stops here, before deleteUserFromAdmin is
            // reached. On a platform server a null creatorUserId falls through to the else branch.
            if(creatorUserId == null && !AuthUtil.isPlatform()) {
                LOGGER.log(Level.SEVERE,"DELETE_USERS :: The user does not exist " );
                return;
            }else{
                LOGGER.log(Level.SEVERE,"DELETE_USERS :: spaceId - " + spaceId);
                if( !"null".equals(spaceId)) {
                    // Platform servers that find a space return here, skipping both the
                    // deactivation below and deleteUserFromAdmin. Past this line creatorUserId is
                    // therefore non-null, because only non-platform users with an id get this far.
                    if(AuthUtil.isPlatform()) {
                        return;
                    }
                    // The plan cleanup runs only when isWorkspaceCreated reports any non-zero
                    // value. The query joins Store_PlanDowngrade_Task.INSTANCE_ID to
                    // Scheduler_Task_Input.SCHEDULE_ID and keeps only tasks for the space's
                    // current transaction id, taken from the ZohoCreatorBeanST bean.
                    if(SpaceUtil.isWorkspaceCreated(zuid)!=0){
                        LOGGER.log(Level.SEVERE,"DELETE_USERS :: Space Created - Transaction related stuffs invoked");
                        ZohoCreatorBean zohoCreatorBean=(ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST",spaceId);
                        ZCTransactionDetails transActionObj= zohoCreatorBean.getZCTransacionDetails();
                        SelectQueryImpl transqry =new SelectQueryImpl(new Table("Store_PlanDowngrade_Task"));
                        String[] INSTANCE_ID =new String[]{"INSTANCE_ID"};
                        String[] SCHEDULE_ID =new String[]{"SCHEDULE_ID"};
                        Join transjoin=new Join("Store_PlanDowngrade_Task","Scheduler_Task_Input",INSTANCE_ID,SCHEDULE_ID,2);
                        transqry.addJoin(transjoin);

                        transqry.addSelectColumn(new Column("Store_PlanDowngrade_Task", "*"));
                        transqry.addSelectColumn(new Column("Scheduler_Task_Input", "*"));

                        Criteria criteria =new Criteria(new Column("Store_PlanDowngrade_Task","ZCTRANS_ID"),transActionObj.getZctransId(),0);

                        transqry.setCriteria(criteria);
                        Persistence pers = AppCreatorUtil.getPersistence(spaceId);
                        // Failures while reading tasks or cancelling the subscription are logged
                        // here and do not stop the deactivation steps that follow.
                        try {
                            DataObject transObj=pers.get(transqry);
                            if (transObj.containsTable("Store_PlanDowngrade_Task")) {
                                // Any returned task row sends the subscription for this zuid
                                // through processDowngrade as CANCELLED for the space.
                                UpdatePlanBean planBean = UpdatePlanImpl.getInstance(zuid + "");
                                planBean.processDowngrade(spaceId, PricingConstants.SubscriptionMode.CANCELLED);
                            }
                        }catch (Exception e1) {
                            LOGGER.log(Level.SEVERE, "Problem while cancelling the subscription ", e1);
                        }

                    }
                    // zidDetails is used only to log the zid at the end of this branch.
                    ZIDDetails zidDetails = pMmbi.getZIDDetailsByCreatorUserID(creatorUserId);
                    // The space id is itself a zid, so it is resolved to the space's own creator
                    // user id, which both status updates below match on. spaceId is numeric here
                    // because it came from a non-null Long.
                    Long spaceIdCreatorUserId = pMmbi.getCreatorUserIdByZid(Long.valueOf(spaceId));

                    ZIDDetails zidDetailsForSpace = pMmbi.getZIDDetailsByCreatorUserID(spaceIdCreatorUserId);
                    if (zidDetailsForSpace != null) {
                        LOGGER.log(Level.SEVERE,"DELETE_USERS :: getIsMarkedForDeleted - {0}, spaceIdCreatorUserId - {1}",
                                new Object[]{zidDetailsForSpace.getIsMarkedForDeleted(), spaceIdCreatorUserId });
                        // Only when the space's details are found does every Spaceids row for that
                        // creator user id get ACCESS_STATUS 2 and the current time in
                        // milliseconds.
                        UpdateQuery accessStatusUpdateQuery = new UpdateQueryImpl("Spaceids");
                        Criteria criteria = ZCCriteria.get(new Column("Spaceids", "CREATOR_USER_ID"), spaceIdCreatorUserId, 0);
                        accessStatusUpdateQuery.setCriteria(criteria);
                        accessStatusUpdateQuery.setUpdateColumn("ACCESS_STATUS", 2);
                        accessStatusUpdateQuery.setUpdateColumn("ACCESS_STATUS_MODIFIED_TIME", System.currentTimeMillis());
                        AppCreatorUtil.getPersistence("Public").update(accessStatusUpdateQuery);
                    }


                    // GApps_Domain rows are matched on the space's creator user id, like the
                    // Spaceids update above.
                    UpdateQuery domainStatusUpdateQuery = new UpdateQueryImpl("GApps_Domain");
                    Criteria domainCriteria = new Criteria(new Column("GApps_Domain", "SPACE_ID_CREATOR_USER_ID"), spaceIdCreatorUserId, 0);
                    domainStatusUpdateQuery.setCriteria(domainCriteria);
                    domainStatusUpdateQuery.setUpdateColumn("STATUS",GAppsIntegrationUtil.ACCOUNT_CLOSED);
                    AppCreatorUtil.getPersistence("Public").update(domainStatusUpdateQuery);

                    LOGGER.log(Level.SEVERE,"DELETE_USERS :: The user is deactivated " + zidDetails.getZid());
                    // Cached space data is cleared under both the user's zuid and the space id,
                    // the two keys the space was read through above.
                    SpaceUtil.clearCache(zuid);
                    SpaceUtil.clearCache(Long.valueOf(spaceId));
                }

            }
            // Runs for non-platform users that were found, with or without a space, and for
            // platform users that administer no space.
            IAMHandlerUtil.deleteUserFromAdmin(zuid);
		}
		catch(Exception e){
            LOGGER.log(Level.SEVERE,"Problem while deleting the user :: zuid - " + zuid, e);
            String mailMsg = "Problem win IAMHandler.deleteUser :: ";
			LOGGER.log(Level.SEVERE,CreatorExceptionTag.IAMHANDLER_DELETE_USER_ISSUE.toString()+" :: Problem in IAMHandler.deleteUser - "+request.getServerName()+mailMsg,e);
		}
	}
    public void handleGroup(Group group, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
    }
    public void handleOrg(Org org, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
    }
    /**
     * Called with the signed-in user on a request. It branches once, and each branch ends in a
     * return. The order is: null user, on-premise setup, platform-server email update, Zoho Sites
     * form import, email update for userdb=UPDATE, then first-access workspace creation guarded by
     * a chain of early returns. Exceptions are logged with the user's zuid and not rethrown.
     */
    public void handleUser(User user, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
		try {
			if (user==null) {
				return;
			}
	        LOGGER.log(Level.INFO,"PlatformIAMHandler handleUser");
			// On-premise, setup happens only while no Zoho space id is set. Because the condition
			// is an OR, an existing ZC_Account row does not prevent a new row and trial setup when
			// this user still administers no space.
			if(ZohoCreatorUtil.IS_ONPREMISE) {
				if(AppCreatorUtil.getZohoSpaceId() == null)
				{
					SelectQuery zcAccountQuery=new SelectQueryImpl(new Table("ZC_Account"));
					zcAccountQuery.addSelectColumn(new Column("ZC_Account","ZC_ACCOUNT_ID"));
					Persistence pers = AppCreatorUtil.getPersistence();
					DataObject zcAccountDobj = AppCreatorUtil.getPersistence().get(zcAccountQuery);
		            LOGGER.log(Level.SEVERE,"CREATING SCOPE FOR ONPREMISE NOW");
					CreatorUser creatorUser = CreatorUser.getUser(user);
					if(zcAccountDobj == null || zcAccountDobj.isEmpty() || SpaceUtil.getSpaceIdForAdminZuid(Long.valueOf(user.getZuid())) == null) {
						Row zcAccountRow = new Row("ZC_Account");
						zcAccountDobj.addRow(zcAccountRow);
						pers.add(zcAccountDobj);
						SpaceUtil.doTrailUsersRealtedStuff(creatorUser,request);
					}
				}
				// Every on-premise request returns here whether or not setup ran, so none of the
				// cloud branches below apply.
				return;
			}
			else if(DataModelConstants.IS_PLATFORM_SERVER)
			{
				// On a platform server only userdb=UPDATE does anything: it changes the primary
				// email for this host. All other requests return without any workspace handling.
				String action = request.getParameter("userdb");
				if("UPDATE".equals(action))
				{
					ServiceCreatorUtils.changePrimaryEmail(request.getServerName(), user.getPrimaryEmail(), user.getZUID());
				}
				return;
			}

			String zuid = user.getZUID()+"";
			String userdb = request.getParameter("userdb");
			// Zoho Sites form imports return here whenever all three request checks match. A
			// portal is created only when sharedBy is given and names a data space that does not
			// exist yet.
			if(request.getParameter("fromService") != null && request.getParameter("fromService").equals("zohosites") && (request.getRequestURI().contains("/createFormFromExternal.do"))){
				Collaboration c = (Collaboration)BeanUtil.lookup("CollaborationBean");
				if(request.getParameter("sharedBy") != null && !c.dataSpaceExists(request.getParameter("sharedBy"))){
                    LOGGER.log(Level.INFO,"PlatformIAMHandler handleUser Zoho Sites");
					OrgUtil.createPortalForSites(request);
				}
				return;
			}
			else if("UPDATE".equals(userdb)){
				String primaryEmail = user.getPrimaryEmail();
				if(IAMUtil.isValidEmailId(primaryEmail))
				{
					String scopeId = String.valueOf(SpaceUtil.getSpaceIdForAdminZuid(user.getZUID()));
					if(!"null".equals(scopeId) && SpaceUtil.isWorkspaceCreated(user.getZUID())!=0){
						IAMHandlerUtil.updateEmailInGAppsDomainTable(scopeId,primaryEmail);
						IAMHandlerUtil.updateUserIdInReferenceTable(primaryEmail,scopeId);
						// Selects this zuid's MyUsers rows with ROLE "1". Only the first row is
						// updated, and it is also set to CONFIRMATION_STATUS ACCEPTED with the
						// user's current first and last names.
						SelectQuery zuidQuery =new SelectQueryImpl(new Table("MyUsers"));
						zuidQuery.addSelectColumn(new Column("MyUsers","*"));
						Criteria myUsersCrit=new Criteria(new Column("MyUsers","ZUID"),user.getZUID(),0);
						myUsersCrit=myUsersCrit.and(new Criteria(new Column("MyUsers","ROLE"),"1",0));
						zuidQuery.setCriteria(myUsersCrit);
						// A DataAccessException is logged and leaves myUserDO null. That skips the
						// MyUsers and CRM updates but not updateOwnerUserList.
						DataObject myUserDO=null;
						try{
							myUserDO=AppCreatorUtil.getPersistence(scopeId).get(zuidQuery);
						}catch(DataAccessException e){
	                        LOGGER.log(Level.SEVERE,"Error occurred for user + [" +zuid+ "] - "+e.getMessage(),e);
	                    }
						if(myUserDO!=null){
							String oldEmailId = "";
							if(myUserDO.containsTable("MyUsers")){
								Row myUserRow=myUserDO.getFirstRow("MyUsers");
								if(myUserRow!=null){
									// Concatenating with "" turns a null EMAIL_ID into the text
									// "null", which is then logged and passed to the CRM update as
									// the old email. With no row at all, oldEmailId stays empty.
									oldEmailId = myUserRow.get("EMAIL_ID") + "";
									myUserRow.set("EMAIL_ID",primaryEmail);
									myUserRow.set("CONFIRMATION_STATUS","ACCEPTED");
									if (user != null)
									{
										myUserRow.set("FIRST_NAME", user.getFirstName());
										myUserRow.set("LAST_NAME", user.getLastName());
									}
									myUserDO.updateRow(myUserRow);
									AppCreatorUtil.getPersistence(scopeId).update(myUserDO);
								}
							}
							List<String> updateModuleList =new ArrayList<>();
							updateModuleList.add("Registration");
							updateModuleList.add("Potentials");
							LOGGER.log(Level.SEVERE,"[EMAIL UPDATE] oldEmailId :: {0,e} currentEmailId :: {1,e}", new Object[] { oldEmailId, primaryEmail });
							// The CRM EmailId field is updated for the Registration and Potentials
							// modules, passing the old address alongside the new one.
							BusinessUtil.updateCRMField("EmailId", primaryEmail, request, oldEmailId, updateModuleList, false);
						}
					}
					IAMHandlerUtil.updateOwnerUserList(primaryEmail,zuid,null,request);
				}
				else {
                    LOGGER.log(Level.SEVERE,"INVALID_EMAIL :: {0,e}", primaryEmail);
				}
				return;
			}
			// From here the request may create the user's workspace. Each check below returns
			// early when the user already has one, is only a portal user, has a plan, or is on one
			// of the excluded URLs.
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long creatorUserID = pmmb.getCreatorUserIdByZid(Long.parseLong(zuid));
			ZIDDetails zidDetails = null;
			if(creatorUserID !=null) {
				zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
			}

			// A user linked to a space whose workspace is created stops here. zidDetails stays
			// null when the zid has no creator user id, and the flow continues.
			if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && (SpaceUtil.isWorkspaceCreated(user.getZUID())!=0)) {
				return;
			}

			// The account found by primary email must carry this same zuid; otherwise the user is
			// logged as a portal user and nothing is created. A null lookup result also stops
			// here.
			CreatorUser cUser = CreatorUser.getUserByEmail(user.getPrimaryEmail());
			if(cUser == null || cUser.getZUID() !=user.getZUID()) {
                LOGGER.log(Level.SEVERE,"Portal User ZUID :: {0} {1,e}",new Object[] { zuid,user.getPrimaryEmail() });
				return;
			}
			
			// Both flags are overwritten right away. hasNodefaultWorkspace is true when
			// getDefaultWorkspace finds none, and hasOwnWorkspace is true when the user
			// administers a space.
			boolean hasNodefaultWorkspace=Boolean.FALSE;
			boolean hasOwnWorkspace=Boolean.FALSE;
			hasNodefaultWorkspace=(SpaceUtil.getDefaultWorkspace(zuid)==null?true:false);
			hasOwnWorkspace = (SpaceUtil.getSpaceIdForAdminZuid(Long.parseLong(zuid))==null?false:true);

			// A user who already has a default workspace never gets a new scope.
			if(!hasNodefaultWorkspace) {
				return;
			}
			
			ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(user.getZUID());
			// Service-org membership is computed before the plan check but used only later, in the
			// redirect-URL test and in the final URL exclusion list.
			boolean isSorgMember = false;
			if(SpaceUtil.isServiceOrgMember(user.getPrimaryEmail()))
			{
				isSorgMember = true;
			}
			// A plan already recorded for this zuid also stops creation.
			if(zuidVsPlanNew.isPresent()){
				return;
			}
			
			// Runs for every user that reaches this point, before the URL checks that may still
			// return.
			AppCreatorUtil.newUpdateInvitedDetailsfromPublicDb(user.getPrimaryEmail(), zuid);
			if(SpaceUtil.REDIRECT_URLS.contains(request.getRequestURI()) && !isSorgMember) {
				if(SpaceUtil.isInvitedBySingleOrgUser(user.getPrimaryEmail())){
					return;
				}
				else if(GAppsIntegrationUtil.isGAppsUser()){
					String domainName = user.getPrimaryEmail().split("@")[1];
					ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
					if(zcDomain!=null && zcDomain.isDomain()) {
						return;
					}
				}
			}
			
			// A C6 signup URL blocks creation unless its plan parameter names a C5 signup plan; in
			// that case the request is treated like any other. Any exception here, such as a
			// non-numeric plan, is logged and leaves the flag true.
			boolean isC6SignupUrl = SpaceFilter.c6SignupUrls.contains(request.getRequestURI());
			
			if(isC6SignupUrl) {
				String plan = request.getParameter("plan");
				if(plan != null) {
					try {
						PlanConfig planConfig = Config.getPlanDetails(Integer.valueOf(plan));
						LOGGER.log(Level.SEVERE,"PIAM {0}",planConfig.getPlanNo());
						if(planConfig != null && SignupUtil.isC5SignUpPlan(planConfig.getPlanNo())) {
							isC6SignupUrl = false;
						}
					}catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"Issue while parsing plan {0}",e);
					}
				}
			}

			String requestURI = request.getRequestURI();
			// A signup-restricted URL is only logged here; the condition below is what blocks
			// creation for it.
			boolean isSignupRestrictedURL = SignupUtil.isSignupRestrictedURL(requestURI);
			if(isSignupRestrictedURL){
                LOGGER.log(Level.SEVERE,"First request from SignupRestrictedURL Request URI - {0} ZUID - {1}",new String[] { requestURI,user.getZuid() });
			}
			// Any match returns without creating a scope. The matches are: owning a space, a
			// restricted or C6 signup URL, service-org membership, or one of the listed paths. The
			// paths are compared exactly, except /adminapi/v1/, which matches by prefix, and the
			// two fields paths, which ignore case.
			if(hasOwnWorkspace || isSignupRestrictedURL || isC6SignupUrl
			|| "/~za~/zohocreator/vfields".equalsIgnoreCase(request.getRequestURI()) || "/~za~/zohocreator/ufields".equalsIgnoreCase(request.getRequestURI()) 
					|| request.getRequestURI().equals("/getApps.do") || request.getRequestURI().startsWith("/adminapi/v1/") 
					|| "/userhome/setupaccount".equals(request.getRequestURI()) || "/ediscovery/backupAccount".equals(request.getRequestURI())
					|| "/ediscovery/downloadBackedupAccount".equals(request.getRequestURI())
					|| "/ediscovery/restoreAccount".equals(request.getRequestURI())
					|| "/getallapps.do".equals(request.getRequestURI())|| "/joinOrCreate.do".equals(request.getRequestURI()) || "/ConfirmUser.do".equals(request.getRequestURI()) || "/AcceptInvite.do".equals(request.getRequestURI())|| "/logoutpage.jsp".equals(request.getRequestURI())|| "/platform/home/index".equals(request.getRequestURI()) || "/userinfo.do".equals(request.getRequestURI()) || "/_zohoone_/zohandler".equals(request.getRequestURI())
					|| "/api/v2/applications".equals(request.getRequestURI()) || isSorgMember)
			{
				return;
			}
			else
			{
				// canCreateCreatorAccount returns null when the user may get a Creator account.
				// Any other value is a URL, and the response is redirected there instead of
				// creating the scope.
				String errorRedirectURL=ZohoOneCreatorUtil.canCreateCreatorAccount(user.getZUID());
				if(errorRedirectURL == null) {
                    LOGGER.log(Level.SEVERE,"CREATING SCOPE NOW");
					CreatorUser creatorUser = CreatorUser.getUser(user);
					SpaceUtil.doTrailUsersRealtedStuff(creatorUser,request);
				}
				else {
					response.sendRedirect(errorRedirectURL);
				}
				return;
			}
		} catch(Exception ee) {
            LOGGER.log(Level.SEVERE,"Error :: ",ee);
			// user is non-null in this handler, since a null user returns at the top of the try
			// before anything can throw.
			long zuid=-1;
			if(user.getZUID()!=-1) {
				zuid=user.getZUID();
			}
			String mailMsg = "Problem in IAMHandler.handleUser :: "+zuid;
			LOGGER.log(Level.SEVERE,CreatorExceptionTag.IAMHANDLER_HANDLE_USER_ISSUE.toString() + " :: Problem in IAMHandler.handleUser - " + request.getServerName() + mailMsg, ee);
		}
    }

    /**
     * Returns the zsoid of the service org this request belongs to, or null. The Zoho One handler
     * URL always gets null. On a platform server that is not a service-creator host, the org comes
     * from getServiceOrg. Otherwise a portal name is derived from the request and matched against
     * the given orgs. A null serivceOrgs array or any exception gives null.
     */
    public String getCurrentServiceOrg(HttpServletRequest request,ServiceOrg[] serivceOrgs) throws IAMException {
		
		 if(request.getRequestURI().equals("/_zohoone_/zohandler")){
            LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: OneZoho Call - Returning NULL!");
			return null;
		}
		
		if(DataModelConstants.IS_PLATFORM_SERVER && !ServiceCreatorUtils.SERVICE_CREATOR_SERVER_NAMES.contains(request.getServerName()))
		{
			ServiceOrg serviceOrg = getServiceOrg(request);
			return serviceOrg != null ? serviceOrg.getZsoid() : null;
		}
		
	    if (serivceOrgs!=null) {
	        String portalName = null;
	        try {
	        	// The sharedBy request attribute wins over the parameter of the same name; later
	        	// rules below may replace it.
	        	portalName=(String)request.getAttribute("sharedBy");
	        	portalName=portalName==null?request.getParameter("sharedBy"):portalName;
	        	String url = request.getRequestURI();
	        	// Install URLs ignore sharedBy and use the screen name of the space the current
	        	// user administers.
	        	if(url.equals("/install.do")||url.equals("/userhome/installApp")||url.equals("/userhome/confirmInstall")) {
	        		Long spaceId = SpaceUtil.getSpaceIdForAdminZuid(CreatorIAMUtil.getCurrentUser().getZUID());
	        		portalName = SpaceUtil.getScreenNameFromZid(spaceId);
	        	}
	        	else if(url.equals("/installApplication.do")||url.equals("/userhome/installApplication")) {
	        		// For installApplication the clientSharedByDisp parameter wins over the
	        		// attribute, and the user's own space name is the fallback.
	        		portalName=request.getParameter("clientSharedByDisp")!=null?request.getParameter("clientSharedByDisp"):(String)request.getAttribute("clientSharedByDisp");
	        		if(portalName==null) {
	        			Long spaceId = SpaceUtil.getSpaceIdForAdminZuid(CreatorIAMUtil.getCurrentUser().getZUID());
	            		portalName = SpaceUtil.getScreenNameFromZid(spaceId);
	        		}
	        	}
	        	
	        	// For API v2 paths the first segment after /api/v2 is the portal:
	        	// "/api/v2/acme/report/x" becomes "/acme/report/x", which yields "acme". A path
	        	// with nothing after /api/v2 throws NoSuchElementException, which ends in null.
	        	if(url.contains("api/v2"))
	        	{
	        		StringTokenizer urlSplits = new StringTokenizer(url.replace("/api/v2", ""), "/");
	        		portalName = urlSplits.nextToken();
	        	}
	            
                LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: portalName from reruest - {0,e}",new Object[] { portalName });
	            
	            // A missing or numeric portal name is rebuilt from the first path segment. Under
	            // userhome, appbuilder or app, the second segment is used, and it is kept only
	            // when its ZIDDetails have type 1; otherwise it becomes null. For example,
	            // "/userhome/acme/home" gives "acme". Any other first segment is kept as is, which
	            // is how "adminapi" reaches the next step.
	            if(portalName==null || NumberUtils.isNumber(portalName)) {
	            	
	            	String reqUri = request.getRequestURI();
                    LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: RequestURI - {0,e}",new Object[] { reqUri });
	            	
	                StringTokenizer urlSplits=new StringTokenizer(reqUri,"/");
	                PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
	                Long creatorUserId = null;
	                if(urlSplits.hasMoreTokens()){
	                    portalName = urlSplits.nextToken();
	                    if ("userhome".equals(portalName) || "appbuilder".equals(portalName) || "app".equals(portalName)) {
	                        portalName = urlSplits.hasMoreTokens() ? urlSplits.nextToken() : "";
	                        creatorUserId = pMmbi.getCreatorUserIdByScreenName(portalName);
		            		ZIDDetails zidDetails = creatorUserId != null ? pMmbi.getZIDDetailsByCreatorUserID(creatorUserId) : null;
		            		
		            		if(zidDetails != null && zidDetails.getType() == 1)
		    	        	{
                                LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: Final portalName - {0,e}",new Object[] { portalName });
		            		}else{
                                portalName = null;
		            		}
	                    }
	                }
	            }

	            // For "/adminapi/v1/orgs/123/users" the id is "123". If 123 is not a known zid, it
	            // is mapped through getCreatorServiceOrgId and looked up again. When a creator
	            // user is found, the portal becomes that space's screen name; otherwise portalName
	            // stays "adminapi". A non-numeric id throws and gives null.
	            if("adminapi".equals(portalName)) {
	                String requestUri=request.getRequestURI();
	                if(requestUri!=null&&requestUri.indexOf("/adminapi/v1/orgs/")!=-1){
	                    String spaceId=null;
	                    String orgUriSubString = "/adminapi/v1/orgs/";
	                    requestUri=requestUri.replace(orgUriSubString,"");
	                    if(requestUri.indexOf("/")!=-1){
	                        spaceId=requestUri.substring(0,requestUri.indexOf("/"));
	                    }else{
	                        spaceId=requestUri;
	                    }
	                    if(spaceId!=null){

	                        PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
	                        Long creatorUserId =pmmb.getCreatorUserIdByZid(Long.valueOf(spaceId));
	                        if(creatorUserId==null){
	                            spaceId= ZohoOneAPIUtil.getCreatorServiceOrgId(spaceId);
	                            creatorUserId=pmmb.getCreatorUserIdByZid(Long.valueOf(spaceId));
	                        }
	                        if(creatorUserId!=null){
	                            portalName=SpaceUtil.getScreenNameFromZid(spaceId);
	                        }
	                   
	                    }
	                }
	            }

                LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: portalName to check - {0,e}",new Object[] { portalName });
	            // The first enabled org that has a domain for portalName wins, so array order
	            // decides between several matches.
	            if(portalName!=null) {
	                for(ServiceOrg serviceOrg:serivceOrgs) {
	                    if(serviceOrg.isEnabled()&&serviceOrg.isDomainExists(portalName)){
                            LOGGER.log(Level.INFO,"IAMHandeler getCurrentServiceOrg :::: return serviceOrg - {0,e}",new Object[] { serviceOrg });
	                        return serviceOrg.getZsoid();
	                    }
	                }
	            }
	        }
	        catch(Exception ex) {
                LOGGER.log(Level.SEVERE,"IAMHandeler getCurrentServiceOrg :::: "+ex.getMessage());
	        }
	    }
	    return null;
    }
    /**
     * This and the next two hooks, for pre-close, app account deletion and parent-account users,
     * do nothing.
     */
    public void handlePreCloseAction(String requestid, String soid,Properties closeAcc) throws IAMException {
    }

    public void deleteAppAccount(String soid, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IAMException {
    }

    public void handleUserInParentAccount(String soid, org.json.JSONObject userJson) throws IAMException{
    }

    /**
     * Reads {"zids":["123",...]} and returns {"zidData":[{"zid":"123","data":"true"}]}, with data
     * "true" only when isWorkspaceCreated returns exactly 1. Other non-zero values, which
     * deleteUser and handleUser count as created, report "false" here. One zid that fails to parse
     * makes the whole call return null rather than a partial list.
     */
    public org.json.JSONObject getOrgInformation(org.json.JSONObject jsonObject) throws IAMException{
		try{
			JSONArray zidDataArray = new JSONArray();
			JSONArray zidArray = jsonObject.getJSONArray("zids");
			for(int i = 0; i < zidArray.length(); i++){
				Long zid = Long.parseLong(zidArray.getString(i));
				JSONObject zidDataObj = new JSONObject();
				zidDataObj.put("zid", zid.toString());
				zidDataObj.put("data", String.valueOf(1 == SpaceUtil.isWorkspaceCreated(zid)));
				
				zidDataArray.put(zidDataObj);
			}
			
			// A new object is built for the reply; the caller's JSON object is not modified.
			jsonObject = new JSONObject();
			jsonObject.put("zidData", zidDataArray);
			return jsonObject;
		}catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while getting Org info",e);
		}
        return null;
    }

    /**
     * Always reports that the ZOID was not updated.
     */
    public boolean updateZOID(String fromZoid, String toZoid) throws IAMException {
            return false;
    }
	
	/**
	 * Resolves the service org for a custom-domain request on a platform server. The host's custom
	 * domain gives the developer space, and its first label gives the developer app; for
	 * "shop.example.com" the subdomain is "shop". The app's service clients then give the current
	 * user's service account contact. The account's link name must belong to a user whose
	 * ZIDDetails type is 12, and its scope zaid is then looked up as a BOOKINGS-type service org.
	 * Any failure along the chain is logged and yields null.
	 */
	private ServiceOrg getServiceOrg(HttpServletRequest request)
	{
		try{
			String serverName = PlatformUtil.getServerName(request);
			ZIDDetails devZIDDetails = PublicUserMetaManagerBeanImpl.getInstance().getZIDDetailsForZCCustomDomain(serverName);
			String devSpaceId = String.valueOf(devZIDDetails.getZid());
			String subdomain = serverName.split("\\.")[0];
			Long devAppId = ServiceCreatorUtils.getDevAppIdBySubdomain(devSpaceId, subdomain);
			ServiceCreatorBean devSCBean=(ServiceCreatorBean) BeanUtil.lookup("ServiceCreatorBean",devSpaceId);
			ZCService zcservice=devSCBean.getService(devAppId);
			ZCServiceClients zcserviceClients=devSCBean.getZCServiceClients(zcservice.getServiceId());
			
			// The contact is first matched by zuid with status 1, then by the active contact for
			// the user's primary email.
			Optional<Service_Account_Contact> serviceAccountContact = zcserviceClients.getServiceAccountContactbyStatus(CreatorIAMUtil.getCurrentUser().getZUID(), 1);
			if(!serviceAccountContact.isPresent())
			{
				serviceAccountContact = zcserviceClients.getActiveServiceAccountContact(CreatorIAMUtil.getCurrentUser().getPrimaryEmail());
			}
			LOGGER.log(Level.SEVERE,"[CREATOR PLATFORM] - serviceAccountContact present {0}",serviceAccountContact.isPresent());
			if(!serviceAccountContact.isPresent()){
				return null;
			}
			Service_Account serviceAccount =zcserviceClients.getServiceAccountEntity(serviceAccountContact.get().getServiceAccountId());
			String screenName = serviceAccount.getAccountIdBean().getLinkName();
			PublicUserMetaManagerBean pmbi = PublicUserMetaManagerBeanImpl.getInstance();
            Long creatorUserId = pmbi.getCreatorUserIdByScreenName(screenName);
			ZIDDetails clientAdminZIDDetails = pmbi.getZIDDetailsByCreatorUserID(creatorUserId);
			if(clientAdminZIDDetails.getType() != 12){
				return null;
		    }
			Long zsoid = serviceAccount.getAccountIdBean().getScopeZaid();
			ServiceOrg serviceOrg = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrg(AccountsConstants.ServiceOrgType.BOOKINGS.getType(),zsoid); 
            LOGGER.log(Level.SEVERE,"Service Creator - currentServiceOrg = {0}",serviceOrg);
			return serviceOrg;
		}catch(Exception e){
            LOGGER.log(Level.SEVERE,"Creator Platform - IAMHandeler getCurrentServiceOrg",e);
        }
		return null;
	}

	/**
	 * Reports org_status SUCCESS or FAILURE for an org tied to the space the zuid administers. A
	 * bundle org of account type CREATORPLUS succeeds only when the Creator-type Zoho One org of
	 * that space has the same id. Any other org, including one whose bundle lookup failed,
	 * succeeds when a service org exists for the space. Any exception leaves FAILURE.
	 */
	@Override
	public JSONObject getOrgCreationInfo(String orgId, String zuid) throws IAMException {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("org_status", "FAILURE");
			Long zuidLong = Long.valueOf(zuid);
			Long spaceId = SpaceUtil.getSpaceIdForAdminZuid(zuidLong);
			ZohoOneOrg zoOrg = null;
			try
			{
			// A failed lookup is logged at INFO and treated as not being a bundle org, leaving
			// zoOrg null.
			zoOrg = com.zoho.zohoone.ZohoOneAPIUtil.getZohoOneOrgByOrgId(Long.valueOf(orgId));
			} catch (Exception e) {
                LOGGER.log(Level.INFO,"PlatformIAMHandler - getOrgCreationInfo -  Not a Bundle Org {0}",orgId);
			}
			if(zoOrg != null && zoOrg.getAccountType().equals("CREATORPLUS"))
			{
                LOGGER.log(Level.SEVERE,"PlatformIAMHandler - getOrgCreationInfo -  zoOrg CREATORPLUS : {0,e}",zoOrg.getOrgId());
				ZohoOneOrg zoneOrg = com.zoho.zohoone.ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), Long.valueOf(spaceId));
				if(zoneOrg != null)
				{
	                LOGGER.log(Level.SEVERE,"PlatformIAMHandler - getOrgCreationInfo -  zoOrg CREATOR : {0,e}",zoneOrg.getOrgId());
					String zoneOrgId = String.valueOf(zoneOrg.getOrgId());
					// The ids are compared as strings: the Creator org id is turned into text and
					// must equal orgId exactly, so an orgId of "0123" does not match 123.
					if(zoneOrgId.equals(orgId))
			        {
						resultJson.put("org_status", "SUCCESS");
			        }
				}
			}
			else if(SpaceUtil.isServiceOrgExists(spaceId))
			{
				resultJson.put("org_status", "SUCCESS");
			}
			
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - getOrgCreationInfo -  spaceId : {0,e}",spaceId);
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - getOrgCreationInfo",e);
			resultJson.put("org_status", "FAILURE");
		}
        LOGGER.log(Level.SEVERE,"PlatformIAMHandler - getOrgCreationInfo - orgId : {0,e} zuid : {1,e} resultJSON : {2}",new Object[] { orgId,zuid,resultJson });
		return resultJson;
	}
	
	/**
	 * Both SAML account-creation hooks return null without reading their arguments.
	 */
	@Override
	public JSONObject handlePreSAMLAccountCreation(String zaid, String zaaid, String emailId, String authdomain) 
	{
		return null;
	}

	@Override
	public JSONObject handlePostSAMLAccountCreation(String zaid, String zaaid, String zuid, JSONObject jitAttr) {
		return null;
	}

	/**
	 * Checks whether closing this member leaves a critical user. The checks run in order: the user
	 * and the space must both resolve to creator user ids, and C6 accounts answer
	 * ERROR_NOT_IMPLEMENTED. A super admin is never listed. Any other user who is an application
	 * owner is returned as the single critical user, with the CRITICAL_USER_ADMIN code. A
	 * non-numeric zuid or soid, or any other exception, gives ERROR_ON_PROCESSING.
	 */
	@Override
	public JSONObject preCloseMembersCheck(String requestId, String soid, AccountCloseType type, String zuid) throws IAMException {
		try
		{
			// The ZID type is only logged; it does not change any of the checks.
			String zidType = type.getZIDType();
            LOGGER.log(Level.SEVERE,"preCloseMembersCheck - REQUESTID :: {0}, call invoked for ZUID :: {1}, SOID :: {2}, ZIDTYPE :: {3}",new Object[]{requestId, zuid, soid, zidType});
			
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long zuidCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(zuid));
			if(zuidCreatorUserId == null){
                LOGGER.log(Level.SEVERE,"preCloseMembersCheck :: User doesn't exist");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_USER);
			}
			Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(soid));
			if(spaceIdCreatorUserId == null){
                LOGGER.log(Level.SEVERE,"preCloseMembersCheck :: Invalid Space");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_ACCOUNT);
			}
			
			Boolean isC6Account = SpaceUtil.isC6Account(Long.valueOf(soid));
			if (isC6Account)
			{
			    return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
			}
			
			
			ZohoCreatorBean zohoCreatorBean = AppCreatorUtil.getZohoCreatorBean(soid);
			Boolean isSuperAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid));
			
			List<String> criticalUsers = new ArrayList<>();
			if (!(isSuperAdmin))
			{
				// checking this admin is present in applicationOwner table.
				Long userId = zohoCreatorBean.getUserIdFromZuid(Long.valueOf(zuid));
				Boolean isApplicationOwner = zohoCreatorBean.isApplicationOwner(userId);
				
				if(isApplicationOwner)
				{
					criticalUsers.add(zuid);
				}			
			}
			
			if(criticalUsers != null && !criticalUsers.isEmpty())
			{
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonResponse = CloseAccountUtil.constructResponseJSON(StatusCode.PRE_CHECK_MEMBERS_CRITICAL_USERS);
				CloseAccountUtil.addUsersInJson(jsonObject, criticalUsers, StatusCode.CRITICAL_USER_ADMIN, "User is App Admin");
				jsonResponse.put("critical_users", jsonObject);
				return jsonResponse;
			}
		}
		catch(Exception exception)
		{
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - preCloseMembersCheck - ZUID :: {0}, SOID :: {1}, EXCEPTION :: {2}",new Object[]{zuid, soid, exception});
			return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_ON_PROCESSING);
		}
		return CloseAccountUtil.constructResponseJSON(StatusCode.PRE_CHECK_MEMBERS_NO_CRITICAL_USER);
	}

	/**
	 * Answers whether the space can be closed. Unknown spaces and C6 accounts are rejected as in
	 * preCloseMembersCheck. A paid plan from fetchPlanNumber returns
	 * PRE_CHECK_CANCEL_SUBSCRIPTION, and anything else returns PRE_CHECK_ACC_CAN_CLOSE.
	 */
	@Override
	public JSONObject preCloseAccountCheck(String requestId, String soid) throws IAMException {
		try
		{
            LOGGER.log(Level.SEVERE,"preCloseAccountCheck - REQUESTID :: {0}, call invoked for SOID :: {1}",new Object[]{requestId, soid});
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(soid));
			if(spaceIdCreatorUserId == null){
                LOGGER.log(Level.SEVERE,"preCloseAccountCheck :: Invalid Space");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_ACCOUNT);
			}
			
			Boolean isC6Account = SpaceUtil.isC6Account(Long.valueOf(soid));
			if (isC6Account)
			{
			    return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
			}
			
			AccountDeletion accountDeletionBean = AccountDeletionImpl.getInstance(soid);
			Integer planNumber = accountDeletionBean.fetchPlanNumber();
			Boolean isPaidPlan = AccountProfile.isPaidPlan(planNumber);
			
			if(isPaidPlan)
			{
				return CloseAccountUtil.constructResponseJSON(StatusCode.PRE_CHECK_CANCEL_SUBSCRIPTION);
			}
		}
		catch(Exception exception)
		{
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - preCloseAccountCheck - SOID :: {0}, EXCEPTION :: {1}",new Object[]{soid, exception});
			return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_ON_PROCESSING);
		}
		return CloseAccountUtil.constructResponseJSON(StatusCode.PRE_CHECK_ACC_CAN_CLOSE);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void handlePreCloseMembers(String requestId, String soid, AccountCloseType type, String zuid) throws IAMException {
	}

	/**
	 * Removes one member from the space after the same user, space and C6 checks as
	 * preCloseMembersCheck. For a super admin nothing is deleted, yet CLOSE_MEMBERS_SUCCESS is
	 * still returned.
	 */
	@Override
	public JSONObject closeMembers(String requestId, String soid, AccountCloseType type, String zuid) throws IAMException {
		try
		{
			String zidType = type.getZIDType();
            LOGGER.log(Level.SEVERE,"closeMembers - REQUESTID :: {0}, call invoked for ZUID :: {1}, SOID :: {2}, ZIDTYPE :: {3}",new Object[]{requestId, zuid, soid, zidType});
			
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long zuidCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(zuid));
			if(zuidCreatorUserId == null)
			{
                LOGGER.log(Level.SEVERE,"closeMembers :: User doesn't exist");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_USER);
			}
			Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(soid));
			if(spaceIdCreatorUserId == null)
			{
                LOGGER.log(Level.SEVERE,"closeMembers :: Invalid Space");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_ACCOUNT);
			}
			
			Boolean isC6Account = SpaceUtil.isC6Account(Long.valueOf(soid));
			if (isC6Account)
			{
			    return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
			}
			
			ZohoCreatorBean zohoCreatorBean = AppCreatorUtil.getZohoCreatorBean(soid);
			Boolean isSuperAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid));
			List<String> closeMembersFailed = new ArrayList<>();
			try
			{
				if(!(isSuperAdmin))
				{
					// The handler is built for a single, non-bulk delete. userId and emailId are
					// read once before the first deletion step and reused by every later step.
					Boolean isBulkDelete = false;
					AccountDeletion accountDeletionBean = AccountDeletionImpl.getInstance(soid);
					ADUsersHandler adUsersHandler = ADUsersHandler.getInstance(Long.valueOf(soid), isBulkDelete);
					
					Long userId = zohoCreatorBean.getUserIdFromZuid(Long.valueOf(zuid));
					String emailId = zohoCreatorBean.getEmailFromZuid(Long.valueOf(zuid));
					
					// The steps run in this order: the ADUsersHandler delete, the userId-dependent
					// tables, the service-org member entry, then the MyUsers entity. A failure in
					// any of them lands in the catch below, which does not revert the steps
					// already done.
					adUsersHandler.delete(Long.valueOf(zuid), emailId, isSuperAdmin);
					accountDeletionBean.deleteUserIdDependentTables(userId);
					SpaceUtil.updateOrDeleteServiceOrgMembers(Long.valueOf(soid), "delete", new Long[]
					{ Long.valueOf(zuid) }, 0, null);
					accountDeletionBean.updateMyUsersEntity(userId, emailId);
				}
			}
			catch(Exception exception)
			{
                LOGGER.log(Level.SEVERE,"closeMembers FAILED - ZUID :: {0}, EXCEPTION :: {1}",new Object[]{zuid, exception});
				closeMembersFailed.add(String.valueOf(zuid));
			}
			
			if(closeMembersFailed != null && !closeMembersFailed.isEmpty())
			{
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonResponse = CloseAccountUtil.constructResponseJSON(StatusCode.CLOSE_MEMBERS_FAILED);
				CloseAccountUtil.addUsersInJson(jsonObject, closeMembersFailed, StatusCode.CLOSE_MEMBERS_FAILED_USERS, "Close User Failed");
				jsonResponse.put("users_not_closed", jsonObject);
				return jsonResponse;
			}
		}
		catch(Exception exception)
		{
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - closeMembers - ZUID :: {0}, SOID :: {1}, EXCEPTION :: {2}",new Object[]{zuid, soid, exception});
			return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_ON_PROCESSING);
		}
		return CloseAccountUtil.constructResponseJSON(StatusCode.CLOSE_MEMBERS_SUCCESS);
	}

	/**
	 * Schedules the account close instead of doing it inline. After the space and C6 checks,
	 * createCloseAccountSchedule decides the reply: true gives IN_PROGRESS. False or any exception
	 * gives CLOSE_ACCOUNT_FAILED, unlike the other close methods, which answer exceptions with
	 * ERROR_ON_PROCESSING.
	 */
	@Override
	public JSONObject closeAccount(String requestId, String soid) throws IAMException {
		try
		{
            LOGGER.log(Level.SEVERE,"closeAccount - REQUESTID :: {0}, call invoked for SOID :: {1}",new Object[]{requestId, soid});
			
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(Long.valueOf(soid));
			if(spaceIdCreatorUserId == null)
			{
                LOGGER.log(Level.SEVERE,"closeAccount :: Invalid Space");
				return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NO_SUCH_ACCOUNT);
			}
			
			Boolean isC6Account = SpaceUtil.isC6Account(Long.valueOf(soid));
			if (isC6Account)
			{
			    return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
			}

			AccountDeletion accountDeletionBean = AccountDeletionImpl.getInstance(soid);
			Boolean isScheduleCreated = accountDeletionBean.createCloseAccountSchedule(soid, requestId);
			if(isScheduleCreated)
			{
				return CloseAccountUtil.constructResponseJSON(StatusCode.IN_PROGRESS); 
			}
		}
		catch(Exception exception)
		{
            LOGGER.log(Level.SEVERE,"PlatformIAMHandler - closeAccount - SOID :: {0}, EXCEPTION :: {1}",new Object[]{soid, exception});
		}
		return CloseAccountUtil.constructResponseJSON(StatusCode.CLOSE_ACCOUNT_FAILED);
	}

	/**
	 * Bulk member and account deletion always answer ERROR_NOT_IMPLEMENTED without reading their
	 * arguments.
	 */
	@Override
	public JSONObject deleteMembers(String requestId, String soid) throws IAMException {
		return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
	}

	@Override
	public JSONObject deleteAccount(String requestId, JSONArray soids) throws IAMException {
		return CloseAccountUtil.constructResponseJSON(StatusCode.ERROR_NOT_IMPLEMENTED);
	}
}
