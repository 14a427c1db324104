package com.zoho.reports.metadata.database;

import java.util.Collections;
import java.util.Set;

/** The views of one workspace. */
public class ZRDBViews
{
	private final Long dbId;
	private final Set<Long> viewIds;

	public ZRDBViews(Long dbId, Set<Long> viewIds)
	{
		this.dbId = dbId;
		this.viewIds = Collections.unmodifiableSet(viewIds);
	}

	public Long getDBId()
	{
		return dbId;
	}

	public Set<Long> getViewIds()
	{
		return viewIds;
	}
}
