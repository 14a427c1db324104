/*
 * Manages optional add-ons for the server: it downloads each add-on's archive into a temporary
 * folder under the start path, unpacks or copies it into its install location, and records the
 * outcome as key/value settings in the ZROPADDONSETTINGS table. downloadAddOn checks a key, sends
 * it to a per-add-on download method, and then writes flags such as is.<key>.downloaded. The
 * public extract methods read the files those download methods left at the same fixed paths, so a
 * download must finish before its matching extract runs. Settings are mirrored in a lazily loaded
 * static map that setAddOnSettings updates after each write, and archive handling is shared by
 * zip, tar.bz2 and tar.xz helpers.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.sas.container.AppResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.FileUtils;

/**
 * All state is static and shared by every caller, so the settings map, the cached link properties
 * and the temp folders are one copy per class loader.
 */
public class ZROPAddOnSettingsUtil {

	public static final String PHANTOM = "phantom";

	public static final String WKHTML = "wkhtml";

        public static final String MAPDATA = "mapdata";
        
        public static final String  SAMPLEDATA = "sampledata";
        
        public static final String  ZIA = "zia";
        
        
	/**
	 * Whitelist that downloadAddOn checks with an exact, case-sensitive match before it picks a
	 * branch with equalsIgnoreCase, so a key in any other case is rejected here.
	 */
	private static final String[] KEYS = { PHANTOM, WKHTML, MAPDATA , SAMPLEDATA, ZIA};

	/**
	 * Base directory for every path below, read once when the class loads; each constant is built
	 * from it at that moment.
	 */
	private static final String START_PATH = AppResources.getProperty("service.startPath");

	/**
	 * Shared download area; each add-on gets its own subfolder, except the zia archive, which sits
	 * directly in this folder.
	 */
	public static final String TEMP_DIR_PATH = START_PATH + File.separator + "addOnDownloads";
        private static final String MAPDATA_DEST = START_PATH + File.separator + "conf" + File.separator + MAPDATA;
        private static final String MAPDATA_SRC = TEMP_DIR_PATH + File.separator + MAPDATA;
        private static final String SAMPLEDATA_DEST = START_PATH + File.separator + "conf" + File.separator + "ZROPSampleData";
        private static final String SAMPLEDATA_SRC = TEMP_DIR_PATH + File.separator + SAMPLEDATA;	
	private static final String PHANTOM_DEST = START_PATH + File.separator + "bin" + File.separator + PHANTOM;
        private static final String PHANTOM_SRC = TEMP_DIR_PATH + File.separator + PHANTOM;
	private static final String WKHTML_DEST = START_PATH + File.separator + "wkhtmltox";
	private static final String WKHTML_SRC = TEMP_DIR_PATH + File.separator + WKHTML;

	private static final String ZIADATA_DEST = START_PATH + File.separator + "conf";

	public static final String ZIADATA_SRC = TEMP_DIR_PATH + File.separator + "raz_4350.zip";
        
        
        /**
         * Properties file that maps add-on keys to download URLs; downloadZiaData looks up the zia
         * key in it.
         */
        private static final String ADDON_LINKS_FILE = START_PATH + File.separator+"conf"+File.separator+"addonLinks.properties";
	
	private static final Logger LOGGER = Logger.getLogger(ZROPAddOnSettingsUtil.class.getName());

	/**
	 * Set once in the static block; if getPersistence throws, it stays null and the settings reads
	 * and writes below cannot work.
	 */
	private static Persistence persistence = null;

	/**
	 * In-memory copy of the settings table; it stays null until first use and is then only added
	 * to by setAddOnSettings.
	 */
	private static Map<String, String> addOnSettings = null;
        
        /**
         * Cached once by getAddonURLs and never reloaded, so edits to the file need a restart to
         * be seen.
         */
        private static Properties addOnURLs = null;
        static {
		
		try {
			// Failure is only logged so that class loading still succeeds and the path constants
			// stay usable.
			persistence = ZDBPersistenceUtil.getPersistence();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
		}
	}

	/**
	 * Lazy load: the first call queries the table and later calls return the same map, which
	 * setAddOnSettings keeps current.
	 */
	public static Map<String, String> getAddOnSettings() {
		if (addOnSettings==null) {
			addOnSettings = loadAddOnSettings();
		}
		return addOnSettings;
	}
        
