/*
 * Holds the constants shared by the data-source listing: column positions into a source-info row,
 * connector info ids, authentication type codes, display labels, and lookup lists that come in
 * pairs. The connector classes implement this interface so they can use the constants without
 * qualification. Their label methods find a code's position in one list and read the same position
 * in its partner list, so each pair must keep the same length and order.
 */
package com.adventnet.zoho.db.datasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DataSourcesListingConstants {
    /**
     * Positions into a row of source details. The numbers skip 5, 7, 11, 12 and 23, so they are
     * not a contiguous range, and each must match the column order of the row it indexes.
     */
    public static final int SOURCENAMEPOS = 0;
    public static final int FILETYPEPOS = 1;
    public static final int OBJIDPOS = 2;
    public static final int TABLEDISPLAYNAMEPOS = 3;
    public static final int IMPORTURLPOS = 4;
    public static final int GSHEETNAMEPOS = 6;
    public static final int FILESUBTYPEPOS = 8;
    public static final int AUTHENTICATIONTYPEPOS = 9;
    public static final int CLOUDDBCONNECTIONIDPOS = 10;
    public static final int ONPREMISETABLENAMEPOS = 13;
    public static final int ONPREMISECUSTOMQUERYPOS = 14;
    public static final int WORKBOOKIDPOS = 15;
    public static final int CLOUDDBTABLELASTFETCHPOS = 16;
    public static final int CLOUDDBTABLESYNCSTATUSPOS = 17;
    public static final int WORKSHEETNAMEPOS = 18;
    public static final int SCHEMANAME = 19;
    public static final int CLOUDSOUCEID = 20;
    public static final int MSACCESSDBID = 21;
    public static final int MSACCESSTABLENAME = 22;
    public static final int TOKENEXPIRY = 24;
    public static final int FIRSTROWHEADER = 25;
    public static final int OAUTH_GRANTTYPE = 26;

    /**
     * Fixed connector info ids returned by the web, local drive, FTP and cloud storage connectors;
     * the multi-table and access-database connectors return a per-source id instead.
     */
    public static final long WEBCONNINFOID         = 101L;
    public static final long LOCALDRIVECONNINFOID  = 102L;
    public static final long FTPCONNINFOID = 103L;
    public static final long CLOUDSTORAGECONNINFOID = 104L;

    public static final long MULTITABLE            = 16L;

    public static final int BASIC = 1;
    public static final int OAUTH1 = 2;
    public static final int OAUTH2 = 3;
    public static final int DIGEST  = 4;
    public static final int HAWK = 5;
    public static final int AWSSIGNATURE = 6;

    public static final String CLOUDSTORAGECONNECTORNAME = "Cloud Storage";
    public static final String WEBCONNECTORDISPNAME = "Web";
    public static final String LOCALDRIVECONNECTORDISPNAME = "Local Drive";
    public static final String FTPCONNECTORDISPNAME = "FTP";
    public static final String CLOUDSTORAGECONNECTORDISPNAME = "Cloud Storage";
    public static final String MULTITABLEDISPNAME = "WorkBook";
    public static final String MSACCESSDISPNAME = "MSAccess";

    /**
     * Paired with CLOUDSTORAGESUBNAMES: the code at index i here is labelled by index i there, and
     * both lists hold eight entries. Every code here also appears in SOURCELOCATION.
     */
    public static final List<String> CLOUDSTORAGENAMES = Arrays.asList("GSHEET", "DROPBOX", "BOX", "ONEDRIVE", "ZDOCS",
                                                                "ONEDRIVE_OFFICE365", "GOOGLE_TEAMDRIVE", "ZWORKDRIVE");
    public static final List<String> CLOUDSTORAGESUBNAMES = Arrays.asList("Google Drive", "Drop Box", "Box", "One Drive", "Zoho Docs", "One Drive - Office 365", "Google Team Drive", "Zoho WorkDrive");

    public static final List<String> FILETYPES = Arrays.asList("CSV", "XLS", "XLSX", "JSON", "XML", "HTML", "HTM", "ACCDB");

    /**
     * Builds a new mutable map from upper-case file type codes to labels. Several codes share one
     * label (XLS and XLSX, for instance), and the keys go beyond those in FILETYPES.
     */
    public static Map initializefiletypes()
    {
        Map<String,String> hm = new HashMap<>();
        hm.put("CSV", "CSV");
        hm.put("XLS", "Excel");
        hm.put("XLSX", "Excel");
        hm.put("JSON", "JSON");
        hm.put("XML", "XML");
        hm.put("HTML", "HTML");
        hm.put("HTM", "HTM");
        hm.put("MSACCESS","MS Access Database");
        hm.put("ACCDB", "MS Access Database");
        hm.put("GOOGLE_TEAMDRIVE", "GSHEET");
        return hm;
    }

    public static final Map<String, String> FILETYPEDISPLAYNAME = initializefiletypes();
    /**
     * Paired with SOURCELOCATIONDISPLAYNAMES, with eleven entries in each list: WEB at index 0
     * gives Web, and FTP at index 2 gives FTP. Indexes 6 and 8 share one label.
     */
    public static final List<String> SOURCELOCATION = Arrays.asList("WEB", "LOCALDRIVE", "FTP", "GSHEET", "DROPBOX", "BOX", "ONEDRIVE", "ZDOCS",
                                                            "ONEDRIVE_OFFICE365", "GOOGLE_TEAMDRIVE", "ZWORKDRIVE");
    public static final List<String> SOURCELOCATIONDISPLAYNAMES = Arrays.asList("Web", "Local Drive", "FTP", "Google Drive", "Drop Box", "Box", "One Drive", "Zoho Docs", "One Drive", "Google Team Drive", "Zoho WorkDrive");
}
