package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;

/**
 * A dashboard element being exported (ZDBDashboardElement of the old model, ZDBDLayoutElement of
 * the layout), as the views inside it read it from the request's CURRENT_DASHBOARD_ELEM.
 */
public interface ZDBDElement {
    /** The legend's place for the element's chart. */
    String getLegendPos(ZDBRequest request);

    /** The dashboard timeline filter's column mapping for the element, null for none. */
    Long getTLColumnMapping();

    boolean isApplyDashGlobalFilters();

    /** Whether the element's own user filters are shown. */
    boolean isShowVMFilter();
}
