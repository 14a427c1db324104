package com.zoho.reports.connector.zohobooks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.reports.connector.ConnectorUtil;

/**
 * The Books connector's handling of the files the Books service pushes: the last data file of each
 * module (ZRZBooksModConnInfo) and the files of deleted records of each connector (ZRZBooksDelFileInfo).
 */
public class ZRZBooksUtil
{
	/** The module status for a notice of pushed data of the mode. */
	public static long getStatusByMode(String mode)
	{
		return ConnectorUtil.getModStatusByMode(mode);
	}

	/** Records the module's newest data file, replacing the one before. */
	public static void updateZBooksModConnInfo(long connModInfoId, long fileId) throws Exception
	{
		String table = "ZRZBooksModConnInfo";
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, "CONNMODINFOID"), connModInfoId, QueryConstants.EQUAL));
		Row row = dobj.getRow(table);
		if (row == null)
		{
			row = new Row(table);
			row.set("CONNMODINFOID", connModInfoId);
			row.set("FILEID", fileId);
			dobj.addRow(row);
		}
		else
		{
			row.set("FILEID", fileId);
			dobj.updateRow(row);
		}
		DataAccess.update(dobj);
	}

	/** Records a file of the connector's deleted records, with when it came. */
	public static void updateDelFileInfo(long connDBInfoId, long fileId) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row("ZRZBooksDelFileInfo");
		row.set("CONNDBINFOID", connDBInfoId);
		row.set("FILEID", fileId);
		row.set("RECEIVEDTIME", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccess.add(dobj);
	}
}
