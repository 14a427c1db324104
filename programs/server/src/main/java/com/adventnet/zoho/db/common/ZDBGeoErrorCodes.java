/*
 * Declares geo and map-chart error codes 7400 to 7411, each built from a number, a name string, a
 * message key and a trailing number (500, 400 or 401). Interface fields are implicitly public
 * static final, so any class implementing this interface sees them unqualified.
 */
package com.adventnet.zoho.db.common;

public interface ZDBGeoErrorCodes extends ZDBCommonConstants {

	ZDBErrorCode GEODATA_DUMP_FAILED = new ZDBErrorCode(7400, "GEODATA_DUMP_FAILED", "zrpt.common.geo.dumpfail",500);
	/**
	 * The name string passed, GEODATATYPE_NOTSUPPORTED_FORUSER, is not the same text as the field
	 * name.
	 */
	ZDBErrorCode GEODATATYPE_NOTALLOWED_FORUSER = new ZDBErrorCode(7401, "GEODATATYPE_NOTSUPPORTED_FORUSER", "zrpt.common.geo.datatypenotsupported",400);
	ZDBErrorCode GEOROLE_CANNOTBE_NULL = new ZDBErrorCode(7402, "GEOROLE_CANNOTBE_NULL", "zrpt.common.geo.rolecannotbenull",400);
	ZDBErrorCode MAPCHART_NOT_POSSIBLE_NO_GEOCOL = new ZDBErrorCode(7403, "MAPCHART_NOT_POSSIBLE_NO_GEOCOL", "zrpt.common.geo.mapnotpossible.nogeocol",400);
	ZDBErrorCode MAPCHART_VW_QUERYFAILED = new ZDBErrorCode(7404, "MAPCHART_VW_QUERYFAILED", "zrpt.common.geo.vwqueryfailed",400);
	ZDBErrorCode MAPCHART_REDIS_ALREADY_UPDATED = new ZDBErrorCode(7405, "MAPCHART_REDIS_ALREADY_UPDATED", "zrpt.common.geo.redisalreadyupdated",400);
	ZDBErrorCode NO_GEOCOL_AVAILABLE = new ZDBErrorCode(7406, "NO_GEOCOL_AVAILABLE", "zrpt.common.geo.nogeocolavailable",400);

	/**
	 * Its trailing number is 401, while the other codes here use 400 or 500.
	 */
	ZDBErrorCode UNKNOWNDATA_EDIT_NOT_ALLOWED = new ZDBErrorCode(7407, "UNKNOWNDATA_EDIT_NOT_ALLOWED", "zrpt.common.geo.unknowndataeditnotallowed",401);
	ZDBErrorCode UNKNOWNDATA_EDIT_NOT_ALLOWED_FOR_NONGEOCOL = new ZDBErrorCode(7408, "UNKNOWNDATA_EDIT_NOT_ALLOWED_FOR_NONGEOCOL", "zrpt.common.geo.unknowndataeditnotallowedfornongeo",400);

	ZDBErrorCode INVALID_LAT_VALUE = new ZDBErrorCode(7409, "INVALID_LAT_VALUE", "zrpt.common.geo.invalidlatval",400);
	ZDBErrorCode INVALID_LNG_VALUE = new ZDBErrorCode(7410, "INVALID_LNG_VALUE", "zrpt.common.geo.invalidlngval",400);
	ZDBErrorCode INVALID_COUNTRY_VALUE = new ZDBErrorCode(7411, "INVALID_COUNTRY_VALUE", "zrpt.common.geo.invalidcountryval",400);
}
