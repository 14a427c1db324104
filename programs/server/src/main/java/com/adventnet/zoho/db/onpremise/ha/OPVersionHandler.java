/*
 * Reports the BUILDNUMBER product property as the current version, both as a string and parsed to
 * a long, and accepts another version only when its string equals that value.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;

public class OPVersionHandler implements VersionHandler {

	@Override
	public String getCurrentVersion() {
		return ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER");
	}

	@Override
	public boolean isCompatible(String s) {
		String currentBuildNumber = ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER");
		// This is an exact string match, so "1200" and "01200" are not compatible.
		if (currentBuildNumber.equals(s)) {
			return true;
		}
		return false;
	}

	public long getCurrentBuildNumber() {
		return Long.parseLong(ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER"));
	}

}
