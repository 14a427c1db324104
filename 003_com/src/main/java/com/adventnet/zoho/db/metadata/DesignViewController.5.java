package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.sqltable.locking.EditDesignTask;
import com.adventnet.zoho.db.sqltable.locking.MultiThreadDDLExecutor;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.PregenUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes {

    /**
     * <p>
     * This object represents the Logger instance of the <code>DesignViewController</code> class.
     * </p>
     */
    private static Logger logger = Logger.getLogger(DesignViewController.class.getName());

    /**
     * Recreates the indexes listed in droppedIndexes on tableName. An empty list does nothing.
     */
    public static void addDroppedIndexes(ArrayList<Object[]> droppedIndexes, String tableName, Long tableId) throws Exception {
        if (!droppedIndexes.isEmpty()) {
            try {
                ArrayList<Long> droppedIndexIds = new ArrayList<>();
                for (Object indexDetails : droppedIndexes) {
                    // Element 0 of each dropped-index entry must be a Long index id.
                    droppedIndexIds.add((Long) (((Object[]) indexDetails)[0]));
                }
                String indexlist = ZDBGeneralUtil.getListAsCSV(droppedIndexIds);
                HashMap<Object, List<Object>> index_Col_Det = (HashMap) SQLQueryAPI.getAsMultiMapEntrySet(SQLQueryAPI.getSQLString("ZRGetInvolvedColumnsForIndexes", new Object[][]{{"CONSTRAINTIDS", indexlist}}), 1, 2, Boolean.FALSE, new RptSQLAdapter(tableId));
                HashMap<String, String> colsMap = null;
                for (Object indexName : index_Col_Det.keySet()) {
                    // An index with no involved columns matches neither branch and is not
                    // recreated.
                    if (index_Col_Det.get(indexName).size() == 1) {
                        AdminAction.executeCreateIndex(tableId, tableName, (String) index_Col_Det.get(indexName).get(0), (String) indexName);
                    } else if (index_Col_Det.get(indexName).size() > 1) {
                        // The table description is fetched once, and only if some index has more
                        // than one column.
                        if (colsMap == null) {
                            colsMap = AdminAction.getTableDescMap(tableName);
                        }
                        String zColumnName = "";
                        ArrayList columnNames = (ArrayList) index_Col_Det.get(indexName);
                        // At most 16 columns go into the recreated index. An index over 20 columns
                        // is recreated over its first 16 only.
                        int maxColsSize = (columnNames.size() < 16) ? columnNames.size() : 16;
                        for (int i = 0; i < maxColsSize; i++) {
                            zColumnName += ((zColumnName.equals(""))) ? "`" + (String) columnNames.get(i) + "`" : ",`" + (String) columnNames.get(i) + "`";
                            if (colsMap.containsKey(columnNames.get(i))) {
                                // This is a substring match, so any type containing "text" gets
                                // the prefix key length. A text column notes becomes `notes`(n),
                                // where n comes from getTextColumnIndexKeyLength. Columns absent
                                // from colsMap get no length.
                                if (colsMap.get(columnNames.get(i)).contains("text")) {
                                    zColumnName += "(" + AdminAction.getTextColumnIndexKeyLength() + ")";
                                }
                            }
                        }
                        String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", (String) indexName}, {"ZTABNAME", tableName}, {"ZCOLNAME", zColumnName}}, true);
                        // The new transaction suspends any current one, so the index creation is
                        // not part of the caller's transaction.
                        SQLQueryAPI.executeUpdate(createIndexQuery, new RptSQLAdapter(tableId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    }
                }
            } catch (Exception ex) {
                // Failures are logged and not rethrown. One failing index also stops the remaining
                // indexes in the loop.
                logger.log(Level.SEVERE, "Error while creation of indexes", ex);
            }
        }

    }
    
    /**
     * Appends one type-7 entry per related column of the PII-changed columns to the caller's list,
     * then runs the migration only if the list has entries.
     */
    public static void checkAndUpadatePIIandNewDateMig(ZDBRequest request, long dbId, ArrayList<Object[]> configModifyFormulaAndQtList, ArrayList<Long> piiChangeColIds, boolean isContainsPiiChange){
          try {
              if(piiChangeColIds.size() > 0){
                  String sql = SQLQueryAPI.getSQLString("ZDBGetAllRelCols", null, new Object[][]{{"COLIDS", piiChangeColIds}});
                  ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                  for (int j = 0; j < list.size(); j++) {
                      Object[] arr = (Object[]) list.get(j);
                      Object[] dd = new Object[4];
                      dd[0] = 7;
                      dd[1] = arr[0];
                      dd[2] = arr[1];
                      dd[3] = arr[2];
                      configModifyFormulaAndQtList.add(dd);
                  }
              }
              if (configModifyFormulaAndQtList.size() > 0) {
                  dateNewDatatypechangeMigSaveQTandFormula(request, dbId, configModifyFormulaAndQtList, piiChangeColIds, isContainsPiiChange);
              }              
          } catch (Exception e) {
              // ZDBException is thrown without a throws clause, so it is unchecked. Every failure
              // here reaches the caller as UNEXPECTED_ERROR.
              throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, e);
          }
    }
    
    /**
     * Slot 1 of each entry is a column id for types 5 and 7 and a query-table object id for type
     * 6. Type-7 entries also carry the table object id in slot 2 and the column whose encryption
     * state is checked in slot 3.
     */
    public static void dateNewDatatypechangeMigSaveQTandFormula(ZDBRequest request, long dbId, ArrayList<Object[]> configModifyFormulaAndQtList, ArrayList<Long> piiChangeColIds, boolean isContainsPiiChange){
        try {
            ArrayList<Object[]> refAndDerColIds = new ArrayList<>();
            // Entry types: 5 = formula column, 6 = query table, 7 = PII change of a column
            for (int i = 0; i < configModifyFormulaAndQtList.size(); i++) {
                Object[] obj = configModifyFormulaAndQtList.get(i);
                if(obj[0].equals(5)){
                    try {
                    String dataQuery = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][]{{"REFCOLS", obj[1].toString()}});
                    Object[] data = SQLQueryAPI.getFirstResultAsArray(dataQuery, null);
                    if (data != null) {
                        ZDBCustomFormula.addDerivedField((Long)data[0], data[1].toString(), data[2].toString(), (Long)obj[1], request, null, false, false, false, true);
                    }
                    String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][]{{"REFCOLS", obj[1].toString()}});
                    ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                    for (int j = 0; j < list.size(); j++) {
                        if(refAndDerColIds != null){
                            Object[] arr = (Object[]) list.get(j);
                            Object[] dd = new Object[2];
                            dd[0] = 5;
                            dd[1] = arr[0];
                            refAndDerColIds.add(dd);
                        }
                    }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Date to Date As Date migration formula column  errored  formulacolid = {0}", (Long)obj[1]);
                        // Formula failures are swallowed only when the request attribute
                        // ISDATEASDATEMIG equals "TRUE". Otherwise the first failure ends the
                        // whole run as UNEXPECTED_ERROR.
                        if(request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE")){
                            throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, ex);
                        }
                    }
                }else if(obj[0].equals(6)){
                    // Query-table entries are skipped entirely when the run carries a PII change.
                    // Those tables are flagged after the loop through piiChangeColIds instead.
                    if(!isContainsPiiChange){
                        if("true".equals(ZDBGlobalSettings.get("zdb.dateasdate.resave.qtinsameflow","true"))) {
                            try {
                                String qry = SQLQueryAPI.getSQLString("QtStatusFlagCheck", new Object[][]{{"OBJID", (Long)obj[1]}});
                                Object[] qtStatusFlags = SQLQueryAPI.getFirstResultAsArray(qry, new RptSQLAdapter((Long)obj[1]));
                                int qtStatusFlag = (Integer) qtStatusFlags[0];
                                // Status 2 sends the table to the pregen queue for a later resave.
                                // Any other status resaves it here, within this request.
                                if(qtStatusFlag != 2){
                                    String userSqlquery = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", new Object[][]{{"OBJID", (Long)obj[1]}});
                                    Object[] result = SQLQueryAPI.getFirstResultAsArray(userSqlquery, null);
                                    // Set on the shared request, so it stays in place for all
                                    // later steps that use this request.
                                    request.setAttribute("QUERYTABLE_RESAVE_ALLOW_WITHOUTDATA", true);
                                    ZohoDBConversion zDbConv = new ZohoDBConversion(request, dbId);
                                    zDbConv.objId = (Long) obj[1];
                                    Object viewDet1[] = ZDBCacheAPI.getConfig((Long)obj[1], request).viewDet;
                                    zDbConv.maxExecTime = (Long) viewDet1[22];
                                    zDbConv.genViewCols = true;
                                    zDbConv.throwErrorIfDupColPresentMultiTable = false;
                                    // The setting defaults to "true". Only an explicit other value
                                    // switches to the full edit-design task.
                                    if("true".equals(ZDBGlobalSettings.get("zdb.dateasdate.update.convqueryonly","true"))){
                                        zDbConv.updateConvQueryOnly((String)result[0], (Long)obj[1]);
                                    }else {
                                        MultiThreadDDLExecutor.checkAndExecuteTask(new EditDesignTask(zDbConv, (Long) obj[1], (String) result[0], request), 0);
                                    }
                                }else{
                                    ArrayList<Long> dependentQueryTblIds = new ArrayList<>();
                                    dependentQueryTblIds.add((Long)obj[1]);
                                    long clusterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
                                    JSONObject json = new JSONObject();
                                    json.put("OBJIDS",dependentQueryTblIds);
                                    json.put("DBID", dbId);
                                    json.put("ZUID",ZDBSecurityAPI.getDBOwnerZUID(dbId,request));
                                    json.put("ISMIGRATION", false);
                                    json.put("DISABLE_COLDB_VALIDATION_IF_NEEDED", true);
                                    PregenUtil.addToPregenQueue(13, clusterId, json.toString(), System.currentTimeMillis()); 
                                }
                            } catch (Exception ex) {
                                logger.log(Level.INFO, "Date to Date As Date migration querytable resave flow or updateConvQueryOnly flow errored querytable objid={0}", (Long)obj[1]);
                                // A failed inline resave or queueing marks the table with the same
                                // status update used when the same-flow setting is off, and
                                // processing continues.
                                String sql = SQLQueryAPI.getSQLString("UpdateQtStatusFlag", new Object[][]{{"OBJID", (Long)obj[1]}});
                                SQLQueryAPI.executeUpdate(sql, null);
                            }                              
                        } else {
                            String sql = SQLQueryAPI.getSQLString("UpdateQtStatusFlag", new Object[][]{{"OBJID", (Long)obj[1]}});
                            SQLQueryAPI.executeUpdate(sql, null);                      
                        }
                    }
                }else if(obj[0].equals(7)){
                    if(!(piiChangeColIds.size()==0)){
                        String checkUpdateEncryptColQry = SQLQueryAPI.getSQLString("ZDBColEncryptedCheck", new Object[][]{{"COLID", obj[3]}});
                        // The result is cast straight to boolean, so the query must return a
                        // non-null boolean value. The column's ISPII flag is then set to it.
                        boolean countEncryptCol = (boolean) SQLQueryAPI.getFirstValue(checkUpdateEncryptColQry, null);
                        SQLQueryAPI.executeUpdate("ZDBUpdateColumnIsPII", new Object[][]{{"COLID", obj[1]},{"ISPII", countEncryptCol}},null);
                        SQLQueryAPI.executeUpdate("ZDBUpdateTableTocheckEncyption", new Object[][]{{"OBJID", obj[2]}},null);
                        String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][]{{"REFCOLS", obj[1].toString()}});
                        ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                        for (int j = 0; j < list.size(); j++) {
                            if(refAndDerColIds != null){
                            Object[] arr = (Object[]) list.get(j);
                            Object[] dd = new Object[2];
                            dd[0] = 5;
                            dd[1] = arr[0];
                            refAndDerColIds.add(dd);
                            }
                        }
                        // The current column joins piiChangeColIds before the related-column
                        // lookup, and that list is passed into the query. It is also the caller's
                        // list, so the caller sees the additions.
                        piiChangeColIds.add((Long)obj[1]);
                        sql = SQLQueryAPI.getSQLString("ZDBGetAllRelCol", new Object[][]{{"REFCOL", obj[1].toString()},{"COLIDS", piiChangeColIds}});
                        list = SQLQueryAPI.getAsListOfArray(sql, null);
                        for (int k = 0; k < list.size(); k++) {
                            if(refAndDerColIds != null){
                                Object[] arr = (Object[]) list.get(k);
                                Object[] dd = new Object[4];
                                dd[0] = 7;
                                dd[1] = arr[0];
                                dd[2] = arr[1];
                                // Slot 3 of a new type-7 entry holds the current column, so the
                                // next pass reads the encryption state from this column rather
                                // than from the dependent itself.
                                dd[3] = obj[1];
                                refAndDerColIds.add(dd);
                            }
                        }
                    }
                } 
            }
            if(piiChangeColIds.size() > 0){
                ArrayList<Long> objIds = new ArrayList<>();
                // The query tables using any PII-changed column are passed to
                // fetchAllChildQueryTableDetails and then all marked through
                // UpdateQtStatusFlagForObjIds.
                String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTblIds", new Object[][]{{"COLIDS", piiChangeColIds.toArray()}});
                objIds = SQLQueryAPI.getAsList(sql, 1, null);
                if(objIds.size() > 0){
                    ZDBDataAPI.fetchAllChildQueryTableDetails(objIds, null, true);
                    Long qIds[] = new Long[objIds.size()];
                    objIds.toArray(qIds);
                    String resaveQryTbl = SQLQueryAPI.getSQLString("UpdateQtStatusFlagForObjIds", new Object[][]{{"QRYTBLIDS",qIds}},false);
                    SQLQueryAPI.executeUpdate(resaveQryTbl, null); 
                }
            }
            if(refAndDerColIds.size() > 0){
                // Each pass handles one generation of dependents: the formula columns and related
                // columns found in this pass go to a recursive call, which stops only when a pass
                // finds none. piiChangeColIds is shared across passes and keeps growing, so the
                // query-table flag update above runs again for the accumulated set on every pass.
                dateNewDatatypechangeMigSaveQTandFormula(request, dbId, refAndDerColIds, piiChangeColIds, isContainsPiiChange);
            }
        }catch (Exception e) {
              throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, e);
          }
    }
}
