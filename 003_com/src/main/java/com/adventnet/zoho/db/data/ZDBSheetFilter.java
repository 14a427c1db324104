package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.ArrayList;
import java.util.HashMap;

public class ZDBSheetFilter {
    public static void authorizeFilterAgainstOwnerZUID(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSheetFilter.authorizeFilterAgainstOwnerZUID not written yet");
    }

    public static String getCriteriaStr(Object[] objectArr, String name, String name2, String name3, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBSheetFilter.getCriteriaStr not written yet");
    }

    public static Object getFilterListAsJS(HashMap<String,Object> hashMap, ArrayList arrayList, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSheetFilter.getFilterListAsJS not written yet");
    }

    public static ArrayList getSimpleFilter(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSheetFilter.getSimpleFilter not written yet");
    }

    public static void saveFilter(HashMap hashMap, boolean flag) {
        throw new UnsupportedOperationException("ZDBSheetFilter.saveFilter not written yet");
    }

    public static HashMap setFilterInfo(ZDBRequestHttpImpl request, ViewConfig vc) {
        throw new UnsupportedOperationException("ZDBSheetFilter.setFilterInfo not written yet");
    }

    public static void setFilterInfoAsAttribute(ZDBRequestHttpImpl request, ViewConfig vc) {
        throw new UnsupportedOperationException("ZDBSheetFilter.setFilterInfoAsAttribute not written yet");
    }
}
