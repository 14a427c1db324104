/*
 * Request context for node configuration actions that also records the reachability of every node
 * when it is created.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

public class ZAOPNodeConfigContext extends ZAOPActionContext {
	
	/**
	 * Keyed by node id, from the primary app node's status list; if an id repeats, the later
	 * status is kept.
	 */
	@Getter
	private final Map<Long, NodeReachabilityStatus> nodeIdVsReachabilityStatus =
			CodeBlockExecutor.executeSilently(() -> new HashMap<Long, NodeReachabilityStatus>(PCAppDistribution.INSTANCE().getPrimaryAppNode().getReachabilityStatusOfAllNodes().stream().collect(HashMap::new,(map,status)->map.put(status.getNodeId(),status),HashMap::putAll)));

}