        /**
         * Loads the links file on first call only; later calls return the same Properties object.
         */
        public static Properties getAddonURLs() {
            if(addOnURLs ==null){
                addOnURLs = ZDBFileUtil.readPropertiesFile(ADDON_LINKS_FILE);
            }
            return addOnURLs;
        }
	/**
	 * Reads every row of the settings table into a new map; on a DataAccessException it logs and
	 * returns whatever was collected, possibly an empty map.
	 */
	private static Map<String, String> loadAddOnSettings() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADDONSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADDONSETTINGS", "*"));

		Map<String, String> map = new HashMap<>();
		try {
			DataObject dObj = persistence.get(selectQuery);
			if (dObj != null && !dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("ZROPADDONSETTINGS");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// Column index 2 becomes the map key and index 3 the value; setAddOnSettings
					// writes new rows with the same two indexes, so both methods must agree on
					// them.
					map.put((String) row.get(2), (String) row.get(3));
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while loading advanced settings", e);
		}
		return map;
	}

	/**
	 * A setting counts as true only when its stored value is exactly "true"; a missing key, "TRUE"
	 * or "yes" all give false.
	 */
	public static boolean isTrue(final String prop) {
		return "true".equals(getAddOnSettings().get(prop));
	}

	/**
	 * Returns a status object rather than throwing for bad input: a listed key gives key plus
	 * status success and saved, or status error and a message; anything else gives a generic
	 * error.
	 */
	public static JsonObject downloadAddOn(String key, I18NMap i18n) throws Exception {
		LOGGER.log(Level.INFO, "About to download addon : {0}", key);
		JsonObject json = new JsonObject();
		boolean downloaded = true;

		// mkdir creates only the last folder, so the start path itself must already exist for the
		// download folder to appear.
		File downloadFilePath = new File(TEMP_DIR_PATH);
		if (!downloadFilePath.exists()) {
			downloadFilePath.mkdir();
		}

		// For example, "PHANTOM" is not in KEYS because contains is case-sensitive, so it skips
		// every branch and gets the saved-fail error below.
		if (key!=null && !key.isEmpty() && Arrays.asList(KEYS).contains(key)) {
			if (key.equalsIgnoreCase(PHANTOM)) {
				downloaded = downloadPhantom();
			} else if (key.equalsIgnoreCase(WKHTML)) {
				downloaded = downloadWkhtml();
			} else if (key.equalsIgnoreCase(MAPDATA)) {
				downloaded = downloadMapData();
			} else if(key.equalsIgnoreCase(SAMPLEDATA)) {
				downloaded = downloadSampleData();
			} else if(key.equalsIgnoreCase(ZIA)) {
                                    downloaded = downloadZiaData(); 
                        }

			// downloaded starts as true, so a listed key whose branch is missing would still be
			// reported as a success.
			if (downloaded) {
				// When the general util reports the add-on as up to date, both the
				// updates-available flag (only if set) and the up-to-date flag are reset to false
				// before the downloaded flag is written.
				if(APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate(key)){
					if(APIFactoryProvider.getZRGeneralUtil().isAddOnUpdatesAvailable(key)){
						setAddOnSettings("is."+key+".updates.available", "false");
					}
					setAddOnSettings("is."+key+".uptodate", "false");
				}
				// saved reflects only this last write; failures of the two earlier flag writes are
				// not reported in the result.
				boolean saved = setAddOnSettings("is." + key + ".downloaded", "true");
				json.addProperty("key", key);
				json.addProperty("saved", saved);
				json.addProperty("status", "success");
			} else {
				json.addProperty("key", key);
				json.addProperty("status", "error");
				json.addProperty("message", i18n.g("zrop.settings.tab.addon.download.fail"));
			}
			return json;
		}
		json.addProperty("status", "error");
		json.addProperty("message", i18n.g("zrop.settings.tab.addon.saved.fail"));
		return json;
	}

