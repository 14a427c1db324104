package com.adventnet.zoho.db.onpremise.global_notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.zoho.sas.container.AppResources;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event notifications shown in the product (table EventNotification, columns in this order:
 * RECORD_ID, CREATOR_ID, CATEGORY, TITLE, DESCRIPTION, START_DATETIME, END_DATETIME,
 * VIEWABLE_BUILD_NUMBER_START, VIEWABLE_BUILD_NUMBER_END, VIEWABLE_TIMEZONE, EDITION, LICENSE_TYPE,
 * IS_VIEWABLE, IS_READ, IS_CLEARED, IS_TESTING, TYPE). A record is shown while it is viewable and
 * not cleared, between its start and end, to builds within its range and to the editions it
 * names ("[ALL]" for every one); test records are shown only while testing is enabled
 * (zrop.event.notification.testing), and then only they.
 */
public class ZDBEventNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger(ZDBEventNotificationUtil.class.getName());
    private static final String TABLE = "EventNotification";
    private static final String ALL = "[ALL]";

    public static boolean isTestingEnabled() {
        return AppResources.getBoolean("zrop.event.notification.testing");
    }

    /**
     * Stores a record built as by ZROPServiceNotification (keys are the column names). With
     * skipIfPresent, nothing is stored while an uncleared record of the same CREATOR_ID exists.
     */
    public static void addEventNotificationRecord(JSONObject record, boolean skipIfPresent) throws Exception {
        String creatorId = record.optString("CREATOR_ID", null);
        if (skipIfPresent && creatorId != null) {
            Criteria existing = new Criteria(new Column(TABLE, "CREATOR_ID"), creatorId, 0).and(new Criteria(new Column(TABLE, "IS_CLEARED"), false, 0));
            if (DataAccess.get(TABLE, existing).getRow(TABLE) != null) {
                return;
            }
        }
        Row row = new Row(TABLE);
        for (String key : record.keySet()) {
            row.set(key, record.get(key));
        }
        if (!record.has("IS_CLEARED")) {
            row.set("IS_CLEARED", false);
        }
        if (!record.has("TYPE")) {
            row.set("TYPE", getType(record.optString("CATEGORY", "")));
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * The records to show now: RECORD_ID, CREATOR_ID, CATEGORY, TYPE, IS_READ, Title (when set),
     * Description and iconClass (the style of its type).
     */
    public static JSONArray eventOverall() throws Exception {
        JSONArray records = new JSONArray();
        Criteria shown = new Criteria(new Column(TABLE, "IS_CLEARED"), false, 0).and(new Criteria(new Column(TABLE, "IS_VIEWABLE"), true, 0));
        DataObject dataObject = DataAccess.get(TABLE, shown);
        Date now = new Date();
        int buildNumber = getBuildNumber();
        String edition = getEdition();
        boolean testing = isTestingEnabled();
        Iterator<?> rows = dataObject.getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (testing != Boolean.TRUE.equals(row.getBoolean("IS_TESTING"))
                    || !isWithin(row, now) || !isForBuild(row, buildNumber) || !names(row.getString("EDITION"), edition)) {
                continue;
            }
            JSONObject record = new JSONObject();
            record.put("RECORD_ID", row.get("RECORD_ID"));
            record.put("CREATOR_ID", row.get("CREATOR_ID"));
            record.put("CATEGORY", row.get("CATEGORY"));
            record.put("TYPE", row.get("TYPE"));
            record.put("IS_READ", Boolean.TRUE.equals(row.getBoolean("IS_READ")));
            if (row.get("TITLE") != null) {
                record.put("Title", row.get("TITLE"));
            }
            record.put("Description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
            record.put("iconClass", getIconClass(row.getInt("TYPE")));
            records.put(record);
        }
        return records;
    }

    public static void markReadStatus(String recordId) {
        setStatus(recordId, "IS_READ");
    }

    public static void setClearedStatus(String recordId) {
        setStatus(recordId, "IS_CLEARED");
    }

    private static void setStatus(String recordId, String column) {
        try {
            UpdateQueryImpl query = new UpdateQueryImpl(TABLE);
            query.setUpdateColumn(column, true);
            query.setCriteria(new Criteria(new Column(TABLE, "RECORD_ID"), Long.valueOf(recordId), 0));
            DataAccess.update(query);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to set " + column + " of event notification " + recordId, e);
        }
    }

    /** Event 1, build release 2, critical 3, others 4, anything else 0. */
    private static int getType(String category) {
        switch (category.toLowerCase()) {
            case "event":
                return 1;
            case "build release":
                return 2;
            case "critical":
                return 3;
            case "others":
                return 4;
            default:
                return 0;
        }
    }

    private static String getIconClass(Integer type) {
        if (type == null) {
            return "zrop-reminder";
        }
        switch (type) {
            case 1:
                return "zrop-event";
            case 2:
                return "zrop-release";
            case 3:
                return "zrop-critical";
            default:
                return "zrop-reminder";
        }
    }

    private static boolean isWithin(Row row, Date now) {
        Object start = row.get("START_DATETIME");
        Object end = row.get("END_DATETIME");
        return (start == null || !toDate(start).after(now)) && (end == null || !toDate(end).before(now));
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return Timestamp.valueOf(value.toString());
    }

    private static boolean isForBuild(Row row, int buildNumber) {
        String from = row.getString("VIEWABLE_BUILD_NUMBER_START");
        String to = row.getString("VIEWABLE_BUILD_NUMBER_END");
        return (from == null || Integer.parseInt(from) <= buildNumber) && (to == null || buildNumber <= Integer.parseInt(to));
    }

    /** "[ALL]", empty, or a list naming the value (case ignored). */
    private static boolean names(String list, String value) {
        if (list == null || list.isEmpty() || list.contains(ALL)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        for (String item : list.replace("[", "").replace("]", "").split(",")) {
            if (item.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static int getBuildNumber() {
        try {
            return Integer.parseInt(APIFactoryProvider.getZRGeneralUtil().getProductInfo().getProperty("BUILDNUMBER").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String getEdition() {
        try {
            return ZROPLicense.getInstance().getEdition().toString();
        } catch (Exception e) {
            return null;
        }
    }
}
