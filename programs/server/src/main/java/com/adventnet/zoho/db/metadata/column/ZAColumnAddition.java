/*
 * Adds a column to a table's design by running an edit-design sequence over a shared change map.
 * process dispatches to processEditDesignCall, which runs the pre-checks, then prepareMeta, then
 * the post-checks, in that order. prepareMeta passes the same tableDataObject, tableObjId, request
 * and columnChangeMap to a chain of property handlers, each chosen by which keys the map holds. It
 * then stores the combined alter statement back into the map under ALTER_QUERY. Every stage sends
 * its exceptions to ZDBCommonExceptionAPI.handleColumnRelatedException, labelled with the stage
 * name and the map's COLUMN_NAME.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.bi.database.table.column.ColumnOperations;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.HashMap;

public class ZAColumnAddition extends ColumnOperations {
	  
    /**
     * Raw map of the requested column changes; it is the input to every handler and also where
     * prepareMeta leaves the assembled ALTER_QUERY.
     */
    HashMap  columnChangeMap;
    WritableDataObject tableDataObject;
    Long tableObjId;
    ZDBRequest request;

    public ZAColumnAddition(WritableDataObject tableDataObject, Long tableObjId,ZDBRequest request,HashMap columnChangeMap) {

        this.tableDataObject=tableDataObject;
        this.tableObjId=tableObjId;
        this.request=request;
        this.columnChangeMap=columnChangeMap;
    }


    public void performPreChecks() throws Exception {
        try {
            ViewConfig vc= ZDBCacheAPI.getConfig(tableObjId, request);
            Object[] viewDetails = vc.viewDet;
            // System managed table cannot be modified
            if (DesignViewController.checkAndThrowIfSystemDBObj(request, tableObjId, false, null)) {
                throw new ZDBException(ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION, new Object[]{viewDetails[1]}, null);
            }
        }
        catch(Exception ex) {
            // Any failure in this block, including the error thrown above, is passed on with a
            // label naming this stage and the column, so the caller can tell which step of the
            // addition failed.
            String exceptionInfo = "#$# EDCA-Exception " + "Add Column Pre Checks" + ":" + columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }    }

    public void performPostChecks() throws Exception{
        try {
            ViewConfig vc= ZDBCacheAPI.getConfig(tableObjId, request);
            // Runs after prepareMeta has worked on tableDataObject, and validates its columns
            // against the view name in viewDet[1] and the id in viewDet[4].
            ZDBMetaDataUtil.validateColumns(tableDataObject, (String)vc.viewDet[1], (Long) vc.viewDet[4], true);
        }
        catch(Exception ex) {
            String exceptionInfo = "#$# EDCA-Exception " + "Add Column Post Checks" + ":" + columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }    
    }

    public String assembleQuery()throws Exception {
        // Returns an empty string; this operation carries its alter statement in columnChangeMap
        // instead.
        return "";
    }

    public void process(String callType) throws Exception{
        // Only "EDIT_DESIGN" triggers any work; any other callType returns without doing anything.
        if(callType.equals("EDIT_DESIGN")){
            processEditDesignCall();
        }
    }

    public void processEditDesignCall() throws Exception {
        performPreChecks();
        prepareMeta();
        performPostChecks();

    }

    public void prepareMeta() throws Exception {
        try {
            ColumnProperties colPropsObj;
            StringBuilder finalAlterQuery = new StringBuilder();

            // The datatype handler runs for every addition; the handlers below run only when their
            // key is present, in this fixed order: default, mandatory, description, NLP, then PII.
            colPropsObj = new ZAColumnDatatypeHandler(tableDataObject, tableObjId, request, columnChangeMap);
            colPropsObj.process();

            if (columnChangeMap.containsKey("DEFAULT")) {
                colPropsObj = new ZAColumnDefaultHandler(tableDataObject, tableObjId, request, columnChangeMap);
                colPropsObj.process();
            }

            if (columnChangeMap.containsKey("MANDATORY")) {
                colPropsObj = new ZAColumnMandatoryHandler(tableDataObject, tableObjId, request, columnChangeMap);
                colPropsObj.process();
            }

            if (columnChangeMap.containsKey("DESCRIPTION")) {
                colPropsObj = new ZAColumnDescHandler(tableDataObject, tableObjId, request, columnChangeMap);
                colPropsObj.process();
            }

            if (columnChangeMap.containsKey("DEFAULT_FUNCTION") || (columnChangeMap.containsKey("SYNONYMS")) || (columnChangeMap.containsKey("COLUMN_PRIORITY"))) {
                colPropsObj = new ZAColumnNLPHandler(tableDataObject, tableObjId, request, columnChangeMap);
                colPropsObj.process();
            }

            // This is read after the handlers above have run, so it reflects the map as they left
            // it; the result later replaces ALTER_QUERY as a StringBuilder, so readers of the map
            // should call toString rather than cast it to String.
            if (columnChangeMap.containsKey("ALTER_QUERY")) {
                finalAlterQuery.append(columnChangeMap.get("ALTER_QUERY"));
            }

            if (columnChangeMap.containsKey("PII")) {
                colPropsObj = new ZAColumnSecureInfoHandler(tableDataObject, tableObjId, request, columnChangeMap);
                String alterQuerySecureInfo = colPropsObj.process();
                // An empty PII result adds nothing; otherwise it is joined with a comma, so an
                // existing "ADD c INT" plus "x" gives "ADD c INT, x".
                if(alterQuerySecureInfo.length() > 0){
                    finalAlterQuery.append(", ").append(alterQuerySecureInfo);
                }
            }

            // Add the required fields to the ALTER_QUERY
            columnChangeMap.put("ALTER_QUERY", finalAlterQuery);
        }catch (Exception ex) {
            String exceptionInfo = "#$# EDCA-Exception " + "Add Column AlterQuery Prep" + ":" + columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
    }
    
}
