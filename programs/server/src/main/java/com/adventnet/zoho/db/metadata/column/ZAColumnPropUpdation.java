package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.zoho.bi.database.table.column.ColumnOperations;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Overall handler for the process of altering properties of a particular column 
 */
public class ZAColumnPropUpdation extends ColumnOperations {

    HashMap columnChangeMap;
    WritableDataObject tableDataObject;
    Long tableObjId;
    ZDBRequest request;
    
    /**
     * This const methid handles the column property updation
     * @param tableDataObject is the WDObj
     * @param tableObjId  id of the table
     * @param request  the ZDBRequest param
     * @param columnChangeMap  input Request map
     */ 
    public ZAColumnPropUpdation(final WritableDataObject tableDataObject, final Long tableObjId, final ZDBRequest request, final HashMap columnChangeMap) {
        this.tableDataObject = tableDataObject;
        this.tableObjId = tableObjId;
        this.request = request;
        this.columnChangeMap = columnChangeMap;
    }

     /**
     *  Runs the pre checks (performPreChecks) and prepares the meta and alter query (prepareMeta).
     *  The alter query is not executed here; it is left in the change map for the caller.
     * @param callType is a string that indicates the type of call being made .
     * @throws Exception Throws errCode in case of errors
     */
    @Override
    public void process(String callType) throws Exception {
        // callType is ignored, so both steps run for every call type.
        performPreChecks();
        prepareMeta();
    }

    /**
     * Checks for refError in case of DrilldownCols and formula/QT dependent columns
     * @throws Exception Throws errcode in case of errors
     */ 
    @Override
    public void performPreChecks() throws Exception {
        try {
            Long colId = (Long) this.columnChangeMap.get("COLUMN_ID");
            HashMap<String , ArrayList> refDataMap = new HashMap<String , ArrayList>();
            ArrayList<Object[]> formulaAndQtList = new ArrayList<Object[]>();
            //check ref Errors
            String refCheckInfo = DesignViewController.checkReferences(colId, request, refDataMap, false , false ,false , true, formulaAndQtList);
            // Drill-down references are checked only when LOOKUPTYPE is in the map, unlike
            // deletion, which always checks them.
            if(this.columnChangeMap.containsKey("LOOKUPTYPE")) {
                String drillRef = DesignViewController.getDrillReference(colId, tableObjId, request, false);
                if(drillRef != null) {
                    refCheckInfo = (refCheckInfo != null)?  refCheckInfo + drillRef : drillRef;
                }
            }
            if(refCheckInfo != null) {
                // Stored as raw text, with no REFERRORS flag. prepareMeta runs whether or not
                // references were found.
                this.columnChangeMap.put("REFERENCE_INFO", refCheckInfo);
            }
            if(!formulaAndQtList.isEmpty()) {
                this.columnChangeMap.put("FORMULAQTLIST" , formulaAndQtList);
            }
        } catch(Exception ex) {
            String exceptionInfo = "#$# EDCA-Exception Column Prop Update Pre Check:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
    }

    /**
     * calls the individual processes for each type of column statics like Col_datatype , Mandatory and default.
     * @throws Exception Throws errcode in case of errors
     */ 
    @Override
    public void prepareMeta() throws Exception {
        try {
            StringBuilder finalAlterQuery = new StringBuilder();
            // All handlers share columnChangeMap. Any ALTER_QUERY or DROP_INDEX_QUERY they leave
            // there is collected below, so they must run before that step.
            if(columnChangeMap.containsKey("NEWSUBTYPE")) {
                ColumnProperties colPropsUpdater = new ZAColumnDatatypeHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);
                colPropsUpdater.process();
            }
            if(columnChangeMap.containsKey("DEFAULT")) {
                ColumnProperties colPropsUpdater = new ZAColumnDefaultHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);                
                colPropsUpdater.process();
            }
            if(columnChangeMap.containsKey("MANDATORY")) {
                ColumnProperties colPropsUpdater = new ZAColumnMandatoryHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);
                colPropsUpdater.process();
            }

            if(columnChangeMap.containsKey("FIELD_NAME") || columnChangeMap.containsKey("DESCRIPTION")) {
                ColumnProperties colPropsUpdater = new ZAColumnDescHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);
                colPropsUpdater.process();
            }

            if(columnChangeMap.containsKey("DEFAULT_FUNCTION") || columnChangeMap.containsKey("SYNONYMS") || columnChangeMap.containsKey("COLUMN_PRIORITY") ) {
                ColumnProperties colPropsUpdater = new ZAColumnNLPHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);
                colPropsUpdater.process();
            }

            if(columnChangeMap.containsKey("ALTER_QUERY")) {
                // ALTER_QUERY and DROP_INDEX_QUERY are joined with no separator. Only the
                // secure-info part is preceded by ", ".
                finalAlterQuery.append(columnChangeMap.get("ALTER_QUERY"));
            }

            if(columnChangeMap.containsKey("DROP_INDEX_QUERY")) {
                finalAlterQuery.append(columnChangeMap.get("DROP_INDEX_QUERY"));
            }
            
            if(columnChangeMap.containsKey("PII")) {
                ColumnProperties colPropsUpdater = new ZAColumnSecureInfoHandler(this.tableDataObject,this.tableObjId,this.request,this.columnChangeMap);
                // Only a non-empty result is added, so an empty return adds nothing.
                String alterQuerySecureInfo = colPropsUpdater.process();
                if(alterQuerySecureInfo.length() > 0){
                    if(finalAlterQuery.length() > 0){
                        finalAlterQuery.append(", ");
                    }
                    finalAlterQuery.append(alterQuerySecureInfo);
                }
            }
            // Overwrites any earlier ALTER_QUERY with the combined StringBuilder. The builder may
            // be empty when no handler produced a query.
            columnChangeMap.put("ALTER_QUERY", finalAlterQuery);

        } catch(Exception ex) {
            String exceptionInfo = "#$# EDCA-Exception Column Prop Update Meta Prep:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
    }

    /**
     * No post checks are needed. Only exists here to stick to the signature
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public void performPostChecks() throws Exception {
        return;
    }
    
    /**
     * Returns null. The query is built in prepareMeta and left in ALTER_QUERY.
     */
    @Override
    public String assembleQuery() throws Exception {
        return null;
    }


}
