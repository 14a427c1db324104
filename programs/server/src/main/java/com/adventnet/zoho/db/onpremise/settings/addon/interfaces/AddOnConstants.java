/*
 * Builds the file locations used to stage and install downloadable add-on packages: each archive
 * is expected in a download folder below the service start path, and its contents go to a
 * destination under bin, conf, the web root, or the start path itself. Every path is concatenated
 * once, when the interface is first initialized, from the service.startPath property. The short
 * lowercase identifiers name the add-ons, and KEYS groups most of them into one array.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.interfaces;

import com.zoho.sas.container.AppResources;

import java.io.File;

public interface AddOnConstants
{
	/**
	 * Read once at initialization; every constant below is derived from this value, so changing
	 * the property later does not move any of them.
	 */
	static final String START_PATH = AppResources.getProperty("service.startPath");
	/**
	 * Staging folder; every *_SRC constant in this interface joins it with an archive or folder
	 * name.
	 */
	static final String TEMP_DIR_PATH = START_PATH+File.separator+"addOnDownloads";

	static final String PHANTOM_ZIPNAME = "phantom_4600.zip";
	static final String PHANTOM_ZIP_SRC = TEMP_DIR_PATH+File.separator + PHANTOM_ZIPNAME;
	static final String PHANTOM_DEST = START_PATH+File.separator+"bin"+File.separator+"phantom"; 
	/**
	 * Unlike PHANTOM_ZIP_SRC, this is a folder inside the staging area rather than the archive
	 * itself.
	 */
	static final String PHANTOM_SRC = TEMP_DIR_PATH+File.separator + "phantom";
	
	static final String MAPDATA_ZIPNAME = "mapdata_4650.zip";
	static final String MAPDATA_SRC = TEMP_DIR_PATH+File.separator+MAPDATA_ZIPNAME;
	static final String MAPDATA_DEST = START_PATH+File.separator+"conf"+File.separator+"mapdata";
	/**
	 * Three geojson folders: the first lies inside the map data destination, the other two under
	 * the web root's zdbjs and customExport/lib trees.
	 */
	static final File GEOJSON_PATH1 = new File(MAPDATA_DEST + File.separator + "geojsonfiles");
	static final File GEOJSON_PATH2 = new File(START_PATH + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "zdbjs" + File.separator + "geojsonfiles");
	static final File GEOJSON_PATH3 = new File(START_PATH + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "customExport" + File.separator + "lib" + File.separator + "geojsonfiles");

	static final String ZIADATA_ZIPNAME = "raz_6410.zip";
	static final String ZIADATA_SRC = TEMP_DIR_PATH+File.separator+ZIADATA_ZIPNAME;	
	static final String WKHTML_SRC = TEMP_DIR_PATH+File.separator+"wkhtml";
	static final String WKHTML_DEST = START_PATH+File.separator+"wkhtmltox";
	/**
	 * Zia data lands in conf, while GDAL data goes straight into the start path.
	 */
	static final String ZIADATA_DEST = START_PATH + File.separator+"conf";	
	static final String GDALDATA_DEST = START_PATH;
	
	static final String GDALDATA_WINDOWS_ZIPNAME = "gdal_windows_4650.zip";
	static final String GDALDATA_WINDOWS_SRC = TEMP_DIR_PATH+File.separator+GDALDATA_WINDOWS_ZIPNAME;
	
	static final String GDALDATA_LINUX_ZIPNAME = "gdal_linux_6400.zip";
	static final String GDALDATA_LINUX_SRC = TEMP_DIR_PATH+File.separator+GDALDATA_LINUX_ZIPNAME;
	
	static final String ZIPCODE_ZIPNAME = "geoZipCodeData_6150.zip";
	static final String ZIPCODE_SRC = TEMP_DIR_PATH+File.separator+ZIPCODE_ZIPNAME;
	/**
	 * Unlike the other destinations, this names a .zip file inside the map data folder, not a
	 * directory.
	 */
	static final String ZIPCODE_DEST = MAPDATA_DEST+File.separator+"geoZipCodeData.zip";
	
	static final String ERDG_LIB_WINDOWS_ZIPNAME = "erdg_windows.zip";
	static final String ERDG_LIB_WINDOWS_SRC = TEMP_DIR_PATH+File.separator+ERDG_LIB_WINDOWS_ZIPNAME;
	
	static final String ERDG_LIB_LINUX_ZIPNAME = "erdg_linux.zip";
	static final String ERDG_LIB_LINUX_SRC = TEMP_DIR_PATH+File.separator+ERDG_LIB_LINUX_ZIPNAME;
			
	static final String NLP_PYTHON_SERVER_ZIPNAME = "pythonnlp_binary_6430.zip";
	static final String NLP_PYTHON_SERVER_SRC = TEMP_DIR_PATH + File.separator  + NLP_PYTHON_SERVER_ZIPNAME;
	static final String NLP_PYTHON_SERVER_WIN_ZIPNAME = "pythonnlp_win_6460.zip";
	static final String NLP_PYTHON_SERVER_WIN_SRC = TEMP_DIR_PATH + File.separator + NLP_PYTHON_SERVER_WIN_ZIPNAME;
	static final String GENAIDATA_ZIPNAME = "genai_client_6460.zip";
	static final String GENAIDATA_SRC = TEMP_DIR_PATH + File.separator + GENAIDATA_ZIPNAME;
	static final String GENAIDATA_DEST = START_PATH;//GENAI data will be extracted to the path, Do not change it
	static final String NLP_INSTALL_KEY = "is.nlppythonserver.installed";
	static final String NLP_NODE_ID = "nlppythonserver.nodeid";
			 
	static final String PHANTOM = "phantom";
	static final String WKHTML = "wkhtml";
	static final String MAPDATA = "mapdata";
	static final String SAMPLEDATA = "sampledata";
	static final String ZIA = "zia";
	static final String GDAL = "gdal";
	static final String ZIPCODE = "zipcode";
	static final String ERDG = "erdg";
	static final String DSML = "dsml";
	static final String CODE_STUDIO = "codestudio";
	static final String NLP_PYTHON_SERVER = "nlppythonserver";
	
	
	/**
	 * Holds nine of the eleven identifiers above; DSML and CODE_STUDIO are not included.
	 */
	static final String KEYS[] = {
									PHANTOM, WKHTML, MAPDATA, 
									SAMPLEDATA, ZIA, GDAL, 
									ZIPCODE, ERDG, NLP_PYTHON_SERVER 
								 };
}
