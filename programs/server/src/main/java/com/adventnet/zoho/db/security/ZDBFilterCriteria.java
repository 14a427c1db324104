package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;
import java.util.LinkedHashSet;
import java.util.Set;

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

    /** The criteria parsed against the tables of its view. */
    public CriteriaConfig getCriteriaConfig(ZDBRequest request) throws Exception {
        return new CriteriaConfig(criteria, objId, request);
    }

    /**
     * The display names of the tables that the criteria names, as in "Sales"."Region" = 'East':
     * each double-quoted name followed by a dot and another quoted name, outside the quoted
     * values. The database is that of the view.
     */
    public Set<String> getInvolvedTableDispNames(Long dbId, ZDBRequest request) {
        Set<String> tables = new LinkedHashSet<>();
        if (criteria == null) {
            return tables;
        }
        int len = criteria.length();
        int i = 0;
        while (i < len) {
            char c = criteria.charAt(i);
            if (c == '\'') {
                i++;
                while (i < len) {
                    if (criteria.charAt(i) == '\'' && (i + 1 >= len || criteria.charAt(i + 1) != '\'')) {
                        break;
                    }
                    i += criteria.charAt(i) == '\'' ? 2 : 1;
                }
                i++;
            } else if (c == '"') {
                int end = criteria.indexOf('"', i + 1);
                if (end < 0) {
                    break;
                }
                if (end + 2 < len && criteria.charAt(end + 1) == '.' && criteria.charAt(end + 2) == '"') {
                    tables.add(criteria.substring(i + 1, end));
                    int colEnd = criteria.indexOf('"', end + 3);
                    i = colEnd < 0 ? len : colEnd + 1;
                } else {
                    i = end + 1;
                }
            } else {
                i++;
            }
        }
        return tables;
    }
}
