package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.csv.CSVParser;
import org.json.JSONObject;

public class ImportConfig {
    public String usrTZone;

    public String userPKColFieldName;

    public boolean useSlave;

    public String updateField;

    public boolean updateCRMFormat;

    public boolean typeUpgradable;

    public long skipTop;

    public boolean skipLast;

    public boolean showCurrencySymbol;

    public Object[] separators;

    public String quoteChar;

    public int onImError;

    public String matchNulls;

    public boolean isIntegMode;

    public boolean isCRMInteg;

    public Object integService;

    public String importAPIId;

    public String impFileDir;

    public boolean headerPresent;

    public List<Integer> geoDataTypes;

    public String fileNameInServer;

    public boolean fieldnullable;

    public ArrayList fieldNames;

    public String fieldCnt;

    public boolean emptyData;

    public boolean doStageHistory;

    public String delimChar;

    public Object dateFormatArr;

    public boolean dateFormat;

    public ArrayList dataTypes;

    public Object currencyCountry;

    public List crmConfig;

    public char commentChar;

    public Object colSize;

    public boolean canUpdateCurDateColumn;

    public boolean autoNumNullCheck;

    public String allowedNodes;

    public static final int MAXFIELDCOUNT = null /*VAL*/;

    public void extractTableSchemaDetails(ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.extractTableSchemaDetails not written yet");
    }

    public Object generateDefaultCSVConfigFunc(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ImportConfig.generateDefaultCSVConfigFunc not written yet");
    }

    public void generateTable(JSONObject json, boolean flag, ZDBRequestHttpImpl request, String name) {
        throw new UnsupportedOperationException("ImportConfig.generateTable not written yet");
    }

    public Object[] getCRMConfig(int num) {
        throw new UnsupportedOperationException("ImportConfig.getCRMConfig not written yet");
    }

    public Object getDateFormat(int num) {
        throw new UnsupportedOperationException("ImportConfig.getDateFormat not written yet");
    }

    public void getFilePath(ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.getFilePath not written yet");
    }

    public CSVParser getReader(StringBuilder stringBuilder, Reader[] readers) {
        throw new UnsupportedOperationException("ImportConfig.getReader not written yet");
    }

    public Object getUserTZone() {
        throw new UnsupportedOperationException("ImportConfig.getUserTZone not written yet");
    }

    public void identifyTableSchema(boolean flag, StringBuilder stringBuilder, ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.identifyTableSchema not written yet");
    }

    public void initializeForCSVConfigChange(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ImportConfig.initializeForCSVConfigChange not written yet");
    }

    public void initializeForCreation(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ImportConfig.initializeForCreation not written yet");
    }

    public void initializeForFileUploaded(ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.initializeForFileUploaded not written yet");
    }

    public void initializeGenReqParams(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ImportConfig.initializeGenReqParams not written yet");
    }

    public void initializeImportReqParams(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ImportConfig.initializeImportReqParams not written yet");
    }

    public Object isAppliedTZone(int num) {
        throw new UnsupportedOperationException("ImportConfig.isAppliedTZone not written yet");
    }

    public static boolean isJSONFileType(ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.isJSONFileType not written yet");
    }

    public static boolean isXMLFileType(ZDBRequest request) {
        throw new UnsupportedOperationException("ImportConfig.isXMLFileType not written yet");
    }

    public void setColumnSize() {
        throw new UnsupportedOperationException("ImportConfig.setColumnSize not written yet");
    }

    public void setInfoAsAttrs(HashMap hashMap) {
        throw new UnsupportedOperationException("ImportConfig.setInfoAsAttrs not written yet");
    }

    public boolean validateDateValues(int num, String[] stringArr) {
        throw new UnsupportedOperationException("ImportConfig.validateDateValues not written yet");
    }
}
