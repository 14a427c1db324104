// Stand-in for the maker's message-server data wrapper: reads its text form, taken here to be JSON, into ArrayList/Hashtable.
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper
{
	/** Reads a wrapped message: arrays become ArrayList, objects Hashtable (null members left out), the rest as parsed. */
	public static Object getObject(String data)
	{
		return convert(new JSONTokener(data).nextValue());
	}

	private static Object convert(Object value)
	{
		if(value instanceof JSONArray) {
			ArrayList list=new ArrayList();
			for(Object item : (JSONArray)value) {
				list.add(convert(item));
			}
			return list;
		}
		if(value instanceof JSONObject) {
			JSONObject obj=(JSONObject)value;
			Hashtable table=new Hashtable();
			for(String key : obj.keySet()) {
				if(!obj.isNull(key)) {
					table.put(key,convert(obj.get(key)));
				}
			}
			return table;
		}
		return value==JSONObject.NULL ? null : value;
	}
}
