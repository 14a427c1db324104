package com.zoho.reports.connector.restapi.itom.common;

import com.zoho.sas.container.AppResources;

import java.io.File;

/** Settings shared by the IT operations connectors. */
public interface ITOMIntegConstants
{
	/** The defaults of the IT operations connectors (their combined views), under the server folder. */
	String ITOM_DEFAULT_XML_FILE = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "ZohoDB" + File.separator + "connectors" + File.separator + "itom.xml";
	long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000L;
}
