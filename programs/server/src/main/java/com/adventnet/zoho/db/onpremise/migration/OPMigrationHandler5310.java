/*
 * Migrates dashboard image references and live-connect table flags in the metadata database.
 * dashBoardImageMig first maps image file IDs found in dashboard HTML to their dashboard objects,
 * then rewrites the image URLs into marker strings, both in one new transaction.
 * liveConnectTableDetailsMigration runs on its own. A lazily created shared instance is returned
 * by getInstance.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5310 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5310.class.getName());

    private static OPMigrationHandler5310 instance = null;

    public static OPMigrationHandler5310 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler5310();
        }
        return instance;
    }

    public void dashBoardImageMig(){
        try{
            // The order matters. The view-ID step reads ZDBFILEID from content still containing
            // zropimagefetch, which the HTML step then rewrites, so the reverse order would find
            // nothing to map. Each helper logs its own failure without throwing.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                updateViewIDInDFSObjTable();
                updateHTMLContentINTable();
                return true;
            }, null);
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Migration Failed: Stack Trace : ", e);
        }    
    }

    //Update view ids in ZDBDFSTODBOBJECT table
    private void updateViewIDInDFSObjTable(){
        try{
            LOGGER.info("Update Views IDS in ZDBDFSTODBOBJECT - Migration Started");
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // With the 'g' flag, regexp_matches returns one row per ZDBFILEID in the content, so
            // one dashboard can yield several rows. Element [1] is the captured digits, returned
            // as text.
            String query = "select (regexp_matches(zrdhtml.content, 'ZDBFILEID=([0-9]+)', 'g'))[1] AS fileid,zrdl.dashboardid,zdbobj.dbid \n"+ 
                                "from ZRDHTMLContent zrdhtml inner join ZRDashboardLayout zrdl on zrdhtml.ID = zrdl.ID \n"+
                                "inner join ZDBdbobject zdbobj on zrdl.dashboardid = zdbobj.ID \n"+
                                "where content LIKE '%zropimagefetch%'";
            ArrayList<Object[]> dfsArr = SQLQueryAPI.getAsListOfArray(query, adapter);
            String objIdsStr = "";
            for(Object[] row: dfsArr)
            {
                Long dfsid = Long.valueOf((String) row[0]);
                Long objid = (Long) row[1];
                Long dbid = (Long) row[2];
                String updateQuery = "UPDATE ZDBDFSTODBOBJECT SET objid="+objid+" where dbid="+dbid+" and dfsid="+dfsid;
                SQLQueryAPI.executeUpdate(updateQuery, adapter);
                // Object IDs are collected with a trailing comma, for example "11,12," becomes
                // "11,12" below. Duplicates are kept, which IN tolerates.
                objIdsStr += objid+",";
            }
            if(!objIdsStr.equals("")){
                // LASTCONFIGMODTIME is stored in milliseconds, hence seconds times 1000. The query
                // runs only when at least one row was updated.
                String sql = "update ZDBDBObject set LASTCONFIGMODTIME=unix_timestamp(now())*1000 where id in (" + objIdsStr.substring(0, objIdsStr.length() - 1) + ")";
                SQLQueryAPI.executeUpdate(sql, adapter);
            }
            LOGGER.info("Update Views IDS in ZDBDFSTODBOBJECT - Migration Compelted");
        } catch (Exception e)
        {
            LOGGER.info("Update Views IDS in ZDBDFSTODBOBJECT - Migration Failed");
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        } 
    }

    //Replace image fetch URLs in ZRDHTMLCONTENT with file id markers
    private void updateHTMLContentINTable(){
        try{
            LOGGER.info("ZRDHTMLCONTENT - Migration started");
            // Capture group 1, the numeric file ID, is kept between two copies of the
            // ###-#-#-#-### marker, while the ZRZUID part of the URL is dropped. The &amp; in the
            // pattern matches the HTML-escaped ampersands stored in the content.
            String sql = "UPDATE ZRDHTMLCONTENT\n" +
                    "SET content = regexp_replace(content, '/zropimagefetch\\\\?action=zropImage&amp;ZDBFILEID=([0-9]+)&amp;ZRZUID=[0-9]+', '###-#-#-#-###\\\\1###-#-#-#-###', 'g')\n" +
                    "WHERE content LIKE '%zropimagefetch%'";
            SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
            LOGGER.info("ZRDHTMLCONTENT - Migration completed");
        } catch (Exception e) {
            LOGGER.info("ZRDHTMLCONTENT - Migration failed");
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        } 
    }

    //Set CreateTable=false for live connect TableDetails entries
    public void liveConnectTableDetailsMigration(){
        try {
            LOGGER.info("liveConnectTableDetailsMigration  - migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                // Only entries whose Table_Name starts with the literal "$#" are changed, and
                // running it again gives the same result.
                SQLQueryAPI.executeUpdate("UPDATE TableDetails SET CreateTable=false WHERE Table_Name LIKE '$#%'",
                        AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);
            LOGGER.info("liveConnectTableDetailsMigration  - migration completed");
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "liveConnectTableDetailsMigration  - migration failed. Error Trace: ",e);
        }
    }

}
