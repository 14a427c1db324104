/*
 * Turns a loaded page of table rows into a grouped report page. updateTableModel runs the steps in
 * a fixed order: groupRows marks where groups start and end in each group-by column. The next
 * steps insert summary rows (type 2), section header rows (type 3) and a grand summary row, and
 * the last steps set class ids. Each insertion goes into the shared tableData and widens the
 * realStartIndex/realEndIndex window that the later steps loop over. Summary values come from
 * ZDBReportSummary for groups within the page, or from a one-row aggregate query through
 * getResultObject for the whole report and for groups that began before this page.
 */
package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import static com.adventnet.zoho.db.metadata.ZDBMetaDataConstants.TYPES;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.SQLTableController;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.sheet.ZASheetViewConfig;
import com.zoho.reports.columnardb.ColDBAdapter;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The concrete report grid class
 */
public class ZDBReportGrid extends ZDBTableGrid implements ZDBReportQueryConstants, SQLQueryColConstants, ZDBReportAPIConstants {
	/**
	 * One slot per view column. addContinuedGrpSummaryRows fills the slot of each group-by column
	 * with a summary over the whole group. addSummaryRows uses that slot at the first group end it
	 * meets in the column and then clears it.
	 */
	public ZDBRow[] continuedGrpSummaryRows;
	/**
	 * The same config that was passed to the superclass, kept with its report type so that
	 * functions, section, fnStartArr and the other report fields can be reached.
	 */
	public ReportViewConfig rvc;
	
	public ZDBReportGrid(String gridVarName, String gridId, ReportViewConfig config, ZDBRequest req) throws Exception {
		super(gridVarName, gridId, config, req);
		this.rvc = config;

                // viewDet[9] holds the parent view id, which getResultObject reads the same way.
                // The parent's query table is checked and refreshed while the grid is built.
                ViewConfig parentVC = ZDBCacheAPI.getConfig((Long)config.viewDet[9],req);
                SQLTableController.checkParentAndRefreshQT(parentVC,req);
		// Sized to the number of view columns so it can be indexed by column position.
		continuedGrpSummaryRows = new ZDBRow[rvc.viewCols.size()];
	}
	
	/**
	 * Builds a map from column id to the names of its summary functions and puts it under
	 * reportFunction. In rvc.functions, column 1 holds the column id and column 2 holds the
	 * function name. Rows for one column must be adjacent, because a new array replaces the map
	 * entry whenever the id differs from the previous row's. Example: ids 5,5,7 give
	 * {"5":[f1,f2],"7":[f3]}, while ids 5,7,5 give {"5":[f3],"7":[f2]}.
	 */
	public void genReportFunctionsScript(JSONObject jsonResp) throws Exception {
		if(rvc.functions.getRowCount() == 0) {
                    return;
		}
                
                // Script to get the list of column ids to which summary functions are added.
		Long newColId;
                Long curColId = null;
                JSONObject smryFuncList = new JSONObject();
                JSONArray appFuncArr;
                for (int i = 0, j = rvc.functions.getRowCount(); i < j; i++) {
                    appFuncArr = new JSONArray();
                    newColId = (Long)rvc.functions.getValueAt(i, 1);
                    if(!newColId.equals(curColId)){
                        curColId = newColId;
                        appFuncArr.put(String.valueOf(rvc.functions.getValueAt(i, 2)));
                        smryFuncList.put(newColId.toString(), appFuncArr);
                    }
                    else{
                        smryFuncList.getJSONArray(newColId.toString()).put(String.valueOf(rvc.functions.getValueAt(i, 2)));
                    }
		}
		jsonResp.put("reportFunction", smryFuncList);
	}
	
	@Override
	public void updateTableModel() throws Exception {
		if(tableData.getRowCount() == 0) {
			//if there are no rows to be displayed, then just return.
			return;
		}
		// The order matters. Grouping sets the start and end flags that the summary and section
		// steps read, and each insertion step moves realEndIndex, which later steps use as their
		// loop bound.
		groupRows();
		addContinuedGrpSummaryRows();
		addSummaryRows();
		addSectionRows();
		addGrandSummary();
		setColoringScheme();
		setGroupCount();
	}
	
