// Stand-in for the maker's distributed file system client.
package com.adventnet.dfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/** Hands out clients per user and service, reusing the ones given back. */
public class DFSClientPool
{
	private static final Map<String, ConcurrentLinkedDeque<DFSClient>> IDLE = new ConcurrentHashMap<>();

	public static DFSClient getDFSClient(String user, String service)
	{
		DFSClient client = IDLE.computeIfAbsent(user + "/" + service, k -> new ConcurrentLinkedDeque<>()).poll();
		return client != null ? client : new DFSClient(user, service);
	}

	/** Takes a client back; null is ignored. */
	public static void returnDFSClient(DFSClient client)
	{
		if (client != null)
		{
			client.reset();
			IDLE.computeIfAbsent(client.getUser() + "/" + client.getService(), k -> new ConcurrentLinkedDeque<>()).offer(client);
		}
	}
}
