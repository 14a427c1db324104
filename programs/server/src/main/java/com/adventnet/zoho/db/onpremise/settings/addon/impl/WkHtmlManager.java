/*
 * Handles wkhtmltopdf. It overrides downloading to fetch an OS-specific archive into WKHTML_SRC.
 * On install it unpacks the archive, then either copies the Linux binaries into /usr/local/bin or
 * runs the Windows or macOS installer from WKHTML_DEST. A successful install empties WKHTML_SRC.
 * Install reads the archive that download wrote, so the file names built in downloadAddOn and
 * installAddOn must match.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class WkHtmlManager extends AbstractAddOnManager {
	
    private static final Logger LOGGER = Logger.getLogger(WkHtmlManager.class.getName());

	
	@Override
	public Boolean downloadAddOn() throws Exception {
		String arch = "";
		String srcFile="";
		String cmdToRun="";
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		String url = "";
		String file = "";
		URL downloadUrl = null;
		// Non-Linux hosts fetch a zip; Linux fetches a .tar.xz release archive.
		if (!SystemUtils.IS_OS_LINUX) {
			url = "https://cm-server.example/thirdparty_downloads/wkhtmltopdf/v_0_12_2_1/wkhtmltopdf.zip";
			file = WKHTML_SRC + File.separator + "wkhtmltopdf.zip";
			try {
				downloadUrl = new URL(url);
				rbc = Channels.newChannel(downloadUrl.openStream());
				fos = new FileOutputStream(file);
				// With a count of Long.MAX_VALUE, transferFrom writes everything the response
				// stream delivers into the file, starting at position 0.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			} catch (Exception e) {
				LOGGER.log(Level.INFO,e.getStackTrace().toString());
				return false;
			}finally {
				if (fos != null) {
					fos.close();
				}
				if (rbc != null) {
					rbc.close();
				}
			}
		}
		else {
			url = "https://github.com/wkhtmltopdf/wkhtmltopdf/releases/download/0.12.4/wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
			file = WKHTML_SRC + File.separator + "wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
			// Unlike the branch above, the URL is built outside the try, so a malformed URL
			// propagates as an exception instead of returning false.
			downloadUrl = new URL(url);
			try {
				rbc = Channels.newChannel(downloadUrl.openStream());
				fos = new FileOutputStream(file);
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			} catch (Exception e) {
				LOGGER.log(Level.INFO,e.getStackTrace().toString());
				return false;
			}finally {
				if (fos != null) {
					fos.close();
				}
				if (rbc != null) {
					rbc.close();
				}
			}
		}
		return true;
	}
	
	@Override
	public Boolean installAddOn() throws IOException {

		String srcFile="";
		String cmdToRun="";
		
		File destDir = new File(WKHTML_DEST);
		if(!SystemUtils.IS_OS_LINUX){
			String file=WKHTML_SRC+File.separator+"wkhtmltopdf.zip";
			ZropAddonUtil.unZipFiles(file,WKHTML_SRC + File.separator + "wkhtmltopdf");
		}
		else{
			String file = WKHTML_SRC + File.separator + "wkhtmltox-0.12.4_linux-generic-amd64.tar.xz";
			ZropAddonUtil.unZipXzFiles(file, WKHTML_SRC);
		}
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        String cmdHomePath = destDir.getCanonicalPath() + File.separator;
		
        if(SystemUtils.IS_OS_WINDOWS){
                srcFile = WKHTML_SRC + File.separator + "wkhtmltopdf" + File.separator + "20150916121857-wkhtmltox-0.12.2.1_mingw-w64-cross-win64.exe";
                // indexOf("wkhtmltopdf")+12 skips the 11-character folder name and the separator
                // after it, leaving the bare installer file name. For example,
                // .../wkhtmltopdf/20150916...exe becomes 20150916...exe. This relies on the word
                // first appearing as the subfolder. The bare name resolves because the process
                // runs in cmdHomePath, where the installer is copied below.
                cmdToRun = "cmd call /c " + srcFile.substring(srcFile.indexOf("wkhtmltopdf")+12) +" /NCRC /S /D="+ cmdHomePath;

        }
        else if (SystemUtils.IS_OS_LINUX){
    	   File src = new File(WKHTML_SRC+File.separator+"wkhtmltox"+File.separator+"bin" + File.separator);
    	   File[] toMove = src.listFiles();
    	   // Every file in the extracted bin folder is copied into /usr/local/bin, which needs
    	   // write access there.
    	   for(File f: toMove) {
    		   FileUtils.copyFileToDirectory(f, new File("/usr/local/bin/"));
    	   }
        }else if(SystemUtils.IS_OS_MAC){
                srcFile = WKHTML_SRC + File.separator + "wkhtmltopdf" + File.separator + "20150713113807-wkhtmltox-0.12.2.1_osx-cocoa-x86-64.pkg";
                cmdToRun = "sudo pkg -i "+srcFile.substring(srcFile.indexOf("wkhtmltopdf")+12);
        }
                // Windows and macOS copy the installer into the destination, run it there, close
                // its stdin and wait; a nonzero exit code returns false.
                if(!SystemUtils.IS_OS_LINUX) {
                    FileUtils.copyFileToDirectory(new File(srcFile), destDir.getCanonicalFile());
                    Runtime run = Runtime.getRuntime();
                	Process proc = run.exec(cmdToRun, null, new File(cmdHomePath));
                	try {
                		proc.getOutputStream().close();
                		if (proc.waitFor() != 0) {
                			return false;
                		}
                	} catch (InterruptedException e) {
                		// Restores the interrupt flag before reporting failure.
                		Thread.currentThread().interrupt();
                		return false;
                	} finally {
                		proc.getInputStream().close();
                		proc.getErrorStream().close();
                	}
                }
        // cleanDirectory empties WKHTML_SRC but keeps the folder itself.
        FileUtils.cleanDirectory(new File(WKHTML_SRC));	 
		
		return true;
	}

	@Override
	public String getKey() {
		return "wkhtml";
	}

}
