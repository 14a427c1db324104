/*
 * Builds PostgreSQL ALTER TABLE clause text for the same column changes, storing it under
 * ALTER_QUERY in the shared HashMap. For UPDATE, each step appends its own comma-separated ALTER
 * COLUMN clause. For INSERT, steps keep extending one ADD COLUMN definition. Type changes choose a
 * USING conversion from the pair of old and new subtypes. When an AUTO_NUMBER or unique column is
 * changed or released, its unique constraint is found by name through a stored query and dropped.
 * generateCastQueryForFetch and getQueryListForAutoNumSet build SQL text for other statements.
 */
package com.adventnet.zoho.db.metadata.column;

import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import java.util.HashMap;

public class QueryProviderPGSQL implements QueryProvider {

    @Override
    public String generateQueryForDTypeChange(HashMap columnChangeMap) throws Exception {        
        
        StringBuilder query = new StringBuilder();
        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        String action = columnChangeMap.get("ACTION").toString();
        Long newSubType = (Long) columnChangeMap.get("NEWSUBTYPE");
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubType);
        // The final flag tells getDBDataType whether the type is for a new column.
        dataType = ZDBMetaDataUtil.getDBDataType(dataType, ZDBUserDefinedTypeAPI.getMaxSize(newSubType).intValue(), colName, action.equalsIgnoreCase("INSERT"));
        query.append(getQueryBasedOnAction(columnChangeMap));
        if (action.equalsIgnoreCase("UPDATE")) {
            // The value is cast through TEXT, so its text form is parsed as a boolean.
            if (dataType.equalsIgnoreCase("BOOLEAN")) {
                query.append(" TYPE ").append(dataType).append(" USING ").append(colName).append("::TEXT::BOOLEAN");
            } else {
                Long oldSubType = (Long) columnChangeMap.get("OLDSUBTYPE");
                // Epoch-second values and numeric types become timestamps through to_timestamp,
                // which reads its argument as Unix seconds.
                if (newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() 
                        && (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || oldSubType.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()
                        || oldSubType.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || oldSubType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()
                        || oldSubType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || oldSubType.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue()
                        || oldSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())) {
                    query.append(" SET DATA TYPE ").append(dataType).append(" USING to_timestamp(").append(colName).append(")");
                } else if (newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && oldSubType.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                    // Boolean values have no date meaning, so every row becomes NULL.
                    query.append("TYPE TIMESTAMP USING NULL");
                } else if (newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
                    // Other sources, such as text, are cast directly to a timestamp without time
                    // zone.
                    query.append("TYPE TIMESTAMP USING ").append(colName).append("::timestamp without time zone");
                } else if (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubType.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()
                        || newSubType.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
                    // Timestamps become whole epoch seconds, for example 1970-01-02 00:00 becomes
                    // 86400.
                    query.append(" TYPE BIGINT USING extract('epoch' from ").append(colName).append(")::BIGINT");
                } else if (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()
                        || newSubType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newSubType.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
                    query.append(" TYPE DOUBLE PRECISION USING extract('epoch' from ").append(colName).append(")::DOUBLE PRECISION");
                } else if (oldSubType.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubType.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()
                        || newSubType.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
                    // TRUE becomes 1, and both FALSE and NULL fall to ELSE 0.
                    query.append(" TYPE BIGINT USING CASE WHEN ").append(colName).append("= TRUE THEN 1 ELSE 0 END");
                } else if (oldSubType.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()
                        || newSubType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newSubType.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
                    query.append(" TYPE DOUBLE PRECISION USING CASE WHEN   ").append(colName).append("= TRUE THEN 1 ELSE 0 END");
                } else {
                    // No USING expression is given, so PostgreSQL's own conversion between the two
                    // types applies.
                    query.append(" TYPE ").append(dataType);
                }
                // Leaving AUTO_NUMBER drops the column's unique constraint by its looked-up name.
                // If the lookup returns null, no constraint is dropped.
                if(oldSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
                    String tableName = (String) columnChangeMap.get("TABLENAME");
                    Object constKey = getConstraintName(colName, tableName);
                    if(constKey!=null) {
                        query.append(", DROP CONSTRAINT \"").append(constKey).append("\"");
                    }
                }
            }
        } else if(action.equalsIgnoreCase("INSERT")) {                        
            // BIGSERIAL gives the new column its own sequence and a default taken from it.
            if (newSubType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {   
                query.append(" BIGSERIAL UNIQUE ");               
            } else {
                query.append(dataType);
            }
        }
        // The StringBuilder itself is stored, and getQueryBasedOnAction reads it back through
        // toString.
        columnChangeMap.put("ALTER_QUERY", query);
        return query.toString();
    }

