/*
 * Contract for merging a source config file into a target, skipping excluded keys.
 */
package com.adventnet.zoho.db.onpremise.ha.mergeutil;

import java.io.IOException;
import java.util.Set;

public interface ConfigMerger {
    void merge(String sourceConfigPath, String targetConfigPath, Set<String> excludeKeys) throws IOException;
}
