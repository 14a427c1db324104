/*
 * Holds the table of function names a formula may call, and splits it into allowed and refused
 * sets for a given query kind. Each row of fnList gives a name, two integers, a category string
 * and a validity type. Only the name and the validity type are read here.
 * getWhiteAndBlackFunctionList walks the table once. It puts each row whose type is 0 or equals
 * the requested type into a read-only map keyed by name, and each other name into a list. The
 * other two methods return the names alone or the raw shared table, and none of the three keeps
 * state between calls.
 */
package com.adventnet.zoho.db.sqltable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class is used without instances. fnList is public and mutable, so
 * every caller reads, and can alter, the same rows. Names need not be unique: FORMAT appears first
 * as STRING and then as NUMERIC, and STDDEV appears first as NUMERIC and then as TIMEDATE. Each
 * method below treats such repeats in its own way.
 */
public class FnWhiteList {

	
	/*Valid functions for ZohoCommonDS Formula*/
	public static Object[][] fnList = new Object[][] {
				
			//String functions
			{"ASCII", 				1, 1, 	"STRING",			0},
			{"BIN",					1, 1,	"STRING",			0},
			{"CONCAT",				1, -1,	"STRING",		0},
			{"BIT_LENGTH",			1, 1,	"STRING",			0},
			{"CAST",				2, 2,	"CAST",				0},
			{"CHAR",				1, -1,	"STRING",			0},
			{"CHAR_LENGTH",			1, 1,	"STRING",			0},


			{"CHARACTER_LENGTH",	1, 1, 	"STRING",			0},


			{"CONCAT_WS",			2, -1,	"STRING",			0},
			{"CONCAT_IGNORE_NULL",  1, -1,	"STRING",			0},

			{"ELT",					1, -1, 	"STRING",			0},
			{"FIELD",				1, -1, 	"STRING",			0},
			{"SUBSTRING_POSITION",		2, 3, 	"STRING",			0},
			{"FINDMAXVALUE",		2, -1, 	"STRING",			0},
			{"FINDMINVALUE",		2, -1, 	"STRING",			0},
			{"SUBSTRING_COUNT",			2, 2,	"STRING",			0},
			{"FIND_IN_SET",			2, 2,	"STRING",			0},

			{"FORMAT",				2, 2,	"STRING",			0},


			{"GROUP_FIRST",			1, 1,	"STRING",			2},   																						// Group Function


			{"GROUP_LAST",			1, 1,	"STRING",			2},   																						//Group Function


			{"HEX",					1, 1,	"STRING",			0},
			{"INDEXOF",				2, 2,   "STRING",			0},


			{"INITCAP",				1, 1,	"STRING",			0},


			{"INSTR",				2, 2,	"STRING", 			0},
			{"ISSTARTSWITH",		2, 2,	"STRING", 			0},
			{"ISENDSWITH",			2, 2,	"STRING",			0},
			{"ISCONTAINS",			2, 2,	"STRING",			0},
			{"LEFT",				2, 2,	"STRING", 			0},
			{"LENGTH",				1, 1,	"STRING", 			0},
			{"LOCATE",				2, 3, 	"STRING", 			0},
			{"LOWERCASE",			1, 1,	"TIMEDATE", 		0},
			{"LPAD",				3, 3,	"STRING", 			0},
			{"LTRIM",				1, 1,	"STRING", 			0},

			{"MAKE_SET",			2, -1,	"STRING", 			0},

			{"ORD",					1, 1,	"STRING", 			0},

			{"REPEAT",				2, 2,	"STRING", 			0},
			{"REPLACE",				3, 3,	"STRING", 			0},
			{"REVERSE",				1, 1,	"STRING", 			0},
			{"RIGHT",				2, 2,	"STRING", 			0},
			{"RPAD", 				3, 3,	"STRING", 			0},


			{"RTRIM",				1, 1,	"STRING", 			0},


			{"SOUNDEX",				1, 1,	"STRING", 			0},

			{"SPACE",				1, 1,	"STRING", 			0},
			{"SPLIT",				3, 4,	"STRING", 			0},
			{"SUBSTRING", 			1, 3,  	"STRING", 			0},
			{"SUBSTRING_INDEX", 	3, 3,  	"STRING", 			0},
			{"SUBSTRING_BETWEEN", 	3, 4,  	"STRING", 			0},
			{"TRIM",				1, 1,	"STRING", 			0},
			{"UNHEX",				1, 1,	"STRING", 			0},
			{"UPPER",				1, 1,	"STRING", 			0},

			{"UPPERCASE",			1, 1,	"STRING", 			0},


			{"ZR_TEXTBETWEEN", 		 3, 3,  "STRING", 			0},



			/** Numeric functions **/

			{"ABS", 				1, 1,	"NUMERIC", 			0},
			{"ACOS", 				1, 1,	"NUMERIC", 			0},
			{"ASIN", 				1, 1,	"NUMERIC", 			0},
			{"ATAN",				1, 1,	"NUMERIC", 			0},
			{"ATAN2",				1, 2,	"NUMERIC", 			0},


			{"CEIL",				1, 1,	"NUMERIC", 			0},


			{"CEILING",			1, 1,	"NUMERIC", 			0},
			{"CONV", 				3, 3,	"NUMERIC", 			0},
			{"CONVERTBASE",			3, 3,	"NUMERIC",			0},
			{"COS", 				1, 1,	"NUMERIC", 			0},
			{"COT", 				1, 1,	"NUMERIC", 			0},
			{"CRC32", 				1, 1,	"NUMERIC", 			0},
			{"DISTINCT", 			1, 1,	"NUMERIC", 			0},

			{"DISTINCTCOUNT", 			1, 1,	"NUMERIC", 			0},

			{"DEGREES", 			1, 1,	"NUMERIC", 			0},

			{"EXP",				1, 1, "NUMERIC", 			0},


			{"FLOOR", 				1, 1, "NUMERIC", 			0},

			{"FORMAT", 				2, 2, "NUMERIC", 			0},

			{"LN",					1, 1, "NUMERIC", 			0},
			{"LOG", 				1, 2, "NUMERIC", 			0},
			{"LOG2", 				1, 1, "NUMERIC", 			0},
			{"LOG10", 				1, 1, "NUMERIC", 			0},

			{"MEAN", 					1, 1,  "NUMERIC", 			0},
			{"MD5", 				1, 1, "NUMERIC", 			0},
			{"MEDIAN", 				1, 1,  "NUMERIC", 			0},
			{"MODE", 				1, 1,  "NUMERIC", 			1},

			{"MOD", 				2, 2,  "NUMERIC", 			0},
			{"OCT", 				1, 1,  "NUMERIC", 			0},
			{"PI", 				0, 0,  "NUMERIC", 			0},
			{"POW", 				2, 2,  "NUMERIC", 			0},
			{"RADIANS", 			1, 1,  "NUMERIC", 			0},
			{"RAND", 				0, 1,  "NUMERIC", 			0},
			{"ROUND", 				1, 2,  "NUMERIC", 			0},

			{"SIGN", 				1, 1, "NUMERIC", 			0},
			{"SIN", 				1, 1, "NUMERIC", 			0},
			{"SQUARE", 				1, 1, "NUMERIC", 			0},
			{"SQRT", 				1, 1, "NUMERIC", 			0},
			{"TAN", 				1, 1, "NUMERIC", 			0},
			{"TRUNCATE", 				2, 2, "NUMERIC", 			0},



			// Group By functions


			{"AVG", 				1, 1, "NUMERIC", 			0},

			// Group wise Function that will return bitwise value
			{"BIT_AND", 			1, 1, "BITWISE", 			2},
			{"BIT_OR", 				1, 1, "BITWISE", 			2},
			{"BIT_XOR", 			1, 1, "BITWISE", 			2},


			{"COUNT", 				1, 1, "NUMERIC", 			0},

			{"COUNT_WB",				1, 1,	"NUMERIC", 		0},

			{"GROUP_CONCAT",			1, -1,  "NUMERIC", 		2},


			{"MAX", 				1, 1, "NUMERIC", 			0},


			{"MIN", 				1, 1, "NUMERIC", 			0},
			{"PERCENTILE",          2,2, "NUMERIC",0},
			{"PERCENTILE_CONT",     2,2, "NUMERIC", 0},


			{"STD", 				1, 1, "NUMERIC", 			0},
			{"STDDEV", 				1, 1, "NUMERIC", 			0},
			{"STDDEV_POP", 			1, 1, "NUMERIC", 			0},
			{"STDDEV_SAMP", 			1, 1, "NUMERIC", 			0},
			{"SUM", 				1, 1, "NUMERIC", 			0},

			
			{"COALESCE", 				1, -1, "NUMERIC", 			0},

			// Zoho Analytics functions
			
			{"COMPUTE", 				2, 2, "NUMERIC", 			0},    
			
			{"USEJOIN", 			    1, 5, "NUMERIC", 			0},    

			{"VARIANCE", 			1, 1, "NUMERIC", 			0},
			{"VAR_POP", 			1, 1, "NUMERIC", 			0},
			{"VAR_SAMP", 			1, 1, "NUMERIC", 			0},


			// Group By Fns done


			/*** Date Time functions ***/

			{"ABSQUARTER", 				1, 2,  "TIMEDATE", 			0},
			{"ABSMONTH", 			1, 1,  "TIMEDATE", 			0},
			{"ABSWEEK", 			1, 4,  "TIMEDATE", 			0},
			
			{"ADDDATE", 			2, 2,  "TIMEDATE", 			0},
			{"ADDHOUR", 				2, 2,  "TIMEDATE", 			0},
			{"ADDMINUTE", 			2, 2,  "TIMEDATE", 			0},
			{"ADDMONTH", 			2, 2,  "TIMEDATE", 			0},
			{"ADDQUARTER", 			2, 2,  "TIMEDATE", 			0},
			{"ADDSECOND", 			2, 2,  "TIMEDATE", 			0},
			{"ADDTIME", 			2, 2,  "TIMEDATE", 			0},
			{"ADDWEEK", 			2, 2,  "TIMEDATE", 			0},
			{"ADDYEAR", 			2, 2,  "TIMEDATE", 			0},
			{"AGE_MONTHS", 			1, 2,  "TIMEDATE", 			0},
			{"AGE_YEARS", 			1, 2,  "TIMEDATE", 			0},
			{"BUSINESS_DAYS",		2, 3,  "TIMEDATE", 			0},
			{"BUSINESS_COMPLETION_DAY",		2, 3,  "TIMEDATE", 			0},
			{"BUSINESS_HOURS",		4, 5,  "TIMEDATE", 			0},
			{"CONVERT_STRING_TO_DATE",				2, 2,  "TIMEDATE", 			1},
			{"CONVERT_TZ",			3, 3,  "TIMEDATE", 			0},

			{"CONVERTTIMEZONE",		3, 3,  "TIMEDATE", 			1},

			{"CREATEDTIME",		0, 0,  "TIMEDATE", 			1},
			{"CURDATE", 			0, 0,  "TIMEDATE", 			0},

			{"CURRENT_DATE",		0, 0,  "TIMEDATE", 			0},

			{"CURRENTDATE",		0, 0,  "TIMEDATE", 			0},	

			{"CURRENT_TIME",			0, 1,  "TIMEDATE", 			0},
			{"CURTIME", 			0, 1,  "TIMEDATE", 			0},


			{"DATE", 				1, 1,  "TIMEDATE", 			0},

			{"DATEDIFF",			2, 2, "TIMEDATE", 			0},

			{"DATEANDTIMEDIFF",			2, 3, "TIMEDATE", 			0},
			{"START_DATETIME",			2, 2, "TIMEDATE", 			0},

			{"DAYNAME", 			1, 1, "TIMEDATE", 			0},
			{"DAYOFMONTH",			1, 1, "TIMEDATE", 			0},
			{"DAYOFQUARTER",		1, 1, "TIMEDATE", 			0},
			{"DAYOFWEEK", 			1, 1, "TIMEDATE", 			0},
			{"DAYOFYEAR", 			1, 1, "TIMEDATE", 			0},
			{"DAYS_BETWEEN",		   1, 2, "TIMEDATE", 			0},

			{"EXTRACT", 			1, 1, "TIMEDATE", 			0},
			{"FIRST_DATE_CURRENT_WEEK", 	1, 2, "TIMEDATE", 			0},

			{"FROM_DAYS", 			1, 1, "TIMEDATE", 			0},
			{"FROM_UNIXTIME", 			1, 2, "TIMEDATE", 			0},
			{"FROMUNIXTIME", 		1, 2, "TIMEDATE", 			1},
			{"HOUR", 			       1, 1, "TIMEDATE", 			0},

			
			{"INTERVAL", 			   2, -1, "TIMEDATE", 			0},

			{"ISEMPTY",				1, 1, "TIMEDATE", 			0},
			{"ISCURRENTYEAR",                      1,1, "TIMEDATE", 			0},
			{"ISCURRENTQUARTER",                   1,1, "TIMEDATE", 			0},
			{"ISCURRENTMONTH",                     1,1, "TIMEDATE", 			0},
			{"ISCURRENTWEEK",                      1,2, "TIMEDATE", 			0},
			{"ISLAST_NYEAR",                     2,2, "TIMEDATE", 			0},
			{"ISLAST_NQUARTER",                  2,2, "TIMEDATE", 			0},
			{"ISLAST_NMONTH",                    2,2, "TIMEDATE", 			0},
			{"ISLAST_NDAY",                      2,2, "TIMEDATE", 			0},
			{"ISNEXT_NYEAR",                     2,2, "TIMEDATE", 			0},
			{"ISNEXT_NQUARTER",                  2,2, "TIMEDATE", 			0},
			{"ISNEXT_NMONTH",                    2,2, "TIMEDATE", 			0},
			{"ISNEXTWEEK",                       1,2, "TIMEDATE", 			0},
			{"ISNEXT_NDAY",                      2,2, "TIMEDATE", 			0},
			{"ISPREVIOUS_NYEAR",                 2,2, "TIMEDATE", 			0},
			{"ISPREVIOUS_NQUARTER",              2,2, "TIMEDATE", 			0},
			{"ISPREVIOUS_NMONTH",                2,2, "TIMEDATE", 			0},
			{"ISPREVIOUSWEEK",                   1,2, "TIMEDATE", 			0},
			{"ISPREVIOUS_NDAY",                  2,2, "TIMEDATE", 			0},
			{"LAST_DAY", 				1, 1, "TIMEDATE", 			0},
			{"LASTDAY", 				1, 1, "TIMEDATE", 			1},
			{"LAST_NDAY",                        2,2, "TIMEDATE", 			0},
			{"LAST_NMONTH" 	, 2,2, "TIMEDATE", 			0},
			{"LOCALTIME", 			0, 0, "TIMEDATE", 			0},
			{"LOCALTIMESTAMP", 			0, 1, "TIMEDATE", 			0},
			{"MAKEDATE", 			2, 2, "TIMEDATE", 			0},
			{"MAKETIME", 			3, 3, "TIMEDATE", 			0},
			{"MICROSECOND", 			1, 1, "TIMEDATE", 			0},
			{"MID", 			        2,  3, "STRING", 	0},

			{"MINUTE", 			    1, 1, "TIMEDATE", 			0},
			{"MODIFIEDTIME", 			0, 0, "TIMEDATE", 			1},
			{"MONTH", 				1, 2, "TIMEDATE", 			0},

			{"MONTHNAME", 			1, 1, "TIMEDATE", 			0},

			{"MONTHNUM", 			1, 2,  "TIMEDATE", 			0},
			{"MONTHS_BETWEEN",		   1, 3, "TIMEDATE", 			0},
			{"NEXT_WEEKDAY", 		2, 2, "TIMEDATE", 			0},
			{"NEXT_NDAY", 		2, 2, "TIMEDATE", 			0},
			{"NEXT_NMONTH", 		2, 2, "TIMEDATE", 			0},
			{"NOW",		0, 1, "TIMEDATE", 			0},
			{"PERIOD_ADD", 		2, 2, "TIMEDATE", 			0},
			{"PERIOD_DIFF", 		2, 2, "TIMEDATE", 			0},
			{"PREVIOUS_NDAY", 		2, 2, "TIMEDATE", 			0},
			{"PREVIOUS_NMONTH", 		2, 2, "TIMEDATE", 			0},
			{"QUARTER", 			1, 2, "TIMEDATE", 			0},
			{"QUARTERNAME", 			1, 2, "TIMEDATE", 			0},

			{"QUARTERNUM", 			1, 2, "TIMEDATE", 			0},

			{"SEC_TO_TIME", 			1, 1, "TIMEDATE", 			0},
			
			{"SECTOTIME", 			1, 1, "TIMEDATE", 			1},
			{"START_DAY",		          2, 2, "TIMEDATE", 			0},
			{"END_DAY",		          2, 2, "TIMEDATE", 			0},
			{"STR_TO_DATE", 			2, 2, "TIMEDATE", 			0},

			{"SUBTIME", 			2, 2, "TIMEDATE", 			0},

			{"SYSDATE",				0, 0, "TIMEDATE", 			0},
			{"TABLEDATAMODIFIEDTIME", 			0, 0, "TIMEDATE", 			1},
			{"TIME", 				    1, 1, "TIMEDATE", 			0},
			{"TIMEDIFF", 			  2, 2, "TIMEDATE", 			0},
			{"TIMESTAMP", 			1, 2, "TIMEDATE", 			0},
			{"TIME_FORMAT", 			2, 2, "TIMEDATE", 			0},
			{"TIME_TO_SEC", 			1, 1, "TIMEDATE", 			0},   
			{"TIMETOSEC", 			1, 1, "TIMEDATE", 			1},
			{"TODAY",		          0, 0, "TIMEDATE", 			0},
			{"TOMORROW",		    0, 0, "TIMEDATE", 			0},
			{"CONVERT_TO_DATETIME",2, 2, "TIMEDATE", 			0},
			{"TO_DAYS", 				1, 1, "TIMEDATE", 			0},
			{"UNIX_TIMESTAMP", 		0, 1, "TIMEDATE", 			0},
			{"UTC_DATE", 			0, 0, "TIMEDATE", 			0},
			{"UTC_TIMESTAMP", 			0, 0, "TIMEDATE", 			0},
			{"WEEK", 				1, 2, "TIMEDATE", 			0},
			{"WEEKDAY", 			1, 1, "TIMEDATE", 			0},
			{"WEEKOFMONTH", 			1, 1, "TIMEDATE", 			0},
			{"WEEKOFYEAR", 			    1, 4, "TIMEDATE", 			0},
			{"YEAR", 				1, 2, "TIMEDATE", 			0},
			{"YEARWEEK", 			1, 2, "TIMEDATE", 			0},

			{"YESTERDAY",		    0, 0, "TIMEDATE", 			0},
			{"ZR_BUSINESS_ENDDAY",				5, 5, "TIMEDATE", 			0},
			{"ZR_BUSINESS_DAYS",				4, 4, "TIMEDATE", 			0},
			{"ZR_BUSINESS_HOURS",				12, 12, "TIMEDATE", 			0},
			{"ZR_ISLASTMONTH",                   3,3, "TIMEDATE", 			0},
			{"ZR_ISLASTQUARTER",                   3,3, "TIMEDATE", 			0},
			
			{"ZR_ISNEXTMONTH",                   3,3, "TIMEDATE", 			0},			
			{"ZR_ISNEXTQUARTER",                   3,3, "TIMEDATE", 			0},
			{"ZR_ISPREVIOUSMONTH",                   3,3, "TIMEDATE", 			0},			
			{"ZR_ISPREVIOUSQUARTER",                   3,3, "TIMEDATE", 			0},
			{"ZR_FQUARTERDT",				        2, 2, "TIMEDATE", 			0},
			{"ZR_FQUARTERYEARDT",				    2, 2, "TIMEDATE", 			0},
			{"ZR_FWEEKYEARDT",				        4, 4, "TIMEDATE", 			0},
			{"ZR_FWEEKYEARDTNWKSTRTDAY",		    5, 5, "TIMEDATE", 			0},
			{"ZR_FYEARDT",				            2, 2, "TIMEDATE", 			0},
			{"ZR_WEEKYEARDTNWKSTRTDAY",  		    2, 2, "TIMEDATE", 			0},		
			{"ZR_FWEEKDT",				            3, 3, "TIMEDATE", 			0},
			{"ZR_FWEEKDTNWKSTRTDAY",		        4, 4, "TIMEDATE", 			0},
			{"ZR_WEEKDTNWKSTRTDAY",					2, 2, "TIMEDATE", 			0},
		
			// Control Fns

			{"IF", 					            3, 3, "CONTROLFLOW",   0},
			{"IF_CASE", 					3, -1, "CONTROLFLOW",   0},


			{"STARTSWITH", 					1, -1, "CONTROLFLOW",   0},
			{"ENDSWITH", 					1, -1, "CONTROLFLOW",   0},
			{"CONTAINS", 					1, -1, "CONTROLFLOW",   0},
			{"EQUALS", 						1, -1, "CONTROLFLOW",   0},
			{"IFNULL" , 					2, 2, "CONTROLFLOW",   0},
			{"NULLIF" , 				    2, 2, "CONTROLFLOW",   0},
			{"SUMIF", 			            2, 3, "CONTROLFLOW",   0},
			{"AVGIF", 			            2, 3, "CONTROLFLOW",   0},
			{"COUNTIF", 			        1, 1, "CONTROLFLOW",   0},

			// Misc
			{"GREATEST", 					2, -1, "TIMEDATE",             0},
			{"ISNULL", 					1, -1, "TIMEDATE",             0}, 
			{"LCASE", 					1, 1,  "TIMEDATE",               0}, 
			{"LEAST", 					2, -1, "TIMEDATE",              0}, 	
			{"LOWER", 					1, 1,  "TIMEDATE",              0}, 	
			{"POSITION", 				1, 1,  "TIMEDATE",              0}, 
			{"SECOND", 					1, 1,  "TIMEDATE",              0}, 	
			{"STDDEV", 					1, 1,  "TIMEDATE",              0}, 
			{"STRCMP", 				    2, 2,  "TIMEDATE",              0},
			{"STARTDATEOFYEAR",       1,1,  "TIMEDATE",              0},
			{"STARTDATEOFQUARTER",       1,1,  "TIMEDATE",              0},
			{"STARTDATEOFMONTH",       1,1,  "TIMEDATE",              0},
			{"STARTDATEOFWEEK",      1,1,  "TIMEDATE",              0},
			 
			{"SUBDATE", 					2, 2,  "TIMEDATE",              0},


			{"SUBSTR", 						2, 3, "TIMEDATE",              0},
			{"TIMESTAMPADD", 				3, 3, "TIMEDATE",              0},
			{"TIMESTAMPDIFF", 				3, 3, "TIMEDATE",              0},
			{"UCASE", 						1, 1, "TIMEDATE",              0},
			{"UTC_TIME", 					0, 0, "TIMEDATE",              0},
			{"CONVERT", 					2, 2, "CAST",                  0},

			{"CONVERTDATATYPE", 					2, 2, "CAST",                  1},
			{"DAY", 					1, 1, "TIMEDATE", 			0},
			{"TO_CURRENCY", 					1, 1, "CAST", 			1},
			{"TO_PERCENTAGE", 					1, 1, "CAST", 			1},


			{"TO_INTEGER", 					1, 1, "CAST", 			0},
			{"TO_DECIMAL", 					1, 3, "CAST", 			0},
			{"TO_STRING", 					1, 2, "CAST", 			0},
			{"CURRENT_TIMESTAMP", 			0, 1, "TIMEDATE", 		0},
			{"BINARY", 						1, 1, "CAST", 			0},

			{"DATE_FORMAT", 		2, 2, "TIMEDATE", 			0},
			{"DATE_ADD", 		2, 2, "TIMEDATE", 			0},
			{"DATE_SUB", 		2, 2, "TIMEDATE", 			0},
			{"INSERT", 		4, 4, "TIMEDATE", 			0},
			{"OCTET_LENGTH", 		1, 1, "TIMEDATE", 			0},
			{"YTD", 		2, 3, "TIMEDATE", 			0},
			{"QTD", 		2, 3, "TIMEDATE", 			0},
			{"MTD", 		2, 2, "TIMEDATE", 			0},

			{"POWER", 		2, 2, "NUMERIC", 			0},
			
			{"BITAND", 		2, -1, "BITWISE", 			0},
			{"BITOR", 		2, -1, "BITWISE", 			0}


	};

	
	/**
	 * Collects the first column of every row into a set that keeps table order, so ASCII comes
	 * first and BITOR last. A repeated name such as FORMAT is kept once, at its first position, so
	 * the set can be smaller than fnList.length. An empty table gives an empty set, not null.
	 */
	public static HashSet getFunctionsAsStringArray(){
		// The initial capacity is only a sizing hint. The object is a LinkedHashSet returned
		// through the HashSet type, so callers that iterate over it still see table order.
		HashSet<String> fnName = new LinkedHashSet(fnList.length);

		// A plain index loop over the rows in declared order; a table with zero rows skips it
		// entirely.
		for (int i = 0; i < fnList.length; i++) {
			// The cast to String holds for every row because column 0 is a string literal in each
			// one. The false that add returns on a repeated name is ignored.
			fnName.add((String) fnList[i][0]);
		}

		// A new set is built on every call, so a caller may change it without touching fnList or
		// the sets handed to other callers.
		return fnName;
	}

