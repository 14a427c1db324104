package com.adventnet.zoho.db.importutil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.google.gson.Gson;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.DataTruncation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.ServletException;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONObject;

public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants {
    private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());

    public static void createAndUpdateIndices(DataObject tableDet, String tableName, boolean needToAppendTimeToIndexKey, boolean isCopyDB) throws Exception {
        Iterator it = tableDet.getRows("ConstraintDefinition");
        while (it.hasNext()) {
            try {
                Row constrRow = (Row) it.next();
                Long constrId = (Long) constrRow.get(1);

                String constrName = (String) constrRow.get(2);

                long tableId = -1;
                if (isCopyDB) {
                    // For a database copy, the table comes from each constraint's TABLE_ID.
                    // Because the parameter is reassigned, that name also carries over to later
                    // iterations.
                    tableId = (long) constrRow.get("TABLE_ID");
                    Row r = tableDet.getRow("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), Long.valueOf(tableId), 0));
                    tableName = (String) r.get("TABLE_NAME");
                }
                //adding timestamp to existing index name to update the index table
                if (needToAppendTimeToIndexKey) {
                    // index names are kept within 60 characters
                    int index = constrName.indexOf("_", 10);
                    if (index != -1) {
                        constrName = constrName.substring(0, index);
                    }
                    constrName = constrName + "_" + System.currentTimeMillis();
                    if (constrName.length() > 60) {
                        constrName = constrName.substring(0, 60);
                    }
                }
                Iterator indexDefIt = tableDet.getRows("IndexDefinition", new Criteria(new Column("IndexDefinition", 1), constrId, 0));
                StringBuilder sbr = new StringBuilder();
                HashMap<String, String> colsMap = AdminAction.getTableDescMap(tableName);
                while (indexDefIt.hasNext()) {
                    Row indexDefRow = (Row) indexDefIt.next();
                    if (indexDefRow != null) {
                        Long colId = (Long) indexDefRow.get(2);

                        Row colRow = tableDet.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId, 0));
                        String colName = (String) colRow.get("COLUMN_NAME");
                        if (ZDBGeneralUtil.isPGBuild()) {
                            sbr.append(colName).append(",");
                            continue;
                        }

                        // Names are backtick-quoted here, and any column whose described type
                        // contains "text" is given the prefix key length from AdminAction. On PG
                        // builds the branch above appends bare names instead.
                        sbr.append("`").append(colName).append(colsMap.containsKey(colName) && colsMap.get(colName).contains("text") ? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")" : "`").append(",");
                    }
                }
                // A constraint that matched no index columns creates no index and leaves its
                // stored name unchanged. The substring drops the trailing comma.
                if (!sbr.toString().isEmpty()) {
                    String colNameStr = sbr.substring(0, sbr.length() - 1);
                    String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{
                            {"IDXNAME", constrName},
                            {"ZTABNAME", tableName},
                            {"ZCOLNAME", colNameStr}
                    }, true);
                    SQLQueryAPI.executeUpdate(createIndexQuery, null);

                    // The stored constraint name is updated only after the index has been created,
                    // so the DataObject matches the database.
                    constrRow.set("CONSTRAINT_NAME", constrName);
                    tableDet.updateRow(constrRow);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error wile creating indexes", ex);
            }
        }
    }

    public static Object[] getScndDlgExtImpSettings(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBExtImpSecDlgProps", new Object[][]{
                {"OBJID", objId}
        });
        Object[] properties = SQLQueryAPI.getFirstResultAsArray(sql, null);
        return properties;
    }

    static String getFstDlgExtImpSettings(Long objId) throws Exception {

        String sql = SQLQueryAPI.getSQLString("ZDBExtImpFirstDlgProps", new Object[][]{
                {"OBJID", objId}
        });
        Object[] settingsProps = SQLQueryAPI.getFirstResultAsArray(sql, null);
        JSONObject impSettingsObj = new JSONObject();
        // The URL parameter rows are loaded even when no settings row exists, but they are used
        // only inside the branch below.
        ArrayList<Object[]> urlparams = getURLImportParamsList(objId);
        // When no settings row exists, the result is the empty JSON object "{}".
        if (settingsProps != null) {
            impSettingsObj.put("IMPORTTYPE", settingsProps[0]);
            impSettingsObj.put("FILETYPE", settingsProps[1]);

            impSettingsObj.put("FILELOCATION", settingsProps[2]);

            String location = (String) settingsProps[2];
            if ("FTP".equals(location)) {
                // The FTP detail array is positional: index 1 is the host, 2 the port, 3 the
                // protocol, 4 the path and 5 the SFTP auth type.
                Object[] impSettingsFTPObj = ZDBImportSchedule.getFTPDetails(objId);
                impSettingsObj.put("FTPHOST", impSettingsFTPObj[1]);
                impSettingsObj.put("FTPPORT", impSettingsFTPObj[2]);
                impSettingsObj.put("FTPPATH", impSettingsFTPObj[4]);
                impSettingsObj.put("FTPPROTOCOL", impSettingsFTPObj[3]);
                impSettingsObj.put("SFTPAUTHTYPE",impSettingsFTPObj[5]);

            }
            // An empty match-columns string means no matching columns, and the key is left out.
            String str = (String) settingsProps[3];
            if (str.length() != 0) {
                impSettingsObj.put("MATCHCOLS", settingsProps[3]);
            }
            // The stored URL is decrypted, and the key is added only when a value comes back.
            Object URL=  EARUtil.decrypt(settingsProps[4]);
            if(URL!=null){
                impSettingsObj.put("URL", URL);
            }
            if (urlparams.size() > 0) {
                Gson gson = new Gson();
                ArrayList<String> paramNameList = new ArrayList<>();
                ArrayList<String> paramValueList = new ArrayList<>();
                ArrayList<String> paramTypeList = new ArrayList<>();
                ArrayList<String> dynamicParamTypeList = new ArrayList<>();

                // The HTTP method is read from the first parameter row only. All rows are assumed
                // to share it.
                String method = urlparams.get(0)[3].toString();

                // The four lists stay index-aligned, one entry per parameter row.
                for (int i = 0; i < urlparams.size(); i++) {
                    paramNameList.add(urlparams.get(i)[0].toString());
                    paramValueList.add(urlparams.get(i)[1].toString());
                    paramTypeList.add(urlparams.get(i)[2].toString());
                    dynamicParamTypeList.add(urlparams.get(i)[4].toString());
                }

                String paramNamesJsonstr = gson.toJson(paramNameList);

                String paramValuesJsonstr = gson.toJson(paramValueList);

                String paramTypesJsonstr = gson.toJson(paramTypeList);

                String dynamicParamTypeJsonstr = gson.toJson(dynamicParamTypeList);


                // These values are JSON array text stored as strings, so the client must parse
                // them a second time.
                impSettingsObj.put("URLPARAMNAMES", paramNamesJsonstr);
                impSettingsObj.put("URLPARAMVALUES", paramValuesJsonstr);
                impSettingsObj.put("URLPARAMTYPES", paramTypesJsonstr);

                impSettingsObj.put("URLMETHOD", method);
                impSettingsObj.put("DYNAMICPARAMTYPE", dynamicParamTypeJsonstr);
            }


        }

        return impSettingsObj.toString();
    }

    public static void downloadCSVFile(ZDBRequest req, String filePath, String fileSuffix) throws Exception {
        try {
            String encryptedIP = req.getParameter("ZDBMCSRC");
            int delType = 1;
            RequestLogUtil.addToAddtnlLogParams(req, "Downloading file \"" + filePath + "\" from internal server:" + encryptedIP);
            ZDBFileUtil.getFileStream(filePath, encryptedIP, delType, new ReadCSVFile(), new File(filePath), fileSuffix);
        } catch (FileNotFoundException ex) {
            // A missing file asks the user to upload again. Every other exception reaching this
            // point is wrapped in a ServletException.
            throw new ZDBException(ZDBImportErrorCodes.REUPLOADFILE_AGAIN, null, ex);
        } catch (Exception exp) {
            throw new ServletException(exp);
        }
    }

    private static class ReadCSVFile implements ZDBFileUtil.IPFileStream {

        @Override
        public void readFileStream(InputStream is, Object fileObj) throws Exception {
            if (is != null) {
                // A stream reporting zero available bytes is treated as an empty upload.
                int streamSize = is.available();
                if (streamSize <= 0) {
                    throw new ZDBException(ZDBImportErrorCodes.REUPLOADFILE_AGAIN, null, null);
                }

                File file = (File) fileObj;
                String fileName = file.getName();
                int len = fileName.length();
                // The suffix checks index from the end of the name, so names shorter than four
                // characters make substring throw. "XLSX" and "XLS" match case-insensitively, and
                // the dot is not checked.
                if (fileName.substring(len - 4, len).equalsIgnoreCase("XLSX") || fileName.substring(len - 3, len).equalsIgnoreCase("XLS")) {
                    ZDBImportUtil.writeExcelInputStream(is, file);
                } else {
                    ZDBImportUtil.writeInputStream(is, file);
                }
            }
        }
    }

    /**
     * Expects at least four bytes. The returned length is the size of the detected mark, and 0
     * means no mark was found, in which case fileEncoding is left empty.
     */
    private static int getCharacterSet(byte[] bomByte, StringBuffer fileEncoding) throws IOException {
        int length = 0;

        if (bomByte[0] == (byte) 0xFE && bomByte[1] == (byte) 0xFF) {
            fileEncoding.append("UTF-16BE");
            length = 2;
        } else if (bomByte[0] == (byte) 0xFF && bomByte[1] == (byte) 0xFE && bomByte[2] == (byte) 0x00 && bomByte[3] == (byte) 0x00) {
            fileEncoding.append("UTF-32LE");
            length = 4;
        } else if (bomByte[0] == (byte) 0xFF && bomByte[1] == (byte) 0xFE) {
            fileEncoding.append("UTF-16LE");
            length = 2;
        } else if (bomByte[0] == (byte) 0x00 && bomByte[1] == (byte) 0x00 && bomByte[2] == (byte) 0xFE && bomByte[3] == (byte) 0xFF) {
            fileEncoding.append("UTF-32BE");
            length = 2;
        } else if (bomByte[0] == (byte) 0xef && bomByte[1] == (byte) 0xBB && bomByte[2] == (byte) 0xBF) {
            fileEncoding.append("UTF-8");
            length = 3;
        }

        return length;
    }

    public static void writeInputStream(InputStream is, File fileObj) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            StringBuffer fileEncoding = new StringBuffer();
            byte[] bomByte = new byte[4];
            BufferedInputStream bis = new BufferedInputStream(is);
            // Mark and reset let the first four bytes be inspected without consuming them, so the
            // zip reader or the text reader below still sees the whole stream. A stream shorter
            // than four bytes leaves the remaining array slots at zero.
            bis.mark(4);
            bis.read(bomByte);
            ZDBImportUtil.getCharacterSet(bomByte, fileEncoding);
            if (fileEncoding.toString().isEmpty()) {
                fileEncoding.append("UTF-8");
            }
            bis.reset();
            // "PK\5\6": zip archive without entries
            if (bomByte[0] == (byte) 0x50 && bomByte[1] == (byte) 0x4b && bomByte[2] == (byte) 0x5 && bomByte[3] == (byte) 0x6) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
            // "PK\3\4": zip archive, the first entry is extracted
            if (bomByte[0] == (byte) 0x50 && bomByte[1] == (byte) 0x4b && bomByte[2] == (byte) 0x3 && bomByte[3] == (byte) 0x4) {
                ZipInputStream zipFileIS = null;
                zipFileIS = new ZipInputStream(bis);
                ZipEntry entry;
                // Only the first entry is extracted, whatever its name. If the archive yields no
                // entry, control falls through and the raw bytes are copied as text below.
                if ((entry = zipFileIS.getNextEntry()) != null) {
                    BufferedOutputStream bos = null;
                    try {
                        byte[] buffer = new byte[1024];
                        bos = new BufferedOutputStream(new FileOutputStream(fileObj), buffer.length);
                        int size;
                        while ((size = zipFileIS.read(buffer)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                    } finally {
                        // The zip branch closes its own streams and returns. The outer finally
                        // then closes only the caller's stream, since reader and writer are still
                        // null.
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                        if (zipFileIS != null) {
                            try {
                                zipFileIS.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                    }
                    return;
                }
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
            // Output is always UTF-8. readLine drops the original line endings, so every line,
            // including the last, is written back ending in a single "\n".
            reader = new BufferedReader(new InputStreamReader(new BOMInputStream(bis), fileEncoding.toString()));
            String curLine;
            while ((curLine = reader.readLine()) != null) {
                writer.write(curLine);
                writer.write("\n");
            }
        } finally {
            // The caller's stream is closed here in every case, so it must not be reused after
            // this method returns.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }

    }

    private static void writeExcelInputStream(InputStream is, File fileObj) throws Exception {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(fileObj));
            byte[] buffer = new byte[1024];
            byte[] bomByte = new byte[3];
            int b;
            // Returns without writing anything beyond what was read. The target file is
            // overwritten from the start.
            if ((b = is.read(bomByte)) > -1 && bomByte[0] != (byte) 0xef && bomByte[1] != (byte) 0xBB && bomByte[2] != (byte) 0xBF) {
                bos.write(bomByte, 0, b);
            }
            while ((b = is.read(buffer)) > -1) {
                bos.write(buffer, 0, b);
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            // The input stream is closed here too, so the caller owns it only until this method
            // returns.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }
    }

    public static void updateImportAudit(ImportConfig ic, ImportResult ir, long objId, long startTime, long endTime, long zuid) throws Exception {
        HashMap impDet = new HashMap();
        ic.setInfoAsAttrs(impDet);
        ir.setInfoAsAttrs(impDet);
        try {
            SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                        {"OBJID", objId},
                        {"IMPORTEDTIME", startTime},
                        {"TOTCOLS", impDet.get("IM_TOTALCOL")},
                        {"SUCCESSCOLS", impDet.get("IM_SUCCESSCOL")},
                        {"TOTROWS", impDet.get("IM_TOTAL")},
                        {"SUCCESSROWS", impDet.get("IM_SUCCESS")},
                        {"WARNROWS", impDet.get("IM_WARN")},
                        {"FAILROWS", impDet.get("IM_FAIL")},
                        {"ERRORREPORT", ir.reportMsg},
                        {"IMPORTTIMEEND", endTime},
                        {"IMPORT_STR", TemplateAPI.NULL_OBJECT},
                        {"IMPORTTYPE", TemplateAPI.NULL_OBJECT},
                        {"ZUID", zuid}
            },null);
        } catch (DataTruncation e) {
            logger.log(Level.INFO, "Data Truncation Error. While Store ErrorReport " + e.getMessage());
        }
    }

    /**
     * Returns the index of the first case-insensitive match, or -1. A null element in the list
     * throws.
     */
    public static int containIgnoreCaseValue(List<String> list, String value) {
        Iterator<String> it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            String val = it.next();
            if (val.equalsIgnoreCase(value)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * impProps is positional and must hold at least 40 elements. Index 3 is stored encrypted as
     * ENCRYPTED_URL, indices 30 to 32 use the two-argument encrypt, and 36 and 37 use the
     * one-argument form. Null optional values are sent as TemplateAPI.NULL_OBJECT.
     */
    public static void setImportProps(Object[] impProps) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBSetImportProps", new Object[][]{
                    {"OBJID", impProps[0]},
                    {"FILETYPE", impProps[1]},
                    {"FILELOCATION", impProps[2]},
                    {"IMPORTTYPE", impProps[4]},
                    {"MATCHCOLS", impProps[5]},
                    {"FIRSTROWHEADER", impProps[6]},
                    {"DATEFORMAT", impProps[7]},
                    {"IMP_SEPARATOR", impProps[8]},
                    {"TEXTQUALIFIER", impProps[9]},
                    {"SKIPROWS", impProps[10]},
                    {"COMMENTCHAR", impProps[11]},
                    {"ONIMPERROR", impProps[12]},
                    {"PREVFILENAME", impProps[13]},
                    {"FAILURECOUNT", impProps[14]},
                    // Excel Properties
                    {"SHEETNO", impProps[15] == null ? TemplateAPI.NULL_OBJECT : impProps[15]},
                    {"GSHEETNAME", impProps[16] == null ? TemplateAPI.NULL_OBJECT : impProps[16]},
                    {"CANADDNEWCOLUMN", impProps[17]},
                    {"IMPORTHIDDENROWS", impProps[18]},
                    {"IMPORTHIDDENCOLS", impProps[19]},
                    {"THOUSANDSEPSYMBOL", impProps[20]},
                    {"DECIMALSEPSYMBOL", impProps[21]},
                    {"IMPORTFORMULACOLS", impProps[22]},
                    {"RETAIN_COLNAMES", impProps[23]},
                    {"SCHFAILUREWARNMAILCOUNT", impProps[24] == null ? TemplateAPI.NULL_OBJECT : impProps[24]},
                    {"AUTHENTICATIONTYPE", impProps[25]},
                    {"FILESUBTYPE", impProps[26] == null ? TemplateAPI.NULL_OBJECT : impProps[26]},
                    {"CONNECTIONID", impProps[27] == null ? TemplateAPI.NULL_OBJECT : impProps[27]},  //No I18N
                    {"ONPREMISEDBNAME", impProps[28] == null ? TemplateAPI.NULL_OBJECT : impProps[28]},  //No I18N
                    {"ONPREMISEQUERYTYPE", impProps[29] == null ? TemplateAPI.NULL_OBJECT : impProps[29]},//No I18N
                    {"WORKBOOKID", impProps[33] == null ? TemplateAPI.NULL_OBJECT : impProps[33]},
                    {"WORKSHEETNAME", impProps[34] == null ? TemplateAPI.NULL_OBJECT : impProps[34]},
                    {"ENCRYPTED_URL", EARUtil.encrypt((String) impProps[3])},
                    {"ENCRYPTED_ONPREMISETBNAME", impProps[30] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[30],false)},
                    {"ENCRYPTED_ONPREMISESCHEMA", impProps[31] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[31],false)},
                    {"ENCRYPTED_ONPREMISECUSTOMQUERY", impProps[32] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[32],false)},
                    {"MSACCESSDBID", impProps[35] == null ? TemplateAPI.NULL_OBJECT : impProps[35]},
                    {"MSACCESSTABLENAME", impProps[36] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[36])},
                    {"MSACCESSCUSTOMQUERY", impProps[37] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[37])},
                    {"BATCHSIZE", impProps[38] == null ? TemplateAPI.NULL_OBJECT : impProps[38]},
                    {"S3CONNECTIONID", impProps[39] == null ? TemplateAPI.NULL_OBJECT : impProps[39]},//No I18N

            }, null, true);
    }

    public static void setDateFormat(ViewConfig vc, ImportConfig ic, Long objid) throws Exception {
        // Field names are matched to view columns by lower-cased display name. A field with no
        // matching column, or with no entry in dateFormatArr, is skipped.
        for (int i = 0; i < ic.fieldNames.size(); i++) {

            if (vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase()) != null) {

                String columnDateFormat = ic.dateFormatArr.size() > i ? ic.dateFormatArr.get(i) : null;

                if (columnDateFormat != null) {
                    // Element 17 of the column array holds its type, and element 0 holds its id.
                    // Only DATE and DATE_AS_DATE columns store an import date format.
                    if (((Object[]) vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase()))[17].equals(ZDBUserDefinedTypeAPI.DATE) || ((Object[]) vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase()))[17].equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
                        Long columnID = (Long) ((Object[]) vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase()))[0];
                        SQLQueryAPI.executeUpdate("ZDBUpdateColumnImpDateFormat", new Object[][]{
                                    {"COLUMNID", columnID},
                                    {"DATEFORMAT", columnDateFormat},
                                    {"VIEWID", objid}
                        }, null);
                    }
                }
            }
        }
    }

}
