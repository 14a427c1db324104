package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;

public class ZDBFilterCriteria {
    public ZDBFilterCriteria(Object obj, boolean flag, long id) {
        throw new UnsupportedOperationException("ZDBFilterCriteria constructor not written yet");
    }

    public ZDBFilterCriteria(String name, boolean flag, long id, long id3) {
        throw new UnsupportedOperationException("ZDBFilterCriteria constructor not written yet");
    }

    public boolean getCriteria() {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getCriteria not written yet");
    }

    public CriteriaConfig getCriteriaConfig(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getCriteriaConfig not written yet");
    }

    public Object getInvolvedTableDispNames(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getInvolvedTableDispNames not written yet");
    }

    public Object getOperation() {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getOperation not written yet");
    }

    public Long getSharedBy() {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getSharedBy not written yet");
    }

    public boolean getType() {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getType not written yet");
    }

    public boolean isIncludeParentCriteria() {
        throw new UnsupportedOperationException("ZDBFilterCriteria.isIncludeParentCriteria not written yet");
    }

    public void setCriteria(String name) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.setCriteria not written yet");
    }

    public void setIncludeParentCriteria(boolean flag) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.setIncludeParentCriteria not written yet");
    }

    public void setObjId(Long id) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.setObjId not written yet");
    }

    public void setOperation(String name) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.setOperation not written yet");
    }

    public void setType(String name) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.setType not written yet");
    }
}
