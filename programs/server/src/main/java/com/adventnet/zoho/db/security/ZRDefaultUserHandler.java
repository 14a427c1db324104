/*
 * Provides the fixed plan limits and request attributes for free or schema-less users, and
 * reserves a user's namespace on first use. allocateSchema does its work inside a package
 * transaction. It creates the namespace and may record a signup feature event. Then, unless the
 * call came from the website, it runs the fresh-user home handling. The plan constants are public
 * statics, and several of them are mutable, so other code can change the limits that
 * getUserPlanLimitsForDefaultUser reports.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZRDefaultUserHandler
{

   public static Logger logger = Logger.getLogger(ZRDefaultUserHandler.class.getName());
   
	public final static Long PLANID = 7201L;
	public final static int ALLOWED_NUM_OF_DB = 5;
	/**
	 * These are mutable, unlike the final plan constants, so any assignment elsewhere changes what
	 * every later caller sees.
	 */
	public static Long aLLOWED_NUM_OF_ROWs = 10000L;
	public static int allowed_NUM_USERS = 2;
	public static int allowed_NUM_QT = 3;
	public final static Boolean REBRAND_STATUS = false;
	public final static Boolean BACKUP_STATUS = false;
	public final static String USER_PROFILE_ID = "-1";
	public final static String BILLING_DATE = "-1";
	public final static String BILLING_PERIOD = "";
	public static int allowed_NoOf_Scheduled_Imports = 3; // No I18N
	public static Boolean multiple_DBOwner_Status = false;
	public static String user_Recurring_Amount = "0.00";
	public static int allowed_NoAPI_Units = 1000; 
	public static int userAPI_Frequency_Limit = 20; 
	public static int allowed_NoOf_Mail_SchCount = 0;
	public static int allowed_NoOf_ReportsCount = 100000;
	public static Boolean dBGroup_Status = false;
	public static Boolean pvtLink_Status = false;
	public static Long allowed_NoOf_APIUnits_PerDay = 1000L;
	public static Boolean slideShow_Status = false;
	public final static String PLAN_NAME = "Free";		//No i18n
	public final static Boolean ISPAIDCUSTOMER = false;

	
	/**
	 * Sets the domain map and header title taken from the request, and fixes all other feature
	 * flags. Local database import is the only option turned on.
	 */
	public static void setAttributesForSchemaLessUsers(ZDBRequest request) throws Exception
	{
		request.setAttribute("__ZDBDOMAIN_MAP",request.getDomainMap());
		request.setAttribute("ISPAIDCUSTOMER",false);
		request.setAttribute("ZDB_MAIN_TITLE",request.getDomainMap().getHeaderHme(request));
		request.setAttribute("CANSHOWZDOCSOPT",false);
		request.setAttribute("CANSHOWEXTERNALDRIVEOPT",false);
		request.setAttribute("CANSHOWIMPORTFROMLOCALDB",true);
		request.setAttribute("CANSHOWGETTINGSTARTDLG",false);
		request.setAttribute("CANSHOWGSDLGMOBILE",false);
		request.setAttribute("TRIALEXPIRED",false);
		request.setAttribute("IS_THIRTY_DAYS_TRIAL",false);
		request.setAttribute("TRIAL_EXTEND_DIALOG",false);
		request.setAttribute("CAN_SHOW_CHKBOX",false);
		request.setAttribute("CANSHOWPROJECTS",false);
		request.setAttribute("CANSHOWSALESFORCE",false);
	}

	/**
	 * Produces "planId,sharedUsers,profileId,rowLimit,rebrand,vwUser,DEFAULT", which with the
	 * current values is "7201,2,-1,10000,false,false,DEFAULT". The order of the fields is the
	 * contract, so reordering the appends changes how the string is parsed.
	 */
	public static String getUserPlanLimitsForDefaultUser()
	{
		Long planId =PLANID;
		// The row limit goes through Integer.parseInt, so a value set above Integer.MAX_VALUE
		// throws NumberFormatException.
		int userRowCount = Integer.parseInt(aLLOWED_NUM_OF_ROWs.toString());
		int sharedUserCount = allowed_NUM_USERS;
		int userProfileId = Integer.parseInt(USER_PROFILE_ID);
		boolean userRebranding = REBRAND_STATUS.booleanValue();
		boolean vwUser=false;
		StringBuffer sb = new StringBuffer();
		sb.append(planId).append(",");								//No i18n
		sb.append(sharedUserCount).append(",");								//No i18n
		sb.append(userProfileId).append(",");								//No i18n
		sb.append(userRowCount).append(",");								//No i18n
		sb.append(userRebranding).append(",");								//No i18n
		sb.append(vwUser).append(",");								//No i18n
		sb.append("DEFAULT");														//No i18n
		return sb.toString();
	}
	
		
	public static boolean isSchemaExist(Long zsoId)throws Exception
	{
		return APIFactoryProvider.getPersistenceAPI().dataSpaceExists(zsoId.toString());
	}
	
	/**
	 * True only for the three reserved namespace ids: share-info, column-db and error. The
	 * comparisons unbox zuId, so a null argument throws.
	 */
	public static Boolean ifTemplateUsers(Long zuId)
	{
		if(zuId==Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE))			//No i18n
		{
			return true;
		}
		else if(zuId==Long.parseLong(ZDBSecurityConstants.COLDBNAMESPACE))			//No i18n
		{
			return true;
		}
		else if(zuId==Long.parseLong(ZDBSecurityConstants.ERRORNAMESPACE))			//No i18n
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The request is wrapped inside the callback, so the URI check and the namespace creation both
	 * run within the transaction.
	 */
	public static void allocateSchema(Long zuId,final HttpServletRequest request,boolean fromWebsite) throws Exception
        {
      	 	com.adventnet.persistence.ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(final Object callBackData) throws Exception {
                ZDBRequest req=new ZDBRequestHttpImpl(request);
                String uri=req.getRequestURI();
                // Requests on the zohoone handler path return false before any namespace is
                // created or any fresh-user handling runs.
                if(uri.contains("/_zohoone_/zohandler"))
                {
                    return false;
                }
                try{
                    ZDBLoginUtil.createNameSpace(zuId,req);
                    // Signup is recorded here only when the request carries the MICS org attribute
                    // and the newer push model is switched off. That setting defaults to "true",
                    // so this path needs an explicit "false".
                    if(req.getAttribute("ZSOID_FOR_MICS") != null && "false".equals(ZDBGlobalSettings.get("za.mics.signuppush.newmodel", "true")))
                    {
                        logger.log(Level.INFO, " [USER CREATED ORG] ADDING SIGNUP INFO FOR ZUID : "+zuId);
                        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                        // The thread-local domain is set to the user's org first, so the feature
                        // tracker records "/NewSignup" against that org.
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
                        APIFactoryProvider.getFeatureTrakerAPI().addCurrentReq(request, "/NewSignup", null);
                    }
                }
                catch(Exception ee)
                {
                    logger.log(Level.SEVERE, "Exception in ZRDefaultUserHandler.allocateSchema : "+ee);
                    RequestLogUtil.logException(req,new ZDBException(ZDBCommonErrorCodes.ZR_RESERVE_DATASPACE_ERROR,null, ee,zuId),true);
                }
				if (!fromWebsite)
				{
                ZDBHomeController.handleFreshUsers(request);
				}
                return true;
           	}
			},null);
		
	}


}
