package com.zoho.reports.analytics.query.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A relation on a saved join path, with the date operations applied to it on that path. */
public class ZAPathRelInfo
{
	private final Long relId;
	private final Set<String> dateOperation;

	public ZAPathRelInfo(Long relId, Set<String> dateOperation)
	{
		this.relId = relId;
		this.dateOperation = dateOperation == null ? new HashSet<String>() : dateOperation;
	}

	public Long getRelId()
	{
		return relId;
	}

	public Set<String> getDateOperation()
	{
		return Collections.unmodifiableSet(dateOperation);
	}

	/** Converts paths given as lists of relation ids into paths of relations without date operations. */
	public static LinkedHashMap<String, List<ZAPathRelInfo>> getPathMapFromOld(LinkedHashMap<String, List<Long>> oldPaths)
	{
		if (oldPaths == null)
		{
			return null;
		}
		LinkedHashMap<String, List<ZAPathRelInfo>> paths = new LinkedHashMap<String, List<ZAPathRelInfo>>();
		for (Map.Entry<String, List<Long>> entry : oldPaths.entrySet())
		{
			List<ZAPathRelInfo> path = new ArrayList<ZAPathRelInfo>();
			for (Long relId : entry.getValue())
			{
				path.add(new ZAPathRelInfo(relId, null));
			}
			paths.put(entry.getKey(), path);
		}
		return paths;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ZAPathRelInfo))
		{
			return false;
		}
		ZAPathRelInfo other = (ZAPathRelInfo) o;
		return Objects.equals(relId, other.relId) && dateOperation.equals(other.dateOperation);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(relId, dateOperation);
	}

	@Override
	public String toString()
	{
		return dateOperation.isEmpty() ? String.valueOf(relId) : relId + dateOperation.toString();
	}
}
