/*
 * Repetition info whose create, delete and setter methods do nothing: the calendar frequency is
 * getRepFreq in lower case, and the thread pool name always comes from the zr.task.threadpoolname
 * application property.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.framework.server.scheduler.AbstractRepInfo;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.zoho.sas.container.AppResources;

import java.util.logging.Logger;

public class ZropRepInfo extends AbstractRepInfo implements RepetitionInfo {
    private static final Logger LOGGER = Logger.getLogger(ZropRepInfo.class.getName());

    public void createCalendarRepetition(String repName, OptCalendarProps ocp)
            throws Exception {}

    public void createPeriodicRepetition(String repName,
            boolean isRepNameUniqueForEachJob) throws Exception {}

    public void setCalendarFreq(String calendarFreq) {
    }

    public String getCalendarFreq() {
        // A repetition frequency of WEEKLY comes back as weekly.
        return getRepFreq().toLowerCase();
    }

    public void setThreadPoolName(String threadPoolName) {
    }

    public String getThreadPoolName() {
        // setThreadPoolName is ignored, so this property read is the only source of the name.
        return AppResources.getProperty("zr.task.threadpoolname");
    }

    public void deleteRepetitionName(String repName, boolean ignoreEx)
            throws Exception {}
}