    @Override
    public String generateQueryForDefaultChange(HashMap columnChangeMap) throws Exception {

        StringBuilder query = new StringBuilder();
        String action = columnChangeMap.get("ACTION").toString();
        query.append(getQueryBasedOnAction(columnChangeMap));
        String dataType = null;
        if(columnChangeMap.containsKey("NEWSUBTYPE")) {
            dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType((Long) columnChangeMap.get("NEWSUBTYPE"));
        } else {
            dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType((Long) columnChangeMap.get("OLDSUBTYPE"));
        }        
        String defaultValue = columnChangeMap.get("DEFAULT") == null ? null : columnChangeMap.get("DEFAULT").toString();
        // A new column takes DEFAULT inside its ADD COLUMN definition, while an existing column
        // needs ALTER COLUMN ... SET DEFAULT.
        if (!action.equalsIgnoreCase("INSERT")) {
            query.append(" SET ");
        }       
        query.append(" DEFAULT ").append(ZDBMetaDataUtil.getDefaultValue(dataType, defaultValue));        
        columnChangeMap.put("ALTER_QUERY", query);
        return query.toString();
    }

    @Override
    public String generateQueryForMandatoryChange(HashMap columnChangeMap) throws Exception {

        StringBuilder query = new StringBuilder();
        String action = columnChangeMap.get("ACTION").toString();
        query.append(getQueryBasedOnAction(columnChangeMap));
        // Only the string "false" counts as optional, and MANDATORY must be present.
        Boolean isNullable = "false".equalsIgnoreCase(columnChangeMap.get("MANDATORY").toString());
        // INSERT writes a column constraint, while UPDATE uses ALTER COLUMN forms, for example ",
        // ALTER COLUMN c DROP NOT NULL".
        if(action.equalsIgnoreCase("INSERT")) {
            query.append(isNullable ? " NULL" : " NOT NULL");
        } else {
            query.append(isNullable ? " DROP NOT NULL" : " SET NOT NULL");
        }        
        columnChangeMap.put("ALTER_QUERY", query);
        return query.toString();
    }
    
    /**
     * PostgreSQL has no table encryption clause, so no clause is added.
     */
    @Override
    public String generateQueryForTabEncryption() throws Exception {
        return "";
    }

    @Override
    public String generateQueryForTabDecryption() throws Exception {
        return "";
    }

    @Override
    public String generateQueryForColDeletion(HashMap columnChangeMap) throws Exception {
        Long subType = (Long) columnChangeMap.get("OLDSUBTYPE");
        Boolean isUnique = columnChangeMap.containsKey("ISUNIQUE") ? (Boolean) columnChangeMap.get("ISUNIQUE") : false;

        StringBuilder query = new StringBuilder();
        // The column is kept but made nullable. With an earlier UPDATE clause in the map, this
        // becomes another comma-separated ALTER COLUMN.
        query.append(getQueryBasedOnAction(columnChangeMap));
        String columnName = (String) columnChangeMap.get("COLUMN_NAME");
        query.append(" DROP NOT NULL");

        // An AUTO_NUMBER column's default is its sequence's nextval, so the default is dropped as
        // well as the unique constraint.
        if (isUnique || subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            String tableName = (String) columnChangeMap.get("TABLENAME");
            Object constKey = getConstraintName(columnName, tableName);
            if(constKey!=null) {
                query.append(", DROP CONSTRAINT \"").append(constKey).append("\"");                
            }
            query.append(", ALTER COLUMN ").append(columnName).append(" DROP DEFAULT");
        }
        columnChangeMap.put("ALTER_QUERY", query);
        return query.toString();
    }

