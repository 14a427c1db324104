package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBSubDataTypes;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.HashMap;

/**
 * Module to handle updation of Column Props related to NLP
 */
public class ZAColumnNLPHandler extends ColumnProperties {
    WritableDataObject tableDataObject;
    Long tableObjId;
    ZDBRequest request;
    HashMap columnChangeMap;

    /**
     * This const methid handles the NLP props present in the ZDBColumn row
     * @param tableDataObject is the WDObj
     * @param tableObjId  id of the table
     * @param request  the ZDBRequest param
     * @param columnChangeMap  input Request map
     */ 
    public ZAColumnNLPHandler(final WritableDataObject tableDataObject, final Long tableObjId, final ZDBRequest request, final HashMap columnChangeMap) {
        this.tableDataObject = tableDataObject;
        this.tableObjId = tableObjId;
        this.request = request;
        this.columnChangeMap = columnChangeMap;
    }

    /**
     * Since there is no validation is required. Only exists here to stick to the signature 
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public void performPreChecks() throws Exception {
        return;
    }

    /**
     * sets the updated synonyms, column priority and default function into the row
     * @throws Exception Throws errCode in case of errors
     */
    @Override
    public void prepareMeta() throws Exception {
        try {
            Long columnId = (Long)this.columnChangeMap.get("COLUMN_ID");
            Row zdbColumnRow = ZDBMetaDataUtil.getTableRowFromName(this.tableDataObject, "ZDBColumn", columnId);
            if(this.columnChangeMap.containsKey("SYNONYMS")) {
                String newSynonyms = synonymsTrim((String)this.columnChangeMap.get("SYNONYMS"));
                // A value that is empty after trimming is stored as null rather than as an empty
                // string.
                zdbColumnRow.set(21,newSynonyms.length() > 0 ? newSynonyms : null);
            }
            if(this.columnChangeMap.containsKey("COLUMN_PRIORITY")) {
                // A non-numeric priority throws NumberFormatException, which goes to the exception
                // handler. Numbers outside 0 to 2 are dropped without error.
                Integer intColPriority =  Integer.parseInt(this.columnChangeMap.get("COLUMN_PRIORITY").toString());
                if(intColPriority >= 0 && intColPriority <= 2) {
                    zdbColumnRow.set(23, intColPriority);
                }
            }
            if(this.columnChangeMap.containsKey("DEFAULT_FUNCTION")) {
                String defaultFunction = (String)this.columnChangeMap.get("DEFAULT_FUNCTION");
                Long subType = (Long)zdbColumnRow.get("SUBTYPE");
                // A function that does not suit the column's SUBTYPE is dropped without error, and
                // the old value stays.
                if(ZDBSubDataTypes.isSuitableDefaultFunction(subType,defaultFunction)) {
                    zdbColumnRow.set(22,defaultFunction);
                }
            }
            this.tableDataObject.updateRow(zdbColumnRow);

        } catch(Exception ex) {
            String exceptionInfo = "#$# EDCA-Exception Column NLP Info Meta Set:"+this.columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
        }

    }

    /**
     * There is no alterquery for the NLP meta changes. Exists to stick to signature
     * @throws Exception Throws errCode in case of errors
     */ 
    @Override
    public String assembleQuery() throws Exception {
        return "";
    }

    /**
     * Splits on commas, trims each entry and drops empty ones. For example " a , ,b ," becomes
     * "a,b". A null input returns an empty string.
     */
    public static String synonymsTrim(String synonyms) {
        StringBuilder newSynonmyms = new StringBuilder();

        if (synonyms!=null) {
            String[] splitSynonyms = synonyms.split(",");
            int len = splitSynonyms.length;
            for (int i=0; i<len; i++) {
                String trimmedSynonym = splitSynonyms[i].trim();
                if (trimmedSynonym.length() > 0) {
                    // The comma is added only between kept entries, so the result never starts or
                    // ends with one.
                    if (newSynonmyms.length() > 0) {
                        newSynonmyms.append(",");
                    }
                    newSynonmyms.append(trimmedSynonym);
                }
            }
        }

        return newSynonmyms.toString();
    }

}
