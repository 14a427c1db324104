package com.adventnet.zoho.za.timeline;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.ZAUIConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The timeline of databases and dashboards. A range is "B from-to" with both dates as dd MMM yyyy
 * (01 Jan 1000-30 Dec 2999), or "R name" with a relative date name (LAST_7_DAYS, THISMONTH…).
 * A dashboard's timeline is its ZRTimelineDet row (1 DASHBOARDID, 2 label, 3 value, 4 NR,
 * 5 preferred columns, 6 column association index, 7 selected value, 8 its display, 9 position,
 * 10 component type, 11 all, 12 DEF_RANGE, 13 relative).
 */
public class ZRTimelineUtil
{
    /** The first and the last day of the range, as dd MMM yyyy. */
    public static Object[] getTimelineRngAsBounds(String range)
    {
        String r = range == null ? "" : range.trim();
        if (r.startsWith("B ") && r.indexOf('-') > 0)
        {
            int idx = r.indexOf('-');
            return new Object[] {r.substring(2, idx).trim(), r.substring(idx + 1).trim()};
        }
        if (r.startsWith("R "))
        {
            Date[] bounds = ZAFilterUtil.getRelDateRange(r.substring(2).trim(), new Date(), null, Calendar.SUNDAY);
            SimpleDateFormat df = ZAUIConstants.DATE_FORMAT.get();
            Calendar last = Calendar.getInstance();
            last.setTime(bounds[1]);
            last.add(Calendar.MILLISECOND, -1);
            return new Object[] {df.format(bounds[0]), df.format(last.getTime())};
        }
        throw new IllegalArgumentException("Not a timeline range: " + range); // No I18N
    }

    /** The timeline row of the request's dashboard (OBJID); null when it has no timeline. */
    public static Row getTLDoForDashboard(ZDBRequest req) throws Exception
    {
        Long dashboardId = req.getOptionalLongParam("OBJID");
        if (dashboardId == null)
        {
            return null;
        }
        DataObject tlDo = DashboardViewConfig.getTimelineFilterDetails(dashboardId);
        return tlDo.getRow("ZRTimelineDet");
    }
}
