package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBMetaDataAPI.class.getName());

    /**
     * Writes the cols attribute as the first line, then one line per element child's values
     * attribute. Non-element children such as whitespace text are skipped. For example, cols="a,b"
     * with two rows gives "a,b\n1,2\n3,4\n".
     */
    private static void extractColsAndData(Document doc, ArrayList<String> colNames, StringBuilder enterData) throws Exception {
        String cols = doc.getDocumentElement().getAttribute("cols");
        colNames.addAll(new ArrayList(Arrays.asList(cols.split(","))));
        NodeList childNodes = doc.getDocumentElement().getChildNodes();

        enterData.append(cols);
        enterData.append("\n");
        for (int i = 0; i < childNodes.getLength(); i++) {

            if (childNodes.item(i) instanceof Element) {
                enterData.append(((Element) childNodes.item(i)).getAttribute("values"));
                enterData.append("\n");
            }
        }
    }

    public static Object[] getDBDetails(Long dbId, ZDBRequest request) throws Exception {
        Object[] details = ZDBCacheAPI.getDBConfig(dbId, request).getDBDetails();
        return details;
    }

    public static Long getDBIdForView(Long objId, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // Slot 6 of viewDet is read as the database id, as in addNewColumn.
        return (Long) vc.viewDet[6];
    }

    public static Long getDBIdForViewFromDB(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForObj", new Object[][]{{"OBJID", objId}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
    }

    /**
     * Unlike getDBIdForViewFromDB, a missing row raises VIEWS_NOT_FOUND instead of returning null.
     */
    public static Long checkAndReturnDBIdForViewFromDB(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForObj", new Object[][]{{"OBJID", objId}});
        Object dbId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        if(dbId == null){
            throw new ZDBException(ZDBReportAPIErrorCodes.VIEWS_NOT_FOUND, new Object[]{objId+""},null);
        }
        return (Long)dbId;
    }

    public static Long getDBIdForViewId(Object viewId) throws Exception {
        // viewId must be a Long, or the cast throws ClassCastException.
        Long viewIdAsLong = (Long) viewId;
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForViewId", new Object[][]{{"VIEWID", viewIdAsLong}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(viewIdAsLong));
    }

    public static Long getDBLastModTime(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBLastModTime", new Object[][]{{"DBID", dbId}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req,boolean useNameForColName) throws Exception {
        Long newColId = addNewColumn(objId,columnName,subType,geoRole,req,useNameForColName,false);
        return newColId;
    }
    
    /**
     * Defaults to addNewCol=false, sixty-plus-character names allowed, and a non-PII column.
     */
    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req,boolean useNameForColName, boolean skipSysTableCheck) throws Exception {
        Long newColId = addNewColumn(objId, columnName, subType, geoRole, req, useNameForColName, skipSysTableCheck, false, true, false);
        return newColId;
    }

    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req, boolean useNameForColName, boolean skipSysTableCheck, boolean addNewCol, boolean isMoreThanSixtyCharAllowed, boolean isPIICol) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Map<Long, Object[]> vColsMap = vc.viewColsMap;
        Iterator<Map.Entry<Long, Object[]>> it = vColsMap.entrySet().iterator();
        StringBuilder columnNamesInOrigTable = new StringBuilder();
        String autoNumberColumn = null;
        boolean isEsncryptTable = false;
        String columnNamesInOrigTableString = null;
        if(ZDBGeneralUtil.isPGBuild())
        {
            while (it.hasNext()) {
                Map.Entry<Long, Object[]> ent = it.next();
                Object[] obArr = ent.getValue();
                // Only columns whose slot 19 is null are listed for copying into the temp table.
                if(obArr[19] == null) {
                    columnNamesInOrigTable.append(obArr[1].toString() + ",");
                }
                if(((Long)obArr[17]).longValue() == 18L) {
                    autoNumberColumn = obArr[1].toString();
                }
                // On PG, adding an auto-number column fails if any existing column other than
                // __ZDBID is already auto-number.
                if ((subType.longValue() == 18L) && ((Long) obArr[17]).longValue() == 18L && !(obArr[1].toString().equalsIgnoreCase("__ZDBID"))) { // No I18N
                    throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
                }
            }
            // Drops the trailing comma from the copied column list. At least one column must have
            // an empty slot 19, because an empty builder makes substring(0, -1) throw.
            columnNamesInOrigTableString = columnNamesInOrigTable.toString().substring(0, StringUtils.length(columnNamesInOrigTable.toString()) - 1);
        }
        else {
            while (it.hasNext()) {
                Map.Entry<Long, Object[]> ent = it.next();
                Object[] obArr = ent.getValue();
                // Outside PG, any existing AUTO column other than __ZDBID fails the add, whatever
                // the new column's subtype.
                if (obArr[6].toString().equalsIgnoreCase("AUTO") && !obArr[1].toString().equalsIgnoreCase("__ZDBID")) { // No I18N
                    throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
                }
            }
        }
        Object[] viewDet = vc.viewDet;
        if(!skipSysTableCheck) {
            if (vc.isSnapshotTable()) {
                throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[]{vc.getDisplayName()}, null);
            }
        DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION);
        }
        Long tableId = (Long) viewDet[4];
        int maxSize = -1;
        ArrayList<Long> subTypes = new ArrayList<Long>();
        if (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue()) {
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        }
        subTypes.add(subType);
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        // Outside PG, a date-only column is stored as DATETIME.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && !ZDBGeneralUtil.isPGBuild()){
            dataType = "DATETIME"; //NO I18N
        }
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);
        Long dbId = (Long) viewDet[6];
        // Requests from the integration service cap plain-text columns at 255, overriding the
        // subtype's max size.
        if(ZDBPaymentCache.isReqFromIntegService(dbId, req) && subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()){
            maxSize = 255;
        }
        Row colDet = ZDBMetaDataUtil.createColumnDetails(tableId, columnName, dataType, maxSize, subType);
        if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){
            colDet.set(6, true);
        }
        // Uses the display name itself as the physical column name instead of the generated one.
        if (useNameForColName){
            colDet.set(3, columnName);
        }

        tableDet.addRow(colDet);
        String dbColName = (String) colDet.get(3);
        Object newColId = colDet.get("COLUMN_ID");

        boolean toBeListed = true;
        // ZOHO_TOBELISTED defaults to true. False hides the column in both the ZDBColumn row and
        // the view column row.
        if (req.getBooleanParam("ZOHO_TOBELISTED", true) == false) {
            toBeListed = false;
        }
        Row zdbcol = ZDBMetaDataUtil.createZDBColumn(objId, newColId, subType, geoRole, toBeListed, columnName);
        zdbcol.set(17, isPIICol);
        tableDet.addRow(zdbcol);
        // A PII column marks its table for encryption. isEsncryptTable stays false if the table
        // row's flag was already true.
        if(isPIICol) {
            HashMap zdbTableRowMap = DesignViewController.updateSecureColDetails(tableDet);
            Row zdbTableRow = (Row) zdbTableRowMap.get(objId);
            boolean alteQueryNotNeeded = (Boolean) zdbTableRow.get(4);
            if (!alteQueryNotNeeded) {
                isEsncryptTable = true;
                zdbTableRow.set(4, true);
                tableDet.updateRow(zdbTableRow);
            }
        }
        // The new column is placed at the index returned by getMaxViewIndex.
        int viewIndex = ZDBMetaDataUtil.getMaxViewIndex(objId);
        Row zdbColUI = ZDBMetaDataUtil.createZDBViewColumn(objId, newColId, viewIndex);
        if (req.getBooleanParam("ZOHO_TOBELISTED", true) == false) {
            zdbColUI.set(5, false);
        }
        ZDBMetaDataUtil.setNumericFormat(zdbColUI, subType);
        tableDet.addRow(zdbColUI);
        String tableName = ZDBMetaDataUtil.getTableNameForObjectId(objId);
        String tableDisplayName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId, req);
        // Validation runs before any DDL, so a bad name or length fails before the physical table
        // is touched.
        ZDBMetaDataUtil.validateColumns(tableDet, tableDisplayName, tableId, isMoreThanSixtyCharAllowed);
        // The temp-table path is skipped for relational tables and when the global setting is
        // anything but "true". The setting defaults to "true".
        if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way", "true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(objId, req)) //NO I18N
        {
            // The millisecond suffix keeps repeated adds on the same table from reusing a temp
            // name.
            String tempTable = "temp"+tableName+"_"+System.currentTimeMillis(); //NO I18N
            // If the copy fails, the half-built temp table is dropped in its own transaction,
            // which suspends any existing one. A failed drop is only logged, so the original
            // exception is the one rethrown.
            try {
                createTmpTableAndLoadData(tableName, objId, dataType, maxSize, subTypes, dbColName, tempTable, columnNamesInOrigTableString, autoNumberColumn, subType, isEsncryptTable);
            }
            catch(Exception e) {
                try {
                    DDLApi.dropTable(tempTable, true, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
                catch(Exception ex) {
                    LOGGER.log(Level.INFO,"Stack Trace Add New Col : ",ex); //NO I18N
                }
                throw e;
            }
            // Writes the metadata and swaps the temp table into place in one transaction, so the
            // new column row and the renamed table commit together.
            insertMetaDataInTxnForAddNewCol(tableName, objId, dataType, maxSize, subTypes, dbColName, tempTable, req, newColId, dbId, tableDet, addNewCol);
        }
        else {
            // On this path the metadata rows are written before the ALTER runs, outside a shared
            // transaction.
            DataAccess.update(tableDet);
            ArrayList<String> alterQueries = new ArrayList<String>();
            alterQueries.add(ZDBMetaDataUtil.getAlterQuery(tableName, dbColName, dataType, Integer.valueOf(maxSize), true, null, subType));
            if (isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()) {
                // Appended only when this call first switched the table's flag at slot 4 on, so
                // the encryption clause is not repeated for an already flagged table.
                alterQueries.add("engine = innodb ENCRYPTION='Y'"); //NO I18N
            }
            ZDBMetaDataUtil.addNewColumns(alterQueries, tableName);

            ColDBAdminUtil.setAttributeIfVWUser(dbId, req);
            ZDBCacheAPI.setDesignModified(objId, req);
            ZDBCacheAPI.setDBConfigModified(dbId, req);
        }
        // Both paths finish by copying the table to the columnar store and queuing SRL
        // regeneration at medium priority.
        CstoreONPremiseIntegUtil.copyTableWithoutEndlistener(tableName, new RptSQLAdapter(null));
        SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
        // On-premise builds give the generated id as a Long. Other builds wrap it in a
        // UniqueValueHolder, so the cast must follow the same build check.
        return ZDBUtil.IS_ONPREMISE_BUILD ? ((Long) newColId) : ((Long) ((UniqueValueHolder) newColId).getValue());
    }

    public static void dropDefaultCreateAndUpdatePostgresSequence(String tempTable, String autoNumberColumn, Long objId, String tableSeqName, String tableName) throws Exception {
        SQLQueryAPI.getSQLString("ZDBSetSequenceLastValue", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tableName.toLowerCase()}});
        // Runs in a new transaction. The order matters: the temp table's default is dropped before
        // the sequence is created, and the sequence's last value is set from the original table
        // before it becomes the temp column's default.
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String alterQuery = SQLQueryAPI.getSQLString("ZDBAlterTableDropDefaults", new Object[][]{{"TABLENAME", tempTable.toLowerCase()}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                alterQuery = SQLQueryAPI.getSQLString("ZDBCreateSequence", new Object[][]{{"SEQUENCENAME", tableSeqName}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                ZDBMetaDataAPI.updatePostgresSequenceLastValue(tableSeqName, autoNumberColumn, tableName, objId);
                alterQuery = SQLQueryAPI.getSQLString("ZDBAlterTableSetSequence", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tempTable.toLowerCase()}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                return true;
            }
        }, new RptSQLAdapter(objId));
    }

    public static void updatePostgresSequenceLastValue(DataObject tableDetails, String tableName, Long objId) throws Exception {
        // Only the first ZDBColumn row with subtype 18 is used. If there is none, nothing is
        // updated.
        Criteria criteria1 = new Criteria(new Column("ZDBColumn", "SUBTYPE"), Integer.valueOf(18), 0); // No I18N
        Row r = tableDetails.getRow("ZDBColumn", criteria1);
        if(r != null){
            Long autoNumberColumnId = (Long) r.get("ID");
            Row rColDet = tableDetails.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), autoNumberColumnId, 0));    // No I18N
            String columnName = (String)rColDet.get("COLUMN_NAME"); //No I118N
            String seqName = getPostgresSeqNameFromTableName(tableName.toLowerCase(), objId, autoNumberColumnId);
            // Keeps the text from index 9 up to the first "'::". The looked-up value must be
            // non-null and contain that marker, or substring throws.
            seqName = seqName.substring(9, seqName.indexOf("'::"));
            updatePostgresSequenceLastValue(seqName, columnName, tableName, objId);
        }
    }

    public static void updatePostgresSequenceLastValue(String tableSeqName, String autoNumberColumn, String tableName, Long objId) throws Exception {
        String query = SQLQueryAPI.getSQLString("ZDBSetSequenceLastValue", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tableName.toLowerCase()}});
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.execute(query, new RptSQLAdapter(null));
                return true;
            }
        }, new RptSQLAdapter(objId));
    }

    public static String getPostgresSeqNameFromTableName(String tableName, Long objId, Long autoNumberColumnId) throws Exception {
        String alterQuery = SQLQueryAPI.getSQLString("ZDBGetSequenceName", new Object[][]{{"TABLENAME", tableName.toLowerCase()}, {"AUTONUMBERCOLUMNID", autoNumberColumnId}});
        Object obj = SQLQueryAPI.getFirstValue(alterQuery, new RptSQLAdapter(objId));
        if (obj != null) {
            return (String) obj;
        }
        return null;
    }

    public static void insertMetaDataInTxnForAddNewCol(String tableName, Long objId, String dataType, int maxSize, ArrayList<Long> subTypes, String dbColName, String tempTable, ZDBRequest req, Object newColId, Long dbId, WritableDataObject tableDet, boolean addNewCol) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                DataAccess.update(tableDet);
                QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName, null);
                ColDBAdminUtil.setAttributeIfVWUser(dbId, req);
                ZDBCacheAPI.setDesignModified(objId, req);
                ZDBCacheAPI.setDBConfigModified(dbId, req);
                if(addNewCol) {
                    // Unwraps the id the same way addNewColumn does for its return value.
                    Long columnId = ZDBUtil.IS_ONPREMISE_BUILD ? ((Long) newColId) : ((Long) ((UniqueValueHolder) newColId).getValue());
                    ZDBSheetFormat.setFormatDetails_New(objId, (ZDBRequestHttpImpl) req, columnId, false);
                }
                return true;
            }
        }, null);
    }
}
