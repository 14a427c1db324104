package com.zoho.reports.columnardb;

import com.zoho.reports.framework.query.SQLQueryAPI;

/**
 * Administrative changes of the column store: its controllers, grids and node mappings, and
 * taking a database out of it.
 */
public class ColDBAdminActions
{
	/**
	 * Runs the insert queryNames[1] when the select queryNames[0] finds no row for the values, in
	 * the column store's meta data; else gives errorMsg.
	 */
	public static String addNewControllerOrGridOrNodeMapping(Object[][] data, String[] queryNames, String errorMsg) throws Exception
	{
		String selQry = SQLQueryAPI.getSQLString(queryNames[0], data);
		Object existing = SQLQueryAPI.getFirstValue(selQry, ColDBAdminUtil.getColDBControllerMetaAdapter());
		if (existing != null)
		{
			return errorMsg;
		}
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString(queryNames[1], data), ColDBAdminUtil.getColDBControllerMetaAdapter());
		return "Added Successfully :";
	}

	/** Takes the database out of the column store: its sync, its change capture and its configuration. */
	public static void removeDBFromColStore(Long dbId, Long zuId) throws Exception
	{
		ColDBAdminUtil.stopVWSync(dbId, zuId);
		ColDBAdminUtil.dropTriggersAndCDCTablesForDB(zuId, dbId);
		ColDBAdminUtil.removeVWDBUserAloneDatabase(dbId, zuId);
	}
}
