/*
 * Serves the account settings and pricing pages. updateViewModel checks that the caller may open
 * settings, then setReqAttributesBasedOnRequestType picks a branch from the ZDBACTION parameter
 * and puts plan, add-on, user, audit-log or backup data on the request for the view to render.
 * processEvent and processEventInTxn handle posted actions such as plan changes, trials,
 * rebranding, license registration and user-list export, and write a plain status string or JSON
 * to the response. User listings share one path: constructPatternCriteria turns the raw filter
 * into comma-separated LIKE patterns, constructWhereCriteria turns those into an OR'ed SQL
 * fragment, and the paging helpers fetch one page of users or databases.
 */
package com.adventnet.zoho.payments;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.domain.ZRDomainActionController;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

/**
 * ZDBPricingController for handling all pricing related actions
 *
 */

@SuppressWarnings("unchecked")
public class ZDBPricingController extends TxnViewController implements ZDBPricingConstants, JavaScriptConstants, ZDBPaymentErrorCodes, ZDBCommonErrorCodes,SQLQueryColConstants , ConnectorConstants {

	/**
	 * Builds the request attributes for a settings page render. Access checks run first, so a
	 * refused caller gets a ZDBException before any attribute is set or any plan data is read.
	 */
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		// The same servlet request is used two ways: wrapped as a ZDBRequest for parameter parsing
		// and lookups, and raw for setting attributes the view reads.
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		HttpServletRequest request = viewCtx.getRequest();
		// An explicit soid parameter must equal the service org id looked up for the caller's
		// ZUID; a mismatch is refused, so a user cannot open another org's settings by editing the
		// URL. Without the parameter this check is skipped.
		Long soidParam = req.getOptionalLongParam("soid");
		if(soidParam != null && ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID()).longValue() != soidParam.longValue()){
			throw new ZDBException(ZDBSecurityErrorCodes.USER_NOT_ALLOWED_TO_ACCESS_SETTINGS_PAGE, null, null);
		}
		// A lookup result of -9753 is refused as well, whether or not soid was passed.
		if(ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID()).longValue() == -9753L){
			throw new ZDBException(ZDBSecurityErrorCodes.USER_NOT_ALLOWED_TO_ACCESS_SETTINGS_PAGE, null, null);
		}
		String zdbAction = req.getRequiredParam("ZDBACTION");
		long zuId = ZDBSecurityAPI.getZUID();

		//start of whitelabel Rebranding
		if(zdbAction.equals("WHITELABELREBRANDING")){
			ZRDomainActionController.authorizeForWLAdmin(zuId,req);
		}
		//end of whitelabel Rebranding
		setReqAttributesBasedOnRequestType(zuId, zdbAction, req,request);
	}

	/**
	 * Dispatches on zdbAction and fills request attributes for the matching settings view. The
	 * lines before the if/else chain run for every action; an action that matches no branch still
	 * gets those common attributes and IAMSERVERURL. Only the PricingPlan redirect and the BACKUP
	 * early exit return before the end.
	 */
	private void setReqAttributesBasedOnRequestType(long zuId, String zdbAction, ZDBRequest req, HttpServletRequest request) throws Exception {

		// A customer counts as paid only when the plan is not free and the user is not on a trial;
		// a trial of a paid plan is therefore not paid.
		boolean isPaidCust = !ZDBPaymentAPI.isFreePlan(zuId, req) && !ZDBTrialUser.isTrialUser(zuId, req) ? Boolean.TRUE : Boolean.FALSE;
		request.setAttribute("ISPAIDCUSTOMER", isPaidCust);
		request.setAttribute("LANDINGPAGE", "ZDBPricing");

		// Each connector flag comes in two steps: fetch the connector group's common info, then
		// ask it whether the specific service is enabled for this request. All flags are worked
		// out up front so the branches below can reuse them, even on pages that show none of them.
		ConnectorCommonInfo cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZENDESK.getGroup());
		boolean isZendeskIntegEnabled = cci.isEnabled(req, ConnectorService.ZENDESK.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.CREATOR.getGroup());
		boolean isCreatorIntegEnabled = cci.isEnabled(req, ConnectorService.CREATOR.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.GAD.getGroup());
		boolean isGADAddonAllowed = cci.isEnabled(req, ConnectorService.GAD.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.RECRUIT.getGroup());
		boolean isRecruitIntegEnabled = cci.isEnabled(req, ConnectorService.RECRUIT.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.MCHIMP.getGroup());
		boolean isMChimpIntegEnabled = cci.isEnabled(req, ConnectorService.MCHIMP.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZCAMPAIGNS.getGroup());
		boolean isZCampaignsIntegEnabled = cci.isEnabled(req, ConnectorService.ZCAMPAIGNS.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZBOOKS.getGroup());
		boolean isZBooksEnabled = cci.isEnabled(req, ConnectorService.ZBOOKS.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.QUICKBOOKS.getGroup());
		boolean isQBooksEnabled = cci.isEnabled(req, ConnectorService.QUICKBOOKS.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.XERO.getGroup());
		boolean isXeroEnabled = cci.isEnabled(req, ConnectorService.XERO.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.SURVEYMONKEY.getGroup());
		boolean isSMIntegEnabled = cci.isEnabled(req, ConnectorService.SURVEYMONKEY.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.TW.getGroup());
		boolean isTWEnabled = cci.isEnabled(req, ConnectorService.TW.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZOHODESK.getGroup());
		boolean isZDeskIntegEnabled = cci.isEnabled(req, ConnectorService.ZOHODESK.getService());

		cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZOHOPEOPLE.getGroup());
		boolean isZPeopleEnabled = cci.isEnabled(req, ConnectorService.ZOHOPEOPLE.getService());

                // Org name shown on every settings page, looked up by the caller's service org id
                // and the ZAID of the current solution taken from the request.
                request.setAttribute("ZDB_ORG_NAME", ZDBServiceOrgAPI.getServiceOrgName(ZDBServiceOrgAPI.getIfZsoIdExist(zuId),ZASolutionUtil.getCurrentZASolution(request).getZAID()));
		request.setAttribute("IS_SETTINGS" , "true");
		if(zdbAction.equals("USERPLANDETAILS"))
		{
			// userPlanDet[0] must be a Long plan id; a different type there fails at the cast
			// below with ClassCastException.
			Object[] userPlanDet = (Object[])ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
			Object[] currentUserDet = ZRResource.getUserResourcesInfo(zuId);
			Object[] deActivatedDet = (Object[])ZDBPaymentAPI.getDeActFeaturesCount(zuId, req);
			int schCount = ZDBPaymentAPI.getUserSchImpCount(zuId);
			Float apiUnitsCount = ZDBFrequencyAPI.getAPIUnitsSpent(zuId, req);
			long userPlanId = ((Long)userPlanDet[0]).longValue();
			String userPlanName = (String)ZDBPaymentCache.getPlanName(userPlanId);
			double userPlanCost = ZDBPaymentCache.getPlanCost(userPlanId);
			int planIndex = ZDBPaymentAPI.getPlanIdIndex(userPlanId);
			long crtdTime = ZDBZIDUtil.getUserRegTime(zuId);
			String crtdTimeStr = ZDBPaymentUtil.getReportsCreatedDateString(crtdTime);
			boolean isTrialUser = ZDBTrialUser.isTrialUser(zuId,req);
			String addOnDet = ZDBPaymentAPI.getUserAddOnsAsString(zuId, req, false);
			HashMap cntrDets = ZDBPaymentAPI.getUserConnectorDetails(zuId, req);

			boolean canShowGAnalytics=false;
			// True only for plan indexes 4, 5, 6, 15 and 16 (planIndex-1 in 3, 4, 5, 14, 15), and
			// only when the multi-analytics setting is on for the caller.
			if((planIndex-1 == 3 || planIndex-1 == 4 || planIndex-1 == 5 || planIndex-1 == 14 || planIndex-1 == 15)
				&& ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.ganalytics.multi.enable")){
				canShowGAnalytics=true;
			}
			// When the downgrade summary dialog flag is set, it is cleared in its own transaction
			// after being read, so later loads of this page find it false.
			if(ZDBPaymentAPI.getDowngradeSumDlgStatus(zuId, req))
			{
				final long user = zuId;
	        	// The anonymous callback can only capture effectively final locals, hence the copy
	        	// of zuId into user. The callback returns true once the reset is done.
	        	ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
	                        public boolean executeCode(Object callBackData) throws Exception {
	                        	ZDBPaymentAPI.resetDwngrdSmryVisibility(user, false);
	                            return true;
	                        }
	                    }, null);
			}
			request.setAttribute("USERPLAN", userPlanDet);
			request.setAttribute("USERPLANNAME", userPlanName);
			request.setAttribute("USERPLANIDINDEX", planIndex);
			request.setAttribute("USERDBDETAILS", currentUserDet);
			request.setAttribute("SCHCOUNT", schCount);
			request.setAttribute("ACCREATEDON", crtdTimeStr);
			request.setAttribute("TRIALUSER", isTrialUser);
			request.setAttribute("COST", userPlanCost);
			request.setAttribute("ADDONINFOSTR", addOnDet);
			request.setAttribute("CONNECTORDETS", cntrDets);
			request.setAttribute("DEACTIVATEDDET", deActivatedDet);
			request.setAttribute("CANSHOWGANALYTICS", ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.ganalytics.multi.enable"));
			request.setAttribute("ISZENDESKINTEGALLOWED", isZendeskIntegEnabled);
			request.setAttribute("ISCREATORINTEGALLOWED", isCreatorIntegEnabled);
			request.setAttribute("GADADDALLOWED", isGADAddonAllowed);
			request.setAttribute("ISRECRUITINTEGALLOWED", isRecruitIntegEnabled);
			request.setAttribute("ISMCHIMPINTEGALLOWED", isMChimpIntegEnabled);
			request.setAttribute("ISZCAMPAIGNSINTEGALLOWED", isZCampaignsIntegEnabled);
			request.setAttribute("ISZBOOKSENABLED",isZBooksEnabled);
			request.setAttribute("ISQBOOKSENABLED",isQBooksEnabled);
			request.setAttribute("ISXEROENABLED",isXeroEnabled);
			request.setAttribute("ISSMINTEGALLOWED",isSMIntegEnabled);
			request.setAttribute("ISZDESKINTEGALLOWED",isZDeskIntegEnabled);
			request.setAttribute("ISZPEOPLEINTEGALLOW",isZPeopleEnabled);
			request.setAttribute("APIUNITSCNT", apiUnitsCount);
			Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			boolean unitThrottleForUser = ZDBFrequencyAPI.isAPIPricingEnabledForUser(zuId, req);
			boolean unitThrottleForPlan = ZDBFrequencyAPI.isAPIUnitReqMeteredForPlan(planId);
			// API unit usage is shown if either the user has API pricing enabled or the user's
			// current plan meters API unit requests.
			request.setAttribute("CANSHOWAPIUNITS", unitThrottleForUser || unitThrottleForPlan);
			request.setAttribute("CURRENTZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(zuId));

		}
		else if(zdbAction.equals("MANAGEUSERS"))
		{
			// Defaults for a first visit: empty pattern (list everyone), index mode and offset 0.
			// Each optional parameter is read twice, once to test for null and once for the value.
			String pattern = req.getOptionalParameter("PATTERN",100) != null ? req.getOptionalParameter("PATTERN",100) : "";
			String userListMode = req.getOptionalParameter("MODE",100) != null ? req.getOptionalParameter("MODE",100) : "user_index";
			int nextSet = req.getOptionalIntParam("NEXTSET") != null ? req.getOptionalIntParam("NEXTSET") : 0;
			pattern = constructPatternCriteria(pattern,userListMode);
			getAccountUserDetails(zuId, req, request, pattern, nextSet,userListMode);
			request.setAttribute("CURRENTZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(zuId));
		}
		else if(zdbAction.equals("GETNEXTUSERSSET"))
		{
			String pattern = req.getRequiredParam("PATTERN");
			String userListMode = req.getRequiredParam("MODE");
			int nextSet = Integer.parseInt(req.getRequiredParam("NEXTSET"));
			pattern = constructPatternCriteria(pattern,userListMode);
			// User pages hold 14 rows, so the next page starts 14 rows later: NEXTSET 14 becomes
			// offset 28.
			nextSet = nextSet+14;
			getAccountUserDetails(zuId, req, request, pattern, nextSet,userListMode);
		}
		else if(zdbAction.equals("GETPREVUSERSSET"))
		{
			String pattern = req.getRequiredParam("PATTERN");
			String userListMode = req.getRequiredParam("MODE");
			int nextSet = Integer.parseInt(req.getRequiredParam("NEXTSET"));
			pattern = constructPatternCriteria(pattern,userListMode);
			// Moves back 14 rows but never below 0: NEXTSET 28 gives 14, NEXTSET 14 or 10 gives 0.
			nextSet = nextSet > 14 ? nextSet-14 : 0;
			getAccountUserDetails(zuId, req, request, pattern, nextSet,userListMode);
		}
		else if(zdbAction.equals("GETINDEXEDUSERS"))
		{
			String startPattern = req.getRequiredParam("PATTERN");
			// Jumping to an index letter always restarts at offset 0 in user_index mode, whatever
			// mode or page the user was on.
			startPattern = constructPatternCriteria(startPattern,"user_index");
			getAccountUserDetails(zuId, req, request, startPattern, 0, "user_index");
		}
		else if(zdbAction.equals("SEARCHUSER"))
		{
			String searchPattern = req.getRequiredParam("PATTERN");
			searchPattern=constructPatternCriteria(searchPattern,"search_user");
			// If the search text reduces to an empty pattern (blank or the list-all token), the
			// list falls back to index mode so every user is shown instead of a search with no
			// term.
			String mode= searchPattern.equals("") ? "user_index" : "search_user" ;
			getAccountUserDetails(zuId, req, request, searchPattern, 0, mode);
		}
		else if(zdbAction.equals("MANAGEDBUSERS"))
		{
			String pattern = req.getOptionalParameter("PATTERN",100) != null ? req.getOptionalParameter("PATTERN",100) : "";
			String userListMode = req.getOptionalParameter("MODE",100) != null ? req.getOptionalParameter("MODE",100) : "user_index";
			int nextSet = req.getOptionalIntParam("NEXTSET") != null ? req.getOptionalIntParam("NEXTSET") : 0;

			// Database-wise listing pages by 20, not 14. MGUSRACTION decides how the offset or
			// mode changes before the shared pattern and query step below.
			String mgUsrAction = req.getRequiredParam("MGUSRACTION");
			if(mgUsrAction.equals("GETNEXTSET"))
			{
				nextSet = nextSet+20;
			}
			else if(mgUsrAction.equals("GETPREVSET"))
			{
				nextSet = nextSet > 20 ? nextSet-20 : 0;
			}
			else if(mgUsrAction.equals("GETINDEXEDLIST"))
			{
				userListMode = "user_index";
			}
			else if(mgUsrAction.equals("SEARCHDB"))
			{
				// SEARCHDB switches to search mode only for a real term: an empty pattern or
				// "__list__all__" keeps index mode, and constructPatternCriteria then turns it
				// into an empty filter.
				userListMode = !pattern.equals("") && !pattern.equals("__list__all__") ? "search_user" : "user_index";
			}
			pattern = constructPatternCriteria(pattern,userListMode);
			getDBwiseUserDetails(zuId, req, request, pattern, nextSet,userListMode);
		}
		else if(zdbAction.equals("MANAGENOTIFICATION"))
		{
			HashMap<String,Integer> resultMap = new HashMap<String,Integer>();
			// Reads this user's notification settings; getAsHashmap fills resultMap with column 1
			// as key and column 2 as value, scoped to the shared namespace adapter.
			String qry = SQLQueryAPI.getSQLString("ZRSelectUserNotification",new Object[][]{
							{"USER_ZUID",zuId}
						});
			SQLQueryAPI.getAsHashmap(qry, resultMap, 1, 2, true, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			req.setAttribute("NOTIFICATIONMAP",resultMap);
		}
		else if(zdbAction.equals("MANAGEAUDITLOG"))
		{
			// AUDIT_LOG_DBID is stored as text; a non-numeric value makes Long.parseLong throw
			// NumberFormatException and stops the page.
			String administrativeViewsDb = ZDBUserProps.getUserProp("AUDIT_LOG_DBID" , req , zuId, null);
			if(administrativeViewsDb!=null)
			{
				Long dbid = Long.parseLong(administrativeViewsDb);
				req.setAttribute("AUDITLOGDBID",dbid.toString());
			}
			String status = ZDBUserProps.getUserProp("ACCESS_LOG_ENABLED" , req , "false");
			req.setAttribute("ACCESSLOGSTATUS",status);
			// The access log object id is exposed only when the access log is enabled and an audit
			// database is configured; otherwise the view gets only the status flag.
			if(status.equalsIgnoreCase("true") && administrativeViewsDb != null)
			{
				String objId = ZDBUserProps.getUserProp("ACCESS_LOG_OBJID" , req , zuId, null);
				if(objId!=null)
				{
					req.setAttribute("AUDITLOGOBJID",objId);
				}
			}
			String activityLogStatus = ZDBUserProps.getUserProp("ACTIVITY_LOG_ENABLED" , req , "false");
			req.setAttribute("ACTIVITYLOGSTATUS",activityLogStatus);
			if(activityLogStatus.equalsIgnoreCase("true") && administrativeViewsDb != null)
			{
				String objId = ZDBUserProps.getUserProp("ACTIVITY_LOG_OBJID" , req , zuId, null);
				if(objId!=null)
				{
					req.setAttribute("ACTIVITYLOGOBJID",objId);
				}
			}
		}
		else if(zdbAction.equals("PRICINGPLANS"))
		{
			// The pricing page shows all plans and add-ons along with where the user stands now:
			// current plan name and index, profile id, and trial eligibility.
			long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			int planIndex = ZDBPaymentAPI.getPlanIdIndex(userPlanId);
			boolean isTrialAllowed = ZDBTrialUser.isTrialAllowed(zuId,req);

			boolean isTrialUser = ZDBTrialUser.isTrialUser(zuId,req);

			String userProfileId = ZDBPaymentAPI.getUserProfileId(zuId,req);
			HashMap allPlans = ZDBPaymentCache.getAllZDBPlans(true,req);
			HashMap allAddOns = ZDBPaymentCache.getAllZDBAddOns(null);
			String userPlanName = (String)ZDBPaymentCache.getPlanName(userPlanId);
			request.setAttribute("USERPLANNAME", userPlanName);
			request.setAttribute("USERPLANIDINDEX", planIndex);
			request.setAttribute("PLANDETAILS", allPlans);
			request.setAttribute("ADDONDETAILS", allAddOns);
			request.setAttribute("PROFILEID", userProfileId);
			request.setAttribute("ISTRIALALLOWED", isTrialAllowed);

			request.setAttribute("ISTRIALUSER", isTrialUser);

			request.setAttribute("CANSHOWBUGTRACKER", ZDBDomainAPI.getDefaultInst(req).isZoho());
			request.setAttribute("ISZENDESKINTEGALLOWED", isZendeskIntegEnabled);
			request.setAttribute("ISCREATORINTEGALLOWED", isCreatorIntegEnabled);
			request.setAttribute("GADADDALLOWED", isGADAddonAllowed);
			request.setAttribute("ISRECRUITINTEGALLOWED", isRecruitIntegEnabled);
			request.setAttribute("ISMCHIMPINTEGALLOWED", isMChimpIntegEnabled);
			request.setAttribute("ISZCAMPAIGNSINTEGALLOWED", isZCampaignsIntegEnabled);
			request.setAttribute("ISZBOOKSENABLED",isZBooksEnabled);
			request.setAttribute("ISQBOOKSENABLED",isQBooksEnabled);
			request.setAttribute("ISXEROENABLED",isXeroEnabled);
			request.setAttribute("ISSMINTEGALLOWED",isSMIntegEnabled);
			request.setAttribute("ISTWENABLED",isTWEnabled);
			request.setAttribute("ISZDESKINTEGALLOWED",isZDeskIntegEnabled);
			request.setAttribute("ISZPEOPLEINTEGALLOW",isZPeopleEnabled);
			// SHOWPAGE=PricingPlan sends the user to the store instead of the local page. customId
			// is the super admin's service org id, encrypted with the cross-service common key so
			// the store can map the purchase back to the org.
			if(req.getParameter("SHOWPAGE").equals("PricingPlan"))
			{
				String upgradeLink = ZDBGlobalSettings.get("store.new.url")+"?"+
					"serviceId="+ZDBGlobalSettings.get("store.zr.service.id")+"&"+
					"customId="+
					EARUtil.encryptWithCommonKeyForCrossService("STOREHANDLER","ZohoPayments",ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId)+"",true,true);

				request.setAttribute("SENDREDIRECTURL", upgradeLink);

				// Returning here skips the IAMSERVERURL attribute set at the end of the method,
				// because this page is only a redirect.
				return;
			}

		}
		else if(zdbAction.equals("MANAGEPLAN"))
		{
			// Prepares the plan-change form for a chosen target plan: the user's current add-ons
			// are flattened into per-kind values so the form can preselect them.
			ArrayList<UserAddOnConfig> addOnDetails = ZDBPaymentAPI.getUserAddOns(zuId, req);
			// The billing period comes back as an Object and is cast to Integer; a null would fail
			// on unboxing.
			int payPeriod = (Integer)ZDBPaymentAPI.getUserBillingPeriod(zuId,false,req);
			request.setAttribute("USERADDONDETAILS", addOnDetails);

			String isReactiveUser = ZDBPaymentAPI.isReActivation(zuId,req) == true ? "true" : "false";

			int addOnUser = 0;
			String addOnSchMail = "";
			String addOnRowsName = "";
			String addOnConnectorName = "";
			String addOnAPIUnitsName="";
			String addOnAlertSch="";

			// PLANID here is a plan index, not a plan id; getPlanId maps the index to the real id
			// used for the add-on catalog below.
			int targetPlanIdx = req.getRequiredIntParam("PLANID");
			Long targetPlanId = ZDBPaymentAPI.getPlanId(targetPlanIdx);

			boolean canShowAnalytics=false;
			// Same index rule as on the plan details page, applied to the target plan instead of
			// the current one: indexes 4, 5, 6, 15 and 16 with the setting on.
			if((targetPlanIdx-1 == 3 || targetPlanIdx-1 == 4 || targetPlanIdx-1 == 5 || targetPlanIdx-1 == 14 || targetPlanIdx-1 == 15)
				&& ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.ganalytics.multi.enable")){
				canShowAnalytics=true;
			}

			if(addOnDetails != null)
			{
				// Add-on id 1 carries a quantity; ids 2, 3, 5 and 9 carry the name of the chosen
				// tier. When an id appears more than once, the last entry wins, except connectors
				// (id 4), which are all kept.
				for(int i=0;i<addOnDetails.size();i++)
	        	{
	        		UserAddOnConfig userAddOn = addOnDetails.get(i);

	        		int addOnId = (int)userAddOn.addOnId;

	        		// add-on ids: 1 users, 2 rows, 3 scheduled mails, 4 connectors, 5 API units, 9 alert schedules
	        		switch(addOnId)
	        		{
	        			case 1:
	        							  addOnUser = userAddOn.quantity;
		        						  break;
	        			case 2:
	        							  addOnRowsName = userAddOn.getAddOnName();
	        							  break;
	        			case 3:
	        							  addOnSchMail = userAddOn.getAddOnName();
	        							  break;
	        			case 4:
										  // Connector add-ons build a comma-separated list of
										  // names: two connectors A and B give "A,B" with no
										  // leading comma.
										  addOnConnectorName = addOnConnectorName.equals("") ?
																				userAddOn.getAddOnName() :
																				addOnConnectorName+","+userAddOn.getAddOnName();
			        					  break;
			        	case 5:
					  				addOnAPIUnitsName = userAddOn.getAddOnName();
					  				break;
					  	case 9:
					  				addOnAlertSch = userAddOn.getAddOnName();
					  				break;
	        		}
	        	}
			}
			// The add-on catalog is read for the target plan, since the offered add-ons depend on
			// it.
			HashMap allAddOns = ZDBPaymentCache.getAllZDBAddOns(targetPlanId);
			request.setAttribute("ADDONDETAILS", allAddOns);
			request.setAttribute("ISREACTIVATION", isReactiveUser);
			request.setAttribute("ADDONUSERCOUNT", addOnUser);
			request.setAttribute("ADDONEMLSCHDCOUNT", addOnSchMail);
			request.setAttribute("ADDONROWSNAME", addOnRowsName);
			request.setAttribute("ADDONAPIUNITSNAME", addOnAPIUnitsName);
			request.setAttribute("ADDONCONNECTORS", addOnConnectorName);
			request.setAttribute("ADDONALERTSCHDCOUNT", addOnAlertSch);
			request.setAttribute("PAYMENTPERIOD", payPeriod);
			// Promo code entry is on unless the global setting is present and not "true" (case
			// ignored); an absent setting counts as "true".
			request.setAttribute("ENABLE_PROMOCODE",ZDBGlobalSettings.get("enable.promo.code","true").equalsIgnoreCase("true") ? true : false);
			request.setAttribute("CANSHOWBUGTRACKER", ZDBDomainAPI.getDefaultInst(req).isZoho());
			request.setAttribute("CANSHOWGANALYTICS", canShowAnalytics);
			Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			boolean unitThrottleForUser = ZDBFrequencyAPI.isAPIPricingEnabledForUser(zuId, req);
			boolean unitThrottleForPlan = ZDBFrequencyAPI.isAPIUnitReqMeteredForPlan(planId);
			request.setAttribute("CANSHOWAPIUNITS", unitThrottleForUser || unitThrottleForPlan);
			request.setAttribute("CANSHOWRECRUIT", ZDBGlobalSettings.get("zr.recruit.connector.ui.enable", "false").equalsIgnoreCase("true") ? true : false);
			request.setAttribute("ISZENDESKINTEGALLOWED", isZendeskIntegEnabled);
			request.setAttribute("ISCREATORINTEGALLOWED", isCreatorIntegEnabled);
			request.setAttribute("GADADDALLOWED", isGADAddonAllowed);
			request.setAttribute("ISRECRUITINTEGALLOWED", isRecruitIntegEnabled);
			request.setAttribute("ISZBOOKSENABLED",isZBooksEnabled);
			request.setAttribute("ISQBOOKSENABLED",isQBooksEnabled);
			request.setAttribute("ISXEROENABLED",isXeroEnabled);
			request.setAttribute("ISMCHIMPINTEGALLOWED", isMChimpIntegEnabled);
			request.setAttribute("ISZCAMPAIGNSINTEGALLOWED", isZCampaignsIntegEnabled);
			request.setAttribute("ISSMINTEGALLOWED",isSMIntegEnabled);
			request.setAttribute("ISTWALLOWED",isTWEnabled);
			request.setAttribute("ISZDESKINTEGALLOWED",isZDeskIntegEnabled);

			// For a trial user this may swap the posted PROFILEID for the profile of a paid
			// add-on; the result decides HASPROFILEID.
			String profileId = ZDBPaymentAPI.getPaidAddOnProfileIDForTrialUserIfAny(zuId, req.getRequiredParam("PROFILEID") ,req);
			String hasProfileId = "true";
			// "-1" or a trial-prefixed profile means there is no real paid profile yet, so the
			// form treats the user as having none.
			if(profileId.equalsIgnoreCase("-1") || profileId.startsWith(TRIAL_PROFILEID_PREFIX)){
				hasProfileId = "false";
			}
			request.setAttribute("HASPROFILEID", hasProfileId );
			request.setAttribute("CURRENTPLANIDX", ZDBPaymentAPI.getPlanIdIndex(ZDBPaymentAPI.getUserPlanId(zuId, req)));
		}
		else if(zdbAction.equals("MANAGEQUERYTABLES"))
		{
			// Lists the user's query tables with status, whether deactivation is allowed now, and
			// how many the plan allows, for the manage-query-tables screen.
			ArrayList<Object[]> queryTableStatus = ZDBPaymentAPI.queryTableListForUser(zuId);
			boolean enableQTAct = ZDBPaymentAPI.getManageQTTabStatus(zuId, req);
			request.setAttribute("QUERYTABLELIST", queryTableStatus);
			request.setAttribute("ENABLEACTIVATION", enableQTAct);
			request.setAttribute("ALLOWED_CNT_FOR_PLAN", ZDBPaymentAPI.getAllowedNoOfQTs(zuId, req));
		}
		else if(zdbAction.equals("BACKUP"))
		{
			// When backup is not enabled for the user the branch returns at once, leaving
			// BACKUPINFOMAP and IAMSERVERURL unset.
			if(!ZDBPaymentAPI.getBackUpStatus(zuId, req))
			{
				return;
			}
			// Map from database name to a four-item list: db id, backup info, download URL, and
			// whether a backup schedule exists. Two databases with the same name share one key, so
			// the later one replaces the earlier.
			HashMap backupInfoMap = new HashMap();
			ArrayList<Long> dbIds = ZDBUserDBDetails.getDBListForAnUserForBackUp(zuId);
			for(int i=0;i<dbIds.size();i++)
			{
				Long dbId = dbIds.get(i);
				DBConfig dbconfig = ZDBCacheAPI.getDBConfig(dbId, req);
				Object[] dbDet = (Object[])dbconfig.getDBDetails();
				String dbName = (String)dbDet[1];
				ArrayList backupInfoList = new ArrayList();
				ArrayList backupInfo = (ArrayList)dbconfig.getBackupInfo();
				backupInfoList.add(dbId);
				backupInfoList.add(backupInfo);
				backupInfoList.add(req.getReportsContextName() + ZDBBackupConstants.BACKUP_DOWNLOAD_URL);
				// A non-null first value means a backup schedule row exists for this DBID
				// variable; the query runs in that database's own adapter.
				String sql = SQLQueryAPI.getSQLString("ZDBCheckBackupScheduleForDB", new Object[][]{{"VARIABLE_VALUE", ""+dbId.longValue()},{"VARIABLE_NAME", "DBID"}});
				Object val = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
				if(val != null)
					backupInfoList.add(true);
				else
					backupInfoList.add(false);
				backupInfoMap.put(dbName, backupInfoList);
			}
			request.setAttribute("BACKUPINFOMAP", backupInfoMap);
		}
		else if(zdbAction.equals("CONFIRMDOWNGRADE"))
		{
			// Works out what the user keeps after moving to the target plan: new totals for users,
			// rows, mail schedules and API units, plus the target plan's fixed limits, for the
			// confirmation dialog.
			long currentPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			long targetPlanId = req.getRequiredLongParam("PLANID");
			int userAddOnQty = req.getRequiredIntParam("USERADDONQTY");
			String mailSchedAddOnName = req.getRequiredParam("MAILSCHEDADDONNAME");
			String rowAddOnName = req.getRequiredParam("ROWADDONNAME");
			String apiUnitsAddOnName = req.getRequiredParam("APIUNITSADDONNAME");

			long rowAddOnCount = 0;
			long apiUnitsAddOnCount = 0;
			int schMailAddOnCount = 0;

			// Moving to the plan at index 0 of the cached plan list drops every extra user, so the
			// requested user add-on quantity is forced to 0.
			if(targetPlanId == ZDBPaymentCache.getPlanId(0))
			{
				userAddOnQty = 0;
			}
			// "0" in an add-on name field means no add-on of that kind; otherwise the amount is
			// read from the add-on row (column 5 for rows, 14 for mail schedules, 13 for API
			// units).
			if(!rowAddOnName.equalsIgnoreCase("0"))
			{
				Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(rowAddOnName);
				rowAddOnCount = ((Long)addOnRow.get(5)).longValue();
			}
			if(!mailSchedAddOnName.equals("0"))
			{
				Row mailSch = ZDBPaymentCache.getZDBAddOnDetails(mailSchedAddOnName);
				schMailAddOnCount = ((Integer)mailSch.get(14)).intValue();
			}
			if(!apiUnitsAddOnName.equals("0"))
			{
				Row apiUnits=ZDBPaymentCache.getZDBAddOnDetails(apiUnitsAddOnName);
				apiUnitsAddOnCount = ((Integer)apiUnits.get(13)).longValue();
			}
			Row currentPlanRow = ZDBPaymentCache.getZDBPlanDetails(currentPlanId);
			Row targetPlanRow = ZDBPaymentCache.getZDBPlanDetails(targetPlanId);

			String targetPlanName = (String)targetPlanRow.get(2);

			// New user total = allowed now - (current plan users - target plan users). Example:
			// allowed 20, current plan 15, target 5 gives 20 - 10 = 10. The add-on change is added
			// further down.
			int decUserCount = ((Integer)currentPlanRow.get(5)).intValue() - ((Integer)targetPlanRow.get(5)).intValue();
	        decUserCount = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req) - decUserCount;
	        long decRowCount = ((Long)currentPlanRow.get(4)).longValue() - ((Long)targetPlanRow.get(4)).longValue();
	        decRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req) - decRowCount;
	        int decMailSchCount = ((Integer)currentPlanRow.get(15)).intValue() - ((Integer)targetPlanRow.get(15)).intValue();
	        decMailSchCount = ZDBPaymentAPI.getAllowedNoOfMailSchCount(zuId, req) - decMailSchCount;

	        // The API unit columns hold Integer values; they are widened to long so the
	        // subtraction matches the long totals.
	        long decAPIUnitsCount = ((Integer)currentPlanRow.get(13)).longValue() - ((Integer)targetPlanRow.get(13)).longValue();
	        decAPIUnitsCount = ZDBPaymentAPI.getAllowedNoOfAPIUnitsPerDay(zuId, req) - decAPIUnitsCount;

	        int targetDBCount = ((Integer)targetPlanRow.get(3)).intValue();
			int targetQTCount = ((Integer)targetPlanRow.get(6)).intValue();
			int targetSchCount = ((Integer)targetPlanRow.get(7)).intValue();
			int targetAPIUnitsCount = ((Integer)targetPlanRow.get(13)).intValue();

			boolean targetMDB =((Boolean)targetPlanRow.get(8)).booleanValue();
			boolean targetBkp =((Boolean)targetPlanRow.get(10)).booleanValue();
			boolean targetRbrd =((Boolean)targetPlanRow.get(9)).booleanValue();

			ArrayList<UserAddOnConfig> addOnDetails = ZDBPaymentAPI.getUserAddOns(zuId, req);

			// Subtracting the amounts of the user's existing add-ons turns the requested values
			// into net changes. Example: requested 3 extra users, existing add-on 5, gives -2, so
			// the 10 above becomes 8.
			for(int i=0;i<addOnDetails.size();i++)
        	{
        		UserAddOnConfig userAddOn = addOnDetails.get(i);

        		int addOnId = (int)userAddOn.addOnId;

        		switch(addOnId)
        		{
        			case 1:
        								userAddOnQty = userAddOnQty - userAddOn.quantity;
        								break;

        			case 2:
        								rowAddOnCount = rowAddOnCount - userAddOn.addOnRows;
        								break;

        			case 3:
        								schMailAddOnCount = schMailAddOnCount - userAddOn.addOnEmailSch;
        								break;
        			case 5:
        								apiUnitsAddOnCount = apiUnitsAddOnCount - userAddOn.addOnAPIUnits;
        								break;
        		}
        	}
			decUserCount = decUserCount + userAddOnQty;
			decRowCount =  decRowCount + rowAddOnCount;
			decMailSchCount = decMailSchCount + schMailAddOnCount;
			decAPIUnitsCount = decAPIUnitsCount + apiUnitsAddOnCount;
			// A target limit of 100000 is reported as 0 for databases, query tables and schedules;
			// other values pass through unchanged.
			targetDBCount =  targetDBCount == 100000 ? 0 : targetDBCount;
			targetQTCount =  targetQTCount == 100000 ? 0 : targetQTCount;
			targetSchCount = targetSchCount == 100000 ? 0 : targetSchCount;

			request.setAttribute("DECUSERCOUNT", decUserCount);
			request.setAttribute("DECMAILSCHCOUNT", decMailSchCount);
			request.setAttribute("DECAPIUNITSCOUNT", decAPIUnitsCount);
			// Only the row count is formatted as a display string; the other counts go out as raw
			// numbers.
			request.setAttribute("DECROWCOUNT", ZDBPaymentUtil.getFormattedNumber(decRowCount));
			request.setAttribute("TARGETDBCOUNT", targetDBCount);
			request.setAttribute("TARGETQTCOUNT", targetQTCount);
			request.setAttribute("TARGETSCHCOUNT", targetSchCount);
			request.setAttribute("TARGETAPIUNITSCOUNT", targetAPIUnitsCount);
			request.setAttribute("TARGETMDB", targetMDB);
			request.setAttribute("TARGETBKP", targetBkp);
			request.setAttribute("TARGETRBRND", targetRbrd);
			request.setAttribute("TARGETPLAN", targetPlanName);
		}

		// Set for every branch that reaches the end of the method; the PricingPlan redirect and
		// the BACKUP early return skip it.
		req.setAttribute("IAMSERVERURL", IAMProxy.getIAMServerURL());
	}
	/**
	 * Handles non-transactional events. The base class handler runs first for every action;
	 * DOWNGRADEFEEDBACK then mails the user's feedback to support. Null is always returned, so no
	 * Struts forward follows.
	 */
	@Override
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		String action = req.getRequiredParam("ZDBACTION");
		ZDBSecurityAPI.getZUID().longValue();
		super.processEvent(viewCtx, request, response, eventType);
		if(action.equals("DOWNGRADEFEEDBACK"))
		{
			// The feedback text is HTML-escaped because the mail body is HTML; without this,
			// markup in FEEDBACKMSG would be rendered in the support mail.
			String bodyContent = new StringBuilder()
					.append("<BR><b>Date:</b> ")
					.append(ZDBGeneralUtil.getCurrentGMTTimeZone())
					.append("<BR>")
					.append("<br><b>User:</b> ")
					.append(req.getEmailId())
					.append("<BR>")
					.append("<br><b>Feedback : </b>")
					.append(EscapeUtil.escSplCharsAsHTML(req.getRequiredParam("FEEDBACKMSG")))
					.append("<BR>")
					.append("<br><br><br><br><br>")
					.append("Thanks,<BR>Zoho Reports").toString();
			ZDBMailUtil.sendToSupport(req.getFullName()+"'s Downgrade feedback", bodyContent, req);
			// The response is reset before writing, so anything already buffered is discarded and
			// the client reads only "Success".
			response.reset();
			response.getWriter().println("Success");
		}
		return null;
	}
	/**
	 * Handles state-changing actions inside a transaction. Most branches set respStatus, which is
	 * printed as plain text at the end; branches that return early write their own JSON or nothing
	 * at all.
	 */
	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		String action = req.getRequiredParam("ZDBACTION");
		long zuId = ZDBSecurityAPI.getZUID();
		// Default status that clients get when the branch leaves it unchanged; several branches
		// append ",<result>" to it.
		String respStatus = "CurrentPlanDetails";
		if(action.equals("CHANGEPLAN"))
		{
			// PLANID is a plan index mapped to the real id; the add-on triples and billing
			// interval come from the same posted form.
			int planIdx = Integer.parseInt(req.getRequiredParam("PLANID"));
			int payPeriod = getPaymentInterval(req);
			long targetPlanId = ZDBPaymentAPI.getPlanId(planIdx);

			ArrayList<Object[]> addOnDetails = getUserAddOnsList(req, targetPlanId);

			// getExistingUserDBDetails(1, ...) is cast to the user's query table count and
			// compared with the target plan's column 6.
			int qtCount = (Integer)ZDBPaymentAPI.getExistingUserDBDetails(1, zuId);
			Row targetPlanRow = ZDBPaymentCache.getZDBPlanDetails(targetPlanId);

			// Moving to the index-0 plan with more query tables than it allows changes the status
			// to "ManageQueryTable", so the reply reads "ManageQueryTable,<result>" instead of
			// "CurrentPlanDetails,<result>".
			if(targetPlanId == ZDBPaymentCache.getPlanId(0) && qtCount > ((Integer)targetPlanRow.get(6)).intValue())
			{
				respStatus = "ManageQueryTable";
			}
			respStatus += ","+ZDBStoreActions.changeUserPlan(request, targetPlanId, addOnDetails, payPeriod);
		}
		else if("CHANGETRIALPLAN".equals(action))
		{
			// Only users on a trial may switch trial editions; anyone else gets
			// TRIAL_UPDATION_FAILED with the support mail id. Unlike CHANGEPLAN, PLANID here is a
			// real plan id, not an index.
			boolean isTrial = ZDBTrialUser.isTrialUser(zuId,req);
			if(!isTrial)
				throw new ZDBException(TRIAL_UPDATION_FAILED,new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)},null);
			Long planId = req.getRequiredLongParam("PLANID");
			Long currentPlanId = ZDBPaymentAPI.getUserPlanId(zuId,req);
			String currentPlanName = ZDBPaymentCache.getPlanName(currentPlanId);
			String targetPlanName = ZDBPaymentCache.getPlanName(planId);

			// billingInfo slots: 0 a log message naming both plans, 1 the profile id, 2 the
			// billing date, 3 an empty string. The reply is the target plan's name.
			Object[] billingInfo = new Object[4];
			billingInfo[1] = ZDBPaymentAPI.getUserProfileId(zuId,req);
			billingInfo[2] = ZDBPaymentAPI.getUserBillingDate(zuId,req);
			billingInfo[3] = "";
			billingInfo[0] = "Plan changed from "+ currentPlanName +" trial to "+targetPlanName+" trial using Try other Edition UI.";

			ZDBPaymentAPI.planChange(planId, billingInfo, true, null, req,false,zuId);
			respStatus = targetPlanName;

		}
		else if(action.equals("REACTIVATEUSER"))
		{
			// Reactivation and new paid signup parse the form the same way as CHANGEPLAN, but
			// respStatus is replaced by the store result rather than appended to.
			int planIdx = Integer.parseInt(req.getRequiredParam("PLANID"));
			long targetPlanId = ZDBPaymentAPI.getPlanId(planIdx);
			ArrayList<Object[]> addOnDetails = getUserAddOnsList(req, targetPlanId);
			int payPeriod = getPaymentInterval(req);
			respStatus = ZDBStoreActions.reActivateUserPlan(targetPlanId, zuId, addOnDetails, request, payPeriod);
		}
		else if(action.equals("NEWPAIDUSER"))
		{
			int planIdx = Integer.parseInt(req.getRequiredParam("PLANID"));
			long targetPlanId = ZDBPaymentAPI.getPlanId(planIdx);
			ArrayList<Object[]> addOnDetails = getUserAddOnsList(req, targetPlanId);
			int payPeriod = getPaymentInterval(req);
			respStatus = ZDBStoreActions.newPaidUserPlan(targetPlanId, zuId, addOnDetails, request, payPeriod);
		}
		else if(action.equals("DOWNGRADETRIAL"))
		{
			// Replies "CurrentPlanDetails,<result>".
			respStatus += ","+ZDBStoreActions.downgradeTrialPeriod(zuId,req);
		}
		else if(action.equals("TRIALPLAN"))
		{
			Long planId = Long.valueOf(req.getRequiredParam("PLANID"));
			// PLANID is validated as a Long before eligibility is checked; a trial that is not
			// allowed stops with TRIAL_NOT_ALLOWED before any store call.
			if(!ZDBTrialUser.isTrialAllowed(zuId,req))
			{
    			throw new ZDBException(TRIAL_NOT_ALLOWED,new Object[]{}, null);
			}
			respStatus += ","+ZDBStoreActions.trialPlanForUser(zuId,planId,req,false);
		}
		else if(action.equals("CHANGEPAYMENTDETAILS"))
		{
			respStatus = ZDBStoreActions.changePaymentDetails(zuId, request);
		}
		else if(action.equals("DEACTIVATEQUERYTABLES"))
		{
			// check for hacking.
			if(!ZDBPaymentAPI.getManageQTTabStatus(zuId, req))
			{
				throw new ZDBException(HACKING_MANAGE_QUERYTABLE_TAB,null,null);
			}

			String objIds = req.getRequiredParam("OBJIDS");
			// A single leading comma is dropped, so ",11,12" tokenizes as 11 and 12. A non-numeric
			// token makes Long.parseLong throw NumberFormatException.
			objIds = objIds.startsWith(",") ? objIds.substring(1) : objIds;
			StringTokenizer str = new StringTokenizer(objIds,",");
			ArrayList<Long> qryTblIdList = new ArrayList<Long>();
			int allowedQtCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, req);
			// Parsing stops once the list holds the plan's allowed number of query tables: with 3
			// allowed, ids "1,2,3,4" give [1, 2, 3].
			while(str.hasMoreElements() && (qryTblIdList.size() < allowedQtCount))
			{
				qryTblIdList.add(Long.parseLong((String)str.nextElement()));
			}
			// The deactivated count is read before updateUserQTCount runs, and the show-page flag
			// is reset only when that count was above 0.
			int defaultDeactQTCount = ZDBPaymentAPI.getDeActivatedQueryTableCount(zuId, req);
	        ZRResource.updateUserQTCount(zuId);
	        if(defaultDeactQTCount > 0)
	            ZDBPaymentAPI.resetShowMgeQTPage(zuId);
	        respStatus = "ManageQueryTable";
		}
		else if("REGISTERLICENSE".equals(action)){
			try {
				// Only on-premise builds register a license; elsewhere the branch prints nothing.
				// Any exception, including one from the first print, is turned into a "false" JSON
				// reply.
				if(ZDBUtil.IS_ONPREMISE_BUILD) {
					APIFactoryProvider.getZRGeneralUtil().registerLicense(request,zuId);
					response.getWriter().print(new JSONObject().put("REGISTER LICENSE","true"));
				}
			}catch (Exception licException) {
				response.getWriter().print(new JSONObject().put("REGISTER LICENSE","false"));
			}
			return null;
		}
		else if("UPLOADUSERLOGO".equals(action))
		{
			// The result is not read, so only an exception from this call stops the upload.
			ZDBPaymentAPI.isRebrandAllowed(zuId,true,req);
			Long dfsId = ZDBRebrandUtil.uploadLogoAndPushInDFS(request,zuId);
			// On SaaS builds the uploaded logo's DFS id is also recorded for the user and the plan
			// config is flagged as modified.
			if(ZDBUtil.IS_SAS_BUILD) {
				ZDBRebrandUtil.addDFSEntryForUser(dfsId,zuId);
				ZDBPaymentCache.setPlanConfigModified(zuId);
			}
			response.getWriter().print(new JSONObject().put("LOGOURL", ZDBRebrandUtil.getLogoURL(req, dfsId, zuId)));
			return null;
		}
		else if("UPDATEREBRANDSETTINGS".equals(action))
		{
			req.getDomainMap();
			// POWEREDBYOPTION defaults to 0 and LOGOURL to empty. dfsId stays 0 on a build that is
			// neither SaaS nor on-premise.
			int showPoweredBy = req.getIntParam("POWEREDBYOPTION", 0);
			String logoUrl = req.getParam("LOGOURL","");
			Long dfsId = 0L;
			if(ZDBUtil.IS_SAS_BUILD) {
		    Object[] rebrandInfo = ZDBDomainAPI.getLogoRebrandInfo(zuId, req);
				// A missing logo record becomes -1. Option 2 needs an uploaded logo, so -1 with
				// option 2 throws POWERED_BY_LOGO_ALLOWED before anything is saved.
				dfsId = rebrandInfo == null ? -1L : ((Long)rebrandInfo[0]).longValue();
				if( dfsId.longValue() == -1L && showPoweredBy == 2 )
		    	throw new ZDBException(POWERED_BY_LOGO_ALLOWED,new Object[]{},null);
				ZDBPaymentCache.setPlanConfigModified(zuId);
			} else if(ZDBUtil.IS_ONPREMISE_BUILD) {
				// On-premise builds keep no DFS logo, so -1 is stored.
				dfsId = -1L;
			}
			ZDBRebrandUtil.addRebrandEntryForUser(dfsId, logoUrl, showPoweredBy, zuId);
			response.getWriter().print(new JSONObject().put("LOGOURL", logoUrl).put("SHOW_PWDBY", showPoweredBy));
			return null;
		}
		else if("REMOVEREBRANDLOGO".equals(action))
		{
      ZDBRebrandUtil.removeRebrandLogoForUser(zuId);
      ZDBPaymentCache.setPlanConfigModified(zuId);
			return null;
		}
		else if( "UPDATEREBRANDSETTINGSCRMPLUS".equals(action)) {
			int showPoweredBy = req.getIntParam("POWEREDBYOPTION", 0);
			String logoUrl = req.getParam("LOGOURL","");
			Long dfsId = -1L;
			// Option 0 clears the logo URL; option 2 needs a logo in DFS, either the existing one
			// or one uploaded with this request. Other options keep the posted URL and dfsId -1.
			if(showPoweredBy == 0) {
				logoUrl = "";
			}else if(showPoweredBy == 2){
				dfsId = ZDBRebrandUtil.getRebrandingLogoDFSId(zuId);
				// When a new file is posted, the old logo is removed first (if there is one) and
				// then replaced by the upload, so the user ends up with one logo record.
				if(ZDBRebrandUtil.isFilePresent(request, zuId)) {
					if(dfsId.longValue() != -1L) {
						ZDBRebrandUtil.removeRebrandLogoForUser(zuId);
					}
					dfsId = ZDBRebrandUtil.uploadLogoAndPushInDFS(request,zuId);
					ZDBRebrandUtil.addDFSEntryForUser(dfsId,zuId);
				}
				// Still -1 means option 2 was chosen with neither an existing nor an uploaded
				// logo.
				if(dfsId.longValue() == -1L){
					throw new ZDBException(POWERED_BY_LOGO_ALLOWED,new Object[]{},null);
				}
			}
			ZDBRebrandUtil.addRebrandEntryForUser(dfsId, logoUrl, showPoweredBy, zuId);
			ZDBPaymentCache.setPlanConfigModified(zuId);
			response.getWriter().print(new JSONObject().put("LOGOURL", logoUrl).put("SHOW_PWDBY", showPoweredBy));
			return null;
		}
		else if("VERIFYPROMOCODE".equals(action))
		{
			// The reply is the store's verdict on the promo code.
			String promoCode = req.getRequiredParam("PROMOCODE");
			respStatus = ZDBStoreActions.verifyPromoCode(promoCode, req);
		}
		else if("EXPORTUSERLIST".equals(action))
		{
			exportUsersList(request, response);
			return null;
		}
		else if("ENABLETRIAL".equals(action))
		{
			// PLANID names the paid plan; its matching trial plan is looked up and started. The
			// reply stays "CurrentPlanDetails".
			Long planId = req.getRequiredLongParam("PLANID");
			Long trialPlanId = ZDBPaymentCache.getTrialPlanId(planId);
			ZDBStoreActions.trialPlanForUser(zuId,trialPlanId, req, false);
		}
		else if("EXTENDTRIAL".equals(action))
		{
			ZDBTrialUser.isTrialUser(zuId,req);
			// An extension is allowed only when the trial status is 0 and TRIAL_EXTENDED is still
			// "0"; a user who already extended or asked (value "2") gets TRIAL_EXTENSION_FAILED.
			if( ZDBTrialUser.getUserTrialStatus(zuId,req) != 0 || !ZDBUserProps.getUserProp("TRIAL_EXTENDED",req,"0").equals("0") )
			{
				throw new ZDBException(ZDBCommonErrorCodes.TRIAL_EXTENSION_FAILED);
			}
			ZDBPaymentAPI.extendTrial(zuId,req);
			ZDBPaymentAPI.addEntryInExtendedTrialUserInfo(req);
			ZDBUserProps.updateUserProp("NO_OF_EXTND_DLG_SHOWN", "0", zuId, req);
		}
		else if("EXTENDTRIALREQUEST".equals(action))
		{
			String subject = "Trial extend Request";
			String mailContent = req.getParameter("TRIALREQUESTMESSAGE");
			String contactNumber = req.getParameter("REQUESTCONTACTNUMBER");
			mailContent += "\n\n"+"Contact Number"+":"+contactNumber;
			String fromEmailId = ZDBSecurityConstants.SUPPORT_MAIL_ID;
			String toEmailId = req.getEmailId();
			// Setting TRIAL_EXTENDED to "2" blocks a later EXTENDTRIAL, since the check there
			// needs "0". The mail goes from the support address to the requesting user's own
			// address.
			ZDBUserProps.updateUserProp("TRIAL_EXTENDED" , "2" , zuId ,req);
			ZDBMailUtil.send(subject, mailContent, fromEmailId, toEmailId,"system_generated",null,null);
		}
		else if("DONTSHOWEXTENDDIALOG".equals(action))
		{
			// Dismissing the dialog uses the same "2" marker as a request, so it also blocks a
			// later EXTENDTRIAL.
			ZDBUserProps.updateUserProp("TRIAL_EXTENDED" , "2" , zuId ,req);
		}
                else if("UPGRADEROWS".equals(action))
		{
			long userZUID=req.getZUID();
			// Reads the row allowance from a query keyed on the free plan and writes it into the
			// caller's plan row, then flags the plan config as modified so the new limit is picked
			// up.
			Long newAllowedRows = (Long)SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZRGetRowsForFreePlan"),new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			SQLQueryAPI.executeUpdate("ZRUpdateRowsForUserPlan", new Object[][]{
							{"NEW_ALLOWED_ROWS",newAllowedRows},
							{"USER_ZUID",userZUID}
						}, null);
			ZDBPaymentCache.setPlanConfigModified(userZUID);
		}
		// Written for every branch that does not return early; respStatus is plain text, not JSON.
		response.getWriter().print(respStatus);
		return null;
	}
	/**
	 * Maps a stored role code to its localized label: "USER" and "ADMIN" get their own labels, and
	 * any other code, such as "DBOwner", gets the database owner label.
	 */
	private static String getUserRoleStr( String role , ZDBRequest req )throws Exception
	{
		String userRole = I18NAPI.g(req,"zrpt.pricing.manage_users.user");
		if(!role.equals("USER"))
		{
			userRole = (role.equals("ADMIN")) ? I18NAPI.g(req,"zrpt.pricing.manage_users.admin") : I18NAPI.g(req,"zrpt.pricing.manage_users.db_owner") ;
		}
		return userRole;
	}
	/**
	 * Turns the posted add-on fields into {addOnId, addOnPlanId, quantity} triples. The user,
	 * rows, mail schedule and API unit kinds each add one triple, and connectors add one per entry
	 * in CONNECTOR_ADDONS. A missing required parameter stops the whole plan change.
	 */
	private ArrayList<Object[]> getUserAddOnsList(ZDBRequest req, long targetPlanId) throws Exception
	{
		/*
		 * Addon constraints.
		 * All the Addons are managed in a list.
		 * (addon_id,addon_planId,quantity) triple should be specified.
		 */
		ArrayList<Object[]> addOnDetails = new ArrayList<Object[]>();

		// Additional User.
		String addOnPlanId_User = req.getRequiredParam("ADDONID_USER");
		// The user add-on field carries an add-on plan id and a quantity, unlike the other kinds,
		// which are chosen by tier name.
		int addOnQty = req.getRequiredIntParam("ADDONQTY_USER");

		constructAddOnDetails(addOnPlanId_User, addOnQty, addOnDetails);

		// Added Rows.
		String rowsAddOnName = req.getRequiredParam("ADDONNAME_ROWS");
		if(rowsAddOnName.equalsIgnoreCase("0"))
		{
			// "0" means no rows add-on: a triple for add-on id 2 with the ZERO plan id and
			// quantity 0 is still added, so every kind is present in the list.
			Object addOnObj[] = {new Long(2L),ZERO,0};
			addOnDetails.add(addOnObj);
		}
		else
		{
			Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(rowsAddOnName);
	        // Column 2 of an add-on row is the add-on plan id; it is passed as text because
	        // constructAddOnDetails parses a string.
	        String rowAddOnPlanId = "" + addOnRow.get(2);
	        constructAddOnDetails(rowAddOnPlanId, 1, addOnDetails);
		}

		// Scheduled Email counts.
		String schMailAddonName = req.getRequiredParam("ADDONNAME_SCHMAIL");
		if(schMailAddonName.equals("0"))
		{
			Object addOnObj[] = {new Long(3L),ZERO,0};
	        addOnDetails.add(addOnObj);
		}
		else
		{
			Row addOnschMail = ZDBPaymentCache.getZDBAddOnDetails(schMailAddonName);
        	String schMailAddOnPlanId = addOnschMail.get(2).toString();
        	constructAddOnDetails(schMailAddOnPlanId, 1, addOnDetails);
	   }

	   // APIUnits Addon
	    String apiUnitsAddonName = req.getRequiredParam("ADDONNAME_APIUNITS");
	    if(apiUnitsAddonName.equals("0"))
		{
			Object addOnObj[] = {new Long(5L),ZERO,0};
	        addOnDetails.add(addOnObj);
		}
		else
		{
			Row addOnAPIUnits = ZDBPaymentCache.getZDBAddOnDetails(apiUnitsAddonName);
        	String apiUnitsAddOnPlanId = addOnAPIUnits.get(2).toString();
        	constructAddOnDetails(apiUnitsAddOnPlanId, 1, addOnDetails);
	    }

		// Connector.
	   	String connectorAddOnsReq = req.getRequiredParam("ADDON_CONNECTORS");
	   	// ADDON_CONNECTORS holds comma-separated add-on names; surrounding whitespace is trimmed,
	   	// and empty entries are skipped below.
	   	String connectorAddOns[] = connectorAddOnsReq.trim().split(",");
	   	Long connectorAddOnId = ZDBPaymentCache.getConnectorAddOnId();

	   	// "None" as the only entry yields one triple with quantity 0 for every known connector
	   	// plan.
	   	if(connectorAddOns.length == 1 && connectorAddOns[0].equals("None"))
	   	{
	   		for(int i=0;i<ZDBPricingConstants.CONNECTOR_ADDONS.length;i++)
	   		{
	   			Long cAddOnPlanId = ZDBPricingConstants.CONNECTOR_ADDONS[i];
	   			Object addOnObj[] = {connectorAddOnId,cAddOnPlanId,0};
	           	addOnDetails.add(addOnObj);
	   		}
	   	}
	   	else
	   	{
	   		// Otherwise each known connector plan gets quantity 1 if any posted name resolves to
	   		// an add-on whose column 2 equals that plan id, else 0. Example: names resolving to
	   		// plans A and C out of A, B, C give quantities 1, 0, 1.
	   		for(int k=0;k<ZDBPricingConstants.CONNECTOR_ADDONS.length;k++)
	   		{
	   			int quantity = 0;
	   			for(int i=0;i<connectorAddOns.length;i++)
	   			{
					String connectorId = connectorAddOns[i].trim();
			       	if(!connectorId.equals(""))
					{
						Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(connectorId);
						if(ZDBPricingConstants.CONNECTOR_ADDONS[k].longValue() == ((Long)addOnRow.get(2)).longValue()) // addOnPlanId == planId
						{
							quantity = 1;
							break;
						}
					}
	   			}
	   			Object addOnObj[] = {connectorAddOnId, CONNECTOR_ADDONS[k], quantity};
		    	addOnDetails.add(addOnObj);
	   		}
	   	}

	   	return addOnDetails;
	}

	/**
	 * Resolves an add-on plan id to its add-on id (column 1 of the add-on row) and appends the
	 * triple. A non-numeric id throws NumberFormatException.
	 */
	private void constructAddOnDetails(String addOnPlanIdStr, int quantity, ArrayList addOnDetails) throws Exception
	{
		long addOnPlanId = Long.parseLong(addOnPlanIdStr);
		Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(Long.valueOf(addOnPlanId));
        Long addOnId = (Long)addOnRow.get(1);
        Object[] addOnObj = {addOnId, addOnPlanId, quantity};
        addOnDetails.add(addOnObj);
	}

	/**
	 * Maps PAYPERIOD in months to a billing interval code: 3 gives 2, 6 gives 3, 12 gives 4, and
	 * any other number (such as 1 or 24) gives 1. Non-numeric input throws NumberFormatException.
	 */
	private static int getPaymentInterval(ZDBRequest req) throws Exception
	{
		int payPeriod = Integer.parseInt(req.getRequiredParam("PAYPERIOD"));
		// months per period mapped to billing interval codes
		switch(payPeriod)
		{
			case 3 : return 2;
			case 6 : return 3;
			case 12 : return 4;

			default : return 1;
		}
	}

	/**
	 * Builds comma-separated LIKE patterns from the raw filter. In search mode "ab, cd" becomes
	 * "%ab%,%cd%" and "ab" becomes "%ab%". In index mode each character becomes a prefix pattern,
	 * so "ab" becomes "a%,b%". The list-all token, an empty input or any other mode gives "".
	 */
	private static String constructPatternCriteria(String rawPattern,String patternMode)
	{

		String consPattern = "";
		rawPattern = ("__list__all__".equals(rawPattern)) ? "" : rawPattern;
		String unescapedPattern = rawPattern;
		// LIKE special characters are escaped first so user text matches literally; the unescaped
		// copy is kept for index mode, which escapes one character at a time.
		rawPattern = EscapeUtil.escSplCharsAsSQLForLike(rawPattern);
		if(!"".equals(rawPattern))
		{
			if("search_user".equals(patternMode))
			{
				// indexOf must be above 0, so a comma in first position does not split: ",ab"
				// becomes the single pattern "%,ab%".
				if(rawPattern.indexOf(",") > 0)
				{
					StringTokenizer str = new StringTokenizer(rawPattern,",");
					StringBuilder sb = new StringBuilder();
					while(str.hasMoreTokens())
					{
						sb.append("%").append(str.nextToken().trim()).append("%,");
					}
					sb = (sb.length() > 0) ? sb.deleteCharAt(sb.lastIndexOf(",")) : sb;
					consPattern = sb.toString();
				}
				else
				{
					consPattern = "%"+rawPattern+"%";
				}
			}
			else if("user_index".equals(patternMode))
			{
			    // Each character is escaped on its own before "%" is appended; a character that
			    // escapes to nothing would give just "%" and is skipped. The trailing comma is
			    // then removed.
			    char[] chars = unescapedPattern.toCharArray();
			    StringBuilder sb = new StringBuilder();
			    for(int i=0;i<chars.length;i++)
			    {
			    	String pattern = EscapeUtil.escSplCharsAsSQLForLike(String.valueOf(chars[i]))+"%";
			    	// Only a character whose escape is empty makes the pattern exactly "%".
			    	if(!pattern.equals("%"))
			    	{
			    		sb.append(pattern+",");
			    	}
			    }
			    sb = (sb.length() > 0) ? sb.deleteCharAt(sb.lastIndexOf(",")) : sb;
			    consPattern = sb.toString();
			}
		}
		return consPattern;
	}
	/**
	 * Loads one page of up to 14 users matching the pattern, with their per-database roles, and
	 * publishes paging flags for the user-wise view. nextSet is the row offset.
	 */
	private static void getAccountUserDetails(Long zuId, ZDBRequest req, HttpServletRequest request, String pattern, int nextSet, String userListMode) throws Exception
	{
		String limitStr = "LIMIT 14 offset "+nextSet;
		// The previous button appears only from offset 14 on; offsets 0 to 13 are on the first
		// page.
		boolean prvStatus = (nextSet == 0 || nextSet <= 13) ? false : true;
		String whereCriteria = constructWhereCriteria(pattern,"EMAILID");
		long usrCount = ZDBPaymentAPI.getUsersListCount(zuId, whereCriteria);
		// The next button appears while more than 14 matching users remain from this offset: 30
		// users at offset 14 leaves 16, so true; at offset 28 it leaves 2, so false.
		boolean nxtStatus = ((usrCount - nextSet) > 14) ? true : false;

		ArrayList<Object[]> sharedUsrList = ZDBPaymentAPI.getAllSharedUsersStatus(zuId, whereCriteria, limitStr, zuId);
		HashMap<String, ArrayList<Object[]>> sharedUsrRolesList = ZDBPaymentAPI.getSharedUserRolesOnDB(req, zuId, sharedUsrList);
		// The view gets back the raw PATTERN parameter, not the built LIKE pattern, so the search
		// box shows what was typed; an empty built pattern is shown as the list-all token.
		pattern = (pattern.equals("")) ? "__list__all__" : req.getRequiredParam("PATTERN");

		// User rows may have their ZUID rewritten here before being stored as VALIDATESHAREDUSER;
		// the unvalidated list is still used for SHAREDUSERDETAILS.
		ArrayList validateSharedUsrs = validateUserZUIds(sharedUsrList,req);

		request.setAttribute("VALIDATESHAREDUSER", validateSharedUsrs);
		request.setAttribute("NXTSET", nextSet);
		request.setAttribute("TOTALUSERS", usrCount);
		request.setAttribute("PATTERN", pattern);
		request.setAttribute("MODE", userListMode);
		request.setAttribute("OWNEREMAIL", ZDBSecurityAPI.getEmailId());
		request.setAttribute("OWNERZUID", zuId);
		request.setAttribute("SHAREDUSERDETAILS", sharedUsrList);
		request.setAttribute("DBWISESHAREDUSERROLES", sharedUsrRolesList);
		request.setAttribute("NXTSTATUS", nxtStatus);
		request.setAttribute("PRVSTATUS", prvStatus);
		request.setAttribute("VIEWOPTION", 1); // 1-User wise; 2- DB Wise
	}

	/**
	 * This method validates the zuids for the user list. For inactive users the zuid given by the IAM server
	 * is not permanent. It changes when the user tries to login. So users stored with zuid -10 get their
	 * zuid looked up again and updated.
	 */
	private static ArrayList<Object[]> validateUserZUIds(ArrayList<Object[]> users,ZDBRequest req) throws Exception
	{

		// A missing LOCALSTORE parameter counts as true, so validation runs only when it is
		// explicitly "false", NOTVALIDATEZUIDS is not "true", and the caller is not a suite user;
		// in any other case the list is returned unchanged.
		String localStore = req.getParameter("LOCALSTORE");
		// Boolean.valueOf gives true only for "true" in any case, so any other value turns
		// validation on.
		boolean isLocalStore = localStore != null ? Boolean.valueOf(localStore) : true;
		boolean isZohoSuiteUser = ZohoSuiteHandlerUtil.isZohoSuiteUser(req);
		if(isLocalStore || Boolean.valueOf((String)req.getAttribute("NOTVALIDATEZUIDS")) || isZohoSuiteUser) { return users; }

		ArrayList<Object[]> sharedUserList = new ArrayList<Object[]>();

		for(Object[] user : users)
		{
			// Only rows whose ZUID (index 2) is -10 are looked up again by email (index 0); all
			// other rows are kept as they are.
			if(((Long)user[2]).longValue() == -10)
			{
				String zaId = "-1";
				Long zuid = null;
				// A ZAID in index 3 other than null or "-1" means a portal user, looked up per
				// ZAID; others use the plain email lookup with ZAID "-1".
				if((String)user[3]!= null && !"-1".equals((String)user[3]))
				{
					zuid = ZRClientPortalAPI.getZUIDFromEmailId((String)user[0], (String)user[3]);
					zaId = (String)user[3];
				}
				else
					zuid = ZDBZIDUtil.getZUIDFromEmailId((String)user[0]);
				// A lookup that still returns -10 changes nothing in storage; the row keeps -10.
				if(zuid.longValue() != -10)
				{
					try
					{
						// The ZUID update runs in a new transaction that suspends any current one,
						// so its outcome stands apart from the page's transaction.
						SQLQueryAPI.executeUpdate("ZDBUpdateUserZUID", new Object[][]{
										{"ZUID",zuid},
										{"EMAILID",user[0]},
										{"ZAID",zaId}
							},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
						ZDBServiceOrgAPI.addMemberToServiceOrg(zuid, Long.valueOf(req.getZSOID()));
					}
					catch(Exception ex)
					{
						// If the update or org membership fails, the user's entries are deleted
						// (also from the database user list when the resource-limit feature is on
						// and migrated), and the owner's shared user count is reduced by the
						// number of rows removed.
						Long adminsZuId = req.getZUID();
						if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(adminsZuId)) {
							SQLQueryAPI.executeUpdate("ZDBDeleteUserInDBUserList", new Object[][]{
											{"ZUID",zuid},
											{"EMAILID",user[0]},
											{"ZAID",zaId}
								},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
						}
						int noOfUsersRemoved = SQLQueryAPI.executeUpdate("ZDBDeleteUser", new Object[][]{
										{"ZUID",zuid},
										{"EMAILID",user[0]},
										{"ZAID",zaId}
							},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
						ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        public boolean executeCode(Object callBackData) throws Exception {
							ZRResource.updateSharedUserCount(-1*noOfUsersRemoved, adminsZuId);
								ZDBPaymentCache.setPlanConfigModified(adminsZuId);
								return true;
							}
						}, null);
					}
				}
				// The row carries the looked-up ZUID even when storage was not updated or the user
				// was just deleted.
				user[2] = zuid;
			}
			sharedUserList.add(user);
		}
		return sharedUserList;
	}

	/**
	 * Database-wise counterpart of getAccountUserDetails: pages of 20 databases matched on NAME,
	 * with per-database user roles and row counts.
	 */
	private static void getDBwiseUserDetails(Long zuId, ZDBRequest req, HttpServletRequest request, String pattern, int nextSet, String userListMode) throws Exception
	{
		String limitStr = "LIMIT 20 OFFSET "+nextSet;
		boolean prvStatus = (nextSet == 0 || nextSet <= 19) ? false : true; //19 (20-1) since query starts from 0
		String whereCriteria = constructWhereCriteria(pattern,"NAME");
		ArrayList<Object[]> dbDetailsList = getDBDetailsList(zuId, whereCriteria, limitStr, req);
		// The full unpaged database list drives the total count, roles and row counts, while
		// dbDetailsList holds only the current page.
		ArrayList<Long> dbList = ZDBUserDBDetails.getUserDBList(zuId, whereCriteria, "");
		HashMap<String, HashMap<String, Object[]>> dbwiseRolesForSharedUsers = getDBwiseUserRolesList(dbList, zuId, req, dbDetailsList);
		HashMap<String, BigDecimal> dbRecDetails = getDBRowCountDetails(dbList, zuId);
		long entriesCount = dbList.size();
		// Example: 45 databases at offset 20 leaves 25, so a next page exists; at offset 40 it
		// leaves 5, so none.
		boolean nxtStatus = ((entriesCount - nextSet) > 20) ? true : false;
		pattern = (pattern.equals("")) ? "__list__all__" : req.getRequiredParam("PATTERN");
		convertCreatedTimeToDate(dbDetailsList);
		request.setAttribute("NXTSET", nextSet);
		request.setAttribute("TOTALUSERS", entriesCount);
		request.setAttribute("PATTERN", pattern);
		request.setAttribute("MODE", userListMode);
		request.setAttribute("OWNEREMAIL", ZDBSecurityAPI.getEmailId());
		request.setAttribute("SHAREDUSERDETAILS", dbDetailsList);
		request.setAttribute("DBWISESHAREDUSERROLES", dbwiseRolesForSharedUsers);
		request.setAttribute("DBROWDETAILS", dbRecDetails);
		request.setAttribute("NXTSTATUS", nxtStatus);
		request.setAttribute("PRVSTATUS", prvStatus);
		request.setAttribute("VIEWOPTION", 2); // 1-User wise; 2- DB Wise
	}

	/**
	 * Replaces a Long creation time at index 2 with a yyyy-MM-dd string in the server's default
	 * time zone; entries whose index 2 is not a Long, such as the "-" placeholder, are left as
	 * they are.
	 */
	private static void convertCreatedTimeToDate(ArrayList<Object[]> dbDetailsList){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for(Object[] dbDetial : dbDetailsList){
			if(dbDetial.length >= 3 && dbDetial[2] instanceof Long){
				dbDetial[2] = format.format((Long)dbDetial[2]);
			}

		}
	}

	/**
	 * Never returns an empty list: with no databases a single placeholder row {-1, localized "no
	 * databases" text, "-"} is added so the view has something to show.
	 */
	private static ArrayList<Object[]> getDBDetailsList(Long zuId, String whereCriteria, String limitStr, ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> dbDetailsList = ZDBUserDBDetails.getDBDetailsListOfAnUser(zuId, whereCriteria, limitStr);
		if(dbDetailsList == null || dbDetailsList.isEmpty())
		{
			if(dbDetailsList == null)
			{
				dbDetailsList = new ArrayList<Object[]>();
			}
			Object[] dbDetails = {new Long(-1), I18NAPI.g(req, "zrpt.pricing.manage_users.no_databases"), "-"};
			dbDetailsList.add(dbDetails);
		}
		return dbDetailsList;
	}

	private static HashMap<String, BigDecimal> getDBRowCountDetails(List<Long> dbList, long zuId) throws Exception
	{
		return ZRResource.getRowCountByDBName(dbList,zuId);
	}

	/**
	 * Builds database name -> (email_zaid -> {email, ACTIVE or DEACTIVATED, role, zaid}) for the
	 * databases in dbDetailsList. Users with no role on a database are left out. An empty dbList
	 * gives one entry under the localized "no databases" name with an empty map, matching
	 * getDBDetailsList's placeholder row.
	 */
	public static HashMap<String, HashMap<String, Object[]>> getDBwiseUserRolesList(ArrayList<Long> dbList, Long zuId, ZDBRequest req, ArrayList<Object[]> dbDetailsList) throws Exception
	{
		HashMap<String, HashMap<String, Object[]>> dbwiseRolesForSharedUsers = new HashMap<String, HashMap<String, Object[]>>();

		if(dbList == null || dbList.isEmpty())
		{
			HashMap<String, Object[]> sharedUsrRolesList = new HashMap<String, Object[]>();
			dbwiseRolesForSharedUsers.put(I18NAPI.g(req, "zrpt.pricing.manage_users.no_databases"), sharedUsrRolesList);
		}
		else
		{
			// All shared users are read once with no filter or limit, and their emails are filled
			// from ZUIDs before roles are worked out per database.
			ArrayList<Object[]> allSharedUsrList = (ArrayList<Object[]>)ZDBPaymentAPI.getAllSharedUsersStatus(zuId, "", "", zuId);
			ZDBZIDUtil.setEmailIdsForZuids(allSharedUsrList, 0, 2);
			HashMap<Long, HashMap<String, ArrayList<String>>> dbUserMap = ZDBPaymentAPI.getDBwiseSharedUsersMap(dbList);
			String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue(), req, true);
			Long ownerZuId = ZDBSecurityAPI.getZUID();
			for(int i=0;i<dbDetailsList.size();i++)
			{
				Object[] dbDetails = (Object[])dbDetailsList.get(i);
				Long dbId = (Long)dbDetails[0];

				HashMap<String, ArrayList> adminMembers = (HashMap<String, ArrayList>)ZDBSecurityAPI.getzaIdvsAllAdminMembers(dbId);
				HashMap<String, ArrayList> groupMembers = (HashMap<String, ArrayList>)ZDBSecurityAPI.getAllGroupsMember(dbId, req);
				HashMap<String, ArrayList<String>> individualUserList = dbUserMap.get(dbId);
				ArrayList<String> groupUser = new ArrayList<String>();
				// The owner is inserted at the front of the shared user list so the owner check
				// below matches it.
				Object[] ownerRoleInfo = {ownerEmail, true, ownerZuId, "-1"};
				allSharedUsrList.add(0, ownerRoleInfo);
				HashMap<String, Object[]> dbuserwithRole = new HashMap<String, Object[]>();
				for(int j=0;j<allSharedUsrList.size();j++)
				{
					Object[] sharedUserDetails = (Object[])allSharedUsrList.get(j);
					String emailidInUserList = (String)sharedUserDetails[0];
					String role = "-";
					int flag = 0;
					// The owner (case-insensitive email plus matching ZUID) is ADMIN on every
					// database, ahead of any other check.
					if(ownerEmail.equalsIgnoreCase(emailidInUserList) && ownerZuId.longValue() == ((Long)sharedUserDetails[2]).longValue())
					{
						role = "ADMIN";
						flag = 1;
					}
					else if(adminMembers != null)
					{
						Long zuid = (Long)sharedUserDetails[2];
						// Admin members are grouped by ZAID. Users whose ZUID is still -10 are
						// matched by email, others by ZUID; either match makes them DBOwner.
						if(zuid.longValue() == -10 && adminMembers.get((String)sharedUserDetails[3]) != null &&  adminMembers.get((String)sharedUserDetails[3]).contains((String)sharedUserDetails[0]))
						{
							role = "DBOwner";
							flag = 1;
						}
						else if(zuid.longValue() != -10 && adminMembers.get((String)sharedUserDetails[3]) != null &&  adminMembers.get((String)sharedUserDetails[3]).contains((Long)sharedUserDetails[2]))
						{
							role = "DBOwner";
							flag = 1;
						}
					}
					// Only if no owner or admin role was found, membership through a group or an
					// individual share, matched by email under the user's ZAID, gives USER.
					if(flag == 0 && ((groupMembers != null && groupMembers.get(sharedUserDetails[3]) != null && groupMembers.get(sharedUserDetails[3]).contains(emailidInUserList)) || (individualUserList != null && individualUserList.get(sharedUserDetails[3]) != null && individualUserList.get(sharedUserDetails[3]).contains(emailidInUserList))))
					{
						role = "USER";
					}
					if(!role.equalsIgnoreCase("-"))
					{
						// Keying by email plus ZAID keeps the same email under different ZAIDs
						// apart.
						String key = emailidInUserList+"_"+(String)sharedUserDetails[3];
						String status = (((Boolean)sharedUserDetails[1]).booleanValue()) ? "ACTIVE" : "DEACTIVATED";
						String[] sharedUserRoleInfo = {emailidInUserList,status,role,(String)sharedUserDetails[3]};
						dbuserwithRole.put(key, sharedUserRoleInfo);
					}
				}
				dbwiseRolesForSharedUsers.put((String)dbDetails[1], dbuserwithRole);
			}
		}
		return dbwiseRolesForSharedUsers;
	}

	/**
	 * Turns comma-separated LIKE patterns into an AND clause with OR'ed terms: "a%,b%" on EMAILID
	 * gives "AND (EMAILID LIKE 'a%' OR EMAILID LIKE 'b%')". An empty pattern gives "", so no
	 * filter is applied.
	 */
	private static String constructWhereCriteria(String pattern,String colName) throws Exception
	{
		String whereCriteria = "";
		if(!pattern.equals(""))
		{
			StringBuilder listCriteria = new StringBuilder();
			listCriteria.append("AND (");
			if(pattern.indexOf(",") > 0)
			{
				if(pattern.equals(","))
				{
					listCriteria.append(colName).append(" LIKE '").append(pattern).append("'");
				}
				else
				{
					StringTokenizer str = new StringTokenizer(pattern,",");
					boolean startFlag = false;
					while(str.hasMoreTokens())
					{
						if(startFlag)
						{
							listCriteria.append(" OR ");
						}
						listCriteria.append(colName).append(" LIKE '").append(str.nextToken()).append("'");
						startFlag = true;
					}
				}
			}
			else
			{
				listCriteria.append(colName).append(" LIKE '").append(pattern).append("'");
			}
			whereCriteria = listCriteria.toString()+")";
		}
		return whereCriteria;
	}
	/**
	 * Keeps QA export files inside the image checker's output directory: the canonical target must
	 * lie under the canonical base, so a name such as "../x.csv" that resolves outside it throws
	 * IllegalArgumentException.
	 */
	private static File getQAOutputFile(String fileDir, String fileName) throws Exception
	{
		File baseDir = new File(String.valueOf(ZAImageChecker.newImgOutDir)).getCanonicalFile();
		File outFile = new File(fileDir+"/"+fileName);
		if(!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
		{
			throw new IllegalArgumentException("Invalid export file path");
		}
		return outFile;
	}
	/**
	 * CSV writer with comma separators, double-quote encapsulation, '#' as comment start and "\n"
	 * line endings.
	 */
	public static CSVPrinter getCSVFileWriter(Writer out) throws Exception
	{
		CSVPrinter writer = new CSVPrinter(out);
		writer.setNewLine("\n");
		CSVStrategy strategy = new CSVStrategy(',', '"','#');
		writer.setStrategy(strategy);
		return writer;
	}
	/**
	 * Writes the managed user list as CSV, database-wise (VIEWOPTION 2) or user-wise (VIEWOPTION
	 * 1); other values write nothing after the reset. In QA mode the CSV goes to a file that is
	 * compared against a reference, instead of being downloaded.
	 */
	public static void exportUsersList(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		long zuId = ZDBSecurityAPI.getZUID();
		boolean isQA = TestEngineServlet.isQAEnabledForClient(request);
		String pattern = req.getOptionalParameter("PATTERN",100) != null ? req.getOptionalParameter("PATTERN",100) : "";
		String userListMode = req.getRequiredParam("MODE");
		// A search with an empty pattern falls back to index mode, as on the page.
		userListMode = (userListMode.equals("search_user") && pattern.equals("")) ? "user_index" : userListMode;
		int viewOption = req.getRequiredIntParam("VIEWOPTION");
		pattern = constructPatternCriteria(pattern,userListMode);
		// Spaces in the user's full name become underscores: "Ann Lee" gives
		// "Ann_Lee_Database-wiseUserList.csv".
		String fileName = (ZDBZIDUtil.getUserFullName(req.getZUID(), req).replaceAll(" ", "_"))+"_Database-wiseUserList.csv";
		// Reset before any header or body is written, so no earlier output mixes with the CSV.
		response.reset();
		if(isQA)
		{
			fileName = req.getParam("EXPFILENAME",(ZDBZIDUtil.getUserFullName(req.getZUID(), req).replaceAll(" ", "_"))+"_Database-wiseUserList.csv");
		}
		else
		{
			response.setHeader("Content-Type" , "text/csv;charset=UTF-8");
			ZDBExportServlet.fix_IE_ExportIssue(response, request);
		}
		// Database-wise export uses the same lookups as the paged view but with no limit, so every
		// matching database is included.
		if(viewOption == 2)
		{
			String whereCriteria = constructWhereCriteria(pattern,"NAME");
			ArrayList<Object[]> dbDetailsList = getDBDetailsList(zuId, whereCriteria, "", req);
			ArrayList<Long> dbList = ZDBUserDBDetails.getUserDBList(zuId, whereCriteria, "");
			HashMap<String, HashMap<String, Object[]>> dbwiseRolesForSharedUsers = getDBwiseUserRolesList(dbList, zuId, req, dbDetailsList);
			HashMap<String, BigDecimal> dbRecDetails = getDBRowCountDetails(dbList, zuId);


			File dbInfoFile = null;
			Writer out = null;
			// In QA mode both the directory and the file name come from request parameters,
			// checked by getQAOutputFile before the file is opened.
			if(isQA)
			{
				String newFileDir = ZAImageChecker.createDir(ZAImageChecker.newImgOutDir, req.getParameter("ZDBQAREFSUBDIR"));
				dbInfoFile = getQAOutputFile(newFileDir, req.getParameter("EXPFILENAME"));
				out = new FileWriter(dbInfoFile);
			}
			else
			{
				ZDBExportServlet.setContentDisposition(request, response,fileName );
				out = response.getWriter();
			}



			try {
			CSVPrinter export = ZDBPricingController.getCSVFileWriter(out);
			String[] header = {I18NAPI.g(req, "zrpt.common.dbname"),I18NAPI.g(req, "zrpt.pricing.manage_users.db.created.on"),I18NAPI.g(req, "zrpt.dashboard.insertlink.email"),I18NAPI.g(req, "zrpt.pricing.backup.status"),I18NAPI.g(req, "zrpt.pricing.manage_users.role")};
			String[] header1 = {I18NAPI.g(req, "zrpt.common.dbname"),I18NAPI.g(req, "zrpt.pricing.manage_users.db.created.on"),I18NAPI.g(req, "zrpt.pricing.manage_users.db.no.of.rows"),I18NAPI.g(req, "zrpt.dashboard.insertlink.email"),I18NAPI.g(req, "zrpt.pricing.backup.status"),I18NAPI.g(req, "zrpt.pricing.manage_users.role")};
			// The row-count column is present only when row counts are available, and each data
			// row below adds that cell under the same condition, so the columns stay aligned.
			String[] colHeader = dbRecDetails.isEmpty() ? header : header1;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			for (String cName : colHeader) {
	            export.print(cName);
	        }

	        for(Object[] dbDetails : dbDetailsList)
	        {
	        	HashMap<String, Object[]> sharedUsersList = dbwiseRolesForSharedUsers.get((String)dbDetails[1]);
	        	BigDecimal dbRowCount = dbRecDetails.get((String)dbDetails[1]);
	        	// The placeholder "no databases" row maps to an empty role map, so no data line is
	        	// printed and its "-" date is never cast to Long.
	        	Set<String> keySet = sharedUsersList.keySet();
	        	for(String key : keySet)
	        	{
	        		Object[] sharedUsersDet = sharedUsersList.get(key);
	        		export.println();
	        		export.print((String)dbDetails[1]);
					// SaaS builds print the creation date as yyyy-MM-dd; other builds print
					// Date.toString() of the same timestamp.
					if(ZDBUtil.IS_SAS_BUILD)
					{
						export.print(format.format((Long)dbDetails[2]));
					}else{
						Date dateInst = new Date((Long)dbDetails[2]);
						export.print(dateInst.toString());
					}
	        		if(!dbRecDetails.isEmpty())
	        		{
	        			export.print((dbRowCount == null) ? "0" : dbRowCount.toString());
	        		}
	        		String userStatus = ((String)sharedUsersDet[1]).equals("ACTIVE") ? I18NAPI.g(req, "zrpt.pricing.manage_qry.active") : I18NAPI.g(req, "zrpt.pricing.manage_qry.in_active");
	        		export.print((String)sharedUsersDet[0] );
	        		export.print(userStatus );
	        		export.print(getUserRoleStr((String)sharedUsersDet[2], req));
	        	}
	        }
	        // The file is flushed so the checker reads the full CSV; the response gets
	        // "CHECKSUCCEDED" only when the check passes.
	        if(isQA)
	        {
	        	out.flush();
	        	String subdir  = req.getParam("ZDBQAREFSUBDIR","manageusers");
	        	boolean checkSuccess = ZAImageChecker.checkUserList(dbInfoFile,fileName,subdir);
	        	if(checkSuccess)
	        	{
	        		response.getWriter().println("CHECKSUCCEDED");
	        	}
	        }
			} finally {
				// Only the QA file writer is closed here; the response writer is left to the
				// container.
				if(isQA && out != null) out.close();
			}
		}
		else if(viewOption == 1)
		{
			// The download name here ends in "_UserList.csv", replacing the database-wise name
			// chosen above.
			fileName = (ZDBZIDUtil.getUserFullName(req.getZUID(), req).replaceAll(" ", "_"))+"_UserList.csv";
			String whereCriteria = constructWhereCriteria(pattern,"EMAILID");
			ArrayList<Object[]> sharedUsrList = ZDBPaymentAPI.getAllSharedUsersStatus(zuId, whereCriteria, "", zuId);
			HashMap<String, ArrayList<Object[]>> sharedUsrRolesList = ZDBPaymentAPI.getSharedUserRolesOnDB(req, zuId, sharedUsrList);

			Writer out = null;
			File userListFile = null;
			if(isQA)
			{
				fileName = req.getParam("EXPFILENAME",(ZDBZIDUtil.getUserFullName(req.getZUID(), req).replaceAll(" ", "_"))+"_UserList.csv");
				String newFileDir = ZAImageChecker.createDir(ZAImageChecker.newImgOutDir, req.getParameter("ZDBQAREFSUBDIR"));
				userListFile = getQAOutputFile(newFileDir, req.getParameter("EXPFILENAME"));
				out = new FileWriter(userListFile);
			}
			else
			{
				ZDBExportServlet.setContentDisposition(request, response,fileName );
				out = response.getWriter();
			}


			try {
			CSVPrinter export = ZDBPricingController.getCSVFileWriter(out);

			boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdmin(req);

			// Client portal admins get an extra domain column after the email, so the header and
			// every row below have five cells instead of four.
			String[] header = isClientPortalAdmin ? new String[5] : new String[4];
			if(isClientPortalAdmin){

				header[0] = I18NAPI.g(req, "zrpt.dashboard.insertlink.email");
				header[1] = I18NAPI.g(req, "zrpt.pricing.manage_users.domain");
				header[2] = I18NAPI.g(req, "zrpt.pricing.backup.status");
				header[3] = I18NAPI.g(req, "zrpt.common.dbname");
				header[4] = I18NAPI.g(req, "zrpt.pricing.manage_users.role");

			}
			else{

				header[0] = I18NAPI.g(req, "zrpt.dashboard.insertlink.email");
				header[1] = I18NAPI.g(req, "zrpt.pricing.backup.status");
				header[2] = I18NAPI.g(req, "zrpt.common.dbname");
				header[3] = I18NAPI.g(req, "zrpt.pricing.manage_users.role");
			}

			for (String cName : header) {
	            export.print(cName);
	        }
	        for(Object[] userDet : sharedUsrList)
	        {
	        	String userEmail = (String)userDet[0];
	        	String userStatus = ((Boolean)userDet[1]).booleanValue() ? I18NAPI.g(req, "zrpt.pricing.manage_qry.active") : I18NAPI.g(req, "zrpt.pricing.manage_qry.in_active");
		        	String zaid = (String)userDet[3];
	        	// Roles are looked up under the same email_zaid key that getSharedUserRolesOnDB is
	        	// expected to use.
	        	ArrayList<Object[]> userDBRoles = (ArrayList<Object[]>)sharedUsrRolesList.get(userEmail+"_"+zaid);

		   		String domainName = ZDBDomainAPI.getDomainNameFromZAID(userDet[3] + "");
			 	// A ZAID with no known domain shows the default domain name.
			 	domainName = (domainName == null) ? ZDBSecurityAPI.getDefaultDomainName(req) : domainName;
	        	// One CSV line is written per database role; a user with no roles still gets one
	        	// line, with empty database and role cells.
	        	if(userDBRoles != null)
	        	{
	        		for(Object[] userDBRole : userDBRoles)
	        		{
	        			export.println();
				    	export.print(userEmail);
				        	if(isClientPortalAdmin){
				            export.print(domainName);
				        	 }
						export.print(userStatus);
						export.print((String)userDBRole[0]);
						export.print(getUserRoleStr((String)userDBRole[1], req));
	        		}
	        	}
	        	else
	        	{
	        		// The two empty cells keep the database and role columns in place for a user
	        		// with no roles.
	        		export.println();
	        		export.print(userEmail);
	        		if(isClientPortalAdmin){
	            	export.print(domainName);
	        	}
	        		export.print(userStatus);
	        		export.print("");
	        		export.print("");
	        	}
	        }
	        if(isQA)
	        {
	        	out.flush();
	        	String subdir  = req.getParam("ZDBQAREFSUBDIR","manageusers");
	        	boolean checkSuccess = ZAImageChecker.checkUserList(userListFile,fileName,subdir);
	        	if(checkSuccess)
	        	{
	        		response.getWriter().println("CHECKSUCCEDED");
	        	}
	        }
			} finally {
				// Same cleanup as the database-wise branch: only the QA file writer is closed.
				if(isQA && out != null) out.close();
			}
		}
	}
}
