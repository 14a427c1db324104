/*
 * Keeps an in-memory, expiring cache from "zuid_workspaceId" keys to the controller node details
 * for a workspace. getControllerNodeDetailsForUser checks the load balancer's modified time for
 * the workspace and reuses a cached entry only if that entry is newer; otherwise it rebuilds the
 * entry under a lock. The removal methods pick keys by workspace-id suffix or by the node id at
 * index 1 of the details array. The resource loader replays workspace rows from the database to
 * evict entries for workspaces with status flag 6 or 7, or entries built before a row's modified
 * time.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache;

import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.toolkit.cache.Entry;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class holds the cache which stores user and workspace to ControllerNodeDetails mapping.
 * @see ColDBUserNodeMapping
 */
class ColDBUserNodeMappingImpl extends DefaultResourceManager<PCCache<String, ControllerDetailsCache>> implements ColDBUserNodeMapping {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(ColDBUserNodeMappingImpl.class.getName());
	/**
	 * Eager singleton, built during class initialisation once LOGGER is set, so the constructor's
	 * cache setup runs exactly once.
	 */
	private static final ColDBUserNodeMappingImpl INSTANCE = new ColDBUserNodeMappingImpl();
	private static final String CACHE_NAME = "COLDB_USER_NODE_MAP_CACHE";

	private final PCCache<String, ControllerDetailsCache> nodeDetailsCache;

	private ColDBUserNodeMappingImpl() {
		super(CACHE_NAME);

		// Entry lifetime in minutes comes from configuration, falling back to 120 when the
		// property is absent; a non-numeric value makes parseInt throw and class initialisation
		// fail.
		int expirationTimeMinutes = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.cache.expiration.time.in.min", "120"));
		CacheOptions cacheOptions = CacheOptions.builder().expireAfter(expirationTimeMinutes).build();
		this.nodeDetailsCache = ZAOPCacheFactory.getOrCreateInMemoryCache(CACHE_NAME, cacheOptions);
	}

	/**
	 * <p>
	 * Getter for singleton instance of the class.
	 * <p>
	 * @return {@link ColDBUserNodeMappingImpl} instance
	 */
	public static ColDBUserNodeMappingImpl getInstance(){
		return INSTANCE;
	}

	/**
	 * Implemented method from <code>ColDBUserNodeMapping</code>.
	 * @param zuid Creator ZUID of the workspace.
	 * @param workspaceId Workspace ID of the configured space.
	 * @return Controller details associated the given user.
	 */
	@Nonnull
	@Override
	public Object[] getControllerNodeDetailsForUser(@Nonnull Long zuid, @Nonnull Long workspaceId) {
		// Read before the cache lookup; this throws when the load balancer has no node for the
		// workspace, so an unmapped workspace fails even if a cached entry exists.
		long modifiedTime = getControllerNodeModifiedTime(workspaceId);
		String key = getKey(zuid, workspaceId);
		ControllerDetailsCache detailsCache = NullSafeExecutor.tryGet(getResource().get(key), controllerDetailsCache -> {
			// cached entry is valid only if it was created after the node mapping was last modified
			if(modifiedTime < controllerDetailsCache.getCreatedAt())
			{
				LOGGER.log(Level.INFO, "Retrieved controller details, controller node id -> {0} ,from cache for user :: {1}, workspace :: {2}", new Object[]{controllerDetailsCache.getControllerNodeDetails()[1], zuid, workspaceId});
				return controllerDetailsCache;
			}
			// A stale entry means the mapping changed, so every user's entry for this workspace is
			// dropped before the rebuild.
			removeNodeMappingByWorkspaceId(workspaceId);
			return getOrCreateControllerDetailsCache(key, workspaceId);
		}).orElseGet(() -> getOrCreateControllerDetailsCache(key, workspaceId));
		return  detailsCache.getControllerNodeDetails();
	}

	/**
	 * Synchronized and re-reads the key inside the lock, so a caller that waited while another
	 * caller built the entry finds it instead of building a second one.
	 */
	private synchronized ControllerDetailsCache getOrCreateControllerDetailsCache (String key, Long workspaceId)
	{
		return NullSafeExecutor.tryGet(getResource().get(key), Function.identity()).orElseGet(() -> {
			// Throws when the workspace has no node; an inactive node is swapped for the primary
			// controller.
			ControllerNode controllerNode =  validateAndGetControllerNodeForWorkspaceId(workspaceId);
			LOGGER.log(Level.INFO, "Retrieved controller details with node_id :: {0} from Load Balancer for key :: {1}", new Object[]{controllerNode.getId(), key});
			Object[] controllerDetails = getControllerNodeDetails(controllerNode);
			ControllerDetailsCache controllerDetailsCache = ControllerDetailsCache.create(controllerDetails);
			getResource().put(key, controllerDetailsCache);
			return controllerDetailsCache;
		});
	}

	private Long getControllerNodeModifiedTime(@Nonnull Long workspaceId) {
		ControllerNode controllerNode = ControllerAPI.INSTANCE().getColDBLoadBalancer().getControllerNode(workspaceId);
		if(Objects.isNull(controllerNode))
		{
			throw new RuntimeException("Node is not configured for the given workspace. Workspace ID - " + workspaceId);
		}
		return controllerNode.getModifiedTime();
	}


	/**
	 * Example: if the node for workspace 1001 is not ACTIVE, the details cached for it describe
	 * the primary controller rather than that node.
	 */
	private ControllerNode validateAndGetControllerNodeForWorkspaceId(Long workspaceId) {
		ControllerNode controllerNode = ControllerAPI.INSTANCE().getColDBLoadBalancer().getControllerNode(workspaceId);
		if(Objects.isNull(controllerNode))
		{
			throw new RuntimeException("Node is not configured for the given workspace. Workspace ID - " + workspaceId);
		}
		if (controllerNode.getNodeStatus().equals(NodeStatus.ACTIVE)) {
			return controllerNode;
		}
		return ZAOPColDBUtil.getPrimaryController();
	}

