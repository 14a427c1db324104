package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.LinkedHashSet;
import java.util.Set;

/** The criteria that apply to a user's view of an object, gathered from its share entries. */
public class ZDBFilterCriteriaWrapper {
    private final Set<ZDBFilterCriteria> criteria = new LinkedHashSet<ZDBFilterCriteria>();

    public void addCriteria(ZDBFilterCriteria fc) {
        criteria.add(fc);
    }

    public void addCriteria(Set<ZDBFilterCriteria> all) {
        criteria.addAll(all);
    }

    public Set<ZDBFilterCriteria> getAllFilterCriteria() {
        return criteria;
    }

    /** The criteria of one type (SHARE_CRITERIA, ZOHO_CRITERIA…). */
    public Set<ZDBFilterCriteria> getFilterCriteriaSetByType(String type) {
        Set<ZDBFilterCriteria> set = new LinkedHashSet<ZDBFilterCriteria>();
        for (ZDBFilterCriteria fc : criteria) {
            if (type.equals(fc.getType())) {
                set.add(fc);
            }
        }
        return set;
    }

    /** Some criteria asks for the criteria of the parent table too. */
    public boolean isParentTblCriInclude() {
        for (ZDBFilterCriteria fc : criteria) {
            if (fc.isIncludeParentCriteria()) {
                return true;
            }
        }
        return false;
    }

    /** The criteria of the parent view, when a criteria here asks for them; else null. */
    public ZDBFilterCriteriaWrapper getFilterCriteriaForParentViewId(Long parentViewId, ZDBRequest request) throws Exception {
        if (parentViewId == null || !isParentTblCriInclude()) {
            return null;
        }
        return ZDBFilterCriteriaUtil.getFilterCriteriaForView(parentViewId, request);
    }
}
