package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.za.field.FieldInput;
import com.adventnet.zoho.za.field.FieldOutput;
import com.adventnet.zoho.za.field.FieldTab;
import com.adventnet.zoho.za.field.ZRFieldTableUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.vmfilter.ZAVMFilterUtil;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants,ZDBMetaDataConstants
{
    // table name -> column indices that must not be null
    private static final Map<String, int[]> NULL_CHECK_COLS = Collections.unmodifiableMap(new HashMap<String, int[]>() {
        {
            put("ZAViewColInst", new int[]{4, 6, 7});
            put("ZACriteria", new int[]{5, 4});
        }
    });

    public static class DOParser{
    	/**
         * For adding view filter values into data object
         * @throws Exception
         */
     protected void appendZAVMFiltersValueInDataObject(ZDBRequest req, DataObject dao, Long parentObjID, Long viewId, Boolean isNewView, String placeOfCall)throws Exception{
    	
         boolean fromDashboard = req.getBooleanParam("FROMDASHBOARD", false);
         boolean isShowVMFilter = true;
         boolean isApplyDashVMFilter = false;
         if(fromDashboard){
        	 /**
        	  * Check the user's configured vm filter for ZADashboard. If already configured, we will not append them */
        	 Long dashboardID = (Long) req.getAttribute("__REQ_CONOBJID");
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), dashboardID, 0);
        	/**
        	 *  get the user's dashboard elem config to check what vm filters to be appended for viewing */
        	 ZDBDElement elem = (ZDBDElement) req.getAttribute("CURRENT_DASHBOARD_ELEM");
        	 DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardID, req);
        	 Long configId = ZDBDashboardUtil.checkNGetConfigIdFromRequest(req, viewId, dvc);
        	 // Dashboard filter rows are appended only when none exist yet for this dashboard, so
        	 // repeated calls do not duplicate them.
        	 if(!dao.getRows("ZAVMFilters", crit).hasNext()){
        		 appendVMFRowsToDoForDashView(dao, dashboardID, viewId, configId, req);
        	 }
        	 isShowVMFilter = elem.isShowVMFilter();
        	 isApplyDashVMFilter = elem.isApplyDashGlobalFilters();
         }
         Iterator rows = null;
         if (isShowVMFilter && !isApplyDashVMFilter) {
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 0);
             rows = dao.getRows("ZAVMFilters", crit);
         }
         else if (isShowVMFilter && isApplyDashVMFilter) {
             rows = dao.getRows("ZAVMFilters");// All the vm filters in the data object
         }
         else if (isShowVMFilter || !isApplyDashVMFilter) {
        	 return;
         }
         else {
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 1);
             rows =  dao.getRows("ZAVMFilters", crit);// vm filters not configured for this view
         }
         while (rows.hasNext()) {
             Row row = (Row) rows.next();
             String criteria = (String) row.get("DEFAULTCRITERIA");
             String displayCriteria = (String) row.get("DEFAULTDISPLAYCRITERIA");
             // EXCLUDE must be non-null, because unboxing a null Boolean throws
             // NullPointerException.
             boolean exclude = (Boolean) row.get("EXCLUDE");
             // When the default criteria starts with the "$$$Others$$$" marker, the filter becomes
             // the values in CRITERIA that are not in DEFAULTCRITERIA, and it is forced to
             // exclude. For example, CRITERIA "a,b,c" and DEFAULTCRITERIA "$$$Others$$$,a" give
             // the list [b, c], which becomes "b,c" with exclude set to true.
             if (criteria.contains("$$$Others$$$,")) {
                 ArrayList<String> defaultCrList = new ArrayList<>(Arrays.asList(criteria.split(",")));
                 ArrayList<String> crList = new ArrayList<>(Arrays.asList((((String) row.get("CRITERIA")).split(","))));
                 crList.removeAll(defaultCrList);
                 criteria = crList.toString().replace("[", "").replace("]", "").replace(", ", ",");
                 exclude = true;
             }
             else if (criteria.isEmpty()) {
                 String actualCriteria = (String) row.get("CRITERIA");
                 if (actualCriteria.contains("$$$Others$$$")) {
                     continue;
                 }
                 criteria = (String) row.get("CRITERIA"); // No I18N
             }
             else if (row.get("VARIABLE_ID") != null) {
                 String emailID = (String) req.getAttribute("CURRENTEMAILID");
                 long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailID);
                 String[] valueOfVar = ZAVMFilterUtil.getValueOfVar(row, viewId, req,
                         zuid, emailID);
                 criteria = valueOfVar[0];
             }
             req.setAttribute("ZADFILTER_APPLIED", Boolean.TRUE);
             Row zaCritRow = new Row("ZACriteria");
             String operation = (String) row.get(5);
             zaCritRow.set(2, viewId);
             zaCritRow.set(3, row.get(3));
            zaCritRow.set(13,  row.get(21));
             zaCritRow.set(4, (String) row.get(4));
             zaCritRow.set(5, operation);
             zaCritRow.set(8, Boolean.valueOf(exclude));
             Integer st = (Integer) row.get(7);
             if (st != null) {
                 zaCritRow.set(9, st);
             }
             Long cfId = (Long) row.get(21);
             if(cfId != null) {
            	Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(row, 3, 21, req);
        		visitElement_AggFormula(tblObjId, dao, cfId, req, placeOfCall);				
        		// This overwrites the operation set earlier. The local operation variable still
        		// holds the row's original value for the formula check below.
        		zaCritRow.set(5, "AGG_FORMULA");//No I18N    				
     		 }
             zaCritRow.set(10, row.get(8));
             zaCritRow.set(6, criteria);
             zaCritRow.set(7, displayCriteria);                
             zaCritRow.set(12, Integer.valueOf(ZAVMFilterDataUtil.isDefaultUFCriteria(row, zaCritRow) ? 2 : 3));
             zaCritRow.set(14, row.get(19)); // alias
             if(ZDBFormulaUtil.isSysFormulaOp(operation)) {
            	 zaCritRow = getFormulaRow(parentObjID, dao, zaCritRow, req);
             }
             dao.addRow(zaCritRow);
         }
     	}
    }
    public static Date[] getDatesFromCrit(String value, boolean isTimeIncluded,
            ZDBRequest req) throws Exception {
        int startPos = 0;
        // Skips the first character of value. For "xA-B,C", startDate is "A" (from index 1 up to
        // the '-' at 2), and endDate is "B" (from 3 up to the ',' at 4).
        startPos++;
        startPos = ZAFilterUtil.skipWhiteSpace(value, startPos);
        int j = value.length();
        int index = value.indexOf('-', startPos);
        String startDate = new String();
        // With no '-' after startPos, indexOf returns -1 and substring throws. The value and
        // positions are logged, then the exception is rethrown.
        try {
            startDate = value.substring(startPos, index).trim();
            startPos = index;
        } catch (StringIndexOutOfBoundsException e) {
            RequestLogUtil
                    .addToAddtnlLogParams(
                            req,
                            "Date Range Criteria Value : "
                                    + value
                                    + ", Index of '-' : "
                                    + index
                                    + ", Start Position : "
                                    + startPos);
            throw e;
        }
        // Without a ',' the end date runs to the end of value.
        while (startPos < j && (value.charAt(startPos) != ',')) {
            startPos++;
        }
        String endDate = value.substring(index + 1, startPos).trim();
        DateFormat df = isTimeIncluded ? ZAConstants.DATETIME_FORMAT
                .get() : ZAConstants.DATE_FORMAT.get();
        Date startDt = df.parse(startDate);
        Date endDt = df.parse(endDate);
        return new Date[]{startDt, endDt};
    }
    //update rows values of the do based on user criteria and operation type
    public static void preProcessInputDO(DataObject data, ZDBRequest zdbReq) throws Exception{
		//make necessary updation in do based on operation
		if(data != null) {
        	// Must run first. It guarantees columns 4, 6 and 7 of every ZAViewColInst row are
        	// non-null, which the hashCode calls below rely on.
        	checkData(data, zdbReq);
        	Iterator iterator = data.getRows("ZAViewColInst");
			Object[] doArray = null;
        	while(iterator.hasNext()) {
        		Row row = (Row) iterator.next();
				String operation = (String) row.get(4); 
				// Operations and add-on types are matched by their String hashCode against int
				// constants.
				int opCode = operation.hashCode();
				String addOnType = (String) row.get(6);
				int addOnTypeCode = addOnType.hashCode();
				ZAOperation opInst = OperationUtil.getZAOperation(opCode);
				if(opInst.isDtAggregate()){
					int viewTypeCode = row.get(7).hashCode();
					if(viewTypeCode == ZADataConstants.COLORAXIS) {
						row.set(5, "DIMENSIONAL");
					} else {
						row.set(5, "MEASURE");
					}
					data.updateRow(row);
				}
				// This is a plain if, so these branches still run after the date-aggregate block
				// and can overwrite column 5.
				if(opCode == MEACATEGORY) {
								row.set(5, "DIMENSIONAL");
						data.updateRow(row);
				}

				else if(opCode == AGG_FORMULA) {
					row.set(5, "MEASURE");
					data.updateRow(row);

				}
				else if(opCode == GROUPBY || opCode == ZADataConstants.GEO || opCode == CONTINUOUS || opCode == DISCRETE) {
					if(addOnTypeCode == ABSDATECATEGORICAL && opCode == CONTINUOUS) {
							row.set(5, "MEASURE");
						data.updateRow(row);
					} else if(opCode == DISCRETE) {
							row.set(5, "DIMENSIONAL");
						data.updateRow(row);
					}
				}
				else if(opCode == COUNT && (addOnTypeCode == STRINGCONTINUOUS || addOnTypeCode == CATEGORICAL)){
					Object xOrYRow = null;
					boolean process = true;
					int viewTypeCode = row.get(7).hashCode();
					if(viewTypeCode == XAXIS || viewTypeCode == YAXIS) {
						// The array is built once per call, on first need, and reused for later
						// rows. Updates made later in this loop are not reflected in it.
						if(doArray == null) {
							doArray = ZDBAnalysisUtil.getDOAsArray(data);
						}
						// For an X-axis field the other axis is doArray[1], falling back to
						// doArray[7]. For a Y-axis field it is doArray[0].
						xOrYRow = viewTypeCode == XAXIS ? ((doArray[1] == null) ? doArray[7] : doArray[1]) : doArray[0];
						process = xOrYRow != null;
					}
					if(process){ //The other axis field exists (or the field is on neither axis): treat the count as a numeric measure
								row.set(5, "MEASURE");
								row.set(6, "NUMBER");
						data.updateRow(row);
						continue;
					} else if(doArray[0] == null && doArray[1] instanceof Row
							|| doArray[1] == null && doArray[0] instanceof Row){ //If one of the axes fields exist, check whether the other exists, if not assign the field value to the other axis
						row.set(4, "GROUPBY");
					}
					}
				else if(opCode == COUNT && addOnTypeCode == ABSDATECATEGORICAL){
					if(doArray == null) {
						doArray = ZDBAnalysisUtil.getDOAsArray(data);
					}
					// DIMENSIONAL only when exactly one of doArray[0] and doArray[1] is a Row and
					// the other is null. Otherwise column 6 becomes NUMBER.
					if(doArray[1] == null && doArray[0] instanceof Row
						|| doArray[0] == null && doArray[1] instanceof Row) {
							row.set(5, "DIMENSIONAL");
					}
					else {
								row.set(6, "NUMBER");
					}
					data.updateRow(row);
				}
        	}
        }
	}
    	/**
    	 * Check for not null constraints
    	 * @throws Exception
    	 */
    public static void checkData(DataObject data, ZDBRequest req) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        for (String table : NULL_CHECK_COLS.keySet()) {
            Iterator rowIterator = data.getRows(table);
            // A null iterator for a table is skipped.
            if (rowIterator != null) {
                int[] cols = NULL_CHECK_COLS.get(table);
                int colLength = cols.length;
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    for (int i = 0; i < colLength; i++) {
                        Object val = row.get(cols[i]);
                        // The literal text "null" in any case and with surrounding spaces, such as
                        // " NULL ", is rejected like a real null.
                        if (val == null || val.toString().toLowerCase().trim().equals("null")) {
                            // This may throw its own exception before the ZDBException below. That
                            // exception carries the row and the offending column index.
                            ZDBCommonExceptionAPI.checkAndThrowIfBrowserNotAllowed(req, dm.getProductName(req));
                            throw new ZDBException(ZAErrorCodes.NULL_COL_NOT_ALLOWED, new Object[]{dm.getSupportMailId(req),
                                    dm.getProductName(req)}, null, row, Integer.valueOf(cols[i]));
                        }
                    }
                }
            }
        }
    }
    	/**
    	 * get the allowed columns/table ids
    	 * @throws Exception
    	 */
    public static void updateAllowedCols(Long pvId,Long objId,ZDBRequest req,HashSet allowedColIds) throws Exception {
    	FieldOutput fo = ZRFieldTableUtil.getFields(new FieldInput(pvId,objId,-1,req,null,null));
    	Collection<FieldTab> fts = fo.getFields();
    	Iterator<FieldTab> ite = fts.iterator();
    	// These maps come from the request, are filled in place, and are stored back after each
    	// field tab.
    	Map<Long, Long> colIdTblIdMap = ViewConfigUtil.getColIdTablIdMapFromReq(req);
    	Map<Long, Long> formulsIdTblIdMap = ViewConfigUtil.getFormulaIdTablIdMapFromReq(req);
		while(ite.hasNext()) {
			ViewConfig tblConfig = null;
			FieldTab ft = ite.next();
			Long tblObjId =  (Long) (ft.getTblInfo())[3];
			tblConfig = ZDBCacheAPI.getConfig(tblObjId,req);
			Iterator colIte = tblConfig.getUserViewColIds(req, true).iterator();
			while(colIte.hasNext()) {
				Object colId = colIte.next();
				// Plain column ids and formula ids go into the same allowedColIds set.
				allowedColIds.add(colId);
				colIdTblIdMap.put((Long) colId, tblObjId);
			}
			Iterator formulaColIte = tblConfig.getFormulaConfigDet(req).keySet().iterator();
			while(formulaColIte.hasNext()) {
				Object colId = formulaColIte.next();
				allowedColIds.add(colId);
				formulsIdTblIdMap.put((Long) colId, tblObjId);
			}
			req.setAttribute("COLIDTABLEIDLIST", colIdTblIdMap);
			req.setAttribute("FORMULAIDTABLEIDLIST", formulsIdTblIdMap);
		}
	 }
}
