/*
 * Records a column's PII flag in the table's in-memory metadata and keeps the table-level
 * encryption flag in step with it. That table flag sits at ZDBTable index 4, and the per-column
 * flag sits at ZDBColumn index 17. The class then yields the database statement that encrypts or
 * decrypts the table. prepareMeta must run before assembleQuery, because it sets
 * needAlterForEncryption and needAlterForDecryption, which assembleQuery reads. Both methods and
 * tableContainsSecureCols work on the shared tableDataObject, while the change map supplies the
 * "PII", "COLUMN_ID", "ACTION", "FORMULAQTLIST" and "COLUMN_NAME" entries.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.QueryProviderFactory;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class ZAColumnSecureInfoHandler extends ColumnProperties
{

    WritableDataObject tableDataObject;
    Long tableObjId;
    ZDBRequest request;
    HashMap columnChangeMap;
    /**
     * Set to true only when prepareMeta turns the table flag from false to true; assembleQuery
     * then returns the encryption query.
     */
    Boolean needAlterForEncryption = false;
    /**
     * Set to true only when prepareMeta moves the table flag from true to false. assembleQuery
     * then returns the decryption query.
     */
    Boolean needAlterForDecryption = false;

    private static Logger logger = Logger.getLogger(ZAColumnSecureInfoHandler.class.getName());
    
    public ZAColumnSecureInfoHandler(WritableDataObject tableDataObject,Long tableObjId,ZDBRequest request,HashMap columnChangeMap)
    {
        this.tableDataObject = tableDataObject;
        this.tableObjId = tableObjId;
        this.request = request;
        this.columnChangeMap = columnChangeMap;
    }

    @Override
    public void performPreChecks() throws Exception
    {

    }

    @Override
    public void prepareMeta() throws Exception
    {
        try
        {
            // Any value other than a case-insensitive "true" gives false; a missing "PII" entry
            // throws here and ends in the catch below.
            Boolean isPII = Boolean.parseBoolean(columnChangeMap.get("PII").toString());
            Row zdbColumnRow = ZDBMetaDataUtil.getTableRowFromName(tableDataObject, "ZDBColumn", (Long) columnChangeMap.get("COLUMN_ID"));
            zdbColumnRow.set(17, isPII);
            // The column row is updated before tableContainsSecureCols runs below, so a column
            // that is being unflagged no longer counts as secure.
            tableDataObject.updateRow(zdbColumnRow);

            Boolean isEncryptedTable;
            Row zdbTableRow = ZDBMetaDataUtil.getTableRowFromName(tableDataObject, "ZDBTable", tableObjId);
            if(isPII)
            {
                // table encryption checks
                isEncryptedTable = (Boolean) zdbTableRow.get(4);
                // Example: the first PII column on an unflagged table sets the flag and
                // needAlterForEncryption; a second PII column finds the flag already true and
                // changes neither, so it gets no query.
                if(!isEncryptedTable)
                {
                    zdbTableRow.set(4, true);
                    tableDataObject.updateRow(zdbTableRow);
                    this.needAlterForEncryption = true;
                }
            }
            else if(!tableContainsSecureCols())
            {
                // table encryption checks as well here
                this.needAlterForDecryption = Boolean.TRUE.equals(zdbTableRow.get(4));
                zdbTableRow.set(4, false);
                tableDataObject.updateRow(zdbTableRow);
            }

            // For an update of a formula column, an entry of 5 and the column id is appended to
            // the caller's list; the list is changed in place, so the put stores the same
            // reference back.
            if (columnChangeMap.get("ACTION").toString().equalsIgnoreCase("UPDATE") && zdbColumnRow.get("FORMULA") != null)
            {
                ArrayList<Object[]> formulaQTList = (ArrayList<Object[]>) columnChangeMap.get("FORMULAQTLIST");
                if (formulaQTList != null)
                {
                    Object[] dd = {5, (Long) columnChangeMap.get("COLUMN_ID") };
                    formulaQTList.add(dd);
                    columnChangeMap.put("FORMULAQTLIST", formulaQTList);
                }
            }
        }
        catch (Exception ex)
        {
            String exceptionInfo ="#$# EDCA-Exception Column PII Meta Set:" +columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex,exceptionInfo);

			// The column name is reported with the error first; the caller then receives an
			// internal server error that wraps the cause.
			throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, ex);
        }
        
    }

    @Override
    public String assembleQuery() throws Exception
    {
        // The result is "" when the feature is disabled, when PII is set on a table that was
        // already flagged, when other PII columns remain, or when the database has no table
        // encryption clause (PostgreSQL).
        Boolean isPII = Boolean.parseBoolean(columnChangeMap.get("PII").toString());

        // With this switch off no statement is produced, although prepareMeta has already changed
        // the flags in tableDataObject.
        if (ZDBGeneralUtil.isPiiColDBSupportEnable())
        {
            if(isPII)
            {
                if(needAlterForEncryption)
                {
                    return QueryProviderFactory.getQueryProviderForDb().generateQueryForTabEncryption();
                }
            }
            else
            {
                // The decryption query is returned only when no flagged column is left and the
                // table flag was set before.
                if(needAlterForDecryption && !tableContainsSecureCols())
                {
                    return QueryProviderFactory.getQueryProviderForDb().generateQueryForTabDecryption();
                }
            }
        }
        return "";
       
    }

        
    /**
     * Reports whether any ZDBColumn row in tableDataObject holds true at index 17; on an exception
     * the error is reported and false is returned.
     */
    public Boolean tableContainsSecureCols() throws Exception
    {
        Boolean hasSecureCols = false;
        try
        {
            Criteria cr = new Criteria(new Column("ZDBColumn",17),true,0);
            Iterator colItr = this.tableDataObject.getRows("ZDBColumn",cr);
            hasSecureCols = colItr.hasNext(); 
        }
        catch (Exception ex)
        {
            String exceptionInfo = "#$# EDCA-Exception PII, Table Contains Secure Cols Check :" +columnChangeMap.get("COLUMN_NAME").toString();
            ZDBCommonExceptionAPI.handleColumnRelatedException(ex,exceptionInfo);
        }
        return hasSecureCols;
    }
    
}
