/*
 * Turns a derived-field formula string into a token list, plus lists of the distinct function
 * names and column names it uses. getFormulaExprList first tries SwisSQL when the
 * za.use.swissql.parser.for.formulas setting allows it, then walks the first select column of the
 * parsed statement. Each to*ArrayList method appends braces, operator strings and column names to
 * one shared list in source order, and appends each function call as a single nested FunctionCalls
 * object. The two distinct lists are passed down the same recursion and only grow. If the SwisSQL
 * parse or walk throws, or the setting is off, the formula goes to ExpressionParser instead, and
 * the result is returned in a FormulaExpr.
 */
package com.adventnet.zoho.db.parser;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.create.Datatype;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FunctionCallExpList {
	private static final Logger LOGGER = Logger.getLogger(FunctionCallExpList.class.getName());
	
	// Operators reported for formulas parsed through SwisSQL
	public static final ArrayList<String> ALLOWEDOPERATOR =new ArrayList<String>(){{add("+"); add("-"); add("*"); add("/"); add("%"); add("&");add("|"); add("("); add(")"); add("^"); add(">");
	// Entries are lowercase and unpadded, the same form trimAndInsert produces for
	// ExpressionParser operators. parserHandler hands this one static instance to every
	// FormulaExpr it builds, so changing a returned operator list changes it for all later
	// results.
	add("<"); add(">="); add("<="); add(","); add("="); add("!="); add("<>"); add("'"); add("**");
	add("^"); add("^="); add("~"); add("~*"); add("div"); add("and"); add("or"); add("null"); add("like"); add("not like");add("in");add("not in");
	add("is null"); add("is not null"); add("as binary");
	}};
	
	/**
	 * Only MOD and DIV, in any case, are padded with a space on each side, so the keyword stays
	 * apart from neighbouring tokens that carry no spaces of their own. For example "div" becomes
	 * " div ", while "+" comes back unchanged.
	 */
	public static String addSpacesIfNeeded(String inputStr)
	{
		if(inputStr.equalsIgnoreCase("MOD") || inputStr.equalsIgnoreCase("DIV"))
		{
			inputStr= " "+inputStr+" ";
		}
		return inputStr;
	}
	
	/**
	 * A null input gives an empty list rather than null, so setOperatorsList always receives a
	 * list. Each entry is lowercased and trimmed, so " AND " becomes "and". Order and duplicates
	 * are kept, and a new list is returned.
	 */
	public static ArrayList<String> trimAndInsert(ArrayList<String> operatorsList)
	{
		if(operatorsList == null)
		{
			return new ArrayList<String>();
		}
		int operListSize =operatorsList.size();
		ArrayList<String> trimmedList = new ArrayList<String>(operListSize);
		for(int index =0; index<operListSize; index++){
			trimmedList.add(operatorsList.get(index).toLowerCase().trim());
		}
		return trimmedList; 
	}
	
	/**
	 * Only the first select item of the statement is converted; any further items are ignored.
	 */
	public static void toSQSArrayList(SelectQueryStatement sqs, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		toSelectItemArrayList(sqs.getSelectStatement(), sqs_as_ArrList, distinct_FnList, distinct_ColList);
	}
	
	public static void toSelectItemArrayList(SelectStatement selStmt, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		// On a statement with an empty select list, elementAt(0) throws
		// ArrayIndexOutOfBoundsException.
		toSelectColumnArrayList((SelectColumn) selStmt.getSelectItemList().elementAt(0), sqs_as_ArrList,
				distinct_FnList, distinct_ColList);
	}
	
	/**
	 * Appends the opening brace, then each column-expression element in order, then the closing
	 * brace. Each element is dispatched by its runtime type, and nested select columns recurse, so
	 * bracket nesting carries into the flat list. An element of any type not tested here adds
	 * nothing.
	 */
	public static void toSelectColumnArrayList(SelectColumn selCol, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		String OpenBrace = selCol.getOpenBrace();
		String CloseBrace = selCol.getCloseBrace();
		Vector columnExpression = selCol.getColumnExpression();
		// Once set, this stays true for the rest of this select column, so every later plain
		// string gets a leading space instead of MOD/DIV padding.
		boolean isIntervalUnitPresent=false;
		if (OpenBrace != null && !OpenBrace.equals("")) {
			sqs_as_ArrList.add(OpenBrace);
		}
		for (int i = 0; i < columnExpression.size(); i++) {
			if (columnExpression.elementAt(i) instanceof TableColumn) {
				// A column named INTERVAL counts as the interval keyword only when the element two
				// places on, lowercased and trimmed, is in ZDBCustomFormula.unitList. For elements
				// INTERVAL, x, DAY, the check reads "day" at i+2. The size check keeps i+2 in
				// range. In that case "INTERVAL " is emitted as plain text and is not recorded as
				// a column.
				if (((TableColumn) columnExpression.elementAt(i)).toString().trim().equalsIgnoreCase("INTERVAL")&& columnExpression.size()>(i+2) && ZDBCustomFormula.unitList.contains(columnExpression.elementAt(i+2).toString().toLowerCase().trim())) {
					isIntervalUnitPresent = true;
					sqs_as_ArrList.add(((TableColumn) columnExpression.elementAt(i)).toString() + " ");
				} else {
					toTableColumnArrayList((TableColumn) columnExpression.elementAt(i), sqs_as_ArrList,
							distinct_FnList, distinct_ColList);
				}
			} else if (columnExpression.elementAt(i) instanceof com.adventnet.swissqlapi.sql.functions.FunctionCalls) {
				toFunctionCallsArrayList((com.adventnet.swissqlapi.sql.functions.FunctionCalls) columnExpression
						.elementAt(i), sqs_as_ArrList, distinct_FnList, distinct_ColList);
			} else if (columnExpression.elementAt(i) instanceof SelectColumn) {
				toSelectColumnArrayList((SelectColumn) columnExpression.elementAt(i), sqs_as_ArrList,
						distinct_FnList, distinct_ColList);
			} else if (columnExpression.elementAt(i) instanceof WhereItem) {
				toWhereItemArrayList((WhereItem) columnExpression.elementAt(i), sqs_as_ArrList, distinct_FnList,
						distinct_ColList);
			} else if (columnExpression.elementAt(i) instanceof WhereExpression) {
				toWhereExpressionArrayList((WhereExpression) columnExpression.elementAt(i), sqs_as_ArrList,
						distinct_FnList, distinct_ColList);
			} else if (columnExpression.elementAt(i) instanceof Datatype) {
				// A datatype is emitted as its text and is not recorded in distinct_ColList.
				sqs_as_ArrList.add(columnExpression.elementAt(i).toString());
			} else if (columnExpression.elementAt(i) instanceof String) {
					if (isIntervalUnitPresent) {
					sqs_as_ArrList.add(" " + columnExpression.elementAt(i));
				}else{
					sqs_as_ArrList.add(addSpacesIfNeeded((String)columnExpression.elementAt(i)));
				}
			}
		}
		if (CloseBrace != null && !CloseBrace.equals("")) {
			sqs_as_ArrList.add(CloseBrace);
		}
	}
	
	/**
	 * Builds owner.table.column when both owner and table are set. When the table is null, the
	 * plain assignment drops any owner prefix: owner o, table t, column c gives "o.t.c", but owner
	 * o with no table gives "c".
	 */
	public static void toTableColumnArrayList(TableColumn tblCol, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		String columnName = "";
		if (tblCol.getOwnerName() != null) {
			columnName = tblCol.getOwnerName() + ".";
		}
		if (tblCol.getTableName() != null) {
			columnName += tblCol.getTableName() + "." + tblCol.getColumnName();
		} else {
			columnName = tblCol.getColumnName();
		}
		sqs_as_ArrList.add(columnName);
		// Duplicates are checked on the lowercased name passed through
		// ZDBParseUtil.removeTableColQuotes, and that normalised form is what gets stored.
		// sqs_as_ArrList keeps the name as written.
		if (!distinct_ColList.contains(ZDBParseUtil.removeTableColQuotes(columnName.toLowerCase()))) {
			distinct_ColList.add(ZDBParseUtil.removeTableColQuotes(columnName.toLowerCase()));
		}
	}
	
	/**
	 * Emits a comparison as opening brace, left operand tokens, padded operator, right operand
	 * tokens, closing brace. A subquery on the right is rejected before anything is appended.
	 * Under getFormulaExprList, that exception sends the formula to ExpressionParser.
	 */
	public static void toWhereItemArrayList(WhereItem whItem, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		String openBraces = whItem.getOpenBrace();
		String closeBraces = whItem.getCloseBrace();
		WhereColumn leftWhereExp = whItem.getLeftWhereExp();
		WhereColumn rightWhereExp = whItem.getRightWhereExp();
		if ((whItem.getRightWhereSubQuery() != null) || (whItem.getRightWhereSubQueryExp() != null)) {
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_SWISSQL_PARSE_EXCEPTION);
		}
		String operator = whItem.getOperator();
		if (openBraces != null && !openBraces.equals("")) {
			sqs_as_ArrList.add(openBraces);
		}
		if (leftWhereExp != null) {
			Vector colExp = leftWhereExp.getColumnExpression();
			if (colExp != null) {
				commonConvForWhereClause(colExp, sqs_as_ArrList, distinct_FnList, distinct_ColList);
			}
		}
		if (operator != null) {
			// The operator is padded on both sides, so ">" becomes " > ".
			sqs_as_ArrList.add(" " + operator + " ");
		}
		if (rightWhereExp != null) {
			Vector colExp = rightWhereExp.getColumnExpression();
			if (colExp != null) {
				commonConvForWhereClause(colExp, sqs_as_ArrList, distinct_FnList, distinct_ColList);
			}
		}
		if (closeBraces != null && !closeBraces.equals("")) {
			sqs_as_ArrList.add(closeBraces);
		}
	}
	
	/**
	 * Wraps the shared where-clause conversion of this column's expression in its own braces.
	 */
	public static void toWhereColumnArrayList(WhereColumn whCol, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		String OpenBrace = whCol.getOpenBrace();
		String CloseBrace = whCol.getCloseBrace();
		Vector columnExpression = whCol.getColumnExpression();
		if (OpenBrace != null && !OpenBrace.equals("")) {
			sqs_as_ArrList.add(OpenBrace);
		}
		commonConvForWhereClause(columnExpression, sqs_as_ArrList, distinct_FnList, distinct_ColList);
		if (CloseBrace != null && !CloseBrace.equals("")) {
			sqs_as_ArrList.add(CloseBrace);
		}
	}
	
	/**
	 * Item i is followed by operator i only while the operator vector still has that index. Three
	 * items with two operators give item op item op item, with no trailing operator. A null item
	 * is skipped together with its operator.
	 */
	public static void toWhereExpressionArrayList(WhereExpression whExp, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		String openBraces = whExp.getOpenBrace();
		String closeBraces = whExp.getCloseBrace();
		Vector whereItems = whExp.getWhereItems();
		Vector operators = whExp.getOperator();
		if (openBraces != null && !openBraces.equals("")) {
			sqs_as_ArrList.add(openBraces);
		}
		for (int i = 0; i < whereItems.size(); i++) {
			String whereItemString = null;
			if (whereItems.elementAt(i) != null) {
				if (whereItems.elementAt(i) instanceof WhereItem) {
					toWhereItemArrayList((WhereItem) whereItems.elementAt(i), sqs_as_ArrList, distinct_FnList,
							distinct_ColList);
				} else if (whereItems.elementAt(i) instanceof WhereExpression) {
					toWhereExpressionArrayList((WhereExpression) whereItems.elementAt(i), sqs_as_ArrList,
							distinct_FnList, distinct_ColList);
				}
				if (operators.size() > i) {
					sqs_as_ArrList.add(" " + operators.elementAt(i) + " ");
				}
			}
		}
		if (closeBraces != null && !closeBraces.equals("")) {
			sqs_as_ArrList.add(closeBraces);
		}
	}
	
	/**
	 * Builds a package-level FunctionCalls holding the name, optional braces and one token list
	 * per argument, then appends that object to sqs_as_ArrList as a single element. Function names
	 * are recorded as written, with a case-sensitive duplicate check, unlike column names.
	 */
	public static void toFunctionCallsArrayList(com.adventnet.swissqlapi.sql.functions.FunctionCalls fnCl,
			ArrayList sqs_as_ArrList, ArrayList distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		FunctionCalls FunctionCallObj = new FunctionCalls();
		String functionName = fnCl.getFunctionName().getColumnName();
		Vector functionArguments = fnCl.getFunctionArguments();
		ArrayList<ArrayList> fnArgs = new ArrayList();
		ArrayList arrList = new ArrayList();
		if (functionName != null) {
			FunctionCallObj.setFunctionName(functionName.toString());
			if (!distinct_FnList.contains(functionName.toString())) {
				distinct_FnList.add(functionName.toString());
			}
		}
		// Braces are set only when SwisSQL marks them as required for this function name; the same
		// test decides the closing brace below.
		if (fnCl.getOpenBracesForFunctionNameRequired()) {
			FunctionCallObj.setOpenBrace("(");
		}
		for (int i_count = 0; i_count < functionArguments.size(); i_count++) {
			arrList = new ArrayList();
			// For EXTRACT and TRIM, the first argument list starts with the keyword parts SwisSQL
			// holds outside the arguments: the argument qualifier, the trailing string and TRIM's
			// FROM. Each part is followed by a space and added only when present.
			if ((i_count == 0) && ("EXTRACT".equalsIgnoreCase(functionName.toUpperCase()) || "TRIM".equalsIgnoreCase(functionName.toUpperCase()))) {
				if (fnCl.getArgumentQualifier() != null) {
					arrList.add(fnCl.getArgumentQualifier() + " ");
				}
				if (fnCl.getTrailingString() != null) {
					arrList.add(fnCl.getTrailingString() + " ");
				}
				if (fnCl.getFromInTrim() != null) {
					arrList.add(fnCl.getFromInTrim() + " ");
				}
			}
			// A DISTINCT qualifier converts all arguments at once into a nested DISTINCT call
			// inside the first argument list. The break stops the loop from converting them again.
			// COUNT with DISTINCT over a and b becomes COUNT with one argument list holding
			// DISTINCT(a, b).
			if ((fnCl.getArgumentQualifier() != null) && (fnCl.getArgumentQualifier().equalsIgnoreCase("distinct"))) {
				FunctionCalls FunctionCallDistinctObj = createDistinctFunction(fnCl, distinct_FnList, distinct_ColList);
				arrList.add(FunctionCallDistinctObj);
				fnArgs.add(arrList);
				break;
			} else if ((i_count == 0) && ("CONVERT".equalsIgnoreCase(functionName.toUpperCase())) && functionArguments.elementAt(i_count) instanceof Datatype) {
				Datatype dt = (Datatype) functionArguments.elementAt(i_count);
				if((dt.getOpenBrace() != null) && (dt.getClosedBrace() != null)) {
					arrList.add(dt.toString());
				} else {
					arrList.add(dt.getDatatypeName());
					if(!distinct_ColList.contains(dt.getDatatypeName())) {
						distinct_ColList.add(dt.getDatatypeName());
					}
				}
				fnArgs.add(arrList);
			} else {
				commonConvForFunctionCalls(i_count, functionArguments, arrList, distinct_FnList, distinct_ColList);
				// For CAST, the first argument's list gets the padded getAsDatatype text and the
				// text of the next argument. That argument is then removed from the parsed
				// statement's own vector, so the loop does not visit it. Arguments x and t yield
				// one list holding x's tokens, the padded text and t, and the loop stops after one
				// pass.
				if ((i_count == 0) && ("CAST".equalsIgnoreCase(functionName.toUpperCase())) && (fnCl.getAsDatatype() != null)) {
					arrList.add(" " + fnCl.getAsDatatype() + " ");
					arrList.add(functionArguments.elementAt(i_count + 1).toString());
					functionArguments.removeElementAt(i_count + 1);
				}
				fnArgs.add(arrList);
			}
		}
		if (functionArguments != null) {
			FunctionCallObj.addFunctionArgList(fnArgs);
		}
		if (fnCl.getOpenBracesForFunctionNameRequired()) {
			FunctionCallObj.setCloseBrace(")");
		}
		sqs_as_ArrList.add(FunctionCallObj);
	}
	
	/**
	 * Builds a FunctionCalls named DISTINCT, with no braces set, holding one converted argument
	 * list per original argument. Columns and functions inside the arguments are recorded, but the
	 * name DISTINCT itself is not added to distinct_FnList.
	 */
	public static FunctionCalls createDistinctFunction(com.adventnet.swissqlapi.sql.functions.FunctionCalls fnCl,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		FunctionCalls FunctionCallDistinctObj = new FunctionCalls();
		FunctionCallDistinctObj.setFunctionName("DISTINCT");
		ArrayList fnArgs = new ArrayList();
		ArrayList arrList = new ArrayList();
		Vector functionArguments = fnCl.getFunctionArguments();
		for (int i_count = 0; i_count < functionArguments.size(); i_count++) {
			arrList = new ArrayList();
			commonConvForFunctionCalls(i_count, functionArguments, arrList, distinct_FnList, distinct_ColList);
			fnArgs.add(arrList);
		}
		FunctionCallDistinctObj.addFunctionArgList(fnArgs);
		return FunctionCallDistinctObj;
	}
	
	/**
	 * Converts only the argument at i_count into arrList. A string is appended unchanged, without
	 * the MOD/DIV padding used in where clauses. Any other type, including Datatype, adds nothing
	 * here.
	 */
	public static void commonConvForFunctionCalls(int i_count, Vector functionArguments, ArrayList arrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		if (functionArguments.elementAt(i_count) instanceof SelectColumn) {
			toSelectColumnArrayList((SelectColumn) functionArguments.elementAt(i_count), arrList, distinct_FnList,
					distinct_ColList);
		} else if (functionArguments.elementAt(i_count) instanceof TableColumn) {
			toTableColumnArrayList((TableColumn) functionArguments.elementAt(i_count), arrList, distinct_FnList,
					distinct_ColList);
		} else if (functionArguments.elementAt(i_count) instanceof com.adventnet.swissqlapi.sql.functions.FunctionCalls) {
			toFunctionCallsArrayList((com.adventnet.swissqlapi.sql.functions.FunctionCalls) functionArguments
					.elementAt(i_count), arrList, distinct_FnList, distinct_ColList);
		} else if (functionArguments.elementAt(i_count) instanceof String) {
			arrList.add(functionArguments.elementAt(i_count));

		}
	}
	
	/**
	 * Uses the same dispatch as select columns but also accepts WhereColumn. It has no INTERVAL or
	 * Datatype handling, and every string goes through addSpacesIfNeeded.
	 */
	public static void commonConvForWhereClause(Vector colExp, ArrayList sqs_as_ArrList,
			ArrayList<String> distinct_FnList, ArrayList<String> distinct_ColList) throws Exception {
		for (int i = 0; i < colExp.size(); i++) {
			if (colExp.elementAt(i) instanceof SelectColumn) {
				toSelectColumnArrayList((SelectColumn) colExp.elementAt(i), sqs_as_ArrList, distinct_FnList,
						distinct_ColList);
			} else if (colExp.elementAt(i) instanceof WhereColumn) {
				toWhereColumnArrayList((WhereColumn) colExp.elementAt(i), sqs_as_ArrList, distinct_FnList,
						distinct_ColList);
			} else if (colExp.elementAt(i) instanceof TableColumn) {
				toTableColumnArrayList((TableColumn) colExp.elementAt(i), sqs_as_ArrList, distinct_FnList,
						distinct_ColList);
			} else if (colExp.elementAt(i) instanceof com.adventnet.swissqlapi.sql.functions.FunctionCalls) {
				toFunctionCallsArrayList((com.adventnet.swissqlapi.sql.functions.FunctionCalls) colExp.elementAt(i),
						sqs_as_ArrList, distinct_FnList, distinct_ColList);
			} else if (colExp.elementAt(i) instanceof String) {
				sqs_as_ArrList.add(addSpacesIfNeeded((String) colExp.elementAt(i)));
			}
		}
	}
	
	/**
	 * Any exception from the SwisSQL parse or walk is logged, and the formula is parsed again by
	 * ExpressionParser. Any partly built SwisSQL token list is dropped, and errors from the
	 * fallback propagate. The formula text is logged only in masked form, and only when the second
	 * setting, which defaults to true, allows it.
	 */
	public static FormulaExpr getFormulaExprList(String functionStr) throws Exception {
		FormulaExpr forExpr = null;
		boolean canUseSwissQLParser = Boolean.parseBoolean(ZDBGlobalSettings.get("za.use.swissql.parser.for.formulas", "true"));
		if (canUseSwissQLParser) {
			try {
				forExpr = parserHandler(generateSQSForFormulas(functionStr));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Formula Failed to parse in SwisSQL, so it is bypassed to Expression Parser");
				boolean canprintLogsForFormula= Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.can.allow.SwisSQL.skipped.formulas.to.print.in.logs", "true"));
				if(canprintLogsForFormula) {
					LOGGER.log(Level.SEVERE, "Formula that Failed in Expression Parser: {0}", ZDBGeneralUtil.getMaskedStringForLogging(functionStr));
				}
				forExpr = expParserHandler(functionStr);
			}
		} else {
			forExpr = expParserHandler(functionStr);
		}
		return forExpr;
	}
	
	/**
	 * With expParserOnly the formula goes to ExpressionParser alone, as the stored formulas that
	 * migrations rewrite were written for it; otherwise as getFormulaExprList(functionStr).
	 */
	public static FormulaExpr getFormulaExprList(String functionStr, boolean expParserOnly) throws Exception {
		return expParserOnly ? expParserHandler(functionStr) : getFormulaExprList(functionStr);
	}
	
	/**
	 * The trimmed formula is parsed through queryParseTimeOutCheck. The cast throws
	 * ClassCastException if the result is not a select query, which getFormulaExprList also
	 * catches and falls back on.
	 */
	public static SelectQueryStatement generateSQSForFormulas(String expr) throws Exception {
		SelectQueryStatement origSelectQuery = null;
		ZohoDBConversion zdbconv = new ZohoDBConversion();
		String swissqlquery = expr.trim();
		SwisSQLAPI ss = new SwisSQLAPI();
		ss.setFormulaString(swissqlquery);
		SwisSQLStatement origSwisStmt = zdbconv.queryParseTimeOutCheck(swissqlquery, true);
		origSelectQuery = (SelectQueryStatement) origSwisStmt;
		return origSelectQuery;
	}
	
	/**
	 * On this path needSaveFunc is always false, and the operator list is the fixed
	 * ALLOWEDOPERATOR rather than the operators found in the formula.
	 */
	public static FormulaExpr parserHandler(SelectQueryStatement origSelectQuery) throws Exception {
		FormulaExpr forExpr = new FormulaExpr();
		ArrayList<String> functionsList = new ArrayList<String>();
		ArrayList<String> columnsList = new ArrayList<String>();
		ArrayList exprTree = new ArrayList();
		ArrayList operatorsList = FunctionCallExpList.ALLOWEDOPERATOR;
		toSQSArrayList(origSelectQuery, exprTree, functionsList, columnsList);
		forExpr.setExprList(exprTree);
		forExpr.setNeedSaveFunc(false);
		forExpr.setOperatorsList(operatorsList);
		return forExpr;
	}
	
	/**
	 * Returns a two-element array: the FunctionsInfo first, then the ExpressionParser or null. The
	 * SwisSQL walk is used only when the setting is on and a statement is given; it fills the
	 * token, function and column lists. Otherwise compilationUnitForAnalytics builds the info,
	 * columns are set to null, and a non-null second element shows that this path ran.
	 */
	public static Object[] parserHandlerWithFnInfo(SelectQueryStatement origSelectQuery, String expr) throws Exception {
		ArrayList exprList = new ArrayList();
		ArrayList<String> functionsList = new ArrayList<String>();
		ArrayList<String> columnsList = new ArrayList<String>();
		FunctionsInfo fi = new FunctionsInfo();
		boolean canUseSwissQLParser = Boolean.parseBoolean(ZDBGlobalSettings.get("za.use.swissql.parser.for.formulas", "true"));
		if (canUseSwissQLParser && (origSelectQuery != null)) {
			FunctionCallExpList.toSQSArrayList(origSelectQuery, exprList,
					functionsList, columnsList);
			fi.addFunCallList(exprList);
			fi.setFunctionInList(functionsList);
			fi.setColumnsInList(columnsList);
			return new Object[] { fi, null };
		} else {
			ExpressionParser parser = new ExpressionParser (new StringReader(expr));
			fi = parser.compilationUnitForAnalytics();
			fi.setColumnsInList(null);
			return new Object[] { fi, parser };
		}
	}
	
	/**
	 * ParseException and TokenMgrError are both rethrown as ZDBException with
	 * DERIVED_FIELD_FORMULA_PARSE_ERROR and the formula text. For TokenMgrError,
	 * checkAndThrowUnicodeParseError is called first with the unicode column name message. If it
	 * returns, the generic parse error is thrown. Operators are lowercased and trimmed through
	 * trimAndInsert.
	 */
	public static FormulaExpr expParserHandler(String functionStr) throws Exception {
		FormulaExpr forExpr = new FormulaExpr();
		try {
			ExpressionParser parser = new ExpressionParser (new StringReader(functionStr));
			forExpr.setExprList(parser.compilationUnit());
			forExpr.setNeedSaveFunc(parser.needSave());
			ArrayList<String> operatorsList =trimAndInsert(parser.getOperators());
			forExpr.setOperatorsList(operatorsList);
		} catch (ParseException e) {
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR, null, e, functionStr);
		} catch (TokenMgrError err) {
			ZDBCommonExceptionAPI.checkAndThrowUnicodeParseError(err, ZDBCommonExceptionAPI.UNICODE_COLUMN_NAME_MSG, functionStr);
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR, null, err, functionStr);
		}
		return forExpr;
	}
	
	/**
	 * Holds one parse result: the token list, the needSaveFunc flag and the operator list. The
	 * constructor starts with empty lists and false, so getters return non-null until a setter is
	 * given null. Setters store the given list itself, so on the SwisSQL path the operator list is
	 * the shared ALLOWEDOPERATOR instance.
	 */
	public static class FormulaExpr {
		ArrayList exprList;
		boolean needSaveFunc;
		ArrayList operators;
		
		public FormulaExpr() {
			this.exprList = new ArrayList();
			this.needSaveFunc = false;
			this.operators= new ArrayList();
		}
		
		public void setExprList(ArrayList exprTree) {
			this.exprList = exprTree;
		}
		
		public ArrayList getExprList() {
			return this.exprList;
		}
		
		public void setNeedSaveFunc(boolean needSaveFunc) {
			this.needSaveFunc = needSaveFunc;
		}
		
		public boolean getNeedSaveFunc() {
			return this.needSaveFunc;
		}
		
		public void setOperatorsList(ArrayList operList) {
			this.operators = operList;
		}
		
		public ArrayList getOperList() {
			return this.operators;
		}
	}
}
