/*
 * Copy-database task specialised for an admin take-over. It carries the old and new admin ZUIDs
 * and the integration service name into the copy options, and it checks copy permission for the
 * new admin. After the copy it resets a user property and, for integration requests, stores the
 * formatted copy response as a request attribute for ZDBAdminTakeOverAPI to write.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.payments.ZDBPaymentAPI;

import java.util.logging.Logger;

public class ZDBAdminTakeOverTask extends ZDBCopyDBTask implements ZDBIntegErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZDBAdminTakeOverTask.class.getName());

    Long oldAdminZUID;
    Long newAdminZUID;
    String integServiceName;

    public ZDBAdminTakeOverTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic, String createdByService,
                                Long oldAdminZUID, Long newAdminZUID, String integServiceName) {

        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService);

        this.oldAdminZUID = oldAdminZUID;
        this.newAdminZUID = newAdminZUID;
        this.integServiceName = integServiceName;
    }

    @Override
    protected ZDBCopyDBOptions getCopyDBOptions() throws Exception {

        ZDBCopyDBOptions cpDBOpts = new ZDBCopyDBOptions(true, oldAdminZUID, newAdminZUID, integServiceName);

        return cpDBOpts;
    }

    @Override
    protected void copyDBEndListener(Long newDBID, ZDBMetaDataFetchUtil.MetaDataFetcher mf, ZDBRequest req) throws Exception {

        // Runs after every take-over copy, whether or not the request is an integration request.
        ZDBUserProps.updateUserProp("zdb.api.dbresource.migration", "false", req);

        boolean isInteg = req.getAttribute("ZOHO_INTEGRATION") != null && (Boolean) req.getAttribute("ZOHO_INTEGRATION");

        if(isInteg){
            // The format defaults to XML when ZOHO_OUTPUT_FORMAT is absent.
            String responseType = req.getParam("ZOHO_OUTPUT_FORMAT", "XML");

            String adminTakeOverResp = ZDBReportAPIResponse.getResponseForCopyDB(responseType, req, isInteg, mf);

            req.setAttribute("__COPYDB_RESPONSE", adminTakeOverResp);
        }
    }

    @Override
    protected Object[] validateAndGetDBDetails(Long zuId, ZDBRequest req, ZDBCopyDBOptions cpDBOpts) throws Exception {

        // The zuId argument is ignored; the check is made for newAdminZUID.
        Object[] dbDetails = ZDBPaymentAPI.isCopyDBAllowed(newAdminZUID, dbToCopy, copyWithData, req, createdByService, cpDBOpts);

        return dbDetails;
    }
}
