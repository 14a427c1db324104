package com.adventnet.zoho.db.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

/**
 * A user's on-premise database as an import source: its connection (a UserLocalDatabase row, in
 * the order of CONNINFO) and the import of a table or query's rows into a CSV file of the server.
 */
public class ZDBOnPremiseDatabase implements LocalDatabaseConstants {
    private static final String TABLE = "UserLocalDatabase"; // No I18N
    private static final int[] INTEGER_IDX = {SERVICENAME_IDX, DBTYPE_IDX, PORT_IDX, SSHPORT_IDX, SSHAUTHTYPE_IDX};

    /** Inserts the connection under the id in the request's CONNECTIONID attribute; passwords are stored encrypted. */
    public void addConnPropInTbl(ZDBRequest request, List<Object> list) throws Exception {
        Row row = new Row(TABLE);
        for (int i = 0; i < CONNINFO.size(); i++) {
            row.set(CONNINFO.get(i), getStoredValue(i, list.get(i)));
        }
        row.set(CONNINFO.get(CONNECTIONID_IDX), getObjectAsLong(request.getAttribute(CONNINFO.get(CONNECTIONID_IDX))));
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /** The numeric settings (service, type, ports, SSH authentication type) as Integers. */
    public void castIntegers(List<Object> list) {
        for (int idx : INTEGER_IDX) {
            Object value = list.get(idx);
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                list.set(idx, getObjectAsInt(value));
            }
        }
    }

    public static boolean getObjectAsBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static int getObjectAsInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public static long getObjectAsLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * The connection's values from the request's parameters, in the order of CONNINFO (the database
     * name comes as ONPREMISEDBNAME); the requesting user and the current time are its creator,
     * modifier and times.
     */
    public List<Object> getRequestParamInMap(ZDBRequest request) {
        List<Object> connParam = new ArrayList<Object>();
        for (String name : CONNINFO) {
            connParam.add(request.getParameter(name));
        }
        connParam.set(LOCALDBNAME_IDX, request.getParameter(ONPREMISEDBNAME));
        long now = System.currentTimeMillis();
        connParam.set(CREATEDBY_IDX, request.getZUID());
        connParam.set(MODIFIEDBY_IDX, request.getZUID());
        connParam.set(CREATEDTIME_IDX, now);
        connParam.set(MODIFIEDTIME_IDX, now);
        return connParam;
    }

    /**
     * Reads the rows of the import's table (query type SINGLETABLE_NO) or custom query from the
     * database of connInfo (a row of ZRSelectPropsForSchImp) into a CSV file, with the column names
     * as its first line, and returns the file's name.
     */
    public String importDataInServer(String name, boolean flag, List<Object> list, ZDBRequest request) throws Exception {
        int dbType = getObjectAsInt(list.get(DBTYPE_IDX));
        String dbName = (String) list.get(ONPREMISEDBNAME_IDX);
        String query = getObjectAsInt(list.get(ONPREMISEQUERYTYPE_IDX)) == SINGLETABLE_NO
            ? ZRCloudDBAPI.getSelectTableQuery(dbType, new String[]{EARUtil.decrypt(list.get(ONPREMISETBNAME_IDX))}, dbName)
            : EARUtil.decrypt(list.get(ONPREMISECUSTOMQUERY_IDX));
        File file = ZDBFileUtil.createTempFile(name, ".csv", flag ? ZDBImportUtil.IMPORTED_PERM_FILE_DIR : ZDBImportUtil.IMPORTED_FILE_DIR); // No I18N
        DBConnection conn = ZRCloudDBAPI.getConnection(getObjectAsInt(list.get(SERVICENAME_IDX)), dbType, (String) list.get(HOSTNAME_IDX), (String) list.get(SID_IDX),
            (String) list.get(INSTANCENAME_IDX), null, null, null, null, getObjectAsInt(list.get(PORT_IDX)), (String) list.get(DBUSERNAME_IDX),
            EARUtil.decrypt(list.get(DBPASSWORD_IDX)), dbName, getObjectAsBoolean(list.get(USESSL_IDX)));
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);
             Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) { // No I18N
            CSVPrinter csvPrinter = new CSVPrinter(writer);
            csvPrinter.setStrategy(new CSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED));
            ResultSetMetaData md = rs.getMetaData();
            String[] values = new String[md.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = md.getColumnLabel(i + 1);
            }
            csvPrinter.println(values);
            while (rs.next()) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getString(i + 1);
                }
                csvPrinter.println(values);
            }
        } finally {
            conn.close();
        }
        return file.getName();
    }

    /** Updates the connection whose id is in the request's CONNECTIONID attribute; its creator and creation time stay. */
    public void updateConnProp(List<Object> list, ZDBRequest request) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(TABLE);
        for (int i = 0; i < CONNINFO.size(); i++) {
            if (i != CONNECTIONID_IDX && i != CREATEDBY_IDX && i != CREATEDTIME_IDX) {
                query.setUpdateColumn(CONNINFO.get(i), getStoredValue(i, list.get(i)));
            }
        }
        query.setCriteria(new Criteria(new Column(TABLE, CONNINFO.get(CONNECTIONID_IDX)), getObjectAsLong(request.getAttribute(CONNINFO.get(CONNECTIONID_IDX))), QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    private static Object getStoredValue(int idx, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (idx == DBPASSWORD_IDX || idx == SSHPASSWORD_IDX) {
            return EARUtil.encrypt(String.valueOf(value), false);
        }
        if (idx == USESSHTUNNELING_IDX || idx == USESSL_IDX) {
            return getObjectAsBoolean(value);
        }
        if (idx == DATABASEID_IDX) {
            return getObjectAsLong(value);
        }
        return value;
    }
}
