package com.adventnet.zoho.db.database;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.List;

public class ZDBOnPremiseDatabase {
    public void addConnPropInTbl(ZDBRequest request, List<Object> list) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.addConnPropInTbl not written yet");
    }

    public void castIntegers(List<Object> list) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.castIntegers not written yet");
    }

    public static void getObjectAsBoolean(Object obj) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.getObjectAsBoolean not written yet");
    }

    public static boolean getObjectAsInt(Object obj) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.getObjectAsInt not written yet");
    }

    public static Object getObjectAsLong(Object obj) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.getObjectAsLong not written yet");
    }

    public List<Object> getRequestParamInMap(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.getRequestParamInMap not written yet");
    }

    public String importDataInServer(String name, boolean flag, List<Object> list, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.importDataInServer not written yet");
    }

    public void updateConnProp(List<Object> list, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBOnPremiseDatabase.updateConnProp not written yet");
    }
}