	/**
	 * Upsert of one setting: it inserts a row when none matches the key, otherwise changes the
	 * value of the matched row, and then mirrors the change in the cached map; it returns false
	 * only on DataAccessException.
	 */
	public static boolean setAddOnSettings(String key, String val) {

		SelectQuery selectQuery = new SelectQueryImpl(new Table("ZROPADDONSETTINGS"));
		selectQuery.addSelectColumn(new Column("ZROPADDONSETTINGS", "*"));
		// Selects only the rows whose KEY column matches the given key, so the else branch below
		// updates the row getRow returns for that key.
		Criteria criteria = new Criteria(new Column("ZROPADDONSETTINGS", "KEY"), key, 0);
		selectQuery.setCriteria(criteria);

		try {
			DataObject dObj = persistence.get(selectQuery);
			if (dObj == null || dObj.isEmpty()) {
				// New rows fill index 2 with the key and index 3 with the value, the same indexes
				// loadAddOnSettings reads.
				Row row = new Row("ZROPADDONSETTINGS");
				row.set(2, key);
				row.set(3, val);
				DataObject insertData = persistence.constructDataObject();
				insertData.addRow(row);
				persistence.add(insertData);
			} else {
				Row row = dObj.getRow("ZROPADDONSETTINGS");
				row.set(3, val);
				dObj.updateRow(row);
				persistence.update(dObj);
			}

			//re-fetch addonSettings object
			getAddOnSettings();
			// getAddOnSettings runs first so the map is loaded before the put; on a first call the
			// fresh load already holds the new value and the put just repeats it.
			addOnSettings.put(key, val);
			return true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while saving advanced setting", e);
		}
		return false;
	}

	/**
	 * Any OS name that starts with neither Windows nor Linux is treated as mac, so every other
	 * system takes the mac branches below.
	 */
	private static String getOs() {
		String osName = null;
		if (System.getProperty("os.name").startsWith("Windows")) {
			osName = "windows";
		} else if (System.getProperty("os.name").startsWith("Linux")) {
			osName = "linux";
		} else {
			osName = "mac";
		}
		return osName;
	}
        /**
         * Saves the phantom archive for this OS to a fixed file in PHANTOM_SRC; it returns false
         * when opening or copying the URL throws and true otherwise.
         */
        private static boolean downloadPhantom() throws IOException {
                  String os=getOs();
                  String url = "";
                  String file = PHANTOM_SRC;
                  new File(PHANTOM_SRC).mkdirs();
                  switch(os)
                  {
                      case "windows" :
                          url = "https://bitbucket.org/ariya/phantomjs/downloads/phantomjs-2.1.1-windows.zip";
                          file +="/phantom.zip";
                          break;
                      case "linux" :
                          url = "https://bitbucket.org/ariya/phantomjs/downloads/phantomjs-2.1.1-linux-x86_64.tar.bz2";
                          // The Linux archive is a tar.bz2 but is saved under the same phantom.zip
                          // name; extractPhantom reads that name and uses the bz2 reader only for
                          // Linux.
                          file +="/phantom.zip";
                          break;
                      case "mac"  :
                          url = "https://bitbucket.org/ariya/phantomjs/downloads/phantomjs-2.1.1-macosx.zip";
                          file +="/phantom.zip";
                          break;
                  }
                  ReadableByteChannel rbc = null;
                  FileOutputStream fos = null;
                  try
                  {
		URL downloadUrl = new URL(url);
		rbc = Channels.newChannel(downloadUrl.openStream());
		fos = new FileOutputStream(file);
		// Asks the channel to copy up to Long.MAX_VALUE bytes starting at file position 0, so the
		// file starts at offset 0 and any content left in it past what is written stays in place.
		fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                  }
                  catch(Exception e)
                  {
                             LOGGER.log(Level.INFO, e.getStackTrace().toString());
                             return false;
                  }
                  finally
                  {
                      try {
                      if (fos != null) fos.close();
                      } catch (IOException e) {e.printStackTrace();}
                      try {
                      if (rbc != null) rbc.close();
                      } catch (IOException e) {e.printStackTrace();}
                          
                  }
                                      
                  return true;
	}
        
        private static String getArch(){
            String arch = System.getProperty("os.arch");
            if(arch.contains("64")){
                return "64bit";
            }
            return "32bit";
        }
        
