/*
 * Base for role-specific geocoders: it holds the role and the raw criteria array, normalises the
 * criteria in the constructor, and exposes the resolved geo ids and the criterion-to-ids map that
 * subclasses fill in their own constructors. The base constructor runs first, so critList is ready
 * before a subclass does its lookup.
 */
package com.adventnet.zoho.za.zrmaps.geocoder;

import com.adventnet.zoho.za.zrmaps.mapAPI.ZRGeocodingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ZAZRGeocoder {
	
	public HashMap<String,Object[]> geoDet_Map	= new HashMap<String,Object[]>();
	protected int role;
	protected Set<String> critAsSet;
	protected List<String> critList;
	protected Boolean containNulls = false;	
	protected JSONArray crit;
	/**
	 * Keys are normalised criteria. Values hold the geo ids each criterion resolved to: Long for
	 * administrative roles, and the criterion itself for zipcodes.
	 */
	protected HashMap<String,Set> critVsGeoIDMap	= new HashMap<String,Set>();
	protected List<String> crit_GeoIds = null;
	
	public ZAZRGeocoder(int role , JSONArray crit) throws JSONException, Exception {
		this.role = role;
		this.crit = crit;
		initialize();
	}
	
	private void initialize() throws JSONException, Exception{
		critAsSet = new HashSet<String>();
		if(crit != null){
			for(int i=0;i<crit.length();i++){	
				if(!crit.isNull(i)){
					// Values are lowercased and trimmed, so " Paris" and "PARIS" collapse into one
					// entry. JSON nulls are skipped without setting containNulls, while "--NULL--"
					// or blank strings do set it.
					String location = crit.getString(i).toLowerCase().trim();
					if(!location.equalsIgnoreCase("--NULL--") && !location.equals("")){
						critAsSet.add(location);
					}
					else{
						containNulls = true;
					}
				}
			}
		}
		// critList follows HashSet iteration order, not input order. Positional lookups in
		// subclasses line up with this list, not with the input array.
		critList = new ArrayList<String>(critAsSet);
	}
	
	public List<String> getGeonameIdsForCrit() throws Exception{
		return crit_GeoIds;
	}
	
	public Map<String,Set> getCritGeoIDMap() throws Exception{
		return critVsGeoIDMap;
	}
	
	public abstract String getTableName();
	public abstract Map<Object,List<Object[]>> getResultData(ZRGeocodingModel gqm) throws Exception;
	
	public Boolean containNull(){
		return containNulls;
	}
	public Set<String> getCrit(){
		return critAsSet;
	}
	
	public List<String> getCritList(){
		return critList;
	}
	
	public int getRole(){
		return role;
	}
	
	public String getDefCritCol(){
		return ZRGeocodingConstants.GEOROLEVSGEOIDCOLNAME.get(role);
		
	}
	
}
