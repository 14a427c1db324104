/*
 * Installs map data. It unzips MAPDATA_SRC into MAPDATA_DEST, copies the GEOJSON_PATH1 directory
 * into both GEOJSON_PATH2 and GEOJSON_PATH3, deletes the archive, then sets system properties that
 * flag the map and geo data as changed. Exceptions propagate, so the flags and the base install()
 * status are written only after every file step succeeds.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MapDataManager extends AbstractAddOnManager {
	
	private static final Logger LOGGER = Logger.getLogger(MapDataManager.class.getName());


	@Override
	public Boolean installAddOn() throws Exception {

		ZropAddonUtil.unZipFiles(MAPDATA_SRC, MAPDATA_DEST);
		// mkdir creates only the last folder, so the parent of each target must already exist.
		if (!GEOJSON_PATH2.exists()) {
			GEOJSON_PATH2.mkdir();
		}
		FileUtils.copyDirectory(GEOJSON_PATH1, GEOJSON_PATH2);
		if (!GEOJSON_PATH3.exists()) {
			GEOJSON_PATH3.mkdir();
		}
		FileUtils.copyDirectory(GEOJSON_PATH1, GEOJSON_PATH3);

		FileUtils.forceDelete(new File(MAPDATA_SRC));
		
		LOGGER.log(Level.INFO, "About to set flags for MAPDATA");
		ZDBUtil.updateOrInsertSysPropValue("mapdata_Updated","true");
		ZDBUtil.updateOrInsertSysPropValue("ZROP_GeoDB_changed", "true");
		ZDBUtil.updateOrInsertSysPropValue("ZROP_GeoRedisSDB_changed", "true");
		ZDBUtil.updateOrInsertSysPropValue("ZROP_GeoPolygonDB_changed", "true");
		ZDBUtil.updateOrInsertSysPropValue("ZROP_GeoZipCodeDB_changed", "true");
		return true;
	}

	@Override
	public String getKey() {
		return "mapdata";
	}

}
