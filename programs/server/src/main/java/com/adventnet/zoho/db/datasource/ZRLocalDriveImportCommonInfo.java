/*
 * Describes a local-drive upload source, which has a fixed id and label and no sync, edit,
 * schedule check or sync-now, and can reduce a stored path to its file name.
 */
package com.adventnet.zoho.db.datasource;

import java.util.regex.Pattern;

class ZRLocalDriveImportCommonInfo extends ZRDataSourcesImportCommonInfo implements DataSourcesListingConstants{
    public ZRLocalDriveImportCommonInfo(String name){
        conName = name;
    }

    @Override
    public Long getConnectorInfoId() {
        return LOCALDRIVECONNINFOID;
    }

    @Override
    public String getGroupName()
    {
        return "localdriveconnector";
    }

    @Override
    public String getConnectorDispName()
    {
        return LOCALDRIVECONNECTORDISPNAME;
    }

    @Override
    public boolean isModSyncNeeded() {
        return false;
    }

    @Override
    public boolean modEditNeeded() {
        return false;
    }

    @Override
    public boolean isScheduleCheckNeeded() {
        return false;
    }

    @Override
    public boolean isSyncNowAllowed()
    {
        return false;
    }

    @Override
    public boolean moduleSubNameNeeded() {
        return true;
    }

    /**
     * Returns the text after the last backslash, slash or equals sign, so C:\data\sales.csv gives
     * sales.csv. Null returns null. A path such as / splits to an empty array, the index then
     * fails, and the original text is returned.
     */
    public String getFileName(String url) {
        try {
            if(url == null) {
                return url;
            }
            Pattern pattern = Pattern.compile("([\\\\/=])");
            String[] arr  = pattern.split(url);
            url           = arr[arr.length-1].substring(0, arr[arr.length-1].length());
        }
        catch(Exception e) {
            return url;
        }
        return url;
    }
}
