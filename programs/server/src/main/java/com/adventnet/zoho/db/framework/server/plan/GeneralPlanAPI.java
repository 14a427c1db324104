package com.adventnet.zoho.db.framework.server.plan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The plans and add-ons on sale: their ids and kinds.
 */
public interface GeneralPlanAPI {

	public boolean isInAnyOfEnterprisePlan(Long planId);
	public boolean isVCRMPlan(Long planId);
	public boolean isMarketingPlusPlan(Long planId);
	public boolean isServicePlusPlan(Long planId);
	public boolean isCRMUltimatePlan(Long planId);
	public boolean isCreatorEnterprisePlan(Long planId);
	public boolean isAnalyticsFreePlan(Long planId);
	public boolean isShopifyFreePlan(Long planId);
	public boolean isBasicPlan(Long planId);
	public boolean isStandardPlan(Long planId);
	public boolean isZohoOnePlan(Long planID);
	public boolean isOldStandardPlan(Long planId);
	public boolean isAnalyticsTrialAvailableForPlan(Long planId);
	public boolean isAllDataSourceAllowed(Long planId);
	public long getAnalyticsFreePlanId();
	public long getStandardPlanId();
	public long getBasicPlanId();
	public long getEnterprisePlanId();
	public long getPremiumPlanId();
	public long getJIRAPlanId();
	public long getCreatorProfessionalPlanId();
	public long getCRMPlusPlanId();
	public long getServiceNowPluginPlanId();
	public long getShopifyFreePlanId();
	public long getShopifyBasicPlanId();
	public long getShopifyStandardPlanId();
	public long getShopifyPremiumPlanId();
	public long getCreatorUltimatePlanId();
	public long getCRMUltimateUserAddOnId();
	public long getUserAddOnId_10();
	public long getAlertSchedulerAddOnId();
	public long getDpRowsProcessedAddOnId();
	public long getFinanceMultiOrgAddOnId();
	public long getPremiumSupportAddOnId();
	public long getEnterpriseSupportAddOnId();
	public long getCRMPlusLiteUserAddOnId();
	public long getCodeStudioAddOnId();
	public long getCodeStudioMBAddOnId();
	public long getAutoMLAddOnId();
	public long getAutoMLMBAddOnId();
	public int getAnalyticsPlanType();
	public int getSuitesPlanType();
	public int getInternalPlanType();
	public int getClientPortalPlanType();
	public int getAnalyticsDedicatedPlanType();
	public HashMap<Long, Integer> getShopifyRowsAddOnVsCostMap();
	public HashMap<Long, Integer> getShopifyEmailSchAddOnVsCostMap();
	public Long getActualPlanId(Long planIndexOrId);
	public ArrayList<Integer> getAddOnList();
	public long getCreatorEnterprisePlanId();
	public long getProjectsPlusPlanId();
	public long getServicePlusPlanId();
}

