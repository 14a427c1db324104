package com.adventnet.zoho.db.util;

public class ZDBParseUtil {
    public static String[] getLowerCaseAndDistinctEmailIds(String[] stringArr) {
        throw new UnsupportedOperationException("ZDBParseUtil.getLowerCaseAndDistinctEmailIds not written yet");
    }

    public static String join(Object obj, char char1) {
        throw new UnsupportedOperationException("ZDBParseUtil.join not written yet");
    }

    public static Object removeEnclosedChars(String name, String name1) {
        throw new UnsupportedOperationException("ZDBParseUtil.removeEnclosedChars not written yet");
    }

    public static String removeTableColQuotes(String name) {
        throw new UnsupportedOperationException("ZDBParseUtil.removeTableColQuotes not written yet");
    }

    public static String[] splitAsEmailIds(String name, String name1, boolean flag) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitAsEmailIds not written yet");
    }

    public static Object splitAsInt(String name, String name1) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitAsInt not written yet");
    }

    public static long[] splitAsLong(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitAsLong not written yet");
    }

    public static Long[] splitAsLongObj(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitAsLongObj not written yet");
    }

    public static String[] splitString(String name, String name1) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitString not written yet");
    }

    public static String[] splitString(String name, char char1, char char2) {
        throw new UnsupportedOperationException("ZDBParseUtil.splitString not written yet");
    }
}
