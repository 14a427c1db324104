package com.adventnet.zoho.db.data;

public interface SQLQueryColConstants {
    public static final String GEN_TEXT_COL = "GEN_TEXT_COL";
}
