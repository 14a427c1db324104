package com.adventnet.zoho.db.onpremise.metrack.forms;

import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;

/** Memory of the JVM and sizes of the databases, in MB. */
public class ApplicationPerformanceMetricsForm extends FormRecord {

    @Override
    public String getFormName() {
        return "Application_Performance_Metrics";
    }

    public void setJvmTotalMemory(String value) throws ZROPMeTrackException {
        setFormProperty("JVM_Total_Memory", value);
    }

    public void setJvmMaxMemory(String value) throws ZROPMeTrackException {
        setFormProperty("JVM_Max_Memory", value);
    }

    public void setJvmUsedMemory(String value) throws ZROPMeTrackException {
        setFormProperty("JVM_Used_Memory", value);
    }

    public void setZReportsDBSize(String value) throws ZROPMeTrackException {
        setFormProperty("ZReportsDB_Size", value);
    }

    public void setTotalDBSize(String value) throws ZROPMeTrackException {
        setFormProperty("Total_DB_Size", value);
    }
}
