/*
 * Holds two upgrade steps for the on-premise server. One finds custom fields of the OPM Inventory
 * and Interfaces modules in OPM connector databases that are not deleted and whose database status
 * is 1, and retypes each column as text CHAR(100). The other prunes lib/binaryFiles down to the
 * binaries of the running operating system and, off Windows, marks what remains executable. The
 * binary cleanup runs deleteAllExcept on odbc, then on non-Windows removes oledb and calls chmod,
 * all through the private helpers below. Both public steps log failures instead of throwing them.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class OPMigrationHandler6170{

	 private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6170.class.getName());

	/**
	 * Created lazily on the first getInstance call; later calls return the same object.
	 */
	private static OPMigrationHandler6170 instance = null;

	public static OPMigrationHandler6170 getInstance()
    {   
        if(instance == null)
		{
			instance = new OPMigrationHandler6170() ;
		}
		return instance;
    }

	
	/**
	 * Changes the data type of the custom field columns of the OPM connector modules
	 * to the "text" transformation (CHAR, size 100).
	 */
	public void changeOPMColDataType(){
		LOGGER.info("changeOPMColDataType - Migration started");
		try {
	        // Get all OPM modules custom fields
			String customFieldsQuery = "select csc.MODULEIDENTIFIER, ccf.FIELDNAME from ConnSelModules csc left join ConnSelFields ccf on csc.CONNSELMODID = ccf.CONNSELMODID where ccf.FIELDNAME ~ '__cf__' and csc.MODULEIDENTIFIER in ('OPM Inventory', 'Interfaces') and csc.CONNDBINFOID in (select cdi.ConnDBInfoId from ConnectorDBInfo cdi JOIN ZDBDatabase zdb on zdb.Id = cdi.DBId WHERE cdi.ServiceName = 'opm' and cdi.DeleteStatus = 0 and zdb.Status = 1)";
			// Each row is [MODULEIDENTIFIER, FIELDNAME]; the regex match ~ '__cf__' keeps only
			// names containing that marker, so the indexOf below is never -1.
			ArrayList<Object[]> moduleVsCustomFields = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(customFieldsQuery, AdapterUtil.getResourceMetaDataAdapter());
			for (Object[] eachRow : moduleVsCustomFields) {
				String columnName = "" + eachRow[1];
				// Passes the part before the marker as the column name, so FIELDNAME
				// "Region__cf__7" gives "Region"; the literal arguments ask for the text
				// transformation, type CHAR, size 100, for connector service opm.
				OPISUMigrationUtil.changeColDataTypeForConnectors(new String[] { "opm" }, "" + eachRow[0], columnName.substring(0, columnName.indexOf("__cf__")), "text", "CHAR", 100L, 1, 0, true);
			}
			LOGGER.info("changeOPMColDataType - Migration completed");
		}catch (Exception e) {
			LOGGER.severe("changeOPMColDataType - Migration failed");
			LOGGER.log(Level.SEVERE, "Trace:", e);
		}
	}
	 /**
     *  Remove All other operating System - dependent binary files from server. Only the required binaries
     *  from that operating system will remain
     * Linux = binaries from Linux only will exist
     * Windows =binaries from Windows only will exist
     */
    
    public  void maintainOSSpecificBinaryFiles(String productHome)
    {
        LOGGER.log(Level.INFO, "Removal of unnecessary OS Related binary file - Initiated");
       
        // Anything that is neither Windows nor Linux is treated as mac.
        String OSNAME=(System.getProperty("os.name").contains("Windows")?"windows":(System.getProperty("os.name").contains("Linux")?"linux":"mac"));
        
        LOGGER.log(Level.INFO, "Operating System = {0} ", new Object[]{OSNAME});
        String binaryFilePath=productHome+ File.separator + "lib"+ File.separator +"binaryFiles";
        
        try {
                    // In odbc only the entry named after the OS survives, plus FetchOdbcData.exe
                    // on Windows; if odbc does not exist the IOException also skips the oledb and
                    // chmod steps.
                    deleteAllExcept(Paths.get(binaryFilePath+File.separator+"odbc"), OSNAME,OSNAME.equals("windows")?"FetchOdbcData.exe":"");
                    if(!OSNAME.equals("windows")) 
                      {  
                        // OLE DB binaries are removed entirely off Windows, before chmod, so the
                        // permission change touches only what is left.
                        deleteRecursively(Paths.get(binaryFilePath+File.separator+"oledb"));
                        applyExecutablePermissionInLinux(binaryFilePath); //Executable permission
                      }
            LOGGER.log(Level.INFO, "Removal of unnecessary OS Related binary file - Completed");
        } 
        catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception at Binary File delete : {0}", new Object[]{ex});
        } 

    }
     /**
      * Deletes every direct child of parentDir whose name equals neither argument; directories go
      * through deleteRecursively, plain files through deleteIfExists. Matching is exact on the
      * last path element, so a case difference counts as a mismatch.
      */
     private  void deleteAllExcept(Path parentDir, String folderToKeep,String fileToKeep) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentDir)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();

                if (!name.equals(folderToKeep) && !name.equals(fileToKeep)) {
                    if (Files.isDirectory(path)) {
                        deleteRecursively(path); // Recursively delete non-matching folders
                    } else {
                        Files.deleteIfExists(path); // Delete non-matching files
                    }
                }
            }
        }
    }

    /**
     * Deletes path and everything below it. Reverse ordering puts each child before its parent
     * (a/b/c ahead of a/b ahead of a), so a directory is empty when its turn comes. One failed
     * delete is logged and the walk goes on, but its parent directories then fail as non-empty; a
     * missing path makes Files.walk throw to the caller.
     */
    private  void deleteRecursively(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Failed to delete {0} . Cause: {1}", new Object[]{p, e});
                    }
                });
        }
    }
   
   /**
    * Runs chmod -R +x on folderPath and blocks until it exits; exit code 0 counts as success and
    * any other code is only logged. IO and interrupt errors are logged, not raised.
    */
   private  void applyExecutablePermissionInLinux(String folderPath)
   {
        LOGGER.log(Level.INFO, "Applying executable permission starts");
      try {
          
	ProcessBuilder pb = new ProcessBuilder("chmod", "-R", "+x", folderPath);
	Process p = pb.start();
	int exitCode = p.waitFor();
	if (exitCode == 0)
        {	
            LOGGER.log(Level.INFO, "Permissions applied recursively for the {0} path",new Object[]{folderPath});
            LOGGER.log(Level.INFO, "Applying executable permission End");
	
        } 
        else
        {
             LOGGER.log(Level.SEVERE, "Applying executable permission - exitcode");
             LOGGER.log(Level.SEVERE, "Failed with exit code: {0}",exitCode);
           
        }
      } 
        catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.SEVERE, "Applying executable permission - exception");
            LOGGER.log(Level.SEVERE, "IO|InterruptedException while applying permission to binary files");
        }
    }
}
