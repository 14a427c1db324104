/*
 * Gives the formula engine one shared FunctionValidateHandler whose whitelist is built in the
 * private constructor from FnWhiteList with validity type 1, so it holds every row marked 0 or 1.
 * getHandler returns that instance, and getWhiteListedFunctions rebuilds the map first only if the
 * initialised flag is still false.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.swissqlapi.util.FunctionValidateHandler;

import java.util.List;
import java.util.Map;

public class FormulaFunctionValidationHandler implements FunctionValidateHandler{
	
	private static FormulaFunctionValidationHandler qryFnHandler = new FormulaFunctionValidationHandler();
	private Map formulaFunctionWhiteList = null;
	private List formulaFunctionBlackList = null;
	private boolean isInitialised = false;
	

	private FormulaFunctionValidationHandler(){
		initialiseFnWhiteList();
	}
	
	/*
	 * To initialise the formula function white list
	 */
	public void initialiseFnWhiteList(){
		// Type 1 admits rows such as MODE and CONVERTTIMEZONE but puts type-2 rows like
		// GROUP_FIRST into index 1, which this method does not read.
		Object [] whiteAndBlackFnList = FnWhiteList.getWhiteAndBlackFunctionList(1);
		formulaFunctionWhiteList = (Map) whiteAndBlackFnList[0];
		isInitialised = true;
		return;
	}
	
	public static FormulaFunctionValidationHandler getHandler(){
		return qryFnHandler;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.swissqlapi.util.FunctionValidateHandler#getWhiteListedFunctions()
	 */
	public Map getWhiteListedFunctions() {
		if(!isInitialised){
			initialiseFnWhiteList();
		}
		return formulaFunctionWhiteList;
	}

	/*
	 * To get the blacklisted function list
	 * (non-Javadoc)
	 * @see com.adventnet.swissqlapi.util.FunctionValidateHandler#getBlackListedFunctions()
	 */
	public List<String> getBlackListedFunctions() {
		return formulaFunctionBlackList;
	}
}
