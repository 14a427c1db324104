package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.List;
import java.util.Set;

public class ZDBFilterCriteriaWrapper {
    public void addCriteria(ZDBFilterCriteria zDBFilterCriteria) {
        throw new UnsupportedOperationException("ZDBFilterCriteriaWrapper.addCriteria not written yet");
    }

    public Set getAllFilterCriteria() {
        throw new UnsupportedOperationException("ZDBFilterCriteriaWrapper.getAllFilterCriteria not written yet");
    }

    public ZDBFilterCriteriaWrapper getFilterCriteriaForParentViewId(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFilterCriteriaWrapper.getFilterCriteriaForParentViewId not written yet");
    }

    public Set<ZDBFilterCriteria> getFilterCriteriaSetByType(String name) {
        throw new UnsupportedOperationException("ZDBFilterCriteriaWrapper.getFilterCriteriaSetByType not written yet");
    }

    public boolean isParentTblCriInclude() {
        throw new UnsupportedOperationException("ZDBFilterCriteriaWrapper.isParentTblCriInclude not written yet");
    }
}
