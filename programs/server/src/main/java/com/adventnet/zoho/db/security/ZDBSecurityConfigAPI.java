/*
 * Writes a database's sharing metadata. updateShareDB marks the database's cached config as
 * modified, reads the stored database details and inserts a shared-database row built from them.
 * When email ids are supplied, it then calls insertDBShareInfo to add per-user share entries.
 * insertDBShareInfo resolves the emails to email and ZUID lists, keeps only users not already
 * shared, and inserts those. updateDBAccessLevel stores the public and listed flags, then reruns
 * updateShareDB with no emails so the shared-database row is rebuilt from the freshly written
 * details.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class ZDBSecurityConfigAPI implements ZDBSecurityConstants, SQLQueryColConstants, ZDBSecurityErrorCodes {

    /**
     * Passes a null domainId, so emails are later resolved through ZDBZIDUtil rather than the
     * client-portal path.
     */
    public static void updateShareDB(Long dbId, String[] emailIds, ZDBRequest req) throws Exception {
        updateShareDB(dbId, emailIds, req, null);
    }

    public static void updateShareDB(Long dbId, String[] emailIds, ZDBRequest req, String domainId) throws Exception {

        ZDBCacheAPI.setDBConfigModified(dbId, req);

        Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId, req);

        // The positions in dbDetails are read as the parameter names show: 0 id, 1 name, 2
        // description, 3 created time, 8 public, 10 listed, 13 created-by service, 14 domain id,
        // 16 ZSOID. A null description is sent as an empty string.
        Object ccDesc = dbDetails[2] != null ? dbDetails[2] : "";

        // A null domain id is passed as TemplateAPI.NULL_OBJECT rather than as Java null.
        Object createdByDomainId = dbDetails[14] == null ? TemplateAPI.NULL_OBJECT : dbDetails[14];

        // OWNER_ZUID is taken from the stored database owner, not from the requesting user.
        Object[][] insertSharedDBParams = {
            {"ID", dbDetails[0]},
            {"NAME", dbDetails[1]},
            {"DESCRIPTION", ccDesc},
            {"CREATEDTIME", dbDetails[3]},
            {"ISPUBLIC", dbDetails[8]},
            {"ISLISTED", dbDetails[10]},
            {"OWNER_ZUID", ZDBZIDUtil.getZUIDFromDBId(dbId, req)},
            {"CREATEDBYSERVICE", dbDetails[13]},
            {"ZSOID", dbDetails[16]},
            {"DOMAINID", createdByDomainId}
        };
        SQLQueryAPI.executeUpdate("ZDBInsertSharedDB", insertSharedDBParams, new RptSQLAdapter(SHAREINFONAMESPACEZSOID),true);

        // A null or empty array adds no user entries; updateDBAccessLevel relies on this by
        // passing null.
        if (emailIds != null && emailIds.length > 0) {
            insertDBShareInfo(dbId, emailIds, domainId);
        }
    }

    public static void insertDBShareInfo(Long dbId, String[] emailIds) throws Exception {
        insertDBShareInfo(dbId, emailIds, null);
    }

    /**
     * With a null domainId the lists are filled by ZDBZIDUtil; otherwise ZRClientPortalAPI fills
     * them for that domain. Both fill emailIdsList and zuIdsList in place before
     * getNonExistingSharedUsersForDB filters them, so users already shared are not inserted twice.
     */
    public static void insertDBShareInfo(Long dbId, String[] emailIds, String domainId) throws Exception {

        //Add mail id to list
        ArrayList emailIdsList = new ArrayList();
        ArrayList zuIdsList = new ArrayList();
        ArrayList newSharedEntries = new ArrayList();

        if (domainId == null) {
            ZDBZIDUtil.fillZUIDsEmailIdsListFromEmailIds(emailIds, emailIdsList, zuIdsList);
            newSharedEntries = ZDBSecurityAPI.getNonExistingSharedUsersForDB(dbId, emailIdsList, zuIdsList, emailIds);
        } else {
            ZRClientPortalAPI.fillZUIDsEmailIdsListFromEmailIds(emailIds, domainId, emailIdsList, zuIdsList);
            newSharedEntries = ZDBSecurityAPI.getNonExistingSharedUsersForDB(dbId, emailIdsList, zuIdsList, emailIds, domainId);
        }

        // No insert is issued when every given user is already shared or none resolved.
        if (newSharedEntries != null && newSharedEntries.size() > 0) {
           SQLQueryAPI.executeUpdate("ZDBInsertDBShareInfo", 
                          new Object[][]{{"SHAREDENTRIES", newSharedEntries}},
                          new RptSQLAdapter(SHAREINFONAMESPACEZSOID)
                    );
        }
    }

    public static void updateDBAccessLevel(Long dbId, boolean isPublic, boolean isListed, ZDBRequest req) throws Exception {

        // A database can be listed only while it is public: isPublic false with isListed true
        // stores ISLISTED false.
        isListed = isPublic ? isListed : false;

        // OWNER_ZUID is looked up from the database id, not taken from the caller.
        Long dbOwnerId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        SQLQueryAPI.executeUpdate("ZDBUpdateDBAccessLevel",new Object[][]{
                                                            {"DBID", dbId},
                                                            {"OWNER_ZUID", dbOwnerId},
                                                            {"ISPUBLIC", isPublic},
                                                            {"ISLISTED", isListed},
                                                            {"MODTIME", System.currentTimeMillis()}
                                                        },
                                                        null);
        ZDBCacheAPI.setDBConfigModified(dbId);
        // With null emails, only the shared-database row is rewritten, using the flags just
        // stored, because updateShareDB reads them back through getDBDetails.
        updateShareDB(dbId, null, req);
    }
}
