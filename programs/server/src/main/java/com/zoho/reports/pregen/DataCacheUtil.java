package com.zoho.reports.pregen;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.reports.columnardb.ColDBAdapter;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The data caches' tables in the column store. A workspace's data caches are kept on one of the
 * controllers listed in coldb.datacache.adapter.controllerids: the one at the workspace id modulo
 * their count.
 */
public class DataCacheUtil
{
	private static final Logger LOGGER = Logger.getLogger(DataCacheUtil.class.getName());
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	public static Long getNodeIdFromControllerID(Long controllerId) throws Exception
	{
		return ColDBAdminUtil.getColDBNodeFromControllerID(controllerId);
	}

	/** Drops the data cache table(s) of the workspace on the node that keeps its data caches. */
	public static void deleteDCTable(String dcKeys, Long dbId) throws Exception
	{
		String ids = ZDBGlobalSettings.get("coldb.datacache.adapter.controllerids");
		if (ids == null || ids.trim().isEmpty())
		{
			LOGGER.log(Level.INFO, "No data cache controllers set; data cache {0} of {1} not dropped", new Object[] {dcKeys, dbId});
			return;
		}
		String[] controllers = ids.split(",");
		Long nodeId = getNodeIdFromControllerID(Long.parseLong(controllers[(int) (dbId % controllers.length)].trim()));
		String ip = ColDBAdminUtil.getColDBIPfromNodeId(nodeId.intValue());
		deleteDCTable(dcKeys, dbId, ColDBAdminUtil.getColDBAdapter(ip, dbId, true, null, ColDBAdapter.getVWQueryKillTime()));
	}

	/** Drops the data cache tables named by the keys: one key, or several as a list "[k1, k2]". */
	public static void deleteDCTable(String dcKeys, Long dbId, ColDBAdapter adapter) throws Exception
	{
		String keys = dcKeys.trim();
		if (keys.startsWith("[") && keys.endsWith("]"))
		{
			keys = keys.substring(1, keys.length() - 1);
		}
		for (String key : keys.split(","))
		{
			key = key.trim();
			if (key.isEmpty())
			{
				continue;
			}
			if (!TABLE_NAME.matcher(key).matches())
			{
				LOGGER.log(Level.WARNING, "Not a data cache table name : {0}", key);
				continue;
			}
			SQLQueryAPI.executeUpdate("DROP TABLE IF EXISTS " + key, adapter);
			LOGGER.log(Level.INFO, "Dropped data cache {0} of workspace {1}", new Object[] {key, dbId});
		}
	}
}
