/*
 * Gives the database and HTTPS web server ports; each getInstance call builds a fresh
 * PortInfoImpl.
 */
package com.adventnet.zoho.db.onpremise.server.util;

public interface PortInfo {

	public int getDBPort();

	public int getWebServerPort();
	
	public static PortInfo getInstance() {
		return PortInfoImpl.getInstance();
	}

}
