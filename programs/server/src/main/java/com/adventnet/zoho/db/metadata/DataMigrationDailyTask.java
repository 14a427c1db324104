package com.adventnet.zoho.db.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.formula.FormulaResaveUtil;
import com.adventnet.zoho.db.metadata.formula.ZAFormulaSaveOptions;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the formula columns that still give a plain date to dates kept as dates, a batch a day
 * (setting zdb.datamigration.daily.batch), while dates as dates are on. Each formula is saved
 * again as the date-as-date migration saves it; one that fails is logged and the rest go on.
 */
public class DataMigrationDailyTask extends ZRTask {
    private static final Logger LOGGER = Logger.getLogger(DataMigrationDailyTask.class.getName());
    private static final String[] SCH_DETAILS = {"DataMigrationDailyTask", DataMigrationDailyTask.class.getName(), "DATAMIGDAILY"}; // No I18N

    /** Schedules the migration for every workspace of the cluster, daily at 02:00. */
    public static void addDataMigrationDailySchedulerForCluster() throws Exception {
        ZDBSchedulerUtil.updateSchedule("ALL", "2,00_daily", SCH_DETAILS, ZDBSecurityAPI.getZUID()); // No I18N
    }

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        if (!ZDBGeneralUtil.isDateAsDateEnabled()) {
            return;
        }
        int batch = Integer.parseInt(ZDBGlobalSettings.get("zdb.datamigration.daily.batch", "500")); // No I18N
        Criteria dateFormulas = new Criteria(new Column("ZDBColumn", "SUBTYPE"), ZDBUserDefinedTypeAPI.DATE, QueryConstants.EQUAL) // No I18N
            .and(new Criteria(new Column("ZDBColumn", "DISP_FORMULA"), null, QueryConstants.NOT_EQUAL)); // No I18N
        Iterator<?> cols = DataAccess.get("ZDBColumn", dateFormulas).getRows("ZDBColumn"); // No I18N
        int done = 0;
        while (cols.hasNext() && done < batch) {
            Long colId = (Long) ((Row) cols.next()).get("ID"); // No I18N
            try {
                Object[] info = FormulaResaveUtil.getFormulaInfo(colId, false);
                if (info == null) {
                    continue;
                }
                ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule", "", "DERIVEDFIELD", (Long) info[3]); // No I18N
                ZDBCustomFormula.addDerivedField((Long) info[2], (String) info[0], (String) info[1], colId, request, ZAFormulaSaveOptions.getDateAsDateMigSaveOptions());
                done++;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Date formula " + colId + " not moved to date as date", e); // No I18N
            }
        }
        LOGGER.log(Level.INFO, "Date formulas moved to date as date: {0}", done);
    }
}
