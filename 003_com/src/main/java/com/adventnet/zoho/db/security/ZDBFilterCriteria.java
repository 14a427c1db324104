package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;

/**
 * A criteria that a view is shared with: who shared it (sharedBy) under which permission, whether
 * the criteria of the parent view apply too, its type (SHARE_CRITERIA, ZOHO_CRITERIA…), the
 * operation it is joined to the others with ("and", "or") and the view it belongs to.
 */
public class ZDBFilterCriteria implements Cloneable {
    private String criteria;
    private boolean includeParentCriteria;
    private long sharedBy;
    private long permId = -1;
    private String type;
    private String operation = "and"; // No I18N
    private Long objId;

    public ZDBFilterCriteria(String criteria, boolean includeParentCriteria, long sharedBy) {
        this(criteria, includeParentCriteria, sharedBy, -1);
    }

    public ZDBFilterCriteria(String criteria, boolean includeParentCriteria, long sharedBy, long permId) {
        this.criteria = criteria;
        this.includeParentCriteria = includeParentCriteria;
        this.sharedBy = sharedBy;
        this.permId = permId;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public boolean isIncludeParentCriteria() {
        return includeParentCriteria;
    }

    public void setIncludeParentCriteria(boolean includeParentCriteria) {
        this.includeParentCriteria = includeParentCriteria;
    }

    public Long getSharedBy() {
        return sharedBy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    @Override
    public ZDBFilterCriteria clone() {
        try {
            return (ZDBFilterCriteria) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public CriteriaConfig getCriteriaConfig(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getCriteriaConfig not written yet");
    }

    public Object getInvolvedTableDispNames(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFilterCriteria.getInvolvedTableDispNames not written yet");
    }
}
