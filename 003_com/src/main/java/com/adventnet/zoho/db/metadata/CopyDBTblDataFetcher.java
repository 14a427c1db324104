package com.adventnet.zoho.db.metadata;

public class CopyDBTblDataFetcher {
    public CopyDBTblDataFetcher(MetaDataFetcher metaDataFetcher) {
        throw new UnsupportedOperationException("CopyDBTblDataFetcher constructor not written yet");
    }
}
