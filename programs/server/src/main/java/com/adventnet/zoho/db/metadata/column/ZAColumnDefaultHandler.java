/*
 * Changes a column's default value in three steps. performPreChecks refuses a default-only update
 * on an autonumber column. prepareMeta writes the new default into the column's ColumnDetails row
 * in the shared data object. assembleQuery passes the change map to the database query provider.
 * The static getDefaultValueForCol resolves a column's effective default, preferring the request's
 * DEFAULT and falling back to the cached view configuration.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.QueryProviderFactory;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAColumnDefaultHandler extends ColumnProperties{
	
	WritableDataObject tableDataObject;
	Long tableObjId;
	ZDBRequest request;
	HashMap columnChangeMap;
	private static Logger logger = Logger.getLogger(ZAColumnDefaultHandler.class.getName());
	
	public ZAColumnDefaultHandler(WritableDataObject tableDataObject, Long tableObjId, ZDBRequest request,
			HashMap columnChangeMap) {
		this.tableDataObject=tableDataObject;
		this.tableObjId=tableObjId;
		this.request=request;
		this.columnChangeMap=columnChangeMap;
	}

	@Override
	public void performPreChecks() throws Exception{
		try {
			if (columnChangeMap.get("ACTION").toString().equalsIgnoreCase("UPDATE")) {
				// An autonumber column may take a default only when the same request also changes
				// its sub-type (NEWSUBTYPE present); otherwise the update fails.
				if (((Long) columnChangeMap.get("OLDSUBTYPE")).longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
					if (!columnChangeMap.containsKey("NEWSUBTYPE")) {
						throw new ZDBException(ZDBMetaDataErrorCodes.USER_PK_DEFAULT_VALUE_ADDITION, new Object[0], null);
					}
	            }
			}
		}catch(Exception ex){
			String exceptionInfo = "#$# EDCA-Exception Column Default Pre Check:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);		
		}
	}
	
	@Override
	public void prepareMeta() throws Exception{
		try {
			Long columnId = (Long) this.columnChangeMap.get("COLUMN_ID");
            Row columnDetailsRow = ZDBMetaDataUtil.getTableRowFromName(this.tableDataObject, "ColumnDetails", columnId);
			// A null DEFAULT is stored as null, which clears the column's existing default.
			String defaultVal = this.columnChangeMap.get("DEFAULT") == null ? null : this.columnChangeMap.get("DEFAULT").toString();
            columnDetailsRow.set(9, defaultVal);
            tableDataObject.updateRow(columnDetailsRow);
		}catch(Exception ex){
			String exceptionInfo = "#$# EDCA-Exception Column Default Meta Set:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);		
		}
	}
	
	@Override
	public String assembleQuery() throws Exception{
		return QueryProviderFactory.getQueryProviderForDb().generateQueryForDefaultChange(this.columnChangeMap);
	}
	
	public static String getDefaultValueForCol(HashMap colChangeMap,Long viewId,ZDBRequest request){
		String defaultValue = null;
	    try
	    {
	      // A DEFAULT key in the request takes precedence over the cached value, even when the
	      // column already has a stored default.
	      if (colChangeMap.containsKey("DEFAULT")) {
	        return colChangeMap.get("DEFAULT").toString();
	      }
	      Long colId = (Long)colChangeMap.get("COLUMN_ID");
	      // Falls back to element 13 of the column's cached view entry; if that is null, the
	      // method returns null.
	      Object defVal = ZDBCacheAPI.getConfig(viewId, request).viewColsMap.get(colId)[13];
	      if (defVal != null) {
	        defaultValue = defVal.toString();
	      }
	      return defaultValue;
	    }
	    catch (Exception ex)
	    {
	      // Any failure is logged with the column name and rethrown as an INTERNAL_SERVER_ERROR
	      // ZDBException that keeps the cause.
	      logger.log(Level.SEVERE, "#$# EDCA-Exception occurred getting default value for Column:" + colChangeMap.get("COLUMN_NAME").toString(), ex);
	      throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, ex);
	    }
	}
}
