/*
 * Builds CREATE TABLE statements from table metadata held in DataObject rows (TableDetails,
 * ColumnDetails, ZDBColumn, ConstraintDefinition, PKDefinition and the foreign key tables) and can
 * also execute them. getCreateStatement uses the PostgreSQL builder when
 * ZDBGeneralUtil.isPGBuild() is true, and otherwise the MySQL-style builder with backtick-quoted
 * names. Each builder writes the column list first, then an optional primary key clause, then
 * optional foreign key clauses taken from a separate reference DataObject. Column types and
 * default literals come from the public type-mapping and default-value helpers. createTable runs
 * the finished statement, mirrors it to the columnar store, and turns two SQL error codes into
 * ZDBException.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class DDLSQLGenarator 
{
	/**
	 * Storage engine names that are appended as ENGINE=<value>; createTable always passes
	 * ZDB_INNODB.
	 */
	public static final String ZDB_INNODB = "InnoDB";
	public static final String ZDB_MYISAM = "MyIsam"; 

	/**
	 * Creates table based on the metadata present in the DataObject
	 * @param nameSpace
	 * @param dataObject
	 * @param refObjects 
	 * @throws Exception
	 */
	public static void createTable(Object nameSpace, DataObject dataObject, DataObject refObjects) throws Exception
	{
	    // Delegates with no preset table row and isCopyDB false, so the first TableDetails row of
	    // dataObject supplies the table name and id.
	    createTable(nameSpace, dataObject, refObjects, null,false);
	}
	
	/**
	 * Creates table based on the specified table row and given metadata. If tblRow
	 * is null and isCopyDB is false then the table row is extracted from the DataObject. 
	 * @param nameSpace
	 * @param dataObject
	 * @param refObjects 
	 * @param tblRow
	 * @param isCopyDB
	 * @throws Exception
	 */
	public static void createTable(Object nameSpace, DataObject dataObject, DataObject refObjects, Row tblRow,boolean isCopyDB) throws Exception
	{
	    // The statement is built before the try block, so metadata errors propagate unchanged and
	    // only SQL failures during execution are translated below.
	    String createQuery  = getCreateStatement(dataObject,refObjects, ZDB_INNODB,true,tblRow, isCopyDB);
	    try {
			// Runs in a new transaction that suspends any current one, so the DDL does not join
			// the caller's transaction; each call builds its own adapter.
			DDLApi.executeDDLUpdate(createQuery, new RptSQLAdapter(nameSpace).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			// The same statement text is then handed to the columnar store; this step is skipped
			// if the execution above throws.
			CstoreONPremiseIntegUtil.createCstoreTable(createQuery, new RptSQLAdapter(nameSpace).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	    }
	    catch(SQLException se) {
     	   // Error code 1075 maps to INCORRECT_AUTONUMBER_DEFINITION with the cause and query
     	   // attached, 1067 maps to INVALID_DEFAULT_VALUE naming DATE without the cause, and any
     	   // other code is rethrown as is.
     	   if(se.getErrorCode() == 1075) {
     		   throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION,null , se, createQuery);
     	   }
     	   else if(se.getErrorCode() == 1067) {
     		   throw new ZDBException(ZDBCommonErrorCodes.INVALID_DEFAULT_VALUE, new Object[]{"DATE"}, null);
     	   }
     	   else {
     		   throw se;
     	   }
        }
	}
	/**
	 * returns create table statement
	 * @param dataObject
	 * @param refObjects 
	 * @param tableType 
	 * @return
	 * @throws Exception
	 */
	public static String getCreateStatement(DataObject dataObject, DataObject refObjects, String tableType) throws Exception
	{
		// Includes PostgreSQL primary key constraints by default.
		return getCreateStatement( dataObject,  refObjects,  tableType, true);
	}
	public static String getCreateStatement(DataObject dataObject, DataObject refObjects, String tableType,	boolean isConstraintNeededPgsql) throws Exception
	{
		// No table row is passed, so the row is later read from dataObject.
		return getCreateStatement(dataObject,refObjects,tableType,isConstraintNeededPgsql,null,false);
		
	}
	/**
	 * Returns the create statement for the table
	 * @param dataObject
	 * @param refObjects DataObject which contains the foreign key constraint definition
	 * @param tableType 
	 * @param isConstraintNeededPgsql 
	 * @param tableRow table row
	 * @param isCopyDB
	 * @return
	 * @throws Exception
	 */
	public static String getCreateStatement(DataObject dataObject, DataObject refObjects, String tableType,boolean isConstraintNeededPgsql, Row tableRow,boolean isCopyDB) throws Exception
	{
		// On PostgreSQL builds tableType is ignored, and neither an ENGINE clause nor an
		// encryption clause is added.
		if(ZDBGeneralUtil.isPGBuild())	return getCreateStatement_pgsql(dataObject, refObjects, tableType, isConstraintNeededPgsql,tableRow, isCopyDB);
		
		// When isCopyDB is true the caller must supply tableRow, because it is read just below
		// without a null check.
		if(!isCopyDB && tableRow==null)	  // if copy db is true no need to get the table row.
		   tableRow = dataObject.getFirstRow("TableDetails");
		StringBuilder createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE ");
		// Index 3 of the table row is read as the name and index 1 as the id that filters columns
		// and foreign keys.
		String tableName = (String)tableRow.get(3);
		Long tableId = (Long)tableRow.get(1);
		createQuery.append("`"+tableName+"`");
		createQuery.append("(");
		// ignoreAutoNumber is false here, so auto-number columns receive AUTO_INCREMENT.
		createQuery.append(getColumnStructForCreateQry(dataObject, false, tableId, isCopyDB));
		// The primary key lookup scans all ConstraintDefinition rows of dataObject without
		// filtering by tableId, unlike the PostgreSQL path.
		String primaryStr = getPKConstraint(dataObject);
		if(primaryStr != null)
		{
			createQuery.append(", ");
			createQuery.append(primaryStr);
		}
		if(refObjects != null)
		{
			String foreignKey = getFKConstraint(tableId,refObjects);
			// A null or blank foreign key string adds nothing, so no trailing comma is written.
			if(foreignKey != null && foreignKey.trim().length() != 0)
			{
				createQuery.append(", ");
				createQuery.append(foreignKey);
			}
		}
		createQuery.append(")");
		String encryptOption = getEncryptOption(dataObject);
		// When encryption applies, its clause replaces ENGINE=tableType entirely; with InnoDB the
		// tail is either ENGINE=InnoDB or ENGINE= INNODB ENCRYPTION='Y'.
		createQuery.append(encryptOption != null ? encryptOption : "ENGINE="+tableType);
		return createQuery.toString();
	}
	
	/**
	 * Assembles the statement the same way as the MySQL builder, but with unquoted identifiers and
	 * no engine clause; isConstraintNeededForPgsql controls both the primary key clause and
	 * whether short CHAR columns become VARCHAR or TEXT.
	 */
	public static String getCreateStatement_pgsql(DataObject dataObject, DataObject refObjects, String tableType, boolean isConstraintNeededForPgsql, Row tblRow,boolean isCopyDB) throws Exception
	{
		StringBuilder createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE ");
		if(!isCopyDB && tblRow==null)	  // if copy db is true no need to get the table row.
			 tblRow = dataObject.getFirstRow("TableDetails");
		
		String tableName = (String) tblRow.get(3);
		Long tableId = (Long) tblRow.get(1);
		// Unquoted identifiers are subject to PostgreSQL's usual lower-case folding.
		createQuery.append(""+tableName+"");
		createQuery.append("(");
		// ignoreAutoNumber is false, so auto-number BIGINT columns come out as BIGSERIAL.
		createQuery.append(getColumnStructForCreateQry_pgsql(dataObject, isConstraintNeededForPgsql, tableId, isCopyDB, false));
		String primaryStr = null;
		if(isConstraintNeededForPgsql)
		{
			// Only constraints whose TABLE_ID matches are used, and this call also renames them
			// inside dataObject.
			primaryStr = getPKConstraint_pgsql(dataObject,tableId);
		}
		if(primaryStr != null)
		{
			createQuery.append(", ");
			createQuery.append(primaryStr);
		}
		if(refObjects != null)
		{
			String foreignKey = getFKConstraint_pgsql(tableId, refObjects);
			if(foreignKey != null && foreignKey.trim().length() != 0)
			{
				createQuery.append(", ");
				createQuery.append(foreignKey);
			}
		}
		createQuery.append(")");
		return createQuery.toString();
	}

	/**
	 * Reads index 4 of each ZDBTable row as a Boolean, so the last row's value wins and no rows
	 * leave the flag false. The suffix is returned only when that flag is true and PII column
	 * support is enabled; otherwise null tells the caller to use the plain engine clause.
	 */
	public static String getEncryptOption(DataObject dataObject) throws Exception {
		
		boolean alteQueryNotNeeded = false;
		Iterator it = dataObject.getRows("ZDBTable");
		while (it.hasNext()) {
			Row tablecolRow = (Row) it.next();
		    alteQueryNotNeeded = (Boolean)tablecolRow.get(4);		
		}
		
		if(alteQueryNotNeeded && ZDBGeneralUtil.isPiiColDBSupportEnable()) {
			return  "ENGINE= INNODB" +" ENCRYPTION='Y'";
		}
		return null;
	}


    /**
     * This two-argument form passes no tableId, so every ColumnDetails row in dataObject is used.
     */
    public static String getColumnStructForCreateQry(DataObject dataObject, boolean ignoreAutoNumber) throws Exception
    {
    	return getColumnStructForCreateQry( dataObject,  ignoreAutoNumber, null, false);
    }
	/**
	 * Builds comma-separated column definitions in iteration order: backtick-quoted name, mapped
	 * type, an optional DEFAULT, then auto-number or NOT NULL modifiers taken from the matching
	 * ZDBColumn row.
	 */
	public static String getColumnStructForCreateQry(DataObject dataObject, boolean ignoreAutoNumber, Long tableId,  boolean isCopyDB) throws Exception
	{
		StringBuilder createQuery = new StringBuilder();
		Iterator rowsItr = null;
		
		if(tableId != null)
		{
			Criteria cr = new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableId, 0);
			// The tableId filter applies only in copy mode; otherwise a DataObject that holds
			// several tables yields the columns of all of them.
			rowsItr = isCopyDB ? dataObject.getRows("ColumnDetails", cr) : dataObject.getRows("ColumnDetails");
		}
		else
		{
			rowsItr = dataObject.getRows("ColumnDetails");
		}
		int i = 0;
		while(rowsItr.hasNext())
		{
			Row col = (Row)rowsItr.next();
			Object columnId = col.get(1);
			String colDispName = (String)col.get(11);
			String colName = (String)col.get(3);
			// The separator goes before every column except the first, because i counts the rows
			// already processed.
			if(i > 0)
			{
				createQuery.append(", ");
			}
			createQuery.append("`"+colName+"` ");
			Object colDataType = col.get(4);
			Object colSize = col.get(10);
			// A null size becomes 0, which getColDataTypeDefn replaces with a per-type default
			// length.
			int maxSize = 0;
			if(colSize != null)
			{
				maxSize = (Integer) colSize;
			}
			String colDefn = getColDataTypeDefn(colDataType.toString(),maxSize);
			createQuery.append(colDefn);
			Object colDefVal = col.get(9);
			if(colDefVal != null)
			{
				// An invalid default raises ZDBException carrying the column's display name.
				String defVal = getDefaultValue(colDataType.toString(), colDefVal, colDispName);
				createQuery.append(" DEFAULT "+defVal);
			}
			// The ZDBColumn row with the same id holds the subtype at index 4; when that row is
			// missing, the column gets no auto-number and no NOT NULL modifiers.
			Criteria cr = new Criteria(new Column("ZDBColumn", "ID"), columnId, 0);
			Row autoNumberRow = dataObject.getRow("ZDBColumn", cr);
			Long subType = null;
			boolean isUnique = false ;
			if(autoNumberRow != null)
			{
				subType = (Long)autoNumberRow.get(4);
				// Off SAS no column counts as unique, as in the PostgreSQL
				// builder.
				isUnique = PersistenceInitializer.onSAS() ? (boolean)col.get("ISUNIQUE") : false ;
				if(!ignoreAutoNumber)
				{
					if(subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER)
					{
						// When ignoreAutoNumber is true, an auto-number column gets no modifiers
						// at all, because the block below skips it as well.
						createQuery.append(" AUTO_INCREMENT UNIQUE NOT NULL ");
					}
				}
			}
			// A non-auto-number column gets NOT NULL only if index 5 is false and a ZDBColumn row
			// exists; UNIQUE is added only when ISUNIQUE was read as true on SAS.
			if(subType == null || subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER)
			{
				Boolean colIsNull = (Boolean) col.get(5);
				if(!colIsNull && autoNumberRow != null){
					if(subType.longValue()!=ZDBUserDefinedTypeAPI.AUTO_NUMBER && isUnique){
						createQuery.append(" UNIQUE NOT NULL ");
					}else{
						createQuery.append(" NOT NULL");
					}
				}
			}
			i++;
		}
		return createQuery.toString();
	}

	/**
	 * PostgreSQL counterpart: names are unquoted, types come from getColDataTypeDefn_pgsql with
	 * isCreateNewCol true, and auto-number BIGINT columns are written as BIGSERIAL instead of a
	 * type plus AUTO_INCREMENT.
	 */
	public static String getColumnStructForCreateQry_pgsql(DataObject dataObject, boolean isConstraintNeededForPgsql, Long tableId, boolean isCopyDB, boolean ignoreAutoNumber) throws Exception
	{
		StringBuilder createQuery = new StringBuilder();
		Iterator rowsItr = null;

		Criteria cr = new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableId, 0);
		rowsItr = isCopyDB ? dataObject.getRows("ColumnDetails", cr) : dataObject.getRows("ColumnDetails");
		int i = 0;
		while (rowsItr.hasNext())
		{
			Row col = (Row) rowsItr.next();
			Object columnId = col.get(1);
			String colDispName = (String) col.get(11);
			String colName = (String) col.get(3);
			if (i > 0)
			{
				createQuery.append(", ");
			}
			createQuery.append("" + colName + " ");
			Object colDataType = col.get(4);
			Object colSize = col.get(10);
			int maxSize = 0;
			if (colSize != null)
			{
				maxSize = (Integer) colSize;
			}
			String colDefn = null; 
			boolean isAutoIncCol = false;
			boolean isUserPKCol = false;
			{

				Criteria crC = new Criteria(new Column("ZDBColumn", "ID"), columnId, 0);
				Row autoNumberRow = dataObject.getRow("ZDBColumn", crC);
				if(autoNumberRow != null)
				{
					Long subType = (Long) autoNumberRow.get(4);
					// A column counts as auto-increment only when it is BIGINT and has the
					// auto-number subtype; an auto-number subtype on any other type is treated as
					// an ordinary column without UNIQUE.
					if(colDataType.toString().equals("BIGINT") && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER)
					{
						isAutoIncCol = true;
					}
					boolean isUnique = PersistenceInitializer.onSAS() ? (boolean)col.get("ISUNIQUE") : false ;
					if(subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER && isUnique)
					{
						isUserPKCol = true;
					}
				}
			}
			// The type slot is left blank for auto-increment columns because BIGSERIAL or BIGINT
			// is appended after any DEFAULT, giving for example "id   BIGSERIAL UNIQUE NOT NULL ".
			if (colDataType.toString().equals("BIGINT") && isAutoIncCol)
			{
				colDefn = " ";
			}
			else
			{
				colDefn = getColDataTypeDefn_pgsql(colDataType.toString(), maxSize, colName,true,isConstraintNeededForPgsql);
			}
			createQuery.append(colDefn);
			Object colDefVal = col.get(9);
			if (colDefVal != null)
			{
				String defVal = getDefaultValue(colDataType.toString(), colDefVal, colDispName);
				createQuery.append(" DEFAULT " + defVal);
			}
			{
				// When ignoreAutoNumber is true, the column becomes a plain BIGINT with no NOT
				// NULL or UNIQUE.
				if(isAutoIncCol && !ignoreAutoNumber){
					createQuery.append(" BIGSERIAL UNIQUE NOT NULL ");
				}else if(isAutoIncCol){
					createQuery.append(" BIGINT  ");
				}	
			}
			// Unlike the MySQL builder, NOT NULL here does not need a ZDBColumn row; index 5 being
			// false is enough.
			if (!isAutoIncCol)
			{
				Boolean colIsNull = (Boolean) col.get(5);
				if (!colIsNull)
				{
					if(isUserPKCol){
						createQuery.append(" UNIQUE NOT NULL ");
					}else{
						createQuery.append(" NOT NULL");
					}
				}
			}
			i++;
		}
		return createQuery.toString();
	}

	/**
	 * Maps an internal type name to a MySQL column type, where a length of 0 selects a default.
	 * CHAR with 0 gives VARCHAR(100), CHAR 300 gives TEXT, CHAR 70000 gives LONGTEXT, SCHAR gives
	 * TEXT or LONGTEXT, INTEGER 0 gives INT(10) and BIGINT 0 gives BIGINT(19); FLOAT, DOUBLE and
	 * unknown names pass through unchanged.
	 */
	public static String getColDataTypeDefn(String dataType, int maxLength)
	{
		String dataTypeStr = null;
		if(dataType.equals("BOOLEAN"))
		{
			return "TINYINT(1)";
		}
		else if(dataType.equals("TINYINT"))
		{
			return "TINYINT";
		}
		else if(dataType.equals("CHAR") || dataType.equals("SCHAR"))
		{
			if(maxLength == 0)
			{
				maxLength = 100;
			}
			if(dataType.equals("SCHAR") || maxLength > 255)
			{
				if ( maxLength > 65535 ) {
					dataTypeStr = "LONGTEXT";
				} else{
				 dataTypeStr = "TEXT";
				}
			}
			else
			{
				dataTypeStr = "VARCHAR("+maxLength+")";
			}
		}
		else if(dataType.equals("INTEGER"))
		{
			if(maxLength == 0)
			{
				maxLength = 10;
			}
			dataTypeStr = "INT("+maxLength+")";
		}
		else if(dataType.equals("BIGINT"))
		{
			if(maxLength == 0)
			{
				maxLength = 19;
			}
			dataTypeStr = "BIGINT("+maxLength+")";
		}
		else if(dataType.equals("TIMESTAMP") || dataType.equals("DATETIME"))
		{
			// A global setting picks the precision, so the same metadata can yield either DATETIME
			// or DATETIME(3).
			if(ZDBGeneralUtil.isDateAsDateMilliSecondsSupportEnable()){
				dataTypeStr = "DATETIME(3)";
			}
			else{
				dataTypeStr = "DATETIME";
			}
		}
		else if(dataType.equals("FLOAT") || dataType.equals("DOUBLE"))
		{
			dataTypeStr = dataType;
		}
		else
		{
			dataTypeStr = dataType;
		}
		return dataTypeStr;
	}

	/**
	 * This form sets isCreateNewCol to false, producing the conversion form, and keeps constraints
	 * on.
	 */
	public static String getColDataTypeDefn_pgsql(String dataType, int maxLength, String colName)
	{
		return getColDataTypeDefn_pgsql( dataType,  maxLength,  colName, false);
	}
	public static String getColDataTypeDefn_pgsql(String dataType, int maxLength, String colName, boolean isCreateNewCol)
	{
		return getColDataTypeDefn_pgsql( dataType,  maxLength,  colName, isCreateNewCol, true);
	}
	/**
	 * With isCreateNewCol false, numeric types carry a USING cast of the existing column, as used
	 * when changing a column's type: INTEGER on column amt gives INT USING amt::INT. With true,
	 * only the bare type is returned.
	 */
	public static String getColDataTypeDefn_pgsql(String dataType, int maxLength, String colName,boolean isCreateNewCol, boolean isConstraintNeededForPgsql)
	{
		String dataTypeStr = null;
		if (dataType.equals("BOOLEAN"))
		{
			return "BOOLEAN";
		}
		else if (dataType.equals("TINYINT"))
		{
			return "SMALLINT";
		}
		else if (dataType.equals("CHAR") || dataType.equals("SCHAR"))
		{
			// For CHAR and SCHAR, a length of 0 becomes 50; lengths 1 to 100 give VARCHAR(n)
			// unless isConstraintNeededForPgsql is false, and longer lengths give TEXT. For
			// example, CHAR 0 gives VARCHAR(50) and CHAR 150 gives TEXT.
			if (maxLength == 0)
			{
				maxLength = 50;
			}
			if (dataType.equals("SCHAR") || maxLength > 255)
			{
				dataTypeStr = "TEXT";
			}
			if(maxLength>0 && maxLength<=100 )
			{
				dataTypeStr = "VARCHAR("+maxLength+")";
			}
			else
			{
				dataTypeStr = "TEXT";
			}
			if(maxLength>0 && maxLength<=100 && !isConstraintNeededForPgsql)
			{
				dataTypeStr = "TEXT";
			}
		}
		else if (dataType.equals("INTEGER"))
		{
			if(isCreateNewCol)
			{
				dataTypeStr = "INT";
			}
			else
			{
				dataTypeStr = "INT USING "+colName+"::INT" ;
			}

		}
		else if (dataType.equals("BIGINT"))
		{
			if(isCreateNewCol)
			{
			dataTypeStr = "BIGINT";
			}
			else
			{
				dataTypeStr = "BIGINT USING "+colName+"::BIGINT" ;
			}
		}
		else if(dataType.equals("FLOAT"))
		{
			if(isCreateNewCol)
			{
			dataTypeStr = "REAL";
			}
			else
			{
				dataTypeStr = "REAL USING "+colName+"::REAL" ;
			}
		}
		else if(dataType.equals("DOUBLE"))
		{
			if(isCreateNewCol)
			{
			dataTypeStr = "DOUBLE PRECISION";
			}
			else
			{
				dataTypeStr = "DOUBLE PRECISION USING "+colName+"::DOUBLE PRECISION" ;
			}
		}else
		{
			dataTypeStr = dataType;
		}
		return dataTypeStr;
	}

	/**
	 * Passes an empty display name, so error messages from this form name no column.
	 */
	public static String getDefaultValue(String dataType, Object defVal)
	{
		return getDefaultValue(dataType,defVal,"");
	}

	/**
	 * Validates defVal against dataType by parsing it, then returns it as a quoted, escaped SQL
	 * literal; booleans return 1 or 0 instead, quoted on PostgreSQL. Any failure, including an
	 * unrecognised boolean word, becomes INVALID_DEFAULT_VALUE naming colDispName. For example,
	 * INTEGER "abc" throws, BOOLEAN "Yes" gives 1 on MySQL and '1' on PostgreSQL, and a null
	 * defVal returns null.
	 */
	public static String getDefaultValue(String dataType,Object defVal, String colDispName)
	{
		if(defVal == null)
		{
			return null;
		}
		String retVal = "";
		try{
			if(dataType.equals("INTEGER") || dataType.equals("TINYINT") )
			{
				// The parsed values are discarded; only whether parsing throws matters.
				Integer.valueOf(defVal.toString());
			}
			else if(dataType.equals("BIGINT"))
			{
				Long.valueOf(defVal.toString());
			}
			else if(dataType.equals("DATE") || dataType.equals("DATETIME") || dataType.equals("TIME") || dataType.equals("TIMESTAMP"))
			{
				boolean[] isMultiDate = new boolean[1];
				// Any exception raised while identifying the date format or reading its pattern is
				// reported as an invalid default.
				ZDBUserDefinedTypeAPI.identifyFormat(String.valueOf(defVal), isMultiDate).toPattern();
			}
			else if(dataType.equals("FLOAT") || dataType.equals("DOUBLE") || dataType.equals("DECIMAL") )
			{
				Double.valueOf(defVal.toString());
			}
			else if(dataType.equals("BOOLEAN"))
			{
				String defaultValue =  String.valueOf(defVal);
				if(defaultValue.equalsIgnoreCase("true") || defaultValue.equalsIgnoreCase("1") || defaultValue.equalsIgnoreCase("t") || defaultValue.equalsIgnoreCase("y") || defaultValue.equalsIgnoreCase("yes"))
				{
					retVal = ZDBGeneralUtil.isPGBuild() ? "'"+1+"'" : 1+"";
					return retVal;
				}
				else if(defaultValue.equalsIgnoreCase("false") || defaultValue.equalsIgnoreCase("0") || defaultValue.equalsIgnoreCase("f") || defaultValue.equalsIgnoreCase("n") || defaultValue.equalsIgnoreCase("no"))
				{
					retVal = ZDBGeneralUtil.isPGBuild() ? "'"+0+"'" : 0+"";
					return retVal;
				}
				else
				{
					// Words outside the accepted true and false sets reach the catch block and are
					// reported like any other invalid default.
					throw new ZDBException(null);
				}
			}
			// Other types, including CHAR, skip validation and are only escaped and wrapped in
			// single quotes.
			retVal = "'"+EscapeUtil.escSplCharsAsSQL(defVal)+"'";
		}catch(Exception e)
		{
			throw new ZDBException(ZDBCommonErrorCodes.INVALID_DEFAULT_VALUE,new Object[]{colDispName},null,"The default value for the column " + colDispName + " is invalid");
		}

		return retVal;
	}

	/**
	 * Scans every ConstraintDefinition row, and for each named one that has PKDefinition rows
	 * builds CONSTRAINT `name` PRIMARY KEY (`c1`, `c2`). A later qualifying constraint replaces an
	 * earlier result, and null means none was found.
	 */
	public static String getPKConstraint(DataObject dataObj) throws Exception
	{
		StringBuffer pkConStr = null;
		Iterator pkRows = dataObj.getRows("ConstraintDefinition");
		while(pkRows.hasNext())
		{
			Row pkRow  = (Row) pkRows.next();
			Object constName = pkRow.get(2);
			Long constId = (Long) pkRow.get(1);
			Criteria cr1 = new Criteria(new Column("PKDefinition", "PK_ID"), constId, 0);
			Iterator pkColItr = dataObj.getRows("PKDefinition", cr1);
			if(constName != null)
			{
				if(pkColItr.hasNext())
				{
					pkConStr= new StringBuffer();
					pkConStr.append("CONSTRAINT ");
					pkConStr.append("`"+constName+"`");
					pkConStr.append(" PRIMARY KEY (");
					int i = 0;
					while(pkColItr.hasNext())
					{
						Row pkColRow = (Row) pkColItr.next();
						Long pkColId = (Long) pkColRow.get(1);
						Criteria cr2 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), pkColId, 0);
						String pkColName = (String) dataObj.getValue("ColumnDetails", "COLUMN_NAME", cr2);
						// Column ids are resolved to names through ColumnDetails, and ids that do
						// not resolve are left out of the list.
						if(pkColName != null)
						{
							if(i > 0)
							{
								pkConStr.append(", ");
							}
							pkConStr.append("`"+pkColName+"`");
						}
						i++;
					}
					pkConStr.append(")");
				}
			}
		}
		if(pkConStr == null)
		{
		  return null;
		}
		return pkConStr.toString();
	}

	/**
	 * Works like getPKConstraint but only on constraints of tableId, with unquoted names. Each
	 * matching row's CONSTRAINT_NAME in dataObject is overwritten with the name plus a millisecond
	 * timestamp, so a second call appends another suffix and later readers of the row see the
	 * suffixed name.
	 */
	public static String getPKConstraint_pgsql(DataObject dataObj,long tableId) throws Exception
	{
		StringBuffer pkConStr = null;
		Criteria cr = new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableId , 0);
		
		Iterator pkRows = dataObj.getRows("ConstraintDefinition", cr);
		while(pkRows.hasNext())
		{
			Row pkRow  = (Row) pkRows.next();
			Object constName = pkRow.get(2)+"_"+System.currentTimeMillis();    //Added sys time to have unique constraint name in PG sql
			pkRow.set("CONSTRAINT_NAME", constName);
			Long constId = (Long) pkRow.get(1);
			Criteria cr1 = new Criteria(new Column("PKDefinition", "PK_ID"), constId, 0);
			Iterator pkColItr = dataObj.getRows("PKDefinition", cr1);
			if(constName != null)
			{
				if(pkColItr.hasNext())
				{
					pkConStr= new StringBuffer();
					pkConStr.append("CONSTRAINT ");
					pkConStr.append(""+constName+"");
					pkConStr.append(" PRIMARY KEY (");
					int i = 0;
					while(pkColItr.hasNext())
					{
						Row pkColRow = (Row) pkColItr.next();
						Long pkColId = (Long) pkColRow.get(1);
						Criteria cr2 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), pkColId, 0);
						String pkColName = (String) dataObj.getValue("ColumnDetails", "COLUMN_NAME", cr2);
						if(pkColName != null)
						{
							if(i > 0)
							{
								pkConStr.append(", ");
							}
							pkConStr.append(""+pkColName+"");
						}
						i++;
					}
					pkConStr.append(")");
				}
			}
		}
		if(pkConStr == null)
		{
		  return null;
		}
		return pkConStr.toString();
	}

	/**
	 * Builds one clause for each named constraint of tableId in refObj that has both an
	 * FKDefinition row and an FKColumnDefinition row, joining clauses with commas. Only the first
	 * matching column row is read, so each clause names one local and one referenced column, e.g.
	 * CONSTRAINT fk1 FOREIGN KEY (cust_id) REFERENCES customer (id) ON DELETE CASCADE. Returns
	 * null when no clause is built.
	 */
	public static String getFKConstraint_pgsql(Long tableId, DataObject refObj) throws Exception
	{
		StringBuffer fkConStr = null;
		Criteria cr = new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableId , 0);
		Iterator fkRows = refObj.getRows("ConstraintDefinition", cr);
		while(fkRows.hasNext())
		{
			Row fkRow  = (Row) fkRows.next();
			Object constName = fkRow.get(2);
			Long constId = (Long) fkRow.get(1);
			if(constName != null)
			{
				Criteria cr1 = new Criteria(new Column("FKDefinition", "FK_CONSTRAINT_ID"), constId , 0);
				Row fkDefRow = refObj.getRow("FKDefinition", cr1);
				Criteria cr2 = new Criteria(new Column("FKColumnDefinition", "FK_CONSTRAINT_ID"), constId , 0);
				Row fkColRow = refObj.getRow("FKColumnDefinition", cr2);
				if(fkDefRow != null && fkColRow != null)
				{
					if(fkConStr == null)
					{
						fkConStr= new StringBuffer();
					}
					else 
					{
						fkConStr.append(", ");
					}
					fkConStr.append("CONSTRAINT ");
					fkConStr.append(""+constName+"");
					fkConStr.append(" FOREIGN KEY (");
					Long fkTabId = (Long) fkDefRow.get(2);
					String onDelete = (String) fkDefRow.get("FK_CONSTRAINT");
					Criteria cr3 = new Criteria(new Column("TableDetails", "TABLE_ID"), fkTabId , 0);
					String fkRefTabName = (String) refObj.getValue("TableDetails", "TABLE_NAME", cr3);
					Long colId = (Long) fkColRow.get("FK_LOCAL_COL_ID");
					Criteria cr4 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId , 0);
					String fkLocalColName = (String) refObj.getValue("ColumnDetails", "COLUMN_NAME", cr4);
					colId = (Long) fkColRow.get("FK_REF_COL_ID");
					cr4 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId , 0);
					String fkRefColName = (String) refObj.getValue("ColumnDetails", "COLUMN_NAME", cr4);
					// A name that does not resolve simply leaves its part out of the clause.
					if(fkLocalColName != null)
					{
						fkConStr.append(""+fkLocalColName+")");
					}
					if(fkRefTabName != null)
					{
						fkConStr.append(" REFERENCES " + fkRefTabName + "");
					}
					if(fkRefColName != null)
					{
						fkConStr.append(" ("+fkRefColName+") ");
					}
					// After trimming and case-insensitive matching, ON-DELETE-DEFAULT,
					// ON-DELETE-SET-NULL and ON-DELETE-CASCADE map to DEFAULT, SET NULL and
					// CASCADE; any other non-null value gives RESTRICT, and null adds no ON DELETE
					// clause at all.
					if(onDelete != null)
					{
						fkConStr.append("ON DELETE ");
						if(onDelete.trim().equalsIgnoreCase("ON-DELETE-DEFAULT"))
						{
							fkConStr.append("DEFAULT");
						}
						else if(onDelete.trim().equalsIgnoreCase("ON-DELETE-SET-NULL"))
						{
							fkConStr.append("SET NULL");
						}
						else if(onDelete.trim().equalsIgnoreCase("ON-DELETE-CASCADE"))
						{
							fkConStr.append("CASCADE");
						}
						else 
						{
							fkConStr.append("RESTRICT");
						}
					}
				}
			}
		}
		if(fkConStr == null)
		{
		  return null;
		}
		return fkConStr.toString();
	}

	/**
	 * Same logic as getFKConstraint_pgsql but with backtick-quoted identifiers; refObj must also
	 * hold the referenced TableDetails and ColumnDetails rows, because all names are resolved
	 * there.
	 */
	public static String getFKConstraint(Long tableId, DataObject refObj) throws Exception
	{
		StringBuffer fkConStr = null;
		Criteria cr = new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableId , 0);
		Iterator fkRows = refObj.getRows("ConstraintDefinition", cr);
		while(fkRows.hasNext())
		{
			Row fkRow  = (Row) fkRows.next();
			Object constName = fkRow.get(2);
			Long constId = (Long) fkRow.get(1);
			if(constName != null)
			{
				Criteria cr1 = new Criteria(new Column("FKDefinition", "FK_CONSTRAINT_ID"), constId , 0);
				Row fkDefRow = refObj.getRow("FKDefinition", cr1);
				Criteria cr2 = new Criteria(new Column("FKColumnDefinition", "FK_CONSTRAINT_ID"), constId , 0);
				Row fkColRow = refObj.getRow("FKColumnDefinition", cr2);
				if(fkDefRow != null && fkColRow != null)
				{
					if(fkConStr == null)
					{
						fkConStr= new StringBuffer();
					}
					else 
					{
						fkConStr.append(", ");
					}
					fkConStr.append("CONSTRAINT ");
					fkConStr.append("`"+constName+"`");
					fkConStr.append(" FOREIGN KEY (");
					Long fkTabId = (Long) fkDefRow.get(2);
					String onDelete = (String) fkDefRow.get("FK_CONSTRAINT");
					Criteria cr3 = new Criteria(new Column("TableDetails", "TABLE_ID"), fkTabId , 0);
					String fkRefTabName = (String) refObj.getValue("TableDetails", "TABLE_NAME", cr3);
					Long colId = (Long) fkColRow.get("FK_LOCAL_COL_ID");
					Criteria cr4 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId , 0);
					String fkLocalColName = (String) refObj.getValue("ColumnDetails", "COLUMN_NAME", cr4);
					colId = (Long) fkColRow.get("FK_REF_COL_ID");
					cr4 = new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId , 0);
					String fkRefColName = (String) refObj.getValue("ColumnDetails", "COLUMN_NAME", cr4);
					if(fkLocalColName != null)
					{
						fkConStr.append("`"+fkLocalColName+"`)");
					}
					if(fkRefTabName != null)
					{
						fkConStr.append(" REFERENCES `" + fkRefTabName + "`");
					}
					if(fkRefColName != null)
					{
						fkConStr.append(" (`"+fkRefColName+"`) ");
					}
					if(onDelete != null)
					{
						fkConStr.append("ON DELETE ");
						if(onDelete.trim().equalsIgnoreCase("ON-DELETE-DEFAULT"))
						{
							fkConStr.append("DEFAULT");
						}
						else if(onDelete.trim().equalsIgnoreCase("ON-DELETE-SET-NULL"))
						{
							fkConStr.append("SET NULL");
						}
						else if(onDelete.trim().equalsIgnoreCase("ON-DELETE-CASCADE"))
						{
							fkConStr.append("CASCADE");
						}
						else 
						{
							fkConStr.append("RESTRICT");
						}
					}
				}
			}
		}
		if(fkConStr == null)
		{
		  return null;
		}
		return fkConStr.toString();
	}

	/**
	 * Joins the given names, unquoted, into one table-level constraint: [a, b] for table t gives
	 * CONSTRAINT t_UNIQ UNIQUE (a, b), and an empty list returns null.
	 */
	public static String getUniqueKeys(ArrayList<String> uniqueColNames, String tableName) throws Exception
	{
		StringBuffer uniqueKeyStr = null;
		if(uniqueColNames.size()>0)
		{
			uniqueKeyStr = new StringBuffer();
			uniqueKeyStr.append("CONSTRAINT ");
			uniqueKeyStr.append(tableName+"_UNIQ ");
			uniqueKeyStr.append("UNIQUE (");
			for(int i=0; i<uniqueColNames.size(); i++)
			{
				if(i > 0)
				{	
					uniqueKeyStr.append(", ");
				}
				uniqueKeyStr.append(uniqueColNames.get(i));
			}
			uniqueKeyStr.append(")");
		}
		if(uniqueKeyStr == null)
		{
		  return null;
		}
		return uniqueKeyStr.toString();
	}

}
