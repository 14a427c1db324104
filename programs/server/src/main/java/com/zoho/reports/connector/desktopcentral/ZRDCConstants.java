package com.zoho.reports.connector.desktopcentral;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/**
 * The API paths of the endpoint management server that the Desktop Central connector calls, and
 * its tables. The paths belong to that product and are taken from settings
 * (connector.dc.api.*); an unset path is empty, and a call to it fails.
 */
public interface ZRDCConstants
{
	String AUTHENTICATION_API = ZDBGlobalSettings.get("connector.dc.api.authentication", "");
	String PRODUCT_VERSION = ZDBGlobalSettings.get("connector.dc.api.productversion", "");
	String MODULES_API = ZDBGlobalSettings.get("connector.dc.api.modules", "");
	/** Part of the address of the call that asks the cloud server for the user's consent; such calls are signed. */
	String ENABLE_CONSENT = ZDBGlobalSettings.get("connector.dc.api.enableconsent", "");
	/** The scope of the token for the cloud server. */
	String SCOPE = ZDBGlobalSettings.get("connector.dc.oauth.scope", "");
	/** Modules of mobile devices, left out of a Desktop Central setup (comma separated). */
	String[] MDM_TABLES = ZDBGlobalSettings.get("connector.dc.mdm.tables", "").split("\\s*,\\s*");
	/** Modules kept in another layout, never offered (comma separated). */
	String[] MDM_TRANSPOSE_TABLES = ZDBGlobalSettings.get("connector.dc.mdm.transpose.tables", "").split("\\s*,\\s*");
}
