package com.adventnet.zoho.db.metadata.column;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.QueryProviderFactory;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.HashMap;

/**
 * Makes a column mandatory (NOT NULL) or optional, as MANDATORY ("true" or "false") in
 * columnChangeMap says, like the other column handlers.
 */
public class ZAColumnMandatoryHandler extends ColumnProperties {

	WritableDataObject tableDataObject;
	Long tableObjId;
	ZDBRequest request;
	HashMap columnChangeMap;

	public ZAColumnMandatoryHandler(WritableDataObject tableDataObject, Long tableObjId, ZDBRequest request, HashMap columnChangeMap) {
		this.tableDataObject = tableDataObject;
		this.tableObjId = tableObjId;
		this.request = request;
		this.columnChangeMap = columnChangeMap;
	}

	/** Nothing to check before the change; the data store refuses NOT NULL on a column holding nulls. */
	@Override
	public void performPreChecks() throws Exception {
		return;
	}

	/** Records in the column's details row whether it may hold nulls. */
	@Override
	public void prepareMeta() throws Exception {
		try {
			Row columnDetailsRow = ZDBMetaDataUtil.getTableRowFromName(this.tableDataObject, "ColumnDetails", (Long) this.columnChangeMap.get("COLUMN_ID"));
			boolean mandatory = Boolean.parseBoolean(this.columnChangeMap.get("MANDATORY").toString());
			columnDetailsRow.set("ISNULLABLE", !mandatory);
			tableDataObject.updateRow(columnDetailsRow);
		} catch (Exception ex) {
			String exceptionInfo = "#$# EDCA-Exception Column Mandatory Meta Set:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);
		}
	}

	@Override
	public String assembleQuery() throws Exception {
		return QueryProviderFactory.getQueryProviderForDb().generateQueryForMandatoryChange(this.columnChangeMap);
	}
}
