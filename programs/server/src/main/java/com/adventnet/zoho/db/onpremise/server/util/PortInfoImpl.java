/*
 * Reads conf/port.properties under the server home and exposes the database and web server ports
 * from it.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.zoho.framework.utils.FileUtils;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Path;

class PortInfoImpl implements PortInfo {

	private final Config portProps;

	PortInfoImpl() {
		portProps = ConfigFactory.parseFile(Path.of(FileUtils.SERVER_HOME, "conf", "port.properties"),
				ConfigFormat.PROPERTIES);
	}

	static PortInfo getInstance() {
		// Unlike BuildInfo there is no cached instance, so each call re-parses port.properties and
		// sees the file's current contents.
		return new PortInfoImpl();
	}

	@Override
	public int getDBPort() {
		return portProps.getInt("db.port");
	}

	@Override
	public int getWebServerPort() {
		// The web server port comes from the reports.https.port key.
		return portProps.getInt("reports.https.port");
	}
	
}
