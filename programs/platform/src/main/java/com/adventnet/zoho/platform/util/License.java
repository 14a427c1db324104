/*
 * Maps the license codes OPEN (1) and PREMIUM (2) to display labels in a TreeMap, so iteration
 * runs in ascending code order, then replaces it with a read-only view.
 */
package com.adventnet.zoho.platform.util;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class License {
	public static final int OPEN = 1;
	public static final int PREMIUM = 2;
	private static Map<Integer, String> licenseTypes;
	static {
		licenseTypes = new TreeMap<>();
		licenseTypes.put(OPEN, "Free");
		licenseTypes.put(PREMIUM, "Paid");
		licenseTypes = Collections.unmodifiableMap(licenseTypes);
	}

	public static Map<Integer, String> getLicenseTypes() {
		return licenseTypes;
	}

}
