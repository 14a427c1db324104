package com.adventnet.zoho.za.zrmaps.geocoder;

import java.util.List;
import java.util.Map;

/**
 * Geo roles of columns and the geo data tables behind them. A role is 0 continent, 1 country,
 * 2 state or province, 3 county, 4 city, 5 zip code, 6 latitude, 7 longitude, 8 airport.
 */
public interface ZRGeocodingConstants
{
	/** The context key of the message that a geo hierarchy was changed to fit the map. */
	String ZACS_GEOHIERARCHY_MSG = "ZACS_GEOHIERARCHY_MSG";

	/** The message key of each role's name. */
	Map<Integer, String> GEOROLEDISPNAMEMAP = ZRGeocodingConstUtil.initRoleDispNameMap();

	/** The table of the places of each role that is geocoded by name. */
	Map<Integer, String> GEOROLEVSTABLENAMEMAP = ZRGeocodingConstUtil.initRoleTableMap();

	/** The column that holds the geo id of each role, in its own table and in the tables below it. */
	Map<Integer, String> GEOROLEVSGEOIDCOLNAME = ZRGeocodingConstUtil.initRoleGeoIdColMap();

	/** The roles above each role, whose geo ids its table also holds. */
	Map<Integer, List<Integer>> GEOROLEVSDEPROLEDET = ZRGeocodingConstUtil.initDepRoleMap();

	/** The columns every geocoding query selects first. */
	List<String> DEF_SELCOLS = ZRGeocodingConstUtil.initDefSelCols();

	/** The table of the shapes of each role that has them. */
	Map<Integer, String> GEOROLEVSPOLYTABLENAMEMAP = ZRGeocodingConstUtil.initRolePolyTableMap();

	/** The columns read from each shape table: the geo id, then the shape. */
	Map<String, String[]> GEODUMPPOLYGON_COLSLIST = ZRGeocodingConstUtil.initPolyColsMap();

	/** The regional variants of country and state shapes: the default, India's and China's. */
	List<String> VARIANTS_LIST = ZRGeocodingConstUtil.initVariants();
}