	/**
	 * For each group-by column (flag 16), walks the page's rows and replaces each cell with a
	 * group cell. A value equal to the previous row's value continues the group; strings compare
	 * case-insensitively. When displayGrouping is on, a continuing cell's display is blanked and
	 * its text is kept as the hidden display value. Otherwise the previous cell is marked as a
	 * group end (status 2).
	 */
	@Override
	public void groupRows() {	
		if(!vc.grouped) { //this method is not necessary when ungrouped
			return;
		}
		
		ChartContext ctx = null;
		if(vc instanceof ZASheetViewConfig) {
			ctx = ((ZASheetViewConfig)vc).ctx;
		}
		
		for(int j = 0, k = vc.viewCols.size(); j < k; j++) {
			if((Boolean)vc.viewCols.get(j)[16]) {
				int opCode = -1;
				if (vcOpCodes != null) {
					opCode = vcOpCodes[j];
				}
				int len = tableData.getRowCount();
				for(int i = 0; i < len; i++) {
					ZDBCell cell = tableData.getCellAt(i, j);
					// Nulls compare through a placeholder, so consecutive nulls form one group,
					// and their display text becomes empty.
					Object currVal = cell.origValue != null ? cell.origValue : "--NULL--";
					cell.dispValue = cell.origValue != null ? cell.dispValue: "";
					Object dispVal = cell.dispValue;
					Object hiddenDispValue = cell.dispValue;
					Object bgColor = cell.bgColor;
					Object fontColor = cell.fontColor;
					
					Object prevVal = null;
					ZDBCell prevCell = null;
					if(i > 0) {
						prevCell = tableData.getCellAt(i - 1, j);
						prevVal = prevCell.origValue;
						
						// A group end in the group-by column to the left forces the previous cell
						// here to end too, before the comparison below reads isGroupEnd. Inner
						// groups therefore never cross an outer boundary.
						if(j > 0) {
							if((Boolean)vc.viewCols.get(j - 1)[16]) {
								ZDBCell leftCell = tableData.getCellAt(i - 1, j - 1);
								if(leftCell.isGroupEnd()) {
									prevCell.includeGroupStatus(2);
								}
							}
						}
					}
					
					if(prevVal != null && 
							( (prevVal instanceof String && currVal instanceof String) ? 
									((String)prevVal).equalsIgnoreCase((String)currVal) : prevVal.equals(currVal) )
							&& prevCell != null && !prevCell.isGroupEnd()) { //same value as previous cell
						//hide the display value
						hiddenDispValue = ((dispVal==null) || (dispVal.equals(ZDBCell.ORIGOBJ_HOLDER))) ? ZDBSheetFormat.format(currVal, vc.viewCols.get(j), opCode, null, false, ctx) : dispVal;
						if(displayGrouping) {
							dispVal="";
						}
					}
					else if(prevCell != null) {
						prevCell.includeGroupStatus(2);
						prevCell.classId = "groupCellEnd";
					}
					
					ZDBCell curCell = new ZDBCell(currVal, dispVal, bgColor, fontColor, hiddenDispValue, vc.viewCols.get(j), "groupCell", 0, opCode);
					// A cell starts a group (status 1) after a group end, or on the first row of
					// the first page. The && binds before the ||. The first row of a later page is
					// not marked, because its group may have begun on an earlier page.
					if((prevCell != null && prevCell.isGroupEnd()) || startIndex == 1 && i == 0) {
						curCell.classId = "groupCell";
						curCell.includeGroupStatus(1);
					}
					
					tableData.setValueAt(curCell, i, j);
					
					// Only when the page reaches the total record count. Otherwise the group may
					// go on into the next page.
					if(i == len - 1 && tableData.getEndIndex() >= tableData.getTotalRecordsCount()) { //last row before reaching the end --> set groupEnd status
						curCell.classId = "groupCellEnd";
						curCell.includeGroupStatus(2);
					}
				}
			}
		}
	}
	
	private static final Logger LOGGER = Logger.getLogger(ZDBReportGrid.class.getName());
	
