/*
 * Serves SRL info requests over HTTP. The request path, less its leading slash, is split on
 * slashes; the number of segments decides whether the target is a database, a table or a column,
 * and the last segment names the action. The inner resource class parses the path and resolves
 * table and column display names to IDs when it is built, then checks the caller's access and
 * calls ZDBSRLAPI when asked for a response. The servlet writes the returned JSON; ZDBException
 * errors thrown while getting or writing it pass through unchanged and any other failure there
 * becomes a not-found error.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZDBSRLServlet extends HttpServlet {

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Drops the leading slash; the first segment that remains is never read.
        String uri = (request.getRequestURI()).substring(1);
        ZRSRLResource res = new ZRSRLResource(uri, req);
        JSONObject resp = null;
        try {
            resp = res.getResponse();
            response.getWriter().write(resp.toString());
        } catch (ZDBException zdbe) {
            throw zdbe;
        } catch (Exception e) {
            // Other failures while getting or writing the response are reported to the client as
            // not found, without their cause.
            throw new ZDBException(ZDBCommonErrorCodes.COMMON_SC_NOT_FOUND, null, null);
        }
    }

    /**
     * Holds the parsed path for one request; a new instance is built for each call to service.
     */
    private class ZRSRLResource {

        String resource;
        String action;
        private String dbName;
        private String tableName;
        private String colName;
        private Long dbId;
        private Long objId;
        private Long colId;
        private String colValue;
        ZDBRequest req;

        ZRSRLResource(String uri, ZDBRequest req) {
            this.req = req;
            String[] uriArray = uri.split("/");
            // The last segment is always the action, so a path a/42/getinfo has action getinfo
            // while a/42/blue has action blue.
            action = uriArray[uriArray.length - 1];
            switch (uriArray.length) {
                case 3: {
                    resource = "db";
                    dbId = Long.valueOf(uriArray[1]);
                    // Any last segment other than getinfo is also kept as the value to search for,
                    // and execute sends such actions to the reverse value search.
                    if (!uriArray[2].equalsIgnoreCase("getinfo")) {
                        colValue = uriArray[2];
                    }
                    break;
                }
                case 4: {
                    resource = "table";
                    dbId = Long.valueOf(uriArray[1]);
                    // Display names arrive URL-encoded, e.g. "Sales%20Data" decodes to "Sales
                    // Data"; the one-argument decode uses the platform default charset.
                    tableName = URLDecoder.decode(uriArray[2]);
                    // The object ID is looked up while the resource is built, so an unknown table
                    // name fails before any access check.
                    setObjId(dbId, tableName);
                    break;
                }
                case 5: {
                    resource = "column";
                    dbId = Long.valueOf(uriArray[1]);
                    tableName = URLDecoder.decode(uriArray[2]);
                    colName = URLDecoder.decode(uriArray[3]);
                    setObjId(dbId, tableName);
                    // Needs the object ID set on the line before.
                    setColId(objId, colName);
                    break;
                }
                default:
                    // Paths with fewer than three or more than five segments are rejected.
                    throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
            }
        }

        String getTableName() {
            return tableName;
        }

        String getColumnName() {
            return colName;
        }

        /**
         * Resolves a table display name to its object ID within the database; a missing table or a
         * failed lookup ends in a ZDBException.
         */
        private void setObjId(Long dbId, String tableName) {
            try {
                String getViewIdSQL = SQLQueryAPI.getSQLString("ZDBGetObjIdFromDispName", new Object[][]{{"DBID", dbId}, {"TABLENAME", tableName}});
                Long objIdTemp = (Long) SQLQueryAPI.getFirstValue(getViewIdSQL, new RptSQLAdapter(dbId));
                if (objIdTemp == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.OBJECT_NOT_PRESENT, null, null);
                }
                objId = objIdTemp;
            } catch (Exception e) {
                throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, null);
            }
        }

        /**
         * Resolves a column display name to its ID within the object; a missing column or a failed
         * lookup ends in a ZDBException.
         */
        private void setColId(Long objId, String colName) {
            try {
                String getColIdSQL = SQLQueryAPI.getSQLString("ZDBGetColIdFromDispName", new Object[][]{{"OBJID", objId}, {"DISPLAY_NAME", colName}});
                Long colIdTemp = (Long) SQLQueryAPI.getFirstValue(getColIdSQL, new RptSQLAdapter(objId));
                if (colIdTemp == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName}, null);
                }
                colId = colIdTemp;
            } catch (Exception e) {
                throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, null);
            }
        }

        /**
         * Every branch that reaches ZDBSRLAPI checks access first: database actions need the
         * caller to own the database, and table or column info needs read permission on the table.
         */
        private JSONObject execute() throws Exception {
            JSONObject res = null;
            switch (resource) {
                case "db":
                    switch (action) {
                        case "init":
                            break;
                        case "getinfo": {                            
                            ZDBSecurityAPI.validateIfDBOwner(dbId, req, "");
                            res = ZDBSRLAPI.getDatabaseInfo(dbId,req);
                            break;
                        }
                        default: {
                            ZDBSecurityAPI.validateIfDBOwner(dbId, req, "");
                            res = ZDBSRLAPI.reverseValSearch(dbId, colValue, req);
                        }
                    }
                    break;
                case "table":
                    switch (action) {
                        case "init":
                            break;
                        case "getinfo": {
                            ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", "");
                            String filterCriteria = ZDBFilterCriteriaUtil.getFilterCriteriaStringForGridViews(objId, req);
                            // If any filter criteria string applies to this user for the table's
                            // grid views, table info is refused outright.
                            if (filterCriteria != null) {
                                throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
                            }
                            res = ZDBSRLAPI.getTableInfo(dbId, objId,req);
                            break;
                        }
                        default:
                            throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
                    }
                    break;
                case "column":
                    switch (action) {
                        case "getinfo":
                            ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", "");
                            // Same filter rule as for tables: column info is refused when any
                            // grid-view filter criteria applies.
                            String filterCriteria = ZDBFilterCriteriaUtil.getFilterCriteriaStringForGridViews(objId, req);
                            if (filterCriteria != null) {
                                throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
                            }
                            res = ZDBSRLAPI.getColumnInfo(dbId, colId, req);
                            break;
                        default:
                            throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
                    }
                    break;
                default:
                    throw new ZDBException(ZDBSRLErrorCodes.UNSUPPORTED_ACTION, null, null);
            }
            return res;
        }

        JSONObject getResponse() throws Exception {
            return execute();
        }
    }
}
