/*
 * Holds two independent migrations. The first changes the data type of six interface byte columns
 * in the opm connector's Interface Performance Metrics table. The second reads the client id and
 * secret for five cloud storage providers from application properties and writes them, encrypted,
 * into each provider's token table. After the client id and secret are written, each token row in
 * that table has its tokens read back, encrypted with EARUtil and written again. SQL is built as
 * text and runs through SQLQueryAPI in transaction callbacks, with failures logged per step.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.gadgets.server.db.MSTOKENS;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OPMigrationHandler6140 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6140.class.getName());
    private static OPMigrationHandler6140 instance = null;

    public static OPMigrationHandler6140 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6140();
        }
        return instance;
    }

    public void changeOPMColDataType() {
        LOGGER.info("changeOPMColDataType - Migration started");
        try {
            // All six byte counters are converted with identical target settings; only the column
            // name changes from one call to the next.
            String[] intfColumns = new String[] {"Rx Bytes", "Tx Bytes", "Rx errors (Bytes)", "Tx errors (Bytes)", "Rx discards (Bytes)", "Tx discards (Bytes)"};
            for(String intfColumn: intfColumns) {
                // The connector, table, SQL type and numeric arguments are passed unchanged for
                // every column, and an exception on any column stops the rest of the loop.
                OPISUMigrationUtil.changeColDataTypeForConnectors(new String[]{"opm"}, "Interface Performance Metrics", intfColumn, "double precision", "DOUBLE", 19L, 6, 1, true);
            }


            LOGGER.info("changeOPMColDataType - Migration completed");
        } catch (Exception e) {
            LOGGER.severe("changeOPMColDataType - Migration failed");
            LOGGER.log(Level.SEVERE, "Trace:", e);
        }
    }

    public void keyMigrationToDB() {
        try{
            // Each provider has a property key pair, an optional gService filter and a token
            // table; a null gService updates every row of that table, while a value limits the
            // update to rows with that gservice.
            updateToDB("CLIENT_ID_SHAREPOINT", "CLIENT_SECRET_SHAREPOINT", null, MSTOKENS.getTable());
            updateToDB("CLIENT_ID_OAUTH", "CLIENT_SECRET_OAUTH", "41", "GoogleToken");
            updateToDB("CLIENT_ID_SKYDRIVE", "CLIENT_SECRET_SKYDRIVE", "30", "GoogleToken");
            updateToDB("CLIENT_ID_BOX", "CLIENT_SECRET_BOX", "36", "GoogleToken");
            updateToDB("CLIENT_ID_DROPBOX", "CLIENT_SECRET_DROPBOX", null, "DropboxTokenV2");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"#_CLOUD_# Error in Execute {0}",e);
        }
    }

    /**
     * Reads the provider's client credentials, decrypts them when possible, writes them back
     * encrypted, and then re-encrypts that table's token columns.
     */
    private static void updateToDB(String clientIDKey, String clientSecretKey, String gService, String tableName) throws Exception {

        String Client_ID  = AppResources.getProperty(clientIDKey);
        String Client_SECRET  = AppResources.getProperty(clientSecretKey);
        // Nothing is written for a provider unless both the client id and the secret are
        // non-empty.
        if(!Client_ID.isEmpty() && !Client_SECRET.isEmpty()) {
            try{
                // When decryption fails, the values keep their property text and only the error is
                // logged.
                Client_ID = EARUtil.decrypt(Client_ID);
                Client_SECRET = EARUtil.decrypt(Client_SECRET);
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "#_CLOUD_# Value is not encrypted TableName: {1}, gService: {2} Exception: {0},", new Object[]{e, tableName, gService});
            }finally {
                // Because this runs in finally, the credentials are encrypted and written whether
                // or not the decryption above succeeded.
                String qry = "update " + tableName + " set client_id = '" + EARUtil.encrypt(Client_ID) + "',client_secret = '" + EARUtil.encrypt(Client_SECRET) + "'";
                if (gService != null) {
                    qry += " where gservice = " + gService;
                }
                executeQuery(qry);
                // Tokens are migrated only after the client id and secret update has been issued.
                updateCredentials(tableName, gService);
            }
        }
    }

    private static void executeQuery(String query) throws Exception {
        // The callback catches its own exception and still returns true, so a failed statement is
        // only logged and does not reach the caller.
        TransactionUtil.invokeInTransaction(callBackData -> {
            try {
                SQLQueryAPI.executeUpdate(query, null);
                LOGGER.log(Level.SEVERE, "#_CLOUD_# Query Executed");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "#_CLOUD_# Error in Query Execute {0}" ,e);
            }
            return true;
        }, null);
    }

    private static void updateCredentials(String tableName, String gService){
        String qry = "select * from "+tableName;
        if(gService != null){
            qry+=" where gservice = "+gService;
        }
        try{
            ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(qry,null);
            // An EAR or JSON error on one row is logged and the loop moves to the next row; any
            // other exception from the query or loop is wrapped in a RuntimeException.
            for(int i =0; i< result.size(); i++) {
                try {
                    String accessToken = "";
                    String refreshToken = "";
                    Object[] row = result.get(i);
                    String newQuery="";
                    if(tableName.equals("DropboxTokenV2")){
                        // A null column stays null and is written back as SQL null.
                        refreshToken = row[5] == null ? null : String.valueOf(row[5]);
                        newQuery = "update "+tableName+" set dropboxtoken = "+encryptOrNull(refreshToken)+" where dropboxtokenid = '"+row[0]+"'";
                    } else if (tableName.equals(MSTOKENS.getTable())) {
                        refreshToken = row[4] == null ? null : String.valueOf(row[4]);
                        accessToken = row[5] == null ? null : String.valueOf(row[5]);
                        newQuery = "update "+tableName+" set refresh_token = "+encryptOrNull(refreshToken)+",access_token = "+encryptOrNull(accessToken)+" where tokenid = '"+row[0]+"'";
                    } else{
                        // Rows with gService 36 keep both tokens inside a JSON document in column
                        // 3, while other GoogleToken rows hold the refresh token in column 3 and
                        // the access token in column 5.
                        if(gService.equals("36")){
                            JSONObject jsonObject = new JSONObject(String.valueOf(row[3]));
                            accessToken = jsonObject.getString("accessToken");
                            refreshToken = jsonObject.getString("refreshToken");
                        }else{
                            accessToken = row[5] == null ? null : String.valueOf(row[5]);
                            refreshToken = row[3] == null ? null : String.valueOf(row[3]);
                        }
                        newQuery = "update "+tableName+" set gtoken = "+ encryptOrNull(refreshToken)+",accesstoken = "+ encryptOrNull(accessToken)+" where googletokenid = '"+row[0]+"'";
                    }
                    executeQuery(newQuery);
                }catch (EARException | JSONException e){
                    LOGGER.log(Level.SEVERE, "#_CLOUD_# Error in Query Execute. TableName: {1}, gService: {2} Exception: {0},", new Object[]{e, tableName, gService});
                }
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    private static String encryptOrNull(String value) throws Exception {
        // A null value becomes the unquoted SQL literal null, and any other value becomes its
        // ciphertext wrapped in single quotes, ready to paste into an update statement.
        return value == null ? "null" : "'" + EARUtil.encrypt(value) + "'";
    }
}
