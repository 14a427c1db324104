/*
 * Answers POST requests that either report whether stored client id and secret values exist for a
 * storage type, or replace those values in shared static fields of ZDBConstants from the request.
 * Both paths first call getCredentials, which selects every row of a token table chosen by the
 * TYPE parameter or, without it, by the action. The check path decrypts two columns of the first
 * row into the static fields and writes "true" or "false". The save path proceeds only for a user
 * with role 1 or the user whose ZUID is in column 1 of the first row. Every request reads and
 * writes the same process-wide fields.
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
        // No body is written, so a GET receives an empty response.
        LOGGER.info("doGet Called, do nothing");
    }
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");
        LOGGER.info("Called doPost with action: " + action);
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        // Stays "false" unless a branch finds both decrypted values non-empty, and it is written
        // in finally, so the check path answers "true" or "false" even after an error.
        String isKeyExists = "false";
        String type = request.getParameter("TYPE");
        // Runs before either path, so a failed query throws here and nothing is written to the
        // response.
        ArrayList<Object[]> result = getCredentials(type, action);
        if ("checkIfKeyExists".equals(action)) {
            try {
                // An unknown TYPE matches no branch and yields "false". With no TYPE,
                // getCredentials falls back to the action "checkIfKeyExists", matches nothing and
                // reads the whole "GoogleToken" table; type.equals then throws, the catch logs it,
                // and "false" is written.
                if (type.equals("GSHEET")) {
                    if (result.size() > 0) {
                        // Only the first row is read, and the decrypted columns 8 and 9 replace
                        // the shared static values before the emptiness test. If decrypting the
                        // secret throws, the client id has already been replaced.
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_GDRIVE_OP_CLIENTID)
                                && isNotEmpty(ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET)) {
                            isKeyExists = "true";
                        }
                    }
                } else if (type.equals("BOX")) {
                    if (result.size() > 0) {
                        ZDBConstants.dummy_BOX_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_BOX_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_BOX_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_BOX_OP_CLIENTSECRET)) {
                            isKeyExists = "true";
                        }
                    }
                } else if(type.equals("DROPBOX")){
                    if(result.size() > 0){
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_DROPBOX_OP_CLIENTID) && isNotEmpty(ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET)) {
                            isKeyExists = "true";
                        }
                    }
                }
                else if(type.equals("ONEDRIVE")){
                    if(result.size() > 0){
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID = EARUtil.decrypt(result.get(0)[8]);
                        ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[9]);
                        if (isNotEmpty(ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID) &&
                                isNotEmpty(ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET)) {
                            isKeyExists = "true";
                        }
                    }
                }
                else if(type.equals("SHAREPOINT")){
                    if(result.size() > 0){
                        // SHAREPOINT rows come from the MSTOKENS table, where the id and secret
                        // sit at positions 17 and 18 rather than 8 and 9.
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID = EARUtil.decrypt(result.get(0)[17]);
                        ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET = EARUtil.decrypt(result.get(0)[18]);
                        if (isNotEmpty(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID) &&
                                isNotEmpty(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET)) {
                            isKeyExists = "true";
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged.
                LOGGER.severe("Error while checking if key exists: " + e.getMessage());
            } finally {
                response.getWriter().write(isKeyExists);
            }
            return;
        } else {
            // Save path: the caller's ZUID is taken from the wrapped request.
            long zuid = req.getZUID();
            User user = null;
            try {
                user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
            } catch (IAMException e) {
                // The checked IAMException is rethrown unchecked, so no "success" is written.
                throw new RuntimeException(e);
            }
            // Example: a user whose role is not 1 with ZUID 500 passes only if the first row's
            // column 1 reads "500". With an empty result, only role 1 passes. A non-numeric column
            // 1 throws NumberFormatException. A denied caller or an unmatched action gets an empty
            // response.
            if (user.getUserRole() == 1 ||
                    (result.size() > 0 &&
                            Long.parseLong(result.get(0)[1].toString()) == zuid)) {
                if ("saveGdriveClientInfo".equals(action)) {
                    // Request parameters are stored as given, without the decryption the check
                    // path applies. A missing parameter stores null, and "success" is still
                    // written.
                    ZDBConstants.dummy_GDRIVE_OP_CLIENTID = request.getParameter("gdriveAplusClientId");
                    ZDBConstants.dummy_GDRIVE_OP_CLIENTSECRET = request.getParameter("gdriveAplusClientSecret");
                    response.getWriter().write("success");
                } else if ("saveDropBoxClientInfo".equals(action)) {
                    ZDBConstants.dummy_DROPBOX_OP_CLIENTID = request.getParameter("dropBoxAplusClientId");
                    ZDBConstants.dummy_DROPBOX_OP_CLIENTSECRET = request.getParameter("dropBoxAplusClientSecret");
                    response.getWriter().write("success");
                } else if ("saveBoxClientInfo".equals(action)) {
                    ZDBConstants.dummy_BOX_OP_CLIENTID = request.getParameter("boxAplusClientId");
                    ZDBConstants.dummy_BOX_OP_CLIENTSECRET = request.getParameter("boxAplusClientSecret");
                    response.getWriter().write("success");
                } else if ("saveOneDriveClientInfo".equals(action)) {
                    ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID = request.getParameter("odAplusClientId");
                    ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET = request.getParameter("odAplusClientSecret");
                    response.getWriter().write("success");
                } else if ("saveSharePointClientInfo".equals(action)) {
                    // Only the first line of the body is parsed as JSON. getString throws if a key
                    // is absent; if only the secret is missing, the client id has already been
                    // replaced.
                    JSONObject json = new JSONObject(request.getReader().readLine());
                    ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID = json.getString("sharePointClientId");
                    ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET = json.getString("sharePointClientSecret");
                    response.getWriter().write("success");
                }
            }
        }
    }

    private boolean isNotEmpty(String value) {
        // Both null and "" count as empty; a whitespace-only string counts as non-empty.
        return value != null && !value.isEmpty();
    }

    // Picks the token table (and gservice code) by type, or by the save action when no type is given.
    private ArrayList<Object[]> getCredentials(String type, String action) {
        String tableName = "GoogleToken";
        String gService = null;
        // TYPE takes precedence over action, and at least one of them must be non-null or equals
        // throws NullPointerException.
        String typeOrAction = type != null ? type : action;
        // Example: "BOX" sets gService to "36", giving "select * from GoogleToken where gservice =
        // 36". "DROPBOX" selects all of "DropboxTokenV2", and "SHAREPOINT" selects all of the
        // MSTOKENS table, with no filter.
        if (typeOrAction.equals("GSHEET") || typeOrAction.equals("saveGdriveClientInfo")) {
            gService = "41";
        } else if (typeOrAction.equals("BOX") || typeOrAction.equals("saveBoxClientInfo")) {
            gService = "36";
        } else if (typeOrAction.equals("ONEDRIVE") || typeOrAction.equals("saveOneDriveClientInfo")) {
            gService = "30";
        } else if (typeOrAction.equals("SHAREPOINT") || typeOrAction.equals("saveSharePointClientInfo")) {
            tableName = MSTOKENS.getTable();
        }else if(typeOrAction.equals("DROPBOX") || typeOrAction.equals("saveDropBoxClientInfo")){
            tableName = "DropboxTokenV2";
        }
        String qry = "select * from " + tableName;
        if (gService != null) {
            // gService is only ever one of the fixed literals above, so the filter is appended
            // only for GSHEET, BOX and ONEDRIVE and their save actions.
            qry += " where gservice = " + gService;
        }
        try {
            return SQLQueryAPI.getAsListOfArray(qry, null);
        } catch (Exception e) {
            // Query failures become unchecked exceptions that doPost does not catch.
            throw new RuntimeException(e);
        }
    }
}
