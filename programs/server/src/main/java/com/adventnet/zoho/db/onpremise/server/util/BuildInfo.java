/*
 * Reports the build number and product flavour, served by the single shared BuildInfoImpl
 * instance.
 */
package com.adventnet.zoho.db.onpremise.server.util;

public interface BuildInfo {
	
	enum Product {
		ZOHO_ANALYTICS,
		ME_ANALYTICS_PLUS,
		OEM;
	}

	int getBuildNumber();

	Product getProductName();

	public static BuildInfo getInstance() {
		return BuildInfoImpl.getInstance();
	}
}
