/*
 * Copies report views from a template database into a user's database and keeps a table that maps
 * each user view id to a template id. Most lookups build a named SQL query with SQLQueryAPI and
 * run it through an RptSQLAdapter bound to one database id. The copy path starts at
 * checkAndCopyColumnsToActualDatabase, which branches on each view's config type, copies missing
 * formula and aggregate columns, parent query tables and dashboard inner views, then renames each
 * copy by stripping "$" markers. Two per-thread values are shared: the visitor field, set at the
 * start of the copy path and rebuilt after every copy, and
 * ZDBTemplateAPIResponse.copiedTemplateListMap, which gathers source-to-new id pairs and must be
 * set by the caller first. The template-id maintenance methods (updateTempalteIdAndVersion,
 * migrateCopiedTemplateId, updateCopyTemplateIdInIntegDBUser) write ZDBCopyTemplateIDMap rows
 * inside a new transaction.
 */
package com.adventnet.zoho.db.gallery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.gallery.ZRTemplateGalleryVisitor;
import com.adventnet.zoho.db.gallery.constants.ZDBTemplateAPIConstants;
import com.adventnet.zoho.db.gallery.servlet.TemplateException;
import com.adventnet.zoho.db.gallery.servlet.ZDBTemplateAPIResponse;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.stripe.ZRStripeCommonInfo;
import com.zoho.reports.connector.twdesk.ZRTWDeskCommonInfo;
import com.zoho.reports.connector.xero.ZRXeroCommonInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ConnectorVisitor;
import com.zoho.reports.framework.template.TempDBIdNameHolder;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import com.zoho.reports.framework.template.ZDBCopyReportHandler;
import com.zoho.reports.framework.template.ZDBTemplateCreator;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.database.ZRDatabaseProvider;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several constant interfaces only so their constants can be used without
 * qualification; the class holds no instance state and every method is static.
 */
public class ZDBTemplateAPIUtil implements ZDBTemplateAPIConstants,ZDBIntegConstants, ZDBMetaDataErrorCodes, ZAQueryConstants, SQLQueryColConstants,ZDBMetaDataConstants{
    /**
     * Base for new template ids when a database has no mapping yet; updateTempalteIdAndVersion
     * multiplies it by the connector id, so connector 3 starts at 30000000 and its first unmapped
     * view gets 30000001.
     */
    private static final Long TEMPALTE_ID_START = 10000000l;
    private static Logger logger = Logger.getLogger(ZDBTemplateAPIUtil.class.getName());

    /**
     * Per-thread visitor for the destination database being copied into;
     * checkAndCopyColumnsToActualDatabase sets it, and isReportViewExist and
     * getActualIdForTemaplateId call get() on it, so those two fail with a NullPointerException if
     * called on a thread where it was never set.
     */
    private static final ThreadLocal<ZRTemplateGalleryVisitor> visitor = new ThreadLocal<ZRTemplateGalleryVisitor>();

    /**
     * Resolves the owner's email to a user id, then finds the owner's database by name; the -1
     * start value is always replaced by the lookup result.
     */
    public static Long getTemplateDBID(String templateUserName, String templateDBName) throws Exception {
        Long templateDBId = -1L;
        Long tempDBOwnerZuId = ZDBZIDUtil.getZUIDFromEmailId(templateUserName);
        templateDBId = ZDBMetaDataUtil.getDBIDFromZuId(templateDBName, tempDBOwnerZuId, true);
        return templateDBId;
    }
    
     /**
      * The query is keyed only by the source view id; srcDBId picks which database the query runs
      * against.
      */
     public static ArrayList<Object[]> getTemplateInfo(Long srcDBId, Long srcViewId) throws Exception {
        String sqlQuery = SQLQueryAPI.getSQLString("ZRGetTemplateDet", new Object[][] {{"SRC_VIEW_ID", srcViewId}});
        return SQLQueryAPI.getAsListOfArray(sqlQuery, new RptSQLAdapter(srcDBId));
    }

