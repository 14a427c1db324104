package com.adventnet.zoho.db.metadata;

public class ZRUserTableSeqIDGenerator {
    public String batchNumber;

    public Object nextValue() {
        throw new UnsupportedOperationException("ZRUserTableSeqIDGenerator.nextValue not written yet");
    }
}