	/**
	 * When the report is grouped with sections, inserts a header row above every group start in
	 * the first group-by column. The header shows "<column name> : <value>" in the first visible
	 * column. That group-by column is hidden by clearing flag 12, since the header carries its
	 * value.
	 */
	public void addSectionRows() {
		if(rvc.grouped && rvc.section ) {
			int index = -1; //the index of first group by column
			String colDispName = null;
                        boolean visibleIndexGrouped = false;
			boolean isMarkedAsPii = false;
			Long piiColId = -1L;
			Object[] viewColDet = null;

			for(int i = 0, colLen = rvc.viewCols.size(); i < colLen; i++) {
				if((Boolean)rvc.viewCols.get(i)[16]) { //first group-by col on a section break
					index = i;
					colDispName = rvc.viewCols.get(i)[2] + " : ";
					// Cleared before the visible-column search below, so the header is never
					// placed in the column it hides.
					rvc.viewCols.get(i)[12] = false;
					viewColDet = rvc.viewCols.get(i);
					isMarkedAsPii = (Boolean) rvc.viewCols.get(i)[62];
	                piiColId = (Long) rvc.viewCols.get(i)[0];
					break;
				}
			}
			int visibleIndex = -1; //the index of first visible column
			for(int i = 0, visibleColLen = rvc.viewCols.size(); i < visibleColLen; i++) {
				if((Boolean)rvc.viewCols.get(i)[12]) {
					visibleIndex = i;
                                        visibleIndexGrouped = (Boolean)rvc.viewCols.get(i)[16];
					break;
				}
			}
			for(int i = realStartIndex; i < realEndIndex; i++) {
				ZDBRow r = tableData.getRowAt(i);
				ZDBCell curCell = r.getCell(index);
				// Summary rows built for this same column are passed over even when their cell
				// reports a group start.
				if(curCell.isGroupStart() && (r.type != 2 || r.summaryForCol != index) ) { //enter only once in a group
					ZDBRow zdbRow = createSectionHeader(-1,isMarkedAsPii, piiColId);
                                        Object dispValue = curCell.getFormattedValue();
                                        String formattedValue = colDispName + dispValue;
                                        Object bgCol = curCell.bgColor;
                                        Object fontCol = curCell.fontColor;
					ZDBCell newCell = new ZDBCell(curCell.origValue, formattedValue, bgCol, fontCol, viewColDet, "sectionHeader", 3);
					newCell.isHtml = true;
					// For export formats other than HTML or CLIENT, the text is kept raw. For
					// those two, or when no format is set, special characters are escaped because
					// the cell is rendered as HTML.
					if(expFormat != null && !(expFormat.equalsIgnoreCase("HTML")) && !(expFormat.equalsIgnoreCase("CLIENT"))) {
                                            newCell.formattedValue = formattedValue;
					}
					else {
                        newCell.formattedValue = EscapeUtil.escSplCharsAsHTML(formattedValue);
                    }
					zdbRow.set(visibleIndex , newCell);
					// Inserting at i puts the header above the group's first row, which moves to
					// i+1. Both i and realEndIndex are advanced, so the loop resumes after that
					// row and the window still covers the end.
					tableData.addRow(i, zdbRow);
					i++;
					realEndIndex++;
				}
				
			}
		}
	}
	
	/**
	 * Puts the view id and selected viewDet entries into a positional array under new_grid. Then
	 * sets grid_param.type from TYPES, indexed by viewDet[8]. grid_param must already be in
	 * jsonResp, or getJSONObject throws.
	 */
	@Override
	public void generateNewGridScript(JSONObject jsonResp) throws Exception {
		JSONArray new_grid = new JSONArray();
		new_grid.put(String.valueOf(rvc.viewId));
		new_grid.put(rvc.viewDet[1]);
		new_grid.put(rvc.viewDet[6].toString());
		new_grid.put(rvc.viewDet[0]);
		new_grid.put(rvc.viewDet[9].toString());
		new_grid.put(rvc.viewDet[2].toString());
		new_grid.put(rvc.viewDet[10]);
		jsonResp.put("new_grid", new_grid);
		jsonResp.getJSONObject("grid_param").put("type", TYPES[(Integer)rvc.viewDet[8]]);
	}

