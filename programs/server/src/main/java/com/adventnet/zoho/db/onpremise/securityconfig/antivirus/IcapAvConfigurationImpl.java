/*
 * Supplies ICAP antivirus client settings, read once from the advanced settings when the object is
 * built. The getters return those stored values, so later changes to the settings take effect only
 * in a new instance.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.antivirus;

import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.advsettings.AdvSettingsManager;
import com.zoho.security.amw.client.icap.IcapAvConfiguration;

public class IcapAvConfigurationImpl implements IcapAvConfiguration {
	
	private String host = "";
	/**
	 * Kept as the port when the antivirus.port setting is missing.
	 */
	private int port = 1344;
	private String serviceName = "";
	private Integer previewSize = null;
	private boolean previewMode = false;
	
	public IcapAvConfigurationImpl() throws Exception {
		AdvSettingsManager advSettingsManager = SettingsManager.getAdvSettingsManager();
		
		host= advSettingsManager.getStringValue("antivirus.host.name");
		String prt = advSettingsManager.getStringValue("antivirus.port");
		// A null setting keeps the default port; a non-numeric value makes parseInt throw
		// NumberFormatException out of the constructor.
		if(prt != null) {
			port = Integer.parseInt(prt);
		}
		serviceName = advSettingsManager.getStringValue("antivirus.service.name");
		String prevSize = advSettingsManager.getStringValue("antivirus.prev.size");
		
		// Preview is enabled only by a non-empty size: "1024" gives previewSize 1024 and
		// previewMode true, while a missing or empty value leaves null and false.
		if(prevSize != null && !prevSize.isEmpty()) {
			previewSize = Integer.valueOf(prevSize);
			previewMode = true;
		}
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getService() {
		return serviceName;
	}

	@Override
	public Integer getPreviewSize() {
		return previewSize;
	}

	@Override
	public boolean isPreviewModeSupported() {
		return previewMode;
	}

}
