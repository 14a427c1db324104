package com.adventnet.zoho.db.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may act on a workspace's mail schedules, and schedules cleaned up when a user leaves. The
 * schedule row (ZDBMailSchedule) holds the instance id in column 1, the workspace in column 3 and
 * the creator in column 4; recipients are in ZDBScheduledEmails and ZDBScheduledGroups.
 */
public class ZDBMailScheduleAPI {

    private static void throwNotPermitted(String operation) throws Exception {
        throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName(), operation}, null);
    }

    /** Only the workspace's owners and admins manage its schedules. */
    public static boolean isEmailScheduleActionAllowed(long dbId, Long ownerZuId, ZDBRequest request, String operation) throws Exception {
        if (!ZDBSecurityAPI.isDBOwner(dbId, request)) {
            throwNotPermitted(operation);
        }
        return true;
    }

    /**
     * The schedule must be one of the workspace's, and the user its owner or admin or the
     * schedule's creator.
     */
    public static boolean isEmailScheduleActionAuthorized(long dbId, long zuId, long instanceId, ZDBRequest request, String operation) throws Exception {
        Row schedule = DataAccess.get("ZDBMailSchedule", new Criteria(new Column("ZDBMailSchedule", 1), instanceId, QueryConstants.EQUAL)).getFirstRow("ZDBMailSchedule");
        if (schedule == null || ((Number) schedule.get(3)).longValue() != dbId) {
            throw new ZDBException(ZDBMailScheduleErrorCodes.SCH_NOT_IN_WS);
        }
        Object creator = schedule.get(4);
        if (!ZDBSecurityAPI.isDBOwner(dbId, request) && (creator == null || ((Number) creator).longValue() != zuId)) {
            throwNotPermitted(operation);
        }
        return true;
    }

    /** The workspace's schedules with, for each, the email ids it is sent to and whether it also goes to groups. */
    private static Map<Long, List<String>> getRecipients(Long dbId, Map<Long, Boolean> hasGroups) throws Exception {
        Map<Long, List<String>> recipients = new HashMap<Long, List<String>>();
        Iterator<Row> schedules = DataAccess.get("ZDBMailSchedule", new Criteria(new Column("ZDBMailSchedule", 3), dbId, QueryConstants.EQUAL)).getRows("ZDBMailSchedule");
        while (schedules.hasNext()) {
            recipients.put(((Number) schedules.next().get(1)).longValue(), new ArrayList<String>());
        }
        if (recipients.isEmpty()) {
            return recipients;
        }
        Object[] ids = recipients.keySet().toArray();
        Iterator<Row> mails = DataAccess.get("ZDBScheduledEmails", new Criteria(new Column("ZDBScheduledEmails", 1), ids, QueryConstants.IN)).getRows("ZDBScheduledEmails");
        while (mails.hasNext()) {
            Row mail = mails.next();
            recipients.get(((Number) mail.get(1)).longValue()).add(String.valueOf(mail.get(2)));
        }
        Iterator<Row> groups = DataAccess.get("ZDBScheduledGroups", new Criteria(new Column("ZDBScheduledGroups", 1), ids, QueryConstants.IN)).getRows("ZDBScheduledGroups");
        while (groups.hasNext()) {
            hasGroups.put(((Number) groups.next().get(1)).longValue(), Boolean.TRUE);
        }
        return recipients;
    }

    /**
     * For a user who leaves: DELETE_SCHEDULE lists the workspace's schedules sent only to them,
     * REMOVE_USER those sent to others too.
     */
    public static JSONObject checkRemoveUserOrGroupOrDelSchInDB(Long dbId, String emailId, ZDBRequest request) throws Exception {
        JSONArray delete = new JSONArray();
        JSONArray remove = new JSONArray();
        Map<Long, Boolean> hasGroups = new HashMap<Long, Boolean>();
        for (Map.Entry<Long, List<String>> schedule : getRecipients(dbId, hasGroups).entrySet()) {
            List<String> mails = schedule.getValue();
            if (!mails.stream().anyMatch(emailId::equalsIgnoreCase)) {
                continue;
            }
            if (mails.size() == 1 && !hasGroups.containsKey(schedule.getKey())) {
                delete.put(schedule.getKey());
            } else {
                remove.put(schedule.getKey());
            }
        }
        JSONObject info = new JSONObject();
        info.put("DELETE_SCHEDULE", delete);
        info.put("REMOVE_USER", remove);
        return info;
    }

    /** Takes the email id out of the recipients of the schedules. */
    public static void removeUserFromAllMailSchedules(Long dbId, String emailId, ArrayList instanceIds, ZDBRequest request) throws Exception {
        if (instanceIds.isEmpty()) {
            return;
        }
        Criteria cr = new Criteria(new Column("ZDBScheduledEmails", 1), instanceIds.toArray(), QueryConstants.IN).and(new Column("ZDBScheduledEmails", 2), emailId, QueryConstants.EQUAL, false);
        DataAccess.delete(cr);
    }

    /** Deletes the schedules with their tasks and entries and gives their count back to the quota. */
    public static void deleteEmailSchedules(Long dbId, Long zuId, Long[] instanceIds, ZDBRequest request) throws Exception {
        int count = 0;
        for (Long instanceId : instanceIds) {
            count += ZDBMailScheduleUtil.getMailScheduleCount(instanceId, null, dbId, request, false);
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instanceId);
        }
        ZDBMailScheduleUtil.refreshAndUpdateMailSchCount(dbId, request, -count, zuId);
    }
}