        /**
         * Needs downloadPhantom to have run first; it unpacks the archive inside PHANTOM_SRC,
         * copies one executable into an OS-named folder under PHANTOM_DEST, and then empties
         * PHANTOM_SRC.
         */
        public static boolean extractPhantom() throws IOException
        {
            File destDir = null;
            String os = getOs();
            String file = PHANTOM_SRC + File.separator + "phantom.zip";
            switch(os)
            {   case "windows" :
                 unZipFiles(file,PHANTOM_SRC);
                 destDir = new File(PHANTOM_DEST + File.separator + "windows");
                 break;
                 case "linux" :
                 // Linux uses the tar.bz2 reader on the file named phantom.zip; unZipBz2Files
                 // wraps any failure in a RuntimeException, which leaves this method before
                 // anything is copied.
                 unZipBz2Files(file,PHANTOM_SRC);
                 destDir = new File(PHANTOM_DEST + File.separator + "linux");
                 break;
                 case "mac" :
                 unZipFiles(file,PHANTOM_SRC);
                 destDir = new File(PHANTOM_DEST + File.separator + "mac");
                 break;
                 
            }
            if(!destDir.exists())
            {
                destDir.mkdirs();
            }
            File dir = new File(PHANTOM_SRC);
            // Finds the folder the archive unpacked into by its name prefix; this needs at least
            // one match, or files[0] throws.
            File[] files = dir.listFiles(new FileFilter(){
              public boolean accept(File file){
                  return file.getName().startsWith("phantomjs-2.1.1");
              }
            });
            // Copies only the first entry that listFiles returns from that folder's bin directory,
            // so the bin folder is expected to hold the executable alone.
            File[] phantomExe = new File(files[0].getCanonicalPath() + File.separator + "bin").listFiles();
            FileUtils.copyFileToDirectory(phantomExe[0], destDir);
            // Empties the download folder but keeps the folder itself, so the next download can
            // write straight into it.
            FileUtils.cleanDirectory(dir);
            return true;
            
        }


        
        /**
         * Non-Linux systems fetch a zip with the platform installers, and Linux fetches a tar.xz;
         * both land in WKHTML_SRC under the names extractWkhtml expects, and any exception during
         * the copy gives false.
         */
        private static boolean downloadWkhtml() throws IOException, URISyntaxException {
            String os = getOs();
            String arch = "";
            String srcFile = "";
	    String cmdToRun = "";
	    ReadableByteChannel rbc = null;
            FileOutputStream fos = null;
            String url ="";
            String file = "";
            URL downloadUrl = null;
            new File(WKHTML_SRC).mkdirs();
            if(!os.equalsIgnoreCase("linux"))
            {
            url="https://thirdparty.example/thirdparty_downloads/wkhtmltopdf/v_0_12_2_1/wkhtmltopdf.zip";
            file = WKHTML_SRC + File.separator + "wkhtmltopdf.zip";
	    try{
	    downloadUrl = new URL(url);
	    rbc = Channels.newChannel(downloadUrl.openStream());
	    fos = new FileOutputStream(file);
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
	    }
            catch(Exception e)
            {
                LOGGER.log(Level.INFO, e.getStackTrace().toString());
                return false;
            }
	    finally{
	    if (fos != null) fos.close();
	    if (rbc != null) rbc.close();
	    }
            return true;
            }
            else
            {
                 // On Linux, new URL runs outside the try, so a malformed URL would throw to the
                 // caller instead of giving false.
                 url = "https://github.com/wkhtmltopdf/wkhtmltopdf/releases/download/0.12.4/wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
                 file = TEMP_DIR_PATH + File.separator + WKHTML +File.separator+"wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
                 downloadUrl = new URL(url);
                 try
		 {
                 rbc = Channels.newChannel(downloadUrl.openStream());
	         fos = new FileOutputStream(file);
	         fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                 }
                 catch(Exception e)
                 {
                            LOGGER.log(Level.INFO, e.getStackTrace().toString());
		            return false;
                 }
                 finally
                 {
                     if (fos != null) fos.close();
	             if (rbc != null) rbc.close();
                 }
                              
                 return true;
            }
      }
        
