/*
 * Reports the build number as the version and counts another node as compatible only when its
 * version string exactly equals that build number.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;

public class OPVersionHandler implements VersionHandler {

  @Override
  public String getCurrentVersion() {
	return String.valueOf(BuildInfo.getInstance().getBuildNumber());
  }

  @Override
  public boolean isCompatible(String version) {
	return String.valueOf(BuildInfo.getInstance().getBuildNumber()).equals(version);
  }

  public long getCurrentBuildNumber() {
	return BuildInfo.getInstance().getBuildNumber();
  }
}
