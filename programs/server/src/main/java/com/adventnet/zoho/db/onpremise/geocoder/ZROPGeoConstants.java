/*
 * Builds one shared JSON table that maps each of four geo data sets to the names used when loading
 * it: a load action, a change marker, and three names derived from the data-set key. The data-set
 * keys serve twice, as the top-level keys of GEODATA_PROPS and as prefixes of the derived names.
 * The inner entries are filed under the five ...KEY constants. GEODATA_PROPS is filled once, when
 * the interface is initialized, by calling getGeoDataProps.
 */
package com.adventnet.zoho.db.onpremise.geocoder;

import org.json.JSONObject;

/**
 * The {@code ZROPGeoConstants} contains the constants which are used to define the various unique geo construct keys
 *
 */
public interface ZROPGeoConstants {

    /**
     * Each of these four keys names a data set; changing one renames its entry in GEODATA_PROPS
     * and its derived populated, DB id and zip names together.
     */
    public static final String GEO_DATA_KEY = "geodata";
    public static final String GEO_REDIS_DATA_KEY = "geoRedisData";
    public static final String GEO_POLYGON_DATA_KEY = "geoPolygonData";
    public static final String GEO_ZIPCODE_DATA_KEY = "geoZipCodeData";

    // Values marking a geo database as changed for ZROP
    public static final String ZROP_GEODB_CHANGED = "ZROP_GeoDB_changed";
    public static final String ZROP_GEOREDISDB_CHANGED = "ZROP_GeoRedisSDB_changed";
    public static final String ZROP_GEOPOLYGONDB_CHANGED = "ZROP_GeoPolygonDB_changed";
    public static final String ZROP_GEOZIPCODEDB_CHANGED = "ZROP_GeoZipCodeDB_changed";

    /**
     * Inner keys present in every data-set entry, so a caller can read any of the five fields from
     * any entry.
     */
    public static final String ZDBACTION_KEY = "ZDBACTIONKEY";
    public static final String DBCHANGED_KEY = "DBCHANGEDKEY";
    public static final String DBPOPULATED_KEY = "DBPOPULATEDKEY";
    public static final String DBID_KEY = "DBIDKEY";
    public static final String DBZIP_KEY = "DBZIPKEY";

    /**
     * A single instance shared by every reader, so a put on it is visible to all of them, while
     * getGeoDataProps builds a separate copy on each call.
     */
    public static final JSONObject GEODATA_PROPS = getGeoDataProps();

    /**
     * Interface methods are implicitly public. Example: the geodata entry maps DBPOPULATED_KEY to
     * geodata_Populated, DBID_KEY to geodata_DBID and DBZIP_KEY to geodata.zip.
     */
    static JSONObject getGeoDataProps() {
        JSONObject geoProps = new JSONObject();
        JSONObject propsObject = new JSONObject();
        propsObject.put(ZROPGeoConstants.ZDBACTION_KEY, "LOADGEODBTABLESFORZROP");
        propsObject.put(ZROPGeoConstants.DBCHANGED_KEY, ZROPGeoConstants.ZROP_GEODB_CHANGED);
        propsObject.put(ZROPGeoConstants.DBPOPULATED_KEY, GEO_DATA_KEY + "_Populated");
        propsObject.put(ZROPGeoConstants.DBID_KEY, GEO_DATA_KEY + "_DBID");
        propsObject.put(ZROPGeoConstants.DBZIP_KEY, GEO_DATA_KEY + ".zip");
        geoProps.put(GEO_DATA_KEY, propsObject);

        // Each data set needs a new inner object, since geoProps keeps a reference to the previous
        // one and further puts on it would overwrite that entry's fields.
        propsObject = new JSONObject();
        propsObject.put(ZROPGeoConstants.ZDBACTION_KEY, "LOADREDISGEOTABLESFORZROP");
        propsObject.put(ZROPGeoConstants.DBCHANGED_KEY, ZROPGeoConstants.ZROP_GEOREDISDB_CHANGED);
        propsObject.put(ZROPGeoConstants.DBPOPULATED_KEY, GEO_REDIS_DATA_KEY + "_Populated");
        propsObject.put(ZROPGeoConstants.DBID_KEY, GEO_REDIS_DATA_KEY + "_DBID");
        propsObject.put(ZROPGeoConstants.DBZIP_KEY, GEO_REDIS_DATA_KEY + ".zip");
        geoProps.put(GEO_REDIS_DATA_KEY, propsObject);

        propsObject = new JSONObject();
        propsObject.put(ZROPGeoConstants.ZDBACTION_KEY, "LOADGEOPOLYGONTABLESFORZROP");
        propsObject.put(ZROPGeoConstants.DBCHANGED_KEY, ZROPGeoConstants.ZROP_GEOPOLYGONDB_CHANGED);
        propsObject.put(ZROPGeoConstants.DBPOPULATED_KEY, GEO_POLYGON_DATA_KEY + "_Populated");
        propsObject.put(ZROPGeoConstants.DBID_KEY, GEO_POLYGON_DATA_KEY + "_DBID");
        propsObject.put(ZROPGeoConstants.DBZIP_KEY, GEO_POLYGON_DATA_KEY + ".zip");
        geoProps.put(GEO_POLYGON_DATA_KEY, propsObject);

        propsObject = new JSONObject();
        propsObject.put(ZROPGeoConstants.ZDBACTION_KEY, "LOADGEOZIPCODETABLESFORZROP");
        propsObject.put(ZROPGeoConstants.DBCHANGED_KEY, ZROPGeoConstants.ZROP_GEOZIPCODEDB_CHANGED);
        propsObject.put(ZROPGeoConstants.DBPOPULATED_KEY, GEO_ZIPCODE_DATA_KEY + "_Populated");
        propsObject.put(ZROPGeoConstants.DBID_KEY, GEO_ZIPCODE_DATA_KEY + "_DBID");
        propsObject.put(ZROPGeoConstants.DBZIP_KEY, GEO_ZIPCODE_DATA_KEY + ".zip");
        geoProps.put(GEO_ZIPCODE_DATA_KEY, propsObject);
        return geoProps;
    }

}
