// Stand-in for the maker's app-builder engine: an application's backup is its WebApplication row and (with data) its records (FormRecords) as JSON in the engine's file store; a restore makes them a new application of the user's space (its link name made unique in the space).
package com.zoho.creator.dmo.util;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.file.CreatorFileAPI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupUtil {
  private static final String[] APP_COLUMNS = {"APP_TYPE", "STATUS", "DESCRIPTION", "LAYOUT_ID"};

  public BackupUtil() { }

  /** Backs up the application appLinkName of the account account (space ownerZuid) into the file fileName; returns no reports mapping. */
  public static java.util.HashMap backupApplication(String appLinkName, String account, String fileName, boolean withData, String ownerZuid) throws Exception {
    Persistence pers = AppCreatorUtil.getPersistence(ownerZuid);
    Row app = pers.get("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), appLinkName, QueryConstants.EQUAL)).getRow("WebApplication");
    if (app == null) {
      throw new DataAccessException("zc.app.nosuchapp");
    }
    JSONObject backup = new JSONObject();
    for (String column : APP_COLUMNS) {
      backup.put(column, app.get(column));
    }
    JSONArray records = new JSONArray();
    if (withData) {
      Iterator<Row> rows = pers.get("FormRecords", new Criteria(new Column("FormRecords", "ACCOUNT"), account, QueryConstants.EQUAL)
          .and(new Criteria(new Column("FormRecords", "APP_LINK_NAME"), appLinkName, QueryConstants.EQUAL))).getRows("FormRecords");
      while (rows.hasNext()) {
        Row row = rows.next();
        records.put(new JSONObject().put("FORM_LINK_NAME", row.get("FORM_LINK_NAME")).put("FIELDS", row.get("FIELDS")));
      }
    }
    CreatorFileAPI.getInstance().addFile(fileName, new ByteArrayInputStream(backup.put("records", records).toString().getBytes(StandardCharsets.UTF_8)));
    return new java.util.HashMap();
  }

  public static java.util.Hashtable backupShareDetails(String a0) { throw new UnsupportedOperationException(); }

  /** Restores the backup inputStream as the application newAppName of the space userZuid (with its records if withData); returns the new link name. */
  public static String restoreApplication(String appLinkName, String userZuid, java.io.InputStream inputStream, String newAppName, boolean withData, boolean a5, boolean a6, com.adventnet.appcreator.objects.CreatorRequest populateRequest, java.util.Map<Long,Long> userIdMap) throws Exception {
    JSONObject backup = new JSONObject(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
    Persistence pers = AppCreatorUtil.getPersistence(userZuid);
    String base = appLinkName != null ? appLinkName : newAppName.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-");
    String linkName = base;
    for (int i = 2; pers.get("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), linkName, QueryConstants.EQUAL)).getRow("WebApplication") != null; i++) {
      linkName = base + "-" + i;
    }
    DataObject dobj = pers.constructDataObject();
    Row app = new Row("WebApplication");
    app.set("APPLICATION_NAME", newAppName);
    app.set("LINK_NAME", linkName);
    for (String column : APP_COLUMNS) {
      app.set(column, backup.opt(column) == JSONObject.NULL ? null : backup.opt(column));
    }
    dobj.addRow(app);
    String account = AppCreatorUtil.getScreenNameFromZuid(Long.valueOf(userZuid));
    JSONArray records = backup.getJSONArray("records");
    for (int i = 0; withData && i < records.length(); i++) {
      Row row = new Row("FormRecords");
      row.set("ACCOUNT", account);
      row.set("APP_LINK_NAME", linkName);
      row.set("FORM_LINK_NAME", records.getJSONObject(i).getString("FORM_LINK_NAME"));
      row.set("FIELDS", records.getJSONObject(i).getString("FIELDS"));
      dobj.addRow(row);
    }
    pers.add(dobj);
    return linkName;
  }

  public static void shareToUsers(java.util.Hashtable a0, long a1, String a2, String a3, boolean a4) { throw new UnsupportedOperationException(); }
}
