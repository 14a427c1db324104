/*
 * Resolves administrative-level location criteria (roles 0–4 and 8, per the factory) to geo ids
 * and builds SQL aggregation queries over them. The base constructor normalises the criteria
 * first, then a Redis lookup by role fills crit_GeoIds and critVsGeoIDMap. getResultData calls
 * genQuery. genQuery writes the SELECT list and records each column's index in the model's geo
 * context, emits one query per batch of base-table ids, narrows each batch by the other involved
 * tables' ids, and appends GROUP BY. ZRGeoQueryAPI then runs the queries and keys the rows on the
 * base role's geo-id column.
 */
package com.adventnet.zoho.za.zrmaps.geocoder;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRGeoQueryAPI;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRGeocodingModel;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ZAZRAdmRoleGeocoder extends ZAZRGeocoder implements ZRGeocodingConstants, ZRGeoRedisConstants{
	
	public ZAZRAdmRoleGeocoder(int role,JSONArray jo) throws JSONException, Exception {
		super(role, jo);
		updateGeoIdDet();
	}

	private void updateGeoIdDet() throws Exception{
		crit_GeoIds = new ArrayList<String>();
		// The returned list is read by position: entry i belongs to critList.get(i). Null or blank
		// entries mean the criterion resolved to nothing, and they are skipped.
		List<String> geoIdsLst = ZRMapRedisUtil.geoHmgetByRole(critList, role);
		for(int i = 0 ; i<geoIdsLst.size();i++){
			String value = geoIdsLst.get(i);
			if(value!=null && !"".equals(value.trim())){
				// One entry may hold several ids joined by the separator. For example, "12$$$$34"
				// for "springfield" adds "12" and "34" to crit_GeoIds, once each and in first-seen
				// order, and maps springfield to {12L, 34L}.
				String[] geoDets = StringUtils.split(value, JEDIS_GEO_SEPERATOR);
				for (String geoInfo : geoDets) {
					if(!crit_GeoIds.contains(geoInfo))
						crit_GeoIds.add(geoInfo);
					String key = critList.get(i);
					if(!critVsGeoIDMap.containsKey(key)){
						critVsGeoIDMap.put(key, new HashSet());
					}
					// Ids are kept as Long here but as String in crit_GeoIds. A non-numeric piece
					// throws NumberFormatException and aborts construction.
					critVsGeoIDMap.get(key).add(Long.parseLong(geoInfo));
				}
			}
		}
	}


	@Override
	public String getTableName() {
		return ZRGeocodingConstants.GEOROLEVSTABLENAMEMAP.get(role);
	}

	public List<String> genQuery(ZRGeocodingModel gqm) throws Exception { 
		Set<ZAZRGeocoder> tblLst		= gqm.getInvlTblSet(); 
		ZAZRGeocoder baseColGc			= gqm.getBaseTblGc();
		StringBuilder selColStr			= new StringBuilder("");
		StringBuilder groupColStr		= new StringBuilder("");
		updateSelColsDet(selColStr, groupColStr, gqm,tblLst );
		List<String> queries			= new ArrayList<String>();
		StringBuilder queryStr			= new StringBuilder("SELECT ").append(selColStr.toString()).append (" FROM ").append(baseColGc.getTableName());
		// Each batch gets its own copy of this prefix plus a WHERE on the base table's ids. With
		// no base ids there are no batches, and an empty list is returned.
		List<StringBuilder> sbqueries	= updateQueriesWithCrit(baseColGc,queryStr);
		for (StringBuilder sb : sbqueries) {
			for (ZAZRGeocoder gc : tblLst ) {
				// The base table is already filtered by the WHERE clause. A table whose criteria
				// included a null marker is not narrowed at all.
				if(baseColGc.getRole() == gc.getRole() || gc.containNull())
					continue;
				List<String> critGeoIds = gc.getGeonameIdsForCrit();
				appendAdtnlCritDet(sb, gc, critGeoIds);
			}
			// PostgreSQL builds group by the full select list, which may end with the country
			// geo-id column. Other builds use the list that was copied before that column was
			// added.
			sb.append(" GROUP BY ").append(ZDBGeneralUtil.isPGBuild() ? selColStr.toString() : groupColStr.toString() );
			queries.add(sb.toString()); 
		}
		return queries;
	}

	@Override
	public Map<Object,List<Object[]>> getResultData(ZRGeocodingModel gqm) throws Exception {
		List<String> queries = genQuery(gqm);
		// Rows are keyed by the value at the select index of the base role's geo-id column.
		return ZRGeoQueryAPI.getResultAsMapOfListArray(queries, gqm.getGeoCtx().getSelColIdx().get(GEOROLEVSGEOIDCOLNAME.get(gqm.getGeoCtx().getBaseColRole())));
	}

	private void appendAdtnlCritDet(StringBuilder critb, ZAZRGeocoder gc, List<String> critLst) throws JSONException {
		// An empty list appends nothing, so that column is left unfiltered rather than given an
		// empty IN ().
		if(critLst.isEmpty()) return;
		String crit = toInListValues(gc.getRole(), critLst);
		String colName = gc.getDefCritCol();
		critb.append(" AND ").append(colName).append(" IN (").append(crit).append(")");	
	}

	private List<StringBuilder> updateQueriesWithCrit(ZAZRGeocoder baseColGc,StringBuilder queryStr) throws Exception {
		List<StringBuilder> queries = new ArrayList<StringBuilder>();
		List<String> critGeoIds = baseColGc.getGeonameIdsForCrit();
		// split the IN criteria into batches of 200 ids per query
		for (int i = 0 ; i < critGeoIds.size();i = i + 200){
			StringBuilder query = new StringBuilder(queryStr);
			// For 450 ids this yields three queries, covering indexes 0–199, 200–399 and 400–449.
			List<String> sub = critGeoIds.subList(i, Math.min(critGeoIds.size(),i+200));
			String crit = toInListValues(baseColGc.getRole(), sub);
			query.append(" WHERE ").append(baseColGc.getDefCritCol()).append(" IN (").append(crit).append(")");	
			queries.add(query);
		}
		return queries;
	}

	private static String toInListValues(int role, List<String> ids) {
		// Ids for non-zip roles are joined bare, e.g. 12,34. Zip values (role 5) become
		// '10001','02134': single quotes are doubled and, on non-PostgreSQL builds, backslashes
		// are doubled first.
		if(role != 5) return StringUtils.join(ids, ",");
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if(sb.length() > 0) sb.append(",");
			String val = ZDBGeneralUtil.isPGBuild() ? id : id.replace("\\", "\\\\");
			sb.append("'").append(val.replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	private void updateSelColsDet(StringBuilder selColStr, StringBuilder grpColStr, ZRGeocodingModel gm,Set<ZAZRGeocoder> tblGcLst) {
		int i = 0;
		Integer baseGeorole = gm.getBaseTblGc().getRole();
		// Indexes follow append order: default columns from 0, then one criterion column per
		// involved table. getResultData uses these indexes to find its key column.
		for (String colName : DEF_SELCOLS) {
			appendSelColsDet(gm, colName, selColStr,i++);
		}
		Boolean countryColInvolved = false;
		for (ZAZRGeocoder gc : tblGcLst) {
			String selCol = gc.getDefCritCol();
			if(!countryColInvolved)countryColInvolved = gc.getRole() == 1;
				appendSelColsDet(gm, selCol, selColStr,i++); 
		}
		// The group list is copied before the optional country column, so that column appears only
		// in the select list.
		grpColStr.append(selColStr.toString());
		// The country geo-id column (role 1) is added when the base role depends on country and no
		// involved table is already country-level.
		if(GEOROLEVSDEPROLEDET.get(baseGeorole).contains(1) && !countryColInvolved){
			appendSelColsDet(gm, ZRGeocodingConstants.GEOROLEVSGEOIDCOLNAME.get(1), selColStr,i++); 
		}
	} 

	private void appendSelColsDet(ZRGeocodingModel gqm,String selCol,StringBuilder selColStr,Integer colIdx) {
		// A separator is added only once the builder has content, so the first column gets none.
		if(selColStr.length()>1)selColStr.append(" , ");
		selColStr.append(selCol);
		gqm.getGeoCtx().updateSelColIdx(selCol,colIdx);
	}
}
