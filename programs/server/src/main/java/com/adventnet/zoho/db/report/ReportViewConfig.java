/*
 * Holds a report's configuration: a set of summary functions applied to columns of a parent view,
 * kept as a table of rows (view id, column id, function, index). The functions are loaded from
 * storage on initialize, or replaced from the request's FUNCTIONS parameter on a successful
 * update. updateGeneratedConfigState turns them into one aggregate select over the parent table
 * and records each column's row range in the function table. saveConfig rewrites the stored
 * function rows and removes or updates conditional formats whose summary function was dropped.
 */
package com.adventnet.zoho.db.report;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.table.TableModel;

public class ReportViewConfig extends ViewConfig{

	public TableModel functions; // [0] - viewid, [1] - colid, [2] - function, [3] - index
	/**
	 * Both arrays are indexed by the column position held in slot 11 of each column entry; start
	 * is inclusive, end exclusive, and -1 marks a column with no functions.
	 */
	public int[] fnStartArr,fnEndArr;
	public String selectQuery;
	public int lastVisibleCol = -1;
	public int firstVisibleCol = -1;
	
	@Override
	public void initialize(ZDBRequest req) throws Exception
	{
		ZDBCacheAPI.printStackIfInTransaction();
		// Loaded before the superclass initializes, so the functions are already set for whatever
		// that step reads.
		functions = ZDBReportAPI.getReportFunctions(viewId);
		super.initialize(req);
	}
	
	@Override
	public boolean update(ZDBRequest req) throws Exception {
		if(super.update(req))
		{
			// Only runs when the superclass accepted the update, so a rejected update keeps the
			// previous functions.
			addReportFunctions(req);
			return true;
		}
		return false;
	}
	