        /**
         * Needs downloadWkhtml to have run first: it unpacks the archive, then either runs the
         * platform installer from WKHTML_DEST or copies the Linux binaries into /usr/local/bin,
         * and finally empties WKHTML_SRC.
         */
        public static boolean extractWkhtml() throws IOException
        {
             String os = getOs();
             String srcFile = "";
	     String cmdToRun = "";
             File destDir = new File(WKHTML_DEST);
             if(!os.equalsIgnoreCase("linux")){
             String file = WKHTML_SRC + File.separator + "wkhtmltopdf.zip";
             // The zip is unpacked into a wkhtmltopdf subfolder; the Windows and mac installer
             // paths below point inside it.
             unZipFiles(file,WKHTML_SRC+ File.separator + "wkhtmltopdf");
             }
             else
             {
                 String file = WKHTML_SRC + File.separator + "wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
                 // The tar.xz is unpacked straight into WKHTML_SRC, giving the wkhtmltox/bin
                 // folder read in the Linux case.
                 unZipXzFiles(file,WKHTML_SRC);
             }
             if(!destDir.exists())
             {
                 destDir.mkdirs();
             }
             // The trailing separator is part of the /D target passed to the Windows installer,
             // and the same path is the working directory for the command.
             String cmdHomePath = destDir.getCanonicalPath() + File.separator;
              switch(os)
              {
                   case "windows" :
                          srcFile = WKHTML_SRC + File.separator+ "wkhtmltopdf" + File.separator + "20150916121857-wkhtmltox-0.12.2.1_mingw-w64-cross-win64.exe";
                          // indexOf finds the wkhtmltopdf folder in the path, and adding 12 (that
                          // name plus one separator) leaves only the installer file name, which
                          // resolves because the command runs in cmdHomePath where the file is
                          // copied.
                          cmdToRun = "cmd call /c "+srcFile.substring(srcFile.indexOf("wkhtmltopdf") + 12) +" /NCRC /S /D="+cmdHomePath ;
                          break;

                   case "linux" :
                              File src = new File(WKHTML_SRC + File.separator + "wkhtmltox" + File.separator + "bin" + File.separator);
                              File[] toMove = src.listFiles();
                              // Every file in the unpacked bin folder is copied into
                              // /usr/local/bin, so the process needs write access there; listFiles
                              // gives null if the folder is missing, and then the loop throws.
                              for (File f : toMove) {
                                  FileUtils.copyFileToDirectory(f, new File("/usr/local/bin/"));
                              }
                          break;

                   case "mac"     :
                          srcFile = WKHTML_SRC + File.separator+ "wkhtmltopdf" + File.separator + "20150713113807-wkhtmltox-0.12.2.1_osx-cocoa-x86-64.pkg";
                          cmdToRun = "sudo pkg -i " +srcFile.substring(srcFile.indexOf("wkhtmltopdf") + 12) ;       
                          break;

               }
             if(!os.equalsIgnoreCase("linux"))
             {
                   // The installer is copied next to cmdHomePath before exec, since the command
                   // names it without a folder.
                   FileUtils.copyFileToDirectory(new File(srcFile), destDir.getCanonicalFile());
                   Runtime run = Runtime.getRuntime();
                   run.exec(cmdToRun, null, new File(cmdHomePath));
             }
             // Runs for every OS once exec has returned, so the unpacked files and the archive in
             // WKHTML_SRC are removed.
             FileUtils.cleanDirectory(new File(WKHTML_SRC));     
             return true;
        }
        