        /**
         * With sections on, hides the first group-by column the same way addSectionRows does, so
         * the superclass header sees the same visibility. Then adds the summary-function map.
         */
        @Override 
	public void generateHeaderScript(JSONObject jsonResp) throws Exception {
		for(int i = 0, colLen = rvc.viewCols.size(); i < colLen; i++) {
			if((Boolean)rvc.viewCols.get(i)[16] && rvc.section) {
				rvc.viewCols.get(i)[12] = false;
				break;
			}
		}
		super.generateHeaderScript(jsonResp);
		genReportFunctionsScript(jsonResp);
	}
	
	/**
	 * Emits the report config's theme properties under theme_prop in place of the superclass
	 * output.
	 */
	@Override
	public void generateThemeScript(JSONObject jsonResp) throws Exception {
		JSONObject theme_prop = rvc.getThemeProp();
		jsonResp.put("theme_prop", theme_prop);
	}

	/**
	 * On pages after the first, computes a summary for each group that the page's first row
	 * belongs to, by running the report's select with a where clause on the group values. The
	 * clause grows from column to column, so each summary covers only its nested group. Example
	 * with group columns Region, City and a first row of (East, Boston): Region uses Region =
	 * 'East', and City uses Region = 'East' AND City = 'Boston'.
	 */
	public void addContinuedGrpSummaryRows() throws Exception {
		if ( startIndex != 1 && rvc.functions.getRowCount() != 0) {
			StringBuilder whereString = new StringBuilder();
			for(int i = 0, j = rvc.viewCols.size(); i < j; i++) {
				Object[] colDet = rvc.viewCols.get(i);
				if ((Boolean)colDet[16]) {
					if (whereString.length() > 0) {
						whereString.append(" AND ");
					}
					// Row 0 is the page's first data row, because this runs before any summary or
					// section row is inserted.
					Object value = ((ZDBCell)tableData.getValueAt(0, i)).origValue;
					if (value instanceof String) {
					value = EscapeUtil.escSplCharsAsSQL(value);
					}
					
					whereString.append(colDet[1]).append(" = ").append('\'').append(value).append('\'');
					String selectQuery = rvc.selectQuery + " where "+whereString;
					Object[] result = ZDBReportGrid.getResultObject(vc, selectQuery, req);
					continuedGrpSummaryRows[i] = getSummaryRow (result, i);
				}
			}
		}
	}
	
	/**
	 * Builds a summary row from a one-row aggregate result indexed by function row. fnStartArr and
	 * fnEndArr give each column's range of function rows as [start, end), and a start of -1 means
	 * the column has none. Each function is shown as "name = value", joined by <br> for HTML-type
	 * output and by two spaces for other export formats. Conditional colors are applied once per
	 * function, so a later match overrides an earlier one.
	 */
	public ZDBRow getSummaryRow(Object[] result, int groupColIndex) {
		ZDBRow row = createSummaryRow(groupColIndex);
		for (int k = 0, l = rvc.viewCols.size();k < l; k++) {
			if(rvc.fnStartArr[k]!=-1) {//fn exists for this col
				Long colId = (Long)rvc.viewCols.get(k)[0];
				ArrayList fmtDetails = null;
				if (rvc.colFmtMap != null) {
					fmtDetails = (ArrayList) rvc.colFmtMap.get(colId);
				}
				ZDBCell cell = row.getCell(k);
				cell.isHtml = true;
				for (int m = rvc.fnStartArr[k];m < rvc.fnEndArr[k]; m++) {
					if (cell.dispValue != "") {
						if(expFormat != null && !(expFormat.equalsIgnoreCase("HTML")) && !(expFormat.equalsIgnoreCase("CLIENT"))) {
                            cell.dispValue = cell.dispValue + "  ";
                        }
                        else {
                            cell.dispValue = cell.dispValue + "<br>";
                        }
					}
					String fnName = (String)rvc.functions.getValueAt(m, 2);
					Object value = result[m];
					Object dispValue = value;
					// Function names are matched to the summary constants through their String
					// hashCode. COUNT is shown raw; other values get the column format, and an
					// empty result shows as -NA-.
					int opCode = fnName.hashCode();
					if (opCode != ZDBReportSummary.COUNT) {
						dispValue = ZDBSheetFormat.format(result[m], cell.viewColDet, opCode, null);
						dispValue = "".equals(dispValue) ? "-NA-" :dispValue ;
					}
					cell.dispValue = cell.dispValue + fnName + " = " + dispValue;
					if (fmtDetails != null) {
						setSummaryCellFormat(fmtDetails,cell,fnName, value!=null ? value.toString() : "");
					}
				}
				cell.formattedValue = cell.dispValue.toString();
			}
		}
		return row;
	}

