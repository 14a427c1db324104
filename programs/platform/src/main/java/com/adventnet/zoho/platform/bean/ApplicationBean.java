/*
 * Declares the application operations a caller can request. These are scheduling background
 * publish, private clone, install and patch tasks; reading gallery statistics such as ratings,
 * install counts, popular tags and top developers; and backing up or restoring an application from
 * a stored file.
 */
package com.adventnet.zoho.platform.bean;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.platform.dao.ApplicationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public interface ApplicationBean {

	public void schedulePublishAppTask(ApplicationInfo appInfoObj,Long userzuid,String ticket)throws Exception;

	public Long schedulePrivateCloneAppTask(ApplicationInfo appInfoObj,Long userzuid,String ticket)throws Exception;

	/**
	 * Unlike the other scheduling methods, this one declares no checked exception, so failure must
	 * come back through the return value; ApplicationBeanImpl returns -1 in that case.
	 */
	public Long scheduleInstallAppTask (ApplicationInfo appInfoObj,boolean withData,Long userzuid,String ticket);

	public ArrayList<Properties> getPopularTags()throws Exception;

	public ArrayList<Properties> getTopDevelopers()throws Exception;

	public float getRating(Long appId)throws Exception;

	public Integer getAppInstallationCount(Long appId) throws Exception;

	public Integer getCount(SelectQuery sql) throws Exception;

	public Hashtable fetchAppInstallationCount() throws Exception ;

	public Hashtable fetchRating() throws Exception ;

	public Long scheduleApplyPatch(Long userzuid,Long appId,int type) throws Exception;

	public HashMap backupApplication(Long ownerzuid, String appLinkName, String publishKey, String callbackUrl, boolean withData)  throws Exception;

	/**
	 * The three restore overloads each add one argument, and in ApplicationBeanImpl the shorter
	 * ones pass isOrg false and a null user ID map to the longest.
	 */
	public String restoreApplication(String newAppLinkName, Long applicationOwnerZuid, String applicationOwner,Long userzuid, String filePath, String title,boolean withData)throws Exception;
	
	public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData, boolean isOrg) throws Exception;

	public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData, boolean isOrg, Map<Long, Long> userID_map) throws Exception;


}
