/*
 * Wraps the IAM ServiceOrgAPI to manage the organisations (service orgs) a user creates or belongs
 * to: creating a user's own org, adding, removing and activating members, changing owner, name,
 * description and default org, and building org listings for the UI. Most public methods have a
 * short overload that uses the current solution's ZAID from ZASolutionUtil, and a long one that
 * takes it explicitly; getServiceOrgAPiInstance turns that ZAID into the API instance used. Org
 * ids come back as -9753 when a user has no org of their own, and several member lists are
 * filtered of the values -10 and -999 before reaching IAM. Request-scoped attributes cache
 * per-request results such as the user-to-org map and the org-creation permission.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.login.ZRIAMHandler;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBServiceOrgAPI
{
    private static final Logger LOGGER = Logger.getLogger(ZDBServiceOrgAPI.class.getName());
    /**
     * Column positions read from each row by addMembersToServiceOrg(Long, List, String): index 3
     * holds the user's ZUID and index 1 the active flag.
     */
    public static final int USERZUID = 3;
    public static final int USERSTATUS = 1;

    /**
     * Org type passed to the ServiceOrgAPI calls in this class, so lookups, member changes and
     * ownership updates all act on orgs of this one type.
     */
    public static final int ZREPORT_ORG_TYPE = AccountsConstants.ServiceOrgType.REPORTS.getType();
    
    /**
     * Integration-API actions that, in the old flow of isNAmeSpaceRequired, lead to a schema being
     * allocated for a user who has no org yet.
     */
    public static final List INTEGAPIACTIONSTOCREATEORG = Arrays.asList(new String[]{"CREATEDB", "GETZPUSERPLAN", "CREATECONNECTORDB", "NEWZPDBCREATION", "COPYDATABASE"});

    /**
     * Narrower action list checked by isUserAllowedToCreateOrg, and only when the request names a
     * creating service found in ZDBMetaDataAPI.INTEGSERVICELIST.
     */
    public static final List INTEG_API_ACTIONS_TO_CREATE_ORG_FOR_SUITEORG_USER =  Arrays.asList(new String[]{"CREATEDB", "COPYDATABASE"});


    /**
     * Collects the orgs shared with, or inviting, an email and maps each org id to the user's
     * status read from that org's own store. Shared orgs come from one query filtered by the ZAID
     * criteria; invited orgs are added only when za.invitation.model.enable is true. A repeated
     * org id is queried again but keeps its first non-null status, e.g. invited [11] plus shared
     * [11, 12] queries org 11 twice and org 12 once. Orgs whose status is null are left out, and a
     * failing org is logged and skipped, so the map may be empty but is never null.
     */
    public static HashMap<Long, Boolean> getSharedOrgsForNonZohoUser(String emailId, String zaId) throws Exception
    {
        String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", zaId,false);
        String sqlString = SQLQueryAPI.getSQLString("ZDBGetSharedOrgsForNonZohoUser", new Object[][]{{"EMAILID", emailId},{"ZAID_CRITERIA",zaIdCri}}, true);
        HashMap<Long,Boolean> statusVsSharedOrgs = new HashMap<>();
        
        ArrayList sharedOrgs = SQLQueryAPI.getAsList(sqlString, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        ZDBZIDUtil.getZUIDFromEmailId(emailId);

        //Querying invited list for users having no account:
        ArrayList<Long> invitedOrgs = new ArrayList<Long>();
        // invitedOrgs starts as an empty list so that the addAll below works even when the
        // invitation model is off.
        if("true".equalsIgnoreCase(ZDBGlobalSettings.get("za.invitation.model.enable", "false")))
        {
	        String invitedUsersQuery = SQLQueryAPI.getSQLString("ZDBGetInvitedOrgsForFreshUser", new Object[][]{{"EMAILID", emailId}});
	        invitedOrgs = SQLQueryAPI.getAsList(invitedUsersQuery, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        }
        if(sharedOrgs!=null && sharedOrgs.size() > 0)
        {
            invitedOrgs.addAll(sharedOrgs);
        }
        for(Long invitedOrg : invitedOrgs)
        {
            try
            {
                String statuSql = SQLQueryAPI.getSQLString("ZDBInvitedUserExistInZDBUserList", new Object[][]{{"ZSOID", invitedOrg},{"EMAILID", emailId}});
                // The status query runs against the org's own store (adapter keyed by the org id),
                // not the shared-info namespace used above.
                Boolean status = (Boolean)SQLQueryAPI.getFirstValue(statuSql, new RptSQLAdapter(invitedOrg.toString()));
				if (!statusVsSharedOrgs.containsKey(invitedOrg) && status != null)
				{
					statusVsSharedOrgs.put(invitedOrg, status);
				}
			} catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occured when fetching invited user status", e);
			}
		}
		return statusVsSharedOrgs;
	}

    /**
     * Adds a newly signed-up user to every org found by getSharedOrgsForNonZohoUser for their
     * email, deactivates them where the stored status is false, and then clears the pending
     * invitations. Members are always added first, so a false status leaves the user present but
     * inactive rather than absent.
     */
    public static void addNewSigneeToSharedOrgs(Long zuId) throws Exception
    {
        // The ZUID equal to the SHAREINFONAMESPACE constant is skipped entirely; Long.parseLong
        // throws if that constant is not numeric.
        if(zuId == Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE))
        {
            return;
        }
        String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
		HashMap<Long, Boolean> statusVsSharedOrgs = ZDBServiceOrgAPI.getSharedOrgsForNonZohoUser(emailId, null);
		if (statusVsSharedOrgs == null)
		{
			return;
		}

        Set<Map.Entry<Long, Boolean>> entries = statusVsSharedOrgs.entrySet();
        for(Map.Entry<Long, Boolean> entry : entries)
        {
            Long zsoId = entry.getKey();
            ZDBServiceOrgAPI.addMemberToServiceOrg(zuId, zsoId);

            if(!entry.getValue())
            {
				// updateMemberStatus removes entries from the list it receives, so a fresh
				// single-element list is built each time.
				ZDBServiceOrgAPI.updateMemberStatus(new ArrayList<Long>()
				{
					{
						add(zuId);
					}
				}, zsoId, false, ZASolutionUtil.getCurrentZASolutionZAID());

			}
		}

		// Cleanup runs only when the invitation model is on and at least one org was found, and is
		// wrapped in a transaction so the delete is committed as a unit.
		if ("true".equalsIgnoreCase(ZDBGlobalSettings.get("za.invitation.model.enable", "false")) && entries.size() > 0)
		{
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				@Override
				public boolean executeCode(Object callBackData) throws Exception
				{
					//Cleanup:
					SQLQueryAPI.executeUpdate("InviteListCleanup", new Object[][] { { "EMAILID", emailId } }, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
					return true;
				}
			}, null);
		}

    }
    
    public static com.adventnet.iam.ServiceOrgAPI getServiceOrgAPiInstance() throws Exception
    {
        return getServiceOrgAPiInstance(ZASolutionUtil.getCurrentZASolutionZAID());
    }

    /**
     * A null or empty solution ZAID selects the IAM default ServiceOrgAPI; any other value selects
     * the API scoped to that solution.
     */
    public static com.adventnet.iam.ServiceOrgAPI getServiceOrgAPiInstance(String solutionZAID) throws Exception
    {
        if(solutionZAID == null || solutionZAID.isEmpty())
        {
            return IAMProxy.getInstance().getServiceOrgAPI();
        }
        return IAMProxy.getInstance().getServiceOrgAPI(solutionZAID);
    }
    
    /**
     * Fetches the org of ZREPORT_ORG_TYPE with this id; the created-time and created-by helpers
     * below read single fields from it.
     */
    public static com.adventnet.iam.ServiceOrg getServiceOrgInstance(Long soid, String solutionZAID) throws Exception
    {
        return getServiceOrgAPiInstance(solutionZAID).getServiceOrg(ZREPORT_ORG_TYPE, soid);
    }

    public static long getServiceOrgCreatedTime(long soid, String solutionZAID) throws Exception
    {
        return getServiceOrgInstance(soid, solutionZAID).getCreatedTime();
    }
    
    public static long getServiceOrgCreatedBy(long soid, String solutionZAID) throws Exception
    {
        return getServiceOrgInstance(soid, solutionZAID).getCreatedBy();
    }


    /**
     * Returns false at once when the user created an org of their own (getIfZsoIdExist gives
     * something other than -9753), so only users without one are checked. For them it counts orgs
     * where their membership is active and answers true if the count is at least one.
     */
    public static boolean isPartOfAnyOrg(Long zuId) throws Exception
    {
        if(getIfZsoIdExist(zuId) != -9753l)
        {
            return false;
        }
        List<ServiceOrg> sOrgs = getOrgListForUSer(zuId);
        if(sOrgs == null || sOrgs.size() == 0)
        {
            return false;
        }
        int activeOrgCount = 0;
        for(int i=0;i<sOrgs.size();i++)
        {
            ServiceOrg so = sOrgs.get(i);
            // The API instance is fetched again for each org, using the current solution's ZAID.
            ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
            ServiceOrgMember sOrgMem = serviceOrgAPI.getMember(ZREPORT_ORG_TYPE,so.getZSOID(), zuId);
            boolean isActive = sOrgMem.isActive();
            if(isActive)
            {
                activeOrgCount++;
            }
        }
        return activeOrgCount>0;
    }

    /**
     * Linear scan of the org's members comparing ZUIDs; returns on the first match.
     */
    public static boolean isMemberPresentInServiceOrg(long zuid, ServiceOrg sOrg) throws IAMException
    {
        Iterator<ServiceOrgMember> ite = (Iterator<ServiceOrgMember>) sOrg.getMembersIterator();
        while(ite.hasNext())
        {
            ServiceOrgMember mem = ite.next();
            if(mem.getZUID()== zuid){
                return true;
            }
        }
        return false;
    }

    public static Long generateZsoIdForZuId(Long zuId, String orgName) throws Exception {
        return generateZsoIdForZuId(zuId, ZASolutionUtil.getCurrentZASolutionZAID(), orgName);
    }
    
    /**
     * Returns the id of the first org the user created, creating one when none exists, so repeat
     * calls for the same user give the same org. Negative ZUIDs are refused with
     * NEGATIVE_ZUID_PASSED before any IAM call. A new org gets the user as its only member with
     * role 2, and when no usable name is given it is named after the part of the user's email
     * before '@', e.g. name@host gives "name".
     */
    public static Long generateZsoIdForZuId(Long zuId, String solutionZAID, String orgName) throws Exception {
	
	if (zuId.longValue() < 0)
	{
	    throw new ZDBException(ZDBCommonErrorCodes.NEGATIVE_ZUID_PASSED, null, null);
	}
	ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        List<ServiceOrg> sOrgs = (List<ServiceOrg>)serviceOrgAPI.getServiceOrgs(ZREPORT_ORG_TYPE, zuId);
        Long zsoId = null;
	if (sOrgs != null && sOrgs.size() > 0)
	{
	    for (ServiceOrg sOrg : sOrgs)
	    {
		long craetedBy = sOrg.getCreatedBy();
		// Orgs the user only belongs to are skipped; only one whose creator is this ZUID counts as
		// theirs.
		if (craetedBy == zuId)
		{
		    zsoId = sOrg.getZSOID();
		    break;
		}
	    }
	}
        if(zsoId == null)
        {
            ServiceOrgMember sOrgMem = new ServiceOrgMember(zuId,2);
            List orgMem = new ArrayList();
            orgMem.add(sOrgMem);
            // A single space is treated the same as a missing name; an empty string is not.
            if(orgName == null || orgName.equals(" "))
            {
                String defaultOrgNAme = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                int end = defaultOrgNAme.indexOf('@');
                orgName = defaultOrgNAme.substring(0,end);
            }
            zsoId = serviceOrgAPI.addServiceOrg(ZREPORT_ORG_TYPE,orgName, zuId, orgMem);   
        }
    	return zsoId;
    }
    
    public static List<ServiceOrg> getOrgListForUSer(Long zuId) throws Exception
    {
        return getOrgListForUSer(zuId, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    /**
     * Never returns null: a null answer from IAM becomes an empty list, so callers can iterate or
     * call size() directly.
     */
    public static List<ServiceOrg> getOrgListForUSer(Long zuId, String solutionZAID) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        List<ServiceOrg> sOrgs = (List<ServiceOrg>)serviceOrgAPI.getServiceOrgs(ZREPORT_ORG_TYPE, zuId);
        if(sOrgs == null)
        {
            return new ArrayList<ServiceOrg>();
        }
        return sOrgs;
    }

    /**
     * Counts the shared databases per org from the current user's shared-database rows, using
     * index 5 of each row as the org id. The count sits in slot 0 of a one-element array, e.g.
     * rows for orgs 7, 7 and 9 give {7: [2], 9: [1]}; getOrgInfo reads that slot as the shared-DB
     * count.
     */
    public static HashMap<Long,Object[]> getShareInfoForCurrentUser(ZDBRequest req) throws Exception
    {
        ArrayList<Object[]> sharedDBInfo = ZDBReportClientAPIUtil.getSharedDbList(req);
        Iterator<Object[]> ite = sharedDBInfo.iterator();
        HashMap<Long,Object[]> zsoIdvsSharedinfo = new HashMap<Long,Object[]>();
        while(ite.hasNext())
        {
            Object[] obj = ite.next();
            Long zsoId = (Long)obj[5];
            if(zsoIdvsSharedinfo.containsKey(zsoId))
            {
                int count;
                Object[] dbObj =  zsoIdvsSharedinfo.get(zsoId);
                // The count is incremented inside the stored array, so no put back into the map is
                // needed.
                count = (int)dbObj[0]; 
                count++;
                dbObj[0]= count;
            }
            else
            {
                Object[] dbObj = new Object[1];
                dbObj[0]=1;
                zsoIdvsSharedinfo.put(zsoId,dbObj);
            }
        }
        return zsoIdvsSharedinfo;
    }

    /**
     * Builds one map per org the current user can see, for getOrgListing. Orgs where the user's
     * membership is inactive, or that ZRSuite.canAccessOwnResource rejects, are dropped. Orgs the
     * user owns are inserted at index 0, since listIndex stays 0, and others appended, e.g. member
     * org A, owned org B and member org C come out as [B, A, C]. The default org is computed once
     * before the loop and compared with each org id.
     */
    public static List<HashMap<String,Object>> wrapperForOrgList(ZDBRequest req) throws Exception
    {
        Long currentUserZuId = req.getZUID() ;
        HashMap<Long,Object[]> shareInfoForCurrentUser = getShareInfoForCurrentUser(req);
        String solutionZaid = ZASolutionUtil.getCurrentZASolution(req).getZAID();
        List<ServiceOrg> sOrgs = getOrgListForUSer(currentUserZuId, solutionZaid);
        sOrgs.size();
        Long defaultServcieOrg = getDefaultServiceOrg(currentUserZuId, sOrgs, solutionZaid);
        List<HashMap<String,Object>> serviceOrgList = new ArrayList<>(sOrgs.size());
        int listIndex = 0;

        for(int i=0;i<sOrgs.size();i++)
        {
            HashMap<String,Object> serviceOrg = new HashMap<>();
            ServiceOrg so = sOrgs.get(i);
            ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZaid);
            long zsoId = so.getZSOID();
            long ownerZuid = so.getCreatedBy();
            ServiceOrgMember sOrgMem = serviceOrgAPI.getMember(ZREPORT_ORG_TYPE,zsoId, currentUserZuId);
            boolean isActive = sOrgMem.isActive();
            //Hiding/Removing the org for ZRSUITE USERS
            if(!isActive || !ZRSuite.canAccessOwnResource(ownerZuid , zsoId))
            {
                continue;
            }
            boolean isSuperAdmin;
            // The user counts as super admin of an org only when they are its creator.
            isSuperAdmin = currentUserZuId.longValue() == ownerZuid;
            boolean isSuiteOrg = ZohoSuiteHandlerUtil.isZohoSuiteUserBySoid(zsoId);
            String superAdminEmailId = ZDBZIDUtil.getEmailIdFromZUID(ownerZuid);
            serviceOrg.put("org-name",so.getOrgName());
            serviceOrg.put("org-desc",so.getDescription() == null ? "" : so.getDescription());
            serviceOrg.put("created-by-zuId",ownerZuid);
            serviceOrg.put("created-by-emailId", superAdminEmailId);
            serviceOrg.put("service-org-zsoId",zsoId);
            serviceOrg.put("isSuperAdmin",isSuperAdmin);
            serviceOrg.put("org-plan-name","");
            serviceOrg.put("is-default-org","");
            // Member count is fetched only for the owner; other users get null here.
            serviceOrg.put("org-total-users", !isSuperAdmin ? null : Long.valueOf(serviceOrgAPI.getMemberCount(ZREPORT_ORG_TYPE, zsoId)));
            serviceOrg.put("org-shared-DB","");
            serviceOrg.put("org-DB-count","");
            serviceOrg.put("org-special-privillage",false);
            // Overwrites the empty placeholder put under the same key a few lines above.
            serviceOrg.put("is-default-org",defaultServcieOrg.longValue() == zsoId);
            // Fills plan and count keys that differ by branch: owners get number-of-dB and
            // shared-user-count, others get org-sharedDB-count.
            getOrgInfo(zsoId,isSuperAdmin,serviceOrg,req,shareInfoForCurrentUser, solutionZaid);
            serviceOrg.put("is-suite-user",isSuiteOrg);
            if(isSuperAdmin)
            {
                serviceOrgList.add(listIndex,serviceOrg);
            }
            else
            {
                serviceOrgList.add(serviceOrg);
            }
       }
    
    return serviceOrgList;
  }


    public static void getOrgInfo(Long zsoId, boolean isSuperAdmin, HashMap<String,Object> hm, ZDBRequest req, HashMap<Long,Object[]> shareInfo) throws Exception
    {
    	getOrgInfo(zsoId, isSuperAdmin, hm, req, shareInfo, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    /**
     * Adds plan and usage figures to the org map. The owner branch needs isSuperAdmin and an
     * existing schema for the org, and reads the current user's resource row, index 3 as database
     * count and index 2 as shared-user count; with no row it keeps 0 databases, 1 shared user and
     * plan "Free". Every other case looks up the plan of the org's creator and takes the
     * shared-database count from shareInfo, using 0 when the org is absent from it. Plan names are
     * passed through ZDBPaymentUtil.geti18nPlanName before storing.
     */
    public static void getOrgInfo(Long zsoId, boolean isSuperAdmin, HashMap<String,Object> hm, ZDBRequest req, HashMap<Long,Object[]> shareInfo, String solutionZAID) throws Exception
    {
        if(isSuperAdmin && ZRDefaultUserHandler.isSchemaExist(zsoId))
        {
            Object[] currentUserDet = ZRResource.getUserResourcesInfo(req.getZUID());
            int numberOfDB = 0;
            int numberOfSharedUser = 1;
            String planNameInDB = "Free";
            if(currentUserDet!=null){
                if(currentUserDet[3]!=null)
                {
                    numberOfDB = Integer.parseInt(currentUserDet[3].toString());
                }
                if(currentUserDet[2]!=null)
                {
                    numberOfSharedUser = Integer.parseInt(currentUserDet[2].toString());
                }
                // The plan name is only looked up when a resource row exists; otherwise the "Free"
                // default is localised.
                planNameInDB = ZDBPaymentAPI.getUserPlanName(req.getZUID(), req);
            }
            String planName = ZDBPaymentUtil.geti18nPlanName(req,planNameInDB);
            hm.put("number-of-dB", numberOfDB);
            hm.put("org-plan-name",planName);
            hm.put("shared-user-count",numberOfSharedUser);
        }
        else
        {
            Long ownerzuID = getSuperAdmin(zsoId, solutionZAID);
            String planNameInDB = ZDBPaymentAPI.getUserPlanNameForOrg(ownerzuID);
            String planName = ZDBPaymentUtil.geti18nPlanName(req,planNameInDB);
            int sharedDbCount = 0;
            if(shareInfo.get(zsoId) != null){
                sharedDbCount = (int)shareInfo.get(zsoId)[0];
            }
            hm.put("org-plan-name",planName);
            hm.put("org-sharedDB-count",sharedDbCount);
        }
    }

    /**
     * Reads the member's role from the current solution's API; IAM returns the role values used
     * elsewhere here, such as 2 for an org's creator.
     */
    public static int getRole(Long zsoId,Long zuId) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        ServiceOrgMember sOrgMem = serviceOrgAPI.getMember(ZREPORT_ORG_TYPE,zsoId, zuId);
        return sOrgMem.getUserRole();
    }
    
    /**
     * The query is routed by the database id, so it runs against the store that holds that
     * database.
     */
    public static Long getZsoidFromDbid(Long dbId) throws Exception
    {
    	String sqlString =  SQLQueryAPI.getSQLString("ZDBGetZsoIDFromDBID", new Object[][]{{"ID", dbId}});
    	return (Long)SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(dbId));
    }
    
    public static void addMemberToServiceOrg(Long zuId,Long zsoId) throws Exception
    {
    	addMemberToServiceOrg(zuId, zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }

    /**
     * Adds the user with role 0 unless they are already a member. Users whose account ZAID maps to
     * a domain name are skipped before membership is checked, so they are never added here.
     */
    public static void addMemberToServiceOrg(Long zuId,Long zsoId, String solutionZAID) throws Exception
    {
        User user = ZDBZIDUtil.getIamUser(zuId);
        String domainName= ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());
        if(domainName != null)
        {
            return;
        }
        Iterator<ServiceOrgMember> ite = getMembers(zsoId, solutionZAID);
        while(ite.hasNext())
        {
            ServiceOrgMember mem = ite.next();
            if(mem.getZUID()== zuId){
                return;
            }
        }
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        serviceOrgAPI.addMember(ZREPORT_ORG_TYPE, zsoId, zuId, 0);
    }

    /**
     * Adds users from rows shaped like the user list (ZUID at index 3, active flag at index 1),
     * skipping -10 and users whose account ZAID maps to a domain name. All kept users are added
     * first and the inactive ones are then switched off in one status update. The list passed to
     * the bulk add is filtered again there, so users already in the org are not added twice.
     */
    public static void addMembersToServiceOrg(Long zsoId, List<Object[]> newUserZuids, String solutionZAID) throws Exception 
    {
        ArrayList<Long> zuIds = new ArrayList<>();
        ArrayList<Long> inactiveZuIds = new ArrayList<>();
        for(Object[] userInfo : newUserZuids)
        {
            Long userZUID = (Long) userInfo[3];
            if(userZUID != -10)
            {
                User user = ZDBZIDUtil.getIamUser(userZUID);
                String domainName= ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());
                if(domainName != null)
                {
                    continue;
                }
                zuIds.add(userZUID);
                if(!(Boolean) userInfo[1])
                {
                    inactiveZuIds.add(userZUID);
                }                
            }
        }
        if(zuIds == null || zuIds.size() <= 0)
        {
            //Do nothing
        }
        else
        {
            addMembersToServiceOrg(zuIds, zsoId, solutionZAID);
        }
        if(inactiveZuIds == null || inactiveZuIds.size() <= 0)
        {    
            //Do nothing
        }
        else
        {
            //Deactivating inavactice users
            updateMemberStatus(inactiveZuIds, zsoId, false, solutionZAID); 
        }
    }
    
    /**
     * Filters zuIds in place through returnsMemberNotPresrentInOrg, so the caller's list loses
     * -10, -999 and current members before the rest are added with role 0.
     */
    public static void addMembersToServiceOrg(List<Long> zuIds, Long zsoId, String solutionZAID) throws Exception
    {
	returnsMemberNotPresrentInOrg(zsoId, zuIds, solutionZAID);
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        ArrayList<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>();
        for(Long zuId : zuIds)
        {
            members.add(new ServiceOrgMember(zuId,0));
        }
        serviceOrgAPI.addMembers(ZREPORT_ORG_TYPE, zsoId, members);
    }

    public static void deleteMemberFromServiceOrg(Long zuId,Long zsoId) throws Exception
    {
        Long[] zuIds = new Long[1];
        zuIds[0] = zuId;  
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        serviceOrgAPI.deleteMembers(ZREPORT_ORG_TYPE,zsoId, zuIds);
    }
    
    public static void deleteMembersFromServiceOrg(List<Long> zuIds,Long zsoId) throws Exception
    {
    	deleteMembersFromServiceOrg(zuIds, zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    /**
     * Removes the first -10 from the caller's list before converting it to an array, so the list
     * passed in is changed.
     */
    public static void deleteMembersFromServiceOrg(List<Long> zuIds,Long zsoId, String platformZaid) throws Exception
    {
	    if(zuIds.contains(Long.valueOf(-10)))	
        {
            zuIds.remove(Long.valueOf(-10));
        }
	Long[] zuIdsArray = (Long[])zuIds.toArray(new Long[zuIds.size()]);
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(platformZaid);
        serviceOrgAPI.deleteMembers(ZREPORT_ORG_TYPE,zsoId, zuIdsArray);
    }

    /**
     * Removes from zuIds, in place, the values -10 and -999 and every ZUID already a member of the
     * org, leaving only users to add. List.remove(Object) drops one occurrence per call, so a ZUID
     * listed twice keeps one copy, e.g. [5, -10, 8, 8] with member 8 becomes [5, 8].
     */
    private static void returnsMemberNotPresrentInOrg(Long zsoId,List<Long> zuIds, String solutionZAID) throws Exception
    {
        zuIds.remove(Long.valueOf(-10));
        zuIds.remove(Long.valueOf(-999));
        
        Iterator<ServiceOrgMember> ite = getMembers(zsoId, solutionZAID);
        while(ite.hasNext())
        {
            ServiceOrgMember mem = ite.next();
            if(zuIds.contains(mem.getZUID()))
            {
                zuIds.remove(Long.valueOf(mem.getZUID()));
            }
        }
    }
    
    public static Iterator<ServiceOrgMember> getMembers(Long zsoId) throws Exception
    {
    	return getMembers(zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    public static Iterator<ServiceOrgMember> getMembers(Long zsoId, String solutionZAID) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        // Returns a live iterator straight from IAM; callers here scan it once and do not keep it.
        return (Iterator<ServiceOrgMember>)serviceOrgAPI.getMembersIterator(ZREPORT_ORG_TYPE, zsoId);  
    }
	
    /**
     * Changes the caller's list by removing -10 and -999, then returns without an IAM call if
     * nothing is left. A failing IAM update is only logged at INFO with the org id, so callers
     * cannot tell whether the status changed.
     */
    public static void updateMemberStatus(ArrayList<Long> zuIdList, Long zsoId, boolean toActivate, String solutionZaid) throws Exception
    {
	    zuIdList.remove(Long.valueOf(-10));
        zuIdList.remove(Long.valueOf(-999));
        if(zuIdList == null || zuIdList.size()<=0)
        {
            return;
        }
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZaid);
        try
        {
            serviceOrgAPI.updateMembersStatus(ZREPORT_ORG_TYPE, zsoId , zuIdList.toArray(new Long[zuIdList.size()]), toActivate);
        }
        catch(Exception ex)
        {
            LOGGER.info("User list not synced"+zsoId);
        }
    }
    
    public static Long getSuperAdminsZsoid(Long zuId) throws Exception
    {
        return getSuperAdminsZsoid(zuId, ZASolutionUtil.getCurrentZASolutionZAID());
    }

    /**
     * Asks IAM for the orgs where the user holds role 2 and returns the first one's id. Returns
     * null when IAM gives no list or throws IAMException; that exception is logged and swallowed.
     */
    public static Long getSuperAdminsZsoid(Long zuId, String solutionZAID) throws Exception
    {
        Long zsoid = null;
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        try
        {
            List<ServiceOrg> serviceOrgs = (List<ServiceOrg>)serviceOrgAPI.getServiceOrgs(ZREPORT_ORG_TYPE, zuId, 2);
            if(serviceOrgs == null)
                {
                return null;
            }
            ServiceOrg so = serviceOrgs.get(0);
            zsoid = so.getZSOID();
        }
        catch(IAMException ex)
        {
            LOGGER.info("Unable to get admins Zsoid for zuID:::"+zuId);
        }
        return zsoid;
    }
    
    public static Long getSuperAdmin(Long zsoId) throws Exception
    {
        return getSuperAdmin(zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }

    /**
     * The org's creator is treated as its super admin throughout this class.
     */
    public static Long getSuperAdmin(Long zsoId, String solutionZAID) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        ServiceOrg sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, zsoId);
        return sorg.getCreatedBy();
    }
    
    public static String getSuperAdminEmail(Long zsoId, String solutionZAID) throws Exception
    {
    	// -9753 marks "no org", so no lookup is made and null is returned.
    	if(zsoId != -9753L)
    	{
	    	Long zuid = getSuperAdmin(zsoId, solutionZAID);
	    	return ZDBZIDUtil.getEmailIdFromZUID(zuid);
    	}
    	return null;
    }
    
    public static boolean isServiceOrgExist(Long zsoId) throws Exception
    {
    	return isServiceOrgExist(zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    public static boolean isServiceOrgExist(Long zsoId, String solutionZAID) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        return serviceOrgAPI.isServiceOrgExists(ZREPORT_ORG_TYPE, zsoId);   
    }

    /**
     * Turns a missing org into ORGID_NOT_EXIST carrying the id as text.
     */
    public static void validateIfServiceOrgIdExist(Long zsoId) throws Exception
    {
        if(!isServiceOrgExist(zsoId))
        {
			throw new ZDBException(ZDBReportAPIErrorCodes.ORGID_NOT_EXIST, new Object[] { zsoId + "" }, null);
        }
	}
	
	public static boolean isUserAllowedToCreateOrg(long zuId, ZDBRequest req,String solutionZAID)
	{
		Boolean allowedToCreate = (Boolean) req.getAttribute("ALLOWED_TO_CREATE_ORG_FOR_SUITEORG_MEMBER");
		if(allowedToCreate!=null)
		{
			return allowedToCreate;
		}
		else
		{
			allowedToCreate = true;
		}

		String createdByService = req.getParam("ZOHO_CREATEDBYSERVICE");
        String integApiAction = req.getParam("ZOHO_ACTION");
        String requestURI = req.getRequestURI();
        boolean allowUserToCreateOrg = ZDBGlobalSettings.isNewImplmn(zuId, "za.allow.user.create.org");
        if(allowUserToCreateOrg || (requestURI.startsWith("/integapi") && integApiAction != null && ((createdByService == null && integApiAction.equals("CREATEDB")) || (createdByService != null && ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService) && INTEG_API_ACTIONS_TO_CREATE_ORG_FOR_SUITEORG_USER.contains(integApiAction)))))
        {
			allowedToCreate = true;
			req.setAttribute("ALLOWED_TO_CREATE_ORG_FOR_SUITEORG_MEMBER", allowedToCreate);
			return allowedToCreate;
        }

		try
		{

            List<ServiceOrg> orgList = getOrgListForUSer(Long.valueOf(zuId), solutionZAID);
			Iterator<ServiceOrg> ite = orgList.iterator();
			boolean userInZOAOrg = false;
            boolean userInZBAOrg = false;
			while (ite.hasNext())
			{
				ServiceOrg s = ite.next();
				if (s.getCreatedBy() == zuId)
				{
					allowedToCreate = false;
					break;
				}
				else
				{
					Long zsoId = s.getZSOID();
					userInZOAOrg = ZohoOneHandlerUtil.isZohoOneUserFromSOID(zsoId);
                    userInZBAOrg = ZohoBundleHandlerUtil.isCRMPlusUserFromSOID(zsoId);
					if (userInZOAOrg || userInZBAOrg)
					{
						allowedToCreate = false;
						break;
					}
				}
			}
			req.setAttribute("USER_PRESENT_IN_ZOHOONE_ORG", userInZOAOrg);
            req.setAttribute("USER_PRESENT_IN_CRMPLUS_ORG", userInZBAOrg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Exception on SuiteAPIUtil.isAllowedToCreate ", e);
            allowedToCreate = true;
			}
		req.setAttribute("ALLOWED_TO_CREATE_ORG_FOR_SUITEORG_MEMBER", allowedToCreate);
		return allowedToCreate;



    }

	public static void throwExcepIfUserNotAllowedToCreateOrg(Long zuId, ZDBRequest req,String solutionZAID) throws ZDBException
	{

		if (!isUserAllowedToCreateOrg(zuId, req, solutionZAID) && ZDBGlobalSettings.isNewImplmn(zuId, "throw.exp.create.org"))
		{
			boolean isCurUserInZohoOneOrg = req.getAttribute("USER_PRESENT_IN_ZOHOONE_ORG") != null ? (boolean) req.getAttribute("USER_PRESENT_IN_ZOHOONE_ORG") : false;
            if(isCurUserInZohoOneOrg)
			{
				req.setAttribute("THROW_EXCEPTION_IF_ORG_CREATE_RESTRICT", true);
				throw new ZDBException(ZDBSecurityErrorCodes.ZSUITE_ORG_MEMBER_NOT_ALLOWED_CREATE_ORG,
			    new Object [] {"Zoho One"},null);
			}
			
			boolean isCurUserInCRMPlusOrg = req.getAttribute("USER_PRESENT_IN_CRMPLUS_ORG") != null ? (boolean) req.getAttribute("USER_PRESENT_IN_CRMPLUS_ORG") : false;
            if(isCurUserInCRMPlusOrg)
			{
				req.setAttribute("THROW_EXCEPTION_IF_ORG_CREATE_RESTRICT", true);
				throw new ZDBException(ZDBSecurityErrorCodes.ZSUITE_ORG_MEMBER_NOT_ALLOWED_CREATE_ORG,
			    new Object [] {"CRMPlus"},null);
			}
        }
    }

    public static void getOrgAdminMembers(Long[] zsoId, Long zuId) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        for(int i=0; i<zsoId.length;i++)
        {
            ServiceOrgMember sOrgMem = serviceOrgAPI.getMember(ZREPORT_ORG_TYPE,zsoId[i], zuId);
            sOrgMem.isAdmin();
        }
    }
    
    /**
     * Accepts an id that may be either an org id or a user id: if it names an existing org, its
     * creator's ZUID is returned, otherwise the id is returned unchanged as a ZUID.
     */
    public static Long getAndValidateZuid(Long id, String solutionZAID) throws Exception
    {
      if(isServiceOrgExist(id,solutionZAID))
      {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        ServiceOrg sorg;
        sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, id);
        return sorg.getCreatedBy();
      }
      return id;
    }

    public static Long getAndValidateZuid(Long id) throws Exception {
	String zaid = ZASolutionUtil.getCurrentZASolutionZAID();
	// With no current solution and the setting on (it defaults to "true"), the solution ZAID is
	// derived from the id itself before validating.
	if(zaid == null && "true".equals(ZDBGlobalSettings.get("zdb.id.validation.with.zaaid.concept","true")))
	{
		zaid = ZASolutionUtil.getZASolutionAppInfoZAID(id);
		if(zaid!=null)
		{
			LOGGER.log(Level.INFO,"Given id {0} and its zaid {1}",new Object[]{id,zaid});
		}
	}
    	return getAndValidateZuid(id,zaid);
    }

    /**
     * Output array is parallel to the input: position i holds the own org of zuIds[i], or -9753 if
     * that user has none.
     */
    public static Long[] getZsoIdsFromZuIds(Long [] zuIds) throws Exception
    {
        Long[] longArrZsoIds = new Long[zuIds.length];
		for (int i = 0; i < zuIds.length; i++)
		{
			longArrZsoIds[i] = getIfZsoIdExist(zuIds[i]);
		}
        return longArrZsoIds;
    }

    /**
     * Caches ZUID-to-org lookups in the request attribute _ZUID_SOID_MAP, so repeated calls in one
     * request hit IAM once per user. The map is created on the first call and then filled as new
     * users are looked up. With a null request nothing is cached and each call queries again.
     */
    public static Long getIfZsoIdExist(Long zuId, ZDBRequest req) throws Exception
    {
        Object zuIdVsSoIdMapObj = null;
        if (req != null)
        {
            zuIdVsSoIdMapObj = (HashMap<Long, Long>) req.getAttribute("_ZUID_SOID_MAP");
        }
        if (zuIdVsSoIdMapObj == null)
        {
            HashMap<Long, Long> zuIdVHashMap = new HashMap<Long, Long>();
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            zuIdVHashMap.put(zuId, zsoId);
            if (req != null)
            {
                req.setAttribute("_ZUID_SOID_MAP", zuIdVHashMap);
            }
            return zsoId;
        }
        HashMap<Long, Long> zuIdVHashMap = (HashMap<Long, Long>) zuIdVsSoIdMapObj;
        Long zsoId = zuIdVHashMap.get(zuId);
        if (zsoId != null)
        {
            return zsoId;
        }
        zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        zuIdVHashMap.put(zuId, zsoId);
        return zsoId;
    }

    /**
     * Finds the org the user created; returns -9753 for negative ZUIDs or when the user created
     * none. Client-portal users whose ZAID maps to a non-plugin domain resolve to the org of that
     * domain's admin instead of their own. For all other users zaid stays null, so the default
     * ServiceOrgAPI is used.
     */
    public static Long getIfZsoIdExist(Long zuId) throws Exception
    {
        if(zuId < 0)
        {
            return -9753L;
        }
        ServiceOrgAPI serviceOrgAPI = null;
        String zaid = null;
		User user = ZDBZIDUtil.getIamUser(zuId);
		if (user.isClientPortalUser())
		{
			zaid = user.getZaid();
			String domainName = ZDBDomainAPI.getDomainNameFromZAID(zaid);
			if (domainName != null && !ZDBDomainAPI.getDomainMapFromZAID(zaid).isPluginDomain())
			{
				return getZsoIdForDomain(zaid);
            }
        }
        serviceOrgAPI = getServiceOrgAPiInstance(zaid);
        List<ServiceOrg> sOrgs = (List<ServiceOrg>)serviceOrgAPI.getServiceOrgs(ZREPORT_ORG_TYPE, zuId);
        Long zsoId = null;
        if(sOrgs != null && sOrgs.size() > 0 )
        {
            for(ServiceOrg sOrg : sOrgs)
            {
                long craetedBy = sOrg.getCreatedBy();
                if(craetedBy == zuId)
                {
                    zsoId = sOrg.getZSOID();
                    break;
                }
            }
        }
        if(zsoId == null )
        {
            zsoId = -9753L;
        }
        return zsoId;
    }
    
    public static String getServiceOrgName(Long zsoId) throws Exception
    {
    	return getServiceOrgName(zsoId, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    public static String getServiceOrgName(Long zsoId, String solutionZAID) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        ServiceOrg sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, zsoId);
        return sorg.getOrgName();
    }
    
    public static void renameOrg(Long zsoId, String orgName) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        renameOrg( zsoId, orgName, serviceOrgAPI);
    }
    
    /**
     * Reads the whole org, changes the name and writes the whole object back; setOrgDescription
     * below follows the same read-modify-write pattern.
     */
    public static void renameOrg(Long zsoId, String orgName, ServiceOrgAPI serviceOrgAPI) throws Exception
    {
        ServiceOrg sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, zsoId);
        sorg.setOrgName(orgName);
        serviceOrgAPI.updateServiceOrgInfo(ZREPORT_ORG_TYPE, zsoId, sorg);
    }
    public static void setOrgDescription(Long zsoId, String desc) throws Exception
    {
        // A null description is stored as an empty string.
        desc = (desc != null) ? desc : ""; 
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        ServiceOrg sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, zsoId);
        sorg.setDescription(desc);
        serviceOrgAPI.updateServiceOrgInfo(ZREPORT_ORG_TYPE, zsoId, sorg);
    }
    
    /**
     * Rebuilds the org's membership from the creator's user list. Every member except the creator
     * is removed first, then each row's ZUID (index 2) is added with role 0, skipping the creator,
     * -10 and closed accounts, and rows whose active flag (index 1) is false are then deactivated.
     * Because removal happens before the add, a failure in between leaves the org with only its
     * creator.
     */
    public static void syncUserList(Long zsoId) throws Exception
    {
        long superAdminsZuId = getSuperAdmin(zsoId);
        String sql = SQLQueryAPI.getSQLString("ZDBUserListInfo", new Object[][]{{"ZUID",superAdminsZuId}});
        List usrlst = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
        ArrayList<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>();
        List<Long> deactivatedUsers = new ArrayList<Long>();
        List<Long> removedMembers = new ArrayList<Long>();
        Iterator<ServiceOrgMember> memberIterator = getMembers(zsoId);
        while(memberIterator.hasNext())
        {
            ServiceOrgMember member = memberIterator.next();
            Long userZuid = member.getZUID(); 
            if(userZuid != superAdminsZuId)
            {
                removedMembers.add(userZuid);
            }
        }
        // deleteMembersFromServiceOrg uses the current solution's API, the same one getMembers
        // used above.
        deleteMembersFromServiceOrg(removedMembers, zsoId);
        int count = 0;
        for(int i=0; i<usrlst.size();i++)
        {
            Object[] lst =(Object[]) usrlst.get(i);
            Long userZuId = (Long) lst[2];
            boolean isAccountClosed = ZDBZIDUtil.isClosedUser(userZuId);
            if(userZuId == superAdminsZuId || userZuId == -10 || isAccountClosed)
            {
                continue;
            }
            Boolean isActive = (Boolean) lst[1];
            members.add(new ServiceOrgMember(userZuId,0));
            if(!isActive)
            {
                deactivatedUsers.add(userZuId);
            }
        }
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        serviceOrgAPI.addMembers(ZREPORT_ORG_TYPE, zsoId, members);
        if(deactivatedUsers.size() > 0)
        {
                serviceOrgAPI.updateMembersStatus(ZREPORT_ORG_TYPE, zsoId ,deactivatedUsers.toArray(new Long[deactivatedUsers.size()]),false);
        }
    }
    
    /**
     * Works as a toggle: choosing the org that is already default, or passing -1, clears the
     * default by setting -1. For example, with default 42, setting 42 clears it, while setting 17
     * makes 17 the default.
     */
    public static void setDefaultServiceOrg(Long zuId, Long zsoId) throws Exception
    {
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
        boolean isToggling = getDefaultServiceOrg(zuId, ZASolutionUtil.getCurrentZASolutionZAID()).longValue() == zsoId.longValue();
        if(zsoId != -1 && !isToggling)
        {
            serviceOrgAPI.setDefaultSoid(ZREPORT_ORG_TYPE, zsoId, zuId);
        }
        else
        {
            serviceOrgAPI.setDefaultSoid(ZREPORT_ORG_TYPE, -1L, zuId);
        }
    }

    public static Long getDefaultServiceOrg(Long zuId, List<ServiceOrg> sOrgs) throws Exception
    {
    	return getDefaultServiceOrg(zuId, sOrgs, ZASolutionUtil.getCurrentZASolutionZAID());
    }
    
    /**
     * With exactly one org that org is returned without asking IAM. Otherwise, including an empty
     * list, IAM's stored default is used, and -1 is returned when none is set.
     */
    public static Long getDefaultServiceOrg(Long zuId, List<ServiceOrg> sOrgs, String solutionZAID) throws Exception
    {
        if(sOrgs.size() == 1)
        {
            return sOrgs.get(0).getZSOID();
        }
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance(solutionZAID);
        ServiceOrg sorg = serviceOrgAPI.getDefaultServiceOrg(ZREPORT_ORG_TYPE, zuId);
        if(sorg == null)
        {
            return -1l;
        }
        else 
        {
            return sorg.getZSOID();
        }
    }

    public static Long getDefaultServiceOrg(Long zuId) throws Exception
    {
        // An empty solution ZAID makes getServiceOrgAPiInstance use the default API, the same as
        // null.
        return getDefaultServiceOrg(zuId, new String() );
    }
    
    public static Long getDefaultServiceOrg(Long zuId, String solutionZAID) throws Exception
    {
        List<ServiceOrg> sOrgs = getOrgListForUSer(zuId, solutionZAID);
        return getDefaultServiceOrg(zuId, sOrgs, solutionZAID);
    }
    
    /**
     * Linear scan of the org's members; stops at the first matching ZUID.
     */
    public static boolean isOrgUser(Long zsoId, Long zuId) throws Exception
    {
        boolean isUserInOrg = false;
        Iterator<ServiceOrgMember> ite = getMembers(zsoId);
        while(ite.hasNext())
        {
            ServiceOrgMember som = ite.next();
            long memberZuID = som.getZUID();
            if(zuId == memberZuID)
            {
                isUserInOrg = true;
                break;
            }   
        }
        return isUserInOrg;
    }
    
    /**
     * Moves ownership of the old admin's org to the new admin. If the new admin has an org of
     * their own (neither null nor -9753), it is closed and its data space released at the end. A
     * new admin already in the old org is removed and re-added with role 2, and the old admin then
     * stays as a role-0 member with the given status; otherwise the old admin is removed. The org
     * is renamed after the new admin's email before '@', and plan and config caches for both users
     * are refreshed.
     */
    public static void updateAdminForOrg(Long newAdminZuId, Long oldAdminZuId, Boolean oldAdminStatusToBeInNewAdminOrg) throws Exception
    {
        Long oldAdminZsoId = getSuperAdminsZsoid(oldAdminZuId);
        Long newAdminZsoId = getSuperAdminsZsoid(newAdminZuId);
        ServiceOrgAPI serviceOrgAPI = getServiceOrgAPiInstance();
		boolean noSchemaUser = (newAdminZsoId == null || newAdminZsoId == -9753);
		if (!noSchemaUser)
		{
			serviceOrgAPI.closeServiceOrg(ZREPORT_ORG_TYPE, newAdminZsoId);
		}
        boolean newAdminIsAlreayPresentInOldOrg = serviceOrgAPI.isMember(ZREPORT_ORG_TYPE, oldAdminZsoId, newAdminZuId);
        if(newAdminIsAlreayPresentInOldOrg)
        {
            serviceOrgAPI.getMember(ZREPORT_ORG_TYPE, oldAdminZsoId, newAdminZuId);
            deleteMemberFromServiceOrg(newAdminZuId,oldAdminZsoId);
        }
        // Added with role 2, the same role generateZsoIdForZuId gives an org's creator, before the
        // owner is switched.
        serviceOrgAPI.addMember(ZREPORT_ORG_TYPE, oldAdminZsoId, newAdminZuId, 2);
        serviceOrgAPI.updateServiceOrgOwner(ZREPORT_ORG_TYPE, oldAdminZsoId, newAdminZuId);
        if(newAdminIsAlreayPresentInOldOrg)
        {
            serviceOrgAPI.updateMemberRole(ZREPORT_ORG_TYPE, oldAdminZsoId, oldAdminZuId, 0);
            serviceOrgAPI.updateMemberStatus(ZREPORT_ORG_TYPE, oldAdminZsoId, oldAdminZuId, oldAdminStatusToBeInNewAdminOrg);
        }
        else
        {
            deleteMemberFromServiceOrg(oldAdminZuId,oldAdminZsoId);
        }
        String newAdminEmail = ZDBZIDUtil.getEmailIdFromZUID(newAdminZuId);	
        String defaultNewAdminOrgName = newAdminEmail.substring(0, newAdminEmail.indexOf('@'));
        renameOrg(oldAdminZsoId, defaultNewAdminOrgName, serviceOrgAPI);
	
		if (!noSchemaUser)
		{
			//Releasing the data space of the new super admin's own org
			APIFactoryProvider.getPersistenceAPI().unreserveDataSpace(newAdminZsoId + "");
		}
		
		ZDBCacheAPI.setDBConfigsModifiedForAnUser(newAdminZuId);
		ZDBPaymentCache.setPlanConfigModified(newAdminZuId);
		ZDBPaymentCache.refreshUserPlanDetails(newAdminZuId);
		ZDBCacheAPI.clearCache();
		ZDBPaymentCache.clearPaymentCache(oldAdminZuId);
        ZDBUserProps.updateUserProp("ZR_SERVICE_USED", "false", oldAdminZuId);
		ZDBCacheAPI.clearCache();
	}
	
	/**
	 * Only runs in development mode and for an email that resolves to a ZUID other than -10. Orgs
	 * where the user's role is 2 are closed; from the rest the user is only removed as a member.
	 */
	public static void dissociateAllOrgsForLocalDevelopment(String emailId) throws Exception
	{
		if(!ZDBContentCacheServlet.ISDEVELOPMENTMODE)
		{
			return;
		}
		Long userZuid = ZDBZIDUtil.getZUIDFromEmailId(emailId);
		if(userZuid == -10)
		{
			return;
		}
		List<ServiceOrg> orgList = getOrgListForUSer(userZuid);
		Iterator<ServiceOrg> ite = orgList.iterator();
		
		while (ite.hasNext())
		{
			ServiceOrg s = ite.next();
			Long zsoId = s.getZSOID();
			int role = getRole(zsoId, userZuid);
			ServiceOrgAPI sApi = getServiceOrgAPiInstance();
			if(role == 2)
			{
				sApi.closeServiceOrg(ZREPORT_ORG_TYPE, zsoId);
			}
			else
			{
				deleteMemberFromServiceOrg(userZuid,zsoId);
			}
		}
	}
	
	/**
	 * Resolves a domain to the own org of the admin ZUID registered for that ZAID.
	 */
	private static Long getZsoIdForDomain(String zaId) throws Exception
	{
		return getIfZsoIdExist(ZDBDomainAPI.getAdminZUIDFromZAID(zaId));
	}
	
	public static void addDomainToOrg(Long zsoId, String zaId) throws Exception
	{
        // The ZAID must be numeric; Long.parseLong throws NumberFormatException otherwise.
        Long domainId = Long.parseLong(zaId);
		ServiceOrgAPI sApi = getServiceOrgAPiInstance();
		sApi.addServiceOrgZAID(ZREPORT_ORG_TYPE, zsoId, domainId);
	}

    /**
     * Allocates a schema for the request's user when they have no own org yet; users who already
     * have one return at once. The new flow follows the URL's ZDBActionRule: when it asks for a
     * new schema, the org-creation check runs first and a GINTEG attribute marks the request as
     * coming from the website. The old flow runs only when a ZDBException arrives while isNewFlow
     * is still false, and chooses from the ZDBACTION and ZOHO_ACTION parameters and the request
     * URI.
     */
    public static void isNAmeSpaceRequired(HttpServletRequest request) throws ZDBException, Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        if(zsoId != -9753l)
        {
            return;
        }

        boolean isNewFlow = false;
        try
        {
            ActionRule rule = (ActionRule) request.getAttribute("urlrule");
            ZDBActionRule zRule = (ZDBActionRule) rule;

             // Allocates a schema when the action rule asks for a new one
             if(zRule.isNewSchemaReq){
                isNewFlow = true;
                String solutionZaid = ZASolutionUtil.getCurrentZASolution(request).getZAID();
                // Runs before allocateSchema so that a refused user gets a ZDBException and no
                // schema is created.
                throwExcepIfUserNotAllowedToCreateOrg(zuId, req, solutionZaid);
                boolean isFromWebsite = false ;
                if(req.getAttribute("GINTEG") != null){
                    isFromWebsite = true ;
                }
		if(ZRIAMHandler.isMobileAppCopySampleAPI(request)){
			request.setAttribute("handleFirstSignin",true);
			request.setAttribute("isMobileAppSignup",true);
		}
                ZRDefaultUserHandler.allocateSchema(zuId, request, isFromWebsite);
             }
        }
        catch(ZDBException e)
        {
            // Once the new flow has started, its errors, including a refused org creation, are
            // passed to the caller instead of falling back.
            if(isNewFlow)
            {
                throw e;
            }
            // Old flow: decide on schema allocation from the request action and URI
            LOGGER.log(Level.FINER,"old flow for isNamespaceRequired is called.....");
            String action = req.getParam("ZDBACTION");
            String integApiAction = req.getParam("ZOHO_ACTION");
            // Matches connector-API requests whose URI ends with CREATE.
            boolean isConnCreate = (req.getRequestURI().startsWith("/internalconnectorapi") && req.getRequestURI().endsWith("CREATE"));
			String solutionZaid = ZASolutionUtil.getCurrentZASolution(request).getZAID();

            if ((action != null && action.equals("COPYDATABASE")) || req.getAttribute("GINTEG") != null)
            {
				throwExcepIfUserNotAllowedToCreateOrg(zuId, req, solutionZaid);
            	ZRDefaultUserHandler.allocateSchema(zuId, request, true);
			}
            else if(INTEGAPIACTIONSTOCREATEORG.contains(integApiAction) || isConnCreate || req.getRequestURI().contains("/COPYWORKSPACE"))
            {
				throwExcepIfUserNotAllowedToCreateOrg(zuId, req,solutionZaid);
                ZRDefaultUserHandler.allocateSchema(zuId, request, false);
			}
			else if (ZRIAMHandler.isMobileAppCopySampleAPI(request))
			{
				throwExcepIfUserNotAllowedToCreateOrg(zuId, req, solutionZaid);
                request.setAttribute("handleFirstSignin",true);
                request.setAttribute("isMobileAppSignup",true);
				ZRDefaultUserHandler.allocateSchema(zuId, request, false);
            }
        }
    }

	public static JSONObject getOrgDetails(ZDBRequest req,Long zuId,Long currentZsoid) throws Exception
	{
		return getOrgDetails(req, zuId, currentZsoid, ZASolutionUtil.getCurrentZASolutionZAID());
	}
	
    /**
     * Returns name and owner email for three orgs: the one the user holds role 2 in, their default
     * org, and the given current org.
     */
    public static JSONObject getOrgDetails(ZDBRequest req,Long zuId,Long currentZsoid, String solutionZAID)	throws Exception
    {
		Long adminZsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId, solutionZAID);
	    Long defaultZsoid = ZDBServiceOrgAPI.getDefaultServiceOrg(zuId, solutionZAID);

		JSONObject orgDetails = new JSONObject();

		orgDetails.put("adminOrg", getOrgNameNEmail(req, adminZsoId, solutionZAID));
		orgDetails.put("defaultOrg", getOrgNameNEmail(req, defaultZsoid, solutionZAID));
		orgDetails.put("currentOrg", getOrgNameNEmail(req, currentZsoid, solutionZAID));

        return orgDetails;
    }

	/**
	 * Name and email stay empty when zsoid is null or -1, or when the request's user is not a
	 * member of the org; the id is echoed back either way.
	 */
	public static JSONObject getOrgNameNEmail(ZDBRequest req, Long zsoid, String solutionZAID) throws Exception
    {
        	String orgName = "";
        	String orgEmail = "";
        	ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance(solutionZAID);
            ServiceOrg sorg =null;
            if(zsoid!= null && zsoid != -1l){
                sorg = serviceOrgAPI.getServiceOrg(ZREPORT_ORG_TYPE, zsoid);
                if(serviceOrgAPI.isMember(ZREPORT_ORG_TYPE,zsoid, req.getZUID())){
                    orgName = sorg.getOrgName();
                    orgEmail =  ZDBZIDUtil.getEmailIdFromZUID(sorg.getCreatedBy());
                }
            }
        	JSONObject resp = new JSONObject();
        	resp.put("zsoid",zsoid);
        	resp.put("orgName",orgName);
        	resp.put("orgEmail",orgEmail);

        return resp;

    }

    /**
     * Turns wrapperForOrgList's maps into a column layout: keys holds 11 column names and each
     * entry of values holds one org's 11 cells in the same order. Counts absent from an org's map,
     * such as number-of-dB for non-owners, become empty strings.
     */
    public static  JSONObject getOrgListing(ZDBRequest request) throws Exception {
   
	List<HashMap<String,Object>> orgList = ZDBServiceOrgAPI.wrapperForOrgList(request);
	JSONObject orglisting = new JSONObject();
        JSONObject orglist = new JSONObject();
        JSONArray keys =  new JSONArray();
        JSONArray valuesArray = new JSONArray();
        int orgCount = orgList.size();
        for(int i=0; i < orgCount; i++){
                HashMap<String,Object> obj = orgList.get(i);
                JSONArray values = new JSONArray();              
                values.put(obj.get("org-name"));
                values.put(obj.get("org-desc"));
                values.put(obj.get("created-by-emailId"));
                values.put(obj.get("service-org-zsoId").toString());
                values.put(((Boolean)obj.get("isSuperAdmin")).booleanValue());
                values.put(((Boolean)obj.get("is-default-org")).booleanValue());
                values.put( obj.get("number-of-dB") == null ? "" : obj.get("number-of-dB").toString());
                values.put( obj.get("org-sharedDB-count") == null ? "" : obj.get("org-sharedDB-count").toString());
                values.put( obj.get("shared-user-count") == null ? "" : obj.get("shared-user-count").toString());
                values.put(obj.get("org-plan-name"));
                values.put(((Boolean)obj.get("is-suite-user")).booleanValue());
                valuesArray.put(values);
        }
        keys.put("orgName");
        keys.put("orgdesc");
        keys.put("superAdminEmailId");
        keys.put("zsoId");
        keys.put("isSuperAdmin");
        keys.put("isDefaultOrg");
        keys.put("DBCount");
        keys.put("sharedDBCount");
        keys.put("sharedUserCount");
        keys.put("planName");
        keys.put("isSuiteOrg");
        orglist.put("keys",keys);
        orglist.put("values",valuesArray);
        orglisting.put("orglist",orglist);
        
	return orglisting;
    }

    /**
     * The query is routed by the object id, so it runs against the store that holds that object.
     */
    public static Long getZsoidFromObjId(Long objId) throws Exception
    {
        String sqlString =  SQLQueryAPI.getSQLString("ZDBGetZsoIdFromObjId", new Object[][]{{"OBJID", objId}});
        return (Long) SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(objId));
    }
    
    /**
     * True only for a non-negative id equal to the one from the request, so the -9753 "no org"
     * marker never counts as owning, e.g. (-9753, -9753) gives false and (42, 42) gives true.
     */
    public static boolean doesUserOwnsOrg(Long zsoID, Long zsoIDFromReq) throws Exception{

	if(zsoID >= 0 && zsoID.equals(zsoIDFromReq)){
	    return true;
	}
	return false;
    }

    /** The organization of the user in this service (-9753 when the user has none). */
    public static Long getServiceZSOID(Long zuId) throws Exception
    {
        return getIfZsoIdExist(zuId);
    }

    /**
     * Uses the per-request cache in getIfZsoIdExist(Long, ZDBRequest), so a null request disables
     * caching.
     */
    public static Long getServiceZSOID(long zuId, ZDBRequest req) throws Exception
    {
        return getIfZsoIdExist(zuId, req);
    }

    /** The organizations the user belongs to in this service. */
    public static List<ServiceOrg> getOrgList(Long zuId) throws Exception
    {
        return getOrgListForUSer(zuId);
    }
}
