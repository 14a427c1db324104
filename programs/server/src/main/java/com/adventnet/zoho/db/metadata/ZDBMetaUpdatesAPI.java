package com.adventnet.zoho.db.metadata;

public interface ZDBMetaUpdatesAPI {
    Long getSequenceValue(String name) throws Exception;
}
