/*
 * Builds the workspace lists returned by the REST API and copies workspaces for it. The two list
 * methods query owned and shared workspaces for the caller's ZUID, narrowed to the current custom
 * domain when there is one. They flag the caller's default workspace by setting column 1 of its
 * row to 1, matching the DEFAULTDB user property against column 3. The sample methods read the
 * mobileapp.sample.info setting, a JSON array of objects that each hold a workspaceId, either to
 * attach view lists or to mark a copy as a template copy.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBCopyDatabase;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPIWorkspaceUtil implements ZRAPIResponseProperties
{
	public static ArrayList<Object[]> getMyWorkspaceList(ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> workspaceList = new ArrayList<Object[]>();
		long zuid = ZDBSecurityAPI.getZUID();
		// Suite users whose org membership has expired or is inactive get an empty list, and no
		// query is run.
		if(ZohoSuiteHandlerUtil.isZohoSuiteUser(zuid))
		{
			if(ZRSuite.isSuiteOrgUserExpiredByZuId(zuid) || !ZohoSuiteHandlerUtil.isZohoSuiteUserActive(zuid))
			{
				return workspaceList;
			}
		}
		String createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
		// When the integration setting is true, the created-by-service filter is replaced by a
		// condition that is always true, so workspaces from every service are listed.
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
		{
			createdByService = "(1 = 1)";
		}
		String domainCriteria = "( 1 = 1 )";
		ZDBDomainMap dm = req.getDomainMap();
		if(dm.isCustomDomain())
		{
			String domainId = dm.getDomainId().toString();
			// The domain id must appear in the comma-separated DOMAINID column. For id 42 the
			// condition is FIND_IN_SET('42', DOMAINID) > 0.
			domainCriteria = "FIND_IN_SET('" + domainId.trim() + "', DOMAINID) > 0";
		}
		long defaultWorkspace = 1;
		String sql = SQLQueryAPI.getSQLString("ZDBSortedDBList",  new Object[][] {{ "OWNER_ZUID" , zuid },{"CREATEDBY_SERVICES",createdByService},{"DOMAINCRITERIA",domainCriteria} } );
		workspaceList = SQLQueryAPI.getAsListOfArray(sql,null);
		long defaultWorkspaceId = 0;
		// An empty property means no default was chosen, and defaultWorkspaceId stays 0.
		String propVal = ZDBUserProps.getUserProp("DEFAULTDB", req, zuid, "");
	    if(!propVal.equals("")) 
	    {
	    	defaultWorkspaceId = Long.valueOf(propVal);
	    }
	    
		if(workspaceList.size() > 0 ) 
		{
			for(int i=0; i< workspaceList.size(); i++)
			{
				Object dbInfo[] = workspaceList.get(i);
				Long dbId = (Long) dbInfo[3];
				
				// The Long is unboxed here, so the ids are compared by value.
				if(dbId == defaultWorkspaceId)
				{
					workspaceList.get(i)[1] = defaultWorkspace;
				}
			}
		}
		return workspaceList;
	}
	
	public static ArrayList<Object[]> getSharedWorkspaceList(ZDBRequest req) throws Exception
	{
		long zuid = ZDBSecurityAPI.getZUID();
		long defaultWorkspace = 1;
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuid, null, false);
		String domainCriteria = "( 1 = 1 )";
		// Outside a custom domain, only shares without a ZAID are listed. Inside one, only shares
		// with that domain's ZAID are listed.
		String zaIdCriteria = "zdsi.ZAID IS NULL";
		ZDBDomainMap dm = req.getDomainMap();
		if(dm.isCustomDomain())
		{
			String domainId = dm.getDomainId().toString();
			domainCriteria = "FIND_IN_SET('" + domainId.trim() + "', DOMAINID) > 0";
			zaIdCriteria = "zdsi.ZAID = " + dm.getZAID();
		}
		String sql = SQLQueryAPI.getSQLString("ZDBSharedDatabases",  new Object[][] {{ "ZUID" , zuid },{"DOMAINCRITERIA",domainCriteria},{"SCRITERIA", "(1 = 1)"},{"ZAID_CRITERIA",zaIdCriteria},{"EMAILIDS",emailIds},{"SERVICECRITERIA",ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()} }); 
		ArrayList<Object[]> sharedWorkspaceList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		
		long defaultWorkspaceId = 0;
		String propVal = ZDBUserProps.getUserProp("DEFAULTDB",req,zuid,"");
	    if(!propVal.equals("")) 
	    {
	    	defaultWorkspaceId = Long.valueOf(propVal);
	    }
	    
		if(sharedWorkspaceList.size() > 0 ) 
		{
			for(int i=0; i< sharedWorkspaceList.size(); i++)
			{
				Object dbInfo[] = sharedWorkspaceList.get(i);
				Long soId = (Long) dbInfo[5];
				Long adminZuid = (Long) dbInfo[6];
				// A row is kept when its org id (column 5) is set and either the org is not a
				// suite org, or it has not expired and its admin (column 6) is active. Here &&
				// binds before ||.
				if(soId != null && (!ZohoSuiteHandlerUtil.isZohoSuiteUserBySoid(soId) || !ZRSuite.isSuiteOrgUserExpiredBySoid(soId) && ZohoSuiteHandlerUtil.isZohoSuiteUserActive(adminZuid, soId)))
				{
					Long dbId = (Long)dbInfo[3];
					if(dbId == defaultWorkspaceId)
					{
						sharedWorkspaceList.get(i)[1] = defaultWorkspace;
					}
				}
				else
				{
					// Removing a row shifts the rest left, and the decrement makes the loop read
					// index i again. With rows A, B, C and B removed at i=1, C is checked next at
					// i=1.
					sharedWorkspaceList.remove(i);
					// the next entry moved into index i
					i--;
				}
			}
		}
		
		return sharedWorkspaceList;
	}
	
	public static JSONArray getMobAppSampleWorkspace(ZDBRequest req) throws Exception
	{
		// Each sample entry is changed in place, and the same parsed array is returned with a
		// viewList added to every entry. An unset setting yields an empty array.
		JSONArray samples = new JSONArray(ZDBGlobalSettings.get("mobileapp.sample.info", "[]"));
		for(int i=0; i< samples.length(); i++)
		{
			JSONObject info = samples.getJSONObject(i); 
			Long workspaceId = info.getLong("workspaceId");
			Integer[] viewTypes = {7};
			ArrayList<Object[]> viewList = ZRAPIViewUtil.getViewListForWorkspace(req, workspaceId, viewTypes, null, null, null, null, false);
			JSONArray viewArray = ZRAPIResponseUtil.getViewListArrayForWorkspace(req, viewList, false);
			info.put("viewList", viewArray); 
		}
		return samples;
	}
	
	public static Long copyWorkspace(ZDBRequest req , Long workspaceId, Long ownerZuId, JSONObject config) throws Exception
	{
		// Always makes a non-template copy, with the owner supplied by the caller.
		Long workspaceCopiedId = ZDBCopyDatabase.copyWorkspaceFromAPI(req, ownerZuId, workspaceId, config, false);
		
		return workspaceCopiedId;
	}
	
	public static Long copySampleWorkspace(ZDBRequest req , Long sourceWorkspaceId, JSONObject config) throws Exception
	{
		boolean isTemplateWorkspace = false;
		JSONArray samples = new JSONArray(ZDBGlobalSettings.get("mobileapp.sample.info", "[]"));
		// The copy is marked as a template copy only when the source id matches one of the
		// configured sample workspace ids.
		for(int i=0; i< samples.length(); i++)
		{
			JSONObject info = samples.getJSONObject(i); 
			Long sampleWorkspaceId = info.getLong("workspaceId");
			if(sampleWorkspaceId.equals(sourceWorkspaceId))
			{
				isTemplateWorkspace = true;
				break;
			}
		}
		// The owner is looked up from the source workspace instead of being passed in.
		Long ownerZuId = ZDBZIDUtil.getZUIDFromDBId(sourceWorkspaceId, req);
		Long workspaceCopiedId = ZDBCopyDatabase.copyWorkspaceFromAPI(req, ownerZuId, sourceWorkspaceId, config, isTemplateWorkspace);
		
		return workspaceCopiedId;
	}
}
