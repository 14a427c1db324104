package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBMailSchCreationDetails {
    public Long getDbId() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getDbId not written yet");
    }

    public String getEmailCriteria() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getEmailCriteria not written yet");
    }

    public String[] getEmailIds() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getEmailIds not written yet");
    }

    public ZDBRequest getReq() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getReq not written yet");
    }

    public int getSchCount() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getSchCount not written yet");
    }

    public String getSchName() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getSchName not written yet");
    }

    public String getSchPeriod() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getSchPeriod not written yet");
    }

    public String getTimeZone() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getTimeZone not written yet");
    }

    public String getZaId() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getZaId not written yet");
    }

    public Long getZuId() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.getZuId not written yet");
    }

    public boolean isEmailCriteriaApplied() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.isEmailCriteriaApplied not written yet");
    }

    public boolean isMultiView() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.isMultiView not written yet");
    }

    public boolean isShrCritApplied() {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.isShrCritApplied not written yet");
    }

    public void setSchCount(int num) {
        throw new UnsupportedOperationException("ZDBMailSchCreationDetails.setSchCount not written yet");
    }
}
