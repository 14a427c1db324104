package com.adventnet.zoho.za;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The series kinds of a combination chart. */
public class ZAComboDetails
{
	/**
	 * Each series chart name by its kind, in the order the kinds are named in a combination's
	 * sub graph type: 0 bars, 1 lines, 2 areas, 3 bubbles, 4 scatter.
	 */
	public static final Map<String, Integer> COMBOVALMAP;
	static
	{
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("BAR", 0);
		map.put("SBR", 0);
		map.put("LINE", 1);
		map.put("SPLINE", 1);
		map.put("STEP", 1);
		map.put("AREA", 2);
		map.put("SAREA", 2);
		map.put("BUBBLE", 3);
		map.put("BUBBLEPIE", 3);
		map.put("SCATTER", 4);
		COMBOVALMAP = Collections.unmodifiableMap(map);
	}
}
