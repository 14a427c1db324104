/*
 * Holds the whitelist of SQL functions that query tables may use, built once from FnWhiteList into
 * a map keyed by function name. It also holds fixed, unmodifiable lists of current-date and
 * current-time functions and of aggregate functions. checkAndThrowUnsupportedFn uses these to
 * validate one function call, throwing ZDBException for an unknown name, a forbidden aggregate or
 * a wrong argument count, and it flags calls that depend on the current time. The class also
 * builds a default view-column array and chooses the NEW or OLD query-table implementation for a
 * user id from global settings.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryTableUtil implements SQLQueryColConstants {
	public static final String NEW_QT_IMPL_IDS_KEY = "new.qt.implementation.ids";
	public static final String QT_IMPL_KEY = "qt.implementation";
	public static final String FORCEFUL_OLD_QT_IMPL_IDS_KEY = "forceful.old.qt.implementation.ids";

	/**
	 * Collects the names (index 0) of whitelist entries whose index 3 equals type. For example,
	 * matches A and B give "A,B" once the trailing comma is removed, and no match gives "".
	 */
	public static String getFunctionsAsStringList(String type) {
		StringBuilder sb = new StringBuilder();
		for (Object[] fnInfo : fnMappingList) {
			if (type.equals(fnInfo[3])) {
				sb.append(fnInfo[0]).append(",");
			}
		}

		int lastCommaIndex = sb.lastIndexOf(",");
		if  (lastCommaIndex > -1) {
			sb.deleteCharAt(lastCommaIndex);
		}
		return sb.toString();
	}

	/**
	 * In each entry, index 0 is the name, indexes 1 and 2 are the minimum and maximum argument
	 * counts (-1 means no limit), and index 3 is the type string.
	 */
	public static Object fnMappingList[][] = FnWhiteList.getFunctionsList();
	public static Map mysqlFnWhiteList;
	public static List curTimeStampFnList;
	public static List curDateAloneFnList;
	public static List curTimeStampAloneFnList;

	static {
		Map<Object, Object[]> mysqlFnWhiteList_unm = new HashMap<Object, Object[]>();
		for(int i=0; i<fnMappingList.length; i++){
			// Entries are keyed by their name as given, while lookups use the upper-cased name, so
			// only upper-case keys are found; a duplicate name keeps the later entry.
			mysqlFnWhiteList_unm.put(fnMappingList[i][0], fnMappingList[i]);
		}
		mysqlFnWhiteList_unm = Collections.unmodifiableMap(mysqlFnWhiteList_unm);
		mysqlFnWhiteList = mysqlFnWhiteList_unm;


		List<String> curTimeStampAloneFnList_unm = new ArrayList<String>();
		curTimeStampAloneFnList_unm.add("CURRENTDATE"); //no i18n
		curTimeStampAloneFnList_unm.add("CURRENT_TIME"); //no i18n
		curTimeStampAloneFnList_unm.add("CURRENT_TIMESTAMP"); //no i18n
		curTimeStampAloneFnList_unm.add("CURTIME"); //no i18n
		curTimeStampAloneFnList_unm.add("LOCALTIME"); //no i18n
		curTimeStampAloneFnList_unm.add("LOCALTIMESTAMP"); //no i18n
		curTimeStampAloneFnList_unm.add("NOW"); //no i18n
		curTimeStampAloneFnList_unm.add("SYSDATE"); //no i18n
		curTimeStampAloneFnList_unm.add("UTC_TIME"); //no i18n
		curTimeStampAloneFnList_unm.add("UTC_TIMESTAMP"); //no i18n


		List<String> curDateAloneFnList_unm = new ArrayList<String>();
		curDateAloneFnList_unm.add("CURDATE"); //no i18n
		curDateAloneFnList_unm.add("CURRENT_DATE"); //no i18n
		curDateAloneFnList_unm.add("UTC_DATE"); //no i18n
		curDateAloneFnList_unm.add("AGE_MONTHS"); //no i18n
		curDateAloneFnList_unm.add("AGE_YEARS"); //no i18n
		curDateAloneFnList_unm.add("DAYS_BETWEEN"); //no i18n
		curDateAloneFnList_unm.add("ISCURRENTMONTH"); //no i18n
		curDateAloneFnList_unm.add("ISCURRENTQUARTER"); //no i18n
		curDateAloneFnList_unm.add("ISCURRENTWEEK"); //no i18n
		curDateAloneFnList_unm.add("ISCURRENTYEAR"); //no i18n
		curDateAloneFnList_unm.add("ISLAST_NDAY"); //no i18n
		curDateAloneFnList_unm.add("ISLAST_NMONTH"); //no i18n
		curDateAloneFnList_unm.add("ISLAST_NQUARTER"); //no i18n
		curDateAloneFnList_unm.add("ISLAST_NYEAR"); //no i18n
		curDateAloneFnList_unm.add("ISNEXT_NDAY"); //no i18n
		curDateAloneFnList_unm.add("ISNEXT_NMONTH"); //no i18n
		curDateAloneFnList_unm.add("ISNEXT_NQUARTER"); //no i18n
		curDateAloneFnList_unm.add("ISNEXTWEEK"); //no i18n
		curDateAloneFnList_unm.add("ISNEXT_NYEAR"); //no i18n
		curDateAloneFnList_unm.add("ISPREVIOUS_NDAY"); //no  i18n
		curDateAloneFnList_unm.add("ISPREVIOUS_NMONTH"); //no i18n
		curDateAloneFnList_unm.add("ISPREVIOUS_NQUARTER"); //no i18n
		curDateAloneFnList_unm.add("ISPREVIOUSWEEK"); //no i18n
		curDateAloneFnList_unm.add("ISPREVIOUS_NYEAR"); //no i18n

		curDateAloneFnList_unm.add("MONTHS_BETWEEN"); //no i18n

		curDateAloneFnList_unm.add("TODAY"); //no i18n
		curDateAloneFnList_unm.add("TOMORROW"); //no i18n
		curDateAloneFnList_unm.add("YESTERDAY"); //no i18n

		List<String> curTimeStampFnList_unm = new ArrayList<String>();
		// The combined list holds the date-only names followed by the timestamp names and is what
		// sets the current-time flag.
		curTimeStampFnList_unm.addAll(curDateAloneFnList_unm);
		curTimeStampFnList_unm.addAll(curTimeStampAloneFnList_unm);

		curTimeStampAloneFnList_unm = Collections.unmodifiableList(curTimeStampAloneFnList_unm);
		curTimeStampAloneFnList = curTimeStampAloneFnList_unm;

		curDateAloneFnList_unm = Collections.unmodifiableList(curDateAloneFnList_unm);
		curDateAloneFnList = curDateAloneFnList_unm;

		curTimeStampFnList_unm = Collections.unmodifiableList(curTimeStampFnList_unm);
		curTimeStampFnList = curTimeStampFnList_unm;

	}
	
	public static List aggregateFnList;
	
	static {
		List<String> aggregateFnList_unm = new ArrayList<String>();
		aggregateFnList_unm.add("AVG");
		aggregateFnList_unm.add("BIT_AND");
		aggregateFnList_unm.add("BIT_OR");
		aggregateFnList_unm.add("BIT_XOR");
		aggregateFnList_unm.add("COUNT");
		aggregateFnList_unm.add("COUNT_WB");
		aggregateFnList_unm.add("GROUP_CONCAT");
		aggregateFnList_unm.add("MAX");
		aggregateFnList_unm.add("MIN");
		aggregateFnList_unm.add("STD");
		aggregateFnList_unm.add("SUM");
		aggregateFnList_unm.add("VARIANCE");
		
		aggregateFnList_unm = Collections.unmodifiableList(aggregateFnList_unm);
		aggregateFnList = aggregateFnList_unm;
	}

	/**
	 * hasCurTimeStampFnInvolved is a one-element output flag. Once it is true it is never reset
	 * here, and a blank name sets it and skips all checks. The checks run in order: unknown name,
	 * forbidden aggregate, flag update, then argument count. The flag can therefore be set even
	 * when the count check then throws.
	 */
	public static void checkAndThrowUnsupportedFn(String fnName, String sql, int passedFnSize, String mailId, Boolean []  hasCurTimeStampFnInvolved, boolean canAllowAggregateFns){
		if(fnName.trim().equals("")){ //no i18n
			hasCurTimeStampFnInvolved[0] = true;
			return;
		}

		Object [] fnDetails = (Object [])mysqlFnWhiteList.get(fnName.toUpperCase());
		if(fnDetails == null){
			throw new ZDBException(ZDBQueryTableErrorCodes.UNSUPPORTED_MYSQL_FN, new Object[]{mailId}, null, "Function Name: "+fnName, "SQL: "+sql); //no i18n
		}
		
		if(!canAllowAggregateFns && aggregateFnList.contains(fnName.toUpperCase())){
			throw new ZDBException(ZDBQueryTableErrorCodes.INVALID_GROUP_FUNC_USE, null, null, sql);
		}

		if(!hasCurTimeStampFnInvolved[0]){
			hasCurTimeStampFnInvolved[0]  = curTimeStampFnList.contains(fnName.toUpperCase());
			// UNIX_TIMESTAMP called with no arguments also counts as depending on the current
			// time.
			if(fnName.toUpperCase().equals("UNIX_TIMESTAMP") && passedFnSize == 0){
				hasCurTimeStampFnInvolved[0]  = true;
			}

		}
		int min = (Integer)fnDetails[1];
		int max = (Integer)fnDetails[2];
		// For example, with min 1 and max 3, passing 0 or 4 arguments throws. A bound of -1
		// disables that side of the check.
		if((min != -1 && min > passedFnSize) || (max != -1 && max < passedFnSize)){
			throw new ZDBException(ZDBQueryTableErrorCodes.ARGUMENT_COUNT_MISMATCH, new Object[]{fnName}, null, "Function Name: "+fnName, "SQL: "+sql); //no i18n
		}

	}
	
	/*
	 * Builds a default view column entry for the given display name and index.
	 */
	public static Object[] getViewCol(String dispName, int index) {
		// Slots not assigned here stay null. Slot 47 holds the same Long object as slot 0, and
		// index 3 gives "COL_3" in slot 1 and 3 in slot 11.
		Object[] viewCol = new Object[76];

		viewCol[0] = new Long(-1);
		viewCol[47] = viewCol[0];
		viewCol[1] = "COL_"+index;
		viewCol[2] = dispName;
		viewCol[5] = new Boolean(true);
		viewCol[6] = "PLAIN";
		viewCol[10] = new Integer(150);
		viewCol[11] = new Integer(index);
		viewCol[12] = new Boolean(true);
		viewCol[14] = new Integer(0);
		viewCol[15] = new Integer(-1);
		viewCol[16] = new Boolean(false);
		viewCol[17] = ZDBUserDefinedTypeAPI.PLAIN;
		viewCol[18] = new Integer(1);
		viewCol[23] = new Boolean(false);
		viewCol[31] = "Left";
		viewCol[32] = 0;
		viewCol[33] = new Integer(-1);
		viewCol[34] = ZDBSheetFormat.DEFAULT_SHOW_SYMBOL;
		viewCol[36] = ZDBSheetFormat.DEFAULT_SHOW_NEGATIVE;
		viewCol[42] = Boolean.TRUE;
		viewCol[44] = 0;
		viewCol[45] = ZDBSheetFormat.DEFAULT_USERLOCALE;

		return viewCol;
	}

	/**
	 *
	 * @param zuId
	 * @return "NEW" if new QT implementation should be used, otherwise "OLD".
	 * @throws Exception
	 */
	public static String getQtImplementation(Long zuId) throws Exception {
		// A global value of "NEW" (any case) makes every id NEW except those in the forceful-old
		// list. Otherwise only ids listed in the new-ids setting get NEW. The forceful-old list is
		// consulted only in the first case.
		String newOrOld = ZDBGlobalSettings.get(QT_IMPL_KEY);
		if(newOrOld != null && newOrOld.equalsIgnoreCase("NEW")){  //no i18n
			if(isForceFulOldImplementation(zuId)){
				return "OLD";
			}
			return "NEW";
		}

		String newQtImplZUIDs = ZDBGlobalSettings.get(NEW_QT_IMPL_IDS_KEY);
		// Ids must be written with a "#" on both sides, so a setting such as "#12#34#" matches 12
		// and 34 but not 1 or 3.
		if(newQtImplZUIDs != null && newQtImplZUIDs.indexOf("#"+zuId+"#") != -1){//Check with Hash
			return "NEW";
		}
		return "OLD";
	}

	public static boolean isForceFulOldImplementation(Long zuId){
		String forceful_oldQtImplZUIDs = ZDBGlobalSettings.get(FORCEFUL_OLD_QT_IMPL_IDS_KEY);
		if(forceful_oldQtImplZUIDs != null && forceful_oldQtImplZUIDs.indexOf("#"+zuId+"#") != -1){ //Check with Hash//no  i18n
			return true;
		}
		return false;
	}
}
