/*
 * Builds in-product notifications of type 9 and lists the matching rows of the EventNotification
 * table as JSON. getInProductNotification first hands the mail and license notifications built by
 * ZROPServiceNotification to ZDBEventNotificationUtil.addEventNotificationRecord. It then queries
 * the table and maps each row to a JSON object with a title and description message, ids, read
 * flag and start time. The push override does nothing here.
 */
package com.adventnet.zoho.db.onpremise.global_notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.zoho.reports.global_notification.ZRAbstractNotification;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code ZROPInProductNotification} represents event notifications between zrop session.
 */
public class ZROPInProductNotification extends ZRAbstractNotification {

    private static final Logger LOGGER = Logger.getLogger(ZROPInProductNotification.class.getName());

    /**
     * Passes the values straight to the base class and adds nothing to metaData.
     */
    public ZROPInProductNotification(long time, boolean isRead, int notificationType) {
        super(time, isRead, notificationType);
    }

    /**
     * Fills the base metaData with the message, timestamps, flags and sender details; the type 9
     * passed to super is repeated under the type key. A null createdTime fails on unboxing in the
     * super call.
     */
    public ZROPInProductNotification(JSONObject message, Long createdTime, boolean isRead, boolean mustRead, final Long messageId) throws Exception {
        super(createdTime, isRead, 9);
        if (messageId != null) {
            metaData.put("messageId", messageId.toString());
        } else {
            metaData.put("messageId", Optional.empty());
        }

        // The message is turned into text, HTML-unescaped and parsed again; a null message becomes
        // the text null, which is not a JSON object, so new JSONObject throws JSONException.
        metaData.put("message", new JSONObject(StringEscapeUtils.unescapeHtml4(String.valueOf(message))));
        metaData.put("time", Long.parseLong(createdTime.toString()));
        metaData.put("isRead", isRead);
        metaData.put("mustRead", mustRead);
        metaData.put("type", 9);
        metaData.put("fromDisplayName", ZADomainAPI.getProductName());
        metaData.put("fromEmail", ZADomainAPI.getSupportMailId());
    }


    @Override
    public void push(ZDBRequest req, Set<Long> recipients, String domainName) throws Exception {

    }

    /**
     * The mail and license notifications are rebuilt and passed on at every call, before the table
     * is read. Each matching row adds one object, in the order DataAccess returns them; with no
     * match the array is empty.
     */
    public static JSONArray getInProductNotification() throws Exception {
        ZDBEventNotificationUtil.addEventNotificationRecord(ZROPServiceNotification.getMailNotification(), true);
        ZDBEventNotificationUtil.addEventNotificationRecord(ZROPServiceNotification.getLicenseNotification(), true);

        JSONArray inProductNotifications = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EventNotification"));
        sq.addSelectColumn(Column.getColumn("EventNotification", "*"));
        // uncleared notifications of the in-product category
        Criteria criteria = new Criteria(new Column("EventNotification", 3), "INPRODUCT", 0);
        Criteria criteria1 = new Criteria(new Column("EventNotification", 15), Boolean.valueOf(false), 0);
        criteria = criteria.and(criteria1);
        sq.setCriteria(criteria);
        DataObject dataObject = DataAccess.get(sq);

        Iterator iter = dataObject.getRows("EventNotification");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            JSONObject rowJSON = new JSONObject();
            JSONObject msg = new JSONObject();
            // Title, description, record id and read flag are read by column position, so they
            // depend on the column order of EventNotification; the creator id and start time are
            // read by name.
            msg.put("title", row.get(4));
            msg.put("description", row.get(5));
            rowJSON.put("message", msg);
            rowJSON.put("messageId", row.get(1));
            rowJSON.put("isRead", row.get(14));
            // mustRead is fixed at false for every listed row.
            rowJSON.put("mustRead", false);
            rowJSON.put("creator_id", row.get("CREATOR_ID"));
            rowJSON.put("startDateTime", row.get("START_DATETIME"));
            inProductNotifications.put(rowJSON);
        }
        return inProductNotifications;
    }

}
