package com.adventnet.zoho.db.onpremise.usageMetrics;

import java.util.List;

/***
 * Interface to process data fetched from Database.
 */
@FunctionalInterface
public interface DataProcessor {
    /**
     * Turns the raw query rows into the rows that get charted.
     */
    List<Object[]> process(List<Object[]> data);
}
