package com.adventnet.zoho.db.onpremise.metrack.forms;

import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.LicenseType;

/** Usage of the installation against its licence: counts of what is used, sessions, build, licence type and edition. */
public class InputUsageForm extends FormRecord {

    @Override
    public String getFormName() {
        return "Input_Usage";
    }

    public void setUsers(String value) throws ZROPMeTrackException {
        setFormProperty("Users", value);
    }

    public void setDatabases(String value) throws ZROPMeTrackException {
        setFormProperty("Databases", value);
    }

    public void setRows(String value) throws ZROPMeTrackException {
        setFormProperty("Rows", value);
    }

    public void setQueryTables(String value) throws ZROPMeTrackException {
        setFormProperty("Query_Tables", value);
    }

    public void setScheduledImports(String value) throws ZROPMeTrackException {
        setFormProperty("Scheduled_Imports", value);
    }

    public void setScheduledEmails(String value) throws ZROPMeTrackException {
        setFormProperty("Scheduled_Emails", value);
    }

    public void setAnalysisViews(String value) throws ZROPMeTrackException {
        setFormProperty("Analysis_Views", value);
    }

    public void setDashboards(String value) throws ZROPMeTrackException {
        setFormProperty("Dashboards", value);
    }

    public void setPivotTables(String value) throws ZROPMeTrackException {
        setFormProperty("Pivot_Tables", value);
    }

    public void setReports(String value) throws ZROPMeTrackException {
        setFormProperty("Reports", value);
    }

    public void setSummaryViews(String value) throws ZROPMeTrackException {
        setFormProperty("Summary_Views", value);
    }

    public void setTables(String value) throws ZROPMeTrackException {
        setFormProperty("Tables", value);
    }

    public void setTabularViews(String value) throws ZROPMeTrackException {
        setFormProperty("Tabular_Views", value);
    }

    public void setBuildNumber(String value) throws ZROPMeTrackException {
        setFormProperty("Build_Number", value);
    }

    public void setTotalSessionCount(String value) throws ZROPMeTrackException {
        setFormProperty("Total_Session_Count", value);
    }

    public void setActiveSessionCount(String value) throws ZROPMeTrackException {
        setFormProperty("Active_Session_Count", value);
    }

    public void setEdition(String value) throws ZROPMeTrackException {
        setFormProperty("Edition", value);
    }

    public void setLicenseType(LicenseType licenseType) throws ZROPMeTrackException {
        setFormProperty("License_Type", licenseType == null ? null : licenseType.toString());
    }
}
