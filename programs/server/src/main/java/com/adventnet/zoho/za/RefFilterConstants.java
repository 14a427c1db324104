package com.adventnet.zoho.za;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the reference filters: the filters that rank or pick rows by another column.
 */
public interface RefFilterConstants
{
	/**
	 * The message key of the date function of an absolute-date column, by the function's code (the
	 * ZADataConstants code of its operation).
	 */
	Map<Integer, String> DT_SUBFNMAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
		put(ZADataConstants.YEAR, "zr.deffunc.js.year");
		put(ZADataConstants.ABSQUARTER, "zr.deffunc.js.absquarter");
		put(ZADataConstants.ABSMONTH, "zr.deffunc.js.absmonth");
		put(ZADataConstants.ABSWEEK, "zr.deffunc.js.absweek");
		put(ZADataConstants.DATE, "zr.deffunc.js.date");
	}});
}
