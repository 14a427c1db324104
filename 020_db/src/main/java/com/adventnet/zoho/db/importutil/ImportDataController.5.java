package com.adventnet.zoho.db.importutil;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants,
    ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes,
    ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{

    /**
     * Logger to log the messages
     */
    private static Logger logger = Logger.getLogger(ImportDataController.class.getName());

    /**
     * Creates the lookups listed in the JOINSLIST XML between freshly imported columns and
     * existing columns. Nothing is done when the import was aborted or no JOINSLIST is sent.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
    public static void createLookuponImport(HashMap hm, ZDBRequest zdbreq, HttpServletResponse response) throws Exception {
        // A missing IM_ABORTED value counts as not aborted.
        Boolean isAborted = hm.get("IM_ABORTED") != null ? Boolean.parseBoolean(hm.get("IM_ABORTED").toString()) : false;
        if (!isAborted) {
            Long objId = Long.parseLong(hm.get("IM_OBJID").toString());
            // A DBID request parameter takes precedence over the value stored in the import map.
            Long dbId = zdbreq.getOptionalLongParam("DBID");
            if (dbId == null) {
                dbId = Long.parseLong(hm.get("DBID").toString());
            }
            ArrayList colInfo = getColumnInfo(objId,zdbreq);
            getDBColInfo(colInfo, 2);
            HashMap userColToZDBColMap = getUserColToZDBColMap(colInfo, 2, 0);
            String detailsAsXML = zdbreq.getParam("JOINSLIST");
            logger.log(Level.INFO, "--Lookup creation during import-- ");
            logger.log(Level.INFO, detailsAsXML);
            if (detailsAsXML != null) {
                DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
                ArrayList<Element> joinList = DesignViewController.getRows(doc);
                WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, zdbreq);
                HashMap<Long, Row> colRowMap = new HashMap();
                HashMap<Long, Row> zdbColRowMap = new HashMap();
                HashMap<Long, Row> zdbViewColRowMap = new HashMap();
                ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);
                for (Element join : joinList) {
                    String refDetails = join.getAttribute("ReferredColumn");
                    // ReferredColumn must have at least three dot-separated parts. Part 0 is the
                    // referred table id and part 2 is the referred column id.
                    String[] arr = refDetails.split("\\.");
                    Object fieldName = userColToZDBColMap.get(join.getAttribute("FieldName"));
                    if (fieldName == null) {
                        // skip joins whose field is not among the imported columns
                        continue;
                    }
                    Long colId = Long.parseLong(userColToZDBColMap.get(ZDBReportAPIUtil.urlDecode(join.getAttribute("FieldName"))).toString());
                    Row colRow = colRowMap.get(colId);
                    Row zdbColRow = zdbColRowMap.get(colId);
                    Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
                    // For a right join the parent is the referred column, so its type comes from
                    // the fetched column details. Otherwise the imported column is the parent, and
                    // its LOOKUPINFO is checked. A parent that is itself a lookup column is
                    // rejected.
                    Integer parentType = join.getAttribute("JoinType").equals("right") ? (Integer) fkColDetails[7] : (Integer) zdbColRow.get("LOOKUPINFO");
                    if (parentType != null && parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[] {colRow.get(11)}, null);
                    }
                    Long referredColId = new Long(arr[2]);
                    Long referredTableId = new Long(arr[0]);
                    Long tableId = ((Long) colRow.get(2));
                    // In a right join the imported column is the child and the referred column is
                    // the parent. Otherwise the roles and the flag are swapped.
                    if (join.getAttribute("JoinType").equals("right")) {
                        logger.log(Level.INFO, "Lookup Details :: ");
                        logger.log(Level.INFO, "CHILDCOLID :: {0} CHILDTABLEID :: {1} PARENTCOLID :: {2} PARENTTABLEID :: {3}", new Object[]{colId, tableId,arr[2], referredTableId});
                        ZRLookupAPI.addNewLookup(dbId, colId, referredColId, tableId, referredTableId, true,zdbreq);
                    } else {
                        logger.log(Level.INFO, "Lookup Details :: ");
                        logger.log(Level.INFO, "CHILDCOLID :: {0} CHILDTABLEID :: {1} PARENTCOLID :: {2} PARENTTABLEID :: {3}", new Object[]{arr[2], referredTableId,colId, tableId});
                        ZRLookupAPI.addNewLookup(dbId, referredColId, colId, referredTableId, tableId, false,zdbreq);
                    }
                    // Marks the column row as changed. All changes are written together by the
                    // single update after the loop.
                    tableDet.updateRow(zdbColRow);
                }
                DataAccess.update(tableDet);
            }
        }
    }


    public static void validateJoins(ZDBRequestHttpImpl req, ZDBRequest zdbreq, HttpServletResponse response) throws Exception {

    }

    /**
     * Updates API usage, DB count and table row count after an import. It is skipped on error or
     * when resource updates are not allowed.
     */
    public static void updateUserResourcesInfo(ImportResult ir, ZDBRequest request) throws Exception {
        if(ir.isError){
            return;
        }
        if(ir.canUpdateUserRes){
            long zuId = ZDBZIDUtil.getZUIDFromDBId(ir.dbId,request);
            Long tableId = ZDBCacheAPI.getConfig(ir.objId,request).getTableId();
            String importType = ir.importType;
            boolean refreshChildTables = false;
            long updatedRowsCount = 0;
            // -1 marks that the newer truncate-add count was not set, so the plain new-row count
            // is used instead.
            if(ir.noOfRowsImpForNewTrunctAddImplmn == -1){
                updatedRowsCount = ir.newRowsCount;
            }else{
                updatedRowsCount = ir.noOfRowsImpForNewTrunctAddImplmn;
            }

            // Requests from the integration service return here, before API usage, DB count and
            // row count are updated.
            if(ZDBPaymentCache.isReqFromIntegService(ir.dbId, request)) {
                return;
            }
            if (ir.importAPIId > 0) {
                // The row count is narrowed from long to int for the API usage record.
                ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, request.getZUID(), ir.importAPIId, Long.valueOf(updatedRowsCount).intValue(), ir.serviceId, false, 0f, request);
            }

            // && binds tighter than ||, so TRUNCATEADD always enters this block, while
            // DELETEUPDATEADD enters it only when the object is not a parent table.
            if(importType.equalsIgnoreCase("TRUNCATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") && !ZDBMetaDataUtil.isParentTable(ir.objId, ir.dbId)){
                if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false")))
                {
                    logger.log(Level.INFO,"import.rowcount.logs :: objId: {0} :: impIdStr: {1}  :: updatedRowsCount: {2}  :: tableRowCountOld: {3}",
                            new Object[]{ir.objId, ir.impIdStr, updatedRowsCount,ir.tableRowCountOld});
                }
                // Child rows affected are the recorded child row count minus the current one. When
                // no child row count was recorded, this is 0.
                long affectedChildTableRows = ir.childTableRowCount > 0 ? ir.childTableRowCount - ZDBUserDBDetails.getRowCountForChildTables(ir.objId, request) : 0;
                // Turns the imported count into the net change in row count, which can be
                // negative. Example: 100 rows imported, 80 rows before, 5 child rows affected
                // gives 100 - (80 + 5) = 15.
                updatedRowsCount = updatedRowsCount - (ir.tableRowCountOld + affectedChildTableRows);

                refreshChildTables = true;
            }

            ZRResource.updateUserDBCount(ir.newDBCreated, zuId);
            ZRResource.updateDBResource(new Object[][]{}, ir.dbId);
            // Child tables are refreshed only on the truncate paths chosen above.
            ZRResource.updateTableRowCount(Long.valueOf(updatedRowsCount), ir.dbId, tableId, request, refreshChildTables);
            logger.log(Level.SEVERE,"Updating of user resources finished for zuId {0}", zuId);
        }
    }

    /**
     * Returns the string "true" only for WEB, LOCALDATABASE or FTP sources with a header row, a DB
     * owner caller and a view that has schedule settings. Returns "false" otherwise.
     */
    public static String isScheduleAllowed(ZDBRequest request,ImportConfig ic,ImportResult ir, boolean isNew) throws Exception {

        if(ir.isError){
            return "false";
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, request);
        Object[] impProps = vc.getScheduleSet();
        boolean headerPresent = ic.headerPresent;

        String fileLocation = request.getRequiredParam("LOCATION");
        boolean isDBOwner = ZDBSecurityAPI.isDBOwner(ir.dbId, request);


        if(!(fileLocation.equals("WEB") || fileLocation.equals("LOCALDATABASE") || fileLocation.equals("FTP")) || !headerPresent
            || !isDBOwner ||  impProps == null ){
            return "false";
        }

        return "true";
    }

    /**
     * A batch user tag takes precedence. Scheduled imports get a localized suffix after the full
     * name.
     */
    private static String getFullNameTag(ZDBRequest request) throws Exception
    {
        String fullName = ZDBSecurityAPI.getFullName();
        Object isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
        Object batchUser = request.getAttribute("USERTAG");

        if(batchUser != null)
        {
            return batchUser.toString();
        }
        if(isScheduled != null && (Boolean)isScheduled)
        {
            return fullName + " (" + I18NAPI.getValForRequest(request,"zrpt.importutil.from.schedule.import.msg") + ") ";
        }
        return fullName;

    }

}