    /**
     * Returns template views visible to the user, or null when no view id list is given or the
     * query finds nothing, so callers must handle null rather than an empty list.
     */
    public static ArrayList<Object[]> getTemplateViewsList(Long templateDBId, long zuId, ArrayList templateUsers, ArrayList<Long> viewIdsListFromTemplateSpace,ZDBRequest req) throws Exception {
        String types = getViewTypesValue(ZDBMetaDataConstants.TYPES);
        String sql = null;
        ArrayList emailIdsList = new ArrayList();
        ArrayList zuIdsList = new ArrayList();
        // Placeholder email and -999 id are seeded before the real values are added, so these
        // parameter lists are never empty even when templateUsers adds nothing.
        emailIdsList.add("DUMMY_EMAILID");
        zuIdsList.add(-999L);
        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
        // A user with no email ids gets the same placeholder array, keeping the EMAILIDS parameter
        // non-empty.
        if (emailIds == null || emailIds.length <= 0)
            emailIds = new String[] { "DUMMY_EMAILID" };
        ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(templateUsers, emailIdsList, zuIdsList);
        List zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
        boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(templateDBId,req);
         // The query is only built when template-space view ids are supplied; otherwise sql stays
         // null and the method returns null below.
         if(viewIdsListFromTemplateSpace != null) {
        Object[][] queryParam =
            { { "DBID", templateDBId }, { "TYPES", types }, { "CURRENT_USER_EMAILIDS", emailIdsList },
            { "CURRENT_USER_ZUIDS", zuIdsList }, { "EMAILIDS", emailIds }, { "ZUID", zuId }, { "ZRSUPPORT_ADMIN_ZUIDS", zrAdminUsersList },
            { "ISDBSHAREDTOSUPPORT", isDBSharedToSupport }, { "VIEWIDS", viewIdsListFromTemplateSpace } };
        sql = SQLQueryAPI.getSQLString("ZRGetAvailableTemplateViewsList", queryParam);
         }
        if (sql == null) {
            return null;
        }
        ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(templateDBId));
        if (viewDet.isEmpty()) {
            logger.log(Level.INFO, "Views not available.");
            return null;
        }
        return viewDet;
    }
    
    /**
     * A connector info id of -1 means a plain database, whose table and query-table names are read
     * from metadata; any other id reads the connector's running module list, using the SERVICEKEY
     * request parameter to pick the connector group.
     */
    public static ArrayList<String> getTableNamesListFromDBID(long dbId, long connectorDbInfoId, ZDBRequest req) throws Exception {
        String sql = "";
        ArrayList<String> existingTblAndQTList = new ArrayList<String>();
        if (connectorDbInfoId == -1L) {
            existingTblAndQTList = getNameOfTableAndQTList(dbId);
        } else {
            existingTblAndQTList=ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.getByService(req.getOptionalParameter("SERVICEKEY",30)).getGroup()).getConnectorDBInfo(connectorDbInfoId,req).getRunningModsList();
        }
        return existingTblAndQTList;
    }

    /**
     * Asks metadata for objects of types 0 and 6 and keeps element 0 of each row as the name, in
     * metadata order.
     */
    public static ArrayList<String> getNameOfTableAndQTList(long dbId) throws Exception {
        ArrayList<String> existingTblAndQTList = new ArrayList<String>();
        ArrayList<Object[]> existingTableAndQTListObj =
            ZDBMetaDataAPI.getTableAndViewForDB(dbId, new Integer[] { 0, 6 });
        for (Object[] tblAndQTObj : existingTableAndQTListObj) {
            existingTblAndQTList.add((String) tblAndQTObj[0]);
        }
        return existingTblAndQTList;
    }

    /**
     * Keeps the template tables whose name, with every "$$" removed, is present in the user's
     * database; the returned names keep the template-side markers, so "$$Orders$$" is returned
     * when the user has "Orders".
     */
    public static ArrayList<String> getAvailableTableNameList(long dbId, long templateDBId, long connectorDbInfoId, ZDBRequest req) throws Exception {
        String sql = "";
        ArrayList<String> existingTableAndQTFromUserSpace = getTableNamesListFromDBID(dbId, connectorDbInfoId, req);
        ArrayList<String> existingTableAndQTListObjFromTemplateSpace = getNameOfTableAndQTList(templateDBId);
        ArrayList<String> filterUserTablesAndQTList = new ArrayList<String>();
        for (String tableName : existingTableAndQTListObjFromTemplateSpace) {
            if (existingTableAndQTFromUserSpace.contains(tableName.replace("$$", ""))) {
                filterUserTablesAndQTList.add(tableName);
            }
        }
        return filterUserTablesAndQTList;
    }

    /**
     * Narrows the given template view ids to those the named query returns, reading column 1 of
     * each row as a Long.
     */
    public static ArrayList<Long> getAvailableViewIdsList(long templateDBId, ArrayList availableViewIdsList) throws Exception {
        String sql = "";
        sql = SQLQueryAPI.getSQLString("ZDBGetViewIdsFromTemplateSpaceExcludeWidgetType",
                                       new Object[][] { { "VIEWIDS", availableViewIdsList } });
        ArrayList<Long> templateIdsList =
            SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(templateDBId));
        return templateIdsList;
    }

    /**
     * Works out whether the database is shared to the calling user and delegates to the boolean
     * overload.
     */
    public static ArrayList<Object[]> getFolderList(long dbId,ZDBRequest request) throws Exception {
        long zuId = request.getZUID();
        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
        boolean isDBSharedUser  = ZDBSecurityAPI.isDBSharedToUser(dbId, zuId, emailIds,request);
        return getFolderList(dbId,isDBSharedUser);
    }

    /**
     * Loads the folder rows of the database; the rows are the arrays returned by the query,
     * changed in place below.
     */
    public static ArrayList<Object[]> getFolderList(long dbId,boolean isDBSharedUser) throws Exception {
            String sql = "";
            sql = SQLQueryAPI.getSQLString("ZRGetTemplateFolderList", new Object[][] { { "DBID", dbId } });
            ArrayList<Object[]> folderList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            // An empty first result triggers exactly one more run of the same query; a second
            // empty result is returned as is.
            if(folderList.size() == 0){
               folderList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            }
           // For a user the database is shared to, element 4 of every folder row is overwritten
           // with false before returning.
           if(isDBSharedUser){
               for(int i=0; i<folderList.size(); i++){
                 folderList.get(i)[4] = false;
                  }
            }
        return folderList;
    }

    /**
     * Builds a comma-separated id list from type names: Arrays.toString gives "[Table, Pivot]",
     * the brackets are stripped, each part is trimmed and matched, so {"Table","Pivot","Foo"}
     * yields "0,3"; unknown names are skipped, order and duplicates are kept, and an empty array
     * yields "".
     */
    public static String getViewTypesValue(String[] zdbTypes) {
        String zdbType = Arrays.toString(zdbTypes);
        zdbType = zdbType.replace("[", "").replace("]", "").trim();
        Object typeIds = "";
        Object typeId = "";
        for (String type : zdbType.split(",")) {
            if(type.trim().equals("Dashboard")){
                typeId = 7;
                // The first match stores the Integer itself; each later match turns typeIds into a
                // string with ",id" appended, so the result never starts with a comma.
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if (type.trim().equals("AnalysisView")) {
                typeId = 2;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if(type.trim().equals("Pivot")){
                typeId = 3;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if(type.trim().equals("SummaryView")){
                typeId = 4;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if(type.trim().equals("QueryTable")){
                typeId = 6;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if(type.trim().equals("TableView")){
                typeId = 1;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
            else if(type.trim().equals("Table")){
                typeId = 0;
                typeIds = typeIds != "" ? typeIds + "," + typeId : typeId;
            }
        }
        return typeIds.toString();
    }
    
    /**
     * HTTP entry point for assigning template ids; requires DBID, optionally takes CONNECTORID and
     * templateVersion, and writes a plain text confirmation to the response.
     */
    public static void updateTemplateIdAndVersion(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long dbID = req.getRequiredLongParam("DBID");
        Long connectorId = req.getOptionalLongParam("CONNECTORID");
        // An absent or empty templateVersion becomes -9999, which is stored as the version on
        // every new row.
        Long templateVersion =
            req.getOptionalLongParam("templateVersion") != null && req.getParameter("templateVersion") != "" ?
            Long.parseLong(req.getParameter("templateVersion")) : -9999L;
        // Only a product admin user or a database owner who is not a database admin may proceed;
        // anyone else gets NOT_PERMITTED_COMMON with their full name.
        if (!ZDBSecurityAPI.isZDBAdminUser() && !ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbID, req)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() }, null);
        }
        updateTempalteIdAndVersion(dbID, templateVersion, connectorId, req);
        response.getWriter().println("Successfully updated templateMapIds for the DBID :" + dbID +
                                                      "### connector Id :" + connectorId);
    }

    /**
     * Gives every view that has no mapping row a new template id continuing from the highest id
     * already stored in this database, then writes all new rows in one transaction.
     */
    public static void updateTempalteIdAndVersion(Long dbID, Long templateVersion, Long connectorId, ZDBRequest req) throws Exception {
        ArrayList<Object[]> viewsList = getViewsList(dbID);
        List<Long> viewIdMapList = getViewIdListOfTemplateMapping(dbID);
        String templateId_sql = SQLQueryAPI.getSQLString("ZRTemplateIDMaxValue", null, new String[][] { { "DBID", String.valueOf(dbID) } });
        Object templateMaxValue = SQLQueryAPI.getFirstValue(templateId_sql, new RptSQLAdapter(dbID));
        // With no stored ids the sequence starts at the base, or base times connector id; with
        // stored max 10000005, two new views get 10000006 and 10000007.
        Long templateMaxId = templateMaxValue != null ?
            Long.parseLong(templateMaxValue.toString()) : (connectorId != null ? TEMPALTE_ID_START * connectorId : TEMPALTE_ID_START);
        WritableDataObject dao = new WritableDataObject();
        for (Object[] viewObj : viewsList) {
            Object viewIdObj = viewObj[0];
            // Views that already have a mapping row are skipped, so rerunning only numbers views
            // added since the last run.
            if (!viewIdMapList.contains(viewIdObj)) {
                templateMaxId += 1;
                Long objId = Long.valueOf(viewIdObj.toString());
                Row row = setCopyTemplateIdMapRow(objId, templateMaxId, templateVersion);
                dao.addRow(row);
            }
        }
        // Any failure of the transaction is logged as already-updated duplicates and swallowed, so
        // the caller cannot tell whether rows were written.
        try {
            createDBTxn(dao, dbID, false);
            logger.log(Level.INFO, "tempalte id updated for the DBID :{0}", new Object[] { dbID });
        } catch (Exception ex) {
            logger.log(Level.INFO, "Duplicate entries found. It seems already templateId Vs ViewId updated for the given DBID: {0}", new Object[] { dbID });
        }
    }
    
    
    
    private static List<Long> getViewIdListOfTemplateMapping(Long dbID) throws Exception {
        String sqlQuery = SQLQueryAPI.getSQLString("ZRGetAvailableViewIdMapList", null, new String[][] { { "DBID", String.valueOf(dbID) } });
        List<Long> viewIdMapList = SQLQueryAPI.getAsList(sqlQuery,1, new RptSQLAdapter(dbID));
        return viewIdMapList;
    }

    private static ArrayList<Object[]> getViewsList(Long dbID) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRObjectDet",null, new String[][] { { "DBID", String.valueOf(dbID) } });
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbID));
    }
    
    
   /**
    * Builds a ZDBCopyTemplateIDMap row by column position; the version goes to position 4 on
    * on-premise builds and 3 otherwise, a null version leaves both unset, and a null templateId
    * stores the view's own id as its template id.
    */
   public static Row setCopyTemplateIdMapRow(Long viewObjId, Long templateId, Long templateVersion) {
        Row row = new Row("ZDBCopyTemplateIDMap");
        row.set(1, viewObjId);
        if (templateVersion != null){
            if (ZDBUtil.IS_ONPREMISE_BUILD) {
                           row.set(4, templateVersion);
                       } else {
                           row.set(3, templateVersion);
                       }
        }
        if (templateId == null) {
            row.set(2, viewObjId);
        } else {
            row.set(2, templateId);
        }
        // SAS builds also stamp the current time in position 5.
        if (ZDBUtil.IS_SAS_BUILD) {
            row.set(5, System.currentTimeMillis());
        }
        return row;
    }
    
    
     /**
      * Selects the five mapping columns, joined to ZDBDBObject on VIEWID = ID; with viewIds null
      * every mapping row of the database is read, otherwise only rows whose VIEWID is in the list.
      */
     private static DataObject getTemplateMapDO(Long dbID, List<Long> viewIds) throws DataAccessException, Exception {
           DataObject templateMapDO = null;
           Criteria cri  = null;
           SelectQuery qry = new SelectQueryImpl(Table.getTable("ZDBCopyTemplateIDMap"));
           qry.addSelectColumn(Column.getColumn("ZDBCopyTemplateIDMap", "VIEWID"));
           qry.addSelectColumn(Column.getColumn("ZDBCopyTemplateIDMap", "TEMPLATEID"));
           qry.addSelectColumn(Column.getColumn("ZDBCopyTemplateIDMap", "TEMPLATE_VERSION_CLOUD"));
           qry.addSelectColumn(Column.getColumn("ZDBCopyTemplateIDMap", "TEMPLATE_VERSION_OP"));
           qry.addSelectColumn(Column.getColumn("ZDBCopyTemplateIDMap", "TEMPLATEDESIGNMODTIME"));
           qry.addJoin(new Join("ZDBCopyTemplateIDMap", "ZDBDBObject",
                           new String[]
                           { "VIEWID" }, new String[]
                           { "ID" }, 2));
           if (viewIds != null) {
             cri = new Criteria(Column.getColumn("ZDBCopyTemplateIDMap", "VIEWID"), viewIds.toArray(), 8);
             qry.setCriteria(cri);
           }
           templateMapDO = ZDBPersistenceUtil.getPersistence(dbID).get(qry);
           return templateMapDO;
       }
     
     
    /**
     * HTTP entry point that copies each mapped view's current viewDet[2] into
     * TEMPLATEDESIGNMODTIME; VIEWIDS is an optional comma-separated list that limits which rows
     * are touched.
     */
    public static void updateTemplateModDesignTime(HttpServletRequest request, HttpServletResponse response) throws Exception{
         ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long dbID = req.getRequiredLongParam("DBID");
         List<Long> viewIds = null;
                 if(req.getParam("VIEWIDS")!=null){
                     String viewIdStr = req.getParam("VIEWIDS") + "";
                     // Parsing also checks every id resolves to a view config, so one unknown id
                     // aborts the request before anything is written.
                     viewIds = splitViewIdsAsList(viewIdStr,req);
                 }
                 Criteria cri  = null;
                 DataObject templateMapDO = getTemplateMapDO(dbID, viewIds);
           // When no mapping rows are found nothing is written, yet the success line below is
           // still printed.
           if(templateMapDO.containsTable("ZDBCopyTemplateIDMap")){
           Iterator itr=   templateMapDO.getRows("ZDBCopyTemplateIDMap");
           Row tempMapRow = null;
               while(itr.hasNext()){
                  tempMapRow = (Row)itr.next();
                  // The config lookup uses the calling request, so the time written is the one
                  // cached for that view in this request's context.
                  tempMapRow.set("TEMPLATEDESIGNMODTIME", ZDBCacheAPI.getConfig((Long)tempMapRow.get("VIEWID"),req).viewDet[2]);
                  templateMapDO.updateRow(tempMapRow);
               }
               try {
                  boolean isUpdate =true;
                  createDBTxn(templateMapDO, dbID,isUpdate);
                  logger.log(Level.INFO, "Successfully updated version number for the DBID :{0}", new Object[] { dbID });
              } catch (Exception ex) {
                  logger.log(Level.INFO, "Exception while updating the version number for the dbId :{0}", new Object[] { dbID });
                  throw ex;
              }
           }
         response.getWriter().println("Successfully updated version number for the DBID :" + dbID);
    }
    
    
    /**
     * Splits the comma-separated ids into longs, keeps input order, and throws OBJECT_NOT_PRESENT
     * at the first id with no view config.
     */
    private static List<Long> splitViewIdsAsList(String viewIdStr, ZDBRequest req) throws Exception {
             long[] viewObjIds = null;
             List<Long> viewIds = null;
                    viewObjIds = ZDBParseUtil.splitAsLong(viewIdStr, ",", "VIEWIDS");
                    ViewConfig vc = null;
                        viewIds=  new ArrayList<Long>();
                  
                         
                        for(long objId : viewObjIds){
                            Object viewId= objId;
                            vc = ZDBCacheAPI.getConfig((Long)viewId, req);
                            if (vc == null) {
                                    throw new ZDBException(ZDBMetaDataErrorCodes.OBJECT_NOT_PRESENT, null, null);
                                    } else {
                                            viewIds.add((Long)viewId);
                                        }
                    }
             
                return viewIds;
         }
    
     /**
      * Runs one update of the given data object inside a new transaction against the persistence
      * of dbID; isUpdate is not read, so inserts and updates both go through the same update call.
      */
     public static void createDBTxn(final DataObject dao, final Long dbID, final boolean isUpdate) throws Exception {
           ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
               @Override
               public boolean executeCode(Object callBackData) throws Exception {
                   ZDBPersistenceUtil.getPersistence(dbID).update(dao);
                   return true;
               }
           };
           ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
           
       }
     
     /**
      * Returns -1 when no view in the database carries the given template id.
      */
     public static Long getViewIdFromTemplateId(Long templateId, Long dbId) throws Exception {
        Long viewId = -1L;
        Object viewObjId =
            SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZRGetViewIdFromTemplateId",
                                                               new Object[][] { { "TEMPLATE_ID", templateId },
                                                                                { "DBID", dbId } }),
                                      new RptSQLAdapter(dbId));
        viewId = viewObjId != null ? Long.valueOf(viewObjId.toString()) : viewId;
        return viewId;
    }

    /**
     * Resolves the template owner and template database name from the service key, then looks up
     * the database id; both lookups depend on the service being one of the three keys mapped
     * below.
     */
    public static Long getTemplateDBIDFromIntegService(String integDBService) throws Exception {
        String templateUserName = getTemplateUserFromIntegService(integDBService);
        String templateDBName = getTemplateDBNameFromIntegService(integDBService);
        return getTemplateDBID(templateUserName, templateDBName);
    }

    /**
     * Returns null on any build that is not on-premise; on-premise it maps three service keys,
     * ignoring case, to fixed owner email ids and gives "" for any other key.
     */
    public static String getTemplateUserFromIntegService(String integDBService) {
        String templateUserName = null;
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            templateUserName =
                integDBService.equalsIgnoreCase("zdbintegsdp") ? "template-owner-1@mail.example" : (integDBService.equalsIgnoreCase("zdbintegsdpmsp") ?
                                                                                               "template-owner-2@mail.example" :
                                                                                               (integDBService.equalsIgnoreCase("zdbintegscp") ?
                                                                                                "template-owner-3@mail.example" :
                                                                                                ""));
        }
        return templateUserName;
    }

    /**
     * Maps the same three service keys, ignoring case, to fixed template database names, and ""
     * for any other key.
     */
    public static String getTemplateDBNameFromIntegService(String integDBService) {
        return integDBService.equalsIgnoreCase("zdbintegsdp") ? "ME ServiceDesk Plus Analytics" : (integDBService.equalsIgnoreCase("zdbintegsdpmsp") ?
                                                                                    "ME ServiceDesk Plus MSP Analytics" :
                                                                                    (integDBService.equalsIgnoreCase("zdbintegscp") ?
                                                                                     "ME SupportCenter Plus Analytics" :
                                                                                     ""));
    }
    
    /**
     * An explicit service key is used as is unless it is "meintegservice" or empty, in which case
     * the key is derived from the service that created the database.
     */
    public static String getSampleDBID(Long dbId, ZDBRequest req, String service) throws Exception{
          String sampleDBId = null;
          String serviceKey = "";
        if (!service.equalsIgnoreCase("meintegservice") && !service.equalsIgnoreCase("")) {
            serviceKey = service;
        } else {
            serviceKey = getIngegServiceKey(dbId, req);
        }
        // Reads the global setting "<key>.sample.dbid", for example "sdp.sample.dbid"; the result
        // is null when the setting is absent.
        sampleDBId = ZDBGlobalSettings.get(serviceKey +".sample.dbid");
          return sampleDBId;
      }

    /**
     * Reads column 1 of each row of the template id query as a Long.
     */
    public static List<Long> getTemplateIdsList(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetTemplateIdsList", new Object[][] { { "DBID", dbId } });
        List<Long> templateViewIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        return templateViewIds;
    }

    /**
     * True for a null or empty list.
     */
    public static boolean isNullOrEmpty(List listObj) {
        return listObj == null || listObj.isEmpty() || listObj.equals("");
    }
    
    /**
         * to check & copy the columns & parent query table.
         * @throws Exception
         */
        public static void checkAndCopyColumnsToActualDatabase(Long[] viewIdsToCopy, Long templateDBID,Long destDBID,ZDBRequest req) throws Exception{
            // Starts a fresh per-thread visitor for the destination database before any checks;
            // dashboard handling calls back into this method for inner views, which rebuilds it
            // again.
            visitor.set(new ZRTemplateGalleryVisitor(req,destDBID,req.getRequiredLongParam("CONNDBINFOID")));
            for (Long viewId : viewIdsToCopy) {
                ViewConfig vc = null;
                vc = ZDBCacheAPI.getConfig(viewId, req);
                // The more specific config types are tested first, so the final ViewConfig branch
                // only catches the rest; a null config matches no branch and the view is skipped.
                if (vc instanceof DashboardViewConfig) {
                    DashboardViewConfig dvc = ((DashboardViewConfig)vc);
                    // The dashboard config is fetched before its inner views are listed.
                    dvc.fetchConfig();
                    checkAndCopyReportsOfDashboardViewConfigReport(viewId, (DashboardViewConfig)vc, templateDBID, destDBID, req);
                }
                else if (vc instanceof AnalysisViewConfig) {
                    AnalysisViewConfig avc = (AnalysisViewConfig) vc;
                    // Parent query tables of the analysis view are checked and copied before its
                    // own formula and aggregate columns.
                    avc.fetchConfig();
                    checkAndCopyParentQueryTableOfReports(viewId, ((AnalysisViewConfig) vc).getColIdTabObjIdMap(), templateDBID, destDBID, req);
                    checkAndCopyColumnsOfAnalysisViewConfigReport(viewId, (AnalysisViewConfig)vc, templateDBID, destDBID, req);
                }
                else if (vc instanceof ReportViewConfig) {
                    ReportViewConfig rvc = ((ReportViewConfig)vc);
                    checkAndCopyColumnsOfReportViewConfigReport(viewId, rvc, templateDBID, destDBID, req);
                }
                else if (vc instanceof ViewConfig) {
                    checkAndCopyColumnsOfViewConfigReport(viewId, vc, templateDBID, destDBID, req);
                }
            }
        }
    
    
        /**
         * to check & copy Parent Query Table
         * @throws Exception
         */
    private static void checkAndCopyParentQueryTableOfReports(Long viewId, Map<Long, Long> colIdVsParViewIdMap, Long templateDBID, Long destDBID, ZDBRequest req)
        throws Exception {
        // For each parent view in the column-to-parent map, first walks type 6 parents depth first
        // through their own parent tables in the destination, then copies the parent itself when
        // it is type 6 and the visitor does not yet hold it.
        Map<Long, Long> results;
        Iterator<Map.Entry<Long, Long>> itr = colIdVsParViewIdMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = itr.next();
            Long parentViewId = (Long)entry.getValue();
            ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId, req);

            Map<Long, Long> colIdVsParentTableId = null;
            // Only type 6 parents with columns are expanded; element 2 of each query row is used
            // as the column id key and element 1 as the parent table id.
            if (!vc.viewCols.isEmpty() && vc.getViewType()==6) {
                try {
                    String sql = SQLQueryAPI.getSQLString("ZRQueryTableParObjId",
                                                          new Object[][] { { "PARENT_VIEWID", parentViewId } });
                    ArrayList<Object[]> colIdAndParTableDetList =
                        SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(destDBID));
                    if (colIdAndParTableDetList != null && !colIdAndParTableDetList.isEmpty()) {
                        colIdVsParentTableId = new HashMap<Long, Long>();
                        for (Object[] colIdAndParTableDet : colIdAndParTableDetList) {
                            colIdVsParentTableId.put((Long)colIdAndParTableDet[2],
                                                     (Long)colIdAndParTableDet[1]);
                            checkAndCopyParentQueryTableOfReports((Long)colIdAndParTableDet[1],
                                                                  colIdVsParentTableId, templateDBID,
                                                                  destDBID, req);
                        }
                    }
                }
                catch (Exception ex) {
                    // Failures while walking parent tables are logged and rethrown, stopping the
                    // whole copy.
                    logger.log(Level.INFO, "Exception in checkAndCopyParentQueryTableOfReports :{0}",
                               new Object[] { ex });
                    throw ex;
                }
            }
            int parentViewType = vc.getViewType();
            if (parentViewType == 6 &&
                !isReportViewExist(parentViewId, req)) {
                // Formula columns the query table needs are copied before the table itself.
                copyFormulaColumnsOfViews(vc.getDisplayName(), colIdVsParentTableId, templateDBID, destDBID, req);
                List<Long> list = new ArrayList<Long>();
                list.add(parentViewId);

                ArrayList<Long> parent = new ArrayList<Long>();
                parent.addAll(vc.getParentViewIds());
                // A connector database (CONNDBINFOID not -1) copies through copyReport with the
                // data source suffix and the parent ids; otherwise the plain report copy API is
                // used.
                if (req.getRequiredLongParam("CONNDBINFOID") != -1) {
                    results =
                            copyReport(req, templateDBID, destDBID, list,   req.getAttribute("DATASOURCESELECTION").toString(), req.getRequiredLongParam("CONNDBINFOID"), parent);
                } else {
                    results =
                            ZDBCopyReportAPI.copyReport(req, templateDBID, destDBID, new Long[] { parentViewId });
                }
                // Removes every "$" from the copies' names and appends nothing, so a copy named
                // "$$Sales$$" becomes "Sales".
                renameDBObjects(results.values().toArray(),req,"$","",destDBID);
                // A new visitor is built after the copy so later hasView lookups on this thread
                // use one created after the copy.
                visitor.set(new ZRTemplateGalleryVisitor(req, destDBID, req.getRequiredLongParam("CONNDBINFOID")));   //To refresh visitor
                // The caller must have set copiedTemplateListMap on this thread; get() would
                // otherwise return null here.
                ZDBTemplateAPIResponse.copiedTemplateListMap.get().putAll(results);
            }
        }
    }
    
    /**
     * Groups ids by view type into JSON text, so ids 11 and 12 of type 3 and id 13 of type 2 give
     * {"3":[11,12],"2":[13]}, with key order not fixed; an empty list gives "{}".
     */
    public static String getTypeVsIdMap(List<Long> objIds, ZDBRequest req) {
            HashMap<Integer,ArrayList<Long>> toReturn =  new HashMap<Integer,ArrayList<Long>>();
        for(Long objId: objIds)
            {
            try {
                ViewConfig viewConfig = ZDBCacheAPI.getConfig(objId,req);
                // An id whose config lookup throws or returns null fails inside the try and is
                // only logged, so it is left out of the result.
                if (toReturn.containsKey(viewConfig.getViewType()))
                    {
                    toReturn.get(viewConfig.getViewType()).add(objId); //Already added to list
                }
                else
                    {
                    ArrayList<Long> arr =  new ArrayList<Long>();
                    arr.add(objId);
                    toReturn.put(viewConfig.getViewType(),arr);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting the type of reports {0} for objid :{1}", new Object[]{e.getStackTrace(), objId});
            }
        }
        return new JSONObject(toReturn).toString();
    }
    
        /**
         * Check and Copy the views of Dashboard view
         * @throws Exception
         */
    private static void checkAndCopyReportsOfDashboardViewConfigReport(Long viewId, DashboardViewConfig vc,
                                                                          Long templateDBID,
                                                                          Long destDBID, ZDBRequest req) throws Exception {
            // Groups the dashboard's inner views by type and handles one type group at a time:
            // their columns are checked first, then any inner view missing in the destination is
            // copied.
            String viewTypeVsViewId = null;
            viewTypeVsViewId = getTypeVsIdMap(vc.getAllInnerViews(req),req);
            
            // getTypeVsIdMap always returns JSON text, so an empty dashboard arrives as "{}" and
            // the loop has no keys.
            if (viewTypeVsViewId != null && viewTypeVsViewId != "") {
               
                JSONObject typeVsObjIdsMap = new JSONObject(viewTypeVsViewId);
                Iterator typeKeys = typeVsObjIdsMap.keys();
                while (typeKeys.hasNext()) {
                    // JSON keys are strings, so each type is parsed back to an int and turned back
                    // into the same key to read its array.
                    int viewType = Integer.parseInt((String)typeKeys.next());
                    JSONArray objIdArry =
                        (JSONArray)typeVsObjIdsMap.get(String.valueOf(viewType));
                    Long[] objIds = new Long[objIdArry.length()];
                    for (int i = 0; i < objIdArry.length(); i++) {
                        objIds[i] = objIdArry.getLong(i);
                    }
                    if (objIds != null) {
                        // Recurses into the column checks with just this group's ids, which also
                        // replaces the per-thread visitor.
                        checkAndCopyColumnsToActualDatabase(objIds, templateDBID, destDBID, req);
                        checkAndCopyViewReportsOfDashboardView(objIds, req, templateDBID, destDBID);
                    }
                }
            }
        }
        
        /**
         * Check and Copy the Columns of Analysis View
         * @throws Exception
         */
    private static void checkAndCopyColumnsOfAnalysisViewConfigReport(Long viewId, AnalysisViewConfig avc, Long templateDBID,
                                                                         Long destDBID, ZDBRequest req) throws Exception{
            // Copies missing formula columns named in the analysis view's column-to-table map,
            // then gathers the virtual columns of every parent view and copies any missing
            // aggregate ones.
            Map<Long, Long> columnIdVsParentViewId = null;
            columnIdVsParentViewId = avc.getColIdTabObjIdMap();
            int viewType = avc.getViewType();
            if (columnIdVsParentViewId != null && !columnIdVsParentViewId.isEmpty()) {
                copyFormulaColumnsOfViews(avc.getDisplayName(),columnIdVsParentViewId, templateDBID, destDBID, req);
            }
            ArrayList<Object[]> virtualCols = new ArrayList<Object[]>();
            List<Long> parViewIds = avc.getParentViewIds();
            for (Long parentTableId : parViewIds) {
                ViewConfig vc = ZDBCacheAPI.getConfig(parentTableId, req);
                virtualCols.addAll(vc.virtualCols);
            }
            if (virtualCols != null && !virtualCols.isEmpty()) {
                copyAggregateColumnsOfViews(viewId, virtualCols, templateDBID, destDBID, req);
            }
        }
        
        /**
         * Check and Copy the columns of view Reports
         * @throws Exception
         */
    private static void checkAndCopyColumnsOfViewConfigReport(Long viewId, ViewConfig vc, Long templateDBID, Long destDBID,
                                                                 ZDBRequest req) throws Exception{
            // Builds a column-to-parent map in one of two ways: for a type 6 view with columns,
            // from the destination's rows for it (element 2 to element 1); otherwise from the
            // view's own columns.
            Map<Long, Long> colIdVsParentTableId = null;
            if (!vc.viewCols.isEmpty() && vc.getViewType()==6) {
                String sql = SQLQueryAPI.getSQLString("ZRQueryTableParObjId",
                                                      new Object[][] { { "PARENT_VIEWID", viewId } });
                ArrayList<Object[]> colIdAndParTableDetList =
                    SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(destDBID));
                // When the query returns no rows the map stays null for a type 6 view.
                if (colIdAndParTableDetList != null && !colIdAndParTableDetList.isEmpty()) {
                    colIdVsParentTableId = new HashMap<Long, Long>();
                    for (Object[] colIdAndParTableDet : colIdAndParTableDetList) {
                        colIdVsParentTableId.put((Long)colIdAndParTableDet[2],
                                                 (Long)colIdAndParTableDet[1]);
                    }
                }
            } else {
                colIdVsParentTableId = new HashMap<Long, Long>();
                if (!vc.viewCols.isEmpty()) {
                    for (Object[] viewColDet : vc.viewCols) {
                        // Element 30 of a view column is read as its parent view id and element 2
                        // as its name; "__ZDBID" and columns without a parent are left out.
                        Long parentViewId = (Long)viewColDet[30];
                        String columnName = (String)viewColDet[2];
                        if ("__ZDBID".equals(columnName) || parentViewId == null) {
                            continue;
                        }
                        colIdVsParentTableId.put((Long)viewColDet[0], parentViewId);
                    }
                }
            }
            
            // Order is formula columns first, then parent query tables, then aggregate columns
            // collected from all parent views.
            copyFormulaColumnsOfViews(vc.getDisplayName(),colIdVsParentTableId, templateDBID, destDBID, req);
            checkAndCopyParentQueryTableOfReports(viewId, colIdVsParentTableId, templateDBID, destDBID, req);
            ArrayList<Object[]> virtualCols = new ArrayList<Object[]>();
            List<Long> parViewIds = vc.getParentViewIds();
            for (Long parentTableId : parViewIds) {
                ViewConfig parentConfig = ZDBCacheAPI.getConfig(parentTableId, req);
                virtualCols.addAll(parentConfig.virtualCols);
            }
            if (virtualCols != null && !virtualCols.isEmpty()) {
                copyAggregateColumnsOfViews(viewId, virtualCols, templateDBID, destDBID, req);
            }
        }
        
        
        /**
         * Check and Copy the columns of Report View Reports
         * @throws Exception
         */
    private static void checkAndCopyColumnsOfReportViewConfigReport(Long viewId, ReportViewConfig vc, Long templateDBID,
                                                                       Long destDBID,ZDBRequest req)
        throws Exception {
            // For a report view every column is mapped to element 30, including columns where it
            // is null, and formula columns are only checked when the view has columns.
            Map<Long, Long> colIdVsParentTableId = null;
            if (!vc.viewCols.isEmpty()) {
                colIdVsParentTableId = new HashMap<Long, Long>();
                for (Object[] viewColDet : vc.viewCols) {
                    colIdVsParentTableId.put((Long)viewColDet[0], (Long)viewColDet[30]);
                }
                copyFormulaColumnsOfViews(vc.getDisplayName(),colIdVsParentTableId, templateDBID, destDBID, req);
            }
            // Aggregate columns are collected from every parent view and checked even when the
            // report view has no columns of its own.
            ArrayList<Object[]> virtualCols = new ArrayList<Object[]>();
            List<Long> parViewIds = vc.getParentViewIds();
            for (Long parentTableId : parViewIds) {
                ViewConfig parentConfig = ZDBCacheAPI.getConfig(parentTableId, req);
                virtualCols.addAll(parentConfig.virtualCols);
            }
            if (virtualCols != null && !virtualCols.isEmpty()) {
                copyAggregateColumnsOfViews(viewId, virtualCols, templateDBID, destDBID, req);
            }
        }
        
        /**
         * Strips all brackets, splits on commas and parses each trimmed part, so "[4, 5]" gives
         * {4, 5}; an empty string or "[]" leaves one empty part and Long.parseLong throws
         * NumberFormatException.
         */
        private static Long[] convertAsLong(String objIdsStr) throws JSONException{
            objIdsStr = objIdsStr.replaceAll("\\[|\\]","");
            String[] objIdsArr = objIdsStr.split(",");
            Long[] objIdsList = new Long[objIdsArr.length];
            for(int i=0;i<objIdsArr.length;i++){
                objIdsList[i] = Long.parseLong(objIdsArr[i].trim());
            }
            return objIdsList;
        }
        
        /**
         * Check and Copy the views  of Dashboard. 
         * @throws Exception
         */
    private static void checkAndCopyViewReportsOfDashboardView(Long[] objIdsList,
                                                                  ZDBRequest req, Long templateDBID,
                                                                  Long destDBID) throws Exception {
        // Copies each inner view that the visitor does not yet hold in the destination, skipping
        // types 7 and 8; only JSONException is caught per view, so any other failure ends the loop
        // and propagates.
        Map<Long, Long> results;
        for (Long objId : objIdsList) {
            try {
            boolean isReportViewExist = isReportViewExist(objId, req);
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            // Type 7 is the id getViewTypesValue gives to Dashboard, so nested dashboards and type
            // 8 views are never copied from here.
            if (!isReportViewExist && !(7 == vc.getViewType() || 8 == vc.getViewType())) {
                List<Long> list = new ArrayList<Long>();
                list.add(objId);
                ArrayList<Long> parent = new ArrayList<Long>();
                parent.addAll(vc.getParentViewIds());
                results = new HashMap<Long, Long>();
                if (req.getRequiredLongParam("CONNDBINFOID") != -1) {
                    results =
                            copyReport(req, templateDBID, destDBID, list, req.getAttribute("DATASOURCESELECTION").toString(), req.getRequiredLongParam("CONNDBINFOID"), parent);
                } else {
                    results =
                            ZDBCopyReportAPI.copyReport(req, templateDBID, destDBID, new Long[] { objId });
                   }
                // Only a non-empty result is renamed; the visitor is rebuilt and the results
                // merged either way.
                if (!results.isEmpty()) {
                         List<Long> newObjIds = new ArrayList<Long>(results.values());
                         renameDBObjects(newObjIds.toArray(),req,"$","",destDBID);
                        }
                visitor.set(new ZRTemplateGalleryVisitor(req,destDBID,req.getRequiredLongParam("CONNDBINFOID")));
                ZDBTemplateAPIResponse.copiedTemplateListMap.get().putAll(results);
                }
            } catch (JSONException e1) {
                logger.log(Level.INFO, "Error while copying reports : {0}", new Object[]{e1});
                }
        }
        }
    
    /**
     * Derives the name the view would carry in the destination and asks the per-thread visitor
     * whether a view with that id and name exists.
     */
    private static boolean isReportViewExist(Long objViewId,ZDBRequest req) throws Exception{
             boolean isViewAvailable = false;
             ViewConfig vConfig = ZDBCacheAPI.getConfig(objViewId, req);
             String viewName = vConfig.getDisplayName();
             // A marked name "$$Deals$$" splits into "" and "Deals", so element 1 is the bare
             // name; with DATASOURCESELECTION "EU" it becomes "Deals (EU)", and a name without
             // "$$" is used unchanged.
             String[] modNameStr = viewName.split("\\$\\$");
            if(modNameStr.length > 1){
                // The DATASOURCESELECTION request attribute must be present whenever the name is
                // marked, since equals is called on it.
                if(req.getAttribute("DATASOURCESELECTION").equals("")){
                    viewName = modNameStr[1];
                }else{
                    viewName = modNameStr[1] + " (" + req.getAttribute("DATASOURCESELECTION")+ ")";
                  }
             }
             isViewAvailable = visitor.get().hasView(new TempDBIdNameHolder(objViewId,viewName));
         
             return isViewAvailable;
    }
    
    
        /**
         * Copy formula of views
         * @throws Exception
         */
    private static void copyFormulaColumnsOfViews(String viewName, Map<Long, Long> colIdVsParentViewIdMap,
                                                     Long templateDBID, Long destDBID, ZDBRequest req) throws Exception {
            // For each column whose parent is not type 6, checks that the parent table exists in
            // the destination and that the column exists on it, copying the column's formula from
            // the template when it is missing; a null map does nothing.
            if (colIdVsParentViewIdMap != null) {
                Iterator<Map.Entry<Long, Long>> itr =
                    colIdVsParentViewIdMap.entrySet().iterator();
                while (itr.hasNext()) {
                    List<String> tableList = null;
                    String columnName = null;
                    Object tableDet = null;
                    Object colDetails = null;
                    // A null CONNDBINFOID parameter means -1, the plain database case, in which no
                    // connector lookups are made below.
                    Long connDBInfoID =req.getRequiredParam("CONNDBINFOID")!=null ? Long.parseLong(req.getRequiredParam("CONNDBINFOID")): -1;
                    Map.Entry entry = itr.next();
                    Long colId = (Long)entry.getKey();
                    Long parentViewId = (Long)entry.getValue();
                    ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId, req);
                    if (vc.getViewType() != 6) {
                        String tableName = vc.getDisplayName();
                        tableList = getTableNamesListFromDBID(destDBID, connDBInfoID, req);
                        TempDBIdNameHolder tblIdHolder = new TempDBIdNameHolder(parentViewId,tableName);
                        // A separate visitor is built for each entry; the per-thread visitor is
                        // not used here.
                        ZRTemplateGalleryVisitor connVisitor = new ZRTemplateGalleryVisitor(req,destDBID,connDBInfoID);
                        if(connDBInfoID != -1){
                            tableDet = connVisitor.getTableDetails(tblIdHolder);
                          }
                        // The table must be found by name, ignoring case, in the destination's
                        // table list or, for connectors, by the visitor; otherwise a localized
                        // TemplateException names the view and table.
                        if((!tableList.stream().anyMatch(tableName::equalsIgnoreCase)) && tableDet == null){
                            throw new TemplateException(I18NAPI.get(req).f("zrpt.user.table.errormsg", viewName,tableName));
                        }
                        Object[] colDet = vc.getViewColDetByColId(colId);
                        columnName = (String)colDet[2];
                        logger.log(Level.INFO, "tableName :{0} ## columnName : {1}",
                                   new Object[] { tableName, columnName });
                        // A column counts as present if the existence query finds it by name on
                        // the table or, for connectors, the visitor returns its details.
                        boolean isColExist = isColumnExist(columnName, tableName, destDBID);
                        TempDBIdNameHolder colHolder = new TempDBIdNameHolder(colId,columnName);
                     
                       if(connDBInfoID != -1){
                            colDetails = connVisitor.getColumnDetails(tblIdHolder,colHolder);
                          }
                        if (!isColExist && colDetails == null) {
                            // A missing column whose detail has no value at element 19 cannot be
                            // copied and raises a TemplateException naming view, column and table.
                            if(colDet[19] == null){
                                throw new TemplateException(I18NAPI.get(req).f("zrpt.template.copy.column.errormsg", viewName,columnName,tableName));
                              }
                            List<String> formulaColumnNameList = new ArrayList<String>();
                            formulaColumnNameList.add(columnName);
                            if (!isNullOrEmpty(formulaColumnNameList)) {
                                // Copies just this one column from the template's parent view into
                                // the destination.
                                Map<String,Long> copyFormulaMap =
                                    ZDBCopyReportAPI.copyFormula(templateDBID, destDBID, parentViewId,
                                                                        formulaColumnNameList, req);
                                logger.log(Level.INFO, "New formula column copied :{0} ### COLUMN_NAME LIST :{1}",
                                           new Object[] { copyFormulaMap, String.valueOf(formulaColumnNameList) });
                            }
                        }
                    }
                }
            }
        }
        
    /**
     * For each virtual column other than "__ZDBID", finds the name of its parent table in the
     * destination and copies the column's formula from the template when the table lacks it.
     */
    private static void copyAggregateColumnsOfViews(Long viewId, ArrayList<Object[]> virtualCols,
                                                       Long templateDBID, Long destDBID, ZDBRequest req) throws Exception {
            for (Object[] viewCol : virtualCols) {
                String aggFormulaColName = (String)viewCol[2];
                if ("__ZDBID".equals(aggFormulaColName)) {
                    continue;
                }
                boolean isAggColExist = false;
                Long aggColParentTableId = (Long)viewCol[30];
                ViewConfig vc = ZDBCacheAPI.getConfig(aggColParentTableId, req);

                String tableName = null;
                // Without a connector the parent's display name is used; with one, a table that is
                // not type 6 is looked up through a connector visitor and element 2 of its details
                // is taken as the destination name.
                if(req.getRequiredLongParam("CONNDBINFOID") == -1){
                       tableName = vc.getDisplayName();
                    }else{
                       if(vc.getViewType()!= 6){
                           ConnectorVisitor connectorVisitor = new ConnectorVisitor(req, destDBID,req.getRequiredLongParam("CONNDBINFOID"));
                           TempDBIdNameHolder TemplateNameHolder = new TempDBIdNameHolder(templateDBID,vc.getDisplayName());
                           Object[] tableDet = connectorVisitor.getTableDetails(TemplateNameHolder);
                           tableName = tableDet[2].toString();
                       }else{
                           String viewName = vc.getDisplayName();
                           // A type 6 parent under a connector is named like isReportViewExist
                           // does, "$$Deals$$" becoming "Deals" or "Deals (EU)"; a name without
                           // "$$" leaves tableName null and the column is skipped.
                           String[] modNameStr = viewName.split("\\$\\$");
                            if(modNameStr.length > 1){
                                if(req.getAttribute("DATASOURCESELECTION").equals("")){
                                    tableName = modNameStr[1] ;
                                  }else{
                                    tableName = modNameStr[1] + " (" + req.getAttribute("DATASOURCESELECTION")+ ")";
                                } 
                            }
                       }
                   }
                //Check Aggregate Column exist or not
               if(tableName != null){
                  isAggColExist = isAggregateColumnExist(vc, aggFormulaColName, tableName, destDBID, req);
                   logger.log(Level.INFO,
                              "isAggregateColExist :{0} *** formulaColumnName : {1} *** aggFormulaColId : {2} ***aggColParentTableId : {3}",
                              new Object[] { isAggColExist, aggFormulaColName, viewCol[0], viewCol[30] });
                   if (!isAggColExist) {
                       List<String> formulaColumnNameList = new ArrayList<String>();
                       formulaColumnNameList.add(aggFormulaColName);
                       Map<String, Long> aggColMap =
                           ZDBCopyReportAPI.copyFormula(templateDBID, destDBID, aggColParentTableId,
                                                        formulaColumnNameList, req);
                       logger.log(Level.INFO,
                                  "Aggregate column copied successfully. Aggregate ColName : ' {0} ' copied for the table ' {1} ' and formulaColumnParent table id :{2}",
                                  new Object[] { aggFormulaColName, tableName, aggColParentTableId });
                   }
                }
            }
        }
    
    
    /**
         * Check Aggregate formula column exist or not
         * @param vc
         * @param formulaColumnName
         * @param tableName
         * @param dbId
         * @param req
         * @throws Exception
         */
       private static boolean isAggregateColumnExist(ViewConfig vc, String formulaColumnName, String tableName, Long dbId, ZDBRequest req) throws Exception {
           // True when the aggregate-column query for that name, table and database returns at
           // least one row; vc and req are not read.
           String colVsTbleQry =
               SQLQueryAPI.getSQLString("ZRCheckAggregateColumnExistOnTable",
                                        new Object[][] { { "COLUMN_NAME", formulaColumnName },
                                                         { "TABLE_NAME", tableName },
                                                         { "DBID", dbId } });
           ArrayList<Object[]> columnList =
               SQLQueryAPI.getAsList(colVsTbleQry, 1, new RptSQLAdapter(dbId));
           logger.log(Level.INFO, "Aggregate Column List : {0}", new Object[] { columnList });
           return !isNullOrEmpty(columnList);
       }
       
       /**
        * Converts the id set to an array in the set's iteration order and queries the template
        * database for each column's name and parent table.
        */
       private static ArrayList<Object[]> getColumnAndParentTableDetails(Set<Long> selectedColIds, ZDBRequest req, Long templateDBID) throws Exception{
         Long[] columnIdsList = new Long[selectedColIds.size()];
         selectedColIds.toArray(columnIdsList);
         return getColumnNameAndParentTableOfReports(columnIdsList, templateDBID);
       }
       
       /**
        * True when the column query for that name and table in the database returns at least one
        * row.
        */
       private static boolean isColumnExist(String columnName, String tableName, Long dbId) throws Exception{
           String colVsTbleQry =
               SQLQueryAPI.getSQLString("ZRCheckColumnExistOnTable",
                                        new Object[][] { { "COLUMN_NAME", columnName },
                                                         { "TABLE_NAME", tableName },
                                                         { "DBID", dbId } });
           ArrayList<Object[]> columnList =SQLQueryAPI.getAsList(colVsTbleQry, 1, new RptSQLAdapter(dbId));
           logger.log(Level.INFO, "Column List :{0}", new Object[] { columnList });
           return !isNullOrEmpty(columnList);
       }
    
     /**
      * Passes the id array as the COLUMN_IDS parameter and runs the query against dbId.
      */
     private static ArrayList<Object[]> getColumnNameAndParentTableOfReports(Long[] columnIdsList, Long dbId) throws Exception{
         String colVsTbleQry = SQLQueryAPI.getSQLString("ZRGetReportUsingColumnAndTableAsList", new Object[][]{{"COLUMN_IDS",columnIdsList},{"DBID",dbId}});
         return SQLQueryAPI.getAsListOfArray(colVsTbleQry, new RptSQLAdapter(dbId));
      }
       
       /**
        * Delegates with the service key "meintegservice".
        */
       public static long getTemplateId(long dbId, ZDBRequest req) throws Exception {
           return getTemplateId(dbId,req, "meintegservice");
       }
       
       /**
        * A connector service key gets its template id from the connector group's common info; any
        * other key falls back to the global setting chosen by the database's creating service.
        */
       public static long getTemplateId(long dbId, ZDBRequest req,String serviceKeyFrmUI) throws Exception {
           if (ConnectorUtil.isConnector(serviceKeyFrmUI)) {
               ConnectorService connService = ConnectorService.getByService(serviceKeyFrmUI);
               ConnectorCommonInfo commInfo = ZRConnectorFactory.getConnectorCommonInfo(connService.getGroup());
               logger.log(Level.INFO, "###Connector template dbId :{0}", new Object[]{commInfo.getTemplateId(serviceKeyFrmUI)});
               return commInfo.getTemplateId(serviceKeyFrmUI);
           }
           return getIntegServiceTemplateId(dbId,req);
       }
       
       /**
        * Element 11 of a connector row is read as its service key to find the connector group.
        */
       public static ConnectorCommonInfo connectorCommonInfo(Object[] dbConnector) throws Exception {
         ConnectorService connService = ConnectorService.getByService(String.valueOf(dbConnector[11]));
         return ZRConnectorFactory.getConnectorCommonInfo(connService.getGroup());
       }
       
       /**
        * Reads "<key>.template.dbid", so a database created by zdbintegscp reads
        * "scp.template.dbid"; a missing setting makes Long.valueOf throw NumberFormatException.
        */
       public static long getIntegServiceTemplateId(long dbId, ZDBRequest req) throws Exception {
           long integServiceTemplateId = 0l;
           String serviceKey =  getIngegServiceKey(dbId, req);
           integServiceTemplateId = Long.valueOf(ZDBGlobalSettings.get(serviceKey +".template.dbid"));
           logger.log(Level.INFO, "###integ dbservice template dbId : {0}", new Object[]{integServiceTemplateId});
           return integServiceTemplateId;
       }
       
    public static String getIngegServiceKey(long dbId, ZDBRequest req) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        String createdByService = dbConfig.getCreatedByService();
        // Matching is case-sensitive here, and any creating service other than the three listed
        // gives "".
        return createdByService.equals("zdbintegsdp") ? "sdp" : createdByService.equals("zdbintegsdpmsp") ? "sdpmsp" : createdByService.equals("zdbintegscp") ? "scp" : "";
       }
    
    /**
     * With connectors present, returns the connector service equal to the UI key ignoring case, or
     * "" when none match; a database without connectors uses its integration service key.
     */
    public static String getServiceKey(Long dbId, ZDBRequest req, String serviceKeyFromUI) throws Exception {
           String serviceKey = "";
        ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[]{0});
           if (dbConnectors != null && !dbConnectors.isEmpty()) {
               for (Object[] dbConnector : dbConnectors) {
                 ConnectorCommonInfo connectorCommInfo = connectorCommonInfo(dbConnector);
                 String service = (String) dbConnector[11];
                 if(service.equalsIgnoreCase(serviceKeyFromUI)){
                       serviceKey = service;
                    }
               }
           }else{
               serviceKey = getIngegServiceKey(dbId,req);
           }
           return serviceKey;
        }
    
        /**
         * For each copied pair, looks up the new view, skips type 8 (viewDet[8]), records its name
         * and id in the returned JSON, and adds one notification row per database owner; all rows
         * are stored in one add.
         */
        public static JSONObject addCopiedTemplateMapRow(Long srcDBId, Long destDBID, Map<Long, Long> results, ZDBRequest req) throws Exception {
            WritableDataObject dao = new WritableDataObject();
            
            
            JSONObject toReturnAsJson = new JSONObject();
            JSONArray viewsListAsJson = new JSONArray();
            JSONArray viewIdsListAsJson = new JSONArray();
            
        try {
           
            Set<Map.Entry<Long, Long>> entrySet = results.entrySet();
            for (Map.Entry<Long, Long> entry : entrySet) {
                Long newViewId = entry.getValue();
                ViewConfig vc = ZDBCacheAPI.getConfig(newViewId, req);
                Object[] viewDet = vc.viewDet;
                int type = (Integer)viewDet[8];
                if (type != 8) {
                  
                    viewsListAsJson.put(vc.getDisplayName());
                    viewIdsListAsJson.put(newViewId);
                    ArrayList<Long> dbOwnerZUIDs = ZDBSecurityAPI.getDBOwnersZUIDs(destDBID, req);
                    for (Object zuId : dbOwnerZUIDs) {
                        Row row = setNewTemplateNotifyStatsRow(destDBID, newViewId, (Long)zuId);
                        dao.addRow(row);
                    }
                }
            }
            // Only JSONException is caught, so a failed add propagates to the caller.
            ZDBPersistenceUtil.getPersistence(destDBID).add(dao);
            logger.log(Level.INFO, "Template notifystats updated successfully.");
            toReturnAsJson.put("copiedViewNames", viewsListAsJson);
            toReturnAsJson.put("newViewIds", viewIdsListAsJson);
        } catch (JSONException e) {
            logger.log(Level.INFO,"Error Trace : {0}",new Object[] { e });
               }
        return toReturnAsJson;
        }
        
        /**
         * Fills positions 2 to 5 with database id, view id, user id and the current time; position
         * 1 is left unset.
         */
        public static Row setNewTemplateNotifyStatsRow(Long dbId, Long newViewId, Long zuId) {
            Row row = new Row("ZDBTemplateNotifyStats");
            row.set(2, dbId);
            row.set(3, newViewId);
            row.set(4, zuId);
            row.set(5, System.currentTimeMillis());
            return row;
           }
        
        
        
      /**
       * Passes the template database, version number and the id list for all configured types to
       * the named query and reads column 1 of each row.
       */
      public static ArrayList<String> getTemplateViewsListByVersionNumber(Long templateDbId, Long versionNumber) throws Exception {
        String types = getViewTypesValue(ZDBMetaDataConstants.TYPES);
        Object[][] queryParam =
            { { "DBID", templateDbId }, { "VERSION", versionNumber }, { "TYPES", types } };
        String sql = SQLQueryAPI.getSQLString("ZRGetTemplateViewListByVersionNumber", queryParam);
        ArrayList<String> templateIdList =
            SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(templateDbId));
        return templateIdList;
    }

    /**
     * Reads column 1 of each row of the user view query for the configured types.
     */
    public static ArrayList<Long> getUserViewList(Long dbId) throws Exception {
        String types = getViewTypesValue(ZDBMetaDataConstants.TYPES);
        Object[][] queryParam = { { "DBID", dbId }, { "TYPES", types } };
        String sql = SQLQueryAPI.getSQLString("ZRGetUserViewList", queryParam);
        ArrayList<Long> userviewIdList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        return userviewIdList;
       }
      
      
      /**
       * Limits the version query to the given template view ids and reads column 1 of each row.
       */
      public static ArrayList<String> getTemplateIdsForAvailableTemplateViewIds(ArrayList<Long> viewIdsListFromTemplateSpace, Long templateDbId, Long versionNumber) throws Exception{
        Object[][] queryParam = { { "DBID", templateDbId }, { "VERSION", versionNumber }, { "VIEWIDS", viewIdsListFromTemplateSpace } };
        String sql = SQLQueryAPI.getSQLString("ZRGetTemplateIdsForAvailableTemplateViewIds", queryParam);
        ArrayList<String> templateIdsList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(templateDbId));
           return templateIdsList;
      }

