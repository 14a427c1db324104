/*
 * Reads local host facts (OS name, build number, database port) and writes property files,
 * locating files through SERVER_HOME inherited from HAConstants.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HAGeneralUtil implements HAConstants{
    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static String getProductBuildNumber(){
        return ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER");
    }

    public static String getDatabasePort() throws IOException {
        Properties dbProp = new Properties();
        try (FileInputStream in = new FileInputStream(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf")) {
            dbProp.load(in);
        }
        return dbProp.getProperty("url").split("://")[1].split(":")[1].split("/")[0];
    }

    public static void writePropertiesToFile(String fileName, Properties props) throws IOException {
        File file = new File(fileName);
        // The file is created if it is absent before OPHAUtil.storePropertiesInFile writes to it.
        if(!file.exists()){
            file.createNewFile();
        }
        OPHAUtil.storePropertiesInFile(props, file);
    }
}
