package com.zoho.reports.analytics.visualization.chart.components;

import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart JSON of a map chart, and the locations of its base geo column that cannot be placed on
 * the map: those with no value, those listed as invalid, and those neither geocoded for the
 * column's geo role nor given as the table's own (custom) locations.
 */
public class JSMapChartComponent extends JSChartComponent
{
	public JSMapChartComponent()
	{
		super(false);
	}

	protected JSMapChartComponent(boolean multiY)
	{
		super(multiY);
	}

	@Override
	public JSONObject getUnidentifiedLocDet() throws Exception
	{
		Object[] geoColDet = ZRMapUtil.getBaseGeoColDet(ctx);
		Long colId = (Long) geoColDet[0];
		Long tblObjId = (Long) geoColDet[1];
		Integer geoRole = (Integer) geoColDet[2];
		int geoIdx = ctx.getBaseGeoColIdx();
		Map<String, Object[]> customLocs = ZRMapUtil.getCustomGeoLocsOfTblByRole(tblObjId, geoRole, ctx.getZDBRequest());
		Set<String> unknown = new LinkedHashSet<String>();
		List<String> toGeocode = new ArrayList<String>();
		for (Object[] row : ctx.getDataProvider().getDataList())
		{
			Object loc = geoIdx < 0 ? null : row[geoIdx];
			String name = loc == null ? "" : loc.toString().trim();
			if (name.isEmpty() || ZRMapUtil.isInvalidGeo(name.toLowerCase()))
			{
				unknown.add(name);
			}
			else if (!customLocs.containsKey(name.toLowerCase()) && !toGeocode.contains(name))
			{
				toGeocode.add(name);
			}
		}
		if (!toGeocode.isEmpty())
		{
			List<String> keys = new ArrayList<String>();
			for (String name : toGeocode)
			{
				keys.add(name.toLowerCase());
			}
			List<String> geoIds = ZRMapRedisUtil.getGeoIdsByRole(ZRMapRedisUtil.geoHmget(keys), geoRole);
			for (int i = 0; i < toGeocode.size(); i++)
			{
				String geoId = geoIds.get(i);
				if (geoId == null || geoId.isEmpty())
				{
					unknown.add(toGeocode.get(i));
				}
			}
		}
		JSONObject locDet = new JSONObject();
		locDet.put("COLID", colId);
		locDet.put("TABLEOBJID", tblObjId);
		locDet.put("GEOROLE", geoRole);
		locDet.put("UNKNOWNLOCS", new JSONArray(unknown));
		return locDet;
	}
}
