package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Module to handle updation of Column Details Like Name and Description
 */
public class ZAColumnDescHandler extends ColumnProperties {
    WritableDataObject tableDataObject;
    Long tableObjId;
    ZDBRequest request;
    HashMap columnChangeMap;
    private static Logger logger = Logger.getLogger(ZAColumnDescHandler.class.getName());

    /**
     * This const methid handles the certain props presnt in columnDetails row
     * @param tableDataObject is the WDObj
     * @param tableObjId  id of the table
     * @param request  the ZDBRequest param
     * @param columnChangeMap  input Request map
     */ 
    public ZAColumnDescHandler(final WritableDataObject tableDataObject, final Long tableObjId, final ZDBRequest request, final HashMap columnChangeMap) {
        this.tableDataObject = tableDataObject;
        this.tableObjId = tableObjId;
        this.request = request;
        this.columnChangeMap = columnChangeMap;
    }

    /**
     * Function will not thrown any error. Only exists here to stick to the signature 
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public void performPreChecks() throws Exception {
        return;
    }

    /**
     * sets the updated colName and Desc into the row
     * @throws Exception Throws errCode in case of errors
     */
    @Override
    public void prepareMeta() throws Exception {
        try {
            Row columnDetailsRow = ZDBMetaDataUtil.getTableRowFromName(this.tableDataObject, "ColumnDetails", (Long)this.columnChangeMap.get("COLUMN_ID"));

            // Each field is applied only when its key is present. A present key with a null value
            // stores null.
            if(this.columnChangeMap.containsKey("FIELD_NAME")) {
                String newDispName = (String)this.columnChangeMap.get("FIELD_NAME");
                columnDetailsRow.set("DISPLAY_NAME", newDispName);
                ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, request);
                // Validation runs after DISPLAY_NAME is set on the row, so it checks the new name
                // against the others in tableDataObject.
                ZDBMetaDataUtil.validateColumns(this.tableDataObject, (String)vc.viewDet[1], (Long)vc.viewDet[4], true);
           }
            if(this.columnChangeMap.containsKey("DESCRIPTION")) {
               String description = (String)this.columnChangeMap.get("DESCRIPTION");
               columnDetailsRow.set(8, description);
            }
            // The row is updated even when neither key is present.
            this.tableDataObject.updateRow(columnDetailsRow);

        } catch(Exception ex) {
            // COLUMN_NAME must be in the map. Otherwise building this message throws inside the
            // catch.
            String exceptionInfo = "#$# EDCA-Exception Column Name/Desc Meta Set:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }
    
    }

    /**
     * There is no alterquery for name and desc. Exists to stick to signature
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public String assembleQuery() throws Exception {
        return "";
    }

}
