package com.adventnet.zoho.db.metadata;

import java.util.List;

/** The rows that a copy fetched, table by table, as the text value updater reads them. */
public class CopyDBTblDataFetcher implements TableDataFetcher {
    private final ZDBMetaDataFetchUtil.MetaDataFetcher fetcher;

    public CopyDBTblDataFetcher(ZDBMetaDataFetchUtil.MetaDataFetcher metaDataFetcher) {
        this.fetcher = metaDataFetcher;
    }

    @Override
    public List<Object[]> getData(String tableName) {
        return fetcher.getData(tableName);
    }

    @Override
    public int getTableStartIndex(String tableName) {
        return fetcher.getTableStartIndex(tableName);
    }
}
