/*
 * Eagerly created singleton that holds one non-cacheable entity manager for ZAOPNode with Long
 * ids. The manager is created when the class loads and is shared by every caller of getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.node;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;

/**
 * Exposes the entity manager for Node operations
 */
public class ZAOPNodeAPI
{
	private static final ZAOPNodeAPI INSTANCE = new ZAOPNodeAPI();
	
	private final EntityManager<Long, ZAOPNode> nodeManager = EntityManagerFactory.INSTANCE()
		.createNonCacheableEntityManager(ZAOPNode.class);
	
	/**
	 * The private constructor keeps INSTANCE the only instance.
	 */
	private ZAOPNodeAPI()
	{}
	
	public static ZAOPNodeAPI getInstance()
	{
		return INSTANCE;
	}
	
	public EntityManager<Long, ZAOPNode> getNodeManager()
	{
		return nodeManager;
	}
}
