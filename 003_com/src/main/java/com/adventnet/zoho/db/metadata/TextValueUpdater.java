package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import java.util.Map;

public class TextValueUpdater {
    public TextValueUpdater(TableDataFetcher tableDataFetcher, Map<String,Object> map, ZDBCopyDBOptions zDBCopyDBOptions, ZDBRequest request) {
        throw new UnsupportedOperationException("TextValueUpdater constructor not written yet");
    }

    public void updateTextFields() {
        throw new UnsupportedOperationException("TextValueUpdater.updateTextFields not written yet");
    }
}
