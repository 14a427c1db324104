package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static accessors for a user's plan limits and add-ons. Most read the cached UserPlanConfig for
 * the zuId and return one field from it.
 */
public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes,ZDBSecurityConstants,ConnectorConstants,ZDBIntegConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZRSalesCRMProperties
{
	public static long getAllowedNoAPIUnits(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.allowedAPIUnits;
	}

	public static int getAllowedNoOfReportsCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.reportsCount;
	}

	public static boolean getDBGroupStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.dbGroup;
	}

	public static boolean getPvtLinkStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.pvtLink;
	}
	
  	public static boolean getSlideShowStatus(Long zuId, ZDBRequest request) throws Exception 
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.slideshow;
  	}
  	
  	public static boolean getLiveChatStatus(Long zuId, ZDBRequest request) throws Exception
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.liveChat;
  	}

  	public static boolean getImportFromEmailStatus(Long zuId, ZDBRequest request) throws Exception
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.importFromEmail;
  	}
  	
  	public static boolean getAuditLogStatus(Long zuId, ZDBRequest request) throws Exception
	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.auditLog;
	}

  	public static boolean getActivityLogStatus(Long zuId, ZDBRequest request) throws Exception
	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.multipleDBOwner;
	}

	public static int getAllowedNoOfAlertSchCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.alertSchCount;
	}
	
	public static int getAllowedNoOfSnapshotSchCount(Long zuId, ZDBRequest request) throws Exception
	{
		// On an on-premise build, every zuId except -10 gets a fixed 1000 without the plan limits
		// being read. zuId is unboxed here, so it must not be null.
		if(ZDBUtil.IS_ONPREMISE_BUILD && zuId.longValue() != -10L){
			return 1000;
		}
		
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.snapshotSchCount;
	}

	public static int getUserAPIFrequencyLimit(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.apiFrequencyLimit;
	}

	public static boolean getRebrandStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userRebranding;
	}

	public static boolean getBackUpStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userBackUp;
	}

	public static boolean getMultipleDBOwnerStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.multipleDBOwner;
	}

	public static boolean getManageQTTabStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.showManageQTTab;
	}

	public static boolean getDowngradeSumDlgStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.showDowngradeSmryDlg;
	}

	public static int getDeActivatedQueryTableCount(Long zuId, ZDBRequest request) throws Exception
	{
		Object[] userDeAct = getDeActFeaturesCount(zuId, request);
		int count = 0;
		// Element 0 of the deactivated-feature counts is taken as the count. A null or empty array
		// gives 0.
		if(userDeAct != null && userDeAct.length > 0)
		{
			count = (Integer)userDeAct[0];
		}
		return count;
	}

	public static Object[] getDeActFeaturesCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.getDeActFeaturesCount();
	}

	public static String getUserProfileId(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userProfileId;
	}
	
	public static String getUserBillingDate(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.billingDate;
	}

	public static String getUserBillingPeriod(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		String billPeriod = upConf.billingPeriod;
		return billPeriod;
	}

	public static Object getUserBillingPeriod(Long zuId, boolean asString, ZDBRequest request) throws Exception
	{
		String billPeriod = getUserBillingPeriod(zuId, request);
		return getUserBillingPeriod(asString, billPeriod);
	}
	
	/**
	 * The position of the matching PAYTERMS entry sets the period: index 2 gives "Half-Yearly" or
	 * 6. A term that matches nothing, or matches past index 3, gives "" or 0. A null billPeriod
	 * throws.
	 */
	public static Object getUserBillingPeriod(boolean asString, String billPeriod) throws Exception
	{
		for(int i=0; i<PAYTERMS.length; i++)
		{
			if(billPeriod.equalsIgnoreCase(PAYTERMS[i]))
			{
				switch(i)
				{
					case 0:
						return (asString)?"Monthly":1;
					case 1:
						return (asString)?"Quarterly":3;
					case 2:
						return (asString)?"Half-Yearly":6;
					case 3:
						return (asString)?"Yearly":12;
				}
			}
		}
		return (asString)?"":0;
	}

	public static int getUserCountAlertPercentage(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userCountAlert;
	}
	
	public static int getUserSchImpCount(Long zuId) throws Exception
	{
		ArrayList<Object[]> schList = getUserSchImportObjIds(zuId);
		// A null or empty list counts as 0.
		if(schList != null && schList.size() > 0)
		{
			return schList.size();
		}
		return 0;
	}

	private static ArrayList<Object[]> getUserSchImportObjIds(Long zuId) throws Exception
	{
		// The query runs against the zsoId's database, so zsoId must be non-null for toString.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportList",new Object[][]{{"OWNER_ZUID",zuId}}, true);
		return SQLQueryAPI.getAsListOfArray(qry, new RptSQLAdapter(zsoId.toString()));
	}

	public static long getUserPlanConfigModifiedTime(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.lastModifiedTime;
	}
	
	public static Long getActualUserPlanModifiedTime(Long zuId) throws Exception
	{
		// This reads the database directly rather than the cache. It returns -1 when no modified
		// time is stored.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String qry=SQLQueryAPI.getSQLString("ZDBGetUserPlanConfigModifiedTime",new Object[][]{{"ZUID",zuId}});
		Long modTime=(Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()));
		if(modTime != null)
		{
			return modTime;
		}
		return new Long(-1);
	}

	public static ArrayList<UserAddOnConfig> getUserAddOns(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.getUserAddOnDetails();
	}
	
	public static HashMap<Long, UserAddOnConfig> getUserAddOnPlanIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnPlanIdMap;
	}
	
	public static HashMap<Long, UserAddOnConfig> getUserAddOnIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnIdMap;
	}
	
	public static HashMap<Long, ArrayList<UserAddOnConfig>> getUserAddOnsIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnsIdMap;
	}

	private static ArrayList<Long> getUserAddOnIdList(Long zuId, ZDBRequest request) throws Exception
	{
		HashMap<Long, UserAddOnConfig> addOnIdMap = getUserAddOnIdMap( zuId, request);
		return ZDBPaymentUtil.getKeyListFromMap(addOnIdMap);
	}

	private static ArrayList<Long> getUserAddOnPlanIdList(Long zuId, ZDBRequest request) throws Exception
	{
		HashMap addOnPIdMap = getUserAddOnPlanIdMap(zuId, request);
		return ZDBPaymentUtil.getKeyListFromMap(addOnPIdMap);
	}
	
	/**
	 * Returns the add-on plan ids whose profile id equals profileId. Each add-on's own
	 * userProfileId must be non-null.
	 */
	private static ArrayList<Long> getUserAddOnHavingProfileID( Long zuId, ZDBRequest request, String profileId) throws Exception
	{
		HashMap addOnPIdMap = getUserAddOnPlanIdMap(zuId, request);
		ArrayList<Long> addOnIdList = new ArrayList<Long>();
		for( Iterator<Long> it = addOnPIdMap.keySet().iterator(); it.hasNext(); )
		{
			Long addPlanId = it.next();
			if( ((UserAddOnConfig)addOnPIdMap.get(addPlanId)).userProfileId.equals( profileId ) )
			{
				addOnIdList.add( addPlanId );
			}
		}
		return addOnIdList;

	}
	
	public static boolean isConnectorActive( Long zuid, ZDBRequest req,Long connectorPID) throws Exception
	{
		// Entries are keyed by add-on id. A user without the connector add-on gets false.
		// connectorPID must be non-null.
		HashMap<Long, ArrayList<UserAddOnConfig> > userAddOns = getUserAddOnsIdMap(zuid, req); //Connector addonId as key
		Long connectorAddOnId = ZDBPaymentCache.getConnectorAddOnId();
		if( userAddOns!=null && userAddOns.containsKey( connectorAddOnId ) )
		{
			ArrayList<UserAddOnConfig> cntrAddOnList = userAddOns.get(connectorAddOnId);
			for( UserAddOnConfig cntrAddOn : cntrAddOnList )
			{
				if(cntrAddOn.getAddOnPlanId() == connectorPID.longValue())
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}
	public static String getUserAddOnsAsString(long zuId, ZDBRequest request, boolean includeConnector) throws Exception
	{
		String addOnDet = "";
		Map<String,Object> userAddOns = getUserAddOnDetails(zuId, request);
		// Users are left out for suite users who are on trial or on the One standard plan.
		if(userAddOns.containsKey("USER") && !(ZohoSuiteHandlerUtil.isZohoSuiteUser(request) && (ZDBTrialUser.isTrialUser(Long.valueOf(zuId), request) || ZohoOneHandlerUtil.isZohoOneStandardPlan(zuId, request)) ) )
		{
			int addOnUser = (Integer)userAddOns.get("USER");
			addOnDet = (addOnUser > 1) ? addOnUser + " Users" : addOnUser + " User";
		}
		// Each present add-on is appended in this fixed order and joined with ", ", so reordering
		// these blocks changes the displayed text.
		if(userAddOns.containsKey("ROWS"))
		{
			String addOnRows = (String)userAddOns.get("ROWS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnRows : addOnDet + ", " + addOnRows;
		}
		if(userAddOns.containsKey("MAILSCHED"))
		{
			String addOnEmlSchd = (String)userAddOns.get("MAILSCHED");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnEmlSchd : addOnDet + ", " + addOnEmlSchd;
		}
		if(userAddOns.containsKey("APIUNITS"))
		{
			String addOnAPIUnits = (String)userAddOns.get("APIUNITS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnAPIUnits : addOnDet + ", " + addOnAPIUnits;
		}
		if(includeConnector && userAddOns.containsKey("CONNECTORS"))
		{
			String addOnCnctr = (String)userAddOns.get("CONNECTORS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnCnctr : addOnDet + ", " + addOnCnctr;
		}
		if(userAddOns.containsKey("CRMPLUSROWS"))
		{
			Long crmPlusAddOnRows = (Long)userAddOns.get("CRMPLUSROWS");
			// Integer division: 2500000 rows shows as "2 Million Rows".
			String crmPlusAddOnRowsDisp = (crmPlusAddOnRows/1000000) + " Million Rows";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? crmPlusAddOnRowsDisp : addOnDet + ", " + crmPlusAddOnRowsDisp;
		}
		if(userAddOns.containsKey("SINGLEADDONIDROWS"))
		{
			int addOnRows = (Integer)userAddOns.get("SINGLEADDONIDROWS");
			// Float division: 2500000 rows shows as "2.5 Million Rows", and 1000000 shows as "1.0
			// Million Rows".
			String addOnRowsDisplay = (addOnRows/1000000f) + " Million Rows";
			addOnDet =(addOnDet.equalsIgnoreCase("")) ? addOnRowsDisplay : addOnDet + ", " + addOnRowsDisplay;
		}
		if(userAddOns.containsKey("SINGLEADDONIDMAILSCHED"))
		{
			int addOnEmlSchd = (Integer)userAddOns.get("SINGLEADDONIDMAILSCHED");
			String addOnEmlSchdDisplay = addOnEmlSchd +" Scheduled Emails";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnEmlSchdDisplay : addOnDet + ", " + addOnEmlSchdDisplay;
		}
		if(userAddOns.containsKey("ALERTSCHED"))
		{
			int addOnAlertSchedQuantity = (Integer) userAddOns.get("ALERTSCHED");
			String alertAddDisplayStr = addOnAlertSchedQuantity +" Scheduled Alerts";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? alertAddDisplayStr : addOnDet + ", " + alertAddDisplayStr;
		}
		// Snapshot add-ons are listed only while snapshots are enabled for the user.
		if(ZRSnapshotUtil.isSnapshotEnabled(zuId) && userAddOns.containsKey("SNAPSHOTSCHED"))
		{
			int addOnSnapshotSchedQuantity = (Integer) userAddOns.get("SNAPSHOTSCHED");
			String snapshotAddDisplayStr = addOnSnapshotSchedQuantity +" Scheduled Snapshots";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? snapshotAddDisplayStr : addOnDet + ", " + snapshotAddDisplayStr;
		}
		return addOnDet;
	}
	
	public static String getUserConnectors(long zuId, ZDBRequest req) throws Exception
	{
		Map<String,String> connectors = getUserConnectorDetails(zuId, req);
		String str="";
		// HashMap key order is unspecified, so the connector order in the text can vary between
		// calls.
		Iterator<String> itr=connectors.keySet().iterator();
		while(itr.hasNext())
		{
			str += itr.next() + ", ";
		}
		// The regex drops the final ", ". With no connectors the result is "-".
		return (str.equals("")) ? "-" : str.replaceAll(", $", "");
	}
	
	public static String getUserPaymentDetails(Long zuId, ZDBRequest req) throws Exception
	{
		// The cast holds because asString is true, so the result is always a String.
		String period = (String) getUserBillingPeriod(zuId,true,req);
		String costPerTerm = getUserRecurringAmount(zuId, req);
		// The period is left off for a zero amount, and for a period that is null or the text
		// "null".
		return (costPerTerm.equals("0.00") ||  (period==null || period.equalsIgnoreCase("null")) ) ? costPerTerm : costPerTerm + " - " + period;
	}
	
	public static HashMap<String,String> getUserConnectorDetails(long zuId, ZDBRequest req) throws Exception
	{
		HashMap<String,String> cntrDets = new HashMap<String,String>();
		Long userPlanId = getUserPlanId(zuId, req);
		// getConnectorStatus takes a zero-based plan index, hence the -1.
		int userPlanIdx = getPlanIdIndex(userPlanId)-1;
		String displayName = null;

		for(int i=0; i<CONNECTOR_ADDONS.length; i++)
		{
			Long cntrPlanId = CONNECTOR_ADDONS[i];
			HashMap<Long,UserAddOnConfig> addOnPlanIdVsDetsMap = getAddOnPlanIdVsDetsMap(getUserAddOns(zuId, req));
			if(addOnPlanIdVsDetsMap.containsKey(cntrPlanId))
			{
				ConnectorCommonInfo info = ZRConnectorFactory.getCommonInfoFromAddOnPlanId(cntrPlanId);
				for(String service:info.getServiceList())
				{
					// These two plan ids take a fixed display name for every service, so each
					// later put overwrites the same key.
					if(cntrPlanId.longValue() == 3301L) {
						displayName = I18NAPI.g(req, "zrpt.pricing.plan.oldrecruit.addon");
					}
					else if(cntrPlanId.longValue() == 3315L) {
						// This add-on is listed only when the setting is on for the requesting
						// user, not for zuId.
						if(!ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.ganalytics.multi.enable")) {
							continue;
						}
						displayName = I18NAPI.g(req, "zrpt.pricing.plan.ga.addon.dispname");
					}
					else {
						if(!info.isEnabled(req, service)) {
							continue;
						}
						displayName = info.getDisplayName(req, service);
					}
					// The display name is the map key, so two services with the same name keep
					// only the last status.
					cntrDets.put(displayName, getConnectorStatus(userPlanIdx, cntrPlanId, req));
				}
			}
		}
		return cntrDets;
	}

	private static String getConnectorStatus(int planIdx, Long cntrPlanId, ZDBRequest req)
	{
		// Plan indexes 0 and 7 always show the connector as purchased, whichever connector it is.
		if (planIdx == 0 || planIdx == 7)
		{
			return I18NAPI.g(req, "zrpt.pricing.connector.purchased");
		}
		
		// A paid-plan connector, or a plan at index 3, 4, 5, 14 or 15, shows as available in the
		// current plan. Any other case shows as purchased.
		if  (Arrays.asList(PAIDPLAN_CONNECTOR_ADDONS).contains(cntrPlanId) || 
			planIdx == 3 || planIdx == 4 || planIdx == 5
			|| planIdx == 14 || planIdx == 15)
		{
			return I18NAPI.g(req, "zrpt.pricing.currentplan.available");
		}

		return I18NAPI.g(req,"zrpt.pricing.connector.purchased");
	}

	/**
	 * If two add-ons share a plan id, the later one in the list wins. A null or empty list gives
	 * an empty map.
	 */
	private static HashMap<Long, UserAddOnConfig> getAddOnPlanIdVsDetsMap(ArrayList<UserAddOnConfig> addOnDetails)
	{
		HashMap<Long,UserAddOnConfig> addOnPlanIdVsDetsMap = new HashMap<Long,UserAddOnConfig>();
		if(addOnDetails!=null && !addOnDetails.isEmpty())
		{
			for(int i=0; i < addOnDetails.size(); i++)
			{
				addOnPlanIdVsDetsMap.put(addOnDetails.get(i).addOnPlanId,addOnDetails.get(i));
			}
		}
		return addOnPlanIdVsDetsMap;
	}
}
