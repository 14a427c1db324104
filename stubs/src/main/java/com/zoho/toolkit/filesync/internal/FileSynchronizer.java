// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.internal;

import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

public interface FileSynchronizer {

    Result sync(SynchronizationBuilder synchronization);
}
