/*
 * Handles POST requests that either report whether stored OAuth client credentials exist for a
 * cloud storage type, or replace those credentials in memory. doPost reads the action and TYPE
 * parameters and always calls getCredentials first; that method picks a table and an optional
 * gservice filter and returns every matching row. The check action decrypts the first row's id and
 * secret into static ZDBConstants fields and writes "true" or "false". The save actions copy
 * values from the request into the same static fields, which every request and any other code
 * reading those constants share.
 */
package com.adventnet.zc.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.gadgets.server.db.MSTOKENS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OnpremiseGadgetsServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(OnpremiseGadgetsServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET only logs and leaves the response body empty.
        LOGGER.info("doGet Called, do nothing");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");

        LOGGER.info("Called doPost with action: " + action);

        // Used only in the save branch, to read the caller's ZUID.
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);

        // Stays "false" unless both decrypted values turn out non-empty. Because it is written in
        // the finally block, a decrypt failure still produces "false".
        String isKeyExists = "false";

        String type = request.getParameter("TYPE");

        // Runs before the action is inspected, so every POST queries the database. For example,
        // action=saveBoxClientInfo with no TYPE selects GoogleToken rows where gservice is '36'.
        ArrayList<Object[]> result = getCredentials(type, action);
        if ("checkIfKeyExists".equals(action)) {
            try {
                if (type.equals("GSHEET")) {
                    // Only the first row is used; for Google Sheets, Box, Dropbox and OneDrive the
                    // encrypted id and secret sit at columns 8 and 9.
                    if (result.size() > 0) {
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_GDRIVE_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET))
                            isKeyExists = "true";
                    } else {
                        // With no row, the fields are cleared so credentials from an earlier
                        // request don't linger, and the response stays "false".
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTID = "";
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET = "";
                    }
                } else if (type.equals("BOX")) {
                    if (result.size() > 0) {
                        ZDBConstants.dummy_BOX_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_BOX_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_BOX_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_BOX_OP_CLIENTSECRET))
                            isKeyExists = "true";
                    } else {
                        ZDBConstants.dummy_BOX_OP_CLIENTID = "";
                        ZDBConstants.dummy_BOX_OP_CLIENTSECRET = "";
                    }
                } else if (type.equals("DROPBOX")) {
                    if (result.size() > 0) {
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_DROPBOX_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET))
                            isKeyExists = "true";
                    } else {
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTID = "";
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET = "";
                    }
                } else if (type.equals("ONEDRIVE")) {
                    if (result.size() > 0) {
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET))
                            isKeyExists = "true";
                    } else {
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID = "";
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET = "";
                    }
                } else if (type.equals("SHAREPOINT")) { // No I18N
                    if (result.size() > 0) {
                        // SharePoint rows come from the MSTOKENS table, whose id and secret are at
                        // columns 17 and 18 instead.
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID = EARUtil.decrypt(result.get(0)[17]);
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[18]);
                        if (isNotEmpty(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET))
                            isKeyExists = "true";
                    } else {
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID = "";
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET = "";
                    }

                }
            } catch (Exception e) {
                // Only the message is logged; the exception is not rethrown, so the client still
                // receives a normal "true" or "false" body.
                LOGGER.severe("Error while checking if key exists: " + e.getMessage());
            } finally {
                response.getWriter().write(isKeyExists);
            }
        } else {
            long zuid = req.getZUID();
            User user = null;
            try {
                // A save is allowed only if the IAM lookup succeeds; an IAMException is wrapped in
                // a RuntimeException and nothing is written.
                user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
            } catch (IAMException e) {
                throw new RuntimeException(e);
            }
            // Role 1 always passes. Otherwise column 1 of the first row must equal the caller's
            // ZUID: a row holding "500" admits ZUID 500. With no rows, only role 1 passes, and a
            // rejected caller gets an empty body.
            if ((user.getUserRole() == 1) || (result.size() > 0 && Long.parseLong(result.get(0)[1].toString()) == zuid)) {
                if ("saveGdriveClientInfo".equals(action)) {
                    // getParameter returns null for a missing parameter, and that null is stored
                    // as is. No database write happens in this branch, so the values live only in
                    // the static fields.
                    ZDBConstants.dummy_GDRIVE_OP_CLIENTID = request.getParameter("gdriveAplusClientId"); //NO I18N
                    ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET = request.getParameter("gdriveAplusClientSecret"); //NO I18N
                    response.getWriter().write("success");
                } else if ("saveDropBoxClientInfo".equals(action)) {
                    ZDBConstants.dummy_DROPBOX_OP_CLIENTID = request.getParameter("dropBoxAplusClientId"); //NO I18N
                    ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET = request.getParameter("dropBoxAplusClientSecret"); //NO I18N
                    response.getWriter().write("success");
                } else if ("saveBoxClientInfo".equals(action)) {
                    ZDBConstants.dummy_BOX_OP_CLIENTID = request.getParameter("boxAplusClientId"); //NO I18N
                    ZDBConstants.dummy_BOX_OP_CLIENTSECRET = request.getParameter("boxAplusClientSecret"); //NO I18N
                    response.getWriter().write("success");
                } else if ("saveOneDriveClientInfo".equals(action)) {
                    ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID = request.getParameter("odAplusClientId"); //NO I18N
                    ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET = request.getParameter("odAplusClientSecret"); //NO I18N
                    response.getWriter().write("success");
                } else if ("saveSharePointClientInfo".equals(action)) { //NO I18N
                    // SharePoint sends JSON in the body rather than form parameters. Only the
                    // first line is read, so the JSON must be on a single line, and getString
                    // throws if a key is absent.
                    JSONObject json = new JSONObject(request.getReader().readLine());
                    ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID = json.getString("sharePointClientId"); //NO I18N
                    ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET = json.getString("sharePointClientSecret"); //NO I18N
                    // An action that matches none of these names writes nothing.
                    response.getWriter().write("success");
                }
            }
        }
    }

    private boolean isNotEmpty(String value) {
        // Both null and "" count as empty, while whitespace-only strings count as non-empty.
        return (value != null && !value.isEmpty());
    }

    private ArrayList<Object[]> getCredentials(String type, String action) {
        String tableName = "GoogleToken";
        String gService = null;
        // TYPE wins when present; the action name is used as the key only when TYPE is absent.
        String typeOrAction = type != null ? type : action;
        if (typeOrAction.equals("GSHEET") || typeOrAction.equals("saveGdriveClientInfo")) {
            gService = "41";
        } else if (typeOrAction.equals("BOX") || typeOrAction.equals("saveBoxClientInfo")) {
            gService = "36";
        } else if (typeOrAction.equals("ONEDRIVE") || typeOrAction.equals("saveOneDriveClientInfo")) {
            gService = "30";
        } else if (typeOrAction.equals("SHAREPOINT") || typeOrAction.equals("saveSharePointClientInfo")) {
            // SharePoint and Dropbox use their own tables and leave gService null, so every row in
            // those tables is returned.
            tableName = MSTOKENS.getTable();
        } else if (typeOrAction.equals("DROPBOX") || typeOrAction.equals("saveDropBoxClientInfo")) {
            tableName = "DropboxTokenV2";
        }
        // If no branch matches, the query falls back to GoogleToken with no filter, returning all
        // of its rows.
        String qry = "select * from " + tableName;
        if (gService != null) {
            qry += " where gservice = '" + gService + "'";
        }
        try {
            // Each row comes back as an Object array in column order, which the caller indexes by
            // position. Any failure is rethrown unchecked.
            return SQLQueryAPI.getAsListOfArray(qry, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
