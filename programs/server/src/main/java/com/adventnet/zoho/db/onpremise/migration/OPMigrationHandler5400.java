/*
 * Rewrites stored formulas that call currentdate, and fills in the numeric TYPE of event
 * notifications from their category. For the formula path, handleCurrentDateDepreciationMigration
 * checks a global setting and then logs the status text built by depreciateCurrentdateFunction.
 * That method loads the custom (CF) and aggregate (AF) formulas containing currentdate, rebuilds
 * each one through getNewDispForm and the recursive checkfnNameForCurrDate, and validates the
 * result with parseInSwissql. It then stores the result through resaveFormula or updateFormula.
 * The enclosing function decides the new name: date-only contexts get current_date and force a
 * full resave, and any other currentdate becomes now.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.formula.FormulaResaveUtil;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.parser.FunctionCalls;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5400 {
    
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5400.class.getName());
    /**
     * Eagerly created singleton; the private constructor keeps getInstance as the only way to get
     * an instance.
     */
    private static final OPMigrationHandler5400 INSTANCE = new OPMigrationHandler5400();

    private OPMigrationHandler5400() {
    }

    public static OPMigrationHandler5400 getInstance() {
        return INSTANCE;
    }

    /**
     * Enclosing functions whose currentdate argument always becomes current_date, whatever the
     * unit; matched against the lowercased enclosing name.
     */
    private static Set<String> dateAloneReturningFns = new HashSet<>(Arrays.asList(
            "datediff", "date_diff", "absmonth", "abs_month", "date"));
    /**
     * Diff functions whose currentdate argument becomes current_date only when their unit is in
     * unitForDateReturning; with any other unit it becomes now.
     */
    private static Set<String> dateAloneReturningFnsOncertainUnits = new HashSet<>(Arrays.asList(
            "datetime_diff", "dateandtimediff", "timestampdiff", "timestamp_diff"));
    private static Set<String> unitForDateReturning = new HashSet<>(Arrays.asList(
            "day", "month", "week", "year"));

    /**
     * Runs only while the setting is true (default true); anything thrown inside the run is logged
     * at SEVERE and swallowed rather than passed to the caller.
     */
    public void handleCurrentDateDepreciationMigration() throws Exception{
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("za.currentdate.function.depreciation.migration", "true"))) {
            try{
                LOGGER.log(Level.SEVERE, "ZACurrentDateDepreciationMigration started");
                String statLog = "Migration started" + " - " + "\n";
                statLog = statLog + depreciateCurrentdateFunction();
                LOGGER.log(Level.SEVERE, statLog);
                LOGGER.log(Level.SEVERE, "ZACurrentDateDepreciationMigration completed");
            } catch(Throwable e){
                LOGGER.log(Level.SEVERE, "Error in ZACurrentDateDepreciation");
                LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
            }
        }
    }
    /**
     * Maps each EventNotification row's CATEGORY, compared ignoring case, to a TYPE: event 1,
     * build release 2, critical 3, others 4, anything else 0, so "Critical" gets 3. All rows are
     * changed in the fetched DataObject and written in one DataAccess.update call. An exception
     * raised before that call, such as one from a null CATEGORY, is logged at INFO and nothing is
     * written.
     */
    public void updatenotificationtype() throws Exception{
	try{
		 SelectQuery sq = new SelectQueryImpl(Table.getTable("EventNotification"));
            Column column = Column.getColumn("EventNotification", "*");
            sq.addSelectColumn(column);
			DataObject dataObject = DataAccess.get(sq);			
			if(dataObject.containsTable("EventNotification")){				
				Iterator<Row> iterator = dataObject.getRows("EventNotification");
				 while(iterator.hasNext()){				
					 Row row = iterator.next();
					 String itemCategory = row.get("CATEGORY").toString();
                     if(itemCategory.equalsIgnoreCase("event")){
                         row.set("TYPE", 1);
                     }
                     else if(itemCategory.equalsIgnoreCase("build release")){
                         row.set("TYPE", 2);
                     }
                     else if(itemCategory.equalsIgnoreCase("critical")){
                         row.set("TYPE", 3);
                     }
                     else if(itemCategory.equalsIgnoreCase("others")){
                         row.set("TYPE", 4);
                     }
                     else{
                         row.set("TYPE", 0);
                     }
                     dataObject.updateRow(row);
				}
				DataAccess.update(dataObject);			
			}
            LOGGER.log(Level.INFO, "EventNotification type updated successfullly ");
    }
    catch(Exception e){
        LOGGER.log(Level.INFO, "Error while updating type in eventnotifications");

    }
  }
	
    /**
     * Returns a multi-line status text instead of throwing; any Throwable that escapes the loop
     * replaces the text with "Migration failed due to" followed by the exception.
     */
    public static String depreciateCurrentdateFunction() throws Exception{
        String statLog = "";
        try {
            String query;
            // The union tags ZDBColumn display formulas as CF, and tags aggregate formulas that
            // have a ZDBFCRef entry as AF. Each row holds the type, the ID and the formula text.
            query = "select 'CF' as TYPE,  ID, DISP_FORMULA from ZDBColumn where DISP_FORMULA like '%currentdate%' "
            + "union select 'AF' as TYPE , t1.ID, t1.FORMULA from ZDBFormulaColumn t1 inner join ZDBFCRef t2 ON t1.ID=t2.FORMULA_ID where t1.FORMULA like '%currentdate%'";

            Map colIdVsDetails = null;
            try {
                // If this lookup throws, the map stays null; the keySet call below then throws
                // into the outer catch, and the result becomes the failure text.
                colIdVsDetails = SQLQueryAPI.getResultAsHashmap(query, 1, null);
            } catch (Throwable ex) {
                LOGGER.log(Level.SEVERE,"Failed to get columns with currentdate");
            }
            Set colIds = colIdVsDetails.keySet();

            int colCount = 0;
            int successCfCount = 0, failureCfCount = 0;
            int successAfCount = 0, failureAfCount = 0;
            ArrayList failedCfColId = new ArrayList(), failedAfColId = new ArrayList();
            Object[] details;
            for (Object colId : colIds) {
                colCount = colCount + 1;
                // Pauses 100 ms at every 50th formula. An interrupt restores the thread's
                // interrupt flag and ends the loop; the counts then cover only the formulas
                // handled before it.
                if(colCount%50 == 0){
                    try{
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e){
                        LOGGER.log(Level.SEVERE, "Thread failed to sleep at formula count :: {0} \n", colCount);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Checked again for every formula, so switching the setting off stops the run
                // between formulas, with counts for what was done so far.
                if(!Boolean.parseBoolean(ZDBGlobalSettings.get("za.currentdate.function.depreciation.migration", "true"))) {
                    LOGGER.log(Level.SEVERE,"\n ZACurrentDateDepreciationMigration stopped successfully");
                    break;
                }
                
                details = (Object[]) colIdVsDetails.get(colId);
                Boolean needSave = false;
                // Returns the rewritten formula and whether any currentdate became current_date;
                // an empty string means parsing or rewriting failed.
                Object[] newDispFormNneedSave = getNewDispForm((String) details[2], colId);
                String newDispFormula = newDispFormNneedSave[0].toString();
                needSave = needSave || Boolean.parseBoolean(newDispFormNneedSave[1].toString());

                // A rewrite is counted as failed, and nothing is stored, when it is empty or
                // parseInSwissql cannot turn it into SQL.
                if (newDispFormula != null && !newDispFormula.equals("") && parseInSwissql(newDispFormula)){
                    Boolean updStat = false;
                    // Custom formulas that gained current_date go through the full formula resave.
                    // Aggregate formulas, and custom formulas with only now renames, are written
                    // straight to their formula column by updateFormula.
                    if(needSave && details[0].equals("CF")){
                        updStat = resaveFormula(colId, newDispFormula);
                    }
                    else{
                        updStat = updateFormula((String) details[0], colId, newDispFormula);
                    }

                    if (updStat) {
                        if("CF".equals(details[0])){
                            successCfCount++;
                        }
                        else {
                            successAfCount++;
                        }
                    } else{
                        if(details[0].equals("CF")){
                            failureCfCount++;
                            failedCfColId.add(colId);
                        }
                        if(details[0].equals("AF")) {
                            failureAfCount++;
                            failedAfColId.add(colId);
                        }
                    }
                } else{
                    if(details[0].equals("CF")){
                        failureCfCount++;
                        failedCfColId.add(colId);
                    }
                    if(details[0].equals("AF")) {
                        failureAfCount++;
                        failedAfColId.add(colId);
                    }
                }
            }
            // substring drops the brackets from ArrayList.toString: [12, 40] prints as 12, 40, and
            // an empty list prints nothing.
            statLog = statLog + "Total formula (AF+ CF) - " + colCount + "\n " + " \n Successfully updated custom formula count - " + successCfCount + "\nFailed custom formula count - " + failureCfCount + "\n" + "Failed formula - "
                        + failedCfColId.toString().substring(1, failedCfColId.toString().length() - 1) + "\n " + "\nSuccessfully updated aggregate formula count - " + successAfCount + "\nFailed aggregate formula count - " + failureAfCount + "\n" + "Failed formula - "
                        + failedAfColId.toString().substring(1, failedAfColId.toString().length() - 1) +"\n";
        } catch (Throwable ex) {
            statLog = "Migration failed due to : \n " + ex;
        }
        return statLog;
    }

    /**
     * Passes the new expression to FormulaResaveUtil in a dummy FORMULARESAVE request that carries
     * FORMULAID and DISPLAY_EXPR. The resave counts as successful only when the util returns
     * "Success", in any case.
     */
    public static boolean resaveFormula(Object colId, String newDispFormula) throws Exception {
        try {
            ZDBRequest req = ZDBRequest.getDummyRequest("FORMULARESAVE", "cachingDummyMail@mail.example", "FORMULARESAVE", -4L);
            req.paramMap.put("FORMULAID", new String[]{colId.toString()});
            req.paramMap.put("DISPLAY_EXPR", new String[]{newDispFormula.toString()});
            // A single-element array lets the lambda report its result. The callback returns true
            // even when the resave fails, so the outcome is carried only in this array.
            Boolean[] updStat = new Boolean[]{false};
            TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction) callBackData -> {
                try {
                    String stat = FormulaResaveUtil.resaveFormula(req);
                    updStat[0] = stat.equalsIgnoreCase("Success");
                } catch (Throwable ex1) {
                    updStat[0] = false;
                }
                return true;
                }, null);
            return updStat[0];
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in resaving formula for colId :: {0} \n Stacktrace :: {1} " , new Object[] {colId, ex});
            return false;
        }
    }

    /**
     * Builds the update from a named query, ZDBCustomMigQuery for CF and ZDBAggMigQuery otherwise,
     * with the new text and the ID as parameters. It runs the update in a transaction and returns
     * true whenever nothing throws, whatever the row count.
     */
    public static boolean updateFormula(String formType, Object colId, String newFormula) throws Exception {
        try {
            String sql;
            if(formType.equals("CF")) {
                sql = SQLQueryAPI.getSQLString("ZDBCustomMigQuery", new Object[][]{{"DISP_FORMULA", newFormula},{"ID",colId}});
            }
            else{
                sql = SQLQueryAPI.getSQLString("ZDBAggMigQuery", new Object[][]{{"FORMULA", newFormula},{"ID",colId}});
            }
            TransactionUtil.invokeInTransaction((TransactionUtil.InvokeInsideTransaction) callBackData -> {
                SQLQueryAPI.executeUpdate(sql, null);
                return true;
                }, null);
            return true;
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE,"Failed to update formula with ID  :: {0} \n Stacktrace {1} \n" ,new Object[] {colId, ex});
            return false;
        }
    }

    /**
     * Parses the display formula into its top-level expression list and rewrites each function
     * call in place through checkfnNameForCurrDate. It then joins every element's toString back
     * into one string. Any error gives an empty formula, which the caller counts as a failure.
     * needSave is true when any call produced current_date.
     */
    public static Object[] getNewDispForm(String dispForm, Object colId) throws Exception {
        String newDispForm = "";
        boolean needSave = false;
        try {
            FunctionCallExpList.FormulaExpr forExpr = FunctionCallExpList.getFormulaExprList(dispForm, true);
            ArrayList exprTree = forExpr.getExprList();
            Object[] newFnNneedSave;
            for (Object expr : exprTree) {
                if (expr instanceof FunctionCalls) {
                    // Passing null as the enclosing name means a top-level currentdate always
                    // becomes now, with no resave flag.
                    newFnNneedSave = checkfnNameForCurrDate(null, null, (FunctionCalls) expr, colId);
                    expr = (FunctionCalls) newFnNneedSave[0];
                    needSave = needSave || Boolean.parseBoolean(newFnNneedSave[1].toString());
                }
                newDispForm = newDispForm + expr.toString();
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting new formula for colId :: {0} \n Stacktrace :: {1} " , new Object[] {colId, ex});
            newDispForm = "";
        }
        return new Object[] {newDispForm, needSave};
    }
    
     /**
      * Renames currentdate calls based on the immediately enclosing function fnName and, for the
      * unit-taking diff functions, the lowercased unit. The call is changed in place and returned
      * with a flag that is true when current_date was produced anywhere beneath it. For example,
      * datediff(currentdate(), x) gives current_date with the flag true, while
      * timestampdiff(second, currentdate(), x) gives now. Errors are logged and rethrown.
      */
     public static Object[] checkfnNameForCurrDate(String fnName, String unit, FunctionCalls expr, Object colId) throws Exception{
        Object[] newFnNneedSave;
        boolean needSave = false;
        try{
            if(fnName != null && dateAloneReturningFns.contains(fnName.toLowerCase()) && expr.getFunctionName().equalsIgnoreCase("currentdate")){
                    expr.setFunctionName("current_date");
                    needSave = true;
            }
            else if(fnName != null && dateAloneReturningFnsOncertainUnits.contains(fnName) && unit!=null && unitForDateReturning.contains(unit) && expr.getFunctionName().equalsIgnoreCase("currentdate")){
                expr.setFunctionName("current_date");
                needSave = true;
            }
            else if(expr.getFunctionName().equalsIgnoreCase("currentdate")){
                expr.setFunctionName("now");
            }
            else{
                // Only calls that are not currentdate themselves are descended into. Each nested
                // call is checked with this call's lowercased name as its context, so only the
                // direct parent decides: datediff(abs(currentdate())) still yields now.
                ArrayList<ArrayList> fnArgs = expr.getFunctionArgs();
                for(ArrayList fnArg:fnArgs){
                    for(Object ele:fnArg){
                        if(ele instanceof FunctionCalls){
                            newFnNneedSave = null;
                            String eleUnit;
                            if(dateAloneReturningFnsOncertainUnits.contains(expr.getFunctionName().toLowerCase())){
                                // The unit is the first element of the first argument, such as day
                                // in timestampdiff(day, currentdate(), x).
                                eleUnit = ((ArrayList) expr.getFunctionArgs().get(0)).get(0).toString();
                                newFnNneedSave = checkfnNameForCurrDate(expr.getFunctionName().toLowerCase(), eleUnit.toLowerCase(), (FunctionCalls)ele, colId);
                            }
                            else{
                                newFnNneedSave = checkfnNameForCurrDate(expr.getFunctionName().toLowerCase(), null, (FunctionCalls)ele, colId);
                            }
                            // Only the flag is taken from the result, because the rename was
                            // already applied to the nested call object, which is still part of
                            // this call's arguments.
                            needSave = needSave || Boolean.parseBoolean(newFnNneedSave[1].toString());
                        }
                    }
                }
            }
        }
        catch(Throwable ex){
            LOGGER.log(Level.SEVERE, "Error occurred while replacing for colId :: {0} \n FunctionCall :: {1} \n Stacktrace :: {2}" , new Object[] {colId, expr, ex});
            throw ex;
        }
        newFnNneedSave = new Object[] {expr, needSave};
        return newFnNneedSave;
    }

    /**
     * Reports whether generateSQSForFormulas accepts the formula; any Throwable gives false, and
     * it is not logged.
     */
    public static boolean parseInSwissql(String dispForm) throws Exception {
        try {
            FunctionCallExpList.generateSQSForFormulas(dispForm);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