    @Override
    public String generateCastQueryForFetch(HashMap columnChangeMap) throws Exception {

        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        Long newSubType = (Long) columnChangeMap.get("NEWSUBTYPE");
        Long oldSubType = (Long) columnChangeMap.get("OLDSUBTYPE");

        // Integer targets, and decimal targets converted from BOOLEAN, get an integer cast. A
        // boolean source uses integer, so old BOOLEAN and new CURRENCY gives "cast(c as integer)".
        if(newSubType.equals(ZDBUserDefinedTypeAPI.NUMBER) || newSubType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || 
                ((newSubType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || newSubType.equals(ZDBUserDefinedTypeAPI.PERCENT) ||
                newSubType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) && oldSubType.equals(ZDBUserDefinedTypeAPI.BOOLEAN))) {
            return oldSubType.equals(ZDBUserDefinedTypeAPI.BOOLEAN) ? "cast("+colName+" as integer)" : "cast("+colName+" as bigint)";
        }
        // Decimal targets from any non-boolean source read as double precision.
        if(newSubType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER)|| newSubType.equals(ZDBUserDefinedTypeAPI.PERCENT) ||
                newSubType.equals(ZDBUserDefinedTypeAPI.CURRENCY)){   
            return "cast("+colName+" as double precision)";            
        } else if(oldSubType.equals(ZDBUserDefinedTypeAPI.DATE) && newSubType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
            // One microsecond times c*1000.0 is c milliseconds added to the epoch, so c = 86400000
            // reads as one day after the epoch.
            return "(TO_TIMESTAMP(0) + INTERVAL  '1'  second / 1000000 *  ("+colName+" * 1000.0))";            
        }
        // Other subtype pairs read the column unchanged, and both subtypes must be non-null for
        // the equals calls.
        return colName;
    }

    public static String getQueryListForAutoNumSet(String tableName, String columnName, String tableSeqName) throws Exception {
        // Table and column names are lowercased before they go into the stored query, but the
        // sequence name is passed as given.
        return SQLQueryAPI.getSQLString("ZDBAlterQueryListForAutoNumSet", new Object[][]{
            {"TABLENAME", tableName.toLowerCase()}, {"COLUMN_NAME", columnName.toLowerCase()},
            {"SEQUENCENAME", tableSeqName}});
    }

    /**
     * With an existing ALTER_QUERY, a comma and a new ALTER COLUMN clause follow it, except for
     * INSERT, which keeps extending its ADD COLUMN clause. A fresh INSERT starts with ADD COLUMN.
     */
    private String getQueryBasedOnAction(HashMap columnChangeMap) throws Exception{
        
        String colName = (String) columnChangeMap.get("COLUMN_NAME");
        String action = columnChangeMap.get("ACTION").toString();
        // Whatever is stored under ALTER_QUERY, String or StringBuilder, is read through toString.
        String modQuery = columnChangeMap.containsKey("ALTER_QUERY") ? columnChangeMap.get("ALTER_QUERY").toString() : "";
        if (modQuery.equals("") && action.equalsIgnoreCase("INSERT")) {
            modQuery = " ADD COLUMN " + colName + " ";
        } else if (action.equalsIgnoreCase("INSERT")) {
            modQuery = modQuery + " ";
        } else {
            if (!modQuery.equals("")) {
                // The comma keeps one combined ALTER TABLE valid when several UPDATE clauses are
                // chained.
                modQuery = modQuery + ", ";
            }
            modQuery = modQuery + " ALTER COLUMN " + colName + " ";
        }
        return modQuery;
    }

    public static Object getConstraintName(String colName, String tableName) throws Exception {
        // Looks up the constraint on this column and table, and callers treat a null result as no
        // constraint.
        String selConstQry = SQLQueryAPI.getSQLString("ZDBGetPGConstraintInTable", new Object[][]{{"COLNAME", colName},{"TABLENAME",tableName}},true);        
        return SQLQueryAPI.getFirstValue(selConstQry,null);      
    }  
}
