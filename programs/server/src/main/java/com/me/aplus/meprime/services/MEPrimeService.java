/*
 * Implements the framework's Service lifecycle: create, stop and destroy only log, while start
 * logs and then calls MEPrimeCAPUtil.initCloudAdminPanelHandler.
 */
package com.me.aplus.meprime.services;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.aplus.meprime.admin.MEPrimeCAPUtil;

import java.util.logging.Logger;

public class MEPrimeService implements Service
{
	private static final Logger LOGGER = Logger.getLogger(MEPrimeService.class.getName());
	@Override
	public void create(DataObject serviceDO) throws Exception
	{
		LOGGER.info("###About to create MEPrimeService###");
	}

	@Override
	public void start() throws Exception
	{
		LOGGER.info("###About to start MEPrimeService###");
		// This is the only lifecycle step that does more than log, and any exception it throws
		// propagates out of start.
		MEPrimeCAPUtil.initCloudAdminPanelHandler();
	}

	@Override
	public void stop() throws Exception
	{
		LOGGER.info("###About to stop MEPrimeService###");
	}

	@Override
	public void destroy() throws Exception
	{
		LOGGER.info("###About to destroy MEPrimeService###");
	}

	private static void initConfigSyncAutoConsumers() 
	{
		LOGGER.info("Creating Auto Consumers started");
		LOGGER.info("Creating Auto Consumers completed");
	}

}
