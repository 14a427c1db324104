package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.timeline.ZRTimelineUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/** The client's questions about a dashboard's timeline filter. */
public class ZAGetTimeLineFilterVals
{
    /**
     * The timeline of the dashboard (OBJID) of the database (DBID): the bounds of its range (the
     * database's when the dashboard sets none), and its label, selected value and settings when it
     * has a timeline.
     */
    public static JSONObject getTimeLineFilterVals(ZDBRequestHttpImpl req) throws Exception
    {
        Long dbId = req.getRequiredLongParam("DBID");
        Long objId = req.getRequiredLongParam("OBJID");
        DataObject tlDo = DashboardViewConfig.getTimelineFilterDetails(objId);
        Row tlRow = tlDo.getRow("ZRTimelineDet");
        String range = tlRow != null && tlRow.get(12) != null ? tlRow.get(12).toString() : ZDBCacheAPI.getDBConfig(dbId, req).getTimelineRangeForDB();
        Object[] bounds = ZRTimelineUtil.getTimelineRngAsBounds(range);
        JSONObject resp = new JSONObject();
        resp.put("range", range);
        resp.put("minrange", bounds[0]);
        resp.put("maxrange", bounds[1]);
        resp.put("hastimeline", tlRow != null);
        if (tlRow != null)
        {
            resp.put("label", tlRow.get(2));
            resp.put("value", tlRow.get(3));
            resp.put("selval", tlRow.get(7));
            resp.put("dispselval", tlRow.get(8));
            resp.put("position", tlRow.get(9));
            resp.put("comptype", tlRow.get(10));
            resp.put("isall", tlRow.get(11));
            resp.put("isrel", tlRow.get(13));
        }
        return resp;
    }

    /**
     * The days a relative date criteria (CRITERIA, such as LAST_7_DAYS; an "R " before it is
     * allowed) stands for today, in the database's fiscal year and week: first and last day as
     * dd MMM yyyy.
     */
    public static JSONObject getRangeFromRelCriteria(ZDBRequestHttpImpl req) throws Exception
    {
        Long dbId = req.getRequiredLongParam("DBID");
        String criteria = req.getRequiredParam("CRITERIA").trim();
        if (criteria.startsWith("R "))
        {
            criteria = criteria.substring(2).trim();
        }
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        Date[] range = ZAFilterUtil.getRelDateRange(criteria, new Date(), dbConfig.getFiscalYear(), dbConfig.getWeekStartDay());
        Calendar last = Calendar.getInstance();
        last.setTime(range[1]);
        last.add(Calendar.MILLISECOND, -1);
        SimpleDateFormat df = ZAUIConstants.DATE_FORMAT.get();
        JSONObject resp = new JSONObject();
        resp.put("from", df.format(range[0]));
        resp.put("to", df.format(last.getTime()));
        return resp;
    }
}
