package com.adventnet.zoho.client.report;

import com.zoho.ear.encryptagent.EncryptAgent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>IntegrationAPIClient</code> class provides Integration API support
 */
public class IntegrationAPIClient extends ReportClient implements ReportConstants, IntegrationConstants {

    private String encryptionKey = null;

    public IntegrationAPIClient(String iscTicket, String iscServiceName, String iscZUID) throws URIException {
        // This constructor hands the superclass a ready-made query fragment of three parameters
        // instead of a token, then sets the ISC ticket mode flag.
        super("&iscticket=" + eQ(iscTicket) + "&iscscope=" + eQ(iscServiceName) + "&isczuid=" + eQ(iscZUID));
        isISCTicket = Boolean.TRUE;
    }

    public IntegrationAPIClient(String accessToken) throws URIException {
        super(accessToken);
        isOAuth = Boolean.TRUE;
        // The access token is passed to the superclass and also kept in accessToken, after the
        // OAuth mode flag is set.
        this.accessToken = accessToken;
    }

    /**
     * This method gets the integration URL
     *
     * @return
     */

    private String getIntegURI() {
        // Every integration request targets reportServerURL plus "/integapi". The field is read
        // again on each call, never cached here.
        return reportServerURL + "/integapi";
    }

    /**
     * This method creates a database. A long value designating the unique id
     * of the newly created database is returned.
     *
     * @param dbName
     * @param config <br>
     *               Optional Parameters<br> ZOHO_TIMEZONE - String <br> The
     *               timeZone that has to be set for the database.
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public Long createDataBase(String dbName, Map config) throws IOException, ParseException, ServerException {
        HttpClient client = getClient(getIntegURI());
        Map params = new HashMap();
        params.put("DBNAME", dbName);
        if (config != null) {
            // The caller's config is copied after the fixed entries, so a DBNAME key in config
            // replaces dbName. The caller's map itself is left untouched.
            params.putAll(config);
        }
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "CREATEDB", "XML", params, null);
        return (Long) sendRequest(client, meth, "CREATEDB", null);
    }

    /**
     * This method creates a folder. A long value designating the unique id of
     * the newly created folder is returned.
     *
     * @param dbId
     * @param folderName
     * @param config
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public Long createFolder(Long dbId, String folderName, Map config) throws IOException, ParseException, ServerException {
        HttpClient client = getClient(getIntegURI());
        Map params = new HashMap();
        params.put("DBID", dbId);
        params.put("FOLDERNAME", folderName);
        if (config != null) {
            // Config entries are applied last, so DBID or FOLDERNAME keys in config override the
            // arguments.
            params.putAll(config);
        }
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "CREATEFOLDER", "XML", params, null);
        return (Long) sendRequest(client, meth, "CREATEFOLDER", null);
    }

    /**
     * This method deletes a folder in the specified database.
     *
     * @param dbId
     * @param folderId
     * @param config
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void deleteFolder(Long dbId, Long folderId, Map config) throws IOException, ParseException, ServerException {
        HttpClient client = getClient(getIntegURI());
        Map params = new HashMap();
        params.put("DBID", dbId);
        params.put("FOLDERID", folderId);
        if (config != null) {
            // Config entries are applied last and can override DBID and FOLDERID.
            params.putAll(config);
        }
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "DELETEFOLDER", "XML", params, null);
        sendRequest(client, meth, "DELETEFOLDER", null);
    }

    /**
     * This method renames a folder in the specified database.
     *
     * @param dbId
     * @param folderId
     * @param folderName
     * @param config
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void renameFolder(Long dbId, Long folderId, String folderName, Map config) throws IOException, ParseException, ServerException {
        HttpClient client = getClient(getIntegURI());
        Map params = new HashMap();
        params.put("DBID", dbId);
        params.put("FOLDERID", folderId);
        params.put("FOLDERNAME", folderName);
        if (config != null) {
            // Config entries are applied last and can override DBID, FOLDERID and FOLDERNAME.
            params.putAll(config);
        }
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "RENAMEFOLDER", "XML", params, null);
        sendRequest(client, meth, "RENAMEFOLDER", null);
    }

    /**
     * This method creates a table in the specified database and imports data
     * from the given csv file.
     *
     * @param dbId
     * @param tableName
     * @param dataTypeMapping
     * @param importConfig
     * @param csvFile
     * @return
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public Long createTable(Long dbId, String tableName, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ServerException, ParseException {
        ImportResult ir = importNewTable(dbId, tableName, dataTypeMapping, importConfig, csvFile);
        return ir.getTableId();
    }

    /**
     * This method returns the response string on creating a table in the
     * specified database by importing data from the given csv file.
     *
     *
     * @param dbId
     * @param tableName
     * @param dataTypeMapping
     * @param importConfig
     * @param csvFile
     * @return
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public String createTableAndGetResp(Long dbId, String tableName, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ServerException, ParseException {
        ImportResult ir = importNewTable(dbId, tableName, dataTypeMapping, importConfig, csvFile);
        return ir.toString();
    }

    /**
     * This API method adds a new table to the specified database.
     *
     * @param dbId
     * @param tableDesignJSON
     * @param config
     * @return The unique id of the newly created table
     * @throws java.lang.Exception
     */
    public Long createTable(Long dbId, String tableDesignJSON, Map config) throws Exception {
        // A supplied map is modified in place: DBID is written into it, so reusing the map carries
        // that key into later calls.
        if (config == null) {
            config = new HashMap();
        }
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        config.put("DBID", dbId);

        // The table design JSON is sent as a separate name/value pair, not through config.
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "CREATETABLE", "XML", config, new String[]{"ZOHO_TABLE_DESIGN", tableDesignJSON});
        return (Long) sendRequest(client, method, "CREATETABLE", null);
    }

    private ImportResult importNewTable(Long dbId, String tableName, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ServerException, ParseException {
        Map config = new HashMap();
        // A new table is always created with auto-identify and integration on. The caller's
        // importConfig is merged in by getCombinedMap.
        config.put("ZOHO_AUTO_IDENTIFY", "true");
        config.put("ZOHO_CREATE_TABLE", "true");
        config.put("DBID", dbId);
        config.put("TABLENAME", tableName);
        config.put("ZOHO_INTEGRATION", "true");
        config = ReportClientHelper.getCombinedMap(config, importConfig);
        // A new table is always loaded with TRUNCATEADD; the import type cannot be chosen here.
        ImportResult ir = importTblData(getIntegURI(), "TRUNCATEADD", csvFile, config, dataTypeMapping, true);

        return ir;
    }

    /**
     *
     * This method updates the table with the given csv file using the given
     * import type.
     *
     * @param objId
     * @param importType
     * @param dataTypeMapping
     * @param importConfig
     * @param csvFile
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public Long updateTable(Long objId, String importType, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ParseException, ServerException {
        ImportResult ir = existImportTable(objId, importType, dataTypeMapping, importConfig, csvFile);
        return ir.getTableId();
    }

    /**
     * This method returns the response string on updating the table with the
     * given import type.
     *
     * @param objId
     * @param importType
     * @param dataTypeMapping
     * @param importConfig
     * @param csvFile
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public String updateTableAndGetResp(Long objId, String importType, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ParseException, ServerException {
        ImportResult ir = existImportTable(objId, importType, dataTypeMapping, importConfig, csvFile);
        return ir.toString();
    }

    private ImportResult existImportTable(Long objId, String importType, HashMap dataTypeMapping, HashMap importConfig, File csvFile) throws IOException, ParseException, ServerException {
        Map config = new HashMap();
        config.put("ZOHO_AUTO_IDENTIFY", "true");
        // An existing table is never created here. Its id goes in as text, so a null objId becomes
        // "null".
        config.put("ZOHO_CREATE_TABLE", "false");
        config.put("TABLEID", String.valueOf(objId));
        config.put("ZOHO_INTEGRATION", "true");
        config = ReportClientHelper.getCombinedMap(config, importConfig);
        ImportResult ir = importTblData(getIntegURI(), importType, csvFile, config, dataTypeMapping, true);

        return ir;
    }

    /**
     * This method adds a row to the specified table. The primary key column
     * values generated for the row is returned.
     *
     * @param objId
     * @param columnValues
     * @param config
     * @return
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     * @throws java.io.IOException
     */
    public Map addRow(Long objId, Map columnValues, Map config) throws ServerException, ParseException, IOException {
        // The caller's map is modified in place. OBJID is stored as text, so a null objId is sent
        // as "null". The same holds for updateRow and deleteRow.
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", String.valueOf(objId));
        return addRow(getIntegURI(), columnValues, config);
    }

    /**
     * This method updates the rows in the specified table.
     *
     * @param objId
     * @param columnValues
     * @param criteria
     * @param config
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public void updateRow(Long objId, Map columnValues, String criteria, Map config) throws IOException, ServerException, ParseException {
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", String.valueOf(objId));
        updateData(getIntegURI(), columnValues, criteria, config);
    }

    /**
     * This method deletes the rows in the specified table.
     *
     * @param objId
     * @param criteria
     * @param config
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public void deleteRow(Long objId, String criteria, Map config) throws IOException, ServerException, ParseException {
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", String.valueOf(objId));
        deleteData(getIntegURI(), criteria, config);
    }

    /**
     * This method adds a column in the specified table.
     *
     * @param objId
     * @param columnName
     * @param dataType
     * @param config
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     * @throws java.io.IOException
     */
    public void addColumn(Long objId, String columnName, String dataType, Map config) throws ServerException, ParseException, IOException {
        config = (config == null) ? new HashMap() : config;
        // The supplied map receives OBJID, ZOHO_INTEGRATION, ZOHO_COLUMNNAME and ZOHO_DATATYPE,
        // overwriting any values it already held.
        config.put("OBJID", String.valueOf(objId));
        config.put("ZOHO_INTEGRATION", "true");
        config.put("ZOHO_COLUMNNAME", columnName);
        config.put("ZOHO_DATATYPE", dataType);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "ADDCOLUMN", "XML", config, null);
        sendRequest(client, meth, "ADDCOLUMN", null);
    }

    /**
     * This method deletes a column from the specified table.
     *
     * @param objId
     * @param columnName
     * @param config
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public ArrayList deleteColumn(Long objId, String columnName, Map config) throws IOException, ParseException, ServerException {
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", String.valueOf(objId));
        config.put("ZOHO_INTEGRATION", "true");
        config.put("ZOHO_COLUMNNAME", columnName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "DELETECOLUMN", "XML", config, null);
        return (ArrayList) sendRequest(client, meth, "DELETECOLUMN", null);
    }

    /**
     * This method renames a column in the specified table.
     *
     * @param objId
     * @param oldColName
     * @param newColName
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void renameColumn(Long objId, String oldColName, String newColName) throws IOException, ParseException, ServerException {
        // This overload delegates with a null config, so the four-argument version supplies a
        // fresh map.
        renameColumn(objId, oldColName, newColName, null);
    }

    /**
     * This method renames a column in the specified table.
     *
     * @param objId
     * @param oldColName
     * @param newColName
     * @param config
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void renameColumn(Long objId, String oldColName, String newColName, Map config) throws IOException, ParseException, ServerException {
        config = (config == null) ? new HashMap() : config;
        // Here OBJID is stored as a Long, unlike the text form used by addRow and its siblings.
        config.put("OBJID", objId);
        config.put("OLDCOLUMNNAME", oldColName);
        config.put("NEWCOLUMNNAME", newColName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "RENAMECOLUMN", "XML", config, null);
        sendRequest(client, meth, "RENAMECOLUMN", null);
    }

    /**
     * This method fetches the dependents of the column and returns the
     * response in JSON format.
     *
     * @param objId
     * @param colName
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws org.json.JSONException
     */
    public JSONObject getColumnDependents(Long objId, String colName) throws IOException, ParseException, ServerException, JSONException {
        HashMap config = new HashMap();
        config.put("OBJID", objId);
        config.put("ZOHO_COLUMNNAME", colName);
        HttpClient client = getClient(getIntegURI());
        // This request is built with addGetParams, unlike most calls here, which use addParams.
        HttpMethod meth = ReportClientHelper.addGetParams(authtoken, getIntegURI(), "GETCOLUMNDEPENDENTS", "JSON", config, null);
        // The response goes through toString and is then parsed; text that is not a JSON object
        // throws JSONException. getAggFormulaList does the same.
        return new JSONObject(sendRequest(client, meth, "GETCOLUMNDEPENDENTS", null).toString());
    }

    /**
     * This method fetches the aggregate formula list of the specified object
     * and returns the response in JSON format.
     *
     * @param objId
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws org.json.JSONException
     */
    public JSONObject getAggFormulaList(Long objId) throws IOException, ParseException, ServerException, JSONException {
        HashMap config = new HashMap();
        config.put("OBJID", objId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addGetParams(authtoken, getIntegURI(), "GETAGGFORMULALIST", "JSON", config, null);
        return new JSONObject(sendRequest(client, meth, "GETAGGFORMULALIST", null).toString());
    }

    /**
     * This method gets the view list of the specified database.
     *
     * @param dbId
     * @param config
     * @return
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     * @throws java.io.IOException
     */
    public String getViewList(Long dbId, Map config) throws ServerException, ParseException, IOException {
        config = (config == null) ? new HashMap() : config;
        config.put("DBID", String.valueOf(dbId));
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "VIEWLIST", "XML", config, null);
        return (String) sendRequest(client, meth, "VIEWLIST", null);
    }

    /**
     * This API method gets the view list of the template database identified
     * by the copy database key.
     *
     * @param dbId
     * @param copyDBKey
     * @param config
     * @return
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     * @throws java.io.IOException
     */
    public String getViewListForTemplateDB(Long dbId, String copyDBKey, Map config) throws ServerException, ParseException, IOException {
        config = (config == null) ? new HashMap() : config;
        config.put("DBID", String.valueOf(dbId));
        config.put("ZOHO_COPY_DB_KEY", copyDBKey);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "TEMPLATEVIEWLIST", "XML", config, null);
        return (String) sendRequest(client, meth, "TEMPLATEVIEWLIST", null);
    }

    /**
     * This API method gets the details of columns in the specified table.
     *
     * @param tableId
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public ArrayList getColumnDet(Long tableId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("TABLEID", tableId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COLUMNDETAILS", "XML", config, null);
        return (ArrayList) sendRequest(client, meth, "COLUMNDETAILS", null);
    }

    /**
     * This API method renames the table or specified view.
     *
     * @param objId
     * @param viewName - New view name
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void renameTblorView(Long objId, String viewName) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("OBJID", objId);
        config.put("DISPNAME", viewName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "RENAMEOBJECT", "XML", config, null);
        sendRequest(client, meth, "RENAMEOBJECT", null);
    }

    /**
     * This method renames a database.
     *
     * @param dbId
     * @param dbName
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void renameDatabase(Long dbId, String dbName) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        config.put("DBNAME", dbName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "RENAMEDB", "XML", config, null);
        sendRequest(client, meth, "RENAMEDB", null);
    }

    /**
     * This method saves the chart / table / pivot view in the specified
     * database.
     *
     * @param analysisXml
     * @param parentViewId
     * @param objId
     * @param type
     * @param viewName
     * @return
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public Long saveAnalysis(String analysisXml, Long parentViewId, Long objId, String type, String viewName) throws IOException, ServerException, ParseException {
        String integURI = getIntegURI();
        HttpClient client = getClient(integURI);
        Map config = new HashMap();
        config.put("ZOHO_ANALYSIS_XML", analysisXml);
        // The optional fields are sent only when non-null. The view name and analysis XML are
        // always put, even when null.
        if (parentViewId != null) {
            config.put("PARENTVIEWID", String.valueOf(parentViewId));
        }
        if (objId != null) {
            config.put("OBJID", String.valueOf(objId));
        }
        if (type != null) {
            config.put("OBJTYPE", type);
        }
        config.put("ZOHO_VIEW_NAME", viewName);
        // ZOHO_INTEGRATION goes in as Boolean true here, whereas most methods put the string
        // "true".
        config.put("ZOHO_INTEGRATION", true);
        HttpMethod meth = ReportClientHelper.addParams(authtoken, integURI, "SAVEANALYSIS", "XML", config, null);

        return (Long) sendRequest(client, meth, "SAVEANALYSIS", null);
    }

    /**
     * This API method creates a copy of the specified report.
     *
     * @param objId
     * @param viewName
     * @return
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public Long copyReport(Long objId, String viewName) throws IOException, ServerException, ParseException {
        Map config = new HashMap();
        config.put("OBJTOCOPY", objId);
        HttpClient client = getClient(getIntegURI());
        // VIEWNAME is sent only when a name is given, as an extra name/value pair outside config.
        String[] additParams = viewName != null ? new String[]{"VIEWNAME", viewName} : null;
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COPYREPORT", "XML", config, additParams);
        return (Long) sendRequest(client, meth, "COPYREPORT", null);
    }

    public String copyReports(Long srcDBId, Long destDBId, List<Long> viewsToCopyList, String copyDBKey, Map config) throws IOException, ServerException, ParseException {

        Map params = new HashMap();
        params.put("VIEWTOCOPY", viewsToCopyList);
        params.put("SRCDBID", srcDBId);
        params.put("DBID", destDBId);
        params.put("ZOHO_COPY_DB_KEY", copyDBKey);
        if (config != null) {
            // Config entries are applied last and can override VIEWTOCOPY, SRCDBID, DBID and
            // ZOHO_COPY_DB_KEY.
            params.putAll(config);
        }
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COPYREPORTS", "XML", params, null);
        return (String) sendRequest(client, meth, "COPYREPORTS", null);
    }

    /**
     * This API method gets the copy database key of the specified database.
     *
     *
     * @param dbId
     * @param config
     * @return
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public String getCopyDBkey(long dbId, Map config) throws IOException, ServerException, ParseException {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBID", String.valueOf(dbId));
        return getCopyDBKey(getIntegURI(), config);
    }

    public String copyFormula(Long srcDBId, Long destDBId, Long tableObjId, List<String> formulaColNames, String copydbKey) throws IOException, ServerException, ParseException {
        Map config = new HashMap();
        config.put("SRCDBID", srcDBId);
        config.put("DBID", destDBId);
        config.put("TABLEOBJID", tableObjId);
        config.put("FORMULACOLUMN", formulaColNames);
        config.put("ZOHO_COPY_DB_KEY", copydbKey);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COPYFORMULA", "XML", config, null);
        return (String) sendRequest(client, meth, "COPYFORMULA", null);
    }

    /**
     * This method changes the format of the column in the specified table.
     *
     * @param objId
     * @param colName
     * @param config <br>
     *               Optional Parameters<br> ZOHO_DECIMAL_PRECISION - String
     *               <br> The maximum decimal places length. <br>
     *               ZOHO_PREFIX - String <br> To add prefix symbol before the
     *               number. <br> ZOHO_SUFFIX - String <br> To add suffix symbol
     *               after the number. <br>
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public void changeFormat(Long objId, String colName, Map config) throws IOException, ServerException, ParseException {
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", objId);
        config.put("ZOHO_COLUMNNAME", colName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COLUMNFORMAT", "XML", config, null);
        sendRequest(client, meth, "COLUMNFORMAT", null);
    }

    /**
     * This method exports the data in the specified table to the corresponding
     * format
     *
     * @param objId
     * @param format
     * @param exportToStream
     * @param criteria
     * @param exportConfig
     * @throws java.io.IOException
     * @throws com.adventnet.zoho.client.report.ServerException
     * @throws ParseException
     */
    public void exportData(Long objId, String format, OutputStream exportToStream, String criteria, Map exportConfig) throws IOException, ServerException, ParseException {
        Map config = new HashMap();
        config.put("OBJID", objId);
        config = ReportClientHelper.getCombinedMap(config, exportConfig);
        exportData(getIntegURI(), format, exportToStream, criteria, config);
    }

    /**
     * This method deletes the specified table or view and moves it to trash.
     *
     * @param objId
     * @param config
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void deleteTblorView(Long objId, Map config) throws IOException, ParseException, ServerException {
        config = (config == null) ? new HashMap() : config;
        config.put("OBJID", objId);
        // ZOHO_DELETE_DEPEND_VIEWS is always forced to true, overriding any value the caller put
        // in config.
        config.put("ZOHO_DELETE_DEPEND_VIEWS", true);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "MOVETOTRASH", "XML", config, null);
        sendRequest(client, meth, "DELETEREPORT", null);
    }

    /**
     * This method copies an entire database
     *
     * @param dbId
     * @param dbName
     * @param config
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public HashMap copyDatabase(Long dbId, String dbName, Map config) throws IOException, ParseException, ServerException {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBTOCOPY", dbId);
        config.put("DBNAME", dbName);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COPYDATABASE", "XML", config, null);
        return (HashMap) sendRequest(client, meth, "COPYDATABASE", null);

    }

    public HashMap copyDatabase(Long dbId, String dbName, String copyDBKey, Map config) throws IOException, ParseException, ServerException {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBTOCOPY", dbId);
        config.put("DBNAME", dbName);
        config.put("ZOHO_COPY_DB_KEY", copyDBKey);
        // Only this overload sets ZOHO_COPY_DATABASE_NEW_IMPL; the three-argument copyDatabase
        // never sends it.
        config.put("ZOHO_COPY_DATABASE_NEW_IMPL", true);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "COPYDATABASE", "XML", config, null);
        return (HashMap) sendRequest(client, meth, "COPYDATABASE", null);
    }

    /**
     * This method performs an admin takeover of the specified database for
     * the given integration service.
     *
     * @param dbId
     * @param integService
     * @param copyDBKey
     * @param config
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public HashMap adminTakeOver(Long dbId, String integService, String copyDBKey, Map config) throws IOException, ParseException, ServerException {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBTOCOPY", dbId);
        config.put("ZOHO_COPY_DB_KEY", copyDBKey);
        config.put("INTEGSERVICE", integService);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "ADMINTAKEOVER", "XML", config, null);
        return (HashMap) sendRequest(client, meth, "ADMINTAKEOVER", null);
    }

    /**
     * This method determines whether adminTakeover is enabled
     *
     * @param dbId
     * @param config
     * @return
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public boolean isAdminTakeOverEnabled(Long dbId, Map config) throws IOException, ParseException, ServerException {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBID", dbId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "ISADMINTAKEOVERENABLED", "XML", config, null);
        // The result is cast and auto-unboxed. A non-Boolean response throws ClassCastException,
        // and a null one throws NullPointerException.
        return (Boolean) sendRequest(client, meth, "ISADMINTAKEOVERENABLED", null);
    }

    /**
     * This method deletes the specified database.
     *
     * @param dbId
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void deleteDatabase(Long dbId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "DELETEDATABASE", "XML", config, null);
        sendRequest(client, meth, "DELETEDATABASE", null);
    }

    public void addDBOwner(Long dbId, Map config) throws IOException, ParseException, ServerException, URIException {
        if (config == null) {
            config = new HashMap();
        }
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        // DBID is written after any caller value, so the dbId argument always wins. The same
        // applies in removeDBOwner, shareViews and removeShare.
        config.put("DBID", dbId);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "ADDDBOWNER", "XML", config, null);
        sendRequest(client, method, "ADDDBOWNER", null);
    }

    public void removeDBOwner(Long dbId, Map config) throws IOException, ParseException, ServerException, URIException {
        if (config == null) {
            config = new HashMap();
        }
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        config.put("DBID", dbId);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "REMOVEDBOWNER", "XML", config, null);
        sendRequest(client, method, "REMOVEDBOWNER", null);
    }

    public void shareViews(Long dbId, Map config) throws IOException, ParseException, ServerException, URIException {
        if (config == null) {
            config = new HashMap();
        }
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        config.put("DBID", dbId);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "SHARE", "XML", config, null);
        sendRequest(client, method, "SHARE", null);
    }

    public void removeShare(Long dbId, Map config) throws IOException, ServerException, ParseException, URIException {
        if (config == null) {
            config = new HashMap();
        }
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        config.put("DBID", dbId);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "REMOVESHARE", "XML", config, null);
        sendRequest(client, method, "REMOVESHARE", null);
    }

    public String userInfoQa() throws IOException, ServerException, ParseException, URIException {
        HashMap config = new HashMap();
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        // The request is built from an empty map, so only the action and authentication reach the
        // server.
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "USERINFOQA", "XML", config, null);
        return (String) sendRequest(client, method, "USERINFOQA", null);
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * This API method gets the embed url of the table or view.
     *
     * @param objId
     * @param fromService
     * @param criteria
     * @param config
     * @return
     * @throws java.lang.Exception
     */
    public String getEmbedURL(Long objId, String fromService, String criteria, Map config) throws Exception {
        // 500 is just the builder's initial capacity; longer URLs grow it automatically.
        StringBuilder strBuf = new StringBuilder(500);

        strBuf.append(reportServerURL);
        strBuf.append("/ZDBDataSheetView.cc?");
        strBuf.append("&OBJID=").append(objId);
        Object includeTool = getValue(config, "ZOHO_INCLUDE_TOOLBAR");
        boolean toolOpt = true;
        if (includeTool != null) {
            // REMTOOLBAR is the inverse of ZOHO_INCLUDE_TOOLBAR. If the key is absent, the result
            // is true and the toolbar is removed. "true" gives false, and any other value gives
            // true.
            toolOpt = !(Boolean.parseBoolean(includeTool.toString()));
        }
        strBuf.append("&REMTOOLBAR=" + toolOpt);
        // Passing false means an embed URL never carries modify permission in RSCONFIG.
        constructUrl(strBuf, objId, fromService, criteria, config, false);
        return strBuf.toString();
    }

    /**
     * This API method gets the editor url of the table or view.
     *
     * @param dbId
     * @param objId
     * @param type
     * @param isNew
     * @param fromService
     * @param config
     * @return
     * @throws java.lang.Exception
     */
    public String getEditorURL(Long dbId, Long objId, String type, boolean isNew, String fromService, Map config) throws Exception {
        StringBuilder strBuf = new StringBuilder(500);
        strBuf.append(reportServerURL).append("/ZDBDataSheetView.cc?&INTEGRATIONMODE=true").append("&DBID=").append(dbId).append("&OBJID=").append(objId);
        if (isNew) {
            // The analysis type is appended as given, and only when isNew is true.
            strBuf.append("&VIEWACTION=CREATEANALYSIS").append("&ANALYSISTYPE=").append(type);
        }

        // Editor criteria come from ZOHO_CRITERIA in config, which must hold a String or the cast
        // throws ClassCastException. They are added to the URL only through the encrypted block in
        // constructUrl.
        String criteria = (String) getValue(config, "ZOHO_CRITERIA");
        constructUrl(strBuf, objId, fromService, criteria, config, true);
        return strBuf.toString();
    }

    /**
     * This API method gets the viewName from the viewId.
     *
     * @param objId
     * @return
     * @throws java.lang.Exception
     */
    public String getViewName(Long objId) throws Exception {
        HashMap config = new HashMap();
        config.put("OBJID", objId);
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "GETVIEWNAME", "XML", config, null);
        return (String) sendRequest(client, method, "GETVIEWNAME", null);
    }

    /**
     * This API method marks the workspace as favourite.
     *
     * @param dbId
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void markWSAsFavourite(Long dbId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "MARKWSASFAVOURITE", "XML", config, null);
        sendRequest(client, meth, "MARKWSASFAVOURITE", null);
    }

    /**
     * This API method unmarks the workspace as favourite.
     *
     * @param dbId
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void unMarkWSAsFavourite(Long dbId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "UNMARKWSASFAVOURITE", "XML", config, null);
        sendRequest(client, meth, "UNMARKWSASFAVOURITE", null);
    }

    /**
     * This API method marks the view as favourite.
     *
     * @param dbId
     * @param objId
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void markViewAsFavourite(Long dbId, Long objId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        config.put("OBJID", objId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "MARKVIEWASFAVOURITE", "XML", config, null);
        sendRequest(client, meth, "MARKVIEWASFAVOURITE", null);
    }

    /**
     * This API method unmarks the view as favourite.
     *
     * @param dbId
     * @param objId
     * @throws java.io.IOException
     * @throws ParseException
     * @throws com.adventnet.zoho.client.report.ServerException
     */
    public void unMarkViewAsFavourite(Long dbId, Long objId) throws IOException, ParseException, ServerException {
        HashMap config = new HashMap();
        config.put("DBID", dbId);
        config.put("OBJID", objId);
        HttpClient client = getClient(getIntegURI());
        HttpMethod meth = ReportClientHelper.addParams(authtoken, getIntegURI(), "UNMARKVIEWASFAVOURITE", "XML", config, null);
        sendRequest(client, meth, "UNMARKVIEWASFAVOURITE", null);
    }

    public void addLookup(Long dbId, Long tableId, String columnName, Long referredTableId, String referredColumn, String ifErrorOnCreation, Map config) throws Exception {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBID", dbId);
        config.put("ZOHO_TABLEID", tableId);
        config.put("ZOHO_COLUMNNAME", columnName);
        config.put("ZOHO_REFERRED_TABLEID", referredTableId);
        config.put("ZOHO_REFERREDCOLUMN", referredColumn);
        // The ifErrorOnCreation argument is sent under the key ZOHO_IFERRORONCONVERSION.
        config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnCreation);
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "ADDLOOKUP", "XML", config, null);
        sendRequest(client, method, "ADDLOOKUP", null);
    }

    public void removeLookup(Long dbId, Long tableId, String columnName, Map config) throws Exception {
        if (config == null) {
            config = new HashMap();
        }
        config.put("DBID", dbId);
        config.put("ZOHO_TABLEID", tableId);
        config.put("ZOHO_COLUMNNAME", columnName);
        String URI = getIntegURI();
        HttpClient client = getClient(URI);
        HttpMethod method = ReportClientHelper.addParams(authtoken, URI, "REMOVELOOKUP", "XML", config, null);
        sendRequest(client, method, "REMOVELOOKUP", null);
    }

    private void constructUrl(StringBuilder strBuf, Long objId, String serviceName, String criteria, Map config, boolean hasModPerm) throws Exception {
        strBuf.append("&FS=").append(serviceName);

        // The default validity is 3600 seconds. ZOHO_VALIDITY_PERIOD overrides it and must be a
        // whole number in text form, otherwise Long.parseLong throws NumberFormatException. A zero
        // or negative value gives an expiry at or before the moment the URL is built.
        long period = 3600;
        Object validPer = getValue(config, "ZOHO_VALIDITY_PERIOD");
        if (validPer != null) {
            period = Long.parseLong(validPer.toString());
        }

        // The expiry is an absolute time in epoch milliseconds: the current time plus the validity
        // period in seconds times 1000. The default of 3600 gives now + 3,600,000 ms, which is one
        // hour. This single value is stamped into RSCONFIG, ZOHO_CRITERIA, VUDCONFIG and
        // DRILLCONFIG, so all four blocks expire together.
        Long time = System.currentTimeMillis() + period * 1000;
        // Only null counts as no criteria. An empty string still sets the flag to 1 and produces a
        // ZOHO_CRITERIA block.
        int hasCriteria = criteria != null ? 1 : 0;
        int expPerm = 0;
        Object hasExpPerm = getValue(config, "ZOHO_EXPORT_PERM");
        if (hasExpPerm != null) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. So "yes", "1"
            // or any other value gives 0 for this and the other permission flags.
            expPerm = Boolean.parseBoolean(hasExpPerm.toString()) ? 1 : 0;
        }

        int vudPerm = 0;
        Object hasVUDPerm = getValue(config, "ZOHO_VUD_PERM");
        if (hasVUDPerm != null) {
            vudPerm = Boolean.parseBoolean(hasVUDPerm.toString()) ? 1 : 0;
        }

        // Modify permission comes only from the caller of constructUrl: editor URLs pass true and
        // embed URLs pass false. No config key can change it.
        int modPerm = hasModPerm ? 1 : 0;
        int drillDownPerm = 0;
        Object hasDrillDownPerm = getValue(config, "ZOHO_DRILLDOWN_PERMISSION");
        if (hasDrillDownPerm != null) {
            drillDownPerm = Boolean.parseBoolean(hasDrillDownPerm.toString()) ? 1 : 0;
        }
        int selVUDColsPerm = 0;
        Object selVUDCols = getValue(config, "VUD_COLUMNS");
        if (selVUDCols != null) {
            // The mere presence of VUD_COLUMNS turns this flag on. Its value, whatever its
            // toString yields, goes into VUDCONFIG below, even if that text is empty.
            selVUDColsPerm = 1;
        }
        // This flag is kept as the text "true" or "false" rather than 0 or 1. It is concatenated
        // into RSCONFIG as is, and the check further down compares the string.
        String selDrillColsPerm = "false";
        Object selDrillCols = getValue(config, "DRILL_COLUMNS");
        if (selDrillCols != null) {
            selDrillColsPerm = "true";
        }
        
        int insightPerm = 0;
        Object hasInsightPerm = getValue(config, "ZOHO_INSIGHT_PERMISSION");
        if (hasInsightPerm != null) {
            insightPerm = Boolean.parseBoolean(hasInsightPerm.toString()) ? 1 : 0;
        }
        // RSCONFIG is a positional, semicolon-separated record:
        // expiry;objId;hasCriteria;vudPerm;expPerm;modPerm;drillDownPerm;selVUDColsPerm;selDrillColsPerm;insightPerm.
        // The reader depends on this order, so fields must never be reordered, dropped or inserted
        // in the middle. For example, with expiry T, objId 42, criteria given, export allowed and
        // everything else off, the record is "T;42;1;0;1;0;0;0;false;0". The ninth field is the
        // text "true" or "false", while every other flag is 0 or 1.
        String rsConfig = time + ";" + objId +  ";" + hasCriteria + ";" + vudPerm + ";" + expPerm + ";" + modPerm + ";" + drillDownPerm + ";" + selVUDColsPerm + ";" + selDrillColsPerm + ";" + insightPerm;

        EncryptAgent earAgent = EncryptAgent.getInstance();
        // All four encrypted blocks use identical key arguments and the same trailing false.
        // Changing them in one place but not the others would leave the blocks encrypted
        // inconsistently.
        strBuf.append("&RSCONFIG=").append(earAgent.encryptWithCommonKey("integration.oem", "ZohoReports", rsConfig, false));

        if (criteria != null) {
            // The criteria travel only in encrypted form, prefixed with the same expiry, as
            // "T;criteria". They are never appended in plain text.
            String zc = time + ";" + criteria;
            strBuf.append("&ZOHO_CRITERIA=").append(earAgent.encryptWithCommonKey("integration.oem", "ZohoReports", zc, false));
        }

        if (selVUDColsPerm == 1) {
            // The layout is expiry, the fixed field 2, then the column value through toString, as
            // in "T;2;cols". A list value therefore arrives in its toString form.
            String selVudStr = time + ";2;" + selVUDCols;

            strBuf.append("&VUDCONFIG=").append(earAgent.encryptWithCommonKey("integration.oem", "ZohoReports", selVudStr, false));
        }

        if ("true".equals(selDrillColsPerm)) {
            // The layout is expiry followed by the DRILL_COLUMNS value through toString, with no
            // fixed middle field, unlike VUDCONFIG.
            String selDrillStr = time + ";" + selDrillCols;

            strBuf.append("&DRILLCONFIG=").append(earAgent.encryptWithCommonKey("integration.oem", "ZohoReports", selDrillStr, false));
        }
        // This parameter is always appended last, whichever optional blocks were added above.
        strBuf.append("&NEW_ENCRYPTION=true");
    }

    /**
     * This is a null-tolerant lookup. A null map, a missing key and a key mapped to null all yield
     * null, so callers treat "absent" and "set to null" alike.
     */
    private Object getValue(Map config, String key) {
        if (config == null) {
            return null;
        }
        Object val = config.get(key);
        if (val == null) {
            return null;
        }
        return val;
    }
}