	/**
	 * Only on the last page, runs the report's aggregate select with the view's join list and one
	 * WHERE clause. The clause combines the simple filters, the request's direct filters,
	 * complexFilterWhereStr, filterCriteria and vmFilterCriteria. The result is appended at the
	 * end of the window as the grand summary row.
	 */
	public void addGrandSummary() throws Exception {
		if(rvc.functions.getRowCount() == 0) {
			return;
		}
		
		if(tableData.getEndIndex() < tableData.getTotalRecordsCount()) { //haven't reached the end - no need for summary computation
			return;
		}
		
		SQLQueryContext qc = rvc.qc;
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(rvc.getDBID(), req);
		
		String filterWhere = "";
		
		// The query context is built once and cached on the config for later calls.
		if (qc == null) {
			qc = ZDBDataAPI.getSQLForView((String)vc.viewDet[0], rvc,  req);
			rvc.qc = qc;
		}
		if (simpleFilters.size() > 0) {
               		ArrayList criteriaList = ZDBSheetFilter.getCriteriaList(vc.viewColNameMap, simpleFilters, qc.refColMap, vc.viewDet, req, true,isRemoteDB);
               		if(criteriaList.size()>0){
               		filterWhere = " Where " + SQLQueryContext.getSQLWhereCriteria(criteriaList,false);
               		}
               		
		}
               	String filterDWhere = "";
		ArrayList directList = ZDBSheetFilter.getDirectFilter(req);
		if(directList.size() > 0){
			ArrayList directListCriteria = ZDBSheetFilter.getCriteriaList(vc.viewColNameMap,directList,qc.refColMap,vc.viewDet,req,true,isRemoteDB);
			if(directListCriteria.size() > 0){
				filterDWhere =SQLQueryContext.getSQLWhereCriteria(directListCriteria,true);
		}
		}
                                
		// The simple-filter clause already starts with " Where ", so direct criteria are joined
		// with AND; otherwise the direct criteria open the clause. Example: simple a and direct b
		// give " Where a AND b".
		if(!filterWhere.equals("") && !filterDWhere.equals("")) {
			filterWhere += " AND "+filterDWhere;
		} else if(!filterDWhere.equals("")) {
			filterWhere =" WHERE "+filterDWhere;
		}

		String joinClause = SQLQueryContext.getSpaceSeparatedString(qc.getJoinList()); 
		
		// Each remaining filter is wrapped in parentheses and joined with WHERE or AND, depending
		// on whether a clause exists yet.
		if (complexFilterWhereStr != null) {
			filterWhere = filterWhere + (filterWhere.equals("") ? " WHERE " : " AND ");
			filterWhere += "(" + complexFilterWhereStr + ")";
		}
		
		if (filterCriteria != null) {
			filterWhere = filterWhere + (filterWhere.equals("") ? " WHERE " : " AND ");
			filterWhere += "(" + filterCriteria + ")";
		}

		if (vmFilterCriteria != null) {
			filterWhere = filterWhere + (filterWhere.equals("") ? " WHERE " : " AND ");
			filterWhere += "(" + vmFilterCriteria + ")";
		}
		
		String selectQuery = rvc.selectQuery + " " + joinClause + " " + filterWhere;
		Object[] result = getResultObject(vc, selectQuery, req);
		
		// Column -1 marks the grand summary. setColoringScheme later labels it across all columns.
		tableData.addRow(realEndIndex, getSummaryRow(result, -1));
		realEndIndex++;
	}
	
