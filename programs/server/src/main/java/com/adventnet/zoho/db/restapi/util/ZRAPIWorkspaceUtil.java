/*
 * Builds lists of workspace rows (Object[]) for the current user and copies workspaces.
 * getWorkspaceListForOrg sends the caller to getMyWorkspaceList when the requested org is their
 * own org, and to getSharedWorkspaceList otherwise. getSharedWorkspaceList reuses the private
 * getMyWorkspaceList with each administered org's super admin ZUID, then merges those rows with
 * rows shared to the user and drops duplicates. Both lists mark the user's DEFAULTDB workspace by
 * setting column 1 to 1L, and column 3 holds the workspace id throughout. The sample and copy
 * methods read the mobileapp.sample.info JSON setting and delegate copying to ZDBCopyDatabase.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.ZDBCopyDatabase;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPIWorkspaceUtil implements ZRAPIResponseProperties
{
  private static final Logger LOGGER = Logger.getLogger(ZRAPIWorkspaceUtil.class.getName());

  /**
   * Objects.equals treats two nulls as equal, so a null resourceOrgId also takes the owner branch
   * when the caller's own org id is null.
   */
  public static ArrayList<Object[]>  getWorkspaceListForOrg(ZDBRequest req, Long resourceOrgId) throws Exception
  {
    long zuId=ZDBSecurityAPI.getZUID();
    Long ownerOrg=ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
    ArrayList<Object[]> workspaceList=new ArrayList<>();
    if(Objects.equals(ownerOrg,resourceOrgId))
    {
      workspaceList =getMyWorkspaceList(req);
    }
    else
    {
      workspaceList=getSharedWorkspaceList(req,resourceOrgId);
    }
    return  workspaceList;
  }
  public static ArrayList<Object[]> getMyWorkspaceList(ZDBRequest req) throws Exception
  {
    return getMyWorkspaceList(req,null,false);
  }

  /**
   * A null zuid means the requesting user. The result is empty unless the admin check passes, any
   * suite account for zuid is unexpired and active, and ZSOID differs from -9753.
   */
  private static ArrayList<Object[]> getMyWorkspaceList(ZDBRequest req,Long zuid,boolean isOrgAdminDBFetch) throws Exception
  {
    ArrayList<Object[]> workspaceList=new ArrayList<>();
    if(zuid==null){
      zuid = ZDBSecurityAPI.getZUID();
    }
    Long ZSOID=ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
    boolean isOrgAdmin=false;
    // The admin check is made for the request's ZUID against ZSOID, and only when ZSOID is not
    // -9753.
    if(ZSOID.longValue()!=-9753L)
    {
      isOrgAdmin=ZDBSecurityAPI.isOrgAdminOrSuperAdmin(ZDBSecurityAPI.getZUID(),ZSOID,req);
    }
    if(!isOrgAdmin)
    {
      return workspaceList;
    }
    if(ZohoSuiteHandlerUtil.isZohoSuiteUser(zuid) &&(ZRSuite.isSuiteOrgUserExpiredByZuId(zuid) || !ZohoSuiteHandlerUtil.isZohoSuiteUserActive(zuid)))
    {
      return  workspaceList;
    }
    if(ZSOID.longValue()==-9753L)
    {
      return workspaceList;
    }

    // The allowed-services clause filters by creating service, but enabling enable.integration.db
    // swaps it for an always-true clause so no service filter applies.
    String createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
    String domainCriteria = "(1 = 1)";
    if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
    {
      createdByService = "(1 = 1)";
    }
    String zaId = req.getZAID();

    // For a custom domain, only rows whose comma-separated DOMAINID contains that domain id are
    // kept; otherwise "(1 = 1)" keeps every domain.
    if(zaId != null)
    {
      ZADomainMap dm = ZADomainAPI.getDomainMapFromZAID(zaId);
      if(dm != null &&  dm.isCustomDomain())
      {
        String domainId =  dm.getDomainId().toString();
        domainCriteria = "FIND_IN_SET('"+ domainId+"', DOMAINID) > 0";
      }
    }
    // The three criteria strings are substituted into the named query ZDBSortedDBList, which is
    // run through an adapter bound to ZSOID.
    String sql = SQLQueryAPI.getSQLString("ZDBSortedDBList",new Object[][]{{"ZSOID",ZSOID},{"CREATEDBY_SERVICES",createdByService},{"DOMAINCRITERIA", domainCriteria}});
    workspaceList=SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZSOID.toString()));
    // The default id stays 0 when the DEFAULTDB property is empty, so no row is flagged. Example:
    // a property of "42" sets column 1 to 1L on the row whose column 3 is 42.
    long defaultWsId=0;
    String propVal = ZDBUserProps.getUserProp("DEFAULTDB", req,req.getZUID(),"");
    if(!propVal.equals(""))
    {
      defaultWsId=Long.valueOf(propVal);
    }
    if(workspaceList.size()>0)
    {
      for(int i=0;i<workspaceList.size();i++)
      {
        Object[] dbInfo=workspaceList.get(i);
        Long wsId=(Long)dbInfo[3];
        if(wsId==defaultWsId)
        {
          workspaceList.get(i)[1] = 1L;
        }
      }
    }
    return workspaceList;
  }
  public static ArrayList<Object[]> getSharedWorkspaceList(ZDBRequest req) throws Exception
  {
    return getSharedWorkspaceList(req,null);
  }
  private static ArrayList<Object[]> getSharedWorkspaceList(ZDBRequest req,Long resourceOrgId) throws Exception
  {
    long zuId=ZDBSecurityAPI.getZUID();
    Long ownerOrg=ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

    ArrayList<Object[]> orgAdminWorkspaceList=new ArrayList<>();
    ArrayList<Object[]> sharedWorkspaceList= new ArrayList<>();
    if(resourceOrgId!=null)
    {
      // The caller's own org yields nothing here, because its workspaces come from
      // getMyWorkspaceList instead.
      if(Objects.equals(ownerOrg,resourceOrgId))
      {
        return new ArrayList<>();
      }
      ZDBServiceOrgAPI.validateIfServiceOrgIdExist(resourceOrgId);
      // An admin of the requested org sees that org's full list, fetched as its super admin. A
      // non-admin sees only the rows shared with them in that org.
      if (ZDBSecurityAPI.isOrgAdmin(zuId,resourceOrgId,req))
      {
        Long createdByZuId= ZDBServiceOrgAPI.getSuperAdmin(resourceOrgId);
        ArrayList<Object[]> dbList= getMyWorkspaceList((ZDBRequestHttpImpl) req,createdByZuId,true);
        if(dbList!=null && dbList.size()>0){
          orgAdminWorkspaceList.addAll(dbList);
        }
      }
      else
      {
        sharedWorkspaceList=getSharedWorkspaceList_WithoutMultiAdminCase(req,resourceOrgId);
      }

    }
    else
    {
      // With no org given, every org where the user holds an admin role, other than their own and
      // any without a schema, contributes its full list. Shared rows are then fetched across all
      // orgs.
      ArrayList<Long> adminOrgZsoIds=ZDBSecurityAPI.getAdminRoleZSOIDListForUser(zuId,req);
      for(Long zsoId:adminOrgZsoIds)
      {
        if(!Objects.equals(zsoId, ownerOrg))
        {
          if(ZRDefaultUserHandler.isSchemaExist(zsoId))
          {
            Long createdByZuId= ZDBServiceOrgAPI.getSuperAdmin(zsoId);
            ArrayList<Object[]> dbList= getMyWorkspaceList((ZDBRequestHttpImpl) req,createdByZuId,true);
            if(dbList!=null && dbList.size()>0){
              orgAdminWorkspaceList.addAll(dbList);
            }
          }

        }
      }
      sharedWorkspaceList=getSharedWorkspaceList_WithoutMultiAdminCase(req,resourceOrgId);
    }

    // These admin-org ids are used below to drop shared rows that would otherwise appear twice.
    ArrayList<Long> adminOrgDbs=new ArrayList<>();
    orgAdminWorkspaceList.forEach(db->adminOrgDbs.add((Long) db[3]));
    long isDefaultDb=1L;
    long defaultDbId=0;
    String propVal = ZDBUserProps.getUserProp("DEFAULTDB", req,zuId,"");
    if(!propVal.equals(""))
    {
      defaultDbId=Long.valueOf(propVal);
    }
    if(sharedWorkspaceList.size()>0)
    {
      Iterator<Object[]> listItr=sharedWorkspaceList.iterator();
      while(listItr.hasNext())
      {
        Object[] dbInfo=listItr.next();
        Long soId=(Long)dbInfo[5];
        Long adminZuid=(Long)dbInfo[6];
        Long sharedWorkspaceId=(Long)dbInfo[3];
        // A shared row is kept only when its soId is non-null and the org is not a suite org, or
        // its suite is unexpired and the row's admin is active in it. Removal goes through the
        // iterator so the loop can delete while it walks.
        if(soId!=null && (!ZohoSuiteHandlerUtil.isZohoSuiteUserBySoid(soId) || (!ZRSuite.isSuiteOrgUserExpiredBySoid(soId) && ZohoSuiteHandlerUtil.isZohoSuiteUserActive(adminZuid,soId)))) //Zoho suite case
        {
          // A duplicate is removed from the shared rows, so the copy from the admin-org list,
          // appended below, is the one returned.
          if(adminOrgDbs.contains(sharedWorkspaceId))
          {
            listItr.remove();
          }
          else if(sharedWorkspaceId==defaultDbId){
            dbInfo[1]=isDefaultDb;
          }
        }
        else
        {
          listItr.remove();
        }
      }
    }
    // Admin-org rows always come after the surviving shared rows in the result.
    if(orgAdminWorkspaceList!=null && orgAdminWorkspaceList.size()>0)
    {
      sharedWorkspaceList.addAll(orgAdminWorkspaceList);
    }
    return sharedWorkspaceList;
  }

  private static ArrayList<Object[]> getSharedWorkspaceList_WithoutMultiAdminCase(ZDBRequest req,Long resourceOrgId) throws Exception
  {
    long zuId=ZDBSecurityAPI.getZUID();
    Long ownerOrg=ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

    ArrayList<Object[]> sharedWorkspaceList= new ArrayList<>();
    if(Objects.equals(ownerOrg,resourceOrgId))
    {
      return  sharedWorkspaceList;
    }
    // The user's email ids are passed to the query as EMAILIDS, alongside the ZUID.
    String[] emailIds=ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId, null,false);
    String domainCriteria = "( 1 = 1 )";
    String zaIdCriteria = "( 1 = 1 )";
    String zsoIdCriteria = "( 1 = 1 )";
    ZADomainMap dm = req.getDomainMap();
    // Under a custom domain, rows must match both the domain id and the domain's ZAID. Without
    // one, only rows whose zdsi.ZAID is null qualify.
    if(dm.isCustomDomain())
    {
      String domainId = dm.getDomainId().toString();
      domainCriteria = "FIND_IN_SET('"+ domainId.trim()+"', DOMAINID) > 0";
      zaIdCriteria = "zdsi.ZAID = "+dm.getZAID().trim();
    }
    else
    {
      zaIdCriteria = "zdsi.ZAID IS NULL";
    }
    if(resourceOrgId!=null)
    {
      // The org filter applies only when a resource org is given; a null resourceOrgId keeps rows
      // from every org.
      zsoIdCriteria = "zdbd.ZSOID = "+resourceOrgId;
    }
    String sql = SQLQueryAPI.getSQLString("ZDBSharedDatabases",new Object[][]{{"ZUID",zuId},{"DOMAINCRITERIA",domainCriteria},{"SCRITERIA", "(1 = 1)"},{"ZAID_CRITERIA",zaIdCriteria},{"ZSOID_CRITERIA",zsoIdCriteria},{"EMAILIDS",emailIds},{"SERVICECRITERIA",ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()}});
    // Unlike the owner list, this query runs through the shared share-info namespace adapter
    // instead of an adapter bound to one org.
    sharedWorkspaceList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    return sharedWorkspaceList;
  }

  /**
   * The setting defaults to "[]", which gives an empty result. For each entry, the view list for
   * view type 7 is attached under "viewList", and the same mutated array is returned.
   */
  public static JSONArray getMobAppSampleWorkspace(ZDBRequest req) throws Exception
  {
    JSONArray samples = new JSONArray(ZDBGlobalSettings.get("mobileapp.sample.info", "[]"));
    for(int i=0;i<samples.length();i++)
    {
      JSONObject info = samples.getJSONObject(i);
      Long workspaceId = info.getLong("workspaceId");
      Integer[] viewTypes = {7};
      ArrayList<Object[]> viewList = ZRAPIViewUtil.getViewListForWorkspace(req, workspaceId, viewTypes, null, null, null, null, false, null, null);
      JSONArray viewArray = ZRAPIResponseUtil.getViewListArrayForWorkspace(req, viewList, false);
      info.put("viewList", viewArray);
    }
    return samples;
  }

  public static Long copyWorkspace(ZDBRequest req, Long workspaceId, Long ownerZuId, JSONObject config) throws Exception
  {

    // The trailing false means a direct copy is never treated as a template copy.
    return ZDBCopyDatabase.copyWorkspaceFromAPI(req, ownerZuId, workspaceId, config,false);
  }

  /**
   * The template flag is set only when sourceWorkspaceId matches a workspaceId in
   * mobileapp.sample.info, and the loop stops at the first match. The owner is taken from the
   * source workspace's account admin, not from the caller.
   */
  public static Long copySampleWorkspace(ZDBRequest req, Long sourceWorkspaceId, JSONObject config) throws Exception
  {
    boolean isTemplateWorkspace = false;
    JSONArray samples = new JSONArray(ZDBGlobalSettings.get("mobileapp.sample.info","[]"));
    for(int i=0;i<samples.length();i++) {
      Long sampleWorkspaceId = samples.getJSONObject(i).getLong("workspaceId");
      if(sampleWorkspaceId.equals(sourceWorkspaceId)){
        isTemplateWorkspace = true;
        break;
      }
    }
    Long ownerZuId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(sourceWorkspaceId, req);
    return ZDBCopyDatabase.copyWorkspaceFromAPI(req, ownerZuId, sourceWorkspaceId, config, isTemplateWorkspace);
  }
}
