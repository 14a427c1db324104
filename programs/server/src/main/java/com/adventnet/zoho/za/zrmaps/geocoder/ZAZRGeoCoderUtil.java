/*
 * Picks the geocoder for a role: administrative roles 0–4 and 8 share one implementation, role 5
 * uses zipcodes, and any other role yields null.
 */
package com.adventnet.zoho.za.zrmaps.geocoder;

import org.json.JSONArray;

public class ZAZRGeoCoderUtil implements ZRGeocodingConstants{

	public static ZAZRGeocoder getGeoCoder(Integer role, JSONArray crit) throws Exception{
		ZAZRGeocoder gc;
		switch(role){
			case 0 : case 1 : case 2: case 3: case 4 : case 8 : gc = new ZAZRAdmRoleGeocoder(role, crit); break;
			case 5 :	gc = new ZAZRZipGeocoder(role, crit);break;
			default : gc = null;break;
		}
		return gc;
	}
}
