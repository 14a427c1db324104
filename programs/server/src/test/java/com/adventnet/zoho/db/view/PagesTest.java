package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.service.WebAppClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages that screens and actions send the browser to, through the web app as WebAppClient starts it (behind the licence filter). */
public class PagesTest
{
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		WebAppClient.start("_pages");
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
	}

	/** The public and sample workspaces' screens send the browser to their addresses, which show the public workspaces' list and the installation's sample workspaces. */
	@Test
	public void publicAndSampleAddressesShowTheirLists() throws Exception
	{
		String[] redirect = WebAppClient.request("GET", "/ZDBPublicDatabases.cc");
		assertEquals("302", redirect[0]);
		String[] page = WebAppClient.request("GET", "/workspace/public");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<h1>ZDBPublicDatabases</h1>") && page[1].contains("<h2>ListDatabasesController</h2>") && page[1].contains("<th>ZDB_LISTTYPE</th><td>PUBLIC</td>"));
		page = WebAppClient.request("GET", "/workspace/sample");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<h1>ZDBSampleDatabases</h1>") && page[1].contains("<h2>ZROPSampleDatabases</h2>") && page[1].contains("<th>ZROP_SALES_DBID</th>"));
	}

	/**
	 * The topology gives a node's connection status from the other nodes it reaches: the installation's one application node has none
	 * (-1); once a Redis node is added on its machine and checked from the application node, as the distribution's monitor checks
	 * it, both report their link (1) and are active; once disabled, the Redis node is left out.
	 */
	@Test
	public void topologyReportsTheCheckedLinks() throws Exception
	{
		String appId = String.valueOf(new JSONArray(WebAppClient.request("GET", "/zaop/dist/appserver/config", "action", "GET")[1]).getJSONObject(0).getLong("nodeId"));
		assertEquals(-1, new JSONObject(WebAppClient.request("GET", "/zaop/dist/occ/getComponentConnectivity")[1]).getJSONObject(appId).getInt("connectionStatus"));
		String serverId = String.valueOf(new JSONArray(WebAppClient.request("GET", "/zaop/dist/machine/config", "action", "GET")[1]).getJSONObject(0).getLong("serverId"));
		String[] added = WebAppClient.request("POST", "/zaop/dist/redis/config", "action", "CREATE", "nodeName", "REDIS_1", "port", "6379", "serverId", serverId);
		assertEquals(added[1], "200", added[0]);
		com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI.INSTANCE().getRedisNodeService().getNodeReachabilityChecker().check();
		String[] answer = WebAppClient.request("GET", "/zaop/dist/occ/getComponentConnectivity");
		JSONObject topology = new JSONObject(answer[1]);
		String redisId = String.valueOf(new JSONArray(WebAppClient.request("GET", "/zaop/dist/redis/config", "action", "GET")[1]).getJSONObject(0).getLong("nodeId"));
		for (String[] link : new String[][] {{appId, redisId}, {redisId, appId}})
		{
			JSONObject node = topology.getJSONObject(link[0]);
			assertEquals(answer[1], 1, node.getInt("connectionStatus"));
			assertTrue(answer[1], node.getBoolean("status") && node.getJSONObject("reachabilityStatus").getBoolean(link[1]));
		}
		// once the Redis node is disabled, the topology leaves it out and still shows the application node
		com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode redis = com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getOrThrow(Long.valueOf(redisId));
		redis.setEnabled(false);
		com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().update(redis);
		answer = WebAppClient.request("GET", "/zaop/dist/occ/getComponentConnectivity");
		assertEquals(answer[1], "200", answer[0]);
		topology = new JSONObject(answer[1]);
		assertTrue(answer[1], topology.has(appId) && !topology.has(redisId));
	}
}
