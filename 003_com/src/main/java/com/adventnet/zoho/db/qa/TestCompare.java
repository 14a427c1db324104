package com.adventnet.zoho.db.qa;

public class TestCompare {
    public boolean diffCompare(String name, String name1, String name2) {
        throw new UnsupportedOperationException("TestCompare.diffCompare not written yet");
    }

    public boolean diffCompareForJsonArray(String name, String name1, String name2) {
        throw new UnsupportedOperationException("TestCompare.diffCompareForJsonArray not written yet");
    }
}
