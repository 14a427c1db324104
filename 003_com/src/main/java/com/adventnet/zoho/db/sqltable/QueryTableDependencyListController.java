package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

public class QueryTableDependencyListController {
    public static JSONObject getQueryTableDependencyViewList(ZDBRequest request) {
        throw new UnsupportedOperationException("QueryTableDependencyListController.getQueryTableDependencyViewList not written yet");
    }
}
