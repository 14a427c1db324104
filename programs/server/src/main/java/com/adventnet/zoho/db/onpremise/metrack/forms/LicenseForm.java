package com.adventnet.zoho.db.onpremise.metrack.forms;

import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;

/** The licence of the installation: its id and type. */
public class LicenseForm extends FormRecord {

    @Override
    public String getFormName() {
        return "License_Details";
    }

    public void setLicenseid(String value) throws ZROPMeTrackException {
        setFormProperty("License_ID", value);
    }

    public void setUsertype(String value) throws ZROPMeTrackException {
        setFormProperty("User_Type", value);
    }
}
