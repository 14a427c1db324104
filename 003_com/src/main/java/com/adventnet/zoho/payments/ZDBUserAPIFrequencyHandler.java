package com.adventnet.zoho.payments;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.sas.query.ZDBHandler;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.reports.framework.query.Adapter;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Folds the API requests of the days before today (ZDBUserAPIRequestFrequency: OWNER_ZUID, API_ID,
 * REQTIMESTAMP) into the daily summary (ZDBAPIFrequencySummary: OWNER_ZUID, API_ID, REQDATE the
 * day's first millisecond, REQCOUNT) that the usage pages and the plan's API limits read; the
 * folded requests are removed. Today's requests stay as they are.
 */
public class ZDBUserAPIFrequencyHandler implements ZDBHandler
{
    private static final Logger LOGGER = Logger.getLogger(ZDBUserAPIFrequencyHandler.class.getName());
    static final String REQUESTS = "ZDBUserAPIRequestFrequency";
    static final String SUMMARY = "ZDBAPIFrequencySummary";

    @Override
    public void handleTableUpdates(Adapter adapter) throws Exception
    {
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        long today = dayStart(System.currentTimeMillis());
        Criteria before = new Criteria(new Column(REQUESTS, "REQTIMESTAMP"), today, QueryConstants.LESS_THAN);
        DataObject requests = persistence.get(REQUESTS, before);
        Map<List<Object>, Long> counts = new LinkedHashMap<List<Object>, Long>();
        Iterator<Row> it = requests.getRows(REQUESTS);
        while (it.hasNext())
        {
            Row r = it.next();
            long day = dayStart(((Number) r.get("REQTIMESTAMP")).longValue());
            counts.merge(List.of(r.get("OWNER_ZUID"), r.get("API_ID"), day), 1L, Long::sum);
        }
        if (counts.isEmpty())
        {
            return;
        }
        for (Map.Entry<List<Object>, Long> e : counts.entrySet())
        {
            List<Object> key = e.getKey();
            Criteria cr = new Criteria(new Column(SUMMARY, "OWNER_ZUID"), key.get(0), QueryConstants.EQUAL)
                    .and(new Criteria(new Column(SUMMARY, "API_ID"), key.get(1), QueryConstants.EQUAL))
                    .and(new Criteria(new Column(SUMMARY, "REQDATE"), key.get(2), QueryConstants.EQUAL));
            DataObject summary = persistence.get(SUMMARY, cr);
            Row row = summary.getRow(SUMMARY);
            if (row == null)
            {
                DataObject add = new WritableDataObject();
                row = new Row(SUMMARY);
                row.set("OWNER_ZUID", key.get(0));
                row.set("API_ID", key.get(1));
                row.set("REQDATE", key.get(2));
                row.set("REQCOUNT", e.getValue());
                add.addRow(row);
                persistence.add(add);
            }
            else
            {
                row.set("REQCOUNT", ((Number) row.get("REQCOUNT")).longValue() + e.getValue());
                summary.updateRow(row);
                persistence.update(summary);
            }
        }
        persistence.delete(before);
        LOGGER.log(Level.INFO, "API requests folded into {0} daily summaries", counts.size()); // No I18N
    }

    private static long dayStart(long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
