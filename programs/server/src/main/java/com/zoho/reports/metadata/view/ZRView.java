package com.zoho.reports.metadata.view;

/** A view as the metadata caches key it: its id and its workspace. */
public class ZRView
{
	private final Long objId;
	private final Long dbId;

	public ZRView(Long objId, Long dbId)
	{
		this.objId = objId;
		this.dbId = dbId;
	}

	public Long getObjId()
	{
		return objId;
	}

	public Long getDBId()
	{
		return dbId;
	}
}
