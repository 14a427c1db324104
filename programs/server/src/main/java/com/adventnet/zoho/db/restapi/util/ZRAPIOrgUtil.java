/*
 * Org-level helpers for the REST API: resolving a user's org id, listing the user's orgs as JSON,
 * and first-time setup that creates an org and may start a trial. handleInitialConfiguration calls
 * createOrg first, so any new org exists before the trial and plan lookups run. The value -9753
 * from ZDBServiceOrgAPI.getIfZsoIdExist is treated as "no org" throughout.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.iam.ServiceOrg;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.analytics.platform.ZASolutionUtil;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPIOrgUtil implements ZRAPIRequestProperties, ZDBPricingConstants, ZRAPIResponseProperties
{
	// Returns the org ID (zsoid) of the user.
	// If no org is set for the user (null or -9753), the 1st Org ID in the list of orgs the user is in is given.
	public static Long getOrgIdForUser(ZDBRequest req) throws Exception {
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		if(zsoId == null || zsoId.longValue() == -9753L) {
			// The first element of the list is used in the order returned. An empty list raises a
			// plain Exception.
			List<ServiceOrg> sOrgs = ZDBServiceOrgAPI.getOrgListForUSer(zuId);
			if(sOrgs.isEmpty()) {
				throw new Exception("User does not belong to any org");
			}
			zsoId = sOrgs.get(0).getZSOID();
		}
		return zsoId;
	}

	/**
	 * Turns each org map into a JSON object with string ids, the creator's email and user id, the
	 * default flag, the role and a workspace count.
	 */
	public static JSONArray getOrgListForUser(ZDBRequest req) throws Exception
	{
		List<HashMap<String, Object>> orgList = ZDBServiceOrgAPI.wrapperForOrgList(req);
		JSONArray orgArray = new JSONArray(); 
		for(HashMap<String, Object> org : orgList)
		{
			JSONObject orgInfo = new JSONObject();
			long zsoId = (Long) org.get("service-org-zsoId");
			String adminEmail = String.valueOf(org.get("created-by-emailId"));
			Long adminZUId = ZDBZIDUtil.getZUIDFromEmailId(adminEmail);
			String role = String.valueOf(org.get("role"));
			int noOfWorkspace = 0;
			// Account and organization admins get the org's total workspace count, while other
			// roles get only the count shared with them. A missing value counts as 0.
			if(role.equalsIgnoreCase("Account Admin") || role.equalsIgnoreCase("Organization Admin"))
			{
				noOfWorkspace = (org.get("number-of-dB")== null) ? 0 :(int)org.get("number-of-dB");
			}
			else
			{
				noOfWorkspace = (org.get("org-sharedDB-count")== null) ? 0 :(int)org.get("org-sharedDB-count");
			}
			orgInfo.put("orgId", String.valueOf(zsoId));
			orgInfo.put("orgName", String.valueOf(org.get("org-name")));
			orgInfo.put("orgDesc", String.valueOf(org.get("org-desc")));
			orgInfo.put("createdBy", adminEmail);
			orgInfo.put("createdByZuId", String.valueOf(adminZUId));
			orgInfo.put("isDefault", (boolean)org.get("is-default-org"));
			orgInfo.put("numberOfworkspace", noOfWorkspace);
			orgInfo.put("role", role);
			orgArray.put(orgInfo);
		}
		return orgArray;
	}

	/**
	 * Returns {newOrgCreated, reason (only when no org was created), planInfo}. The trial starts
	 * when either the trial flag or the mobile-app flag is set and ZDBTrialUser.isTrialAllowed
	 * agrees. Plan info is read afterwards, so it reflects a trial just granted.
	 */
	public static JSONObject handleInitialConfiguration(HttpServletRequest request, JSONObject config) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long zuId = req.getZUID();
		boolean isNewOrgCreated = createOrg(request, config);

		boolean isTrialUser = config.optBoolean("isTrialUser", false);
		boolean isobileAppSignup = config.optBoolean("isMobileApp", false);
		if((isTrialUser || isobileAppSignup) && ZDBTrialUser.isTrialAllowed(zuId, req))
		{
			int planId = config.optInt("trialPlanId", 14);
			// only plan ids 12 to 14 are accepted for a trial, anything else falls back to 14
			if(planId < 12 || planId > 14)
			{
				planId = 14;
			}
			// The accepted id is mapped to a plan and then to that plan's trial plan before it is
			// granted, e.g. 20 falls back to 14 while 13 stays 13.
			long trialPlanId = ZDBPaymentCache.getTrialPlanId(ZDBPaymentCache.getPlanId(planId));
			ZDBStoreActions.trialPlanForUser(Long.valueOf(req.getZUID()), Long.valueOf(trialPlanId), req, true);
		}

		JSONObject userInfo = new JSONObject();
		JSONObject planInfo = new JSONObject();
		boolean trialStatus = ZDBTrialUser.isTrialUser(zuId);
		String userPlan = ZDBPaymentAPI.getUserPlanName(zuId, req);
		String addOns = ZDBPaymentAPI.getUserAddOnsAsString(zuId, req, false);
		planInfo.put("planName", userPlan);
		planInfo.put("addOns", addOns);
		planInfo.put("isTrialUser", trialStatus);
		userInfo.put("newOrgCreation", isNewOrgCreated);
		if(!isNewOrgCreated)
		{
			userInfo.put("reason", I18NAPI.getValForRequest(req, "zrpt.java.restapi.user_already_have_owned_org"));
		}
		userInfo.put("planInfo", planInfo);
		return userInfo;
	}

	/**
	 * Returns true only when the user had no org and one exists after schema allocation.
	 */
	public static boolean createOrg(HttpServletRequest request, JSONObject config) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		boolean isNewOrgCreated = false;
		// -9753 is returned when the user has no organization yet
		if(zsoId.longValue() == -9753L)
		{
			String solutionZaid = ZASolutionUtil.getCurrentZASolution(request).getZAID();
			ZDBServiceOrgAPI.throwExcepIfUserNotAllowedToCreateOrg(zuId, req, solutionZaid);
			boolean handleFirstSignin = config.optBoolean("isAnalyticsUser", true);
			boolean handleMobileAppSignup = config.optBoolean("isMobileApp", false);
			String orgDesc = config.optString("orgDesc", null);
			// Both flags reach allocateSchema through request attributes. isAnalyticsUser defaults
			// to true, and its negation is passed as allocateSchema's third argument.
			request.setAttribute("handleFirstSignin", handleFirstSignin);
			request.setAttribute("isMobileAppSignup", handleMobileAppSignup);
			ZRDefaultUserHandler.allocateSchema(zuId, request, !handleFirstSignin);
			// Re-read after allocation; the description is set only if a real org id now exists.
			zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
			if(zsoId.longValue() != -9753L)
			{
				ZDBServiceOrgAPI.setOrgDescription(zsoId, orgDesc);
				isNewOrgCreated = true;
			}
			// Runs whenever the user had no org, and sets the thread-local domain to the re-read
			// id even when that id is still -9753.
			APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
		}
		return isNewOrgCreated;
	}
}
