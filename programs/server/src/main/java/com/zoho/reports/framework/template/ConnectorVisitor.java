package com.zoho.reports.framework.template;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds, in the workspace a template is copied into, the view or table that stands for a
 * template object of the same name. Views a connector made carry the data source's name as a
 * suffix, so the suffix set here is tried first.
 */
public class ConnectorVisitor
{
	protected final ZDBRequest req;
	protected final Long dbId;
	protected final Long connDBInfoId;
	/** The destination workspace's views, by name. */
	protected final Map<String, Long> destdbMap = new HashMap<String, Long>();
	private String suffix = "";
	private String folderSuffix = "";

	public ConnectorVisitor(ZDBRequest req, Long dbId, Long connDBInfoId) throws Exception
	{
		this.req = req;
		this.dbId = dbId;
		this.connDBInfoId = connDBInfoId;
		String sql = SQLQueryAPI.getSQLString("ZRGetViewsOfDB", new Object[][] {{"DBID", dbId}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			destdbMap.put((String) row[0], ((Number) row[1]).longValue());
		}
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix == null ? "" : suffix;
	}

	/** The suffix that the copies' names take (the data source's name). */
	public String getSuffix()
	{
		return suffix;
	}

	public void setFolderSuffix(String folderSuffix)
	{
		this.folderSuffix = folderSuffix == null ? "" : folderSuffix;
	}

	/** The graph of the destination workspace's tables. */
	public ZRGraphModel getRelModel() throws Exception
	{
		return ZRGraphUtil.getGraphModel(dbId, req);
	}

	/** The destination view with the object's name and the suffix, else with its name alone. */
	public Long getObjectIdForName(TempDBIdNameHolder objHolder)
	{
		Long objId = destdbMap.get(objHolder.getName() + suffix);
		return objId != null ? objId : destdbMap.get(objHolder.getName());
	}

	public Long getViewObjId(TempDBIdNameHolder objHolder)
	{
		return getObjectIdForName(objHolder);
	}

	public boolean hasView(TempDBIdNameHolder objHolder)
	{
		return getObjectIdForName(objHolder) != null;
	}

	/** The details {table name, table id, display name, object id} of the destination table for the object. */
	public Object[] getTableDetails(TempDBIdNameHolder objHolder) throws Exception
	{
		ZRGraphModel model = getRelModel();
		Object[] det = model.getTabDetByDispName(objHolder.getName() + suffix);
		return det != null ? det : model.getTabDetByDispName(objHolder.getName());
	}
}