/**
 * Returns -1 when no sample database is configured for the service, or when the sample database
 * has no view with this template id.
 */
public static Long getSampleDBObjId(String service,Long dbId,Long templateId,ZDBRequest req) throws Exception{
        String sampleDBId = getSampleDBID(dbId,req,service);
        logger.log(Level.INFO, "##sampleDBID : {0} ###service key :{1}  ###template ID :{2}", new Object[]{sampleDBId,service,templateId});
    Long sampleDBObjId=-1l;
    if(sampleDBId!=null){
          sampleDBObjId = getViewIdFromTemplateId(templateId, Long.valueOf(sampleDBId));
          
    }
        logger.log(Level.INFO, "###sampleDB Object viewId :{0}", new Object[]{sampleDBObjId});
        return sampleDBObjId;
    }
    
      /**
       * Runs the same object query as getViewsList but keeps only column 1 of each row.
       */
      public static ArrayList<Long> getViewIdsList(long dbId) throws Exception {
           String sql = SQLQueryAPI.getSQLString("ZRObjectDet",null, new String[][] { { "DBID", String.valueOf(dbId) } });
         ArrayList<Long> viewIdsList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
           return viewIdsList;
       }
      
      
      /**
       * Renames each template view whose name ends with "(1)", removing text from the last "(" on,
       * so "Sales (1)" becomes "Sales " with its trailing space kept; the renames run as the
       * template owner through an internal request.
       */
      public static void revertToActualTemplateName(Long templateDBId, ZDBRequest req){
       try {
       Set<Long> viewIds= ZRDatabaseProvider.getDBViews(templateDBId).getViewIds();
       List<Long> viewIdToRenameTemplateList = new ArrayList<Long>();
       viewIdToRenameTemplateList.addAll(viewIds);
       long templateZUID = ZDBZIDUtil.getZUIDFromDBId(templateDBId,req);
       String tempEmail = ZDBZIDUtil.getEmailIdFromDBID(templateDBId, req, false);
       String tempUserName = ZDBZIDUtil.getFullName(templateZUID);
       ZDBRequest zdbInternalReq = new ZDBRequestInternalThreadImpl(tempUserName,tempEmail,"DATABASECONFIG",templateZUID);
           for(Long viewId : viewIdToRenameTemplateList){
               ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
               String viewName = vc.getDisplayName();
               if(viewName.endsWith("(1)")){
                   // replace removes every occurrence of the text from the last "(" onward, not
                   // only the final one.
                   viewName = viewName.replace(viewName.substring(viewName.lastIndexOf("(")),"");
                   MetaDataAction.renameObject(viewId, viewName, null, System.currentTimeMillis(), zdbInternalReq, false);
                   logger.log(Level.INFO, "viewname reverted to old name : {0} ### objId :{1}",new Object[]{viewName,viewId});
                }
           }
        }catch(Exception e) {
            logger.log(Level.INFO,"Error while do the operation {0}",new Object[]{e});
        }
       }
      
       
       /**
        * Returns null when the query fails, so callers must handle null; the view names are passed
        * as one array parameter.
        */
       public static List<Long> getTemplateMappingViewIdListUsingObjId(Long dbId,String... viewName){
          List<Long> viewIdMapList = null;
          String sqlQuery;
            try {
              sqlQuery = SQLQueryAPI.getSQLString("ZRGetAvailableTemplateMapViewIdList", null,new Object[][] { { "DBID", String.valueOf(dbId) }, { "VIEWNAME", viewName }});
              viewIdMapList = SQLQueryAPI.getAsList(sqlQuery,1, new RptSQLAdapter(dbId));
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while fetching template mapping views list :{0}",new Object[]{e});
            }
          return viewIdMapList;
          }
       
       /**
        * Queries template ids for the given object ids against dbId and reads column 1 of each
        * row.
        */
       public static List<Long> getConnDBTemplateIdsList(List<Long> viewIdsList, Long dbId) throws Exception {
           String sql = SQLQueryAPI.getSQLString("ZRGetConnDBTemplateIdsList", new Object[][] { { "OBJIDS", viewIdsList } });
         List<Long> templateViewIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
           return templateViewIds;
       }
       
       /**
        * Adds the inner views of every dashboard in the list to the id set, then strips "$" from
        * all their names and appends " (dataSourceName)" when it is non-empty; replaceString is
        * not read.
        */
       public static Set<Long> renameObjectForGallery(List<Long> viewIdsToCopy, String replaceString, String dataSourceName,Long templateDBID,
                                                     ZDBRequest zdbReq) throws Exception {
        logger.log(Level.INFO,"Going to start the object rename for the DBID.",new Object[]{templateDBID});
        Set<Long> tempObjId = new HashSet<>(viewIdsToCopy);
        for (Long objid : viewIdsToCopy) {
           ViewConfig vc = ZDBCacheAPI.getConfig(objid, zdbReq);
          if(vc instanceof DashboardViewConfig){
            DashboardViewConfig dashboardConfig = (DashboardViewConfig)vc;
            dashboardConfig.fetchConfig();
            String viewIds = dashboardConfig.getTypeVsIdMap();
            JSONObject viewIdObj;
             viewIdObj = new JSONObject(viewIds);
            Iterator<String> typeKeys = viewIdObj.keys();
               while (typeKeys.hasNext()) {
                String objId = typeKeys.next();
                // Each dashboard entry maps a type key to an array of ids, and every id is cast
                // directly to Long.
                JSONArray objIdArray = (JSONArray)viewIdObj.get(objId);
                Long[] tempobjId = new Long[objIdArray.length()];
                for (int i = 0; i < objIdArray.length(); i++) {
                    tempobjId[i] = (Long)objIdArray.get(i);
                }
                tempObjId.addAll(Arrays.asList(tempobjId));
            }
          }
       }
        Set<Long> tempId = new HashSet<Long>(tempObjId);  //Remove the trailing $$ for view name.
        renameDBObjects(tempId.toArray(),zdbReq,"$",dataSourceName,templateDBID);
        logger.log(Level.INFO,"ViewName renamed successfully for the viewIds {0} for the templateDBID {1}.",new Object[]{viewIdsToCopy,templateDBID});
        return tempObjId;
       }
       
      /**
       * Builds a ZDBFolder row setting only folder name and id; templateDBId is not read.
       */
      public static Row setFolderNameForTemplate(Long folderId, String folderName, Long templateDBId){
           Row row = new Row("ZDBFolder");
           row.set("FOLDERNAME", folderName);
           row.set("FOLDERID",folderId);
           return row;
      }
      
      /**
       * Runs the update inside a new transaction through the default persistence rather than a
       * database-specific one.
       */
      public static void updateTemplateFolderInTxn(final DataObject dao,final Long templateDBID) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ZDBPersistenceUtil.getPersistence().update(dao);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        logger.log(Level.INFO,"Folder name updated successfully for the template DBID : {0}",new Object[]{templateDBID});
     }
    
   /**
    * Sets each folder's name from the map by direct SQL, then wraps each parent object's name in
    * "$$" markers, so "Orders" becomes "$$Orders$$", the form later stripped back by the "$"
    * renames.
    */
   public static void toUpdateTemplateViewNameAndFolderName(Long[] viewIdsToCopy,HashMap<Long, String> folderIdMap,ArrayList<Long> parentViewObjIds, Long templateDBId, ZDBRequest zdbReq) throws Exception{
         WritableDataObject dao = new WritableDataObject();
          Set<Long> folderId = folderIdMap.keySet();
          // The loop variable holds a folder id, the map key, despite its name.
          for(Long folderName : folderId) {
                String folderNameForTemplate = folderIdMap.get(folderName);
               String update = SQLQueryAPI.getSQLString("ZRUpdateFolder",new Object [] []{{"FOLDERNAME",folderNameForTemplate},{"FOLDERID",folderName}});
               SQLQueryAPI.executeUpdate(update,new RptSQLAdapter(templateDBId));
        }
         // The data object passed here never has rows added, so this transaction writes nothing.
         updateTemplateFolderInTxn(dao, templateDBId);
              for(Long parObjId :parentViewObjIds){
                     String parObjName = ZDBCacheAPI.getConfig(parObjId, zdbReq).getDisplayName(); 
                     parObjName = "$$" + parObjName + "$$";
                     MetaDataAction.renameObject(parObjId, parObjName, null, System.currentTimeMillis(), zdbReq, false);
               }
         logger.log(Level.INFO,"ViewName and FolderName updated successfully for the DBID : {0}",new Object[]{templateDBId});
      }
       
       /**
        * With a data source name, removes the literal " (name)" text from each parent object's
        * name, so "Orders (EU)" becomes "Orders"; with an empty name nothing is removed but the
        * objects are still renamed.
        */
       public static void toRemoveDatasourceName(String dataSourceName,List<Long> parentViewObjIds,Long dbId,ZDBRequest zdbReq) throws Exception{
               if(!dataSourceName.equals("")) {
                       renameDBObjects(parentViewObjIds.toArray(), zdbReq, " (" + dataSourceName + ")", "", dbId);
              }else{
                       renameDBObjects(parentViewObjIds.toArray(), zdbReq, dataSourceName,"",dbId);
                 }
           }
           
       /**
        * Appends " (dataSourceName)" to every folder name from the map, or nothing when it is
        * empty, and runs one update per folder.
        */
       public static void renameFolder(Map<Long, String> folderIdMap, Long templateDBId, String dataSourceName) throws Exception{
               String temp = "";
               for(Long key : folderIdMap.keySet()) {
                   if(!dataSourceName.equals("")) {
                           temp = " (" + dataSourceName + ")";
                      }
                   String folderName = folderIdMap.get(key);
                   String update = SQLQueryAPI.getSQLString("ZRUpdateFolder",new Object [] []{{"FOLDERNAME",folderName + temp},{"FOLDERID",key}});
                   SQLQueryAPI.executeUpdate(update,new RptSQLAdapter(templateDBId));
              }
        }
    
    
        /**
         * Starts from the connector details of the database and, for an integration database owned
         * by the caller, adds an entry keyed "sdp", "sdpmsp" or "scp" whose service is
         * "meintegservice" and conndbid -1.
         */
        public static JSONObject getConnectorDetailsForDB(Long dbId, ZDBRequest request) throws Exception{
            JSONObject details = ConnectorUtil.getConnectorDetsForDB(dbId,request);
            if (ZDBUtil.isIntegDB(dbId, request)) {
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
    
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("connname", dbConfig.getDBName());
                jsonObject.put("conndbid", -1);
                jsonObject.put("service", "meintegservice");
                jsonObject.put("storedconnname", "");
                jsonObject.put("dbid", dbId);
               
                if (ZDBUtil.isIntegDBService(dbId, request, "zdbintegsdp")&&ZDBSecurityAPI.isDBOwner(dbId, request)) {
                    details.put("sdp", jsonObject);
                } else if (ZDBUtil.isIntegDBService(dbId, request, "zdbintegsdpmsp")&&ZDBSecurityAPI.isDBOwner(dbId, request)) {
                    details.put("sdpmsp", jsonObject);
                } else if(ZDBUtil.isIntegDBService(dbId, request, "zdbintegscp")&&ZDBSecurityAPI.isDBOwner(dbId, request)){
                    details.put("scp", jsonObject);
                }
            }
            return details;
           }
        
        /**
         * The local visitor here shadows the per-thread field and adds " (datasourceName)" to
         * copied names and folders when a name is given.
         */
        public static Map<Long,Long> copyReport(ZDBRequest req, Long srcDBId, Long destDBId, List<Long> viewIdsToCopy, String datasourceName, Long connDBInfoId, ArrayList<Long> runningTableIds) throws Exception{
                ZRTemplateGalleryVisitor visitor = new ZRTemplateGalleryVisitor(req, destDBId,connDBInfoId);
                if(datasourceName !=null && !datasourceName.equals("")){
                visitor.setSuffix(" ("+datasourceName+")");//datasouce name suffix
                visitor.setFolderSuffix(" ("+datasourceName+")");
              }
            ZDBCopyReportHandler handler = new ZDBCopyReportHandler(srcDBId, destDBId, req);
            // Running table ids are turned into destination ids through the per-thread visitor,
            // which must already be set.
            handler.setRunningTabIds(getActualIdForTemaplateId(runningTableIds,req));
            // Boolean.TRUE marks this as a template copy; the returned map is read by callers as
            // source id to new id.
            ZDBTemplateCreator tc = new ZDBTemplateCreator(srcDBId, destDBId, req,visitor,Boolean.TRUE,handler); //true  for template copy
            return tc.copyZDBObjects(viewIdsToCopy);
        }
       
        /**
         * Finds the destination id of each template object by the same name derivation as
         * isReportViewExist; ids the visitor cannot find are dropped, so the result can be shorter
         * than the input and positions do not line up.
         */
        public static ArrayList<Long> getActualIdForTemaplateId(ArrayList<Long> objId, ZDBRequest req) throws Exception{
                ArrayList<Long> resobjId = new ArrayList<>();
                for(Long id : objId) {
                 boolean isViewAvailable = false;
                  ViewConfig vConfig = ZDBCacheAPI.getConfig(id, req);
                  String viewName = vConfig.getDisplayName();
                  String[] modNameStr = viewName.split("\\$\\$");
                 if(modNameStr.length > 1){
                     if(req.getAttribute("DATASOURCESELECTION").equals("")){
                         viewName = modNameStr[1];
                       }else{
                         viewName = modNameStr[1] + " (" + req.getAttribute("DATASOURCESELECTION")+ ")";
                     }
                  }
                  Long destId = -1L;
                  if(visitor.get().hasView(new TempDBIdNameHolder(id,viewName))) {
                        destId= visitor.get().getViewObjId(new TempDBIdNameHolder(id,viewName));
                    }
                  if(destId != -1){
                      resobjId.add(destId);
                    }
                }
                return resobjId;
           }
       
       /**
        * Removes every literal occurrence of replaceString, appends " (concatString)" when it is
        * non-empty, cuts the name to 100 characters and renames; "$$Sales$$" with "$" and "EU"
        * gives "Sales (EU)".
        */
       public static void renameDBObjects(Object[] objIds,ZDBRequest req,String replaceString,String concatString,long dbId) throws Exception{
          if(objIds.length ==0){
                return;
              }
              for(Object objId : objIds){
                    ViewConfig vc = ZDBCacheAPI.getConfig((Long)objId, req);
                    String objName = vc.getDisplayName();
                    // Pattern.quote makes replaceString literal, so "$" and "(" are not treated as
                    // regex symbols.
                    objName = objName.replaceAll(Pattern.quote(replaceString),"");
                    objName = objName +(!concatString.equals("") ? " ("+concatString+")":"");
                    int maxLength = ((objName.length()) < 100) ? objName.length() : 100;
                    objName = objName.substring(0, maxLength);
                    if(vc instanceof AnalysisViewConfig) {
                        // TITLECHANGE is "true" only while an analysis view is renamed and is
                        // reset to "false" after every rename.
                        req.paramMap.put("TITLECHANGE","true");       //to check name change of analysis view due to data eo copy.
                    }
                    MetaDataAction.renameObject((Long)objId, objName, null, System.currentTimeMillis(), req, false);
                    req.paramMap.put("TITLECHANGE","false");
             }
          }
      /**
       * Returns the first value of the suffix query for this database, service and connector info
       * id; req and dbSetup are not read.
       */
      public static String getConnSuffix(ZDBRequest req,Long dbId, int dbSetup,String serviceKey,Long conndbinfoid) throws Exception{
           String sql=  SQLQueryAPI.getSQLString("ZRGetConnectorSuffix", new Object[][]{{"DBID", dbId},{"SERVICENAME", serviceKey },{"CONNDBINFOID", conndbinfoid}});
           return (String) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(dbId));
      }
      
      /**
       * Maps a fixed set of template database names, matched case-sensitively, to service keys:
       * the three integration names give "sdp", "sdpmsp" and "scp", the connector names give their
       * connector keys, and any other name gives "".
       */
      public static String getServiceKey(String dbName){
          String serviceKey=null;
        if (dbName.equals("ME_ServiceDesk_Plus_Analytics")) {
            return "sdp";
        } else if (dbName.equals("ME_ServiceDesk_Plus_MSP_Analytics")) {
            return "sdpmsp";
        } else if (dbName.equals("ME_SupportCenter_Plus_Analytics")) {
            return "scp";
        } else if (dbName.equals("Google Advanced Analytics")) {
            return ConnectorService.GOOGLE_ANALYTICS.getService();
        } else if (dbName.equals("HubSpot CRM Advanced Analytics")) {
            return ConnectorService.HUBSPOT.getService();
        } else if (dbName.equals("MailChimp Analytics")) {
            return ConnectorService.MCHIMP.getService();
        } else if (dbName.equals("Microsoft Dynamics CRM Analytics")) {
            return ConnectorService.MSCRM.getService();
        } else if (dbName.equals("QuickBooks Analytics")) {
            return ConnectorService.QUICKBOOKS.getService();
        } else if (dbName.equals("Salesforce CRM Analytics")) {
            return ConnectorService.SF.getService();
        } else if (dbName.equals("Stripe Analytics")) {
            return ZRStripeCommonInfo.getInstance().getConnectorKey();
        } else if (dbName.equals("Teamwork Desk Insights")) {
            return ZRTWDeskCommonInfo.getInstance().getConnectorKey();
        } else if (dbName.equals("Teamwork Projects Analytics")) {
            return ConnectorService.TW.getService();
        } else if (dbName.equals("Xero Analytics")) {
            return ZRXeroCommonInfo.getInstance().getConnectorKey();
        } else if (dbName.equals("Zendesk Insights")) {
            return ConnectorService.ZENDESK.getService();
              }
        return "";
              }
      
      //  This method is used to migrate template id for the existing SDP, SCP, ANALYTICS and CONNECTOR databases
         public static void  migrateCopiedTemplateId() throws Exception {
           // Loops over every database and rebuilds its template-id mapping when it was created by
           // an integration service or has connectors; each branch logs and swallows its own
           // failure so one database cannot stop the rest.
           String sql = SQLQueryAPI.getSQLString("ZDBGetAllDBDetails");
          ArrayList<Object[]> dbDetList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null));
             for(Object[] dbDetails : dbDetList) {                            
                 Long dbId = null;
                  String createdByService = (String)dbDetails[8];
                  dbId = (Long)dbDetails[0];
                  String dbName = (String)dbDetails[1];
                  dbDetails[10]=EARUtil.decrypt(dbDetails[10]);
              if(createdByService.equals("zdbintegsdp")) {
                  try {
                      logger.log(Level.INFO,"### Going to migrate template id for the connector database : {0}  ### for the dbId : {1}",new Object[]{dbName,dbId});
                      String dbid = ZDBGlobalSettings.get("sdp.template.dbid");
                      Long templateDbId = Long.parseLong(dbid);
                      updateCopyTemplateIdInIntegDBUser(templateDbId, dbId,-1L);
                 }catch(Exception e) {
                       logger.log(Level.SEVERE,"Exception while migrating the template id for the database :{0} ###Stack Trace :{1}",new Object[]{dbName,e.getMessage()});
                 }
              }
                     if(createdByService.equals("zdbintegsdpmsp")) {
                         try {
                              logger.log(Level.INFO,"### Going to migrate template id for the connector database : {0} ### for the dbId :{1}",new Object[]{dbName,dbId});
                              String dbid = ZDBGlobalSettings.get("sdpmsp.template.dbid");
                              Long templateDbId = Long.parseLong(dbid);
                              updateCopyTemplateIdInIntegDBUser(templateDbId, dbId,-1L);
                      }catch(Exception e) {
                           logger.log(Level.SEVERE,"Exception while migrating the template id for the database :{0} ###Stack Trace :{1}",new Object[]{dbName,e.getMessage()});
                      }
                     }
                   // The scp branch runs only when its template setting exists; the other two
                   // integration branches rely on their catch block when the setting is missing.
                   if(createdByService.equals("zdbintegscp") && ZDBGlobalSettings.get("scp.template.dbid") !=null) {
                      try {
                          logger.log(Level.INFO,"### Going to migrate template id for the connector database : {0} ### for the dbId :{1}",new Object[]{dbName,dbId});
                          String dbid = ZDBGlobalSettings.get("scp.template.dbid");
                          Long templateDbId = Long.parseLong(dbid);
                           updateCopyTemplateIdInIntegDBUser(templateDbId, dbId,-1L);
                      }catch(Exception e) {
                           logger.log(Level.SEVERE,"Exception while migrating the template id for the database :{0}###Stack Trace :{1}",new Object[]{dbName,e.getMessage()});
                      }
                   }if(isConnectorDB(dbId)) {
                    try {
                            logger.log(Level.INFO,"### Going to migrate template id for the connector database : {0} ### for the dbId :{1}",new Object[]{dbName,dbId});
                            ArrayList<Object[]> dbConnectors =
                                ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[] {0});
                          if (dbConnectors != null && !dbConnectors.isEmpty()) {
                              logger.log(Level.INFO,"### connector dbid :{0}",new Object[]{dbId});
                              for (Object[] dbConnector : dbConnectors) {
                                ConnectorCommonInfo commInfo = connectorCommonInfo(dbConnector);
                                  // The template database is taken from the first service in the
                                  // connector group's service list.
                                  Long templateDBId =  commInfo.getTemplateId(commInfo.getServiceList().get(0));
                                  updateCopyTemplateIdInIntegDBUser(templateDBId, dbId,Long.valueOf(dbConnector[0].toString()));
                              }
                              logger.log(Level.INFO,"### templeate id migration ended for the connector dbid: {0}",new Object[]{dbId});
                            }
                        }catch(Exception e) {
                               logger.log(Level.SEVERE,"Exception while migrating the template id for the database :{0} ###Stack Trace :{1}",new Object[]{dbName,e.getMessage()});
                           }
                     }
           }
           logger.log(Level.INFO,"### templeate id migration ended for the connector/service.");
    }
         /**
          * Matches the user's views to template views by name and writes a mapping row for each
          * match, in one transaction that only runs when there is something to write.
          */
         public static void updateCopyTemplateIdInIntegDBUser(Long templateDbId,Long dbId, Long connectorDBInfoId) throws Exception{
         ArrayList<Object []> dbObjectList = null;
         // A connector info id other than -1 limits the candidates to views depending on that
         // connector's tables, looked up as the share-info namespace user through an internal
         // request.
         if (connectorDBInfoId != -1) {
             long zuid = ZDBZIDUtil.getZUIDFromUserName(ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME,true);
             String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuid);
             String fullName = ZDBZIDUtil.getFullName(zuid);
             ZDBRequest req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId,null, zuid);
             String sqlQuery = SQLQueryAPI.getSQLString("ZDBGetTableNameList", new Object[][] { { "CONNDBINFOID", connectorDBInfoId } });  
             ArrayList<String> availableTableNameList = SQLQueryAPI.getAsList(sqlQuery, 1, new RptSQLAdapter(dbId));
             ArrayList<Long> viewIdsListFromTemplateSpace =
                 ConnectorUtil.getTemplateDBHandler(dbId, req).getDepViewsForSelectedTables(availableTableNameList,
                                                                                            false);
             String dataSourceName = null;
             String sqlClientNameQuery =  SQLQueryAPI.getSQLString("ZRCheckClientName", new Object[][] {
                                                                         { "CONNDBINFOID", connectorDBInfoId } });
             int dbStatus = (Integer) SQLQueryAPI.getFirstValue(sqlClientNameQuery, new RptSQLAdapter(dbId));
             // A status of 0 means no client suffix; otherwise the client name from the connector
             // row becomes " (name)", for example " (EU)".
             if (dbStatus == 0) {
                 dataSourceName = "";
             } else {
                 String sql = SQLQueryAPI.getSQLString("ZRGetClientName", new Object[][] { { "CONNDBID", connectorDBInfoId } });
                 dataSourceName = " ("+SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId)).toString()+ ")";
             }
             String sql = SQLQueryAPI.getSQLString("ZRGetAllReplaceViewsList", new Object[][] {
                                                                                 { "OBJIDS", viewIdsListFromTemplateSpace },
                                                                                 { "DATASOURCENAME", dataSourceName } });
             dbObjectList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
         } else {
             // The -1 case takes every view of the database as a candidate.
             dbObjectList = fetchAllViewsList(dbId);
         }
         WritableDataObject dao = new WritableDataObject();
         Map<String, Long> templateViewNameVsTemplateIdMap = fetchViewNameVsTemplateId(templateDbId);
         for (Object [] dbObject : dbObjectList) {            
             String templateName = (String)dbObject[1];
             // The user view name is stripped of "$$" before lookup, so "$$Orders$$" matches a
             // template entry named "Orders".
             Long templateId = templateViewNameVsTemplateIdMap.get(templateName.replace("$$", ""));
             if (templateId != null) {
                 Long objViewId = (Long)dbObject[0];
                 Row row = setCopyTemplateIdMapRow(objViewId, templateId);
                 dao.addRow(row);
             }
         }
         // This block runs whenever the id is non-null, including the -1 passed for integration
         // databases, and maps tables from module info by exact name.
         if(connectorDBInfoId !=null){
             String sqltable = SQLQueryAPI.getSQLString("ZRGetTableNameListFromModInfo", new Object[][] { { "CONNDBINFOID", connectorDBInfoId } });
              ArrayList<Object []> tableObjectList = SQLQueryAPI.getAsListOfArray(sqltable, new RptSQLAdapter(dbId));
             for (Object [] tableObject : tableObjectList) {    
                 Long templateId = templateViewNameVsTemplateIdMap.get(tableObject[1]);
                 if (templateId != null) {
                     Long objViewId = (Long)tableObject[0];
                     Row row = setCopyTemplateIdMapRow(objViewId, templateId);
                     dao.addRow(row);
                 }
             }      
         }
         try {
             if(!dao.isEmpty()) {
                 createDBTxn(dao, dbId, false);
                 logger.log(Level.INFO, "Tempalte id updated for the DBID :{0}", new Object[] { dbId });
             }
         } catch (Exception ex) {
             // As in updateTempalteIdAndVersion, a failed write is logged as duplicates and not
             // rethrown.
             logger.log(Level.INFO,"Duplicate entries found. It seems already templateId Vs ViewId updated for the given DBID: {0} ### ERROR TRACE : {1}",new Object[] { dbId, ex.getMessage() });
         }
      }
     
     /**
      * Lists template ids newer than the running build that the user's database lacks, for owners
      * of integration or connector databases; returns null when nothing qualifies or when any step
      * throws.
      */
     public static Map<String, List<String>> fetchNewTemplateGalleryListUsingVersion(Long dbId,ZDBRequest req) {
        Map<String, List<String>> newGalleryListMap = null;
        ArrayList<String> templateIdsListFromTemplateSpace = null;
         try {
          DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
          String dbName = dbConfig.getDBName();
          List<String> serviceKeyList = new ArrayList<String>();
          String serviceKey = "meintegservice";
          ArrayList<Object[]> connectorsList = ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[]{0});
          // One or two connectors contribute their service keys; no connectors or more than two
          // leave the single "meintegservice" key, and serviceKey ends as the last connector's
          // service.
          if (!connectorsList.isEmpty() && connectorsList.size() <= 2) {
              for (Object[] connArr : connectorsList) {
                  serviceKey = String.valueOf(connArr[11]);
                  serviceKeyList.add(serviceKey);
              }
          } else {
              serviceKeyList.add(serviceKey);
          }
    if (((ZDBUtil.isIntegDB(dbId, req) && ZDBSecurityAPI.isDBOwner(dbId, req)) || isConnectorDB(dbId)) && (ZDBSecurityAPI.isDBOwner(dbId, req))) {
          Long templateDbId = 0l;
        if (ZDBUtil.isIntegDB(dbId, req)) {
          // An integration database passes "-1" as the service key; a connector database takes the
          // template of the last connector row.
          templateDbId = getTemplateId(dbId, req, "-1");
        } else if (isConnectorDB(dbId)) {
         ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[]{0});
            if (dbConnectors != null && !dbConnectors.isEmpty()) {
              for (Object[] dbConnector : dbConnectors) {
                ConnectorCommonInfo commInfo = connectorCommonInfo(dbConnector);
                templateDbId = commInfo.getTemplateId(commInfo.getServiceList().get(0));
            }}}
        if (templateDbId != 0) {
            Long versionNumber = 0l;
          // The build number from product info is used as the version to compare template views
          // against.
          versionNumber = Long.parseLong(String.valueOf(APIFactoryProvider.getZRGeneralUtil().getProductInfo().get("BUILDNUMBER")));
      // The two connector services named here restrict the candidates to template views that
      // depend on tables present in the user's database, excluding widget types.
      if(serviceKey.equals(ConnectorService.APM.getService()) || serviceKey.equals(ConnectorService.OPM.getService())){
                    ArrayList<String> availableTablesNameListFromUserSpace = getAvailableTableNameList(dbId, templateDbId, -1L, req);
                    ArrayList<Long> viewIdsListFromTemplateSpace = ConnectorUtil.getTemplateDBHandler(templateDbId,req).getDepViewsForSelectedTables(availableTablesNameListFromUserSpace,false);
                    ArrayList<Long> viewIdsListExludeWidgetViewIdFromTemplateSpace = getAvailableViewIdsList(templateDbId, viewIdsListFromTemplateSpace);
                    templateIdsListFromTemplateSpace = getTemplateIdsForAvailableTemplateViewIds(viewIdsListExludeWidgetViewIdFromTemplateSpace, templateDbId, versionNumber);
          } else {
                    templateIdsListFromTemplateSpace = getTemplateViewsListByVersionNumber(templateDbId, versionNumber); // fetching new views in gallery
                  }
                    ArrayList<Long> templateIdsListFromUserSpace = getUserViewList(dbId);
                     // Drops ids the user's database already has before deciding whether anything
                     // new exists.
                     templateIdsListFromTemplateSpace.removeAll(templateIdsListFromUserSpace); // excluding views already created by the user
            if (templateIdsListFromTemplateSpace != null && !templateIdsListFromTemplateSpace.isEmpty()) {
                    newGalleryListMap = new HashMap<String, List<String>>();
                    newGalleryListMap.put("newGalleryList", templateIdsListFromTemplateSpace);
                    newGalleryListMap.put("serviceIdList", serviceKeyList);
              }}}
           } catch (Exception ex) {
            logger.log(Level.INFO, "Exception trace while fetching new template list :{0}", new Object[] { ex.getMessage() });
          }
          return newGalleryListMap;
       }
     
    /**
     * True when the database has at least one connector row of type 0.
     */
    public static boolean isConnectorDB(Long dbId) throws Exception {
       ArrayList<Object[]> dbConnectors =
          ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[] { 0 });
        return dbConnectors != null && !dbConnectors.isEmpty();
    }
     
    /**
     * Returns every view of the database from the named query; callers read element 0 as view id
     * and element 1 as name.
     */
    public static ArrayList<Object []> fetchAllViewsList (Long dbId) throws Exception {
          String dbObjQry = SQLQueryAPI.getSQLString("ZDBGetAllViewsListDetails", new Object[][] { { "DBID", dbId } });
          return SQLQueryAPI.getAsListOfArray(dbObjQry, new RptSQLAdapter(dbId));
      }
       
    /**
     * Loads the template's views into a map that callers use as view name to template id.
     */
    public static Map<String, Long> fetchViewNameVsTemplateId (Long templateDbId) throws Exception {
          String templateObjQry = SQLQueryAPI.getSQLString("ZDBGetAllTemplateViewsListDetails", new Object[][] { { "DBID", templateDbId } });
          HashMap<String, Long> templateObjNameVsTemplateIdMap = new HashMap<String, Long>();
          SQLQueryAPI.getAsHashmap(templateObjQry, templateObjNameVsTemplateIdMap, 2, 1, true, new RptSQLAdapter(templateDbId));
          return templateObjNameVsTemplateIdMap;
      }
       
     /**
      * Two-field variant used by the migration: sets only view id and template id, with no version
      * or timestamp.
      */
     public static Row setCopyTemplateIdMapRow(Long viewObjId, Long templateId) {
           Row row = new Row("ZDBCopyTemplateIDMap");
           row.set(1, viewObjId);
           row.set(2, templateId);
           return row;
      }
     
     
    /**
     * True when any connector key of the database appears in the comma-separated
     * "show.gallery.option.enabled.connectors" property; a null dbId or missing property gives
     * false.
     */
    public static boolean isGalleryOptionEnabledForDB(Long dbId,ZDBRequest req) throws Exception {
        if (dbId != null) {
          JSONObject allConnInfo = getConnectorDetailsForDB(dbId, req);
          boolean toReturn = false;
          String connectorNames = AppResources.getProperty("show.gallery.option.enabled.connectors");
              if (connectorNames != null) {
                  List<String> connectorKeys = new ArrayList(Arrays.asList(connectorNames.split(",")));
                  Iterator ite = allConnInfo.keys();
                  while (ite.hasNext()) {
                      Object connectorkey = ite.next();
                      JSONObject data = (JSONObject)allConnInfo.get(connectorkey.toString());
                      String service = data.getString("service");
                      // For a connector entry the first service of its connector group is
                      // compared; the continue below means its JSON key is never compared.
                      if (service != null && !service.equals("meintegservice")) {
                          ConnectorCommonInfo connectorCommonInfo = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.getByService(service).getGroup());
                          String key = connectorCommonInfo.getServiceList().get(0);
                          if (connectorKeys.contains(key)) {
                              return true;
                          }
                          continue;
                      }
                      // An integration entry is compared by its key, so property "sdp" enables the
                      // gallery for an owned database created by zdbintegsdp.
                      if (connectorKeys.contains(connectorkey.toString())) {
                          return true;
                      }
                   }
                }
            return toReturn;
           }
           return false;
        }
        
    /**
     * Collects element 3 of each type 0 or type 6 row as its object id, in metadata order.
     */
    public static ArrayList<Long> getObjIDOfTableAndQTList(Long dbId) throws Exception {
        ArrayList<Long> existingTblAndQTObjId = new ArrayList<>();
        ArrayList<Object[]> existingTableAndQTListObj = ZDBMetaDataAPI.getTableAndViewForDB(dbId, new Integer[]{0, 6});
        for (Object[] tblAndQTObj : existingTableAndQTListObj) {
            existingTblAndQTObjId.add((Long)tblAndQTObj[3]);
               }
        return existingTblAndQTObjId;
           }
        
    /** Writes the template file into the stream, then closes the stream. */
    public static void exportTemplateFile(OutputStream out, File templateFile) throws Exception {
        // The input file is closed by the try-with-resources, and the finally block closes out
        // even when opening the file or copying throws, so the caller must not write to out
        // afterwards.
        try (InputStream in = new FileInputStream(templateFile)) {
            in.transferTo(out);
        } finally {
            out.close();
        }
    }
}
