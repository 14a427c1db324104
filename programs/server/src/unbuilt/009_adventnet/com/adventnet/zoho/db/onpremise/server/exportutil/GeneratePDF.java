/*
 * Turns HTML from a parameter map into a PDF and copies its bytes to the caller's stream. genPdf
 * writes the HTML to temporary files and runs the wkhtmltopdf command line tool on them through
 * ProcessExecutor. It can then password-protect the result with PDFBox before checking the exit
 * status. A static block reads timeouts from pdfgen.properties once, when the class loads, and
 * genPdf uses them on each call. genPdf catches and logs failures instead of throwing, and its
 * finally block deletes the HTML and PDF temp files it created.
 */
package com.adventnet.zoho.db.onpremise.server.exportutil;

import com.zoho.sas.container.AppResources;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

public class GeneratePDF {

	public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	/**
	 * Used when this file exists; otherwise genPdf falls back to the alias path below, and on
	 * Windows both are replaced by WINWKHTML_CMD.
	 */
	public static String NIXWKHTML_CMD = "/usr/local/bin/wkhtmltopdf";
	public static final String NIXWKHTML_ALIAS_CMD = "/usr/bin/wkhtmltopdf";
	public static String WINWKHTML_CMD = AppResources.getProperty("server.dir") + File.separator + "wkhtmltox" + File.separator + "bin" + File.separator + "wkhtmltopdf.exe";
	private static final Logger LOGGER = Logger.getLogger(GeneratePDF.class.getName());
	/**
	 * Seconds-style defaults of 181 stay in place when pdfgen.properties lacks the key or fails to
	 * load before the key is parsed.
	 */
	private static int customTimeout=181;
	private static int reportsCustomTimeout=181;
	private static Properties PDFGEN_PROPERTIES;
	private static final String PROPERTY_FILENAME = "pdfgen.properties";

