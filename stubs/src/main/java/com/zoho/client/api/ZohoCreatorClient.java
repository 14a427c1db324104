// Stand-in for the app builder's API client: the records of an account's applications in the table FormRecords of the account's space (a record's fields as a JSON object, each value as the form that carries it decodes, and the user who added it); a view lists the records of its application, a view named My_… only those that the asking user (the request's signed-in user) added; a criteria is "(Field == value)".
package com.zoho.client.api;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ZohoCreatorClient {
  private static final Pattern CRITERIA = Pattern.compile("\\(\\s*(\\w+)\\s*==\\s*\"?(.*?)\"?\\s*\\)");
  private final String account;
  private final String authtoken;

  public ZohoCreatorClient(String account, String authtoken) {
    this.account = account;
    this.authtoken = authtoken;
  }

  public String addRecord(String appLinkName, String formLinkName, java.util.HashMap values) throws DataAccessException {
    Row row = new Row("FormRecords");
    row.set("ACCOUNT", account);
    row.set("APP_LINK_NAME", appLinkName);
    row.set("FORM_LINK_NAME", formLinkName);
    row.set("ADDED_BY", asker());
    row.set("FIELDS", fields(new JSONObject(), values).toString());
    DataObject dobj = store().constructDataObject();
    dobj.addRow(row);
    store().add(dobj);
    return "Success";
  }

  public String getAuthtoken() {
    return authtoken;
  }

  public void setMethod(String method) {
    // The records are reached in process here, with no HTTP request.
  }

  public String updateRecord(String appLinkName, String viewLinkName, String criteria, java.util.HashMap values) throws DataAccessException {
    DataObject dobj = records(appLinkName);
    Iterator<Row> rows = dobj.getRows("FormRecords");
    List<Row> matched = new ArrayList<Row>();
    while (rows.hasNext()) {
      Row row = rows.next();
      if (lists(viewLinkName, row) && matches(row, criteria)) {
        matched.add(row);
      }
    }
    for (Row row : matched) {
      row.set("FIELDS", fields(new JSONObject((String) row.get("FIELDS")), values).toString());
      dobj.updateRow(row);
    }
    store().update(dobj);
    return "Success";
  }

  public java.util.List viewRecord(String appLinkName, String viewLinkName, String criteria, int limit, int startIndex) throws DataAccessException {
    List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    Iterator<Row> rows = records(appLinkName).getRows("FormRecords");
    int index = 0;
    while (rows.hasNext() && records.size() < limit) {
      Row row = rows.next();
      // startIndex is the 1-based index of the first record shown
      if (lists(viewLinkName, row) && matches(row, criteria) && ++index >= startIndex) {
        Map<String, Object> record = new HashMap<String, Object>(new JSONObject((String) row.get("FIELDS")).toMap());
        record.put("ID", row.get("ID"));
        records.add(record);
      }
    }
    return records;
  }

  public java.util.List viewRecord(String appLinkName, String viewLinkName, int limit, int startIndex) throws DataAccessException {
    return viewRecord(appLinkName, viewLinkName, null, limit, startIndex);
  }

  private Persistence store() {
    return AppCreatorUtil.getPersistence(account);
  }

  private DataObject records(String app) throws DataAccessException {
    return store().get("FormRecords", new Criteria(new Column("FormRecords", "ACCOUNT"), account, QueryConstants.EQUAL)
        .and(new Criteria(new Column("FormRecords", "APP_LINK_NAME"), app, QueryConstants.EQUAL)));
  }

  /** Whether the view lists the record: a view named My_… lists only the records that the asking user added. */
  private static boolean lists(String view, Row row) {
    Long asker = asker();
    return !view.startsWith("My_") || asker != null && asker.equals(row.getLong("ADDED_BY"));
  }

  /** The user who asks: the request's signed-in user, whom the API's auth token stands for; null for none. */
  private static Long asker() {
    User user = IAMUtil.getCurrentUser();
    return user == null ? null : user.getZUID();
  }

  /** The values as a form post carries them: each is form-decoded where it can be. */
  private static JSONObject fields(JSONObject fields, java.util.Map<?, ?> values) {
    for (Map.Entry<?, ?> e : values.entrySet()) {
      String value = String.valueOf(e.getValue());
      try {
        value = java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
      } catch (IllegalArgumentException notEncoded) {
        // kept as it is
      }
      fields.put(String.valueOf(e.getKey()), value);
    }
    return fields;
  }

  private static boolean matches(Row row, String criteria) {
    if (criteria == null) {
      return true;
    }
    Matcher m = CRITERIA.matcher(criteria);
    if (!m.matches()) {
      throw new ZohoError("Criteria not understood: " + criteria);
    }
    Object value = "ID".equals(m.group(1)) ? row.get("ID") : new JSONObject((String) row.get("FIELDS")).opt(m.group(1));
    return value != null && String.valueOf(value).equals(m.group(2));
  }
}
