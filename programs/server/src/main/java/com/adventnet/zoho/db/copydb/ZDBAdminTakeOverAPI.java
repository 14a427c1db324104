/*
 * Runs an admin take-over synchronously within one request. It checks the copy key, has
 * ZDBAdminTakeOverHandler copy the database under a validated name, deletes the old database, and
 * then writes the response. If the take-over or the deletion of the old database fails, it looks
 * up the new database by name and owner and deletes it before rethrowing, so no half-finished copy
 * is kept.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.integ.ZDBAdminTakeOverHandler;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;

import javax.servlet.http.HttpServletResponse;

public class ZDBAdminTakeOverAPI implements ZDBReportAPIErrorCodes {

    public static void processAdminTakeOver(ZDBRequest req, HttpServletResponse response, String integService, Long dbId) throws Exception {

        Long zuId = req.getZUID();

        validate(req, dbId);

        ZDBAdminTakeOverHandler adminTakeOver = new ZDBAdminTakeOverHandler(dbId, integService);

        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

        // The name is derived from the source database's name for the caller's ZUID; it is also
        // the key the catch block uses to find the copy.
        String newDBName = ZDBMetaDataUtil.validateDBName(dbConf.getDBName(), zuId, true);
        try {
            adminTakeOver.takeOver(req, newDBName);

            // Delete old DB
            ZDBAdminTakeOverScheduleTask.deleteDBInNewTxn(dbId, req, true);

        } catch(Exception e) {
            if(newDBName != null) {

                // New DB is created successfully and in case if any error occurs
                // then delete the new database

                Long newDBId = ZDBMetaDataUtil.getDBIDFromZuId(newDBName, zuId, false);

                if(newDBId != null) {
                    ZDBAdminTakeOverScheduleTask.deleteDBInNewTxn(newDBId, req, false);
                }
            }

            throw e;
        }

        // A missing ZOHO_INTEGRATION attribute counts as false.
        boolean isInteg = req.getAttribute("ZOHO_INTEGRATION") != null && (Boolean) req.getAttribute("ZOHO_INTEGRATION");

        if(isInteg){
            // Take-over API response from existing response.
            String adminTakeOverResp = (String) req.getAttribute("__COPYDB_RESPONSE");

            response.getWriter().write(adminTakeOverResp);
        }
        else{
            // Response is written only after deletion of old database.
            response.getWriter().write(ZDBReportAPIResponse.getResponseForAdminTakeOver(req, adminTakeOver.newDBId));
        }
    }

    private static void validate(ZDBRequest req, Long dbId) throws Exception{

        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

        // A database whose stored copy key is null never matches, so its take-over is always
        // refused.
        if( ! req.getRequiredParam("ZOHO_COPY_DB_KEY").equals(dbConf.getCopyDBKey())) {
            throw new ZDBException(ADMIN_TAKEOVER_NOT_ALLOWED_INVALID_CPDB_KEY, null, null);
        }
    }
}