	static
	{
		InputStream is = null;
		try
		{
			PDFGEN_PROPERTIES = new Properties();
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILENAME);
			if (is != null)
			{
				LOGGER.log(Level.INFO,"Property file has been loaded");
				PDFGEN_PROPERTIES.load(is);
			}
			// The application home is two levels above the classpath root; for example
			// "/opt/app/WEB-INF/classes/" gives "/opt/app".
			String path = Thread.currentThread().getContextClassLoader().getResource("").getPath();
			String appHome = new File(path).getParentFile().getParent();
			PDFGEN_PROPERTIES.setProperty("app.dir", appHome);
			// Parsing happens in order, so a bad pe.timeout value throws before pe.reports.timeout
			// is read, leaving that one at its default.
			customTimeout = Integer.parseInt(PDFGEN_PROPERTIES.getProperty("pe.timeout", String.valueOf(customTimeout)));
			reportsCustomTimeout = Integer.parseInt(PDFGEN_PROPERTIES.getProperty("pe.reports.timeout", String.valueOf(reportsCustomTimeout)));

		}
		catch (Exception exp)
		{
			// Any failure here is only logged, so the class still loads with whatever properties
			// and timeouts were set so far.
			LOGGER.log(Level.INFO,"Exception while loading property file : " + exp);
		}
		finally {
			if(is != null) {
				try {
					is.close();
				}
				catch(IOException ioExcep) {
					LOGGER.log(Level.INFO, "Exception while closing input stream." + ioExcep);
				}
			}
		}
	}

	/**
	 * A missing key and a key mapped to null both yield the default; an empty string is returned
	 * as is.
	 */
	private String getParamValue(HashMap<String, String> map, String key, String defaultValue) {
		return map.get(key) == null ? defaultValue : map.get(key);
	}

	/**
	 * Generates PDF
	 *
	 * Support : generation via wkhtml PDF
	 */
	public void genPdf(HashMap<String, String> pdfDataMap, final OutputStream out) {

		String fileName 		= null;
		String fileContent      = null;
		String pageOrientation  = null;
		String topMargin 		= null;
		String bottomMargin 	= null;
		String rightMargin 		= null;
		String leftMargin  		= null;
		String header           = null;
		String footer           = null;
		String password			= null;
		String zoomFactor 		= null;
		String pageWidth		= null;
		String pageHeight		= null;
		String headerSpacing    = null;
		String footerSpacing    = null;

		BufferedInputStream bis = null;

		File inFile 	= null;
		File headerFile = null;
		File footerFile = null;
		File outFile    = null;
		// Only the reports timeout is passed to ProcessExecutor; customTimeout appears only in the
		// timeout log message.
		int timeout = reportsCustomTimeout;

		String wkCommand   = new File(NIXWKHTML_CMD).exists() ? NIXWKHTML_CMD : NIXWKHTML_ALIAS_CMD;

		try
		{
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				wkCommand = WINWKHTML_CMD;
			}
			fileName 		= getParamValue(pdfDataMap, "uid", null);
			fileContent     = getParamValue(pdfDataMap, "html-content", null);
			pageOrientation	= getParamValue(pdfDataMap, "viewtype", "Portrait");
			topMargin 		= getParamValue(pdfDataMap, "top-margin", "2");
			bottomMargin 	= getParamValue(pdfDataMap, "bottom-margin", "0");
			rightMargin 	= getParamValue(pdfDataMap, "right-margin", "0");
			leftMargin  	= getParamValue(pdfDataMap, "left-margin", "0");
			pageWidth 		= getParamValue(pdfDataMap, "page-width", "210");
			pageHeight 		= getParamValue(pdfDataMap, "page-height", "297");
			header 			= getParamValue(pdfDataMap, "header", null);
			headerSpacing   = getParamValue(pdfDataMap, "header-spacing", "0");
			footer 			= getParamValue(pdfDataMap, "footer", null);
			footerSpacing 	= getParamValue(pdfDataMap, "footer-spacing", "0");
			password 		= getParamValue(pdfDataMap, "password", null);

			if(password != null){
				// The password arrives URL-encoded, so "a%20b" becomes "a b" before it is used to
				// encrypt the PDF.
				password = URLDecoder.decode(password, "UTF-8");
			}
			zoomFactor 		= getParamValue(pdfDataMap, "zoom-factor", "1");

			boolean isWindows = System.getProperty("os.name").startsWith("Windows");
			boolean isLinux = System.getProperty("os.name").startsWith("Linux");

			boolean isEnableShrink = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.shrink","false"));
			boolean enableLocalFileAccess = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.local.file.access","false"));
			boolean isEnableXvfb = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.linux.xvfb","false"));
			boolean includeDateTime = Boolean.parseBoolean(AppResources.getProperty("pdfexport.include.datetime","false"));

			// fileName comes straight from the "uid" parameter, so the containment check below
			// must run before anything is written.
			File userDirectory = new File(TEMP_DIR + "/" + fileName);

			// Rejects names that escape the temp dir; for example "../etc" resolves to "/etc",
			// which is neither "/tmp" nor under "/tmp/".
			if (!isWithinDirectory(new File(TEMP_DIR), userDirectory)) {
				logAndSetError("Invalid directory for user.", fileName);
				return;
			}

			// mkdirs returns false when the directory already exists, so the isDirectory test lets
			// an earlier request's directory be reused.
			if (!userDirectory.mkdirs() && !userDirectory.isDirectory()) {
				logAndSetError("Cannot create directory for user.", fileName);
				return;
			}

			ArrayList<String> commandList = new ArrayList<String>(30);

			if (isEnableXvfb) {
				commandList.add("xvfb-run");
			}

			commandList.add(wkCommand);

			commandList.add("--zoom");
			commandList.add(zoomFactor);
			commandList.add("-O");
			commandList.add(pageOrientation);
			commandList.add("-B");
			commandList.add(bottomMargin);
			commandList.add("-T");
			commandList.add(topMargin);
			commandList.add("-R");
			commandList.add(rightMargin);
			commandList.add("-L");
			commandList.add(leftMargin);

			commandList.add("--page-width");
			commandList.add(pageWidth);
			commandList.add("--page-height");
			commandList.add(pageHeight);

			if (isEnableShrink) {
				commandList.add("--disable-smart-shrinking");
			}

			if (enableLocalFileAccess) {
				commandList.add("--enable-local-file-access");
			}

			// File.createTempFile needs a prefix of at least three characters, so a short uid
			// throws here and ends in the outer catch.
			inFile  = writeToTempFile(userDirectory, fileName, ".html", fileContent);

			if (header != null) {

				headerFile = writeToTempFile(userDirectory, "h" + fileName, ".html", header);
				commandList.add("--header-html");
				commandList.add("file://" + headerFile.getAbsolutePath());
				commandList.add("--header-spacing");
				commandList.add(headerSpacing);
			}

			if (footer != null) {

				footerFile = writeToTempFile(userDirectory, "f" + fileName, ".html", footer);
				commandList.add("--footer-html");
				commandList.add("file://" + footerFile.getAbsolutePath());
				commandList.add("--footer-spacing");
				commandList.add(footerSpacing);
			}

			if (includeDateTime) {
				commandList.add("--header-right");
				commandList.add("[date] [time]");
			}

			// The output file is created empty first so wkhtmltopdf has a unique path to write to;
			// a zero length later means no PDF was produced.
			outFile = File.createTempFile(fileName, ".pdf",userDirectory);

			LOGGER.info("infile:" +inFile.getAbsolutePath() );

			if (isLinux && enableLocalFileAccess) {
				commandList.add("--enable-local-file-access");
			}

			commandList.add(inFile.getAbsolutePath());
			commandList.add(outFile.getAbsolutePath());

			// Tab-joined only for the log line; the process receives the arguments as separate
			// array elements.
			String listString = "";
			for (String s : commandList)
			{
				listString += s + "\t";
			}

			LOGGER.info( "##### COMMAND TO BE EXECUTED ####" + listString  );

			String[] cmd = commandList.toArray(new String[commandList.size()]);

			LOGGER.info( "#### COMMAND TO BE EXECUTED ####" + cmd.toString());

			int exitStatus = ProcessExecutor.exec(cmd, timeout);

			if (password != null)
			{

				// PDFBox reloads the generated file and overwrites it in place with the encrypted
				// copy before its bytes are streamed.
				PDDocument pdd = PDDocument.load(outFile);
				try {
					AccessPermission ap = new AccessPermission();
					// The same password is used as owner and user password, with default
					// permissions and a 128-bit key.
					StandardProtectionPolicy stpp = new StandardProtectionPolicy(password, password, ap);

					stpp.setEncryptionKeyLength(128);
					stpp.setPermissions(ap);
					pdd.protect(stpp);
					pdd.save(outFile);
				} finally {
					pdd.close();
				}
			}

			// Exit status 1 is accepted alongside 0, and the file length then decides whether
			// anything was produced.
			if (exitStatus == 0 || exitStatus == 1) {

				int readBytes;
				int contentLength = (int)outFile.length();

				if (contentLength > 0){

					bis = new BufferedInputStream(new FileInputStream(outFile));

					// Copies one byte per read call; the BufferedInputStream keeps this from
					// becoming one disk read per byte.
					while ((readBytes = bis.read()) != -1) {
						out.write(readBytes);
					}

				} else {
					logAndSetError("PDF conversion failed. ", fileName);
				}
			} else if (exitStatus == 137) {
				// the conversion process was killed after the timeout
				logAndSetError("ProcessExecutor killed PDF conversion. Timeout exceeded : " + customTimeout, fileName);
			} else {

				logAndSetError("Error while executing command." , fileName);
			}
		} catch (Exception e) {

			// Nested so that a failure while logging cannot escape genPdf, which reports every
			// problem only through the logger.
			try {
				logAndSetError("Exception occurred while generating PDF " + e, fileName);
			} catch (Exception exception) {
				LOGGER.log(Level.INFO, "Exception occurred in logAndSetError method." + exception);
			}
		} finally {
			// Runs on every path, including early returns, so temp files are removed even when the
			// conversion fails.
			closeStream(bis);
			deleteFile(inFile);
			deleteFile(headerFile);
			deleteFile(footerFile);
			deleteFile(outFile);
		}
	}

	private File writeToTempFile(File userDirectory, String fileName,String fileExtension, String content) throws Exception {

		BufferedWriter bw = null;
		File tempFile = null;
		try{
			// createTempFile inserts a random part between prefix and extension, so repeated
			// requests with the same uid do not overwrite each other.
			tempFile = File.createTempFile(fileName, fileExtension, userDirectory);
			bw = new BufferedWriter(new FileWriter(tempFile.getAbsoluteFile()));
			bw.write(content);
			bw.flush();
		} finally {
			closeStream(bw);
		}
		return tempFile;
	}

	private boolean isWithinDirectory(File baseDir, File target) throws IOException {

		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops a sibling such as "/tmpX" from matching the base "/tmp" by
		// plain prefix.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}

	/**
	 * Despite its name, this only logs at INFO level; nothing is recorded for the caller.
	 */
	private void logAndSetError(String error, String fileName) {

		LOGGER.log(Level.INFO, error + " fileName : " + fileName);
	}

	/**
	 * Null-safe so the finally block can pass files that were never created.
	 */
	private void deleteFile(File file) {

		if(file != null) {
			try{
				file.delete();
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception occurred while deleting file " + exception);
			}
		}
	}

	/**
	 * Close failures are logged and swallowed so cleanup in finally blocks never throws.
	 */
	private void closeStream(Closeable closeable) {

		if (closeable != null) {

			try {
				closeable.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while closing stream " + e);
			}
		}
	}
}