	/**
	 * Runs a select and returns its first result row as an array. The parent view from viewDet[9],
	 * when present and not -1, is listed as a dependent object. The fetcher converts the SQL for
	 * PostgreSQL builds unless the adapter is a ColDBAdapter. The adapter is load-balanced and
	 * bounded by the slow-query read time limit.
	 */
	public static Object[] getResultObject(ViewConfig vc,String selectQuery, ZDBRequest req) throws Exception {
		long dbId = (long)vc.getDBID();
		ArrayList<Long> dependentObjIds = new ArrayList<>();
		Long parentViewId = (Long) vc.viewDet[9];
		LOGGER.log(Level.INFO, "Computing Summary in Tabular View");
		if(parentViewId != null && parentViewId != -1) {
			dependentObjIds.add(parentViewId);
		}
		ColDBResultObject colDBResultObject = ColDBQueryAPI.getResultObject(new Object[] {selectQuery},
																new QueryDataFetcher(dbId, dependentObjIds, 8, req) {// No I18N
																		@Override
																		public Object fetchData(Object[] args, Adapter adapter) throws Exception {
																			String selQuery = (String) args[0];
																			if(ZDBGeneralUtil.isPGBuild() && !(adapter instanceof ColDBAdapter)) {
																				selQuery = ZDBGeneralUtil.getConvertedPostgreSql(selQuery); 
																			}
																			return SQLQueryAPI.getFirstResultAsArray(selQuery, adapter);
																		}
																		
																}, 
																SQLQueryAPI.getLoadBalancedAdapter(dbId, ZDBZIDUtil.getZUIDFromDBId(dbId, req), dependentObjIds, true, I18NAPI.g(req,"zrpt.javaerr.metadata.timeexceed"), MonitorSlowQueries.READ_MAXTIME, ZDBReportGrid.class.getName(), req, false, null)// No i18N 
															);
		return (Object[])colDBResultObject.getResultDataObject(); //No i18N
		
	}

	/**
	 * For each group-by column, left to right, inserts a summary row after every cell that ends a
	 * group. The summary covers the rows from groupStartIndex to the group end. Because inner
	 * columns run later, an inner group's summary lands before the outer summary that follows the
	 * same row.
	 */
	public void addSummaryRows() {
		if (rvc.functions.getRowCount() == 0) {
			return;
		}
		
		ZDBCell curCell;
		ZDBRow curRow;
		
		for(int i = 0, j = rvc.viewCols.size(); i < j; i++) {
			if((Boolean)rvc.viewCols.get(i)[16]) { //get the group by coloumn
				int groupStartIndex = realStartIndex;
				int groupEndIndex = groupStartIndex + 1;
				for(int m = realStartIndex; m < realEndIndex; m++) {
					curRow = tableData.getRowAt(m);
					// Summary rows are not data. Example: with a group end at row 1, the summary
					// goes in at row 2. The next pass meets that summary and moves groupStartIndex
					// to 3, where the old row 2 now sits.
					if(curRow instanceof ZDBRow && curRow.type == 2) {
						groupStartIndex++;
						continue;
					}
					
					curCell = curRow.getCell(i);
					if(curCell.isGroupEnd()) {
						groupEndIndex = m + 1;
						// A precomputed whole-group summary stands in for the page-local one, at
						// the first group end only.
						ZDBRow row = continuedGrpSummaryRows[i];
						if (row == null) {
							row = createSummaryRow(i);
							ZDBReportSummary.fillSummaryRow(this, row, groupStartIndex, groupEndIndex);
						}
						
						continuedGrpSummaryRows[i] = null;
						
						tableData.addRow(groupEndIndex, row);
						realEndIndex++;
						groupStartIndex = groupEndIndex; //setting the next group index as the groupEndIndex
					}
				}
			}
		}
	}
	
