package com.adventnet.adimport.handler;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the OU tree of a directory domain: the stored OUs, read again from the directory first
 * when a refresh is asked for or none are stored yet.
 */
public class OUImporter {

    private static final Logger LOGGER = Logger.getLogger(OUImporter.class.getName());

    private final ZDBRequest request;
    private final String domainName;
    private final String serverName;
    private final String userName;
    private final String password;
    private final String objectType;
    private final boolean isRefresh;
    private final Long domainId;

    public OUImporter(ZDBRequest request, String domainName, String serverName, String userName, String password, String objectType, boolean isRefresh, Long domainId) {
        this.request = request;
        this.domainName = domainName;
        this.serverName = serverName;
        this.userName = userName;
        this.password = password;
        this.objectType = objectType == null ? "user" : objectType;
        this.isRefresh = isRefresh;
        this.domainId = domainId;
    }

    /** {"status":"success","DOMAINID":…,"OUS":[{"OUID","OUNAME","DN","PARENTDN","ISUSERSIMPORTED"}…]} */
    public JsonObject startOUImport() throws Exception {
        Collection<Row> rows = OUHandler.getOURows(domainId);
        if (isRefresh || rows.isEmpty()) {
            ADImportUtil.checkADCredintialsAndthrowException(serverName, domainName, userName, password);
            OUHandler.populateOUs(OUHandler.getOUsFromAD(serverName, domainName, userName, password), domainId, domainName, isRefresh, objectType);
            rows = OUHandler.getOURows(domainId);
        }
        JsonArray ous = new JsonArray();
        for (Row row : rows) {
            String dn = (String) row.get("DISTINGUISHEDNAME");
            JsonObject ou = new JsonObject();
            ou.addProperty("OUID", (Long) row.get("OUID"));
            ou.addProperty("OUNAME", (String) row.get("OUNAME"));
            ou.addProperty("DN", dn);
            int comma = dn.indexOf(',');
            ou.addProperty("PARENTDN", comma < 0 ? "" : dn.substring(comma + 1));
            ou.addProperty("ISUSERSIMPORTED", Boolean.TRUE.equals(row.get("ISUSERSIMPORTED")));
            ous.add(ou);
        }
        LOGGER.log(Level.INFO, "{0} OUs of the domain {1} for {2}", new Object[]{ous.size(), domainName, request == null ? null : request.getEmailId()});
        JsonObject result = new JsonObject();
        result.addProperty("status", "success");
        result.addProperty("DOMAINID", domainId);
        result.add("OUS", ous);
        return result;
    }
}
