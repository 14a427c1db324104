/*
 * Collects diagnostic files listed in a JSON config, plus a generated text report of server, JVM,
 * database and usage details, into a working folder, zips that folder and then removes it.
 * zipItNow drives the whole run: it writes a proxy summary file, parses the config three times
 * into trimmed, complete and common views, copies the mode-specific items and then the common
 * items, writes the report, zips and cleans up. The config objects, jsonFilePath and tempPath are
 * static fields set during zipItNow and read by the private helpers, so those helpers only work
 * after zipItNow has set them in that order. Two runs in the same JVM at once would share these
 * fields.
 */
package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPArchiveCreator;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPFileOperations;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.sas.container.AppResources;
import org.apache.commons.io.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZipTool {

    /**
     * Parent of the process working directory, ending in a separator; every config source path and
     * the destination directory are resolved against it.
     */
    private static final String REPORTS_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    /**
     * Working folder that collects everything to be zipped; set in zipItNow from the common
     * config's destination directory plus "logs", and read by the copy, report, zip and delete
     * helpers.
     */
    private static String tempPath;
    private static String jsonFilePath;
    /**
     * Three views of the same zipsources.json, one per archive mode; the common view is copied in
     * every run, whatever the mode.
     */
    private static JsonObjectClassTrimmed confJsonObj_trimmed;
    private static JsonObjectClassComplete confJsonObj_complete;
    private static JsonObjectClassBoth confJsonObj_both;
        

    private static Logger logger = Logger.getLogger(ZipTool.class.getName());

    /**
     * Any first argument other than "Trimmed" (in any letter case) yields a complete archive, as
     * does no argument; a null return from zipItNow is logged as the location.
     */
    public static void main(String[] args) throws Exception {
        String type = "complete";
        if (args.length == 0) {
            type = "complete";
        } else {
            type = args[0];
        }
        String name = ZipTool.zipItNow(type);
        logger.info("Location : " + name);
    }

    public static String zipItNow() throws ZropException, IOException {
        return zipItNow("Complete");
    }

    public static String zipItNow(String type) throws ZropException, IOException {
        
        // When the server is not running, the two property files are loaded from the conf folder
        // before any later step reads configuration.
        if(ZROPSupportUtil.isServerDown()){
            AppResources.load(System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "configuration.properties");
            AppResources.load(System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "app.properties"); 
        }
         // Create a File object for the "proxy_info.txt" file in the "conf" directory
        File confDir = new File(REPORTS_HOME + File.separator + "conf");
        // Written before the copy steps and deleted at the end of zipItNow, so it exists only
        // while the archive is being built.
        File proxyFile = new File(confDir, "proxy_info.txt");

        // Use BufferedWriter to write text to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(proxyFile))) {
            // Any exception in this block, including an unparseable port, is only logged, so
            // archive creation continues even without proxy details.
            JsonObject jsonObject = ProxyUtil.loadProxyData();
            if (!jsonObject.entrySet().isEmpty()) {
                String host = jsonObject.has("host") ? jsonObject.get("host").getAsString() : "";
                // A missing port is written as 0; the port is read as a string and parsed, so a
                // non-numeric value throws and the file may be left partly written.
                int port = jsonObject.has("port") ? Integer.parseInt(jsonObject.get("port").getAsString()) : 0;
                String username = jsonObject.has("username") ? jsonObject.get("username").getAsString() : "";
                // A missing proxytype becomes -1, which the status line reports as "Enable"; only
                // 0 gives "Disable".
                int proxyType = jsonObject.has("proxytype") ? jsonObject.get("proxytype").getAsInt() : -1;
                // Reachability is tested live against the configured host and port, using 0 when
                // no port is set.
                String reachable = String.valueOf(ProxyUtil.validateProxyConnection(host, port));
                
                
                writer.write("Proxy Host: " + host);
                writer.newLine();
                writer.write("Proxy Port: " + port);
                writer.newLine();
                writer.write("Reachable : " + reachable);
                writer.newLine();
                writer.write("Proxy User: " + username);
                writer.newLine();
                writer.write("Proxy Status: " + (proxyType == 0 ? "Disable" : "Enable"));
                writer.newLine();;
 
            } else {
               // An empty proxy JSON object still produces the file, holding just this one line.
               writer.write("Proxy not configured yet");
              
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while creating proxy_info file: ", e);
        }
              
        int method;
        jsonFilePath = REPORTS_HOME + File.separator + "conf" + File.separator + "zipsources.json";
        String zipFile = null;
        // Only "Trimmed" (case-insensitive) picks mode 1; "Complete", "complete" or any other text
        // picks mode 2.
        method = (type.equalsIgnoreCase("Trimmed")) ? 1 : 2;
        
        // Must run after jsonFilePath is set and before tempPath, because tempPath reads the
        // common config's destination directory.
        loadObjectsFromJsonFile();
        tempPath = REPORTS_HOME + (confJsonObj_both.getDestination_directory()) + File.separator + "logs";

        // Exactly one of the trimmed or complete lists is copied here, and the common list is
        // copied afterwards regardless of which mode ran.
        switch (method) {
            case 1:
                if (confJsonObj_trimmed.getItems_to_archive() != null && confJsonObj_trimmed.getItems_to_archive().length > 0) {
                    copyFilesToTempFolder(method);
                } else {
                    logger.info("Nothing to do,inside trimmed Config file is empty");
                }
                break;
            case 2:
                if (confJsonObj_complete.getItems_to_archive() != null && confJsonObj_complete.getItems_to_archive().length > 0) {
                    copyFilesToTempFolder(method);
                } else {
                    logger.info("Nothing to do, inside complete Config file is empty");
                }
                break;
        }

        // copy the entries common to both modes
        method = 3;
        // Mode 3 falls to the default branch in copyFilesToTempFolder, which uses the common list;
        // SIF metadata is generated only when that list is non-empty.
        if (confJsonObj_both.getItems_to_archive() != null && confJsonObj_both.getItems_to_archive().length > 0) {
            ZROPSupportUtil.generateSIFMetadata();
            copyFilesToTempFolder(method);
        } else {
            logger.info("Nothing to do, Config file is empty");
        }
        
        // The report is written after all copies, into the same working folder, so it ends up
        // inside the archive.
        copySupportRelatedFiles();
        // Returns null when the working folder is missing or empty; that null is passed back to
        // the caller unchanged.
        zipFile = zipFilesOfTemp();
        
        // An IOException from zipping propagates before these cleanup calls run.
        deleteTemp();
        ZDBFileUtil.deleteFileIgnoreErrors(new File(REPORTS_HOME + File.separator + "conf" + File.separator + "proxy_info.txt"));
        return zipFile;

    }
    
    /**
     * Writes a fixed-layout text report into the working folder; every failure is logged rather
     * than thrown, so the zip step always follows. If the working folder does not exist yet,
     * opening the output file fails and no report is produced.
     */
    private static void copySupportRelatedFiles() {
        boolean isServerDown = ZROPSupportUtil.isServerDown();
        Connection remoteConnection = null;
        try (OutputStream output = new FileOutputStream(tempPath + File.separator + "MiscDetailsAndApplUsage.txt")) {
            // With the server down, a direct database connection is opened and passed to the
            // connection-taking variants of each query; the finally block closes it.
            if(isServerDown){
                remoteConnection = ZROPSupportUtil.getDBConnection();
            }
            PrintStream printer = new PrintStream(output);
            // Left-aligns the key in a 20-character column followed by the value, e.g. key "OS"
            // prints as "OS" plus 18 spaces then the value; longer keys are not cut and run into
            // the value.
            String strDefaultFormat = "%-20s%s%n";
            
            printer.println("***************************INSTALLATION DETAILS:***************************");
            Properties serverDetails = ZROPSupportUtil.getServerDetails();
            serverDetails.forEach((key, value) -> {
                printer.format(strDefaultFormat, key, value);
            });
            
            printer.println("\n***************************JAVA HEAP MEMORY DETAILS:***************************");
            Properties jvmDetails = ZROPSupportUtil.getJVMDetails();
            jvmDetails.forEach((key,value) -> {
                printer.format(strDefaultFormat, key, value);
            });

            printer.println("\n***************************POSTGRES DATABASE SIZES:***************************");
            Properties pgDBSizes = isServerDown ? ZROPSupportUtil.getPgsqlDBSizes(remoteConnection) : ZROPSupportUtil.getPgsqlDBSizes() ;
            pgDBSizes.forEach((key,value) -> {
                printer.format(strDefaultFormat, key, value);
            });
            
            printer.println("\n***************************TOP 5 TABLES BY SIZE:***************************");
            printer.format(strDefaultFormat,"Table", "Size");
            // Online mode asks for the top five tables of the named database; the offline variant
            // takes only the connection, so its row count is decided by ZROPSupportUtil.
            JsonArray top5LargestTables = isServerDown ? ZROPSupportUtil.getLargestTables(remoteConnection) : ZROPSupportUtil.getLargestTables("zreportsdb", 5);
            for(JsonElement arrayElement : top5LargestTables){
                JsonObject jsonObject = arrayElement.getAsJsonObject();
                printer.format(strDefaultFormat, jsonObject.get("table_full_name").getAsString(), jsonObject.get("size").getAsString());
            }

            // Cache statistics come from the running server, so this section is left out entirely
            // when it is down.
            if(!isServerDown){
                printer.println("\n***************************RESPONSE DATACACHE STATS:***************************");
                // Prepends one more 20-character column, giving three columns: view name, element
                // count and total size.
                printer.format("%-20s"+strDefaultFormat, "ViewName","No of Elements", "Total Size");
                JsonArray respDataCacheStats = ZROPSupportUtil.getContentCacheDetails();
                for(JsonElement arrayElement : respDataCacheStats){
                    JsonObject jsonObject = arrayElement.getAsJsonObject();
                    printer.format("%-20s"+strDefaultFormat, jsonObject.get("view_name").getAsString(), jsonObject.get("total_count").getAsString(), jsonObject.get("total_size").getAsString());
                }
            }

            printer.println("\n***************************POSTGRES DATABASE STATS:***************************");
            // Four columns, the first three padded to 23 characters each.
            printer.format("%-23s%-23s%-23s%s%n", "Database","No of Connections","No of Rows Returned", "No of Deadlocks");
            JsonArray pgDBStats = isServerDown ? ZROPSupportUtil.getPgsqlStats(remoteConnection) : ZROPSupportUtil.getPgsqlStats() ;
            for(JsonElement arrayElement : pgDBStats){
                JsonObject jsonObject = arrayElement.getAsJsonObject();
                printer.format("%-23s%-23s%-23s%s%n", jsonObject.get("dbname").getAsString(),
                        jsonObject.get("no_of_connections").getAsString(),
                        jsonObject.get("rows_returned").getAsString(),
                        jsonObject.get("deadlocks").getAsString()
                        );
            }

            printer.println("\n************************************************************************");
            printer.println("***************************APPLICATION USAGE:***************************");
            printer.println("************************************************************************");
            
            printer.format(strDefaultFormat, "Name","Used Count");
            // Online usage is requested with a null argument; offline usage is read over the
            // direct connection.
            JsonArray applicationUsage = isServerDown ? ZROPSupportUtil.getApplicationUsageOffline(remoteConnection) : ZROPSupportUtil.getApplicationUsage(null) ;
            for(JsonElement arrayElement : applicationUsage){
                JsonObject jsonObject = arrayElement.getAsJsonObject();
                printer.format(strDefaultFormat, jsonObject.get("name").getAsString(), jsonObject.get("usedCount").getAsString());
            }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while generating support related files. Error Trace: ", e);
            }

        finally {
            // Closing errors are logged at INFO and swallowed, so they never mask the report
            // outcome.
            try {
                if (remoteConnection != null){
                    remoteConnection.close();
                }
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception While Closing the DB Connection: ", e);
            }
        }
        
    }
    
    /**
     * deleteContentsOf removes the folder with its contents.
     */
    private static void deleteTemp() throws IOException {
        // Skipped when nothing was ever copied and the folder was never created.
        if (new File(tempPath).exists()) {
            ZAOPFileOperations.deleteContentsOf(new File(tempPath));
            Files.deleteIfExists(Paths.get(tempPath));
        }
    }

    private static String zipFilesOfTemp() throws IOException {
        return zipFilesOfTemp(null);
    }

    /**
     * With a non-null sourcePath, that folder is zipped beside itself as sourcePath plus ".zip"
     * and the absolute path is returned, with no emptiness check and no use of the static config.
     * With null, the archive is built from tempPath into the complete config's destination
     * directory, which needs loadObjectsFromJsonFile to have run.
     */
    public static String zipFilesOfTemp(String sourcePath) throws IOException {
        if (sourcePath != null) {
            String destinationZipFile = sourcePath + ".zip";
            ZAOPArchiveCreator z = new ZAOPArchiveCreator(sourcePath, destinationZipFile);
            z.zip();
            z.closeAll();
            File zip = new File(destinationZipFile);
            return zip.getAbsolutePath();
        }
        // HH is the 24-hour field, so runs twelve hours apart at the same clock time get
        // different names.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        // An empty value or the literal text "null" means no custom name was configured, so the
        // product name is used.
        String outputFolderName = confJsonObj_complete.getOutput_folder_name();
        String archiveName;
        // Product names have spaces replaced by underscores, e.g. "My App" gives
        // "My_App_<timestamp>_Logs".
        if (outputFolderName.equals("") || outputFolderName.equalsIgnoreCase("null")) {
            String productName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ", "_");
            // In OEM builds the domain API supplies the name; if that call fails, the name from
            // the product info is kept.
            if (ZDBUtil.IS_OP_OEM) {
                try {
                    productName = ZADomainAPI.getProductName().replace(" ", "_");
                } catch (Exception e) {
                    logger.log(Level.INFO, "-- zipFilesOfTemp -- failed" + e.getMessage());
                    e.printStackTrace();
                }
            }
            archiveName = productName + "_" + dt.format(new Date()) + "_Logs";
        } else {
            archiveName = outputFolderName + "_" + dt.format(new Date()) + "_Logs";
        }
        
        File temp = sourcePath != null ? new File(sourcePath) : new File(tempPath);
        // listFiles returns null for a non-directory or on an I/O error, so both checks are needed
        // before reading its length.
        if (temp.exists() && temp.listFiles() != null && temp.listFiles().length > 0) {

            ZAOPArchiveCreator z = new ZAOPArchiveCreator(tempPath, REPORTS_HOME + confJsonObj_complete.getDestination_directory()+ File.separator + archiveName + ".zip");
            z.zip();
            z.closeAll();
            logger.info("Successfully zipped as " + archiveName + ".zip");
            File zip = new File(REPORTS_HOME + confJsonObj_complete.getDestination_directory() + File.separator + archiveName + ".zip");
            return zip.getAbsolutePath();
        } else {
            logger.info("Nothing to zip");
            // An absent or empty working folder gives no archive and a null result.
            return null;
        }
    }

    /**
     * Copies every configured source that exists under REPORTS_HOME into the working folder, under
     * its alias. Mode 1 uses the trimmed list, 2 the complete list and any other value the common
     * list.
     */
    private static void copyFilesToTempFolder(int mode) throws IOException {
        ZipSources[] itemsToZip;
        List<String> extns;
        switch (mode) {
            case 1:
                itemsToZip = confJsonObj_trimmed.getItems_to_archive();
                extns = Arrays.asList(confJsonObj_trimmed.getIgnore_file_extn());
                break;
            case 2:
                itemsToZip = confJsonObj_complete.getItems_to_archive();
                extns = Arrays.asList(confJsonObj_complete.getIgnore_file_extn());
                break;
            default:
                itemsToZip = confJsonObj_both.getItems_to_archive();
                extns = Arrays.asList(confJsonObj_both.getIgnore_file_extn());
                break;
        }
        for (int i = 0; i < itemsToZip.length; i++) {
            // Source paths are relative to REPORTS_HOME; missing sources are logged and skipped
            // rather than failing the run.
            String fileName = REPORTS_HOME + File.separator + itemsToZip[i].getSource();
            File f = new File(fileName);
            if (f.exists()) {
                // A missing alias defaults to the source's own name, and is stored back on the
                // shared config entry.
                if (itemsToZip[i].getAlias() == null) {
                    itemsToZip[i].setAlias(f.getName());
                }
                // Only directory copies receive the ignored-extension list; single files are
                // copied whatever their extension.
                if (f.isDirectory()) {
                    ZAOPFileOperations.copy(REPORTS_HOME + itemsToZip[i].getSource(), tempPath + File.separator + itemsToZip[i].getAlias(), extns);
                } else if (f.isFile()) {
                    // Single-file copies create the working folder first, since Files.copy fails
                    // when the target's parent folder is missing.
                    if (!(new File(tempPath)).exists()) {
                        (new File(tempPath)).mkdirs();
                    }
                    // REPLACE_EXISTING lets a later entry overwrite an earlier one that used the
                    // same alias.
                    Files.copy(Paths.get(REPORTS_HOME + itemsToZip[i].getSource()), Paths.get(tempPath + File.separator + itemsToZip[i].getAlias()), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // This message also covers entries whose path exists but is neither a regular file
                // nor a directory.
                logger.info(fileName + " === File/Folder does not exist or file extension is in ignore list.");
            }
        }
    }

    /**
     * Reads the same file three times, once per config class, closing each reader quietly; a
     * missing file throws FileNotFoundException before anything is parsed.
     */
    private static void loadObjectsFromJsonFile() throws FileNotFoundException, ZropException {

        Gson gson_trimmed = new Gson();
        Reader reader_trimmed = new FileReader(jsonFilePath);
        try {
            confJsonObj_trimmed = gson_trimmed.fromJson(reader_trimmed, JsonObjectClassTrimmed.class);
        } finally {
            IOUtils.closeQuietly(reader_trimmed);
        }

        Gson gson_complete = new Gson();
        Reader reader_complete = new FileReader(jsonFilePath);
        try {
            confJsonObj_complete = gson_complete.fromJson(reader_complete, JsonObjectClassComplete.class);
        } finally {
            IOUtils.closeQuietly(reader_complete);
        }

        Gson gson_both = new Gson();
        Reader reader_both = new FileReader(jsonFilePath);
        try {
            confJsonObj_both = gson_both.fromJson(reader_both, JsonObjectClassBoth.class);
        } finally {
            IOUtils.closeQuietly(reader_both);
        }
        
        // Gson yields null for an empty file, and since all three parses read the same file, an
        // empty config is rejected here.
        if (confJsonObj_trimmed == null && confJsonObj_complete == null && confJsonObj_both == null) {
            throw new ZropException(jsonFilePath + " is empty");
        }
    }
}
