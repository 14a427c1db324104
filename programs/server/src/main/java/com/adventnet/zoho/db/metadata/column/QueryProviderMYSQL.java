/*
 * Builds MySQL ALTER TABLE clause text for adding, retyping, defaulting, making optional or
 * mandatory, and releasing a column, plus table encryption options and a select expression for
 * reading a converted column. The column change methods share one HashMap and store their text
 * under ALTER_QUERY, and getQueryBasedOnAction resumes from that text. A type change, default
 * change and mandatory change can therefore build one ADD COLUMN or MODIFY COLUMN clause when
 * called in that order. Default and mandatory changes restate the current type only when no
 * earlier step has written one.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.HashMap;

public class QueryProviderMYSQL implements QueryProvider {

    @Override
    public String generateQueryForDTypeChange(HashMap columnChangeMap) throws Exception {

        StringBuilder query = new StringBuilder();
        // Resumes from any ALTER_QUERY already in the map, so text written by an earlier step
        // comes before the type.
        query.append(getQueryBasedOnAction(columnChangeMap));
        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        Long newSubType = (Long) columnChangeMap.get("NEWSUBTYPE");
        Long oldSubType = (Long) columnChangeMap.get("OLDSUBTYPE");
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubType);
        // The subtype is mapped to a generic type name, then to a database type sized by the
        // subtype's maximum size.
        dataType = ZDBMetaDataUtil.getDBDataType(dataType, ZDBUserDefinedTypeAPI.getMaxSize(newSubType).intValue(), colName);

        // When DATE_AS_DATE resolves to TIMESTAMP, DATETIME is written instead.
        if (newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && dataType.equals("TIMESTAMP")) {
            dataType = "DATETIME";
        }
        query.append(" ").append(dataType).append(" ");
        // Without a MANDATORY key an explicit NULL is written here; with one,
        // generateQueryForMandatoryChange appends the nullability later.
        if (newSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            query.append(" AUTO_INCREMENT UNIQUE NOT NULL ");
        } else if (!columnChangeMap.containsKey("MANDATORY")) {
            query.append(" NULL ");
        }
        // An AUTO_NUMBER column had a UNIQUE index named after it, so moving away from AUTO_NUMBER
        // needs a DROP INDEX. It is stored under DROP_INDEX_QUERY and is not part of the returned
        // text.
        if(oldSubType != null && oldSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            
            String dropIndexQuery = "  ,DROP INDEX " + colName;
            columnChangeMap.put("DROP_INDEX_QUERY", dropIndexQuery);
        }
        // Storing the clause lets later default or mandatory calls on the same map extend it.
        columnChangeMap.put("ALTER_QUERY", query.toString());
        return query.toString();
    }

    @Override
    public String generateQueryForDefaultChange(HashMap columnChangeMap) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append(getQueryBasedOnAction(columnChangeMap));
        // With no NEWSUBTYPE the column keeps its type, so OLDSUBTYPE gives the type used to
        // format the default.
        Long subtype = columnChangeMap.containsKey("NEWSUBTYPE") ? (Long) columnChangeMap.get("NEWSUBTYPE")
                : (Long) columnChangeMap.get("OLDSUBTYPE");
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subtype);
        String defaultValue = columnChangeMap.get("DEFAULT") == null ? null : columnChangeMap.get("DEFAULT").toString();

        // MODIFY COLUMN must restate the type, for example " MODIFY COLUMN c  <old type>  DEFAULT
        // ..." when only the default changes. When NEWSUBTYPE is present, the type change has
        // already written the type.
        if (!columnChangeMap.containsKey("NEWSUBTYPE")) {
            query.append(" ").append(getCurrentMysqlDataType(columnChangeMap)).append(" ");
        }
        query.append(" DEFAULT ").append(ZDBMetaDataUtil.getDefaultValue(dataType, defaultValue));
        columnChangeMap.put("ALTER_QUERY", query.toString());
        return query.toString();
    }

    @Override
    public String generateQueryForMandatoryChange(HashMap columnChangeMap) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append(getQueryBasedOnAction(columnChangeMap));
        // Only the string "false" makes the column nullable; any other value gives NOT NULL.
        // MANDATORY must be present or toString throws.
        Boolean isNullable = "false".equalsIgnoreCase(columnChangeMap.get("MANDATORY").toString());

        // The type is written only when neither a type change nor a default change has already
        // written it.
        if (!columnChangeMap.containsKey("NEWSUBTYPE") && !columnChangeMap.containsKey("DEFAULT")) {          
            query.append(getCurrentMysqlDataType(columnChangeMap));
        }
        query.append(isNullable ? " NULL " : " NOT NULL ");
        columnChangeMap.put("ALTER_QUERY", query.toString());
        return query.toString();
    }

    @Override
    public String generateQueryForTabEncryption() throws Exception {
        return "engine = innodb ENCRYPTION='Y'";
    }

    @Override
    public String generateQueryForTabDecryption() throws Exception {
        return "engine = innodb ENCRYPTION='N'";
    }

    /**
     * Turns the column into a nullable column of its current type instead of dropping it. The text
     * always begins with MODIFY COLUMN and replaces any ALTER_QUERY in the map.
     */
    @Override
    public String generateQueryForColDeletion(HashMap columnChangeMap) throws Exception {
        Long subType = (Long) columnChangeMap.get("OLDSUBTYPE");
        String dbDataType = getCurrentMysqlDataType(columnChangeMap);

        Boolean isUnique = columnChangeMap.containsKey("ISUNIQUE") ? (Boolean) columnChangeMap.get("ISUNIQUE") : false;
        StringBuilder query = new StringBuilder();
        query.append(" MODIFY COLUMN ").append((String) columnChangeMap.get("COLUMN_NAME")).append(" ")
                .append(dbDataType).append(" NULL");
        // A unique or AUTO_NUMBER column has an index named after it, and this drops that index.
        if (isUnique || subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            query.append(", DROP INDEX ").append((String) columnChangeMap.get("COLUMN_NAME"));
        }
        columnChangeMap.put("ALTER_QUERY", query.toString());
        return query.toString();
    }

    /**
     * Reads OLDSUBTYPE, so it returns the column's existing database type.
     */
    public String getCurrentMysqlDataType(HashMap columnChangeMap) throws Exception {
        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        Long newSubType = (Long) columnChangeMap.get("OLDSUBTYPE");
        String currentDataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubType);
        currentDataType = ZDBMetaDataUtil.getDBDataType(currentDataType, ZDBUserDefinedTypeAPI.getMaxSize(newSubType).intValue(), colName);
        return currentDataType;
    }

    @Override
    public String generateCastQueryForFetch(HashMap columnChangeMap) throws Exception {

        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        Long newSubType = (Long) columnChangeMap.get("NEWSUBTYPE");
        Long oldSubType = (Long) columnChangeMap.get("OLDSUBTYPE");
        // Only a DATE to DATE_AS_DATE change wraps the column. Every other pair reads the column
        // as is, and both subtypes must be present.
        if (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()
                && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
            return ZDBGeneralUtil.getFromUnixTimeSQL(colName);
        }
        return colName;
    }

    private String getQueryBasedOnAction(HashMap columnChangeMap) throws Exception{
        
        // The first call builds the prefix from ACTION, and an ACTION other than INSERT or UPDATE
        // gives an empty prefix. Later calls return the stored text.
        if (!columnChangeMap.containsKey("ALTER_QUERY")) {
            String colName = (String) columnChangeMap.get("COLUMN_NAME");
            String action = columnChangeMap.get("ACTION").toString();
            String modQuery = "";
            if (action.equalsIgnoreCase("INSERT")) {
                modQuery = " ADD COLUMN " + colName + " ";
            } else if(action.equalsIgnoreCase("UPDATE")){
                modQuery = " MODIFY COLUMN " + colName + " ";
            }
            return modQuery;
        }
        return columnChangeMap.get("ALTER_QUERY").toString();
    }
}
