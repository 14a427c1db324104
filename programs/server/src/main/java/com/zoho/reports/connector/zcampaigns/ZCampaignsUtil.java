package com.zoho.reports.connector.zcampaigns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The Campaigns connector's modules: the file each module's last import came from (ZCampaignsModInfo). */
public class ZCampaignsUtil
{
	private static final String TABLE = "ZCampaignsModInfo";

	/** Records the file id that Campaigns reported for the module's import, replacing the one before. */
	public static void updZCampaignsModDFSId(long connModInfoId, long dfsId) throws Exception
	{
		DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CONNMODINFOID"), connModInfoId, QueryConstants.EQUAL));
		Row row = dobj.getRow(TABLE);
		if (row == null)
		{
			row = new Row(TABLE);
			row.set("CONNMODINFOID", connModInfoId);
			row.set("DFSID", dfsId);
			dobj.addRow(row);
		}
		else
		{
			row.set("DFSID", dfsId);
			dobj.updateRow(row);
		}
		DataAccess.update(dobj);
	}
}
