package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This interface provides methods to retrieve Controller Node details associated with a self-source/workspace. <p>
 * Instances of those classes shall be lightweight cache instances. They shall be garbage collected, upon needed.
 */
public interface ColDBUserNodeMapping {

	/**
	 * The implementation fills indexes 5 and 6 (entity id and space id) of every details array
	 * with this value, so those slots never identify a particular node.
	 */
	long DEFAULT_CONTROLLER_ID = 1L;

	/**
	 * <p>
	 * Method to get ControllerNodeDetails for the workspace, configured to the given user/organization.
	 * <p>
	 * @param zuid Creator ZUID of the workspace.
	 * @param workspaceId Workspace ID of the workspace.
	 * @return Controller Node Details as Object[]. Indexes of the Objects are as follows,
	 *  Index 0 -> Is node enabled.
	 *  Index 1 -> DB ID of the Controller Node.
	 *  Index 2 -> Node ID of the Controller Node.
	 *  Index 3 -> Type of the Controller Node.
	 *  Index 4 -> Connection Mode of the Controller Node.
	 *  Index 5 -> Entity Id of the Controller Node.
	 *  Index 6 -> Space Id of the Controller Node.
	 */
	@Nonnull
	Object[] getControllerNodeDetailsForUser(@Nonnull Long zuid, @Nonnull Long workspaceId);

	/**
	 * <p>
	 * Method to get ControllerNodeDetails for the workspace, configured to all the controller in the fleet
	 * <p>
	 * @param workspaceId Workspace ID of the workspace.
	 * @return Controller Node Details as Object[]. Indexes of the Objects are as follows,
	 *  Index 0 -> Is node enabled.
	 *  Index 1 -> DB ID of the Controller Node.
	 *  Index 2 -> Node ID of the Controller Node.
	 *  Index 3 -> Type of the Controller Node.
	 *  Index 4 -> Connection Mode of the Controller Node.
	 *  Index 5 -> Entity Id of the Controller Node.
	 *  Index 6 -> Space Id of the Controller Node.
	 */
	@Nonnull
	List<Object[]> getAllControllerNodeDetails(@Nonnull Long workspaceId) throws Exception;

	/**
	 * <p>
	 * Method to remove Controller Node Mapping from cache for the given node id.
	 * <p>
	 * @param nodeID ID of the Node, which has to be removed.
	 */
	void removeNodeMappingByNodeId(@Nonnull Long nodeID);

	/**
	 * <p>
	 * Method to remove Controller Node Mapping from cache for the given node id and the given workspace Ids.
	 * <p>
	 * @param nodeId Id of the Node, which has to be removed.
	 * @param workspaceIds Workspace Ids for which the nodeId has to be removed.
	 */
	void removeNodeMappingByNodeIdAndWorkspaceIds(@Nonnull Long nodeId, @Nonnull Collection<Long> workspaceIds);

	void setModifiedTime(@Nonnull Long workspaceId);

	/**
	 * Get singleton instance of this manager
	 *
	 * @return {@link ColDBUserNodeMapping} instance
	 */
	public static ColDBUserNodeMapping getInstance() {
		// Always returns the same instance, created when the implementation class loads, so every
		// caller shares one cache.
		return ColDBUserNodeMappingImpl.getInstance();
	}

}
