/*
 * Resolves zipcode criteria (role 5) directly from Redis, with no SQL involved. The zipcodes
 * themselves serve as the geo ids, so construction only maps each one to itself. getResultData
 * first assigns select-column indexes in the model's geo context. It then fetches stored zipcode
 * data for all criteria in one call and turns each JSON location into a row array laid out by
 * those indexes, keyed by zipcode.
 */
package com.adventnet.zoho.za.zrmaps.geocoder;

import com.adventnet.zoho.za.zrmaps.mapAPI.ZRGeocodingModel;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZAZRZipGeocoder extends ZAZRGeocoder implements ZRGeoRedisConstants {

	public ZAZRZipGeocoder(int role, JSONArray jo) throws JSONException, Exception {
		super(role, jo);
		updateGeoIdDet();
	}

	private void updateGeoIdDet() throws Exception{
		// crit_GeoIds is the same list object as critList, not a copy.
		crit_GeoIds = critList;
		for (String crit : critList) {
			if(crit!=null && !"".equals(crit.trim())){
				if(!critVsGeoIDMap.containsKey(crit)){
					critVsGeoIDMap.put(crit, new HashSet());
				}
				critVsGeoIDMap.get(crit).add(crit);
			}
		}
	}
	
	@Override
	public String getTableName() {
		// No table backs this role, so the name is null.
		return null;
	}
	
	@Override
	public Map<Object, List<Object[]>> getResultData(ZRGeocodingModel gqm) throws Exception{
		Map<Object, List<Object[]>> rsltMap	= new HashMap<Object, List<Object[]>>(); 
		List<String> critLst				= getCritList();
		// Read by position: entry i is the data for critLst.get(i).
		List<String> rsltLst				= ZRMapRedisUtil.geoHmgetZipcodeData(critLst);
		Set<ZAZRGeocoder> tblLst			= gqm.getDepTblGcSet();
		updateSelColIdxDet(tblLst, gqm);
		Map<Object,Integer> selColIdx 		= gqm.getGeoCtx().getSelColIdx();
		for(int i=0;i<critLst.size();i++){
			String rsltVal = rsltLst.get(i);
			// Zipcodes with no stored data are left out of the map rather than mapped to an empty
			// list.
			if(rsltVal!=null && !rsltVal.trim().isEmpty()){
				String[] locations	= StringUtils.split(rsltVal, JEDIS_GEO_SEPERATOR);
				List objLst			= new ArrayList();
				for(String loc : locations ){
					// Row width equals the number of indexed columns, so the indexes set in
					// updateSelColIdxDet must run 0..n-1 without gaps.
					Object[] rsltArr = new Object[selColIdx.keySet().size()];
					JSONObject zipcodeLocRslt = new JSONObject(loc);
					for(Object selCol : selColIdx.keySet()){
						// Default columns are parsed as double and every other column as long. A
						// missing key makes getString throw JSONException.
						if(ZRGeocodingConstants.DEF_SELCOLS.contains(selCol))		
							rsltArr[selColIdx.get(selCol)] = Double.parseDouble( zipcodeLocRslt.getString(selCol.toString()) );
						else			
							rsltArr[selColIdx.get(selCol)] = Long.parseLong( zipcodeLocRslt.getString(selCol.toString()) );	
					}
					
					objLst.add(rsltArr);
				}
				rsltMap.put(critLst.get(i), objLst);
			}
		}
		return rsltMap;
	}
	
	private void updateSelColIdxDet(Set<ZAZRGeocoder> tblGcLst,ZRGeocodingModel gqm) {
		int i = 0;
		for (String colName : ZRGeocodingConstants.DEF_SELCOLS) {
			gqm.getGeoCtx().updateSelColIdx(colName,i++);
		}
		Boolean countryColInvolved = false;
		for (ZAZRGeocoder gc : tblGcLst) {
			if(!countryColInvolved)countryColInvolved = gc.getRole() == 1;
			String selCol = gc.getDefCritCol();
			gqm.getGeoCtx().updateSelColIdx(selCol, i++); 
		}
		// Unlike the SQL path, the country geo-id column is added whenever no dependent table is
		// country-level, whatever the base role depends on.
		if(!countryColInvolved){
			gqm.getGeoCtx().updateSelColIdx(ZRGeocodingConstants.GEOROLEVSGEOIDCOLNAME.get(1), i++);
		}
		
	}
	
	
}
