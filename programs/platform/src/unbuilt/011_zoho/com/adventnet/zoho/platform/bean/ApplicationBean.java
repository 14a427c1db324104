/*
 * Declares lookups of an application's rating and installation count by app id.
 */
package com.adventnet.zoho.platform.bean;

public interface ApplicationBean {

	public float getRating(Long appId) throws Exception;

	public Integer getAppInstallationCount(Long appId) throws Exception;

}
