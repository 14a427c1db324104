/*
 * Installs the ERDG native libraries. It extracts an OS-specific zip into START_PATH, deletes the
 * zip, then loads the libraries from the server's lib/native folder with System.load. If
 * extraction fails, it returns false without loading anything. If a load fails, it returns false
 * and resets the add-on's IS_DOWNLOADED flag to false. Only a true result lets the base install()
 * mark the add-on as up to date.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class ErdgManager extends AbstractAddOnManager{
	
	private static final Logger LOGGER = Logger.getLogger(ZIAManager.class.getName());

	public Boolean installAddOn() throws IOException {

		if(extract()) {
	        String libpath = AppResources.getProperty("server.home") + 
	                                                        File.separator + "lib" + File.separator + 
	                                                        "native" + File.separator;
	        String osName=System.getProperty("os.name");
	        
	        try {
				LOGGER.log(Level.INFO,"Going to load ERDG libraries");
				// Any platform whose os.name lacks "windows" loads the three .so files; Windows
				// loads the two DLLs. A failing load skips the remaining ones.
				if (!osName.toLowerCase().contains("windows")) {
	                System.load(new File(libpath + "libOGDF.so").getAbsolutePath());
	                System.load(new File(libpath + "libGLibERD.so").getAbsolutePath());
	                System.load(new File(libpath + "libCOIN.so").getAbsolutePath());
	            }
	            else {
	                System.load(new File(libpath + "OGDF.dll").getAbsolutePath());
	                System.load(new File(libpath + "GLibERD.dll").getAbsolutePath());
	            }
	            LOGGER.log(Level.INFO,"Successfully loaded ERDG libraries");
	            return true;

			} catch (Throwable error) {
	            LOGGER.log(Level.INFO,"Error while loading the libraries. Error - {0}",error);
				// By this point extract has already deleted the zip, so the package is marked as
				// no longer downloaded.
				SettingsManager.getAddOnSettingsManager().addSetting(ZropAddonUtil.getAddonDBEntryKey(getKey(), KeyAction.IS_DOWNLOADED), "false");
	            return false;

			} 
		}else {
			return false;
		}
	}
	
    /**
     * Returns true only when every entry is written and the zip is deleted; any exception inside
     * the try is logged and turned into false. Directory entries are skipped, so each file's
     * parent folder must already exist under START_PATH, or FileOutputStream throws.
     */
    private Boolean extract() throws IOException {
        String srcDir;
        // Every non-Linux platform takes the Windows archive.
        if(!SystemUtils.IS_OS_LINUX) {
            srcDir = ERDG_LIB_WINDOWS_SRC;
        }else {
            srcDir = ERDG_LIB_LINUX_SRC;
        }
        LOGGER.log(Level.INFO, "About to extract ERDG Lib files. Source : {0}, Destination : {1}", new Object[] { srcDir, new File(START_PATH).getCanonicalPath() });
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        try {
            fis = new FileInputStream(srcDir);
            zis = new ZipInputStream(fis);
            ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                if (!ze.isDirectory()) {
                    String newDestFilePath = START_PATH + File.separator + fileName;
                    String destDirPath = new File(START_PATH).getCanonicalPath() + File.separator;
                    // The canonical-path check keeps each entry inside START_PATH. An entry named
                    // ../x resolves outside the prefix, and extraction ends with false.
                    if (!new File(newDestFilePath).getCanonicalPath().startsWith(destDirPath)) {
                        throw new IOException("Entry is outside of the target directory: " + fileName);
                    }
                    fos = new FileOutputStream(newDestFilePath);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close(); 
                    zis.closeEntry();
                }
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            fis.close();
            if(fos != null) {
            	fos.close();
            }
            // The zip is removed only after all entries are extracted, so a failed run leaves it
            // in place.
            FileUtils.forceDelete(new File(srcDir));
            LOGGER.log(Level.INFO, "Successfully extracted ERDG Lib");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error while extracting ERDG Lib. Reason : {0}", new Object[] { e });
            return false;
        }
        finally {
        	if(fis != null) {
        		fis.close();
        	}
        	if(fos != null) {
        		fos.close();
        	}
        }
        return true;
    }

	
	@Override
	public String getKey() {
		return "erdg";
	}

}
