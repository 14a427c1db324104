package com.adventnet.zoho.db.onpremise.metrack.forms;

import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;

/** Counts of workspaces by the application or database they are integrated with, one field each. */
public class IntegDBForm extends FormRecord {

    @Override
    public String getFormName() {
        return "Integrated_Databases";
    }
}
