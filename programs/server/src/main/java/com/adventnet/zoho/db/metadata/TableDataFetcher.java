/*
 * Declares reading a named table's rows as object arrays, plus an integer start index per table.
 */
package com.adventnet.zoho.db.metadata;

import java.util.List;

public interface TableDataFetcher {

    List<Object[]> getData(String tableName);

    int getTableStartIndex(String tableName);

}
