/*
 * Installs the PhantomJS binary. It unpacks an OS-specific archive into PHANTOM_SRC and copies the
 * executable from the extracted bin folder into a windows, linux or mac folder under PHANTOM_DEST.
 * Then it removes the extracted files and the archive.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class PhantomManager extends AbstractAddOnManager{
	
	@Override
	public Boolean installAddOn() throws IOException{
		File file=null;
		 String phantomFile=PHANTOM_ZIP_SRC;
			if(SystemUtils.IS_OS_WINDOWS){
				ZropAddonUtil.unZipFiles(phantomFile, PHANTOM_SRC);
				file = new File(PHANTOM_DEST+File.separator+"windows");
			}
			else if(SystemUtils.IS_OS_LINUX){
				// Only Linux uses the bz2 unpacker; Windows and macOS use the zip one on the same
				// source file.
				ZropAddonUtil.unZipBz2Files(phantomFile, PHANTOM_SRC);
				file = new File(PHANTOM_DEST+File.separator+"linux");
			}
			else if(SystemUtils.IS_OS_MAC){
				ZropAddonUtil.unZipFiles(phantomFile, PHANTOM_SRC);
				file = new File(PHANTOM_DEST+File.separator+"mac");
			}
			if(!file.exists()){
				file.mkdirs();
			}
			File dir = new File(PHANTOM_SRC);
			// Expects one extracted folder whose name starts with phantomjs-2.1.1, and a bin
			// folder whose first listed file is the executable. listFiles gives no order, so bin
			// should hold only that file.
			File[] files = dir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.getName().startsWith("phantomjs-2.1.1");
				}
			});
			File excuate = new File(files[0].getCanonicalPath()+File.separator+"bin");
			File[] exe = excuate.listFiles();
			FileUtils.copyFileToDirectory(exe[0], file);
			FileUtils.cleanDirectory(dir);
			FileUtils.forceDelete(dir);
			FileUtils.forceDelete(new File(PHANTOM_ZIP_SRC));
			return true;
	}

	@Override
	public String getKey() {
		return "phantom";
	}

}