	@Override
	public void updateGeneratedConfigState() throws Exception {
		super.updateGeneratedConfigState();
		// With no functions the method returns here, leaving the range arrays, the select query
		// and the visible-column bounds unset.
		if(functions.getRowCount() == 0)
		{
			return;
		}
		StringBuilder strBuf = new StringBuilder();
		long curId = -1;
		Object[] curColDet = null;
		final String COLLIST = "COLLIST";
		final String TABLENAME = "TABLENAME";
		int i = 0;
		fnStartArr = new int[viewCols.size()];
		fnEndArr = new int[viewCols.size()];
		Arrays.fill(fnStartArr,-1);
		Arrays.fill(fnEndArr,-1);
		// Rows of one column are expected to be consecutive; each new column id closes the
		// previous range and opens a new one. Example: rows (A,SUM),(A,AVG),(B,MAX) with A at
		// position 0 and B at 2 give start[0]=0, end[0]=2, start[2]=2, end[2]=3.
		for(;i<functions.getRowCount();i++)
		{
			if(i>0)
			{
				strBuf.append(',');
			}
			Long id = (Long) functions.getValueAt(i,1);
			if(id != curId)
			{
				if(curId != -1) {
					fnEndArr[(Integer)curColDet[11]] = i;
				}
				curId = id;
				curColDet = viewColsMap.get(id);
				fnStartArr[(Integer)curColDet[11]] = i;
			}
			String colName = curColDet[1].toString();
			CustomFormulaConfig cfc = getCustomFormulaConfig((Long)curColDet[0]);
			// For a custom formula column the plain column name is replaced by its formula
			// expanded with aliases for the parent table.
			if(cfc != null)
			{
				HashMap als = cfc.getAliasMap(viewDet[0].toString());
				String newCol = ZDBFormulaParserUtil.getFormulaByAlias(cfc.getFormulaComponentList(),als);
				colName = newCol;
			}
			// Provisionally ends the current range at the last row; if another column follows,
			// this is overwritten when that column starts.
			fnEndArr[(Integer)curColDet[11]] = functions.getRowCount();
			strBuf.append(checkFunctionName(functions.getValueAt(i,2))).append('(').append(colName).append(')');
		}
		// The setting defaults to true, giving text such as "select SUM(Sales),AVG(Sales) from
		// <table>"; otherwise the same column list and table go through the ZDBFetchData template.
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("select.query.do.not.use.sqlqueryapi","true"))) { // No I18N
			selectQuery = "select " + strBuf.toString() + " from " + viewDet[0]; // No I18N
		} else {
			selectQuery = SQLQueryAPI.getSQLString("ZDBFetchData",new Object[][] { {COLLIST,strBuf.toString()},{TABLENAME,viewDet[0]} }); // No I18N
		}
		boolean firstColSet = false;
		for(int c=0,len=viewCols.size();c<len;c++)
		{
		    // Slot 12 is the column's visibility flag; the loop keeps the first and last visible
		    // positions.
		    if((Boolean)viewCols.get(c)[12]) {
		        if(!firstColSet){
		        	firstVisibleCol = c;
		        	firstColSet = true;
		        }
			    lastVisibleCol = c;
		    }
		}
	}
	
	@Override
	public void createCopy(ViewConfig cp) throws Exception {
		super.createCopy(cp);
		((ReportViewConfig)cp).functions = functions;
	}
	
	@Override
	protected ViewConfig getCopyInstance()
	{
		return new ReportViewConfig();
	}
	
	@Override
	public Object copyConfig(DataObject reportDetails,String emailId,Long folderId,ZDBRequest request) throws Exception {
		Object objId = super.copyConfig(reportDetails,emailId,folderId,request);
		Row report = new Row("ZDBReportView"); // No I18N
		// The report row is keyed by the new object id and added to the same data object, so it is
		// persisted together with the base object rows.
		report.set(1,objId);
		reportDetails.addRow(report);
		return objId;
	}
	
	@Override
	public void saveConfig(boolean newConfig,ZDBRequest req) throws Exception {
		if(!newConfig)
		{
			// Existing function rows are deleted first so the full re-insert below does not
			// duplicate them.
			SQLQueryAPI.executeUpdate("ZDBDeleteReportFunctions",new Object[][] { {"OBJID",viewId} },null); // No I18N
		}
		super.saveConfig(newConfig,req);
		HashMap condFmtMap = super.getColumnFormatMap(viewId);
		if(condFmtMap != null && condFmtMap.size() > 0 && newConfig) {
			ZDBReportAPI.updateFormatInReport(condFmtMap, viewId);
		}
		if(condFmtMap != null)
		{
			Iterator itr = condFmtMap.keySet().iterator();
			while(itr.hasNext())
			{
				Long colId = (Long)itr.next();
				List<Object[]> fmtDetails =(List)condFmtMap.get(colId);
				// Only the first format of each column is checked; slot 5 holds its summary
				// function, stored quoted, hence the quotes added in the comparison.
				Object[] fmtRow = fmtDetails.get(0);	//One format supported
				if(fmtRow[5] == null)
				{
					continue;
				}
				int n = functions.getRowCount();
				boolean funcFound = false;
				for(int m =0;m<n;m++)
				{
					if(Objects.equals(colId, functions.getValueAt(m, 1)) && ((String)fmtRow[5]).equalsIgnoreCase("'" +functions.getValueAt(m, 2) + "'"))
					{
						funcFound = true;
						break;
					}
				}
				if(!funcFound)
				{
					// Slot 3 is the data-cell flag: a format that also applies to data cells is
					// updated, otherwise it is deleted outright.
					String queryName = (Boolean)fmtRow[3]?"ZDBUpdateFmtOnFuncDel":"ZDBDeleteFormat"; // No I18N
					String sql = SQLQueryAPI.getSQLString(queryName, new Object[][]{{"VIEWID",viewId},{"COLID",colId}}); // No I18N
					SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(viewId));
				}
			}
		}
		ZDBCacheAPI.setConfigModified(viewId, req);
		if(functions.getRowCount() == 0)
		{
			return;
		}
		StringBuilder strBuf = new StringBuilder(1000);
		int j = functions.getRowCount();
		for(int i=0;i<j;i++)
		{
			if(i>0)
			{
				strBuf.append(',');
			}
			// Builds one value tuple per row, e.g. (12,101,'SUM',0); the function name is escaped
			// before quoting.
			strBuf.append('(').append(viewId).append(',').append(functions.getValueAt(i,1)).append(',').append('\'').append(EscapeUtil.escSplCharsAsSQL(functions.getValueAt(i,2))).append('\'')
					.append(',').append(functions.getValueAt(i,3)).append(')');
		}
		SQLQueryAPI.executeUpdate("ZDBAddReportFunctions",new Object[][] {{"REPORTFUNCS",strBuf.toString()}},null); // No I18N
	}
	
	public void addReportFunctions(ZDBRequest request) throws Exception{
		TableDatasetModel newFunctions = new TableDatasetModel();
		newFunctions.createInstance();
		// Expected form is "colId,fn,fn;colId,fn", e.g. "101,SUM,AVG;102,MAX" gives
		// (101,SUM,0),(101,AVG,1),(102,MAX,0); the index restarts at 0 for each column. A
		// non-numeric id throws NumberFormatException.
		String compFn = request.getParam("FUNCTIONS");
		if(compFn != null)
		{
			StringTokenizer mainTok = new StringTokenizer(compFn,";");
			while(mainTok.hasMoreTokens())
			{
				StringTokenizer strTok = new StringTokenizer(mainTok.nextToken(),",");
				Long colId = Long.parseLong(strTok.nextToken());
				int i=0;
				while(strTok.hasMoreTokens())
				{
					ArrayList row = new ArrayList();
					row.add(viewId);
					row.add(colId);
					row.add(checkFunctionName(strTok.nextToken()));
					row.add(new Integer(i++));
					newFunctions.addRow(row);
				}
			}
		}
		// A missing parameter leaves an empty model, which clears all functions.
		functions = newFunctions;
	}
	
	private static String checkFunctionName(Object fn)
	{
		String name = String.valueOf(fn);
		// Names must look like identifiers (letter or underscore, then letters, digits,
		// underscores), since they are placed directly into SQL text.
		if(!name.matches("[A-Za-z_][A-Za-z0-9_]*")) // No I18N
		{
			throw new IllegalArgumentException("Invalid report function name"); // No I18N
		}
		return name;
	}
	
	@Override
	public Long getRelatedTableObjId() {
		// Slot 9 holds the parent view's id, set when the report is created.
		return (Long)viewDet[9];
	}
}
