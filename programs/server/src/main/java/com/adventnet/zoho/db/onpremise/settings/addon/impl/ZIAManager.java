/*
 * Installs ZIA data. It empties any existing nlp folder in ZIADATA_DEST, extracts only the
 * raz/conf part of ZIADATA_SRC into that folder, and deletes the archive on success. Extraction
 * errors are logged and rethrown, and installAddOn turns any exception into false, so the base
 * install() records nothing.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ZIAManager extends AbstractAddOnManager{
	private static final Logger LOGGER = Logger.getLogger(ZIAManager.class.getName());

	@Override
	public Boolean installAddOn() {
		try {
			unZipFilesForZia(ZIADATA_SRC, ZIADATA_DEST);
			FileUtils.forceDelete(new File(ZIADATA_SRC));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "unable to extract zia {0}", e.getCause());
			return false;
		}
			
	}

	@Override
	public String getKey() {
		return "zia";
	}
	
	private void unZipFilesForZia(String src, String dest) throws IOException{
		LOGGER.log(Level.INFO, "About to extract ZIA. Source : {0}, Destination : {1}", new Object[] { src, dest });
		File dir = new File(dest);
		if(!dir.exists()){
			dir.mkdirs();
		}

		// Clearing nlp first means files from an older package do not remain next to the new ones.
		File nlpDir = new File(dest + File.separator + "nlp");
		if(nlpDir.exists()) {
			FileUtils.cleanDirectory(nlpDir);
		}
		
        FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry ze = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		try {

			fis = new FileInputStream(src);
			zis = new ZipInputStream(fis);

			ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
			    
				// Zip entry names use forward slashes, which is why the separator is forced to /
				// on Windows.
				if (fileName.startsWith("raz"+getOsBasedFileSeperator()+"conf")) {
					// substring(9) drops the 9-character prefix raz/conf/. For example,
					// raz/conf/nlp/model.bin becomes nlp/model.bin under dest.
					String newDestFileName = fileName.substring(9);
					String newDestFilePath = dest + File.separator + newDestFileName;
					if (ze.isDirectory()) {
						File newDestDir = new File(newDestFilePath);
						// mkdir creates only one level, so the archive must list each folder after
						// its parent.
						newDestDir.mkdir();
					} else {
						// The canonical-path check keeps every written file inside dest; an entry
						// that escapes it aborts with an IOException.
						if (!new File(newDestFilePath).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
							throw new IOException("Entry is outside of the target directory: " + fileName);
						}
						fos = new FileOutputStream(newDestFilePath);

						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			LOGGER.log(Level.INFO, "Successfully extracted ZIA");
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Error while extracting ZIA. Reason : {0}", new Object[] { e.getMessage() });
			LOGGER.log(Level.INFO,e.getStackTrace().toString());
			throw e;
		}finally {
			try {
				if (zis != null) {
					try {
						zis.closeEntry();
					} finally {
						zis.close();
					}
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
				if(fos != null) {
					fos.close();
				}
			}
		}
	
	}
	
		private static String getOsBasedFileSeperator(){
			if(getOs().equals("windows")){
				return "/";
			}else {
			    return File.separator;
			}
		}
		/**
		 * Any os.name that starts with neither Windows nor Linux is reported as mac.
		 */
		public static String getOs() {
			String osName;
			if (System.getProperty("os.name").startsWith("Windows")) {
		        osName = "windows";
			} else if (System.getProperty("os.name").startsWith("Linux")) {
				osName = "linux";
			} else {
				osName = "mac";
			}
			return osName;
		}

}
