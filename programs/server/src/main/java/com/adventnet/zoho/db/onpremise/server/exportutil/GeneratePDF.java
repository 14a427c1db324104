/*
 * Converts HTML handed over in a string map into a PDF and streams it to a caller's output stream
 * by running the external wkhtmltopdf program. A static block loads timeouts and an app directory
 * from pdfgen.properties once, when the class loads. genPdf reads the page settings from the map,
 * writes the body, header and footer HTML to temp files in a per-uid folder under the system temp
 * directory, and builds the command line. It runs the command through ProcessExecutor, optionally
 * encrypts the result with PDFBox, copies the bytes out and deletes its temp files.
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

    public static final String TEMP_DIR =System.getProperty("java.io.tmpdir");
    /**
     * Preferred Unix path; genPdf falls back to NIXWKHTML_ALIAS_CMD when this file does not exist.
     */
    public static String NIXWKHTML_CMD = "/usr/local/bin/wkhtmltopdf";
    public static final String NIXWKHTML_ALIAS_CMD = "/usr/bin/wkhtmltopdf";
    /**
     * Resolved once at class load from the server.dir property; genPdf uses it only when os.name
     * contains "windows".
     */
    public static String WINWKHTML_CMD = AppResources.getProperty("server.dir") + File.separator + "wkhtmltox" + File.separator + "bin" + File.separator + "wkhtmltopdf.exe";

    private static final Logger LOGGER = Logger.getLogger(GeneratePDF.class.getName());

    /**
     * In this class it appears only in the timeout log message; the process itself is given
     * reportsCustomTimeout.
     */
    private static int customTimeout = 181; // default timeout
    
    private static  int  reportsCustomTimeout= 181; // default timeout
    
    private static Properties PDFGEN_PROPERTIES = new Properties();
    private static final String PROPERTY_FILENAME="pdfgen.properties";
    static{
    	// If any step below throws, such as a non-numeric pe.timeout, the remaining settings keep
    	// their defaults of 181 and the exception is only logged.
    	InputStream is = null;
    	try{
        	is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILENAME);
    		if(is != null){
    			LOGGER.log(Level.INFO, "Property file has been loaded");
        		PDFGEN_PROPERTIES.load(is);
    		}
    		
    		//app home path retrieval
    		String path = Thread.currentThread().getContextClassLoader().getResource("").getPath();
    		// Takes the grandparent of the classpath root, e.g. "/srv/app/WEB-INF/classes/"
    		// becomes "/srv/app".
    		String appHome = new File(path).getParentFile().getParent();
    		PDFGEN_PROPERTIES.setProperty("app.dir", appHome);
    		
    		//custom timeout value setup
    		customTimeout = Integer.parseInt(PDFGEN_PROPERTIES.getProperty("pe.timeout", String.valueOf(181)));
    		
    		//custom timeout value setup for reports
    		reportsCustomTimeout = Integer.parseInt(PDFGEN_PROPERTIES.getProperty("pe.reports.timeout", String.valueOf(181)));
    	}
    	catch(Exception exp)
    	{
    		LOGGER.log(Level.INFO, "Exception while loading property file : " + exp);
    	}finally{
    		if(is != null)
    		{
    			try
				{
    				is.close();
				}
				catch (IOException ioExcep)
				{
					LOGGER.log(Level.INFO, "Exception while closing input stream." + ioExcep);
				}
    		}
    	}
    }

    /**
     * A key that is absent and a key mapped to null both yield defaultValue.
     */
    private String getParamValue(HashMap<String, String> map, String key, String defaultValue) {
        return (map.get(key) == null) ? defaultValue : map.get(key);
    }

    /**
     * Never throws to the caller: every failure is only logged, so a caller can tell success only
     * by what reached out, which it still owns and must close.
     */
    public void genPdf(HashMap<String, String> pdfDataMap, OutputStream out) {
        File inFile = null;
        File headerFile = null;
        File footerFile = null;
        File outFile = null;
        String fileName = null;
        BufferedInputStream bis = null;
        
        int timeout = reportsCustomTimeout;
        // The Windows check below overrides this Unix choice.
        String wkCommand = new File(NIXWKHTML_CMD).exists() ? NIXWKHTML_CMD : NIXWKHTML_ALIAS_CMD;
        try {
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                wkCommand = WINWKHTML_CMD;
            }
            // uid names the user folder and prefixes every temp file. File.createTempFile needs a
            // prefix of at least three characters, so a shorter or null uid fails there and ends
            // in the catch block.
            fileName = getParamValue(pdfDataMap, "uid", null);
            String fileContent = getParamValue(pdfDataMap, "html-content", null);
            String pageOrientation = getParamValue(pdfDataMap, "viewtype", "Portrait");
            String topMargin = getParamValue(pdfDataMap, "top-margin", "2");
            String bottomMargin = getParamValue(pdfDataMap, "bottom-margin", "0");
            String rightMargin = getParamValue(pdfDataMap, "right-margin", "0");
            String leftMargin = getParamValue(pdfDataMap, "left-margin", "0");
            String pageWidth = getParamValue(pdfDataMap, "page-width", "210");
            String pageHeight = getParamValue(pdfDataMap, "page-height", "297");
            String headerContent = getParamValue(pdfDataMap, "header", null);
            String headerSpacing = getParamValue(pdfDataMap, "header-spacing", "0");
            String footerContent = getParamValue(pdfDataMap, "footer", null);
            String footerSpacing = getParamValue(pdfDataMap, "footer-spacing", "0");
            String password = getParamValue(pdfDataMap, "password", null);
            if (password != null) {
                // Decoded from URL form, e.g. "p%40ss" becomes "p@ss" and "+" becomes a space.
                password = URLDecoder.decode(password, "UTF-8");
            }
            String zoomFactor = getParamValue(pdfDataMap, "zoom-factor", "1");

            // When true, this adds the flag that turns off wkhtmltopdf's smart shrinking.
            boolean isEnableShrink = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.shrink", "false"));
            boolean enableLocalFileAccess = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.local.file.access", "false"));
            boolean isXvfbExecute = Boolean.parseBoolean(AppResources.getProperty("pdfexport.enable.linux.xvfb", "false"));
            boolean includeDateTime = Boolean.parseBoolean(AppResources.getProperty("pdfexport.include.datetime", "false"));

            File userDirectory = new File(TEMP_DIR + "/" + fileName);
            // The folder is used only if it resolves inside the temp directory and was just
            // created or already exists; a uid like "../etc" resolves outside and is rejected.
            if (isWithinDirectory(new File(TEMP_DIR), userDirectory) && (userDirectory.mkdirs() || userDirectory.isDirectory())) {
                ArrayList<String> commandList = new ArrayList<String>(30);
                // xvfb-run goes first, so wkhtmltopdf runs as its argument under a virtual
                // display.
                if(isXvfbExecute) {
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
                if(isEnableShrink) {
                	commandList.add("--disable-smart-shrinking");
                }
                if(enableLocalFileAccess) {
                	commandList.add("--enable-local-file-access");
                }
                // A missing html-content gives a null content, which makes the write throw before
                // any process starts.
                inFile = writeToTempFile(userDirectory, fileName, ".html", fileContent);

                if (headerContent != null) {
                    // The "h" and "f" prefixes keep header and footer temp files apart from the
                    // body file in the same folder.
                    headerFile = writeToTempFile(userDirectory, "h" + fileName, ".html", headerContent);
                    commandList.add("--header-html");
                    commandList.add("file://" + headerFile.getAbsolutePath());
                    commandList.add("--header-spacing");
                    commandList.add(headerSpacing);
                }

                if (footerContent != null) {
                    footerFile = writeToTempFile(userDirectory, "f" + fileName, ".html", footerContent);
                    commandList.add("--footer-html");
                    commandList.add("file://" +footerFile.getAbsolutePath());
                    commandList.add("--footer-spacing");
                    commandList.add(footerSpacing);
                }

                if(includeDateTime) {
                    // Add date and time to export
                    commandList.add("--header-right");
                    commandList.add("[date] [time]");
                }

                // Created empty up front so the process has a unique output path; wkhtmltopdf
                // writes over it.
                outFile = File.createTempFile(fileName, ".pdf", userDirectory);

                LOGGER.info("infile:" + inFile.getAbsolutePath());
                String allowedPath = pdfDataMap.get("allowed_export_folder");
                // The folder is passed with --allow only when the map supplies a non-empty value.
                if (allowedPath != null && !allowedPath.isEmpty()) {
                    commandList.add("--allow");
                    commandList.add(allowedPath);
                }
                // Input and output paths must stay last, after all options.
                commandList.add(inFile.getAbsolutePath());
                commandList.add(outFile.getAbsolutePath());

                // Tab-joined copy of the arguments, built only for the log line.
                String listString = "";

            	for (String s : commandList)
            	{
            	    listString +=  s + "\t";
            	}
                LOGGER.info("##### COMMAND TO BE EXECUTED ####"+listString);
                String[] cmd = commandList.toArray(new String[commandList.size()]);
                LOGGER.info("#### COMMAND TO BE EXECUTED ####"+cmd.toString());
                int exitStatus = ProcessExecutor.exec(cmd,timeout);

                // Runs before the exit status is checked; if conversion produced an empty or
                // broken file, loading it throws and the catch block logs it.
                if(password != null) {
                    // Load PDF document and encrypt it with password
                    PDDocument pdd = PDDocument.load(outFile);
                    try {
                        AccessPermission ap = new AccessPermission();
                        // The same string is used as owner and user password, with default
                        // permissions and a 128-bit key.
                        StandardProtectionPolicy stpp = new StandardProtectionPolicy(password, password, ap);
                        stpp.setEncryptionKeyLength(128);
                        stpp.setPermissions(ap);
                        pdd.protect(stpp);
                        pdd.save(outFile);
                    } finally {
                        // Close the PDDocument
                        pdd.close();
                    }
                }

                // Exit statuses 0 and 1 both count as success, as long as the output file is
                // non-empty.
                if ((exitStatus == 0) || (exitStatus == 1)) {
                    int contentLength = (int) outFile.length();
                    if (contentLength > 0) {
                        bis = new BufferedInputStream(new FileInputStream(outFile));
                        int readBytes;
                        while ((readBytes = bis.read()) != -1) {
                            out.write(readBytes);
                        }
                    } else {
                        logAndSetError("PDF conversion failed. ", fileName);
                    }
                }
                else if(exitStatus == 137){
                    logAndSetError("ProcessExecutor killed PDF conversion. Timeout exceeded : " + customTimeout,fileName);
                }
                 else {
                     logAndSetError("Error while executing command.", fileName);
                }
            } else {
                logAndSetError("Cannot create directory for user.", fileName);
            }
        } catch (Exception e) {
            try{
				logAndSetError("Exception occurred while generating PDF " + e,fileName);
			}catch(Exception logException){
				LOGGER.log(Level.INFO, "Exception occurred in logAndSetError method." + logException);
			}
        } finally {
            // Closes the reader before deleting the output file. The per-uid folder is left in
            // place, so a later call with the same uid reuses it through isDirectory.
            closeStream(bis);
            deleteFile(inFile);
            deleteFile(headerFile);
            deleteFile(footerFile);
            deleteFile(outFile);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops a
     * sibling like "/tmpx/a" from matching base "/tmp"; a path equal to the base also counts, as
     * with an empty uid.
     */
    private boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(basePrefix);
    }

    /**
     * Writes with FileWriter's platform default charset; a null content throws when written, and
     * the writer is closed either way.
     */
    private File writeToTempFile(File userDirectory, String fileName, String fileExtension, String content) throws Exception {
        BufferedWriter bw = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile(fileName, fileExtension, userDirectory);
            bw = new BufferedWriter(new FileWriter(tempFile.getAbsoluteFile()));
            bw.write(content);
            bw.flush();
        } finally {
            closeStream(bw);
        }
        return tempFile;
    }

    /**
     * Only logs at INFO level; no error state is set anywhere.
     */
    private void logAndSetError(String error, String fileName) {
        LOGGER.log(Level.INFO, error +" fileName : "+fileName);
    }

    /**
     * The boolean result of delete is ignored, so a file that cannot be removed stays on disk
     * without any log entry.
     */
    private void deleteFile(File file) {
        if (file != null) {
            try {
                file.delete();
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting file " + exception);
            }
        }
    }

    /**
     * Accepts null so cleanup can run on streams that were never opened.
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
