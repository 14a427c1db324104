package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.ArrayList;

public class SQLTableController {
    public static void checkParentAndRefreshQT(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("SQLTableController.checkParentAndRefreshQT not written yet");
    }

    /** True when query tables are refreshed before their data is shown, rather than lazily in the background. */
    public static boolean isRefreshNeededForQt(Object obj) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.qt.refresh.and.show.data", "false"));
    }

    public static void updateQueryTableConvQuery(ZDBRequest request, Long id, ArrayList<Long> arrayList, Long id3, boolean flag) {
        throw new UnsupportedOperationException("SQLTableController.updateQueryTableConvQuery not written yet");
    }
}
