package com.zoho.reports.framework.template;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * What a copy of reports between two workspaces keeps: the workspaces, and the tables of the
 * destination that are running tables of a connector (reports are pointed at them, they are
 * never copied over).
 */
public class ZDBCopyReportHandler
{
	private final Long srcDBId;
	private final Long destDBId;
	private final ZDBRequest req;
	private List<Long> runningTabIds = new ArrayList<>();

	public ZDBCopyReportHandler(Long srcDBId, Long destDBId, ZDBRequest req)
	{
		this.srcDBId = srcDBId;
		this.destDBId = destDBId;
		this.req = req;
	}

	public void setRunningTabIds(ArrayList<Long> runningTabIds)
	{
		this.runningTabIds = runningTabIds == null ? new ArrayList<>() : runningTabIds;
	}

	public boolean isRunningTable(Long objId)
	{
		return runningTabIds.contains(objId);
	}

	public Long getSrcDBId()
	{
		return srcDBId;
	}

	public Long getDestDBId()
	{
		return destDBId;
	}
}
