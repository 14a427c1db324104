/*
 * Sink for row batches; Collector passes one row per call.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata;

import java.util.List;
import java.util.Map;

public interface OutputWriter {
    void write(List<Map<String, String>> data) throws Exception;
}
