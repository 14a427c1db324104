package com.adventnet.zoho.za.zrmaps.geocoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the maps of ZRGeocodingConstants and ZRGeoRedisConstants: by geo role the tables,
 * columns and Redis hashes of the geo data.
 */
final class ZRGeocodingConstUtil
{
	private static final int[] ADM_ROLES = { 0, 1, 2, 3, 4, 5, 8 };
	private static final String[] ROLE_NAMES = { "continent", "country", "stateprovince", "county", "city", "zipcode", "latitude", "longitude", "airport" };
	private static final String[] POLY_NAMES = { "continent", "country", "stateprovince", "county", "city" };

	private ZRGeocodingConstUtil()
	{
	}

	static Map<Integer, String> initRoleDispNameMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		for (int role = 0; role < ROLE_NAMES.length; role++)
		{
			m.put(role, "zrpt.geo.role." + ROLE_NAMES[role]);
		}
		return Collections.unmodifiableMap(m);
	}

	static Map<Integer, String> initRoleTableMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		for (int role : ADM_ROLES)
		{
			m.put(role, "zrgeo" + ROLE_NAMES[role]);
		}
		return Collections.unmodifiableMap(m);
	}

	static Map<Integer, String> initRoleGeoIdColMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(0, "continentgeonameid");
		m.put(1, "countrygeonameid");
		m.put(2, "stategeonameid");
		m.put(3, "countygeonameid");
		m.put(4, "citygeonameid");
		m.put(5, "zipcode");
		m.put(8, "airportgeonameid");
		return Collections.unmodifiableMap(m);
	}

	static Map<Integer, List<Integer>> initDepRoleMap()
	{
		Map<Integer, List<Integer>> m = new LinkedHashMap<>();
		m.put(0, Collections.<Integer>emptyList());
		m.put(1, Arrays.asList(0));
		m.put(2, Arrays.asList(0, 1));
		m.put(3, Arrays.asList(0, 1, 2));
		m.put(4, Arrays.asList(0, 1, 2));
		m.put(5, Arrays.asList(1));
		m.put(8, Arrays.asList(0, 1));
		return Collections.unmodifiableMap(m);
	}

	static List<String> initDefSelCols()
	{
		return Collections.unmodifiableList(Arrays.asList("latitude", "longitude"));
	}

	static Map<Integer, String> initRolePolyTableMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		for (int role = 0; role < POLY_NAMES.length; role++)
		{
			m.put(role, "zrgeopoly" + POLY_NAMES[role]);
		}
		return Collections.unmodifiableMap(m);
	}

	static Map<String, String[]> initPolyColsMap()
	{
		Map<String, String[]> m = new LinkedHashMap<>();
		Map<Integer, String> idCols = initRoleGeoIdColMap();
		for (int role = 0; role < POLY_NAMES.length; role++)
		{
			m.put("zrgeopoly" + POLY_NAMES[role], new String[] { idCols.get(role), "polygon" });
		}
		return Collections.unmodifiableMap(m);
	}

	static List<String> initVariants()
	{
		return Collections.unmodifiableList(Arrays.asList("DEF", "IND", "CHN"));
	}

	static Map<Integer, String> initJedisRoleMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(0, ZRGeoRedisConstants.JEDIS_CONTINENT_MAP);
		m.put(1, ZRGeoRedisConstants.JEDIS_COUNTRY_MAP);
		m.put(2, ZRGeoRedisConstants.JEDIS_STATEPROV_MAP);
		m.put(3, ZRGeoRedisConstants.JEDIS_COUNTY_MAP);
		m.put(4, ZRGeoRedisConstants.JEDIS_CITY_MAP);
		m.put(5, ZRGeoRedisConstants.JEDIS_ZIPCODE_MAP);
		m.put(8, ZRGeoRedisConstants.JEDIS_AIRPORT_MAP);
		return Collections.unmodifiableMap(m);
	}

	private static Map<String, String> polyTableMap(String country, String state)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("zrgeopolycontinent", ZRGeoRedisConstants.JEDIS_POLY_CONTINENT_MAP);
		m.put("zrgeopolycountry", country);
		m.put("zrgeopolystateprovince", state);
		m.put("zrgeopolycounty", ZRGeoRedisConstants.JEDIS_POLY_COUNTY_MAP);
		m.put("zrgeopolycity", ZRGeoRedisConstants.JEDIS_POLY_CITY_MAP);
		return Collections.unmodifiableMap(m);
	}

	static Map<String, String> initJedisPolyTblNameMapDef()
	{
		return polyTableMap(ZRGeoRedisConstants.JEDIS_POLY_COUNTRY_MAP, ZRGeoRedisConstants.JEDIS_POLY_STATEPROV_MAP);
	}

	static Map<String, String> initJedisPolyTblNameMapInd()
	{
		return polyTableMap(ZRGeoRedisConstants.JEDIS_POLY_COUNTRY_IND_MAP, ZRGeoRedisConstants.JEDIS_POLY_STATEPROV_IND_MAP);
	}

	static Map<String, String> initJedisPolyTblNameMapChn()
	{
		return polyTableMap(ZRGeoRedisConstants.JEDIS_POLY_COUNTRY_CHN_MAP, ZRGeoRedisConstants.JEDIS_POLY_STATEPROV_CHN_MAP);
	}

	static Map<String, Map<String, String>> initJedisPolyTblMapByVariance()
	{
		Map<String, Map<String, String>> m = new LinkedHashMap<>();
		m.put("DEF", initJedisPolyTblNameMapDef());
		m.put("IND", initJedisPolyTblNameMapInd());
		m.put("CHN", initJedisPolyTblNameMapChn());
		return Collections.unmodifiableMap(m);
	}

	/** The table whose rows (name, geo ids) fill each role's Redis hash. */
	static Map<Integer, String> initGeoRoleVSRedisDump()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		for (int role : ADM_ROLES)
		{
			m.put(role, "zrgeoredisdump" + ROLE_NAMES[role]);
		}
		return Collections.unmodifiableMap(m);
	}

	static Map<Integer, String> initJedisUnknownLocDetMap()
	{
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(0, ZRGeoRedisConstants.JEDIS_UNKNOWN_CONTINENTS);
		m.put(1, ZRGeoRedisConstants.JEDIS_UNKNOWN_COUNTRYS);
		m.put(2, ZRGeoRedisConstants.JEDIS_UNKNOWN_STATEPROVS);
		m.put(3, ZRGeoRedisConstants.JEDIS_UNKNOWN_COUNTIES);
		m.put(4, ZRGeoRedisConstants.JEDIS_UNKNOWN_CITIES);
		m.put(5, ZRGeoRedisConstants.JEDIS_UNKNOWN_ZIPCODES);
		m.put(8, ZRGeoRedisConstants.JEDIS_UNKNOWN_AIRPORT);
		return Collections.unmodifiableMap(m);
	}
}
