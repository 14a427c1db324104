/*
 * Lists the folders of a workspace, identified by dbId, as rows from named SQL queries run through
 * SQLQueryAPI with an RptSQLAdapter bound to that dbId. getFolderList routes the owner to an
 * unfiltered query, and everyone else to a permission query. That query is filled with the
 * caller's emails and ZUIDs, the current users, org criteria, support-admin details, integration
 * services and view types. Each row is an Object[] whose columns are defined by the named query.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

public class ZRAPIFolderUtil{

    /**
     * Ownership decides the path: the owner gets every folder; anyone else gets only what the
     * permission query returns.
     */
    public static ArrayList<Object[]> getFolderList(ZDBRequest req, Long dbId) throws Exception {
        if (ZDBSecurityAPI.isDBOwner(dbId, req)) {
            return getAllFolderList(req, dbId);
        }
        return getAllowedFolderList(req, dbId);
    }


    /**
     * The only parameter bound is DBID, so no user or permission filtering happens here.
     */
    public static ArrayList<Object[]> getAllFolderList(ZDBRequest req, Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetFolderList", new Object[][]{
                                                                                                    {"DBID",dbId},
        });
        return  SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
    }

    public static ArrayList<Object[]> getAllowedFolderList(ZDBRequest req, Long dbId) throws Exception {
        ArrayList currentUsers = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(dbId, req);
        ArrayList<String> emailIdsList = new ArrayList<>();
        ArrayList<Long> zuIdsList = new ArrayList<>();
        // Both lists start with the same pair, "Public Visitor" and -20, at matching positions,
        // before the current users are filled in.
        emailIdsList.add("Public Visitor");
            zuIdsList.add(-20L);
        long zuId =  req.getZUID();
        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
        // A single placeholder keeps the EMAILIDS parameter from being an empty array when the
        // user has no email IDs.
        if(emailIds == null || emailIds.length <= 0) {
            emailIds = new String[] { "DUMMY_EMAILID"};
        }
        ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(currentUsers, emailIdsList, zuIdsList);
        String zaId = null;
        ZDBDomainMap dm = req.getDomainMap();
        // zaId stays null unless the domain is custom, and both criteria builders below receive
        // that null.
        if (dm.isCustomDomain()) {
            zaId = dm.getZAID();
        }
        Long ownerZuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
        String zper_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
        String zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);

        List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		Integer[] types = ZRAPIViewUtil.getAllViewTypes();
		
        String query = null;
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
        List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
        boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(dbId, req);
        
        // The newer query is chosen only when all three hold: the feature is enabled, the DB has
        // its first-visit property, and the owner's resources are migrated. The migration check
        // runs only if the first two pass.
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && (dbConf.getDBProp("zdb.db.resource.first.visit") != null) && ZRDBUserUtil.isDbResourceMigrated(ownerZuid,req)) {
			query = "ZRGetAllowedFolders";
		} else {
			query = "ZRGetAllowedFoldersBeforeDBResourceMigration";
		}
        
		// Each key must match a placeholder name in the chosen named query; both query variants
		// receive the same parameter set.
		String sql = SQLQueryAPI.getSQLString(query, new Object[][] { 
														{ "DBID", dbId }, { "CURRENT_USER_EMAILIDS", emailIdsList }, 														
														{"CURRENT_USER_ZUIDS",zuIdsList},
														{ "EMAILIDS", emailIds }, { "ZUID", zuId },
														{ "ZPER_ZAID_CRI", zper_zaIdCri },
														{ "GRP_ZAID_CRI", zgrp_zaIdCri },
														{"ZRSUPPORT_ADMIN_ZUIDS", zrAdminUsersList},
														{"ISDBSHAREDTOSUPPORT",(isDBSharedToSupport)},
														{"CREATEDBYSERVICES", integServiceSkippingSharePermission},
														{"OWNER_ZUID", ownerZuid},
														{"TYPES", types} }, false);
		return  SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
    }


}
