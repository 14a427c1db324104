/*
 * Accumulates the parts of a SELECT statement (select columns, join fragments, criteria, order-by
 * terms and a limit) and renders them as SQL text. Callers set the table name and fill the buffers
 * through addSelectCol, addJoin, addCriteria, addOrderByClause and addLimit. They then call
 * getSQLQuery, getSQLQueryAsArray or getWhereClause, which read the shared state without clearing
 * it, so one context can be rendered several times. Select and order-by entries are stored with a
 * trailing comma that getTrimmedClause removes at render time, and criteria are joined with AND
 * inside one pair of parentheses.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SQLQueryContext {

  /**
   * Arguments in order are join kind, referenced table, its alias, the alias's join column, parent
   * table and parent column, and the alias {2} is used twice; for example inner, T2, t2_1, ID, T1,
   * REFID gives ' inner join T2 as t2_1 on t2_1.ID=T1.REFID '.
   */
  public static final MessageFormat JOIN_FORMAT =
    new MessageFormat(" {0} join {1} as {2} on {2}.{3}={4}.{5} ");

  /**
   * Holds entries of the form 'col , ' or "col AS 'id' , ", and the final comma is cut off when a
   * query is built.
   */
  private StringBuffer selColClause = new StringBuffer();
  /**
   * Forms a two-way lookup with the map below between column id and column definition; both are
   * filled only by populateSelColMap, and a repeated key keeps the last value put.
   */
  private HashMap<Long,String> colIdDefnMap = new HashMap<Long,String>();
  private HashMap<String, Long> colDefColIdMap = new HashMap<String, Long>();
  private List<String> joinList = new ArrayList<String>();
  private StringBuffer orderByClause = new StringBuffer();
  private List criteriaClause = new ArrayList();
  private List groupCols = new ArrayList();
  private StringBuffer limitClause=new StringBuffer();
  /**
   * Incremented before each read in getJoinCounter, so the first value handed out is 1.
   */
  private int joinCounter = 0;

  public static final int  INNER_JOIN = 2;
  public static final int  LEFT_JOIN = 1;


    /**
     * Indexes into the three-element array returned by getSQLQueryAsArray.
     */
    public static final int SQL_PREFIX = 0;
    public static final int SQL_WHERE = 1;
    public static final int SQL_SUFFIX = 2;

  public HashMap<String, String> refColMap = new HashMap<String,String>();
  private List<String> colList = new ArrayList<String>();
  /**
   * Keys compare case-insensitively, so 'Sales' and 'SALES' address the same entry.
   */
  public Map<String, String> viewColsAndDispColMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  /**
   * When true, getSQLQuery discards the accumulated ORDER BY terms.
   */
  public Boolean killedForMaxTime = false;
  String tableName;

  public StringBuffer getSelColClause() {
    return this.selColClause;
  }

  /**
   * Records the mapping in both directions but leaves the select clause itself untouched.
   */
  public void populateSelColMap(String colStr , Long colId) {
    this.colIdDefnMap.put(colId, colStr);
    this.colDefColIdMap.put(colStr, colId);
  }

  public void addSelectCol(String col, Long colId, boolean addColIdAsAlias) {
    // Example: col 'a.x' and colId 7 give "a.x AS '7' , " with the alias flag, or 'a.x , ' without
    // it.
    String colDefn = addColIdAsAlias?(col+" AS '"+colId+"' , "):(col+" , ");
    this.selColClause.append(colDefn);
    // colList stores the column without its alias, so getSelectColSize counts every call,
    // duplicates included.
    this.colList.add(col);
  }

  public int getSelectColSize(){
    return this.colList.size();
  }

  public HashMap<Long, String> getColIdDefnMap() {
      return this.colIdDefnMap;
  }

  public HashMap<String, Long> getColDefnIdMap() {
      return this.colDefColIdMap;
  }

  public void addCriteria(String criteria) {
    criteriaClause.add(criteria);
  }

  public void addJoin(int joinType,
                      String refTable,String refTableAlias,String refTableCol,
                      String parentTable,String parentCol) {
      // Only INNER_JOIN is tested here, so every other joinType value, LEFT_JOIN included,
      // produces a left join.
      String join = joinType == INNER_JOIN ? "inner":"left";
      String joinSQL = JOIN_FORMAT.format(new String[]{join,refTable,refTableAlias,refTableCol,parentTable,parentCol},
                       new StringBuffer(),
                       null).toString();
      addJoin(joinSQL);
  }

  public void addJoin(String joinSQL) {
      this.joinList.add(joinSQL);
  }

  public void addOrderByClause(String col, boolean asc) {
      if(asc){
          this.orderByClause.append(col + " asc , ");
      }else{
          this.orderByClause.append(col + " desc , ");
      }
  }

  /**
   * Only one limit is allowed per context, and a second call throws a RuntimeException carrying
   * the existing clause; addLimit(20, 10) yields ' limit 10 offset 20'.
   */
  public void addLimit(int startIndex, int length) {
    if (!this.limitClause.toString().equals("")) {
      throw new RuntimeException("limit is already set : " + this.limitClause);
    }
    this.limitClause.append(" limit " + length + " offset " + startIndex);
  }

  public List getJoinList() {
      return this.joinList;
  }

  public StringBuffer getOrderByClause() {
      return this.orderByClause;
  }

  public List getCriteriaClause() {
      return this.criteriaClause;
  }

  public StringBuffer getLimitClause()
  {
    return this.limitClause;
  }

  public int getJoinCounter() {
      // Pre-increment, so successive calls return 1, 2, 3 and so on.
      return ++this.joinCounter;
  }

  public String getTableName(){
      return this.tableName;
  }

  public void setTableName(String newTableName) {
      this.tableName = newTableName;
  }

  /**
   * Appends a space after every element, the last one included; an empty list gives ''.
   */
  public static String getSpaceSeparatedString(List<String> list){
      StringBuilder sb = new StringBuilder();
      Iterator iterator = list.iterator();
      while(iterator.hasNext()){
          sb.append(iterator.next());
          sb.append(' ');
      }
      return sb.toString();
  }

    /**
     * Splits the query into a prefix (select, from and joins), a where part and a suffix (order by
     * plus limit). Unlike getSQLQuery, this applies the limit, ignores killedForMaxTime and never
     * adds a default order.
     */
    public String[] getSQLQueryAsArray(){
      String[] sqlArr = new String[3];
      String selColClause = this.getTrimmedClause(this.selColClause);
      String orderByClause = this.getTrimmedClause(this.orderByClause);
      String joinClause = getSpaceSeparatedString(joinList);
      String query = "select "+selColClause+" from "+tableName+" "+joinClause+" ";
      sqlArr[SQL_PREFIX] = query;
        // An empty criteria list returns '', so no ' where ' is prefixed.
        query = getSQLWhereCriteria(criteriaClause, false);
      if(!query.equals(""))
      {
        query = " where "+query;
      }
      sqlArr[SQL_WHERE] = query;
      query = "";
      if(orderByClause != null && !orderByClause.trim().equals(""))
      {
        query += " ORDER BY "+orderByClause;
      }
      query += limitClause.toString();
      sqlArr[SQL_SUFFIX] = query;
      return sqlArr;
    }

    /**
     * Criteria [a=1, b=2] with filter 'c=3' give ' where (a=1 AND b=2) and c=3'. No criteria with
     * 'c=3' give ' where c=3', and a null filter leaves only the stored part.
     */
    public String getWhereClause(String filterWhere)
    {
     String whereClause = getSQLWhereCriteria(criteriaClause, false);
      if(!whereClause.equals(""))
      {
        whereClause = " where "+whereClause;
      }
      if(filterWhere != null)
      {
        whereClause+=((!whereClause.equals(""))?" and ":" where ");
        whereClause+=filterWhere;
      }
      return whereClause;
    }

  public String getSQLQuery(String filterWHere,boolean isCountQry) throws Exception
  {
      return getSQLQuery(filterWHere,isCountQry,false);
  }
    
  /**
   * Count queries select count(*) and get no ORDER BY; the limit clause is not applied on either
   * path.
   */
  public String getSQLQuery(String filterWhere,boolean isCountQry,boolean isRemotedb) throws Exception
  {
    String sql=null;
    if(isCountQry)
    {
      sql="select count(*) from "+tableName;
    }
    else
    {
      sql="select "+getTrimmedClause(this.selColClause)+" from "+tableName;
    }

    String joinClause = getSpaceSeparatedString(joinList);
    String whereClause = getWhereClause(filterWhere);

    String orderByClause = getTrimmedClause(this.orderByClause);

    if(killedForMaxTime)
    {
      orderByClause="";
    }

    // An explicit order wins. Otherwise, when ZDBGeneralUtil.isPGBuild() is true and the query is
    // not for a remote db, rows are ordered by __ZDBID.
    if(orderByClause != null && !orderByClause.trim().equals("") && !isCountQry)
    {
      orderByClause = " ORDER BY "+orderByClause;
    }
    else if(ZDBGeneralUtil.isPGBuild() && !isRemotedb){
        orderByClause = " ORDER BY __ZDBID";
    }
    sql = sql + " "+joinClause+" "+whereClause;

    // Count queries drop the order part here, including the __ZDBID default chosen above.
    sql = ((isCountQry)? sql : sql+orderByClause );
    return sql;

  }

  public String getJoinClause()
  {
      return getSpaceSeparatedString(joinList);
  }

  /**
   * Criteria [x>1, y<2] with isOr false give '(x>1 AND y<2)', and an empty list gives '' rather
   * than '()'. Each element is cast to String, so a non-String entry throws ClassCastException.
   */
  public static String getSQLWhereCriteria(List criteriaClause,boolean isOr){
      if(criteriaClause.size() >0 ) {
          StringBuffer criteriaBuffer = new StringBuffer();
          Iterator iterator = criteriaClause.iterator();
          while(iterator.hasNext()) {
              String criteria = (String)iterator.next();
              criteriaBuffer.append(criteria);
              if(iterator.hasNext()) {
                  criteriaBuffer.append(isOr?" OR ":" AND ");
              }
          }
          return "("+criteriaBuffer.toString()+")";
      }else {
          return "";
      }

  }

  /**
   * Each details element holds a condition at index 0 and a result at index 1. The result is
   * wrapped in single quotes, while elseValue is inserted as given. [["a>1","hi"]] with elseValue
   * null and colName c gives "CASE WHEN (a>1) THEN 'hi'  ELSE null END AS c", and an empty colName
   * omits the alias.
   */
  public static String createCaseStatement(List<Object[]> details ,String elseValue, String colName) throws Exception{
      String caseSql = "CASE";
      for(int i= 0 ; i<details.size() ; i++){
          Object[] caseArr = details.get(i);
          caseSql+=" WHEN ("+(String)(caseArr[0])+") THEN '"+caseArr[1]+"' ";
      }
      if(!colName.equals("")){
          caseSql +=" ELSE "+elseValue+" END AS "+colName;
          return caseSql;
      }
      caseSql +=" ELSE "+elseValue+" END";
      return caseSql;
  }
  
    /**
     * Cuts at the last comma anywhere in the text, dropping it and everything after it, so 'a , b
     * , ' becomes 'a , b '. Text with no comma is returned whole.
     */
    static String getTrimmedClause(StringBuffer sbf){
        String str = sbf.toString();
        int index = str.lastIndexOf(",");
        if(index != -1){
            return str.substring(0,index);
        }
        return str;
    }
}
