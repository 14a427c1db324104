package com.adventnet.zoho.db.sqltable;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZohoDBConversion {
    public String viewCols;

    public String throwErrorIfDupColPresentMultiTable;

    public String subTypeList;

    public String subTypeIdList;

    public boolean skipDateHandling;

    public String selTableList;

    public List selQueryResultSetMetadata;

    public HashMap<String, String> refColMap;

    public Long objId;

    public Long maxExecTime;

    public String isShareFilterCriteria;

    public String isMetaDataNeeded;

    public String isItForZoho_Criteria;

    public String isIntegCopy;

    public String involvedColidsList;

    public boolean handleLookup;

    public String genViewCols;

    public List dateSelectColumnsList;

    public String colNameMapForInteg;

    /** The form of dates written by query tables. */
    public static final ThreadLocal<java.text.SimpleDateFormat> QUERY_TBL_DATE_FORMAT = ThreadLocal.withInitial(() -> new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")); // No I18N

    public static final String FILE_DIR_FOR_QRYTABLE = com.zoho.sas.container.AppResources.getProperty("service.startPath") + "/querytablefiles"; // No I18N

    public ZohoDBConversion(ZDBRequest request) {
        throw new UnsupportedOperationException("ZohoDBConversion constructor not written yet");
    }

    public ZohoDBConversion(Object obj, Object obj1) {
        throw new UnsupportedOperationException("ZohoDBConversion constructor not written yet");
    }

    public void checkAndAppendLimitClause(Long id) {
        throw new UnsupportedOperationException("ZohoDBConversion.checkAndAppendLimitClause not written yet");
    }

    public boolean colsNeedsToBeTruncated() {
        throw new UnsupportedOperationException("ZohoDBConversion.colsNeedsToBeTruncated not written yet");
    }

    public SelectQueryStatement convertToZohoDB() {
        throw new UnsupportedOperationException("ZohoDBConversion.convertToZohoDB not written yet");
    }

    public void createTempView(Long id, String name, boolean flag) {
        throw new UnsupportedOperationException("ZohoDBConversion.createTempView not written yet");
    }

    public void createView(String name, Object obj, boolean flag) {
        throw new UnsupportedOperationException("ZohoDBConversion.createView not written yet");
    }

    public void createView(String name, Object obj, boolean flag, boolean flag3, boolean flag4) {
        throw new UnsupportedOperationException("ZohoDBConversion.createView not written yet");
    }

    public SelectQueryStatement getConvertedSelectQuery(Long id, String name, long id2) {
        throw new UnsupportedOperationException("ZohoDBConversion.getConvertedSelectQuery not written yet");
    }

    public SelectQueryStatement getConvertedSelectQuery(Long id, String name, long id2, boolean flag) {
        throw new UnsupportedOperationException("ZohoDBConversion.getConvertedSelectQuery not written yet");
    }

    public Object getDependentTablesObjList() {
        throw new UnsupportedOperationException("ZohoDBConversion.getDependentTablesObjList not written yet");
    }

    public static String getFilePathToStoreInAppServer() {
        throw new UnsupportedOperationException("ZohoDBConversion.getFilePathToStoreInAppServer not written yet");
    }

    public static String getLimitAppendedConvSql(ZDBRequest request, long id, String name) {
        throw new UnsupportedOperationException("ZohoDBConversion.getLimitAppendedConvSql not written yet");
    }

    public static Long getQryTblRowLimitForUser(long id) {
        throw new UnsupportedOperationException("ZohoDBConversion.getQryTblRowLimitForUser not written yet");
    }

    public Object getSelectQueryMetadata() {
        throw new UnsupportedOperationException("ZohoDBConversion.getSelectQueryMetadata not written yet");
    }

    public Object getTimeExceedErrorMessage() {
        throw new UnsupportedOperationException("ZohoDBConversion.getTimeExceedErrorMessage not written yet");
    }

    public SelectQueryStatement getZohodbSelectQuery() {
        throw new UnsupportedOperationException("ZohoDBConversion.getZohodbSelectQuery not written yet");
    }

    public SwisSQLStatement queryParseTimeOutCheck(String name) {
        throw new UnsupportedOperationException("ZohoDBConversion.queryParseTimeOutCheck not written yet");
    }

    public SwisSQLStatement queryParseTimeOutCheck(String name, boolean flag) {
        throw new UnsupportedOperationException("ZohoDBConversion.queryParseTimeOutCheck not written yet");
    }

    public static Long returnColStatusToInclude() {
        throw new UnsupportedOperationException("ZohoDBConversion.returnColStatusToInclude not written yet");
    }

    public void setIsNewAliasNamePropEnabled(boolean flag) {
        throw new UnsupportedOperationException("ZohoDBConversion.setIsNewAliasNamePropEnabled not written yet");
    }

    public static void setQueryTableNeedsRefresh(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZohoDBConversion.setQueryTableNeedsRefresh not written yet");
    }

    public void setSQLString(String name) {
        throw new UnsupportedOperationException("ZohoDBConversion.setSQLString not written yet");
    }

    public void throwSqlException(ZDBSQLException zDBSQLException, String name) {
        throw new UnsupportedOperationException("ZohoDBConversion.throwSqlException not written yet");
    }

    public void updateConvQueryOnly(String name, Long id) {
        throw new UnsupportedOperationException("ZohoDBConversion.updateConvQueryOnly not written yet");
    }
}
