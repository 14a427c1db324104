/*
 * Holds shared constants for add-on handling: a base directory read from the service.startPath
 * property, download locations under its addOnDownloads folder, the places packages are extracted
 * to, settings keys and add-on keys. Source paths are built by joining a zip name to
 * TEMP_DIR_PATH, and KEYS gathers the add-on keys.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.interfaces;

import com.zoho.sas.container.AppResources;

import java.io.File;

public interface AddOnConstants {
    // constants
    String START_PATH = AppResources.getProperty("service.startPath");
    String TEMP_DIR_PATH = START_PATH + File.separator + "addOnDownloads";
    String PHANTOM_ZIPNAME = "phantom_4600.zip";
    String PHANTOM_ZIP_SRC = TEMP_DIR_PATH + File.separator + PHANTOM_ZIPNAME;
    String PHANTOM_DEST = START_PATH + File.separator + "bin" + File.separator + "phantom";
    String PHANTOM_SRC = TEMP_DIR_PATH + File.separator + "phantom";
    String MAPDATA_ZIPNAME = "mapdata_4650.zip";
    String MAPDATA_SRC = TEMP_DIR_PATH + File.separator + MAPDATA_ZIPNAME;
    String MAPDATA_DEST = START_PATH + File.separator + "conf" + File.separator + "mapdata";
    /**
     * These three entries are File objects made from path strings, which touches nothing on disk
     * when they are created.
     */
    File GEOJSON_PATH1 = new File(MAPDATA_DEST + File.separator + "geojsonfiles");
    File GEOJSON_PATH2 = new File(START_PATH + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "geojsonfiles");
    File GEOJSON_PATH3 = new File(START_PATH + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "customExport" + File.separator + "lib" + File.separator + "geojsonfiles");



    String ZIADATA_ZIPNAME = "raz_6460.zip";
    String GENAIDATA_ZIPNAME = "genai_client_6460.zip";
    String GENAIDATA_SRC = TEMP_DIR_PATH + File.separator + GENAIDATA_ZIPNAME;
    String ZIADATA_SRC = TEMP_DIR_PATH + File.separator + ZIADATA_ZIPNAME;
    String WKHTML_SRC = TEMP_DIR_PATH + File.separator + "wkhtml";
    String WKHTML_DEST = START_PATH + File.separator + "wkhtmltox";
    String ZIADATA_DEST = START_PATH + File.separator + "conf";

    String GDALDATA_DEST = START_PATH; //gdal data will be extracted to the path, Do not change it

    String GENAIDATA_DEST = START_PATH;//GENAI data will be extracted to the path, Do not change it

    String GDALDATA_WINDOWS_ZIPNAME = "gdal_windows_4650.zip";
    String GDALDATA_WINDOWS_SRC = TEMP_DIR_PATH + File.separator + GDALDATA_WINDOWS_ZIPNAME;

    String GDALDATA_LINUX_ZIPNAME = "gdal_linux_6400.zip";
    String GDALDATA_LINUX_SRC = TEMP_DIR_PATH + File.separator + GDALDATA_LINUX_ZIPNAME;
    String ZIPCODE_ZIPNAME = "geoZipCodeData_6150.zip";
    String ZIPCODE_SRC = TEMP_DIR_PATH + File.separator + ZIPCODE_ZIPNAME;
    /**
     * This destination is a zip file path inside the map data directory, not a directory.
     */
    String ZIPCODE_DEST = MAPDATA_DEST + File.separator + "geoZipCodeData.zip";
    String ERDG_LIB_WINDOWS_ZIPNAME = "erdg_windows.zip";
    String ERDG_LIB_WINDOWS_SRC = TEMP_DIR_PATH + File.separator + ERDG_LIB_WINDOWS_ZIPNAME;
    String ERDG_LIB_LINUX_ZIPNAME = "erdg_linux.zip";
    String ERDG_LIB_LINUX_SRC = TEMP_DIR_PATH + File.separator + ERDG_LIB_LINUX_ZIPNAME;

    // NLP service constants
    String NLP_PYTHON_SERVER_ZIPNAME = "pythonnlp_lin_6460.zip";
    /**
     * NLPPythonServer unzips this archive when SystemUtils reports Linux and the Windows archive
     * below otherwise, and deletes it after a successful install.
     */
    String NLP_PYTHON_SERVER_SRC = TEMP_DIR_PATH + File.separator + NLP_PYTHON_SERVER_ZIPNAME;

    String NLP_PYTHON_SERVER_WIN_ZIPNAME = "pythonnlp_win_6460.zip";
    String NLP_PYTHON_SERVER_WIN_SRC = TEMP_DIR_PATH + File.separator + NLP_PYTHON_SERVER_WIN_ZIPNAME;

    /**
     * The settings key set to "true" after a successful install; start and stop read it before
     * doing anything.
     */
    String NLP_INSTALL_KEY = "is.nlppythonserver.installed";
    /**
     * The settings key that holds the registered node's id as a decimal string, which is read back
     * as a Long.
     */
    String NLP_NODE_ID = "nlppythonserver.nodeid";

    // constant keys
    String PHANTOM = "phantom";
    String WKHTML = "wkhtml";
    String MAPDATA = "mapdata";

    String SAMPLEDATA = "sampledata";
    /**
     * NLPPythonServer.downloadAddOn checks this key to decide whether to download the latest
     * package.
     */
    String ZIA = "zia";

    String GDAL = "gdal";
    String ZIPCODE = "zipcode";
    String ERDG = "erdg";
    String DSML = "dsml";
    String CODE_STUDIO = "codestudio";
    String GENAI = "genai";
    /**
     * The key that NLPPythonServer.getKey returns.
     */
    String NLP_PYTHON_SERVER = "nlppythonserver";
    /**
     * This holds ten keys; DSML and CODE_STUDIO are declared above but are not in this array.
     */
    String[] KEYS = {PHANTOM, WKHTML, MAPDATA, SAMPLEDATA, ZIA,  GDAL,ZIPCODE,ERDG, NLP_PYTHON_SERVER, GENAI};
}
