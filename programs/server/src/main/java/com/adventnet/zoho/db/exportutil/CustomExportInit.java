/*
 * Builds the settings for the PhantomJS-based custom export service and starts it through
 * CustomExportUtil with a properties file path under the server's conf directory. The script and
 * command paths are fixed when the class loads. The pool size and base port are worked out in
 * initCustomExport, which catches and logs any failure instead of throwing.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.util.ZDBUtil;
import com.phantomjs.export.api.CustomExportUtil;
import com.zoho.reports.framework.phantomjs.PhantomServerUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomExportInit
{
    /**
     * Matches user names made only of "sas" followed by digits.
     */
    private static final Pattern PAT = Pattern.compile("sas[0-9]+");
    private static final String SCRIPT_LOCATION = AppResources.getProperty("app.contextPath") + File.separator + "customExport" + File.separator;
    /**
     * Computed at class load, so the build and OS checks in getCommandlocation run once.
     */
    private static final String COMMAND_LOCATION = AppResources.getProperty("service.startPath") + File.separator + getCommandlocation();    
    private static String poolSize = "5";
   
    public static final Logger LOGGER = Logger.getLogger(CustomExportInit.class.getName());
    public static void initCustomExport()
    {
    	String basePortRange= "Unknown";
    	boolean  isDedicatedPhantomServer = PhantomServerUtil.isPhantomServer() ;
    	if(isDedicatedPhantomServer)
    	{
    		// A dedicated phantom server raises the pool from 5 to 20, and the same value feeds
    		// both POOLSIZE and MAXPORTCOUNT.
    		poolSize= "20";
    	}
        try
        {
            String fileLocation = AppResources.getProperty("server.dir")+File.separator + "conf"+File.separator+"customExport.properties";
            Properties properties=new Properties();
            basePortRange=getMinPortRangePort();
            properties.setProperty("MINPORTRANGE",basePortRange);
            properties.setProperty("COMMANDLOCATION", COMMAND_LOCATION);
            properties.setProperty("SCRIPTLOCATION", SCRIPT_LOCATION);
            properties.setProperty("POOLSIZE", poolSize);
            properties.setProperty("MAXPORTCOUNT", poolSize);
            properties.setProperty("DEDICATEDPHANTOMSERVER", isDedicatedPhantomServer + "");
            CustomExportUtil.startCustomExport(properties,fileLocation);
            LOGGER.log(Level.WARNING, "Initialized Custom Export  at basePortRange: "+basePortRange);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Problem in initializing Custom Export  at basePortRange: "+basePortRange, e);
        }
    }
    
    /**
     * On-premise builds pick an OS folder: windows if the name contains "Windows", linux if it
     * equals "Linux" ignoring case, and mac for anything else. Other builds use bin/phantomjs.
     */
    public static String getCommandlocation(){
    	if(ZDBUtil.IS_ONPREMISE_BUILD){
    	     if(System.getProperty("os.name").contains("Windows"))
    	     {
    	         return "bin" + File.separator + "phantom" + File.separator + "windows" + File.separator + "phantomjs";
    	     }
    	     else
    	     {
    	     	if(System.getProperty("os.name").equalsIgnoreCase("Linux")){
    	     		return "bin" + File.separator + "phantom" + File.separator + "linux" + File.separator + "phantomjs";
    	     	}
    	     	else{
    	     	   return "bin" + File.separator + "phantom" + File.separator + "mac" + File.separator + "phantomjs";
    	     	}
    	     }
    	}else{
    	   return "bin" + File.separator + "phantomjs";
    	}
    }
    
    
    /**
     * Takes the base port from the comma-separated customExportPortArray. User "sas2" gives digits
     * 2 and so the third entry; any other user name gives the first entry. A missing property, a
     * non-numeric entry or an index past the array throws, and initCustomExport logs it.
     */
    private static String getMinPortRangePort()
    {
    	String customExportPortArrayString = AppResources.getProperty("customExportPortArray");
    	String[] customExportPorts = customExportPortArrayString.split(",");
		String val = System.getProperty("user.name");
		Matcher mat = PAT.matcher(val);
		int detPort = Integer.parseInt(customExportPorts[0]);
		if (mat.matches())
		{
			String numPart = val.substring(3).trim();
			int index = Integer.parseInt(numPart);
			detPort = Integer.parseInt(customExportPorts[index]);
		}
		return ""+detPort;
    	
    }
}
