/*
 * Builds the SQL column expressions that select and group one field in a query, from the field's
 * column metadata and a base table alias. Callers first register reference tables with
 * addTableAliasByColName, keyed by "table.column", each with an alias and join SQL. getSelCols and
 * getGroupCols then resolve each metadata entry that has a reference column to its registered
 * alias, falling back to tableAlias. Entries without a reference column go through ZDBFormulaUtil
 * or use tableAlias directly. The refTableAdded flag shared by the reference methods means
 * getRefColTableAliasMap must run before getAllRefTableAlias to see fresh aliases.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAMetaQuery;
import com.adventnet.zoho.za.column.ZAColumnFieldInstance;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZASelColIP {
    public String tableName;
    public String tableAlias;
    public String operation;
    public int opCode = -1;
    public int addOnTypeCode = -1;
    public int graphType = -1;
    public double rangeSize = -1.0;
    public ZAMetaQuery qc = null;
    public boolean genGroupCol = false;
    private int chartWeekMode;
    private Long dbId;
    private ZDBRequest req;

    /**
     * Both values are only stored and returned by the getters; the no-argument constructor leaves
     * them null.
     */
    public ZASelColIP(Long dbId,ZDBRequest req){
        this.dbId = dbId;
        this.req = req;
    }


    public boolean groupByBaseId = false;
    public ZAFieldInstance fieldIns = null;

    public ZASelColIP() {
    }
    private boolean refTableAdded = false;
    /**
     * Maps the "table.column" key of a reference column to a two-element array: index 0 is the
     * table alias and index 1 the join SQL. Registering the same key again replaces the earlier
     * entry.
     */
    private Map<String, String[]> tableColumnVsTableAlias = new HashMap<String, String[]>();
    public void addTableAliasByColName (String tableColumnName, String tableAlias,String joinSQL){
        refTableAdded = true;
        tableColumnVsTableAlias.put(tableColumnName,new String[]{tableAlias,joinSQL});
    }

    public String getJoinSQLByTableColName (String tableColumnName,String refTableColName){
        // A non-null reference key wins, so the base column name is used only when refTableColName
        // is null; the result is null when nothing was registered under the chosen key.
        tableColumnName = refTableColName != null ? refTableColName : tableColumnName ;
        String[] aliasInfo =  tableColumnVsTableAlias.get(tableColumnName);
        
            if(aliasInfo != null )    {
            return aliasInfo[1];
        }        
        return null;
    }    
    
    private Map<String, String> refColTableAliasMap = new HashMap<String, String>();
    public Map<String, String> getRefColTableAliasMap() throws Exception{
        // Rebuilds the map only while refTableAdded is set. Once getAllRefTableAlias has cleared
        // the flag, every call returns the map from the last rebuild, or an empty map if no
        // rebuild ran.
        if(refTableAdded){
            refColTableAliasMap = new HashMap<String, String>();
            List<Object[]> metaDataList = fieldIns.getColMetaList();
            String refColumn=null;
            Object[] metaData=null;
            String refTableColumn=null;
            int length = metaDataList.size();
            for( int i = 0; i < length; i++ ){
                metaData = metaDataList.get(i);
                refColumn = (String)metaData[6];
                // Metadata indexes 5 and 6 hold the reference table and column, so this key has
                // the same "table.column" form that addTableAliasByColName registers.
                refTableColumn = metaData[5]+"."+metaData[6];
                if(refColumn!=null){
                    refColTableAliasMap.put(refTableColumn,  tableColumnVsTableAlias.get(refTableColumn)[0]);
                }
            }
        }
        return refColTableAliasMap;
    }
    String[] refTableAlias = null;
    public String[] getAllRefTableAlias() throws Exception{        
	if(refTableAdded){
            Set refSet = new HashSet();
            List<Object[]> metaDataList = fieldIns.getColMetaList();
            String refColumn=null;
            Object[] metaData=null;
            int length = metaDataList.size();
            for( int i = 0; i < length; i++ ){
                metaData = metaDataList.get(i);
                refColumn = (String)metaData[6];
                if(refColumn!=null){
                    refSet.add(tableColumnVsTableAlias.get(metaData[5]+"."+refColumn)[0]);
                }
            }
	    // Duplicates collapse in the set, so two columns reached through the same alias give one
	    // entry; with no reference columns the result is null rather than an empty array.
	    refTableAlias = refSet.size() == 0 ? null :  (String[])refSet.toArray(new String[refSet.size()]);
            // Clearing the flag caches the result: later calls return the same array until
            // addTableAliasByColName registers another alias.
            refTableAdded = false ;
        }
        return refTableAlias;
    }
    public ZDBRequest getZDBRequest(){
        return req;
    }

    public Long getDbId(){
        return dbId;
    }

    public String getTableAliasByTableColName(String tableName, String colName,String refTableName,String refColName ){
        // Example: with refTableName "Regions" and refColName "Name" the key is "Regions.Name";
        // with refColName null it is tableName.colName. An unregistered key falls back to the base
        // tableAlias.
        String tableColName = refColName != null ? refTableName+"."+refColName : tableName + "."+ colName;
        String[] aliasInfo = tableColumnVsTableAlias.get(tableColName);
        if(aliasInfo == null ){
            return this.tableAlias ;
        }
        return aliasInfo[0];

    }

    public String getFirstSelCol() throws Exception{
        // An empty column list makes the [0] access throw ArrayIndexOutOfBoundsException; each
        // call rebuilds the whole array.
        return getSelCols()[0];
    }

    public String getFirstGroupCol() throws Exception {
        return getGroupCols()[0];
    }

    public String [] getSelCols() throws Exception {
        String[] selCols = new String[fieldIns.getColMetaList().size()] ;
        String refTabAlias ;
        Object[] metaData=null;
        int length = selCols.length ;
        for( int i = 0; i < length; i++ ){
            metaData = fieldIns.getColMetaList().get(i);
            if(metaData[6]!=null){
                refTabAlias = getTableAliasByTableColName((String)metaData[1],(String)metaData[3],(String)metaData[5],(String)metaData[6]);
                // Example: metadata with "Regions" at index 5 and "Name" at index 6, registered
                // under alias "t2", gives "t2.Name"; if unregistered it gives tableAlias +
                // ".Name".
                selCols[i] = refTabAlias+"."+metaData[6] ;
            } else {
                 // Column field instances take their expression from ZDBFormulaUtil instead of
                 // plain alias.column.
                 if(fieldIns instanceof ZAColumnFieldInstance) {
                     selCols[i] = ZDBFormulaUtil.getSelectCol((ZAColumnFieldInstance)fieldIns,tableAlias,req);
                 }else{
                     selCols[i] = tableAlias+"."+metaData[3] ;
                 }
            }
        }
        return selCols ;
    }
    public String [] getGroupCols() throws Exception {
        String[] groupCols = new String[fieldIns.getColMetaList().size()] ;
        String refTabAlias ;
        Object[] metaData=null;
        int length = groupCols.length ;
        for( int i = 0; i < length; i++ ){
            metaData = fieldIns.getColMetaList().get(i);
            // When groupByBaseId is set, reference columns also go to the base-column expression,
            // so grouping uses the base table's value instead of the referenced one.
            if(!groupByBaseId && metaData[6]!=null){
                refTabAlias = getTableAliasByTableColName((String)metaData[1],(String)metaData[3],(String)metaData[5],(String)metaData[6]);
                groupCols[i] = refTabAlias+"."+metaData[6] ;
            } else {
                groupCols[i] = ZDBFormulaUtil.getSelectCol((ZAColumnFieldInstance)fieldIns,tableAlias,req);
            }
        }
        return groupCols ;
    }

}
