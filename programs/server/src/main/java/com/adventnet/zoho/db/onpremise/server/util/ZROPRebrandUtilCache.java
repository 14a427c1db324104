/*
 * Keeps one shared resource manager for a fixed list of rebrand files: images, icons and a domain
 * properties file. In a distributed setup, updateRebrandChange pushes each listed file to the
 * shared node and then stamps a new modified time on the resource. The loader handed to the base
 * class runs applyRebrandChange, which waits, pulls every listed file back from the shared node
 * and then resets the domain properties. The same list, filled once in the constructor, drives
 * both the push and the pull.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.resource.AbstractResourceManager;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ZROPRebrandUtilCache extends AbstractResourceManager 
{
	/**
	 * Built eagerly in the static block, so getInstance never returns null and no locking is
	 * needed.
	 */
	private static final ZROPRebrandUtilCache INSTANCE;
	private static final Logger LOGGER = Logger.getLogger(ZROPRebrandUtilCache.class.getName());
	/**
	 * Paths are relative and are joined with Paths.get, so the separators match the platform; push
	 * and pull both walk this list in the same order.
	 */
	private List<String> relativeFileList = new ArrayList<String>();
	private final static String RESOURCE_KEY = "ZROP_REBRAND_SETTINGS";
	
	static
	{
		INSTANCE = new ZROPRebrandUtilCache();
	}
	
	public static final ZROPRebrandUtilCache getInstance()
	{
		return INSTANCE;
	}
	
	private ZROPRebrandUtilCache()
	{
		super(RESOURCE_KEY);
		 
		//Login Screen Images
		  
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","Rebrandzdblogo.png").toString());
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","zlogo.png").toString());
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","zoho.png").toString());
			
	   //Rebranding reports start page icons
		
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","favicon.ico").toString());
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","rebrandloader.svg").toString());
			relativeFileList.add(Paths.get("webapps","ROOT","v3_zr","themes","common","images","rebrandloader.gif").toString());
		
		//Other settings
		
			relativeFileList.add(Paths.get("conf","domain","zadomain.properties").toString());
			relativeFileList.add(Paths.get("webapps","iam","images","zlogo.png").toString());
	}
	
	@Override
	@Nonnull
	protected ThrowableBlockExecutor getResourceLoader()
	{	
		// The base class gets this lambda as its loader; each run does the full wait, pull and
		// reset cycle.
		return () -> applyRebrandChange();
	}

	@Override
	public void resetCache()
	{	
		// Stamps the single shared instance rather than this; since the constructor is private,
		// the two are the same object.
		INSTANCE.setModifiedTime(System.currentTimeMillis());
	}
	
	public void updateRebrandChange()
	{
		// Single-node setups skip both the push and the timestamp reset, so nothing is
		// synchronised.
		if(PCAppDistribution.INSTANCE().isDistributed())
		{
			relativeFileList.stream().forEach(relativeFilePath -> ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativeFilePath)));
			// The reset comes after every transfer call has returned, so the new modified time
			// follows the push.
			resetCache();
		}
	}

	public void applyRebrandChange()
	{
		// The wait comes before the pull, giving the node that pushed time to finish before the
		// files are read back.
		sleep();
		relativeFileList.stream().forEach(ZAOPDistributedServerUtil::pullFromSharedNode);
		ZROPRebrandUtil.resetZADomainProperties();
	}
	
	public void sleep()
	{
		try
		{
			// The configured value is in seconds; it is doubled and turned into milliseconds, so
			// the default of 10 gives 10 × 2 × 1000 = 20000 ms.
			Thread.sleep(PCUtil.getConfig().getLong("pc.multiapp.max.allowed.system.time.in.seconds", 10) * 2 * 1000);
		}
		catch(Exception ex)
		{
			// The error is logged and the interrupt status is kept; an interrupted sleep still goes on to pull the files.
			if(ex instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			LOGGER.log(Level.INFO, "[PC] Exception occurred while sleeping : {0}", new Object[]{ex.getMessage()});
		}
	}
}
