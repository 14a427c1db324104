package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.w3c.dom.Element;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants,ZDBMetaDataConstants, ZDBMetaDataErrorCodes
{	    	
	
	public static Long updateDataTypeDetails(StringBuilder modifyQuery, Long subType, Integer geoRole, Row colRow,
			Row zdbColRow, Row zdbViewColRow, DataObject tableDet, boolean queryTableDatatypeChange, ZDBRequest req,
			HashMap<String,String> alterQuerySpecs_pgsql,String tableName,Object[]uniqueCols) throws Exception {

		String colName = (String)colRow.get("COLUMN_NAME");
		Long oldSubTypeId = (Long) zdbColRow.get(4);
		// Leaving AUTO_NUMBER always gives a nullable column. For any other old type, the current
		// ISNULLABLE flag is kept.
		boolean isNullable = (oldSubTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) ) ? true : (Boolean) colRow.get("ISNULLABLE");
		String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		// On non-PostgreSQL builds, DATE_AS_DATE mapped to TIMESTAMP is stored as DATETIME.
		if( !ZDBGeneralUtil.isPGBuild()  && subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && dataType.equals("TIMESTAMP") )
		{	
			dataType = "DATETIME";
		}
		Long objId = req.getOptionalLongParam("OBJID");
		Long columId = (Long)colRow.get("COLUMN_ID");
		Integer max = ZDBUserDefinedTypeAPI.getMaxSize(subType);
		colRow.set(10 , max);
		if(!colRow.get(4).equals(dataType)) {
			colRow.set(4 , dataType);
		}
		// Column 10 is reset to "en;US;" both when leaving and when entering CURRENCY.
		if(oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()){
			zdbColRow.set(10,"en;US;");
		}
		zdbColRow.set(4 , subType);
		ZDBMetaDataUtil.updateSRLDets((String) colRow.get("DISPLAY_NAME"),zdbColRow);
		String defaultFunction = (String) zdbColRow.get("DEFAULT_FUNCTION");

		// The default function is cleared when the reset rule applies or when it does not suit the
		// new subtype.
		if (ZDBSubDataTypes.shouldDefaultFuntionBeReset(subType, oldSubTypeId, defaultFunction)) {
			zdbColRow.set("DEFAULT_FUNCTION",null);
		} else if (!ZDBSubDataTypes.isSuitableDefaultFunction(subType, defaultFunction)) {
			zdbColRow.set("DEFAULT_FUNCTION",null);
		}

		zdbColRow.set("GEOROLE",geoRole);
		if(subType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue())
		{
			zdbColRow.set(10,"en;US;");		
		}
		if( subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue() ){
			zdbViewColRow.set(19, null  );
		}
		// Slot 20 is cleared on every type change; slot 19 only for URL.
		zdbViewColRow.set(20, null);
		tableDet.updateRow(zdbColRow);
		tableDet.updateRow(zdbViewColRow);
		int maxLength = 0;
		if ( max != null )
		{
			maxLength = max;
		}
		dataType = ZDBMetaDataUtil.getDBDataType(dataType  ,maxLength ,colName );

		modifyQuery.append(" "+dataType + " ");
		// On PostgreSQL builds the auto-number goes into alterQuerySpecs_pgsql under
		// tableName_colName instead of the query, so that map must be non-null there.
		if (subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
			if(ZDBGeneralUtil.isPGBuild()) {
				alterQuerySpecs_pgsql.put( "AUTONUMBER" , (tableName+ "_" + colName)  );
			}
			else {
				modifyQuery.append(" AUTO_INCREMENT UNIQUE NOT NULL ");
			}
			if(PersistenceInitializer.onSAS()){
				colRow.set("ISUNIQUE", true);
			}
			colRow.set("ISNULLABLE", false);
		}
		else {
			// Leaving AUTO_NUMBER on SAS undoes the unique and not-null flags that AUTO_NUMBER
			// set.
			if(PersistenceInitializer.onSAS() && oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
				colRow.set("ISUNIQUE", false);
				colRow.set("ISNULLABLE", true);
			}
		}

		if(queryTableDatatypeChange){
			ViewConfig vc  = ZDBCacheAPI.getConfig(objId,req);
			Long colId = (Long)zdbColRow.get(1);
			if(vc.colFmtMap!=null && vc.colFmtMap.get(colId)!=null){
				ZDBFormatAPI.updateCondFmtOnDatatypeChange(oldSubTypeId, subType, colId, objId, req);
			}
			ZDBSheetFormat.setDefaultFormatSettings(colId, subType, req);
		}



		// This snapshot is taken before the nullable clause is appended, so DATATYPE holds only
		// the type part.
		if(alterQuerySpecs_pgsql != null ) {
			alterQuerySpecs_pgsql.put("DATATYPE" , (modifyQuery.toString()) );  
		}
		
		
		if(subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){

			String defaultStr="";
			boolean isDefaultValPresent=true;
			// A fallback default is prepared only on PostgreSQL builds, when the column has no
			// default (null or the text "NULL") and is not the first unique column. With
			// uniqueCols null this always applies; with uniqueCols[0] null it never does.
			if(ZDBGeneralUtil.isPGBuild() && (uniqueCols == null || uniqueCols[0] != null && !((String)uniqueCols[0]).equalsIgnoreCase(colName)) && (colRow.get("DEFAULT_VALUE") == null || colRow.get("DEFAULT_VALUE").toString().equalsIgnoreCase("NULL")))
			{
				isDefaultValPresent=false;
				if(dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR")) {
					defaultStr=" SET DEFAULT ''";
				}
				else if(dataType.equals("BOOLEAN")){
					defaultStr=" SET DEFAULT false";
				}
				else if(dataType.equals("TIMESTAMP")) {
					defaultStr=" SET DEFAULT '1970-01-01 00:00:00'";
				}
				else {
					defaultStr=" SET DEFAULT 0";
				}
			}

			String nullable=" "+(!ZDBGeneralUtil.isPGBuild() ? (isNullable ? "NULL" : "NOT NULL") : (isNullable ? "DROP NOT NULL": " SET NOT NULL"));
			modifyQuery.append(nullable);
			if(alterQuerySpecs_pgsql!=null) {
				alterQuerySpecs_pgsql.put("NULLSTR" , nullable);  
				// DEFAULTVAL is set only when a fallback was computed, so an existing default is
				// left as it is.
				if(!isDefaultValPresent)
					alterQuerySpecs_pgsql.put("DEFAULTVAL",defaultStr);
			}
		}
		tableDet.updateRow(colRow);
		return subType;
	}
	
	private static void checkAndNotifyInvolvedFilterCriteria(Long colId,ZDBRequest request) throws Exception{
		// The check is skipped unless SKIPFILTERCRITERIACHECK is explicitly false; it defaults to
		// true.
		boolean skipFilterCriteriaCheck = request.getBooleanParam("SKIPFILTERCRITERIACHECK", true);	
		
		if (skipFilterCriteriaCheck) {
			return;
		}
		boolean isColumnInvolved = ZDBFilterCriteriaUtil.isColumnInvolved(colId, request);
		if(isColumnInvolved){
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_PRESENT_IN_FILTER_CRITERIA, null, null);
		}
	}

	private static String updateDefaultValDetails(StringBuilder modifyQuery, Element child, Row colRow,
			DataObject tableDet, String dataTypeStr) throws Exception {
		return updateDefaultValDetails(modifyQuery, child, colRow, tableDet, dataTypeStr,null);
	}

	private static String updateDefaultValDetails(StringBuilder modifyQuery, Element child, Row colRow,
			DataObject tableDet, String dataTypeStr ,HashMap<String,String> alterQuerySpecs_pgsql) throws Exception {

		String defaultVal = getAttr(child, "DEFAULT");
		// An empty DEFAULT attribute is stored as null, meaning no default.
		if ( defaultVal != null && defaultVal.equals("" ))
		{
			defaultVal  = null;
		}
		colRow.set(9,defaultVal);
		tableDet.updateRow(colRow);
		String dataType = (String) colRow.get(4);
		// On PostgreSQL with a spec map, this appends a SET DEFAULT clause without the data type
		// and returns early.
		if( ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql != null ) {
			String  defaultStr_pgsql = " SET DEFAULT "+ZDBMetaDataUtil.getDefaultValue(dataType,  defaultVal);
			alterQuerySpecs_pgsql.put("DEFAULTVAL" , (defaultStr_pgsql) );
			modifyQuery.append(defaultStr_pgsql);
			return defaultStr_pgsql;
		}
		if (dataTypeStr != null)
		{
			modifyQuery.append(" " +dataTypeStr);
		}
		String defStr = (" DEFAULT "+ZDBMetaDataUtil.getDefaultValue(dataType,  defaultVal));
		modifyQuery.append(defStr);
		return defStr;
	}

	private static String updateMandatoryDetails(StringBuilder modifyQuery, String mandatory, Row colRow,
			DataObject tableDet, HashMap<Long,Object> notNullChgIdDefValMap, String dataTypeStr, String defNullStr, Long subType) throws Exception {
		return updateMandatoryDetails(modifyQuery, mandatory, colRow, tableDet, notNullChgIdDefValMap, dataTypeStr,
				defNullStr, subType,null);
	}


	private static String updateMandatoryDetails(StringBuilder modifyQuery, String mandatory, Row colRow,
			DataObject tableDet, HashMap<Long,Object> notNullChgIdDefValMap, String dataTypeStr, String defNullStr, Long subType,HashMap<String,String> alterQuerySpecs_pgsql) throws Exception {

		// AUTO_NUMBER is always mandatory whatever is passed. It appends nothing to modifyQuery
		// and returns "NOT NULL" instead of defNullStr.
		if (subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
			colRow.set(5,true);
			tableDet.updateRow(colRow);
			return "NOT NULL";
		}

		String dataType=colRow.get("DATA_TYPE").toString();

		// Any value other than "false" makes the column mandatory.
		boolean isNullable = mandatory.equals("false");
		boolean isDefaultValPresent=true;
		String defaultStr="";
		if(ZDBGeneralUtil.isPGBuild() && (colRow.get("DEFAULT_VALUE") == null || colRow.get("DEFAULT_VALUE").toString().equalsIgnoreCase("NULL")))
		{
			isDefaultValPresent=false;
			// With no existing default on PostgreSQL, a nullable column drops its default, and a
			// mandatory one gets a fallback default chosen by type.
			if(isNullable)
				defaultStr=" DROP DEFAULT";
			else{
				if(dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR")) {
					defaultStr=" SET DEFAULT ''";
				}
				else if(dataType.equals("BOOLEAN")){
					defaultStr=" SET DEFAULT false";
				}
				else if(dataType.equals("TIMESTAMP")) {
					defaultStr=" SET DEFAULT '1970-01-01 00:00:00'";
				}
				else {
					defaultStr=" SET DEFAULT 0";
				}
			}
		}
		colRow.set(5,isNullable);
		String nullable = " " + (!ZDBGeneralUtil.isPGBuild() ? (isNullable ? "NULL" : "NOT NULL") : (isNullable ? "DROP NOT NULL": " SET NOT NULL"));
		tableDet.updateRow(colRow);
		// PostgreSQL builds do not repeat the data type; only the null clause is appended.
		if (dataTypeStr != null && !ZDBGeneralUtil.isPGBuild() )
		{
			modifyQuery.append(" " +dataTypeStr);
		}

		modifyQuery.append(nullable);

		// For a mandatory column, its current default (slot 9, possibly null) is recorded under
		// its column id.
		if(!isNullable) {
			Long colId = (Long) colRow.get(1);
			updateDefaultMap( notNullChgIdDefValMap , colId ,colRow);
		}

		if(alterQuerySpecs_pgsql!=null){
			alterQuerySpecs_pgsql.put("NULLSTR", nullable);
			if(!isDefaultValPresent)
				alterQuerySpecs_pgsql.put("DEFAULTVAL",defaultStr);
		}

		// Returns defNullStr unchanged; the computed null clause goes only into modifyQuery and
		// the spec map.
		return defNullStr;
	}

	private static void updateSecureDetails(ArrayList alterQuerySpecs, String isPii,Row zdbColRow, DataObject tableDet, Long tblObjId) throws Exception{
		// Only the exact string "true" marks the column as PII.
		boolean isPiiCol = isPii.equals("true");
		zdbColRow.set(17, isPiiCol);
		tableDet.updateRow(zdbColRow);
		HashMap zdbTableRowMap = updateSecureColDetails(tableDet);
		Row zdbTableRow = (Row) zdbTableRowMap.get(tblObjId);
		if (isPiiCol) {
			// The encryption clause is added only the first time the table becomes secured.
			boolean alterQueryNotNeeded = (Boolean) zdbTableRow.get(4);
			if (!alterQueryNotNeeded) {
				zdbTableRow.set(4, true);
				tableDet.updateRow(zdbTableRow);
				if(ZDBGeneralUtil.isPiiColDBSupportEnable()){
					alterQuerySpecs.add("engine = innodb ENCRYPTION='Y'");
				}
			}
		} else {
			Criteria cr=null;
			Iterator it1=null;
			// Table is no longer secured once no PII column is left in it
			cr = new Criteria(new Column("ZDBColumn", 17),true, 0);
			it1 = tableDet.getRows("ZDBColumn", cr);
			// No ZDBColumn row in tableDet still has its PII flag (column 17) set.
			if(!it1.hasNext()){
				zdbTableRow.set(4, false);
				tableDet.updateRow(zdbTableRow);
				if(ZDBGeneralUtil.isPiiColDBSupportEnable()){
					alterQuerySpecs.add("engine = innodb ENCRYPTION='N'");
				}
			}
		}
	}

	public static HashMap updateSecureColDetails(DataObject tableDet) throws Exception{
		HashMap zdbTableRowMap= new HashMap();
		Iterator it = tableDet.getRows("ZDBTable");
		while (it.hasNext()) {
			Row tableRow =(Row) it.next();
			// Rows are keyed by column 2, and a later row with the same key replaces the earlier
			// one.
			zdbTableRowMap.put(tableRow.get(2), tableRow);	
		}
		return zdbTableRowMap;

	}

	private static Object updateDefaultMap(HashMap<Long,Object> defValMap, Long colId, Row colRow) {
		Object defVal=colRow.get(9);
		defValMap.put(colId , defVal);
		return defVal;
	}

	private static String getDataTypeStr(Row colRow)throws Exception{
		String dataType = (String) colRow.get(4);
		// A null max size is treated as length 0.
		Integer max =  (Integer) colRow.get(10);
		String colName = (String)colRow.get("COLUMN_NAME");
		
		int maxLength = 0;
		if ( max != null )
		{
			maxLength = max;
		}
		return ZDBMetaDataUtil.getDBDataType(dataType  ,maxLength ,colName );
	}

}
