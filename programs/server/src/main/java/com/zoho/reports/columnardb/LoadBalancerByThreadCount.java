package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picks the column store node that runs the fewest queries of this server now, among the nodes of
 * the setting coldb.loadbalancer.ips (comma separated addresses). A query is counted from
 * handleQueryCounter(0) until handleQueryCounter(1).
 */
public class LoadBalancerByThreadCount
{
	private static final Logger LOGGER = Logger.getLogger(LoadBalancerByThreadCount.class.getName());
	private static final ConcurrentHashMap<String, AtomicInteger> RUNNING = new ConcurrentHashMap<String, AtomicInteger>();

	private String ip;
	private boolean counted;

	/** The node with the fewest running queries, null when no node is configured. */
	public String getPrefIPForNewThread()
	{
		String ips = ZDBGlobalSettings.get("coldb.loadbalancer.ips", "").trim();
		ip = null;
		int least = Integer.MAX_VALUE;
		for (String candidate : ips.split(","))
		{
			candidate = candidate.trim();
			if (candidate.isEmpty())
			{
				continue;
			}
			int running = RUNNING.computeIfAbsent(candidate, k -> new AtomicInteger()).get();
			if (running < least)
			{
				least = running;
				ip = candidate;
			}
		}
		return ip;
	}

	/** 0 when a query starts on the chosen node, 1 when it ends. */
	public void handleQueryCounter(int state)
	{
		if (ip == null)
		{
			return;
		}
		AtomicInteger counter = RUNNING.computeIfAbsent(ip, k -> new AtomicInteger());
		if (state == 0 && !counted)
		{
			counter.incrementAndGet();
			counted = true;
		}
		else if (state == 1 && counted)
		{
			counter.decrementAndGet();
			counted = false;
		}
		LOGGER.log(Level.FINE, "Queries running on {0}: {1}", new Object[]{ip, counter.get()});
	}
}