	/**
	 * Sets class ids after all rows are in place. Summary rows get groupSummary, or
	 * groupSumPrevRowExists when they sit directly below another summary. A column summary is
	 * styled from its column rightwards. The grand summary is styled across all columns, and
	 * "Grand Summary:" is written into its empty first visible cell.
	 */
	public void setColoringScheme() {
		if(rvc.functions.getRowCount() == 0) {
			return;
		}
		ZDBRow row;
		ZDBCell curCell;
		ZDBRow prevRow = null;
		ZDBCell prevCell;
		for(int r = realStartIndex; r < realEndIndex; r++) {
			row = tableData.getRowAt(r);
			if(row.type == 2) {
				prevRow = tableData.getRowAt(r - 1);
				String classId = prevRow.type == 2 ? "groupSumPrevRowExists" : "groupSummary";
				if(row.summaryForCol > -1) {
					for(int c = row.summaryForCol, len = rvc.viewCols.size(); c < len; c++) {
						curCell = row.getCell(c);
						curCell.classId = classId;
					}
				}
				else if(row.summaryForCol == -1) {
					for(int c = 0, len = rvc.viewCols.size(); c < len; c++) {
						curCell = row.getCell(c);
						if(c == rvc.firstVisibleCol && "".equals(curCell.dispValue)) {
							curCell.origValue = "Grand Summary:";
							curCell.dispValue = "Grand Summary:";
							curCell.formattedValue = curCell.dispValue.toString();
						}
						curCell.classId = classId;
					}
				}
			}
		}
		
		int colorIdx = 0;
		boolean sectionHeaderEscaped = false;
		
		// Each group-by column is reset to groupCell and re-marked around its own summaries. The
		// first group-by column is skipped when sections show it as a header.
		for(int c = 0, len = rvc.viewCols.size(); c < len; c++) {
			if((Boolean)rvc.viewCols.get(c)[16]) {

				if(!sectionHeaderEscaped && rvc.section) {//first group-by col is shown as the section header
					sectionHeaderEscaped = true;
					continue;
				}
				prevCell = null; //initialise wen moving on to a new col in summary
				for(int r = realStartIndex; r < realEndIndex; r++) {
					row = tableData.getRowAt(r);
					curCell= row.getCell(c);
					// Section headers break the column, so no cell across them counts as the
					// previous cell.
					if(row.type == 3) {
						prevCell=null;
						continue;
					}
					else if(row.type == 2 && row.summaryForCol <= c) {;
						 
					}
					else { //even group by col values should get this starting class id first if not marked group_end
						curCell.classId = "groupCell";
						curCell.excludeGroupStatus(2);
					}
					
					// At a summary for this column, the group's last cell is re-marked. The
					// summary cell becomes groupColStartCell, gains the group-end status and loses
					// the group-start status.
					if(row.type == 2 && row.summaryForCol == c) {
						if(prevCell != null) {
							prevCell.classId = "groupCell"; //the last group row
							prevCell.includeGroupStatus(0);
							curCell.classId = "groupColStartCell"; //the first summary cell of next col
							curCell.includeGroupStatus(2);
							curCell.excludeGroupStatus(1);
						}
					}
					
					if(row.type != 3) {
						prevCell = curCell;
					}
					else {
						prevCell = null;
					}
				}
			}
		}
		
		// The last visible cell of each section header gets sectionHeaderLast.
		for(int r = realStartIndex; r < realEndIndex; r++) {
			row = tableData.getRowAt(r);
			if(row.type == 3) {
				row.getCell(rvc.lastVisibleCol).classId = "sectionHeaderLast";
			}
		}
	}
	
	/**
	 * Builds a type-3 row padded with nulls up to the table's column count. The view columns are
	 * then filled with empty sectionHeader cells, and any columns beyond the view's stay null.
	 */
	public ZDBRow createSectionHeader(int groupColIndex,boolean isPiiCol, Long piiColId) {
		ZDBRow row = new ZDBRow(tableData, tableData.getColumnCount());
		row.type = 3;
		row.summaryForCol = groupColIndex;
		row.isPiiData = isPiiCol;
		row.colId = piiColId;
		
		for(int i = 0, columnCount = tableData.getColumnCount(); i < columnCount; i++) {
			row.add(null);
		}
		for(int i = 0, viewColCount = rvc.viewCols.size(); i < viewColCount; i++) {
			ZDBCell cell = new ZDBCell("", "", null, null, rvc.viewCols.get(i), "sectionHeader", 3);
			cell.isHtml = true;
			row.set(i, cell);
		}
		
		return row;
	}