	public static Object[][] getFunctionsList(){

		// Returns the live table itself, not a copy. A change to a returned row, such as its
		// validity type, shows up in every later call of the other two methods.
		return fnList;
	}


	/**
	 * Splits the table for one query kind: a row is allowed if its validity type is 0 or equals
	 * validateTypeQuery, and refused otherwise. For example, with validateTypeQuery 1, MODE (type
	 * 1) is allowed and GROUP_FIRST (type 2) is refused; with 2 it is the reverse. With 0, or with
	 * any value absent from the table, only type-0 rows are allowed. Callers must cast the two
	 * returned elements themselves.
	 */
	public static Object[] getWhiteAndBlackFunctionList(int validateTypeQuery) {
		// This local reference hides the field of the same name but points at the same array, so
		// rows are read, not copied.
		Object [] [] fnList = FnWhiteList.fnList;
		// Built fresh on each call, so two calls with different types never share a list.
		List<String> fnBlackList = new ArrayList<String>();
		// Keys are function names and values are the whole row arrays, so a caller can read the
		// integers and category of an allowed function straight from the map.
		Map fnWhiteListMap_unm = new HashMap();			//Later converting into UnmodifiableMap

		// Each row goes into exactly one of the two collections. A name whose repeated rows differ
		// in validity type could therefore show up in both.
		for (int i = 0; i < fnList.length; i++) {
			// The cast and unboxing work because each fifth element is an int literal boxed to
			// Integer. A row with a missing or non-integer fifth element would throw here and
			// abort the whole split.
			int validityType = (Integer) fnList[i][4];
			if(validityType == 0 || validityType == validateTypeQuery){
				// When an allowed name repeats, the later row overwrites the earlier one. FORMAT
				// is then looked up as its NUMERIC row and STDDEV as its TIMEDATE row.
				fnWhiteListMap_unm.put(fnList[i][0], fnList[i]);
			}else {
				// Refused names are added in table order, and unlike the map, the list would keep
				// a repeated refused name twice.
				fnBlackList.add((String)fnList[i][0]);
			}
		}
	    //To make it as Unmodifiable Map
		fnWhiteListMap_unm = Collections.unmodifiableMap(fnWhiteListMap_unm);	

		// Index 0 is the read-only map and index 1 is the list. The map wrapper blocks put and
		// remove, but the row arrays inside it are still the shared table rows, and the list can
		// still be changed.
		return new Object[] {fnWhiteListMap_unm,  fnBlackList};
	}
}
