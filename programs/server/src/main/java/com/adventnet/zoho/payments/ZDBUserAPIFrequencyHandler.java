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
 * REQTIMESTAMP, ROWSPROCESSED, UNITS) into the daily summary (ZDBAPIFrequencySummary: OWNER_ZUID, API_ID,
 * REQDATE the day's first millisecond, REQCOUNT, ROWSPROCESSED, UNITS) that the usage pages and the plan's API limits read; the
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
        Map<List<Object>, double[]> counts = new LinkedHashMap<List<Object>, double[]>();
        Iterator<Row> it = requests.getRows(REQUESTS);
        while (it.hasNext())
        {
            Row r = it.next();
            long day = dayStart(((Number) r.get("REQTIMESTAMP")).longValue());
            double[] sums = counts.computeIfAbsent(List.of(r.get("OWNER_ZUID"), r.get("API_ID"), day), k -> new double[3]);
            sums[0]++;
            sums[1] += r.get("ROWSPROCESSED") == null ? 0 : ((Number) r.get("ROWSPROCESSED")).doubleValue();
            sums[2] += r.get("UNITS") == null ? 0 : ((Number) r.get("UNITS")).doubleValue();
        }
        if (counts.isEmpty())
        {
            return;
        }
        for (Map.Entry<List<Object>, double[]> e : counts.entrySet())
        {
            List<Object> key = e.getKey();
            Criteria cr = new Criteria(new Column(SUMMARY, "OWNER_ZUID"), key.get(0), QueryConstants.EQUAL)
                    .and(new Criteria(new Column(SUMMARY, "API_ID"), key.get(1), QueryConstants.EQUAL))
                    .and(new Criteria(new Column(SUMMARY, "REQDATE"), key.get(2), QueryConstants.EQUAL));
            DataObject summary = persistence.get(SUMMARY, cr);
            Row row = summary.getRow(SUMMARY);
            double[] sums = e.getValue();
            if (row == null)
            {
                DataObject add = new WritableDataObject();
                row = new Row(SUMMARY);
                row.set("OWNER_ZUID", key.get(0));
                row.set("API_ID", key.get(1));
                row.set("REQDATE", key.get(2));
                row.set("REQCOUNT", (long) sums[0]);
                row.set("ROWSPROCESSED", (long) sums[1]);
                row.set("UNITS", sums[2]);
                add.addRow(row);
                persistence.add(add);
            }
            else
            {
                row.set("REQCOUNT", ((Number) row.get("REQCOUNT")).longValue() + (long) sums[0]);
                row.set("ROWSPROCESSED", (row.get("ROWSPROCESSED") == null ? 0 : ((Number) row.get("ROWSPROCESSED")).longValue()) + (long) sums[1]);
                row.set("UNITS", (row.get("UNITS") == null ? 0 : ((Number) row.get("UNITS")).doubleValue()) + sums[2]);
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