	/**
	 * Implemented method from <code>ColDBUserNodeMapping</code>.
	 * @param workspaceId Workspace ID of the configured space.
	 * @return List of controller details associated with the given workspace.
	 */
	@Nonnull
	@Override
	public List<Object[]> getAllControllerNodeDetails(@Nonnull Long workspaceId) throws Exception {
		// Unlike the per-user lookup, this bypasses the cache and maps each node of the namespace
		// whose id is the workspace id, with no active-status check.
		return 	ControllerAPI.INSTANCE().getColDBNamespaceSettings().getControllerNodesByNamespaceId(workspaceId).stream().map(this::getControllerNodeDetails).collect(Collectors.toList());
	}

	private Object[] getControllerNodeDetails(ControllerNode controllerNode) {
		// Layout follows the interface contract: enabled is always TRUE, the node id fills both
		// the DB ID and node ID slots, the connection mode is fixed, and entity and space ids use
		// DEFAULT_CONTROLLER_ID.
		return new Object[]{Boolean.TRUE, controllerNode.getId(), controllerNode.getId(), controllerNode.getControllerNodeDetails().getColDBType(), "Database Level", DEFAULT_CONTROLLER_ID, DEFAULT_CONTROLLER_ID};
	}

	private String getKey(Long zuid, Long workspaceId){
		// Example: zuid 42 and workspace 1001 give "42_1001"; workspace removals rely on this
		// suffix form.
		return zuid + "_" + workspaceId;
	}

	/**
	 * Implemented method from <code>ColDBUserNodeMapping</code>.
	 * @param nodeID ID of the Node, which has to be removed.
	 */
	@Override
	public void removeNodeMappingByNodeId(@Nonnull Long nodeID) {
		removeAllByGivenFilter(userNodeMapping -> Objects.equals(nodeID, userNodeMapping.value().getControllerNodeDetails()[1]),getResource());
	}

	/**
	 * Implemented method from <code>ColDBUserNodeMapping</code>.
	 * @param nodeId Id of the Node, which has to be removed.
	 * @param workspaceIds Workspace Ids for which the nodeId has to be removed.
	 */
	@Override
	public void removeNodeMappingByNodeIdAndWorkspaceIds(@Nonnull Long nodeId, @Nonnull Collection<Long> workspaceIds) {
		Predicate<Entry<String, ControllerDetailsCache>> predicate1 = entry -> workspaceIds.stream().anyMatch(workspaceId -> entry.key().endsWith(String.valueOf(workspaceId)));
		// An entry goes if either condition holds: its key belongs to one of the listed
		// workspaces, or its node id equals nodeId.
		Predicate<Entry<String, ControllerDetailsCache>> predicate = predicate1.or(entry -> Objects.equals(nodeId, entry.value().getControllerNodeDetails()[1]));
		removeAllByGivenFilter(predicate, getResource());
	}

	private void removeAllByGivenFilter(Predicate<Entry<String, ControllerDetailsCache>> predicate, PCCache<String, ControllerDetailsCache> pcCache) {
		// Keys are gathered first and removed in one call, so the cache is not changed while its
		// stream is being read.
		Set<String> toBeRemoved = pcCache.stream().filter(predicate).map(Entry::key).collect(Collectors.toSet());
		pcCache.removeAll(toBeRemoved);
	}

	@Override
	@Nonnull
	protected PCCache<String, ControllerDetailsCache> getCachedResource() {
		return nodeDetailsCache;
	}

	@Nonnull
	protected ThrowableBlockExecutor getResourceLoader() {
		return () -> {
			try {
				String query = SQLQueryAPI.getSQLString("GetConfiguredWorkspaceDetails");
				Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
				SQLQueryAPI.executeQuery(query, (rs, callback) -> {
					// The scan stops as soon as the cache is empty, because no further row could
					// evict anything.
					while (rs.next() && nodeDetailsCache.stream().findAny().isPresent()) {
						// Columns used are 1 as the workspace id, 3 as the status flag and 4 as
						// the modified time.
						long workspaceId = rs.getLong(1);
						long statusFlag = rs.getInt(3);
						long modifiedTime = rs.getLong(4);

						// removing downgraded workspace
						if(statusFlag == 6L || statusFlag == 7L){
							removeNodeMappingByWorkspaceId(workspaceId);
							continue;
						}

						String workspaceIdStr = String.valueOf(workspaceId);

						// removing workspace having modified time latest than created time in cache
						Set<String> keysToBeDeleted = nodeDetailsCache.stream().filter(entry -> entry.key().endsWith(workspaceIdStr)).
								filter(entry -> entry.value().getCreatedAt() < modifiedTime).map(Entry::key).collect(Collectors.toSet());

						nodeDetailsCache.removeAll(keysToBeDeleted);
					}
					return null;
				}, null, adapter);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "", e);
				// On any failure the whole cache is cleared, so every later lookup rebuilds from
				// the load balancer.
				nodeDetailsCache.clear();
			}
		};
	}

	/**
	 * Matches on the key suffix, so entries for every zuid under the workspace are removed
	 * together.
	 */
	private void removeNodeMappingByWorkspaceId(Long workspaceId){
		String wsIdStr = String.valueOf(workspaceId);
		removeAllByGivenFilter(userNodeMapping -> userNodeMapping.key().endsWith(wsIdStr), nodeDetailsCache);
	}

}
