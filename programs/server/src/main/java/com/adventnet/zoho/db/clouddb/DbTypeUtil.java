/*
 * Reads the database-type catalogue from dbtypes.json once, when the class is initialized, and
 * keeps it in two static JSON maps keyed by type id. The loader fills default flags into every
 * entry and also builds a second map that holds a smaller set of fields for each type. The getters
 * return either whole map, one entry of either map, or a per-request copy with a localized display
 * name. loadDBTypes is private and runs only from the static initializer, so the file is read once
 * per class load.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DbTypeUtil {
    static Logger logger= Logger.getLogger(DbTypeUtil.class.getName());
    /**
     * Resolved from the server.dir property to <server.dir>/conf/ZohoDB/dbtypes.json.
     */
    public static final String DB_TYPE_JSON_FILE=AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "ZohoDB" + File.separator + "dbtypes.json";
    /**
     * Stays null if the file cannot be read or parsed as JSON.
     */
    private static JSONObject dbTypes = null;
    /**
     * Starts as an empty object, so its getter never returns null even when loading fails.
     */
    private static JSONObject dbTypeJSONForDatabridge = new JSONObject();

    static {
        // Runs after the field initializers above, so the file path is already set and the
        // databridge map already exists when loading starts.
        loadDBTypes();
    }

    private static void loadDBTypes() {
        try (InputStream is = new FileInputStream(new File(DB_TYPE_JSON_FILE))) {
            String jsonTxt = IOUtils.toString(is);
            dbTypes = new JSONObject(jsonTxt);

            Iterator keysIterator = dbTypes.keys();
            while (keysIterator.hasNext()) {
                String dbTypeID = (String) keysIterator.next();
                JSONObject dbTypeObj = dbTypes.getJSONObject(dbTypeID);

                // getString throws if DISPLAY_NAME_KEY is absent, so every entry must carry it. An
                // empty key is replaced by NAME, so getDBTypeobjForUI always has a non-empty key
                // to translate.
                if(dbTypeObj.getString("DISPLAY_NAME_KEY").equals("")) {
                    dbTypeObj.put("DISPLAY_NAME_KEY", dbTypeObj.getString("NAME"));
                }
                // Nested options default to an object whose REQUIREMENT is "FALSE". All flags are
                // stored as the strings "TRUE" or "FALSE", not as booleans.
                if(!dbTypeObj.has("AWSREGION")){
                    dbTypeObj.put("AWSREGION",new JSONObject().put("REQUIREMENT","FALSE") );
                }
                if(!dbTypeObj.has("S3OUTPUTLOCATION")){
                    dbTypeObj.put("S3OUTPUTLOCATION",new JSONObject().put("REQUIREMENT","FALSE") );
                }
                if(!dbTypeObj.has("PROJECTID")){
                    dbTypeObj.put("PROJECTID",new JSONObject().put("REQUIREMENT","FALSE") );
                }
                if(!dbTypeObj.has("OAUTH")){
                    dbTypeObj.put("OAUTH",new JSONObject().put("REQUIREMENT","FALSE") );
                }
                if(!dbTypeObj.has("INSTANCENAME")){
                    dbTypeObj.put("INSTANCENAME", new JSONObject().put("REQUIREMENT","FALSE"));
                }
                if(!dbTypeObj.has("WAREHOUSENAME")){
                    dbTypeObj.put("WAREHOUSENAME", new JSONObject().put("REQUIREMENT", "FALSE"));
                }
                if(!dbTypeObj.has("SID")){
                    dbTypeObj.put("SID",new JSONObject().put("REQUIREMENT","FALSE") );
                }
                if(!dbTypeObj.has("DATABASENAME_REQUIRED")){
                    dbTypeObj.put("DATABASENAME_REQUIRED","FALSE");
                }
                if(!dbTypeObj.has("SET_PROXY")){
                    dbTypeObj.put("SET_PROXY","FALSE");
                }
                if(!dbTypeObj.has("SET_PROXY_IN_URL")){
                    dbTypeObj.put("SET_PROXY_IN_URL", "FALSE");
                }
                if(!dbTypeObj.has("SEND_USER_NAME_FOR_TABLES_LIST")){
                    dbTypeObj.put("SEND_USER_NAME_FOR_TABLES_LIST", "FALSE");
                }
                if(!dbTypeObj.has("SEND_DBNAME_AS_CATALOG")){
                    dbTypeObj.put("SEND_DBNAME_AS_CATALOG", "FALSE");
                }
                if(!dbTypeObj.has("SEND_DBNAME_AS_SCHEMA_PATTERN")){
                    dbTypeObj.put("SEND_DBNAME_AS_SCHEMA_PATTERN", "FALSE");
                }
                if(!dbTypeObj.has("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE")){
                    dbTypeObj.put("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE", "FALSE");
                }
                // HOSTNAME_REQUIRED and SSH_TUNNELLING_REQUIRED are the only defaults set to
                // "TRUE".
                if(!dbTypeObj.has("HOSTNAME_REQUIRED")){
                    dbTypeObj.put("HOSTNAME_REQUIRED", "TRUE");
                }
                if(!dbTypeObj.has("SSH_TUNNELLING_REQUIRED")){
                    dbTypeObj.put("SSH_TUNNELLING_REQUIRED", "TRUE");
                }
                if(!dbTypeObj.has("SCHEMA_REQUIRED")){
                    dbTypeObj.put("SCHEMA_REQUIRED", "FALSE");
                }
                if(!dbTypeObj.has("LIVECONNECT_REQUIRED")){
                    dbTypeObj.put("LIVECONNECT_REQUIRED", "FALSE");
                }
                if(!dbTypeObj.has("SSL")){
                    JSONObject ssljson = new JSONObject();
                    ssljson.put("REQUIREMENT", "FALSE");
                    dbTypeObj.put("SSL", ssljson);
                }
                else {
                    // An existing SSL value must be a JSON object, or the cast throws and the
                    // error lands in the catch below. Only DEFAULT_ENABLED is defaulted here;
                    // REQUIREMENT is kept exactly as written in the file.
                    JSONObject ssljson = (JSONObject) dbTypeObj.get("SSL");
                    if (!ssljson.has("DEFAULT_ENABLED")) {
                        ssljson.put("DEFAULT_ENABLED", "FALSE");
                    }
                    dbTypeObj.put("SSL", ssljson);
                }

                // Builds the reduced copy for the databridge map, keyed by the same type id.
                JSONObject dbTypeObjForDatabridge = new JSONObject();
                dbTypeObjForDatabridge.put("NAME", dbTypeObj.get("NAME"));
                if(dbTypeObj.has("DRIVER_CLASS")){
                    dbTypeObjForDatabridge.put("DRIVER_CLASS", dbTypeObj.get("DRIVER_CLASS"));
                    // JDBCURL is copied only together with DRIVER_CLASS, and get throws if
                    // DRIVER_CLASS is present without it.
                    dbTypeObjForDatabridge.put("JDBCURL", dbTypeObj.get("JDBCURL"));
                }
                dbTypeObjForDatabridge.put("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE", dbTypeObj.get("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE"));
                // get throws on a missing key, so every entry must define SAMPLE_QUERY,
                // SELECT_TABLE_QUERY and TABLE_TYPE.
                dbTypeObjForDatabridge.put("SAMPLE_QUERY", dbTypeObj.get("SAMPLE_QUERY"));
                dbTypeObjForDatabridge.put("SELECT_TABLE_QUERY", dbTypeObj.get("SELECT_TABLE_QUERY"));
                dbTypeObjForDatabridge.put("TABLE_TYPE", dbTypeObj.get("TABLE_TYPE"));
                if(dbTypeObj.has("SAMPLE_QUERY_WITH_SCHEMA")) {
                    dbTypeObjForDatabridge.put("SAMPLE_QUERY_WITH_SCHEMA", dbTypeObj.get("SAMPLE_QUERY_WITH_SCHEMA"));
                }
                if(dbTypeObj.has("SELECT_TABLE_QUERY_WITH_SCHEMA")) {
                    dbTypeObjForDatabridge.put("SELECT_TABLE_QUERY_WITH_SCHEMA", dbTypeObj.get("SELECT_TABLE_QUERY_WITH_SCHEMA"));
                }
                // The defaults filled in above guarantee these four keys exist, so getString
                // cannot miss here.
                dbTypeObjForDatabridge.put("SCHEMA_REQUIRED", dbTypeObj.getString("SCHEMA_REQUIRED"));
                dbTypeObjForDatabridge.put("SEND_USER_NAME_FOR_TABLES_LIST", dbTypeObj.getString("SEND_USER_NAME_FOR_TABLES_LIST"));
                dbTypeObjForDatabridge.put("SEND_DBNAME_AS_CATALOG", dbTypeObj.getString("SEND_DBNAME_AS_CATALOG"));
                dbTypeObjForDatabridge.put("SEND_DBNAME_AS_SCHEMA_PATTERN", dbTypeObj.getString("SEND_DBNAME_AS_SCHEMA_PATTERN"));
                dbTypeJSONForDatabridge.put(dbTypeID, dbTypeObjForDatabridge);
            }
        }
        catch (Exception e){
            // Any exception ends the loop. Entries handled before it keep their defaults and
            // databridge copies, and later entries get neither.
            logger.log(Level.INFO, "Error parsing dbtype json file and constructing json object", e);
        }
    }

    public static JSONObject getDbTypes() {
        // Returns the shared cached object itself, so any change a caller makes is seen by every
        // later reader.
        return dbTypes;
    }
    public static JSONObject getDbTypeJSONForDataBridge(){ return DbTypeUtil.dbTypeJSONForDatabridge;}

    public static JSONObject getDBTypeobjForUI(ZDBRequest request){
        JSONObject dbTypesObjUIVersion = new JSONObject();
        Iterator keysIterator = getDbTypes().keys();
        try {
            while(keysIterator.hasNext()) {
                String dbTypeId = (String) keysIterator.next();
                JSONObject dbType = null;
                dbType = dbTypes.getJSONObject(dbTypeId);
                // The round trip through toString makes a deep copy, so adding DISPLAYNAME does
                // not alter the cached entry.
                JSONObject reducedVersionDBObj= new JSONObject(dbType.toString());
                reducedVersionDBObj.put("DISPLAYNAME", I18NAPI.g(request, dbType.getString("DISPLAY_NAME_KEY")));
                dbTypesObjUIVersion.put(dbTypeId, reducedVersionDBObj);
            }
        } catch (JSONException e) {
            // On error, the method returns the types it had copied up to that point.
            logger.log(Level.INFO, "Error fetching dbtype json in getDBTypeobjForUI", e);
        }
        return dbTypesObjUIVersion;
    }

    public static JSONObject getDBTypeObj(int dbTypeID){
        try {
            // Ids are stored as string keys, so 5 looks up "5". An unknown id makes getJSONObject
            // throw, and the method then returns null.
            return getDbTypes().getJSONObject(String.valueOf(dbTypeID));
        } catch (JSONException e) {
            logger.log(Level.INFO, "Error fetching dbtype json ", e);
        }
        return null;
    }

    public static JSONObject getDBTypeObjForDatabridge(int dbTypeID){
        try {
            // Uses the same string-key lookup as getDBTypeObj, and returns null for an unknown id.
            return getDbTypeJSONForDataBridge().getJSONObject(String.valueOf(dbTypeID));
        } catch (JSONException e) {
            logger.log(Level.INFO, "Error fetching dbtype json for databridge ", e);
        }
        return null;
    }
}
