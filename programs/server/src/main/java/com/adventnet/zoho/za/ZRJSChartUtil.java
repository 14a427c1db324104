/*
 * Builds unique name prefixes for generated chart files and reads a pie-sort setting.
 * getFileNamePrefix joins a public or one-time prefix with a counter, which is seeded from the
 * clock at class load, and with the object or parent id.
 */
package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.sas.container.AppResources;

import java.util.logging.Logger;

/**
 * Util class for chart module 
 * 
 */
public class ZRJSChartUtil {
	
	static final Logger LOGGER = Logger.getLogger(ZRJSChartUtil.class.getName());
    
    private static final String CHART_FILE_DIR_SUFFIX = "/chartjsfiles/";
    /**
     * Built once at class load from the "service.startPath" property.
     */
    public static final String CHART_FILE_DIR =  AppResources.getProperty("service.startPath") + CHART_FILE_DIR_SUFFIX;
    
    private static final String PUBLIC_CHART_PREFIX = "chjs-public-";
    private static final String ONE_TIME_FILE_PREFIX = "chjs-onetime-";
    
    /**
     * Seeded with the clock at load time and bumped under the class lock, so concurrent calls each
     * get a distinct value. For example, a startVal of 1000 and an object id of 55 give
     * "chjs-public-1001_55".
     */
    private volatile static long startVal = System.currentTimeMillis(); 
    
    public static String getFileNamePrefix( boolean ispublic, ZDBRequest request ){
        long objUniqueId = ZAUtil.getObjOrParentID( request );
        long nextVal;
        synchronized( ZRJSChartUtil.class ){
            startVal = startVal+1;
            nextVal = startVal;
        }
        return ispublic ? PUBLIC_CHART_PREFIX+ ( nextVal +"_"+objUniqueId ): ONE_TIME_FILE_PREFIX + ( nextVal +"_"+objUniqueId );
    }
    
    public static boolean canSortPieDesc(){
    	// An absent setting defaults to "false", and the value is compared without regard to case.
    	return ZDBGlobalSettings.get( "sort.pieChart.desc", "false" ).equalsIgnoreCase( "true" ) ? true : false;	
    }
    
}
