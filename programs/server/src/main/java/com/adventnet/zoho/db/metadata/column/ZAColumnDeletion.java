package com.adventnet.zoho.db.metadata.column;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.QueryProviderFactory;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.zoho.bi.database.table.column.ColumnOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the deletion of a column from the underlying table.
 */
public class ZAColumnDeletion extends ColumnOperations {

   HashMap columnChangeMap;
   WritableDataObject tableDataObject;
   Long tableObjId;
   ZDBRequest request;
   private static final Logger LOGGER = Logger.getLogger( ZAColumnDeletion.class.getName() );


    /**
     * This const methid handles the column deletion
     * @param tableDataObject is the WDObj
     * @param tableObjId  id of the table
     * @param request  the ZDBRequest param
     * @param columnChangeMap  input Request map
     */ 
    public ZAColumnDeletion(final WritableDataObject tableDataObject, final Long tableObjId, final ZDBRequest request, final HashMap columnChangeMap) {
        this.tableDataObject = tableDataObject;
        this.tableObjId = tableObjId;
        this.request = request;
        this.columnChangeMap = columnChangeMap;
    }

    /**
     * Checks for last col deletions and handles the prechecks related to the same
     * @throws Exception Throws errcode incase of errors
     */ 
    @Override
    public void performPreChecks() throws Exception {
        try {
            Long colId = (Long)this.columnChangeMap.get("COLUMN_ID");
            LOGGER.log(Level.INFO, "#$# EDCA Info Column Delete PreCheck for Column:${0}", colId);
            // REFERRORS is set before any check that can throw, so processEditDesignCall always
            // finds the key when it reads it.
            this.columnChangeMap.put("REFERRORS", false);
            // The last-column check runs before the filter and reference checks. Either check
            // aborts by throwing a ZDBException.
            this.checkAndThrowIfLastCol(colId);
            checkAndThrowIfUsedInFilterCriteria(colId);
            HashMap<String , ArrayList> refDataMap = new HashMap<String , ArrayList>();
            ArrayList<Object[]> formulaAndQtList = new ArrayList<Object[]>();
            //check ref Errors
            String refCheckInfo = DesignViewController.checkReferences(colId, request, refDataMap, false , false ,false ,true, formulaAndQtList);
            // Drill-down references are appended to any other reference text, so a column
            // referenced in both ways reports both.
            String drillRef = DesignViewController.getDrillReference(colId, tableObjId, request, false);
            if(drillRef != null) {
                refCheckInfo = (refCheckInfo != null)?  refCheckInfo + drillRef : drillRef;
            }
            if(refCheckInfo != null) {
               // Wraps the text as ['id',[FIELDNAME],'escaped text'], with [FIELDNAME] kept as
               // literal text. For id 42 and text x this gives ['42',[FIELDNAME],'x'].
               refCheckInfo = "['"+this.columnChangeMap.get("COLUMN_ID").toString()+"',[FIELDNAME],'"+JSUtil.getEscapedString(refCheckInfo)+"']";
                this.columnChangeMap.put("REFERENCE_INFO", refCheckInfo);
                // A true value makes processEditDesignCall skip prepareMeta and the alter query,
                // so the column's metadata stays unchanged.
                this.columnChangeMap.put("REFERRORS", true);
                
            }
            if(!formulaAndQtList.isEmpty()) {
                this.columnChangeMap.put("FORMULAQTLIST", formulaAndQtList);
            }
           
        } catch(Exception ex) {
            // COLUMN_NAME must be in the map. Otherwise building this message throws a
            // NullPointerException inside the catch.
            String exceptionInfo = "#$# EDCA-Exception Delete Column  Pre Checks:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
       
    }

    /**
     * Sets metadata changes for the particular column, such as IS_DELETED
     * @throws Exception Throws errcode in case of errors
     */
    @Override
    public void prepareMeta() throws Exception {
        try {
            Long colId = (Long)this.columnChangeMap.get("COLUMN_ID");
            Row columnDetailsRow = this.tableDataObject.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId, 0));
            Row zdbColumnRow = this.tableDataObject.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), colId, 0));
            ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, request);
            final Object[] columnDetails = vc.viewColsMap.get(colId);
            // The reference is removed only when slot 60 of the cached column entry equals RELCOL.
            // A null slot skips the removal.
            if((columnDetails)[60] !=null && Long.parseLong(columnDetails[60].toString()) == ZDBUserDefinedTypeAPI.RELCOL.longValue()){
                ZDBMetaDataUtil.removeReference(this.tableDataObject, columnDetailsRow, zdbColumnRow, null,null, this.request , (String)vc.viewDet[0],1, false, false);
            }
            // TABLENAME and ISUNIQUE go into the map that assembleQuery hands to the query
            // provider, so prepareMeta must run first.
            columnChangeMap.put("TABLENAME",(String)vc.viewDet[0]);
            // Slot 6 is read before it may be cleared on SAS below, so ISUNIQUE keeps the value it
            // had before deletion. A null value counts as false.
            Object isUnique = columnDetailsRow.get(6);
            columnChangeMap.put("ISUNIQUE",(isUnique != null) ? (boolean)isUnique : false);
            // Setting status 0 takes this column out of the active rows that
            // checkAndThrowIfLastCol counts.
            zdbColumnRow.set(3, Integer.valueOf(0));
            columnDetailsRow.set(5, Boolean.valueOf(true));
            if(PersistenceInitializer.onSAS()) {
                columnDetailsRow.set(6, Boolean.valueOf(false));
            }
            columnDetailsRow.set(9, null);
            // Both rows are changed only in tableDataObject. Nothing here writes them to the
            // database.
            this.tableDataObject.updateRow(columnDetailsRow);
            this.tableDataObject.updateRow(zdbColumnRow);
        
        } catch(Exception ex) {
            String exceptionInfo =  "#$# EDCA-Exception Delete Column PrepareMeta For Column:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
    }

    /**
     * Sets up the alter query for the altering the table based on the impl for the particular type of column.
     * @throws Exception Throws errcode in case of errors
     */
    @Override
    public String assembleQuery() throws Exception {
        return QueryProviderFactory.getQueryProviderForDb().generateQueryForColDeletion(this.columnChangeMap);
    }

    /**
     *  Runs the deletion process when the call type is EDIT_DESIGN; other call types are ignored
     * @param callType is a string that indicates the type of call being made
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public void process(String callType) throws Exception {
        // Call types other than EDIT_DESIGN do nothing. A null callType throws a
        // NullPointerException.
        if(callType.equals("EDIT_DESIGN")) {
            StringBuilder alterQuery = new StringBuilder();
            processEditDesignCall(alterQuery);
        }
    }

    /**
     * Function handles the process call for EDIT_DESIGN 
     * @param alterQuery StringBuilder holding alter query
     * @throws Exception Throws errcode in case of errors
     */ 
    public void processEditDesignCall(StringBuilder alterQuery) throws Exception {
        this.performPreChecks();
        String referrorsVar = this.columnChangeMap.get("REFERRORS").toString();
        if(referrorsVar.equalsIgnoreCase("false")) {
            this.prepareMeta();
            alterQuery.append(this.assembleQuery());
            // ALTER_QUERY is stored as the StringBuilder, not as a String.
            this.columnChangeMap.put("ALTER_QUERY",alterQuery);
        }
    }

    /**
     * No post checks are needed for column deletion.
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public void performPostChecks() throws Exception {
        return;
    }

  
 /**
     * checks whether the column is present in filter criteria and throws an error unless the check is skipped by the request.
     * @param colId is the id of the column 
     * @throws Exception ZDBException incase of errors
     */ 
 private void checkAndThrowIfUsedInFilterCriteria(Long colId) throws Exception {
    
    // The parameter defaults to true, so the filter check runs only when the request passes false
    // explicitly.
    boolean skipFilterCriteriaCheck =  this.request.getBooleanParam("SKIPFILTERCRITERIACHECK", true);
    if(!skipFilterCriteriaCheck) {
        boolean isColumnInvolved = ZDBFilterCriteriaUtil.isColumnInvolved(colId,request);
        if(isColumnInvolved){
            throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_PRESENT_IN_FILTER_CRITERIA,null,null);
        }
    }

 }


  /**
     * Checks whether the column is the last to delete and throws error
     * @param colId is the id of the column
     * @throws Exception ZDBException incase of errors
     */ 
 private void checkAndThrowIfLastCol(Long colId) throws Exception {
    
    long activeStatus = 1;
    Criteria getActiveColCriteria = new Criteria(new Column("ZDBColumn", 3), activeStatus, 0);
    Iterator zdbColumnRowsItr = tableDataObject.getRows("ZDBColumn", getActiveColCriteria);
    Integer colCount = 0;
    // Stops once three other active columns are counted, since the result only depends on whether
    // at least two exist.
    while (zdbColumnRowsItr.hasNext() && colCount <= 2) {
        Row zdbColumnRow = (Row) zdbColumnRowsItr.next();
        Long curStatus = (Long) zdbColumnRow.get(3);
        Long curColId = (Long) zdbColumnRow.get(1);
        // The column being deleted is never counted.
        if (Objects.equals(curColId, colId)) {
            continue;
        }
        if (curStatus == activeStatus) {
            colCount++;
        }
    }

    // At least two other active columns must remain. For a table with two active columns, deleting
    // one leaves a count of 1 and throws.
    if (colCount < 2) {
        throw new ZDBException(ZDBMetaDataErrorCodes.LAST_COLUMN_DELETE,null,null,colCount);
    }

 }


}
