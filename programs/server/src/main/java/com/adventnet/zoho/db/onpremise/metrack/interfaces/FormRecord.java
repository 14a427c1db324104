package com.adventnet.zoho.db.onpremise.metrack.interfaces;

import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;

import java.util.Properties;

/**
 * One record of a usage-tracking form: the form's name and the values of its fields. A field is
 * set only with a name and a value.
 */
public abstract class FormRecord {

    private final Properties entries = new Properties();

    public abstract String getFormName();

    public Properties getFormRecordEntries() {
        return entries;
    }

    public void setFormProperty(String fieldName, String value) throws ZROPMeTrackException {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new ZROPMeTrackException("A field of form " + getFormName() + " has no name");
        }
        if (value == null) {
            throw new ZROPMeTrackException("Field " + fieldName + " of form " + getFormName() + " has no value");
        }
        entries.setProperty(fieldName, value);
    }
}
