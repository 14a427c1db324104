/*
 * Validates and applies a change of a column's sub-type, or the creation of a column with a chosen
 * sub-type. It stages metadata rows in the shared WritableDataObject and records details for the
 * DDL in the shared change map. performPreChecks validates an UPDATE against autonumber, lookup,
 * formula and view-reference rules, writing flags such as DRILLDOWN_ALLOWED and REFERRORS into the
 * map. prepareMeta then updates the existing rows or creates new ones and adds keys such as
 * ISNULLABLE, COLUMN_ID and DROPPEDINDEXES. assembleQuery passes that same map to the database
 * query provider, so those keys are present only if the earlier steps ran first. Each step routes
 * exceptions to handleColumnRelatedException with a message naming the column.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.QueryProviderFactory;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBSubDataTypes;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.zoho.bi.database.table.column.ColumnProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAColumnDatatypeHandler extends ColumnProperties{
	
	WritableDataObject tableDataObject;
	Long tableObjId;
	ZDBRequest request;
	/**
	 * Change request shared with the caller and read and written by every step; keys used here
	 * include ACTION, COLUMN_ID, COLUMN_NAME, OLDSUBTYPE, NEWSUBTYPE, FORMULAQTLIST and GEOROLE.
	 */
	HashMap columnChangeMap;
	private static final Logger LOGGER = Logger.getLogger(ZAColumnDatatypeHandler.class.getName());

	public ZAColumnDatatypeHandler(WritableDataObject tableDataObject, Long tableObjId, ZDBRequest request,
			HashMap columnChangeMap) {
		this.tableDataObject=tableDataObject;
		this.tableObjId=tableObjId;
		this.request=request;
		this.columnChangeMap=columnChangeMap;
	}
	
	@Override
	public void performPreChecks() throws Exception{
		try {
			// Only an UPDATE of an existing column is validated; any other action skips every
			// check and goes straight to metadata creation.
			if (columnChangeMap.get("ACTION").toString().equalsIgnoreCase("UPDATE")) 
            {
              Long    colId = (Long) columnChangeMap.get("COLUMN_ID");
              Long    oldSubType = (Long) columnChangeMap.get("OLDSUBTYPE");
              Long    newSubType = (Long) columnChangeMap.get("NEWSUBTYPE");
              String colName = (String) columnChangeMap.get("COLUMN_NAME");
              LOGGER.log(Level.INFO, "#$# EDCA Info DataType Change PreCheck Column ID:${0}", new Object[]
			        { colId });
              LOGGER.log(Level.INFO, "#$# EDCA Info Old DataType:${0}", new Object[]
			        { ZDBUserDefinedTypeAPI.getSubTypeDispName(oldSubType) });
              LOGGER.log(Level.INFO, "#$# EDCA Info New DataType:${0}", new Object[]
			        { ZDBUserDefinedTypeAPI.getSubTypeDispName(newSubType) });
              // Element 0 of the cached view details is used as the table name for the duplicate
              // and null check below.
              ViewConfig viewConfig = ZDBCacheAPI.getConfig(tableObjId, request);
              String     tableName = (String) viewConfig.viewDet[0];
              Boolean    allowConversion = true;
              // Stored in the map rather than acted on here, so code that reads the map later can
              // see whether drill-down still works after the change.
              columnChangeMap.put("DRILLDOWN_ALLOWED", DrillDownUtil.checkDrillDownFlowAllowed(oldSubType, newSubType));
              // A column can become AUTO_NUMBER only from NUMBER or POSITIVE_NUMBER; any other
              // source type fails with that type's display name in the error.
              if (newSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())
              {
                if ((oldSubType.longValue() != ZDBUserDefinedTypeAPI.NUMBER.longValue()) && (oldSubType.longValue() != ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()))
                {
                  String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(oldSubType);
                  throw new ZDBException(ZDBMetaDataErrorCodes.DATATYPE_NOT_COMPATIBLE_TO_AUTONUMBER, new Object[]
			            { srcSubType }, null);
                }
                // After the source type passes, the column's existing data is checked for
                // duplicates and nulls before the conversion goes on.
                ImportDataController.uniqueColsDuplicateAndNullCheck(colName, tableName, true, null);
              }
              // Result drives two branches below: whether a lookup column is checked against its
              // parent, and whether views and formulas that use the column block the change.
              allowConversion = ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubType, newSubType);
              // A lookup check runs only for a lookup column (LOOKUPTYPE present) that has no
              // REFERENCE_INFO, or whose conversion is allowed despite such references.
              if (((!columnChangeMap.containsKey("REFERENCE_INFO")) || allowConversion.booleanValue()) && (columnChangeMap.containsKey("LOOKUPTYPE")))
              {
                Object[] rfColDetails = ZDBMetaDataUtil.getColDetails((Long)columnChangeMap.get("PARENTLOOKUPCOLID"));
                // Element 2 of the parent column's details is taken as its sub-type; the new
                // sub-type must be lookup-compatible with it or the change fails.
                int parentSubType = ((Long)rfColDetails[2]).intValue();
                if (!DesignViewController.isLookupAllowed(newSubType.intValue(), parentSubType)){
                  throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION, new Object[]{
                		  ZDBUserDefinedTypeAPI.getSubTypeDispName(newSubType) ,ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) rfColDetails[2])}, null);
                }
                  
              }
              // When the conversion is not allowed while the column is in use, a formula defined
              // on the column blocks it outright, but view references only flag it.
              if (!allowConversion){
                if (viewConfig.getCustomFormulaConfig(colId) != null){
                  throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_ONTHEFLY_DATATYPE_CHANGE_INVALID);
                }
                if (columnChangeMap.containsKey("REFERENCE_INFO")){
                  String refCheckInfo = (String)columnChangeMap.get("REFERENCE_INFO");
                  // Wraps the reference text as a script-style array. For example, COLUMN_ID 42
                  // with info abc becomes ['42',[DATATYPE],'abc'], with the info escaped so that
                  // quotes cannot break the literal.
                  refCheckInfo = "['" + columnChangeMap.get("COLUMN_ID").toString() + "',[DATATYPE],'" + JSUtil.getEscapedString(refCheckInfo) + "']";
                  columnChangeMap.put("REFERENCE_INFO", refCheckInfo);
                  columnChangeMap.put("REFERRORS", Boolean.valueOf(true));
                }
              }
            }
		} catch (Exception ex) {
			String exceptionInfo = "#$# EDCA-Exception Column Datatype Pre Check:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);		
		}
	}
	
	
	@Override
	public void prepareMeta() throws Exception{
		try {
			HashMap<Long, Row> columnDetailsRowMap = new HashMap<Long, Row>();
			HashMap<Long, Row> zdbColumnRowMap = new HashMap<Long, Row>();
			HashMap<Long, Row> zdbViewColumnRowMap = new HashMap<Long, Row>();
			// Indexes the rows of the table data object by column id in three maps, one for each
			// metadata table, so the changed column's rows can be fetched directly.
			ZDBMetaDataUtil.createColRowMap(tableDataObject, columnDetailsRowMap, zdbColumnRowMap, zdbViewColumnRowMap);
			// Empty placeholders; for a new column setNewDatatypeDetails builds its own rows and
			// discards these.
			Row columnDetailsRow = new Row();
			Row zdbColumnRow = new Row();
			Row zdbViewColumnRow = new Row();
			if (this.columnChangeMap.get("ACTION").toString().equalsIgnoreCase("UPDATE")) 
            {
				Long oldSubType = (Long) this.columnChangeMap.get("OLDSUBTYPE");
				Long newSubType = (Long) this.columnChangeMap.get("NEWSUBTYPE");
				Long colId = (Long) this.columnChangeMap.get("COLUMN_ID");
				columnDetailsRow = columnDetailsRowMap.get(colId);
				zdbColumnRow = zdbColumnRowMap.get(colId);
				zdbViewColumnRow = zdbViewColumnRowMap.get(colId);
				// Switching between DATE and DATE_AS_DATE on a formula column appends an entry {5,
				// colId} to FORMULAQTLIST. The map must already hold that list, or the add fails.
				if (((oldSubType.equals(ZDBUserDefinedTypeAPI.DATE)) && (newSubType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))) || ((oldSubType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && (newSubType.equals(ZDBUserDefinedTypeAPI.DATE))))
				{
					if (zdbColumnRow.get("FORMULA") != null) {
						@SuppressWarnings("unchecked")
						ArrayList<Object[]> formulaQTList = (ArrayList<Object[]>) this.columnChangeMap.get("FORMULAQTLIST");
					   	Object[] formulaEntry = new Object[2];
					   	formulaEntry[1] = colId;
					   	formulaEntry[0] = Integer.valueOf(5);
					   	formulaQTList.add(formulaEntry);
					   	this.columnChangeMap.put("FORMULAQTLIST", formulaQTList); 
					}
				}
				// Outside PG builds, widening PLAIN to MULTI_LINE records the indexes that had to
				// be dropped and recreated under DROPPEDINDEXES for the query step.
				if ((!ZDBGeneralUtil.isPGBuild()) && (oldSubType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()) && (newSubType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
					this.columnChangeMap.put("DROPPEDINDEXES", ZDBMetaDataUtil.reCreateNeededIndexForTextColAlter(colId));
	            }
				updateDatatypeChangeDetails(columnDetailsRow, zdbColumnRow, zdbViewColumnRow, false);
        }
		else
			setNewDatatypeDetails(columnDetailsRow, zdbColumnRow, zdbViewColumnRow, false);
		}catch(Exception ex){
			String 	exceptionInfo = "#$# EDCA-Exception Column DataType Meta Set:" +  columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);	
		}
		
	}
	
	@Override
	public String assembleQuery() throws Exception{
		// Reads only the change map, so it reflects whatever performPreChecks and prepareMeta
		// wrote there.
		return QueryProviderFactory.getQueryProviderForDb().generateQueryForDTypeChange(this.columnChangeMap);
	}

	/**
	 * Creates and adds the metadata rows for a new column of the requested datatype
	 * 
	 * @param columnDetails
	 * @param zdbColumn
	 * @param zdbViewColumn
	 * @param isQueryTable
	 * @throws Exception
	 */

	public void setNewDatatypeDetails(Row columnDetails, Row zdbColumn, Row zdbViewColumn, boolean isQueryTable) throws Exception 
	   {
		try {
			// GEOROLE may arrive as any object and is parsed from its string form, so a value of
			// either "3" or 3 gives 3.
			Long newSubTypeId = (Long) this.columnChangeMap.get("NEWSUBTYPE");
			Integer geoRole = this.columnChangeMap.get("GEOROLE") == null ? null : Integer.parseInt(this.columnChangeMap.get("GEOROLE").toString());
			String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubTypeId);
			String fieldName = (String) this.columnChangeMap.get("FIELD_NAME");
			ViewConfig viewConfig = ZDBCacheAPI.getConfig(tableObjId, request);
			// VIEW_INDEX is required; a missing key fails here and goes to the catch block.
			Integer viewIndex = Integer.parseInt(this.columnChangeMap.get("VIEW_INDEX").toString());
			// Outside PG builds, a DATE_AS_DATE column is stored with the DATETIME type instead of
			// the type mapped to the sub-type.
			if ((newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && (!ZDBGeneralUtil.isPGBuild())) {
				dataType = "DATETIME";
			}
			columnDetails = ZDBMetaDataUtil.createColumnDetails(viewConfig.viewDet[4], fieldName, dataType, ZDBUserDefinedTypeAPI.getMaxSize(newSubTypeId), newSubTypeId);
			// Element 1 of the new ColumnDetails row is its column id, which links the ZDB column
			// and view column rows to it.
			zdbColumn = ZDBMetaDataUtil.createZDBColumn(this.tableObjId, columnDetails.get(1), newSubTypeId, geoRole, true, fieldName);
			zdbViewColumn = ZDBMetaDataUtil.createZDBViewColumn(this.tableObjId, columnDetails.get(1), viewIndex.intValue());
			ZDBMetaDataUtil.setNumericFormat(zdbViewColumn, newSubTypeId);
            tableDataObject.addRow(columnDetails);
            tableDataObject.addRow(zdbColumn);
            tableDataObject.addRow(zdbViewColumn);
			// Off-premise, the id in ColumnDetails is held in a UniqueValueHolder and must be
			// unwrapped before use.
			Long colId = ZDBUtil.IS_ONPREMISE_BUILD ? (Long) columnDetails.get(1) : (Long) ((UniqueValueHolder) columnDetails.get("COLUMN_ID")).getValue();
			// Writes the new column's id and name back into the map so that assembleQuery and any
			// later error message refer to the created column.
			this.columnChangeMap.put("COLUMN_ID", colId);
			this.columnChangeMap.put("COLUMN_NAME", columnDetails.get(3));

		}catch (Exception ex) {
			String exceptionInfo = "#$# EDCA-Exception Column DataType Set New Meta:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);	
		}
	}

	/**
	 * Updates the existing metadata rows and change map for a datatype change
	 * 
	 * @param columnDetails
	 * @param zdbColumn
	 * @param zdbViewColumn
	 * @param isQueryTable
	 * @throws Exception
	*/
	public void updateDatatypeChangeDetails(Row columnDetails, Row zdbColumn, Row zdbViewColumn, boolean isQueryTable) throws Exception 
     {
		try {
				Long oldSubTypeId = (Long) this.columnChangeMap.get("OLDSUBTYPE");
				Long newSubTypeId = (Long) this.columnChangeMap.get("NEWSUBTYPE");
				String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubTypeId);
				// Leaving AUTO_NUMBER always makes the column nullable; otherwise the current
				// ISNULLABLE value is kept and published to the map for the query.
				boolean isNullable = oldSubTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) ? true : ((Boolean) columnDetails.get("ISNULLABLE")).booleanValue();
				this.columnChangeMap.put("ISNULLABLE", Boolean.valueOf(isNullable));
				// An explicit MAXLENGTHSIZE in the request overrides the default maximum size of
				// the new sub-type.
				Integer maxSize = this.columnChangeMap.containsKey("MAXLENGTHSIZE") ? (Integer) this.columnChangeMap.get("MAXLENGTHSIZE") : ZDBUserDefinedTypeAPI.getMaxSize(newSubTypeId);
				columnDetails.set(10, maxSize);
				if (!columnDetails.get(4).equals(dataType)) {
					columnDetails.set(4, dataType);
				}
				// Entering AUTO_NUMBER sets column 5 to false, and column 6 to true on SAS;
				// leaving it reverses both. Changes that neither enter nor leave AUTO_NUMBER leave
				// these columns untouched.
				if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
					if (PersistenceInitializer.onSAS()) {
						columnDetails.set(6, Boolean.valueOf(true));
	                }
					columnDetails.set(5, Boolean.valueOf(false));
				}else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
					if (PersistenceInitializer.onSAS()){
						columnDetails.set(6, Boolean.valueOf(false));
					}
					columnDetails.set(5, Boolean.valueOf(true));
				}
				if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()) {
					zdbColumn.set(10, "en;US;");
				}
				zdbColumn.set(4, newSubTypeId);

				// The existing default function is cleared if the reset rule for this type pair
				// says so, or if it does not suit the new type; either test alone clears it.
				String defaultFunction = (String) zdbColumn.get("DEFAULT_FUNCTION");
				if (ZDBSubDataTypes.shouldDefaultFuntionBeReset(newSubTypeId, oldSubTypeId, defaultFunction)) {
					zdbColumn.set("DEFAULT_FUNCTION", null);
				}else if (!ZDBSubDataTypes.isSuitableDefaultFunction(newSubTypeId, defaultFunction)) {
					zdbColumn.set("DEFAULT_FUNCTION", null);
				}
				// Always overwritten, so a request without GEOROLE clears any geo role the column
				// had.
				zdbColumn.set("GEOROLE", this.columnChangeMap.get("GEOROLE") != null ? Integer.valueOf(Integer.parseInt(this.columnChangeMap.get("GEOROLE").toString())) : null);
				if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()) {
					zdbColumn.set(10, "en;US;");
				}
				// For URL, column 19 of the view row is cleared. For CURRENCY, only the format
				// keys present in the map are copied. DATEFORMAT is applied only when the new type
				// is DATE or DATE_AS_DATE.
				if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.URL.longValue()) {
					zdbViewColumn.set(19, null);
				}else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()) {
					if (this.columnChangeMap.containsKey("DECIMALPLACE")) {
	                    zdbViewColumn.set(11, this.columnChangeMap.get("DECIMALPLACE").toString());
	                }
					if (this.columnChangeMap.containsKey("NEGATIVESIGN")) {
	                    zdbViewColumn.set(14, this.columnChangeMap.get("NEGATIVESIGN").toString());
	                }
					if (this.columnChangeMap.containsKey("CURRENCYFORMAT")) {
	                    zdbViewColumn.set(10, this.columnChangeMap.get("CURRENCYFORMAT").toString());
	                }
					if (this.columnChangeMap.containsKey("THOUSANDSEPSYMBOL")) {
	                    zdbViewColumn.set(17, this.columnChangeMap.get("THOUSANDSEPSYMBOL").toString());
	                }
					if (this.columnChangeMap.containsKey("DECIMALSEPSYMBOL")) {
	                    zdbViewColumn.set(18, this.columnChangeMap.get("DECIMALSEPSYMBOL").toString());
	                }
				}else if ((this.columnChangeMap.containsKey("DATEFORMAT")) && ((newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) || (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()))) {
					zdbViewColumn.set(15, this.columnChangeMap.get("DATEFORMAT"));
				}
				// Column 20 of the view row is cleared on every datatype change, whatever the
				// types.
				zdbViewColumn.set(20, null);
                tableDataObject.updateRow(zdbColumn);
                tableDataObject.updateRow(zdbViewColumn);
				ZDBMetaDataUtil.updateSRLDets((String) columnDetails.get("DISPLAY_NAME"), zdbColumn);
                tableDataObject.updateRow(columnDetails);
		}catch (Exception ex) {
			String exceptionInfo = "#$# EDCA-Exception Column DataType Modify existing Meta:" + columnChangeMap.get("COLUMN_NAME").toString();
			ZDBCommonExceptionAPI.handleColumnRelatedException(ex, exceptionInfo);	
		}
	}
}
