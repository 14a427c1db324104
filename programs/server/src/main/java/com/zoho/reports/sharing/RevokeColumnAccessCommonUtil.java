package com.zoho.reports.sharing;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The views that users built on columns shared to them, found before their access goes; once
 * it is gone, deleteDepViewsOnRevokeColAccess deletes them with the views that depend on them.
 */
public class RevokeColumnAccessCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(RevokeColumnAccessCommonUtil.class.getName());

	private final Long dbId;
	private final List<Long> depViewIds;
	private final ZDBRequest req;

	public RevokeColumnAccessCommonUtil(Long dbId, List<Long> depViewIds, ZDBRequest req)
	{
		this.dbId = dbId;
		this.depViewIds = new ArrayList<>(depViewIds);
		this.req = req;
	}

	public List<Long> getDepViewIds()
	{
		return depViewIds;
	}

	public void deleteDepViewsOnRevokeColAccess() throws Exception
	{
		for (Long viewId : depViewIds)
		{
			LOGGER.log(Level.INFO, "Deleting view {0} of workspace {1}: its creator lost access to the columns it uses", new Object[] {viewId, dbId});
			ZDBMetaDataAPI.deleteView(viewId, true, req, true, false, true);
		}
		if (!depViewIds.isEmpty())
		{
			ZDBCacheAPI.setDBConfigModified(dbId, req);
		}
	}
}
