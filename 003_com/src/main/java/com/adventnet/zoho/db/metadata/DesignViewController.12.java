package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.sqltable.UserQueryUpdater;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes{

    private static Logger logger = Logger.getLogger(DesignViewController.class.getName());


    private static boolean isColumnHasUniqueValues(String tableName, String columnName) throws Exception {

        String isTableColumnUniqueQry= SQLQueryAPI.getSQLString("isUserTableColumnUnique",new Object[][]{
                    {"COLNAME", columnName},
                    {"TABLENAME", tableName}
                });
        final List<Object> rowCountList = new ArrayList<>();
        // The result goes into a list because the anonymous class cannot assign a local variable.
        // The query runs in its own new transaction.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                Object rowCount = SQLQueryAPI.getFirstValue(isTableColumnUniqueQry,null);
                if(rowCount != null){
                    rowCountList.add(rowCount);
                }
                return true;
            }
        };

        ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
        // Any value returned by the query means the column is not unique
        boolean isUnique = true;
        // A null first value counts as unique, and any non-null value counts as not unique.
        if(!rowCountList.isEmpty()){
            isUnique = false;
        }
        return isUnique;
    }


    /**
     * Builds one SELECT that fetches the referenced values for each foreign-key column. The base
     * table is aliased A1 and every join takes the next alias from one shared counter, so aliases
     * never repeat. Example: with columns [ID, CUST] and only CUST in colIdRefDetMap, not chained,
     * the result is "SELECT A2.<refPK> FROM T A1 LEFT JOIN R A2 ON A1.CUST = A2.<refCol> GROUP BY
     * A1.ID" and fkandpkMap gets {CUST's id: 0}.
     */
    private static String generateFKValFetchSQL(
        String tableName,
        ArrayList<Long> colIdListOrder, ArrayList<String> colNameListOrder,
        HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap,
        HashMap<Long, Long> rmfkColIdRefIdMap,
        HashMap<Long,Integer> fkandpkMap
        ) throws Exception {
        Set colIdsSet = colIdRefDetMap.keySet();
        String currTableAlias = "A1";

        ArrayList<String> colNamesChanged = new ArrayList<String>();
        ArrayList<String> colNamesNotChange = new ArrayList<String>();
        for (int i = 0; i < colNameListOrder.size(); i++) {
            colNamesChanged.add(currTableAlias+"."+colNameListOrder.get(i));
            colNamesNotChange.add(currTableAlias+"."+colNameListOrder.get(i));
        }
        int aliasCnt = 2;
        String fromClause = "FROM "+tableName+" "+currTableAlias;
        for (Iterator it = colIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            String refDetails = (String) colIdRefDetMap.get(colId);
            // The reference detail string is dot-separated: index 2 is the referenced column id, 3
            // the referenced table and 4 its PK column name.
            String[] arr = refDetails.split("\\.");
            Long refColId = new Long(arr[2]);
            String refTableName = arr[3];
            String refPKColName = arr[4];
            Object[] refColDetails = ZDBMetaDataUtil.getColDetails(refColId);
            String refColName = (String)refColDetails[4];

            int index = colIdListOrder.indexOf(colId);
            String alias = "A"+aliasCnt++;

            colNamesChanged.set(index, alias+"."+refPKColName);

            // A column that also has an original reference is reached through two joins, via the
            // original table's PK and then its column, so it uses two aliases.
            if (fkColIdRefIdMap.containsKey(colId)) {
                Long origRefId = (Long) fkColIdRefIdMap.get(colId);
                String alias1 = "A"+aliasCnt++;

                Object[] origFKColDetails = ZDBMetaDataUtil.getColDetails(origRefId);
                Object[] origPKColDetails = ZDBMetaDataUtil.getPKColDetails((Long) origFKColDetails[5]);
                String origRefTableName = (String) origFKColDetails[3];
                String origRefColName = (String) origFKColDetails[4];

                String origRefPKColName = (String) origPKColDetails[1];

                fromClause += " LEFT JOIN "+origRefTableName+" "+alias1+
                    " ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias1+"."+origRefPKColName+
                    " LEFT JOIN "+refTableName+" "+alias+
                    " ON "+alias1+"."+origRefColName+" = "+alias+"."+refColName;
            }
            else {
                fromClause += " LEFT JOIN "+refTableName+" "+alias+
                    " ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias+"."+refColName;
            }
        }
        Set rmfkColIdsSet = rmfkColIdRefIdMap.keySet();
        for (Iterator it = rmfkColIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            Long refColId = (Long) rmfkColIdRefIdMap.get(colId);
            Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(refColId);
            Object[] pkColDet = ZDBMetaDataUtil.getPKColDetails((Long)fkColDetails[5]);
            int index = colIdListOrder.indexOf(colId);
            String refColName = (String) fkColDetails[4];
            String refPkColName = (String) pkColDet[1];
            String refTableName = (String) fkColDetails[3];
            String alias = "A"+aliasCnt++;
            colNamesChanged.set(index, alias+"."+refColName);
            fromClause += " LEFT JOIN "+refTableName+" "+alias+" ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias+"."+refPkColName;
        }
        String selectClause = null;
        int fkColumnIdIndex = 0;
        for(int i=0; i<colNamesChanged.size(); i++) {
            // Only columns whose expression was replaced by a join go into the select list.
            // fkandpkMap records each one's position in that list, counted from 0 in column order.
            if(!colNamesChanged.get(i).equals(colNamesNotChange.get(i))) { //NO I18N
                selectClause = ((selectClause == null) ? "" : selectClause + ",") + colNamesChanged.get(i);//NO I18N
                fkandpkMap.put(colIdListOrder.get(i),fkColumnIdIndex);
               fkColumnIdIndex++;
            }
       }
        // Groups on the first column of colNameListOrder, so that list must not be empty.
        String sql = "SELECT "+selectClause+" "+fromClause + " GROUP BY " +currTableAlias+"."+colNameListOrder.get(0);

        return sql;
     }

    public static void updateDerivedDispFormulaOnTableRename(String oldTableName, String newTableName, Long tableId, Long tblObjId, ZDBRequest request) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsAllMeta",new Object[][]{{"TABLEID", tableId}});
        ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql,null);

        StringBuilder updateColDispBuff = new StringBuilder();
        StringBuilder whereColBuff = new StringBuilder();

        for(int i = 0; i < list.size(); i++){
            Object[] obj = list.get(i);
            Long colId = (Long)obj[2];
            String dispFormula = (String)obj[3];
            // A case-insensitive substring test selects which formulas get rewritten. A formula
            // that merely contains the old name also passes.
            if(dispFormula.toLowerCase().contains(oldTableName.toLowerCase())){
                String newDispFormula = ZDBCustomFormula.changeDispFormula(true, oldTableName, newTableName, dispFormula, null, tblObjId, request);
                generateDispFormulaUpdateQuery(colId, newDispFormula, updateColDispBuff, whereColBuff);
            }
        }

        executeDispFormulaUpdateQuery(whereColBuff, updateColDispBuff);
    }

    public static void updateDerivedDispFormula(HashMap modColsMap, Long tableId, Long tblObjId, ZDBRequest request) throws Exception{
        Set colIds = modColsMap.keySet();
        Iterator it = colIds.iterator();
        // The buffer is only created inside the loop, so modColsMap must hold at least one key.
        StringBuilder refColBuff = null;
        while(it.hasNext()){
            Object obj = it.next();
            if(refColBuff == null){
                refColBuff = new StringBuilder();
            }
            else{
                refColBuff.append(",");
            }
            refColBuff.append(obj.toString());
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColAllMeta",new Object[][]{{"REFCOLS", refColBuff.toString()}});
        ArrayList dervFieldRefColList = SQLQueryAPI.getAsListOfArray(sql,null);

        HashMap dervFieldRefColMap = new HashMap();
        // Groups the second value of each result row under its first value. Only the keys are used
        // below.
        for(int i = 0; i < dervFieldRefColList.size(); i++){
            Object[] arr = (Object[])dervFieldRefColList.get(i);
            ArrayList list = (ArrayList)dervFieldRefColMap.get(arr[0]);
            if(list == null){
                list = new ArrayList();
                dervFieldRefColMap.put(arr[0], list);
            }
            list.add(arr[1]);
        }

        if(dervFieldRefColMap.size() > 0){
            sql = SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsAllMeta",new Object[][]{{"TABLEID", tableId}});
            ArrayList list = SQLQueryAPI.getAsListOfArray(sql,null);
            HashMap dervFieldDispFormulaMap = new HashMap();
            for(int i = 0; i < list.size(); i++){
                Object[] arr = (Object[])list.get(i);
                dervFieldDispFormulaMap.put(arr[2], arr[3]);
            }

            Set set = dervFieldRefColMap.keySet();
            Iterator it1 = set.iterator();
            StringBuilder updateColDispBuff = new StringBuilder();
            StringBuilder whereColBuff = new StringBuilder();
            while(it1.hasNext()){
                Long colId = (Long)it1.next();
                // Only derived fields of this table are rewritten, and fields from other tables
                // are skipped.
                if(dervFieldDispFormulaMap.containsKey(colId)){
                    String dispFormula = (String)dervFieldDispFormulaMap.get(colId);
                    String newDispFormula = ZDBCustomFormula.changeDispFormula(dispFormula, modColsMap, tblObjId, request);
                    generateDispFormulaUpdateQuery(colId, newDispFormula, updateColDispBuff, whereColBuff);
                }
            }

            executeDispFormulaUpdateQuery(whereColBuff, updateColDispBuff);
        }
    }

    /**
     * Adds one " when <colId> then '<formula>'" branch and adds the id to the comma-separated id
     * list. A null formula adds no branch, but the id still joins the list.
     */
    public static void generateDispFormulaUpdateQuery(Long colId, String newDispFormula, StringBuilder updateColDispBuff, StringBuilder whereColBuff) throws Exception{

        if(newDispFormula != null){
            newDispFormula = EscapeUtil.escSplCharsAsSQL(newDispFormula);
            updateColDispBuff.append(" when "+colId+" then '"+newDispFormula+"'");                      //No I18N
        }

        if(whereColBuff.length() != 0){
            whereColBuff.append(",");
        }

        whereColBuff.append(colId.toString());
    }

    public static void executeDispFormulaUpdateQuery(StringBuilder whereColBuff, StringBuilder updateColDispBuff) throws Exception{
        // Runs only when there is at least one id and at least one when-branch.
        if((!whereColBuff.toString().trim().equals(""))
                && (!updateColDispBuff.toString().trim().equals(""))){
            SQLQueryAPI.executeUpdate("ZDBUpdateDispFormula", new Object[][]{{"DISPSTR", updateColDispBuff.toString()}, {"COLIDS", whereColBuff.toString()}}, null);
        }
    }

    public static void updateQueryViewColNames(HashMap modColsMap,HashMap oldNewColsMap, ZDBRequest request) throws Exception{
        updateQueryViewColNames(modColsMap, oldNewColsMap, request, null);
    }

    /**
     * Rewrites every query table that uses the modified columns. It then propagates any renamed
     * display columns to that table's dependants, which calls back into this method. The recursion
     * stops when nothing is renamed or no query table depends on the columns.
     */
    public static void updateQueryViewColNames(HashMap modColsMap,HashMap oldNewColsMap, ZDBRequest request, ArrayList<Object[]> userTableAndColumnList) throws Exception{
        Set colIds=modColsMap.keySet();
        String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTblIds",new Object[][]{{"COLIDS",colIds.toArray()}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql,1,null);

        if(objIds.isEmpty()){
            return;
        }

        for(int i=0;i<objIds.size();i++){
            sql = SQLQueryAPI.getSQLString("ZDBGetUserQueries",new Object[][]{{"OBJIDS",objIds.get(i)}});
            Object[] qryObj = (Object[])SQLQueryAPI.getAsListOfArray(sql,null).get(0);
            Long viewObjID = (Long)qryObj[0];
            String qry=(String)qryObj[1];
            String qryTblDispName=(String)qryObj[2];
            ViewConfig vc= ZDBCacheAPI.getConfig(viewObjID, request);
            // The table and column list is loaded once, from the first view's DB id, and reused
            // for all later views and the recursive calls.
            if(userTableAndColumnList == null) {
                Long dbId = vc.getDBID();
                userTableAndColumnList = ZDBMetaDataUtil.fillUserTableAndColumnList(dbId);
            }
            UserQueryUpdater usrQryUpdr=new UserQueryUpdater(false,false,viewObjID,qryTblDispName,request,userTableAndColumnList);
            String modifiedQry= usrQryUpdr.updateColumnNameInUserQuery(qry,oldNewColsMap);
            // A change that differs only in letter case is not written back.
            if (!modifiedQry.equalsIgnoreCase(qry)) {
                String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateUserQuery",new Object[][]{{"QRYSTR",modifiedQry},{"ID",viewObjID}});
                SQLQueryAPI.executeUpdate(updateSQL,null);
            }
            // This runs even when the query text is unchanged, because changedColMap comes from
            // the updater.
            updateDispColsOfQtAndItsDependants(request,viewObjID,usrQryUpdr.changedColMap, vc, userTableAndColumnList);
        }
    }

    public static void updateDispColsOfQtAndItsDependants(ZDBRequest request, Long viewObjID,HashMap<String, String[]> changedColMap, ViewConfig vc, ArrayList<Object[]> userTableAndColumnList)
            throws Exception {
        if(changedColMap.isEmpty()){
            return;
        }
        HashMap modColsMapQt= new HashMap();
        HashMap<String,String[]> oldNewColsMapQt= new HashMap<String,String[]>();
        updateDispColsOfQt(request,viewObjID,changedColMap,modColsMapQt,oldNewColsMapQt, vc);
        if(!modColsMapQt.isEmpty()){
            updateQueryViewColNames(modColsMapQt,oldNewColsMapQt,request, userTableAndColumnList);
        }
    }

    /**
     * Display names are matched case-insensitively. Filter criteria are updated on each match with
     * the maps as they stand so far.
     */
    public static void updateDispColsOfQt(ZDBRequest request, Long viewObjID,HashMap<String, String[]> changedColMap,HashMap modColsMapQt,HashMap<String,String[]> oldNewColsMapQt, ViewConfig vc)
            throws Exception {
        String valueStr="";
        for (Object[] viewCols : vc.viewCols) {
            String oldDispName = (String)viewCols[2];
            String[] tabAndNewColName = (String[])CastingUtil.getValueIgnoreCase(changedColMap,oldDispName);
            if(tabAndNewColName != null){
                Long colId = (Long)viewCols[0];
                oldNewColsMapQt.put(oldDispName,tabAndNewColName);
                String newColName= tabAndNewColName[1];
                modColsMapQt.put(colId,newColName);
                ZDBFilterCriteriaUtil.updateFilterCriteriaColNamesOnColumnRename(viewObjID,modColsMapQt,oldNewColsMapQt,request);
                String values="";
                if(ZDBGeneralUtil.isPGBuild()){
                    // PG builds write five values per row and other builds write two. The
                    // template's column list must match the build.
                    values="("+String.valueOf(colId)+",'"+EscapeUtil.escSplCharsAsSQL(newColName)+"',-1,'','')";
                }
                else {
                    values="("+String.valueOf(colId)+",'"+EscapeUtil.escSplCharsAsSQL(newColName)+"')";
                }
                valueStr += (valueStr.equals("")) ? values: ("," + values);
            }
        }
        if(!valueStr.equals("")) {
            String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateColDispName", new Object[][]{{"VALUESTR", valueStr}}, true);
            SQLQueryAPI.executeUpdate(updateSQL, null);
            // Marks the cached config as modified after the update, so the view's config is
            // reloaded.
            ZDBCacheAPI.setConfigModified(viewObjID, request);
        }
    }

    private static void updateClient(Appendable out, Row dbRow, ZDBRequest request, long curTime) throws Exception {
        String gridId = request.getParameter("GRIDID");
        JSONArray newTableInfo = new JSONArray();
        newTableInfo.put(gridId);
        newTableInfo.put(dbRow.get(1).toString());
        newTableInfo.put((Object) dbRow.get(2));
        Long dbId = request.getRequiredLongParam("DBID");
        JSONObject jsonResp = getDataGridJS((Long) dbRow.get(1), dbId, true, gridId, request);
        // The modification time is sent as a string.
        jsonResp.getJSONObject("grid_param").put("designModTime", String.valueOf(curTime));
        jsonResp.put("updateView", true);
        jsonResp.put("newTableInfo", newTableInfo);
        out.append(jsonResp.toString());
    }

    /**
     * Returns the element children of the document's root element
     */
    public static ArrayList<Element> getRows(Document doc){
        ArrayList<Element> els = new ArrayList<Element>();
        NodeList childNodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // Text, comment and whitespace nodes are skipped, so only element children are
            // returned.
            if (childNodes.item(i) instanceof Element) {
                els.add((Element) childNodes.item(i));
            }
        }
        return els;
    }

    /**
     * Gets the SUBTYPE of the column
     */
    private static Long getSubType(Element child) {
        String value = getAttr(child, "DATATYPE");                    //NO I18N
        // An absent or empty DATATYPE gives PLAIN. A non-numeric value throws
        // NumberFormatException.
        return value != null ? new Long(value) : ZDBUserDefinedTypeAPI.PLAIN;
    }

    /**
     * Gets the value of the attr, or null when it is empty
     */
    private static String getAttr(Element child, String attrName) {
        // The DOM returns an empty string for an absent attribute, so absent and empty both give
        // null here.
        String value = child.getAttribute(attrName);
        return value != null && value.length() > 0 ? value : null;
    }

    private static void setNLPPropsToZDBColRowIfPresent(Element child, Row zdbColRow) throws DataAccessException{
        setNLPPropsToZDBColRowIfPresent(child, zdbColRow, null);
    }
    /**
     * The row is always modified in place. tableDet is updated only when it is given and at least
     * one value was set.
     */
    private static void setNLPPropsToZDBColRowIfPresent(Element child, Row zdbColRow, WritableDataObject tableDet) throws DataAccessException{
        boolean mod=false;
        if(child.hasAttribute("SYNONYMS")) {
            String synonyms = getAttr(child, "SYNONYMS");
            String newSynonmyms = synonymsTrim(synonyms);
            // A synonym list that trims to nothing is stored as null.
            zdbColRow.set(21, newSynonmyms.length() > 0 ? newSynonmyms : null);
            mod=true;
        }
        if(child.hasAttribute("COLUMN_PRIORITY")){
            String columnPriority = getAttr(child,"COLUMN_PRIORITY");
            if(columnPriority!=null){
                Integer intColPriority;
                try {
                    intColPriority=Integer.parseInt(columnPriority);
                } catch (NumberFormatException e) {
                    logger.log(Level.SEVERE,"***************Error while processing COLUMN_PRIORITY in EditDesign"+e);
                    intColPriority=null;
                }
                // Only priorities 0 to 2 are kept. Out-of-range or non-numeric values leave the
                // row unchanged.
                if(intColPriority != null && intColPriority.intValue() >= 0 && intColPriority.intValue() <= 2){
                    zdbColRow.set(23, intColPriority);
                    mod=true;
                }
            }
            else{
                // An empty COLUMN_PRIORITY attribute stores null.
                zdbColRow.set(23, columnPriority);
                mod=true;
            }
        }
        Long subType=(Long)zdbColRow.get("SUBTYPE");
        if(child.hasAttribute("DEFAULT_FUNCTION")){
            String defaultFunction=getAttr(child,"DEFAULT_FUNCTION");
            // The default function is checked against the row's existing SUBTYPE, not the DATATYPE
            // attribute.
            if(ZDBSubDataTypes.isSuitableDefaultFunction(subType, defaultFunction)){
                zdbColRow.set(22, defaultFunction);
                mod=true;
            }
        }


        if(tableDet!=null && mod)
            tableDet.updateRow(zdbColRow);
    }

}
