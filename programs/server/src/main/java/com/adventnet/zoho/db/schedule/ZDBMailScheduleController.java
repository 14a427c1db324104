/*
 * Builds the email-schedule listing for one database and turns stored schedule periods into
 * readable text. updateViewModelInTxn checks the edition and the caller's permission, then reads
 * every schedule row for the DBID. Along the way it may unschedule or reassign schedules whose
 * creators are closed or are not DB owners. It formats each row into a map, keeps the rows the
 * caller's domain may see, and stores the list, the counts and the object ids per instance in the
 * request attribute SCHMAP. getUserReadableSchPer decodes the underscore-separated period string
 * with the private helpers that map codes to localized words.
 */
package com.adventnet.zoho.db.schedule;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBTimeZoneUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBMailScheduleController extends TxnViewController implements ZDBExportErrorCodes {

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    @Override
    public void updateViewModelInTxn(ViewContext viewCtx) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        // Free on-premise builds are rejected with MAIL_NOTSUPPORTED before any parameter is read.
        if (ZDBUtil.IS_ONPREMISE_BUILD && ZDBUtil.isFreeEdition()) {
            throw new ZDBException(ZDBPaymentErrorCodes.MAIL_NOTSUPPORTED, null, null);
        }
        long dbId = req.getRequiredLongParam("DBID");
        Long owner_Zuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        // Only requests that pass the PERM_EMAILREPORT check for the database owner continue.
        // Otherwise throwNotAuthorized raises an error with a localized message.
        if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(owner_Zuid, dbId, req, "PERM_EMAILREPORT")) {
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
        }
        ZDBDomainMap dm = req.getDomainMap();
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
        String currentZaId = dm.getZAID();
        String zaId = ZDBDomainAPI.getDomainMapsForZuid(owner_Zuid).size() == 0 ? null : ZDBDomainAPI.getDomainMapsForZuid(owner_Zuid).get(0).getZAID();
        HashMap schMap = new HashMap();
        ArrayList schList = new ArrayList();
        int activeSched = 0;
        String schDetString = SQLQueryAPI.getSQLString("ZDBFetchSchInfoForDB", null, new Object[][]{{"DBID", dbId}});
        TableModel tdm = SQLQueryAPI.getAsTableModel(schDetString, null, null);
        int totalSched = tdm.getRowCount();
        ArrayList<Long> instanceIdList = new ArrayList<Long>();
        // Row columns by index are 0 instance id, 1 period string, 2 name, 3 creator ZUID, 4
        // export format, 5 multi-view flag, 6 running flag, 7 time zone, and 8 the ZAID the
        // schedule was created in, which may be null.
        for (int i = 0; i < totalSched; i++) {
            long instance_id = (Long) tdm.getValueAt(i, 0);
            String schPerStr = (String) tdm.getValueAt(i, 1);
            String scheduleName = (String) tdm.getValueAt(i, 2);
            long createdByZuID = (Long) tdm.getValueAt(i, 3);
            Object schCreatedInZAIDObj = tdm.getValueAt(i, 8);
            String schCreatedInZAID = schCreatedInZAIDObj != null ? schCreatedInZAIDObj.toString() : null;
            boolean isClientUSer = zaId == null ? false : ZRClientPortalAPI.isClientUser(createdByZuID, zaId);
            String createdBy = ZDBZIDUtil.getEmailIdFromZUID(createdByZuID);
            String exportFormat = (String) tdm.getValueAt(i, 4);
            boolean isMultiView = (Boolean) tdm.getValueAt(i, 5);
            boolean schStat = (Boolean) tdm.getValueAt(i, 6);
            String schTimeZone = (String) tdm.getValueAt(i, 7);
            // Shows the display name from TIMEZONE_VS_DISP_MAP when one exists; otherwise the
            // stored zone id is shown as is.
            String displayTimeZone = ZDBTimeZoneUtil.TIMEZONE_VS_DISP_MAP.get(schTimeZone);
            schTimeZone = (displayTimeZone != null) ? displayTimeZone : schTimeZone;
            boolean disable = ZDBZIDUtil.isClosedUser(createdByZuID);
            boolean isCustomDomain = dm.isCustomDomain();
            long dbAdminZUId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            boolean isDBAdmin = (dbAdminZUId == createdByZuID) ? true : false;
            String dbAdminEmailId = ZDBZIDUtil.getEmailIdFromZUID(dbAdminZUId);
            // The id is recorded before the visibility filter, so SCHOBJS also covers rows that
            // are left out of SCHLIST.
            instanceIdList.add(instance_id);
            // If the creator is closed and is the DB admin, all of that admin's schedules are
            // unscheduled. If the creator is closed under a custom domain, their schedules for
            // this owner are unscheduled. Both paths return at once, so the remaining rows are
            // skipped and SCHMAP is not set for this request.
            if (disable && isDBAdmin) {
                ZDBMailScheduleTask.unscheduleAllDBAdminSchedules(createdByZuID);
                return;
            } else if (disable && isCustomDomain) {
                ZDBMailScheduleTask.unscheduleAllSchedulesByDBOwner(createdByZuID, dbAdminZUId);
                return;
            } else if (disable) {
                ZDBMailScheduleTask.changeAllSchedulesOwnerShipToAdmin(createdByZuID, dbAdminZUId, dbId, true);
                createdBy = dbAdminEmailId;
            } else if (!(ZDBSecurityAPI.isUserDBOwner(dbId, createdByZuID, req)) && !(disable)) {
                ZDBMailScheduleTask.changeAllSchedulesOwnerShipToAdmin(createdByZuID, dbAdminZUId, dbId, false);
                createdBy = dbAdminEmailId;
            }

            // Every running row is counted, including rows the visibility filter drops, so
            // ACTIVESCHED and INACTIVESCHED describe all fetched rows, not only SCHLIST.
            activeSched = schStat ? activeSched + 1 : activeSched;
            String schStatus = schStat ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.js.runningstat") : I18NAPI.getValForRequest(req, "zrpt.common.emailsch.js.pausedstat");
            String schStatStyle = schStat ? "viewSeparator" : "viewSeparator redtext";
            String schPer = getUserReadableSchPer(req, schPerStr, schTimeZone);
            HashMap hm = new HashMap();
            hm.put("SCHNAME", scheduleName);
            hm.put("SCHPER", schPer);
            hm.put("CREATEDBY", createdBy);
            hm.put("SCHSTAT", schStatus);
            hm.put("SCHSTATSTYLE", schStatStyle);
            hm.put("INSTANCE_ID", instance_id);
            hm.put("EXPORTFORMAT", exportFormat);
            hm.put("ISMULTIVIEW", isMultiView);
            // For single-view schedules, the instance's export option rows are merged into the
            // same map. WHICHVIEW must be among them, since toString() on a missing value throws.
            // When ISNORMALDBEXP is absent, it defaults to true only for a view named DASHBOARD,
            // compared ignoring case.
            if (!isMultiView) {
                String schOptsQuery = SQLQueryAPI.getSQLString("ZDBFetchExpOptsForInstance", null, new Object[][]{{"INSTANCE_ID", instance_id}});
                SQLQueryAPI.getAsHashmap(schOptsQuery, hm, 1, 2, false, null);
                String whichView = hm.get("WHICHVIEW").toString();
                if (hm.get("ISNORMALDBEXP") == null) {
                    boolean ISNORMALDBEXP = whichView.equalsIgnoreCase("DASHBOARD");
                    hm.put("ISNORMALDBEXP", ISNORMALDBEXP);
                }
            }

            // On a custom domain, a row is listed when its creator is a client user of the owner's
            // ZAID or it was created in the current ZAID. Elsewhere, a client portal admin sees
            // every row, and other users see only rows by non-client users that have no created-in
            // ZAID.
            if (dm.isCustomDomain()) {
                if (isClientUSer || currentZaId.equals(schCreatedInZAID)) {
                    schList.add(hm);
                }
            } else {
                if (isDomainAdmin) {
                    schList.add(hm);
                } else {
                    if (!(isClientUSer) && schCreatedInZAID == null) {
                        schList.add(hm);
                    }
                }
            }
        }
        HashMap countMap = new HashMap();
        // Skipped when the database has no schedules, so the INSTANCE_IDS list is never empty. In
        // that case SCHOBJS is absent from SCHMAP.
        if (totalSched > 0) {
            String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchObjIdslist", null, new Object[][]{{"INSTANCE_IDS", instanceIdList}});
            ArrayList<Object[]> objList = SQLQueryAPI.getAsListOfArray(schObjsStr, null);
            JSONObject schObjs = new JSONObject();
            // Groups object ids under their instance id, used as a string key. For example, rows
            // (101, a), (101, b) and (102, c) give {"101":["a","b"],"102":["c"]}.
            for (Object[] obj : objList) {
                String instanceId = obj[0].toString();
                if (schObjs.has(instanceId)) {
                    JSONArray arr = (JSONArray) schObjs.get(instanceId);
                    arr.put(obj[1].toString());
                    schObjs.put(instanceId, arr);
                } else {
                    JSONArray arr = new JSONArray();
                    arr.put(obj[1].toString());
                    schObjs.put(instanceId, arr);
                }
            }
            schMap.put("SCHOBJS", schObjs);
        }


        // The inactive count is derived as total minus running: 5 rows with 3 running give 2.
        int inactiveSched = totalSched - activeSched;
        countMap.put("TOTALSCHED", totalSched);
        countMap.put("ACTIVESCHED", activeSched);
        countMap.put("INACTIVESCHED", inactiveSched);
        schMap.put("SCHLIST", schList);
        schMap.put("COUNTMAP", countMap);
        req.setAttribute("SCHMAP", schMap);
    }

    /**
     * The string is split on "_". Field 0 is "hours,mins", field 1 is the frequency (daily,
     * weekly, monthly or yearly), field 2 is the skip count, and fields 3, 4 and 6 depend on the
     * frequency. For example, "9,5_daily_0" gives the localized daily word, then the "at" word,
     * 9:05 and the zone.
     */
    public static String getUserReadableSchPer(ZDBRequest req, String schPerStr, String schTimeZone) {

        String[] schdetails = schPerStr.split("_");
        String schFreq = schdetails[1];
        int skipFreq = Integer.parseInt(schdetails[2]);
        // A skip count n above 0 means every n+1 units, so skip 2 with weekly reads as every 3
        // weeks. A skip of 0 uses the plain frequency word.
        String schPer = (skipFreq > 0) ? I18NAPI.getValForRequest(req, "zrpt.common.js.emailsch.every") + " " + (skipFreq + 1) + " " + getSkipFreqStr(req, schFreq) : getSchFreqStr(req, schFreq);
        if (schFreq.equals("weekly")) {
            // Field 4 is a comma list of day numbers, which getDaysString renders starting from
            // its second entry.
            String dayStr = getDaysString(req, schdetails[4]);
            schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.on") + " " + dayStr;
        } else if (schFreq.equals("monthly")) {
            // Field 3 picks the monthly form. With "day", field 4 is a day of the month and 99
            // means the last day. With "weekday", field 4 is "week,weekday": "2,3" reads as 2nd
            // Tuesday, and week 5 is shown as the localized "last".
            if (schdetails[3].equals("day")) {
                int day = Integer.parseInt(schdetails[4]);
                if (day == 99) {
                    schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.lastday");
                } else {
                    schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.onday") + " " + day;
                }

            } else if (schdetails[3].equals("weekday")) {
                String schCrit = schdetails[4];
                String[] params = schCrit.split(",");
                String weekNum = getNumWithSuf(Integer.parseInt(params[0]));
                weekNum = (Integer.parseInt(params[0]) == 5) ? I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthlyinterval.js.last") : weekNum;
                String weekDay = getWeekDay(req, Integer.parseInt(params[1]));
                schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.onthe") + " " + weekNum + " " + weekDay;
            }
        } else if (schFreq.equals("yearly")) {
            // Field 4 is a zero-based month index and field 6 is the date, so 0 and 1 give the
            // localized January followed by 1st.
            String month = getMonthName(req, Integer.parseInt(schdetails[4]));
            String date = getNumWithSuf(Integer.parseInt(schdetails[6]));
            schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.on") + " " + month + " " + date;
        }
        String[] time = schdetails[0].split(",");
        String hours = time[0];
        String mins = time[1];
        // Single-digit minutes get a leading zero, so "5" becomes "05". Hours are left as stored.
        mins = (mins.trim().length() == 1) ? "0" + mins : mins;
        schPer = schPer + " " + I18NAPI.getValForRequest(req, "zrpt.common.emailsch.at") + " " + hours + ":" + mins + " " + schTimeZone;
        return schPer;
    }

    private static String getSchFreqStr(ZDBRequest req, String schFreq) {
        // Any frequency other than daily, weekly or monthly gets the yearly wording.
        // getSkipFreqStr follows the same rule.
        return schFreq.equals("daily") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.daily") : schFreq.equals("weekly") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.weekly") : schFreq.equals("monthly") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.monthly") : I18NAPI.getValForRequest(req, "zrpt.common.emailsch.yearly");
    }

    private static String getSkipFreqStr(ZDBRequest req, String schFreq) {
        return schFreq.equals("daily") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.days") : schFreq.equals("weekly") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.weeks") : schFreq.equals("monthly") ? I18NAPI.getValForRequest(req, "zrpt.common.emailsch.months") : I18NAPI.getValForRequest(req, "zrpt.common.emailsch.years");
    }

    private static String getDaysString(ZDBRequest req, String days) {
        // Entry 0 is not rendered, so "x,2,4" becomes Monday, Wednesday. The list needs at least
        // two entries, or index 1 is out of bounds.
        String[] strArr = days.split(",");
        String daysStr = getWeekDay(req, Integer.parseInt(strArr[1]));
        for (int m = 2, n = strArr.length; m < n; m++) {
            daysStr = daysStr + ", " + getWeekDay(req, Integer.parseInt(strArr[m]));
        }
        return daysStr;
    }

    private static String getWeekDay(ZDBRequest req, int weekNum) {

        // Numbers 1 to 7 map to Sunday through Saturday. Any other number gives an empty string.
        switch (weekNum) {
            case 1:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.sunday");
            case 2:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.monday");
            case 3:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.tuesday");
            case 4:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.wednesday");
            case 5:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.thursday");
            case 6:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.friday");
            case 7:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.weeklyinterval.js.saturday");
            default:
                return "";
        }
    }

    private static String getNumWithSuf(int num) {

        String suf = "";
        // 11th, 12th and 13th take "th"; otherwise the last digit decides
        int lastTwo = num % 100;
        // Worked cases: 1 gives 1st, 12 gives 12th, 22 gives 22nd, 103 gives 103rd and 111 gives
        // 111th.
        switch ((lastTwo >= 11 && lastTwo <= 13) ? 0 : num % 10) {
            case 1:
                suf = "st";
                break;
            case 2:
                suf = "nd";
                break;
            case 3:
                suf = "rd";
                break;
            default:
                suf = "th";
                break;
        }
        return num + suf;
    }

    private static String getMonthName(ZDBRequest req, int num) {

        // Month numbers are zero-based, so 0 is January and 11 is December. Out-of-range values
        // give an empty string.
        switch (num) {
            case 0:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.jan");
            case 1:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.feb");
            case 2:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.mar");
            case 3:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.apr");
            case 4:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.may");
            case 5:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.june");
            case 6:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.july");
            case 7:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.aug");
            case 8:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.sep");
            case 9:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.oct");
            case 10:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.nov");
            case 11:
                return I18NAPI.getValForRequest(req, "zrpt.dialoginfo.monthinterval.js.dec");
            default:
                return "";
        }
    }


    /**
     * Reads key/value rows from columns 0 and 1 for a multi-table schedule. When there are no
     * rows, it throws SCHEDULE_DELETED. A repeated key keeps the value of its last row.
     */
    public static HashMap getMultiTblSchedOptions(long instanceId) throws Exception {
        HashMap hm = new HashMap();
        String schOptsQuery = SQLQueryAPI.getSQLString("ZDBGetMultiTableSchProp", null, new Object[][]{{"INSTANCE_ID", instanceId}});
        TableModel schOpts = SQLQueryAPI.getAsTableModel(schOptsQuery, null, null);
        if (schOpts.getRowCount() < 1) {
            throw new ZDBException(SCHEDULE_DELETED, null, null);
        }
        for (int i = 0; i < schOpts.getRowCount(); i++) {
            hm.put(schOpts.getValueAt(i, 0), schOpts.getValueAt(i, 1));
        }
        return hm;
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the same text as getUserReadableSchPer under a signature that declares throws
     * Exception.
     */
    public static String getUserReadableSchedulePeriod(ZDBRequest req, String schPerStr, String schTimeZone) throws Exception {
        return getUserReadableSchPer(req, schPerStr, schTimeZone);
    }
}
