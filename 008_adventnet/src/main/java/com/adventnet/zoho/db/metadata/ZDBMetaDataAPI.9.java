package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshot;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.ZDBFormulaComponent;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.table.TableModel;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants,SQLQueryColConstants,ZDBMetaDataErrorCodes,ZDBPricingConstants,JavaScriptConstants, ZDBGridConstants
{
    // System tables that are not snapshot tables cannot be restored while their status is "0"
    public static void checkIntegrationCases(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
        for(String obj : objIds)
        {
            String sql = SQLQueryAPI.getSQLString("ZDBGetSystemTableInfo", new Object[][]{{"OBJID",obj}});
            // Only the first result row is checked. Ids with no system-table info are skipped.
            Object[] object = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
            if(object != null)
            {
                String property = object[0].toString();
                String propertyValue = object[1].toString();
                if(property.equalsIgnoreCase("zdb.system.table") && propertyValue.equalsIgnoreCase("true")
                        && !ZRSnapshotUtil.isSnapshotTable(Long.valueOf(obj)))
                {
                    sql = SQLQueryAPI.getSQLString("ZDBGetStatus", new Object[][]{{"OBJID",obj}});
                    object = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
                    // Assumes a status row exists for every system table that reaches this point.
                    String status = object[0].toString();
                    if(status.equals("0"))
                    {
                        throw new ZDBException(ZDBCommonErrorCodes.SYSTEM_TABLE_CANT_RESTORE, null, null);
                    }
                }
            }
        }
    }

    public static void checkSnapshotCases(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        for(String obj : objIds)
        {
            Object[] snapshotDets = ZRSnapshotUtil.getSnapshotTableInfoFromTgtObjId(Long.valueOf(obj));
            // Only ids that are snapshot targets are checked. The first snapshot whose design
            // mapping reports missing view columns stops the whole check.
            if(snapshotDets != null && snapshotDets.length != 0)
            {
                Long snapshotId = (Long) snapshotDets[0];
                List<Long> missingVCIds = ZRSnapshotUtil.getDesignModSnapshotColMappingForTrash(snapshotId);
                if(missingVCIds != null && !missingVCIds.isEmpty())
                {
                    throw new ZDBException(ZDBCommonErrorCodes.SNAPSHOT_DESIGN_MOD_CANT_RESTORE, null, null,
                            "Snapshot Id: "+snapshotId+", Missing ViewColInst Ids :"+missingVCIds);
                }
            }
        }
    }

    public static void restoreSnapshots(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        for(String obj : objIds)
        {
            Object[] snapshotDets = ZRSnapshotUtil.getSnapshotTableInfoFromTgtObjId(Long.valueOf(obj));
            // Ids that are not snapshot targets are skipped.
            if(snapshotDets != null && snapshotDets.length != 0)
            {
                Long snapshotId = (Long) snapshotDets[0];
                ZRSnapshot snapshot = new ZRSnapshot(snapshotId.longValue());
                snapshot.restoreDBProcess(req);
            }
        }
    }

    public static void checkAndUpdateInDashboardConfig(String[] objIds, Long dbId, ZDBRequest request) throws Exception
    {
        // An empty id array does nothing.
        if(objIds.length >= 1)
        {
            Long curTime = System.currentTimeMillis();
            // PG builds run three PostgreSQL-specific updates, and other builds run two. Both
            // share one timestamp so the modified times match.
            if(ZDBGeneralUtil.isPGBuild())
            {
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjConfigModTime_pgsql",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjDashboardconfig_pgsql",
                        new Object[][]{{"OBJIDS",objIds}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjDashboardconfig_new_pgsql",
                        new Object[][]{{"OBJIDS",objIds}}, new RptSQLAdapter(dbId));
            }
            else
            {
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElements",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElements_new",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
            }
            // Runs on every build type after the enable updates.
            SQLQueryAPI.executeUpdate("ZDBRemoveFromInnerViewDashboardAudit", new Object[][]{{"OBJIDS",objIds}},
                    new RptSQLAdapter(dbId));
        }
    }

    // Views of type 6 are query tables
    public static void setNeedsRefreshForQTs(String[] objIds, Long dbId, ZDBRequest req) throws Exception
    {
        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
        for(int i = 0; i < objIds.length; i++)
        {
            String sql = SQLQueryAPI.getSQLString("ZDBGetViewType",
                    new Object[][]{{"OBJID",objIds[i]},{"DBID",dbId}});
            Object type = SQLQueryAPI.getFirstValue(sql, adapter);
            // Every id must have a view type row. The value is cast straight to Integer.
            if(((Integer) type).intValue() == 6)
            {
                ZDBDataAPI.setQueryTableAsNeedsRefresh(null, Long.valueOf(Long.parseLong(objIds[i])), req, dbId);
            }
        }
    }

    public static void attachAggregateFormulaInfo(Long objID, Long dbID) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBCheckAggFormulaPresent", new Object[][]{{"OBJID",objID}});
        RptSQLAdapter adapter = new RptSQLAdapter(dbID);
        ArrayList tempList = SQLQueryAPI.getAsList(sql, 1, adapter);
        // Only validates. Throws when the object has no aggregate formula rows, and otherwise
        // changes nothing.
        if(tempList.size() <= 0)
        {
            throw new ZDBException(ZDBCommonErrorCodes.NO_COLUMNS_FOUND_ERROR, null, null);
        }
    }

    public static void releaseDDLLock(Long objID, ZDBRequest req) throws Exception
    {
        final String sqlName = "ZDBOBJPropsDel";
        final String sql = SQLQueryAPI.getSQLString(sqlName ,
                                                      new String[][]{{"KEY","ENABLEDDLLOCK"} , {"VALUE","false"}, {"OBJID",objID.toString()}}  ,false);
        final Long objID1 = objID;
        final ZDBRequest req1 = req;
        // Deleting the lock property and marking the config modified run together in their own
        // transaction, so neither commits without the other. objID must be non-null because
        // toString is called on it.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            public boolean  executeCode(Object callBackData) throws Exception
            {
                SQLQueryAPI.executeUpdate(sql ,  new RptSQLAdapter(objID1));
                ZDBCacheAPI.setConfigModified(objID1,req1);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    public static boolean enableDDLLock(Long objID, ZDBRequest req) throws Exception
    {
        // A null or -1 id does nothing and returns false. true means the lock property was
        // written.
        if(objID != null &&  objID != -1)
        {
            final String sqlName = "ZDBOBJPropsAdd";
            final String sql = SQLQueryAPI.getSQLString(sqlName , 
                                                          new String[][]{{"KEY","ENABLEDDLLOCK"} , {"VALUE","true"}, {"OBJID",objID.toString()}}  ,true); 
            final Long objID1 = objID;
            final ZDBRequest req1 = req;
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean  executeCode(Object callBackData) throws Exception 
                {
                    SQLQueryAPI.executeUpdate(sql ,  new RptSQLAdapter(objID1));
                    ZDBCacheAPI.setConfigModified(new Long[]{objID1},req1);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return true;   
        }
        return false;
    }
 
        public static HashMap<Object,Object> getNewDerivedRefColIdMap(Object colId, HashMap<Object,Object> oldVsNewColIdMap, long dbId) throws Exception
        {
            HashMap<Object,Object> newDerivedRefColIdMap = new HashMap<>();
            String sqlString = SQLQueryAPI.getSQLString("ZDBRefferedColFetch", new Object[][]{{"COLUMNID",colId}});
            List<Object> refColList = (List<Object>) SQLQueryAPI.getAsList(sqlString, 1, new RptSQLAdapter(Long.valueOf(dbId)));
            for(Object refColId : refColList)
            {
                if(null != oldVsNewColIdMap.get(refColId))
                {
                    newDerivedRefColIdMap.put(refColId, oldVsNewColIdMap.get(refColId));
                }
                else
                {
                    // Side effect: a referenced column with no mapping is added to the caller's
                    // map as mapping to itself. Later lookups then find it, and the returned map
                    // covers every referenced column.
                    oldVsNewColIdMap.put(refColId, refColId);
                    newDerivedRefColIdMap.put(refColId, refColId);
                }
            }
            
            return newDerivedRefColIdMap;
        }
        
    public static void getViewColDetailsForNewCopy(Long viewId ,Object[] viewCol, StringBuilder strBuf, ZDBRequest request) throws Exception
    {
        int pos =  (Integer) viewCol[11];

        // A position of -1 is only recorded in the request's log parameters. The tuple is still
        // written with -1.
        if(pos == -1)
        {
            String logMsg =  "NEGVIEWINDEXISSUE:: COLID: "+viewCol[0]+" VIS: "+viewCol[12]+" SO: "+viewCol[14]+" SI: "+viewCol[15]
                +" GR: "+viewCol[16]+" SGR: "+viewCol[23];
            request.setAttribute("ADDITIONALLOGPARAMS", logMsg);
        }

        // Appends one parenthesised VALUES tuple with no trailing separator. The caller must add
        // commas between tuples. The order of the values must match the target column list.
        strBuf.append('(').append(viewId).append(',').append(viewCol[0]).append(',')
                      .append(viewCol[10]).append(',').append(viewCol[11]).append(',')
                      .append(viewCol[12]).append(',').append(viewCol[14]).append(',')
                      .append(viewCol[15]).append(',').append(viewCol[16]).append(',')
                      .append(viewCol[23]).append(',')
                      .append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[31])).append("',").append(viewCol[33]).append(',')
                      .append(viewCol[44]).append(',').append(viewCol[32]).append(',')
                      .append(viewCol[34]).append(',').append(viewCol[36]).append(',')
                      .append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[35])).append("',")
                      .append(viewCol[45]).append(',');
        // A null value is appended as the bare text null, giving SQL NULL. Non-null values are
        // escaped and quoted.
        if(viewCol[48] !=  null)
        {
            strBuf.append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[48])).append("',");  
        }
        else
        {
            strBuf.append(viewCol[48]).append(',');
        }
        if(viewCol[57] != null) 
        {
            strBuf.append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[57])).append("'"); 
        }
        else
        {
            strBuf.append(viewCol[57]);
        }
        strBuf.append(")");
    }

    public static String getNewColDisplayName(String colDisplayName, HashMap<String, String> oldVsNewColNameMap, Object tableId) throws Exception {
        int count = 1;
        final String separator = "_copy_";

        // A name that is already a copy is cut back to its "_copy_" stem, so copying
        // "Sales_copy_3" gives "Sales_copy_N" and not "Sales_copy_3_copy_N".
        if (colDisplayName.contains(separator)) {
            colDisplayName = getColNameWithoutCopyCount(colDisplayName, separator);
        } else {
            colDisplayName = colDisplayName + separator;
        }

        String sqlQry = SQLQueryAPI.getSQLString("ZRGetSimilarColNameFromTable", new Object[][]{{"TABLEID",Long.valueOf(tableId.toString())},{"DISPLAYNAME",colDisplayName}});
        ArrayList<String> similarColDispNameList = (ArrayList)SQLQueryAPI.getAsList(sqlQry, 1, new RptSQLAdapter(tableId));

        String resultColDisplayName = null;

        // Numbering starts at 1 and goes up until the name is neither in the table nor among names
        // already given out in this batch. For example, "Sales" becomes "Sales_copy_1", or
        // "Sales_copy_2" if "Sales_copy_1" already exists.
        do {
            resultColDisplayName = colDisplayName + count;
            count++;
        }while(similarColDispNameList.contains(resultColDisplayName) || oldVsNewColNameMap.containsValue(resultColDisplayName));

        return resultColDisplayName;
    }

    public static String getColNameWithoutCopyCount(String colName, String separator) {
        // Keeps the text up to and including the last separator. For example, "A_copy_2" with
        // "_copy_" gives "A_copy_". A name without the separator is returned unchanged.
        int pos = colName.lastIndexOf(separator);
        if(pos == -1){
            return colName;
        }else{
            pos += separator.length();
            return colName.substring(0,pos);
        }
    }

    private static ArrayList<Object[]> sortViewColsBasedOnDervIdx(ArrayList<Object[]> viewCols)
    {
        Collections.sort(viewCols, (Object o1, Object o2) -> {
            Object dervIndexOfObj1 = ((Object[]) o1)[22];
            Object dervIndexOfObj2 = ((Object[]) o2)[22];
            Integer dervIndex1 = 0;
            // A null derived index counts as 0, so columns with no index sort together with index
            // 0. The sort works in place, and the same list object is returned.
            Integer dervIndex2 = 0;
            if(null != dervIndexOfObj1) {
                dervIndex1 = Integer.parseInt(dervIndexOfObj1.toString());
            }
            if(null != dervIndexOfObj2) {
                dervIndex2 = Integer.parseInt(dervIndexOfObj2.toString());
            }

            return (dervIndex1 - dervIndex2);
        });

        return viewCols;
    }

    public static String getNewFormulaExpr(String oldFormulaExpr,HashMap<Object,Object> newDerivedRefColIdMap,String baseTableName,Map<String,Object[]> colMetaDataByColName,HashMap<String,String> varIdStringVsVarName) throws Exception
    {
        FunctionCallExpList.FormulaExpr forExpr=  FunctionCallExpList.getFormulaExprList(oldFormulaExpr);
        ArrayList exprTree = forExpr.getExprList();
        ArrayList exprCompTree = ZDBFormulaParserUtil.convToCompTree(exprTree,baseTableName,colMetaDataByColName,new HashMap(),varIdStringVsVarName);
        List<ZDBFormulaComponent> formulaExprList = ZDBFormulaParserUtil.getLinearExprList(exprCompTree);
        String convertedFormulaExpr = "";
        for (int i = 0; i < formulaExprList.size(); i++) 
        {
            ZDBFormulaComponent formulaComp = (ZDBFormulaComponent)formulaExprList.get(i);
            String formulaCompStr = formulaComp.toString();
            // Components starting with "C_" are column references. The id after the prefix is
            // parsed as a Long and swapped when the map has that key, so "C_101" with 101->205
            // becomes "C_205". Ids with no mapping are left unchanged.
            if(formulaCompStr.startsWith("C_"))
            {
                Long formColId = Long.valueOf(formulaCompStr.substring(2));
                Object newFormulaCompStr = newDerivedRefColIdMap.get(formColId);
                if(null != newFormulaCompStr)
                {
                    formulaCompStr = "C_"+newFormulaCompStr.toString();
                }
            }

            convertedFormulaExpr=convertedFormulaExpr+formulaCompStr;
        }
        return convertedFormulaExpr;
    }    
    
     public static WritableDataObject mapFunctionsToNewReport( ReportViewConfig newVc,WritableDataObject tableDetDAO,HashMap<Object,Object> oldVsNewColIdMap) throws Exception
     {
        TableModel functions = newVc.functions;
        Long newViewId = newVc.viewId;
        for(int i =0;  i < functions.getRowCount(); i++)
        {
            Object colId = functions.getValueAt(i, 1);
            // A column with no new id keeps its old id in the copied function row.
            if(null != oldVsNewColIdMap.get(colId))
            {
                colId = oldVsNewColIdMap.get(colId);
            }
            Row reportFuncRow = new Row("ZDBReportFunction");
            reportFuncRow.set(1, newViewId );
            reportFuncRow.set(2,colId);
            reportFuncRow.set(3,functions.getValueAt(i, 2));
            reportFuncRow.set(4,functions.getValueAt(i, 3));
            tableDetDAO.addRow(reportFuncRow);
        }
        return tableDetDAO;
    }
     
    public static WritableDataObject mapConditionalFormatToNewReport(Long newViewID, ViewConfig oldVc,  WritableDataObject tableDetDAO,HashMap<Object,Object> oldVsNewColIdMap,ZDBRequest req) throws Exception
    {
        
        HashMap<Object,ArrayList<Object[]>> oldColFmtMap = oldVc.colFmtMap;
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(oldVc.getDBID(), req);
        Set<Map.Entry<Object,ArrayList<Object[]>>> set = oldColFmtMap.entrySet();
        for(Map.Entry<Object, ArrayList<Object[]>> entry : set)
        {
            Object colID = entry.getKey();
            for (Object[] values : entry.getValue())
            {
                // colID is reassigned inside this inner loop once a mapping is found, so later
                // entries for the same key use the new id for this lookup and the next ones.
                Object[] oldViewCol = (Object[])oldVc.viewColsMap.get(colID);
                String formula = values[2].toString();
                if(null != oldVsNewColIdMap.get(colID))
                {
                    colID = oldVsNewColIdMap.get(colID);
                    String colName = "C_"+colID;
                    // A remapped column gets its formula rebuilt from the display criteria against
                    // the new C_<id> name. values[1] is split on "##" and must yield at least two
                    // parts. An unmapped column keeps its stored formula as is.
                    String[] dispCriteria = ZDBParseUtil.splitString(values[1].toString(), "##");
                    formula = ZDBSheetFilter.getCriteriaStr(oldViewCol,colName,dispCriteria[0],dispCriteria[1],req, isRemoteDB);
                } 
               
                // Each copied format row takes a new sequence id, so the old format ids are never
                // reused.
                Long fmtId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBFormat.ID");
                Row formatRow = new Row("ZDBFormat");
                formatRow.set(1,fmtId);
                formatRow.set(2,newViewID);
                formatRow.set(3,colID);
                formatRow.set(4,formula);
                formatRow.set(5,values[1]);
                formatRow.set(6,values[3]);
                formatRow.set(7,values[4]);
                formatRow.set(8,values[5]);
                formatRow.set(9,values[6]);
                formatRow.set(10,values[7]);
                
                tableDetDAO.addRow(formatRow);
            }
        }
        
        return tableDetDAO;
    }

     public static void clearRecentItems(long zuId) throws Exception{
         String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
         if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel()) {
             Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));

             String nameSpace = "";
             // When the id lookup returns -9753, the shared-namespace constant is used as the
             // namespace instead of the id. Any other value is used as its string form.
             if(zsoId == -9753L) {
                 nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
             } else {
                 nameSpace = zsoId.toString();
             }
             SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry", new Object[][] {{"OWNER_ZUID", zuId}}, new RptSQLAdapter(nameSpace));

             // Recent items are also cleared from the user's default space when it differs from
             // the namespace just cleared. This avoids a second delete on the same space.
             if(defaultSpace != null && !nameSpace.equals(defaultSpace)) {
                 SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry", new Object[][] {{"OWNER_ZUID", zuId}}, new RptSQLAdapter(defaultSpace));
             }

         } else {
             // Without the common-space model, only the default space is cleared.
             SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry",new Object[][] {{"OWNER_ZUID",zuId}},new RptSQLAdapter(defaultSpace));
         }
     }
}
