package com.adventnet.zoho.db.similartables;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.Map;

public class SimilarTables {
    public SimilarTables(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("SimilarTables constructor not written yet");
    }

    public void generateIdMap() {
        throw new UnsupportedOperationException("SimilarTables.generateIdMap not written yet");
    }

    public Map<Long,Long> getMatchedTableIds() {
        throw new UnsupportedOperationException("SimilarTables.getMatchedTableIds not written yet");
    }

    public Map<String,String> getMatchedTableNames() {
        throw new UnsupportedOperationException("SimilarTables.getMatchedTableNames not written yet");
    }
}
