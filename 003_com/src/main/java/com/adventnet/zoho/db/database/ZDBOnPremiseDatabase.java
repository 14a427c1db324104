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

    public static boolean getObjectAsBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static int getObjectAsInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public static long getObjectAsLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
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