	/**
	 * Builds a type-2 row the same way. Cells left of the group column get status 0 and the rest
	 * get 3, so -1 gives every cell status 3.
	 */
	public ZDBRow createSummaryRow(int groupColIndex) {
		ZDBRow row = new ZDBRow(tableData, tableData.getColumnCount());
		row.type = 2;
		row.summaryForCol = groupColIndex;
		for(int i = 0, columnCount = tableData.getColumnCount(); i < columnCount; i++) {
			row.add(null);
		}
		for(int i = 0, viewColCount = rvc.viewCols.size(); i < viewColCount; i++) {
			String classId = "groupCell";
			ZDBCell cell = new ZDBCell("", "", null, null, rvc.viewCols.get(i), classId, i < groupColIndex ? 0 : 3);
			row.set(i, cell);
		}

		return row;
	}
	/**
	 * Tests each format row whose flag at 4 is set and whose entry 5 equals fnName. Entry 1 holds
	 * the condition and operand split on "##". Entries 6 and 7 give the background and font color
	 * used when the test passes.
	 */
	public static void setSummaryCellFormat(List fmtDetails,ZDBCell cell, String fnName, String value) {
		for (int i = 0;i < fmtDetails.size(); i++) {
			Object[] fmtRow = (Object[])fmtDetails.get(i);
			if ((Boolean)fmtRow[4] && fnName.equals(fmtRow[5])) {
				String[] condition = ZDBParseUtil.splitString((String)fmtRow[1],"##");
				cell.bgColor = checkConditionToFormat(condition[0],value,condition[1]) ? fmtRow[6] : cell.bgColor;
				cell.fontColor = checkConditionToFormat(condition[0],value,condition[1]) ? fmtRow[7] : cell.fontColor;
			}
		}
	}
	/**
	 * Compares the summary value with the operand as floats, and non-decimal values never match.
	 * BETWEEN reads "low,high" with inclusive bounds: for "10,20" and 20 it is true, and
	 * NOT_BETWEEN is false. IN and NOT_IN read a comma list. Unknown conditions return false.
	 */
	public static Boolean checkConditionToFormat(String condition,String sumVal,String fmtVal) {
		if (!ZDBDataValidator.isDecimal(sumVal)) {
			return false;
		}
		else if(condition.equalsIgnoreCase("IS_EMPTY")) {
			return sumVal.equals("");
		}
		else if(condition.equalsIgnoreCase("IS_NOT_EMPTY")) {
			return !sumVal.equals("");
		}
		else if (sumVal.equals("")) {
			return false;
		}
		else if(condition.equalsIgnoreCase("IS")) {
			return Float.parseFloat(sumVal) == Float.parseFloat(fmtVal);
		}
		else if(condition.equalsIgnoreCase("IS_NOT")) {
			return Float.parseFloat(sumVal) != Float.parseFloat(fmtVal);
	
		}
		else if(condition.equalsIgnoreCase("LESS_THAN")) {
			return Float.parseFloat(sumVal) < Float.parseFloat(fmtVal);
		}
		else if(condition.equalsIgnoreCase("GREATER_THAN")) {
			return Float.parseFloat(sumVal) > Float.parseFloat(fmtVal);
		}
		else if(condition.equalsIgnoreCase("BETWEEN")) {
			String[] fmtValArr = ZDBParseUtil.splitString(fmtVal,",");
			return Float.parseFloat(sumVal)  >= Float.parseFloat(fmtValArr[0]) && Float.parseFloat(sumVal) <= Float.parseFloat((fmtValArr[1]));
		}
		else if(condition.equalsIgnoreCase("NOT_BETWEEN")) {
			String[] fmtValArr = ZDBParseUtil.splitString(fmtVal,",");
			return Float.parseFloat(sumVal) < Float.parseFloat(fmtValArr[0]) || Float.parseFloat(sumVal) > Float.parseFloat((fmtValArr[1]));
		}
		else if(condition.equalsIgnoreCase("IN")) {
			String[] fmtValArr = ZDBParseUtil.splitString(fmtVal,",");
			for (int i = 0;i < fmtValArr.length;i++) {
				if (Float.parseFloat(sumVal) == Float.parseFloat((fmtValArr[i]))) {
					return true;
				}
			}
			return false;
		}
		else if(condition.equalsIgnoreCase("NOT_IN")) {
			String[] fmtValArr = ZDBParseUtil.splitString(fmtVal,",");
			for (int i = 0;i < fmtValArr.length;i++) {
				if (Float.parseFloat(sumVal) == Float.parseFloat((fmtValArr[i]))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	
}
