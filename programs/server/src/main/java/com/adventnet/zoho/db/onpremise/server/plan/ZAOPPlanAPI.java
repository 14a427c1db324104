/*
 * Maps the general plan API onto this deployment's store catalogue by turning fixed plan and
 * add-on indexes into ids through ZAStoreCache. The is and get methods resolve an index with
 * getPlanIdForPlanIndex or getAddOnIdForAddOnIndex on every call and then compare or return that
 * id, so their results follow whatever the cache currently holds. Features not offered here answer
 * with fixed values: false, true, 0, -1 or null. getActualPlanId collapses a plan index onto a
 * handful of editions, and the two Shopify methods build ordered maps from add-on id to cost.
 */
package com.adventnet.zoho.db.onpremise.server.plan;

import com.adventnet.zoho.db.framework.server.plan.GeneralPlanAPI;
import com.zoho.analytics.store.ZAStoreCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ZAOPPlanAPI implements GeneralPlanAPI
{
	/**
	 * Plan indexes are keys into the cache's plan table, not plan ids; callers only ever see the
	 * ids they resolve to.
	 */
	private static final int FREE_EDITION_PLAN_INDEX                 = 1;

	private static final int OLD_STANDARD_EDITION_PLAN_INDEX          = 3;
    private static final int OLD_ENTERPRISE_EDITION_PLAN_INDEX        = 6;

    private static final int BASIC_EDITION_PLAN_INDEX                = 7;
	private static final int STANDARD_EDITION_PLAN_INDEX             = 8;
	private static final int PREMIUM_EDITION_PLAN_INDEX              = 9;
	private static final int ENTERPRISE_EDITION_PLAN_INDEX           = 10;
	private static final int PLATFORM_PREMIUM_EDITION_PLAN_INDEX     = 11;
	private static final int SNOW_PLUGIN_EDITION_PLAN_INDEX          = 13;
	private static final int CRM_ULTIMATE_EDITION_PLAN_INDEX         = 15;
	private static final int SHOPIFY_PLUGIN_FREE_EDITION_PLAN_INDEX  = 17;
	private static final int SHOPIFY_PLUGIN_BASIC_EDITION_PLAN_INDEX = 18;
	private static final int SHOPIFY_PLUGIN_STANDARD_EDITION_PLAN_INDEX = 19;
	private static final int SHOPIFY_PLUGIN_PREMIUM_EDITION_PLAN_INDEX = 20;
	private static final int CRM_PLUS_EDITION_PLAN_INDEX = 21;
	private static final int MARKETING_PLUS_EDITION_PLAN_INDEX = 23;
	private static final int CREATOR_PROFESSIONAL_EDITION_PLAN_INDEX = 24;
	private static final int CREATOR_ULTIMATE_EDITION_PLAN_INDEX = 25;
	private static final int JIRA_SOFTWARE_CLOUD_EDITION_PLAN_INDEX = 26;

	/**
	 * Add-on indexes are looked up in a separate table from plan indexes, so 9 and 10 here do not
	 * collide with the premium and enterprise plan indexes.
	 */
	private static final int CRM_ULTIMATE_USER_ADDON_INDEX = 9;
	private static final int USER_ADDON_10_INDEX = 10;

	private static final int PREMIUM_SUPPORT_ADDON_INDEX = 68;
	private static final int ALERT_SCHEDULER_ADDON_INDEX = 66;
	private static final int FINANCE_MULTI_ORG_IMPORT_ADDON_INDEX = 75;

	//Shopify Rows Processed AddOn indexes 
	private static final int ROWS_250K_ADDON_INDEX = 24;
	private static final int ROWS_500K_ADDON_INDEX = 25;
	private static final int ROWS_1M_ADDON_INDEX = 26;
	private static final int ROWS_2M_ADDON_INDEX = 27;
	private static final int ROWS_5M_ADDON_INDEX = 28;
	private static final int ROWS_10M_ADDON_INDEX = 29;

	//Schedular addon index
	private static final int EMAIL_SCHEDULER_10_ADDON_INDEX = 48;
	private static final int EMAIL_SCHEDULER_20_ADDON_INDEX = 49;
	private static final int EMAIL_SCHEDULER_50_ADDON_INDEX = 50;
	private static final int EMAIL_SCHEDULER_100_ADDON_INDEX = 51;
	private static final int EMAIL_SCHEDULER_200_ADDON_INDEX = 52;

	/**
	 * Plan types are reported as enum ordinals, so ANALYTICS is 0, SUITES 1, CLIENT_PORTAL 2 and
	 * INTERNAL 3. Reordering or inserting constants changes every value the type getters return.
	 */
	private enum PlanType
	{
		ANALYTICS, SUITES, CLIENT_PORTAL, INTERNAL;

		int getType()
		{
			return this.ordinal();
		}
	}

	/**
	 * Both the current and the old enterprise index count as enterprise. planId must be non-null
	 * because equals is called on it, and the same holds for every cache-backed check below.
	 */
	@Override
	public boolean isInAnyOfEnterprisePlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(ENTERPRISE_EDITION_PLAN_INDEX)) || planId.equals(ZAStoreCache.getPlanIdForPlanIndex(OLD_ENTERPRISE_EDITION_PLAN_INDEX));
	}

	@Override
	public boolean isVCRMPlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(PLATFORM_PREMIUM_EDITION_PLAN_INDEX));
	}

	@Override
	public boolean isMarketingPlusPlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(MARKETING_PLUS_EDITION_PLAN_INDEX));
	}

	/**
	 * The Service Plus, Creator Enterprise and Zoho One checks answer false regardless of planId.
	 * Unlike the cache-backed checks, they do not dereference it, so null is accepted.
	 */
	@Override
	public boolean isServicePlusPlan(Long planId) {
		return false;
	}

	@Override
	public boolean isCRMUltimatePlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(CRM_ULTIMATE_EDITION_PLAN_INDEX));
	}

	@Override
	public boolean isCreatorEnterprisePlan(Long planId) {
		return false;
	}

	@Override
	public boolean isAnalyticsFreePlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(FREE_EDITION_PLAN_INDEX));
	}

	@Override
    public boolean isShopifyFreePlan(Long planId) {
        return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(SHOPIFY_PLUGIN_FREE_EDITION_PLAN_INDEX));
    }

	@Override
	public boolean isBasicPlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(BASIC_EDITION_PLAN_INDEX));
	}

	@Override
	public boolean isStandardPlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(STANDARD_EDITION_PLAN_INDEX));
	}
	
	@Override
	public boolean isZohoOnePlan(Long planID) {
		return false;
	}

	@Override
    public boolean isOldStandardPlan(Long planId) {
        return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(OLD_STANDARD_EDITION_PLAN_INDEX));
    }
	
	/**
	 * Only the basic, standard and premium editions qualify. Each comparison does its own cache
	 * lookup, so one call can make up to three lookups.
	 */
	@Override
	public boolean isAnalyticsTrialAvailableForPlan(Long planId) {
		return planId.equals(ZAStoreCache.getPlanIdForPlanIndex(BASIC_EDITION_PLAN_INDEX)) || planId.equals(ZAStoreCache.getPlanIdForPlanIndex(STANDARD_EDITION_PLAN_INDEX)) || planId.equals(ZAStoreCache.getPlanIdForPlanIndex(PREMIUM_EDITION_PLAN_INDEX));
	}

	/**
	 * planId is ignored, and every plan is allowed all data sources.
	 */
	@Override
	public boolean isAllDataSourceAllowed(Long planId) {
		return true;
	}

	/**
	 * The plan id getters each do a fresh cache lookup for a fixed index and cache nothing
	 * themselves.
	 */
	@Override
	public long getAnalyticsFreePlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(FREE_EDITION_PLAN_INDEX);
	}

	@Override
	public long getStandardPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(STANDARD_EDITION_PLAN_INDEX);
	}

	@Override
	public long getBasicPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(BASIC_EDITION_PLAN_INDEX);
	}

	@Override
	public long getEnterprisePlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(ENTERPRISE_EDITION_PLAN_INDEX);
	}
	
	@Override
	public long getPremiumPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(PREMIUM_EDITION_PLAN_INDEX);
	}

	@Override
	public long getJIRAPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(JIRA_SOFTWARE_CLOUD_EDITION_PLAN_INDEX);
	}

	@Override
	public long getCreatorProfessionalPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(CREATOR_PROFESSIONAL_EDITION_PLAN_INDEX);
	}

	@Override
	public long getCRMPlusPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(CRM_PLUS_EDITION_PLAN_INDEX);
	}

	@Override
	public long getServiceNowPluginPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(SNOW_PLUGIN_EDITION_PLAN_INDEX);
	}

	@Override
	public long getShopifyFreePlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(SHOPIFY_PLUGIN_FREE_EDITION_PLAN_INDEX);
    }
    
    @Override
	public long getShopifyBasicPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(SHOPIFY_PLUGIN_BASIC_EDITION_PLAN_INDEX);
    }
    
    @Override
	public long getShopifyStandardPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(SHOPIFY_PLUGIN_STANDARD_EDITION_PLAN_INDEX);
    }
    
    @Override
	public long getShopifyPremiumPlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(SHOPIFY_PLUGIN_PREMIUM_EDITION_PLAN_INDEX);
	}
	
	@Override
	public long getCreatorUltimatePlanId() {
		return ZAStoreCache.getPlanIdForPlanIndex(CREATOR_ULTIMATE_EDITION_PLAN_INDEX);
	}

	/**
	 * These getters resolve through the add-on table, so the index passed here is an add-on index,
	 * not a plan index.
	 */
	@Override
	public long getCRMUltimateUserAddOnId() {
		return ZAStoreCache.getAddOnIdForAddOnIndex(CRM_ULTIMATE_USER_ADDON_INDEX);
	}

	@Override
	public long getUserAddOnId_10() {
		return ZAStoreCache.getAddOnIdForAddOnIndex(USER_ADDON_10_INDEX);
	}
    @Override
    public long getAlertSchedulerAddOnId()
    {
        return ZAStoreCache.getAddOnIdForAddOnIndex(ALERT_SCHEDULER_ADDON_INDEX);
    }

    /**
     * Returns a fixed -1, whereas the enterprise support, code studio and AutoML getters below
     * return 0. The two unsupported values are not the same number when compared.
     */
    @Override
    public long getDpRowsProcessedAddOnId()
    {
        return -1;
    }

    @Override
    public long getFinanceMultiOrgAddOnId()
    {
        return ZAStoreCache.getAddOnIdForAddOnIndex(FINANCE_MULTI_ORG_IMPORT_ADDON_INDEX);
    }

    @Override
    public long getPremiumSupportAddOnId() {
        return ZAStoreCache.getAddOnIdForAddOnIndex(PREMIUM_SUPPORT_ADDON_INDEX);
    }

    @Override
	public long getEnterpriseSupportAddOnId() {
		return 0;
	}

    @Override
    public long getCRMPlusLiteUserAddOnId()
    {
        return -1;

    }

	@Override
	public long getCodeStudioAddOnId()
	{
		return 0;
	}

	@Override
	public long getCodeStudioMBAddOnId()
	{
		return 0;
	}

	@Override
	public long getAutoMLAddOnId()
	{
		return 0;
	}

	@Override
	public long getAutoMLMBAddOnId()
	{
		return 	0;
	}

	/**
	 * The ANALYTICS, SUITES, INTERNAL and CLIENT_PORTAL getters return ordinals in the range 0 to
	 * 3. The dedicated type below returns -1, which lies outside that range, so it matches no
	 * PlanType.
	 */
	@Override
	public int getAnalyticsPlanType() {
		return PlanType.ANALYTICS.getType();
	}

	@Override
	public int getSuitesPlanType() {
		return PlanType.SUITES.getType();
	}

	@Override
	public int getInternalPlanType() {
		return PlanType.INTERNAL.getType();
	}

	@Override
	public int getClientPortalPlanType() {
		return PlanType.CLIENT_PORTAL.getType();
	}

	@Override
	public int getAnalyticsDedicatedPlanType()
	{
		return -1;
	}

	/**
	 * Resolves the six row add-on ids in ascending size order and pairs each with its Shopify cost
	 * from the cache. If two indexes resolve to the same id, the later put overwrites the earlier
	 * entry and the map holds fewer than six entries.
	 */
	@Override
	public HashMap<Long, Integer> getShopifyRowsAddOnVsCostMap() {
		long rows250K_AddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_250K_ADDON_INDEX);
		long rows500K_AddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_500K_ADDON_INDEX);
		long rows1M_AddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_1M_ADDON_INDEX);
		long rows2M_AddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_2M_ADDON_INDEX);
		long rows5M_AddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_5M_ADDON_INDEX);
		long rows10_MAddonId = ZAStoreCache.getAddOnIdForAddOnIndex(ROWS_10M_ADDON_INDEX);
		
		// A LinkedHashMap keeps insertion order, from 250K up to 10M, for anyone iterating the
		// result, even though the declared type is HashMap.
		HashMap<Long, Integer> rowVsCostMap = new LinkedHashMap<Long, Integer>();
		
		rowVsCostMap.put(rows250K_AddonId, ZAStoreCache.getShopifyCostForAddOnId(rows250K_AddonId));
		rowVsCostMap.put(rows500K_AddonId, ZAStoreCache.getShopifyCostForAddOnId(rows500K_AddonId));
		rowVsCostMap.put(rows1M_AddonId, ZAStoreCache.getShopifyCostForAddOnId(rows1M_AddonId));
		rowVsCostMap.put(rows2M_AddonId, ZAStoreCache.getShopifyCostForAddOnId(rows2M_AddonId));
		rowVsCostMap.put(rows5M_AddonId, ZAStoreCache.getShopifyCostForAddOnId(rows5M_AddonId));
		rowVsCostMap.put(rows10_MAddonId, ZAStoreCache.getShopifyCostForAddOnId(rows10_MAddonId));
		
		return rowVsCostMap;
	}

	/**
	 * Built the same way as the rows map, with five email scheduler add-ons in ascending order
	 * from 10 to 200 and their Shopify costs. Insertion order is kept by the LinkedHashMap.
	 */
	@Override
	public HashMap<Long, Integer> getShopifyEmailSchAddOnVsCostMap() {
		long emailSch10_addOnId = ZAStoreCache.getAddOnIdForAddOnIndex(EMAIL_SCHEDULER_10_ADDON_INDEX);
		long emailSch20_addOnId = ZAStoreCache.getAddOnIdForAddOnIndex(EMAIL_SCHEDULER_20_ADDON_INDEX);
		long emailSch50_addOnId = ZAStoreCache.getAddOnIdForAddOnIndex(EMAIL_SCHEDULER_50_ADDON_INDEX);
		long emailSch100_addOnId = ZAStoreCache.getAddOnIdForAddOnIndex(EMAIL_SCHEDULER_100_ADDON_INDEX);
		long emailSch200_addOnId = ZAStoreCache.getAddOnIdForAddOnIndex(EMAIL_SCHEDULER_200_ADDON_INDEX);

		HashMap<Long, Integer> emailSchedulerVsCostMap = new LinkedHashMap<Long, Integer>();
		
		emailSchedulerVsCostMap.put(emailSch10_addOnId, ZAStoreCache.getShopifyCostForAddOnId(emailSch10_addOnId));
		emailSchedulerVsCostMap.put(emailSch20_addOnId, ZAStoreCache.getShopifyCostForAddOnId(emailSch20_addOnId));
		emailSchedulerVsCostMap.put(emailSch50_addOnId, ZAStoreCache.getShopifyCostForAddOnId(emailSch50_addOnId));
		emailSchedulerVsCostMap.put(emailSch100_addOnId, ZAStoreCache.getShopifyCostForAddOnId(emailSch100_addOnId));
		emailSchedulerVsCostMap.put(emailSch200_addOnId, ZAStoreCache.getShopifyCostForAddOnId(emailSch200_addOnId));

		return emailSchedulerVsCostMap;
	}

	/**
	 * A value the cache does not recognise as a plan index is treated as an id and returned
	 * unchanged. An index is mapped to one edition and then resolved to that edition's id. For
	 * example, 13 maps to index 7 and so to the basic plan's id.
	 */
	@Override
	public Long getActualPlanId(Long planIndexOrId) {
		if (!ZAStoreCache.isPlanIndex(planIndexOrId)) {
			return planIndexOrId;
		}
		int planIndex;
		// The switch needs an int, so the Long is narrowed here, after isPlanIndex has accepted
		// it.
		switch (planIndexOrId.intValue()) {
		case FREE_EDITION_PLAN_INDEX:
			planIndex = FREE_EDITION_PLAN_INDEX;

			break;
		case SNOW_PLUGIN_EDITION_PLAN_INDEX:
			planIndex = BASIC_EDITION_PLAN_INDEX;

			break;
		case 14:
			planIndex = STANDARD_EDITION_PLAN_INDEX;

			break;

		case 16:
			planIndex = ENTERPRISE_EDITION_PLAN_INDEX;

			break;
		// Every index not listed above falls to premium, including indexes such as 8 or 10 that
		// name other editions.
		default:
			planIndex = PREMIUM_EDITION_PLAN_INDEX;
		}
		return ZAStoreCache.getPlanIdForPlanIndex(planIndex);
	}
	
	/**
	 * getAddOnList returns this very instance, so a caller that modifies the list changes the
	 * result of every later call.
	 */
	private static final ArrayList<Integer> ADDON_LIST = new ArrayList<Integer>(Arrays.asList(103, 102, 125, 126, 127, 110, 115, 124, 109, 128));

	
	@Override
	public ArrayList<Integer> getAddOnList()
	{
		return ADDON_LIST;
	}

	/**
	 * The unsupported-plan values differ by method: -1 for creator enterprise and service plus, 0
	 * for projects plus.
	 */
	@Override
	public long getCreatorEnterprisePlanId() {
		return -1l;
	}

	@Override
	public long getProjectsPlusPlanId() {
		return 0;
	}

	@Override
	public long getServicePlusPlanId() {
		return -1l;
	}

	/**
	 * getOrgPlanVersion and getMultipleInternalUltimatePlanId return 0. The upgrade list below
	 * returns null rather than an empty list, so callers must check for null before iterating.
	 */
	public int getOrgPlanVersion() {
		return 0;
	}

	public long getMultipleInternalUltimatePlanId() {
		return 0;
	}

	public ArrayList<Long> getAllowedPlansForInternalUltimatePlanUpgrade() throws Exception {
		return null;
	}

}
