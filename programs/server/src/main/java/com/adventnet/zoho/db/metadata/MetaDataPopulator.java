package com.adventnet.zoho.db.metadata;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.ConfigurationPopulationException;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.FileReader;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * This class is used to populate the database corresponding to entire setup file
 */

public class MetaDataPopulator implements ConfigurationPopulator
{
    private static boolean useradded    = false;
    /**
     * API to initiate the setup execution. The given dataObject is passed to loadDB
     * @param data DataObject
     * @throws ConfigurationPopulationException Exception
     */
    public void populate(DataObject data) throws ConfigurationPopulationException
    {
        // Any failure during loading is rethrown wrapped in ConfigurationPopulationException.
        try
        {
            loadDB(data);
        }
        catch(Exception e)
        {
            throw new ConfigurationPopulationException(e);
        }
        return;
    }

    /**
     * Does nothing.
     * @param data DataObject
     * @throws ConfigurationPopulationException Exception
     */
    public void update(DataObject data) throws ConfigurationPopulationException
    {
    }

    /**
     * This will load the table before creating those 
     * @param data DataObject
     * @throws Exception Exception
     */
    public static void loadDB(DataObject data)throws Exception
    {
        // For ColumnDetails rows with column 6 set, a value is generated for the holder in column
        // 1. Column 6 is then rewritten, e.g. generated value 42 gives "GEN_42.__ZDBID".
        Iterator ite = data.getRows("ColumnDetails");
        while(ite.hasNext())
        {
            Row r = (Row)ite.next();
            if(r.get(6) != null)
            {
                UniqueValueHolder uvh = (UniqueValueHolder)r.get(1);
                ZDBPackageAccessUtil.generateValue(r.getTableName(),uvh);
                r.set(6,"GEN_"+uvh.getValue()+".__ZDBID");
            }
        }
        // This runs after the column rewrite and before createDatabase, which receives the
        // modified DataObject.
        ZDBMetaDataUtil.setNamesBasedOnUVHID(data,"ConstraintDefinition",1,2,"CT_");
        ZDBMetaDataAPI.createDatabase(data,true);
    }

    /**
     * This creates a database from specified xml setup file
     * @param fileName String - File name of the XML file
     * @throws Exception Exception
     */
    public static void populateSpecifiedDBFile(String fileName) throws Exception{
        // FileReader decodes the file with the platform default charset.
        FileReader reader = new FileReader(fileName);
        DataObject dd;
        try
        {
            dd = Xml2DoConverter.transform(new InputSource(reader));
        }
        finally
        {
            reader.close();
        }
        loadDB(dd);
        return;
    }
}
