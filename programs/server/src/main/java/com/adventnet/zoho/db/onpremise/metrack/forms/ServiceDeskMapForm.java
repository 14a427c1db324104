package com.adventnet.zoho.db.onpremise.metrack.forms;

import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;

/** The service desk customer that the installation is mapped to. */
public class ServiceDeskMapForm extends FormRecord {

    @Override
    public String getFormName() {
        return "ServiceDesk_Mapping";
    }

    public void setSDPCustomerId(String value) throws ZROPMeTrackException {
        setFormProperty("SDP_Customer_ID", value);
    }
}
