/*
 * Specializes the database-copy task for API requests. It fixes the copy options so that
 * permission entries and schedulers are not copied and only the database and current owner are
 * fetched. After the copy, it reads the integration flag and the creating service from the
 * request: from a JSON config parameter in the REST v1 model, or otherwise from request attributes
 * and parameters. For some creating services it marks the new database and its tables as system
 * objects. It then leaves the new database ID and a response string on the request as attributes.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is to have the functional overriding of the copy db. 
 * This is for specific to API operation. 
 * 
 */
public class ZDBCopyDBAPITask extends ZDBCopyDBTask implements ZRAPIRequestProperties
{

    public ZDBCopyDBAPITask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic) {
        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic);
    }

    public ZDBCopyDBAPITask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService) {
        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService);
    }
    
    /**
     * Passes false for onlyTables to the superclass, so this constructor never restricts the copy
     * to tables; the selected IDs and the import-source flag are forwarded as given.
     */
    public ZDBCopyDBAPITask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService,ArrayList<Long> selectedObjIds, boolean copyWithImportSource) {
        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService,false,selectedObjIds,copyWithImportSource);
    }

    @Override
    protected ZDBCopyDBOptions getCopyDBOptions() throws Exception {
        // The arguments map to copyPermEntries=false, copySchedulers=false and
        // onlyDBAndCurrentOwner=true; onlyTables is the inherited field, and execute also sets it
        // on the returned options when it is true.
        return new ZDBCopyDBOptions(false, false, true,onlyTables);
    }

    @Override
    protected void copyDBEndListener(Long newDBID, ZDBMetaDataFetchUtil.MetaDataFetcher mf, ZDBRequest req) throws Exception {
        boolean isRestAPIModel = ZRAPICommonUtil.isRestAPIv1(req);
        boolean isInteg = false;
        String createdByService = null;
        String cpDBResp = "";
        if(isRestAPIModel){
            // In the REST v1 model the response string stays empty; missing config keys leave
            // isInteg false and createdByService null.
            JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"),false);
            isInteg = config.optBoolean("isIntegration",isInteg);
            createdByService = config.optString("createdByService",null);
        }else{
            // The attribute is checked for null before the Boolean cast, so an absent attribute
            // means this is not an integration request.
            isInteg = req.getAttribute("ZOHO_INTEGRATION") !=null && (Boolean)req.getAttribute("ZOHO_INTEGRATION");
            createdByService = req.getParam("ZOHO_CREATEDBYSERVICE");
            // The output format defaults to JSON when the parameter is absent.
            String responseType = req.getParam("ZOHO_OUTPUT_FORMAT", "JSON");
            cpDBResp = ZDBReportAPIResponse.getResponseForCopyDB(responseType,req,isInteg,mf);
        }

        if(createdByService!=null){
            // These five services get the fullest setup: system database, system tables,
            // hidden-column visibility set to false in reports, and the synonym flag; the next
            // branch gives one service only the system database mark.
            if("zdbintegsdp".equals(createdByService) || "zdbintegsdpondemand".equals(createdByService) || "zdbintegstart".equals(createdByService) || "zdbintegscp".equals(createdByService) || "zdbintegsdpmsp".equals(createdByService)){
                ZDBCopyDBAPI.makeSystemDatabase(req, newDBID);
                ZDBCopyDBAPI.makeSystemTables(req,mf);
                ZDBCopyDBAPI.setShowOrHideHiddenColumnsAsFalseInReports(req, newDBID);
                ConnectorUtil.setIsSynonym(newDBID);
            }else if("zdbintegrecruit".equals(createdByService)){
                ZDBCopyDBAPI.makeSystemDatabase(req, newDBID);
            }
        }
        // Both attributes are set on every path, with an empty response string in the REST v1
        // case.
        req.setAttribute("NEWDBID", newDBID);
        req.setAttribute("__COPYDB_RESPONSE", cpDBResp);
    }
}
