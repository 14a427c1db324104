package com.adventnet.zoho.db.security;

public interface ZRSecurityUtilAPI {
	/** Loads the security settings from the given files (called at the start of a SAS build). */
	void initSecurityConfigurations(String[] securityPropFiles) throws Exception;
}
