/*
 * Rewrites a parsed SELECT by replacing each select column of the form
 * TIME_TO_SEC(TIMEDIFF(TIMESTAMP(x), FROM_UNIXTIME(0)))*1000 with the unix-timestamp expression
 * that ZDBGeneralUtil builds for x, and adds the new SQL text to a caller's list. Every step
 * writes a diagnostic trail into a caller-supplied StringBuilder. The flow runs from
 * updateConvQuery to parsing, then afterParsing, which checks that the parser reproduces the
 * input, then getModifiedQuery, which walks the set-operator chain through modifyDateColumns. If
 * parsing throws, handleUpdateConvQueryOnFailure cuts off a specific GROUP BY tail and retries. A
 * separate path converts a user query and returns its select-column names.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.sas.query.ProcessResultAndAddColumnHandler;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.List;
import java.util.Vector;

public abstract class QueryTableUpdateConvQueryHandler implements ProcessResultAndAddColumnHandler{

	public QueryTableUpdateConvQueryHandler() {
		super();		
	}	
	abstract public void doOperation(Object object);
	/**
	 * Adds at most one rewritten query to modQry per call; nothing is added when parsing fails,
	 * the statement is not a SELECT, it has no matching date columns or the length check rejects
	 * it.
	 */
	public void updateConvQuery(String sql, List<String> modQry, StringBuilder sb){
		String origSQL = sql.trim();
		if(origSQL.endsWith(";")){
			origSQL = origSQL.substring(0, origSQL.length()-1);
		}
		SwisSQLStatement origSwisStmt = null;
		try {
			origSwisStmt = parseAndGetSelQueryObject(origSQL, sb);
		}
		catch(Exception ex) {
			// Only thrown exceptions reach the fallback; a parser Error is turned into null by
			// parseAndGetSelQueryObject, and afterParsing then yields null.
			handleUpdateConvQueryOnFailure(origSQL, modQry, sb);
			return;
		}
		SelectQueryStatement ss = afterParsing(origSwisStmt, origSQL, sb);
		if(ss != null){
			modQry.add(ss.toString());
		}
	}
	
	public SwisSQLStatement parseAndGetSelQueryObject(String sql, StringBuilder sb) throws Exception{
		SwisSQLAPI zSQLAPI = new SwisSQLAPI();
		// Only one trailing semicolon is removed. updateConvQuery trims and removes it itself
		// before calling here.
		if(sql.endsWith(";")){
			sql = sql.substring(0, sql.length()-1);
		}
		zSQLAPI.setSQLString(sql);
		try{
			// Errors are logged and mapped to null, while Exceptions propagate so that
			// updateConvQuery can try its GROUP BY fallback.
			return new ZohoDBConversion().queryParseTimeOutCheck(sql);
		}
		catch(Error e){
			sb.append(" Error Parsing failed ");
			return null;
		}
	}
	
	/**
	 * Retries only when the SQL contains the exact, case-sensitive text "GROUP BY
	 * (FROM_UNIXTIME(0)+". The split happens at its first occurrence, and the tail is reattached
	 * unparsed after the rewritten head.
	 */
	public void handleUpdateConvQueryOnFailure(String sql, List<String> modQry, StringBuilder sb){
		sb.append("Not parsed -- Exception :: ");
		int groupBy_FromUnixTimeStamp0_start_i = sql.indexOf("GROUP BY (FROM_UNIXTIME(0)+");
		if(groupBy_FromUnixTimeStamp0_start_i == -1){ //no i18n
			return;
		}
		String withOutGroupBySQL = sql.substring(0, groupBy_FromUnixTimeStamp0_start_i);
		String groupByPart = sql.substring(groupBy_FromUnixTimeStamp0_start_i);
		SwisSQLStatement sst = null;
		try{
			sst = parseAndGetSelQueryObject(withOutGroupBySQL, sb);
		}catch(Exception ex){
			sb.append(" :: Parsing of Query Again Failed ");
			sb.append(" :: ").append(withOutGroupBySQL);
		}
		if(sst!= null){
			SelectQueryStatement ss = afterParsing(sst, withOutGroupBySQL, sb);
			if(ss != null){
				modQry.add(ss.toString()+" "+groupByPart);
			}
		}
	}
	
	/**
	 * Only spaces, newlines and tabs are removed, and the comparison ignores case, so "select
	 * a\nfrom t" matches "SELECT a FROM t". Other whitespace, such as carriage returns, still
	 * counts. On a mismatch, both full and stripped lengths are logged.
	 */
	public boolean removeSpacesAndCheck(String origSQL, String parsedSQL, StringBuilder sb){
		int origSQLLen = origSQL.length();
		String spaceRemovedOrigSQL = removeAllSpaces(origSQL);
		int origSQLLen_modQ = spaceRemovedOrigSQL.length();
		int parsedSQLLen = parsedSQL.length();
		String spaceRemovedParsedSQL = removeAllSpaces(parsedSQL);
		int parsedSQLLen_modQ = spaceRemovedParsedSQL.length();
		
        boolean are_orig_and_parse_sqls_equal = spaceRemovedOrigSQL.equalsIgnoreCase(spaceRemovedParsedSQL);		
		if(!are_orig_and_parse_sqls_equal){
			sb.append("Orig SQL And Parsed SQL are not equal");
			sb.append(" :: origSQLLen :: ").append(origSQLLen);
			sb.append(" :: origSQLLen_modQ :: ").append(origSQLLen_modQ);
			sb.append(" :: origSQL :: ").append(origSQL);
			sb.append(" ::  parsedSQLLen :: ").append(parsedSQLLen);
			sb.append(" :: parsedSQLLen_modQ :: ").append(parsedSQLLen_modQ);
			sb.append(" :: parsedSQL :: ").append(parsedSQL);
			return false;
		}
		else{
			sb.append(" :: Removed Spaces Check Successful");
			return true;
		}
	}
	
	public SelectQueryStatement afterParsing(SwisSQLStatement origSwisStmt, String origSQL, StringBuilder sb) {
		if(origSwisStmt == null){
			return null;
		}
		sb.append("Parsed Successfully");
		// This equality check ensures the parser's printed form matches the input, so the later
		// length comparison measures only the date-column rewrite.
		String parsedSQL = origSwisStmt.toString().trim();
		if(!removeSpacesAndCheck(origSQL, parsedSQL, sb)){
			return null;
		}		
		if(origSwisStmt instanceof SelectQueryStatement){
			return getModifiedQuery((SelectQueryStatement)origSwisStmt, sb, origSQL);
		}
		else{
			return null;
		}
	}
	
	
	/**
	 * Checks that the actual growth of the space-free query text equals the sum of the expected
	 * growths. For example, with one date part "d", the expected growth is 1+48=49, so the
	 * rewritten text must be exactly 49 characters longer than the original. The statement is
	 * changed in place before this check, so on rejection the caller's object stays modified even
	 * though null is returned. A total of 0 also returns null.
	 */
	public SelectQueryStatement getModifiedQuery(SelectQueryStatement origSelectQuery, StringBuilder sb, String origSQL){
		int modifiedQLengthDifferTotal = 0;
		modifiedQLengthDifferTotal = getModifiedQuery(origSelectQuery, sb, origSQL, modifiedQLengthDifferTotal);
		if(modifiedQLengthDifferTotal > 0){
			String modifiedSQLQuery = origSelectQuery.toString().trim();
			String removedModifiedSQLQuery = removeAllSpaces(modifiedSQLQuery);
			int origSQLLen_modQ = removeAllSpaces(origSQL).length();
			int lengthDiff = removedModifiedSQLQuery.length() - origSQLLen_modQ;
			sb.append(" :: length diff - ").append(lengthDiff);
			if(modifiedQLengthDifferTotal == lengthDiff){
				sb.append(" :: Can Be Updated ");
				return origSelectQuery;
			}
			else{
				sb.append(" :: modifiedQLengthDifferTotal - ").append(modifiedQLengthDifferTotal);
				sb.append(" :: Cannot Be Updated ");
			}
		}
		return null;
	}
	
	/**
	 * Modifies the date columns of the select statement and of every statement joined
	 * through a set operator, and returns the total expected length difference.
	 * */
	
	public int getModifiedQuery(SelectQueryStatement origSelectQuery, StringBuilder sb, String origSQL, int modifiedQLengthDifferTotal){
		// The incoming total is replaced, not added to, when a select statement exists; both
		// callers pass 0.
		SelectStatement zSelectStmt = origSelectQuery.getSelectStatement();
		if (zSelectStmt != null) {
			modifiedQLengthDifferTotal = modifyDateColumns(zSelectStmt, sb);
		}

		SetOperatorClause sc = origSelectQuery.getSetOperatorClause();
		if (sc != null) {
			SelectQueryStatement st = sc.getSelectQueryStatement();
			// Each statement joined by a set operator is handled recursively with a fresh start of
			// 0, and its total is added to this one.
			return modifiedQLengthDifferTotal + getModifiedQuery(st, sb, origSQL, 0);
		}
		return modifiedQLengthDifferTotal;
	}
	
	/**
	 * Date_Col - TIME_TO_SEC(TIMEDIFF(TIMESTAMP(date_col), FROM_UNIXTIME(0)))*1000	
	 * Such columns are replaced by the unix timestamp form of date_col.
	 * */
	public int modifyDateColumns(SelectStatement zSelectStmt, StringBuilder sb){
		int modifiedQLengthDiffer = 0;
		Vector zSelColList = zSelectStmt.getSelectItemList();
		int zSelColSize = zSelColList.size();
		int dateColsSize = 0;
		for (int i = 0; i < zSelColSize; i++) {
			Object zObj = zSelColList.get(i);
			if (zObj instanceof SelectColumn) {
				SelectColumn zSelCol = (SelectColumn) zObj;
				// A column qualifies only if its printed text starts with this prefix and its
				// expression has exactly three items: the function call, "*" and "1000".
				if(zObj.toString().trim().startsWith("TIME_TO_SEC(TIMEDIFF(TIMESTAMP(")){
					Object dateColPart = null;
					Vector zColExpr = zSelCol.getColumnExpression();
					int zColExprSize = zColExpr.size();
					if(zColExprSize == 3){
						 if(zColExpr.get(1).toString().trim().equals("*") && zColExpr.get(2).toString().trim().equals("1000")){
							 dateColPart = getDatePart(zSelCol); 							 
							 if(dateColPart != null){
								 dateColsSize++;
								 String dateColPartStr = dateColPart.toString();
								 sb.append(" :: dateCol ").append(dateColsSize).append(" - ").append(dateColPartStr);
								 String modDateColStr = ZDBGeneralUtil.getUnixTimeStampMySQLFunction(dateColPartStr);
								 // The expected growth is the space-free length of the date part
								 // plus a fixed 48. It is counted before the reparse below, so if
								 // that reparse fails, the length check in getModifiedQuery
								 // rejects the whole query.
								 modifiedQLengthDiffer += removeAllSpaces(dateColPartStr.trim()).length() + 48;
								 SelectColumn modSelCol = getSelColForModDateColStr(modDateColStr, sb);
								 if(modSelCol != null){
									 // Only the expression list is swapped into the existing
									 // SelectColumn; the column object itself stays in the select
									 // list.
									 zSelCol.setColumnExpression(modSelCol.getColumnExpression());
								 }
							 }
						 }
					}
				}
			}
		}
		if(dateColsSize == 0){
			sb.append(" :: No Date Columns");
			return 0;
		}
		else{
			sb.append(" :: dateColSize - ").append(dateColsSize);
			return modifiedQLengthDiffer;
		}
	}
	
	/**
	 * For example, "a b\tc\n" becomes "abc"; other whitespace characters are kept.
	 */
	public String removeAllSpaces(String str){
		str = str.replace(" ", "");
		str = str.replace("\n", "");
		str = str.replace("\t", "");
		return str;
	}
	
	public SelectColumn getSelColForModDateColStr(String modDateColStr, StringBuilder sb){
		// The expression is wrapped in a throwaway SELECT so that the parser yields a SelectColumn
		// whose expression can be reused. The result is null on a parse failure or when there is
		// not exactly one select item.
		String dummySQL = "Select "+modDateColStr+" From Dummy";
		SwisSQLAPI zSQLAPI1 = new SwisSQLAPI();
        zSQLAPI1.setSQLString(dummySQL);
        SwisSQLStatement origSwisStmt1 = null;	        
        try {
			origSwisStmt1 = zSQLAPI1.parse();
		} catch (Exception ex) {
			sb.append("Exception parse failed :: ").append(dummySQL);
		}
		catch(Error er){
			sb.append("Error parse failed :: ").append(dummySQL);
		}
		if(origSwisStmt1 instanceof SelectQueryStatement){
			SelectQueryStatement origSelectQuery =(SelectQueryStatement)origSwisStmt1;
			SelectStatement zSelectStmt = origSelectQuery.getSelectStatement();
			Vector zSelColList = zSelectStmt.getSelectItemList();
			int zSelColSize = zSelColList.size();
			if (zSelColSize == 1) {
				Object zObj = zSelColList.get(0);
				if (zObj instanceof SelectColumn) {					
					return (SelectColumn)zObj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Date_Col - TIME_TO_SEC(TIMEDIFF(TIMESTAMP(date_col), FROM_UNIXTIME(0)))*1000	
	 * Returns the date_col part of such a column, or null if it does not match.
	 * */
	public Object getDatePart(Object ob){
		// Peels the nesting from the outside in. TIME_TO_SEC must have one argument, and that
		// argument must be a TIMEDIFF with two arguments whose second prints as FROM_UNIXTIME(0).
		// The first TIMEDIFF argument must be a one-argument TIMESTAMP, whose argument is
		// returned.
		Object o1 = getNthArg(ob, "TIME_TO_SEC", 1, 1);
		if(o1 != null){
			Object o2_1 = getNthArg(o1, "TIMEDIFF", 2, 1);
			Object o2_2 = getNthArg(o1, "TIMEDIFF", 2, 2);
			if(o2_1 != null && o2_2.toString().trim().equalsIgnoreCase("FROM_UNIXTIME(0)")){
				return getNthArg(o2_1, "TIMESTAMP", 1, 1);	    		 
			}
		}
		return null;
	}
	
	/**
	 * returnArg is 1-based, and only the first element of the column expression is examined.
	 * Anything that is not a SelectColumn yields null.
	 */
	public Object getNthArg(Object ob, String funcName, int argSize, int returnArg){
		if(ob instanceof SelectColumn){
			SelectColumn sc = (SelectColumn) ob;
	    	 Vector zColExpr = sc.getColumnExpression();
	    	 return checkInnerFuncIfAndReturn(zColExpr.get(0), funcName, argSize, returnArg);
		}
		return null;
	}
	
	public Object checkInnerFuncIfAndReturn(Object zColExpElement, String funcName, int argSize, int returnArg){
		if (zColExpElement instanceof FunctionCalls){
            FunctionCalls zFunc = (FunctionCalls) zColExpElement;
            Vector zFuncArgList = zFunc.getFunctionArguments();
            int zFuncArgListSize = 0;
            if(zFuncArgList != null && zFunc.getFunctionName() != null){
            	String fnName = zFunc.getFunctionName().toString().trim();
            	if(fnName.equalsIgnoreCase(funcName)){ //no i18n
            		 zFuncArgListSize = zFuncArgList.size();            		
            		 // The argument count must match exactly, and the name comparison ignores
            		 // case; otherwise the result is null.
            		 if(zFuncArgListSize == argSize){
            			 return zFuncArgList.get(returnArg-1);            			 
            		 }            		 
            	}
            }            
		}
		return null;
	}
	
    /*
     * Converts the user query and returns the column names of its select list.
     *
     *@param userQuery the query to convert.
     *@return Column names as a comma separated string, or the exception message on failure
    */
    public String getColumnListOfToMysqlSelect(Long dbId, Long id, String userQuery, ZDBRequestHttpImpl req, int[] colCount) {
        try{
            ZohoDBConversion zdc = new ZohoDBConversion(req, dbId);
            zdc.setSQLString(userQuery);
            SelectQueryStatement sc = zdc.convertToZohoDB();
            return getColumnNamesAsString(sc, zdc, colCount);
        }catch(Exception ex){
            return ex.getMessage();
        }
    }

    public String getColumnNamesAsString(SelectQueryStatement sc, ZohoDBConversion zdc, int[] colCount) throws Exception{
    	StringBuilder sb = new StringBuilder();
        SelectStatement zSelectStmt = sc.getSelectStatement();
        Vector zSelColList = zSelectStmt.getSelectItemList();
        int zSelColSize = zSelColList.size();
        // This counts every select item, including those that are not a SelectColumn and so add no
        // name.
        colCount[0] = zSelColList.size();
        for (int i = 0; i < zSelColSize; i++) {
            Object zObj = zSelColList.get(i);
            if (zObj instanceof SelectColumn) {
                SelectColumn zSelCol = (SelectColumn) zObj;
                String zAliasName = zSelCol.getAliasName();
                // Unaliased columns get their printed text as a backtick-quoted alias, with a
                // trailing comma and any inner backticks removed. The name is cut to 30 characters
                // when the conversion asks for it, and star forms are left without an alias.
                if (zAliasName == null) {
                    zAliasName = zSelCol.toString().trim();
                    if(zAliasName.endsWith(",")){ //no i18n
                        zAliasName = zAliasName.substring(0, zAliasName.length()-1).trim();
                    }
                    if(zAliasName.indexOf("`") != -1){ //no i18n
                        zAliasName = zAliasName.replaceAll("`", ""); //no i18n
                    }
                    if(zAliasName.length() > 30 && zdc.colsNeedsToBeTruncated()){
                        zAliasName = zAliasName.substring(0, 30);
                    }
                    if(!(zAliasName.equalsIgnoreCase("*") || zAliasName.endsWith("*"))){ //no i18n
                        zSelCol.setAliasName("`"+zAliasName+"`"); //no i18n
                    }
                }else{
                	int size = zAliasName.length();
                	// Only the returned name loses its enclosing characters; the column's own
                	// alias is not changed.
                	if(ZDBGeneralUtil.isItEnclosedString(zAliasName)){
                		zAliasName = zAliasName.substring(1, size-1);
                		size = size - 2;
                	}
                }
                sb.append(zAliasName);
                sb.append(","); //no i18n
            }
        }
        // Each name is followed by a comma, so the result ends with one, as in "a,total,". An
        // empty select list gives "".
        return sb.toString();
    }
}
