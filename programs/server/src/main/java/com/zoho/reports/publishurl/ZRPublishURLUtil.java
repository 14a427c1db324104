package com.zoho.reports.publishurl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** The URL parameters chosen in a view's publish settings, stored per view (ZRPublishURL). */
public class ZRPublishURLUtil
{
	private static final String TABLE = "ZRPublishURL";

	/** Stores the view's parameters (a JSON object's text), replacing any stored before. */
	public static void saveURLdata(long objId, String params) throws Exception
	{
		DataObject dobj = DataAccess.get(TABLE, criteria(objId));
		Row row = dobj.getRow(TABLE);
		if (row == null)
		{
			row = new Row(TABLE);
			row.set("OBJID", objId);
			row.set("PARAMS", params);
			dobj.addRow(row);
			DataAccess.add(dobj);
		}
		else
		{
			row.set("PARAMS", params);
			dobj.updateRow(row);
			DataAccess.update(dobj);
		}
	}

	/** {"OBJID": the view, "PARAMS": its stored parameters, "{}" when none are stored}. */
	public static JSONObject getURLdata(long objId) throws Exception
	{
		Row row = DataAccess.get(TABLE, criteria(objId)).getRow(TABLE);
		JSONObject data = new JSONObject();
		data.put("OBJID", objId);
		data.put("PARAMS", row == null || row.get("PARAMS") == null ? "{}" : (String) row.get("PARAMS"));
		return data;
	}

	private static Criteria criteria(long objId)
	{
		return new Criteria(Column.getColumn(TABLE, "OBJID"), objId, QueryConstants.EQUAL);
	}
}
