package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.ArrayList;

public class SQLTableController {
    public static void checkParentAndRefreshQT(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("SQLTableController.checkParentAndRefreshQT not written yet");
    }

    public static boolean isRefreshNeededForQt(Object obj) {
        throw new UnsupportedOperationException("SQLTableController.isRefreshNeededForQt not written yet");
    }

    public static void updateQueryTableConvQuery(ZDBRequest request, Long id, ArrayList<Long> arrayList, Long id3, boolean flag) {
        throw new UnsupportedOperationException("SQLTableController.updateQueryTableConvQuery not written yet");
    }
}
