/*
 * Shared key names for the Redis structures behind geocoding: hashes per location level, status
 * keys, country and state lookups, unknown-location stats, and polygon hashes with India- and
 * China-specific variants. Both geocoders split multi-valued Redis entries on JEDIS_GEO_SEPERATOR.
 * The role- and table-keyed maps are built by ZRGeocodingConstUtil calls, so every implementing
 * class shares the same instances.
 */
package com.adventnet.zoho.za.zrmaps.geocoder;

import java.util.Map;

public interface ZRGeoRedisConstants {

	/**
	 * StringUtils.split treats this string as a set of separator characters. Any run of '$'
	 * therefore ends a piece, and empty pieces are dropped.
	 */
	String JEDIS_GEO_SEPERATOR		= "$$$$";

	int JEDIS_GEOID_POS = 0;
	int JEDIS_ROLE_POS	= 1;
	
	String JEDIS_REDISHMAP_KEY			= "REDISGEOMAP";
	String JEDIS_DUMPSTAT_KEY			= "DATA_DUMPED"; 
	String JEDIS_POLY_DUMPSTAT_KEY		= "POLY_DATA_DUMPED";
	
	String JEDIS_UNKNOWN_LOC			= "REDISUNKNOWNLOC";
	
	String JEDIS_CONTINENT_MAP			= "REDISGEOCONTINENT";
	String JEDIS_COUNTRY_MAP			= "REDISGEOCOUNTRY";
	String JEDIS_STATEPROV_MAP			= "REDISGEOSTATEPROVINCE";
	String JEDIS_COUNTY_MAP				= "REDISGEOCOUNTY";
	String JEDIS_CITY_MAP				= "REDISGEOCITY";
	String JEDIS_AIRPORT_MAP			= "REDISGEOAIRPORT";
	String JEDIS_ZIPCODE_MAP			= "REDISGEOZIPCODE";
	
	//COUNTRY STRUCTURE
	String JEDIS_COUNTRYSET				= "REDISCOUNTRYSET";
	String JEDIS_COUNTRYGEOID_DETMAP	= "REDISCOUNTRYGEOIDDETMAP";
	String JEDIS_COUNTRYNAMEVS_DET		= "REDISCOUNTRYNAMEVSGEOIDMAP";
	String JEDIS_INVALIDLOC_VARIANT		= "REDISINVALID_LOC_VARIANT";
	
	String JEDIS_COUNTRYSTATENAMEMAP	= "REDISCOUNTRYSTATEMAP";
	String JEDIS_COUNTRYSTATEGEOIDMAP	= "REDISCOUNTRYSTATEGEOIDMAP";
	String JEDIS_COUNTRYSTATEDET		= "REDISCOUNTRYSTATEDET";
	
	//Stat Data
	String JEDIS_UNKNOWN_CONTINENTS 	= "UNKNOWNCONTINENT";
	String JEDIS_UNKNOWN_COUNTRYS		= "UNKNOWNCOUNTRY";
	String JEDIS_UNKNOWN_STATEPROVS		= "UNKNOWNSTATEPROVINCE";
	String JEDIS_UNKNOWN_COUNTIES		= "UNKNOWNCOUNTY";
	String JEDIS_UNKNOWN_CITIES			= "UNKNOWNCITY";
	String JEDIS_UNKNOWN_ZIPCODES		= "UNKNOWNZIPCODE";
	String JEDIS_UNKNOWN_AIRPORT		= "UNKNOWNAIRPORT";
	
	//POLYGON DATA
	String JEDIS_POLY_CONTINENT_MAP				= "REDISGEOPOLYCONTINENT";
	String JEDIS_POLY_COUNTRY_MAP				= "REDISGEOPOLYCOUNTRY";
	String JEDIS_POLY_COUNTRY_IND_MAP			= "REDISGEOPOLYCOUNTRY_IND";
	String JEDIS_POLY_COUNTRY_CHN_MAP			= "REDISGEOPOLYCOUNTRY_CHN";
	
	String JEDIS_POLY_STATEPROV_MAP				= "REDISGEOPOLYSTATEPROVINCE";
	String JEDIS_POLY_STATEPROV_IND_MAP			= "REDISGEOPOLYSTATEPROVINCE_IND";
	String JEDIS_POLY_STATEPROV_CHN_MAP			= "REDISGEOPOLYSTATEPROVINCE_CHN";
	
	String JEDIS_POLY_COUNTY_MAP				= "REDISGEOPOLYCOUNTY";
	String JEDIS_POLY_CITY_MAP					= "REDISGEOPOLYCITY";
	
	//Region specific based
	Map<Integer,String> GEOROLEVSJEDISMAPNAME 								= ZRGeocodingConstUtil.initJedisRoleMap();
	
	/**
	 * These fields are evaluated once, in declaration order, when the interface is first
	 * initialised. An exception in any init method leaves the interface unusable for the rest of
	 * the run.
	 */
	Map<String,String> GEOPOLYTBLVSJEDISMAPNAME_DEF							= ZRGeocodingConstUtil.initJedisPolyTblNameMapDef();
	Map<String,String> GEOPOLYTBLVSJEDISMAPNAME_IND							= ZRGeocodingConstUtil.initJedisPolyTblNameMapInd(); 
	Map<String,String> GEOPOLYTBLVSJEDISMAPNAME_CHN 						= ZRGeocodingConstUtil.initJedisPolyTblNameMapChn();
	
	Map<String,Map<String,String>> GEOPOLYTBLVSJEDISMAPBYVARIANCE			= ZRGeocodingConstUtil.initJedisPolyTblMapByVariance();
	
	//Utility
	Map<Integer,String> GEOROLEVSREDISDUMPCONST 							= ZRGeocodingConstUtil.initGeoRoleVSRedisDump();
	Map<Integer,String> JEDIS_UNKNOWN_LOCMAP 								= ZRGeocodingConstUtil.initJedisUnknownLocDetMap();
	
	int REDIS_GEOKEYS_FETCHCOUNT_LIMIT = 1000; 
}
