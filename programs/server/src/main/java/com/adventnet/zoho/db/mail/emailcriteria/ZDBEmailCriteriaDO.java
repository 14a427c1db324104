/*
 * Reads and writes the data that links email criteria to a schedule instance. The two add methods
 * only stage rows in the DataObject they are given, one row per column id or variable id; saving
 * that object is left to the caller. Every other method builds a named query through SQLQueryAPI
 * with the given parameters and runs it with an RptSQLAdapter built from one of the ids passed in.
 * Together these methods look up, rewrite and delete the stored column and variable references.
 */
package com.adventnet.zoho.db.mail.emailcriteria;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.List;
import java.util.Set;

public class ZDBEmailCriteriaDO 
{

    /**
     * A null set adds no rows, and neither does an empty one; because the ids come in a Set, no
     * column is added twice for the same instance.
     */
    public static void addEmailCriteriaInvolvedColumns(DataObject dao,Long instanceId,Set<Long> involvedColumnIdSet) throws Exception
    {
        Row emailCritRow=null;
        if(null != involvedColumnIdSet)
        {
            for(Long involvedColumnId : involvedColumnIdSet)
            {
                // A new Row is made on every pass, because each column id needs its own row in the
                // DataObject.
                emailCritRow = new Row("ZDBEmailCriteriaColumns");
                emailCritRow.set("INSTANCE_ID", instanceId);
                emailCritRow.set("INVOLVEDCOLUMN", involvedColumnId);
                dao.addRow(emailCritRow);
            }
        }
    }

    /**
     * Works the same way as the column method, but for variable references: one row per id, and a
     * null set adds none.
     */
    public static void addEmailCriteriaInvolvedVariables(DataObject dao,Long instanceId,Set<Long> involvedVarIdSet) throws Exception
    {
        Row emailCritVarIdRow=null;
        if(null != involvedVarIdSet)
        {
            for(Long involvedVarId : involvedVarIdSet)
            {
                emailCritVarIdRow = new Row("ZDBEmailCritVariableRefDets");
                emailCritVarIdRow.set("INSTANCE_ID", instanceId);
                emailCritVarIdRow.set("VARIABLE_ID", involvedVarId);
                dao.addRow(emailCritVarIdRow);
            }
        }
    }
    
    /**
     * Returns true when the query gives a non-null first value, meaning at least one instance's
     * criteria use the column.
     */
    public static boolean isColumnInvolvedInEmailCriteria(Long colId) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBIsColInvolvedInEmailCriteria",new Object[][] {{"COLID", colId}});
        Long instanceId = (Long) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(colId));
        return ((null != instanceId) ? true : false);
    }
    
    /**
     * The adapter is built from colIds.get(0), so an empty list fails before any query runs; each
     * array is one result row of the named query.
     */
    public static List<Object[]> getInvolvedEmailCriteriaDetailsList(List<Long> colIds) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBGetInvolvedInstIdAndEmailCritForColIds",new Object[][] {{"COLIDS", colIds}});
        return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(colIds.get(0)));
    }
    
    /**
     * The old and new criteria strings and the instance id all go into the named update, so the
     * instance id limits which row changes.
     */
    public static void updateEmailCriteria(String oldEmailCriteria,String newEmailCriteria,Long instanceId) throws Exception
    {
        String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateEmailCriteriaOnColRename", new Object[][] {{"OLDEMAILCRITERIA", oldEmailCriteria},{"NEWEMAILCRITERIA", newEmailCriteria},{"INSTANCE_ID", instanceId}});
        SQLQueryAPI.executeUpdate(updateSQL, new RptSQLAdapter(instanceId));
    }

    /**
     * The primitive id is boxed to Long for the query parameter but passed as is to the adapter.
     */
    public static List<Object[]> getTableAndColDetailsFromInstanceId(long instanceId)throws Exception 
    {
        String sql = SQLQueryAPI.getSQLString("ZDBGetInvolvedTableAndColDetailsForInstanceId",new Object[][] {{"INSTANCE_ID", (Long)instanceId}});
        return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(instanceId));
    }

    /**
     * Removes every involved-column row for the instance through a named delete query.
     */
    public static void deleteEmailCriteriaInvolvedColumns(long instanceId)throws Exception 
    {
    	String deleteQuery = SQLQueryAPI.getSQLString("ZDBDeleteEmailCriteriaColumn", new Object[][]{
			{"INSTANCE_ID", instanceId}
		});
		SQLQueryAPI.executeUpdate(deleteQuery, new RptSQLAdapter(instanceId));
    }
	
	/**
	 * Removes every variable-reference row for the instance, in the same way as the column delete
	 * above.
	 */
	public static void deleteEmailCriteriaInvolvedVariables(long instanceId)throws Exception 
    {
    	String deleteQuery = SQLQueryAPI.getSQLString("ZDBDeleteEmailCriteriaRefVarDets", new Object[][]{
			{"INSTANCE_ID", instanceId}
		});
		SQLQueryAPI.executeUpdate(deleteQuery, new RptSQLAdapter(instanceId));
    }
}