        /**
         * Fetches three archives one after another into MAPDATA_SRC; the first failure returns
         * false and leaves the files already fetched in place.
         */
        private static boolean downloadMapData() throws Exception {
            String url = "http://mirror.example/data/member1/16_May_2018-10:44:44/geodata.zip";
            String file = MAPDATA_SRC + File.separator + "geoData.zip";
            new File(MAPDATA_SRC).mkdirs();
            URL downloadUrl = new URL(url);
            ReadableByteChannel rbc = null;
            FileOutputStream fos = null;
            try{
            rbc = Channels.newChannel(downloadUrl.openStream());
	    fos = new FileOutputStream(file);
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
            catch(Exception e)
            {
               LOGGER.log(Level.INFO, e.getStackTrace().toString());
	       return false;
            }
            finally{
		        if (fos != null) fos.close();
		        if (rbc != null) rbc.close();
	    }
            // The stream variables are reused for the second file; the finally above has already
            // closed the first pair.
            url = "http://mirror.example/data/member1/15_May_2018-21:01:27/geoPolygonData.zip";
            file = MAPDATA_SRC + File.separator + "geoPolygonData.zip";
            downloadUrl = new URL(url);
            try{
            rbc = Channels.newChannel(downloadUrl.openStream());
	    fos = new FileOutputStream(file);
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
            catch(Exception e)
            {
               LOGGER.log(Level.INFO, e.getStackTrace().toString());
	       return false;
            }
            finally
            {
		        fos.close();
		        rbc.close();
            }
            // Third archive; extractMapData expects all three files under these exact names.
            url = "http://mirror.example/data/member2/geoZipData.zip";
            file = MAPDATA_SRC + File.separator + "geoZipData.zip";
            downloadUrl = new URL(url);
            try{
            rbc = Channels.newChannel(downloadUrl.openStream());
	    fos = new FileOutputStream(file);
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
            catch(Exception e)
            {
               LOGGER.log(Level.INFO, e.getStackTrace().toString());
	       return false;
            }
            finally
            {
		        fos.close();
		        rbc.close();
            }
            return true;

        }
        
        private static boolean downloadSampleData() throws IOException {
            String url = "";
            String file = SAMPLEDATA_SRC + File.separator + "sampleData.zip";
              return false; 
        }
        
        
        /**
         * Copies the three map archives into MAPDATA_DEST without unpacking them, then empties
         * MAPDATA_SRC; if any file is missing, the copy throws and no cleanup runs.
         */
        public static boolean extractMapData() throws IOException{
            String destDir = MAPDATA_DEST;
            String srcFile = MAPDATA_SRC + File.separator + "geoData.zip";
            FileUtils.copyFileToDirectory(new File(srcFile), new File(destDir));
            srcFile = MAPDATA_SRC + File.separator + "geoPolygonData.zip";
            FileUtils.copyFileToDirectory(new File(srcFile), new File(destDir));
            srcFile = MAPDATA_SRC + File.separator + "geoZipData.zip";
            FileUtils.copyFileToDirectory(new File(srcFile), new File(destDir));       
            FileUtils.cleanDirectory(new File(MAPDATA_SRC));
            return true;
            
        }
        
        public static boolean extractSampleData() throws IOException {
               // The target subfolder depends on the build type: Aplus for an APLUS build,
               // otherwise ZROP.
               String destDir = SAMPLEDATA_DEST+File.separator+(ZDBUtil.IS_APLUS_BUILD ?"Aplus":"ZROP");
               String file = SAMPLEDATA_SRC + File.separator + "sampleData.zip";
               unZipFiles(file, destDir);
               FileUtils.cleanDirectory(new File(SAMPLEDATA_SRC));
               return true;
        }
        
        /**
         * The URL comes from the links file under the zia key; with no entry it logs and returns
         * false without touching the network.
         */
        private static boolean downloadZiaData() throws IOException{
            String url = getAddonURLs().getProperty(ZIA);
            LOGGER.log(Level.INFO, "About to download ZIA from url : "+url);
            if(url!=null){
            URL downloadUrl = new URL(url);
            ReadableByteChannel rbc = null;
            FileOutputStream fos = null;
            try{
	    rbc = Channels.newChannel(downloadUrl.openStream());
	    // Written straight to ZIADATA_SRC in the download folder, which downloadAddOn has already
	    // created.
	    fos = new FileOutputStream(ZIADATA_SRC);
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            LOGGER.log(Level.INFO, "Successfully downloaded Zia");
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Error while downloading zia.  Reason : "+e.getMessage());
                LOGGER.log(Level.INFO, e.getStackTrace().toString());
                return false;}
            finally{
	    if (fos != null) fos.close();
	    if (rbc != null) rbc.close();
	    }
            return true;
            }else{
                LOGGER.log(Level.SEVERE, "Error while fetching the url for zia.  Hence skipping the download.");
            }
            return false;
        }
        
        /**
         * Unpacks the conf part of the zia archive into ZIADATA_DEST, then deletes the archive;
         * any exception is logged and turned into false.
         */
        public static boolean extractZia() {
            try{
            unZipFilesForZia(ZIADATA_SRC,ZIADATA_DEST);
            // Only the archive file is deleted, and only after a full extraction, so a failed
            // extraction leaves it for a later retry.
            FileUtils.forceDelete(new File(ZIADATA_SRC));
            return true;
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "unable to extract zia {0}",e.getCause());
            }
            return false;
        }
        
	/**
	 * Unpacks a bzip2-compressed tar into dest, keeping entry paths relative to dest; a failure on
	 * one entry is only logged and the loop goes on, while a failure on the archive itself is
	 * rethrown as a RuntimeException.
	 */
	private static void unZipBz2Files(String src, String dest) {
		TarArchiveInputStream tarIn = null;
		try{
                    tarIn = new TarArchiveInputStream(new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(src))));
		    TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
		// tarIn is a TarArchiveInputStream
		    while (tarEntry != null) {// create a file with the same name as the tarEntry
			// Entry names are resolved against dest with no further check, so the written path
			// follows whatever path each entry names.
			File destPath = new File(dest, tarEntry.getName());
			if (tarEntry.isDirectory()) {
			    destPath.mkdirs();
			} else {
			    // Parent folders are not created here, so a file entry relies on an earlier
			    // directory entry for its folder, or createNewFile throws.
			    destPath.createNewFile();
		    	    byte[] btoRead = new byte[1024];
		            BufferedOutputStream bout = null;
			    try{
                            bout = new BufferedOutputStream(new FileOutputStream(destPath));
			    int len = 0;
			    // read returns -1 at the end of the current entry, not the end of the archive, so
			    // each loop copies exactly one file.
			    while ((len = tarIn.read(btoRead)) != -1)
			    {
			        bout.write(btoRead,0,len);
			    }
			    }catch(Exception e){
			    LOGGER.log(Level.INFO, e.getStackTrace().toString());
			    }
			    finally{
				    bout.close();
			    }
			    btoRead = null;
			}
			tarEntry = tarIn.getNextTarEntry();
		    }
		}catch(Exception e){
			LOGGER.log(Level.INFO, e.getStackTrace().toString());
			throw new RuntimeException(e);
		}
		finally{
			try {
				tarIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

        
    /**
     * Zip entry names use "/", so on Windows the prefix test below uses "/" instead of the
     * platform's backslash; other systems use File.separator.
     */
    private static String getOsBasedFileSeperator()
    {
        if(getOs().equals("windows")){
            return "/";
        }
        return File.separator;
    }
    
    
    /**
     * Copies only entries under the archive's raz/conf folder into dest, after first emptying
     * dest/nlp so files from an earlier install do not remain.
     */
    private static void unZipFilesForZia(String src, String dest)throws IOException{
        LOGGER.log(Level.INFO, "About to extract ZIA. Source : "+src+", Destination : "+dest);
        File dir = new File(dest);
        // create output directory if it doesn't exist
        if(!dir.exists()) {
            dir.mkdirs();
        }
        
        //clean nlp directory(for fresh folder)
        File nlpDir = new File(dest+File.separator+"nlp");
        // cleanDirectory keeps the nlp folder itself and removes only its contents.
        if(nlpDir.exists()) {
            FileUtils.cleanDirectory(nlpDir);
        }
        //buffer for read and write data to file
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        try{
	     fis = new FileInputStream(src);
	     zis = new ZipInputStream(fis);
            
             ze = zis.getNextEntry();
            
            while(ze!=null)
            {
                String fileName = ze.getName();
                
                //Extract only the conf entries required for ZIA
                if(fileName.startsWith("raz"+getOsBasedFileSeperator()+"conf")){
                    // Drops the nine characters of "raz/conf/", so an entry raz/conf/nlp/a.txt is
                    // written as dest/nlp/a.txt.
                    String newDestFileName = fileName.substring(9);
                    String newDestFilePath = dest + File.separator + newDestFileName;
                    if(ze.isDirectory()) {
                        File newDestDir = new File(newDestFilePath);
                        // mkdir creates one level only, so nested folders need their parent
                        // directory entries to come earlier in the archive.
                        newDestDir.mkdir();
                    }else{
                        //create a new file         
                        fos = new FileOutputStream(newDestFilePath);

                        //dumps data from the zip input stream to the new file           
                        int  len;
                        // Stops when read returns a non-positive count, which marks the end of the
                        // current entry.
                        while ((len = zis.read(buffer))>0) {
                            fos.write(buffer, 0, len);
                        }         
                       fos.close();
                    }
                }
            
             zis.closeEntry();
             ze = zis.getNextEntry();
            }
             
            LOGGER.log(Level.INFO, "Successfully extracted ZIA");
	
	} catch(IOException e)
	{
                LOGGER.log(Level.INFO, "Error while extracting ZIA. Reason : "+e.getMessage());
                LOGGER.log(Level.INFO, e.getStackTrace().toString());
                throw e;
	}
        finally
        {
             zis.closeEntry();
	     zis.close();
             fis.close();
             if(fos!=null)
                 fos.close();
        }
        
    }

    
    /**
     * Unpacks a standard zip into dest, creating dest if needed; an entry whose resolved path
     * falls outside dest stops extraction with an IOException, and the stream is closed either
     * way.
     */
    public static void unZipFiles(String src, String dest) throws IOException {
        File destDir = new File(dest);
        if(!destDir.exists())
        {
            destDir.mkdirs();
        }
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(src));
        
        try {
        ZipEntry entry = zipIn.getNextEntry();
        
        while(entry != null)
        {
            String filePath = dest + File.separator + entry.getName();
            if(!entry.isDirectory())
            {
               // Compares canonical paths with a trailing separator, so an entry like ../x, or a
               // sibling folder whose name starts with dest's name, fails the check.
               if(!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator))
               {
                   throw new IOException("Entry is outside of the target directory: " + entry.getName());
               }
               // extractFile rethrows write failures as RuntimeException, which passes through
               // this method's finally and leaves the zip closed.
               extractFile(zipIn,filePath);
            }
            else
            {
                File dir = new File(filePath);
                dir.mkdirs();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        } finally {
        zipIn.close();
        }
    }

    /**
     * Same entry walk as unZipBz2Files but over an xz-compressed tar; unlike that method, an
     * archive-level failure here is only logged and not rethrown, so callers go on as if
     * extraction worked.
     */
    private static void unZipXzFiles(String src, String dest) {
		TarArchiveInputStream tarIn = null;
		try{
                    tarIn = new TarArchiveInputStream(new XZCompressorInputStream(new BufferedInputStream(new FileInputStream(src))));
		    TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
		    while (tarEntry != null) {// create a file with the same name as the tarEntry
			File destPath = new File(dest, tarEntry.getName());
			if (tarEntry.isDirectory()) {
			    destPath.mkdirs();
			} else {
			    destPath.createNewFile();
		    	    byte[] btoRead = new byte[1024];
		            BufferedOutputStream bout = null;
			    try{
                            bout = new BufferedOutputStream(new FileOutputStream(destPath));
			    int len = 0;
			    while ((len = tarIn.read(btoRead)) != -1)
			    {
			        bout.write(btoRead,0,len);
			    }
			    }catch(Exception e){
			    LOGGER.log(Level.INFO, e.getStackTrace().toString());
			    }
			    finally{
				    bout.close();
			    }
			    btoRead = null;
			}
			tarEntry = tarIn.getNextTarEntry();
		    }
		}catch(Exception e){
			// The error is logged only, so extractWkhtml on Linux goes on to copy from a folder
			// that may be incomplete.
			LOGGER.log(Level.INFO, e.getStackTrace().toString());
		}
		finally{
			try {
				tarIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


    
    
    /**
     * Writes the zip entry the stream is positioned at to filePath with a 4096-byte buffer; the
     * parent folder must already exist, since no folders are created here.
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) {
		BufferedOutputStream bos = null;
		try{
			  bos = new BufferedOutputStream(new FileOutputStream(filePath));
			  byte[] bytesIn = new byte[4096];
			  int read = 0;
			     
			  // Reading stops at -1, the end of the current entry, and unZipFiles then moves the
			  // stream to the next entry.
			  while ( (read = zipIn.read(bytesIn)) != -1) 
                          {
			    bos.write(bytesIn, 0, read);
			  }
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getStackTrace().toString());
			// Failures are turned into an unchecked exception, so unZipFiles and its callers see
			// them even though this method declares no checked exceptions.
			throw new RuntimeException(e);
		}
		finally
                {
			try {
				if (bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
    
}
