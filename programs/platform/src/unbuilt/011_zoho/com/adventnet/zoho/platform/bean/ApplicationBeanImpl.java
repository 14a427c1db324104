/*
 * Serves application lookups by logging a message and passing the app id to the ApplicationDao
 * singleton, then returning its rating or installation count unchanged.
 */
package com.adventnet.zoho.platform.bean;

import com.adventnet.zoho.platform.dao.ApplicationDao;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationBeanImpl implements ApplicationBean {
	
	private static final Logger LOGGER = Logger.getLogger(ApplicationBeanImpl.class.getName());

	public float getRating(Long appId) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationBean getRating");
		
		// The DAO is looked up on every call instead of being held in a field.
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getRating(appId);

	}
	
	public Integer getAppInstallationCount(Long appId) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationBean getAppInstallationCount");
		
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getAppInstallationCount(appId);

	}
}
